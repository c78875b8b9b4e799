/*
 * Lists and edits the dated occasions of one event. onCreate starts a background load of the
 * event's alarms into occasions and keeps clones in originalOccasions as the baseline.
 * refreshAdapter then hands the list to the RecyclerView, retrying every 500 ms until the view
 * exists. Adapter callbacks and the add button change occasions in place and resubmit it.
 * getChanges compares the current list with the baseline by date, which the parent's save task
 * reads.
 */
package app.event;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.MoodDatabaseHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EditEventOccasionsFragment extends Fragment implements DateTimeAdapter.DateTimeEditListener {
	private final String tag = "EditEventOccasions";
	private RecyclerView occasionsList;
	/**
	 * A span count of 1 or less gives a single-column list, and a larger count gives a grid with
	 * that many columns.
	 */
	private int spanCount = 1;
	private int eventId;
	private ArrayList occasions;
	private ArrayList originalOccasions;
	private Handler handler;
	private CircularProgressIndicator progressIndicator;
	/**
	 * progressIndicator is set in onCreateView just after occasionsList, so it is not null once
	 * the list is. The delayed retries are cancelled in onStop.
	 */
	private void refreshAdapter() {
		if (this.occasionsList != null) {
			((DateTimeAdapter)this.occasionsList.getAdapter()).setItems(this.occasions);
			this.progressIndicator.setVisibility(View.GONE);
		}
		else {
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshAdapter();
				}
			},500);
		}
	}
	/**
	 * Skips associated occasions and copies each remaining date through a Calendar. The
	 * LinkedHashSet drops dates with equal milliseconds and keeps first-seen order; for example,
	 * [9:00, 9:00, 10:00] becomes [9:00, 10:00].
	 */
	private List dateOnly (ArrayList list) {
		List returnList = new ArrayList();
		for (Object i : list) {
			Occasion o = (Occasion)i;
			if (o.isAssociated()) {
				continue;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(o.getDate());
			returnList.add(cal.getTime());
		}
		Set set = new LinkedHashSet();
	    set.addAll(returnList);
	    returnList.clear();
	    returnList.addAll(set);
		return returnList;
	}

	public static EditEventOccasionsFragment newInstance(int eventId) {
		EditEventOccasionsFragment f = new EditEventOccasionsFragment();
		Bundle args = new Bundle();
		args.putInt("id", eventId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns added dates first and removed dates second. For example, original {Mon 9:00, Tue
	 * 9:00} and current {Tue 9:00, Wed 8:00} give added [Wed 8:00] and removed [Mon 9:00].
	 */
	public ListPair getChanges() {
		List originalList = dateOnly(this.originalOccasions);
		List currentList = dateOnly(this.occasions);
		// The copies are taken before either removeAll, so the second removal compares against the
		// current list as it was, not after its shared dates were removed.
		List originalListClone = new ArrayList();
		List currentListClone = new ArrayList();
		for (Object o : originalList) {
			originalListClone.add(new Date(((Date)o).getTime()));
		}
		for (Object o : currentList) {
			currentListClone.add(new Date(((Date)o).getTime()));
		}
		currentList.removeAll(originalListClone);
		originalList.removeAll(currentListClone);
		return new ListPair(currentList,originalList);
	}

	public void loadOccasions(Context context) {
	    // Called from onCreate before the view exists, when the indicator is still null.
	    if (this.progressIndicator != null) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }
		new EditEventOccasionsFragment.LoadOccasionsTask(context).execute();
	}

	private class LoadOccasionsTask extends AsyncTask<Void, Void, Void> {

		private Context context;

		public LoadOccasionsTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			MoodDatabaseHelper db = new MoodDatabaseHelper(this.context);
			// Replaces the occasions list on a background thread; refreshAdapter then hands the
			// new list to the adapter.
			EditEventOccasionsFragment.this.occasions = db.getEventAlarms(EditEventOccasionsFragment.this.eventId,0);
			for (Object i : EditEventOccasionsFragment.this.occasions) {
				// The baseline holds clones, so edits made to the shown occasions leave it
				// unchanged for getChanges.
				EditEventOccasionsFragment.this.originalOccasions.add(((Occasion)i).clone());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			EditEventOccasionsFragment.this.refreshAdapter();
			// The context is cleared once loading ends, so the finished task no longer refers to
			// it.
			this.context = null;
		}
	}

	@Override
	public void onTimeSet(int position, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Only the hour and minute change; the date, seconds and milliseconds come from the
		// existing value.
		Date currentDate = ((Occasion)this.occasions.get(position)).getDate();
		cal.setTime(currentDate);
		cal.set(Calendar.HOUR_OF_DAY,hour);
		cal.set(Calendar.MINUTE,minute);
		((Occasion)this.occasions.get(position)).setDate(cal.getTime());
		// Sorting can move the edited entry, so the whole list is resubmitted rather than one
		// position.
		Collections.sort(this.occasions);
		((DateTimeAdapter)this.occasionsList.getAdapter()).setItems(this.occasions);
	}

	@Override
	public void onClearClicked(int position) {
		// Removal is not recorded separately; getChanges finds the removed date because it is
		// missing from the current list.
		this.occasions.remove(position);
		((DateTimeAdapter)this.occasionsList.getAdapter()).setItems(this.occasions);
	}

	@Override
	public void onDateSet(int position, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		Date currentDate = ((Occasion)this.occasions.get(position)).getDate();
		cal.setTime(currentDate);
		// Calendar months start at 0 here, and the time of day is kept from the existing date.
		cal.set(year,month,day);
		((Occasion)this.occasions.get(position)).setDate(cal.getTime());
		Collections.sort(this.occasions);
		((DateTimeAdapter)this.occasionsList.getAdapter()).setItems(this.occasions);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if (args != null) {
			eventId = args.getInt("id");
		}
		this.occasions = new ArrayList();
		this.originalOccasions = new ArrayList();
		// The Handler is created on the thread running onCreate and posts the refresh retries back
		// to it.
		this.handler = new Handler();
		// Loading starts once the id is read and the lists exist, before onCreateView; this is
		// why refreshAdapter checks for a null view.
		this.loadOccasions(getContext());
	}


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_event_occasions, container, false);
		this.occasionsList = view.findViewById(R.id.rv_occasions);
		if (this.spanCount <= 1) {
			this.occasionsList.setLayoutManager(new LinearLayoutManager(getContext()));
		}
		else {
			this.occasionsList.setLayoutManager(new GridLayoutManager(getContext(), this.spanCount));
		}
		this.progressIndicator = view.findViewById(R.id.pi_occasions);
		this.occasionsList.setAdapter(new DateTimeAdapter(this.occasions,this,getChildFragmentManager()));
		FloatingActionButton addButton = view.findViewById(R.id.fab_edit_event_occasions);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Occasion o = new Occasion();
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// The new occasion's time is the current time cut to the whole minute, and it is
				// appended unsorted at the end.
				cal.set(Calendar.MILLISECOND,0);
				cal.set(Calendar.SECOND,0);
				o.setDate(cal.getTime());
				EditEventOccasionsFragment.this.occasions.add(o);
				((DateTimeAdapter)EditEventOccasionsFragment.this.occasionsList.getAdapter()).setItems(EditEventOccasionsFragment.this.occasions);
			}
		});

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.handler != null) {
			// Cancels pending refresh retries so they do not keep running after the fragment
			// stops.
			this.handler.removeCallbacksAndMessages(null);
		}
	}
}
