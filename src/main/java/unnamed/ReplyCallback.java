package unnamed;

/**
 * Where the reply to a message goes; the handlers here send none.
 */
public interface ReplyCallback {
}
