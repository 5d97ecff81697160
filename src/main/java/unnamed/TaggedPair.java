package unnamed;

/**
 * Two values under a tag.
 */
public class TaggedPair {
    public final int tag;
    public Object first;
    public Object second;

    /**
     * Both values start null; the char only tells this form apart.
     */
    public TaggedPair(int tag, char unused) {
        this.tag = tag;
    }

    public TaggedPair(int tag, Object first, Object second) {
        this.tag = tag;
        this.first = first;
        this.second = second;
    }
}
