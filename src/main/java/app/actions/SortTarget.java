package app.actions;

/**
 * Relates to {@link ActionSortDialogFragment.SortSelectionListener}
 * Data is needed to know when called for which data to update and save this information
 *
 * Not to be confused with {@link info.cyvatix.cyvatix.survey.SortType}!
 */
public enum SortTarget {
    SURVEY_PRIM(2),
    SURVEY_SEC(3);

    private final int sortEnvir;

    SortTarget(int sortEnvir) {
        this.sortEnvir = sortEnvir;
    }

    public int getSortEnvir() {
        return sortEnvir;
    }

    /**
     * Maps the stored number back to its target; any number other than 2 or 3 returns null.
     */
    public static SortTarget fromInteger(int x) {
        switch (x) {
            case 2:
                return SURVEY_PRIM;
            case 3:
                return SURVEY_SEC;
        }
        return null;
    }
}
