/*
 * Shows a dialog for picking one colour from a 16-by-5 grid of hex strings read from the raw
 * colors JSON resource, keyed first by colour name and then by shade. The left and right buttons
 * step through colour rows and wrap around at the ends. The up and down buttons step through
 * shades and stop at the ends. Each step copies the selected cell into colorHex and repaints the
 * preview. On Save, the choice is written through MoodDatabaseHelper on a new thread and passed to
 * the listener with the owner and item ids the dialog was built with. Those ids and the current
 * colorHex go into the saved-state bundle, and onCreateDialog reads them back when the dialog is
 * recreated.
 */
package app.settings.sampling;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.database.MoodDatabaseHelper;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorScaleDialog extends DialogFragment {

    /**
     * The dialog never reads these ids itself; it only passes them through to the database update
     * and to the listener.
     */
    private int ownerId, itemId;
    private ColorSelectedListener listener;
    private FrameLayout colorView;
    private ConstraintLayout rootLayout;
    /**
     * Starts as the value passed in or restored, and is replaced by a table cell on every step; it
     * is the value that Save writes and reports.
     */
    private String colorHex;
    private String[] colorNames;
    private String[] shadeNames;
    /**
     * Row i matches colorNames[i] and column j matches shadeNames[j], so colorTable[i][j] holds
     * the hex string for that colour and shade.
     */
    private String[][] colorTable;
    /**
     * The defaults 8 and 2 select "teal" and "500". They stay in effect when the incoming colorHex
     * matches no cell in the table.
     */
    private int colorIndex = 8;
    private int shadeIndex = 2;

    public interface ColorSelectedListener
    {
        void onColorSelected(int ownerId, int itemId, String colorHex);
    }

    /**
     * The listener is held directly and dropped in onDetach; a dialog recreated by the framework
     * takes its parent fragment as the listener again.
     */
    public ColorScaleDialog()
    {
        super();
    }

    /**
     * The listener is held only in memory and is not written to the bundle, which is why
     * onCreateDialog has to obtain it again after recreation.
     */
    public ColorScaleDialog(int ownerId, int itemId, String colorHex, ColorSelectedListener listener)
    {
        super();

        this.colorHex = colorHex;
        this.itemId = itemId;
        this.ownerId = ownerId;
        this.listener = listener;
    }

    /**
     * Needs rootLayout, so it only works after onCreateDialog has inflated the view. Moving focus
     * to the root layout takes focus away from any focused child.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        rootLayout.requestFocus();
    }


    /**
     * Relies on the button handlers keeping colorIndex within 0..15 and shadeIndex within 0..4;
     * any other value would index outside colorTable.
     */
    private void updateColor()
    {
        colorHex = colorTable[colorIndex][shadeIndex];
        colorView.setBackgroundColor(Color.parseColor(colorHex));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateDialog, or a recreated dialog would start
        // with default ids and no colour.
        outState.putInt("ownerId", ownerId);
        outState.putInt("itemId", itemId);
        outState.putString("colorHex", colorHex);
    }

    @Override
    public Dialog onCreateDialog(Bundle data)
    {
        super.onCreateDialog(data);

        // The bundle is non-null only when the framework recreates the dialog; a fresh dialog
        // keeps the values from its constructor.
        if(data != null)
        {
            ownerId = data.getInt("ownerId");
            itemId = data.getInt("itemId");
            colorHex = data.getString("colorHex");
            // A recreated dialog has lost its listener; the scales fragment that showed it is it.
            listener = (ColorSelectedListener) getParentFragment();
        }

        // load color table
        colorTable = new String[16][5];
        colorNames = new String[]{"red", "pink", "purple", "deeppurple", "indigo", "blue", "lightblue", "cyan", "teal", "green", "lightgreen", "lime", "yellow", "amber", "orange", "deeporange"};
        // Shade index 0 is "700" and index 4 is "300". Moving up raises the index, which steps
        // towards "300".
        shadeNames = new String[]{"700", "600", "500", "400", "300"};

        InputStream inputStream = getResources().openRawResource(R.raw.colors);
        String colorJSON;
        // The "\\A" delimiter matches only the start of input, so next() returns the whole
        // resource as a single token. Try-with-resources then closes the scanner together with its
        // stream.
        try (Scanner scanner = new Scanner(inputStream).useDelimiter("\\A"))
        {
            colorJSON = scanner.next();
        }

        JSONObject colorObject = null;
        try
        {
            colorObject = new JSONObject(colorJSON);

        } catch (JSONException ignored) { ignored.printStackTrace(); }
        for(int i=0; i<colorNames.length; i++)
        {
            JSONObject color = null;
            try
            {
                color = colorObject.getJSONObject(colorNames[i]);

            } catch (JSONException ignored) { ignored.printStackTrace(); }

            for(int j=0; j<shadeNames.length; j++)
            {
                try
                {
                    String hexVal = color.getString(shadeNames[j]);

                    // The match is an exact, case-sensitive string comparison. If several cells
                    // hold the same string, the last one in loop order sets the indices.
                    if(hexVal.equals(colorHex))
                    {
                        colorIndex = i;
                        shadeIndex = j;
                    }

                    colorTable[i][j] = hexVal;

                } catch (JSONException ignored) { ignored.printStackTrace(); }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_scales_color, null);
        rootLayout = view.findViewById(R.id.cl_dialog_scales_color);
        // Returning false leaves the touch unconsumed, so it still reaches normal view handling
        // after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideKeyboard();
                return false;
            }
        });

        colorView = view.findViewById(R.id.fl_dialog_scales_color_color);
        // The preview is painted from colorHex directly, not from the table, so a colour missing
        // from the table is still shown until the first button press.
        colorView.setBackgroundColor(Color.parseColor(colorHex));

        Button_MaterialIcons leftButton = view.findViewById(R.id.btn_dialog_scales_color_left);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, at index 0 ("red") a left press gives -1, which wraps to 15
                // ("deeporange").
                colorIndex--;
                if(colorIndex < 0)
                {
                    colorIndex = colorNames.length-1;
                }

                updateColor();
            }
        });

        Button_MaterialIcons rightButton = view.findViewById(R.id.btn_dialog_scales_color_right);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, at 15 a right press gives 16, which wraps back to 0.
                colorIndex++;
                if(colorIndex >= colorNames.length)
                {
                    colorIndex = 0;
                }

                updateColor();
            }
        });

        // up and down buttons change each other's enabled state,
        // so both are looked up before their listeners are set
        Button_MaterialIcons upButton = view.findViewById(R.id.btn_dialog_scales_color_up);
        Button_MaterialIcons downButton = view.findViewById(R.id.btn_dialog_scales_color_down);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, from 3 an up press gives 4, which equals length-1, so the index
                // stays at 4 and the up button is disabled.
                shadeIndex++;

                // down button can always be clicked now
                downButton.setEnabled(true);

                // if we're at end set it there, and disable up button
                if(shadeIndex >= shadeNames.length-1)
                {
                    shadeIndex = shadeNames.length-1;
                    upButton.setEnabled(false);
                }

                updateColor();
            }
        });

        downButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, from 1 a down press gives 0, which disables the down button; a
                // lower value is clamped back to 0.
                shadeIndex--;

                // up button can always be clicked now
                upButton.setEnabled(true);

                // if we're at start set it there, and disable down button
                if(shadeIndex <= 0)
                {
                    shadeIndex = 0;
                    downButton.setEnabled(false);
                }

                updateColor();
            }
        });

        builder.setView(view)
                .setTitle(getString(R.string.choose_color))
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The helper is created on the UI thread, so the new thread only performs
                        // the write.
                        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                helper.updateScaleColor(ownerId, itemId, colorHex, 0);
                            }
                        });
                        thread.start();

                        // Runs on the UI thread right after start() and does not wait for the
                        // database write.
                        listener.onColorSelected(ownerId, itemId, colorHex);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not dismiss it, so a stray touch cannot discard the
        // current choice.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropping the reference stops a detached dialog from keeping its parent fragment
        // reachable.
        listener = null;
    }
}
