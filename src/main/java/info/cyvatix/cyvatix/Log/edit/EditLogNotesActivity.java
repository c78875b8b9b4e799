/*
 * Lets the user edit the free-text notes of one log entry in a three-page tabbed pager that opens
 * on the notes page. The log's timestamp and its current notes arrive as intent extras. The notes
 * page reports each edit through onNotesEntered, which keeps the notes field current. Save starts
 * a background database write of that field and hands the same text back to the caller as the
 * result. Cancel finishes without setting a result.
 */
package info.cyvatix.cyvatix.Log.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.NotesFragment;
import info.cyvatix.cyvatix.survey.NotesViewFragment;
import info.cyvatix.cyvatix.survey.ScalesFragment;

import app.database.MoodDatabaseHelper;

public class EditLogNotesActivity extends AppCompatActivity
        implements NotesFragment.NotesListener {
    /**
     * Shared by the notes page (its starting text), the listener (each edit), the database save
     * and the returned result.
     */
    private String notes;
    /**
     * Identifies which log row setSurveyNotes updates.
     */
    private long logTimestamp;

    private class NotesPagerAdapter extends FragmentStateAdapter {
        public NotesPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the scales page, 1 the notes editor and 2 the notes viewer.
            switch (position) {
                case 0 :
                    return new ScalesFragment();
                case 1:
                    // The notes field is read when the page is created, so a page built later
                    // starts from the text entered so far.
                    return NotesFragment.newInstance(notes);
                case 2:
                    return new NotesViewFragment();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // setTabTitle indexes page_titles_notes by position, so that array needs at least as
            // many entries as this count.
            return 3;
        }
    }

    private void returnNotesResult() {
        Intent resultIntent = new Intent();
        // Uses the same extra key the notes arrived under, so the caller reads the edited text
        // back under the key it sent.
        resultIntent.putExtra("CONST_EXTRA_NOTES", notes);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void setTabTitle(TabLayout.Tab tab, int position) {
        String[] pageTitles = getResources().getStringArray(R.array.page_titles_notes);
        tab.setText(pageTitles[position]);
    }

    /**
     * The write runs on a new thread so the UI thread is not blocked, and it reads the notes field
     * when the thread runs.
     */
    private void saveNotes() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.setSurveyNotes(logTimestamp, notes, 0);
            }
        }).start();
    }

    public String getNotes() {
        return this.notes;
    }

    @Override
    public void onNotesEntered(String s) {
        this.notes = s;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getIntent().getExtras();
        // With no extras there is no log to edit, so the activity closes at once, and the return
        // skips the layout and view lookups.
        if (bundle == null || bundle.isEmpty()) {
            finish();
            return;
        }
        logTimestamp = bundle.getLong("timestamp");
        notes = bundle.getString("CONST_EXTRA_NOTES");

        setContentView(R.layout.activity_log_edit_notes);

        final ViewPager2 viewPager = findViewById(R.id.vp_log_edit_notes);
        viewPager.setAdapter(new NotesPagerAdapter(this));
        // Starts on the notes editor (index 1) rather than the first page.
        viewPager.setCurrentItem(1);

        TabLayout tabLayout = findViewById(R.id.tl_log_edit_notes);
        // The mediator asks setTabTitle for the title of each tab as tabs are created.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tab, position)).attach();

        // handle save button
        Button next = findViewById(R.id.btn_log_edit_notes_save);
        // saveNotes only starts the thread, so the result is returned and the activity finishes
        // without waiting for the write to complete.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save notes to database
                saveNotes();
                // return results to the caller
                returnNotesResult();
            }
        });

        // handle cancel button
        Button cancel = findViewById(R.id.btn_log_edit_notes_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close without saving
                finish();
            }
        });
    }

}
