/*
 * Shows the sampling settings overview with three buttons. Each button replaces container_settings
 * with the scales, schedule or additional-settings fragment, pushes a back stack entry and uses
 * the tag SettingsSamplingActivity later searches for. The fragment also builds a four-step
 * MaterialShowcaseSequence tour. The tour runs once per fragment instance from onResume when the
 * secure preference CONST_CHECK_ONGOING is stored as false, and on demand from the help menu item.
 * Both tours target views found in onCreateView, so they can only be built after the view exists.
 */
package info.cyvatix.cyvatix.settings.sampling;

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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import java.lang.reflect.Field;

import app.settings.sampling.SettingsSamplingAdditionalFragment;
import app.settings.sampling.SettingsSamplingScalesFragment;
import app.settings.sampling.SamplingTimeSettingsFragment;

import app.util.AppUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Overview of the sampling settings, leading to schedule, scales and additional settings.
 */
public class SettingsSamplingFragment extends Fragment {
	/**
	 * Key passed to PrefsManager at the start of the help tour, and tag for its log messages.
	 */
	private final String showcaseId = "SettingsSamplingNexus";
	/**
	 * Sequence id of the on-demand help tour; it holds the same string as showcaseId, while the
	 * first-start tour uses settings_sampling_nexus.
	 */
	private final String showcaseIdCopy = "SettingsSamplingNexus";
	/**
	 * Set only by onResume; once non-null, it stops later resumes of this fragment instance from
	 * building the first-start tour again.
	 */
	private MaterialShowcaseSequence showcaseSequence;
	/**
	 * Filled from the param1 and param2 arguments in onCreate; both stay null when no arguments
	 * were supplied.
	 */
	private String mParam1;
	private String mParam2;

	/**
	 * Main constructor
	 */
	public SettingsSamplingFragment() {
	}

	/**
	 * Assigned in onCreateView. offscreenView anchors the first tour step, and each button's
	 * btn_showcase_anker layout anchors one later step, so both tour builders require onCreateView
	 * to have run.
	 */
	private View offscreenView;
	private Button_IconText additionalButton, scheduleButton, scalesButton;

