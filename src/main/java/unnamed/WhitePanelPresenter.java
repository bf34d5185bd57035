/*
 * Presenter for the white panel screen. Launch extras build a WhitePanelModel, view calls become
 * model commands, and SDK bus events refresh the brightness slider and the recommended list while
 * it is registered.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.tuya.feitpanel.event.FeitEvent;
import com.tuya.feitpanel.model.IWhitePanelModel;
import com.tuya.feitpanel.view.IWhitePanelView;
import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;

/**
 * 白光/双模灯界面业务处理层
 */
public class WhitePanelPresenter extends BasePresenter implements FeitEvent {

    private IWhitePanelModel model;
    private IWhitePanelView view;

    private String deviceName;

    public WhitePanelPresenter(Context context, IWhitePanelView view, Bundle extras) {
        super(context);
        this.view = view;
        TuyaSmartSdk.getEventBus().register(this);
        String uiName = extras.getString("ui_name");
        String devId = extras.getString("devId");
        long group_id = extras.getLong("extra_group_id", -1L);
        deviceName=extras.getString("extra_device_name");
        model=new WhitePanelModel(context,mHandler,uiName,devId,group_id);
    }

    /**
     * The list is built from device state before reset connects the channel.
     */
    public void refreshView() {
        view.updateRecommendList(model.getRecommendList());
        view.updateDeviceName(deviceName);
        model.reset();
    }

    /**
     * Recommended entries are sent only while connected. changeBrightness, by contrast, passes
     * every value straight to the model.
     */
    public void changeRecommend(RecommendBean recommendBean) {
        if(model.isOn())
            model.selectRecommend(recommendBean);
    }

    public void changeBrightness(float process) {
        model.setBrightnessPercent(process);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSmartSdk.getEventBus().unregister(this);
        ((BaseModel)model).onDestroy();
    }

    /**
     * A switch-off event sets the slider to 0 and passes along the dimmable flag. Brightness
     * events move the slider only while connected. A colour event records the colour made opaque
     * and always rebuilds the list. A temperature event also rebuilds it, so the chosen flags
     * follow the device.
     */
    @Override
    public void onEventMainThread(FeitEventModel eventModel) {
        if(eventModel.getData()==null)return;
        if(eventModel.getData() instanceof SwitchEventModel){
            if(!((SwitchEventModel) eventModel.getData()).isOpen()){
                view.updateBrightnessProcess(0f,model.isDimmable());
            }
        }else {
            if(model==null||view==null)
                return;
            if(eventModel.getData() instanceof BrightnessEventModel){
                if(model.isOn()){
                    view.updateBrightnessProcess(((BrightnessEventModel)eventModel.getData()).getBrightness(),model.isDimmable());
                }
            }else if(eventModel.getData() instanceof OnlineEventModel){
            }else if(eventModel.getData() instanceof ColorEventModel){
                model.isRecommendSelected(((ColorEventModel) eventModel.getData()).getColor()|(0xff<<24));
                view.updateRecommendList(model.getRecommendList());
            }else if(eventModel.getData() instanceof ColorTemperatureEventModel){
                view.updateRecommendList(model.getRecommendList());
            }
        }
    }



}
