/*
 * Offers one shared comparator that orders UsageRecord objects by percent value, largest first,
 * for list sorts.
 */
package app.insights.model;

import java.util.Comparator;

public abstract class UsageComparators
{
    public static Comparator descendingByPercent = new Comparator()
    {
        public int compareByPercent(UsageRecord a, UsageRecord b)
        {
            // E.g. a at 0.2 and b at 0.5 gives 0.3, so the result 1 puts a after b; a null percent
            // throws NullPointerException on unboxing.
            double comp = b.getPercentValue() - a.getPercentValue();
            //b - a : highest percentage first
            return comp > 0 ? 1 : comp == 0 ? 0 : -1;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareByPercent ((UsageRecord) o1, (UsageRecord) o2);
        }
    };
}
