package info.cyvatix.cyvatix.start;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import info.cyvatix.cyvatix.R;

import app.dialog.WelcomeFragment;

/**
 * An activity hosting the {@link WelcomeFragment}.
 */

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Display the fragment as the main content.
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        // Added only on first creation; after recreation the fragment is restored from saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_welcome, welcomeFragment)
                    .commit();
        }
    }
}
