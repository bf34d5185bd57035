/*
 * Backs a colour panel. The constructor builds a device property and a communication model from
 * factories. Colour and saturation choices are formatted through deviceProperty and sent with
 * sendCommand, while power state, reset and teardown are delegated to the communication model. A
 * static table of preset colour strings is parsed once into presetColorValues, in preset order,
 * and into presetModels, keyed by the parsed RGB colour.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.tuya.feitpanel.model.IColorPanelModel;
import com.tuya.feitpanel.model.ICommunicateModel;
import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;

import java.util.HashMap;

public class ColorPanelModel extends BaseModel implements IColorPanelModel {
    private static final String[] presetColors = {"00ffff00b4ffff",  "ffa6000027ffff", "ffff00003cffff", "00ff000078ffff", "ff00000000ffff", "00bfff00c3ffff", "0000ff00f0ffff", "9000ff0112ffff"};
    public static final int[] presetColorValues = new int[presetColors.length];
    /**
     * Maps each parsed preset colour to its ColorEventModel; setColor accepts only keys present
     * here.
     */
    private static HashMap<Integer, ColorEventModel> presetModels = new HashMap<>();
    private ICommunicateModel communicateModel;

    static {
        // Runs once when the class loads, so presetColorValues[i] matches presetColors[i]; a
        // repeated parsed colour would keep only the later model in the map.
        int index = 0;
        for(String color : presetColors) {
            ColorEventModel data = new ColorEventModel();
            data.parseDpValue(color);
            presetColorValues[index] = data.getColor();
            presetModels.put(data.getColor(), data);
            index++;
        }
    }
    private IDeviceProperty deviceProperty;

    public ColorPanelModel(Context ctx, SafeHandler handler, String uiName, String devId, long groupId) {
        super(ctx, handler);
        // devId goes to both factories, while groupId goes only to the communication model.
        deviceProperty = DevicePropertyFactory.createProperty(uiName, devId);
        communicateModel = CommunicateModelFactory.create( devId,  groupId,deviceProperty);
    }

    @Override
    public void onDestroy() {
        communicateModel.disconnect();
    }

    @Override
    public void reset() {
        communicateModel.connect();
    }

    @Override
    public boolean isPowerOn() {
        return communicateModel.isConnected();
    }

    @Override
    public void setColor(int color) {
        // Only preset colors are sent; any other color is ignored. The property is updated from
        // the preset first, so formatColour sees the preset's state.
        if(presetModels.containsKey(color)) {
            ((LightDpsModel)deviceProperty).updateFromEvent(presetModels.get(color));
            // The callbacks only log, so a failed send leaves the property already updated from
            // the preset.
            communicateModel.sendCommand(deviceProperty.formatColour(color), new IControlCallback() {
                @Override
                public void onError(String code, String msg) {
                        L.d("ColorPanelModel", "onError code " + code + " msg " + msg);
                }

                @Override
                public void onSuccess() {
                    L.d("ColorPanelModel", "onSuccess ... ");
                }
            });
        }
    }

    @Override
    public void setAnyColor(int color) {
            // Unlike setColor, any colour is sent, and deviceProperty is not updated beforehand.
            communicateModel.sendCommand(deviceProperty.formatColour(color), new IControlCallback() {
                @Override
                public void onError(String code, String msg) {
                    L.d("ColorPanelModel", "onError code " + code + " msg " + msg);
                }

                @Override
                public void onSuccess() {
                    L.d("ColorPanelModel", "onSuccess ... ");
                }
            });

    }

    @Override
    public void setSaturate(int saturate) {
        Log.d("nova", "adjustSaturate " + saturate);

        // Requires deviceProperty to be a LightDpsModel, otherwise this throws ClassCastException;
        // send errors are only logged.
        communicateModel.sendCommand(((LightDpsModel)deviceProperty).buildSaturateDps(saturate), new IControlCallback() {
            @Override
            public void onError(String code, String msg) {

                L.d("ColorPanelModel", "onError code " + code + " msg " + msg);

            }

            @Override
            public void onSuccess() {
                L.d("ColorPanelModel", "onSuccess ... ");
            }
        });
    }
}
