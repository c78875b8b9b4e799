/*
 * Copies an Action and replaces its enabled state with a local selected flag, which isEnabled and
 * setEnabled read and write.
 */
package app.insights;

import app.actions.Action;

public class SelectablePerson extends Action {
    private boolean selected;

    public SelectablePerson(Action action, boolean selected) {
        super(action);
        this.selected = selected;
    }

    @Override
    public boolean isEnabled() {
        return selected;
    }

    @Override
    public void setEnabled(boolean selected) {
        this.selected = selected;
    }
}
