package unnamed;

/**
 * Event carrying the device's online flag; it has no getter, so only toString exposes it.
 */
public class OnlineEventModel {
    boolean online;

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "OnlineEventModel{" +
                "isOnline=" + online +
                '}';
    }
}
