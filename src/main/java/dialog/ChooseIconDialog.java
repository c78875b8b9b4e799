/*
 * Builds a dialog holding a grid of icon-font glyphs taken from the given strings; each cell shows
 * one string in the icon font, and a tap passes that same string to the listener, if any, and
 * closes the dialog.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;

/**
 * Shows the given icons (glyphs of the icon font) in a grid; a tap reports the icon to the
 * listener and closes the dialog.
 */
public class ChooseIconDialog extends DialogFragment {

    public interface IconPickListener {
        void onIconPicked(String icon);
    }

    private IconPickListener listener;
    /**
     * Starts empty, so the no-argument constructor gives an empty grid.
     */
    private String[] icons = new String[0];

    public ChooseIconDialog() {
    }

    public ChooseIconDialog(IconPickListener listener, String[] icons) {
        this.listener = listener;
        this.icons = icons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Typeface iconFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        GridView grid = new GridView(getContext());
        // AUTO_FIT fits as many 48 dp columns as the width allows, e.g. six on a 288 dp wide grid.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics()));
        grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_list_item_1 is a single TextView; the adapter has
                // already set the string as its text.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTypeface(iconFont, Typeface.NORMAL);
                // getDimension already returns pixels, so the size is set in PX to avoid scaling
                // it twice.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.icon_textsize));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes the same array the adapter shows, so the reported string is
                    // the tapped glyph.
                    listener.onIconPicked(icons[position]);
                }
                dismiss();
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setView(grid)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
