package unnamed;

import java.nio.ByteBuffer;

/**
 * Writes the reply to a method call as a success or error envelope, and reads one back.
 */
public interface EnvelopeCoder {
    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    ByteBuffer encodeErrorWithStacktrace(String message, String stacktrace);

    Object decodeEnvelope(ByteBuffer byteBuffer);
}
