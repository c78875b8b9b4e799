/*
 * Shows one row per occasion with date, time and clear buttons, and forwards every edit to a
 * DateTimeListener without changing the occasions itself. Every row is editable whatever its
 * associated flag. The date button opens a Material date picker limited to past days, the time
 * button opens a Material time picker, and clear reports at once. onCreateViewHolder loads the
 * date and time patterns and the 24-hour preference into fields that bindDateTime uses, so it must
 * run before any bind.
 */
package app.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleDateTimeAdapter
        extends RecyclerView.Adapter {

    /**
     * Occasions read by position. The constructor's list is shared with the caller until setItems
     * replaces it.
     */
    private List items;
    /**
     * Scratch calendar in the default time zone, overwritten on each date or time click just
     * before its fields are read.
     */
    private Calendar calendar;
    private FragmentManager fragmentManager;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private boolean use24Hour;
    private DateTimeListener listener;
    /**
     * Keeps the listener while detached so onAttachedToRecyclerView can restore it.
     */
    private DateTimeListener detachedListener;
    /**
     * Set in onCreateViewHolder and on attach, cleared on detach. The time handler reads it at
     * click time.
     */
    private Context context;

    public SimpleDateTimeAdapter(List list, DateTimeListener listener, FragmentManager fragmentManager) {
        items = list;
        calendar = Calendar.getInstance();
        this.listener = listener;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rewires every button on each call, because recycled holders keep their old listeners.
     * Handlers capture position at bind time and report that index.
     */
    public void bindDateTime(final SimpleDateTimeViewHolder viewHolder, final int position) {
        // Same pattern, different time zones. Formatting in local time and parsing as UTC keeps
        // the wall-clock reading. For example, 01:30 local in a zone two hours ahead of UTC,
        // otherwise 23:30 of the previous day in UTC, becomes 01:30 UTC of the same day. The
        // UTC-based date picker then shows the local day.
        final SimpleDateFormat utcFormat = new SimpleDateFormat(
                "yyy/MM/dd HH:mm:ss", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat localFormat = new SimpleDateFormat(
                "yyy/MM/dd HH:mm:ss", Locale.getDefault());

        viewHolder.occasion = (Occasion) items.get(position);
        viewHolder.dateButton.setText(dateFormat.format(((Occasion) items.get(position)).getDate()));
        viewHolder.dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Calendar pickedDate =
                            Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Remains the current instant if the shifted value cannot be parsed.
                    long end = pickedDate.getTimeInMillis();
                    try {
                        // The calendar range ends at the current local moment shifted into UTC, so
                        // later months are not offered.
                        end = utcFormat.parse(localFormat.format(System.currentTimeMillis()))
                                .getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    CalendarConstraints.Builder constraints =
                            new CalendarConstraints.Builder();
                    constraints.setEnd(end);
                    // Days after now are disabled, so only today or earlier can be chosen.
                    constraints.setValidator(DateValidatorPointBackward.now());

                    try {
                        // Preselects the shifted occasion date. On a parse failure, calendar keeps
                        // the value of the previous click.
                        calendar.setTime(utcFormat.parse(
                                localFormat.format(viewHolder.occasion.getDate())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    MaterialDatePicker.Builder<Long> builder =
                            MaterialDatePicker.Builder.datePicker();
                    builder.setSelection(calendar.getTimeInMillis());
                    builder.setTitleText(R.string.select_date_event);
                    builder.setCalendarConstraints(constraints.build());

                    final MaterialDatePicker picker = builder.build();

                    MaterialPickerOnPositiveButtonClickListener pickerListener =
                            new MaterialPickerOnPositiveButtonClickListener() {
                        public void selectDate(Long selection) {
                            // The selection is UTC milliseconds of the picked day, so a UTC
                            // calendar reads it. Local reading could yield the previous day in
                            // zones behind UTC. MONTH stays zero-based.
                            pickedDate.setTimeInMillis(selection);
                            listener.onDateSet(position,
                                    pickedDate.get(Calendar.YEAR),
                                    pickedDate.get(Calendar.MONTH),
                                    pickedDate.get(Calendar.DAY_OF_MONTH));
                        }

                        @Override
                        public void onPositiveButtonClick(Object selection) {
                            selectDate((Long) selection);
                        }
                    };

                    picker.addOnPositiveButtonClickListener(pickerListener);
                    picker.show(fragmentManager, picker.toString());
                }
        });


        viewHolder.timeButton.setText(timeFormat.format(((Occasion) items.get(position)).getDate()));
        viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No UTC shift: the default-zone calendar yields the local hour and minute of
                    // the stored date.
                    calendar.setTime(viewHolder.occasion.getDate());

                    MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
                    if (use24Hour) {
                        builder.setTimeFormat(TimeFormat.CLOCK_24H);
                    } else {
                        builder.setTimeFormat(TimeFormat.CLOCK_12H);
                    }
                    builder.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    builder.setMinute(calendar.get(Calendar.MINUTE));
                    builder.setTitleText(context.getString(R.string.select_time_event));

                    final MaterialTimePicker picker = builder.build();
                    picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int hour = picker.getHour();
                            int minute = picker.getMinute();

                            listener.onTimeSet(position, hour, minute);
                        }
                    });

                    picker.show(fragmentManager, picker.toString());

                }
        });

        // Clear reports immediately, with no confirmation.
        viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { listener.onClearClicked(position); }
        });
    }

    @Override
    public SimpleDateTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Runs before binding, setting context, date pattern, 24-hour flag and time pattern for
        // all rows. The latest holder's values win.
        context = viewGroup.getContext();

        dateFormat = new SimpleDateFormat(
                context.getString(R.string.date));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        // A missing preference counts as 24-hour.
        use24Hour = sharedPref.getBoolean(context.getString(R.string.prefvalue_24h), true);

        if (use24Hour) {
            timeFormat = new SimpleDateFormat(
                    context.getString(R.string.time_24h));
        } else {
            timeFormat = new SimpleDateFormat(
                    context.getString(R.string.time_12h));
        }

        View dateTimeView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.listitem_occasion_date_time, viewGroup, false);
        return new SimpleDateTimeViewHolder(dateTimeView);

    }

    /**
     * Caches the row's three buttons so binding needs no lookups.
     */
    public class SimpleDateTimeViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final Button dateButton;
        public final Button timeButton;
        public final Button_MaterialIcons clearButton;

        /**
         * Set on each bind and read by handlers at click time.
         */
        public Occasion occasion;

        public SimpleDateTimeViewHolder(View view) {
            super(view);
            itemView = view;
            dateButton = view.findViewById(R.id.btn_event_date);
            timeButton = view.findViewById(R.id.btn_event_time);
            clearButton = view.findViewById(R.id.btn_event_clear);
        }

        @Override
        public String toString() {
            return dateButton.getText() + " " + timeButton.getText();
        }
    }

    /**
     * A null or empty argument returns at once, so an empty list never empties the adapter.
     */
    public void setItems (List list) {
        if (list == null || list.size() == 0) return ;
        // A non-empty current list is replaced, leaving the constructor's list unchanged. An empty
        // one is kept and appended to.
        if (items != null && items.size() > 0) items = new ArrayList();
        // Adds the given objects themselves, not copies.
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDateTime((SimpleDateTimeViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Restores the listener saved on the last detach. On first attach the constructor's
        // listener stays.
        if (detachedListener != null) listener = detachedListener;
        context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the context and sets the listener aside once the adapter leaves its
        // RecyclerView.
        detachedListener = listener;
        listener = null;
        context = null;
    }

    public interface DateTimeListener {
        void onDateSet(int index, int year, int month, int dayOfMonth);
        void onTimeSet(int index, int hour, int minute);
        void onClearClicked(int index);
    }
}
