package com.dalvinix.homebrite.feitlib;

public final class R {
    public static final class attr {
        public static final int barColor=2130772681;
        public static final int barImage=2130772694;
        public static final int barLength=2130772324;
        public static final int barWidth=2130772688;
        public static final int circleColor=2130772686;
        public static final int contourColor=2130772689;
        public static final int contourSize=2130772690;
        public static final int default_value=2130772677;
        public static final int delayMillis=2130772685;
        public static final int fontFamily=2130772695;
        public static final int label_text=2130772676;
        public static final int powerButtonOff=2130772692;
        public static final int powerButtonOn=2130772691;
        public static final int radius=2130772687;
        public static final int rimColor=2130772682;
        public static final int rimImage=2130772693;
        public static final int rimWidth=2130772683;
        public static final int rotationSpeed=2130772684;
        public static final int text=2130772678;
        public static final int textColor=2130772679;
        public static final int textSize=2130772680;
        public static final int wheelClass=2130772051;
    }
    public static final class layout {
        public static final int fl_activity_main=2130968727;
        public static final int fl_clockwheel_fragment=2130968728;
        public static final int fl_listitem=2130968729;
        public static final int fl_numberpicker=2130968730;
        public static final int fl_tagcloud_fragment=2130968731;
        public static final int fl_timerpicker=2130968732;
        public static final int fl_timerpicker_fragment=2130968733;
        public static final int fl_touchwheel_fragment=2130968734;
    }
    public static final class id {
        public static final int bulbs=2131755066;
        public static final int clock=2131755067;
        public static final int clockText=2131755655;
        public static final int clocktouchwheel=2131755654;
        public static final int countdownLabel=2131755666;
        public static final int fl_menulist=2131755653;
        public static final int fl_navmenu=2131755651;
        public static final int fl_pager=2131755652;
        public static final int scenes=2131755068;
        public static final int tagcloud=2131755659;
        public static final int tagcloud_text=2131755658;
        public static final int tags=2131755069;
        public static final int textView=2131755669;
        public static final int timerPicker=2131755667;
        public static final int timerTouchWheel=2131755665;
        public static final int tmr_btn_set=2131755664;
        public static final int tmr_hours=2131755661;
        public static final int tmr_label=2131755660;
        public static final int tmr_minutes=2131755662;
        public static final int tmr_numpicker=2131755657;
        public static final int tmr_numpicker_label=2131755656;
        public static final int tmr_seconds=2131755663;
        public static final int touchwheel=2131755668;
    }
    public static final class string {
        public static final int feitlib_app_name = 2131297244;
        public static final int feitlib_close_nav = 2131297245;
        public static final int feitlib_open_nav = 2131297247;
        public static final int feitlib_go = 2131297246;
        public static final int feitlib_timer_button = 2131297248;
        public static final int feitlib_timer_label = 2131297249;
        public static final int feitlib_timer_label_empty = 2131297250;
    }
    public static final class drawable {
        public static final int drawer_shadow=2130837800;
        public static final int hb_ic_drawer=2130837846;
        public static final int ic_drawer=2130837880;
        public static final int ic_launcher=2130837886;
        public static final int hb_clock_wheel=2130837840;
        public static final int hb_clock_wheel_bg=2130837841;
        public static final int hb_ic_power_off=2130837849;
        public static final int hb_ic_power_on=2130837850;
        public static final int hb_touch_wheel=2130837858;
        public static final int hb_touch_wheel_bg=2130837859;
        public static final int hb_touch_wheel_scenes=2130837862;
        public static final int hb_touch_wheel_tags=2130837863;
        public static final int feitlib_ic_tags=2130837829;
        public static final int hb_touch_wheel_power_off = 2130837860;
        public static final int hb_touch_wheel_power_on = 2130837861;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131427354;
        public static final int activity_vertical_margin = 2131427417;
    }
    public static final class styleable {
        public static final int timepicker_default_value = 1;
        public static final int timepicker_label_text = 0;
        public static final int touchwheel_barColor = 5;
        public static final int touchwheel_barImage = 18;
        public static final int touchwheel_barLength = 1;
        public static final int touchwheel_barWidth = 12;
        public static final int touchwheel_circleColor = 10;
        public static final int touchwheel_contourColor = 13;
        public static final int touchwheel_contourSize = 14;
        public static final int touchwheel_delayMillis = 9;
        public static final int touchwheel_fontFamily = 19;
        public static final int touchwheel_powerButtonOff = 16;
        public static final int touchwheel_powerButtonOn = 15;
        public static final int[] timepicker = { R.attr.label_text, R.attr.default_value };
        public static final int touchwheel_radius = 11;
        public static final int touchwheel_rimColor = 6;
        public static final int touchwheel_rimImage = 17;
        public static final int touchwheel_rimWidth = 7;
        public static final int touchwheel_rotationSpeed = 8;
        public static final int touchwheel_text = 2;
        public static final int touchwheel_textColor = 3;
        public static final int touchwheel_textSize = 4;
        public static final int touchwheel_wheelClass = 0;
        public static final int[] touchwheel = { R.attr.wheelClass, R.attr.barLength, R.attr.text, R.attr.textColor, R.attr.textSize, R.attr.barColor, R.attr.rimColor, R.attr.rimWidth, R.attr.rotationSpeed, R.attr.delayMillis, R.attr.circleColor, R.attr.radius, R.attr.barWidth, R.attr.contourColor, R.attr.contourSize, R.attr.powerButtonOn, R.attr.powerButtonOff, R.attr.rimImage, R.attr.barImage, R.attr.fontFamily };
    }
    public static final class integer {
    	public static final int timerpicker_secs_default = 2131623962;
    	public static final int timerpicker_mins_default = 2131623960;
    	public static final int timerpicker_hours_default = 2131623959;
    	public static final int timerpicker_default= 2131623958;
    	public static final int timerpicker_numpicker_default = 2131623961;
    }
    
    public static final class color {
    	public static final int fl_light_grey_t = 2131689713;
    }

    public static final class style {
    	public static final int FeitControls_Theme = 2131493110;
    	public static final int FeitControls_Theme_TimerPicker_Button = 2131493111;
    	public static final int FeitControls_Theme_TimerPicker_Labels = 2131493112;
    	public static final int FeitControls_Theme_TimerPicker_Title = 2131493113;
    }
}
