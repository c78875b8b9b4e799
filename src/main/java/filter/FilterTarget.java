package filter;

/**
 * Tells the person filter dialog's listener which person list the filter was opened for.
 */
public enum FilterTarget {
    SETTINGS(1),
    SURVEY(2),
    INSIGHTS_FEEL(3);

    private final int filterEnvir;

    FilterTarget(int filterEnvir) {
        this.filterEnvir = filterEnvir;
    }

    public int getFilterEnvir() {
        return filterEnvir;
    }

    /**
     * Inverse of getFilterEnvir(); any other number returns null.
     */
    public static FilterTarget fromInteger(int x) {
        for (FilterTarget t : values()) {
            if (t.filterEnvir == x) return t;
        }
        return null;
    }
}
