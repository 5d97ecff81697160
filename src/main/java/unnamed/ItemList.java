package unnamed;

import java.util.ArrayList;

/**
 * Items that a caller fills.
 */
public class ItemList extends ArrayList<Object> {
}
