/*
 * Holds two lists so that both can be passed or returned together as one value.
 */
package app.event;

import java.util.List;

public class ListPair {
    private List first, second;

    public ListPair(List first, List second) {
        this.first = first;
        this.second = second;
    }

    public List getFirst() { return first; }
    public List getSecond() { return second; }
}
