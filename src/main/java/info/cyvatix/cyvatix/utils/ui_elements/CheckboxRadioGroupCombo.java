/*
 * A checkbox paired with a radio group that is shown only while the box is checked. Choices are
 * added at runtime and given ids 0, 1, 2 and so on in insertion order, and the first choice is
 * checked by default. get_choice therefore returns the insertion index of the selected choice.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;

public class CheckboxRadioGroupCombo extends LinearLayout {

    private Context context;
    private MaterialCheckBox checkBox;
    private RadioGroup radioGroup;

    /**
     * The id for the next radio button, which also equals the number of choices added so far.
     */
    private int nextId = 0;


    public CheckboxRadioGroupCombo(Context context) {
        super(context);
        this.context = context;

        init();
    }

    private void init() {
        View.inflate(context, R.layout.checkbox_radiogroup_combo, this);

        checkBox = (MaterialCheckBox) findViewById(R.id.cb_checkbox_radiogroup_combo);
        radioGroup = (RadioGroup) findViewById(R.id.rg_checkbox_radiogroup_combo);

        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // GONE also removes the group from the layout. The listener fires only
                        // when the state changes, so the starting visibility comes from the
                        // inflated layout.
                        radioGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                }
        );
    }

    public void addChoice(String choiceName) {
        RadioButton rb = new RadioButton(context);
        rb.setText(choiceName);
        rb.setId(nextId);
        radioGroup.addView(rb);

        // Preselecting the first choice means get_choice returns 0 rather than -1 as soon as any
        // choice exists.
        if (nextId == 0) {
            rb.setChecked(true);
        }

        nextId++;
    }

    public boolean get_checked() {
        return checkBox.isChecked();
    }

    public int get_choice() {
        // Returns the insertion index, for example 2 for the third choice added. It returns -1
        // while the group has no checked button.
        return radioGroup.getCheckedRadioButtonId();
    }

    public void set_checked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void set_text(String txt) {
        checkBox.setText(txt);
    }


}
