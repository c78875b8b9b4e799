/*
 * Builds a dialog around a color picker view; the first color selected goes to the listener, if
 * one was given, and the dialog closes, while the cancel button closes it without reporting
 * anything.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

/**
 * Shows the color picker; a tap on a color reports it to the listener and closes the dialog.
 */
public class ChooseColorDialog extends DialogFragment {

    public interface ColorPickListener {
        void onColorPicked(int color);
    }

    private ColorPickListener listener;

    /**
     * With this constructor, as when the framework recreates the fragment, no listener is set and
     * a pick only closes the dialog.
     */
    public ChooseColorDialog() {
    }

    public ChooseColorDialog(ColorPickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorPicker picker = new ColorPicker(getContext(), null);
        picker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
            @Override
            public void onColorSelected(int newColor) {
                if (listener != null) {
                    listener.onColorPicked(newColor);
                }
                dismiss();
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
