package unnamed;

import android.app.Activity;
import android.content.Context;

import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.base.view.IBaseDeviceListFragmentView;
import com.tuyasmart.stencil.base.fragment.BaseFragment;

/**
 * Base of the home list presenters: the fragment's activity, its view and the list model. The view
 * reports taps through the public on* methods; subclasses handle them in the hooks.
 */
public abstract class BaseDevicePresenter extends BasePresenter {
    protected Activity activity;
    protected Context context;
    protected IBaseDeviceListFragmentView view;
    protected DeviceListBaseModel model;

    public BaseDevicePresenter(BaseFragment fragment, IBaseDeviceListFragmentView view) {
        super(fragment.getActivity());
        this.activity = fragment.getActivity();
        this.context = activity;
        this.view = view;
        onInit();
    }

    protected abstract void onInit();

    protected abstract void onItemSelected(Object o);

    protected abstract void onDpsError(String devId, String dps);

    protected abstract void onGroupDpsError(long groupId, String dps);

    protected abstract void onPanelMoreAction(int requestCode, Object device);

    /** A list item (DeviceBean or GroupBean) was tapped. */
    public void onItemClick(Object item) {
        onItemSelected(item);
    }

    /** A cell's data-point shortcut sends new data points to a light. */
    public void onDeviceDps(String devId, String dps) {
        onDpsError(devId, dps);
    }

    /** A group cell's shortcut sends new data points to the group's lights. */
    public void onGroupDps(long groupId, String dps) {
        onGroupDpsError(groupId, dps);
    }

    /** The "more" entry of a device (request 2, 4 if shared with the user) or group (3). */
    public void onMoreClick(int requestCode, Object device) {
        onPanelMoreAction(requestCode, device);
    }
}
