package unnamed;

import org.json.JSONObject;

public class JsonWrapper {
    /**
     * Turns null, maps, collections, arrays and boxed values into their org.json form.
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
