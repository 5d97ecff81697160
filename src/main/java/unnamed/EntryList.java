package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The entries of an enum, in ordinal order.
 */
public class EntryList extends ArrayList<Object> {
    public EntryList(Object[] entries) {
        super(Arrays.asList(entries));
    }
}
