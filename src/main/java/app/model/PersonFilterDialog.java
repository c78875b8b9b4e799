/*
 * Shows a dialog of six collapsible checkbox grids (specificity, gender, family, intimate,
 * business, misc) for choosing which person types to filter on. onAttach takes the host as the
 * listener. onCreateDialog reads the preselected positions and a FilterTarget from the arguments,
 * builds one PersonCheckAdapter per grid and sets each grid's collapse state. OK copies each
 * adapter's checked positions into the six lists and hands them, with the target, to the listener;
 * Select all forwards only the target, and Cancel drops the changes.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.util.AppUtils;
import app.util.SlideHeightAnimation;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Iterator;

import filter.FilterTarget;

public class PersonFilterDialog extends DialogFragment {

    /**
     * Implemented by the hosting Activity. Each list holds checked grid positions as Integers; for
     * enum grids these are ordinals in values() order, not person codes.
     */
    public interface PersonFilterListener {
        void onPersonFilterApplied(
            ArrayList specific,
            ArrayList sex,
            ArrayList family,
            ArrayList intimate,
            ArrayList business,
            ArrayList misc,
            FilterTarget target);

        void onSelectAll(FilterTarget target);
    }

    /**
     * Set in onAttach and cleared in onDetach, so it holds a host only while the dialog is
     * attached.
     */
    PersonFilterListener listener;

    // Lists of selected filtering criteria
    ArrayList specificTypes;
    ArrayList sexTypes;
    ArrayList familyTypes;
    ArrayList intimateTypes;
    ArrayList businessTypes;
    ArrayList miscTypes;

    /**
     * Holds one measured pixel height per grid, indexed 0 specificity, 1 gender, 2 family, 3
     * intimate, 4 business and 5 misc. It is allocated in onCreateDialog before any setup call
     * writes to it.
     */
    private int[] gridHeights;
    private PersonCheckAdapter specificityAdapter;
    private PersonCheckAdapter sexAdapter;
    private PersonCheckAdapter familyAdapter;
    private PersonCheckAdapter intimateAdapter;
    private PersonCheckAdapter businessAdapter;
    private PersonCheckAdapter miscAdapter;
    /**
     * Read from the arguments and returned unchanged with each listener call.
     */
    private FilterTarget target;

    /**
     * Measures the grid once, fixes its layout height to that value, and starts it collapsed when
     * hide is true; the button then toggles it.
     */
    private void setupToggle(Context ctx, GridView gv, Button btn, int index, boolean hide) {
        gridHeights[index] = measureGridHeight(gv);

        // The grid's layout height becomes the measured value, which the toggle animations also
        // receive from gridHeights.
        ViewGroup.LayoutParams origParams = gv.getLayoutParams();
        origParams.height = gridHeights[index];
        gv.setLayoutParams(origParams);

        if (hide) {
            gv.setVisibility(GridView.GONE);
            // The button labels are icon-font glyph strings, drawn with the icons typeface the
            // caller set on the button.
            btn.setText(getString(R.string.ic_keyboard_arrow_down));
        } else {
            gv.setVisibility(GridView.VISIBLE);
            btn.setText(getString(R.string.ic_keyboard_arrow_up));
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SlideHeightAnimation anim = null;
                // The animation's third argument is 0 when opening a hidden grid and 1 when
                // closing a shown one; both calls pass 200 and the stored height.
                if (gv.getVisibility() == GridView.GONE) {
                    anim = new
                        SlideHeightAnimation(gv, 200, 0, gridHeights[index]);
                    gv.startAnimation(anim);
                    btn.setText(getString(R.string.ic_keyboard_arrow_up));
                } else {
                    anim = new
                        SlideHeightAnimation(gv, 200, 1, gridHeights[index]);
                    gv.startAnimation(anim);
                    btn.setText(getString(R.string.ic_keyboard_arrow_down));
                }
            }
        });
    }

    /**
     * Lists every BusinessRelation label, including NOTSELECTED at position 0, so checked position
     * i stands for values()[i], which has code i-1.
     */
    private void setupBusinessFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_business);
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < BusinessRelation.values().length; i++) {
            types.add(BusinessRelation.values()[i].toString(getActivity()));
        }
        businessAdapter = new PersonCheckAdapter(getActivity(), types.toArray(new String[types.size()]), businessTypes);
        gv.setAdapter(businessAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_business_inflate);
        Typeface iconsFont = TypefaceLoader
            .loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        // The grid starts expanded only when its incoming selection is non-empty.
        boolean hasSelection = businessTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 4, !hasSelection);
    }

    /**
     * Follows the same pattern as the business grid, using gridHeights slot 2. Positions are
     * ordinals, so OTHER is position 8 although its code is 9.
     */
    private void setupFamilyFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_family);
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < FamilyRelation.values().length; i++) {
            types.add(FamilyRelation.values()[i].toString(getActivity()));
        }
        familyAdapter = new PersonCheckAdapter(getActivity(), types.toArray(new String[types.size()]), familyTypes);
        gv.setAdapter(familyAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_family_inflate);
        Typeface iconsFont = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        boolean hasSelection = familyTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 2, !hasSelection);
    }

    /**
     * Intimate grid in slot 3; OTHER sits at position 5 but carries code 9.
     */
    private void setupIntimateFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_intimate);
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < IntimateRelation.values().length; i++) {
            types.add(IntimateRelation.values()[i].toString(getActivity()));
        }
        intimateAdapter = new PersonCheckAdapter(getActivity(), types.toArray(new String[types.size()]), intimateTypes);
        gv.setAdapter(intimateAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_intimate_inflate);
        Typeface iconsFont = TypefaceLoader
            .loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        boolean hasSelection = intimateTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 3, !hasSelection);
    }

    /**
     * Misc grid in slot 5, the last one set up.
     */
    private void setupMiscFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_misc);
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < MiscRelation.values().length; i++) {
            types.add(MiscRelation.values()[i].toString(getActivity()));
        }
        miscAdapter = new PersonCheckAdapter(getActivity(), types.toArray(new String[types.size()]), miscTypes);
        gv.setAdapter(miscAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_misc_inflate);
        Typeface iconsFont = TypefaceLoader
            .loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        boolean hasSelection = miscTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 5, !hasSelection);
    }

    /**
     * Gender grid in slot 1; its eleven labels fill six rows in measureGridHeight.
     */
    private void setupSexFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_sex);
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < Gender.values().length; i++) {
            types.add(Gender.values()[i].toString(getActivity()));
        }
        sexAdapter = new PersonCheckAdapter(getActivity(), types.toArray(new String[types.size()]), sexTypes);
        gv.setAdapter(sexAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_sex_inflate);
        Typeface iconsFont = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        boolean hasSelection = sexTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 1, !hasSelection);
    }

    /**
     * Unlike the other grids, this one has two fixed labels instead of enum values, so its checked
     * positions can only be 0 and 1.
     */
    private void setupSpecificityFilter(View v) {
        GridView gv = v.findViewById(R.id.gv_person_filter_specifity);
        String[] types = new String[2];
        types[0] = getString(R.string.person_specifity_specific_short);
        types[1] = getString(R.string.person_specifity_generic_short);
        specificityAdapter = new PersonCheckAdapter(getActivity(), types, specificTypes);
        gv.setAdapter(specificityAdapter);

        Button btn = v.findViewById(R.id.btn_person_filter_specifity_inflate);
        Typeface iconsFont = TypefaceLoader
            .loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
        btn.setTypeface(iconsFont);

        boolean hasSelection = specificTypes.size() > 0;
        setupToggle(getActivity(), gv, btn, 0, !hasSelection);
    }

    /**
     * Replaces the six lists with new lists built by the adapters. It is called only from the OK
     * handler, so cancelling leaves the preselected lists untouched and sends nothing to the
     * listener.
     */
    private void saveSelections() {
        specificTypes = specificityAdapter.getCheckedIndices();
        sexTypes = sexAdapter.getCheckedIndices();
        familyTypes = familyAdapter.getCheckedIndices();
        intimateTypes = intimateAdapter.getCheckedIndices();
        businessTypes = businessAdapter.getCheckedIndices();
        miscTypes = miscAdapter.getCheckedIndices();
    }

    /**
     * Assumes two items per row and that every cell is as tall as the first one. It uses rows =
     * ceil(count / 2) and height = rows × item height, plus one margin_xsmall gap between each
     * pair of rows. For the eleven gender labels that gives 6 rows, so 6 × item + 5 × margin.
     */
    public int measureGridHeight(GridView gv) {
        Adapter adapter = gv.getAdapter();
        if (adapter == null) {
          return 0;
        }

          int totalHeight = 0;
          int listSize = adapter.getCount();

          // Position 0 must exist. Measuring with spec 0 for both sides means UNSPECIFIED, so the
          // cell reports its natural size.
          View listItem = adapter.getView(0, null, gv);
          listItem.measure(0, 0);
          int listItemHeight = listItem.getMeasuredHeight();
          if (listSize > 2) {
            int rows = listSize/2;
            if (listSize%2 > 0) {
              rows += 1;
            }

            totalHeight = (listItemHeight*rows);

            if (rows > 1) {
              totalHeight +=
                  getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall)
                      * (rows - 1);
            }
          } else {
            // One or two items fit in a single row, so no gap is added.
            totalHeight = listItemHeight;
          }

          return totalHeight;
      }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PersonFilterListener) {
            listener = (PersonFilterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement PersonFilterDialog.PersonFilterListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each missing list key yields an empty list. With no arguments at all, the target
        // defaults to SETTINGS and every list is empty. The setup calls below rely on none of the
        // lists being null.
        Bundle args = getArguments();
        if (args != null) {
            this.target = FilterTarget.fromInteger(getArguments().getInt("person_filter_target"));
            if (args.containsKey("person_filter_specific")) {
                specificTypes = args.getIntegerArrayList("person_filter_specific");
            } else {
                specificTypes = new ArrayList<>();
            }
            if (args.containsKey("person_filter_sex")) {
                sexTypes = args.getIntegerArrayList("person_filter_sex");
            } else {
                sexTypes = new ArrayList<>();
            }
            if (args.containsKey("person_filter_family")) {
                familyTypes = args.getIntegerArrayList("person_filter_family");
            } else {
                familyTypes = new ArrayList<>();
            }
            if (args.containsKey("person_filter_intimate")) {
                intimateTypes = args.getIntegerArrayList("person_filter_intimate");
            } else {
                intimateTypes = new ArrayList<>();
            }
            if (args.containsKey("person_filter_business")) {
                businessTypes = args.getIntegerArrayList("person_filter_business");
            } else {
                businessTypes = new ArrayList<>();
            }
            if (args.containsKey("person_filter_misc")) {
                miscTypes = args.getIntegerArrayList("person_filter_misc");
            } else {
                miscTypes = new ArrayList<>();
            }
        } else {
            this.target = FilterTarget.SETTINGS;
            specificTypes = new ArrayList<>();
            sexTypes = new ArrayList<>();
            familyTypes = new ArrayList<>();
            intimateTypes = new ArrayList<>();
            businessTypes = new ArrayList<>();
            miscTypes = new ArrayList<>();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_filter_person, null);
        builder.setView(v);
        // Must be allocated before the setup calls, since each one writes its measured height into
        // its slot.
        gridHeights = new int[6];

        // Each setup call builds its adapter from the list just read, so the lists must be filled
        // first.
        setupSpecificityFilter(v);
        setupSexFilter(v);
        setupFamilyFilter(v);
        setupIntimateFilter(v);
        setupBusinessFilter(v);
        setupMiscFilter(v);

        builder.setTitle(R.string.select_person_types)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Reads the adapters before notifying, so the listener gets the current check
                    // state of all six grids rather than the initial arguments.
                    saveSelections();
                    // Going to send back all of the selected criteria (all filters affected)
                    listener.onPersonFilterApplied(
                        specificTypes,
                        sexTypes,
                        familyTypes,
                        intimateTypes,
                        businessTypes,
                        miscTypes,
                        target);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Passes only the target; the grids' check states are not read.
                    listener.onSelectAll(target);
                }
            });

        return builder.create();
    }

    //*********************************************************************************************
    // PersonCheckAdapter subclass of ArrayAdapter
    //*********************************************************************************************
    class PersonCheckAdapter extends ArrayAdapter implements CompoundButton.OnCheckedChangeListener {
        /**
         * One flag per label, indexed by grid position; getView and getCheckedIndices both read
         * it.
         */
        private boolean[] checkedStates;
        /**
         * Shared by every cell. It switches to colorD0_900 while all boxes are checked and back to
         * colorAccent once one is cleared.
         */
        int tintColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        String[] labels;
        LayoutInflater inflater;
        /**
         * Holds only the most recently bound checkbox; the state of each cell lives in
         * checkedStates and the checkbox tag.
         */
        CheckBox checkBox;

        /**
         * Each Integer in selectedItems must lie in 0..labels-1, since it indexes checkedStates
         * directly; a duplicate just sets the same flag again.
         */
        PersonCheckAdapter(Context ctx, String[] filterLabels, ArrayList selectedItems) {
            super(ctx, 0, filterLabels);
            checkedStates = new boolean[filterLabels.length];

            for (Iterator i = selectedItems.iterator(); i.hasNext(); ) {
                checkedStates[(Integer) i.next()] = true;
            }

            inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            labels = filterLabels;
        }

        /**
         * Builds a new list of checked positions in ascending order. For example, flags [true,
         * false, true] give [0, 2].
         */
        public ArrayList getCheckedIndices() {
            ArrayList ls = new ArrayList();

            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    ls.add(i);
                }
            }
            return ls;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the label.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View rv = v;
            // Reuses a recycled cell when the grid offers one, and rebinds all of its state below.
            if (rv == null) {
                rv = inflater.inflate(R.layout.listitem_filter_checkable, null);
            }

            checkBox = rv.findViewById(R.id.cb_listitem_filter);
            // The tag is set before setChecked so that, if a recycled box still has this adapter
            // as its listener, the callback writes the stored value back into the correct slot.
            checkBox.setTag(position);
            checkBox.setChecked(checkedStates[position]);
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setText(labels[position]);
            // Checking here too keeps the tint correct for cells drawn while every box starts
            // checked.
            if (AppUtils.allTrue(checkedStates)) {
                tintColor = ContextCompat.getColor(getContext(), R.color.colorD0_900);
            }
            checkBox.setButtonTintList(ColorStateList.valueOf(tintColor));

            return rv;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Uses the tag set in getView to find which position changed.
            checkedStates[(Integer) compoundButton.getTag()] = b;
            if (AppUtils.allTrue(checkedStates)) {
                tintColor = ContextCompat.getColor(getContext(), R.color.colorD0_900);
                // Redraws every cell so that all checkboxes take the new shared tint, not just the
                // clicked one. The else branch redraws only when leaving the all-checked state.
                notifyDataSetChanged();
            } else if (tintColor == ContextCompat.getColor(getContext(), R.color.colorD0_900)) {
                tintColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
                notifyDataSetChanged();
            }
        }
    }

    //*********************************************************************************************
    // Lifecycle events
    //*********************************************************************************************
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it is detached from.
        listener = null;
    }
}
