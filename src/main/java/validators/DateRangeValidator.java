/*
 * Limits a Material date picker to an inclusive millisecond range and writes it to and reads it
 * from a Parcel, so the constraint survives the picker being recreated.
 */
package validators;

import android.os.Parcel;

import com.google.android.material.datepicker.CalendarConstraints;

/**
 * Lets a date picker choose only days from start to end (milliseconds, both included).
 */
public class DateRangeValidator implements CalendarConstraints.DateValidator {
    private final long start;
    private final long end;

    public DateRangeValidator(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean isValid(long date) {
        // Both ends are inclusive, so with start equal to end exactly that one instant passes.
        return date >= start && date <= end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start);
        dest.writeLong(end);
    }

    public static final Creator<DateRangeValidator> CREATOR = new Creator<DateRangeValidator>() {
        @Override
        public DateRangeValidator createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so start and end are read back in the order
            // writeToParcel wrote them.
            return new DateRangeValidator(source.readLong(), source.readLong());
        }

        @Override
        public DateRangeValidator[] newArray(int size) {
            return new DateRangeValidator[size];
        }
    };
}
