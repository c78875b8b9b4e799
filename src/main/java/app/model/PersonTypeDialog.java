/*
 * Builds a dialog that lets the user narrow a person search by up to six optional criteria, each
 * shown as a checkbox with a radio group. The first criterion is specific versus generic, and the
 * other five are filled from the constants of an enum. When Save is pressed, every ticked row
 * becomes one field of a new SurveyFilter, and unticked rows leave their field unset. The filter
 * goes to the listener passed to the constructor. Choice positions map back to enum constants by
 * their index in values(), so the order in which choices are added and the order used to read them
 * back must match.
 */
package app.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.CheckboxRadioGroupCombo;

public class PersonTypeDialog extends DialogFragment {

    /**
     * Receives the finished filter; it is null when the no-argument constructor was used or after
     * onDetach.
     */
    private PersonTypeListener listener;
    private CheckboxRadioGroupCombo specificity;
    private CheckboxRadioGroupCombo sex;
    private CheckboxRadioGroupCombo family;
    private CheckboxRadioGroupCombo privateRelation;
    private CheckboxRadioGroupCombo business;
    private CheckboxRadioGroupCombo misc;

    /**
     * Leaves the listener null, so pressing Save builds a filter but passes it to no one.
     */
    public PersonTypeDialog() {
    }

    public PersonTypeDialog(PersonTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Each checked row sets one filter field from the index of its chosen radio option. For
     * example, picking the second sex option gives Gender.values()[1]. An index outside an enum's
     * range would throw here, so the rows must hold exactly one choice per constant.
     */
    private void saveSelection() {
        SurveyFilter selectedTypes = new SurveyFilter();
        if (specificity.get_checked()) {
            // Index 0 is the "specific" option because it is added first, so it gives true; index
            // 1, the generic option, gives false.
            selectedTypes.setSpecific(specificity.get_choice() == 0);
        }
        if (sex.get_checked()) {
            selectedTypes.setGender(Gender.values()[sex.get_choice()]);
        }
        if (family.get_checked()) {
            selectedTypes.setFamilyRelation(FamilyRelation.values()[family.get_choice()]);
        }
        if (privateRelation.get_checked()) {
            selectedTypes.setIntimateRelation(IntimateRelation.values()[privateRelation.get_choice()]);
        }
        if (business.get_checked()) {
            selectedTypes.setBusinessRelation(BusinessRelation.values()[business.get_choice()]);
        }
        if (misc.get_checked()) {
            selectedTypes.setMiscRelation(MiscRelation.values()[misc.get_choice()]);
        }
        // The null check keeps Save from failing when no listener is attached; the selection is
        // then discarded.
        if (listener != null) {
            listener.onTypeChosen(selectedTypes);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_person_type, null);
        // The rows are added to this inner LinearLayout instead of to the inflated root view.
        LinearLayout scrollContainer = view.findViewById(R.id.ll_dialog_choose_person_type);
        specificity = new CheckboxRadioGroupCombo(getContext());
        specificity.set_text(getString(R.string.person_specifity));
        // Every row starts unchecked, so the filter is empty unless the user ticks at least one
        // row.
        specificity.set_checked(false);
        specificity.addChoice(getString(R.string.person_specifity_specific));
        specificity.addChoice(getString(R.string.person_specifity_generic));
        sex = new CheckboxRadioGroupCombo(getContext());
        sex.set_text(getString(R.string.person_sex));
        sex.set_checked(false);
        // Adds one label per constant in declaration order, so radio position i corresponds to
        // Gender.values()[i] in saveSelection. The loops below follow the same rule for their own
        // enums.
        for (Gender g : Gender.values()) {
            sex.addChoice(g.toString(getContext()));
        }
        family = new CheckboxRadioGroupCombo(getContext());
        family.set_text(getString(R.string.person_family));
        family.set_checked(false);
        for (FamilyRelation fr : FamilyRelation.values()) {
            family.addChoice(fr.toString(getContext()));
        }
        privateRelation = new CheckboxRadioGroupCombo(getContext());
        privateRelation.set_text(getString(R.string.person_private));
        privateRelation.set_checked(false);
        for (IntimateRelation pr : IntimateRelation.values()) {
            privateRelation.addChoice(pr.toString(getContext()));
        }
        business = new CheckboxRadioGroupCombo(getContext());
        business.set_text(getString(R.string.person_business));
        business.set_checked(false);
        for (BusinessRelation br : BusinessRelation.values()) {
            business.addChoice(br.toString(getContext()));
        }
        misc = new CheckboxRadioGroupCombo(getContext());
        misc.set_text(getString(R.string.person_misc));
        misc.set_checked(false);
        for (MiscRelation mr : MiscRelation.values()) {
            misc.addChoice(mr.toString(getContext()));
        }
        // The order of these addView calls sets the order of the rows on screen.
        scrollContainer.addView(specificity);
        scrollContainer.addView(sex);
        scrollContainer.addView(family);
        scrollContainer.addView(privateRelation);
        scrollContainer.addView(business);
        scrollContainer.addView(misc);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSelection();
            }
        });
        // The empty handler only lets the button close the dialog; the listener is not called.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(getString(R.string.select_type));
        return builder.create();
    }

    @Override
    public void onDetach() {
        // Dropping the listener stops a later Save from calling back into a host that is no longer
        // attached.
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStop() {
        // Closes the dialog whenever the fragment stops instead of keeping it open. Any exception
        // from dismiss is printed and ignored, so onStop itself never fails.
        super.onStop();
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PersonTypeListener {
        void onTypeChosen(SurveyFilter types);
    }

}
