/*
 * Shows a hub of six buttons, and each one replaces the screen in container_settings with one
 * editing fragment. It also offers an eight-step spotlight tour of those buttons. onCreate reads
 * the goto argument and turns on the options menu. onCreateView inflates the layout and wires the
 * buttons; when the argument is 5, it also replaces the hub with the period list at once. The same
 * tour is built in two places: onResume starts it at most once per instance when a stored flag is
 * false, and the Help menu item rebuilds and replays it after resetting its shown-state. Both
 * builders read the button fields that onCreateView sets, so neither may run before it.
 */
package app.settings.period;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.additional.ActionSettingsFragment;
import info.cyvatix.cyvatix.settings.additional.EventSettingsFragment;
import info.cyvatix.cyvatix.settings.additional.SettingsFactorFragment;
import info.cyvatix.cyvatix.settings.additional.PersonSettingsFragment;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.settings.additional.SettingsLocationFragment;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import java.lang.reflect.Field;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import app.util.AppUtils;

public class AdditionalSettingsFragment extends Fragment {

    /**
     * The six hub buttons stay null until onCreateView assigns them. Both tour builders read them
     * again later and spotlight the child with id btn_showcase_anker inside each one.
     */
    private Button_IconText editActionsButton;
    private Button_IconText editEventsButton;
    private Button_IconText editFactorsButton;
    private Button_IconText editPeriodsButton;
    private Button_IconText editPersonsButton;
    private Button_IconText editPlacesButton;
    /**
     * Target of the first and last tour steps, which carry titles and longer text instead of
     * pointing at a single button.
     */
    private View offscreenView;
    /**
     * Tour started from onResume. It stays null until the first qualifying resume and is then
     * kept, so later resumes of the same instance neither rebuild nor restart it. The Help tour
     * builds its own local sequence instead.
     */
    private MaterialShowcaseSequence showcaseSequence;
    /**
     * -1 means no target and is kept when the fragment has no arguments. The value 5 sends the hub
     * straight to the period list and keeps the automatic tour from starting.
     */
    private int gotoTab = -1;

