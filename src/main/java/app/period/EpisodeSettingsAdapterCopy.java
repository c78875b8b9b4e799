/*
 * Lists the PeriodEpisode entries of a list it shares with its caller, one row each with start,
 * end and clear buttons, and rewrites that list directly from Material date and time pickers, an
 * ended-or-ongoing dialog and the clear button. Stored times are in seconds, while date pickers
 * receive milliseconds shifted so their UTC fields show the local wall-clock time, and chosen days
 * are read back in UTC. Binding depends on onCreateViewHolder having set the context, 24-hour flag
 * and display format first. After an edit every row is rebound, and setting an end time first
 * resorts the list with EpisodeComparators.descendingComparator.
 */
package app.period;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import validators.DateRangeValidator;

public class EpisodeSettingsAdapterCopy extends RecyclerView.Adapter {

	/**
	 * Holds each chosen date in UTC so its year, month and day are the picker's day; shared across
	 * rows.
	 */
	private final Calendar utcCalendar;
	/**
	 * Shared with the caller; edits, removals and sorting all change it in place.
	 */
	private List episodes;
	/**
	 * Default-zone calendar shared by all rows, set by each dialog before a time picker reads it.
	 */
	private Calendar calendar;
	private FragmentManager fragmentManager;
	private boolean is24Hour;
	/**
	 * Assigned in onCreateViewHolder and nulled on detach; rows and dialogs read it while the
	 * adapter is attached.
	 */
	private Context context;
	private SimpleDateFormat dateFormat;

