/*
 * Tags where a person dialog was opened from with an integer code, and maps the codes back.
 */
package app.model;

public enum PersonOrigin {

    CREATE(1),
    EDIT(2);

    private final int envir;

    PersonOrigin(int envir) {
        this.envir = envir;
    }

    /**
     * Codes 1 and 2 map back; any other value gives null.
     */
    public static PersonOrigin fromInteger(int integer) {
        switch(integer) {
            case 1:
                return CREATE;
            case 2:
                return EDIT;
            default:
                return null;
        }
    }

    public int getEnvir() {
        return envir;
    }
}
