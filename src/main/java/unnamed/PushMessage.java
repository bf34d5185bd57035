/*
 * Holds the sender and the data bundle of one push message. Only the bundle can be read back.
 */
package unnamed;

import android.os.Bundle;

public class PushMessage {

    private String from;

    private Bundle bundle;

    public PushMessage(String from, Bundle bundle) {
        super();
        this.from = from;
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

}
