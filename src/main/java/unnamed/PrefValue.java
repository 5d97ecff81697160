/*
 * Holds one preference value as a tagged union: valueCase records which of the eight field numbers
 * is set, and value holds the boxed Java value, or 9 with null for none. writeTo emits only the
 * set field. setField, called by ProtoMessage.readFields for each field read, turns the raw wire
 * value back into its Java type. A later field replaces an earlier one, as in a oneof.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The message Value { oneof { bool boolean = 1; float float = 2; int32 integer = 3;
 * int64 long = 4; string string = 5; StringSet string_set = 6; double double = 7;
 * bytes bytes = 8 } }. The value case is the number of the field that is set, or 9 for none.
 */
public class PrefValue extends ProtoMessage {
    /**
     * 9 means no field is set; writeTo then writes nothing, so an unset value encodes to zero
     * bytes.
     */
    private int valueCase = 9;
    private Object value;

    public int getValueCase() {
        return valueCase;
    }

    /**
     * The getters cast without checking valueCase, so the wrong getter throws ClassCastException,
     * and an unboxing getter throws NullPointerException when nothing is set.
     */
    public boolean getBoolean() {
        return (Boolean) value;
    }

    public float getFloat() {
        return (Float) value;
    }

    public double getDouble() {
        return (Double) value;
    }

    public int getInteger() {
        return (Integer) value;
    }

    public long getLong() {
        return (Long) value;
    }

    public String getString() {
        return (String) value;
    }

    public StringSetProto getStringSet() {
        return (StringSetProto) value;
    }

    public ByteChunk getBytes() {
        return (ByteChunk) value;
    }

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(PrefValue::new);
    }

    private void set(int valueCase, Object value) {
        this.valueCase = valueCase;
        this.value = value;
    }

    public static void setBoolean(PrefValue message, boolean value) {
        message.set(1, value);
    }

    public static void setFloat(PrefValue message, float value) {
        message.set(2, value);
    }

    public static void setInteger(PrefValue message, int value) {
        message.set(3, value);
    }

    public static void setLong(PrefValue message, long value) {
        message.set(4, value);
    }

    public static void setString(PrefValue message, String value) {
        message.set(5, value);
    }

    public static void setStringSet(PrefValue message, StringSetProto value) {
        message.set(6, value);
    }

    public static void setDouble(PrefValue message, double value) {
        message.set(7, value);
    }

    public static void setBytes(PrefValue message, ByteChunk value) {
        message.set(8, value);
    }

    @Override
    public void writeTo(CodedOutput output) {
        switch (valueCase) {
            case 1:
                output.writeTag(1, 0);
                // A bool is a varint 0 or 1; for example, true becomes the bytes 08 01, with tag
                // 1<<3|0 = 8.
                output.writeVarint(getBoolean() ? 1 : 0);
                break;
            case 2:
                output.writeTag(2, 5);
                // Floats go out as raw bits, low byte first; for example, 1.0f is 0x3F800000,
                // written as 15 00 00 80 3F with tag 2<<3|5 = 0x15.
                output.writeFixed(Float.floatToRawIntBits(getFloat()), 4);
                break;
            case 3:
                output.writeTag(3, 0);
                // A negative int is widened to a sign-extended long, so it takes ten varint bytes.
                output.writeVarint(getInteger());
                break;
            case 4:
                output.writeTag(4, 0);
                output.writeVarint(getLong());
                break;
            case 5:
                output.writeBytes(5, getString().getBytes(StandardCharsets.UTF_8));
                break;
            case 6:
                output.writeBytes(6, getStringSet().toByteArray());
                break;
            case 7:
                output.writeTag(7, 1);
                output.writeFixed(Double.doubleToRawLongBits(getDouble()), 8);
                break;
            case 8:
                output.writeBytes(8, getBytes().bytes);
                break;
        }
    }

    @Override
    void setField(int number, Object field) throws ProtoParseException {
        // Field numbers outside 1 to 8 are skipped. A field whose wire type does not match its
        // number fails the cast, and readFields reports that as a malformed message.
        switch (number) {
            // Varints arrive as Long, and any non-zero value reads as true.
            case 1:
                set(1, (Long) field != 0);
                break;
            // A fixed32 arrives as an Integer of raw bits, which is turned back into the float.
            case 2:
                set(2, Float.intBitsToFloat((Integer) field));
                break;
            // The varint is cut to its low 32 bits, which undoes the sign extension that writeTo
            // applied.
            case 3:
                set(3, (int) (long) (Long) field);
                break;
            case 4:
                set(4, (Long) field);
                break;
            case 5:
                set(5, Utf8Codec.decode((ByteBuffer) field));
                break;
            case 6: {
                StringSetProto strings = new StringSetProto();
                strings.mergeFrom((ByteBuffer) field);
                set(6, strings);
                break;
            }
            case 7:
                set(7, Double.longBitsToDouble((Long) field));
                break;
            // The slice shares the whole message's backing array, so the start is arrayOffset plus
            // position, and the bytes are copied out.
            case 8: {
                ByteBuffer bytes = (ByteBuffer) field;
                set(8, ByteChunk.copyFrom(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining()));
                break;
            }
        }
    }
}
