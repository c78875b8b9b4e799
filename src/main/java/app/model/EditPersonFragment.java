/*
 * Edits an existing person record, loaded from the database by the "id" argument. onCreateView
 * builds the screen: an avatar pager padded for wrap-around, a color picker, five collapsible
 * radio groups and a specificity group, each writing its choice into `person`. onViewCreated
 * starts loadPerson, which queries on an io thread and then, on the main thread, keeps two Person
 * objects: `person` takes every edit, and `savedPerson` is the baseline for change checks. save
 * checks for a name clash only when the name changed, and SameNameDialog's answer re-enters
 * through onSameNameResult. Back and up navigation compare the two objects and may ask through
 * UnsavedPersonDialog, whose answer arrives in onDialogResult.
 */
package app.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ExpandCollapseAnimation;
import app.util.TypefaceLoader;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host must either pass an EditPersonListener to the constructor or implement that interface
 * itself, because onCreateView and onDestroy call the listener without a null check.
 */
public class EditPersonFragment extends Fragment {

    private final String tag = "TAG_edit_person";
    /**
     * Radio buttons of the sex group in the order AppUtils.findRadioButtons returns them; the
     * button at index i stands for sexTypes[i], and the other button lists pair with their type
     * arrays the same way.
     */
    List sexButtons;
    List familyButtons;
    List privateButtons;
    List businessButtons;
    List miscButtons;
    Button saveButton;
    Button cancelButton;
    private Person person;
    /**
     * Baseline copy from the database; save compares names against it, and handleBack compares the
     * whole person against it.
     */
    Person savedPerson;
    String[] avatars;
    /**
     * Avatars with one padding entry at each end, so real avatar k sits at pager page k + 1.
     */
    List avatarList;
    String[] tabTitles;
    private ViewPager pager;
    private PersonPagerAdapter pagerAdapter;
    private EditPersonListener listener;
    private EditText nameField;
    private ColorPicker colorPicker;
    /**
     * Last chosen color as an ARGB int, set from the stored person and from the color picker.
     */
    int color;
    Button leftButton;
    Button rightButton;
    /**
     * Taken from the "id" argument in onCreate; it stays 0 when there are no arguments.
     */
    private int personId;
    private View progressIndicator;
    /**
     * Answer to the same-name dialog as save reads it: -1 means not asked yet, 0 means declined
     * and 1 means confirmed.
     */
    private int pendingAction = -1;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private RadioButton genericButton;
    /**
     * Kept so onDestroy can stop a pending load from delivering to a destroyed view.
     */
    private Disposable subscription;
    /**
     * Measured height of each collapsible group, indexed 0 sex, 1 family, 2 private, 3 business
     * and 4 misc, as the bind methods pass those indexes.
     */
    private int[] sectionHeights;
    private Gender[] sexTypes;
    private FamilyRelation[] familyTypes;
    private IntimateRelation[] privateTypes;
    private BusinessRelation[] businessTypes;
    private MiscRelation[] miscTypes;

    /**
     * onEditStart is called from onCreateView, onPersonSaved after each save with the stored name,
     * and onEditEnd from onDestroy.
     */
    public interface EditPersonListener {
        void onEditStart();

        void onPersonSaved(String name);

        void onEditEnd();
    }

    /**
     * Used when the system recreates the fragment; the listener then comes from onAttach.
     */
    public EditPersonFragment() {
    }

    public EditPersonFragment(EditPersonListener listener) {
        this.listener = listener;
    }

    /**
     * Example: avatars [A, B, C] give avatarList and tabTitles [C, A, B, C, A], which is five
     * pages. An empty avatars array throws here, because index length - 1 is -1.
     */
    private void loadAvatars() {
        avatars = getResources().getStringArray(R.array.avatars);
        // Pad with the last and the first avatar so the pager can wrap around
        avatarList = new ArrayList<>();
        avatarList.add(avatars[avatars.length - 1]);
        avatarList.addAll(Arrays.asList(avatars));
        avatarList.add(avatars[0]);
        tabTitles = new String[avatarList.size()];
        // The array is already sized to the list, so toArray fills it and returns it.
        tabTitles = (String[]) avatarList.toArray(tabTitles);
    }

