package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns a method call (name first, args second) into a JSON object in a UTF-8 buffer and back.
 */
public interface JsonMethodCoder {
    ByteBuffer encodeMethodCall(TaggedPair methodCall);

    TaggedPair decodeMethodCall(ByteBuffer byteBuffer);
}
