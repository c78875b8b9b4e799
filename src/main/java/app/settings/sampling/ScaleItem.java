/*
 * Holds one selectable scale row: a key, display texts, a checked flag, a color string and a
 * custom flag, read and written through plain accessors. Summary has no getter and, like custom,
 * is read only by toString, which uses them to pick the row label.
 */
package app.settings.sampling;

public class ScaleItem {
    private String key;
    private String title;
    private String subtitle;
    private String summary;
    private Boolean checked;
    private String color;
    private Boolean custom;

    public ScaleItem() {
        // Both flags start false, so toString's !custom test and callers unboxing getChecked() get
        // a value on a fresh item.
        this.checked = this.custom = false;
    }

    public Boolean getChecked() {
        return checked;
    }

    public String getColor() {
        return color;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }


    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("");
        // Non-custom items read "title – subtitle" with an en dash, e.g. "Mood" and "daily" give
        // "Mood – daily"; custom items show only the summary.
        if (!custom) {
            sb.append(this.title);
            sb.append(" \u2013 ");
            sb.append(this.subtitle);
        } else {
            sb.append(this.summary);
        }
        return sb.toString();
    }
}
