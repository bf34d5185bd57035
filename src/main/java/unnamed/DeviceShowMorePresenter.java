/*
 * Device-list model whose createModel hook supplies a DeviceShowMoreModel, so item visibility is
 * kept in config.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;

public class DeviceShowMorePresenter extends DeviceListBaseModel {

    public DeviceShowMorePresenter(Context ctx, SafeHandler handler) {
        super(ctx, handler);
    }

    @Override
    protected DeviceShowBaseModel createModel() {
        return new DeviceShowMoreModel();
    }
}
