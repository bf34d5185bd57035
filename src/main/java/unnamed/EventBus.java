/*
 * Shares one AppBus, created with ThreadEnforcer.ANY so posting works from any thread.
 */
package unnamed;

import com.squareup.otto.ThreadEnforcer;

public final class EventBus {
    private static final AppBus bus = new AppBus(ThreadEnforcer.ANY);

    public static AppBus getBus() {
        return bus;
    }
}
