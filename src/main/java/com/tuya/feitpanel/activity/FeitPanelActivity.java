/*
 * Hosts up to three presenters, each given the intent extras and an inner view class, and shows
 * their state in shared widgets. WhitePanel, TemperaturePanel and ColorPanel all send brightness
 * and name updates to showBrightness and showName, so whichever presenter reports last wins. User
 * input goes the other way, from the listeners bindControls sets into presenter change calls. The
 * temperature and colour presenters can be null depending on ui_name, so each use checks them.
 * onCreate registers with the SDK event bus, and onDestroy unregisters and destroys every
 * presenter that was created.
 */
package com.tuya.feitpanel.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tuya.feitpanel.R;
import com.tuya.feitpanel.view.IColorPanelView;
import com.tuya.feitpanel.view.IColorTemperatureView;
import com.tuya.feitpanel.view.IWhitePanelView;
import com.tuya.feitpanel.widget.ColorTemperaturePicker;
import com.tuya.feitpanel.widget.WhiteSwitchView;
import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.panel.alarm.activity.AlarmActivity;
import com.tuya.smart.panel.base.activity.PanelMoreActivity;
import com.tuyasmart.stencil.event.PageCloseEvent;
import com.tuyasmart.stencil.event.type.PageCloseEventModel;

import java.util.List;

import unnamed.ColorEventModel;
import unnamed.ColorPanelModel;
import unnamed.ColorPanelPresenter;
import unnamed.ColorTemperaturePresenter;
import unnamed.RecommendBean;
import unnamed.WhitePanelPresenter;

/**
 * The Feit light panel of a light, or with extra_group_id of a group: brightness and the white
 * presets for every light, colour temperature for all but feitWhiteLight, colour and saturation for
 * feitColorLight and feitRGBWCLight. Closes when the light is removed (PageCloseEvent).
 */
