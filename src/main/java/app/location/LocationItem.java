/*
 * Holds the data of one location plus the list states selected and enabled, read and changed
 * through plain getters and setters. The copy constructor duplicates an item field by field, so a
 * list can work on a copy without touching the original. The name is used by the name comparators
 * and the timestamp by the recency comparator.
 */
package app.location;

/**
 * One location: id, name and label, subtitle, color and icon, how often and when it was last used,
 * and the list states selected and enabled.
 */
public class LocationItem {
    private int id;
    private String name;
    private String label;
    private String subtitle;
    private String color;
    private String icon;
    private int usageCount;
    /**
     * BY_RECENT puts the larger value first, so a newer timestamp sorts earlier.
     */
    private long timestamp;
    /**
     * A new item starts unselected and enabled.
     */
    private boolean selected = false;
    private boolean enabled = true;

    /**
     * Leaves id, counts and timestamp at 0 and every string null; a null name makes the name
     * comparators throw.
     */
    public LocationItem() {
    }

    /**
     * Copies every field of the given item.
     */
    public LocationItem(LocationItem other) {
        // Strings are shared by reference, which changes nothing in practice because Java strings
        // are immutable.
        this.id = other.id;
        this.name = other.name;
        this.label = other.label;
        this.subtitle = other.subtitle;
        this.color = other.color;
        this.icon = other.icon;
        this.usageCount = other.usageCount;
        this.timestamp = other.timestamp;
        this.selected = other.selected;
        this.enabled = other.enabled;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getSubtitle() { return subtitle; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public String getIcon() { return icon; }

    public void setIcon(String icon) { this.icon = icon; }

    public int getUsageCount() { return usageCount; }

    public void setUsageCount(int usageCount) { this.usageCount = usageCount; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
