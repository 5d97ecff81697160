package unnamed;

/**
 * Decodes ID3 tags; the argument chooses the frames to keep, and null keeps them all.
 */
public class Id3MetaDecoder implements MetaDecoder {
    public Id3MetaDecoder(Object framePredicate) {
    }
}
