/*
 * Mutable holder for one item's score, total, limit and enabled flag, filled through setters. The
 * numeric fields are boxed Integers that stay null until they are set.
 */
package insights;

public class ItemStats {
    private Integer score;
    private Integer total;
    private boolean enabled;

    private Integer limit;

    public Integer getScore() {
        return score;
    }

    public Integer getTotal() {
        return total;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
