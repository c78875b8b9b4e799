/*
 * Holds one scale's data, used by the sort dialog and the slider screens. Several accessors are
 * aliases over the same fields, so writing through one name changes what another returns. For
 * example, setValue changes getSortOrder and getScore, and setChecked changes isSelected. The
 * position chosen in the sort dialog is stored in count, not in sortOrder.
 */
package app.sorting;

public class Scale {
    private int scaleId;
    private int sortOrder;
    /**
     * Position in the custom order; the sort dialog sets it and ScaleComparators.byCount compares
     * it.
     */
    private int count;
    private String iconName;
    private String title;
    private String subtitle;
    private String color;
    /**
     * Stays false until setSelected or setChecked sets it.
     */
    private boolean selected = false;

    public Scale() {

    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getCount() {
        return count;
    }

    public int getScaleId() {
        return scaleId;
    }

    public String getColor() {
        return color;
    }

    public String getTitle() { return title; }

    public String getIconName() { return iconName; }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * For example, title "Calm" and subtitle "Tense" give "Calm – Tense" with an en dash; a null
     * part appears as the text "null".
     */
    public String getLabel() {
        return title + " \u2013 " + subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setScaleId(int scaleId) {
        this.scaleId = scaleId;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The scale id, the key its value is stored under (same as getIconName).
     */
    public String getName() { return iconName; }

    /**
     * The answered value; it is held in sortOrder, as the sliders store it.
     */
    public int getValue() { return sortOrder; }

    public int getScore() { return sortOrder; }

    /**
     * Unboxes the Integer, so a null argument throws NullPointerException.
     */
    public void setValue(Integer value) { this.sortOrder = value; }

    /**
     * The start label is the subtitle and the end label the title, as the sliders show them.
     */
    public String getStartLabel() { return subtitle; }

    public String getEndLabel() { return title; }

    public String getDescription() { return subtitle; }

    public void setChecked(boolean checked) { this.selected = checked; }

    /**
     * Leaves scaleId, sortOrder and count at 0 and selected false.
     */
    public Scale(String iconName, String title, String subtitle, String color) {
        this.iconName = iconName;
        this.title = title;
        this.subtitle = subtitle;
        this.color = color;
    }


}
