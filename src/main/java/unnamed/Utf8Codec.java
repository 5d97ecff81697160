package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Utf8Codec {
    public static ByteBuffer encode(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the remaining bytes of a heap or direct buffer without moving its position.
     */
    public static String decode(ByteBuffer byteBuffer) {
        return StandardCharsets.UTF_8.decode(byteBuffer.duplicate()).toString();
    }
}