	public EpisodeSettingsAdapterCopy(List list, FragmentManager fm) {
		episodes = list;
		calendar = Calendar.getInstance();
		fragmentManager = fm;
		utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public int getItemCount() {
		return episodes.size();
	}

	public void bindEpisode(EpisodeViewHolderCopy holder, final int position) {
		// This UTC parser is paired with the default-zone formatter two lines down, so formatting
		// then parsing shifts an instant by the local offset: at UTC-5, an instant of 15:00 UTC
		// becomes 10:00 UTC.
		DateFormat df = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Shadows the display-format field, which is why the button text uses this.dateFormat.
		DateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
		holder.episode = ((PeriodEpisode) episodes.get(position));
		// Local wall-clock times are reinterpreted as UTC for the date picker
		long utcNow = System.currentTimeMillis();
		try {
			utcNow = df.parse(dateFormat.format(new Date(utcNow))).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Wrapped in arrays so the anonymous listeners can read them; latestStart is the upper
		// bound for start dates.
		final Long[] latestStart = new Long[1];
		final Long endTime = holder.episode.getEndTime();
		//No end time set for episode
		if (endTime == null || endTime == 0) {
			latestStart[0] = utcNow;
		} else {
			latestStart[0] = endTime * 1000L;
			try {
				latestStart[0] = df.parse(dateFormat.format(new Date(latestStart[0]))).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		final Long[] startMillis = new Long[1];
		final Long startTime = holder.episode.getStartTime();
		try {
			// Unboxing getStartTime here needs a non-null start; the shifted result preselects the
			// start picker and bounds the end dates from below.
			startMillis[0] = df.parse(dateFormat.format(new Date(startTime * 1000L))).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		holder.startButton.setText(this.dateFormat.format(new Date(((PeriodEpisode) episodes.get(position))
				.getStartTime() * 1000L)));


		holder.startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CalendarConstraints.Builder constraints = new CalendarConstraints.Builder();
				// Start days can go no later than latestStart.
				constraints.setEnd(latestStart[0]);
				constraints.setValidator(DateValidatorPointBackward.before(latestStart[0]));
				// Sets the current start in the default zone, whose hour and minute seed the time
				// picker.
				calendar.setTime(new Date(holder.episode.getStartTime() * 1000L));
				final MaterialDatePicker.Builder<Long> dateBuilder = MaterialDatePicker.Builder.datePicker();
				dateBuilder.setSelection(startMillis[0]);
				dateBuilder.setTitleText(R.string.select_episode_start_date);

				dateBuilder.setCalendarConstraints(constraints.build());

				final MaterialDatePicker<Long> startPicker = dateBuilder.build();
				startPicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
					@Override
					public void onPositiveButtonClick(Object selectedObj) {
						onDateSelected((Long) selectedObj);
					}

					public void onDateSelected(Long selection) {
						// Picked values are UTC-midnight milliseconds, so the UTC fields give the
						// chosen day.
						utcCalendar.setTimeInMillis(selection);

						final MaterialTimePicker.Builder timeBuilder = new MaterialTimePicker.Builder();
						if (is24Hour) {
							timeBuilder.setTimeFormat(TimeFormat.CLOCK_24H);
						} else {
							timeBuilder.setTimeFormat(TimeFormat.CLOCK_12H);
						}
						timeBuilder.setHour(calendar.get(Calendar.HOUR_OF_DAY));
						timeBuilder.setMinute(calendar.get(Calendar.MINUTE));
						timeBuilder.setTitleText(context.getString(R.string.select_episode_start_time));
						final MaterialTimePicker startTimePicker = timeBuilder.build();
						startTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int hour = startTimePicker.getHour();
								int minute = startTimePicker.getMinute();
								Calendar selectedCalendar = Calendar.getInstance();
								// Rebuilds a real instant from the picked day and the picked hour
								// and minute in the default zone; the seconds stay at the current
								// clock's value.
								selectedCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH),
										utcCalendar
												.get(Calendar.DATE), hour, minute);
								Long newStart;
								// If the episode has ended, the start may be no later than 60
								// seconds before the end: an end of 5,000 s and a pick of 5,200 s
								// give a start of 4,940 s.
								if (holder.episode.getEndTime() == null || holder.episode.getEndTime() == 0) {
									newStart = selectedCalendar.getTimeInMillis() / 1000L;
								} else {
									newStart = Math.min(selectedCalendar.getTimeInMillis() / 1000L, holder.episode
											.getEndTime() - 60L);
								}
								((PeriodEpisode) episodes.get(position)).setStartTime(newStart);
								// Rebinds all rows so the text and captured bounds reflect the new
								// start.
								notifyDataSetChanged();
							}
						});
						startTimePicker.show(fragmentManager, startTimePicker.toString());
					}

				});
				startPicker.show(fragmentManager, startPicker.toString());
			}
		});

		if (endTime == null || endTime == 0) {
			holder.endButton.setText(context.getString(R.string.ongoing));
		} else {
			holder.endButton.setText(this.dateFormat.format(new Date(((PeriodEpisode) episodes.get(position))
					.getEndTime() * 1000L)));
		}

		final long utcNowFin = utcNow;
		holder.endButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder endedPopup = new AlertDialog.Builder(context);
				endedPopup.setMessage(R.string.episode_ended_summary).setTitle(R.string.episode_ended_title);
				endedPopup.setPositiveButton(R.string.set_end_date, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						calendar.setTime(new Date(startMillis[0]));
						CalendarConstraints.Builder constraints = new CalendarConstraints.Builder();
						// End days span the shifted start to the shifted now, and the same bounds
						// are handed to DateRangeValidator.
						constraints.setEnd(utcNowFin);
						constraints.setStart(startMillis[0]);
						constraints.setValidator(new DateRangeValidator(startMillis[0], utcNowFin));
						// Leaves calendar at hour 12 on the day from startMillis when the episode
						// is ongoing, otherwise at the end time; the end time picker reads its
						// hour and minute.
						if (holder.episode.getEndTime() == null || holder.episode.getEndTime() == 0) {
							calendar.set(Calendar.HOUR_OF_DAY, 12);
						} else {
							calendar.setTime(new Date(holder.episode.getEndTime() * 1000L));
						}
						// The date picker always opens at latestStart.
						final MaterialDatePicker.Builder<Long> dateBuilder = MaterialDatePicker.Builder.datePicker();
						dateBuilder.setSelection(latestStart[0]);
						dateBuilder.setTitleText(R.string.select_episode_end_date);

						dateBuilder.setCalendarConstraints(constraints.build());

						final MaterialDatePicker<Long> endPicker = dateBuilder.build();
						endPicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
							@Override
							public void onPositiveButtonClick(Object selectedObj) {
								onDateSelected((Long) selectedObj);
							}

							public void onDateSelected(Long selection) {
								utcCalendar.setTimeInMillis(selection);
								final MaterialTimePicker.Builder timeBuilder = new MaterialTimePicker.Builder();
								if (is24Hour) {
									timeBuilder.setTimeFormat(TimeFormat.CLOCK_24H);
								} else {
									timeBuilder.setTimeFormat(TimeFormat.CLOCK_12H);
								}
								// Uses the hour and minute prepared in calendar above.
								timeBuilder.setHour(calendar.get(Calendar.HOUR_OF_DAY));
								timeBuilder.setMinute(calendar.get(Calendar.MINUTE));
								timeBuilder.setTitleText(context.getString(R.string.select_episode_end_time));
								final MaterialTimePicker endTimePicker = timeBuilder.build();
								endTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										int hour = endTimePicker.getHour();
										int minute = endTimePicker.getMinute();
										Calendar selectedCalendar = Calendar.getInstance();
										selectedCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar
														.MONTH),
												utcCalendar.get(Calendar.DATE), hour, minute);
										// The end stays at least a minute past the start: a start
										// of 5,000 s and a pick of 4,900 s give an end of 5,060 s.
										Long newEnd = Math.max(selectedCalendar.getTimeInMillis() / 1000L, holder
												.episode.getStartTime() + 60L);
										((PeriodEpisode) episodes.get(position)).setEndTime(newEnd);
										// The changed end can move the row, so the list is sorted
										// with ongoing episodes first, then latest ends first.
										Collections.sort(episodes, EpisodeComparators.descendingComparator);
										notifyDataSetChanged();
									}
								});
								endTimePicker.show(fragmentManager, endTimePicker.toString());
							}
						});
						endPicker.show(fragmentManager, endPicker.toString());
					}
				});
				endedPopup.setNegativeButton(R.string.ongoing, new DialogInterface.OnClickListener() {
					// Clearing the end marks the episode ongoing, without resorting.
					public void onClick(DialogInterface dialog, int id) {
						((PeriodEpisode) episodes.get(position)).setEndTime(null);
						notifyDataSetChanged();
					}
				});
				endedPopup.create().show();
			}
		});

		holder.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the position from bind time; the refresh gives later rows their new
				// positions.
				episodes.remove(position);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public EpisodeViewHolderCopy onCreateViewHolder(ViewGroup parent, int viewType) {
		context = parent.getContext();
		Context appContext = context.getApplicationContext();
		// Without a stored preference the display is 24-hour.
		is24Hour = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(context.getString(R.string
				.prefvalue_24h), true);
		if (is24Hour) {
			dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
		} else {
			dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_12h));
		}
		View episodeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_episode_settings,
				parent, false);
		return new EpisodeViewHolderCopy(episodeView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// onCreateViewHolder returns only EpisodeViewHolderCopy, so the cast holds.
		bindEpisode((EpisodeViewHolderCopy) holder, position);
	}

	@Override
	public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Releases the Context reference once the adapter is detached.
		context = null;
	}

	public class EpisodeViewHolderCopy extends RecyclerView.ViewHolder {

		public final View rootView;
		public final Button startButton;
		public final Button endButton;
		public final Button_MaterialIcons clearButton;
		public PeriodEpisode episode;

		public EpisodeViewHolderCopy(View view) {
			super(view);
			rootView = view;
			startButton = (Button) view.findViewById(R.id.btn_episode_start);
			endButton = (Button) view.findViewById(R.id.btn_episode_end);
			clearButton = (Button_MaterialIcons) view.findViewById(R.id.btn_episode_clear);
		}

		@Override
		public String toString() {
			// Describes the row by its two button texts.
			return startButton.getText() + " - " + endButton.getText();
		}
	}
}
