/*
 * Two environments, each tied to an integer code that fromInteger maps back to the constant.
 */
package app.model;

public enum CreateEnvironment {
    SETTINGS(1), SURVEY(2);

    private final int createEnvir;

    CreateEnvironment(int createEnvir) {this.createEnvir = createEnvir;}

    public static CreateEnvironment fromInteger(int x) {
        switch(x) {
            case 1:
                return SETTINGS;
            case 2:
                return SURVEY;
        }
        // Any code other than 1 or 2 yields null.
        return null;
    }

    /**
     * @return the environment code
     */
    public int getCreateEnvir() {
        return createEnvir;
    }


}