public class FeitPanelActivity extends FragmentActivity implements PageCloseEvent {
    private WhitePanelPresenter whitePresenter;
    /**
     * Null when ui_name is feitWhiteLight.
     */
    private ColorTemperaturePresenter temperaturePresenter;
    /**
     * Set only for feitColorLight and feitRGBWCLight, and null otherwise.
     */
    private ColorPanelPresenter colorPresenter;
    private TextView brightnessText;
    private WhiteSwitchView brightnessBar;
    private LinearLayout recommendRow;
    private LinearLayout swatchRow;
    /**
     * Last shown brightness, 0 to 1. The power button treats any value above 0 as on.
     */
    private float brightness;
    /**
     * Last non-zero brightness, which the power button restores. It starts at 1, so switching on
     * before any report asks for full brightness.
     */
    private float lastBrightness = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_feit_activity);
        brightnessText = (TextView) findViewById(R.id.panel_brightness);
        brightnessBar = (WhiteSwitchView) findViewById(R.id.panel_brightness_bar);
        recommendRow = (LinearLayout) findViewById(R.id.panel_recommend);
        swatchRow = (LinearLayout) findViewById(R.id.panel_swatches);
        // Gives the bar and label a value before any presenter reports the light's state.
        showBrightness(0f);

        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so the activity has to be started with extras
        // holding ui_name and the keys the presenters read.
        String uiName = extras.getString("ui_name");
        whitePresenter = new WhitePanelPresenter(this, new WhitePanel(), extras);
        if ("feitWhiteLight".equals(uiName)) {
            findViewById(R.id.panel_temperature).setVisibility(View.GONE);
        } else {
            temperaturePresenter = new ColorTemperaturePresenter(this, new TemperaturePanel(), extras);
        }
        if ("feitColorLight".equals(uiName) || "feitRGBWCLight".equals(uiName)) {
            colorPresenter = new ColorPanelPresenter(this, new ColorPanel(), extras);
        } else {
            findViewById(R.id.panel_colour).setVisibility(View.GONE);
        }
        // Controls are bound after the presenters exist, because bindControls checks which
        // presenters are null to skip hidden sections.
        bindControls();
        // Registration is what delivers PageCloseEventModel to onEvent.
        TuyaSmartSdk.getEventBus().register(this);
        whitePresenter.refreshView();
        if (temperaturePresenter != null) temperaturePresenter.refreshView();
        if (colorPresenter != null) colorPresenter.refreshView();
    }

    private void bindControls() {
        brightnessBar.setOnDragUpListener(new WhiteSwitchView.OnDragUpListener() {
            @Override
            public void onDragReleased(float process) {
                // Only the release sends a command. Moves only update the label, so a drag sends
                // one change to the light.
                whitePresenter.changeBrightness(process);
            }

            @Override
            public void onDragMoved(float process) {
                // process runs from 0 to 1; for example, 0.456 is rounded to 46 for the
                // panel_brightness string.
                brightnessText.setText(getString(R.string.panel_brightness, Math.round(process * 100)));
            }
        });
        findViewById(R.id.panel_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On (brightness above 0) goes to 0, and off goes back to lastBrightness. This
                // handler does not move the bar itself; that happens only when a panel calls
                // showBrightness.
                whitePresenter.changeBrightness(brightness > 0 ? 0f : lastBrightness);
            }
        });
        if (temperaturePresenter != null) {
            ((ColorTemperaturePicker) findViewById(R.id.panel_temperature_picker)).setOnPercentChooseListener(
                    new ColorTemperaturePicker.OnPercentChooseListener() {
                        @Override
                        public void onPercentChosen(float percent) {
                            temperaturePresenter.changeTemperature(percent);
                        }
                    });
        }
        // Without a colour presenter the colour section is hidden, so no swatches or bar listeners
        // are set up.
        if (colorPresenter == null) return;
        for (final int color : ColorPanelModel.presetColorValues) {
            TextView swatch = new TextView(this);
            // OR-ing in 0xFF000000 makes the colour opaque. A value such as 0x00FF00 with no alpha
            // byte would otherwise draw as transparent.
            swatch.setBackgroundColor(0xFF000000 | color);
            swatch.setGravity(android.view.Gravity.CENTER);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorPresenter.changeColor(color);
                }
            });
            // Width 0 with weight 1 gives every swatch an equal share of the row. Children are
            // added in presetColorValues order, which updateUsefulColorSelected depends on.
            swatchRow.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        ((SeekBar) findViewById(R.id.panel_hue)).setOnSeekBarChangeListener(new Released() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The hue bar's progress is used as degrees at full saturation and value; for
                // example, 120 gives 0xFF00FF00, pure green.
                colorPresenter.changeAnyColor(Color.HSVToColor(new float[]{seekBar.getProgress(), 1f, 1f}));
            }
        });
        ((SeekBar) findViewById(R.id.panel_saturation)).setOnSeekBarChangeListener(new Released() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The saturation bar's integer progress is sent as is.
                colorPresenter.changeSaturate(seekBar.getProgress());
            }
        });
    }

    /**
     * Adapter that leaves only onStopTrackingTouch to write, so each bar sends one command per
     * release rather than one per step.
     */
    private abstract static class Released implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    }

    private void showBrightness(float percent) {
        brightness = percent;
        // A zero is kept as the shown value but not as lastBrightness, so switching off keeps the
        // level to return to.
        if (percent > 0) lastBrightness = percent;
        brightnessBar.updateBarLocation(percent);
        brightnessText.setText(getString(R.string.panel_brightness, Math.round(percent * 100)));
    }

    private void showName(String deviceName) {
        setTitle(deviceName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.panel_feit_activity, menu);
        getMenuInflater().inflate(R.menu.cloudmore_panel, menu);
        return true;
    }

    /**
     * The timers of the light or group, or the "more" screen: a group's menu, a shared light's, or
     * one that can start a group.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle extras = getIntent().getExtras();
        // -1 marks a single light, and any other value is a group id.
        long groupId = extras.getLong("extra_group_id", -1L);
        if (item.getItemId() == R.id.cloudmore_timers) {
            AlarmActivity.start(this, extras.getString("gwId"), extras.getString("devId"), groupId, null);
            return true;
        }
        // 3 for a group, else 4 for a shared light, else 2 if the light supports groups, else 1.
        // For example, a shared light that supports groups gets 4, because share is checked first.
        int type = groupId != -1L ? 3 : extras.getBoolean("share") ? 4 : extras.getBoolean("supportGroup") ? 2 : 1;
        // The current title, as set by showName, is passed as the device name.
        PanelMoreActivity.gotPanelMoreActivity(this, type, extras.getString("devId"), getTitle().toString(), null, groupId);
        return true;
    }

    @Override
    public void onEvent(PageCloseEventModel model) {
        // Any PageCloseEventModel closes the panel; the model's content is not checked.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate before the presenters are destroyed.
        TuyaSmartSdk.getEventBus().unregister(this);
        whitePresenter.onDestroy();
        if (temperaturePresenter != null) temperaturePresenter.onDestroy();
        if (colorPresenter != null) colorPresenter.onDestroy();
        super.onDestroy();
    }

    private class WhitePanel implements IWhitePanelView {
        @Override
        public void updateBrightnessProcess(float percent, boolean withAnimate) {
            // withAnimate is ignored, and the bar jumps straight to the new value.
            showBrightness(percent);
        }

        /** One chip per preset, ticked when the light is in that state; a tap applies it. */
        @Override
        public void updateRecommendList(List<RecommendBean> recommendList) {
            // The row is rebuilt on every update, so repeated lists do not stack duplicate chips.
            recommendRow.removeAllViews();
            for (final RecommendBean bean : recommendList) {
                TextView chip = new TextView(FeitPanelActivity.this);
                chip.setText(bean.isChoose() ? "✓ " + bean.getName() : bean.getName());
                chip.setBackgroundColor(bean.getColor());
                chip.setTextColor(Color.BLACK);
                // These paddings are raw pixels, not dp.
                chip.setPadding(12, 24, 12, 24);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        whitePresenter.changeRecommend(bean);
                    }
                });
                recommendRow.addView(chip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }

        @Override
        public void updateDeviceName(String deviceName) {
            showName(deviceName);
        }
    }

    private class TemperaturePanel implements IColorTemperatureView {
        @Override
        public void updateBrightnessPercent(float percent) {
            // The temperature presenter also reports brightness, into the same bar and label as
            // the white panel.
            showBrightness(percent);
        }

        @Override
        public void updateDeviceName(String deviceName) {
            showName(deviceName);
        }

        /** The white panel's chips show the same presets and take the taps. */
        @Override
        public void updateRecommendList(List<RecommendBean> recommendList) {
        }

        @Override
        public void updateTemperaturePercent(float percentTemperature) {
            ((ColorTemperaturePicker) findViewById(R.id.panel_temperature_picker)).updatePercent(percentTemperature);
        }
    }

    private class ColorPanel implements IColorPanelView {
        /** hue is in degrees, as ColorPanelPresenter passes it. */
        @Override
        public void updateColorPanel(int color, float hue) {
            // Made opaque as the swatches are. The hue is cut to whole degrees for the bar; for
            // example, 359.7 becomes 359.
            findViewById(R.id.panel_colour_now).setBackgroundColor(0xFF000000 | color);
            ((SeekBar) findViewById(R.id.panel_hue)).setProgress((int) hue);
        }

        @Override
        public void updateUsefulColorSelected(ColorEventModel colorEventModel) {
            // Swatches are matched by index into presetColorValues, so this relies on the row
            // holding one child per preset, in bindControls' order. The matching swatch gets a
            // tick and every other one is cleared.
            for (int i = 0; i < swatchRow.getChildCount(); i++) {
                ((TextView) swatchRow.getChildAt(i)).setText(
                        ColorPanelModel.presetColorValues[i] == colorEventModel.getColor() ? "✓" : "");
            }
        }

        @Override
        public void updateDeviceName(String deviceName) {
            showName(deviceName);
        }

        @Override
        public void updateBrightnessProcess(float process) {
            showBrightness(process);
        }

        @Override
        public void updateSaturate(int saturate) {
            ((SeekBar) findViewById(R.id.panel_saturation)).setProgress(saturate);
        }
    }
}
