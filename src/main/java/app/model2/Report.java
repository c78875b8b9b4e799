/*
 * Immutable report value built with an AutoValue builder; every property is required, including
 * the primitive start and end times, so build() throws if any of them was not set.
 */
package app.model2;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class Report {

    public static ReportBuilder newBuilder() {
        return new AutoValue_Report.Builder();
    }

    public abstract Provider getProvider();

    public abstract List getItems();

    public abstract Integer getRank();

    public abstract String getTitle();

    public abstract Window getWindow();

    public abstract long getStart();

    public abstract long getEnd();

    @AutoValue.Builder
    public static abstract class ReportBuilder {

        @SuppressWarnings("UnusedReturnValue")
        public ReportBuilder setRankValue(int rank) {
            return setRank(rank);
        }

        @SuppressWarnings("UnusedReturnValue")

        public ReportBuilder setTitleValue(String title) {
            // This public method is the way to set the title from outside the package, since the
            // generated setter is package-private.
            return setTitle(title);
        }

        public abstract Report build();

        public abstract ReportBuilder setProvider(Provider value);

        public abstract ReportBuilder setItems(List value);

        abstract ReportBuilder setRank(Integer value);

        abstract ReportBuilder setTitle(String value);

        public abstract ReportBuilder setWindow(Window value);

        public abstract ReportBuilder setStart(long value);

        public abstract ReportBuilder setEnd(long value);
    }

}
