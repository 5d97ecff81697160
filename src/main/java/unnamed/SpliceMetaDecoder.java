package unnamed;

/**
 * Decodes SCTE-35 splice information.
 */
public class SpliceMetaDecoder implements MetaDecoder {
}
