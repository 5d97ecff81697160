package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Writes protobuf wire format through a buffer of a fixed size, handing each full buffer to the
 * sink.
 */
public class CodedOutput {
    private final ByteSink sink;
    private final byte[] buffer;
    /**
     * How many bytes the buffer holds.
     */
    public int position;

    public CodedOutput(ByteSink sink, int bufferSize) {
        this.sink = sink;
        this.buffer = new byte[bufferSize];
    }

    void writeByte(int b) {
        if (position == buffer.length) {
            flush();
        }
        buffer[position++] = (byte) b;
    }

    void writeVarint(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    void writeTag(int number, int wireType) {
        writeVarint(number << 3 | wireType);
    }

    /**
     * Writes size bytes of value, lowest first, as fixed32 and fixed64 fields are.
     */
    void writeFixed(long value, int size) {
        for (int i = 0; i < size; i++) {
            writeByte((int) (value >>> (8 * i)));
        }
    }

    void writeBytes(int number, byte[] bytes) {
        writeTag(number, 2);
        writeVarint(bytes.length);
        for (byte b : bytes) {
            writeByte(b);
        }
    }

    public void flush() {
        try {
            sink.write(buffer, 0, position);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        position = 0;
    }
}
