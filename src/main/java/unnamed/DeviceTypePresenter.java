/*
 * Loads device types through DeviceTypeModel, relays the handler messages to the view, and closes
 * the screen when a page-close event arrives. It registers on the SDK event bus in the constructor
 * and unregisters in onDestroy. Without onDestroy, events keep reaching this presenter and its
 * view.
 */
package unnamed;

import android.content.Context;
import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.lamp.view.IDeviceTypeView;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuyasmart.stencil.event.PageCloseEvent;
import com.tuyasmart.stencil.event.type.PageCloseEventModel;

public class DeviceTypePresenter extends BasePresenter implements PageCloseEvent {
    private IDeviceTypeView view;
    private DeviceTypeModel model;
    private Context context;


    public DeviceTypePresenter(Context context, IDeviceTypeView view) {
        super(context);
        this.context = context;
        this.view = view;
        model = new DeviceTypeModel(context, mHandler);
        TuyaSdk.getEventBus().register(this);
    }

    public void loadTypes() {
        model.loadDeviceTypes();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 102 hands the view the list the model now holds, 101 carries a Result whose error
            // text is toasted, and other codes go to the base class.
            case 102:
                view.updateTypeList(model.getDeviceTypes());
                break;

            case 101:
                Result result = (Result) msg.obj;
                view.showToast(result.getError());
                break;

            default:
                return super.handleMessage(msg);
        }
        // Handled codes return true to mark the message consumed.
        return true;
    }

    @Override
    public void onEvent(PageCloseEventModel pageCloseEventModel) {
        view.finishActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
    }
}
