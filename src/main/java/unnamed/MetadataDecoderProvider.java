package unnamed;

/**
 * Chooses a metadata decoder for a track format.
 */
public interface MetadataDecoderProvider {
    MetaDecoder createDecoder(TrackFormat format);

    boolean supportsMime(TrackFormat format);
}
