/*
 * A copy of a Person that keeps its own starred flag, overriding the parent's accessors to use it.
 */
package app.insights;

import app.model.Person;

public class FlaggedSetting extends Person {

    private boolean starred;

    public FlaggedSetting(Person p, boolean starred) {
        super(p);
        this.starred = starred;
    }

    @Override
    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    @Override
    public boolean isStarred() {
        return starred;
    }
}
