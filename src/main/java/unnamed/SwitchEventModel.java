package unnamed;

/**
 * Event carrying the switch state; AbstractCommModel posts it only on switching off, with open set
 * to false.
 */
public class SwitchEventModel {
    boolean open;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public String toString() {
        return "SwitchEventModel{" +
                "isOpen=" + open +
                '}';
    }
}
