/*
 * Shows one avatar glyph in a fragment over a background drawn with an icon font. newInstance
 * stores the position, avatar name and color in the arguments bundle, and onCreate reads them
 * back. onCreateView then draws the name with the avatar font in that color. onResult later
 * recolors the view that onCreateView created.
 */
package app.model;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;

public class AvatarFragment extends Fragment implements IntCallback {
    private int position, color;
    private String avatarName;
    TextView avatarView;

    /**
     * The values travel in the arguments rather than through a constructor, so onCreate can read
     * them again when the platform recreates the fragment.
     */
    public static AvatarFragment newInstance(int position, String avatarName, int color) {
        AvatarFragment f = new AvatarFragment();
        Bundle b = new Bundle();
        b.putInt("pos", position);
        b.putString("ava", avatarName);
        b.putInt("col", color);

        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("pos");
        avatarName = getArguments().getString("ava");
        color = getArguments().getInt("col");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_avatar_image, container, false);

        // Background uses the icon font.
        TextView background = (TextView) v.findViewById(R.id.tv_background);
        Typeface tf = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        background.setTypeface(tf);

        avatarView = (TextView) v.findViewById(R.id.item_person_avatar);
        avatarView.setText(avatarName);
        Typeface tfAva = TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
        avatarView.setTypeface(tfAva);
        avatarView.setTextColor(color);

        return v;
    }

    @Override
    public void onResult(int color) {
        this.color = color;
        // avatarView is set only in onCreateView, so this call needs the view to exist already.
        avatarView.setTextColor(color);
    }
}
