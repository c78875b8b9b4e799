/*
 * Survey page where the user rates people for one survey entry, identified by its timestamp.
 * Persons are loaded from MoodDatabaseHelper on a background scheduler, sorted by the current
 * SortType, and handed to a PersonCountAdapter, which also applies the search text and relation
 * filters. The host must be a SurveyActivity that implements SurveyPersonListener; onAttach reads
 * its smart-prediction flag and the stored default sort before any view exists. Each resume
 * deletes this survey's person rows, and the Next button writes one row per ranked person before
 * asking the host for the factor page. Filter selections are kept as enum ordinals and are applied
 * again whenever the options menu is rebuilt.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;
import filter.FilterTarget;
import sorting.LogSortEnvir;
import app.model.BusinessRelation;
import app.model.CreateEnvironment;
import app.model.CreatePersonFragment;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;
import app.model.PersonComparators;
import app.model.PersonFilterDialog;
import app.model.PersonSortDialog;
import app.model.SortTypeDialog;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import app.util.AppUtils;
import io.reactivex.rxjava3.schedulers.Schedulers;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle order matters here: onAttach sets listener, sortType and prefs before onCreateView
 * builds the adapter with that listener, and the options menu must exist before filters or search
 * can be touched.
 */
public class SurveyPersonFragment extends Fragment implements SortTypeDialog.SortTypeListener {

	/**
	 * Key of every survey-person row this page deletes and inserts; it stays 0 when no arguments
	 * are given.
	 */
	private Long timestamp = 0L;
	/**
	 * True when the last filter evaluation found nothing to narrow; onCreateOptionsMenu then skips
	 * reapplying filters.
	 */
	private boolean showAll;
	/**
	 * Each filter list holds Integer ordinals of its enum, matching the lists exchanged with
	 * PersonFilterDialog.
	 */
	private ArrayList sexFilters;
	private ArrayList familyFilters;
	private ArrayList intimateFilters;
	private ArrayList businessFilters;
	private ArrayList miscFilters;
	private SearchView searchView;
	/**
	 * Last search text, kept so a rebuilt options menu can restore it into the new SearchView.
	 */
	private String query;
	/**
	 * Holds at most two entries; its first entry, compared with 0, chooses the mode passed to
	 * setPositiveFilters, and two entries count as "show all".
	 */
	private ArrayList specificFilters;
	/**
	 * Never changed in the shown code, so the list always uses a LinearLayoutManager.
	 */
	private int columns = 1;
	List persons;
	private SortType sortType = SortType.DISTANCE;
	private SurveyPersonListener listener;
	RecyclerView recyclerView;
	FloatingActionButton fab;
	private Button nextButton;
	private CircularProgressIndicator progressIndicator;
	/**
	 * Set when showFinishLabel runs before nextButton exists, so onCreateView can apply the label
	 * once the view is inflated.
	 */
	private boolean finishLabelPending = false;
	private Drawable filterIcon;
	private boolean sortSmart = true;
	private SharedPreferences prefs;
	/**
	 * Set by addPerson so the next onResume hides the progress indicator and shows the create
	 * button again.
	 */
	private boolean hasPendingUpdate = false;
	/**
	 * Runs the survey-person deletes and inserts one after another, in the order they are queued.
	 */
	private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

