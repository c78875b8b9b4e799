/*
 * Lets the user create a new action by collecting a name, an entry from a grid of activity names
 * drawn in an icon font, a colour and a type. On OK it checks the name against the database and
 * inserts the action on a separate thread. onAttach sets the defaults that onCreateView reads.
 * onCreate decides from its arguments whether the fragment runs in the settings flow or the survey
 * flow, and that choice controls closing, the title and the callback. The host activity must
 * implement ActionCatalogListener, which is notified after each insert is started.
 */
package app.actions;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ExpandCollapseAnimation;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyActivity;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.Arrays;
import java.util.List;

public class ActionCatalog extends Fragment {

    EditText nameInput;
    GridView activityGrid;
    Button cancelButton;
    Button okButton;
    ActionCatalogListener listener;
    /**
     * Radio buttons of the type group in layout order; the button at index i pairs with
     * activityTypes[i].
     */
    List typeButtons;
    private final String TAG = "TAG_CreateAction";
    /**
     * Name from activityNames of the grid cell last clicked; it is stored with the new action.
     */
    private String selectedActivity;
    /**
     * Colour applied to the grid text and saved as a hex string; it starts as blue_grey.
     */
    private int color;
    private ColorPicker colorPicker;
    private String actionName;
    /**
     * Adapter position of the highlighted grid cell. The Java default of 0 matches the initial
     * selection of item 0.
     */
    private int selectedIndex;
    private String[] activityNames;
    /**
     * Height recorded for each collapsible group, indexed as in setupTypeToggle; it holds one
     * entry, for the type group.
     */
    private int[] gridHeights;
    private ActionType[] activityTypes;
    /**
     * Where the fragment was opened from; it decides whether saving leaves the screen and how the
     * title is set.
     */
    private ActionTarget environment;
    private ActionType activityType;


    public ActionCatalog() {
    }

