// Stand-in for MaterialShowcaseView's PrefsManager: remembers per tour id in SharedPreferences how
// many steps were seen, or that the tour was shown to its end.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    static final int FINISHED = -1;
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private final SharedPreferences prefs;
    private final String key;

    public PrefsManager(Context context, String showcaseId) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        key = "status_" + showcaseId;
    }

    /** Steps already seen, or FINISHED. */
    int getStatus() {
        return prefs.getInt(key, 0);
    }

    void setStatus(int status) {
        prefs.edit().putInt(key, status).apply();
    }

    boolean hasFired() {
        return getStatus() == FINISHED;
    }

    /** Forgets that the tour was shown, so it shows again from the start. */
    public void resetShowcase() {
        prefs.edit().remove(key).apply();
    }
}
