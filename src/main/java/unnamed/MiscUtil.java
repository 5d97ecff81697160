package unnamed;

public class MiscUtil {
    public static String concat(String text, Object value) {
        return text + value;
    }

    /**
     * A proto oneof case numbered from 1 becomes an index from 0.
     */
    public static int caseOrdinal(int valueCase) {
        return valueCase - 1;
    }
}
