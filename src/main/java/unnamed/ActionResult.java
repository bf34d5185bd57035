/*
 * Immutable pair holding a query's answer value and the params it answered.
 */
package unnamed;

/**
 * The answer of a router query.
 */
public class ActionResult {
    private final Object value;
    private final ActionParams params;

    private ActionResult(Object value, ActionParams params) {
        this.value = value;
        this.params = params;
    }

    /**
     * The only way to build a result, since the constructor is private.
     */
    public static ActionResult of(Object value, ActionParams params) {
        return new ActionResult(value, params);
    }

    public Object getValue() {
        return value;
    }

    public ActionParams getParams() {
        return params;
    }
}
