package unnamed;

import java.util.ArrayList;

/**
 * The strings of a string set message.
 */
public class StringList extends ArrayList<String> {
}
