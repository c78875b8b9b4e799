package app.settings.sampling;

/**
 * Time after scheduled sampling on which alarm will randomly occur
 */
public enum FixedRandomOption {
    /**
     * Schedule sampling exactly at keypoint, no random sampling occurrence
     */
    FIXED_0(0),

    /**
     * Schedule sampling after keypoint, with a maximum delay of 15 minutes
     */
    FIXED_15(1),

    /**
     * Schedule sampling after keypoint, with a maximum delay of 30 minutes
     */
    FIXED_30(2),

    /**
     * Schedule sampling after keypoint, with a maximum delay of 1 hour
     */
    FIXED_60(3),

    /**
     * Schedule sampling after keypoint, with a maximum delay of 2 hours
     */
    FIXED_120(4);

    /**
     * Holds the slider position 0 to 4, not the number of minutes. Use get_random_minutes for
     * minutes.
     */
    private final int sequenceFixedRandom;
    FixedRandomOption(int fixedRandom) {
        this.sequenceFixedRandom = fixedRandom;
    }

    /**
     * Obtain the random sampling offset time from its index
     *
     * @param id index of the option
     * @return random sampling offset
     */
    public static FixedRandomOption fromId(final int id) {
        // Maps slider positions to options. Any position other than 1 to 4 falls back to FIXED_0.
        switch (id) {
            case 0:
            default:
                return FIXED_0;
            case 1:
                return FIXED_15;
            case 2:
                return FIXED_30;
            case 3:
                return FIXED_60;
            case 4:
                return FIXED_120;
        }
    }

    /**
     * Obtain the random sampling offset time from the number of minutes
     *
     * @param minutes sampling offset minutes
     * @return random sampling offset
     */
    public static FixedRandomOption fromInteger(final int minutes) {
        // Keys are minute values, not IDs. For example, fromInteger(60) gives FIXED_60, while
        // fromId(60) gives FIXED_0. Unlisted minute counts become FIXED_0.
        switch (minutes) {
            case 0:
            default:
                return FIXED_0;
            case 15:
                return FIXED_15;
            case 30:
                return FIXED_30;
            case 60:
                return FIXED_60;
            case 120:
                return FIXED_120;
        }
    }

    /**
     * Get the random sampling offset in minutes
     *
     * @return random sampling offset in minutes
     */
    public int get_random_minutes() {
        // This is the inverse of fromInteger. The value returned is the one written to the
        // database and passed between fragments.
        switch (this) {
            case FIXED_15:
                return 15;
            case FIXED_30:
                return 30;
            case FIXED_60:
                return 60;
            case FIXED_120:
                return 120;
            default:
                return 0;
        }
    }
}
