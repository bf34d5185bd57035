/*
 * Configures a colour light's data points: switch 1 and temperature 4, with a brightness range of
 * 25 to 255. Its format methods send fixed values, and its active checks look for those same
 * values in a dps map. The two colour checks also require colour mode, while the white check
 * requires that colour mode is off.
 */
package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;

import java.util.Map;

/**
 * PanelUiChecker treats the value under key 2 (getModeDpId) as the mode. It reads brightness
 * from key 3 and color from key 5 (getColourDpId).
 */
public class ColorLightProperty extends LightDpsModel {

    public ColorLightProperty(String devId) {
        super(devId);
    }

    @Override
    int getMinBrightness() {
        return 25;
    }

    @Override
    int getMaxBrightness() {
        return 255;
    }

    @Override
    public int getBrightnessDpId() {
        return 3;
    }

    @Override
    public int getColourDpId() {
        return 5;
    }

    @Override
    public int getSwitchDpId() {
        return 1;
    }

    @Override
    public int getTemperatureDpId() {
        return 4;
    }

    @Override
    public String formatTemperature(IDeviceProperty.Temprature colorTemperature) {
        // COOL sends the colour 0xFFFCE7, which isColourActive matches. Any other value, null
        // included, sends temperature 255, which isWhiteActive matches.
        return colorTemperature == IDeviceProperty.Temprature.COOL ? formatColour(0xFFFCE7) : formatTemperatureValue(255);
    }

    @Override
    public String formatDaylight(int color) {
        // The color argument is ignored, so this always sends the same fixed colour.
        return formatColour(0xFFD2FFF4);
    }

    @Override
    public int getModeDpId() {
        return 2;
    }

    @Override
    boolean isWhiteActive(Map<String,Object> dps) {
        // True only when the temperature point holds 255 and the light is not in colour mode.
        return isDpEquals(dps,getTemperatureDpId(), 255) && !isColourMode();
    }

    @Override
    boolean isColourActive(Map<String,Object> dps) {
        // Compares the colour point with the value formatTemperature sends for COOL.
        return isColorDpEquals(dps, getColourDpId(), 0xFFFCE7) && isColourMode();
    }

    /**
     * Uses the same literal as formatDaylight, so the two must change together.
     */
    @Override
    boolean isTemperatureActive(Map<String,Object> dps) {
        return isColorDpEquals(dps, getColourDpId(), 0xFFD2FFF4) && isColourMode();
    }
}
