/*
 * Serializable holder for one affirmation row: its database id, text, sort position and whether it
 * belongs to the current selection. The fragments create it empty as a placeholder row, or fill it
 * from database results and flip the selected flag.
 */
package affirmation.ui;

import java.io.Serializable;

public class AffirmationItem implements Serializable {

    /**
     * Stays 0 unless setAffirmationId is called; the blank placeholder rows the fragments add keep
     * this 0 and an empty text.
     */
    private int affirmationId;

    private String text = "";

    private Integer sortOrder = 0;

    private boolean selected = false;

    public int getAffirmationId() {
        return affirmationId;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAffirmationId(int affirmationId) {
        this.affirmationId = affirmationId;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setText(String newText) {
        this.text = newText;
    }
}
