package unnamed;

/**
 * A home list item with the flag the "show more" settings keep per item.
 */
public class HomeItemUiBean extends DeviceGroupItem {
    private boolean shown;

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
