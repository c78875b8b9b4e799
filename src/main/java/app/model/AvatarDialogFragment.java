/*
 * A dialog that lets the user pick one avatar glyph from the `avatars` string array, shown as a
 * grid of cells under a large preview of the current choice. The grid adapter and the click
 * listener share `selectedIndex`: the adapter reads it to draw the highlighted cell, and the
 * listener updates it and repaints the visible cells. Save passes the chosen index to the listener
 * given to the constructor, and Cancel does nothing. The listener is dropped on detach, and the
 * dialog closes itself whenever the fragment stops.
 */
package app.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.util.AppUtils;
import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;

public class AvatarDialogFragment extends DialogFragment {
    private String[] avatars;
    private String selectedAvatar;
    /**
     * Shared by `getView` and the click listener. It starts at 0, so the first avatar is
     * preselected and previewed each time the dialog is built on a new instance.
     */
    private int selectedIndex = 0;

    private AvatarListener listener;

    /**
     * The framework recreates fragments through the no-argument constructor. An instance built
     * this way has no listener, so Save reports nothing.
     */
    public AvatarDialogFragment(){
        super();
    }

    public AvatarDialogFragment(AvatarListener listener){
        super();
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View mainView = inflater.inflate(R.layout.dialog_choose_avatar, null);

        // The preview and every grid cell use the same color and avatar font, so a cell and the
        // preview render the same glyph alike.
        final int avatarColor = ContextCompat.getColor(getContext(), R.color.blue_grey);
        final Typeface avatarFont = TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
        final TextView avatarView = (TextView) mainView.findViewById(R.id.tv_avatar);
        avatarView.setTextColor(avatarColor);
        avatarView.setTypeface(avatarFont, Typeface.NORMAL);
        avatarView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.icon_textsize_xlarge));


        final GridView gridview = (GridView) mainView.findViewById(R.id.gv_avatar);
        // This 64dp width is used for each cell and for the grid's column width, so the two stay
        // in step.
        int gridItemSize = AppUtils.dipToPixels(getActivity(), 64);
        avatars = getResources().getStringArray(R.array.avatars);
        selectedAvatar = avatars[selectedIndex];
        avatarView.setText(selectedAvatar);

        // Cells may be recycled views, so every call restyles the cell fully and picks its
        // background from `selectedIndex`. This keeps the highlight on the right avatar after
        // scrolling.
        ArrayAdapter<String> gridAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, avatars){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView textView = (TextView) v;
                v = textView;


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                // The dimension is already in pixels, so it is used as is.
                final int padding = Math.round(getResources().getDimension(R.dimen.margin_xsmall));


                // The cell is given RelativeLayout params first, then read back and narrowed to
                // the 64dp column width.
                textView.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
                params.width = gridItemSize;
                textView.setLayoutParams(params);
                textView.setPadding(0,padding,0,padding);
                textView.setGravity(Gravity.CENTER);
                textView.setTypeface(avatarFont, Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.icon_textsize_large));
                textView.setText(avatars[position]);
                textView.setTextColor(avatarColor);




                if(position == selectedIndex){
                    textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                }
                else{
                    textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                }


                return v;
            }
        };
        gridview.setAdapter(gridAdapter);
        gridview.setColumnWidth(gridItemSize);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View v,
                                    final int position, long id) {

                // The index, the preview text and, below, the highlight are updated on every tap.
                // Nothing is reported until Save.
                selectedIndex = position;
                selectedAvatar = avatars[selectedIndex];
                avatarView.setText(selectedAvatar);


                // `getChildAt` only covers attached cells and returns null for the rest, so those
                // are skipped. They get the right background later from `getView`. The tapped view
                // is highlighted and every other attached cell is reset.
                for(int i = 0; i < avatars.length; ++i){
                    TextView child = (TextView) gridview.getChildAt(i);

                    if(child != null) {
                        if (child != v) {
                            gridview.getChildAt(i).setSelected(false);
                            gridview.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));

                        } else {
                            gridview.getChildAt(i).setSelected(true);
                            gridview.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }
            }
        });


        builder.setView(mainView);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null when the no-argument constructor was used or after `onDetach`.
                if (listener != null) {
                    listener.onAvatarSelected(selectedIndex);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing.
            }
        });

        builder.setTitle(getString(R.string.select_icon));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Clears the listener so the dialog holds no reference to the host once detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface AvatarListener{
        void onAvatarSelected(int index);
    }

    /**
     * Dismisses on every stop, so the dialog does not outlive the screen going to the background.
     * Any exception from `dismiss` is printed and swallowed.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
