/*
 * Edits a period's name, icon and color. Starting values come from the Episode JSON: the title is
 * the name, the summary is the selected icon entry, and the air date is a color string. The
 * entries of R.array.ica_periods fill a grid drawn in the Material icon font. Taps record the
 * choice and swap backgrounds, and the color picker repaints each visible entry.
 * EditPeriodFragment reads the result back through the three getters when OK is pressed.
 */
package app.period;

import android.content.Context;
import android.graphics.Color;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.Arrays;

import app.util.AppUtils;
import app.util.TypefaceLoader;
import com.google.gson.Gson;

public class EditPeriodGeneralFragment extends Fragment {

    //This fragment allows the user to select characteristics for the period
    private final String tag = "EditPeriodGeneral";
    /**
     * One of the strings in periodNames, or whatever the JSON held if it matches none.
     */
    private String selectedPeriod;
    private String[] periodNames;
    EditText nameInput;
    private ColorPicker colorPicker;
    private String name;
    /**
     * ARGB color int used for the icon text and returned by getColorHex.
     */
    private int color;
    /**
     * Position of selectedPeriod in periodNames, or -1 when it is not found. getView uses it to
     * highlight the current entry.
     */
    private int selectedIndex;
    GridView periodGrid;


    public static EditPeriodGeneralFragment newInstance(String item) {
        EditPeriodGeneralFragment fragment = new EditPeriodGeneralFragment();
        Bundle args = new Bundle();
        args.putString("json_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    public String getColorHex() {
        // Drops the alpha byte and prints six upper-case hex digits, so 0xFF3366CC becomes
        // "#3366CC".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public String getSelectedPeriod() {
        return selectedPeriod;
    }

    public String getPeriodName() {
        return nameInput.getText().toString().replace("'", "'");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String jsonItem = args.getString("json_item");
            Gson gson = new Gson();
            Episode episode = gson.fromJson(jsonItem, Episode.class);
            selectedPeriod = episode.getSummary();
            // Color.parseColor throws IllegalArgumentException if the stored string is not a color
            // it understands.
            color = Color.parseColor(episode.getAirDate());
            name = episode.getTitle();
        }
        periodNames = getResources().getStringArray(R.array.ica_periods);
        // Runs after the arguments are read so the lookup uses the stored summary. A null or
        // unknown value gives -1.
        selectedIndex = Arrays.asList(periodNames).indexOf(selectedPeriod);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_period_general, container, false);
        nameInput = view.findViewById(R.id.et_edit_period_name);
        nameInput.setText(name);
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameInput.setCursorVisible(true);
                // Returning false leaves the touch to the EditText, so it still places the cursor
                // and takes focus.
                return false;
            }
        });
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the keyboard is hidden either way.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        ArrayAdapter<String> adapter;
        // 48 dp per column, applied both to each cell and to the grid.
        int columnWidth = AppUtils.dipToPixels(getActivity(), 48);
        periodGrid = view.findViewById(R.id.gv_edit_period);
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, periodNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Fresh RelativeLayout params are set first so the cast below succeeds whatever
                // params the recycled view carried.
                view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = columnWidth;
                view.setLayoutParams(params);
                view.setPadding(0, 0, 0, 0);
                view.setGravity(Gravity.CENTER);
                // Each entry is shown as text in the icon font, tinted with the current color and
                // highlighted if it is the selected index.
                Typeface typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                view.setTypeface(typeface, Typeface.NORMAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                view.setText(periodNames[position]);
                view.setTextColor(color);
                if (position == selectedIndex) {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                } else {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }

                return view;
            }
        };
        periodGrid.setAdapter(adapter);
        periodGrid.setColumnWidth(columnWidth);
        periodGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPeriod = periodNames[position];
                // getChildAt returns only views currently laid out, and null past them. Entries
                // outside that range are skipped here and get their background from getView via
                // selectedIndex when they are drawn.
                for (int i = 0; i < periodNames.length; i++) {
                    TextView textView = (TextView) periodGrid.getChildAt(i);
                    if (textView != null) {
                        if (textView == view) {
                            periodGrid.getChildAt(i).setSelected(true);
                            periodGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        } else {
                            periodGrid.getChildAt(i).setSelected(false);
                            periodGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        }
                    }
                }
                // Stored after the loop so views built later by getView highlight the new choice.
                selectedIndex = position;
            }
        });
        colorPicker = view.findViewById(R.id.cp_edit_period_general);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int newColor) {
                color = newColor;
                // Only the existing children are recolored here. Views built later read color in
                // getView.
                for (int i = 0; i < periodGrid.getChildCount(); i++) {
                    TextView tv = (TextView) periodGrid.getChildAt(i);
                    tv.setTextColor(color);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a click on the stored entry so the listener sets selectedPeriod and
        // selectedIndex. With -1 there is nothing to select, so the call is skipped.
        if (selectedIndex >= 0) {
            periodGrid.performItemClick(periodGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex,
                    periodGrid.getAdapter().getItemId(selectedIndex));
        }
    }

}