    private void loadPerson() {
        MoodDatabaseHelper dbhelper = new MoodDatabaseHelper(getContext());
        // The query runs on an io thread and the result is handled on the main thread, where views
        // may be touched. In RxJava 3 a null from the callable arrives as an error.
        Observable.fromCallable(() -> queryPerson(dbhelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Person>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that onDestroy can dispose it.
                        subscription = d;
                    }

                    @Override
                    public void onNext(Person p) {
                        // Two separate objects are built, so setters called on `person` leave
                        // `savedPerson` as the untouched baseline.
                        person = new Person(p);
                        savedPerson = new Person(p);
                        showPerson();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // On a failed load the spinner is hidden and the screen is closed.
                        // requireActivity throws if the fragment is already detached, hence the
                        // catch.
                        progressIndicator.setVisibility(View.GONE);
                        try {
                            requireActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private Person queryPerson(MoodDatabaseHelper dbhelper) {
        // Called on the io thread only; the second argument is passed as 0 here and in save.
        return dbhelper.getPerson(personId, 0);
    }

    /**
     * Does nothing but hide the spinner once the fragment has lost its context. Values are set
     * before the text and page listeners are added, so loading the person is not taken as an edit.
     */
    private void showPerson() {
        if (getContext() != null) {
            nameField.setText(person.getName());
            nameField.requestFocus();
            updateTitle(person.getName());
            // Page is code + 1 because of the leading padding page, so code 0 shows the first real
            // avatar on page 1.
            pager.setCurrentItem(person.getCode() + 1);
            String colorStr = person.getColor();
            // Color.parseColor throws IllegalArgumentException if the stored string is not a color
            // it can parse.
            color = Color.parseColor(colorStr);
            PersonPagerAdapter adapter = (PersonPagerAdapter) pager.getAdapter();
            adapter.setColor(color);
            ((RadioButton) sexButtons.get(Arrays.asList(sexTypes)
                    .indexOf(person.getGender())))
                    .setChecked(true);
            // Each group below is set by finding the person's enum in its type array and checking
            // the button at that index. Checking a button also fires that group's listener, which
            // writes the same value back into person.
            genericButton.setChecked(!person.isVisible());
            ((RadioButton) miscButtons.get(Arrays.asList(miscTypes).indexOf(person.getMiscRelation())))
                    .setChecked(true);
            ((RadioButton) businessButtons.get(Arrays.asList(businessTypes)
                    .indexOf(person.getBusinessRelation())))
                    .setChecked(true);
            ((RadioButton) privateButtons.get(Arrays.asList(privateTypes)
                    .indexOf(person.getIntimateRelation())))
                    .setChecked(true);
            ((RadioButton) familyButtons.get(Arrays.asList(familyTypes)
                    .indexOf(person.getFamilyRelation())))
                    .setChecked(true);
            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String name = s.toString();
                    // An emptied field stores the new_name string resource as the name, so the
                    // title never goes blank while the user types.
                    name = (name == null | name.equals("")) ? getString(R.string.new_name) : name;
                    person.setName(name.replace("'", "'"));
                    updateTitle(person.getName());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Wrap-around is done only once scrolling stops. With three avatars there are
                    // five pages: settling on page 0, the copy of C, jumps to page 3, the real C.
                    // Settling on page 4, the copy of A, jumps to page 1. Passing false makes the
                    // jump without animation.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // The first and last pages are padding copies; jump to the matching real page
                        int currentpagewindow = pager.getCurrentItem();
                        if (currentpagewindow == 0) {
                            pager.setCurrentItem(pagerAdapter.getCount() - 2, false);
                        } else if (currentpagewindow == pagerAdapter.getCount() - 1) {
                            pager.setCurrentItem(1, false);
                        }
                        // Converts the settled page back to an avatar code, so pages 1 to 3 become
                        // codes 0 to 2.
                        person.setCode(pager.getCurrentItem() - 1);
                    }
                }
            });
        }
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Starts the group collapsed and makes the button toggle it. The index selects the slot in
     * sectionHeights.
     */
    private void setupCollapsibleSection(final Context context, final RadioGroup group,
                                                final Button button, final int index) {
        // Height is recorded before hiding the group, because a hidden group reports no height to
        // expand back to; posted so the group has been laid out first.
        group.post(new Runnable() {
            @Override
            public void run() {
                sectionHeights[index] = group.getHeight();
                group.setVisibility(View.GONE);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ExpandCollapseAnimation is given 0 when expanding, starting from the recorded
                // height, and 1 when collapsing.
                if (group.getVisibility() == View.GONE) {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(group,
                            400, 0);
                    anim.setStartHeight(sectionHeights[index]);
                    group.startAnimation(anim);
                    button.setText(getString(R.string.ic_keyboard_arrow_up));
                } else {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(group,
                            400, 1);
                    // The height is measured again before collapsing, so the next expand returns
                    // to the group's current size.
                    sectionHeights[index] = group.getHeight();
                    group.startAnimation(anim);
                    button.setText(getString(R.string.ic_keyboard_arrow_down));
                }
            }
        });
    }

    private void updateTitle(String title) {
        collapsingToolbar.setTitle(title);
    }

    /**
     * Cancel leaves at once, without the unsaved-changes check that handleBack makes.
     */
    private void bindActionButtons(View v) {
        cancelButton = v.findViewById(R.id.btn_person_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        saveButton = v.findViewById(R.id.btn_person_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Same pattern in every bind*Group method: a collapsible section, the group's buttons, and a
     * type array in the same order as the buttons. A check event maps the button's list index to
     * the enum in that array. Business uses height slot 3.
     */
    private void bindBusinessGroup(View v) {
        final RadioGroup group = v.findViewById(R.id.rg_person_business);
        final Button button = v.findViewById(R.id.btn_person_business_inflate);
        button.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        setupCollapsibleSection(getActivity(),group, button, 3);
        businessButtons = AppUtils.findRadioButtons(group);
        businessTypes = new BusinessRelation[] {
                BusinessRelation.COLLEAGUE,
                BusinessRelation.ASSOCIATE,
                BusinessRelation.BOSS,
                BusinessRelation.EMPLOYEE,
                BusinessRelation.SUPERIOR,
                BusinessRelation.SUBORDINATE,
                BusinessRelation.CUSTOMER,
                BusinessRelation.CLIENT,
                BusinessRelation.AGENT,
                BusinessRelation.OTHER,
                BusinessRelation.NOTSELECTED};
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports -1, and that leaves the stored relation unchanged.
                if (checkedId != -1) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    // Relies on the button order from findRadioButtons matching businessTypes; a
                    // button missing from the list gives -1 and the array access throws.
                    int index = businessButtons.indexOf(rb);
                    person.setBusinessRelation(businessTypes[index]);
                }
            }
        });
    }

