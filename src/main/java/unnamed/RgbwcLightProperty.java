package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;

import java.util.Map;

/**
 * Unlike the color light, the three active states are told apart only by the value under key 4: 0,
 * 0x8c or 0xc4.
 */
public class RgbwcLightProperty extends LightDpsModel {

    public RgbwcLightProperty(String devId) {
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
        // These values must stay equal to the ones tested in isWhiteActive and isColourActive.
        // formatDaylight's 0xc4 must likewise match isTemperatureActive.
        return colorTemperature == IDeviceProperty.Temprature.COOL ? formatTemperatureValue(0x8c) : formatTemperatureValue(0x00);
    }

    @Override
    public String formatDaylight(int color) {
        return formatTemperatureValue(0xc4);
    }

    @Override
    public int getModeDpId() {
        return 2;
    }

    private boolean isTemperatureDpEquals(Map<String, Object> dps, int desTemprature) {
        return isDpEquals(dps, getTemperatureDpId(), desTemprature);
    }

    /**
     * All three checks require isColourMode() to be false, so colour mode makes every one of
     * them false.
     */
    @Override
    boolean isWhiteActive(Map<String, Object> dps) {
        return isTemperatureDpEquals(dps, 0) && !isColourMode();
    }

    @Override
    boolean isColourActive(Map<String, Object> dps) {
        return isTemperatureDpEquals(dps, 0x8c) && !isColourMode();
    }

    @Override
    boolean isTemperatureActive(Map<String, Object> dps) {
        return isTemperatureDpEquals(dps, 0xc4) && !isColourMode();
    }
}
