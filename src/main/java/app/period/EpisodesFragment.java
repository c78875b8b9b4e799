/*
 * Lists a period's episodes and lets the user add more. The list is read from the database on an
 * RxJava io thread and copied into the single ArrayList the adapter holds. The add button opens
 * DatePickClickListener, whose listeners add to that same list. EditPeriodFragment reads the list
 * through getEpisodes when saving.
 */
package app.period;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.database.MoodDatabaseHelper;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class EpisodesFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Created in onCreateView and shared with the adapter, so it is changed in place rather than
     * replaced.
     */
    ArrayList episodes;
    private CompositeDisposable disposables;
    private CircularProgressIndicator progressIndicator;
    private int periodId;
    /**
     * Fixed at 1 here, so the linear layout manager is used.
     */
    private int spanCount = 1;
    private FloatingActionButton addButton;

    private ArrayList queryEpisodes(MoodDatabaseHelper dbHelper) {
        return dbHelper.getPeriodEpisodes(periodId, 0);
    }

    public static EpisodesFragment newInstance(int id) {
        EpisodesFragment fragment = new EpisodesFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public ArrayList getEpisodes() {
        return episodes;
    }

    /**
     * On error the spinner is hidden, but the add button stays hidden.
     */
    public void loadEpisodes() {
        progressIndicator.setVisibility(View.VISIBLE);
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() -> queryEpisodes(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(episodes -> {
                    showEpisodes(episodes);
                }, error -> progressIndicator.setVisibility(View.GONE));
        // Kept so onDestroy can cancel a query that is still running.
        disposables.add(disposable);
    }

    public void showEpisodes(ArrayList episodes) {
        progressIndicator.setVisibility(View.GONE);
        // The add button appears only now, so an episode cannot be added and then wiped by the
        // clear below.
        addButton.setVisibility(View.VISIBLE);
        // Clearing and refilling keeps the list the adapter holds valid.
        this.episodes.clear();
        this.episodes.addAll(episodes);
        ((EpisodeSettingsAdapterCopy) recyclerView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            periodId = getArguments().getInt("id");
        }
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_period_episodes, container, false);
        progressIndicator = view.findViewById(R.id.pi_edit_period_episodes);
        recyclerView = view.findViewById(R.id.rv_episodes);
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        }
        episodes = new ArrayList();
        EpisodeSettingsAdapterCopy adapter = new EpisodeSettingsAdapterCopy(episodes, getChildFragmentManager());
        recyclerView.setAdapter(adapter);
        addButton = view.findViewById(R.id.fab_edit_period_episodes);
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new DatePickClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the views it touches exist.
        loadEpisodes();
    }
}
