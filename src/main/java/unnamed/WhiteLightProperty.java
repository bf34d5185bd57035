/*
 * Configures a light with only switch 1 and brightness 2, where -1 marks the missing colour and
 * temperature points, and a brightness range of 25 to 255. Only formatPercent produces a JSON
 * command. Every other format method throws RuntimeException.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;
import com.tuya.feitpanel.utils.IDeviceProperty;

public class WhiteLightProperty extends AbstractDeviceProperty {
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
        // -1 means this light has no colour point. getTemperatureDpId returns -1 for the same
        // reason.
        return -1;
    }

    @Override
    public int getSwitchDpId() {
        return 1;
    }

    @Override
    public int getTemperatureDpId() {
        return -1;
    }

    @Override
    public String formatPercent(float process) {
        JSONObject jsonObject = new JSONObject();
        // Below 0.01, only switch false is sent, so 0.005 gives {"1":false}. Otherwise switch true
        // is sent with the converted brightness.
        if (process < 0.01F) {
            jsonObject.put(String.valueOf(getSwitchDpId()), false);
        } else {
            jsonObject.put( String.valueOf(getSwitchDpId()),true);
            jsonObject.put(String.valueOf(getBrightnessDpId()), processToBrightness(process));
        }
        return jsonObject.toJSONString();
    }

    @Override
    public String formatColour(int color) {
        // Colour is not supported, so any call throws. Callers must not route colour changes to
        // this light.
        throw new RuntimeException("WhiteProperty can not send color dp.");
    }

    @Override
    public String formatTemperatureValue(int colorTemperature) {
        throw new RuntimeException("WhiteProperty can not send Temperature dp.");
    }

    @Override
    public String formatTemperature(IDeviceProperty.Temprature colorTemperature) {
        // Throws for every argument, including COOL.
        throw new RuntimeException("WhiteProperty can not send Temperature dp.");
    }

    @Override
    public String formatDaylight(int color) {
        throw new RuntimeException("WhiteProperty can not send day light dp.");
    }
}
