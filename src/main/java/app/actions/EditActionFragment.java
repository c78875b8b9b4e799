/*
 * Edits one action's label, icon, color and type, and saves them to MoodDatabaseHelper. onCreate
 * copies the action's data from the arguments into fields. onCreateView builds the form: an icon
 * grid sized to fit the screen, a color picker, and a collapsible radio group of types, each of
 * which writes its choice back into those fields. OK runs saveAction, which checks the label
 * against the database, starts a background update, tells the host EditActionListener and
 * navigates back. The host must implement that listener and, for onResume, be a
 * SettingsAdditionalActivity.
 */
package app.actions;

import android.content.Context;
import android.graphics.Color;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ExpandCollapseAnimation;
import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.Arrays;
import java.util.List;

public class EditActionFragment extends Fragment {

    private final String tag = "TAG_edit_action";

    // result listener
    public interface EditActionListener {
        /**
         * Called with the saved label right after the update is started, before the fragment
         * navigates back.
         */
        public void onActionSaved(String actionLabel);
    }

    // action data
    private int actionId;
    private String label;
    private String icon;
    /**
     * Stored as an ARGB int parsed from the color argument and changed by the color picker. It is
     * converted back to a hex string only when saving.
     */
    private int color;

    // other
    private int[] rowHeights;
    /**
     * Icon names from the ica_activities array. A position in the grid is an index into this
     * array.
     */
    private String[] iconNames;
    private ActionType type;
    private ActionType[] types;
    /**
     * Grid position of the current icon. It is -1 when the icon argument is not in iconNames.
     */
    private int selectedIconIndex;

    // ui elements
    EditText nameInput;
    Button okButton;
    Button cancelButton;
    GridView iconGrid;
    private ColorPicker colorPicker;

    /**
     * Radio buttons of the type group. Their order must match the types array, because positions
     * are mapped between them.
     */
    List typeButtons;

    // context
    EditActionListener listener;

    // methods

