package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The process bus. Events are posted from Bluetooth and worker threads while subscribers touch
 * views, so a post made off the main thread is delivered on the main looper.
 */
public class AppBus extends Bus {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppBus(ThreadEnforcer enforcer) {
        super(enforcer);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppBus.super.post(event);
                }
            });
        }
    }
}
