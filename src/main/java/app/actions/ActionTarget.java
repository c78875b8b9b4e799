package app.actions;

/**
 * Where {@link ActionCatalog} was opened to create an action; passed on to
 * {@link ActionCatalog.ActionCatalogListener#onActionCreated}.
 */
public enum ActionTarget {
    SETTINGS(1),
    SURVEY_PRIM(2),
    SURVEY_SEC(3);

    private final int createEnvir;

    ActionTarget(int createEnvir) {
        this.createEnvir = createEnvir;
    }

    public int getCreateEnvir() {
        return createEnvir;
    }

    /**
     * Inverse of getCreateEnvir(); any other number returns null.
     */
    public static ActionTarget fromInteger(int x) {
        for (ActionTarget t : values()) {
            if (t.createEnvir == x) return t;
        }
        return null;
    }
}
