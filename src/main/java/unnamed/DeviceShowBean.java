/*
 * One stored visibility entry, a device id and whether it is shown, read and written as JSON by
 * DeviceShowMoreModel.
 */
package unnamed;

public class DeviceShowBean {

    private String id;
    private boolean shown;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
