package unnamed;

/**
 * Takes the progress lines of a native library search, as a format and its arguments.
 */
public interface LibLogger {
    void log(String format, Object[] args);
}
