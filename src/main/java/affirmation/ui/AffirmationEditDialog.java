/*
 * Shows a Material alert dialog for editing one affirmation's text and hands the result to a
 * listener. The two-argument constructor stores the item, a copy of its text and the listener.
 * onCreateDialog fills the edit field with that copy, and a watcher keeps the copy matching the
 * field. Save sends the item and current text to onSave, Delete sends the item to onDelete, and
 * Cancel only closes. A recreated instance has no item, so onCreate stops it and removes it.
 */
package affirmation.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import info.cyvatix.cyvatix.R;

public class AffirmationEditDialog extends DialogFragment {

	public interface AffirmationEditListener {

		public void onSave(AffirmationItem affirmationItem, String text);

		public void onDelete(AffirmationItem affirmationItem);
	}

	private AffirmationItem affirmation;
	private AffirmationEditListener listener;
	private TextInputEditText editText;
	/**
	 * Working copy of the text. It starts empty, and Save reports this value rather than the
	 * item's own text.
	 */
	private String text = "";
	private int textColor;


	/**
	 * The system recreates the fragment through this constructor; item and listener are kept only
	 * in fields, not in arguments, so onCreate then dismisses it.
	 */
	public AffirmationEditDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (affirmation == null) {
			// Turns off dialog mode so the fragment without an item is not shown as a dialog while
			// dismiss removes it.
			setShowsDialog(false);
			dismiss();
		}
	}

	public AffirmationEditDialog(AffirmationItem affirmationItem, AffirmationEditListener listener) {
		affirmation = affirmationItem;
		// Copies the text so edits change only the working copy until the listener applies them. A
		// null item throws here.
		text = new String(affirmation.getText());
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		getArguments();

		// Resolves the theme's primary text colour to a resource id and then to a colour for an
		// unselected item. A selected item uses the accent colour instead.
		TypedValue typedValue = new TypedValue();
		Resources.Theme currentTheme = getContext().getTheme();
		currentTheme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
		textColor = getContext().getColor(typedValue.resourceId);

		View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_affirmation_edit_text, null);
		editText = view.findViewById(R.id.tiet_affirmation_text);
		editText.setText(text);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, so Save sends whatever the field shows at the moment it is
				// pressed.
				text = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setTextColor(affirmation.isSelected() ? ContextCompat.getColor(getContext(), R.color.colorAccent) : textColor);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
		builder.setView(view);
		builder.setTitle(getString(R.string.edit_affirmation));
		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.onSave(affirmation, text);
			}
		});
		// The handler is empty, so this button closes the dialog without calling the listener.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.onDelete(affirmation);
			}
		});

		return builder.create();
	}
}
