/*
 * Provides eight ready-made Comparator constants for ordering EventItem lists. They sort by name
 * without regard to case, by timestamp, by usage count or by occasion count, each in both
 * ascending and descending order. The class is abstract and only holds these static fields. The
 * name comparators call toLowerCase on each name, so a null name throws NullPointerException.
 */
package app.event;

import java.util.Comparator;

public abstract class EventComparators {
    public static Comparator<EventItem> nameAscending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // Lower-casing makes "apple" sort before "Banana"; a plain compareTo would put
            // "Banana" first, because upper-case letters have lower code points.
            String eventName1 = first.getName().toLowerCase();
            String eventName2 = second.getName().toLowerCase();

            return eventName1.compareTo(eventName2);
        }
    };
    public static Comparator<EventItem> nameDescending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            String eventName1 = first.getName().toLowerCase();
            String eventName2 = second.getName().toLowerCase();
            // Swapping the operands reverses the ascending order.
            return eventName2.compareTo(eventName1);
        }
    };

    public static Comparator<EventItem> timestampDescending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // Explicit comparisons return exactly -1, 0 or 1, with no long subtraction to cast
            // down to int. With first 100 and second 200 this returns 1, so larger timestamps come
            // first.
            if (second.getTimestamp() > first.getTimestamp()) {
                return 1;
            }
            else if (second.getTimestamp() == first.getTimestamp()) {
                return 0;
            }
            else {
                return -1;
            }
        }
    };
    public static Comparator<EventItem> timestampAscending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // With first 200 and second 100 this returns 1, so smaller timestamps come first.
            if (first.getTimestamp() > second.getTimestamp()) {
                return 1;
            }
            else if (first.getTimestamp() == second.getTimestamp()) {
                return 0;
            }
            else {
                return -1;
            }
        }
    };
    public static Comparator<EventItem> usageCountDescending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // The larger usage count sorts first; equal counts compare as 0, so a stable sort
            // keeps their existing order.
            if(second.getUsageCount() > first.getUsageCount()){
                return 1;
            } else if (second.getUsageCount() == first.getUsageCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    public static Comparator<EventItem> usageCountAscending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // The smaller usage count sorts first.
            if(first.getUsageCount() > second.getUsageCount()){
                return 1;
            } else if (first.getUsageCount() == second.getUsageCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    public static Comparator<EventItem> occasionCountDescending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // The larger occasion count sorts first.
            if(second.getOccasionCount() > first.getOccasionCount()){
                return 1;
            } else if (second.getOccasionCount() == first.getOccasionCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    public static Comparator<EventItem> occasionCountAscending = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem first, EventItem second) {
            // The smaller occasion count sorts first.
            if(first.getOccasionCount() > second.getOccasionCount()){
                return 1;
            } else if (first.getOccasionCount() == second.getOccasionCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
}
