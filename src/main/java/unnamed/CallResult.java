package unnamed;

/**
 * Receives the answer to a method call.
 */
public interface CallResult {
    void success(Object result);
}
