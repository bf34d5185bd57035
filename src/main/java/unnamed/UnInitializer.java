/*
 * Lazily created singleton whose creation and destroy are synchronized; destroy only writes a
 * debug log line.
 */
package unnamed;

import android.util.Log;

public class UnInitializer {
    private static UnInitializer instance;

    private UnInitializer() {

    }

    public static synchronized UnInitializer getInstance() {
        if (instance == null) {
            instance = new UnInitializer();
        }
        return instance;
    }

    public synchronized void destroy() {
        Log.d("TuyaUnInitializer", "TaoCouponUnInitializer destroy");
    }
}
