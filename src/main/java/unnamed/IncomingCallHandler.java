package unnamed;

/**
 * Answers a method call through its result.
 */
public interface IncomingCallHandler {
    void onMethodCall(TaggedPair methodCall, CallResult result);
}
