/*
 * Shows a form for editing one stored location, prefilled from the fragment arguments (id, label,
 * icon, color). It offers a name field, a grid of icon strings in an icon font and a color picker
 * that tints the grid. Grid clicks and picker events update the icon and color fields, which start
 * from the argument values. On OK the name is checked against the database and the row is updated.
 * The host, which must implement OnLocationEditedListener, is then notified before back navigation
 * closes the form. onResume requires the host to be a SettingsAdditionalActivity.
 */
package app.location;

import android.app.Activity;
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
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.Arrays;

/**
 * Used for editing an existing location item's label, color and icon by a color
 * palette and an icon gridview.
 */
public class EditLocationFragment extends Fragment {

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    OnLocationEditedListener listener;

    private final String tag ="edit_location" ;
    /**
     * Adapter position of the highlighted icon; it is -1 when the argument icon is null or not in
     * the icon array, and then no cell is highlighted.
     */
    private int selectedIndex;
    private String icon;
    private String[] icons;
    private ColorPicker colorPicker;
    /**
     * ARGB color used for the grid text; it is saved without alpha.
     */
    private int color;
    private String label;
    /**
     * Row id from the arguments; it stays 0 when no arguments were supplied.
     */
    private int locationId;

    EditText nameEdit;
    GridView gridView;
    Button okButton;
    Button cancelButton;

    /**
     * A converter to translate integer density pixels (dps) into the corresponding and equivalent integer pixels (px).
     */
    public static int dpToPx(Activity context, int dp) {
        // Density-based conversion truncated to int, e.g. 48 dp at density 3.0 gives 144 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** If the chosen label name is empty/invalid or already in used, a toast will pop up. Otherwise the location
     * gets updated in the database and the listener is notified about the edited label.
     */
    private boolean saveLocation() {
        label = nameEdit.getText().toString().replace("'","'");

        // Empty names are rejected with a toast; the OK button ignores the boolean result.
        if (label.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enterNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }

        // If checkLocation is true:
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // A true result is treated as the name being taken, and no update happens.
        if (db.checkLocation(locationId, label, 0)) {
            Toast.makeText(getActivity(), getString(R.string.nameTaken, label), Toast.LENGTH_LONG).show();
            return false;
        }

        // Alpha is dropped and the value is zero-padded, e.g. 0xFF0A0B0C becomes "#0A0B0C", the
        // same form Color.parseColor reads back in onCreate.
        String color_ret = String.format("#%06X", 0xFFFFFF & color);
        db.updateLocation(locationId, label, icon, color_ret, 0);
        // The listener is notified before back navigation, while the fragment is still attached
        // and listener is still set.
        listener.onLocationEdited(label);
        getActivity().onBackPressed();

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a clearer message.
            listener = (OnLocationEditedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLocationEditedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            locationId  = getArguments().getInt("id");
            label = getArguments().getString("label");
            icon = getArguments().getString("icon");
            // parseColor throws IllegalArgumentException for an unrecognized string; "#0A0B0C"
            // parses to 0xFF0A0B0C with full alpha.
            color = Color.parseColor(getArguments().getString("color"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_edit_location, container, false);

        // The icons are loaded here rather than in onAttach, so they are ready before the adapter
        // below uses them.
        icons = getResources().getStringArray(R.array.ica_locations);
        // Looks up the argument icon to find which cell to highlight; no click is simulated, so
        // icon keeps the argument value until the user picks one.
        selectedIndex = Arrays.asList(icons).indexOf(icon);

        nameEdit = (EditText) root.findViewById(R.id.et_editlocation_name);
        nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                nameEdit.setCursorVisible(true);
                return false;
            }
        });
        // Prefills the field with the stored label, so an unchanged name is submitted as-is.
        nameEdit.setText(label);
        // hasFocus is ignored, so the keyboard is hidden on both gaining and losing focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        cancelButton = (Button) root.findViewById(R.id.btn_editlocation_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards all changes.
                getActivity().onBackPressed();
            }
        });
        okButton = (Button) root.findViewById(R.id.btn_editlocation_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocation();
            }
        });

        // Icon selection
        final int buttonSize = dpToPx(getActivity(), 48);
        // Cells and columns are 48 dp wide, converted to pixels above.
        gridView = (GridView) root.findViewById(R.id.gv_editlocation);
        gridView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 yields a TextView; recycled views get every property set
                // again below.
                TextView view = (TextView) super.getView(position, convertView, parent);

                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = buttonSize;
                view.setLayoutParams(lp);

                view.setPadding(0,0,0,0);

                view.setGravity(Gravity.CENTER);
                Typeface iconFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                view.setTypeface(iconFont, Typeface.NORMAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                view.setText(icons[position]);
                // Reading the color field means cells built after a picker change use the new
                // tint.
                view.setTextColor(color);

                // Highlight the currently selected icon
                if (position == selectedIndex) {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                } else {
                    // Resets recycled cells that may still carry the selected background.
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }

                return view;
            }
        });
        gridView.setColumnWidth(buttonSize);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // This string replaces the argument icon and is what saveLocation writes.
                icon = icons[position];

                // Only laid-out children exist, so getChildAt can return null; the clicked cell is
                // matched to v by identity.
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
                // Set after the loop so that later getView calls highlight the new position.
                selectedIndex = position;
            }
        });

        colorPicker = (ColorPicker) root.findViewById(R.id.cp_editlocation);
        colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int color) {
                // Stores the choice for saving and new cells, then recolors the cells on screen.
                EditLocationFragment.this.color = color;
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    ((TextView) gridView.getChildAt(i)).setTextColor(EditLocationFragment.this.color);
                }
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        // Releases the host reference once detached.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // The host must be a SettingsAdditionalActivity, since the title setter below casts to it.
        super.onResume();
        ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.edit_location));
    }

    /**
     * Implemented by the host activity of <code>EditLocationFragment</code> to be notified
     * about the label of an edited location.
     */
    public interface OnLocationEditedListener {
        /**
         * Receives the label as written by the update.
         */
        void onLocationEdited(String locationLabelName);
    }

}