    /**
     * Check action label against database, save action if label valid
     *
     * @return always false
     */
    private boolean saveAction() {
        // get action label
        label = nameInput.getText().toString().replace("'", "\'");
        // An empty name only shows a hint. Nothing is saved, and the screen stays open.
        if (label.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enterNameFirst), Toast.LENGTH_LONG).show();
        } else {
            // check remaining fields and save action
            MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
            // A taken name shows a message with that name and keeps the form open so it can be
            // edited.
            if (db.isActionLabelTaken(actionId, label, 0)) {
                Toast.makeText(getActivity(), getString(R.string.nameTaken, label),
                        Toast.LENGTH_LONG).show();
            } else {
                // Writes all fields as they currently stand, including icon, color and type
                // changes made on this screen.
                saveActionChanges(actionId, label, icon, color, type);
                listener.onActionSaved(label);
                // Leaves the edit screen through the activity's back handling once the save has
                // been started.
                getActivity().onBackPressed();
            }
        }
        // The result is discarded by the OK button handler.
        return false;
    }

    /**
     * Makes a button expand and collapse the radio group with a 400 ms animation.
     * rowHeights[index] remembers the group's full height, because a hidden group has no height to
     * read.
     */
    private void setupTypeToggle(final Context context, final RadioGroup group, final Button toggleButton, final int index) {
        // Posting delays the work until after layout, so getHeight returns the real height before
        // the group is hidden.
        group.post(new Runnable() {
            @Override
            public void run() {
                // save initial height
                rowHeights[index] = group.getHeight();
                // initially hide group
                group.setVisibility(View.GONE);
            }
        });
        // add click listener
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ExpandCollapseAnimation animation;
                // A GONE group is treated as collapsed, so the first click after setup expands it.
                if (group.getVisibility() == View.GONE) {
                    // expand
                    animation = new ExpandCollapseAnimation(group, 400, 0);
                    // Expanding needs the height recorded earlier, since the hidden group
                    // currently measures 0.
                    animation.setStartHeight(rowHeights[index]);
                    group.startAnimation(animation);
                    toggleButton.setText(getString(R.string.ic_keyboard_arrow_up));
                } else {
                    // collapse
                    animation = new ExpandCollapseAnimation(group, 400, 1);
                    // The height is refreshed before collapsing, so a later expand returns to the
                    // size the group had while open.
                    rowHeights[index] = group.getHeight();
                    group.startAnimation(animation);
                    toggleButton.setText(getString(R.string.ic_keyboard_arrow_down));
                }
            }
        });
    }

    /**
     * Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits. For example,
     * 0xFF3366CC becomes "#3366CC" and 0xFF0000FF becomes "#0000FF".
     */
    private void saveActionChanges(final int actionId, final String label, final String icon, final int color, final ActionType type) {
        // convert color
        final String hex = String.format("#%06X", (0xFFFFFF & color));

        // save action
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // The update runs on a new thread, so this method returns before the database write has
        // finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // write data to db
                db.updateAction(actionId, label, icon, hex, type, 0);
            }
        }).start();
    }

    /**
     * Sets an explicit height on the grid that fits all of its rows. This lets the grid show every
     * icon without scrolling on its own.
     */
    public void adjustGridHeight(GridView gridView, int columns) {

        Adapter adapter = gridView.getAdapter();
        // Without an adapter there are no items to measure, so the layout is left unchanged.
        if (adapter == null) {
            return;
        }
        int itemCount = adapter.getCount();
        // Row height is taken from the first item alone, measured with unspecified constraints.
        // This assumes every item is the same height.
        View listItem = adapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        int itemHeight = listItem.getMeasuredHeight();

        int totalHeight = 0;
        // With 13 items in 6 columns, the result is 3 rows, giving 3 × itemHeight plus 2 gaps of
        // margin_xsmall.
        if (itemCount > columns) {
            // Rounded up, so 12 items in 6 columns give 2 rows and 13 give 3.
            int rowCount = (itemCount + columns - 1) / columns;
            totalHeight = rowCount * itemHeight;
            if (rowCount > 1) {
                int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall);
                totalHeight += ((rowCount - 1) * padding);
            }
        } else {
            // Any count up to the column count fits in one row, so no gaps are added.
            totalHeight = itemHeight;
        }

        // Reuses the grid's existing layout params so that only the height changes.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    // fragment lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails early with a clear message if the host activity cannot receive the save
            // callback.
            listener = (EditActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement EditActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load arguments
        if (getArguments() != null) {
            actionId = getArguments().getInt("id");
            label = getArguments().getString("label");
            icon = getArguments().getString("icon");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as a missing or malformed color.
            color = Color.parseColor(getArguments().getString("color"));
            // The type must be one of the entries in the types array built in onCreateView, or
            // checking its radio button fails.
            type = ActionType.fromInteger(getArguments().getInt("type"));
        }

        // init properties
        rowHeights = new int[1];
        // A single slot is used, for the one type group set up with index 0.
        iconNames = getResources().getStringArray(R.array.ica_activities);

        // find selected icon index
        selectedIconIndex = Arrays.asList(iconNames).indexOf(icon);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        final View root = inflater.inflate(R.layout.fragment_edit_action, container, false);

        // get ui elements
        nameInput = (EditText) root.findViewById(R.id.et_editaction_name);
        // Every view is looked up in the freshly inflated root, since the fragment has no view of
        // its own yet.
        okButton = (Button) root.findViewById(R.id.btn_editaction_ok);
        cancelButton = (Button) root.findViewById(R.id.btn_editaction_cancel);
        iconGrid = (GridView) root.findViewById(R.id.gv_editaction);
        colorPicker = (ColorPicker) root.findViewById(R.id.cp_editaction);

        // prefill label info
        nameInput.setText(label);

        // make cursor visible on touch
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameInput.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch, such as placing the
                // cursor and taking focus.
                return false;
            }
        });

        // hide keyboard whenever focus changes
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs whether focus is gained or lost, so any focus change closes the soft
                // keyboard.
                InputMethodManager inputManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        // button functionality
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards edits simply by leaving. No field is written to the database.
                getActivity().onBackPressed();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation, saving and leaving the screen all happen inside saveAction.
                saveAction();
            }
        });
        // setup gridview with custom icon font
        final int standardDim = AppUtils.dipToPixels(getActivity(), 48);
        // Each item shows an icon name drawn in the MaterialIcons font, at a fixed width of 48 dp
        // converted to pixels.
        ArrayAdapter<String> iconAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, iconNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);

                row.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

                // set fixed item width
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) row.getLayoutParams();
                // Matches the grid column width set below, so every cell has the same width.
                layoutParams.width = standardDim;
                row.setLayoutParams(layoutParams);

                row.setPadding(0, 0, 0, 0);

                row.setGravity(Gravity.CENTER);
                Typeface font = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                row.setTypeface(font, Typeface.NORMAL);
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                row.setText(iconNames[position]);
                // Reads the current color field, so items created after a color change already use
                // the new color.
                row.setTextColor(color);

                // Only the current icon receives the highlight background here. Clicks move it
                // afterwards.
                if (position == selectedIconIndex) {
                    row.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }

                return row;
            }
        };
        iconGrid.setAdapter(iconAdapter);

        // set width
        iconGrid.setColumnWidth(standardDim);
        // calculate required height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int fullWidth = size.x;
        int padding = 2 * getActivity().getResources().getDimensionPixelSize(R.dimen.margin_medium);
        int colSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall);
        // Counts how many fixed-width columns fit between the side margins. For a 1080 px screen,
        // 64 px of padding, 144 px items and 8 px spacing, this gives 1016 / 152 = 6 columns,
        // since the integer division rounds down.
        int numColumns = (fullWidth - padding) / (standardDim + colSpacing);

        // Must run after setAdapter, because adjustGridHeight returns early when the grid has no
        // adapter.
        adjustGridHeight(iconGrid, numColumns);

        // setup gridview item click handling
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only changes the field. Nothing is saved until OK.
                icon = iconNames[position];

                // set current background
                TextView tv = (TextView) view;
                tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));

                // remove highlighting of previously selected item (unless same was selected again)
                boolean wasSelected = true;
                // Un-highlighting is needed only when a different icon was selected before. Both
                // the first selection and re-selecting the same icon skip it.
                wasSelected &= selectedIconIndex != -1;
                wasSelected &= selectedIconIndex != position;

                // getChildAt indexes the grid's child views, so this finds the previous item only
                // while that item is one of them.
                TextView prev = (TextView) iconGrid.getChildAt(selectedIconIndex);
                if (wasSelected) {
                    prev.setSelected(false);
                    prev.setBackgroundColor(Color.TRANSPARENT);
                }
                // Updated after the old highlight is cleared, since the check above needs the
                // previous index.
                selectedIconIndex = position;
            }
        });
        // check default icon item, which shows highlighting
        if (selectedIconIndex != -1) {
            // Sends the pre-selected icon through the click listener, which sets icon and
            // selectedIconIndex to the values they already have. Because the positions are equal,
            // nothing is un-highlighted.
            iconGrid.performItemClick(
                    iconGrid.getAdapter().getView(selectedIconIndex, null, null),
                    selectedIconIndex,
                    iconGrid.getAdapter().getItemId(selectedIconIndex));
        }

        // init color picker
        // set colors accordingly
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int newColor) {
                // store new color
                color = newColor;
                // recolor visible icons
                for (int i = 0; i < iconGrid.getChildCount(); i++) {
                    // Only existing child views are recolored. Items created later take the new
                    // color in getView.
                    TextView tv = (TextView) iconGrid.getChildAt(i);
                    tv.setTextColor(color);
                }
            }
        });

        // init type picker

        // get ui elements
        final RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.rg_editaction_type);

        // The toggle button's text is an icon name, so it needs the icon font.
        final Button inflateButton = (Button) root.findViewById(R.id.btn_editaction_type_inflate);
        inflateButton.setTypeface(TypefaceLoader.loadTypeface(getActivity(),"fonts/MaterialIcons.ttf"));

        // Uses slot 0 of rowHeights, the array's only slot.
        setupTypeToggle(getContext(), radioGroup, inflateButton, 0);

        final TextView selectedTypeLabel = (TextView) root.findViewById(R.id.tv_editaction_selectedtype);
        selectedTypeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the type label acts the same as tapping the expand/collapse button.
                inflateButton.performClick();
            }
        });

        selectedTypeLabel.setText(type.toString(getActivity()));

        // create button list
        typeButtons = AppUtils.findRadioButtons(radioGroup);

        // The order must match the radio buttons in the group. There are 11 entries, and position
        // i here is the type of button i.
        types = new ActionType[]{ActionType.BASIC_NEEDS, ActionType.GROOMING_HYGIENE, ActionType.PAID_WORK,
                ActionType.HOUSEHOLD_CHORES, ActionType.UNPAID_WORK, ActionType.LEISURE,
                ActionType.PHYSICAL_EXERCISE, ActionType.EDUCATION, ActionType.ON_WAY, ActionType.OTHER,
                ActionType.NOTSELECTED};
        // check button of current type
        int typeIndex = Arrays.asList(types).indexOf(type);
        ((RadioButton) typeButtons.get(typeIndex)).setChecked(true);

        // add listener
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1 means the group was cleared. The previous type is then kept.
                if (checkedId != -1) {
                    RadioButton selectedButton = (RadioButton) group.findViewById(checkedId);
                    // The button's position in typeButtons selects the type at the same position
                    // in types.
                    int index = typeButtons.indexOf(selectedButton);
                    type = types[index];
                    selectedTypeLabel.setText(type.toString(getActivity()));
                }
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        // Dropped before detaching, so no callback can reach the old activity after this point.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Casts the host to SettingsAdditionalActivity to set the title. Any other host throws
        // ClassCastException.
        super.onResume();
        ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.edit_activity));
    }
    
}
