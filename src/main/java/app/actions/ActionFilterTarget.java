package app.actions;

/**
 * Tells {@link ActionFilterDialogFragment}'s listener which list the filter was opened for.
 */
public enum ActionFilterTarget {
    SETTINGS(1),
    SURVEY_PRIM(2),
    SURVEY_SEC(3),
    INSIGHTS_FEEL(4);

    private final int filterEnvir;

    ActionFilterTarget(int filterEnvir) {
        this.filterEnvir = filterEnvir;
    }

    public int getFilterEnvir() {
        return filterEnvir;
    }

    /**
     * Inverse of getFilterEnvir(); any other number returns null.
     */
    public static ActionFilterTarget fromInteger(int x) {
        for (ActionFilterTarget t : values()) {
            if (t.filterEnvir == x) return t;
        }
        return null;
    }
}
