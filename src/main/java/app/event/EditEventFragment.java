/*
 * Hosts a two-tab pager for editing one event: tab 0 edits name, color and icon, and tab 1 edits
 * the event's dated occasions. The arguments seed the fields, and onCreate parses the color hex
 * string into an int for the general tab. The OK button runs saveEvent, which checks the name from
 * tab 0 and then starts SaveEventTask. That task reads the occasion changes from tab 1 on the UI
 * thread, writes everything to the database in the background, and then reloads the settings event
 * list. The host activity must implement EditEventListener, and onResume also casts it to
 * SettingsAdditionalActivity.
 */
package app.event;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.MoodDatabaseHelper;

import com.google.android.material.tabs.TabLayout;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.settings.additional.EventSettingsFragment;

public class EditEventFragment extends Fragment {
	EditEventListener listener;
	private Button cancelButton;
	private Button okButton;
	private String label;
	private String icon;
	private int color;
	private int eventId;
	private ViewPager pager;
	private EventPagerAdapter pagerAdapter;
	/**
	 * The color is stored as its hex string and parsed only in onCreate, so it must be a form
	 * Color.parseColor accepts, such as "#1E88E5"; otherwise onCreate throws
	 * IllegalArgumentException.
	 */
	public static EditEventFragment newInstance (EventItem item) {
		EditEventFragment f = new EditEventFragment();
		Bundle args = new Bundle();
		args.putInt("id", item.getId());
		args.putString("label",item.getName());
		args.putString("color",item.getColor());
		args.putString("icon",item.getIcon());
		f.setArguments(args);
		return f;
	}


	public interface EditEventListener {

	}
	private boolean saveEvent() {
		// instantiateItem hands back the fragment the adapter already holds for position 0, or
		// creates it, so the name is read from the live tab.
		EditEventGeneralFragment ef = (EditEventGeneralFragment)pager.getAdapter().instantiateItem(pager,0);
		this.label = ef.getEventName();
		Context context = getActivity();
		// Only a zero-length name is refused here; a name of only spaces is not empty and passes
		// on.
		if (this.label.isEmpty()) {
			Toast.makeText(context, getString(R.string.enterEventNameFirst), Toast.LENGTH_LONG).show();
			return false;
		}
		// A name the database helper reports as taken for this id aborts the save, with a toast
		// that shows the entered label.
		if (new MoodDatabaseHelper(context).isEventLabelTaken(this.eventId,this.label,0)) {
			Toast.makeText(context, getString(R.string.nameEventTaken,this.label),Toast.LENGTH_LONG).show();
			return false;
		} else {
			String colorString = ef.getColorHex();
			String icon = ef.getIcon();
			// execute runs onPreExecute synchronously on the UI thread, so the occasion changes
			// are read from the pager before the back-stack pop that follows is carried out.
			new EditEventFragment.SaveEventTask(getContext(),this.eventId,label,colorString,icon).execute();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return false;
	}
	/**
	 * Writes in a fixed order: event fields first, then removal of the deleted times, then
	 * insertion of the added times.
	 */
	private class SaveEventTask extends AsyncTask<Void, Void, Void> {
		String label;
		String icon;
		String color;
		int eventId;
		Context context;
		/**
		 * Filled in onPreExecute from getChanges: first holds dates added since loading, second
		 * holds dates removed.
		 */
		ListPair changes;

		/**
		 * 
		 * @param context App context
		 * @param eventId Event ID
		 * @param label New label of the event
		 * @param color Hex-code of the event's color
		 * @param icon String-name of material-design-icon
		 */
		public SaveEventTask(Context context, int eventId, String label, String color, String icon) {
			super();
			this.eventId = eventId;
			this.context = context;
			this.label = label;
			this.color = color;
			this.icon = icon;
		}
		@Override
		protected Void doInBackground(Void... voids) {
			MoodDatabaseHelper db = new MoodDatabaseHelper(this.context);
			db.updateEvent(this.eventId,label,icon,color,0);
			// The removed dates are deleted before the added ones are inserted, so a date both
			// removed and re-added ends up present.
			db.deleteEventTimes(this.eventId,this.changes.getSecond(),0);
			db.insertEventTimes(this.eventId,this.changes.getFirst(),0);
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the child fragment is read before doInBackground starts;
			// pager is the enclosing fragment's field.
			EditEventOccasionsFragment of = (EditEventOccasionsFragment)pager.getAdapter().instantiateItem(pager,1);
			this.changes = of.getChanges();
		}
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The context must be a BaseActivity. If no fragment carries that tag, nothing is
			// refreshed.
			EventSettingsFragment settings = (EventSettingsFragment)((BaseActivity) context).getSupportFragmentManager().findFragmentByTag("TAG_SettingsEventFragment");
			if (settings != null) {
				settings.reloadEvents();
			}
			EditEventOccasionsFragment of = (EditEventOccasionsFragment)pager.getAdapter().instantiateItem(pager,1);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the fields keep their defaults: id 0, null label and icon, and color
		// 0.
		if (getArguments() != null) {
			this.eventId = getArguments().getInt("id");
			this.label = getArguments().getString("label");
			this.icon = getArguments().getString("icon");
			this.color = Color.parseColor(getArguments().getString("color"));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails fast with a message naming the context if the host does not implement the
			// interface.
			this.listener = (EditEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement EditEventListener");
		}
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_edit_event_nexus, container, false);
		this.cancelButton = view.findViewById(R.id.btn_event_edit_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only pops the back stack, so no edits from either tab are written.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		this.okButton = view.findViewById(R.id.btn_event_edit_ok);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEvent();
			}
		});
		this.pager = view.findViewById(R.id.vp_event_edit);
		// The child fragment manager makes the tabs belong to this fragment; saveEvent and
		// SaveEventTask fetch them through this adapter with instantiateItem.
		this.pagerAdapter = new EventPagerAdapter(getChildFragmentManager());
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setCurrentItem(0);
		TabLayout tabs = view.findViewById(R.id.tl_event_edit);
		tabs.setupWithViewPager(this.pager);
		return view;
	}
	private class EventPagerAdapter extends FragmentStatePagerAdapter {
		public EventPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return 2;
		}
		@Override
		public Fragment getItem(int i) {
			// getCount is 2, so only positions 0 and 1 are requested; the null at the end is never
			// returned in practice.
			switch (i) {
				case 0:
					return EditEventGeneralFragment.newInstance(eventId,label,color,icon);
				case 1:
					return EditEventOccasionsFragment.newInstance(eventId);
			}
			return null;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are indexed by tab position, so the array needs at least two entries.
			return getResources().getStringArray(R.array.page_titles_event_manipulation)[position];
		}

	}
	@Override
	public void onResume() {
		// The label from the arguments, not the edited name, goes into the edit_ format string.
		super.onResume();
		((SettingsAdditionalActivity)getActivity()).setActionBarTitle(String.format(getString(R.string.edit_),this.label));
	}
}
