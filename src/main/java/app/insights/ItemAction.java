/*
 * Lists use, don't-use and edit choices, each tagged with an integer code from 0 to 2.
 */
package app.insights;

public enum ItemAction {
    USE(0),
    DONTUSE(1),
    EDIT(2);
    private int decision;

    ItemAction(int decision) {
        this.decision = decision;
    }
}