	/**
	 * Builds a fresh four-step tour on every call, whatever the first-start flag says. The steps
	 * are an introduction on offscreenView with the bulleted overview text, then the schedule,
	 * scales and additional buttons in that order. The last step uses R.string.done in place of
	 * R.string.next_. The same ShowcaseConfig is set on the sequence and on every step.
	 */
	private void showHelpShowcase() {
		new PrefsManager(getContext(), showcaseId).resetShowcase();
		// Delay between the showcase views.
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(250L);
		MaterialShowcaseSequence helpSequence = new MaterialShowcaseSequence(getActivity(), showcaseIdCopy);
		helpSequence.setConfig(config);
		SpannableString mySpannableString = AppUtils.bulletedText(getString(R.string.settings_sampling_overview));
		// Prepare the first showcase view
		MaterialShowcaseView.Builder wizardBuilder = new MaterialShowcaseView.Builder(getActivity());
		wizardBuilder
			.setTarget(offscreenView)
			.setTitleText(getString(R.string.configure_sampling))
			.setDismissText(getString(R.string.next_))
			.setContentText(mySpannableString)
			.setDismissOnTouch(Boolean.TRUE)
			.setDismissOnTargetTouch(true)
			.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
		MaterialShowcaseView wizard1 = wizardBuilder.build();
		wizard1.setConfig(config);
		// Make the library's private text view fully opaque
		try {
			// Reflection on the field named v of MaterialShowcaseView. If the field is absent or
			// inaccessible, the error is only logged and the step is still added unchanged.
			Field fld = MaterialShowcaseView.class.getDeclaredField("v");
			fld.setAccessible(true);
			TextView stv = (TextView) fld.get(wizard1);
			stv.setAlpha(1f);
		} catch (NoSuchFieldException e) {
			Log.e(showcaseId, "No such field");

		} catch (IllegalAccessException e) {
			Log.e(showcaseId, "IllegalAccessException");
		}
		// add this showcase view to the sequence
		helpSequence.addSequenceItem(wizard1);
		// Add the second MaterialShowcaseView with a new builder
		LinearLayout buttonLayout = scheduleButton.findViewById(R.id.btn_showcase_anker);
		wizardBuilder = new MaterialShowcaseView.Builder(getActivity());
		wizardBuilder
			.setTarget(buttonLayout)
			.setDismissText(getString(R.string.next_))
			.setContentText(getString(R.string.schedule_explained))
			.setDismissOnTouch(Boolean.TRUE)
			.setDismissOnTargetTouch(true)
			.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
		MaterialShowcaseView wizard2 = wizardBuilder.build();
		wizard2.setConfig(config);
		helpSequence.addSequenceItem(wizard2);
		// Add the third MaterialShowcaseView
		buttonLayout = scalesButton.findViewById(R.id.btn_showcase_anker);
		// wizard1 is reused for the third and fourth steps; the earlier view is already in the
		// sequence, so reassigning the variable does not remove it.
		wizard1 = (new MaterialShowcaseView.Builder(getActivity()))
			.setTarget(buttonLayout)
			.setDismissText(getString(R.string.next_))
			.setContentText(getString(R.string.scales_explained))
			.setDismissOnTouch(Boolean.TRUE)
			.setDismissOnTargetTouch(true)
			.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
			.build();
		wizard1.setConfig(config);
		helpSequence.addSequenceItem(wizard1);
		// Add the fourth MaterialShowcaseView
		buttonLayout = additionalButton.findViewById(R.id.btn_showcase_anker);
		wizard1 = (new MaterialShowcaseView.Builder(getActivity()))
			.setTarget(buttonLayout)
			.setDismissText(getString(R.string.done))
			.setContentText(getString(R.string.additional_explained))
			.setDismissOnTouch(Boolean.TRUE)
			.setDismissOnTargetTouch(true)
			.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
			.build();
		wizard1.setConfig(config);
		helpSequence.addSequenceItem(wizard1);
		// Display the whole showcase sequence
		helpSequence.start();
	}

