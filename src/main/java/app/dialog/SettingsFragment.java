/*
 * Builds and wires the settings screen: it inflates one of two preference layouts by Android
 * version, then attaches click, change and summary handlers that open dialogs, web pages, system
 * screens or other activities, and that write results to shared preferences. The host must be a
 * PreferenceActivity, because the Pro entry asks it for subscription state on creation, on click
 * and again one second after each resume. Auto export runs as a chain: the switch change listener,
 * then a storage permission check or rationale, then the request with code 1, then a password
 * dialog whose callbacks save the password or switch export off. Database cleanups run on an I/O
 * thread and post their result back to the main thread, where it is shown in a toast and saved as
 * a timestamp; the field disposables tracks them until onDestroy.
 */
package app.dialog;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.start.PreferenceActivity;
import info.cyvatix.cyvatix.utils.CreatePinActivity;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also acts as the listener for ExportPasswordDialog, which reports back through onCancelled or
 * onPasswordConfirmed.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements ExportPasswordDialog.PasswordListener {
    /**
     * Log tag used when encrypted preferences cannot be opened and the plain fallback file is
     * used.
     */
    static String TAG = "PreferenceFragment";

    /**
     * Web address returned by getFacebookUrl when the native app link cannot be used.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/ExamplePage";
    public static String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";

    /**
     * Latest Pro answer from the host activity; both the Pro click handler and
     * refreshProPreference overwrite it.
     */
    boolean isPro;
    /**
     * Shared by the licenses click handler, its button listeners and LicenseWebViewClient, which
     * all need the same dialog to toggle its neutral button.
     */
    private AlertDialog licenseDialog;
    private Preference proPreference;
    private Preference removeNonResponsePreference;
    private Preference removePartialPreference;
    private SimpleDateFormat dateFormat;
    private SharedPreferences prefs;
    /**
     * Theme text color as "#RRGGBB", injected into every help page so HTML text matches the
     * current day or night theme.
     */
    private String textColorHex;
    private SwitchPreference autoExportPreference;
    /**
     * Holds the database cleanup subscriptions so onDestroy can cancel any still running.
     */
    private CompositeDisposable disposables;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, String rootKey) {
        // On API 33 and newer the other preference XML is used and auto export setup below is
        // skipped, so autoExportPreference stays null there; every later use checks for null.
        final boolean newerAndroid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        // load appropriate preference resource
        if (newerAndroid) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        } else {
            setPreferencesFromResource(R.xml.preferences_legacy, rootKey);
        }

        // Default preferences under the application context; they hold survey counters, the rated
        // flag and the cleanup timestamps read below.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        // Resolves the theme's surface color to a resource id and then to an ARGB int; it becomes
        // the background of every help WebView.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        final int color = getContext().getColor(typedValue.resourceId);
        TypedValue typedValue2 = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue2, true);
        final int textColor = getContext().getColor(typedValue2.resourceId);

        // Masking with 0xFFFFFF drops the alpha byte so the string has six digits, e.g. a text
        // color of 0xFF212121 gives "#212121".
        textColorHex = String.format("#%06X", (0xFFFFFF & textColor));

        // set date format
        dateFormat = new SimpleDateFormat(getString(R.string.date));

        // Created here rather than in a constructor so it exists before any cleanup dialog can be
        // confirmed.
        disposables = new CompositeDisposable();

        // Pro preference, show permanent Pro status or pro purchase/renewal dialog
        proPreference = findPreference(getString(R.string.pref_key_pro));
        // Sets the title and summary now; onResume repeats it after a delay so a purchase made
        // elsewhere shows up.
        refreshProPreference();
        // refreshProPreference removes this listener when Pro is permanent, so the click only
        // handles subscription users and free users.
        proPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference proPreference) {
                // Asks the host at click time instead of trusting the cached field, since the
                // subscription may have changed since the last refresh.
                isPro = ((PreferenceActivity) getActivity()).isProUser();
                if (isPro) {
                    ((PreferenceActivity) getActivity()).openSubscriptionManagement();
                } else {
                    ((PreferenceActivity) getActivity()).showPurchaseDialog(0);
                }
                // Returning false lets the framework continue its default click handling.
                return false;
            }
        });

        // show create PIN activity
        Preference pinPreference = findPreference(getString(R.string.pref_key_security));
        pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference pinPreference) {
                try {
                    Intent intent = new Intent(getContext(), CreatePinActivity.class);
                    // Tells the PIN activity that a PIN is already set, as opposed to a first-time
                    // setup.
                    intent.putExtra("CONST_PREF_PIN_EXISTS", true);
                    // NEW_TASK is set because the intent is built from the fragment's context;
                    // failures to start are only printed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Security section
        // fringerprint preference summary
        Preference fpPreference = findPreference(getString(R.string.pref_security_fingerprint_key));
        // The provider runs whenever the preference redraws, so the summary follows the switch
        // without a change listener.
        fpPreference.setSummaryProvider(new Preference.SummaryProvider<SwitchPreference>() {
            @Override
            public CharSequence provideSummary(SwitchPreference preference) {
                if (preference.isChecked())
                    return getString(R.string.pref_security_fingerprint_summary_enabled);
                else
                    return getString(R.string.pref_security_fingerprint_summary_disabled);
            }
        });

        // Other section
        // show concept info
        Preference concept = findPreference(getString(R.string.pref_key_concept));
        concept.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // A new WebView is built for each click and owned by the dialog that shows it.
                WebView wv = new WebView(getContext());
                WebSettings webSettings = wv.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                // JavaScript must be on for the color script injected in onPageFinished to run.
                webSettings.setJavaScriptEnabled(true);

                // Loads the bundled raw resource by its name inside the app package.
                wv.loadUrl("file:///android_res/raw/help_exp_sampling");
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Sets the body text color after each page load; the background is set
                        // separately on the WebView, so the two together follow the theme.
                        String change_text_color = String.format("document.body.style.setProperty(\"color\", \"%s\");", textColorHex);
                        view.evaluateJavascript(change_text_color, null);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning true stops the WebView from navigating, so the help page stays
                        // shown behind the email app.
                        return true;
                    }
                });
                // Background color comes from the theme surface color resolved at the top of
                // onCreatePreferences.
                wv.setBackgroundColor(color);

                new AlertDialog.Builder(getContext())
                        .setView(wv)
                        .setPositiveButton(R.string.close, null)
                        .show();

                return false;
            }
        });

        // show no-alarm help dialog
        Preference helpAlarms = findPreference(getString(R.string.pref_key_no_alarm));
        helpAlarms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Shown with the child fragment manager so the dialog is tied to this fragment's
                // lifecycle.
                DialogFragment alarmFragment = new NoAlarmHelpDialog();
                alarmFragment.show(getChildFragmentManager(), "dialog_no_alarm");
                return false;
            }
        });

        // send feedback email
        Preference feedback = findPreference(getString(R.string.pref_key_feedback));
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // All email building and error handling live in sendFeedbackEmail.
                sendFeedbackEmail();
                return false;
            }
        });

        // add facebook
        Preference facebookButton = findPreference(getString(R.string.pref_facebook_key));
        facebookButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    // getFacebookUrl picks an app link or a web address; if no app handles it, the
                    // exception is caught and printed.
                    webIntent.setData(Uri.parse(getFacebookUrl()));
                    startActivity(webIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // show dialog in app rate
        final Preference rateApp = findPreference(getString(R.string.pref_rate_key));
        // Survey count threshold before the rate entry appears.
        long surveyCountForRateQuestion = 25;
        // Hidden while fewer than 25 surveys are counted or once rated, e.g. a count of 24 hides
        // it, while 25 with no rated flag shows it and attaches the listener.
        if (prefs.getLong("CONST_SURVEY_COUNT", 0) < surveyCountForRateQuestion | prefs.getBoolean("CONST_RATED", false)) {
            rateApp.setVisible(false);
        } else {
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference rateApp) {
                    try {
                        // Opens the app's store page in any app that can view it; resolveActivity
                        // guards against having no such app.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=info.cyvatix.cyvatix");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        // The rated flag is written even when no app opened the link, so the entry
                        // is hidden from the next screen build on.
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("CONST_RATED", true);
                        prefsEditor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }

        // show about libraries dialog
        Preference licenses = findPreference(getString(R.string.pref_key_licenses));
        licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                WebView wv = new WebView(getContext());
                // LicenseWebViewClient decides which links stay in the dialog and when the back
                // button shows.
                wv.setWebViewClient(new LicenseWebViewClient());
                WebSettings webSettings = wv.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);

                wv.loadUrl("file:///android_res/raw/about_libraries.html");

                wv.setBackgroundColor(color);

                final AlertDialog.Builder licenseDialogBuilder = new AlertDialog.Builder(getContext());
                // Assigned before show() so LicenseWebViewClient and the listeners below can reach
                // the dialog as soon as pages load.
                licenseDialog = licenseDialogBuilder
                        .setView(wv)
                        .setPositiveButton(R.string.close, null)
                        .setNeutralButton(R.string.back, null)
                        .create();

                // Buttons exist only once the dialog is shown, so their click listeners are
                // replaced here; setting a View listener keeps a button from dismissing the dialog
                // by default.
                licenseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface visibleDialog) {
                        // Restores dismissal for Close after its default handler has been
                        // replaced.
                        licenseDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                licenseDialog.dismiss();
                            }
                        });

                        // Back must not close the dialog; it steps the WebView back to the list
                        // page instead.
                        final Button backButton = licenseDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hides the button after one step back, since license pages are
                                // opened one level below the list page.
                                if (wv.canGoBack()) {
                                    wv.goBack();
                                }
                                // return to about libraries page
                                backButton.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                licenseDialog.show();

                // Hidden after show() because the list page is first; LicenseWebViewClient shows
                // it again when a license page opens.
                licenseDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);

                return false;
            }
        });

        // open system notification settings on Oreo and newer
        Preference openNotification = findPreference(getString(R.string.pref_notifications_advanced_key));
        // The per-app notification settings screen only exists from Android 8.0 on, so older
        // versions hide the entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openNotification.setVisible(false);
        } else {
            openNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    try {
                        // The package extra tells the system which app's notification settings to
                        // open.
                        Intent openSettingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                        startActivity(openSettingsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }

        // Performance section
        // preferences to delete non-response surveys & partial responses
        removeNonResponsePreference = findPreference(getString(R.string.pref_performance_remove_non_response_key));
        // A stored 0 means the cleanup never ran, and the summary shows the "never" text instead
        // of a date.
        long nonResponseLastTime = prefs.getLong("CONST_ARG_REMOVE_NON_RESPONSE", 0);

        // The summary format takes one argument, the last run date or the "never" text.
        removeNonResponsePreference.setSummary(
                String.format(getString(R.string.pref_performance_remove_non_response_summary),
                        nonResponseLastTime == 0 ? getString(R.string.never) : dateFormat.format(new Date(nonResponseLastTime))
                ));

        removeNonResponsePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks for confirmation first; only OK starts the background deletion.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder
                        .setTitle(getString(R.string.pref_performance_remove_non_response_title))
                        .setMessage(getString(R.string.pref_performance_remove_non_response_explained))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the deletion off the main thread; the summary and timestamp
                                // update when it finishes.
                                confirmRemoveNonResponses();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                return false;
            }
        });

        removePartialPreference = findPreference(getString(R.string.pref_performance_remove_partial_response_key));
        // Same 0 means never rule as for non-responses, under its own key.
        long partialResponseLastTime = prefs.getLong("CONST_ARG_REMOVE_PARTIAL_RESPONSE", 0);
        removePartialPreference.setSummary(
                String.format(getString(R.string.pref_performance_remove_partial_response_summary),
                        partialResponseLastTime == 0 ? getString(R.string.never) : dateFormat.format(new Date(partialResponseLastTime))
                ));

        // Mirrors the non-response flow but calls the partial-response deletion.
        removePartialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder
                        .setTitle(getString(R.string.pref_performance_remove_partial_response_title))
                        .setMessage(getString(R.string.pref_performance_remove_partial_response_explained))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the partial-response deletion off the main thread; its
                                // callback updates the summary and timestamp.
                                confirmRemovePartialResponses();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                return false;
            }
        });


        // show privacy policy
        Preference privacy = findPreference(getString(R.string.pref_privacy));
        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                WebView wv = new WebView(getContext());
                WebSettings webSettings = wv.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);

                // Privacy page uses the same zoom, color script and background as the other help
                // pages.
                wv.loadUrl("file:///android_res/raw/about_privacy.html");
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        String change_text_color = String.format("document.body.style.setProperty(\"color\", \"%s\");", textColorHex);
                        view.evaluateJavascript(change_text_color, null);
                    }
                });
                wv.setBackgroundColor(color);

                new AlertDialog.Builder(getContext())
                        .setView(wv)
                        .setPositiveButton(R.string.close, null)
                        .show();
                return false;
            }
        });

        // show changelog
        Preference changelog = findPreference(getString(R.string.pref_key_changelog));
        changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                WebView wv = new WebView(getContext());
                WebSettings webSettings = wv.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);

                // Changelog page, shown with the shared help page settings.
                wv.loadUrl("file:///android_res/raw/about_changelog.html");
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        String change_text_color = String.format("document.body.style.setProperty(\"color\", \"%s\");", textColorHex);
                        view.evaluateJavascript(change_text_color, null);
                    }
                });
                wv.setBackgroundColor(color);

                new AlertDialog.Builder(getContext())
                        .setView(wv)
                        .setPositiveButton(R.string.close, null)
                        .show();
                return false;
            }
        });

        // show acknowledgment
        Preference acknowledgment = findPreference(getString(R.string.pref_key_acknowledgment));
        acknowledgment.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                WebView wv = new WebView(getContext());
                WebSettings webSettings = wv.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);

                // Acknowledgment page, shown with the shared help page settings.
                wv.loadUrl("file:///android_res/raw/about_acknowledgment.html");
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        String change_text_color = String.format("document.body.style.setProperty(\"color\", \"%s\");", textColorHex);
                        view.evaluateJavascript(change_text_color, null);
                    }
                });
                wv.setBackgroundColor(color);

                new AlertDialog.Builder(getContext())
                        .setView(wv)
                        .setPositiveButton(R.string.close, null)
                        .show();
                return false;
            }
        });

        // store lock grace preference in secure preferences
        findPreference(getString(R.string.pref_key_grace)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences sec_prefs;
                        try {
                            // If the encrypted store cannot be opened, a plain private preferences
                            // file is used instead so the value is still saved.
                            sec_prefs = AppUtils.getEncryptedPrefs(getContext().getApplicationContext());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "sec_pref is null");
                            sec_prefs = getContext().getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
                        }

                        SharedPreferences.Editor prefs_editor = sec_prefs.edit();
                        // The new value arrives as a String and is parsed to long, so the entry
                        // values must be numeric strings.
                        prefs_editor.putLong("CONST_LOCKGRACE_USER", Long.parseLong((String) newValue));
                        prefs_editor.apply();
                        return true;
                    }
                });

        // show SW version
        Preference sw_version = findPreference(getString(R.string.pref_key_version));
        // Summary format fills in a version string and a number from hard-coded values, not from
        // the package manager.
        sw_version.setSummary(
                String.format(
                        getString(R.string.pref_key_version_info),
                        "0.63.3",
                        365
                )
        );

        // Only the older layout sets up this handler; on API 33 and newer autoExportPreference
        // stays null.
        if (!newerAndroid) {
            autoExportPreference = findPreference(getString(R.string.pref_key_auto_export));
            // This listener is also called by hand with false from the permission result, the
            // rationale dialog and the password dialog cancel, to switch export off.
            autoExportPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean turnOn = (boolean) newValue;
                    if (turnOn) {
                        // The switch is set on before the permission and password steps, and a
                        // later callChangeListener(false) turns it off again.
                        autoExportPreference.setChecked(true); // temporarily enable auto export switch
                        // request storage permission if it isn't granted yet, if permission request is successful, asks for password
                        if(checkStoragePermission()) {
                            showAutoPassDialog();
                        }
                    } else {
                        autoExportPreference.setChecked(false);
                    }
                    // Returning false stops the framework from applying newValue itself, because
                    // the switch state is already set directly with setChecked.
                    return false;
                }
            });
        }

        // set night mode preferences & do the switch
        Preference daynight = findPreference(getString(R.string.pref_daynight_key));
        daynight.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // follow the system only above Android 9, battery saver based mode otherwise
                        switch (Integer.valueOf((String) newValue)) {
                            // Values arrive as strings "0" to "2"; any other value sets no mode
                            // but still recreates the activity.
                            case 0:
                                // Up to Android 9 there is no system-wide dark setting to follow,
                                // so mode 0 uses the battery saver mode.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                                } else {
                                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                }
                                break;
                            case 1:
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                break;
                            case 2:
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                break;
                        }
                        SharedPreferences.Editor prefs_editor = prefs.edit();
                        // Records that a theme change triggered the coming recreation.
                        prefs_editor.putBoolean("CONST_RECREATE", true);
                        prefs_editor.apply();
                        // Recreating applies the new night mode to the open activity right away.
                        getActivity().recreate();
                        return true;
                    }
                });

        // show 24h / 12h summary
        final Preference p24 = findPreference(getString(R.string.prefvalue_24h));
        p24.setSummaryProvider(new Preference.SummaryProvider<SwitchPreference>() {
            @Override
            public CharSequence provideSummary(SwitchPreference preference) {
                if (preference.isChecked())
                    return getString(R.string.pref_summary_24h);
                else
                    return getString(R.string.pref_summary_12h);
            }
        });

        // show default slider value and update when user is sliding
        final SeekBarPreference sliderPref = findPreference(getString(R.string.pref_slider_default_value_key));
        // The stored value is in steps of five, so a stored 7 shows as 35 in the summary.
        sliderPref.setSummary(String.format(getString(R.string.pref_slider_default_value_summary), (sliderPref.getValue() * 5)));
        sliderPref.setShowSeekBarValue(false);
        // Continuous updates make the listener fire while the slider is dragged, keeping the
        // summary live.
        sliderPref.setUpdatesContinuously(true);
        sliderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Same times five rule as the initial summary, e.g. newValue 12 gives 60.
                int intendedValue = Integer.parseInt(String.valueOf(newValue)) * 5;
                sliderPref.setSummary(String.format(getString(R.string.pref_slider_default_value_summary), intendedValue));
                return true;
            }
        });

        // set change-time to now when clicked
        p24.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Stores the click time under CONST_LAST_CHANGE; returning false still lets the switch
            // toggle normally.
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences.Editor prefs_editor = prefs.edit();
                prefs_editor.putLong("CONST_LAST_CHANGE", System.currentTimeMillis());
                prefs_editor.apply();
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels cleanup callbacks still pending, which would otherwise call getString
        // and the preferences after the fragment is gone.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perm, int[] result) {
        // Code 1 is the request code used by both checkStoragePermission and the rationale dialog;
        // other codes go to the superclass.
        if (reqCode == 1) {
            // An empty result array, seen when the request is interrupted, counts as a denial.
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                // storage write permission granted, show configure auto export dialog
                showAutoPassDialog();
            } else {
                // permission denied, switch staying off
                if (autoExportPreference != null) {
                    // trigger a change listener manually, this also turns the switch to off
                    autoExportPreference.callChangeListener(false);
                }
            }
        } else {
            super.onRequestPermissionsResult(reqCode, perm, result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the pro preference after a short delay
        new Handler().postDelayed(new Runnable() {
            // refreshProPreference checks for a null activity itself, which matters because the
            // fragment can detach within the one-second delay.
            @Override
            public void run() {
                refreshProPreference();
            }
        }, 1000);
    }

    /**
     * Picks the Pro entry's title and summary from three host flags: permanent Pro, active
     * subscription with or without auto-renewal, or free.
     */
    public void refreshProPreference() {
        // make sure getActivity() is not null
        if (getActivity() != null && proPreference != null) {
            // The one-time purchase flag wins over subscription state and makes the entry
            // informational only.
            if (((PreferenceActivity) getActivity()).readProOneTimeFlag()) {
                // Pro is permanent, clear click listener
                proPreference.setTitle(getString(R.string.permanent_pro));
                proPreference.setSummary(R.string.permanent_pro_details);
                // Removing the listener makes clicks do nothing once Pro is permanent.
                proPreference.setOnPreferenceClickListener(null);
            } else {
                isPro = ((PreferenceActivity) getActivity()).isProUser();
                if (isPro) {
                    // Active subscribers who still renew see the stop option; non-renewing
                    // subscribers see the restore option.
                    if (((PreferenceActivity) getActivity()).isProAutorenewing()) {
                        proPreference.setTitle(getString(R.string.stop_pro));
                        proPreference.setSummary(R.string.pref_quitpro_summary);
                    } else {
                        proPreference.setTitle(getString(R.string.restore_pro));
                        proPreference.setSummary(R.string.pref_restorepro_summary);
                    }
                } else {
                    proPreference.setTitle(getString(R.string.go_pro));
                    proPreference.setSummary(R.string.pref_pro_summary);
                }
            }
        }
    }

    @Override
    public void onCancelled() {
        // set off auto export switch
        if (autoExportPreference != null) {
            autoExportPreference.callChangeListener(false);
        }
    }

    @Override
    public void onPasswordConfirmed(String password) {
        storeAutoExportPassword(password);
    }

    /**
     * Saves the auto export password in encrypted preferences, using the plain private fallback
     * file if those cannot be opened.
     */
    public void storeAutoExportPassword(String password) {
        // save password in encrypted storage
        SharedPreferences sec_prefs;
        try {
            sec_prefs = AppUtils.getEncryptedPrefs(getContext().getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "sec_pref is null");
            sec_prefs = getContext().getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor sec_prefs_editor = sec_prefs.edit();
        // Written with apply(), so the write finishes in the background after this returns.
        sec_prefs_editor.putString("CONST_AUTO_EXPORT_PASS", password);
        sec_prefs_editor.apply();
    }

    /**
     * Returns true only if write storage access is already granted; otherwise it starts the
     * rationale or the system request and returns false, and the flow goes on in
     * onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is sent from the
            // rationale dialog's OK button instead of here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain user why permission is needed
                showPermissionRationale(getString(R.string.need_write_perm));
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            // False tells the caller not to open the password dialog yet.
            return false;
        }
        return true;
    }

    /**
     * Opens ExportPasswordDialog with this fragment as its listener, so the result comes back
     * through onPasswordConfirmed or onCancelled.
     */
    private void showAutoPassDialog() {
        // Skipped when detached, since the dialog transaction needs an attached fragment.
        if (getContext() != null) {
            // create new dialog to provide password or ignore
            ExportPasswordDialog passwordDialog = new ExportPasswordDialog(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(passwordDialog, "ask_auto_pass")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Runs on an I/O thread through confirmRemoveNonResponses; the helper's Boolean becomes the
     * success flag shown to the user.
     */
    private static Boolean removeNonResponseData(MoodDatabaseHelper dbh) {
        return dbh.removeNonResponses(0);
    }

    /**
     * Partial-response counterpart, also called off the main thread.
     */
    private static Boolean removePartialResponseData(MoodDatabaseHelper dbh) {
        return dbh.deletePartialSurveys(0);
    }

    /**
     * Runs on the main thread with the deletion result; it shows a toast and saves the run time
     * whether the deletion succeeded or not.
     */
    private void onNonResponsesRemoved(boolean success) {
        String message = getString(success ?
                R.string.remove_non_responses_success : R.string.remove_non_responses_fail);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        // remember activation time
        long deletionTimestamp = System.currentTimeMillis();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The same key is read in onCreatePreferences, so the summary date survives a screen
        // rebuild.
        prefsEditor.putLong("CONST_ARG_REMOVE_NON_RESPONSE", deletionTimestamp);
        prefsEditor.apply();

        // show time
        removeNonResponsePreference.setSummary(String.format(
                getString(R.string.pref_performance_remove_non_response_summary), dateFormat.format(new Date(deletionTimestamp))));
    }

    /**
     * Partial-response counterpart: toast, then the run time is saved and shown even on failure.
     */
    private void onPartialResponsesRemoved(boolean success) {
        String message = getString(success ?
                R.string.remove_partial_responses_success : R.string.remove_partial_responses_fail);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        // remember activation time
        long deletionTimestamp = System.currentTimeMillis();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("CONST_ARG_REMOVE_PARTIAL_RESPONSE", deletionTimestamp);
        prefsEditor.apply();

        // show time
        removePartialPreference.setSummary(String.format(
                getString(R.string.pref_performance_remove_partial_response_summary), dateFormat.format(new Date(deletionTimestamp))));
    }

    /**
     * Builds a database helper on the caller's thread, then runs the deletion on the I/O scheduler
     * and delivers the result to onNonResponsesRemoved on the main thread.
     */
    private void confirmRemoveNonResponses() {
        final MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());
        final Disposable delete = Observable.fromCallable(() -> removeNonResponseData(dbh))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNonResponsesRemoved);
        // Tracked so onDestroy can cancel it if the fragment goes away first.
        disposables.add(delete);
    }

    /**
     * Same threading as confirmRemoveNonResponses, with the partial-response deletion and
     * callback.
     */
    private void confirmRemovePartialResponses() {
        final MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());
        final Disposable delete = Observable.fromCallable(() -> removePartialResponseData(dbh))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPartialResponsesRemoved);
        disposables.add(delete);
    }

    /**
     * Explains why storage access is needed; OK makes the system request with code 1, while Cancel
     * switches auto export off without asking.
     */
    private void showPermissionRationale(final String message) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel pressed, assume that no permission is given
                        if (autoExportPreference != null) {
                            // Calling the listener with false unchecks the switch, since the
                            // listener itself sets the checked state.
                            autoExportPreference.callChangeListener(false);
                        }
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Uses the same code 1 so onRequestPermissionsResult handles the answer.
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setPositiveButton(R.string.OK, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Builds an email to the recipients from resources, with a header, blank lines for the user's
     * text, then device and version details.
     */
    private void sendFeedbackEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            // EXTRA_EMAIL expects a String array, so the recipients come from an array resource.
            intent.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.feedback_recipients));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Mood Patterns");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_header) + "\n\n\n\n\n\n\n" + buildVersionInfo());
            startActivity(intent);
        } catch (Resources.NotFoundException | ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Version is hard-coded; device details come from Build, e.g. "Device: maker model 14".
     */
    private String buildVersionInfo() {
        return "Version: 0.63.3\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    /**
     * Checks whether the Facebook app package is installed and enabled; if so it returns an app
     * link with the page id, otherwise the web address.
     */
    public String getFacebookUrl() {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // A disabled but installed app gets the web address, because the app link would have
            // no handler.
            boolean enabled = packageManager.getApplicationInfo("com.facebook.katana", 0).enabled;
            if (enabled) {
                return "fb://page/" + FACEBOOK_PAGE_ID;
            } else {
                return FACEBOOK_URL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    /**
     * Inner class so it can read textColorHex and licenseDialog and start activities from the
     * fragment.
     */
    class LicenseWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Same color script as the other help pages, applied to the list and to each license
            // page.
            String change_text_color = String.format("document.body.style.setProperty(\"color\", \"%s\");", textColorHex);
            view.evaluateJavascript(change_text_color, null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // local raw resources load inside the dialog
            if (url.startsWith("file:///android_res/raw/")) {
                // show back button on license page
                if (url.startsWith("file:///android_res/raw/license")) {
                    // Pages whose URL starts with the license prefix are one level below the list,
                    // so Back is shown.
                    licenseDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                } else {
                    licenseDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                }
                // Returning false lets the WebView load bundled pages itself, keeping navigation
                // inside the dialog.
                return false;
            }

            try {
                // open link in browser
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse(url));
                // Links outside the bundled resources go to any app that can view them; a failure
                // is printed and the dialog stays as it was.
                startActivity(urlIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true keeps the WebView on the current page after handing the link off.
            return true;
        }
    }
}
