/*
 * Presenter for the colour-temperature screen. Launch extras select the device or group, the model
 * sends slider changes, and SDK bus events update the view while it is registered. refreshView
 * shows the name and the list before calling model.reset, which connects the channel.
 * changeTemperature and event handling both do nothing until isOn holds.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.tuya.feitpanel.event.FeitEvent;
import com.tuya.feitpanel.model.IColorTemperatureModel;
import com.tuya.feitpanel.view.IColorTemperatureView;
import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;

/**
 * 色温界面业务处理层
 *
 */
public class ColorTemperaturePresenter extends BasePresenter implements FeitEvent {

    private IColorTemperatureModel model;
    private IColorTemperatureView view;

    private String deviceName;


    public ColorTemperaturePresenter(Context context, IColorTemperatureView view,Bundle extras) {
        super(context);
        TuyaSmartSdk.getEventBus().register(this);
        String uiName = extras.getString("ui_name");
        String devId = extras.getString("devId");
        long groupId = extras.getLong("extra_group_id", -1L);
        deviceName=extras.getString("extra_device_name");
        this.view = view;
        model =new ColorTemperatureModel(context, mHandler, uiName, devId,groupId);

    }

    public void refreshView() {
        view.updateDeviceName(deviceName);
        view.updateRecommendList(model.getRecommendList());
        model.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSmartSdk.getEventBus().unregister(this);
        ((BaseModel)model).onDestroy();
    }

    /**
     * Slider changes are dropped while the channel is not connected.
     */
    public void changeTemperature(float temper) {
        if(model.isOn())
            model.setTemperaturePercent(temper);
    }

    /**
     * A temperature event carries a 0–255 value shown as a fraction, so 128 becomes about 0.502. A
     * colour event gets its top byte set, making it opaque, before it is compared with stored
     * colours. The list is redrawn only when isRecommendSelected reports a change.
     */
    @Override
    public void onEventMainThread(FeitEventModel eventModel) {

       L.d("ColorTemperaturePresenter","onEventMainThread "+eventModel);

        if (eventModel.getData() == null) return;

        if (model == null || !model.isOn()) return;

        if (eventModel.getData() instanceof ColorTemperatureEventModel) {
            int temp = ((ColorTemperatureEventModel) eventModel.getData()).getTemperature();
            view.updateTemperaturePercent(temp*1.0f/255.0f);
        } else if (eventModel.getData() instanceof SwitchEventModel) {
            // Only switch-off is shown; switch-on leaves the brightness slider as it was.
            if (!((SwitchEventModel) eventModel.getData()).isOpen()) {
                view.updateBrightnessPercent(0f);
            }
        }else {
            if (model == null || view == null) return;
            if (eventModel.getData() instanceof BrightnessEventModel) {
                view.updateBrightnessPercent(((BrightnessEventModel)eventModel.getData()).getBrightness());
            }else if(eventModel.getData() instanceof OnlineEventModel){
            }else if(eventModel.getData() instanceof ColorEventModel){
                if(model.isRecommendSelected(((ColorEventModel) eventModel.getData()).getColor()|(0xff<<24))){
                    view.updateRecommendList(model.getRecommendList());
                }
            }
        }
    }
}
