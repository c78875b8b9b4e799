package app.location;

/**
 * Used in {@link CreateLocationFragment} for switching between selection environments.
 */
public enum CreateEnvironment {

    SETTINGS(1),
    SURVEY(2);

    private final int createEnvir;

    CreateEnvironment(int createEnvir) { this.createEnvir = createEnvir; }

    /**
     *  Converts a {@link CreateEnvironment} item from an integer value.
     */
    public static CreateEnvironment fromInteger(int x) {
        // Inverse of getCreateEnvir(); any value other than 1 or 2 returns null.
        switch (x) {
            case 1:
                return SETTINGS;
            case 2:
                return SURVEY;
        }
        return null;
    }

    /**
     * Returns the integer value of this environment.
     */
    public int getCreateEnvir() { return createEnvir; }

}