	/**
	 * Listener implemented by the parent activity.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * The host must implement OnFragmentInteractionListener or attaching fails with a
	 * RuntimeException; SettingsSamplingActivity does. mListener is cleared again in onDetach.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString("param1");
			mParam2 = getArguments().getString("param2");
		}
		// Without this, onCreateOptionsMenu and onOptionsItemSelected here would not be called, so
		// a click on R.id.help would never reach showHelpShowcase.
		setHasOptionsMenu(true);
	}
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_settings_sampling_nexus, menu);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_sampling_nexus, container, false);
		offscreenView = rootView.findViewById(R.id.view_offscreen);
		scalesButton = rootView.findViewById(R.id.btn_settings_sampling_nexus_select_scales);
		scalesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button follows the same pattern. It sets custom enter, exit, pop-enter and
				// pop-exit animations and adds a new child fragment under the tag
				// SettingsSamplingActivity looks up in onBackPressed and the decision callbacks.
				// addToBackStack means popping the stack brings this overview back.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
				fragmentTransaction.replace(R.id.container_settings, new SettingsSamplingScalesFragment(), "TAG_SettingsScalesScalesFragment");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		scheduleButton = rootView.findViewById(R.id.btn_settings_sampling_nexus_set_schedule);
		scheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
				fragmentTransaction.replace(R.id.container_settings, new SamplingTimeSettingsFragment(), "TAG_SettingsTimeFragment");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		additionalButton = rootView.findViewById(R.id.btn_settings_sampling_nexus_select_additional);
		additionalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
				fragmentTransaction.replace(R.id.container_settings, new SettingsSamplingAdditionalFragment(), "TAG_SettingsSamplingAdditionalFragment");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		return rootView;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	/**
	 * The help item always rebuilds and starts the tour through showHelpShowcase; other items go
	 * to the default handling.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.help) {
			showHelpShowcase();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.configure_sampling));
		// Decides whether the first-start tour runs. firstStart is true only when the secure
		// preferences exist and hold CONST_CHECK_ONGOING = false. A missing key reads as true,
		// giving firstStart = false, and null preferences also leave it false.
		SharedPreferences prefs = ((BaseActivity) getActivity()).getSecurePrefs();
		Boolean firstStart = false;
		if (prefs != null) firstStart = !prefs.getBoolean("CONST_CHECK_ONGOING", true);

		if (firstStart && showcaseSequence == null) {
			// Delay between the showcase views.
			ShowcaseConfig config = new ShowcaseConfig();
			config.setDelay(250L);
			// The first-start tour has the same four steps as showHelpShowcase but is kept in
			// showcaseSequence under the id settings_sampling_nexus.
			showcaseSequence = new MaterialShowcaseSequence(getActivity(), "settings_sampling_nexus");
			showcaseSequence.setConfig(config);
			SpannableString mySpannableString = AppUtils.bulletedText(getString(R.string.settings_sampling_overview));
			// Prepare the first showcase view
			MaterialShowcaseView.Builder wizardBuilder = new MaterialShowcaseView.Builder(getActivity());
			wizardBuilder
				.setTarget(offscreenView)
				.setTitleText(getString(R.string.configure_sampling))
				.setDismissText(getString(R.string.next_))
				.setContentText(mySpannableString)
				.setDismissOnTouch(Boolean.TRUE)
				.setDismissOnTargetTouch(true)
				.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
			MaterialShowcaseView wizard1 = wizardBuilder.build();
			wizard1.setConfig(config);
			// Make the library's private text view fully opaque
			try {
				Field fld = MaterialShowcaseView.class.getDeclaredField("v");
				fld.setAccessible(true);
				TextView stv = (TextView) fld.get(wizard1);
				stv.setAlpha(1f);
			} catch (NoSuchFieldException e) {
				Log.e(showcaseId, "No such field");

			} catch (IllegalAccessException e) {
				Log.e(showcaseId, "IllegalAccessException");
			}
			// add this showcase view to the sequence
			showcaseSequence.addSequenceItem(wizard1);
			// Add the second MaterialShowcaseView with a new builder
			LinearLayout buttonLayout = scheduleButton.findViewById(R.id.btn_showcase_anker);
			wizardBuilder = new MaterialShowcaseView.Builder(getActivity());
			wizardBuilder
				.setTarget(buttonLayout)
				.setDismissText(getString(R.string.next_))
				.setContentText(getString(R.string.schedule_explained))
				.setDismissOnTouch(Boolean.TRUE)
				.setDismissOnTargetTouch(true)
				.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white));
			MaterialShowcaseView wizard2 = wizardBuilder.build();
			wizard2.setConfig(config);
			showcaseSequence.addSequenceItem(wizard2);
			// Add the third MaterialShowcaseView
			buttonLayout = scalesButton.findViewById(R.id.btn_showcase_anker);
			wizard1 = (new MaterialShowcaseView.Builder(getActivity()))
				.setTarget(buttonLayout)
				.setDismissText(getString(R.string.next_))
				.setContentText(getString(R.string.scales_explained))
				.setDismissOnTouch(Boolean.TRUE)
				.setDismissOnTargetTouch(true)
				.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
				.build();
			wizard1.setConfig(config);
			showcaseSequence.addSequenceItem(wizard1);
			// Add the fourth MaterialShowcaseView
			buttonLayout = additionalButton.findViewById(R.id.btn_showcase_anker);
			wizard1 = (new MaterialShowcaseView.Builder(getActivity()))
				.setTarget(buttonLayout)
				.setDismissText(getString(R.string.done))
				.setContentText(getString(R.string.additional_explained))
				.setDismissOnTouch(Boolean.TRUE)
				.setDismissOnTargetTouch(true)
				.setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
				.build();
			wizard1.setConfig(config);
			showcaseSequence.addSequenceItem(wizard1);
			// Display the whole showcase sequence
			showcaseSequence.start();
		}
	}
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Declares no methods; onAttach uses it only to check that the host activity is a suitable
	 * one.
	 */
	public interface OnFragmentInteractionListener {
	}
}
