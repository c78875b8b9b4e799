/*
 * Names four domains, each tagged with an integer code from 0 to 3 that getFilterDomain returns.
 */
package app.insights;

public enum FeelDomain {
    LOCATION(0),
    PERSON(1),
    ACTION1(2),
    ACTION2(3);
    private int filterDomain;

    FeelDomain(int filterDomain) {
        this.filterDomain = filterDomain;
    }

    public int getFilterDomain() {
        return filterDomain;
    }

    /**
     * Maps each code to its lowercase label. Every constant uses a code from 0 to 3, so a label is
     * always found.
     */
    @Override
    public String toString() {
        String domain = null;
        switch (filterDomain) {
            case 0:
                domain = "location";
                break;
            case 1:
                domain = "person";
                break;
            case 2:
                domain = "action1";
                break;
            case 3:
                domain = "action2";
                break;
        }
        return domain;
    }

}
