/*
 * Pairs a label and a color string with an integer index. There are no setters, but the fields are
 * package-private, so code in app.range can still change them.
 */
package app.range;

public class ColoredLabel {
    int index;
    String label;
    String color;

    public ColoredLabel(int index, String label, String color) {
        this.index = index;
        this.label = label;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }
}
