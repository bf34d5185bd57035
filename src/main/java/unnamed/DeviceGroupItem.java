/*
 * Holds the data for one home list row, which is either a device or a group. Besides the title,
 * online, shared and switch flags and the icon, it carries its sub-device items and scene items.
 * The id holds a type prefix, and isGroup, getDeviceId and getGroupId each parse that prefix.
 */
package unnamed;

import java.util.List;

/**
 * Home list item for a device or a group, with its sub device items.
 */
public class DeviceGroupItem {

    /**
     * Expected to look like "dev-<deviceId>" or "group-<number>". The prefix-parsing accessors
     * below depend on this form.
     */
    private String id;


    private String title;

    private boolean isOnline;

    private boolean isNeedTripOut;

    private boolean isShared;

    private String iconUrl;

    private List<HomeItemDeviceUiBean> deviceUiBeanList;

    private List<Object> sceneUiBeanList;

    /**
     * Starts at 0 until setSwitchStatus is called.
     */
    private int switchStatus = 0;

    /**
     * Starts false, so sub items begin collapsed until setShowAllSubItems(true) is called.
     */
    private boolean isShowAllSubItems = false;

    private boolean isShowAllInfo = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public boolean isNeedTripOut() {
        return isNeedTripOut;
    }

    public List<HomeItemDeviceUiBean> getDeviceUiBeanList() {
        return deviceUiBeanList;
    }

    public void setDeviceUiBeanList(List<HomeItemDeviceUiBean> deviceUiBeanList) {
        this.deviceUiBeanList = deviceUiBeanList;
    }

    public List<Object> getSceneUiBeanList() {
        return sceneUiBeanList;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isShowAllSubItems() {
        return isShowAllSubItems;
    }

    public void setShowAllSubItems(boolean showAllSubItems) {
        isShowAllSubItems = showAllSubItems;
    }

    public boolean isGroup() {
        // Calls startsWith on the id, so this throws NullPointerException if setId was never
        // called.
        return getId().startsWith("group-");
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDeviceId() {
        // Strips the prefix, so "dev-abc" gives "abc". A group id such as "group-7" gives an empty
        // string.
        return id.startsWith("dev-") ? id.substring("dev-".length()) : "";
    }

    public int getGroupId() {
        // Parses the number after the prefix, so "group-12" gives 12 and "dev-abc" gives -1. A
        // non-numeric suffix such as "group-x" throws NumberFormatException.
        return id.startsWith("group-") ? Integer.parseInt(id.substring("group-".length())) : -1;
    }

    @Override
    public String toString() {
        // Prints every field, including the nested lists through their own toString.
        return "HomeItemUIBean{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", isOnline=" + isOnline +
                ", isNeedTripOut=" + isNeedTripOut +
                ", isShared=" + isShared +
                ", switchStatus=" + switchStatus +
                ", isShowAllSubItems=" + isShowAllSubItems +
                ", isShowAllInfo=" + isShowAllInfo +
                ", iconUrl='" + iconUrl + '\'' +
                ", deviceUiBeanList=" + deviceUiBeanList +
                ", sceneUiBeanList=" + sceneUiBeanList +
                '}';
    }
}
