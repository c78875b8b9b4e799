/*
 * Shows the feelings insights screen and routes callbacks between its tabbed host fragment,
 * selection pickers and dialogs. onCreate places a FeelTabsFragment in container_insights_feel
 * under a fixed tag, and the handlers find it again by that tag. Editing or comparing a domain
 * replaces the container with a person, location or action picker on the back stack. The picker's
 * confirm or cancel pops it, and confirmed items go to the current filter-compare tab when the
 * target is FILTER, otherwise to the compare dialog in that tab's child fragment manager. Filter
 * dialogs aimed at a picker are forwarded to it by tag, only when their target is INSIGHTS_FEEL.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.os.Bundle;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionType;
import filter.FilterTarget;
import app.insights.FeelDomain;
import app.insights.InsightFeelFilterCompareFragment;
import app.insights.FeelTabsFragment;
import app.insights.ItemAction;
import app.insights.SelectTarget;
import app.model.PersonFilterDialog;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lookup handlers below do nothing when a fragment they look for isn't found.
 */
public class InsightFeelActivity extends BaseActivity
                                    implements SelectionDialogFragment.SelectionActionListener, PersonFilterDialog.PersonFilterListener,
                                                ActionFilterDialogFragment.ActionFilterListener, PersonSelectFragment.PersonSelectListener,
                                                InsightsLocationSelectFragment.SelectLocationListener, InsightsActionSelectFragment.SelectActionListener,
                                                CompareDialogFragment.CompareDecisionListener, NexusDialogHost.NexusDialogListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.content_frame);
        // The layout goes into the content_frame view, which must already exist once
        // super.onCreate returns.
        getLayoutInflater().inflate(R.layout.activity_insight_feel, frameLayout);

        //Highlight appropriate nav item
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Every top-level item and every submenu entry is compared with the feelings string, and a
        // later match overwrites an earlier one. A submenu match checks that entry, otherwise the
        // top-level item is checked; a match at entry 2 of item 3 gives menuItem 3 and menuSubItem
        // 2. The menu title must therefore equal that string.
        int menuItem = -1;
        int menuSubItem = -1;
        Menu m = navigationView.getMenu();
        for (int i = 0;i < m.size();i++) {
            //Children
            if(m.getItem(i).getSubMenu()!=null){
                SubMenu subMenu = m.getItem(i).getSubMenu();
                for(int j=0;j < subMenu.size();j++){
                    if(m.getItem(i).getSubMenu().getItem(j).getTitle().toString().equals(getString(R.string.feelings))){
                        menuItem = i;
                        menuSubItem = j;
                    }
                }
            }
            if(m.getItem(i).getTitle().toString().equals(getString(R.string.feelings))){
                menuItem = i;
            }
        }
        if (menuSubItem == -1) {
            navigationView.getMenu().getItem(menuItem).setChecked(true);
        }
        else {
            navigationView.getMenu().getItem(menuItem).getSubMenu().getItem(menuSubItem).setChecked(true);
        }

        getSupportActionBar().setTitle(getString(R.string.feelings_insights));

        //Add fragment to content view
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the host itself, so adding one here
            // would give a second copy.
            return;
        }
        FeelTabsFragment nexusHostFragment = new FeelTabsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Every handler finds the host through this tag, so it must match each lookup below.
        fragmentTransaction.replace(R.id.container_insights_feel, nexusHostFragment, "CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onDataChanged(){
        super.onDataChanged();

        // After the base class handles the change, only the host's adapter is reset.
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
           nexusHostFragment.resetAdapter();
        }
    }

    @Override
    public void onProStatusChanged(){
        super.onProStatusChanged();

        // Handled the same way as onDataChanged.
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            nexusHostFragment.resetAdapter();
        }
    }

    /**
     * USE and DONTUSE switch comparison for the domain on the current tab. EDIT opens that
     * domain's picker seeded with the tab's current items and aimed at FILTER, so the confirm
     * handlers send the result back to the tab. The current tab must be an
     * InsightFeelFilterCompareFragment or the cast throws.
     */
    @Override
    public void onSelectionAction(FeelDomain domain, ItemAction action){
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if(filterFragment != null){
                switch (action) {
                    case USE:
                        filterFragment.enableCompare(domain);
                        break;
                    case DONTUSE:
                        filterFragment.disableCompare(domain);
                        break;
                    case EDIT:
                        ArrayList items = filterFragment.getItemsFor(domain);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        switch (domain) {
                            case PERSON:
                                fragmentTransaction.replace(R.id.container_insights_feel, PersonSelectFragment.newInstance(items, SelectTarget.FILTER), "CONST_TAG_INSIGHTS_FEEL_PERSON_FRAGMENT");
                                // The back stack entry lets the picker's confirm or cancel handler
                                // return to the host with popBackStack.
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                break;
                            case LOCATION:
                                fragmentTransaction.replace(R.id.container_insights_feel, InsightsLocationSelectFragment.newInstance(items, SelectTarget.FILTER), "CONST_TAG_INSIGHTS_FEEL_LOCATION_FRAGMENT");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                break;
                            case ACTION1:
                                // ACTION1 opens the action picker with true and ACTION2 with
                                // false; onSelectionConfirmed maps that flag back to the domain.
                                fragmentTransaction.replace(R.id.container_insights_feel, InsightsActionSelectFragment.newInstance(items, true, SelectTarget.FILTER), "CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                break;
                            case ACTION2:
                                fragmentTransaction.replace(R.id.container_insights_feel, InsightsActionSelectFragment.newInstance(items, false, SelectTarget.FILTER), "CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Opens the same pickers as EDIT, but seeded from the compare dialog's list for the domain and
     * aimed at COMPARISON. Nothing opens unless the dialog is found.
     */
    @Override
    public void onCompareRequested(FeelDomain domain){
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if (filterFragment != null) {
                // The dialog is looked up in the tab's child fragment manager, so it must have
                // been shown through that manager under this tag.
                CompareDialogFragment compareDialogFragment = (CompareDialogFragment)filterFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_COMPARE_DIALOG");
                if (compareDialogFragment != null) {
                    ArrayList items = compareDialogFragment.getDomainList(domain);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    switch (domain) {
                        case PERSON:
                            fragmentTransaction.replace(R.id.container_insights_feel, PersonSelectFragment.newInstance(items, SelectTarget.COMPARISON), "CONST_TAG_INSIGHTS_FEEL_PERSON_FRAGMENT");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;
                        case LOCATION:
                            fragmentTransaction.replace(R.id.container_insights_feel, InsightsLocationSelectFragment.newInstance(items, SelectTarget.COMPARISON), "CONST_TAG_INSIGHTS_FEEL_LOCATION_FRAGMENT");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;
                        case ACTION1:
                            fragmentTransaction.replace(R.id.container_insights_feel, InsightsActionSelectFragment.newInstance(items, true, SelectTarget.COMPARISON), "CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;
                        case ACTION2:
                            fragmentTransaction.replace(R.id.container_insights_feel, InsightsActionSelectFragment.newInstance(items, false, SelectTarget.COMPARISON), "CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Confirmed items are applied as person items: FILTER sends them to the tab, any other target
     * to the PERSON domain of the compare dialog.
     */
    @Override
    public void onConfirm(ArrayList items, SelectTarget filterOrCompare){
        // popBackStack only queues the pop, so the lookups below run against the current fragment
        // state.
        getSupportFragmentManager().popBackStack();
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if (filterFragment != null) {
                if (filterOrCompare == SelectTarget.FILTER) {
                    filterFragment.onPersonItemsChanged(items);
                } else {
                    CompareDialogFragment compareDialogFragment = (CompareDialogFragment)filterFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_COMPARE_DIALOG");
                    if (compareDialogFragment != null) {
                        compareDialogFragment.updateDomain(FeelDomain.PERSON, items);
                    }
                }
            }
        }
    }

    /**
     * Pops the back stack without applying anything.
     */
    @Override
    public void onCancel(){
        getSupportFragmentManager().popBackStack();
    }

    /**
     * The compare dialog's whole domain map is handed to the current tab.
     */
    @Override
    public void onCompareConfirmed(HashMap domainMap) {
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if (filterFragment != null) {
                filterFragment.applyFilterMap(domainMap);
            }
        }
    }

    /**
     * Filters with any other target are ignored. The six type lists go to the person picker found
     * by the tag it was opened with in onSelectionAction or onCompareRequested.
     */
    @Override
    public void onPersonFilterApplied(ArrayList specificFriendTypes, ArrayList generalFriendTypes, ArrayList acquaintanceTypes, ArrayList colleagueTypes, ArrayList romanticTypes, ArrayList miscTypes, FilterTarget target) {
        if (target==FilterTarget.INSIGHTS_FEEL) {
            PersonSelectFragment personSelectFragment = (PersonSelectFragment)getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_PERSON_FRAGMENT");
            if (personSelectFragment != null) {
                personSelectFragment.applyFilters(specificFriendTypes, generalFriendTypes, acquaintanceTypes, colleagueTypes, romanticTypes, miscTypes);
            }
        }
    }

    /**
     * Selecting all clears the person picker's filters.
     */
    @Override
    public void onSelectAll(FilterTarget target) {
        if (target==FilterTarget.INSIGHTS_FEEL) {
            PersonSelectFragment personSelectFragment = (PersonSelectFragment)getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_PERSON_FRAGMENT");
            if (personSelectFragment != null) {
                personSelectFragment.clearFilters();
            }
        }
    }

    /**
     * Location counterpart of onConfirm: pops the picker, then FILTER results go to the tab's
     * location items and others to the LOCATION domain of the compare dialog.
     */
    @Override
    public void onLocationConfirmed(ArrayList items, SelectTarget filterOrCompare) {
        getSupportFragmentManager().popBackStack();
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if (filterFragment != null) {
                if (filterOrCompare == SelectTarget.FILTER) {
                    filterFragment.onLocationItemsChanged(items);
                } else {
                    CompareDialogFragment compareDialogFragment = (CompareDialogFragment)filterFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_COMPARE_DIALOG");
                    if (compareDialogFragment != null) {
                        compareDialogFragment.updateDomain(FeelDomain.LOCATION, items);
                    }
                }
            }
        }
    }

    /**
     * Pops the back stack without applying anything.
     */
    @Override
    public void onLocationCancelled() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Pops the back stack without applying the selection.
     */
    @Override
    public void onSelectionCancelled() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * actionOrReason carries the flag the action picker was opened with: true for ACTION1, false
     * for ACTION2. For example, comparing ACTION2 opens the picker with false and COMPARISON, so
     * the confirmed items land in the dialog's ACTION2 domain. In FILTER mode the flag goes to
     * onActionItemsChanged instead.
     */
    @Override
    public void onSelectionConfirmed(ArrayList items, boolean actionOrReason, SelectTarget filteringOrComparing) {
        getSupportFragmentManager().popBackStack();
        FeelTabsFragment nexusHostFragment = (FeelTabsFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
        if(nexusHostFragment != null){
            InsightFeelFilterCompareFragment filterFragment = (InsightFeelFilterCompareFragment) nexusHostFragment.getCurrentFragment();
            if (filterFragment != null) {
                if (filteringOrComparing == SelectTarget.FILTER) {
                    filterFragment.onActionItemsChanged(items, actionOrReason);
                } else {
                    CompareDialogFragment compareDialogFragment = (CompareDialogFragment)filterFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_COMPARE_DIALOG");
                    if (compareDialogFragment != null) {
                        if (actionOrReason) {
                            compareDialogFragment.updateDomain(FeelDomain.ACTION1, items);
                        } else {
                            compareDialogFragment.updateDomain(FeelDomain.ACTION2, items);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only INSIGHTS_FEEL targets are handled; the items go to the action picker found by its tag.
     */
    @Override
    public void onFilterApplied(ActionType[] filterTypes, ActionFilterTarget target, ArrayList items) {
        if (target==ActionFilterTarget.INSIGHTS_FEEL) {
            InsightsActionSelectFragment actionSelectFragment = (InsightsActionSelectFragment)getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
            if (actionSelectFragment != null) {
                actionSelectFragment.applyFilter(items);
            }
        }
    }

    /**
     * Selecting all types clears the action picker's filter.
     */
    @Override
    public void onSelectAllTypes(ActionType[] filterTypes, ActionFilterTarget target) {
        if (target==ActionFilterTarget.INSIGHTS_FEEL) {
            InsightsActionSelectFragment actionSelectFragment = (InsightsActionSelectFragment)getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_ACTION_FRAGMENT");
            if (actionSelectFragment != null) {
                actionSelectFragment.clearFilter();
            }
        }
    }
}
