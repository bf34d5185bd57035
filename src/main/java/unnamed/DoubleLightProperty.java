/*
 * Configures a two-channel light with switch 1, brightness 2 and temperature 3, a brightness range
 * of 25 to 255, and no colour point. Each format method builds a JSON object keyed by point id as
 * a string. Colour and daylight requests throw RuntimeException.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;
import com.tuya.feitpanel.utils.IDeviceProperty;

public class DoubleLightProperty extends AbstractDeviceProperty {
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
        return 2;
    }

    @Override
    public int getColourDpId() {
        // -1 means this light has no colour point.
        return -1;
    }

    @Override
    public int getSwitchDpId() {
        return 1;
    }

    @Override
    public int getTemperatureDpId() {
        return 3;
    }

    @Override
    public String formatPercent(float process) {
        JSONObject jsonObject = new JSONObject();
        // Below 0.01, only switch false is sent and brightness is left out, so 0.005 gives
        // {"1":false}. Otherwise the converted brightness is sent along with switch true.
        if (process < 0.01F) {
            jsonObject.put(String.valueOf(getSwitchDpId()), false);
        } else {
            jsonObject.put(String.valueOf(getBrightnessDpId()),processToBrightness(process));
            jsonObject.put(String.valueOf(getSwitchDpId()), true);

        }
        return jsonObject.toJSONString();
    }

    @Override
    public String formatColour(int color) {
        throw new RuntimeException("DoubleColorProperty can not send color dp.");
    }

    @Override
    public String formatDaylight(int color) {
        throw new RuntimeException("DoubleColorProperty can not send day light dp.");
    }

    @Override
    public String formatTemperatureValue(int colorTemperature) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(String.valueOf(getTemperatureDpId()), colorTemperature);
        return jsonObject.toJSONString();
    }

    @Override
    public String formatTemperature(IDeviceProperty.Temprature colorTemperature) {
        int value = 0;
        // COOL maps to 255. Any other value, null included, maps to 0, so COOL produces {"3":255}.
        if (colorTemperature == IDeviceProperty.Temprature.COOL) {
            value = 255;
        }
        return formatTemperatureValue(value);
    }
}
