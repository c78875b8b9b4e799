/*
 * Shows one logged survey entry in a dialog: a date title, a bar chart of scale values, and
 * sections for location, people, factors, two actions, Markdown notes and a photo. The constructor
 * copies everything from an InsightsData summary into fields. onCreateDialog inflates the layout
 * into v and calls each show method to fill or hide its section. The Edit button opens a menu that
 * launches an edit activity, passing the current value as a JSON extra. Each launcher callback
 * parses the returned JSON back into its field and redraws only that section of v. Close, Share
 * and Delete are wired by DialogShowListener once the dialog is shown.
 */
package app.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;

import info.cyvatix.cyvatix.Log.edit.EditLogActionActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogFactorsActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogLocationActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogNotesActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogPersonActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogScalesActivity;
import info.cyvatix.cyvatix.R;

import app.actions.Action;
import factors.Factor;
import app.location.LocationItem;
import app.model.Person;
import app.range.InsightsData;
import app.sorting.Scale;
import app.text.strings.StringHelper;
import app.util.AppUtils;
import app.util.PhotoHelper;
import app.util.TypefaceLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.LinkResolver;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;

public class SurveyEntryDialog extends DialogFragment {

    /**
     * Receives the deleted entry's timestamp from ConfirmDeleteClickListener. It is set to null in
     * onDetach.
     */
    DeleteListener listener;

    /**
     * Root of the inflated dialog layout. The result callbacks redraw sections of it, so
     * onCreateDialog must have set it before any edit result arrives.
     */
    private View v;

    private Button editButton;
    private String title, notes;
    private LocationItem location;
    private Date entryDate;

    /**
     * Raw list holding Scale objects. The chart and the edit menu cast its elements to Scale.
     */
    private ArrayList scales;
    private Action primaryAction, secondaryAction;
    /**
     * Raw lists of Person and Factor objects. When a list is null or empty, its section is hidden.
     */
    private List persons;
    private List factors;
    /**
     * Key of the entry. It goes through AppUtils.dateTimeToEpochSeconds to build entryDate, keys
     * the database delete, and is sent to every edit activity as the "timestamp" extra.
     */
    long timestamp;

    /**
     * Encoded image bytes that PhotoHelper.decodeBitmap turns into a Bitmap. When null or empty,
     * the photo section is hidden.
     */
    private byte[] photo;
    /**
     * Theme primary text color, resolved in onAttach and used for the chart's axes and value
     * labels.
     */
    private int textColor;

    /**
     * Only copies the summary's values into fields. Nothing is drawn until onCreateDialog runs.
     */
    public SurveyEntryDialog(InsightsData summary, DeleteListener listener) {
        this.listener = listener;
        this.location = summary.getLocation();
        this.primaryAction = summary.getPrimaryAction();
        this.secondaryAction = summary.getSecondaryAction();
        this.persons = summary.getPersons();
        this.factors = summary.getFactors();
        this.notes = summary.getNotes();
        this.scales = summary.getScales();
        this.timestamp = summary.getTimestamp();
        this.photo = summary.getImage();
        // Seconds times 1000L gives the milliseconds Date expects, and the long literal keeps the
        // product in long range. onCreate treats a null entryDate as a sign that this constructor
        // was not used.
        this.entryDate = new Date(AppUtils.dateTimeToEpochSeconds(timestamp) * 1000L);
    }

