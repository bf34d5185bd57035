/*
 * Presenter for the colour panel. It reads the device name, device id, ui name and group id from
 * the launch extras, builds a ColorPanelModel, and stays registered on the SDK event bus until
 * onDestroy. Colour and saturation changes from the view reach the model only while it reports
 * power on, and bus events flow back to the view.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.tuya.feitpanel.event.FeitEvent;
import com.tuya.feitpanel.model.IColorPanelModel;
import com.tuya.feitpanel.view.IColorPanelView;
import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;

public class ColorPanelPresenter extends BasePresenter implements FeitEvent{
    private IColorPanelModel model;
    private IColorPanelView view;

    private String deviceName;
    /**
     * extras must be non-null. A missing group id defaults to -1, which the communication factory
     * treats as no group.
     */
    public ColorPanelPresenter(Context context, IColorPanelView view, Bundle extras) {
        super(context);
        TuyaSmartSdk.getEventBus().register(this);
        String uiName = extras.getString("ui_name");
        String devId = extras.getString("devId");
        long groupId = extras.getLong("extra_group_id", -1L);
        deviceName=extras.getString("extra_device_name");

        this.view = view;
        model =new ColorPanelModel(context, mHandler, uiName, devId,groupId);
    }

    public void refreshView() {
        view.updateDeviceName(deviceName);
        model.reset();
    }

    /**
     * Input is dropped, not queued, while the model reports power off; changeAnyColor and
     * changeSaturate follow the same rule.
     */
    public void changeColor(int color) {
        if(model.isPowerOn())
            model.setColor(color);
    }

    public void changeAnyColor(int color) {
        if(model.isPowerOn())
            model.setAnyColor(color);
    }

    public void changeSaturate(int saturate) {
        if(model.isPowerOn())
            model.setSaturate(saturate);
    }

    /**
     * Leaves the bus before destroying the model. The cast requires the model to extend BaseModel,
     * otherwise it throws ClassCastException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSmartSdk.getEventBus().unregister(this);
        ((BaseModel)model).onDestroy();
    }

    /**
     * Ignores events with null data, and ignores every event while the model is missing or off. A
     * switch-off event drops the brightness slider to 0. A colour event redraws the panel only
     * when its hue changed, but it always updates the selected colour and the saturation. A
     * brightness event moves the slider, and online events do nothing.
     */
    @Override
    public void onEventMainThread(FeitEventModel eventModel) {
        if(eventModel.getData()==null)
            return;
        if(model!=null&&model.isPowerOn()){
            if(eventModel.getData() instanceof OnlineEventModel){
            }else if(eventModel.getData() instanceof SwitchEventModel){
                if(!((SwitchEventModel) eventModel.getData()).isOpen()){
                    view.updateBrightnessProcess(0f);
                }
            }else if((eventModel.getData() instanceof ColorEventModel)){
                if(((ColorEventModel) eventModel.getData()).isHueChanged()){
                    view.updateColorPanel(((ColorEventModel) eventModel.getData()).getColor(),((ColorEventModel) eventModel.getData()).getHue());
                }
                view.updateUsefulColorSelected(((ColorEventModel) eventModel.getData()));
                view.updateSaturate(((ColorEventModel) eventModel.getData()).getSaturatePercent());
            }else if(eventModel.getData() instanceof BrightnessEventModel){
                if(model.isPowerOn()){
                    view.updateBrightnessProcess(((BrightnessEventModel)eventModel.getData()).getBrightness());
                }
            }
        }
    }
}
