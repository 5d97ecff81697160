package unnamed;

public class ValueCaseSwitch {
    /**
     * The readPreferences branch for each value case, by its ordinal: boolean, float, integer,
     * long, string, string set, double, bytes, not set.
     */
    public static final int[] caseIndex = {1, 2, 4, 5, 6, 7, 3, 8, 9};
}
