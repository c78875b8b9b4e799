/*
 * Pairs a count with a list of items. count is stored as passed, not derived from items.size(), so
 * the two can differ.
 */
package app.range;

import java.util.ArrayList;

public class CountedItems {
    private int count;

    private ArrayList items;

    public CountedItems(int count, ArrayList items) {
        this.count = count;
        this.items = items;
    }

    public int getCount() {
        return count;
    }

    public ArrayList getItems() {
        return items;
    }
}
