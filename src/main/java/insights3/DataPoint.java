/*
 * Mutable bean for one charted value. order and count are boxed and stay null until set, while
 * selected starts false; DataPointComparators unboxes order, so set it before sorting.
 */
package insights3;

public class DataPoint {
    private Integer order, count;

    private boolean selected;

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