    /**
     * Rejects an empty name with a toast, then rejects a name the database already has. Otherwise
     * it starts the insert, notifies the listener and, in the settings flow only, goes back.
     */
    private boolean saveAction() {
        actionName = nameInput.getText().toString();
        actionName = actionName.replace("'", "'");
        if (actionName.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enterActionNameFirst), Toast.LENGTH_LONG).show();
            return false;
        } else {
            MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());
            // The 0 passed here matches the value insertAction passes to dbHelper.insertAction.
            if (moodDatabaseHelper.actionExists(actionName, 0)) {
                Toast.makeText(getActivity(), getString(R.string.nameActionTaken, actionName), Toast.LENGTH_LONG).show();
            } else {
                // insertAction returns as soon as its thread is started, before the row is
                // written, so the listener is called while the write may still be running.
                insertAction(actionName, selectedActivity, color, activityType);
                listener.onActionCreated(actionName, environment);

                // Only the settings flow leaves the screen here, by simulating Back.
                if (environment == ActionTarget.SETTINGS) {
                    getActivity().onBackPressed();
                }

            }
        }
        return false;
    }

    private void insertAction(final String name, final String activity, final int color,
                              final ActionType type) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case hex digits.
        // For example, 0xFF607D8B becomes "#607D8B" and 0x000A0B0C becomes "#0A0B0C".
        final String hex = String.format("#%06X", (0xFFFFFF & color));
        final MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        // The database write runs on a new plain thread, and nothing here waits for it to finish.
        Thread saveAction = new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.insertAction(name, activity, hex, type, 0);
            }
        });

        saveAction.start();

    }

    /**
     * Records the group's natural height once it has been laid out, then hides it. The group
     * therefore starts collapsed, and the first expand has a known target height.
     */
    private void setupTypeToggle(Context context, final RadioGroup group, final Button button, final int index) {
        // post defers the work until after layout, when getHeight reports the real height instead
        // of 0.
        group.post(new Runnable() {
            @Override
            public void run() {
                gridHeights[index] = group.getHeight();
                group.setVisibility(View.GONE);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Expanding starts from the stored height. Collapsing first stores the current
                // height, so a later expand restores the same size.
                if (group.getVisibility() == View.GONE) {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(group, 400, 0);
                    anim.setStartHeight(gridHeights[index]);
                    group.startAnimation(anim);
                    // The button text switches between the up-arrow and down-arrow strings, which
                    // show as glyphs in the icon font set on the type button.
                    button.setText(getString(R.string.ic_keyboard_arrow_up));
                } else {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(group, 400, 1);
                    gridHeights[index] = group.getHeight();
                    group.startAnimation(anim);
                    button.setText(getString(R.string.ic_keyboard_arrow_down));
                }
            }
        });


    }

    /**
     * Sizes the grid to show every row without scrolling, using item 0's height as the row height.
     * With 10 items and 4 columns, 10/4 rounded up gives 3 rows and 2 xsmall gaps between them.
     * With 4 or fewer items the grid is one row tall.
     */
    public void setGridHeight(GridView gridView, int columns) {

        Adapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int elements = adapter.getCount();
        int rows = 0;

        // measure(0, 0) passes UNSPECIFIED specs, so the row height is item 0's natural height
        // with no limit from the parent.
        View listItem = adapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        int gridHeight = listItem.getMeasuredHeight();

        if (elements > columns) {
            rows = (elements + columns - 1) / (columns);
            gridHeight *= rows;
            if (rows > 1) {
                gridHeight += (rows - 1) * getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall);
            }
        }
        // Fixing the height keeps every row on screen, which lets the item click handler use
        // selectedIndex as a child index.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = gridHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Casts the host to the listener and fails at once with a message if it does not implement it.
     * It then sets the defaults onCreateView reads: the first activity name, blue_grey,
     * NOTSELECTED and one height slot.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ActionCatalogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException((context.toString()
                    + " must implement ActionCatalogListener"));
        }
        activityNames = getResources().getStringArray(R.array.ica_activities);
        selectedActivity = activityNames[0];
        //Default blue_grey color
        color = ContextCompat.getColor(getContext(), R.color.blue_grey);
        activityType = ActionType.NOTSELECTED;
        gridHeights = new int[1];
    }

    /**
     * Reads the target from the "action_create_environment" argument through
     * ActionTarget.fromInteger; without arguments the fragment acts as the settings flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            environment = ActionTarget.fromInteger(getArguments().getInt("action_create_environment"));
        } else {
            environment = ActionTarget.SETTINGS;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_create_action, container, false);
        nameInput = (EditText) root.findViewById(R.id.et_createaction_name);

        // Returning false lets the EditText go on handling the touch normally after the cursor is
        // made visible.
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameInput.setCursorVisible(true);
                return false;
            }
        });

        // Runs both when focus is gained and when it is lost, and hides the soft keyboard in both
        // cases.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);


            }
        });

        cancelButton = (Button) root.findViewById(R.id.btn_createaction_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        okButton = (Button) root.findViewById(R.id.btn_createaction_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });

        // 48 dp per grid column, converted to pixels for this screen's density.
        final int columnWidth = AppUtils.dipToPixels(getActivity(), 48);

        activityGrid = (GridView) root.findViewById(R.id.gv_createaction);


        // Each cell is a simple_list_item_1 TextView restyled as a fixed-width, centred glyph in
        // the Material Icons font and coloured with the current colour.
        activityGrid.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, activityNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);


                // Installing RelativeLayout params first guarantees that the cast below succeeds,
                // whatever params the recycled or new view carried.
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        view.getLayoutParams();


                params.width = columnWidth;
                view.setLayoutParams(params);
                view.setPadding(0, 0, 0, 0);
                view.setGravity(Gravity.CENTER);
                view.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"), Typeface.NORMAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                view.setText(activityNames[position]);
                view.setTextColor(color);

                // Position 0 is drawn highlighted to match the default selection made in
                // onCreateView.
                if (position == 0) {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }

                return view;
            }
        });

        activityGrid.setColumnWidth(columnWidth);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);


        int screenWidth = screenSize.x;
        // Usable width is the screen minus a medium margin on each side, and each column takes its
        // width plus an xsmall gap. For example, a 1080 px screen with 48 px margins, 144 px
        // columns and 12 px gaps gives (1080 - 96) / 156 = 6 columns after integer division.
        int dimension = screenWidth - getActivity().getResources().getDimensionPixelSize(R.dimen.margin_medium) * 2;
        int colWidth = columnWidth + getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall);
        int columns = dimension / colWidth;
        setGridHeight(activityGrid, columns);
        // Highlights the clicked cell and clears the background of the previous child, found with
        // getChildAt(selectedIndex). That index equals the adapter position because setGridHeight
        // sizes the grid to show every cell.
        activityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                selectedActivity = activityNames[position];
                ((TextView) v).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                TextView unselect = ((TextView) activityGrid.getChildAt(selectedIndex));
                // & evaluates both sides. Re-clicking the same cell, or having no previous
                // selection (-1), skips the reset.
                boolean deselect = (selectedIndex != -1) & (selectedIndex != position);
                if (deselect) {
                    unselect.setSelected(false);
                    unselect.setBackgroundColor(0);
                }
                selectedIndex = position;
            }
        });
        // Runs the click handler for the default position so selectedActivity is set without user
        // input. The view passed is a fresh one from the adapter rather than the grid's child.
        // Because selectedIndex equals the position, nothing is deselected.
        activityGrid.performItemClick(activityGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, activityGrid.getAdapter().getItemId(selectedIndex));
        colorPicker = (ColorPicker) root.findViewById(R.id.cp_createactivity);
        // A new colour is stored for views created later and is pushed at once to the text of
        // every cell currently attached to the grid.
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                color = selectedColor;

                for (int i = 0; i < activityGrid.getChildCount(); i++) {
                    ((TextView) activityGrid.getChildAt(i)).setTextColor(color);
                }

            }
        });

        final RadioGroup typeGroup = (RadioGroup) root.findViewById(R.id.rg_createaction_type);

        final Button typeButton = (Button) root.findViewById(R.id.btn_createaction_type_inflate);
        typeButton.setTypeface(TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf"));

        // Index 0 is the only slot in gridHeights.
        setupTypeToggle(getContext(), typeGroup, typeButton, 0);

        final TextView selectedTypeView = (TextView) root.findViewById(R.id.tv_createaction_selectedtype);
        // Tapping the selected-type label toggles the group through the arrow button.
        selectedTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeButton.performClick();
            }
        });

        selectedTypeView.setText(activityType.toString(getActivity()));

        typeButtons = AppUtils.findRadioButtons(typeGroup);

        // This order must match the radio buttons in the layout, because a button's position in
        // typeButtons is used as an index here. NOTSELECTED sits last, at index 10.
        activityTypes = new ActionType[]{ActionType.BASIC_NEEDS, ActionType.GROOMING_HYGIENE,
                ActionType.PAID_WORK, ActionType.HOUSEHOLD_CHORES, ActionType.UNPAID_WORK,
                ActionType.LEISURE, ActionType.PHYSICAL_EXERCISE, ActionType.EDUCATION,
                ActionType.ON_WAY, ActionType.OTHER, ActionType.NOTSELECTED};

        // With the default NOTSELECTED this index is 10, so the group needs at least eleven radio
        // buttons.
        int index = Arrays.asList(activityTypes).indexOf(activityType);
        RadioButton checked = (RadioButton) typeButtons.get(index);
        checked.setChecked(true);
        // The listener is attached after the initial check above, so that check does not reassign
        // activityType.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // checkedId is -1 when the group's selection is cleared, and activityType then
                // keeps its last value.
                if (checkedId != -1) {

                    RadioButton selectedType = (RadioButton) group.findViewById(checkedId);
                    int index = typeButtons.indexOf(selectedType);
                    activityType = activityTypes[index];
                    selectedTypeView.setText(activityType.toString(getActivity()));
                }

            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment holds no reference to the host after detaching.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside the settings flow the host must be a SurveyActivity, which sets the title
        // through its own method.
        if (environment == ActionTarget.SETTINGS) {
            getActivity().setTitle(getString(R.string.new_action));
        } else {
            ((SurveyActivity) getActivity()).setTitleText(getString(R.string.new_action));
        }
    }

    /**
     * Implemented by the host activity. saveAction calls it with the new name and the fragment's
     * target after the insert thread has started.
     */
    public interface ActionCatalogListener {
        void onActionCreated(String name, ActionTarget actionTarget);
    }


}
