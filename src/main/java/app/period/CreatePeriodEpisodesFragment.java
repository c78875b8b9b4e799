package app.period;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * Shows the user's period episodes and lets them add more. CreatePeriodFragment reads the list
 * through getEpisodes() when saving.
 */
public class CreatePeriodEpisodesFragment extends Fragment {

    RecyclerView recyclerView;
    ArrayList<PeriodEpisode> episodes;

    private int spanCount = 1;

    /**
     * Returns null until onCreateView has first run. Later calls to onCreateView keep the same list.
     */
    public ArrayList<PeriodEpisode> getEpisodes() {
        return this.episodes;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_period_episodes, container, false);

        //setup RecyclerView
        recyclerView = view.findViewById(R.id.rv_episodes);

        // A span count of 1 or less gets a single-column list, and anything above 1 gets a grid
        // with that many columns.
        final int currentSpanCount = spanCount;

        if(currentSpanCount <= 1)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        else
        {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), currentSpanCount));
        }

        // The list is made the first time the view is built and kept when the view is recreated.
        if (this.episodes == null) {
            this.episodes = new ArrayList<>();
        }


        // The adapter gets the child fragment manager, so any dialogs it opens belong to this
        // fragment.
        FragmentManager manager = getChildFragmentManager();

        EpisodeSettingsAdapter adapter = new EpisodeSettingsAdapter(episodes, manager);

        recyclerView.setAdapter(adapter);

        final FloatingActionButton addEpisodeButton = view.findViewById(R.id.fab_create_period_episodes);
        addEpisodeButton.setOnClickListener(new AddEpisodeClickListener(this));


        //return the base view
        return view;
    }

}
