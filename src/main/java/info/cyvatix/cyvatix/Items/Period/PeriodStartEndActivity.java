/*
 * Shows the period start and end screen and passes events between its parts: the sort dialog and
 * the create-period fragment report to this activity, which hands each choice on to the
 * PeriodStartEndFragment it finds by tag. The fragment is added once, on first creation, with the
 * current date and time. The activity finishes as soon as the fragment reports that the periods
 * were saved.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.util.AppUtils;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

/**
 * Hosts {@link PeriodStartEndFragment}, where the user starts and ends periods, and closes when
 * the fragment reports that the periods were saved or the change was cancelled.
 */
public class PeriodStartEndActivity extends BaseActivity implements
        PeriodStartEndFragment.PeriodStartEndListener,
        SortPeriodDialog.SortPeriodSelectionListener,
        CreatePeriodFragment.CreatePeriodListener {

    private static final String TAG_PERIOD_START_END_FRAGMENT = "CONST_TAG_PERIOD_START_END_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run first, since the content_frame this layout is inflated into is
        // looked up on the activity's current view.
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_period_start_end, frameLayout);
        // Only on a fresh start: after recreation the fragment manager restores the fragment under
        // the same tag, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.start_end_period_fragment_container,
                            PeriodStartEndFragment.newInstance(AppUtils.nowAsDateTime()),
                            TAG_PERIOD_START_END_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Returns null until the transaction above is committed and the fragment attached, or after it
     * is removed; both callers then ignore the event.
     */
    private PeriodStartEndFragment getPeriodFragment() {
        return (PeriodStartEndFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_PERIOD_START_END_FRAGMENT);
    }

    @Override
    public void onPeriodsSaved() {
        finish();
    }

    @Override
    public void onPeriodToggled(int episodeNumber, boolean selected) {
        // The adapter has already stored the new state in the period; the fragment saves it.
    }

    @Override
    public void onPeriodSortSelected(SortType sortType) {
        PeriodStartEndFragment fragment = getPeriodFragment();
        if (fragment != null) {
            fragment.applySortType(sortType);
        }
    }

    @Override
    public void onPeriodNameEntered(String name) {
        // The name typed in the create-period fragment becomes a new period in the fragment's
        // list.
        PeriodStartEndFragment fragment = getPeriodFragment();
        if (fragment != null) {
            fragment.addPeriodByName(name);
        }
    }
}
