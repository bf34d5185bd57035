/*
 * Connects the device-info screen to DevInfoModel. It reads the device ID from the hosting
 * Activity's intent and asks the model to load it, then turns the model's handler messages into a
 * toast on failure or a view update on success.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.panel.base.view.IDevInfoView;

import java.util.ArrayList;

public class DevInfoPresenter extends BasePresenter {
    private final IDevInfoView view;
    private final DevInfoModel devInfoModel;
    private Context context;

    public DevInfoPresenter(Context context, IDevInfoView view) {
        this.context = context;
        this.view = view;
        devInfoModel = new DevInfoModel(context, mHandler);
    }

    public void loadDevInfo() {
        // The context must be an Activity, since the ID comes from its intent extra
        // "intent_devid"; a missing or empty ID sends no request and leaves the view unchanged.
        String devId = ((Activity) context).getIntent().getStringExtra("intent_devid");
        if (!TextUtils.isEmpty(devId)) {
            devInfoModel.loadDevInfo(devId);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
       switch (msg.what){
           case 1:
               ToastUtil.show(context, ((Result)msg.obj).getError());
               break;
           case 2:
               view.updateData((ArrayList) ((Result) msg.obj).getObj());
               break;
           default:
               break;
       }

        return super.handleMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        devInfoModel.onDestroy();
    }

}
