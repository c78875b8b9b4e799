/*
 * Models one user action as a mutable bean. Its identity is name, label, category, position and
 * type: equals and hashCode read only those five. Score, timestamp, enabled and the display fields
 * can change without affecting equality or hash-based lookups. ActionComparator sorts lists of
 * these objects by name, timestamp or score.
 */
package app.actions;

public class Action {

    /**
     * Ranking value read by ActionComparator.SCORE_ORDER; it starts at 0.0 and changes only
     * through setScore.
     */
    private double score;
    /**
     * Ordering key for ActionComparator.TIMESTAMP_ORDER, which places larger values first.
     */
    private long timestamp;
    private boolean enabled = false;
    private String name;
    private String label;
    private String category;
    private int position;
    private ActionType activityType;

    /**
     * Copies only the five identity fields. The copy therefore equals the source, while score,
     * timestamp, enabled and the display fields start at their defaults.
     */
    public Action(Action action) {
        this.name = action.getName();
        this.label = action.getLabel();
        this.category = action.getCategory();
        this.position = action.getPosition();
        this.activityType = action.getActivityType();
    }

    public ActionType getActivityType() {
        return activityType;
    }

    public String getLabel() {
        return label;
    }

    public double getScore() {
        return score;
    }

    public String getCategory() {
        return category;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Precondition: name, label and category must be non-null on this object, because they are
     * dereferenced directly. activityType is compared by reference, which is exact for enum
     * constants.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Action other = (Action) obj;

        if (!this.name.equals(other.name))
            return false;

        if (!this.label.equals(other.label))
            return false;

        if (!this.category.equals(other.category))
            return false;

        if (this.activityType != other.activityType)
            return false;

        return this.position == other.position;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sums the identity fields' hashes with the type's integer code, so actions that are equal
     * hash alike. For example, NOTSELECTED adds -1 and OTHER adds 9. A large sum wraps around
     * under int arithmetic.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode() + 1 + this.label.hashCode() + this.category.hashCode()
                + this.activityType.getActivityType() + this.position;
    }

    public void setActivityType(ActionType activityType) {
        this.activityType = activityType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves every field at its default, so name, label, category and type must be set before
     * equals or hashCode is called.
     */
    public Action() {
    }

    // Display and list state; not part of equals or hashCode.
    private int id;
    private String icon;
    private String color;
    private String subtitle;
    private int usageCount;
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Same as getActivityType.
     */
    public ActionType getType() {
        return activityType;
    }
}
