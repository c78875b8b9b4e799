/*
 * Hosts the sampling settings screens. onCreate puts SettingsSamplingFragment into
 * container_settings, and that overview swaps in the scales, schedule or additional fragment under
 * a fixed tag. The activity finds those child fragments by the same tags. It uses them to route
 * back presses, the toolbar home button and the three not-saved dialogs' decisions to whichever
 * fragment is showing. It also marks its own entry in the navigation drawer and drops focus from
 * an EditText when the user touches elsewhere.
 */
package info.cyvatix.cyvatix.settings.sampling;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import app.settings.sampling.SettingsSamplingAdditionalFragment;
import app.settings.sampling.SettingsSamplingScalesFragment;
import app.settings.sampling.SamplingTimeSettingsFragment;

public class SettingsSamplingActivity extends BaseActivity
	implements SettingsSamplingFragment.OnFragmentInteractionListener,
	ScalesNotSavedDialog.ScalesDecisionListener, TimesNotSavedDialog.TimesDecisionListener,
	AdditionalNotSavedDialog.AdditionalDecisionListener {
	/**
	 * Forwards the scales dialog's choice to the fragment found by its tag; when no fragment
	 * carries that tag, the choice is dropped. The tag string must match the one
	 * SettingsSamplingFragment uses when it adds the fragment.
	 */
	@Override public void onScalesDecision(int decision) {
		SettingsSamplingScalesFragment fragment = (SettingsSamplingScalesFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsScalesScalesFragment");
		if (fragment != null) fragment.onConfirmDialogResult(decision);
	}

	/**
	 * Same routing as onScalesDecision, for the additional-settings fragment and its
	 * onNotSavedResult.
	 */
	@Override public void onAdditionalDecision(int decision) {
		SettingsSamplingAdditionalFragment fragment = (SettingsSamplingAdditionalFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsSamplingAdditionalFragment");
		if (fragment != null) fragment.onNotSavedResult(decision);
	}

	/**
	 * On every ACTION_DOWN, a focused EditText loses focus when the raw touch point lies outside
	 * its visible rectangle; a touch inside keeps focus. Any exception from this check is printed
	 * and ignored, so normal dispatch still runs.
	 */
	@Override public boolean dispatchTouchEvent(final MotionEvent event) {
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final View v = getCurrentFocus();
				if (v instanceof EditText) {
					Rect rect = new Rect();
					v.getGlobalVisibleRect(rect);
					if (!rect.contains((int) event.getRawX(), (int) event.getRawY()))
						v.clearFocus();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the framework dispatch throws, the exception is printed and false is returned,
		// reporting the event as not handled instead of crashing.
		try {
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same routing as onScalesDecision, for the schedule fragment and its onUnsavedDialogChoice.
	 */
	@Override public void onTimesDecision(int decision) {
		SamplingTimeSettingsFragment fragment = (SamplingTimeSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsTimeFragment");
		if (fragment != null) fragment.onUnsavedDialogChoice(decision);
	}

	/**
	 * Checks the additional, scales and schedule fragments in that order and hands the back press
	 * to the first visible one, which decides whether to leave. Only when none is visible does the
	 * default back handling run.
	 */
	@Override public void onBackPressed() {
		SettingsSamplingScalesFragment scalesFragment = (SettingsSamplingScalesFragment) getSupportFragmentManager().
			findFragmentByTag("TAG_SettingsScalesScalesFragment");
		SettingsSamplingAdditionalFragment samplingAdditionalFragment = (SettingsSamplingAdditionalFragment) getSupportFragmentManager().
			findFragmentByTag("TAG_SettingsSamplingAdditionalFragment");
		SamplingTimeSettingsFragment timeSettingsFragment = (SamplingTimeSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsTimeFragment");
		if (samplingAdditionalFragment != null && samplingAdditionalFragment.isVisible())
			samplingAdditionalFragment.handleBackPressed();
		else if (scalesFragment != null && scalesFragment.isVisible())
			scalesFragment.handleBackPressed();
		else if (timeSettingsFragment != null && timeSettingsFragment.isVisible()) {
			timeSettingsFragment.handleBackPressed();
		} else
			super.onBackPressed();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_settings_sampling, contentFrameLayout);
		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
		int position1 = -1;
		int position2 = -1;
		// search for drawer item and mark it selected
		Menu menu = navigationView.getMenu();
		// Scans top-level drawer items and their submenus for the title equal to
		// R.string.configure_sampling; the last match wins. Example: a match at submenu item 1 of
		// top item 2 gives position1 = 2 and position2 = 1, so the submenu item is checked. A
		// top-level match leaves position2 at -1 and checks the top item.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getSubMenu() != null) {
				for (int n = 0; n < menu.getItem(i).getSubMenu().size(); n++) {
					if (TextUtils.equals(menu.getItem(i).getSubMenu().getItem(n).getTitle(), getString(R.string.configure_sampling))) {
						position1 = i;
						position2 = n;
					}
				}
			}
			if (TextUtils.equals(menu.getItem(i).getTitle(), getString(R.string.configure_sampling))) {
				position1 = i;
			}
		}
		if (position2 == -1)
			navigationView.getMenu().getItem(position1).setChecked(true);
		else
			navigationView.getMenu().getItem(position1).getSubMenu().getItem(position2).setChecked(true);
		// The overview is added without a tag and without a back stack entry, so backing out of it
		// falls through to the default activity back handling.
		if (savedInstanceState == null) {
			SettingsSamplingFragment settingsSamplingFragment = new SettingsSamplingFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container_settings, settingsSamplingFragment);
			fragmentTransaction.commit();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home button gives the visible child fragment the same chance to intercept as a back
		// press. Otherwise it pops one child fragment back to the overview, or runs default back
		// handling when the back stack is empty. Returning true marks the click consumed.
		if (id == android.R.id.home) {
			SamplingTimeSettingsFragment fragment = (SamplingTimeSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsTimeFragment");
			SettingsSamplingScalesFragment scalesFragment = (SettingsSamplingScalesFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsScalesScalesFragment");
			SettingsSamplingAdditionalFragment additionalFragment = (SettingsSamplingAdditionalFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsSamplingAdditionalFragment");
			if (additionalFragment != null && additionalFragment.isVisible()) {
				additionalFragment.handleBackPressed();
			} else if (scalesFragment != null && scalesFragment.isVisible()) {
				scalesFragment.handleBackPressed();
			} else if (fragment != null && fragment.isVisible()) {
				fragment.handleBackPressed();
			} else {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0)
					super.onBackPressed();
				else
					getSupportFragmentManager().popBackStack();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
