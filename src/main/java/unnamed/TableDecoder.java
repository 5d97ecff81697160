package unnamed;

/**
 * Decodes table-shaped metadata: kind 0 is a DVB application information table, kind 1 an
 * event message.
 */
public class TableDecoder implements MetaDecoder {
    public final int kind;

    public TableDecoder(int kind) {
        this.kind = kind;
    }
}
