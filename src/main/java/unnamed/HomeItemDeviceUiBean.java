/*
 * Holds the data for one sub-device cell, which DeviceListAdapter's holder binds. The title and
 * status are shown as text, and the icon-font content is rendered as HTML. The online flag, switch
 * status and index decide the colours and whether the cell is clickable.
 */
package unnamed;

public class HomeItemDeviceUiBean {

    String parentId;
    String id;
    String title;
    /**
     * The holder passes this through Html.fromHtml, so markup and entities in it are interpreted.
     */
    String iconFontContent;
    String status;
    /**
     * The holder makes the cell clickable only when this is true.
     */
    boolean online;
    /**
     * The holder treats only 0 and 1 as active. Any other value greys the cell even when it is
     * online.
     */
    int switchStatus;
    /**
     * Selects the theme icon colour, from 0 to 3. Outside that range the holder leaves the colours
     * unchanged.
     */
    int index;

    private boolean selected = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconFontContent() {
        return iconFontContent;
    }

    public void setIconFontContent(String iconFontContent) {
        this.iconFontContent = iconFontContent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    @Override
    public String toString() {
        // Labels the online field as isOnline in the output.
        return "HomeItemDeviceUiBean{" +
                "parentId='" + parentId + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", iconFontContent='" + iconFontContent + '\'' +
                ", status='" + status + '\'' +
                ", isOnline=" + online +
                ", switchStatus=" + switchStatus +
                ", index=" + index +
                '}';
    }
}
