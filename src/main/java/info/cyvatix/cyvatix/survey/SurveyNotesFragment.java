/*
 * Hosts the note step of a survey as a three-tab pager: scales, a notes editor and a rendered
 * preview. The fragment owns the note text, and its child pages read and write it through getNote
 * and setNote. The save button writes the note under the fragment's timestamp on a background
 * thread, then tells the host through OnSurveyNotesNexusListener. The host must implement that
 * listener and also be a SurveyActivity, which supplies the photo check and the title.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.R;
import app.database.MoodDatabaseHelper;

public class SurveyNotesFragment extends Fragment {

    /**
     * Key under which the note is stored. It is read from the arguments set by newInstance and is
     * 0 when no arguments were given.
     */
    private long timestamp;
    /**
     * Shared by the child pages. The save button stores whatever this holds at the moment of the
     * click.
     */
    private String note;
    private NotesPagerAdapter adapter;
    private ViewPager2 viewPager;
    private Button saveButton;
    /**
     * Set when showFinishLabel runs before the button exists, as it does from onAttach, and
     * applied at the end of onCreateView.
     */
    private boolean saveDeferred = false;
    private OnSurveyNotesNexusListener listener;
    private void configureTab(TabLayout.Tab tab, int position) {
        // Titles are looked up by tab position, so the array needs an entry for each of the three
        // pages.
        tab.setText(getResources().getStringArray(R.array.page_titles_notes)[position]);
    }

    public interface OnSurveyNotesNexusListener {
        /**
         * Called after the note has been saved
         */
        void onNotesSaved();
    }

    public static SurveyNotesFragment newInstance(long timestamp) {
        SurveyNotesFragment fragment = new SurveyNotesFragment();

        Bundle args = new Bundle();
        args.putLong("timestamp", timestamp);
        fragment.setArguments(args);

        return fragment;
    }

    private void saveNote(String note, long timestamp) {
        // The helper is built on the calling thread while a context is available. Only the
        // database write runs on the new thread, and its outcome is not reported back.
        final MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        Thread t = new Thread(new Runnable() {
            public void run() {
                helper.setSurveyNotes(timestamp, note, 0);
            }
        });
        t.start();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void showFinishLabel(){
        // The button is null before onCreateView, so the label change is remembered instead of
        // lost.
        if(saveButton!=null)
            saveButton.setText(getString(R.string.finish));
        else
            this.saveDeferred = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSurveyNotesNexusListener) {
            listener = (OnSurveyNotesNexusListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSurveyNotesNexusListener");
        }
        // When the host has no photo, the button reads finish instead of save. Since this runs
        // before the view exists, the label is deferred.
        SurveyActivity surveyActivity = (SurveyActivity) context;
        if(! surveyActivity.hasPhoto()){
            showFinishLabel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            timestamp = getArguments().getLong("timestamp");
        } else {
            timestamp = 0;
        }
        // Starts empty, so saving before any edit stores an empty note.
        note = new String();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Tabbed, swipeable pages for the notes
        View view = inflater.inflate(R.layout.fragment_survey_notes_nexus, container, false);

        viewPager = view.findViewById(R.id.vp_survey_notes);
        adapter = new NotesPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Opens on the notes editor at position 1 rather than on the scales page.
        viewPager.setCurrentItem(1);

        TabLayout tabLayout = view.findViewById(R.id.tl_survey_notes);
        new TabLayoutMediator(tabLayout, viewPager, this::configureTab).attach();

        saveButton = view.findViewById(R.id.btn_survey_notes_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told right away, without waiting for the background write to
                // finish.
                saveNote(note, timestamp);
                listener.onNotesSaved();
            }
        });
        if(this.saveDeferred)
            showFinishLabel();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached host is no longer referenced. A click after detach would find it
        // null.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the host being a SurveyActivity, as onAttach already requires.
        SurveyActivity surveyActivity = (SurveyActivity) getActivity();
        surveyActivity.setTitleText(getString(R.string.write_note));
    }

    private class NotesPagerAdapter extends FragmentStateAdapter {

        public NotesPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // The positions must match the order of the tab titles array and the count returned by
            // getItemCount.
            switch (position) {
                case 0:
                    return new ScalesFragment();
                case 1:
                    return new NotesFragment();
                case 2:
                    return new NotesViewFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
}
