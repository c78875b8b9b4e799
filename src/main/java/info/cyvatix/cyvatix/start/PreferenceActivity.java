/*
 * Shows the settings screen inside BaseActivity's frame: it inflates activity_preference, places a
 * SettingsFragment under a fixed tag and marks the settings entry in the navigation menu.
 * Permission results are passed on to that fragment, which it finds again by the same tag.
 */
package info.cyvatix.cyvatix.start;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import app.dialog.SettingsFragment;

/**
 * A {@link BaseActivity} hosting the {@link SettingsFragment}.
 */

public class PreferenceActivity extends BaseActivity {

    private FrameLayout contentFrame;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationView nav = (NavigationView) findViewById(R.id.navigation_view);
        Menu m = nav.getMenu();
        int selectedItem = -1;
        for (int i = 0; i < m.size(); i++) {
            // Requires a navigation item whose title equals R.string.general_settings; otherwise
            // the index stays -1.
            if (m.getItem(i).getTitle().toString().equals(getString(R.string.general_settings)))
                selectedItem = i;
        }

        nav.getMenu().getItem(selectedItem).setChecked(true);

        getSupportActionBar().setTitle(getString(R.string.action_settings));

        // Add activity layout to content frame
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        // Must run before the transaction, because container_preferences is part of this inflated
        // layout.
        getLayoutInflater().inflate(R.layout.activity_preference, contentFrame);

        // Display the fragment as the main content.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs on every creation, so after a recreation a new SettingsFragment replaces the
        // restored one.
        fragmentManager.beginTransaction()
                .replace(R.id.container_preferences, new SettingsFragment(), "TAG_PrefFragment")
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses the same tag as the replace call in onCreate. If no fragment is attached, only the
        // default handling runs.
        SettingsFragment settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("TAG_PrefFragment");
        if (settingsFragment != null)
            settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
