/*
 * Shows a screen for creating a new factor from a name field, a grid of icon glyphs and a color
 * picker, with OK and Cancel buttons. The grid tap listener and the color picker write the chosen
 * icon, its grid position and the color into fields. The adapter reads those fields when drawing
 * cells, and saveFactor reads them when storing. saveFactor checks the name, inserts a row through
 * MoodDatabaseHelper, pops this screen off the back stack and hands the new Factor to the host
 * activity. The host must implement CreateFactorListener, because onAttach casts the context to
 * it.
 */
package factors;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.TypefaceLoader;

public class CreateFactorFragment extends Fragment{
    private final String tag = "create_factor";

    //Views
    GridView iconGrid;
    EditText nameField;
    Button cancelButton, okButton;
    private ColorPicker colorPicker;

    //Variables
    private String[] icons;
    /**
     * Set only inside saveFactor, from the text field at the moment OK is pressed.
     */
    private String factorName;
    /**
     * Icon string that is saved with the factor. It starts as icons[0] in onAttach, and each grid
     * tap replaces it.
     */
    private String icon;
    /**
     * Chosen color as an ARGB int. It drives both the glyph text color in the grid and the hex
     * string that is stored.
     */
    private int color;
    /**
     * Grid position of the chosen icon. getView highlights the cell at this position, so cells
     * bound after a tap still show the right highlight. It defaults to 0, matching icon =
     * icons[0].
     */
    private int selectedIndex;

    /**
     * Host activity, set in onAttach and cleared in onDetach. saveFactor calls it after the
     * insert.
     */
    CreateFactorListener listener;

    //Interface
    public interface CreateFactorListener{
        /**
         * Receives the new factor with the database id returned by the insert and its color as a
         * hex string.
         */
        void onFactorCreated(Factor f);
    }

    public CreateFactorFragment() {}

