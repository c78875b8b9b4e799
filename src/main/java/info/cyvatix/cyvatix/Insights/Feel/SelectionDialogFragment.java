/*
 * Shows the items of one FeelDomain whose ids are in the current selection, with Use, Edit and
 * Don't use buttons that each report the domain and an ItemAction to the host activity.
 * newInstance stores the ids and the domain; onCreateDialog reads them, sets up a RecyclerView
 * with a LabelAdapter over the items list and a typeface picked by domain, then starts
 * LoadSelectionItemsTask. The task copies the ids, builds name-sorted LabelItems in the
 * background, and on the UI thread either passes them to the adapter or empties the shown list.
 * updateSelection refills selectedIds in place and runs the task again.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;
import app.insights.FeelDomain;
import app.insights.ItemAction;
import app.insights.LabelAdapter;
import app.insights.LabelItem;
import app.model.Person;
import app.model.PersonComparators;
import app.location.LocationComparators;
import app.location.LocationItem;
import app.actions.Action;
import app.actions.ActionComparator;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectionDialogFragment extends DialogFragment {

    /**
     * Ids from the arguments; updateSelection changes this list's contents instead of replacing
     * it.
     */
    private ArrayList selectedIds;
    /**
     * Replaced by a fresh list on each load that has ids; starts as the same list the adapter was
     * built with.
     */
    private List items;
    // the list the adapter shows; updateItems ignores an empty list, so clearing goes through this
    private List shownItems;
    /**
     * Chooses which loader runs in the task and which font the adapter uses.
     */
    private FeelDomain domain;
    private RecyclerView recyclerView;
    /**
     * 1 or less gives a single-column LinearLayoutManager; a larger value gives a grid with that
     * many columns.
     */
    private int spanCount = 1;
    private SelectionActionListener listener;
    private CircularProgressIndicator progressIndicator;

    public SelectionDialogFragment() {
    }

    /**
     * Ids go in as an Integer ArrayList and the domain under "misc"; onCreateDialog reads both
     * keys back.
     */
    public static SelectionDialogFragment newInstance(FeelDomain filterSet, ArrayList labels) {
        SelectionDialogFragment fragment = new SelectionDialogFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("ids", labels);
        args.putSerializable("misc", filterSet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears and refills the existing list, so selectedIds must already be set by onCreateDialog;
     * the task then reloads with the new ids.
     */
    public void updateSelection( ArrayList selectedIds) {
            this.selectedIds.clear();
            this.selectedIds.addAll(selectedIds);
            LoadSelectionItemsTask loadItemsTask = new LoadSelectionItemsTask(getContext());
            loadItemsTask.execute();
    }

    public interface SelectionActionListener {
        void onSelectionAction(FeelDomain domain, ItemAction action);
     }

    /**
     * Loads LabelItems for the selected ids of the fragment's domain and pushes them into the
     * RecyclerView's adapter.
     */
    private class LoadSelectionItemsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        ArrayList ids;
        public LoadSelectionItemsTask(Context context) {
            this.context = context;
            // Copies the ids on the calling thread, so a later updateSelection can't change the
            // list the background work reads; null stays null.
            this.ids = (selectedIds == null) ? null : new ArrayList(selectedIds);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The local name shadows the field, so the background code reads only the snapshot.
            ArrayList selectedIds = ids;

            // With no ids, items stays as it was and onPostExecute shows an empty list instead.
            if ((selectedIds!= null) && (selectedIds.size() > 0)) {
                MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);
                // A new list is built here rather than refilling the one the adapter was given;
                // onPostExecute passes it over.
                items=new ArrayList();

                    // Each case loads the records for the ids, sorts them by name and copies
                    // label, subtitle and color into a LabelItem; any other domain leaves the list
                    // empty.
                    switch (domain) {
                        case PERSON:
                            final List<Person> persons = dbHelper.getPersons(selectedIds, 0);
                            new PersonComparators();
                            Collections.sort(persons, PersonComparators.byName);


                            for (Person localItem : persons) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getName());
                                // The subtitle is the avatars string at the person's code, so the
                                // code must be a valid index into that array.
                                item.setSubtitle(context.getResources().getStringArray(R.array.avatars)[localItem.getCode()]);
                                item.setColor(localItem.getColor());
                                items.add(item);
                            }

                            break;
                        case LOCATION:
                            final List<LocationItem> locations = dbHelper.loadLocations(selectedIds, 0);
                            new LocationComparators();
                            Collections.sort(locations, LocationComparators.byName);
                            for (LocationItem localItem : locations) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                items.add(item);
                            }
                            break;
                        case ACTION1:
                            final List<Action> actions1 = dbHelper.loadActionsById(selectedIds, 0);
                            new ActionComparator();
                            Collections.sort(actions1, ActionComparator.byName);
                            for (Action localItem : actions1) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                items.add(item);
                            }
                            break;
                        case ACTION2:
                            final List<Action> actions2 = dbHelper.loadActionsById(selectedIds, 0);
                            new ActionComparator();
                            Collections.sort(actions2, ActionComparator.byName);
                            for (Action localItem : actions2) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                items.add(item);
                            }
                            break;
                        default:
                            break;
                    }

            }
            return null;
        }

        /**
         * Runs on the UI thread and decides from the snapshot, not the field, so it matches what
         * doInBackground saw.
         */
        @Override
        protected void onPostExecute(Void input) {


            super.onPostExecute(input);
            //attach the result in the onPostExecute method since this will run on UI thread
            LabelAdapter itemsAdapter = (LabelAdapter) recyclerView.getAdapter();
            // With ids the new list goes to the adapter; with none, for example after
            // updateSelection with an empty list, the first-shown list is cleared and the view
            // redrawn.
            if ((ids!= null) && (ids.size() > 0)) {
                itemsAdapter.updateItems(items);
            } else {
                shownItems.clear();
                itemsAdapter.notifyDataSetChanged();
            }
            // Hidden in both branches, so the indicator never stays on after a load.
            progressIndicator.setVisibility(View.GONE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background load begins.
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host context must implement SelectionActionListener; otherwise attaching fails with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            listener = (SelectionActionListener) context;
         } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SelectionActionListener");
        }
    }

    /**
     * Reads the arguments, builds the list and its adapter, starts the load, then adds the three
     * buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

         Bundle args = getArguments();
        if (args != null) {
            domain= (FeelDomain)args.getSerializable("misc");
            selectedIds = args.getIntegerArrayList("ids");
         }

        listener = (SelectionActionListener) getActivity();
        // items and shownItems start as the same list, which is the one the adapter receives
        // below.
        items = new ArrayList();
        shownItems = items;
        LabelItem noSelection = new LabelItem();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_show_selection, null);

        progressIndicator = dialogView.findViewById(R.id.pi_feel_filter_selection);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.rv_feel_selection);
         // spanCount is 1 here, so the linear layout is used.
         if(spanCount<=1) {
             recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
         } else {
             recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
         }
        Typeface tf;
        // domain must be set from the arguments; PERSON uses the avatar font, every other domain
        // the Material icons font.
        if(domain.equals(FeelDomain.PERSON)) {
            tf=TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
        } else {
            tf=TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        }

        // The adapter is attached before the task starts, so onPostExecute finds it through
        // getAdapter.
        recyclerView.setAdapter(new LabelAdapter(items, tf));

        // First load uses the ids from the arguments.
        LoadSelectionItemsTask loadItemsTask = new LoadSelectionItemsTask(getContext());
        loadItemsTask.execute();

        builder.setView(dialogView);
        // Add the buttons
        builder.setTitle(getString(R.string.current_selection)).setPositiveButton(R.string.use, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSelectionAction(domain,ItemAction.USE);
            }
        })
                .setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSelectionAction(domain,ItemAction.EDIT);
                    }
                })
                .setNegativeButton(R.string.dont_use, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSelectionAction(domain,ItemAction.DONTUSE);
                    }
                });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't close it, so a choice is made through a button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Drops the host reference so button clicks can't reach a detached activity.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Widens the dialog window to full width with height fitting its content; done here because
     * the dialog and its window exist by onResume.
     */
    @Override public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
}
