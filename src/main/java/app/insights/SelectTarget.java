/*
 * Names two selection targets, filter and comparison, each with an integer code that
 * getSelectionTarget returns.
 */
package app.insights;

public enum SelectTarget {
    FILTER(0), COMPARISON(1);
    private int selectionTarget;

    SelectTarget(int selectionTarget) {
        this.selectionTarget = selectionTarget;
    }

    public int getSelectionTarget() {
        return selectionTarget;
    }
}
