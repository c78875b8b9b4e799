/*
 * Shows one row per occasion, each with a date button, a time button and a clear button, and
 * reports edits to a DateTimeEditListener without changing the occasions itself.
 * onCreateViewHolder loads the date and time patterns, the 24-hour preference and the theme text
 * colors into fields that every later bind uses, so it must run before bindDateTime. bindDateTime
 * has two modes. For associated occasions, date and time clicks only show a toast and clear asks
 * for confirmation. For all others, clicks open Material date and time pickers. The listener is
 * set aside on detach and restored on attach.
 */
package app.event;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeAdapter
        extends RecyclerView.Adapter {

    /**
     * Occasion objects read by position in bindDateTime. The constructor's list is used as is, so
     * caller and adapter share it until setItems swaps in a new list.
     */
    private List items;
    private final FragmentManager fragmentManager;
    /**
     * Scratch calendar in the default time zone. Each date or time click overwrites it just before
     * reading its fields.
     */
    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Taken from the shared preferences in onCreateViewHolder. It picks both the displayed time
     * pattern and the clock style of the time picker.
     */
    private boolean use24Hour;
    private DateTimeEditListener listener;
    /**
     * Holds the listener while the adapter is detached, so onAttachedToRecyclerView can put it
     * back.
     */
    private DateTimeEditListener detachedListener;
    /**
     * Set in onCreateViewHolder and onAttachedToRecyclerView and cleared on detach. Click handlers
     * read it when clicked, not when bound.
     */
    private Context context;
    private int textColorPrimary;
    private int textColorSecondary;
    /**
     * One instance serves the date and time buttons of every associated row, since its message
     * does not depend on the row.
     */
    private View.OnClickListener toastClickListener;

    public DateTimeAdapter(List list, DateTimeEditListener listener, FragmentManager fragmentManager) {
        items = list;
        calendar = Calendar.getInstance();
        this.listener = listener;
        this.fragmentManager = fragmentManager;

        // Initialize toast click listener, which is shown when the user tries to
        // change the date/time of an associated occasion.
        toastClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context,
                        context.getString(R.string.cannot_change_survey_associated_event),
                        Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rewires all three buttons on every call, because a recycled holder still carries the texts,
     * colors and listeners of its previous row. Each handler captures position at bind time and
     * reports that index.
     */
    public void bindDateTime(final DateTimeViewHolder viewHolder, final int position) {
        viewHolder.occasion = (Occasion) items.get(position);

        if (viewHolder.occasion.isAssociated()) {
            // The occasion is associated, so its date and time cannot be changed. To let
            // that be known, both buttons show a toast once a user clicks on them.
            viewHolder.dateButton.setText(dateFormat.format(((Occasion) items.get(position)).getDate()));
            viewHolder.timeButton.setText(timeFormat.format(((Occasion) items.get(position)).getDate()));
            // Each mode sets its own clear-button text, so a recycled row never keeps the other
            // mode's text.
            viewHolder.clearButton.setText(context.getString(R.string.ic_event_note));

            viewHolder.dateButton.setTextColor(textColorSecondary);
            viewHolder.timeButton.setTextColor(textColorSecondary);
            viewHolder.clearButton.setTextColor(textColorSecondary);

            viewHolder.dateButton.setOnClickListener(toastClickListener);
            viewHolder.timeButton.setOnClickListener(toastClickListener);
            viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the dialog's positive button calls onClearClicked. Cancel just closes
                    // the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.warning))
                            .setMessage(context.getString(R.string.ask_delete_associated_event_occasion))
                            .setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    listener.onClearClicked(position);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
                }
            });
        } else {
            // The occasion is not associated, so its date and time can still be
            // edited by the user.
            viewHolder.dateButton.setText(dateFormat.format(((Occasion) items.get(position)).getDate()));
            viewHolder.dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both formats share one pattern but differ in time zone. Formatting an
                    // instant in local time and parsing that text as UTC gives a UTC instant with
                    // the same wall-clock reading. For example, 01:30 local in a zone two hours
                    // ahead of UTC is 23:30 of the previous day in UTC. After the shift it reads
                    // 01:30 UTC of the same day, so the UTC-based picker highlights the local day.
                    final DateFormat utcFormat = new SimpleDateFormat(
                            "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat localFormat = new SimpleDateFormat(
                            "yyy/MM/dd HH:mm:ss", Locale.getDefault());

                    final Calendar pickedDate =
                            Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Stays the current instant if the shifted value below cannot be parsed.
                    long end = pickedDate.getTimeInMillis();
                    try {
                        // The range ends at the current local moment shifted into UTC, so months
                        // after the current one are not offered.
                        end = utcFormat.parse(localFormat.format(System.currentTimeMillis()))
                                .getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    CalendarConstraints.Builder constraints = new CalendarConstraints.Builder();
                    constraints.setEnd(end);
                    // Days after now are disabled, so only today and earlier can be picked.
                    constraints.setValidator(DateValidatorPointBackward.now());

                    try {
                        // Preselects the occasion's date with the same local-to-UTC shift. If
                        // parsing fails, calendar keeps whatever the previous click left in it.
                        calendar.setTime(utcFormat.parse(
                                localFormat.format(viewHolder.occasion.getDate())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
                    builder.setSelection(calendar.getTimeInMillis());
                    builder.setTitleText(R.string.select_date_event);
                    builder.setCalendarConstraints(constraints.build());

                    final MaterialDatePicker picker = builder.build();

                    MaterialPickerOnPositiveButtonClickListener pickerListener =
                            new MaterialPickerOnPositiveButtonClickListener() {
                        public void selectDate(Long selection) {
                            // The selection is UTC milliseconds of the picked day, so its fields
                            // are read from a UTC calendar. In a zone behind UTC, reading them
                            // locally would give the previous day. MONTH is zero-based and is
                            // passed on that way.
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
                    // No UTC shift here: calendar uses the default time zone, so hour and minute
                    // are the local wall-clock values of the stored date.
                    calendar.setTime(viewHolder.occasion.getDate());

                    MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
                    if (use24Hour) {
                        builder.setTimeFormat(TimeFormat.CLOCK_24H);
                    } else {
                        builder.setTimeFormat(TimeFormat.CLOCK_12H);
                    }
                    // HOUR_OF_DAY gives 0 to 23 whatever use24Hour is.
                    builder.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    builder.setMinute(calendar.get(Calendar.MINUTE));
                    builder.setTitleText(context.getString(R.string.select_time_event));

                    final MaterialTimePicker picker = builder.build();
                    picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int hour = picker.getHour();
                            int minute = picker.getMinute();

                            // Only hour and minute are reported. The adapter does not touch the
                            // occasion.
                            listener.onTimeSet(position, hour, minute);
                        }
                    });

                    picker.show(fragmentManager, picker.toString());

                }
            });

            // Editable occasions are cleared at once, without the confirmation used for associated
            // ones.
            viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { listener.onClearClicked(position); }
            });

            viewHolder.dateButton.setTextColor(textColorPrimary);
            viewHolder.timeButton.setTextColor(textColorPrimary);
            viewHolder.clearButton.setTextColor(
                    ContextCompat.getColor(context, R.color.colorD0_1100));
            viewHolder.clearButton.setText(context.getString(R.string.ic_clear));
        }
    }

    @Override
    public DateTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Runs before any bind of its holder, so the fields set here are ready for bindDateTime.
        // They are recomputed for each new holder, and the latest values apply to all rows.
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

        // Resolve the theme's primary and secondary text colors.
        TypedValue outValue = new TypedValue();
        // With resolveRefs true, the attribute resolves to a color resource id, which getColor
        // turns into a color int.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
        textColorPrimary = context.getColor(outValue.resourceId);
        TypedValue outValueSecondary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, outValueSecondary, true);
        textColorSecondary = context.getColor(outValueSecondary.resourceId);

        return new DateTimeViewHolder(dateTimeView);
    }

    /**
     * Caches the three buttons of a row so binding needs no further lookups.
     */
    public class DateTimeViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final Button dateButton;
        public final Button timeButton;
        public final Button_MaterialIcons clearButton;

        /**
         * Set on each bind. Click handlers read it at click time, so they see the occasion of the
         * row's latest bind.
         */
        public Occasion occasion;

        public DateTimeViewHolder(View view) {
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
     * Copies the given occasions into the adapter and redraws all rows. A null argument leaves the
     * adapter unchanged.
     */
    public void setItems (List list) {
        if (list == null) return;
        // A non-empty current list is replaced rather than cleared, so the list first passed to
        // the constructor is left as it was. An empty current list is kept and appended to.
        if (items != null && items.size() > 0) items = new ArrayList();

        if (list.size() != 0) {
            // Stores clones, so the adapter's occasions are separate objects from the given ones.
            for (Occasion o : (List<Occasion>) list) { items.add(o.clone()); }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDateTime((DateTimeViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // On first attach detachedListener is null and the constructor's listener stays.
        if (detachedListener != null) listener = detachedListener;
        context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the context and sets the listener aside once the adapter leaves its RecyclerView.
        detachedListener = listener;
        listener = null;
        context = null;
    }

    public interface DateTimeEditListener {
        void onDateSet(int index, int year, int month, int dayOfMonth);
        void onTimeSet(int index, int hour, int minute);
        void onClearClicked(int index);
    }

}
