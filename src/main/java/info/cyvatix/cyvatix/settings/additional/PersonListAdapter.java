/*
 * Feeds a RecyclerView with Person rows, keeping an unfiltered list and a filtered copy that is
 * the one actually shown. Binding draws each row's name and coloured avatar glyph, plus a clear
 * button whose look and tap action depend on whether the person has a nonzero timestamp. A
 * long-press starts a multi-select mode tracked by sort keys; while it is on, taps toggle
 * selection instead of going to the click listener, and each toggle reports the new count to the
 * action listener. Every filter rebuilds the shown list from the full list and keeps selected
 * people visible while selection mode is on.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BusinessRelation;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//==================================================================================================
// ::: adapter class that defines the appearance and function of list items
//==================================================================================================

public class PersonListAdapter extends RecyclerView.Adapter<PersonListAdapter.PersonViewHolder> {

    // ::: listener for clear requests and selection count changes
    public interface PersonActionListener {
        /**
         * Called with the bound person when the clear button of a row with a zero timestamp is
         * tapped; removing the person is left to the listener.
         */
        void onPersonClearRequested(Person person);
        /**
         * Receives the number of selected sort keys after every toggle, so zero means selection
         * mode has just ended.
         */
        void onSelectionCountChanged(int count);
    }

	// ::: displayed (filtered) and complete lists of people
	private final List displayedPeople;
	/**
	 * Source for every filter and reset. Both lists start as separate ArrayList copies of the
	 * constructor's list, so later changes to the caller's list do not reach the adapter.
	 */
	private List allPeople;

	/**
	 * Indexed by Person.getCode() during binding, so each code must be a valid index into this
	 * array or binding throws.
	 */
	private final String[] avatarIcons;
    private PersonSettingsFragment.OnSettingsPersonListListener clickListener;
    private PersonActionListener actionListener;

    /**
     * On exactly while selectedIds is non-empty: the first toggle turns it on and removing the
     * last id turns it off.
     */
    private boolean selectionMode = false;
    /**
     * Holds sort keys, not positions, so a selection still applies after a filter reorders or
     * hides rows; people sharing a sort key are selected together.
     */
    private ArrayList<Integer> selectedIds;
    /**
     * Taken from the parent in onCreateViewHolder and used by binding for strings, colours and
     * drawables; set to null again on detach.
     */
    private Context context;

    // ::: constructor
    public PersonListAdapter(
            List people,
            String[] avatarCodeStrings,
            PersonSettingsFragment.OnSettingsPersonListListener listener,
            PersonActionListener actionListener) {

        this.displayedPeople = new ArrayList<>(people);
        this.avatarIcons = avatarCodeStrings;
        this.clickListener = listener;
        this.actionListener = actionListener;

        this.allPeople = new ArrayList<>(people);
        selectedIds = new ArrayList<>();
    }

    // ::: view holder inner class that initialises layout
    public class PersonViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView iconView;
        public final TextView labelView;
        public final Button_MaterialIcons clearButton;
        public Person person;

        public PersonViewHolder(View view) {
            super(view);
            rootView = view;
            iconView = view.findViewById(R.id.tv_person_display_icon);
            labelView = view.findViewById(R.id.tv_person_display_label);
            clearButton = view.findViewById(R.id.btn_people_clear);
        }

        @Override
        public String toString() {
            // Adds the shown label to the default text, which helps when logging holders.
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    // ::: create layout
    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // RecyclerView creates a holder before binding it, so context is set by the time
        // bindPerson reads it.
        context = parent.getContext();
        View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_person_display, parent, false);
        return new PersonViewHolder(listItemView);
    }

    //:::  binds data to the item layout
    @Override
    public void onBindViewHolder(PersonViewHolder holder, final int position) {
        bindPerson(holder, position);
    }

    public void bindPerson(final PersonViewHolder holder, final int position) {

        // Kept on the holder so the click handlers read whichever person the recycled holder is
        // bound to at tap time, not the one from an earlier bind.
        holder.person = (Person) displayedPeople.get(position);
        holder.labelView.setText(((Person) displayedPeople.get(position)).getName());
        // Color.parseColor throws IllegalArgumentException if the stored colour string cannot be
        // parsed.
        holder.iconView.setTextColor(Color.parseColor(((Person) displayedPeople.get(position)).getColor()));

        TextView tvIconView = holder.iconView;
        // The avatar font supplies the glyphs whose codes are held in avatarIcons.
        tvIconView.setTypeface(app.util.TypefaceLoader.loadTypeface(tvIconView.getContext(), "fonts/avatar.ttf"));
        holder.iconView.setText(avatarIcons[((Person) displayedPeople.get(position)).getCode()]);

        // ::: attach click listener and pass item instance to the selection listener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap does nothing when clickListener is null, which is also the case after
                // detach; in selection mode it toggles the row instead of opening the person.
                if (clickListener != null) {
                    if (selectionMode) {
                        toggleSelection(holder);
                    } else {
                        clickListener.onPersonSelected(holder.person);
                    }
                }
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long-press toggles even outside selection mode, which starts it; returning
                // true consumes the event so no normal click follows.
                toggleSelection(holder);
                return true;
            }
        });

        // ::: setup clear behaviour and layout based on 'used' status
        if(holder.person.getTimestamp() != 0) {

            // ::: set button text to 'used' appearance
            holder.clearButton.setText(context.getString(R.string.ic_event_note));
            // A nonzero timestamp marks the person as used: the button shows a grey note icon and
            // a tap only shows a toast, so no clear request is sent.
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.grey_600));

            // ::: attach toast popup to inhibit clearing
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,
                            context.getString(R.string.cannot_delete_used_person),
                            Toast.LENGTH_SHORT).show();
                    }
            });

        } else {

            // ::: set button text to 'unused' appearance
            holder.clearButton.setText(context.getString(R.string.ic_clear));
            // With a zero timestamp the button shows a clear icon and forwards taps to the action
            // listener.
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.colorD0_1100));

            // ::: pass data to the action listener if clear button tapped
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onPersonClearRequested(holder.person);
                }
            });

        }

        // Recycled holders keep their old background, so it is set on every bind. Without this, a
        // reused view could still look selected for a row that is not.
        applySelectedBackground(holder, selectionMode && selectedIds.contains(holder.person.getSortKey()));
    }

    // ::: enables list item selection behaviour
    private void toggleSelection(PersonViewHolder holder) {

        Person person = holder.person;
        // Boxed as Integer so selectedIds.remove(id) removes by value. With an int, the call would
        // resolve to remove(int index).
        Integer id = person.getSortKey();

        // Example: long-press A gives mode on, [A] and count 1; tap B gives [A, B] and 2; tap A
        // gives [B] and 1; tap B gives [], mode off and 0.
        if(!selectionMode) {
            selectionMode = true;
            selectedIds.add(id);
            applySelectedBackground(holder, true);
        } else {
            if(selectedIds.contains(id)) {
                selectedIds.remove(id);
                applySelectedBackground(holder, false);

                if(selectedIds.isEmpty()) {
                    selectionMode = false;
                }
            } else {
                selectedIds.add(id);
                applySelectedBackground(holder, true);
            }
        }

        actionListener.onSelectionCountChanged(selectedIds.size());
    }

    // ::: selected and unselected background
    private void applySelectedBackground(PersonViewHolder holder, boolean selected) {

        if (selected) {
            // Only this holder's view is redrawn here; other rows pick up the selection state on
            // their next bind.
            holder.rootView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_listitem_selected));
        } else {
            holder.rootView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_selectable));
        }
    }

    // ::: counting the rows
    @Override
    public int getItemCount() {
        return displayedPeople.size();
    }

    // ::: cleanup references to avoid context leak when detached from the recycler view
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Dropping the listeners and context lets the fragment be collected while the adapter
        // object lives on; taps that arrive later find no click listener.
        super.onDetachedFromRecyclerView(recyclerView);
        clickListener = null;
        actionListener = null;
        context = null;
    }

    public void setPeople(List people) {

        // ::: ignore if <people> are null or empty
        if (people == null || people.size() == 0) {
            // A null or empty list is ignored, so this method cannot empty the adapter; clear()
            // does that.
            return;
        }

        // ::: clear existing recycler view data
        if (allPeople != null && allPeople.size() > 0) {
            // Replaces both lists with the new data, so any active filter is dropped. Selected ids
            // are kept even if those people are gone.
            displayedPeople.clear();
            allPeople.clear();
        }

        // ::: load data into recycler view list
        displayedPeople.addAll(people);
        allPeople.addAll(people);

        notifyDataSetChanged();
    }

    public void clear() {

        displayedPeople.clear();
        allPeople.clear();
        // Selection is reset without a count callback to the action listener.
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();

    }

    public void resetFilter() {

        displayedPeople.clear();
        // Shows the full list again without touching the selection.
        displayedPeople.addAll(allPeople);
        notifyDataSetChanged();
    }

    public void filterByName(String string){

        displayedPeople.clear();
        // An empty query shows everyone, the same as resetFilter.
        if (string.isEmpty()){
            displayedPeople.addAll(allPeople);
        } else {
            // Matching is a case-insensitive substring test in the default locale, e.g. the query
            // "An" matches "Joanna" and "ANDREW".
            String lowerQuery = string.toLowerCase();
            for (Person person : (List<Person>) allPeople) {


                // Selected people stay visible even when their name does not match, so a selection
                // is never hidden by a search.
                if (person.getName().toLowerCase().contains(lowerQuery) ||
                        (selectionMode &&
                                selectedIds.contains(person.getSortKey()))) {
                    displayedPeople.add(person);
                }

            }
        }

        notifyDataSetChanged();

    }

    public void filterByAttributes(boolean status, Gender[] genderSelection, FamilyRelation[] familySelection, IntimateRelation[] intimateSelection, BusinessRelation[] businessSelection, MiscRelation[] miscSelection) {

        displayedPeople.clear();

        for (Person person : (List<Person>) allPeople) {


            // The conditions are joined by OR, so a person is kept if its visibility differs from
            // status, if any one attribute is in its array, or if it is selected. Example: status
            // true, a visible person and no attribute in any array means the person is left out
            // unless selected.
            if (status != person.isVisible() ||
                    Arrays.asList(genderSelection).contains(person.getGender()) ||
                    Arrays.asList(familySelection).contains(person.getFamilyRelation()) ||
                    Arrays.asList(intimateSelection).contains(person.getIntimateRelation()) ||
                    Arrays.asList(businessSelection).contains(person.getBusinessRelation()) ||
                    Arrays.asList(miscSelection).contains(person.getMiscRelation()) ||
                    (selectionMode &&
                            selectedIds.contains(person.getSortKey()))) {
                displayedPeople.add(person);
            }

        }

        notifyDataSetChanged();
    }

    public void filterByExclusions(Gender[] genderSelection, FamilyRelation[] familySelection, IntimateRelation[] intimateSelection, BusinessRelation[] businessSelection, MiscRelation[] miscSelection) {

        displayedPeople.clear();

        for (Person person : (List<Person>) allPeople) {

            // Works like filterByAttributes without the visibility test: a person is kept if any
            // one attribute appears in its array, or if it is selected.
            if (Arrays.asList(genderSelection).contains(person.getGender()) ||
                    Arrays.asList(familySelection).contains(person.getFamilyRelation()) ||
                    Arrays.asList(intimateSelection).contains(person.getIntimateRelation()) ||
                    Arrays.asList(businessSelection).contains(person.getBusinessRelation()) ||
                    Arrays.asList(miscSelection).contains(person.getMiscRelation()) ||
                    (selectionMode &&
                            selectedIds.contains(person.getSortKey()))) {
                displayedPeople.add(person);
            }

        }

        notifyDataSetChanged();
    }

    public ArrayList getSelectedIds() {
        // Returns the live list rather than a copy, so changes made by the caller change the
        // adapter's selection state.
        return selectedIds;
    }
}