    /**
     * Validates and stores the factor. An empty name, or one that hasFactor reports as taken,
     * shows a toast and returns before anything is written, leaving the screen open.
     */
    private boolean saveFactor() {
        factorName = nameField.getText().toString().replace("'","'");

        if(factorName.isEmpty()){
            Toast.makeText(getActivity(), getString(R.string.enterFactorNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }

        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        if(helper.hasFactor(factorName, 0)){
            Toast.makeText(getActivity(), getString(R.string.nameFactorTaken, factorName), Toast.LENGTH_LONG).show();
            return false;
        }

        // Masks off the alpha byte and writes the remaining 24 bits as six upper-case hex digits;
        // e.g. 0xFF1A2B3C becomes "#1A2B3C". EditFactorFragment reads this form back with
        // Color.parseColor.
        String colorString = String.format("#%06X", (0xFFFFFF & color));
        // The returned id is what ties the Factor sent to the listener to its stored row.
        int id = helper.insertFactor(factorName, icon, colorString, 0);
        Log.e(tag, "id: " + Integer.toString(id));

        //pop the backstack
        getActivity().getSupportFragmentManager().popBackStack();

        //send this to listener
        Factor f = new Factor(factorName, id, icon, colorString);

        // The listener is called after the back stack pop has been requested. The Factor it gets
        // carries the inserted name, id, icon and color string.
        listener.onFactorCreated(f);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The host activity must implement CreateFactorListener; otherwise attaching fails
            // with a ClassCastException naming the context.
            listener = (CreateFactorListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement CreateFactorListener");
        }

        // Icons are loaded here because onAttach runs before onCreateView, where the adapter and
        // the default-selection click both index into this array.
        icons = getResources().getStringArray(R.array.ica_factors);

        icon = icons[0];
        // Default color until the user picks one. It tints every glyph and is what gets saved if
        // the picker is never touched.
        color = ContextCompat.getColor(getContext(), R.color.blue_grey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_create_factor, container, false);

        nameField = (EditText) root.findViewById(R.id.et_createfactor_name);
        // Returning false lets the touch continue to the EditText's own handling, so showing the
        // cursor doesn't swallow the tap.
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameField.setCursorVisible(true);
                return false;
            }
        });
        // Hides the soft keyboard on every focus change, whether focus is gained or lost, using
        // the root view's window token.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); //hide keyboard 
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        cancelButton = (Button) root.findViewById(R.id.btn_createfactor_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back without saving anything.
                getActivity().onBackPressed();
            }
        });

        okButton = (Button) root.findViewById(R.id.btn_createfactor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFactor();
            }
        });

        //Initialize GRID
        final int size = AppUtils.dipToPixels(getActivity(), 48);

        iconGrid = (GridView) root.findViewById(R.id.gv_createfactor);

        //Setup grid contents
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, icons){
            // Restyles each cell the base adapter builds with a fixed width, a centered glyph in
            // the icon font and the current color. It also picks a selected or selectable
            // background by comparing the position with selectedIndex.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final TextView v = (TextView) super.getView(position, convertView, parent);

                v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // The width matches setColumnWidth(size), so each glyph fills exactly one column
                // of 48 dp converted to pixels.
                layoutParams.width = size;
                v.setLayoutParams(layoutParams);

                v.setPadding(0, 0, 0, 0);
                v.setGravity(Gravity.CENTER);

                // The font is requested on every bind, and each string from the icons array is
                // drawn with it.
                Typeface iconFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                v.setTypeface(iconFont, Typeface.NORMAL);
                // icon_textsize is read as a dimension already in pixels, so COMPLEX_UNIT_PX keeps
                // it from being scaled a second time.
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));

                v.setText(icons[position]);

                // The field is read on each bind, so cells created after a color change still get
                // the new color.
                v.setTextColor(color);

                //highlight if selected
                if(position == selectedIndex){
                    v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }else{
                    v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }
                return v;
            }
        };

        iconGrid.setAdapter(adapter);
        iconGrid.setColumnWidth(size);

        //Deal with taps on items
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped icon first, so saveFactor stores it even when no cell is on
                // screen to restyle.
                icon = icons[position];

                // Loops up to icons.length, but getChildAt only returns views currently in the
                // grid, so indices past the visible children give null and are skipped. Off-screen
                // cells get their background from getView through selectedIndex.
                for(int i = 0; i < icons.length; i++) {
                    final TextView v = (TextView) iconGrid.getChildAt(i);

                    if(v != null){
                        //unselect non-tapped views
                        if(v != view){
                            iconGrid.getChildAt(i).setSelected(false);
                            iconGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        }else{ //select tapped view
                            iconGrid.getChildAt(i).setSelected(true);
                            iconGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }

                selectedIndex = position;
            }
        });

        // Runs the click listener for the default selection so that icon matches selectedIndex.
        // The view passed is a fresh one from the adapter, not a grid child, so any children
        // present get the unselected background; the highlight comes from getView.
        iconGrid.performItemClick(iconGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, iconGrid.getAdapter().getItemId(selectedIndex));

        //Initialize COLOR PICKER
        colorPicker = (ColorPicker) root.findViewById(R.id.cp_createfactor);
        // Recolors only the children currently in the grid. Cells bound later read color in
        // getView.
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int c) {
                color = c;

                //change color of icons
                for(int i = 0; i < iconGrid.getChildCount(); i++) {
                    final TextView v = (TextView) iconGrid.getChildAt(i);

                    v.setTextColor(color);
                }
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        // Drops the reference to the host, so the fragment keeps no activity after detaching.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the activity title each time the screen resumes, so the title is restored after
        // returning from another screen.
        getActivity().setTitle(getString(R.string.new_factor));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the click from onCreateView once the view exists. It again sets icon from
        // selectedIndex and resets the backgrounds of any grid children.
        iconGrid.performItemClick(iconGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, iconGrid.getAdapter().getItemId(selectedIndex));
    }
}
