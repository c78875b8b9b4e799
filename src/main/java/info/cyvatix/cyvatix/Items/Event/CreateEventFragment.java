/*
 * Form for defining a new event. The user types a name, picks one icon from a grid of glyph
 * strings and a text color, and confirms. The grid adapter and the click listener share
 * selectedIndex, selectedEvent and selectedColor, so any redraw shows the current choice. On
 * confirm, the name is checked for emptiness and for an existing label, and the event is inserted
 * synchronously. The back stack is then popped to return to the list, and only after that is the
 * host told through CreateEventListener. The defaults are set in onAttach, which must run before
 * onCreateView reads eventTypes.
 */
package info.cyvatix.cyvatix.Items.Event;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.ColorPicker;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreateEventFragment.CreateEventListener} interface
 * to handle interaction events.
 */
public class CreateEventFragment extends Fragment {
    private final String tag = "create_event";
    /**
     * Host activity, set in onAttach and cleared in onDetach. saveEvent calls it without a null
     * check, so saving must only happen while attached.
     */
    private CreateEventListener listener;
    private String eventName, selectedEvent;
    private String[] eventTypes;
    /**
     * selectedIndex starts at 0, matching selectedEvent = eventTypes[0] from onAttach.
     * selectedColor is an ARGB int, taken from the color picker or from the default color
     * resource.
     */
    private int selectedIndex, selectedColor;
    private ColorPicker colorPicker;
    EditText nameInput;
    GridView eventGrid;
    Button okButton, cancelButton;

    public CreateEventFragment() {
        // Required empty public constructor
    }

    /**
     * Validation stops at the first failure with a long toast and leaves the form open: an empty
     * name is checked first, then a label already stored. The database work here runs on the UI
     * thread.
     */
    private boolean saveEvent(){
        eventName = nameInput.getText().toString().replace("'", "'");
        if (eventName.isEmpty()){
            Toast.makeText(getActivity(), getString(R.string.enterEventNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        if (db.hasEventLabel(eventName, 0)){
            Toast.makeText(getActivity(), getString(R.string.nameEventTaken, eventName), Toast.LENGTH_LONG).show();
            return false;
        }
        // Drops the alpha byte and prints six upper-case hex digits. For example, 0xFF1A2B3C
        // becomes "#1A2B3C" and 0x00000ABC becomes "#000ABC".
        String eventColor = String.format("#%06X",(0xFFFFFF & selectedColor));
        db.insertEvent(eventName, selectedEvent, eventColor, 0);
        // The back stack is popped before the listener fires. The activity then records the event
        // time and shows the survey dialog over the restored list.
        getActivity().getSupportFragmentManager().popBackStack();
        listener.onEventCreated(eventName);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CreateEventListener) {
            listener = (CreateEventListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement CreateEventListener");
        }
        // Icon choices come from a string-array resource, and each entry is rendered as a glyph.
        // The array must be non-empty for the default at index 0.
        eventTypes = getResources().getStringArray(R.array.ica_events);
        selectedEvent = eventTypes[0];
        selectedColor = ContextCompat.getColor(getContext(), R.color.blue_grey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_create_event, container, false);

        // name
        nameInput = root.findViewById(R.id.et_createevent_name);
        nameInput.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the cursor again on touch. Returning false lets the EditText still handle
                // the touch, so focus and editing work as usual.
                nameInput.setCursorVisible(true);
                return false;
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard on every focus change, whether the field gains or loses
                // focus.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        cancelButton = root.findViewById(R.id.btn_createevent_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Back press pops this fragment off the back stack entry added by the list's add
                // button, leaving without saving.
                getActivity().onBackPressed();
            }
        });
        okButton = root.findViewById(R.id.btn_createevent_ok);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                saveEvent();
            }
        });

        // 48 dp converted to pixels for the screen density. It is used both as the grid column
        // width and as each cell's width.
        final int columnWidth = AppUtils.dipToPixels(getActivity(), 48);
        eventGrid = root.findViewById(R.id.gv_createevent);
        eventGrid.setAdapter(new ArrayAdapter(getContext(),
                android.R.layout.simple_list_item_1, eventTypes){

            // Reuses the stock list item TextView but restyles it on every call as a centred icon:
            // fixed width, no padding, icon font and size, and the current color. The background
            // is the selected or the normal one, chosen by comparing position with selectedIndex.
            public View getView(final int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
                );
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = columnWidth;
                view.setLayoutParams(params);
                view.setPadding(0,0,0,0);
                view.setGravity(Gravity.CENTER);
                view.setTypeface(TypefaceLoader.loadTypeface(getContext(),
                        "fonts/MaterialIcons.ttf"), Typeface.NORMAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.icon_textsize));
                view.setText(eventTypes[position]);
                view.setTextColor(selectedColor);
                if (position == selectedIndex){
                    view.setBackground(ContextCompat.getDrawable(
                            getContext(), R.drawable.rounded_listitem_selected));
                } else {
                    view.setBackground(ContextCompat.getDrawable(
                            getContext(), R.drawable.rounded_selectable));
                }
                return view;
            }
        });
        eventGrid.setColumnWidth(columnWidth);
        eventGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                selectedEvent = eventTypes[position];
                // getChildAt indexes only the views currently laid out, so the loop compares each
                // view with the clicked view rather than comparing positions. Cells off screen
                // pick up the state later through getView and selectedIndex.
                for (int i=0; i<eventTypes.length; i++){
                    TextView triggerView = (TextView) eventGrid.getChildAt(i);
                    if (triggerView != null) {
                        if (triggerView != v) {
                            eventGrid.getChildAt(i).setSelected(false);
                            eventGrid.getChildAt(i).setBackground(
                                    ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                        } else {
                            eventGrid.getChildAt(i).setSelected(true);
                            eventGrid.getChildAt(i).setBackground(
                                    ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                        }
                    }
                }
                selectedIndex = position;
            }
        });


        // Synthesises a click on the current selection so the listener sets selectedEvent from
        // selectedIndex. The view passed is a fresh one from the adapter, so it matches no grid
        // child, and the highlight comes from getView instead.
        eventGrid.performItemClick(
                eventGrid.getAdapter().getView(selectedIndex, null, null),
                selectedIndex,
                eventGrid.getAdapter().getItemId(selectedIndex));

        // color picker
        colorPicker = root.findViewById(R.id.cp_createevent);
        colorPicker.setOnColorChangeListener(
                new ColorPicker.OnColorChangeListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColor = color;
                        // refresh color on grid
                        for (int i=0; i < eventGrid.getChildCount(); i++){
                            TextView view = (TextView) eventGrid.getChildAt(i);
                            view.setTextColor(selectedColor);
                        }
                    }
                });

        return root;
    }

    @Override
    public void onDetach() {
        // Dropped so a detached fragment holds no reference to the activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(getString(R.string.new_event));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the synthetic click once the view hierarchy exists, with the same effect on
        // selectedEvent and selectedIndex.
        eventGrid.performItemClick(eventGrid.getAdapter().getView(selectedIndex, null, null),
                selectedIndex,
                eventGrid.getAdapter().getItemId(selectedIndex));
    }

    /**
     * Callback to the host, made after the event row has been inserted. Only the typed name is
     * passed, not an id.
     */
    public interface CreateEventListener {
        void onEventCreated(String eventName);
    }
}
