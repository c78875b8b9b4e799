/*
 * A screen for creating a new Person. It has a name field, an avatar pager that wraps around, a
 * color picker, five collapsible radio groups that map to relation and gender enum values, a
 * generic/specific choice and, in survey mode only, a count spinner. Every widget writes straight
 * into the shared `person` field. `originalPerson` is compared with it on back navigation to
 * decide whether to ask about unsaved changes. `savePerson` may pause for a same-name dialog,
 * whose answer returns through `onSameNameResult` and runs `savePerson` again with
 * `pendingSameName` set. The host activity must implement `CreatePersonListener`, and
 * `loadAvatars` runs in `onAttach` so the padded avatar list is ready before `onCreateView` builds
 * the pager.
 */
package app.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ExpandCollapseAnimation;
import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreatePersonFragment extends Fragment{

    /**
     * Interface definition for callbacks to be invoked by events in this fragment, to be implemented
     * by the host Activity.
     */
    public interface CreatePersonListener {
        /**
         * Called from `onDestroy`, before the fragment's own teardown.
         */
        void onFragmentDestroyed();
        /**
         * Called from `savePerson` right after the insert and before the fragment pops itself.
         */
        void onPersonSaved(Person person, CreateEnvironment createEnvironment);
    }

    private final String TAG = "TAG_create_person";

    /**
     * Set in `onAttach` and cleared in `onDetach`. It is non-null only while the fragment is
     * attached.
     */
    CreatePersonListener createListener;


    /**
     * Read from the `person_create_environment` argument, or SETTINGS when there are no arguments.
     * SURVEY turns on the count spinner and the count-row animation.
     */
    private CreateEnvironment createEnvironment;

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    Button saveButton;
    Button cancelButton;


    private LinearLayout countLayout;
    Button leftButton;
    Button rightButton;

    private Person person;
    Person originalPerson;


    /**
     * Measured heights of the five expandable groups, by index: 0 gender, 1 family, 2 private, 3
     * business, 4 misc. The array is allocated in `onCreateView` before the setup calls that post
     * writes into it.
     */
    private int[] itemHeights;

    private EditText nameEditText;

    private ViewPager pager;
    private ColorPicker colorPicker;

    int selectedColor;
    private PagerAdapter pagerAdapter;
    String[] avatarNames;
    List avatarList;
    String[] avatarEntries;
    private final static String DIALOG_SAME_NAME = "dialog_same_name";
    /**
     * Pads the avatar list with the last entry in front and the first entry at the end. For
     * example, entries [A,B,C] become [C,A,B,C,A]. Pager page p then shows avatar index p-1, and
     * pages 0 and n+1 are copies used for wrapping.
     */
    private void loadAvatars(){
        avatarEntries = getResources().getStringArray(R.array.avatars);
        //Place last avatar as virtual first
        //This ensures scrolling works
        avatarList = new ArrayList<>();
        avatarList.add(avatarEntries[avatarEntries.length-1]);
        avatarList.addAll(Arrays.asList(avatarEntries));
        //Place first avatar as virtual last
        //This ensures scrolling works
        avatarList.add(avatarEntries[0]);
        avatarNames = new String[avatarList.size()];
        avatarNames = (String[])avatarList.toArray(avatarNames);
    }



    /**
     * Only a person whose sort key is -1 is inserted. Any other person leaves without saving.
     * `pendingSameName` drives a matching name: -1 means no answer yet, so the dialog is shown and
     * the method returns. 0 means abort, so the state is reset to -1 and nothing is saved. 1 falls
     * through to the insert.
     */
    private void savePerson(){

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getActivity());
        if(person.getSortKey() == -1) {
            //This is a new Person (else exit without saving)
            if (moodDatabaseHelper.hasPerson(person, 0)) {
                if(pendingSameName == -1){
                    showSameNameDialog();
                    return;
                }
                else if(pendingSameName == 0){
                    pendingSameName = -1;
                    return;
                }
            }
            moodDatabaseHelper.insertPerson(person, 0);
            createListener.onPersonSaved(person, createEnvironment);
            // The listener is notified before the screen is popped.
            getParentFragmentManager().popBackStack();
        }


    }

    /**
     * Hides the radio group and lets the button expand or collapse it
     */
    private void setupExpandableSection(Context context, RadioGroup radioGroup, Button expandButton, final int index){

        // Posted so the height is read after layout. The group is then hidden, so it has to be
        // laid out visible for a non-zero height.
        radioGroup.post(new Runnable() {
            @Override
            public void run() {
                itemHeights[index] = radioGroup.getHeight();
                radioGroup.setVisibility(View.GONE);
            }
        });

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // `ExpandCollapseAnimation` is created with duration 400 and a mode. Expanding
                // starts from the height stored for this group.
                if(radioGroup.getVisibility() == View.GONE){
                    //Mode 0 expands, mode 1 collapses
                    ExpandCollapseAnimation expandAniMenu = new ExpandCollapseAnimation(radioGroup , 400, 0 );
                    expandAniMenu.setStartHeight(itemHeights[index]);
                    radioGroup.startAnimation(expandAniMenu);

                    expandButton.setText(getString(R.string.ic_keyboard_arrow_up));
                }
                else{
                    ExpandCollapseAnimation expandAniMenu = new ExpandCollapseAnimation(radioGroup , 400, 1 );
                    // The height is measured again just before collapsing, so the next expand uses
                    // the group's current size.
                    itemHeights[index] = radioGroup.getHeight();
                    radioGroup.startAnimation(expandAniMenu);
                    expandButton.setText(getString(R.string.ic_keyboard_arrow_down));
                }
            }
        });

    }

    /**
     * The collapsing toolbar shows the person's name as the screen title.
     */
    private void updateTitle(String name){
        collapsingToolbar.setTitle(name);
    }

    private void bindButtons(View parentView){

        // Cancel pops the screen directly, without the unsaved-changes check that
        // `handleBackPressed` does.
        cancelButton = (Button) parentView.findViewById(R.id.btn_person_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        saveButton = (Button) parentView.findViewById(R.id.btn_person_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePerson();
            }
        });

    }


    /**
     * Called only in SURVEY. `countLayout` stays null otherwise, and the specificity listener
     * touches it only in SURVEY.
     */
    private void setupCountSpinner(View parentView){
        countLayout = (LinearLayout) parentView.findViewById(R.id.ll_createperson_count);
        Spinner countSpinner = (Spinner) parentView.findViewById(R.id.spinner_person_count);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.person_counts, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countSpinner.setAdapter(spinnerAdapter);

        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position p becomes rank p+1. Position 0 gives rank 1, which matches the
                // default set in `onCreate`.
                person.setRank(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });

    }


    /**
     * Button i in the group maps to `businessValues[i]`. The array must match the layout's radio
     * buttons in count and order.
     */
    List<RadioButton> businessButtons;
    private BusinessRelation[] businessValues;
    private void setupBusinessRadios(View parentView){

        RadioGroup businessGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_business);
        Button bgButton = (Button) parentView.findViewById(R.id.btn_person_business_inflate);

        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        bgButton.setTypeface(fontIcon);

        setupExpandableSection(getActivity(), businessGroup, bgButton , 3 );
        businessButtons = AppUtils.findRadioButtons(businessGroup);
        businessValues = new BusinessRelation[]{
                BusinessRelation.COLLEAGUE,
                BusinessRelation.ASSOCIATE,
                BusinessRelation.BOSS,
                BusinessRelation.EMPLOYEE,
                BusinessRelation.SUPERIOR ,
                BusinessRelation.SUBORDINATE ,
                 BusinessRelation.CUSTOMER ,
                BusinessRelation.CLIENT ,
                 BusinessRelation.AGENT ,
                 BusinessRelation.OTHER  ,
                 BusinessRelation.NOTSELECTED
        };
        List<BusinessRelation> businessList = Arrays.asList(businessValues);
        // The person's current relation must be one of the listed values. Otherwise `indexOf`
        // gives -1 and `get(-1)` throws.
        int indexToCheck = businessList.indexOf(person.getBusinessRelation());
        businessButtons.get(indexToCheck).setChecked(true);

        businessGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 is reported when the group's check is cleared, and that case is skipped.
                if(checkedId != -1){
                    RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                    int checkedIndex = businessButtons.indexOf(checkedButton);
                    person.setBusinessRelation(businessValues[checkedIndex]);
                }
            }
        });

    }


    List<RadioButton> familyButtons;
    private FamilyRelation[] familyValues;
    /**
     * Same mapping as the business group: the button order must match `familyValues`, and the
     * person's relation must appear in it.
     */
    private void setupFamilyRadios(View parentView){

        RadioGroup familyGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_family);
        Button fgButton = (Button) parentView.findViewById(R.id.btn_person_family_inflate);

        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        fgButton.setTypeface(fontIcon);

        setupExpandableSection(getActivity(), familyGroup, fgButton , 1 );
        familyButtons = AppUtils.findRadioButtons(familyGroup);
        familyValues = new FamilyRelation[] {
                FamilyRelation.SPOUSE,
                FamilyRelation.CHILD,
                FamilyRelation.GRANDCHILD,
                FamilyRelation.PARENT,
                FamilyRelation.GRANDPARENT,
                FamilyRelation.SIBLING,
                FamilyRelation.OTHER,
                FamilyRelation.NOTSELECTED
        };
        List<FamilyRelation> familyList = Arrays.asList(familyValues);
        int indexToCheck = familyList.indexOf(person.getFamilyRelation());
        familyButtons.get(indexToCheck).setChecked(true);

        familyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId != -1){
                    RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                    int checkedIndex = familyButtons.indexOf(checkedButton);
                    person.setFamilyRelation(familyValues[checkedIndex]);
                }
            }
        });

    }

    List<RadioButton> miscButtons;
    private MiscRelation[] miscValues;
    /**
     * Same mapping as the business group, using `miscValues` and expand slot 4.
     */
    private void setupMiscRadios(View parentView){

        RadioGroup miscGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_misc);
        Button mgButton = (Button) parentView.findViewById(R.id.btn_person_misc_inflate);

        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        mgButton.setTypeface(fontIcon);

        setupExpandableSection(getActivity(), miscGroup, mgButton , 4 );
        miscButtons = AppUtils.findRadioButtons(miscGroup);
        miscValues = new MiscRelation[]{
                MiscRelation.ACQUAINTANCE,
                MiscRelation.STRANGER,
                MiscRelation.NEIGHBOR,
                MiscRelation.TEACHER,
                MiscRelation.PUPIL,
                MiscRelation.COMPETITOR ,
                MiscRelation.MODEL ,
                MiscRelation.CAREPROVIDER ,
                MiscRelation.OTHER  ,
                MiscRelation.NOTSELECTED
        };
        List<MiscRelation> miscList = Arrays.asList(miscValues);
        int indexToCheck = miscList.indexOf(person.getMiscRelation());
        miscButtons.get(indexToCheck).setChecked(true);
        miscGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId != -1){
                    RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                    int checkedIndex = miscButtons.indexOf(checkedButton);
                    person.setMiscRelation(miscValues[checkedIndex]);
                }
            }
        });

    }

    List<RadioButton> privateButtons;
    private IntimateRelation[] privateValues;
    /**
     * Same mapping as the business group, using `privateValues` and expand slot 2.
     */
    private void setupPrivateRadios(View parentView){

        RadioGroup privateGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_private);
        Button pgButton = (Button) parentView.findViewById(R.id.btn_person_private_inflate);

        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        pgButton.setTypeface(fontIcon);

        setupExpandableSection(getActivity(), privateGroup, pgButton , 2 );
        privateButtons = AppUtils.findRadioButtons(privateGroup);
        privateValues = new IntimateRelation[]{
                IntimateRelation.FRIEND,
                IntimateRelation.LOVER,
                IntimateRelation.HEARTTHROB,
                IntimateRelation.EX,
                IntimateRelation.OTHER,
                IntimateRelation.NOTSELECTED
        };
        List<IntimateRelation> privateList = Arrays.asList(privateValues);
        int indexToCheck = privateList.indexOf(person.getIntimateRelation());
        privateButtons.get(indexToCheck).setChecked(true);
        privateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId != -1){
                    RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                    int checkedIndex = privateButtons.indexOf(checkedButton);
                    person.setIntimateRelation(privateValues[checkedIndex]);
                }
            }
        });

    }


    private Gender[] genderValues;
    List<RadioButton> genderButtons;
    /**
     * Same mapping as the business group, using `genderValues` and expand slot 0.
     */
    private void setupGenderRadios(View parentView){

        RadioGroup genderGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_sex);
        Button ggButton = (Button) parentView.findViewById(R.id.btn_person_sex_inflate);

        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        ggButton.setTypeface(fontIcon);

        setupExpandableSection(getActivity(), genderGroup, ggButton, 0);
        genderButtons = AppUtils.findRadioButtons(genderGroup);

        genderValues = new Gender[]{Gender.FEMALE,
                Gender.MALE,
                Gender.CIS_MAN,
                Gender.CIS_WOMAN,
                Gender.TRANS_MAN,
                Gender.TRANS_WOMAN,
                Gender.GENDERQUEER,
                Gender.NON_BINARY,
                Gender.TWO_SPIRIT,
                Gender.OTHER,
                Gender.NOTSELECTED
        };
        List<Gender> genderList = Arrays.asList(genderValues);
        int indexToCheck = genderList.indexOf(person.getGender());
        genderButtons.get(indexToCheck).setChecked(true);
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId != -1){
                    RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                    int checkedIndex = genderButtons.indexOf(checkedButton);
                    person.setGender(genderValues[checkedIndex]);
                }
            }
        });

    }


    /**
     * "Visible" on the person means specific. Generic is checked exactly when the person isn't
     * visible.
     */
    private void setupSpecificityRadios(View parentView){


        RadioButton rbGeneric = (RadioButton) parentView.findViewById(R.id.rb_person_specificity_generic);

        if(person.isVisible()){
            //Check specific
            rbGeneric.setChecked(false);
        }
        else {
            //Check generic
            rbGeneric.setChecked(true);
        }

        final RadioGroup specificityGroup = (RadioGroup) parentView.findViewById(R.id.rg_person_specificity);
         specificityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rb_person_specificity_generic){
                    //Generic
                    person.setVisible(false);
                    // In SURVEY, choosing generic expands the count row (mode 0) so a count can be
                    // picked.
                    if(createEnvironment.equals(CreateEnvironment.SURVEY)) {
                        ExpandCollapseAnimation expand = new ExpandCollapseAnimation(countLayout, 200, 0);
                        countLayout.startAnimation(expand);
                    }
                }
                else {
                    // Specific
                    person.setVisible(true);
                    if(createEnvironment.equals(CreateEnvironment.SURVEY)) {
                        // Choosing specific collapses the count row and resets the rank to 1, so a
                        // single specific person never keeps a larger count.
                        ExpandCollapseAnimation expand = new ExpandCollapseAnimation(countLayout, 200, 1);
                        countLayout.startAnimation(expand);
                        person.setRank(1);

                    }
                }
            }
        });

    }

    /**
     * -1 means no answer is pending, 0 means abort and 1 means keep the same name. It is set by
     * `onSameNameResult` and read by `savePerson`.
     */
    private int pendingSameName = -1;
    private void showSameNameDialog(){
        //Show dialog
        SameNameDialog sameNameDialog = new SameNameDialog();
        Bundle args = new Bundle();
        // The dialog receives the name under the "Person.Name" key. It is shown in the child
        // manager, and its answer comes back through `onSameNameResult`.
        args.putString("Person.Name", person.getName());
        sameNameDialog.setArguments(args);
        sameNameDialog.show(getChildFragmentManager(), DIALOG_SAME_NAME);
    }

    /**
     * Leaves silently when `person` still matches `originalPerson`. Otherwise it asks through
     * `UnsavedPersonDialog`, whose answer arrives in `onNotSavedResult`.
     */
    public void handleBackPressed(){
        //Check if person has been changed
        if(person.matches(originalPerson)){
            //Exit without saving
            getParentFragmentManager().popBackStack();
        }
        else{
            UnsavedPersonDialog notSavedDialog = new UnsavedPersonDialog();
            notSavedDialog.show(getChildFragmentManager(), "dialog_not_saved");
        }
    }

    /**
     * 1 keeps and 0 discards, and any other value is ignored. For a new person, `savePerson` pops
     * the screen itself or waits on the same-name dialog, so the pop here happens only for a
     * person that already has a sort key, which `savePerson` doesn't save.
     */
    public void onNotSavedResult(int keepOrDiscard){
        final int KEEP = 1;
        final int DISCARD = 0;

        switch (keepOrDiscard){
            case KEEP:
                boolean isNewPerson = person.getSortKey() == -1;
                savePerson();
                if(!isNewPerson)
                    getParentFragmentManager().popBackStack();
                break;
            case DISCARD:
                getParentFragmentManager().popBackStack();
        }
    }

    public void onNavigateBack(){
        handleBackPressed();
    }



    /**
     * Turns the dialog's answer into 1 or 0 and retries the save. `savePerson` then inserts or
     * aborts without asking again.
     */
    public void onSameNameResult(boolean keepSameName){
        final int ALLOW_SAME = 1;
        final int ABORT = 0;



        Log.d(TAG, "keep same name: "+String.valueOf(keepSameName));
        if(keepSameName)
            pendingSameName = ALLOW_SAME;
        else
            pendingSameName = ABORT;

        savePerson();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface.
        // If not, it throws an exception.
        try {
            // The host must implement `CreatePersonListener`, or attaching fails with a
            // ClassCastException.
            createListener = (CreatePersonListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CreatePersonListener");
        }

        //**** Hide Action bar
        AppCompatActivity activity = (AppCompatActivity) context;
        // The host must be an AppCompatActivity with a support action bar. The bar is hidden
        // because the fragment installs its own toolbar in `onCreateView`.
        ActionBar appCompatAction = activity.getSupportActionBar();
        appCompatAction.hide();

        loadAvatars();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // The environment comes from `CreateEnvironment.fromInteger` applied to the argument's
            // int.
            int environmentCode = getArguments().getInt("person_create_environment");
            createEnvironment = CreateEnvironment.fromInteger(environmentCode);
        }
        else{
            //Default to settings
            createEnvironment = CreateEnvironment.SETTINGS;
        }

        // Defaults are rank 1 and an empty name. `originalPerson` is built from `person` after
        // these are set, and `handleBackPressed` compares the two.
        person = new Person();
        person.setRank(1);      //Set default count to 1
        person.setName("");
        originalPerson = new Person(person);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_person, container, false);

        collapsingToolbar = (CollapsingToolbarLayout)
                rootView.findViewById(R.id.createperson_collapsing_toolbar);

        toolbar = (Toolbar) rootView.findViewById(R.id.createperson_toolbar);
        //**** Provide our own navigation icon
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigateBack();
            }
        });

        nameEditText = (EditText) rootView.findViewById(R.id.et_createevent_name);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newName = s.toString();
                // An empty field stores and shows the `new_name` string instead. For example,
                // clearing the field sets the title to that placeholder.
                newName = (newName == null) | (newName.equals("")) ? getString(R.string.new_name) : newName;
                person.setName(newName.replace("'", "'"));
                updateTitle(person.getName());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //*** Hide cursor and keyboard on blur
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cursor is shown only while the field has focus. The soft keyboard is hidden
                // on every focus change.
                nameEditText.setCursorVisible(hasFocus);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        pager = rootView.findViewById(R.id.createperson_pager);
        PersonPagerAdapter adapter = new PersonPagerAdapter(getChildFragmentManager(),
                avatarNames, ContextCompat.getColor(getContext(), R.color.blue_grey));
        // Kept so the scroll listener can read the page count for its wrap checks.
        pagerAdapter = adapter;
        pager.setAdapter(adapter);


        // Avatar code c is shown on page c+1 because of the padded first page.
        pager.setCurrentItem(person.getCode() + 1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling settles on a padding page, the pager jumps without animation to
                // the real page it copies. With 5 pages, page 0 jumps to 3 and page 4 jumps to 1.
                // The code is then stored as page minus 1.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentItem = pager.getCurrentItem();
                    if (currentItem == 0) {
                        pager.setCurrentItem(pagerAdapter.getCount() - 2, false);
                    } else if (currentItem == pagerAdapter.getCount() - 1) {
                        pager.setCurrentItem(1, false);
                    }
                    person.setCode(pager.getCurrentItem() - 1);
                }
            }
        });

        leftButton = (Button) rootView.findViewById(R.id.btn_createevent_left);
        Typeface fontIcon = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        leftButton.setTypeface(fontIcon);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows step one page, and the scroll listener handles wrapping when an end
                // copy is reached.
                int itemIndex = pager.getCurrentItem() - 1;
                pager.setCurrentItem(itemIndex, true);
            }
        });

        rightButton = (Button) rootView.findViewById(R.id.btn_createevent_right);
        rightButton.setTypeface(TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf"));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemIndex = pager.getCurrentItem() + 1;
                pager.setCurrentItem(itemIndex, true);
            }
        });

        colorPicker = rootView.findViewById(R.id.cp_create_person);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                //*** Update the avatar container
                selectedColor = color;
                ((PersonPagerAdapter) pager.getAdapter()).setColor(selectedColor);
                // The mask drops the alpha byte and the color is stored as "#RRGGBB". For example,
                // 0xFF3366CC is stored as "#3366CC".
                person.setColor(String.format("#%06X", selectedColor & 0xFFFFFF));
            }
        });

        //*** Set initial selected color
        selectedColor = Color.parseColor(person.getColor());
        ((PersonPagerAdapter) pager.getAdapter()).setColor(selectedColor);



        // One slot per expandable group. It must exist before the setup calls below post their
        // height writes.
        itemHeights = new int[5];

        setupFamilyRadios(rootView);
        setupPrivateRadios(rootView);
        setupBusinessRadios(rootView);
        setupMiscRadios(rootView);
        setupSpecificityRadios(rootView);
        setupGenderRadios(rootView);

        bindButtons(rootView);

        updateTitle(person.getName());

        if(createEnvironment.equals(CreateEnvironment.SURVEY))
            setupCountSpinner(rootView);



        return rootView;
    }


    /**
     * Notify the host activity after actual destruction
     */
    @Override
    public void onDestroy() {
        // The host is notified before the fragment's own `onDestroy` runs, while `createListener`
        // is still set.
        createListener.onFragmentDestroyed();
        super.onDestroy();
    }

    /**
     * Dereference the host activity
     */
    @Override
    public void onDetach() {
        // Drops the host reference so the detached fragment does not hold the activity.
        createListener = null;
        super.onDetach();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting the text goes through the TextWatcher, which also updates the toolbar title. The
        // focus request makes the focus listener show the cursor.
        nameEditText.setText(person.getName());
        nameEditText.requestFocus();
    }
}
