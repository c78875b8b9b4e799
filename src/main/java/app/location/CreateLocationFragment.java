/*
 * Shows a form for creating a location entry: a name field, a grid of icon strings drawn in an
 * icon font, and a color picker whose choice tints every grid cell. The icon and color fields hold
 * the current choices. They start from the first icon resource and a default color set in
 * onAttach, and grid clicks and picker events update them. On OK the name is checked and the entry
 * is inserted into the database. The fragment is then popped, and the host activity, which must
 * implement OnLocationCreatedListener, receives the new name. The title is set either on the plain
 * activity or through SurveyActivity, depending on the environment argument.
 */
package app.location;

import android.app.Activity;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyActivity;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

/**
 * This class displays input screen that allows user to pick a label name, color for the corresponding color picker and
 * an icon for this new created location item.
 */
public class CreateLocationFragment extends Fragment {

    /**
     * Host activity cast in onAttach and cleared in onDetach, so it can only be used while the
     * fragment is attached.
     */
    OnLocationCreatedListener listener;

    private final String tag="create_location";
    /**
     * Adapter position of the highlighted icon; it starts at 0, which matches the default icon
     * chosen in onAttach.
     */
    private int selectedIndex;
    private String icon;
    private String[] icons;
    private ColorPicker colorPicker;
    /**
     * Current color as an ARGB int; it tints the grid text and, with alpha stripped, becomes the
     * stored hex string.
     */
    private int color;
    private String name;
    /**
     * Decides in onResume which activity API sets the title; it is null when the argument holds a
     * value other than 1 or 2.
     */
    private CreateEnvironment environment;

    EditText nameEdit;
    GridView gridView;
    Button okButton;
    Button cancelButton;

