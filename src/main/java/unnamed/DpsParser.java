package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Data-point JSON to a map whose values are Boolean, Integer or String, as the callers cast them.
 */
public final class DpsParser {

    public static Map<String, Object> parse(String dps) throws JSONException {
        JSONObject json = new JSONObject(dps);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Number) {
                value = ((Number) value).intValue();
            } else if (!(value instanceof Boolean)) {
                value = String.valueOf(value);
            }
            map.put(key, value);
        }
        return map;
    }
}
