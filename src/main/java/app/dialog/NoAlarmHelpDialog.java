/*
 * Builds a help dialog that lists possible reasons why alarms do not arrive, each one its own
 * section of a single layout. onCreateDialog checks the sampling switch, timeouts, muted
 * notification channels, intensity and battery optimization in turn. It fills the text of each
 * section that applies, hides each one that does not, and sets a shared problem flag for the
 * sections it shows. The battery check comes last because it reads that flag: the "no problem"
 * section appears only when the app is exempt from battery optimization and no earlier section was
 * shown.
 */
package app.dialog;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.util.List;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.R;

public class NoAlarmHelpDialog extends DialogFragment {

    /**
     * Private app preference file; this class reads only the sampling switch from it.
     */
    private SharedPreferences preferences;

    /**
     * Two flags from the database helper that decide whether the timeouts and intensity sections
     * may appear. The outer class reads the private fields directly, which Java allows for a
     * nested class.
     */
    public static class AlarmState {
        private boolean intensityOn;
        private boolean timeoutsOn;

        public AlarmState(boolean intensityOn, boolean timeoutsOn) {
            this.intensityOn = intensityOn;
            this.timeoutsOn = timeoutsOn;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Get parameters for dialog
        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        // A new helper is opened on each dialog creation; the returned flags feed the timeouts and
        // intensity sections below.
        AlarmState state = helper.checkSurveyState();

        preferences = getContext().getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_no_alarm_help, null);

        boolean problem = false;

        // Sampling switched off.
        if (preferences.getBoolean(getString(R.string.preference_sampling_on), false)) {
            LinearLayout off = view.findViewById(R.id.ll_dialog_no_alarm_off);
            off.setVisibility(View.GONE);
        } else {
            TextView offText = view.findViewById(R.id.tv_dialog_no_alarm_off);
            // API 24 and up use the Html.fromHtml overload that takes flags; older releases only
            // have the one-argument form. The same split repeats for each HTML text below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                offText.setText(
                        Html.fromHtml(getString(R.string.no_alarm_off_text),
                                Html.FROM_HTML_MODE_LEGACY),
                        TextView.BufferType.SPANNABLE
                );
            } else {
                offText.setText(
                        Html.fromHtml(getString(R.string.no_alarm_off_text)),
                        TextView.BufferType.SPANNABLE
                );
            }
            problem = true;
        }

        LinearLayout timeouts = view.findViewById(R.id.ll_dialog_no_alarm_timeouts);

        // Both conditions must hold to show this section: the state flag, and the timeout setting
        // in the default preferences, which counts as on when it was never stored. If either is
        // false, the section is hidden.
        if (state.timeoutsOn) {
            if (PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean(getString(R.string.pref_key_timeout), true)) {
                TextView timeoutsText = view.findViewById(R.id.tv_dialog_no_alarm_timeouts);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    timeoutsText.setText(
                            Html.fromHtml(getString(R.string.no_alarm_timeouts_text),
                                    Html.FROM_HTML_MODE_LEGACY),
                            TextView.BufferType.SPANNABLE
                    );
                } else {
                    timeoutsText.setText(
                            Html.fromHtml(getString(R.string.no_alarm_timeouts_text)),
                            TextView.BufferType.SPANNABLE
                    );
                }
                problem = true;
            } else {
                timeouts.setVisibility(View.GONE);
            }
        } else {
            timeouts.setVisibility(View.GONE);
        }

        // Only for API >= 26.
        boolean channelsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManagerCompat managerCompat =
                    NotificationManagerCompat.from(getContext());

            List<NotificationChannel> channels = managerCompat.getNotificationChannels();

            // One channel the user set to no importance is enough, and the loop stops at the first
            // one found. With no channels at all the flag stays true.
            for (NotificationChannel channel : channels) {

                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    channelsEnabled = false;
                    break;
                }

            }

            if (!channelsEnabled) {

                TextView textView = view.findViewById(R.id.tv_dialog_no_alarm_channel);
                textView.setText(getString(R.string.no_alarm_channel_text));

                Button button = view.findViewById(R.id.btn_dialog_no_alarm_channel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the system notification settings for this package so the user can
                        // turn the channel back on.
                        Intent channelIntent = new Intent(
                                Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE,
                                        getContext().getPackageName());

                        startActivity(channelIntent);

                    }
                });
                problem = true;

            }

        }

        if (channelsEnabled) {
            LinearLayout channelLayout = view.findViewById(R.id.ll_dialog_no_alarm_channel);
            channelLayout.setVisibility(View.GONE);
        }

        // Intensity elements.
        if (state.intensityOn) {

            TextView intText = view.findViewById(R.id.tv_dialog_no_alarm_intensity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intText.setText(
                        Html.fromHtml(getString(R.string.no_alarm_intensity_text),
                                Html.FROM_HTML_MODE_LEGACY),
                        TextView.BufferType.SPANNABLE
                );
            } else {
                intText.setText(
                        Html.fromHtml(getString(R.string.no_alarm_intensity_text)),
                        TextView.BufferType.SPANNABLE
                );
            }
            problem = true;

        } else {
            LinearLayout intLayout = view.findViewById(R.id.ll_dialog_no_alarm_intensity);
            intLayout.setVisibility(View.GONE);
        }

        // Battery / whitelist
        PowerManager manager = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);

        // When the app is not exempt from battery optimization, the whitelist section is shown and
        // the no-problem hint is hidden, whatever the earlier checks found.
        if (!(manager.isIgnoringBatteryOptimizations(getContext()
                .getApplicationContext().getPackageName()))) {
            TextView powerText = view.findViewById(R.id.tv_dialog_no_alarm_whitelist);
            powerText.setText(getString(R.string.no_alarm_whitelist_text));

            Button help = view.findViewById(R.id.btn_dialog_no_alarm_whitelist);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system list of battery optimization exemptions, where the user has
                    // to find and pick this app.
                    Intent intent = new Intent();
                    intent.setAction(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    getContext().startActivity(intent);
                }
            });

            LinearLayout layout = view.findViewById(R.id.ll_dialog_no_alarm_no_prob);
            layout.setVisibility(View.GONE);

        } else {

            LinearLayout whitelistLayout = view.findViewById(R.id.ll_dialog_no_alarm_whitelist);
            whitelistLayout.setVisibility(View.GONE);

            // Nothing wrong was found: show the "no problem" hint.
            if (!problem) {

                TextView textView = view.findViewById(R.id.tv_dialog_no_alarm_no_prob);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.setText(
                            Html.fromHtml(getString(R.string.no_alarm_no_prob_text),
                                    Html.FROM_HTML_MODE_LEGACY),
                            TextView.BufferType.SPANNABLE
                    );
                } else {
                    textView.setText(
                            Html.fromHtml(getString(R.string.no_alarm_no_prob_text)),
                            TextView.BufferType.SPANNABLE
                    );
                }
                // Without this, links inside the HTML hint text would not respond to taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                LinearLayout layout = view.findViewById(R.id.ll_dialog_no_alarm_no_prob);
                layout.setVisibility(View.GONE);
            }

        }

        builder.setView(view);

        // Both buttons have empty handlers; the AlertDialog closes itself after either click.
        builder
                .setTitle(getString(R.string.no_alarm_problems))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });

        return builder.create();

    }

}