    /**
     * A converter to translate integer density pixels (dps) into the corresponding and equivalent integer pixels (px).
     */
    public static int dpToPx(Activity context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates, e.g. 48 dp at
        // density 2.625 gives 126.0, so 126 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /** If the chosen label name is empty/invalid or already in used, a toast will pop up. Otherwise it gets stored in
     * the database and the listener is notified about the new location label.
     */
    private boolean saveLocation() {
        name = nameEdit.getText().toString().replace("'","'");

        // Empty names are rejected before the database is touched; the OK button ignores the
        // boolean result.
        if (name.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enterNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }

        // If locationLabelExists is true:
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // A true result is treated as the name already being in use, and nothing is inserted.
        if (db.locationLabelExists(name, 0)) {
            Toast.makeText(getActivity(), getString(R.string.nameTaken, name), Toast.LENGTH_LONG).show();
            return false;
        }

        // Masking keeps only the RGB bits and %06X zero-pads to six digits, so 0xFF00000A becomes
        // "#00000A" and alpha is never stored.
        String color_ret = String.format("#%06X", 0xFFFFFF & color);
        db.insertLocation(name, icon, color_ret, 0);
        // popBackStack only queues the pop, so the fragment is still attached and listener is
        // still set when the host is notified below.
        getActivity().getSupportFragmentManager().popBackStack();

        listener.onLocationCreated(name);

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnLocationCreatedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLocationCreatedListener");
        }

        // The icon array has to be loaded here, before onCreateView builds the grid adapter from
        // it; an empty array would make the next line throw ArrayIndexOutOfBoundsException.
        icons = getResources().getStringArray(R.array.ica_locations);
        icon = icons[0];

        // Default tint until the color picker reports a choice.
        color = ContextCompat.getColor(getContext(), R.color.blue_grey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing, and fromInteger maps 0 to null rather than
            // to SETTINGS.
            environment = CreateEnvironment.fromInteger(getArguments().getInt("CONST_ARG_LOCATION_CREATE_ENVIR"));
        } else {
            // Without arguments the fragment behaves as the settings variant.
            environment = CreateEnvironment.SETTINGS;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_create_location, container, false);

        nameEdit = (EditText) root.findViewById(R.id.et_createlocation_name);
        // Returning false lets the EditText still handle the touch normally after the cursor is
        // made visible.
        nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                nameEdit.setCursorVisible(true);
                return false;
            }
        });
        // hasFocus is ignored, so the soft keyboard is hidden both when the field gains focus and
        // when it loses it.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        cancelButton = (Button) root.findViewById(R.id.btn_createlocation_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves through the activity's back handling and saves nothing.
                getActivity().onBackPressed();
            }
        });
        okButton = (Button) root.findViewById(R.id.btn_createlocation_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocation();
            }
        });

        // Icon selection
        final int buttonSize = dpToPx(getActivity(), 48);
        // Each grid cell and column is buttonSize pixels wide, the 48 dp converted above.
        gridView = (GridView) root.findViewById(R.id.gv_createlocation);
        gridView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 inflates a single TextView, which is why the cast holds;
                // convertView may be a recycled cell, so every property is set again below.
                TextView view = (TextView) super.getView(position, convertView, parent);

                // Width is forced to the cell size while height fills the parent.
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = buttonSize;
                view.setLayoutParams(lp);

                view.setPadding(0,0,0,0);

                view.setGravity(Gravity.CENTER);
                // The font is loaded on every getView call and applied to the cell's text.
                Typeface iconFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                view.setTypeface(iconFont, Typeface.NORMAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                view.setText(icons[position]);
                // Reading the shared color here means cells built after a picker change also get
                // the new tint.
                view.setTextColor(color);

                // Highlight the currently selected icon
                if (position == selectedIndex) {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                } else {
                    // Unselected cells are reset explicitly because a recycled view may still
                    // carry the selected background.
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }

                return view;
            }
        });
        gridView.setColumnWidth(buttonSize);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // The chosen string is what saveLocation stores as the icon.
                icon = icons[position];

                // getChildAt only covers views currently laid out and returns null past the child
                // count, hence the null check; the clicked cell is found by identity with v, not
                // by index.
                for (int i = 0; i < icons.length; i++) {
                    TextView child = (TextView) gridView.getChildAt(i);
                    if (child != null) {
                        if (child != v) {
                            gridView.getChildAt(i).setSelected(false);
                            gridView.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        } else {
                            gridView.getChildAt(i).setSelected(true);
                            gridView.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }

                // Set last so that later getView calls highlight the new position.
                selectedIndex = position;
            }
        });

        // Simulated click with a freshly built view that is not one of the grid's children: it
        // syncs icon with selectedIndex, and any children already present get the unselected
        // background.
        gridView.performItemClick(gridView.getAdapter().getView(selectedIndex, null, null), selectedIndex, gridView.getAdapter().getItemId(selectedIndex));

        colorPicker = (ColorPicker) root.findViewById(R.id.cp_createlocation);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                // Updates the shared color so that saving and later-built cells use it, then
                // recolors only the cells currently shown.
                CreateLocationFragment.this.color = color;
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    ((TextView) gridView.getChildAt(i)).setTextColor(CreateLocationFragment.this.color);
                }
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        // Drops the host reference so the detached fragment no longer points at the activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any value other than SETTINGS, including null, takes the else branch, which requires the
        // host to be a SurveyActivity.
        if (environment == CreateEnvironment.SETTINGS) {
            getActivity().setTitle(getString(R.string.new_location));
        } else {
            ((SurveyActivity) getActivity()).setTitleText(getString(R.string.new_location));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Repeats the simulated click once the view exists, again aligning icon with selectedIndex
        // and resetting the background of any children present.
        gridView.performItemClick(gridView.getAdapter().getView(selectedIndex, null, null), selectedIndex, gridView.getAdapter().getItemId(selectedIndex));
    }

    /**
     * Implemented by the host activity of <code>CreateLocationFragment</code> to be notified
     * about the label of a newly created location.
     */
    public interface OnLocationCreatedListener {
        /**
         * Receives the name exactly as it was inserted into the database.
         */
        void onLocationCreated(String locationLabelName);
    }

}
