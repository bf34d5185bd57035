/*
 * Picks a property implementation from the panel uiName. Only the colour and RGBWC lights receive
 * the device id.
 */
package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;

public class DevicePropertyFactory {

    public static IDeviceProperty createProperty(String uiName, String devId) {
        AbstractDeviceProperty property;
        // Strings are matched case-sensitively. A null uiName throws NullPointerException, and an
        // unknown name throws RuntimeException.
        switch (uiName) {
            case "feitWhiteLight":
                property = new WhiteLightProperty();
                break;
            case "feitDoubleLight":
                property = new DoubleLightProperty();
                break;
            case "feitColorLight":
                property = new ColorLightProperty(devId);
                break;
            case "feitRGBWCLight":
                property = new RgbwcLightProperty(devId);
                break;
            default:
                throw new RuntimeException("uiName " + uiName + " can not deal.");
        }
        return property;
    }
}
