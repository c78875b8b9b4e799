/*
 * Shows a week as seven day columns of 288 five-minute slots each, and lets the user edit a
 * sampling schedule in one of two modes stored in shared preferences. In manual mode the editable
 * blocks are runs of equal non-zero values in a slot array; in the other mode they are timed
 * blocks from the helper. Each resume clears the columns and starts two background loads that
 * first wait for the preload thread started in onAttach. Each load renders on the main thread and
 * sets its own flag; once both are set, the active mode's buttons are styled. Long presses, block
 * taps and menu items open editors, clear data or run a showcase tutorial anchored on spacer
 * views.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.DesignDimensions;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.sampling.TimesNotSavedDialog;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SamplingTimeSettingsFragment extends Fragment {

    /**
     * Column resource ids, Monday first; a view's position in this array is the day index used by
     * dayContainers, lastTouchY and the slot offsets below.
     */
    private static final Integer[] dayLayoutIds = { R.id.mondayRelativeLayout,
            R.id.tuesdayRelativeLayout, R.id.wednesdayRelativeLayout, R.id.thursdayRelativeLayout,
            R.id.fridayRelativeLayout, R.id.saturdayRelativeLayout, R.id.sundayRelativeLayout };

    private final String logTag = "SettingsTimeFragment";
    private MoodDatabaseHelper scheduleStore;
    private final String tutorialId = "SettingsTime2";
    /**
     * One RelativeLayout per day, in dayLayoutIds order, filled in onCreateView and emptied at the
     * start of every load.
     */
    private List dayContainers;
    private RelativeLayout calendarLayout;
    private MenuItem modeMenuItem;
    private View.OnLongClickListener longClickListener;
    private View.OnTouchListener touchListener;
    /**
     * Y of the last ACTION_DOWN per day column, in pixels; a long click carries no coordinates, so
     * the long-click listener reads the position from here.
     */
    private int[] lastTouchY = new int[7];

    /**
     * Buttons for the slot segments, rebuilt by renderFixedBlocks; they are editable only in
     * manual mode.
     */
    private ArrayList blockButtons;
    /**
     * Buttons for the timed blocks, rebuilt by renderRandomBlocks; a block that crosses midnight
     * adds two entries.
     */
    private ArrayList randomButtons;
    /**
     * Set as soon as any editor or clear action is started, even before anything is changed;
     * handleBackPressed then asks before leaving.
     */
    private boolean hasUnsavedChanges = false;
    private CircularProgressIndicator progressIndicator;
    /**
     * True selects the slot-segment mode; read from preferences with default true and flipped by
     * the mode menu item.
     */
    private boolean manualMode;
    /**
     * Day index 0 to 6 mapped to that day's list of SequenceSegment; rebuilt by
     * buildBlocksFromSlots and read by renderFixedBlocks and showTutorial.
     */
    HashMap blocksByDay;
    private ScrollView calendarScrollView;
    /**
     * Optional layout view used as showcase target when no on-screen anchor exists; tutorial steps
     * that need it are skipped when the layout lacks it.
     */
    private View offscreenView;
    private boolean showcaseShown = false;
    private View overflowView;
    private String modeLabel;
    private final String fragmentTag = "SettingsTimeFragment";
    /**
     * Both flags are reset by loadSchedules and set by the two render methods; maybeFinishLoading
     * acts only when both are true.
     */
    private boolean blocksLoaded = false;
    private boolean randomLoaded = false;
    /**
     * Holds both load subscriptions so onDestroy can cancel them before their callbacks touch
     * views.
     */
    private CompositeDisposable disposables;
    /**
     * Started in onAttach; every load joins it before reading, so data is read only after that
     * helper call has finished.
     */
    private Thread preloadThread;

    public SamplingTimeSettingsFragment() {
        // default constructor
    }

    /**
     * Builds a zero-height, full-width view whose top margin places it at a slot, for use as a
     * showcase anchor. The margin is 2 dp per unit of offsetStart, so offsetStart 80 gives a top
     * margin of 160 dp converted to pixels.
     */
    private View createSpacerView(int offsetStart) {
        View view = new View(getContext());
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2 * offsetStart, getContext().getResources().getDisplayMetrics());
        // convert height dp to pixels
        ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0
        );
        params.setMargins(0, h, 0, 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Adds one clickable button per timed block to the block's day column, plus a second one on
     * the next column when buildButtons splits the block. Both parts get a listener with the
     * block's own day and start, so tapping either part opens the same block. It ends by setting
     * randomLoaded and checking whether both loads are done.
     */
    private void renderRandomBlocks(ArrayList<TimeBlock> randomBlocks) {
        Context context = getContext();
        randomButtons = new ArrayList<>();
        for (TimeBlock block : randomBlocks) {
            int weekDay = 0;
            // The flag passed is true when the timed blocks are the active kind, i.e. outside
            // manual mode.
            ArrayList<Button> splitButtons = block.buildButtons(context, !manualMode);

            View blockButton = splitButtons.get(0);
            ((RelativeLayout) dayContainers.get(block.getPosition()))
                    .addView(blockButton);
            ((Button) blockButton).setOnClickListener(
                    createRandomClickListener(block.getSlot(), block.getPosition(),
                            block.getStartHour(), block.getStartMinute(), block.getDuration().get_random_minutes()));
            randomButtons.add((Button) blockButton);

            // a block running past midnight continues on the next day (Sunday wraps to Monday)
            if (splitButtons.size() > 1) {
                int day2 = block.getPosition() + 1;
                // weekDay keeps its initial 0 when day2 is 7, so a Sunday block continues in
                // column 0.
                weekDay = day2 > 6 ? weekDay : day2;
                View blockButton2 = splitButtons.get(1);
                ((RelativeLayout) dayContainers.get(weekDay))
                        .addView(blockButton2);
                ((Button) blockButton2).setOnClickListener(
                        createRandomClickListener(block.getSlot(), block.getPosition(),
                                block.getStartHour(), block.getStartMinute(), block.getDuration().get_random_minutes()));
                randomButtons.add((Button) blockButton2);
            }
        }
        randomLoaded = true;
        maybeFinishLoading();
    }

    /**
     * Adds showcase anchors to the visible part of the calendar and runs a sequence of up to seven
     * tutorial steps. The automatic call from renderFixedBlocks passes "SettingsTime2" and returns
     * early when that sequence has fired before and not yet in this fragment instance. The help
     * menu passes another id, which skips that check.
     */
    private void showTutorial(final String tutorialId) {
        PrefsManager prefs = new PrefsManager(getContext(), fragmentTag);
        // Clears the stored progress for the showcase id held in fragmentTag, which is the id the
        // help menu uses, so that sequence can run again on each request.
        prefs.resetShowcase();
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), tutorialId);

        if (tutorialId.equals("SettingsTime2") && sequence.hasFired() && !showcaseShown) {
            return;
        }
        showcaseShown = true;
        // Slot range is scroll position over the calendar's bottom edge times 288. Example:
        // scrollY 600, height 720, bottom 2880 give slotStart 60 and slotEnd 132.
        double scrollY = (double) calendarScrollView.getScrollY();
        double height = (double) calendarScrollView.getMeasuredHeight();

        // visible range of the calendar in 5-minute slots
        int slotStart = (int) (scrollY / (double) calendarLayout.getBottom() * 288);
        int slotEnd = (int) ((scrollY + height) / (double) calendarLayout.getBottom() * 288);

        // anchor views for the showcase: one on a filled and one on an empty part of the visible schedule
        View fullView = null;
        View emptyView = null;
        int emptyDay = 0;
        int fullDay = 0;

        // Scans days in the map's iteration order and stops once both anchors exist. A gap or
        // overlap must exceed 24 slots, i.e. two hours, to be used.
        for (int dayIterator : (Set<Integer>) blocksByDay.keySet()) {
            ArrayList<SequenceSegment> daySequence = (ArrayList<SequenceSegment>) blocksByDay.get(dayIterator);
            if (emptyView != null && fullView != null) {
                break;
            }
            // Zero segments means the whole visible range is empty; one segment is checked for a
            // gap before it, a gap after it and visible overlap. Two or more segments use only the
            // first two.
            switch (daySequence.size()) {
                case 0:
                    if (emptyView == null) {
                        emptyView = createSpacerView((slotEnd + slotStart) / 2);
                        emptyDay = dayIterator;
                    }
                    break;
                case 1:
                    SequenceSegment firstBlock = daySequence.get(0);
                    if (emptyView == null) {
                        // Example with slots 60 to 132 and one block from 100 to 200: 100 is past
                        // 84 and before 132, so the empty anchor goes at (60+100)/2 = 80.
                        if ((firstBlock.getStart() > slotStart + 24)) {
                            // empty space between visible start and block start
                            if (firstBlock.getStart() < slotEnd) {
                                emptyView = createSpacerView((slotStart + firstBlock.getStart()) / 2);
                            // block start is outside of the visible range
                            } else {
                                emptyView = createSpacerView((slotEnd + slotStart) / 2);
                            }
                            emptyDay = dayIterator;
                        } else if ((firstBlock.getEnd() + 24) < slotEnd) {
                            // empty space between block end and visible end
                            if (firstBlock.getEnd() > slotStart) {
                                emptyView = createSpacerView((firstBlock.getEnd() + slotEnd) / 2);
                            // block end is outside of the visible range
                            } else {
                                emptyView = createSpacerView((slotEnd + slotStart) / 2);
                            }
                            emptyDay = dayIterator;
                        }
                    }
                    if (fullView == null) {
                        // Visible overlap is the clipped end minus the clipped start. For the
                        // block 100 to 200 this is min(200,132) - max(100,60) = 32, which is over
                        // 24, so the full anchor goes at (132+100)/2 = 116.
                        if ((Math.min(firstBlock.getEnd(), slotEnd) - Math.max(firstBlock.getStart(), slotStart)) > 24) {
                            fullView =
                                    createSpacerView((Math.min(firstBlock.getEnd(), slotEnd) + Math.max(firstBlock.getStart(), slotStart)) / 2);
                            fullDay = dayIterator;
                        }
                    }
                    break;
                default:
                    SequenceSegment firstBlock2 = daySequence.get(0);
                    SequenceSegment secondBlock = daySequence.get(1);
                    if (emptyView == null) {
                        if ((firstBlock2.getStart() > slotStart + 24)) {
                            // if the first block starts in the visible range, place the empty view before it
                            if (firstBlock2.getStart() < slotEnd) {
                                emptyView = createSpacerView((slotStart + firstBlock2.getStart()) / 2);
                            // otherwise use the center of the visible range
                            } else {
                                emptyView = createSpacerView((slotEnd + slotStart) / 2);
                            }
                            emptyDay = dayIterator;
                        } else if ((Math.min(secondBlock.getStart(), slotEnd) - Math.max(firstBlock2.getEnd(), slotStart)) > 24) {
                                emptyView =
                                        createSpacerView((Math.min(secondBlock.getStart(), slotEnd) + Math.max(firstBlock2.getEnd(), slotStart)) / 2);
                                emptyDay = dayIterator;
                        } else if ((secondBlock.getEnd() + 24) < slotEnd) {
                            // use empty area in the visible range if possible
                            if (secondBlock.getEnd() > slotStart) {
                                emptyView = createSpacerView((secondBlock.getEnd() + slotEnd) / 2);
                            // otherwise use the center of the visible range
                            } else {
                                emptyView = createSpacerView((slotEnd + slotStart) / 2);
                            }
                            emptyDay = dayIterator;
                        }
                    }
                    if (fullView == null) {
                        if ((Math.min(firstBlock2.getEnd(), slotEnd) - Math.max(firstBlock2.getStart(), slotStart)) > 24) {
                            fullView =
                                    createSpacerView((Math.min(firstBlock2.getEnd(), slotEnd) + Math.max(firstBlock2.getStart(), slotStart)) / 2);
                            fullDay = dayIterator;
                        } else if ((Math.min(secondBlock.getEnd(), slotEnd) - Math.max(secondBlock.getStart(), slotStart)) > 24) {
                            fullView =
                                    createSpacerView((Math.min(secondBlock.getEnd(), slotEnd) + Math.max(secondBlock.getStart(), slotStart)) / 2);
                            fullDay = dayIterator;
                        }
                    }
                    break;
            }
        }
        // Anchors are added to the chosen day's column so their on-screen position matches that
        // day and slot.
        if (fullView != null) {
            ((RelativeLayout) dayContainers.get(fullDay)).addView(fullView);
        }
        if (emptyView != null) {
            ((RelativeLayout) dayContainers.get(emptyDay)).addView(emptyView);
        }
        // Requests a new layout so the newly added anchors get positions before the showcase
        // targets them.
        calendarScrollView.invalidate();
        calendarScrollView.requestLayout();
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(250L);
        sequence.setConfig(config);

        MaterialShowcaseView.Builder builder;
        SpannableString text;

        // Step order is schedule overview, mode menu, random mode, fixed mode, filled area, empty
        // area, overlap. Steps targeting offscreenView are added only when that view exists.
        text = AppUtils.bulletedText(getString(R.string.settings_sampling_schedule_overview));
        if (offscreenView != null) {
            builder = new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(offscreenView)
                    .setTitleText(getString(R.string.set_schedule))
                    .setDismissText(getString(R.string.next_))
                    .setContentText(text)
                    .setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true)
                    .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            MaterialShowcaseView introView = builder.build();
            introView.setConfig(config);
            // make the showcase text fully opaque
            try {
                // The field is looked up by name through reflection. If the lookup or the read
                // fails, the error is only logged, and the step is still added with its default
                // text alpha.
                Field f;
                f = MaterialShowcaseView.class.getDeclaredField("v");
                f.setAccessible(true);
                TextView v1 = (TextView) f.get(introView);
                v1.setAlpha(1.0f);
            } catch (NoSuchFieldException e) {
                Log.e(logTag, "No such field");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException");
            }
            sequence.addSequenceItem(introView);
        }

        text = AppUtils.buildStyledSpans(getString(R.string.settings_sampling_schedule_types_text));
        // The mode-menu step targets the overflow view and is the only step added unconditionally.
        builder = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(overflowView)
                .setTitleText(getString(R.string.settings_sampling_schedule_types_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(text)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
        MaterialShowcaseView introView = builder.build();
        introView.setConfig(config);
        try {
            Field f;
            f = MaterialShowcaseView.class.getDeclaredField("v");
            f.setAccessible(true);
            TextView v1 = (TextView) f.get(introView);
            v1.setAlpha(1.0f);
        } catch (NoSuchFieldException e) {
            Log.e(logTag, "No such field");
        } catch (IllegalAccessException e) {
            Log.e(logTag, "IllegalAccessException");
        }
        sequence.addSequenceItem(introView);

        text = AppUtils.buildStyledSpans(getString((R.string.settings_sampling_schedule_random_text)));
        if (offscreenView != null) {
            builder = new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(offscreenView)
                    .setTitleText(getString(R.string.settings_sampling_schedule_random_title))
                    .setDismissText(getString(R.string.next_))
                    .setContentText(text)
                    .setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true)
                    .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            introView = builder.build();
            introView.setConfig(config);
            try {
                Field f;
                f = MaterialShowcaseView.class.getDeclaredField("v");
                f.setAccessible(true);
                TextView v1 = (TextView) f.get(introView);
                v1.setAlpha(1.0f);
            } catch (NoSuchFieldException e) {
                Log.e(logTag, "No such field");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException");
            }
            sequence.addSequenceItem(introView);
        }

        text = AppUtils.buildStyledSpans(getString(R.string.settings_sampling_schedule_fixed_text));
        if (offscreenView != null) {
            builder = new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(offscreenView)
                    .setTitleText(getString(R.string.settings_sampling_schedule_fixed_title))
                    .setDismissText(getString(R.string.next_))
                    .setContentText(text)
                    .setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true)
                    .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            introView = builder.build();
            introView.setConfig(config);
            try {
                Field f;
                f = MaterialShowcaseView.class.getDeclaredField("v");
                f.setAccessible(true);
                TextView v1 = (TextView) f.get(introView);
                v1.setAlpha(1.0f);
            } catch (NoSuchFieldException e) {
                Log.e(logTag, "No such field");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException");
            }
            sequence.addSequenceItem(introView);
        }
        // The filled-area step targets the full anchor if one was found and otherwise
        // offscreenView. It is dropped when neither exists.
        if (offscreenView != null || fullView != null) {
            if (fullView != null) {
                builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(fullView)
                        .setTitleText(getString(R.string.settings_sampling_schedule_full_title))
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.settings_sampling_schedule_full_text))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(offscreenView)
                        .setDismissText(getString(R.string.next_))
                        .setTitleText(getString(R.string.settings_sampling_schedule_full_title))
                        .setContentText(getString(R.string.settings_sampling_schedule_full_text))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            introView = builder.build();
            introView.setConfig(config);
            try {
                Field f;
                f = MaterialShowcaseView.class.getDeclaredField("v");
                f.setAccessible(true);
                TextView v1 = (TextView) f.get(introView);
                v1.setAlpha(1.0f);
            } catch (NoSuchFieldException e) {
                Log.e(logTag, "No such field");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException");
            }
            sequence.addSequenceItem(introView);
        }

        text = AppUtils.buildStyledSpans(getString(R.string.settings_sampling_schedule_empty_text));
        // The empty-area step falls back the same way. The overlap step is added only inside this
        // branch and only when offscreenView exists.
        if (offscreenView != null || emptyView != null) {
            if (emptyView != null) {
                builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(emptyView)
                        .setDismissText(getString(R.string.next_))
                        .setTitleText(getString(R.string.settings_sampling_schedule_empty_title))
                        .setContentText(text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(offscreenView)
                        .setDismissText(getString(R.string.next_))
                        .setTitleText(getString(R.string.settings_sampling_schedule_empty_title))
                        .setContentText(text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            introView = builder.build();
            introView.setConfig(config);
            try {
                Field f;
                f = MaterialShowcaseView.class.getDeclaredField("v");
                f.setAccessible(true);
                TextView v1 = (TextView) f.get(introView);
                v1.setAlpha(1.0f);
            } catch (NoSuchFieldException e) {
                Log.e(logTag, "No such field");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException");
            }
            sequence.addSequenceItem(introView);

            text = AppUtils.buildStyledSpans(getString(R.string.settings_sampling_schedule_overlap_text));
            if (offscreenView != null) {
                builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(offscreenView)
                        .setTitleText(getString(R.string.settings_sampling_schedule_overlap_title))
                        .setDismissText(getString(R.string.done))
                        .setContentText(text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
                introView = builder.build();
                introView.setConfig(config);
                try {
                    Field f;
                    f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView v1 = (TextView) f.get(introView);
                    v1.setAlpha(1.0f);
                } catch (NoSuchFieldException e) {
                    Log.e(logTag, "No such field");
                } catch (IllegalAccessException e) {
                    Log.e(logTag, "IllegalAccessException");
                }
                sequence.addSequenceItem(introView);
            }
        }
        sequence.start();
    }

    /**
     * Makes one kind of button the editable layer and dims the other, then updates the menu item
     * and the action bar title. Active buttons are enabled, at alpha 0.9, with 6 dp side margins
     * and 6 dp elevation. Inactive ones are disabled, at alpha 0.5, with 3 dp margins and no
     * elevation. modeMenuItem must already have been found in onCreateOptionsMenu.
     */
    private void applyModeStyles(boolean manualMode) {
        int dex;
        float scale = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams rlp;
        if (manualMode) {
            modeMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_alarm_24, null));
            modeMenuItem.setTitle(getString(R.string.scheduled));
            modeLabel = getString(R.string.set_random_schedule);
            // Button lists are null until the first load renders, so the menu can be styled before
            // any buttons exist.
            if (blockButtons != null) {
                // dp to pixels rounded to nearest: with density 2.75, 6 dp gives (int)(16.5 + 0.5)
                // = 17 px.
                dex = (int) (6 * scale + 0.5f);
                for (Iterator itr = blockButtons.iterator(); itr.hasNext(); ) {
                    Button curBlock = (Button) itr.next();
                    curBlock.setEnabled(true);
                    curBlock.setClickable(true);
                    curBlock.setFocusable(true);
                    curBlock.setLongClickable(true);
                    curBlock.setAlpha(0.9f);
                    rlp = ((RelativeLayout.LayoutParams) curBlock.getLayoutParams());
                    rlp.setMarginEnd(dex);
                    rlp.setMarginStart(dex);
                    curBlock.setLayoutParams(rlp);
                    curBlock.setElevation(dex);
                }
            }
            if (randomButtons != null) {
                dex = (int) (3 * scale + 0.5f);
                for (Iterator itr = randomButtons.iterator(); itr.hasNext(); ) {
                    Button curBlock = (Button) itr.next();
                    curBlock.setEnabled(false);
                    curBlock.setClickable(false);
                    curBlock.setFocusable(false);
                    curBlock.setLongClickable(false);
                    curBlock.setAlpha(0.5f);
                    rlp = ((RelativeLayout.LayoutParams) curBlock.getLayoutParams());
                    rlp.setMarginEnd(dex);
                    rlp.setMarginStart(dex);
                    curBlock.setLayoutParams(rlp);
                    curBlock.setElevation(0);
                }
            }
        } else {
            modeMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_casino_24, null));
            modeMenuItem.setTitle(getString(R.string.random));
            modeLabel = getString(R.string.set_fix_schedule);
            if (blockButtons != null) {
                dex = (int) (3 * scale + 0.5f);
                for (Iterator itr = blockButtons.iterator(); itr.hasNext(); ) {
                    Button curBlock = (Button) itr.next();
                    curBlock.setEnabled(false);
                    curBlock.setClickable(false);
                    curBlock.setFocusable(false);
                    curBlock.setLongClickable(false);
                    curBlock.setAlpha(0.5f);
                    rlp = ((RelativeLayout.LayoutParams) curBlock.getLayoutParams());
                    rlp.setMarginEnd(dex);
                    rlp.setMarginStart(dex);
                    curBlock.setLayoutParams(rlp);
                    curBlock.setElevation(0);
                }
            }
            if (randomButtons != null) {
                dex = (int) (6 * scale + 0.5f);
                for (Iterator itr = randomButtons.iterator(); itr.hasNext(); ) {
                    Button curBlock = (Button) itr.next();
                    curBlock.setEnabled(true);
                    curBlock.setClickable(true);
                    curBlock.setFocusable(true);
                    curBlock.setLongClickable(true);
                    curBlock.setAlpha(0.9f);
                    rlp = ((RelativeLayout.LayoutParams) curBlock.getLayoutParams());
                    rlp.setMarginEnd(dex);
                    rlp.setMarginStart(dex);
                    curBlock.setLayoutParams(rlp);
                    curBlock.setElevation(dex);
                }
            }
        }
        ((BaseActivity) getContext()).setActionBarTitle(modeLabel);
    }

    /**
     * Runs the helper's write on a new thread and returns at once; callers pop the back stack
     * right after without waiting for it to finish.
     */
    private void saveSchedule() {
        // store the edited schedule in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                scheduleStore.restoreTimeTables(0);
            }
        }).start();
    }

    /**
     * Clears all day columns and starts two independent loads on the io scheduler. One builds slot
     * segments and the other timed blocks, and each awaits the preload thread first. Results are
     * delivered on the main thread, where the render methods set their flags. The progress
     * indicator stays visible until both have finished, or until either fails.
     */
    private void loadSchedules() {
        blocksLoaded = false;
        randomLoaded = false;
        progressIndicator.setVisibility(View.VISIBLE);
        for (int currentDay = 0; currentDay < 7; currentDay++) {
            ((RelativeLayout) dayContainers.get(currentDay)).removeAllViews();
        }

        // Each load creates its own helper instead of sharing scheduleStore across the two io
        // threads.
        MoodDatabaseHelper timeSlotHelper = new MoodDatabaseHelper(getContext());
        Observable.fromCallable(() -> { awaitPreload(); return fetchTimeSlots(timeSlotHelper); })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<int[]>() {
                    @Override
                    public void onNext(int[] slots) {
                        buildBlocksFromSlots(slots);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    // On error the loading flag for this half stays false and the indicator is
                    // hidden.
                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(logTag, "Failed to load time slots", throwable);
                        progressIndicator.setVisibility(View.GONE);
                    }
                });

        MoodDatabaseHelper randomHelper = new MoodDatabaseHelper(getContext());
        Observable.fromCallable(() -> { awaitPreload(); return fetchRandomBlocks(randomHelper); })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<TimeBlock>>() {
                    @Override
                    public void onNext(ArrayList<TimeBlock> details) {
                        renderRandomBlocks(details);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(logTag, "Failed to load random blocks", throwable);
                        progressIndicator.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Creates one button per segment in its day column, with a listener carrying the segment's
     * day, start, end and inset. While a context is available, it then offers the automatic
     * tutorial. The flag is set even without a context so the loading check still runs.
     */
    private void renderFixedBlocks() {
        Context context = getContext();
        blockButtons = new ArrayList<>();
        if (context != null) {
            for (int day : (Set<Integer>) blocksByDay.keySet()) {
                for (SequenceSegment seqItem : (ArrayList<SequenceSegment>) blocksByDay.get(day)) {
                    View blockView = seqItem.createButton(getContext(), manualMode);
                    ((RelativeLayout) dayContainers.get(day))
                            .addView(blockView);
                    blockView.setOnClickListener(
                            createBlockClickListener(day, seqItem.getStart(), seqItem.getEnd(), seqItem.getInset()));
                    blockButtons.add(blockView);
                }
            }
            showTutorial("SettingsTime2");
        }
        blocksLoaded = true;
        maybeFinishLoading();
    }

    // splits the week's slots into days and collects runs of equal non-zero values as segments
    private void buildBlocksFromSlots(int[] slots) {
        blocksByDay = new HashMap();
        // The array is cut into chunks of 288, one per day in column order; each chunk is scanned
        // for runs.
        int[][] days = AppUtils.partition(slots, 288);
        for (int d = 0; d < days.length; d++) {
            ArrayList<SequenceSegment> segments = new ArrayList();
            int start = -1;
            int p = 0;
            // A start of -1 means no run is open; p holds the value of the open run.
            for (int h = 0; h < days[d].length; h++) {
                // A non-zero slot with no open run opens one at h; zero slots with no open run are
                // skipped.
                if (days[d][h] != 0 && (start == -1)) {
                    start = h;
                    p = days[d][h];
                } else if (start != -1) {
                    // A run ends when the current slot's value differs from p, so the segment
                    // covers start through h - 1 and its end h is exclusive, as the block editor
                    // and the button height take it. Example: slots 0,0,3,3,0 give one segment
                    // from slot 2 to slot 4 with value 3.
                    if (p != days[d][h]) {
                        segments.add(new SequenceSegment(start, h, p, d));
                        p = days[d][h];
                        // When the new value is non-zero, a new run starts right at h, so adjacent
                        // runs with different values become separate segments.
                        if (p != 0) {
                            start = h;
                        } else {
                            start = -1;
                            p = 0;
                        }
                    }
                }
                // A run still open at the last slot is closed with end h, the last index. For
                // example, a run over slots 280 to 287 is stored as 280 to 287.
                if (h == days[d].length - 1 && (start != -1)) {
                    segments.add(new SequenceSegment(start, h, p, d));
                }
            }
            blocksByDay.put(d, segments);
        }
        renderFixedBlocks();
    }

    /**
     * Click handler for timed-block buttons. It navigates only outside manual mode, so taps on
     * these buttons do nothing while they are the dimmed layer. The edit screen is added to the
     * back stack, and returning triggers onResume, which reloads the calendar.
     */
    private View.OnClickListener createRandomClickListener(
            final int sequenceId, final int day, final int hour, final int minute, final int duration) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!manualMode) {
                    hasUnsavedChanges = true;
                    FragmentManager fragmentManager = getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                    fragmentTransaction.replace(R.id.container_settings,
                            FixedSequenceShowFragment.newInstance(sequenceId, day, hour, minute, duration));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        };
    }

    /**
     * Click handler for slot-segment buttons, active only in manual mode. It opens the segment's
     * detail screen with its day, start, end and inset value.
     */
    private View.OnClickListener createBlockClickListener(
            final int day, final int start, final int end, final int probability) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manualMode) {
                    hasUnsavedChanges = true;
                    FragmentManager fragmentManager =
                            getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                    fragmentTransaction.replace(R.id.container_settings,
                            SequenceRandomShowFragment.newInstance(start, end, day, probability));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        };
    }

    /**
     * Runs after each render and acts only when both halves are loaded. It hides the indicator and
     * raises the active mode's buttons above the other kind where they overlap, then applies the
     * matching styles.
     */
    private void maybeFinishLoading() {
        if (blocksLoaded && randomLoaded) {
            progressIndicator.setVisibility(View.GONE);
            if (manualMode) {
                for (Button button : (ArrayList<Button>) blockButtons) {
                    button.bringToFront();
                }
            } else {
                for (Button button : (ArrayList<Button>) randomButtons) {
                    button.bringToFront();
                }
            }
            applyModeStyles(manualMode);
        }
    }

    private void initTouchListener() {
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the touch-down position is stored, and false is returned so the view still
                // detects the long press that follows.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int touch_y = (int) event.getY();
                    int ind = Arrays.asList(dayLayoutIds).indexOf(view.getId());
                    lastTouchY[ind] = touch_y;
                }
                return false;
            }
        };
    }

    /**
     * Converts the last touch in the pressed column to a slot and proposes a 48-slot (four-hour)
     * range. The start is capped at 263 and the end at 287. Example: a touch at slot 270 gives 263
     * to 287. The dialog offers new block, clear this day, or clear all.
     */
    private void initLongClickListener() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int ind = Arrays.asList(dayLayoutIds).indexOf(view.getId());
                int offset = pixelsToSlot(lastTouchY[ind]);
                double lim = 263.0;
                if (offset > lim) {
                    offset = (int) lim;
                }
                int offsetEnd = offset + 48;
                if (offsetEnd > 287) {
                    offsetEnd = 287;
                }
                AlertDialog dayDialog =
                        buildDayMenuDialog(offset, offsetEnd, ind);
                dayDialog.show();
                return false;
            }
        };
    }

    /**
     * Item positions 0, 1 and 2 map to editor, clear day and clear all; the day name for item 1
     * comes from the weekdays array at curDay.
     */
    private AlertDialog buildDayMenuDialog(final int offset, final int endOffset, final int curDay) {
        String[] dayMenuOptions = {
                getString(R.string.new_block),
                getString(R.string.clear_day, getResources().getStringArray(R.array.weekdays)[curDay]),
                getString(R.string.clear_all)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(dayMenuOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichOption) {
                switch (whichOption) {
                    case 0:
                        openBlockEditor(offset, endOffset, curDay);
                        break;
                    case 1:
                        clearDay(curDay);
                        break;
                    case 2:
                        clearAll();
                        break;
                    default:
                        break;
                }
            }
        });
        return builder.create();
    }

    private static int[] fetchTimeSlots(MoodDatabaseHelper scheduleStore) {
        return scheduleStore.loadTimeProbabilities(0);
    }

    private static ArrayList<TimeBlock> fetchRandomBlocks(MoodDatabaseHelper scheduleStore) {
        return scheduleStore.getTimeFixed(0);
    }

    /**
     * Choice 0 leaves without saving, 1 saves in the background and leaves; any other value does
     * nothing and the screen stays open.
     */
    public void onUnsavedDialogChoice(int choice) {
        switch (choice) {
            case 0:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 1:
                saveSchedule();
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * With pending changes, the question goes to a dialog shown in the child fragment manager;
     * otherwise the screen closes at once.
     */
    public void handleBackPressed() {
        if (hasUnsavedChanges) {
            DialogFragment stateDlg = new TimesNotSavedDialog();
            stateDlg.show(getChildFragmentManager(), "dialog_not_saved");
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Manual mode zeroes the whole week's slot range 0 to 12*24*7-1 = 2015; the other mode calls
     * the helper's clear for timed blocks.
     */
    private void clearAll() {
        hasUnsavedChanges = true;
        if (manualMode) {
            scheduleStore.resetTimeProbabilities(
                    0, 12 * 24 * 7 - 1, 0);
        } else {
            scheduleStore.clearTimeFixedClone(0);
        }
        // re-attach to redraw the schedule
        FragmentManager fm = getParentFragmentManager();
        // Detaching and re-attaching rebuilds the fragment's view and brings it back through
        // onResume, which reloads and redraws the calendar.
        fm.beginTransaction().detach(this).attach(this)
                .commit();
    }

    /**
     * One day covers slots day*288 through day*288+287; for day 2 that is 576 to 863.
     */
    private void clearDay(int day) {
        hasUnsavedChanges = true;
        if (manualMode) {
            scheduleStore.resetTimeProbabilities(
                    day * 12 * 24, (day + 1) * 12 * 24 - 1, 0);
        } else {
            scheduleStore.deleteTimeFixedCloneForDay(day, 0);
        }
        // re-attach to redraw the schedule
        FragmentManager fm = getParentFragmentManager();
        fm.beginTransaction().detach(this).attach(this)
                .commit();
    }

    /**
     * Opens the editor for the current mode, starting at slot offset. In the other mode, the slot
     * becomes a clock time: offset 100 gives hour 100/12 = 8 and minute (100%12)*5 = 20. The -1
     * passed first is the id for a block that does not exist yet.
     */
    private void openBlockEditor(final int offset, final int offsetEnd, final int curDay) {
        hasUnsavedChanges = true;
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        if (manualMode) {
            fragmentTransaction.replace(R.id.container_settings,
                    SequenceRandomEditFragment.newInstanceWithCalendar(
                            offset, offsetEnd, curDay, DesignDimensions.designHeight, true));
        } else {
            fragmentTransaction.replace(R.id.container_settings,
                    FixedSequenceEditFragment.newInstance(
                            -1, curDay, offset / 12,
                            (offset % 12) * 5, FixedRandomOption.FIXED_30.get_random_minutes(), true));
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Converts a touch position in pixels to dp and divides by the dp width of one slot,
     * truncating toward zero.
     */
    private int pixelsToSlot(int offsetInPixels) {
        return (int) (((double) AppUtils.pxToDp(offsetInPixels, getActivity())) /
                (DesignDimensions.designWidth/288));
    }

    /**
     * Creates the shared helper and starts the preload before any view exists, so the loads
     * started later in onResume can join it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        scheduleStore = new MoodDatabaseHelper(context);
        preloadSchedule();
    }

    private void preloadSchedule() {
        MoodDatabaseHelper temp = new MoodDatabaseHelper(getContext());
        preloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                temp.rebuildTimeTables(0);
            }
        });
        preloadThread.start();
    }

    /**
     * Blocks the calling io thread until the preload finishes. An interrupt ends the wait early,
     * re-sets the interrupt flag and lets the load proceed.
     */
    private void awaitPreload() {
        Thread t = preloadThread;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Listeners are created here, before onCreateView attaches them to the day columns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        Arrays.fill(lastTouchY, 0);
        initTouchListener();
        initLongClickListener();
        setHasOptionsMenu(true);
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar
        // if it is present.
        inflater.inflate(R.menu.menu_settings_sampling_time, menu);
        // The mode is read here, and the first styling happens here because modeMenuItem becomes
        // available only once the menu is inflated.
        manualMode = ((BaseActivity) getContext()).getPrefs().getBoolean(
                getString(R.string.pref_key_schedule_type), true);
        modeMenuItem = menu.findItem(R.id.mode_switch);
        applyModeStyles(manualMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toggle restyles at once and stores the new mode asynchronously with apply;
            // returning false leaves the event open to other handlers.
            case R.id.mode_switch:
                manualMode = !manualMode;
                applyModeStyles(manualMode);
                SharedPreferences prefs = ((BaseActivity) getContext()).getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.pref_key_schedule_type), manualMode);
                editor.apply();
                return false;
            case R.id.help:
                // The tutorial reads blocksByDay and the column views, so it is refused with a
                // message until the slot segments have rendered.
                if (blocksLoaded) {
                    showTutorial("SettingsTimeFragment");
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.wait_while_schedule_loads),
                            Toast.LENGTH_LONG).show();
                }
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_sampling_time,
                container, false);

        progressIndicator = rootView.findViewById(R.id.pi_schedule);
        offscreenView = rootView.findViewById(R.id.view_offscreen);
        calendarScrollView = rootView.findViewById(R.id.calendarScrollView);
        dayContainers = new ArrayList<RelativeLayout>(dayLayoutIds.length);
        // Every column gets the same listeners; they tell columns apart by view id through
        // dayLayoutIds.
        for (Integer resource : dayLayoutIds) {
            RelativeLayout dayContainer = rootView.findViewById(resource);

            dayContainer.setLongClickable(true);
            dayContainer.setOnLongClickListener(longClickListener);
            dayContainer.setOnTouchListener(touchListener);

            dayContainers.add(dayContainer);
        }

        Button saveButton = rootView.findViewById(R.id.btn_settings_time_save);
        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSchedule();
                getActivity().getSupportFragmentManager().popBackStack();  // go back
            }
        });

        Button cancelButton = rootView.findViewById(R.id.btn_settings_time_cancel);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        calendarLayout = rootView.findViewById(R.id.calendarRelativeLayout);

        boolean use24h;
        try {
            // A failed preference read falls back to the 24-hour labels already in the layout;
            // otherwise the 12-hour labels and AM/PM markers are applied.
            use24h = ((BaseActivity) getActivity()).getPrefs().getBoolean(getString(R.string.prefvalue_24h), true);
        } catch (Exception e) {
            e.printStackTrace();
            use24h = true;
        }
        if (!use24h) {
            rootView.findViewById(R.id.tv_time_am).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv_time_pm).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.time1amTextView)).setText(getString(R.string.time1am_12));
            ((TextView) rootView.findViewById(R.id.time2amTextView)).setText(getString(R.string.time2am_12));
            ((TextView) rootView.findViewById(R.id.time3amTextView)).setText(getString(R.string.time3am_12));
            ((TextView) rootView.findViewById(R.id.time4amTextView)).setText(getString(R.string.time4am_12));
            ((TextView) rootView.findViewById(R.id.time5amTextView)).setText(getString(R.string.time5am_12));
            ((TextView) rootView.findViewById(R.id.time6amTextView)).setText(getString(R.string.time6am_12));
            ((TextView) rootView.findViewById(R.id.time7amTextView)).setText(getString(R.string.time7am_12));
            ((TextView) rootView.findViewById(R.id.time8amTextView)).setText(getString(R.string.time8am_12));
            ((TextView) rootView.findViewById(R.id.time9amTextView)).setText(getString(R.string.time9am_12));
            ((TextView) rootView.findViewById(R.id.time10amTextView)).setText(getString(R.string.time10am_12));
            ((TextView) rootView.findViewById(R.id.time11amTextView)).setText(getString(R.string.time11am_12));
            ((TextView) rootView.findViewById(R.id.time12amTextView)).setText(getString(R.string.time12am_12));

            ((TextView) rootView.findViewById(R.id.time1pmTextView)).setText(getString(R.string.time1pm_12));
            ((TextView) rootView.findViewById(R.id.time2pmTextView)).setText(getString(R.string.time2pm_12));
            ((TextView) rootView.findViewById(R.id.time3pmTextView)).setText(getString(R.string.time3pm_12));
            ((TextView) rootView.findViewById(R.id.time4pmTextView)).setText(getString(R.string.time4pm_12));
            ((TextView) rootView.findViewById(R.id.time5pmTextView)).setText(getString(R.string.time5pm_12));
            ((TextView) rootView.findViewById(R.id.time6pmTextView)).setText(getString(R.string.time6pm_12));
            ((TextView) rootView.findViewById(R.id.time7pmTextView)).setText(getString(R.string.time7pm_12));
            ((TextView) rootView.findViewById(R.id.time8pmTextView)).setText(getString(R.string.time8pm_12));
            ((TextView) rootView.findViewById(R.id.time9pmTextView)).setText(getString(R.string.time9pm_12));
            ((TextView) rootView.findViewById(R.id.time10pmTextView)).setText(getString(R.string.time10pm_12));
            ((TextView) rootView.findViewById(R.id.time11pmTextView)).setText(getString(R.string.time11pm_12));
        }
        overflowView = rootView.findViewById(R.id.overflow);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any load still running so its callbacks do not reach views after the fragment is
        // gone.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen, including from the editors and after the detach/attach in
        // the clear actions, reloads both block sets from storage.
        loadSchedules();
        ((BaseActivity) getContext()).setActionBarTitle(modeLabel);
    }

}
