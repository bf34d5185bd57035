/*
 * Recognises the supported light panels and builds a brightness percentage string from a device's
 * dps map. It uses the factory's property object to find which point ids to read. When there is a
 * mode point, it chooses between the colour value and the brightness value.
 */
package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Map;

public class PanelUiChecker {

    public static boolean isFeitLightUi(String uiType,String uiName) {
        // Lower-casing lets "NA" match. A null uiType throws NullPointerException, and uiName is
        // compared case-sensitively.
        return "na".equals(uiType.toLowerCase()) && ("feitWhiteLight".equals(uiName)
                || "feitColorLight".equals(uiName)
                || "feitDoubleLight".equals(uiName)
                || "feitRGBWCLight".equals(uiName));
    }

    public static String getPercentText(DeviceBean deviceBean) {

        // An unsupported uiName throws RuntimeException from the factory.
        IDeviceProperty deviceProperty = DevicePropertyFactory.createProperty(deviceBean.getUiName(), deviceBean.getDevId());

        Map<String, Object> dpsMap = deviceBean.getDps();
        String result;
        if (deviceProperty.getModeDpId() == -1) {
            // Unboxing throws NullPointerException if the key is missing and ClassCastException if
            // the value is not an Integer.
            int bright = (int) dpsMap.get(String.valueOf(deviceProperty.getBrightnessDpId()));
            result = (int) (deviceProperty.getPercentOf(bright) * 100) + "%";
        } else {
            Object mode = dpsMap.get(String.valueOf(deviceProperty.getModeDpId()));
            // The mode value is passed to setValue before isColourMode is called.
            deviceProperty.setValue(mode);
            if (deviceProperty.isColourMode()) {//color mode
                String color = (String) dpsMap.get(String.valueOf(deviceProperty.getColourDpId()));
                ColorEventModel eventModel =new ColorEventModel();
                eventModel.parseDpValue(color);

                // Maps 25–255 onto 0–100 and rounds up. For example, 140 gives ceil(115 × 100 /
                // 230) = 50%, and 255 gives 100%.
                result = (int) Math.ceil((eventModel.getValue() - 25) * 100f / 230) + "%";
            } else {
                int bright = (int) dpsMap.get(String.valueOf(deviceProperty.getBrightnessDpId()));
                result = (int) (deviceProperty.getPercentOf(bright) * 100) + "%";
            }
        }
        return result;
    }
}
