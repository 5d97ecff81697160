/*
 * Gives each message class shared encode and decode logic. Writing runs writeTo into a CodedOutput
 * backed by a ByteArrayOutputStream. Reading walks the buffer tag by tag in readFields and passes
 * each field number and raw value to setField or to a given visitor, which lets nested messages be
 * parsed from their slices. Only wire types 0, 1, 2 and 5 are read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

/**
 * A message in protobuf wire format. Subclasses write their fields and take each field read.
 */
public abstract class ProtoMessage {
    /**
     * Takes one field read from the wire: a Long for a varint or fixed64, an Integer for a
     * fixed32, a ByteBuffer for a length-delimited field.
     */
    interface FieldVisitor {
        void visit(int number, Object value) throws ProtoParseException;
    }

    public abstract void writeTo(CodedOutput output);

    abstract void setField(int number, Object value) throws ProtoParseException;

    /**
     * Encodes the whole message just to count its bytes, so each call costs a full encode.
     */
    public int getSerializedSize(Object unused) {
        return toByteArray().length;
    }

    byte[] toByteArray() {
        return encode(this::writeTo);
    }

    /**
     * The bytes that writer writes.
     */
    static byte[] encode(Consumer<CodedOutput> writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutput output = new CodedOutput(bytes::write, 256);
        writer.accept(output);
        // The final flush hands over the last partial buffer; without it, up to 256 trailing bytes
        // would be lost.
        output.flush();
        return bytes.toByteArray();
    }

    void mergeFrom(ByteBuffer data) throws ProtoParseException {
        readFields(data, this::setField);
    }

    static void readFields(ByteBuffer data, FieldVisitor visitor) throws ProtoParseException {
        // Fixed32 and fixed64 values are little-endian on the wire, so getInt and getLong need
        // this order; the caller's buffer keeps the changed order.
        data.order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (data.hasRemaining()) {
                long tag = readVarint(data);
                Object value;
                switch ((int) tag & 7) {
                    case 0:
                        value = readVarint(data);
                        break;
                    case 1:
                        value = data.getLong();
                        break;
                    case 2: {
                        int length = (int) readVarint(data);
                        // The slice shares the bytes from the current position. It is limited to
                        // length, and data skips past it, which isolates the nested field. A
                        // length beyond the end makes limit or position throw
                        // IllegalArgumentException, which is reported below as malformed.
                        ByteBuffer field = data.slice();
                        field.limit(length);
                        data.position(data.position() + length);
                        value = field;
                        break;
                    }
                    case 5:
                        value = data.getInt();
                        break;
                    default:
                        throw new ProtoParseException("Unsupported wire type in tag " + tag);
                }
                // The low three bits of the tag are the wire type and the rest is the field
                // number; for example, tag 0x12 is field 2, length-delimited.
                visitor.visit((int) (tag >>> 3), value);
            }
        } catch (BufferUnderflowException | IllegalArgumentException | ClassCastException e) {
            ProtoParseException parseException = new ProtoParseException("Malformed message");
            parseException.initCause(e);
            throw parseException;
        }
    }

    private static long readVarint(ByteBuffer data) throws ProtoParseException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = data.get();
            value |= (long) (b & 0x7F) << shift;
            // A byte with its high bit clear is non-negative and ends the varint; for example, AC
            // 02 gives 0x2C | 2<<7 = 300.
            if (b >= 0) {
                return value;
            }
        }
        // Ten bytes that all have the high bit set run past 64 bits.
        throw new ProtoParseException("Malformed varint");
    }
}
