package unnamed;

/**
 * Decodes ICY stream metadata.
 */
public class IcyMetaDecoder implements MetaDecoder {
}
