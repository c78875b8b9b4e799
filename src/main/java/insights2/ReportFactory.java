/*
 * Packs six combined stream values into an InsightsHistoryFragment.InsightsRequest, casting them
 * in argument order; a value of the wrong type throws ClassCastException.
 */
package insights2;

import java.util.ArrayList;

import io.reactivex.rxjava3.functions.Function6;
import app.range.TimeRange;

public final class ReportFactory implements Function6 {
    @Override
    public final Object apply(final Object range, final Object scales, final Object scalesOn, final Object sleepOn, final Object events, final Object eventsOn) {
        return new InsightsHistoryFragment.InsightsRequest((TimeRange) range, (ArrayList) scales, (Boolean) scalesOn, (Boolean) sleepOn, (ArrayList) events, (Boolean) eventsOn);
    }
}
