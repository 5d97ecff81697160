package unnamed;

/**
 * The type that every metadata decoder shares.
 */
public interface MetaDecoder {
}
