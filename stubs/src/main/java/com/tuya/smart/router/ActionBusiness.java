package com.tuya.smart.router;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActionParams;
import unnamed.ActionResult;
import unnamed.BaseActionProvider;

/**
 * Stand-in for the SDK's router client: actions and queries go, by provider name, to the providers
 * registered with register(); a provider nobody registered answers nothing.
 */
public class ActionBusiness {
    private static final Map<String, BaseActionProvider> providers = new HashMap<>();

    public static void register(BaseActionProvider provider) {
        providers.put(provider.getProviderName(), provider);
    }

    /** Fires an action. */
    protected void a(ActionParams p) {
        BaseActionProvider provider = providers.get(p.getProviderName());
        if (provider != null) {
            provider.handleAction(p);
        }
    }

    /** Queries a typed value. */
    protected <T> T a(ActionParams p, Class<T> c) {
        Object value = b(p);
        return c.isInstance(value) ? c.cast(value) : null;
    }

    /** Queries a value. */
    protected Object b(ActionParams p) {
        BaseActionProvider provider = providers.get(p.getProviderName());
        ActionResult result = provider == null ? null : provider.queryAction(p);
        return result == null ? null : result.getValue();
    }
}
