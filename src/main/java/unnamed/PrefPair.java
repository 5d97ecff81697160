package unnamed;

/**
 * A key with its value, as preferences are first filled from.
 */
public class PrefPair {
}
