/*
 * Copies the strings into a set that keeps first-seen order and drops duplicates.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtil {
    public static Set<String> toSet(StringList strings) {
        return new LinkedHashSet<>(strings);
    }
}
