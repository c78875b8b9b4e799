/*
 * Lets the user edit the scale scores of one log entry. The scales arrive as a JSON Scale array
 * and are each marked checked. They are then shown in a ListView through a ScalesAdapter built on
 * the same list. Next starts a background write of every scale's name and score and returns the
 * list as JSON. Cancel finishes without setting a result.
 */
package info.cyvatix.cyvatix.Log.edit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import com.google.gson.Gson;

import app.sorting.Scale;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.ScalesAdapter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.MoodDatabaseHelper;

public class EditLogScalesActivity extends AppCompatActivity {
    private CircularProgressIndicator progressIndicator;
    private ListView scalesList;
    /**
     * The empty list is replaced in onCreate by the decoded scales; the adapter, the save and the
     * result all use that same list.
     */
    private ArrayList scales = new ArrayList();
    private ScalesAdapter scalesAdapter;
    private long logTimestamp;
    private List scaleEntries = new ArrayList<>();

    private Button nextButton;

    private void returnScalesResult() {
        // The typed toArray lets Gson write a Scale[]; for example, three scales become a JSON
        // array of three objects.
        Scale[] results = (Scale[]) scales.toArray(new Scale[0]);
        Gson gson = new Gson();
        String json = gson.toJson(results, Scale[].class);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("CONST_EXTRA_SCALES", json);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void setupList() {
        // Create the adapter to convert the array to views
        scalesAdapter = new ScalesAdapter(this, scales);
        scalesList.setAdapter(scalesAdapter);
        progressIndicator.setVisibility(View.GONE);
    }

    private void saveScales() {
        // save the scale scores to the database in the background
        MoodDatabaseHelper db = new MoodDatabaseHelper(this.getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Entries are collected in a list local to this save, so each save sends only
                // the current pairs.
                List scaleEntries = new ArrayList<>();
                for (Scale entry : (ArrayList<Scale>)scales) {
                    // Each scale becomes a name-to-score pair, so a scale named A with score 3
                    // becomes the entry (A, 3).
                    scaleEntries.add(new AbstractMap.SimpleEntry<>(entry.getName(), entry.getScore()));
                }
                // The timestamp selects which log's survey values are updated.
                db.updateSurvey(logTimestamp, scaleEntries, 0);
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.d("EditScalesActivity", "onCreate");
        Bundle bundle = getIntent().getExtras();
        // With no extras there is no log to edit, so the activity closes before decoding or
        // inflating anything.
        if (bundle == null || bundle.isEmpty()) {
            finish();
            return;
        }
        logTimestamp = bundle.getLong("timestamp");
        // Uses the same extra key the result is returned under, so the caller sends and reads
        // scales with one key.
        String json = bundle.getString("CONST_EXTRA_SCALES");
        Gson gson = new Gson();
        Scale[] source = gson.fromJson(json, Scale[].class);
        scales = new ArrayList(Arrays.asList(source));
        // set the fields as "checked" so we can save them and check the ones that have values
        for (Scale scale : (ArrayList<Scale>)scales) {
            scale.setChecked(true);
        }

        setContentView(R.layout.activity_edit_scales);

        progressIndicator = findViewById(R.id.pb_edit_scales);

        scalesList = findViewById(R.id.listview_scales);
        // handle next button
        nextButton = findViewById(R.id.btn_edit_scale_next);
        // saveScales only starts the thread, so the result is returned and the activity finishes
        // without waiting for the write.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save scales to database
                saveScales();
                // return results to the caller
                returnScalesResult();
            }
        });

        // handle cancel button
        Button cancel = findViewById(R.id.btn_edit_scale_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The list is set up last because setupList needs scalesList and progressIndicator to be
        // bound.
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
