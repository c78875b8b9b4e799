/*
 * Shows a screen for editing an existing factor's name, icon and color, prefilled from the Factor
 * passed to newInstance. newInstance packs the factor into the fragment arguments and onCreate
 * unpacks them into fields. onCreateView then uses those fields to fill the name field, preselect
 * the icon in the grid and tint the glyphs. Grid taps and the color picker update the same fields,
 * and saveChanges validates the name, updates the stored row, passes the new name to the host and
 * goes back. The host must implement EditFactorListener and, because of onResume, be a
 * SettingsAdditionalActivity.
 */
package factors;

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

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import java.util.Arrays;
import java.util.List;

public class EditFactorFragment extends Fragment{
    private final String tag = "edit_factor";

    //Views
    GridView iconGrid;
    EditText nameField;
    Button cancelButton, okButton;
    private ColorPicker colorPicker;

    //Variables
    private String[] icons;
    /**
     * These start as the stored values and edits overwrite them. saveChanges writes whatever they
     * hold at that moment.
     */
    private String name, icon;
    /**
     * factorId is never edited. It identifies the row to update and is passed to the name check;
     * color is an ARGB int parsed from the stored string.
     */
    private int color, selectedIndex, factorId;

    /**
     * Host activity, set in onAttach and cleared in onDetach. saveChanges calls it after the
     * update.
     */
    EditFactorListener listener;

    //Interface
    public interface EditFactorListener{
        /**
         * Gets only the new name, not a full Factor.
         */
        void onFactorEdited(String name);
    }

    public EditFactorFragment() {}

    /**
     * Packs the factor into the fragment arguments, which survive fragment re-creation. The color
     * string must be a form Color.parseColor accepts, such as the "#RRGGBB" form the save methods
     * write.
     */
    public static EditFactorFragment newInstance(Factor f){
        EditFactorFragment fragment = new EditFactorFragment();
        Bundle args = new Bundle();

        args.putInt("id", f.getId());
        args.putString("label", f.getName());
        args.putString("icon", f.getIcon());
        args.putString("color", f.getColor());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An empty name, or one that isFactorLabelTaken reports for this id, shows a toast and returns
     * without writing.
     */
    private boolean saveChanges() {
        name = nameField.getText().toString().replace("'","'");

        if(name.isEmpty()){
            Toast.makeText(getActivity(), getString(R.string.enterNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }

        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());

        // Passes the factor's own id together with the new name, whereas the create screen checks
        // with hasFactor and no id.
        if(helper.isFactorLabelTaken(factorId, name, 0)){
            Toast.makeText(getActivity(), getString(R.string.nameFactorTaken, name), Toast.LENGTH_LONG).show();
            return false;
        }

        // Uses the same encoding as on creation: alpha removed and six hex digits written; e.g.
        // 0xFF00A0FF becomes "#00A0FF".
        String colorString = String.format("#%06X", (0xFFFFFF & color));
        // The row is updated before the listener hears the new name and before the screen goes
        // back.
        helper.updateFactor(factorId, name, icon, colorString, 0);

        //send this back to listener
        listener.onFactorEdited(name);

        //pop the backstack
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // Throws a ClassCastException naming the context if the host does not implement
            // EditFactorListener.
            listener = (EditFactorListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement EditFactorListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, factorId stays 0, name and icon stay null and color stays 0 (fully
        // transparent). newInstance always supplies all four values.
        if (getArguments() != null) {
            factorId = getArguments().getInt("id");
            name = getArguments().getString("label");
            icon = getArguments().getString("icon");
            // Color.parseColor turns the stored hex string into an int; e.g. "#123456" becomes
            // 0xFF123456 with full alpha. A string it can't parse throws IllegalArgumentException.
            color = Color.parseColor(getArguments().getString("color"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_edit_factor, container, false);

        //ICONS
        icons = getResources().getStringArray(R.array.ica_factors);

        //position of the current icon in the grid
        List list = Arrays.asList(icons);

        // Converts the stored icon into a grid position for the highlight. If the icon isn't in
        // the array, indexOf gives -1, no cell is highlighted, and icon keeps its stored value
        // until a tap.
        selectedIndex = list.indexOf(icon);

        //EDIT TEXT
        nameField = (EditText) root.findViewById(R.id.et_editfactor_name);
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameField.setCursorVisible(true);
                return false;
            }
        });
        // Prefills the field with the stored name.
        nameField.setText(name);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard on any focus change, gained or lost.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); //hide keyboard
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        //CANCEL BUTTON
        cancelButton = (Button) root.findViewById(R.id.btn_editfactor_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back without writing anything.
                getActivity().onBackPressed();
            }
        });

        //OK BUTTON
        okButton = (Button) root.findViewById(R.id.btn_editfactor_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });

        //Initialize GRID
        final int size = AppUtils.dipToPixels(getActivity(), 48);

        iconGrid = (GridView) root.findViewById(R.id.gv_editfactor);

        //Setup grid contents
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, icons){
            // Uses the same cell styling as the create screen: fixed width, icon font, current
            // color, and a highlight chosen from selectedIndex. Here selectedIndex starts at the
            // stored icon's position.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final TextView v = (TextView) super.getView(position, convertView, parent);

                v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                layoutParams.width = size;
                v.setLayoutParams(layoutParams);

                v.setPadding(0, 0, 0, 0);
                v.setGravity(Gravity.CENTER);

                Typeface iconFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                v.setTypeface(iconFont, Typeface.NORMAL);
                // The dimension is already in pixels, so COMPLEX_UNIT_PX avoids scaling it again.
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));

                v.setText(icons[position]);

                // Reads color on every bind, so newly bound cells follow changes from the picker.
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
                // Stores the tapped icon before restyling, so the save uses it regardless of which
                // cells are visible.
                icon = icons[position];

                // getChildAt returns null past the visible children. Those indices are skipped,
                // and the matching cells pick up their background from selectedIndex when bound.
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

                // Updated after restyling; getView uses it for cells bound from here on.
                selectedIndex = position;
            }
        });

        //Initialize COLOR PICKER
        colorPicker = (ColorPicker) root.findViewById(R.id.cp_editfactor);
        // Recolors only the children in the grid; other cells get the color in getView.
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
        // Clears the host reference so the fragment holds no activity after detaching.
        listener = null;

        super.onDetach();
    }

    /**
     * The cast requires the host to be a SettingsAdditionalActivity; any other host throws
     * ClassCastException on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.edit_factor));
    }
}
