// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: a tour of steps shown one after the
// other under an id; it resumes at the first unseen step and, once ended, does not show again
// until its PrefsManager is reset.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final PrefsManager prefs;
    private final List<MaterialShowcaseView> steps = new ArrayList<>();
    private ShowcaseConfig config;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String showcaseId) {
        this.activity = activity;
        this.prefs = new PrefsManager(activity, showcaseId);
    }

    /** Sets the config of the steps added from now on. */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /** Adds a step. */
    public void addSequenceItem(MaterialShowcaseView step) {
        if (config != null) step.setConfig(config);
        steps.add(step);
    }

    /** True once the tour was shown to its end. */
    public boolean hasFired() {
        return prefs.hasFired();
    }

    /** Shows the tour from its first unseen step, unless it was shown to its end. */
    public void start() {
        if (prefs.hasFired()) return;
        position = prefs.getStatus();
        showNext();
    }

    private void showNext() {
        if (position >= steps.size()) {
            if (!steps.isEmpty()) prefs.setStatus(PrefsManager.FINISHED);
            return;
        }
        if (activity.isFinishing()) return;
        steps.get(position).show(activity, () -> {
            position++;
            prefs.setStatus(position < steps.size() ? position : PrefsManager.FINISHED);
            showNext();
        });
    }
}
