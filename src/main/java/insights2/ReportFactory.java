package insights2;

import java.util.ArrayList;

import io.reactivex.rxjava3.functions.Function6;
import app.range.TimeRange;

/**
 * Builds an InsightsHistoryFragment.InsightsRequest from untyped arguments; wrong argument types
 * throw ClassCastException.
 */
public final class ReportFactory implements Function6 {
    @Override
    public final Object apply(final Object range, final Object events, final Object eventsOn, final Object sleepOn, final Object scales, final Object scalesOn) {
        return new InsightsHistoryFragment.InsightsRequest((TimeRange) range, (ArrayList) events, (Boolean) eventsOn, (Boolean) sleepOn, (ArrayList) scales, (Boolean) scalesOn);
    }
}
