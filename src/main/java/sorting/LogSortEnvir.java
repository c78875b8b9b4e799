package sorting;

/**
 * Tells a sort dialog's listener whether it was opened from the survey or from editing a log
 * entry.
 */
public enum LogSortEnvir {
    SURVEY(1),
    LOG_EDIT(2);

    private final int sortEnvir;

    LogSortEnvir(int sortEnvir) {
        this.sortEnvir = sortEnvir;
    }

    public int getSortEnvir() {
        return sortEnvir;
    }

    /**
     * Inverse of getSortEnvir(); any other number returns null.
     */
    public static LogSortEnvir fromInteger(int x) {
        for (LogSortEnvir e : values()) {
            if (e.sortEnvir == x) return e;
        }
        return null;
    }
}
