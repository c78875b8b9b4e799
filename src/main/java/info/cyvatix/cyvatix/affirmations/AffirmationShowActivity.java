/*
 * Shows one randomly chosen affirmation, or closes its task when there is none. onCreate creates
 * the disposable container and calls loadAffirmations, which runs the database query on the IO
 * scheduler. The resulting list is delivered on the main thread to showRandomAffirmation. An empty
 * or null list finishes the activity and removes its task; otherwise one item's text goes into the
 * text view. The finish button also removes the task, and onDestroy disposes the subscription so
 * that a result arriving afterwards is not delivered.
 */
package info.cyvatix.cyvatix.affirmations;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.cyvatix.cyvatix.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Random;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import affirmation.ui.AffirmationItem;
import app.database.MoodDatabaseHelper;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AffirmationShowActivity extends AppCompatActivity {
    /**
     * Holds the query subscription. It must exist before loadAffirmations runs, because
     * onSubscribe adds to it.
     */
    private CompositeDisposable subscription;
    private TextView affirmationText;
    private Button finishButton;

    /**
     * Called inside fromCallable, so it runs on the IO scheduler rather than the main thread.
     */
    private static List queryAffirmations(MoodDatabaseHelper db) {
        return db.getSelectedAffirmations(0);
    }

    private void loadAffirmations() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(this);

        Observable.fromCallable(() -> AffirmationShowActivity.queryAffirmations(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the disposable here is what lets onDestroy cancel a query
                        // that is still pending.
                        subscription.add((d));
                    }

                    @Override
                    public void onNext(Object o) {
                        // The observer is raw, so each emission arrives as Object and is cast back
                        // to the list returned by the query.
                        onItemsLoaded((List) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    public void onItemsLoaded(List<AffirmationItem> affirmations) {
                        showRandomAffirmation(affirmations);
                    }
                });
    }

    private void showRandomAffirmation(List<AffirmationItem> affirmations) {
        // An empty list finishes the activity and removes its task, so no blank screen is left
        // showing.
        if (affirmations == null || affirmations.isEmpty()) {
            finishAndRemoveTask();
        } else {
            AffirmationItem affirmation = pickRandomAffirmation(affirmations);
            affirmationText.setText(affirmation.getText());
        }
    }

    public AffirmationItem pickRandomAffirmation(List<AffirmationItem> affirmations) {
        Random random = new Random();
        // nextInt(size) returns a value from 0 to size - 1. For example, with three items the
        // index is 0, 1 or 2. The list must be non-empty, which the caller checks.
        int rand = random.nextInt(affirmations.size());

        return affirmations.get(rand);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affirmation_show);

        affirmationText = findViewById(R.id.tv_affirmation_show);
        finishButton = findViewById(R.id.btn_affirmation_finish);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndRemoveTask();
            }
        });

        // Created before loadAffirmations because the observer's onSubscribe adds to this
        // container at once.
        subscription = new CompositeDisposable();
        loadAffirmations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops the main-thread delivery, so onItemsLoaded cannot touch views after
        // destruction.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
