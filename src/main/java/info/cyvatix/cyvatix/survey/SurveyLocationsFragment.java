/*
 * Lists saved locations during the survey and lets the user search them or create a new one.
 * onViewCreated picks the query from the activity's locationState: every location when it is 1,
 * otherwise those near the activity's getLocation() value. The result reaches showLocations, which
 * builds a fresh LocationAdapter given the host's LocationListener, so a pick is reported to the
 * activity through the adapter. The search box filters whichever adapter is current.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import app.location.CreateEnvironment;
import app.location.CreateLocationFragment;
import app.location.LocationItem;
import app.util.AppUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class SurveyLocationsFragment extends Fragment {
    private int columnCount = 1;
    /**
     * Read from the "timestamp" argument that newInstance sets.
     */
    private long timestamp;

    private LocationListener listener;

    RecyclerView locationList;
    FloatingActionButton fabCreateLocation;
    /**
     * Holds the last loaded list; each load replaces it together with the adapter.
     */
    List locations;

    private SearchView searchView;
    Context context;

    private CircularProgressIndicator progressIndicator;

    private Disposable loadDisposable;

    public SurveyLocationsFragment() {
    }

    /**
     * Host callback that onAttach requires; it is passed into each LocationAdapter rather than
     * called in this class.
     */
    public interface LocationListener {
        void onLocationPicked(LocationItem locationItem);
    }

    /**
     * Wrapped in try because searchView is null until the options menu has been created; any
     * exception is printed and ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so the work lambda captures only the database helper and not the fragment.
     */
    private static List loadAllLocations(MoodDatabaseHelper dbh) {
        return dbh.getLocations(0);
    }

    /**
     * Uses the first two entries of location, so the array must hold at least two values.
     */
    private static List loadNearbyLocations(MoodDatabaseHelper dbh, double[] location) {
        return dbh.getLocationsNear(location[0], location[1], 0);
    }

    /**
     * Sets only the timestamp, so onCreate reads "column-count" as 0 and the list gets a linear
     * layout.
     */
    @SuppressWarnings("unused")
    public static SurveyLocationsFragment newInstance(long timestamp) {
        SurveyLocationsFragment fragment = new SurveyLocationsFragment();
        Bundle args = new Bundle();
        args.putLong("timestamp", timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Installs a new adapter for the given list, so any earlier search filter is dropped, then
     * shows the create button and hides the spinner.
     */
    private void showLocations(List locations) {
        this.locations = locations;
        locationList.setAdapter(new LocationAdapter(locations, listener));

        fabCreateLocation.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LocationListener) {
            listener = (LocationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LocationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt gives 0 when the key is absent, which takes the linear-layout branch
            // in onCreateView.
            columnCount = getArguments().getInt("column-count");
            timestamp = getArguments().getLong("timestamp");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_location, menu);

        MenuItem searchItem = menu.findItem(R.id.search_location);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);

        // Before the first load the list has no adapter, so adapter is null and filter throws; the
        // catch prints the error and that query has no effect. Returning false keeps the
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
                    adapter.filter(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
                    adapter.filter(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_survey_location_list, container, false);
        Context context = view.getContext();

        locationList = view.findViewById(R.id.rv_locations);
        if (columnCount <= 1) {
            locationList.setLayoutManager(new LinearLayoutManager(context));
        } else {
            locationList.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        fabCreateLocation = view.findViewById(R.id.fab_survey_location);
        fabCreateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CreateLocationFragment marked with the survey create environment,
                // replacing the container and adding the step to the back stack, using the
                // activity's fragment manager.
                CreateLocationFragment frag = new CreateLocationFragment();
                Bundle args = new Bundle();

                args.putInt("CONST_ARG_LOCATION_CREATE_ENVIR", CreateEnvironment.SURVEY.getCreateEnvir());
                frag.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.replace(R.id.survey_fragment_container, frag);
                transaction.addToBackStack(null);
                transaction.commit();
            }

        });

        progressIndicator = view.findViewById(R.id.pb_survey_location);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and brings back the title that onResume turns off.
        hideKeyboard();
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is built, including after Back from CreateLocationFragment, so
        // the list is reloaded from the database every time.
        MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        // locationState 1 loads every location; any other value loads only those near the
        // activity's location.
        if (((SurveyActivity) getActivity()).locationState == 1) {
            Observable.fromCallable(() -> SurveyLocationsFragment.loadAllLocations(dbh))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            loadDisposable = d;
                        }

                        @Override
                        public void onNext(List locations) {
                            showLocations(locations);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("SurveyLocationsFragment", "loading locations failed", e);
                            progressIndicator.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Read here on the calling thread, so the lambda works on a fixed array.
            double[] location = ((SurveyActivity) getActivity()).getLocation();

            Observable.fromCallable(() -> SurveyLocationsFragment.loadNearbyLocations(dbh, location))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            loadDisposable = d;
                        }

                        // onSubscribe keeps the subscription for onDestroyView; onNext hands the
                        // loaded list to showLocations, onError logs the error and hides the
                        // progress indicator, while onComplete is empty.
                        @Override
                        public void onNext(List locations) {
                            showLocations(locations);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("SurveyLocationsFragment", "loading locations failed", e);
                            progressIndicator.setVisibility(View.GONE);
                        }

                    });

        }
    }
}
