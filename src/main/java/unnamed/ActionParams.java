/*
 * Carries one router call: the target provider and action names, fixed at construction, plus a map
 * of loose values and a context set separately.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A router call: the provider it goes to, the action name, its values and the calling context.
 */
public class ActionParams {
    private final String providerName;
    private final String actionName;
    /**
     * Values are untyped: put replaces a key's earlier value, and get returns null for a missing
     * key, so readers must cast.
     */
    private final Map<String, Object> values = new HashMap<>();
    private Context context;

    public ActionParams(String providerName, String actionName) {
        this.providerName = providerName;
        this.actionName = actionName;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Returns whatever Context was set, which need not be an Activity, and null until setContext
     * is called.
     */
    public Context getActivity() {
        return context;
    }
}
