/*
 * Hosts the additional settings screens in one container and acts as the common listener for the
 * location, action, person, event and factor fragments and dialogs shown in it. Choosing an entry
 * in a list fragment replaces the container with the matching edit fragment, animates it and adds
 * it to the back stack, so back or the home button return to the list. Filter dialogs report back
 * here, and their results are routed to the list fragment found by its tag. Person dialogs are
 * routed to the create or edit person fragment according to their origin. Back presses and touches
 * outside a focused text field are intercepted as well.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.model.CreateEnvironment;
import app.model.CreatePersonFragment;
import app.model.EditPersonFragment;
import app.model.PersonFilterDialog;
import app.model.PersonOrigin;
import app.model.Person;
import app.model.SameNameDialog;
import app.model.UnsavedPersonDialog;
import info.cyvatix.cyvatix.Items.Event.CreateEventFragment;
import app.event.EditEventFragment;
import app.event.EventItem;
import app.location.CreateLocationFragment;
import app.location.EditLocationFragment;
import app.location.LocationItem;
import app.actions.Action;
import app.actions.ActionCatalog;
import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionTarget;
import app.actions.ActionType;
import app.actions.EditActionFragment;
import filter.FilterTarget;
import app.settings.period.AdditionalSettingsFragment;
import factors.CreateFactorFragment;
import factors.EditFactorFragment;
import factors.Factor;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

public class SettingsAdditionalActivity extends BaseActivity implements
        SettingsLocationFragment.OnLocationListListener,
        CreateLocationFragment.OnLocationCreatedListener,
        EditLocationFragment.OnLocationEditedListener,
        ActionSettingsFragment.ActionPickListener,
        ActionCatalog.ActionCatalogListener,
        ActionFilterDialogFragment.ActionFilterListener,
        EditActionFragment.EditActionListener,
        PersonSettingsFragment.OnSettingsPersonListListener,
        CreatePersonFragment.CreatePersonListener,
        SameNameDialog.SameNameDecisionListener,
        UnsavedPersonDialog.NotSavedDecisionListener,
        PersonFilterDialog.PersonFilterListener,
        EditPersonFragment.EditPersonListener,
        CreateEventFragment.CreateEventListener,
        EditEventFragment.EditEventListener,
        EventSettingsFragment.SettingsEventListener,
        SettingsFactorFragment.OnFactorListListener,
        CreateFactorFragment.CreateFactorListener,
        EditFactorFragment.EditFactorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        int chosenTab = -1;
        // The requested tab matters only on a fresh start, when the fragment is created below.
        // Bundle.getInt returns 0 when the key is absent, so extras without this key ask for tab
        // 0, while no extras at all keeps -1.
        if(savedInstanceState == null && getIntent().getExtras() != null){
            chosenTab = getIntent().getExtras().getInt("CONST_ARG_OPEN_TAB");
        }

        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_settings_additional, frameLayout);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        int groupId = -1;
        int itemId = -1;
        // Finds the navigation entry titled with the edit_additional string, either a top-level
        // item or an item in a top-level item's submenu; a later match overwrites an earlier one,
        // and a top-level match sets groupId without touching itemId.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            if (navigationView.getMenu().getItem(i).getSubMenu() != null){
                for (int j = 0; j < navigationView.getMenu().getItem(i).getSubMenu().size(); j++){
                    // If nothing matches, groupId stays -1.
                    if(navigationView.getMenu().getItem(i).getSubMenu().getItem(j).getTitle().toString().equals(getString(R.string.edit_additional))){
                        groupId = i;
                        itemId = j;
                    }
                }
            }
            if(navigationView.getMenu().getItem(i).getTitle().toString().equals(getString(R.string.edit_additional))){
                groupId = i;
            }
        }

        // itemId stays -1 unless the match was inside a submenu, so this picks between checking
        // the top-level item and the submenu item; the menu must contain such an entry, since
        // getItem(-1) throws.
        if(itemId == -1) {
            navigationView.getMenu().getItem(groupId).setChecked(true);
        } else {
            navigationView.getMenu().getItem(groupId).getSubMenu().getItem(itemId).setChecked(true);
        }

        // On recreation the fragment manager restores the container and its back stack
        if (savedInstanceState != null) {
            return;
        }

        // chosenTab is -1 when the activity was started without extras, and it is passed on
        // unchanged for the fragment to interpret.
        AdditionalSettingsFragment fragment = AdditionalSettingsFragment.newInstance(chosenTab);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_settings, fragment);
        transaction.commit();
    }

    // onClick for app bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // With an empty back stack this calls the base class back handling directly, so
                // the person fragment checks in this class's onBackPressed are skipped; otherwise
                // it pops one edit screen.
                if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLocationCreated(String label) {

    }

    @Override
    public void onLocationChosen(LocationItem location) {
        // The edit fragment gets the location's id, label, color and icon as separate arguments
        // rather than the object itself.
        EditLocationFragment fragment = new EditLocationFragment();
        Bundle args = new Bundle();
        args.putInt("id", location.getId());
        args.putString("label", location.getLabel());
        args.putString("color", location.getColor());
        args.putString("icon", location.getIcon());
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first pair of animations runs on this replacement and the second pair on the reverse
        // when the entry is popped; addToBackStack is what lets back return to the list fragment.
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActionCreated(String settingKey, ActionTarget target) {

    }

    @Override
    public void onFactorChosen(Factor factor) {
        EditFactorFragment fragment = EditFactorFragment.newInstance(factor);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onFactorCreated(Factor factor) {

    }

    @Override
    public void onEventCreated(String eventName) {

    }

    @Override
    public void onSettingsActionSelected(Action action) {
        EditActionFragment fragment = new EditActionFragment();
        Bundle args = new Bundle();
        args.putInt("id", action.getId());
        args.putString("label", action.getLabel());
        args.putString("color", action.getColor());
        args.putString("icon", action.getIcon());
        // The type goes in as its toInt value, so reading it back needs the matching conversion
        // from int.
        args.putInt("type", action.getType().toInt());
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSelectAllTypes(ActionType[] typeArray, ActionFilterTarget target) {
        if(target == ActionFilterTarget.SETTINGS) {
            // Only results aimed at the settings target are handled, and only if a fragment can be
            // found under this tag; otherwise the result is dropped.
            ActionSettingsFragment fragment = (ActionSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsActionFragment");
            if (fragment != null) {
                fragment.setSelectedTypes(typeArray);
                // Selecting all types also resets the filter list to empty, whereas
                // onFilterApplied passes the checked filters on.
                fragment.setSelectedFilters(new ArrayList());
            }
        }
    }

    @Override
    public void onActionSaved(String label) {

    }

    @Override
    public void onFilterApplied(ActionType[] typeArray, ActionFilterTarget target, ArrayList checked) {
        if(target == ActionFilterTarget.SETTINGS) {
            ActionSettingsFragment fragment = (ActionSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsActionFragment");
            if (fragment != null) {
                fragment.setSelectedTypes(typeArray);
                fragment.setSelectedFilters(checked);
            }
        }
    }

    @Override
    public void onPersonFilterApplied(ArrayList specificChecked, ArrayList sexInitialChecked, ArrayList familyChecked, ArrayList intimateChecked, ArrayList businessChecked, ArrayList miscChecked, FilterTarget target) {
        if(target == FilterTarget.SETTINGS){
            // The six lists are forwarded unchanged to the person list fragment found by tag;
            // results for other targets are ignored.
            PersonSettingsFragment fragment = (PersonSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsPersonFragment");
            if(fragment != null) {
                fragment.updateFilters(specificChecked, sexInitialChecked, familyChecked, intimateChecked, businessChecked, miscChecked);
            }
        }
    }

    @Override
    public void onPersonSelected(Person person) {
        // The fragment gets this activity through its constructor and the person's sort key under
        // the "id" argument; its tag is how onBackPressed and onDecision look it up.
        EditPersonFragment newFragment = new EditPersonFragment(this);
        Bundle args = new Bundle();
        args.putInt("id", person.getSortKey());
        newFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, newFragment, "TAG_EditPersonFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onPersonSaved(String label) {

    }

    @Override
    public void onEditStart() {
        // Editing hides the support action bar, and onEditEnd and onFragmentDestroyed show it
        // again; the toolbar is set as the support action bar each time before use.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().hide();
        setAppBarVisible(true);
    }

    @Override
    public void onEditEnd() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().show();
    }

    @Override
    public void onFragmentDestroyed() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().show();
    }

    @Override
    public void onEventChosen(EventItem event){
        EditEventFragment fragment = EditEventFragment.newInstance(event);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onFactorEdited(String label) {

    }

    @Override
    public void onLocationEdited(String label) {

    }

    @Override
    public void onBackPressed(){
        CreatePersonFragment createFragment = (CreatePersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
        EditPersonFragment fragment = (EditPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_EditPersonFragment");
        // isVisible keeps a create or edit fragment that sits only on the back stack from taking
        // the back press; the create fragment is checked first, and each fragment gets its own
        // navigation method.
        if(createFragment != null && createFragment.isVisible()) {
            createFragment.onNavigateBack();
        } else if(fragment != null && fragment.isVisible()) {
            fragment.onNavigateUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPersonSaved(Person person, CreateEnvironment origin) {

    }

    @Override
    public void setActionBarTitle(String name) {
        getSupportActionBar().setTitle(name);
    }

    @Override
    public void onDecision(boolean abort, PersonOrigin origin) {
        // The boolean overload forwards a same-name decision to the fragment that started it,
        // chosen by origin: CREATE goes to the create person fragment and every other origin to
        // the edit fragment.
        if(origin == PersonOrigin.CREATE) {
            CreatePersonFragment fragment = (CreatePersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
            if (fragment != null) {
                fragment.onSameNameResult(abort);
            }
        } else {
            EditPersonFragment fragment = (EditPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_EditPersonFragment");
            if (fragment != null) {
                fragment.onSameNameResult(abort);
            }
        }
    }

    @Override
    public void onDecision(int result, PersonOrigin origin) {
        // The int overload routes the same way, but the two fragments expose differently named
        // handlers for the result.
        if(origin == PersonOrigin.CREATE) {
            CreatePersonFragment fragment = (CreatePersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
            if (fragment != null) {
                fragment.onNotSavedResult(result);
            }
        } else {
            EditPersonFragment fragment = (EditPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_EditPersonFragment");
            if (fragment != null) {
                fragment.onDialogResult(result);
            }
        }
    }

    @Override
    public void onSelectAll(FilterTarget target) {
        if(target == FilterTarget.SETTINGS){
            PersonSettingsFragment fragment = (PersonSettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SettingsPersonFragment");
            if(fragment != null){
                fragment.clearFilters();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        try {
            // On a touch down outside the focused EditText the field loses focus; the raw touch
            // coordinates are compared with the view's global visible rectangle.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    int rawX = (int)event.getRawX();
                    int rawY = (int)event.getRawY();
                    if (!r.contains(rawX, rawY)) {
                        v.clearFocus();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e){
            e.printStackTrace();
            // If normal dispatch throws, the event is reported as not handled instead of crashing
            // the activity.
            return false;
        }
    }
}
