/*
 * Holds int resource IDs for the app's raw resources, one constant per resource name, for use with
 * resource lookups such as openRawResource.
 */
package info.cyvatix.cyvatix;

/**
 * Final and made only of static constants, so it is referenced by constant name and never
 * subclassed.
 */
public final class R$raw {
    /**
     * The values are only meaningful as IDs handed to Android resource APIs; code should refer to
     * the constant names, not the numbers.
     */
    public static final int about_acknowledgment = 0x7f110000;
    public static final int about_changelog = 0x7f110001;
    public static final int about_libraries = 0x7f110002;
    public static final int about_privacy = 0x7f110003;
    public static final int bamboo = 0x7f110004;
    public static final int help_alerts_current = 0x7f110007;
    public static final int help_exp_sampling = 0x7f110008;
    public static final int help_insights_event_ba_additional = 0x7f110009;
    public static final int help_insights_feel_cor = 0x7f11000a;
    public static final int help_insights_feel_time_of_day = 0x7f11000b;
    public static final int help_insights_history_weekly_report = 0x7f11000c;
    public static final int help_start_day = 0x7f11000d;
    public static final int help_start_moment = 0x7f11000e;
    public static final int help_start_trend = 0x7f11000f;
    public static final int license_apache2 = 0x7f110010;
    public static final int license_error = 0x7f110011;
    public static final int license_sqlcipher = 0x7f110012;
    public static final int material_colors = 0x7f110013;
    public static final int svg_help_insights_feel_cor = 0x7f110014;
    public static final int svg_help_insights_feel_time_of_day = 0x7f110015;
    public static final int svg_help_start_trends = 0x7f110016;
    public static final int update_whats_new = 0x7f110017;
    public static final int update_whats_new_pro = 0x7f110018;
    /**
     * The private constructor blocks instantiation; the class serves purely as a namespace for the
     * constants.
     */
    private R$raw() {
    }
}
