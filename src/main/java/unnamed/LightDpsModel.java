/*
 * Turns panel input into JSON data-point commands and keeps the light's hue, saturation and value
 * between calls. The hue sits in the field named brightness, while saturation and value are 0–1
 * fractions. formatColour, updateFromEvent, buildColorLightDps and buildSaturateDps update these
 * fields, and buildColorValue reads them, so the order of calls decides what is sent. Subclasses
 * supply the data point ids, the brightness range and the mode tests that fillDpStatus uses.
 */
package unnamed;

import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Map;

public abstract class LightDpsModel  extends AbstractDeviceProperty{
    /**
     * Holds the hue in degrees, as given by rgbToHsv or the colour event, despite the field name.
     */
    private float brightness;
    private float saturation;
    private float value;
    private String devId;


    public LightDpsModel(String devId) {
        super();
        this.devId=devId;
        // lastValue is seeded, as text, from the cached data point whose id is getModeDpId();
        // isColourMode later compares it with "colour". If the device is unknown or lacks that point,
        // lastValue stays empty.
        DeviceBean deviceBean= TuyaUser.getDeviceInstance().getDev(this.devId);
        if(deviceBean!=null) {
            Map<String, Object> dps = deviceBean.getDps();
            String modeDpId=String.valueOf(getModeDpId());
            if(dps.containsKey(modeDpId)){
                lastValue =String.valueOf(dps.get(modeDpId));
            }

        }
    }
    /**
     * The stored value must be an Integer; the cast throws on any other type and on null.
     */
    static boolean isDpEquals(Map<String, Object> dps, int desDpId, int desDpValue) {
        boolean ret=false;
        String dpId=String.valueOf(desDpId);
        if(dps.containsKey(dpId)){
            int dpValue=(int)dps.get(dpId);
            ret=dpValue==desDpValue;
        }
        return ret;
    }
    /**
     * Compares only the first six characters, passed to ColorUtils.parseHexColor, so the trailing
     * digits are ignored. A stored string shorter than six characters throws.
     */
    static boolean isColorDpEquals(Map<String, Object> dps, int colorDpId, int color) {
        boolean ret=false;
        String dpId=String.valueOf(colorDpId);
        if(dps.containsKey(dpId)){
            String rgb=String.valueOf(dps.get(dpId));
            rgb=rgb.substring(0,6);
            int colorDpValue= ColorUtils.parseHexColor(rgb);
            ret=colorDpValue==color;
        }
        return ret;
    }
    abstract boolean isWhiteActive(Map<String, Object> dps);


    abstract boolean isColourActive(Map<String, Object> dps);


    abstract boolean isTemperatureActive(Map<String, Object> dps);

    boolean isColorMatched(Map<String, Object> dps, int color) {
        return isColorDpEquals(dps, getColourDpId(), color);
    }

    /**
     * pair needs at least four slots. They are filled in order with the white, colour and
     * temperature tests and then the recentColor match; an unknown device leaves pair untouched.
     */
    public void fillDpStatus(int recentColor, boolean[] pair) {
        DeviceBean deviceBean= TuyaUser.getDeviceInstance().getDev(devId);
        if(deviceBean!=null) {
            Map<String, Object> dps = deviceBean.getDps();
            pair[0]=isWhiteActive(dps);
            pair[1]=isColourActive(dps);
            pair[2]=isTemperatureActive(dps);
            pair[3]=isColorMatched(dps,recentColor);
        }
    }

    /**
     * Saturation arrives as 0–255 and is stored as a fraction, so 128 gives about 0.502. The value
     * goes through getPercentOf and is therefore rounded up to hundredths.
     */
    public void updateFromEvent(ColorEventModel colorEventModel) {
          brightness=colorEventModel.getHue();
          saturation=colorEventModel.getSaturate()*1.0f/255.0f;
          value=getPercentOf(colorEventModel.getValue());
    }

    @Override
    public boolean isColourMode() {
        return "colour".equals(this.lastValue);
    }

    private String buildColorJson(int currentColor) {

        JSONObject jsonObject=new JSONObject();

        jsonObject.put(String.valueOf(getColourDpId()),buildColorValue(currentColor));
        jsonObject.put(String.valueOf(2),"colour");
        return jsonObject.toJSONString();
    }

