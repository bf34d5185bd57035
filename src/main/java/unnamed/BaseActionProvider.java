package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A router provider: named pages, actions it handles and queries it answers. Providers register
 * with the router (ActionBusiness.register) at the app's start.
 */
public abstract class BaseActionProvider {
    private final Map<String, Class<?>> pages = new HashMap<>();

    public BaseActionProvider() {
        registerPages();
    }

    protected abstract void registerPages();

    public abstract String getProviderName();

    protected void addPage(String name, Class<?> page) {
        pages.put(name, page);
    }

    public Class<?> getPage(String name) {
        return pages.get(name);
    }

    public void handleAction(ActionParams actionParams) {
    }

    /** Unknown queries have no answer. */
    public ActionResult queryAction(ActionParams actionParams) {
        return null;
    }
}
