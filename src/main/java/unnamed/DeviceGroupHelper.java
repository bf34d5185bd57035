package unnamed;

import com.tuya.smart.android.device.bean.DevBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuyasmart.stencil.event.type.PanelDownloadEventModel;

import java.io.File;

/**
 * Fetches a device's panel into PathHelper's base path and answers with a PanelDownloadEventModel
 * (status 1 done, 3 failed) carrying the request (source, device or group).
 */
public class DeviceGroupHelper {
    private static final DeviceGroupHelper instance = new DeviceGroupHelper();

    public static DeviceGroupHelper getInstance() {
        return instance;
    }

    public void downloadPanel(DevBean devBean, long groupId, int source) {
        DownloaderBean request = new DownloaderBean(source, groupId == -1L ? 1 : 2, devBean.getDevId(),
                groupId == -1L ? null : groupId);
        // The cloud of this build serves no panel packages; only panels already on the phone open.
        boolean present = I18nManager.isPanelDownloaded(devBean.getUi())
                || new File(PathHelper.getBasePath() + "/h5/" + devBean.getUi()).isDirectory();
        TuyaSdk.getEventBus().post(present ? new PanelDownloadEventModel(request, 1, null)
                : new PanelDownloadEventModel(request, 3, "No panel package for " + devBean.getUi()));
    }

    public void openPanel(DevBean devBean, long groupId, int source) {
        downloadPanel(devBean, groupId, source);
    }

    public static class DownloaderBean {
        private final int source;
        private final int type;
        private final String devId;
        private final Long groupId;

        public DownloaderBean(int source, int type, String devId, Long groupId) {
            this.source = source;
            this.type = type;
            this.devId = devId;
            this.groupId = groupId;
        }

        public int getSource() {
            return source;
        }

        /** 1 a device, 2 a group. */
        public int getType() {
            return type;
        }

        public String getDevId() {
            return devId;
        }

        public Long getGroupId() {
            return groupId;
        }
    }
}
