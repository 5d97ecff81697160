package unnamed;

import java.io.IOException;

/**
 * The bytes are not a well-formed message.
 */
public class ProtoParseException extends IOException {
    public ProtoParseException(String message) {
        super(message);
    }
}
