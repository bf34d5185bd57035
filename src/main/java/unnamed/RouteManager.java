package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Screens by route name, for the routes the app's modules register.
 */
public class RouteManager {
    private static final RouteManager instance = new RouteManager();
    private final Map<String, Class<?>> routes = new HashMap<>();

    public static RouteManager getInstance() {
        return instance;
    }

    public void register(String name, Class<?> page) {
        routes.put(name, page);
    }

    /** The screen of the route, or null when no module offers it. */
    public Class<?> getRouteClass(String name) {
        return routes.get(name);
    }
}
