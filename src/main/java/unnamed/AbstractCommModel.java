/*
 * Turns a light's data-point (dp) map into UI events. Live reports arrive as a JSON string through
 * handleDps, and connect supplies the device's cached map. handleDpsMap routes each entry by
 * comparing its key with the dp ids from deviceProperty. Switch, brightness, colour and
 * colour-temperature entries become event models posted through FeitEventSender, while a mode
 * entry updates deviceProperty and re-emits brightness. switchOn holds the last switch value. In
 * colour mode, brightness is derived from the colour dp's value field rather than the brightness
 * dp.
 */
package unnamed;

import com.tuya.feitpanel.model.ICommunicateModel;
import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuyasmart.stencil.event.EventSender;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public abstract class AbstractCommModel implements ICommunicateModel {
    protected IDeviceProperty deviceProperty;
    private boolean switchOn = false;
    private String devId;

    public AbstractCommModel(String devId, IDeviceProperty deviceProperty) {
        this.deviceProperty = deviceProperty;
        this.devId = devId;
    }

    @Override
    public void connect() {
        // Replays the cached dps through the same routing as live reports; if no device is cached
        // for devId, nothing is emitted.
        DeviceBean mDevBean = TuyaUser.getDeviceInstance().getDev(devId);
        if(mDevBean != null) {
            handleDpsMap(mDevBean.getDps());
        }
    }

    protected void notifyOnline(boolean isOnline) {
        OnlineEventModel eventModel = new OnlineEventModel();
        eventModel.setOnline(isOnline);
        FeitEventSender.sendData(eventModel);
    }
    protected void handleDps(String dps) {

        // On a parse error the map stays null, so handleDpsMap returns without emitting anything.
        Map<String, Object> dpsMap = null;
        try {
            dpsMap = DpsParser.parse(dps);
        } catch (JSONException e) {
            L.e("BaseCommModel", e.toString());
        }
        handleDpsMap(dpsMap);
    }

    @Override
    public boolean isConnected() {
        // Reports the last switch dp value seen, not a link state; it stays false until a switch
        // entry arrives.
        return switchOn;
    }

    /**
     * Only switching off posts a SwitchEventModel. When switching on, dpsSize 1 means the report
     * held only the switch entry, so the cached colour or brightness is replayed; with more
     * entries, the loop in handleDpsMap handles the others itself.
     */
    private void handleSwitch(boolean curDpValue, int dpsSize) {
        switchOn = curDpValue;
        if (switchOn) {
            if (dpsSize == 1) {
                // 从关变到开，缓冲区dps值，可以刷出来之前设置的颜色
                DeviceBean mDevBean = TuyaUser.getDeviceInstance().getDev(devId);
                Map<String, Object> dpsCacheMap = mDevBean.getDps();
                try {
                    if(deviceProperty.isColourMode()) {
                        handleCachedDps(dpsCacheMap);
                    }
                    else {
                        // A cached brightness of 0 or less is not reported. A missing key or a
                        // non-Integer value throws inside this try, and the refresh is silently
                        // skipped.
                        int brightValue = (int) dpsCacheMap.get(String.valueOf(deviceProperty.getBrightnessDpId()));
                        if(brightValue > 0) {
                            setBrightnessValue(brightValue);
                        }
                    }
                } catch (Exception exception) {
                }
            }
        } else {
            SwitchEventModel switchEventModel = new SwitchEventModel();
            switchEventModel.setOpen(switchOn);
            FeitEventSender.sendData(switchEventModel);
        }
    }

    private void handleBrightness(int dpValue) {
        setBrightnessValue(dpValue);
    }

    private void handleColorDp(String dpValue) {
        if(dpValue == null) {
            return;
        }
        // A report equal to this exact string is dropped without any event.
        if ("1900000000ff19".equals(dpValue)) {
            return;
        }
        ColorEventModel eventModel = new ColorEventModel();
        eventModel.parseDpValue(dpValue);
        // The hue is compared with the stored one before updateFromEvent overwrites it; reversing
        // the order would always report no change. Requires deviceProperty to be a LightDpsModel
        // whenever isColourMode() is true.
        if(deviceProperty.isColourMode()) {
            eventModel.setHueChanged(((LightDpsModel)deviceProperty).getHue() != eventModel.getHue());
        }
        // The colour event is posted in every mode, but the property update and brightness
        // derivation happen only in colour mode.
        FeitEventSender.sendData(eventModel);
        if(deviceProperty.isColourMode()) {
            ((LightDpsModel)deviceProperty).updateFromEvent(eventModel);
            applyColorValue(eventModel);
        }
    }

    private void notifyColorTemperature(int dpsValue) {
        ColorTemperatureEventModel temperatureEventModel = new ColorTemperatureEventModel();
        temperatureEventModel.setTemperature(dpsValue);
        FeitEventSender.sendData(temperatureEventModel);
    }


    private void handleCachedDps(Map<String, Object> dpsMap) {
        ColorEventModel eventModel = new ColorEventModel();
        // A null or empty cached colour string parses to colour 0 with value 0, so brightness is
        // then reported from 0.
        String dpsValue = (String) dpsMap.get(String.valueOf(deviceProperty.getColourDpId()));
        eventModel.parseDpValue(dpsValue);
        applyColorValue(eventModel);
    }

    private void updateDpValue(Object dpValue) {
        // The mode value goes to deviceProperty.setValue before isColourMode is checked, and then
        // brightness is re-emitted from the cached colour dp or the cached brightness dp.
        deviceProperty.setValue(dpValue);
        DeviceBean mDevBean = TuyaUser.getDeviceInstance().getDev(devId);
        if(deviceProperty.isColourMode()) {
            handleCachedDps(mDevBean.getDps());
        }
        else {
            int dpValueBright = (int) mDevBean.getDps().get(String.valueOf(deviceProperty.getBrightnessDpId()));
            setBrightnessValue(dpValueBright);
        }
    }

    private void handleDpsMap(Map<String, Object> dpsMap) {
        if (dpsMap == null) {
            return;
        }

        Set<Map.Entry<String, Object>> entries = dpsMap.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            //开关
            if (entry.getKey().equals(String.valueOf(deviceProperty.getSwitchDpId()))) {
                // The casts require a Boolean for the switch dp and Integers for brightness and
                // temperature; any other type throws ClassCastException out of the loop, and the
                // remaining entries are skipped.
                boolean curDpsValue = (boolean) entry.getValue();
                handleSwitch(curDpsValue, dpsMap.size());
            } else if (entry.getKey().equals(String.valueOf(deviceProperty.getBrightnessDpId()))) {
                // When isColourMode() is true, brightness comes from the value part of the color dp, so
                // this key is ignored.
                if(!deviceProperty.isColourMode()) {
                    int curDpsValue = (int) entry.getValue();
                    handleBrightness(curDpsValue);
                }
            } //彩光
            else if (entry.getKey().equals(String.valueOf(deviceProperty.getColourDpId()))) {
                String curDpsValue = (String) entry.getValue();
                handleColorDp(curDpsValue);
            }
            //色温
            else if (entry.getKey().equals(String.valueOf(deviceProperty.getTemperatureDpId()))) {
                int curDpsValue = (int) entry.getValue();
                notifyColorTemperature(curDpsValue);
            }

            else if (entry.getKey().equals(String.valueOf(deviceProperty.getModeDpId()))) {
                // Mode entries post no event of their own; updateDpValue re-derives brightness
                // from the cache.
                updateDpValue(entry.getValue());
            }
        }
    }

    // 更新色值
    private void applyColorValue(final ColorEventModel eventModel) {
        // The value field is the hex pair at characters 12–13 of the colour string, and
        // getPercentOf turns it into the brightness sent to listeners.
        int v = eventModel.getValue();
        float process = deviceProperty.getPercentOf(v);
        notifyBrightness(process);
    }

    // 更新亮度
    private void setBrightnessValue(int bright) {
        float process = deviceProperty.getPercentOf(bright);
        notifyBrightness(process);
    }

    /**
     * Every brightness path, whether from the brightness dp or from the colour value, ends here as
     * a BrightnessEventModel.
     */
    private void notifyBrightness(float process) {
        BrightnessEventModel brightnessEventModel = new BrightnessEventModel();
        brightnessEventModel.setBrightness(process);
        FeitEventSender.sendData(brightnessEventModel);
    }

    protected void closeActivity() {
        EventSender.closeBeforeActivity();
    }
}
