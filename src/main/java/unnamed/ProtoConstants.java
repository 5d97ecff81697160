/*
 * Keeps one shared zero-length byte array for callers that need an empty value.
 */
package unnamed;

public class ProtoConstants {
    public static final byte[] emptyBytes = new byte[0];
}