    /**
     * putInt takes an int, so a null gotoTab throws NullPointerException during unboxing. Any
     * other value, including -1, is read back in onCreate.
     */
    public static AdditionalSettingsFragment newInstance(Integer gotoTab) {
        AdditionalSettingsFragment fragment = new AdditionalSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("arg_goto", gotoTab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Help-menu tour: builds a fresh eight-step sequence on every call and starts it, so each Help
     * tap replays it. Steps appear in the order they are added: overview, places, actions,
     * persons, factors, events, periods, multi-edit; moving a block moves its step. It needs the
     * button fields from onCreateView and an attached activity for getActivity and getContext.
     */
    private void showTutorial () {

        String SHOWCASE_ID ="SettingsAdditionalNexus";
        // Clears the library's stored shown-state for this ID before a sequence with the same ID
        // is built. Without it, a sequence whose ID was already shown would not play again.
        new PrefsManager(getContext(), SHOWCASE_ID).resetShowcase();

        ShowcaseConfig config = new ShowcaseConfig();
        // Every step and the sequence share this config, so each step waits 250 ms before it
        // appears.
        config.setDelay(250L);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),SHOWCASE_ID);

        sequence = new MaterialShowcaseSequence(getActivity(), SHOWCASE_ID);
        sequence.setConfig(config);

        // Turns the overview string into bulleted text for the first step's body.
        SpannableString bulletedText= AppUtils.bulletedText(getString(R.string.settings_additional_overview));

        // First step: targets offscreenView and has a title. Like every step here, it closes on
        // any touch or on a touch of its target.
        MaterialShowcaseView  showcaseViewa= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(offscreenView)
                .setTitleText(getString(R.string.edit_additional))
                .setDismissText(getString(R.string.next_))
                .setContentText(bulletedText)
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();

        showcaseViewa.setConfig(config);

        // Forces the first step's title fully opaque by reading the library's declared field "v"
        // as a TextView. If that field is missing or cannot be read, the error is only logged, and
        // the step is still added with its default title look.
        try {
            // Zugriff auf das Textfeld mittels Reflection
            Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView titleTextView = (TextView) titleTextViewField.get(showcaseViewa);

            titleTextView.setAlpha(1.0f); // Setze die Transparenz auf 1.0 für 100% Deckkraft
        } catch (NoSuchFieldException e) {
            Log.e("SettingsAdditionalNexus","No such field");
        } catch (IllegalAccessException e) {
            Log.e("SettingsAdditionalNexus","IllegalAccessException");
        }

        // Items play in the order they are added, so this call fixes the overview as step one.
        sequence.addSequenceItem(showcaseViewa);


        // Button steps spotlight the button's btn_showcase_anker child, cast to LinearLayout,
        // rather than the whole button. The cast requires that child to be a LinearLayout in the
        // button's layout.
        LinearLayout btnPlacesAnker  = (LinearLayout) editPlacesButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView  showcaseViewb= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnPlacesAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.places_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewb.setConfig(config);
        sequence.addSequenceItem(showcaseViewb);


        LinearLayout btnActionsAnker  = (LinearLayout) editActionsButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView  showcaseViewc= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnActionsAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.actions_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewc.setConfig(config);
        sequence.addSequenceItem(showcaseViewc);


        LinearLayout btnPersonsAnker  = (LinearLayout) editPersonsButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView  showcaseViewd= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnPersonsAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.persons_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewd.setConfig(config);
        sequence.addSequenceItem(showcaseViewd);


        LinearLayout btnFactorssAnker  = (LinearLayout) editFactorsButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView  showcaseViewe= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnFactorssAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.factors_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewe.setConfig(config);
        sequence.addSequenceItem(showcaseViewe);


        LinearLayout btnEventsAnker  = (LinearLayout) editEventsButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView  showcaseViewf= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnEventsAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.events_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewf.setConfig(config);
        sequence.addSequenceItem(showcaseViewf);

        LinearLayout btnPeriodsAnker = (LinearLayout) editPeriodsButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView showcaseViewg = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btnPeriodsAnker)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.periods_overview))
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcaseViewg.setConfig(config);
        sequence.addSequenceItem(showcaseViewg);

        // buildStyledSpans styles the multi-edit string for the closing step, while the overview
        // step used bulletedText.
        SpannableString spannableText = AppUtils.buildStyledSpans(getString(R.string.settings_additional_multi_edit));

        // Closing step: it returns to offscreenView with its own title and uses the done label in
        // place of next, so the last dismissal ends the tour.
        MaterialShowcaseView  showcaseViewh= new MaterialShowcaseView.Builder(getActivity())
                .setTarget(offscreenView)
                .setTitleText(getString(R.string.edit_multi))
                .setDismissText(getString(R.string.done))
                .setContentText(spannableText)
                .setDismissOnTouch(Boolean.TRUE)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                .build();
        showcaseViewh.setConfig(config);

        // Same opacity adjustment as for the first step, applied to the closing step, the only
        // other step with a title.
        try {
            // Zugriff auf das Textfeld mittels Reflection
            Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView titleTextView = (TextView) titleTextViewField.get(showcaseViewh);

            titleTextView.setAlpha(1.0f); // Setze die Transparenz auf 1.0 für 100% Deckkraft
        } catch (NoSuchFieldException e) {
            Log.e("SettingsAdditionalNexus","No such field");
        } catch (IllegalAccessException e) {
            Log.e("SettingsAdditionalNexus","IllegalAccessException");
        }

        sequence.addSequenceItem(showcaseViewh);

        // Shows the steps one after another; each appears after the previous one is dismissed.
        sequence.start();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, gotoTab keeps -1. With arguments that lack the key, getInt yields 0.
        if (getArguments() != null) {
            gotoTab = getArguments().getInt("arg_goto");
        }
        // Without this call, the fragment's options-menu callbacks below are not invoked and the
        // Help handling never runs.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this screen's menu resource to the menu the host has already built.
        inflater.inflate(R.menu.menu_settings_additional_nexus, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With gotoTab 5, the hub schedules its own replacement by the period list. The
        // transaction is not added to the back stack, so Back does not lead here, and the list
        // gets the same tag the periods button uses. The hub view below is still inflated and
        // returned, because commit only schedules the change.
        if (gotoTab == 5) {
            final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.anim.left_in,  // enter
                    R.anim.left_out,  // exit
                    R.anim.right_in,   // popEnter
                    R.anim.right_out  // popExit
            );
            ft.replace(R.id.container_settings, new SettingsPeriodFragment(),"TAG_SettingsPeriodListFragment");
            ft.commit();
        }


        // Inflate the layout for this fragment
        View view=  inflater.inflate(R.layout.fragment_settings_additional_nexus, container, false);
        offscreenView = view.findViewById(R.id.view_offscreen);
        // Each findViewById result is cast to Button_IconText, so the layout must declare these
        // ids with that view type.
        editPlacesButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_editplaces);
        // Every button handler follows one pattern: replace the hub in container_settings with a
        // new editor fragment under a fixed tag, using slide animations. A new fragment instance
        // is created on every tap.
        editPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                // The tag string, not the class name, is what findFragmentByTag would match for
                // this editor.
                ft.replace(R.id.container_settings, new SettingsLocationFragment(),"TAG_SettingsLocationFragment");
                // Records the replacement without a name, so Back pops it and restores the hub
                // using the popEnter and popExit animations.
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        editActionsButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_editactions);
        editActionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                ft.replace(R.id.container_settings, new ActionSettingsFragment(),"TAG_SettingsActionFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });



        editPersonsButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_editpersons);
        editPersonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                ft.replace(R.id.container_settings, new PersonSettingsFragment(),"TAG_SettingsPersonFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        editEventsButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_editevents);
        editEventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                ft.replace(R.id.container_settings, new EventSettingsFragment(),"TAG_SettingsEventFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        editFactorsButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_editfactors);
        editFactorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                ft.replace(R.id.container_settings, new SettingsFactorFragment(),"TAG_SettingsFactorFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        editPeriodsButton = (Button_IconText) view.findViewById(R.id.btn_settings_nexus_edit_periods);
        editPeriodsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.left_in,  // enter
                        R.anim.left_out,  // exit
                        R.anim.right_in,   // popEnter
                        R.anim.right_out  // popExit
                );
                // Same tag as the gotoTab redirect above, so both paths to the period list leave
                // it under one lookup name.
                ft.replace(R.id.container_settings, new SettingsPeriodFragment(),"TAG_SettingsPeriodListFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Help rebuilds and replays the tour through showTutorial. Returning false reports the
            // item as not consumed, so other handlers can still receive it; every other item goes
            // to the default handling below.
            case R.id.help: {
                showTutorial();
                return false;
            }

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.edit_additional));

        SharedPreferences prefs = ((BaseActivity) getActivity()).getSecurePrefs();
        // The tour starts by itself only when CONST_CHECK_ONGOING is stored as false and the hub
        // is not jumping to tab 5. A missing key counts as true and skips it.
        if (gotoTab != 5 && !prefs.getBoolean("CONST_CHECK_ONGOING", true)) {
            // Builds and starts only once per fragment instance. This sequence uses the ID
            // settings_additional_nexus, which differs from the Help tour's ID, and is not reset.
            // The library's stored state for this ID therefore decides whether it still plays.
            if (showcaseSequence == null){
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(250L);
                showcaseSequence = new MaterialShowcaseSequence(getActivity(), "settings_additional_nexus");
                showcaseSequence.setConfig(config);

                SpannableString bulletedText= AppUtils.bulletedText(getString(R.string.settings_additional_overview));

                // These steps match showTutorial one for one in target, text and order. A change
                // to either tour has to be repeated in the other to keep them the same.
                MaterialShowcaseView showcaseViewa = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(offscreenView)
                        .setTitleText(getString(R.string.edit_additional))
                        .setDismissText(getString(R.string.next_))
                        .setContentText(bulletedText)
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();

                showcaseViewa.setConfig(config);

                // Same reflective opacity adjustment as in showTutorial; a failure is only logged
                // and the step is still added.
                try {
                    // Zugriff auf das Textfeld mittels Reflection
                    Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
                    titleTextViewField.setAccessible(true);
                    TextView titleTextView = (TextView) titleTextViewField.get(showcaseViewa);

                    titleTextView.setAlpha(1.0f); // Setze die Transparenz auf 1.0 für 100% Deckkraft
                } catch (NoSuchFieldException e) {
                    Log.e("SettingsAdditionalNexus","No such field");
                } catch (IllegalAccessException e) {
                    Log.e("SettingsAdditionalNexus","IllegalAccessException");
                }

                showcaseSequence.addSequenceItem(showcaseViewa);

                // Button anchors are read after onCreateView has run, since onResume follows it,
                // so the button fields are already set here.
                LinearLayout btnPlacesAnker = (LinearLayout) editPlacesButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewb = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnPlacesAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.places_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewb.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewb);

                LinearLayout btnActionsAnker = (LinearLayout) editActionsButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewc = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnActionsAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.actions_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewc.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewc);

                LinearLayout btnPersonsAnker = (LinearLayout) editPersonsButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewd = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnPersonsAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.persons_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewd.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewd);

                LinearLayout btnFactorssAnker = (LinearLayout) editFactorsButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewe = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnFactorssAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.factors_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewe.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewe);

                LinearLayout btnEventsAnker = (LinearLayout) editEventsButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewf = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnEventsAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.events_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewf.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewf);

                LinearLayout btnPeriodsAnker = (LinearLayout) editPeriodsButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView showcaseViewg = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(btnPeriodsAnker)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.periods_overview))
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                showcaseViewg.setConfig(config);
                showcaseSequence.addSequenceItem(showcaseViewg);

                SpannableString spannableText = AppUtils.buildStyledSpans(getString(R.string.settings_additional_multi_edit));

                MaterialShowcaseView  showcaseViewh= new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(offscreenView)
                        .setTitleText(getString(R.string.edit_multi))
                        .setDismissText(getString(R.string.done))
                        .setContentText(spannableText)
                        .setDismissOnTouch(Boolean.TRUE)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white ))
                        .build();
                showcaseViewh.setConfig(config);

                try {
                    // Zugriff auf das Textfeld mittels Reflection
                    Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
                    titleTextViewField.setAccessible(true);
                    TextView titleTextView = (TextView) titleTextViewField.get(showcaseViewh);

                    titleTextView.setAlpha(1.0f); // Setze die Transparenz auf 1.0 für 100% Deckkraft
                } catch (NoSuchFieldException e) {
                    Log.e("SettingsAdditionalNexus","No such field");
                } catch (IllegalAccessException e) {
                    Log.e("SettingsAdditionalNexus","IllegalAccessException");
                }

                showcaseSequence.addSequenceItem(showcaseViewh);
                // Starting inside the null check means only the resume that built the sequence
                // starts it.
                showcaseSequence.start();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }
}
