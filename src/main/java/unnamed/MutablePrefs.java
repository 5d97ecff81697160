/*
 * Holds preference values by key in insertion order. A frozen instance throws on set, and asMap
 * gives a read-only view of the live map.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed preferences under their keys; a frozen instance refuses changes.
 */
public class MutablePrefs {
    private final Map<PrefKey, Object> values;
    private final boolean frozen;

    public MutablePrefs(boolean frozen) {
        this(new LinkedHashMap<>(), frozen);
    }

    /**
     * The map is kept as given, not copied, so later changes made through it by its owner show
     * here too.
     */
    public MutablePrefs(Map<PrefKey, Object> values, boolean frozen) {
        this.values = values;
        this.frozen = frozen;
    }

    public void checkMutable() {
        if (frozen) {
            throw new IllegalStateException("These preferences are read-only.");
        }
    }

    public void set(PrefKey key, Object value) {
        checkMutable();
        values.put(key, value);
    }

    public Map<PrefKey, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }
}
