/*
 * Shows a dialog that lists, one group per FeelDomain header, the items whose ids were picked, and
 * hands the id map back to the host activity when OK is pressed. newInstance stores the headers
 * and the id map in the arguments. onCreateDialog reads them back, seeds resultsByDomain with an
 * empty list per header, binds an expandable adapter over that map and starts LoadAllDomainsTask,
 * which turns the ids into LabelItems off the UI thread and then refreshes the adapter.
 * updateDomain swaps one domain's ids and runs LoadDomainTask, which rebuilds that domain and
 * expands its group. Both tasks share idsMap and resultsByDomain with the fragment, so
 * updateDomain may only run after onCreateDialog has set them up.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;
import app.insights.FeelDomain;
import app.insights.LabelItem;
import app.location.LocationComparators;
import app.location.LocationItem;
import app.actions.Action;
import app.actions.ActionComparator;
import app.model.Person;
import app.model.PersonComparators;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CompareDialogFragment extends DialogFragment {

    /**
     * Tag used by the log line in updateDomain.
     */
    private final String LOGTAG = "DialogShowCurrentComp";
    /**
     * FeelDomain values in display order; a value's index here is the group index in the list
     * view, which LoadDomainTask uses to pick the group to expand.
     */
    private ArrayList headers;
    /**
     * Maps each FeelDomain to its list of selected ids; the whole map is passed to the listener on
     * OK.
     */
    private HashMap idsMap;
    /**
     * Maps each FeelDomain to the LabelItems built from its ids; written on background threads by
     * the tasks and read by the adapter on the UI thread.
     */
    private HashMap resultsByDomain;
    private CompareExpandableAdapter adapter;
    private CompareDecisionListener listener;
    private CircularProgressIndicator progressIndicator;
    private ExpandableListView expandableListView;

    public CompareDialogFragment() {
    }

    /**
     * Both values go into the arguments as Serializable; headers is later iterated as FeelDomain
     * values, so labels must hold FeelDomain entries, and idsMap needs a list for each of them.
     */
    public static CompareDialogFragment newInstance(ArrayList labels, HashMap idsMap) {
        CompareDialogFragment fragment = new CompareDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("ids_map", idsMap);
        args.putSerializable("headers", labels);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the stored list object itself, or null when the domain has no entry.
     */
    public ArrayList getDomainList(FeelDomain domain) {
       return (ArrayList)idsMap.get(domain);
    }

    /**
     * The new list replaces the old one before the reload starts, so the task reads the new ids;
     * idsMap must already exist, which holds only after onCreateDialog.
     */
    public void updateDomain(FeelDomain domain, ArrayList selectedIds) {
        idsMap.put(domain, selectedIds);
        Log.e(LOGTAG, "domain# " + idsMap.keySet().size());
        LoadDomainTask loadDomainTask = new LoadDomainTask(getContext(), domain);
        loadDomainTask.execute();
    }

    public interface CompareDecisionListener {
        void onCompareConfirmed(HashMap idsMap);
    }

    /**
     * Reloads a single domain: resolves its ids to LabelItems in doInBackground, then refreshes
     * the adapter and expands that domain's group.
     */
    private class LoadDomainTask extends AsyncTask<Void, Void, Void> {
        Context context;
        FeelDomain domain;

        public LoadDomainTask(Context context, FeelDomain domain) {
            this.context = context;
            this.domain=domain;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //runs on a background thread, so no UI updates here

            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);

                ArrayList availableResults = new ArrayList();
                // idsMap must hold a list for this domain; an empty list skips the database and
                // stores an empty result.
                ArrayList selectedResults = (ArrayList)idsMap.get(domain);
                if (selectedResults.size() > 0) {

                    // Each case loads the records for the ids, sorts them by name and copies
                    // label, subtitle and color into a LabelItem; any other domain leaves the
                    // result empty.
                    switch (domain) {
                        case PERSON:
                            final List<Person> persons = dbHelper.getPersons(selectedResults, 0);
                            new PersonComparators();
                            Collections.sort(persons, PersonComparators.byName);


                            for (Person localItem : persons) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getName());
                                // A person's subtitle is the entry of the avatars string array at
                                // the person's code, so the code must be a valid index into that
                                // array.
                                item.setSubtitle(context.getResources().getStringArray(R.array.avatars)[localItem.getCode()]);
                                item.setColor(localItem.getColor());
                                availableResults.add(item);
                            }

                            break;
                        case LOCATION:
                            final List<LocationItem> locations = dbHelper.loadLocations(selectedResults, 0);
                            new LocationComparators();
                            Collections.sort(locations, LocationComparators.byName);
                            for (LocationItem localItem : locations) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                availableResults.add(item);
                            }
                            break;
                        // ACTION1 and ACTION2 run the same loading path; they differ only in which
                        // domain's id list is read.
                        case ACTION1:
                            final List<Action> actions1 = dbHelper.loadActionsById(selectedResults, 0);
                            new ActionComparator();
                            Collections.sort(actions1, ActionComparator.byName);
                            for (Action localItem : actions1) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                availableResults.add(item);
                            }
                            break;
                        case ACTION2:
                            final List<Action> actions2 = dbHelper.loadActionsById(selectedResults, 0);
                            new ActionComparator();
                            Collections.sort(actions2, ActionComparator.byName);
                            for (Action localItem : actions2) {
                                LabelItem item = new LabelItem();
                                item.setLabel(localItem.getLabel());
                                item.setSubtitle(localItem.getSubtitle());
                                item.setColor(localItem.getColor());
                                availableResults.add(item);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The background thread writes into a HashMap that the UI thread reads in updateData.
                // Safety relies on AsyncTask running onPostExecute only after doInBackground has
                // finished.
                resultsByDomain.put(domain, availableResults);

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the new result is already in
         * resultsByDomain.
         */
        @Override
        protected void onPostExecute(Void input) {


            super.onPostExecute(input);
            //attach the result in the onPostExecute method since this will run on UI thread

                if ((headers != null) && (headers.size() > 0)) {
                    // The adapter is read back from the list view rather than from the field.
                    // updateData receives the whole map, so every group is refreshed, not only this
                    // domain.
                    ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                    ((CompareExpandableAdapter) adapter).updateData(headers, resultsByDomain);
                    // This task has no onPreExecute, so it only hides the indicator;
                    // LoadAllDomainsTask is the one that shows it.
                    progressIndicator.setVisibility(View.GONE);
                    // Expands each group whose header is this domain; with headers [PERSON,
                    // LOCATION] and domain LOCATION, i = 1 matches and group 1 opens. Enum values
                    // are single instances, so == is enough.
                    for(int i=0; i < headers.size(); i++) {
                        if(headers.get(i)==domain) {
                            expandableListView.expandGroup(i);
                        }
                    }
                }

        }
      }

    /**
     * Builds the results for every header in one background pass, used for the first load of the
     * dialog.
     */
    private class LoadAllDomainsTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public LoadAllDomainsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //runs on a background thread, so no UI updates here

            if ((headers != null) && (headers.size() > 0)) {

                MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);

               // Headers are visited in order and each one's result is replaced, so every header
               // ends with a list in resultsByDomain.
               for (FeelDomain domain : (ArrayList<FeelDomain>)headers) {
                    ArrayList availableResults = new ArrayList();
                    // Every header needs an entry in idsMap; a header with an empty list gets an
                    // empty result.
                    ArrayList selectedResults = (ArrayList)idsMap.get(domain);
                    if (selectedResults.size() > 0) {

                        switch (domain) {
                            case PERSON:
                                final List<Person> persons = dbHelper.getPersons(selectedResults, 0);
                                new PersonComparators();
                                Collections.sort(persons, PersonComparators.byName);


                                for (Person localItem : persons) {
                                    LabelItem item = new LabelItem();
                                    item.setLabel(localItem.getName());
                                    item.setSubtitle(context.getResources().getStringArray(R.array.avatars)[localItem.getCode()]);
                                    item.setColor(localItem.getColor());
                                    availableResults.add(item);
                                }

                                break;
                            case LOCATION:
                                final List<LocationItem> locations = dbHelper.loadLocations(selectedResults, 0);
                                new LocationComparators();
                                Collections.sort(locations, LocationComparators.byName);
                                for (LocationItem localItem : locations) {
                                    LabelItem item = new LabelItem();
                                    item.setLabel(localItem.getLabel());
                                    item.setSubtitle(localItem.getSubtitle());
                                    item.setColor(localItem.getColor());
                                    availableResults.add(item);
                                }
                                break;
                            case ACTION1:
                                final List<Action> actions1 = dbHelper.loadActionsById(selectedResults, 0);
                                new ActionComparator();
                                Collections.sort(actions1, ActionComparator.byName);
                                for (Action localItem : actions1) {
                                    LabelItem item = new LabelItem();
                                    item.setLabel(localItem.getLabel());
                                    item.setSubtitle(localItem.getSubtitle());
                                    item.setColor(localItem.getColor());
                                    availableResults.add(item);
                                }
                                break;
                            case ACTION2:
                                final List<Action> actions2 = dbHelper.loadActionsById(selectedResults, 0);
                                new ActionComparator();
                                Collections.sort(actions2, ActionComparator.byName);
                                for (Action localItem : actions2) {
                                    LabelItem item = new LabelItem();
                                    item.setLabel(localItem.getLabel());
                                    item.setSubtitle(localItem.getSubtitle());
                                    item.setColor(localItem.getColor());
                                    availableResults.add(item);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                   // Stored even when empty, so a header whose ids were cleared shows an empty
                   // group instead of stale items.
                   resultsByDomain.put(domain, availableResults);
                }

            }
            return null;
        }

        /**
         * Back on the UI thread the adapter gets the filled map; no group is expanded here, unlike
         * LoadDomainTask.
         */
        @Override
        protected void onPostExecute(Void input) {


            super.onPostExecute(input);
            //attach the result in the onPostExecute method since this will run on UI thread

                if ((headers != null) && (headers.size() > 0)) {
                    ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                    ((CompareExpandableAdapter) adapter).updateData(headers, resultsByDomain);
                    progressIndicator.setVisibility(View.GONE);
                }

        }

        /**
         * Shows the indicator on the UI thread before the database work starts; onPostExecute
         * hides it again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host context must implement CompareDecisionListener; otherwise attaching fails with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            listener = (CompareDecisionListener) context;
         } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement CompareDecisionListener");
        }
    }

    /**
     * Steps run in order: read the arguments, seed the results map, build the adapter and view,
     * start the load, then add the buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments headers stays null, and the loop below iterates it, so the fragment
        // must be created through newInstance.
        if (args != null) {
            headers = (ArrayList) args.getSerializable("headers");
            idsMap = (HashMap) args.getSerializable("ids_map");
         }

        listener = (CompareDecisionListener) getActivity();
        // One empty list per header lets the adapter draw every group before the background load
        // has filled any of them.
        resultsByDomain = new HashMap<>();
        for (FeelDomain domain : (ArrayList<FeelDomain>)headers) {
            resultsByDomain.put(domain,  new ArrayList());
        }
        // The adapter is created over the same map object the tasks later fill, and updateData hands
        // that map over again.
        adapter=new CompareExpandableAdapter(getContext(), headers, resultsByDomain);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Inflated without a parent because AlertDialog.Builder attaches the view through setView.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_show_compare, null);

        progressIndicator = dialogView.findViewById(R.id.pi_feel_show_compare);
        expandableListView = (ExpandableListView) dialogView.findViewById(R.id.xlistview_feel_show_compare);

        // The adapter is set before the task starts, so both tasks' onPostExecute can read it back
        // from the list view.
        expandableListView.setAdapter(adapter);
        LoadAllDomainsTask loadAllDomainsTask = new LoadAllDomainsTask(getContext());
        loadAllDomainsTask.execute();

        builder.setView(dialogView);
        // Add the buttons
        builder.setTitle(getString(R.string.compare_selection)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Passes the current idsMap, so any changes made through updateDomain reach the
                // host.
                listener.onCompareConfirmed(idsMap);
                dismiss();

            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the listener hears nothing.
                        CompareDialogFragment.this.dismiss();
                     }
                });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't close it, so it is closed through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Drops the host reference so the fragment holds no detached activity.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
   }
}
