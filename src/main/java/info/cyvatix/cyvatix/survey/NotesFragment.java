/*
 * Edits a free-text note for the survey and reports every change to the host through
 * NotesListener. Any starting text arrives in the CONST_EXTRA_NOTES argument, is read in onCreate
 * and put into the EditText before the text watcher is attached, so the starting text is not
 * reported back.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NotesFragment.NotesListener} interface.
 * to handle interaction events.
 * Use the {@link NotesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotesFragment extends Fragment {
    /**
     * Starting text from the arguments; null when none was given.
     */
    private String notes = null;
    /**
     * Cleared in onDetach; every text change calls through it.
     */
    private NotesListener listener;

    public interface NotesListener {
        void onNotesEntered(String notes);
    }

    public NotesFragment() {
        // Required empty public constructor
    }

    public static NotesFragment newInstance(String notes) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putString("CONST_EXTRA_NOTES", notes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotesListener) {
            listener = (NotesListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NotesListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            notes = args.getString("CONST_EXTRA_NOTES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_survey_notes_editor, container, false);
        EditText notesEditText = (EditText) view.findViewById(R.id.et_survey_notes);

        // Set before the watcher is added, so this initial text does not trigger onNotesEntered.
        if (notes != null) {
            notesEditText.setText(notes);
        }

        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Sends the whole current text on each change, not just the edited part.
                listener.onNotesEntered(charSequence.toString());

                // Kept in step only when a starting text existed; if notes began null it stays
                // null.
                if (notes != null) {
                    notes = charSequence.toString();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The cursor shows only while the field has focus; the hide-keyboard request below
                // runs on every focus change, both gaining and losing.
                notesEditText.setCursorVisible(hasFocus);

                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
