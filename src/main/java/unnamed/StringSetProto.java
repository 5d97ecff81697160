/*
 * Holds a list of strings. Each string is written as its own field 1 and appended on read, so
 * order and duplicates survive a round trip.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The message StringSet { repeated string strings = 1 }.
 */
public class StringSetProto extends ProtoMessage {
    private final StringList strings = new StringList();

    /**
     * Returns the live list, so changes made through it change the message.
     */
    public StringList getStrings() {
        return strings;
    }

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(StringSetProto::new);
    }

    public static void addAllStrings(StringSetProto message, Iterable<String> values) {
        for (String value : values) {
            message.strings.add(value);
        }
    }

    @Override
    public void writeTo(CodedOutput output) {
        for (String value : strings) {
            output.writeBytes(1, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    void setField(int number, Object value) {
        // Fields other than 1 are ignored.
        if (number == 1) {
            strings.add(Utf8Codec.decode((ByteBuffer) value));
        }
    }
}
