/*
 * Opens the group add screen. Both methods make the same call with the same fixed string and an
 * empty string, so they differ only in name.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.group.activity.GroupDeviceListActivity;
import com.tuya.smart.home.lamp.view.IGroupSelectTypeView;

public class GroupSelectPresenter extends BasePresenter {

    private final IGroupSelectTypeView view;
    private final Context context;

    public GroupSelectPresenter(Context context, IGroupSelectTypeView view) {
        super(context);
        this.context = context;
        this.view = view;
    }

    public void openAddGroup() {
            GroupDeviceListActivity.startAdd(context, "h79aLAGigvS4elAY", "");
    }

    public void openSelectGroup() {
        GroupDeviceListActivity.startAdd(context, "h79aLAGigvS4elAY", "");
    }
}
