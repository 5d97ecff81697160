package unnamed;

import java.io.IOException;

/**
 * Where written bytes go; a FileOutputStream's write fits it.
 */
public interface ByteSink {
    void write(byte[] bytes, int offset, int length) throws IOException;
}
