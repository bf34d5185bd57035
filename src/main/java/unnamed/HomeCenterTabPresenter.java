/*
 * Home presenter that drives the center tab's red dot. saveStamp stores a per-user message stamp,
 * flags new messages and shows the dot; opening the personal tab clears the flag and hides the dot
 * before normal tab handling.
 */
package unnamed;

import android.app.Activity;

import com.tuya.smart.home.base.view.IHomeView;
import com.tuya.smart.home.white.view.IWhiteHomeView;
import com.tuya.smart.sdk.TuyaUser;

public class HomeCenterTabPresenter extends HomePresenter {

    public HomeCenterTabPresenter(IHomeView homeView, Activity activity) {
        super(homeView, activity);
    }


    public void requestStamps() {
        selectTab(3, true);
    }

    public void openAddDevice() {
        new DeviceAddNavigator().addDevice(activity);
    }

    @Override
    protected void saveStamp(Long timeStamp) {
        // Stored as uid, '#', then the timestamp; for example uid "u1" and 1000 give "u1#1000".
        String stamp = TuyaUser.getUserInstance().getUser().getUid() + "#" + timeStamp;
        SpUtil.put("message_user_time_stamp", stamp);
        SpUtil.put("message_has_new", true);
        //小红点提示是否有更新
        SpUtil.put("home_center_tab_has_new", true);
        ((IWhiteHomeView) homeView).setVisibilityOfRedDot(true);
    }

    @Override
    public void selectPersonalTab() {
        // 隐藏小红点
        SpUtil.put("home_center_tab_has_new", false);
        ((IWhiteHomeView) homeView).setVisibilityOfRedDot(false);
        super.selectPersonalTab();
    }
}
