/*
 * Loads the device-type list behind a file cache that lasts one day. loadDeviceTypes checks the
 * age of the cache file and sends the success message at once when a cache exists. When the cache
 * is stale or missing, it fetches the list from the network. A network result is written back as
 * JSON and also kept in memory as wrappers. After the success message, callers read the list
 * through getDeviceTypes, which parses the cache file when the memory list is empty. Every message
 * goes to the handler passed to the constructor.
 */
package unnamed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuyasmart.stencil.bean.DeviceTypeBean;
import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;
import com.tuyasmart.stencil.provider.TuyaGWDetailContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceTypeModel extends BaseModel {

    private static final int STATE_NORMAL = 1;
    private static final int STATE_EXPIRED = 2;
    private static final int STATE_NO_FILE = 3;
    private static final int MSG_DEVICE_TYPE_FAIL = 101;
    private static final int MSG_DEVICE_TYPE_SUCCESS = 102;

    /**
     * Part of the cache file name, so a different value points at a different file and makes the
     * next load fetch again.
     */
    private String cacheVersion = "1";
    private DevInfoBusiness requester;
    /**
     * The list that getDeviceTypes returns. It is filled from a network result or, when empty,
     * from the cache file.
     */
    private List<DeviceTypeBeanWrapper> deviceTypeWrappers = new ArrayList<DeviceTypeBeanWrapper>();

    public DeviceTypeModel(Context context, SafeHandler safeHandler) {
        super(context, safeHandler);
        requester = new DevInfoBusiness();
    }

    public void loadDeviceTypes() {
        // Final so that the anonymous listener can tell which cache state started the request.
        final int state = getCacheState();
        switch (state) {
            case STATE_NORMAL:
                // Only the signal is sent. The data is read later through getDeviceTypes, from
                // memory or from the file.
                mHandler.sendEmptyMessage(MSG_DEVICE_TYPE_SUCCESS);
                break;

            case STATE_EXPIRED:
                mHandler.sendEmptyMessage(MSG_DEVICE_TYPE_SUCCESS);
                // the expired cache is shown first, then refreshed below

            case STATE_NO_FILE:
            default:
                requester.requestDeviceTypes(new Business.ResultListener<ArrayList<DeviceTypeBean>>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, ArrayList<DeviceTypeBean> o, String s) {
                        onTypesFailure(businessResponse, o, s);
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, ArrayList<DeviceTypeBean> o, String s) {
                        onTypesSuccess(businessResponse, o, s);
                    }

                    public void onTypesFailure(BusinessResponse businessResponse, ArrayList<DeviceTypeBean> deviceTypeBeen, String s) {
                        // only report the failure when there is no cached list to fall back on
                        if (state == STATE_NO_FILE) {
                            mHandler.sendMessage(MessageFactory.getMessage(MSG_DEVICE_TYPE_FAIL, businessResponse));
                        }

                    }

                    public void onTypesSuccess(BusinessResponse businessResponse, ArrayList<DeviceTypeBean> deviceTypeBeen, String s) {
                        // The directory is created first because writeFile targets a file inside
                        // it.
                        File cacheFile = new File(getCacheDir());
                        cacheFile.mkdirs();
                        boolean result = FileHelper.writeFile(JSON.toJSONBytes(deviceTypeBeen), getCacheFilePath());
                        // When the write fails, the whole cache directory is deleted, not just the
                        // file.
                        if (!result) {
                            FileHelper.deleteFile(cacheFile);
                        }
                        // A null result still sends the success message, and the memory list keeps
                        // its earlier contents.
                        if (deviceTypeBeen != null) {
                            deviceTypeWrappers.clear();
                            for (DeviceTypeBean typeBean : deviceTypeBeen) {
                                deviceTypeWrappers.add(new DeviceTypeBeanWrapper(typeBean));
                            }

                        }
                        mHandler.sendEmptyMessage(MSG_DEVICE_TYPE_SUCCESS);
                    }
                });
                break;
        }
    }

    public List<DeviceTypeBeanWrapper> getDeviceTypes() {
        // A list that holds anything wins. An empty list causes the cache file to be read again on
        // every call.
        if (deviceTypeWrappers == null || deviceTypeWrappers.isEmpty()) {
            String response = FileHelper.readFile(getCacheFilePath());
            // Read or parse failures are caught, and the list comes back unchanged. The returned
            // list is the internal one, not a copy.
            try {
                ArrayList<DeviceTypeBean> arrayList = (ArrayList<DeviceTypeBean>) JSON.parseArray(response, DeviceTypeBean.class);
                if (arrayList != null) {
                    deviceTypeWrappers.clear();
                    for (DeviceTypeBean typeBean : arrayList) {
                        deviceTypeWrappers.add(new DeviceTypeBeanWrapper(typeBean));
                    }
                }
            } catch (Exception e) {

            }
        }
        return deviceTypeWrappers;
    }

    private String getCacheDir() {
        return PathHelper.getCacheRoot() + TuyaGWDetailContentProvider.CACHE_DIR_NAME + File.separator;
    }

    private String getCacheFilePath() {
        // The name is "device_type_list", then cacheVersion, then the value of getLang. Each
        // language value therefore has its own cache file.
        return getCacheDir() + "device_type_list" + cacheVersion + TyCommonUtil.getLang(mContext);
    }

    private int getCacheState() {
        File file = new File(getCacheFilePath());
        if (file.exists()) {
            // The age comes from the file's last-modified time, and more than 86,400,000 ms counts
            // as expired. For example, a file written 25 hours ago is expired, while one written
            // 23 hours ago is normal.
            long dif = System.currentTimeMillis() - file.lastModified();
            if (dif > 60 * 60 * 24 * 1000) {
                return STATE_EXPIRED;
            } else {
                return STATE_NORMAL;
            }
        } else {
            return STATE_NO_FILE;
        }
    }

    @Override
    public void onDestroy() {
        requester.onDestroy();
    }
}
