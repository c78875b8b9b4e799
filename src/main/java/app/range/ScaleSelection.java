/*
 * A scale picked for a chart or an alert: its key (the scale id), its label and its color string.
 * Callers name the same fields in several ways: id, scale id and key are the key; name, scale name
 * and subtitle are the label.
 */
package app.range;

public class ScaleSelection {
    private final String key;
    private final String label;
    private final String color;

    public ScaleSelection(String key, String label, String color) {
        this.key = key;
        this.label = label;
        this.color = color;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    public String getScaleId() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return label;
    }

    public String getScaleName() {
        return label;
    }

    public String getSubtitle() {
        return label;
    }

    public String getColor() {
        return color;
    }
}
