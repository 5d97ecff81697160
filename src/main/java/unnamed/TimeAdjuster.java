package unnamed;

/**
 * Maps one time value to another.
 */
public interface TimeAdjuster {
    long adjust(long value);
}
