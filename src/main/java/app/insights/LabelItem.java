/*
 * Holds the three strings that one LabelAdapter row shows: label text, subtitle text, and a color
 * string that the adapter parses for the subtitle.
 */
package app.insights;

public class LabelItem {
    private String color;
    private String subtitle;
    private String label;

    public String getColor() {
        return color;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
