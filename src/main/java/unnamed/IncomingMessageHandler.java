package unnamed;

import java.nio.ByteBuffer;

/**
 * Takes a message, with the callback its reply goes to.
 */
public interface IncomingMessageHandler {
    void onMessage(ByteBuffer byteBuffer, ReplyCallback reply);
}
