/*
 * Shows a dialog for editing a custom scale: two text fields hold the start and end labels, and a
 * picker chooses its colour from a 16-by-5 grid of hex strings loaded from the raw colors JSON
 * resource. Text watchers copy every edit into startText and endText. The colour buttons move
 * colorIndex with wrap-around and shadeIndex with clamping, and each move refreshes colorHex and
 * the preview. On Save, the item id, both labels and the colour are written through
 * MoodDatabaseHelper on a new thread and passed to the listener. The same four values go into the
 * saved-state bundle and are restored in onCreateDialog.
 */
package app.settings.sampling;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.database.MoodDatabaseHelper;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomScaleDialog extends DialogFragment {

    /**
     * The dialog does not use this id itself; it is passed through to the database update and to
     * the listener.
     */
    private int itemId;
    /**
     * All three fields are kept current while the dialog is open, so the saved state and the Save
     * callback both see the latest edits.
     */
    private String startText, endText, colorHex;
    private CustomScaleListener listener;
    private FrameLayout colorView;
    private ConstraintLayout rootLayout;
    private String[] colorNames;
    private String[] shadeNames;
    /**
     * colorTable[i][j] is the hex string for colorNames[i] at shadeNames[j].
     */
    private String[][] colorTable;
    /**
     * The defaults 8 and 2 select "teal" and "500" and stay in effect if colorHex matches no cell
     * in the table.
     */
    private int colorIndex = 8;
    private int shadeIndex = 2;

    public interface CustomScaleListener
    {
        void onCustomScaleSaved(int itemId, String startText, String endText, String colorHex);
    }

    public CustomScaleDialog()
    {
        super();
    }

    /**
     * The listener lives only in memory; after recreation onCreateDialog takes it from the parent
     * fragment.
     */
    public CustomScaleDialog(String startText, String endText, String colorHex, int itemId,
                             CustomScaleListener listener)
    {
        super();

        this.startText = startText;
        this.endText = endText;
        this.colorHex = colorHex;
        this.itemId = itemId;
        this.listener = listener;
    }

    /**
     * Can only run once rootLayout has been found in onCreateDialog. Taking focus on the root
     * layout pulls it away from both text fields.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        rootLayout.requestFocus();
    }

    /**
     * Depends on the button handlers keeping colorIndex within 0..15 and shadeIndex within 0..4.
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

        // The keys here must match the ones read back in onCreateDialog for the labels, colour and
        // id to survive recreation.
        outState.putInt("itemId", itemId);
        outState.putString("startText", startText);
        outState.putString("endText", endText);
        outState.putString("colorHex", colorHex);
    }

    @Override
    public Dialog onCreateDialog(Bundle data)
    {
        super.onCreateDialog(data);

        // The bundle is only non-null on recreation, and it then replaces the constructor values.
        if(data != null)
        {
            itemId = data.getInt("itemId");
            startText = data.getString("startText");
            endText = data.getString("endText");
            colorHex = data.getString("colorHex");
            // A recreated dialog has lost its listener; the scales fragment that showed it is it.
            listener = (CustomScaleListener) getParentFragment();
        }

        // load color table
        colorTable = new String[16][5];
        colorNames = new String[]{"red", "pink", "purple", "deeppurple", "indigo", "blue", "lightblue", "cyan", "teal", "green", "lightgreen", "lime", "yellow", "amber", "orange", "deeporange"};
        // Index 0 is "700" and index 4 is "300", which sets the direction of the up and down
        // buttons.
        shadeNames = new String[]{"700", "600", "500", "400", "300"};

        InputStream inputStream = getResources().openRawResource(R.raw.colors);
        // The "\\A" delimiter makes next() return the whole resource as one token. The explicit
        // close() also closes the underlying stream.
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        String colorJSON = scanner.next();
        scanner.close();

        JSONObject colorObject = null;
        try
        {
            colorObject = new JSONObject(colorJSON);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        for(int i=0; i<colorNames.length; i++)
        {
            JSONObject color = null;
            try
            {
                color = colorObject.getJSONObject(colorNames[i]);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            for(int j=0; j<shadeNames.length; j++)
            {
                try
                {
                    String hexVal = color.getString(shadeNames[j]);

                    // The comparison is exact and case-sensitive. With duplicate strings in the
                    // table, the last matching cell sets the indices.
                    if(hexVal.equals(colorHex))
                    {
                        colorIndex = i;
                        shadeIndex = j;
                    }

                    colorTable[i][j] = hexVal;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_scales_custom, null);

        TextInputEditText startET = v.findViewById(R.id.et_dialog_scales_custom_start);
        // The text is set before the watcher is attached, so filling the field does not fire the
        // watcher; startText already holds this value.
        startET.setText(startText);
        startET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on every keystroke, so startText follows the field even if the dialog is
                // recreated before Save.
                startText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        TextInputEditText endET = v.findViewById(R.id.et_dialog_scales_custom_end);
        // Filled before the watcher is attached, in the same way as the start field.
        endET.setText(endText);
        endET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Keeps endText matching the field after every edit.
                endText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        rootLayout = v.findViewById(R.id.cl_dialog_scales_custom);
        rootLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideKeyboard();
                // Returning false does not consume the touch, so the layout still handles it
                // normally.
                return false;
            }
        });

        colorView = v.findViewById(R.id.fl_dialog_scales_custom_color);
        // Painted from colorHex rather than the table, so an unlisted colour stays visible until
        // the first button press.
        colorView.setBackgroundColor(Color.parseColor(colorHex));

        Button_MaterialIcons leftButton = v.findViewById(R.id.btn_dialog_scales_custom_left);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, at 0 a left press gives -1, which wraps to 15.
                colorIndex--;
                if(colorIndex < 0)
                {
                    colorIndex = colorNames.length-1;
                }

                updateColor();
            }
        });

        Button_MaterialIcons rightButton = v.findViewById(R.id.btn_dialog_scales_custom_right);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, at 15 a right press gives 16, which wraps to 0.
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
        Button_MaterialIcons upButton = v.findViewById(R.id.btn_dialog_scales_custom_up);
        Button_MaterialIcons downButton = v.findViewById(R.id.btn_dialog_scales_custom_down);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // For example, from 3 an up press gives 4, so the index stays at 4 and the up
                // button is disabled.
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

                // For example, from 1 a down press gives 0, so the down button is disabled;
                // anything lower is clamped to 0.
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

        builder.setView(v)
               .setTitle(getString(R.string.customize_scale))
               .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                        // update scale in database then send info back to the listener
                        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
                        // The worker reads the fields when it runs, so it writes the labels and
                        // colour as they stand at that moment.
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run() {
                                helper.updateScale(itemId, startText, endText, colorHex, 0);
                            }
                        });
                        thread.start();

                        // Called before the background update finishes.
                        listener.onCustomScaleSaved(itemId, startText, endText, colorHex);
                   }
               })
               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which) { }
               });

        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not close it, so unsaved edits are not lost by accident.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing the listener stops the detached dialog from holding on to its parent fragment.
        listener = null;
    }
}
