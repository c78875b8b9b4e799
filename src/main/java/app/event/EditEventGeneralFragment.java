/*
 * Edits the name, color and icon of one event for the parent pager. onCreate reads the arguments
 * and finds the position of the current icon in the icon string array. onCreateView builds the
 * name field, a grid of icon glyphs drawn with an icon font and tinted with the current color, and
 * a color picker. Grid clicks and color picks update the icon and color fields, which the parent
 * reads through getEventName, getColorHex and getIcon. onViewCreated replays a click on the stored
 * position so the starting icon is recorded the same way a user pick would be.
 */
package app.event;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.TypefaceLoader;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

import java.util.Arrays;
import java.util.List;

public class EditEventGeneralFragment extends Fragment {

	private final String tag = "EditEventGeneral";
	GridView iconGrid;
	private String[] iconNames;
	private String label;
	private int color;
	private int eventId;
	private String icon;
	private int selectedIndex;

	private ColorPicker colorPicker;
	EditText nameInput;

	/**
	 * Scales by display density and truncates; for example, 48 dp at density 2.0 gives 96 px, and
	 * at 1.5 it gives 72 px.
	 */
	public static int dpToPx(Activity activity, int dp) {
		Resources r = activity.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
	}

	public static EditEventGeneralFragment newInstance(int eventId, String label, int color, String icon) {
		EditEventGeneralFragment f = new EditEventGeneralFragment();
		Bundle args = new Bundle();
		args.putInt("id", eventId);
		args.putString("label", label);
		args.putInt("color",color);
		args.putString("icon", icon);
		f.setArguments(args);
		return f;
	}
	public String getColorHex() {
		// Masking drops the alpha byte and keeps 24-bit RGB as six upper-case hex digits; for
		// example, 0xFF1E88E5 becomes "#1E88E5".
		return String.format("#%06X", (0xFFFFFF & this.color));
	}

	public String getIcon() {
		return this.icon;
	}

	public String getEventName() {
		// Reads the live text field, so it works only after onCreateView has set nameInput.
		return ((nameInput.getText().toString()).replace("'","'"));
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes arguments exist, which newInstance always provides.
		this.eventId = getArguments().getInt("id");
		this.label = getArguments().getString("label");
		this.icon = getArguments().getString("icon");
		this.color = getArguments().getInt("color");
		iconNames = getResources().getStringArray(R.array.ica_events);
		List<String> iconList = Arrays.asList(iconNames);
		// indexOf gives -1 when the icon is null or not in the array; then no cell is highlighted
		// and onViewCreated skips the replayed click.
		this.selectedIndex = iconList.indexOf(this.icon);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_edit_event_general, container, false);

		nameInput = root.findViewById(R.id.et_editevent_name);
		// Returning false lets normal touch handling, such as focus and cursor placement, continue
		// after the cursor is shown.
		nameInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				nameInput.setCursorVisible(true);
				return false;
			}
		});
		nameInput.setText(label);
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus change, whether focus is gained or lost, and hides the soft
				// keyboard for this view's window.
				InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
			}
		});
		// A single width in pixels is shared by every cell and by the grid's column width, so the
		// cells line up with the columns.
		final int columnWidth = dpToPx(getActivity(),48);

		iconGrid = root.findViewById(R.id.gv_editevent);
		iconGrid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, iconNames) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView)super.getView(position, convertView, parent);
				// The params are replaced with RelativeLayout ones and then read back, so the
				// fixed pixel width can be set on them.
				tv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
				params.width = columnWidth;
				tv.setLayoutParams(params);
				tv.setPadding(0,0,0,0);
				tv.setGravity(Gravity.CENTER);
				// Each cell's text is an icon name from the array, drawn with the icon font and
				// tinted with the current color.
				tv.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"), Typeface.NORMAL);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.icon_textsize));
				tv.setText(iconNames[position]);
				tv.setTextColor(color);
				// The highlight is chosen from selectedIndex on every bind, so recycled cells keep
				// the right background while scrolling.
				if (position == selectedIndex) {
					tv.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.rounded_listitem_selected));
				} else {
					tv.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.rounded_selectable));
				}
				return tv;
			}
		});

		iconGrid.setColumnWidth(columnWidth);
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				icon = iconNames[position];
				// getChildAt covers only the children the grid currently holds and returns null
				// past them, hence the null check; cells beyond those get their background from
				// getView through selectedIndex.
				for (int i = 0;i < iconNames.length;i++) {
					TextView itemView = (TextView)iconGrid.getChildAt(i);
					if (itemView != null) {
						if (itemView != view) {
							iconGrid.getChildAt(i).setSelected(false);
							iconGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
						}
						else {
							iconGrid.getChildAt(i).setSelected(true);
							iconGrid.getChildAt(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
						}
					}
				}
				selectedIndex = position;
			}
		});
		this.colorPicker = root.findViewById(R.id.cp_editevent_general);
		this.colorPicker.setOnColorChangeListener(new ColorPicker.OnColorChangeListener() {
			@Override
			public void onColorSelected(int color) {
				// Stores the pick for getColorHex, then retints the children the grid holds; cells
				// bound later take the color in getView.
				EditEventGeneralFragment.this.color = color;
				for (int i = 0;i < iconGrid.getChildCount();i++) {
					((TextView)iconGrid.getChildAt(i)).setTextColor(color);
				}
			}
		});
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replays the click so the icon and selectedIndex go through the same listener as a user
		// tap; the view passed is a fresh one from the adapter rather than a grid child.
		if (selectedIndex >= 0) {
			iconGrid.performItemClick(iconGrid.getAdapter().getView(selectedIndex, null, null), selectedIndex, iconGrid.getAdapter().getItemId(selectedIndex));
		}
	}
}
