/*
 * Lists persons in a RecyclerView, each with a rank count the user can change, and narrows the
 * list by category filters and a name search. allItems holds the full list and displayedItems the
 * shown subset. applyFilters rebuilds displayedItems from allItems after every change to the
 * filters, the search text or the items. Persons with a rank above zero pass both the filters and
 * the search and are placed ahead of the filter matches. A click reports the new count to the
 * listener and writes it into the person object, which both lists share.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BusinessRelation;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_PersonToggle;
import info.cyvatix.cyvatix.utils.ui_elements.Button_PersonToggleCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PersonCountAdapter extends RecyclerView.Adapter {
    private List displayedItems;
    private List allItems;
    private final String[] iconNames;
    private String searchText = "";
    /**
     * Null means visibility is not a filter criterion. setPositiveFilters sets it; setFilters and
     * clearFilters reset it to null.
     */
    private Boolean positiveFilter = null;
    /**
     * When false, applyFilters skips category matching. The category lists stay null until a
     * setter runs, and each setter assigns them before setting this flag to true.
     */
    private boolean filterActive = false;
    private List sexFilters;
    private List familyFilters;
    private List intimateFilters;
    private List businessFilters;
    private List miscFilters;

    private final SurveyPersonFragment.SurveyPersonListener listener;

    /**
     * displayedItems and allItems are separate lists that share the caller's Person objects, and
     * everyone is shown until a filter is set.
     */
    public PersonCountAdapter(List items, String[] iconNames, SurveyPersonFragment.SurveyPersonListener listener) {
        this.displayedItems = new ArrayList(items);
        this.iconNames = iconNames;
        this.listener = listener;
        this.allItems = new ArrayList(this.displayedItems);
    }

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final Button_PersonToggleCount countButton;
        public final Button_PersonToggle toggleButton;
        public Person person;

        public PersonViewHolder(View view) {
            super(view);
            rootView = view;
            countButton = view.findViewById(R.id.btn_ptc_listitem);
            toggleButton = view.findViewById(R.id.btn_pt_listitem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + toggleButton.getText() + "'";
        }
    }

    /**
     * Works in two stages: category filter, then search. Example with the positive filter true:
     * allItems [A rank 0 visible, B rank 2, C rank 0 hidden] gives [B, A]. A search for "c" then
     * keeps only B, because C never passed the first stage.
     */
    public void applyFilters(){
        this.displayedItems.clear();
        List alwaysVisiblePersons = new ArrayList();
        List filteredPersons = new ArrayList();

        if (this.filterActive) {
            Iterator it = this.allItems.iterator();

            while (it.hasNext()) {
                Person person = (Person) it.next();
                // entries with a count are always shown
                if(person.getRank()>0){
                    alwaysVisiblePersons.add(person);
                } else if (this.positiveFilter != null
                        && this.positiveFilter.booleanValue() == person.isVisible()
                        || this.sexFilters.contains(person.getGender())
                        || this.familyFilters.contains(person.getFamilyRelation())
                        || this.intimateFilters.contains(person.getIntimateRelation())
                        || this.businessFilters.contains(person.getBusinessRelation())
                        || this.miscFilters.contains(person.getMiscRelation())) {
                    // Reached when positiveFilter is set and equals isVisible, or when any one
                    // category list holds the person's value. The && binds before the ||s, so the
                    // category tests apply even when positiveFilter is null.
                    filteredPersons.add(person);
                }
            }
        } else {
            // With no filter active every person keeps its order from allItems, since nothing
            // lands in filteredPersons.
            alwaysVisiblePersons = new ArrayList(this.allItems);
        }

        // Ranked persons come first, then filter matches.
        List actualFilteredPersons = new ArrayList(alwaysVisiblePersons);
        actualFilteredPersons.addAll(filteredPersons);
        if (this.searchText.isEmpty()) {
            this.displayedItems.addAll(actualFilteredPersons);
        } else {
             Iterator it = actualFilteredPersons.iterator();
            while (it.hasNext()) {
                 Person person = (Person) it.next();
                // searchText is already lower case, so the name match ignores case.
                if (person.getRank()>0 ||person.getName().toLowerCase().contains(this.searchText)) {
                    this.displayedItems.add(person);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearFilters() {
        // The category lists are kept but go unused until a setter turns filterActive on again.
        this.positiveFilter = null;
        this.filterActive = false;
        applyFilters();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    public void setSearchText(String searchText) {
        // Lower-cased to match the lower-cased names in applyFilters. searchText must not be null.
        this.searchText = new String(searchText.toLowerCase());
        this.applyFilters();
    }


    /**
     * Filters on visibility as well as on categories: a person passes when isVisible equals
     * positiveFilter or when any category list contains its value. Arrays.asList wraps the given
     * arrays, so later writes to those arrays change the filter.
     */
    public void setPositiveFilters(boolean positiveFilter, Gender[] sexFilters, FamilyRelation[] familyFilters, IntimateRelation[] intimateFilters, BusinessRelation[] businessFilters, MiscRelation[] miscFilters) {
        this.positiveFilter = Boolean.valueOf(positiveFilter);
        this.sexFilters = Arrays.asList(sexFilters);
        this.familyFilters = Arrays.asList(familyFilters);
        this.intimateFilters = Arrays.asList(intimateFilters);
        this.businessFilters = Arrays.asList(businessFilters);
        this.miscFilters = Arrays.asList(miscFilters);
        this.filterActive = true;
        this.applyFilters();
    }

    /**
     * Like setPositiveFilters but without the visibility test, so only category membership admits
     * persons with rank zero.
     */
    public void setFilters(Gender[] sexFilters, FamilyRelation[] familyFilters, IntimateRelation[] intimateFilters, BusinessRelation[] businessFilters, MiscRelation[] miscFilters) {
        this.positiveFilter = null;
        this.sexFilters = Arrays.asList(sexFilters);
        this.familyFilters = Arrays.asList(familyFilters);
        this.intimateFilters = Arrays.asList(intimateFilters);
        this.businessFilters =  Arrays.asList(businessFilters);
        this.miscFilters = Arrays.asList(miscFilters);
        this.filterActive = true;
        this.applyFilters();
    }


    public void setItems(List newItems) {
        // Null or empty input is ignored, and the old list and display stay.
        if (newItems == null|| newItems.size() == 0) {
            return;
        }

        // A fresh copy, so later changes to newItems do not reach allItems.
        this.allItems = new ArrayList();
        this.allItems.addAll(newItems);
        applyFilters();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PersonViewHolder typedHolder = (PersonViewHolder) holder;
        bindItem(typedHolder, position);
    }
    /**
     * Visible persons get the toggle button and all others the count button. Each branch hides the
     * other button, because a reused holder may have shown the other kind.
     */
    public void bindItem(PersonViewHolder holder, int position) {
        holder.person = (Person) this.displayedItems.get(position);
        holder.toggleButton.setText(((Person) this.displayedItems.get(position)).getName());
        if (holder.person.isVisible()) {
            holder.countButton.setVisibility(View.GONE);
            holder.toggleButton.setVisibility(View.VISIBLE);
            // getCode indexes iconNames, so it must lie between 0 and iconNames.length - 1.
            holder.toggleButton.setIcon(this.iconNames[((Person) this.displayedItems.get(position)).getCode()]);
            // Color.parseColor needs a colour string such as "#RRGGBB" from getColor and throws
            // IllegalArgumentException otherwise.
            holder.toggleButton.setColorIcon(Color.parseColor(((Person) this.displayedItems.get(position)).getColor()));
            holder.toggleButton.setCount(holder.person.getRank());
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (PersonCountAdapter.this.listener != null) {
                        // Reports the button's current count under the person's sort key, then
                        // stores the count as the rank.
                        PersonCountAdapter.this.listener.onPersonScaleChanged(holder.person.getSortKey(), holder.toggleButton.getCount());
                        // displayedItems is filled from allItems, so both lists hold this same
                        // object and the indexOf lookups find it. The list is not refiltered here,
                        // so a person whose rank rises above zero keeps its position until the
                        // next applyFilters.
                        holder.person.setRank(holder.toggleButton.getCount());
                        ((Person) PersonCountAdapter.this.displayedItems.get(PersonCountAdapter.this.displayedItems.indexOf(holder.person))).setRank(holder.toggleButton.getCount());
                        ((Person) PersonCountAdapter.this.allItems.get(PersonCountAdapter.this.allItems.indexOf(holder.person))).setRank(holder.toggleButton.getCount());
                    }
                }
            });
            // Keeps the count-button setup below from running for visible persons.
            return;
        }
        holder.toggleButton.setVisibility(View.GONE);
        holder.countButton.setVisibility(View.VISIBLE);
        holder.countButton.setText(((Person) this.displayedItems.get(position)).getName());
        holder.countButton.setColorIcon(Color.parseColor(((Person) this.displayedItems.get(position)).getColor()));
        holder.countButton.setIcon(this.iconNames[((Person) this.displayedItems.get(position)).getCode()]);
        holder.countButton.setCount(holder.person.getRank());
        holder.countButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PersonCountAdapter.this.listener != null) {
                    // Same write-back as in the toggle branch, using the count button's value.
                    PersonCountAdapter.this.listener.onPersonScaleChanged(holder.person.getSortKey(), holder.countButton.getCount());
                    holder.person.setRank(holder.countButton.getCount());
                    ((Person) PersonCountAdapter.this.displayedItems.get(PersonCountAdapter.this.displayedItems.indexOf(holder.person))).setRank(holder.countButton.getCount());
                    ((Person) PersonCountAdapter.this.allItems.get(PersonCountAdapter.this.allItems.indexOf(holder.person))).setRank(holder.countButton.getCount());
                }
            }
        });
    }

    @NonNull
    @Override
    public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout holds both buttons, and bindItem chooses which one to show for each person.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_person_count, parent, false);
        return new PersonViewHolder(view);
    }
}