    /**
     * Takes the hue from the new colour before building, because buildColorValue reads it;
     * saturation and value keep their earlier values.
     */
    @Override
    public String formatColour(int currentColor) {
        brightness=rgbToHsv(currentColor)[0];
        return buildColorJson(currentColor);
    }

    /**
     * Below 0.01, only switch off is sent, along with the white mode and no brightness. From 0.01
     * up, the brightness comes from processToBrightness and the switch is set on.
     */
    @Override
    public String formatPercent(float process) {

        JSONObject jsonObject=new JSONObject();
        jsonObject.put(String.valueOf(2),"white");
        if(process<0.01f){
            jsonObject.put(String.valueOf(getSwitchDpId()),false);
        }else {
            jsonObject.put(String.valueOf(getBrightnessDpId()),processToBrightness(process));
            jsonObject.put(String.valueOf(getSwitchDpId()),true);
        }
        return jsonObject.toJSONString();
    }

    @Override
    public String formatTemperatureValue(int colorTemperature) {

        JSONObject jsonObject=new JSONObject();
        jsonObject.put(String.valueOf(2),"white");
        jsonObject.put(String.valueOf(getTemperatureDpId()),colorTemperature);
        return jsonObject.toJSONString();
    }

    /**
     * Builds fourteen hex digits: six for RGB without alpha, four for the hue, two for saturation
     * scaled to 0–255, and two for processToBrightness(value). For 0x336699 with hue 210,
     * saturation 0.5 and brightness 200, this gives 336699, 00D2, 7F and C8. Values wider than
     * their field keep only their low digits.
     */
    private String buildColorValue(int currentColor){
        String colorDps=String.format("%06X",0x00FFFFFF&currentColor);
        int h=(int)Math.floor(brightness);
        int b=(int)Math.floor(saturation*255);
        int v=processToBrightness(value);
        colorDps+=String.format("%04X",0x0000FFFF&h);
        colorDps+=String.format("%02X",0x000000FF&b);
        colorDps+=String.format("%02X",0x000000FF&v);

        return colorDps;
    }

    /**
     * Below 0.01, only the switch-off data point is sent, with no colour or mode.
     */
    private String buildLightCommand(int currentColor,float process) {
        JSONObject jsonObject=new JSONObject();
        if(process<0.01f){
            jsonObject.put(String.valueOf(getSwitchDpId()),false);
        }else {
            jsonObject.put(String.valueOf(getSwitchDpId()),true);
            jsonObject.put(String.valueOf(getColourDpId()),buildColorValue(currentColor));
            jsonObject.put(String.valueOf(2),"colour");
        }
        return jsonObject.toJSONString();
    }

    /**
     * Alpha is dropped. Color.RGBToHSV gives hue in 0–360 and saturation and value in 0–1.
     */
    public static float[] rgbToHsv(int rgbColor) {
        final int red = rgbColor >> 16 & 0xFF;
        final int green = rgbColor >> 8 & 0xFF;
        final int blue = rgbColor & 0xFF;
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        return hsv;
    }
    /**
     * The colour sent is rebuilt from the stored hue and saturation, with process as its value,
     * and that value is stored for later saturation commands. Below 0.01, the value is held at
     * 0.009 and the command sent is switch off.
     */
    public String buildColorLightDps(int currentColor,float process) {
        float[] hsv=new float[3];
        Log.d("lumen","getColorLightDps hue "+brightness+" s "+saturation+" v "+value+" process "+process);
        hsv[0]=brightness;
        hsv[1]=saturation;
        if(process<0.01f) {
           hsv[2]=0.009f;
        }
        else
            hsv[2] = process;
        this.value=hsv[2];

        int color = Color.HSVToColor(hsv);
        // 不允许为黑色（ 亮度为0）
        return buildLightCommand(color, process);
    }



    /**
     * saturate is a percent, so 40 stores 0.4. The colour is rebuilt with the stored hue and value
     * and sent in colour mode.
     */
    public String buildSaturateDps(int saturate) {
        float[] hsv=new float[3];
        saturation=saturate*1.0f/100.0f;
        hsv[1]=saturation;
        hsv[0]=brightness;
        hsv[2]=value;
        int color = Color.HSVToColor(hsv);
        return buildColorJson(color);
    }

    public int getHue() {
        return (int)brightness;
    }
}