    /**
     * Family section, using height slot 1; buttons map to familyTypes by position.
     */
    private void bindFamilyGroup(View v) {
        final RadioGroup group = v.findViewById(R.id.rg_person_family);
        final Button button = v.findViewById(R.id.btn_person_family_inflate);
        button.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        setupCollapsibleSection(getActivity(), group, button, 1);
        familyButtons = AppUtils.findRadioButtons(group);
        familyTypes = new FamilyRelation[] {FamilyRelation.SPOUSE, FamilyRelation.CHILD,
        FamilyRelation.GRANDCHILD, FamilyRelation.PARENT, FamilyRelation.GRANDPARENT,
        FamilyRelation.SIBLING, FamilyRelation.OTHER, FamilyRelation.NOTSELECTED};
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    int index = familyButtons.indexOf(rb);
                    person.setFamilyRelation(familyTypes[index]);
                }
            }
        });
    }

    /**
     * Misc section, using height slot 4; buttons map to miscTypes by position.
     */
    private void bindMiscGroup(View v) {
        final RadioGroup group = v.findViewById(R.id.rg_person_misc);
        final Button button = v.findViewById(R.id.btn_person_misc_inflate);
        button.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        setupCollapsibleSection(getActivity(),group, button, 4);
        miscButtons = AppUtils.findRadioButtons(group);
        miscTypes = new MiscRelation[] {MiscRelation.ACQUAINTANCE,
                MiscRelation.STRANGER, MiscRelation.NEIGHBOR, MiscRelation.TEACHER,
                MiscRelation.PUPIL, MiscRelation.COMPETITOR, MiscRelation.MODEL,
                MiscRelation.CAREPROVIDER,  MiscRelation.OTHER, MiscRelation.NOTSELECTED};
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    int index = miscButtons.indexOf(rb);
                    person.setMiscRelation(miscTypes[index]);
                }
            }
        });
    }

    /**
     * Private section, using height slot 2; buttons map to IntimateRelation values in
     * privateTypes.
     */
    private void bindPrivateGroup(View v) {
        final RadioGroup group = v.findViewById(R.id.rg_person_private);
        final Button button = v.findViewById(R.id.btn_person_private_inflate);
        button.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        setupCollapsibleSection(getActivity(), group, button, 2);
        privateButtons = AppUtils.findRadioButtons(group);
        privateTypes = new IntimateRelation[] {IntimateRelation.FRIEND, IntimateRelation.LOVER,
                IntimateRelation.HEARTTHROB, IntimateRelation.EX, IntimateRelation.OTHER,
                IntimateRelation.NOTSELECTED};
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    int index = privateButtons.indexOf(rb);
                    person.setIntimateRelation(privateTypes[index]);
                }
            }
        });
    }

    /**
     * Sex section, using height slot 0; buttons map to Gender values in sexTypes.
     */
    private void bindSexGroup(View v) {
        final RadioGroup group = v.findViewById(R.id.rg_person_sex);
        final Button button = v.findViewById(R.id.btn_person_sex_inflate);
        button.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        setupCollapsibleSection(getActivity(),group, button, 0);
        sexButtons = AppUtils.findRadioButtons(group);
        sexTypes = new Gender[] {Gender.FEMALE, Gender.MALE, Gender.CIS_MAN, Gender.CIS_WOMAN,
                Gender.TRANS_MAN, Gender.TRANS_WOMAN, Gender.GENDERQUEER, Gender.NON_BINARY,
                Gender.TWO_SPIRIT, Gender.OTHER, Gender.NOTSELECTED};
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    int index = sexButtons.indexOf(rb);
                    person.setGender(sexTypes[index]);
                }
            }
        });
    }

    /**
     * Not collapsible. Only the generic button hides the person; any other id, including -1 on
     * clear, sets it visible again.
     */
    private void bindSpecificityGroup(View v) {
        genericButton = v.findViewById(R.id.rb_person_specificity_generic);
        RadioGroup group =  v.findViewById(R.id.rg_person_specificity);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_person_specificity_generic) {
                    person.setVisible(false);
                } else {
                    person.setVisible(true);
                }
            }
        });
    }

    /**
     * Passes the current name and the EDIT origin code (2). The answer is taken in through
     * onSameNameResult, which runs save again.
     */
    private void showSameNameDialog() {
        SameNameDialog alert = new SameNameDialog();
        Bundle args = new Bundle();
        args.putString("Person.Name", person.getName());
        args.putInt("person_dialog_origin", PersonOrigin.EDIT.getEnvir());
        alert.setArguments(args);
        alert.show(getChildFragmentManager(), "dialog_same_name");
    }

    /**
     * Saves and closes the screen; the name-taken check is made only when the name has changed,
     * and then the user's same-name answer decides.
     */
    private void save() {
        // Example: renaming "Ann" to a name another person already has. The first call finds
        // pendingAction -1, so it shows the dialog and saves nothing. A confirm sets it to 1 and
        // the second call saves and closes. A decline sets it to 0, and the second call resets it
        // to -1 and stays on the screen. When the name is unchanged or free, the record is saved
        // at once.
        MoodDatabaseHelper dbhelper = new MoodDatabaseHelper(getActivity());
        if (!person.getName().equals(savedPerson.getName())) {
            if (dbhelper.isPersonNameTakenByOther(person, 0)) {
                if (pendingAction == -1) {
                    showSameNameDialog();
                } else if (pendingAction == 0) {
                    pendingAction = -1;
                } else {
                    dbhelper.savePerson(person, 0);
                    listener.onPersonSaved(person.getName());
                    try {
                        requireActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                dbhelper.savePerson(person, 0);
                listener.onPersonSaved(person.getName());
                try {
                    requireActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            dbhelper.savePerson(person, 0);
            listener.onPersonSaved(person.getName());
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The null checks let back leave before loading finishes. The dialog appears only when matches
     * reports a difference from the loaded copy.
     */
    public void handleBack() {
        if (savedPerson == null || person == null || person.matches(savedPerson)) {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            UnsavedPersonDialog alert = new UnsavedPersonDialog();
            Bundle args = new Bundle();
            args.putInt("person_dialog_origin", PersonOrigin.EDIT.getEnvir());
            alert.setArguments(args);
            alert.show(getChildFragmentManager(), "dialog_not_saved");
        }
    }
    /**
     * 0 discards the edits and leaves, 1 saves, and any other value is ignored.
     */
    public void onDialogResult(int dialogResult) {
        switch (dialogResult) {
            case 0:
                try {
                    requireActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            break;
            case 1:
                // save() pops the back stack itself, or opens the same-name dialog and waits for
                // its answer.
                save();
            break;
        }
    }

    /**
     * Called by the toolbar's navigation click, so up behaves the same as back.
     */
    public void onNavigateUp() {
        handleBack();
    }

    /**
     * Records the answer so that the save it starts takes the confirm or decline branch instead of
     * showing the dialog again.
     */
    public void onSameNameResult(boolean success) {
        if (success) {
            pendingAction = 1;
        } else {
            pendingAction = 0;
        }
        save();
    }

    /**
     * Casting the host throws ClassCastException if it does not implement EditPersonListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment recreated through the no-argument constructor takes its host as listener.
        if (listener == null) listener = (EditPersonListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            personId = getArguments().getInt("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_person, container, false);
        // Must run before the adapter is built, because the adapter receives tabTitles.
        loadAvatars();
        // The listener is given through the constructor or, after recreation, by onAttach.
        listener.onEditStart();
        nameField = view.findViewById(R.id.et_createevent_name);
        progressIndicator = view.findViewById(R.id.pi_edit_person);
        // The cursor shows only while focused, and the soft keyboard is hidden on both gaining and
        // losing focus.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focusIn) {
                nameField.setCursorVisible(focusIn);
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        pager = view.findViewById(R.id.createperson_pager);
        pagerAdapter = new PersonPagerAdapter(getChildFragmentManager(), tabTitles,
                ContextCompat.getColor(getContext(), R.color.blue_grey));
        pager.setAdapter(pagerAdapter);
        leftButton = view.findViewById(R.id.btn_createevent_left);
        leftButton.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one page left; reaching a padding page is then corrected by the
                // scroll-state listener in showPerson.
                int current = pager.getCurrentItem() - 1;
                pager.setCurrentItem(current, true);
            }
        });
        rightButton = view.findViewById(R.id.btn_createevent_right);
        rightButton.setTypeface(TypefaceLoader.loadTypeface(getActivity(),
                "fonts/MaterialIcons.ttf"));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = pager.getCurrentItem() + 1;
                pager.setCurrentItem(current, true);
            }
        });
        colorPicker = view.findViewById(R.id.cp_edit_person);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                EditPersonFragment.this.color = color;
                if (pagerAdapter != null && person != null) {
                    pagerAdapter.setColor(EditPersonFragment.this.color);
                    // Drops the alpha byte: 0xFF3366CC becomes "#3366CC". Before the person has
                    // loaded, only the field is updated.
                    String colorStr = String.format("#%06X", 0xFFFFFF & EditPersonFragment.this.color);
                    person.setColor(colorStr);
                }
            }
        });
            // Created before the bind calls, because their posted runnables write measured heights
            // into it.
            sectionHeights = new int[5];
            bindFamilyGroup(view);
            bindPrivateGroup(view);
            bindBusinessGroup(view);
            bindMiscGroup(view);
            bindSpecificityGroup(view);
            bindSexGroup(view);
            bindActionButtons(view);
            collapsingToolbar = view.findViewById(R.id.createperson_collapsing_toolbar);
            toolbar = view.findViewById(R.id.createperson_toolbar);
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNavigateUp();
                }
            });

            return view;
        }

    @Override
    public void onDestroy() {
        // The listener is still set here, since onDetach clears it only afterwards. Disposing
        // stops a late load result from reaching the destroyed views.
        listener.onEditEnd();
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment holds no reference to the host after detaching.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only now, because its result writes into views that onCreateView created.
        loadPerson();
    }
}
