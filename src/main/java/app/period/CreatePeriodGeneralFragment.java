/*
 * Shows the general settings of a new period: a name field, a grid of period types drawn in an
 * icon font, and a color picker. Defaults come from resources in onAttach, before the view is
 * built. The grid adapter paints each cell in the current color and highlights the cell at
 * selectedIndex. Clicks update selectedPeriod and selectedIndex, and color changes update
 * selectedColor and repaint the visible cells. The parent fragment reads the result through
 * getPeriodName, getSelectedPeriod and getColorHex.
 */
package app.period;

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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import app.util.AppUtils;
import app.util.TypefaceLoader;

public class CreatePeriodGeneralFragment extends Fragment {
    private final String tag = "CreatePeriodGeneral";

    private ColorPicker colorPicker;

    GridView periodGrid;
    EditText nameInput;


    private String[] periodNames;

    /**
     * Set by the color picker; it colors the grid text and is what getColorHex returns.
     */
    private int selectedColor;
    /**
     * Grid position of the chosen type. It starts at 0, matching the default selectedPeriod set in
     * onAttach.
     */
    private int selectedIndex;
    private String selectedPeriod;

    public String getColorHex()
    {
        // The mask keeps the low 24 bits and drops alpha, and %06X pads to six upper-case hex
        // digits; for example, 0xFF0000FF becomes #0000FF.
        return String.format("#%06X", (0xFFFFFF & this.selectedColor));
    }

    public String getSelectedPeriod()
    {
        return this.selectedPeriod;
    }

    public String getPeriodName()
    {
        return this.nameInput.getText().toString().replace("'", "\'");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Loaded here so the adapter data and defaults exist before onCreateView. The array must
        // not be empty, since entry 0 is read next.
        this.periodNames = getResources().getStringArray(R.array.ica_periods);
        this.selectedPeriod = this.periodNames[0];
        this.selectedColor = ContextCompat.getColor(getContext(), R.color.blue_grey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_period_general, container, false);
        this.nameInput = rootView.findViewById(R.id.et_create_period_name);

        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement behave as usual.
                nameInput.setCursorVisible(true);
                return false;
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on every focus change, whether gaining or losing, and hides the soft
                // keyboard for the root view's window.
                InputMethodManager inputMethodManager=(InputMethodManager)  getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        });

        // One value serves as both the grid's column width and each cell's width, so cells fill
        // their columns.
        final int columnWidth = AppUtils.dipToPixels(getActivity(), 48);

        //setup Period Type Chooser grid
        periodGrid = rootView.findViewById(R.id.gv_create_period);
        periodGrid.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, periodNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Fresh layout params are set first, then read back and narrowed to the column
                // width. Padding is cleared so the glyph centers in the cell.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                params.width = columnWidth;
                tv.setLayoutParams(params);
                tv.setPadding(0, 0, 0, 0);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"),Typeface.NORMAL);
                // getDimension returns pixels, so the size is given in pixel units to avoid
                // scaling it twice.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.icon_textsize));
                tv.setText(periodNames[position]);
                tv.setTextColor(selectedColor);
                // The highlight follows selectedIndex, so cells rebuilt on scroll or redraw keep
                // the current choice marked.
                if(position == selectedIndex) {
                    tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }
                else {
                    tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }

                return tv;
            }});
        periodGrid.setColumnWidth(columnWidth);
        periodGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPeriod = periodNames[position];
                // getChildAt covers only cells currently laid out, so cells off screen return null
                // and are skipped; getView gives them the right background when they appear.
                for (int j=0; j < periodNames.length; j++) {
                    TextView childView = (TextView)periodGrid.getChildAt(j);
                    if(childView != null) {
                        if (childView != v) {
                            periodGrid.getChildAt(j).setSelected(false);
                            periodGrid.getChildAt(j).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        } else {
                            periodGrid.getChildAt(j).setSelected(true);
                            periodGrid.getChildAt(j).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }
                // Stored after the loop so later getView calls highlight this position.
                selectedIndex = position;
            }
        });

        //Reselect the default/selected item
        periodGrid.performItemClick(
                periodGrid.getAdapter().getView(selectedIndex, null, null),
                selectedIndex,
                periodGrid.getAdapter().getItemId(selectedIndex));

        //Setup the ColorPicker
        colorPicker = rootView.findViewById(R.id.cp_create_period_general);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColor = color;
                //Force update to grid items text color as well
                for (int j=0; j < periodGrid.getChildCount(); j++) {

                    // Only existing children are repainted; cells created later pick up
                    // selectedColor in getView.
                    TextView textView = (TextView) periodGrid.getChildAt(j);
                    textView.setTextColor(CreatePeriodGeneralFragment.this.selectedColor);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The view passed to performItemClick below comes fresh from the adapter and is not one of
        // the grid's children. The replayed click therefore mainly restores selectedPeriod and
        // selectedIndex, and the highlight comes from getView.
        super.onViewCreated(view, savedInstanceState);

        //Reselect the default/selected item once the view exists
        periodGrid.performItemClick(
                periodGrid.getAdapter().getView(selectedIndex, null, null),
                selectedIndex,
                periodGrid.getAdapter().getItemId(selectedIndex));

    }
}
