package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns a message into JSON text in a UTF-8 buffer and back.
 */
public interface JsonMessageCoder {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer byteBuffer);
}
