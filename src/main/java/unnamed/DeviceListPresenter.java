/*
 * Presents the device list: it builds a device-type tip manager, opens a device's panel with the
 * group id taken from an optional group, waits for a device named by a control-panel event before
 * opening it, and removes devices. The event handler polls on a background thread while a loading
 * dialog shows. It then opens the item and hides the dialog back on the main thread in
 * onPostExecute.
 */
package unnamed;

import android.os.AsyncTask;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.home.base.view.IBaseDeviceListFragmentView;
import com.tuya.smart.home.hb.IHBTipManager;
import com.tuya.smart.home.lamp.view.IHbTipView;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.base.fragment.BaseFragment;
import com.tuyasmart.stencil.event.OpenDevControlPanelEvent;
import com.tuyasmart.stencil.event.type.DevControlPanelEventModel;

public class DeviceListPresenter extends DeviceListFragmentPresenter implements OpenDevControlPanelEvent {

    public DeviceListPresenter(BaseFragment fragment, IBaseDeviceListFragmentView view, IHbTipView hbTipView) {
        super(fragment, view);
        // Stored in the inherited tipManager field; createTipManager is protected so a subclass
        // can choose a different tip type.
        this.tipManager = createTipManager(hbTipView);
    }

    @Override
    protected void onInit() {

    }

    protected IHBTipManager createTipManager(IHbTipView view){
        return HbTipManagerFactory.create(IHBTipManager.TYPE.DEVICE, view);
    }

    @Override
    protected void openPanelWithGw(DeviceBean devBean, GroupBean groupBean, GwWrapperBean gwBean, boolean panelDownloaded) {
        // -1 stands for no group; a non-null group with id 42 passes 42 on instead.
        long groupId = -1;
        if (groupBean != null) {
            groupId = groupBean.getId();
        }
        onDeviceItemClick(this.gwBean, this.devBean, groupId, panelDownloaded);
    }

    @Override
    public void onEventMainThread(DevControlPanelEventModel event) {
        L.d("DeviceListFragmentPresenter", "onEventMainThread: " + event.getGwId());
        // Shown before the task starts and hidden in onPostExecute whether or not the device was
        // found, so every event both shows and hides it.
        LoadingDialogUtil.showLoading(activity, R.string.loading);
        new AsyncTask<Void, Void, DeviceBean>() {
            // Counts sleeps, not lookups; a new task object is made per event, so each event
            // starts from zero.
            int retryCount = 0;

            @Override
            protected DeviceBean doInBackground(Void... params) {
                DeviceBean deviceBean;
                // Poll for the device for up to 500 tries, 100 ms apart
                do {
                    // Each pass looks the device up by the event's gateway id. If it never
                    // appears, 500 sleeps of 100 ms give about 50 seconds before null comes back.
                    deviceBean = TuyaUser.getDeviceInstance().getDev(event.getGwId());
                    if (deviceBean != null) {
                        return deviceBean;
                    }

                    try {
                        retryCount++;
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                } while (retryCount < 500);
                // Reached only after every try failed, so this is null.
                return deviceBean;
            }

            @Override
            protected void onPostExecute(DeviceBean deviceBean) {
                if (deviceBean != null) {
                    // A null result opens nothing and the dialog simply closes.
                    openItem(deviceBean);
                }
                LoadingDialogUtil.hideLoading();
            }
        }.execute();
    }


    public void removeDevice(DeviceBean deviceBean) {
        // Removal reports back asynchronously; success does nothing here, and an error shows the
        // returned message as a toast.
        TuyaDevice tuyaDevice = new TuyaDevice(deviceBean.getDevId());
        tuyaDevice.removeDevice(new IControlCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                ToastUtil.showToast(context, errorMessage);
            }

            @Override
            public void onSuccess() {
            }
        });
    }



}
