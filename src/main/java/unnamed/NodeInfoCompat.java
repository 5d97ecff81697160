package unnamed;

/**
 * A compat wrapper of accessibility node info; populateNodeInfo leaves it as it is.
 */
public class NodeInfoCompat {
}
