/*
 * Form for creating a new period: the user types a name, picks an icon from a grid and a colour
 * from a picker, and OK stores the period in the database and leaves the screen. onAttach binds
 * the host activity as the listener and sets the defaults, which are the first icon and blue-grey.
 * onCreateView wires the input, buttons, icon grid and picker, and these all write into
 * selectedIcon, selectedIndex and selectedColor. savePeriod reads those fields and checks the
 * name. It then stores the period, pops the back stack and passes the name to the listener.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.ArrayList;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.TypefaceLoader;

public class CreatePeriodFragment extends Fragment {

    // region CLASS VARIABLES

    private final String type = "create_period";

    /**
     * Name read from the input on the last savePeriod call; it is kept as a field so the worker
     * thread's insert can read it.
     */
    private String periodName;
    /**
     * Icon names from the ica_periods array, loaded in onAttach; each one becomes the text of a
     * grid cell, drawn with the icon font.
     */
    private String[] iconNames;
    /**
     * Grid position of the chosen icon. It starts at 0, so the first icon is the default, and
     * getView uses it to choose the highlighted background.
     */
    private int selectedIndex;
    /**
     * Icon name stored with the period; after each handled click it equals
     * iconNames[selectedIndex].
     */
    private String selectedIcon;
    /**
     * Full ARGB colour from the picker; it is applied to the icon text and reduced to "#RRGGBB"
     * when saved.
     */
    private int selectedColor;

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    CreatePeriodListener listener;

    EditText nameInput;
    Button cancelButton;
    Button okButton;
    GridView iconGrid;
    private ColorPicker colorPicker;
    // endregion CLASS VARIABLES

    public interface CreatePeriodListener {
        /**
         * Receives the new period's name after its insert has been started.
         */
        void onPeriodNameEntered(String name);
    }



    // region HELPER METHODS

    /**
     *
     * Saves the entered period name to the database
     * Returns true if a name was entered and it wasn't already taken, false otherwise
     *
     */
    private boolean savePeriod() {
        // Get Period Name
        periodName = nameInput.getText().toString().replace("'","'");

        // Don't do anything if no name was entered
        if (periodName.isEmpty()) {
            // Empty name: a toast asks for one, and nothing is stored and the form stays open.
            Toast.makeText(getActivity(), getString(R.string.enterPeriodNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }


        // Check if the period name already exists
        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());

        // Names must be unique; on a clash a toast naming the period is shown and the form stays
        // open.
        if(helper.isPeriodNameTaken(periodName, 0)){
            // Period name already taken
            Toast.makeText(getActivity(), getString(R.string.namePeriodTaken, periodName), Toast.LENGTH_LONG).show();
            return false;
        }

        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case hex digits,
        // e.g. 0xFF2196F3 becomes "#2196F3" and 0xFF00000A becomes "#00000A".
        String hexColor = String.format("#%06X", (0xFFFFFF & selectedColor));
        // Save period to database, before the host looks it up by its name
        helper.insertPeriod(periodName, selectedIcon, hexColor, new ArrayList<>(), 0);

        // Return to the period page
        getParentFragmentManager().popBackStack();

        // Notify the activity about the new period
        listener.onPeriodNameEntered(periodName);
        // True only on this path; both early exits return false before any write or navigation.
        return true;
    }

    // endregion HELPER METHODS

    // region OVERRIDE METHODS

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails unless the host activity implements CreatePeriodListener, and the
            // rethrown exception names that activity.
            listener = (CreatePeriodListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CreatePeriodListener");
        }

        // Defaults are set here, before onCreateView builds the grid that reads them.
        iconNames = getResources().getStringArray(R.array.ica_periods);
        selectedIcon = iconNames[0];
        // This colour is used until the picker reports a choice.
        selectedColor = ContextCompat.getColor(getContext(), R.color.blue_grey);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     *
     * Initialize view contents
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_period, container, false);

        // Text Input for Period Name
        nameInput = (EditText) root.findViewById(R.id.et_create_period_name);

        // Shows the cursor once the field is touched; returning false lets the EditText still
        // handle the touch itself.
        nameInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameInput.setCursorVisible(true);

                return false;
            }
        });
        // Hides the soft keyboard on every focus change, whether the field gained or lost focus.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        // Cancel Button
        cancelButton = (Button) root.findViewById(R.id.btn_create_period_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the activity's back handling, so nothing is stored.
                getActivity().onBackPressed();
            }
        });

        // OK Button
        okButton = (Button) root.findViewById(R.id.btn_create_period_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored; on failure savePeriod's toast is the only feedback and
                // the form remains.
                savePeriod();
            }
        });

        // Icons
        final int iconSize = AppUtils.dipToPixels(getActivity(), 48);
        // Icon cells are 48dp wide, and the same pixel value becomes the grid's column width
        // below.
        iconGrid = (GridView) root.findViewById(R.id.gv_create_period);
        // Adapter over the icon names that reuses the platform single-line list item; getView
        // restyles each TextView into an icon cell.
        ArrayAdapter<String> iconAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, iconNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the item view of the grid
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The layout params are replaced with RelativeLayout params so that the width can
                // be set to iconSize next.
                tv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                params.width = iconSize;
                tv.setLayoutParams(params);
                tv.setPadding(0, 0, 0, 0);
                tv.setGravity(Gravity.CENTER);
                // The cell text is the icon name, and the MaterialIcons font draws it as the
                // matching icon glyph.
                tv.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"), Typeface.NORMAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                tv.setText(iconNames[position]);
                // Colour comes from the field, so cells bound after a picker change already use
                // the new colour.
                tv.setTextColor(selectedColor);
                // Only the cell at selectedIndex gets the highlighted background; every other cell
                // gets the selectable one, which also resets recycled views.
                if(position == selectedIndex){
                    tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }else{
                    tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }
                return view;
            }
        };
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setColumnWidth(iconSize);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Stored before the loop so that savePeriod sees the new icon even if no visible
                // cell matches the clicked view.
                selectedIcon = iconNames[position];
                // The loop bound is the icon count, but getChildAt returns only visible children
                // and null past them, hence the null check.
                int count = iconNames.length;

                // Make all Child Views not selected except the current one
                for (int index = 0; index < count; index++) {
                    TextView child = (TextView) iconGrid.getChildAt(index);
                    if(child != null) {
                        // Compared by reference with the clicked view: that cell gets the selected
                        // state and background, and every other visible cell is reset.
                        if (child != view) {
                            iconGrid.getChildAt(index).setSelected(false);
                            iconGrid.getChildAt(index).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        } else {
                            iconGrid.getChildAt(index).setSelected(true);
                            iconGrid.getChildAt(index).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }

                // getView reads this when cells are rebound, so the highlight follows the choice
                // after scrolling.
                selectedIndex = position;
            }

        });
        // Simulate a click on the default item
        iconGrid.performItemClick(iconGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, iconGrid.getAdapter().getItemId(selectedIndex));

        // COLOR PICKER
        colorPicker = (ColorPicker) root.findViewById(R.id.cp_create_period);
        // Recolours only the cells currently attached to the grid; cells created later take
        // selectedColor in getView.
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColor = color;
                for(int i = 0; i < iconGrid.getChildCount(); i++){
                    TextView child = (TextView) iconGrid.getChildAt(i);
                    child.setTextColor(selectedColor);
                }
            }
        });

        return root;
    }



    @Override
    public void onDetach() {
        // Dropped so the fragment holds no reference to a host it has left.
        listener = null;
        super.onDetach();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back after returning from another screen.
        getActivity().setTitle(getString(R.string.new_period));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The default click is repeated here, once the view belongs to the fragment, selecting the
        // icon at selectedIndex again.
        super.onViewCreated(view, savedInstanceState);
        // Simulate a click on the default item
        iconGrid.performItemClick(iconGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, iconGrid.getAdapter().getItemId(selectedIndex));
    }

    // endregion OVERRIDE METHODS

}
