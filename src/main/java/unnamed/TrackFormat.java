package unnamed;

/**
 * The format of a track, as far as choosing a decoder needs it.
 */
public class TrackFormat {
    public String mimeType;

    public TrackFormat(String mimeType) {
        this.mimeType = mimeType;
    }
}