	public SurveyPersonFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Read only once, so a retained instance keeps the same survey timestamp when its view
			// is recreated.
			timestamp = getArguments().getLong(getString(R.string.extra_timestamp));
		}

		setHasOptionsMenu(true);
		// Starts empty; onViewCreated treats an empty list as "not loaded yet" and starts the
		// database query.
		persons = new ArrayList<>();

		// clear all filter lists
		specificFilters = new ArrayList<>();
		sexFilters = new ArrayList<>();
		familyFilters = new ArrayList<>();
		intimateFilters = new ArrayList<>();
		businessFilters = new ArrayList<>();
		miscFilters = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_survey_person, container, false);

		Context context = view.getContext();
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_survey_persons);
		if (columns <= 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		}
		else {
			recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
		}

		// The adapter receives the persons list and the listener set in onAttach, which runs
		// before this method.
		recyclerView.setAdapter(new PersonCountAdapter(persons, getActivity().getResources().getStringArray(R.array.avatars), listener));


		// create button
		fab = view.findViewById(R.id.fab_survey_persons);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Opens the person creation screen in the survey container and keeps this page on
				// the back stack, so persons and filters survive and onViewCreated does not
				// reload.
				Fragment createPersonFragment = new CreatePersonFragment();
				Bundle createPersonArgs = new Bundle();
				createPersonArgs.putInt("person_create_environment",
						CreateEnvironment.SURVEY.getCreateEnvir());
				createPersonFragment.setArguments(createPersonArgs);

				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Replace whatever is in the fragment_container view with this fragment,
				// and add the transaction to the back stack so the user can navigate back
				transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
				transaction.replace(R.id.survey_fragment_container, createPersonFragment, "TAG_CreatePersonFragment");
				transaction.addToBackStack(null);

				transaction.commit();

			}
		});

		nextButton = view.findViewById(R.id.btn_survey_person_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Writes the ranks in the background, then moves on to the factors.
				sendPersonValues();
			}
		});

		progressIndicator = view.findViewById(R.id.pb_survey_person);

		// Applies a finish label requested in onAttach, which ran before nextButton existed.
		if (finishLabelPending) showFinishLabel();

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SurveyPersonListener) {
			listener = (SurveyPersonListener) context;
			// The context is cast to SurveyActivity as well, so a host that only implements the
			// listener fails here with ClassCastException; without extended scales this page is
			// the last one, so Next reads as finish.
			if (!((SurveyActivity) (context)).hasExtendedScales()) {
				showFinishLabel();
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			sortSmart = ((SurveyActivity) context).getSmartAnswerPrediction();

			// Falls back to sort type 3 when no default was saved; onSortTypeSelected writes this
			// same key.
			sortType = SortType.fromInteger(prefs.getInt("CONST_ARG_PERSON_DEFAULT_SORT_CURRENT", 3));
			// DISTANCE is only kept while smart prediction is on; otherwise the list is ordered by
			// recency instead.
			if (!sortSmart && sortType == SortType.DISTANCE) sortType = SortType.RECENT;

		} else {
			throw new RuntimeException(context.toString()
					+ " must implement SurveyPersonListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Clears this survey's stored person rows on every resume, so coming back to the page and
		// pressing Next again does not leave old rows beside the new ones.
		deleteStoredPersons();

		// A person added while this page was in the back stack should not leave the loading state
		// showing.
		if (hasPendingUpdate) {
			progressIndicator.setVisibility(View.GONE);
			fab.setVisibility(View.VISIBLE);
			hasPendingUpdate = false;
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_survey_person, menu);

		MenuItem item = menu.findItem(R.id.search_person);
		searchView = (SearchView) item.getActionView();
		searchView.setIconifiedByDefault(false);
		AppUtils.resetLayout(searchView);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_day_cc);

		// Leaves room for the other toolbar actions: for a 1080 px screen and a 48 px icon the
		// width is capped at 1080 - 336 = 744 px.
		searchView.setMaxWidth(width - icon.getIntrinsicWidth() * 7);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				((PersonCountAdapter) recyclerView.getAdapter()).setSearchText(query);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Saved so the query can be restored after the menu is rebuilt, for example on
				// return from the create screen.
				query = new String(newText);
				((PersonCountAdapter) recyclerView.getAdapter()).setSearchText(newText);
				return false;

			}
		});

		// Submitting with true pushes the text to the adapter again through onQueryTextSubmit.
		if (query != null && !query.isEmpty()) {
			searchView.setQuery(query, true);
		}

		// Stored so tintFilterIcon can color it while filters are active.
		filterIcon = menu.findItem(R.id.survey_person_filter).getIcon();
		// restore filters
		if (!showAll) applyFilters();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.survey_person_filter: {
				showFilterDialog();
				// Returning false leaves the event open to other handlers after the dialog is
				// shown.
				return false;
			}
			case R.id.survey_person_sort: {
				showSortDialog();
				return false;
			}
			case R.id.survey_person_sort_default: {
				showDefaultSortDialog();
				return false;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard so it does not stay open over the next screen.
		hideKeyboard();
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loads only on the first view; a view rebuilt from the back stack reuses the list already
		// held, including ranks set by updatePersonValue.
		if (persons == null || persons.isEmpty()) {
			loadPersons();
		}
	}

	/**
	 * Passes the current selections so the dialog opens with them checked; the chosen ones return
	 * through setFilters.
	 */
	private void showFilterDialog() {
		PersonFilterDialog personFilterDialog = new PersonFilterDialog();
		Bundle personFilterArgs = new Bundle();
		personFilterArgs.putInt("person_filter_target", FilterTarget.SURVEY.getFilterEnvir());
		// The stored lists are passed into the Bundle as they are.
		personFilterArgs.putIntegerArrayList("person_filter_specific", specificFilters);
		personFilterArgs.putIntegerArrayList("person_filter_sex", sexFilters);
		personFilterArgs.putIntegerArrayList("person_filter_family", familyFilters);
		personFilterArgs.putIntegerArrayList("person_filter_intimate", intimateFilters);
		personFilterArgs.putIntegerArrayList("person_filter_business", businessFilters);
		personFilterArgs.putIntegerArrayList("person_filter_misc", miscFilters);
		personFilterDialog.setArguments(personFilterArgs);
		personFilterDialog.show(getChildFragmentManager(), "TAG_SettingsPersonFilterDialog");
	}

	/***
	 * Displays a sorting dialog
	 */
	private void showSortDialog() {
		PersonSortDialog personSortDialog = new PersonSortDialog();
		Bundle personSortDialogArgs = new Bundle();
		personSortDialogArgs.putInt("person_sort_environment", LogSortEnvir.SURVEY.getSortEnvir());
		personSortDialogArgs.putInt("person_sort_current", sortType.getSortType());
		personSortDialogArgs.putBoolean(
				"CONST_ARG_SORT_SMART", sortSmart);
		personSortDialog.setArguments(personSortDialogArgs);
		personSortDialog.show(getChildFragmentManager(), "TAG_SurveyPersonSortDialog");
	}

	/**
	 * Maps stored ordinals to enum constants: for example, stored ordinals [0, 2] become
	 * values()[0] and values()[2]; an ordinal outside the enum throws
	 * ArrayIndexOutOfBoundsException. The four methods below work the same way.
	 */
	private BusinessRelation[] getBusinessFilters() {
		ArrayList<BusinessRelation> businessFilterList = new ArrayList<>();
		for (int i = 0; i < businessFilters.size(); i++) {
			businessFilterList.add(BusinessRelation.values()[(int) businessFilters.get(i)]);
		}
		BusinessRelation[] businessFilterArray = new BusinessRelation[businessFilterList.size()];
		businessFilterArray = businessFilterList.toArray(businessFilterArray);
		return businessFilterArray;

	}

	private FamilyRelation[] getFamilyFilters() {
		ArrayList<FamilyRelation> familyFilterList = new ArrayList<>();
		for (int i = 0; i < familyFilters.size(); i++) {
			familyFilterList.add(FamilyRelation.values()[(int) familyFilters.get(i)]);
		}
		FamilyRelation[] familyFilterArray = new FamilyRelation[familyFilterList.size()];
		familyFilterArray = familyFilterList.toArray(familyFilterArray);
		return familyFilterArray;

	}

	private IntimateRelation[] getIntimateFilters() {
		ArrayList<IntimateRelation> intimateFilterList = new ArrayList<>();
		for (int i = 0; i < intimateFilters.size(); i++) {
			intimateFilterList.add(IntimateRelation.values()[(int) intimateFilters.get(i)]);
		}
		IntimateRelation[] intimateFilterArray = new IntimateRelation[intimateFilterList.size()];
		intimateFilterArray = intimateFilterList.toArray(intimateFilterArray);

		return intimateFilterArray;

	}

	private MiscRelation[] getMiscFilters() {
		ArrayList<MiscRelation> miscFilterList = new ArrayList<>();
		for (int i = 0; i < miscFilters.size(); i++) {
			miscFilterList.add(MiscRelation.values()[(int) miscFilters.get(i)]);
		}
		MiscRelation[] miscFilterArray = new MiscRelation[miscFilterList.size()];
		miscFilterArray = miscFilterList.toArray(miscFilterArray);

		return miscFilterArray;

	}

	private Gender[] getSexFilters() {
		ArrayList<Gender> sexFilterList = new ArrayList<>();
		for (int i = 0; i < sexFilters.size(); i++) {
			sexFilterList.add(Gender.values()[(int) sexFilters.get(i)]);
		}
		Gender[] sexFilterArray = new Gender[sexFilterList.size()];
		sexFilterArray = sexFilterList.toArray(sexFilterArray);

		return sexFilterArray;

	}

	/**
	 * Runs queryPersons off the main thread and hands the result to onPersonsLoaded on the main
	 * thread, where the views may be touched.
	 */
	private void loadPersons() {
		MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

		// query in the background, deliver the result on the main thread
		Observable.fromCallable(() -> queryPersons(db))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
					@Override
					public void onComplete() {
					}

					@Override
					public void onSubscribe(Disposable handle) {
					}

					@Override
					public void onNext(Object data) {
						onPersonsLoaded((List) data);
					}

					@Override
					public void onError(Throwable e) {
						Log.e("SurveyPersonFragment", "loading persons failed", e);
						progressIndicator.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Queued on the database executor and not awaited; the delete for this timestamp happens in the
	 * background, before any insert queued after it.
	 */
	private void deleteStoredPersons() {
		MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

		dbExecutor.execute(new Runnable() {
			@Override
			public void run() {
				db.deleteSurveyPerson(timestamp, 0);
			}
		});

	}

	private void hideKeyboard() {
		// searchView is null until the options menu has been created; the resulting exception is
		// caught and printed rather than crashing onPause.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			searchView.clearFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void tintFilterIcon(boolean filtersActive) {
		// Mutating first gives this icon its own state, so the tint does not spread to other users
		// of the same drawable resource.
		filterIcon.mutate();
		if (filtersActive) {
			filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
		} else {
			filterIcon.clearColorFilter();
		}
	}

	private List queryPersons(MoodDatabaseHelper db) {
		// With smart prediction on, all persons are loaded, so a score ordering is possible;
		// otherwise only recent persons are loaded.
		return sortSmart ? db.getAllPersons(0) : db.getRecentPersons(0);
	}

	private void onPersonsLoaded(List data) {
		// Replaces the list the adapter was created with; sortPersons then sends the new list to
		// the adapter.
		persons = data;

		fab.setVisibility(View.VISIBLE);
		progressIndicator.setVisibility(View.GONE);

		sortPersons();
	}

	private void sendPersonValues() {
		// Stays true when no person has a positive rank, including when the list is empty.
		boolean definitelyNoPersons = true;
		for (Person p : (List<Person>) persons) {
			if (p.getRank() > 0) {
				definitelyNoPersons = false;
				// Only ranked persons are stored, one row each, keyed by survey timestamp and
				// person sort key.
				recordPersonValue(timestamp, p.getSortKey(), p.getRank());
			}
		}
		if (definitelyNoPersons) {
			// A single row with sort key -1 and rank 0 records that this survey has no persons, so
			// it still has a person entry.
			recordPersonValue(timestamp, -1, 0);
		}

		// Called right after queuing the inserts, without waiting for them to run.
		listener.onFactorsRequested();
	}

	private void recordPersonValue(Long timestamp, int sortKey, int rank) {
		MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
		// Each value gets its own database helper; the inserts run on the database executor, after
		// the delete from deleteStoredPersons and in the order they are queued.
		dbExecutor.execute(new Runnable() {
			@Override
			public void run() {
				db.insertSurveyPerson(timestamp, sortKey, rank, 0);
			}
		});

	}

	/**
	 * Sorts the list of items and updates the associated recyclerView
	 */
	private void sortPersons() {
		// Sorts the shared list in place, so the same order is seen by sendPersonValues and by the
		// adapter.
		switch (sortType) {
			case ALPHA: {
				Collections.sort(persons, PersonComparators.byName);
				break;
			}
			case RECENT: {
				Collections.sort(persons, PersonComparators.byTimestamp);
				break;
			}
			case DISTANCE: {
				Collections.sort(persons, PersonComparators.byScore);
				break;
			}
		}
		// The list may load before or after the view exists; setItems is only called once there is
		// a RecyclerView.
		if (recyclerView != null) {
			((PersonCountAdapter) recyclerView.getAdapter()).setItems(persons);
		}
	}

	public void addPerson(Person p) {
		// A new person goes to the top, without being resorted, so it is visible straight away.
		persons.add(0, p);
		if (recyclerView != null) {
			((PersonCountAdapter) recyclerView.getAdapter()).setItems(persons);
		}
		fab.setVisibility(View.VISIBLE);
		progressIndicator.setVisibility(View.GONE);
		// The next onResume repeats the visibility change in case the view was rebuilt meanwhile.
		hasPendingUpdate = true;
	}

	/***
	 * Applies selected filters by filtering the list of items and updating the associated recyclerView
	 */
	public void applyFilters() {
		// A null adapter leaves showAll and the icon unchanged.
		PersonCountAdapter adapter = (PersonCountAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			showAll = false;

			// Shows everything when nothing is selected, when both specific options are chosen, or
			// when any one category has every value chosen. For example, with all Gender values
			// picked, family filters are ignored as well.
			if (
					specificFilters.size() + sexFilters.size() + familyFilters.size()
							+ intimateFilters.size() + businessFilters.size() + miscFilters.size() == 0
							|| specificFilters.size() == 2
							|| sexFilters.size() == Gender.values().length
							|| familyFilters.size() == FamilyRelation.values().length
							|| intimateFilters.size() == IntimateRelation.values().length
							|| businessFilters.size() == BusinessRelation.values().length
							|| miscFilters.size() == MiscRelation.values().length
			) {
				showAll = true;
			}

			if (showAll) {
				adapter.clearFilters();
			} else {
				if (specificFilters.size() == 0) {
					adapter.setFilters(
							getSexFilters(),
							getFamilyFilters(),
							getIntimateFilters(),
							getBusinessFilters(),
							getMiscFilters()
					);
				} else {
					// The first specific entry, compared with 0, picks the mode, and the category
					// filters come along with it.
					adapter.setPositiveFilters(
							(int) (specificFilters.get(0)) == 0,
							getSexFilters(),
							getFamilyFilters(),
							getIntimateFilters(),
							getBusinessFilters(),
							getMiscFilters()
					);
				}
			}
			// The icon is tinted only while some filter narrows the list.
			tintFilterIcon(!showAll);
		}
	}

	/***
	 * Stores the given filters and applies them to the list
	 * @param specificFilters filters for selecting specifically selected persons
	 * @param sexFilters filters for selected sexes to include
	 * @param familyFilters filters for selected family relations to include
	 * @param intimateFilters filters for selected intimate relations to include
	 * @param businessFilters filters for selected work relations to include
	 * @param miscFilters filters for selected misc relations to include
	 */
	public void setFilters(ArrayList specificFilters, ArrayList sexFilters, ArrayList familyFilters,
						   ArrayList intimateFilters, ArrayList businessFilters, ArrayList miscFilters) {
		// Same rule as applyFilters, but evaluated on the incoming lists before they are copied
		// into the fields.
		showAll = false;
		if (
				specificFilters.size() + sexFilters.size() + familyFilters.size()
						+ intimateFilters.size() + businessFilters.size() + miscFilters.size() == 0
						|| specificFilters.size() == 2
						|| sexFilters.size() == Gender.values().length
						|| familyFilters.size() == FamilyRelation.values().length
						|| intimateFilters.size() == IntimateRelation.values().length
						|| businessFilters.size() == BusinessRelation.values().length
						|| miscFilters.size() == MiscRelation.values().length
		) {
			showAll = true;
		}
		// Copies are kept so later changes to the caller's lists do not alter the stored filters.
		this.specificFilters = new ArrayList<>(specificFilters);
		this.sexFilters = new ArrayList<>(sexFilters);
		this.familyFilters = new ArrayList<>(familyFilters);
		this.intimateFilters = new ArrayList<>(intimateFilters);
		this.businessFilters = new ArrayList<>(businessFilters);
		this.miscFilters = new ArrayList<>(miscFilters);

		if (showAll) {
			((PersonCountAdapter) recyclerView.getAdapter()).clearFilters();
		} else {
			// This reads the parameter, which has the same contents as the copy just stored.
			if (specificFilters.size() == 0) {
				((PersonCountAdapter) recyclerView.getAdapter()).setFilters(
						getSexFilters(),
						getFamilyFilters(),
						getIntimateFilters(),
						getBusinessFilters(),
						getMiscFilters()
				);
			} else {
				((PersonCountAdapter) recyclerView.getAdapter()).setPositiveFilters(
						(int) (specificFilters.get(0)) == 0,
						getSexFilters(),
						getFamilyFilters(),
						getIntimateFilters(),
						getBusinessFilters(),
						getMiscFilters()
				);
			}
		}

		tintFilterIcon(!showAll);
	}

	/**
	 * The dialog reports back through onSortTypeSelected, which both sorts and stores the choice
	 * as the default.
	 */
	public void showDefaultSortDialog() {
		new SortTypeDialog(sortType, this, sortSmart)
				.show(getChildFragmentManager(), "CONST_TAG_SURVEY_PERSON_DEFAULT_SORT_DIALOG");
	}

	/**
	 * Updates every person with a matching sort key; the new rank is only written when
	 * sendPersonValues runs, and the adapter is not refreshed here.
	 */
	public void updatePersonValue(int sortKey, int value) {
		for (int i = 0; i < persons.size(); i++) {

			if (((Person) persons.get(i)).getSortKey() == sortKey) {
				((Person) persons.get(i)).setRank(value);
			}
		}

	}

	/***
	 * Stores the {@link SortType} and sorts the list accordingly.
	 * @param t {@link SortType} current sort type
	 */
	public void setSortType(SortType t) {
		sortType = t;
		// Takes effect at once, because sortPersons reorders the list and pushes it to the
		// adapter.
		sortPersons();
	}

	@Override
	public void onSortTypeSelected(SortType sortType) {
		setSortType(sortType);
		SharedPreferences.Editor editor = prefs.edit();
		// Saved under the key read in onAttach, so the choice becomes the default for later
		// surveys.
		editor.putInt("CONST_ARG_PERSON_DEFAULT_SORT_CURRENT", sortType.getValue());
		editor.apply();
	}

	public void resetFilters() {
		// Passing false clears the text without triggering a submit; onQueryTextChange still fires
		// with the empty text.
		searchView.setQuery("", false);
		searchView.clearFocus();

		// clear all filter lists
		specificFilters = new ArrayList<>();
		sexFilters = new ArrayList<>();
		familyFilters = new ArrayList<>();
		intimateFilters = new ArrayList<>();
		businessFilters = new ArrayList<>();
		miscFilters = new ArrayList<>();

		((PersonCountAdapter) recyclerView.getAdapter()).clearFilters();
		tintFilterIcon(false);
	}

	public void showFinishLabel() {
		// Before onCreateView, nextButton is still null, so the request is remembered for later.
		if (nextButton != null) {
			nextButton.setText(getString(R.string.finish));
		} else {
			finishLabelPending = true;
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface SurveyPersonListener {
		/**
		 * Called after Next has started storing person values.
		 */
		void onFactorsRequested();
		void onPersonScaleChanged(int index, int rank);
	}
}
