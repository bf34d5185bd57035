package com.tuyasmart.stencil.event.type;

import unnamed.DeviceGroupHelper;

/**
 * Stand-in for the SDK's panel download result: status 1 done, 3 failed.
 */
public class PanelDownloadEventModel {
    private final DeviceGroupHelper.DownloaderBean downloaderBean;
    private final int status;
    private final String error;

    public PanelDownloadEventModel(DeviceGroupHelper.DownloaderBean downloaderBean, int status, String error) {
        this.downloaderBean = downloaderBean;
        this.status = status;
        this.error = error;
    }

    public DeviceGroupHelper.DownloaderBean getDownloaderBean() { return downloaderBean; }
    public int getStatus() { return status; }
    public String getError() { return error; }
}