    /**
     * The launchers are registered as field initialisers, so registration happens while the
     * fragment is created, before it starts, as the Activity Result API requires. For scales: on
     * RESULT_OK with a CONST_EXTRA_SCALES string, the JSON Scale array replaces scales and the
     * chart is redrawn.
     */
    ActivityResultLauncher scalesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        // data and its extras are read without null checks, so the editor must
                        // return an Intent with extras whenever it reports RESULT_OK.
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_SCALES")) != null) {
                                String JSON_array = extras.getString("CONST_EXTRA_SCALES");
                                Gson gsonHelper = new Gson();
                                Scale[] scaleArray = gsonHelper.fromJson(JSON_array, Scale[].class);
                                // Arrays.asList is wrapped in a new ArrayList so the field holds a
                                // resizable list of its own.
                                SurveyEntryDialog.this.scales = new ArrayList(Arrays.asList(scaleArray));
                                SurveyEntryDialog.this.showScalesChart(v);
                            }
                        }
                    }
                }
            });

    /**
     * Location editor result: the returned LocationItem JSON replaces location, and only the
     * location row is redrawn.
     */
    ActivityResultLauncher locationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_LOCATION")) != null) {
                                String JSON_array = extras.getString("CONST_EXTRA_LOCATION");
                                Gson gsonHelper = new Gson();
                                LocationItem locationObject = gsonHelper.fromJson(JSON_array, LocationItem.class);
                                SurveyEntryDialog.this.location = locationObject;
                                SurveyEntryDialog.this.showLocation(v);
                            }
                        }
                    }
                }
            });

    /**
     * People editor result: the returned Person array JSON replaces persons, and the people
     * section is rebuilt.
     */
    ActivityResultLauncher personsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_PERSON_LIST")) != null) {
                                String JSON_array = extras.getString("CONST_EXTRA_PERSON_LIST");
                                Gson gsonHelper = new Gson();
                                Person[] personArray = gsonHelper.fromJson(JSON_array, Person[].class);
                                SurveyEntryDialog.this.persons = new ArrayList(Arrays.asList(personArray));
                                SurveyEntryDialog.this.showPersons(v);
                            }
                        }
                    }
                }
            });

    /**
     * One launcher serves both action slots. CONST_EXTRA_ACTION_IS_PRIMARY picks which field and
     * row receive the returned action, and it defaults to true when absent.
     */
    ActivityResultLauncher actionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_ACTION")) != null) {
                                boolean isPrimary = extras.getBoolean("CONST_EXTRA_ACTION_IS_PRIMARY", true);
                                String JSON_item = extras.getString("CONST_EXTRA_ACTION");
                                Gson gsonHelper = new Gson();
                                if (isPrimary) {
                                    Action actionObject = gsonHelper.fromJson(JSON_item, Action.class);
                                    SurveyEntryDialog.this.primaryAction = actionObject;
                                    SurveyEntryDialog.this.showPrimaryAction(v);
                                } else {
                                    Action actionObject = gsonHelper.fromJson(JSON_item, Action.class);
                                    SurveyEntryDialog.this.secondaryAction = actionObject;
                                    SurveyEntryDialog.this.showSecondaryAction(v);
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Factors editor result: the returned Factor array JSON replaces factors after the placeholder
     * check below.
     */
    ActivityResultLauncher factorsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_FACTOR_LIST")) != null) {
                                String JSON_array = extras.getString("CONST_EXTRA_FACTOR_LIST");
                                Gson gsonHelper = new Gson();
                                Factor[] factorArray = gsonHelper.fromJson(JSON_array, Factor[].class);
                                // A single factor with id -1 stands for no factors.
                                if (factorArray.length == 1 && factorArray[0].getId() == -1) factorArray = new Factor[0];
                                // An empty list here leads showFactors to hide the factors
                                // section.
                                SurveyEntryDialog.this.factors = new ArrayList(Arrays.asList(factorArray));
                                SurveyEntryDialog.this.showFactors(v);
                            }
                        }
                    }
                }
            });

    /**
     * Notes come back as plain text, not JSON. showNotes renders them again as Markdown.
     */
    ActivityResultLauncher notesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int result = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (result == Activity.RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (!extras.isEmpty()) {
                            if ((extras.getString("CONST_EXTRA_NOTES")) != null) {
                                SurveyEntryDialog.this.notes = extras.getString("CONST_EXTRA_NOTES");
                                SurveyEntryDialog.this.showNotes(v);
                            }
                        }
                    }
                }
            });

    //--------------------------------------------------------------------------------------------------------------------//
    // Methods related to UI elements of the dialog
    //--------------------------------------------------------------------------------------------------------------------//

    private void showEditMenu() {
        // The order of this array fixes the which index in the switch below: 0 scales, 1 location,
        // 2 people, 3 primary action, 4 secondary action, 5 factors, 6 notes. Changing the order
        // requires changing the cases to match.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Set the dialog title
        builder.setTitle(StringHelper.capitalize(getString(R.string.edit)))

                .setItems(new String[]{
                                StringHelper.capitalize(getString(R.string.mood_scales)),
                                StringHelper.capitalize(getString(R.string.scale_misc_01_location_name)),
                                StringHelper.capitalize(getString(R.string.scale_misc_02_company_name)),
                                StringHelper.capitalize(getString(R.string.scale_misc_03_action_primary_name)),
                                StringHelper.capitalize(getString(R.string.scale_misc_04_action_secondary_name)),
                                StringHelper.capitalize(getString(R.string.scale_misc_05_factors_name)),
                                StringHelper.capitalize(getString(R.string.scale_misc_06_notes_name))},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every branch sends the timestamp extra. The current value is
                                // added only when it is non-null, so otherwise the editor opens
                                // without one.
                                Gson gsonHelper = new Gson();
                                switch (which) {
                                    case 0: {
                                        Scale[] entries;
                                        // toArray seeded with a Scale[] returns a Scale[], which
                                        // both the cast and Gson's Scale[].class type rely on.
                                        entries = (Scale[]) SurveyEntryDialog.this.scales.toArray(new Scale[0]);
                                        String JSON_string = gsonHelper.toJson(entries, Scale[].class);

                                        Intent scaleIntent = new Intent(getContext(), EditLogScalesActivity.class);

                                        scaleIntent.putExtra("CONST_EXTRA_SCALES", JSON_string);
                                        scaleIntent.putExtra("timestamp", timestamp);
                                        // The result returns later through scalesLauncher's
                                        // callback, which updates scales and redraws the chart.
                                        scalesLauncher.launch(scaleIntent);
                                        break;
                                    }
                                    case 1: {
                                        Intent locationIntent = new Intent(getContext(), EditLogLocationActivity.class);
                                        if (SurveyEntryDialog.this.location != null) {
                                            LocationItem location = SurveyEntryDialog.this.location;
                                            String JSON_string = gsonHelper.toJson(location, LocationItem.class);
                                            locationIntent.putExtra("CONST_EXTRA_LOCATION", JSON_string);
                                        }
                                        locationIntent.putExtra("timestamp", timestamp);
                                        locationLauncher.launch(locationIntent);
                                        break;
                                    }
                                    case 2: {
                                        Intent personsIntent = new Intent(getContext(), EditLogPersonActivity.class);
                                        if (SurveyEntryDialog.this.persons != null) {
                                            Person[] personsArray = (Person[]) SurveyEntryDialog.this.persons.toArray(new Person[0]);
                                            String JSON_string = gsonHelper.toJson(personsArray, Person[].class);
                                            personsIntent.putExtra("CONST_EXTRA_PERSON_LIST", JSON_string);
                                        }
                                        personsIntent.putExtra("timestamp", timestamp);
                                        personsLauncher.launch(personsIntent);
                                        break;
                                    }
                                    case 3: {
                                        Intent actionIntent = new Intent(getContext(), EditLogActionActivity.class);
                                        if (SurveyEntryDialog.this.primaryAction != null) {
                                            Action action = SurveyEntryDialog.this.primaryAction;
                                            String JSON_string = gsonHelper.toJson(action, Action.class);
                                            actionIntent.putExtra("CONST_EXTRA_ACTION", JSON_string);
                                        }
                                        // Tells the editor, and later the shared actionLauncher
                                        // callback, that this result belongs to the primary slot.
                                        actionIntent.putExtra("CONST_EXTRA_ACTION_IS_PRIMARY", true);
                                        actionIntent.putExtra("timestamp", timestamp);
                                        actionLauncher.launch(actionIntent);
                                        break;
                                    }
                                    case 4: {
                                        // A secondary action requires a primary one. Without it a
                                        // toast names the primary action to add first, and return
                                        // skips the explicit dismiss below.
                                        if (SurveyEntryDialog.this.primaryAction == null) {
                                            Toast.makeText(SurveyEntryDialog.this.getContext(), String.format(
                                                            getString(R.string.add_x_first),
                                                            getString(R.string.scale_misc_03_action_primary_name)),
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Intent actionIntent = new Intent(getContext(), EditLogActionActivity.class);
                                        if (SurveyEntryDialog.this.secondaryAction != null) {
                                            Action action = SurveyEntryDialog.this.secondaryAction;
                                            String JSON_string = gsonHelper.toJson(action, Action.class);
                                            actionIntent.putExtra("CONST_EXTRA_ACTION", JSON_string);
                                        }
                                        // false routes the returned action to secondaryAction in
                                        // the actionLauncher callback.
                                        actionIntent.putExtra("CONST_EXTRA_ACTION_IS_PRIMARY", false);
                                        actionIntent.putExtra("timestamp", timestamp);
                                        actionLauncher.launch(actionIntent);
                                        break;
                                    }
                                    case 5: {
                                        Intent factorIntent = new Intent(getContext(), EditLogFactorsActivity.class);
                                        if (SurveyEntryDialog.this.factors != null) {
                                            Factor[] entries;
                                            entries = (Factor[]) SurveyEntryDialog.this.factors.toArray(new Factor[0]);
                                            String JSON_string = gsonHelper.toJson(entries, Person[].class);
                                            factorIntent.putExtra("CONST_EXTRA_FACTOR_LIST", JSON_string);
                                        }
                                        factorIntent.putExtra("timestamp", timestamp);
                                        factorsLauncher.launch(factorIntent);
                                        break;
                                    }
                                    case 6: {
                                        Intent notesIntent = new Intent(getContext(), EditLogNotesActivity.class);
                                        if (SurveyEntryDialog.this.notes != null) {
                                            notesIntent.putExtra("CONST_EXTRA_NOTES", SurveyEntryDialog.this.notes);
                                        }
                                        notesIntent.putExtra("timestamp", timestamp);
                                        notesLauncher.launch(notesIntent);
                                        break;
                                    }
                                }
                                // Closes the menu once an editor has been launched.
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /**
     * Hides the action1 row when there is no primary action. Otherwise it rebuilds the row with
     * one ListItemView showing the action's name and its icon glyph in the MaterialIcons font.
     * Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
     */
    private void showPrimaryAction(View v) {
        LinearLayout actionView1 = v.findViewById(R.id.ll_surveyentry_action1);
        if (this.primaryAction == null) {
            actionView1.setVisibility(View.GONE);
        } else {
            actionView1.setVisibility(View.VISIBLE);
            // removeViews(1, count - 1) keeps the first child and drops the rest. For example,
            // with 3 children it removes indices 1 and 2, so redrawing after an edit does not
            // stack old items.
            actionView1.removeViews(1, actionView1.getChildCount() - 1);
            ListItemView view = new ListItemView(this.getContext());
            view.setLabel(this.primaryAction.getName());
            view.setIcon(this.primaryAction.getIcon(), Color.parseColor(this.primaryAction.getColor()), TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            actionView1.addView(view);
        }
    }

    /**
     * Same as showPrimaryAction, but for the action2 row and secondaryAction.
     */
    private void showSecondaryAction(View v) {
        LinearLayout actionView2 = v.findViewById(R.id.ll_surveyentry_action2);
        if (this.secondaryAction == null) {
            actionView2.setVisibility(View.GONE);
        } else {
            actionView2.setVisibility(View.VISIBLE);
            actionView2.removeViews(1, actionView2.getChildCount() - 1);
            ListItemView view = new ListItemView(this.getContext());
            view.setLabel(this.secondaryAction.getName());
            view.setIcon(this.secondaryAction.getIcon(), Color.parseColor(this.secondaryAction.getColor()), TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            actionView2.addView(view);
        }
    }

    /**
     * A null or empty factor list hides the section. Otherwise the old items after the first child
     * are removed and one row is added per factor, in list order.
     */
    private void showFactors(View v) {
        LinearLayout factorView = v.findViewById(R.id.ll_surveyentry_factors);
        if (this.factors != null && this.factors.size() != 0) {
            factorView.setVisibility(View.VISIBLE);
            factorView.removeViews(1, factorView.getChildCount() - 1);
            // The raw list is cast to List<Factor>, so every element must be a Factor or the loop
            // throws ClassCastException.
            for (Factor each_ref : (List<Factor>) this.factors) {
                ListItemView view = new ListItemView(this.getContext());
                view.setLabel(each_ref.getName());
                view.setIcon(each_ref.getIcon(), Color.parseColor(each_ref.getColor()), TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
                factorView.addView(view);
            }
        } else {
            factorView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the location row when location is null. Otherwise it replaces any earlier item with
     * one row showing the location's name, icon and color.
     */
    private void showLocation(View v) {
        LinearLayout locationView = v.findViewById(R.id.ll_surveyentry_location);
        if (this.location == null) {
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setVisibility(View.VISIBLE);
            locationView.removeViews(1, locationView.getChildCount() - 1);
            ListItemView view = new ListItemView(this.getContext());
            view.setLabel(this.location.getName());
            view.setIcon(this.location.getIcon(), Color.parseColor(this.location.getColor()), TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            locationView.addView(view);
        }
    }

    /**
     * Null or empty notes hide the section. Otherwise a new Markwon renderer is built on every
     * call, with two plugins, and its output is set on tv_surveyentry_notes.
     */
    private void showNotes(View v) {
        LinearLayout notesLayout = v.findViewById(R.id.ll_surveyentry_notes);
        if ((this.notes == null) || this.notes.equals("")) {
            notesLayout.setVisibility(View.GONE);
        } else {
            notesLayout.setVisibility(View.VISIBLE);
            TextView notesView = v.findViewById(R.id.tv_surveyentry_notes);
// Markdown rendering of notes
            final Markwon renderer = Markwon.builder(getContext())
                    .usePlugin(new AbstractMarkwonPlugin() {
                        @Override
                        public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
                            builder.linkResolver(new LinkResolver() {
                                @Override
                                public void resolve(View widget, String link) {
                                    // Links without a scheme are opened as http
                                    if (!link.startsWith("http://") && !link.startsWith("https://")) {
                                        link = "http://" + link;
                                    }

                                    Uri uri = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // resolveActivity returns null when no installed app handles
                                    // the URI. In that case the link is ignored, so startActivity
                                    // cannot throw ActivityNotFoundException.
                                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    })
                    .usePlugin(new AbstractMarkwonPlugin() {
                        @Override
                        public void configureVisitor(@NonNull MarkwonVisitor.Builder registrar) {
                            // Single newlines in the notes are rendered as real line breaks rather
                            // than Markwon's default space, so the notes keep the lines the user
                            // typed.
                            registrar.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {
                                @Override
                                public void visit(MarkwonVisitor visitor, Node node) {
                                    handleNode(visitor, ((SoftLineBreak) node));
                                }

                                public void handleNode(@NonNull MarkwonVisitor visitor, @NonNull SoftLineBreak node) {
                                    visitor.forceNewLine();
                                }
                            });
                        }
                    })
                    .build();

            // Parsing, rendering and setParsedMarkdown together apply the spans, including
            // clickable links, to the TextView.
            final Node node = renderer.parse(notes);
            final Spanned markdown = renderer.render(node);
            renderer.setParsedMarkdown(notesView, markdown);
        }
    }

    /**
     * Rebuilds the people section with one row per person, and hides it when the list is null or
     * empty.
     */
    private void showPersons(View v) {
        LinearLayout peopleView = v.findViewById(R.id.ll_surveyentry_persons);
        if (this.persons == null || this.persons.size() == 0) {
            peopleView.setVisibility(View.GONE);
        } else {
            peopleView.setVisibility(View.VISIBLE);
            peopleView.removeViews(1, peopleView.getChildCount() - 1);
            for (Person each_person : (List<Person>) this.persons) {
                ListItemView view = new ListItemView(this.getContext());
                // A person whose sort key is -1 is labelled with the R.string.alone text instead
                // of a name.
                view.setLabel(each_person.getSortKey() == -1 ? this.getString(R.string.alone) : each_person.getName());
                // The avatar glyph is taken from R.array.avatars at index getCode() and drawn with
                // fonts/avatar.ttf. getCode must be a valid index into that array, or the lookup
                // throws ArrayIndexOutOfBoundsException.
                view.setIcon(this.getResources().getStringArray(R.array.avatars)[each_person.getCode()], Color.parseColor(each_person.getColor()), TypefaceLoader.loadTypeface(this.getContext(), "fonts/avatar.ttf"));
                peopleView.addView(view);
            }
            peopleView.invalidate();
        }
    }

    /**
     * Shows the decoded photo scaled to the dialog's content width, with its height set from the
     * image's aspect ratio. The section is hidden when there are no bytes.
     */
    private void showPhoto(View v) {
        LinearLayout photoView = v.findViewById(R.id.ll_surveyentry_photo);
        if (this.photo == null || this.photo.length == 0) {
            photoView.setVisibility(View.GONE);
        } else {
            photoView.setVisibility(View.VISIBLE);
            ShapeableImageView imageView = v.findViewById(R.id.iv_surveyentry_photo);
            Bitmap image = PhotoHelper.decodeBitmap(this.photo);
            // Multiplying by 1.0 forces floating-point division. Integer division would turn
            // 1200/800 into 1 instead of 1.5.
            double aspectRatio = (image.getWidth() * 1.0) / image.getHeight();
            // Target width is 96% of the screen width minus 56dp. For example, with a 1080 px
            // screen and 56dp equal to 154 px, this gives (int)(1036.8 - 154) = 882, and a
            // 1200x800 photo then gets a height of 882 / 1.5 = 588.
            int displayWidth = (int) (AppUtils.screenWidth() * 0.96 - AppUtils.dpToPx(56, getContext()));
            imageView.getLayoutParams().height = (int) (displayWidth / aspectRatio);
            // requestLayout makes the changed height take effect on the next layout pass.
            imageView.requestLayout();
            imageView.setImageBitmap(image);
        }
    }

    /**
     * Draws one bar per scale, using the scale's color and a label built from its start and end
     * labels. The axes are styled in the theme text color.
     */
    private void showScalesChart(View v) {
        BarChart chart = v.findViewById(R.id.surveyentry_scales);
        // Only runs when the chart view exists and scales is set. Otherwise the chart is left as
        // the layout defines it.
        if (chart != null & scales != null) {
            chart.getXAxis().setTextColor(textColor);
            chart.getXAxis().setAxisLineColor(textColor);
            chart.getAxisLeft().setTextColor(textColor);
            chart.getAxisLeft().setAxisLineColor(textColor);
            chart.getAxisRight().setTextColor(textColor);
            chart.getAxisRight().setAxisLineColor(textColor);

            chart.setDrawValueAboveBar(true);
            chart.getDescription().setEnabled(false);

            chart.setPinchZoom(false);

            ArrayList<BarEntry> values = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Scale each_scale : (ArrayList<Scale>) this.scales) {
                labels.add(each_scale.getStartLabel() + " \u2013 " + each_scale.getEndLabel());
                colors.add(Color.parseColor(each_scale.getColor()));
                // values.size() before the add is the bar's index, so bar x = 0, 1, 2, ... matches
                // the position of its label in labels.
                values.add(new BarEntry(values.size(), each_scale.getValue()));
            }

            BarDataSet barDataSet = new BarDataSet(values, "Feelings");
            barDataSet.setDrawIcons(false);
            barDataSet.setColors(colors);

            BarData data = new BarData(barDataSet);
            data.setValueTextSize(10f);
            data.setValueTextColor(textColor);
            data.setValueFormatter(new DecimalValueFormatter());

            chart.setData(data);

            chart.setDrawGridBackground(false);
            chart.getLegend().setEnabled(false);
            chart.getDescription().setEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            // Maps each x value back to its label. Granularity 1 below keeps axis values whole, so
            // (int) value is a valid index into labels.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return labels.get((int) value);
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelRotationAngle(-90);
            // One label per bar, rotated -90 degrees so long start and end labels fit under narrow
            // bars.
            xAxis.setLabelCount(labels.size());
            xAxis.setGranularityEnabled(true);
            xAxis.setGranularity(1f);
            // An x range from -0.5 to n - 0.5 centres the bars on 0..n-1 with half a bar of room
            // at each end. For example, 3 scales give -0.5 to 2.5.
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(labels.size() - 0.5f);

            // Both y axes are fixed at 0 to 100, so bar heights compare across entries regardless
            // of the values present. Scale values are meant to lie in that range.
            chart.getAxisLeft().setAxisMinimum(0f);
            chart.getAxisRight().setAxisMinimum(0f);
            chart.getAxisLeft().setAxisMaximum(100f);
            chart.getAxisRight().setAxisMaximum(100f);

            // invalidate redraws the chart with the new data, which matters when a scales edit
            // redraws an already visible chart.
            chart.invalidate();
        }
    }

    /**
     * Resolves the theme's primary text color when attached, before onCreateDialog first draws the
     * chart with it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        textColor = context.getColor(typedValue.resourceId);
    }

    /**
     * Builds the title from entryDate, inflates the layout and fills every section. It then
     * creates the AlertDialog with null button listeners, which DialogShowListener replaces once
     * the dialog is shown.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dateTimePattern;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // The 24-hour preference defaults to true, so a missing setting gives the 24-hour pattern.
        boolean prefIs24 = sharedPreferences.getBoolean(this.getString(R.string.prefvalue_24h), true);
        if (prefIs24) {
            dateTimePattern = getString(R.string.date_time_no_sec_24h);
        } else {
            dateTimePattern = getString(R.string.date_time_no_sec_12h);
        }
        // SimpleDateFormat uses the default locale for month and day names and for the AM/PM
        // marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimePattern);
        title = dateFormat.format(entryDate);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Width96PercentDialog);
        LayoutInflater inflater = this.requireActivity().getLayoutInflater();

        // Inflated with a null parent because the AlertDialog builder supplies the container
        // through setView.
        v = inflater.inflate(R.layout.dialog_surveyentry, null);

        builder.setView(v);

        // Every section is drawn from the constructor's values, and each show method hides its own
        // section when the data is missing.
        showScalesChart(v);
        showLocation(v);
        showPersons(v);
        showFactors(v);
        showPrimaryAction(v);
        showSecondaryAction(v);
        showNotes(v);
        showPhoto(v);

        TextView titleView = v.findViewById(R.id.tv_surveyentry_title);
        titleView.setText(title);

        // ll_surveyentry_show is the content the Share button passes to ShareHelper.
        LinearLayout surveyEntry = v.findViewById(R.id.ll_surveyentry_show);
        editButton = v.findViewById(R.id.btn_surveyentry_edit);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyEntryDialog.this.showEditMenu();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog entryDialog = builder.setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.share, null)
                .setNeutralButton(R.string.delete, null).create();

        // Without this show listener the three buttons would only perform AlertDialog's default
        // dismiss.
        entryDialog.setOnShowListener(new DialogShowListener(this, entryDialog, surveyEntry));

        return entryDialog;
    }


    /**
     * Drops the listener so this fragment keeps no reference to the host after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host to learn which entry was deleted. The id passed is the entry's
     * timestamp.
     */
    public interface DeleteListener {
        void onEntryDeleted(Long id);
    }

    /**
     * The no-argument constructor is what the framework uses on recreation; it has none of the
     * summary data, so onCreate dismisses the instance once it is attached.
     */
    public SurveyEntryDialog() {
    }

    /**
     * setShowsDialog(false) is set before dismiss, so a recreated instance without data does not
     * try to build its dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (entryDate == null) {
            setShowsDialog(false);
            this.dismiss();
        }
    }

    /**
     * Adds the fragment in its own transaction and puts it on the back stack.
     * commitAllowingStateLoss lets the call proceed after the host has saved state. An
     * IllegalStateException from the transaction is logged, and the dialog is then not shown.
     */
    @Override
    public void show(FragmentManager fragmentManager, String TAG) {
        try {
            FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
            mFragmentTransaction.add(this, TAG).addToBackStack(null);
            mFragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.e("IllegalStateException", "Exception", ignored);
        }
    }

    /**
     * Formats bar values as whole numbers with grouping separators. For example, 72.6 becomes 73
     * and 1234 becomes 1,234; the separator follows the default locale.
     */
    public class DecimalValueFormatter extends ValueFormatter {
        private DecimalFormat format = new DecimalFormat("###,###,##0");

        @Override
        public String getFormattedValue(float value) {
            return format.format(value);
        }
    }

    /**
     * One row made of an icon glyph and a label, inflated from listitem_general into itself. The
     * icon is text, so its look comes from the typeface and color passed to setIcon.
     */
    private class ListItemView extends LinearLayout {
        private Context context;
        private TextView labelView, iconView;

        public ListItemView(Context context) {
            super(context);
            this.context = context;
            initViews();
        }

        private void initViews() {
            inflate(context, R.layout.listitem_general, this);
            this.iconView = findViewById(R.id.tv_listitem_icon);
            this.labelView = findViewById(R.id.tv_listitem_label);
        }

        public void setIcon(String icon, int color, Typeface face) {
            this.iconView.setText(icon);
            this.iconView.setTextColor(color);
            this.iconView.setTypeface(face);
        }

        public void setLabel(String label) {
            this.labelView.setText(label);
        }
    }

}
