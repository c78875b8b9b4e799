/*
 * Holds one person's display and classification data: name, integer code, color string,
 * visibility, pin and star flags, timestamp, rank, score, sort key, a gender and four relation
 * categories. Equality and hashing use a fixed subset of these fields. matches() compares the same
 * subset minus the sort key, so pinned, starred, timestamp, rank and score never affect whether
 * two persons count as equal.
 */
package app.model;

public class Person {
    private String name;
    private int code;
    private boolean pinned;
    private String color;
    private long timestamp;
    private boolean starred;
    private boolean visible;
    private Gender gender;
    private int rank;
    private FamilyRelation familyRelation;
    private BusinessRelation businessRelation;
    private IntimateRelation intimateRelation;
    private MiscRelation miscRelation;
    /**
     * Read by PersonComparators.byScore; timestamp likewise drives byTimestamp, and name drives
     * byName.
     */
    private double score;
    /**
     * Starts at -1 in the default constructor and takes part in equals() and hashCode() but not in
     * matches().
     */
    private int sortKey;

    /**
     * Every category starts at its NOTSELECTED constant and sortKey at -1. Name stays null, and
     * timestamp, rank and score stay at zero.
     */
    public Person() {
        this.pinned = false;
        this.code = 0;
        this.color = "#263238";
        this.starred = false;
        this.visible = true;
        this.gender = Gender.NOTSELECTED;
        this.familyRelation = FamilyRelation.NOTSELECTED;
        this.businessRelation = BusinessRelation.NOTSELECTED;
        this.intimateRelation = IntimateRelation.NOTSELECTED;
        this.miscRelation = MiscRelation.NOTSELECTED;
        this.sortKey = -1;
    }

    /**
     * Copies name, code, color, visibility, gender, the four relations and sortKey. Pinned and
     * starred become false, and timestamp, rank and score become zero, so the copy equals the
     * source under equals() while differing in those fields.
     */
    public Person(Person p) {
        this.name = p.getName();
        this.code = p.getCode();
        this.color = p.getColor();
        this.visible = p.isVisible();
        this.gender = p.getGender();
        this.familyRelation = p.getFamilyRelation();
        this.businessRelation = p.getBusinessRelation();
        this.intimateRelation = p.getIntimateRelation();
        this.miscRelation = p.getMiscRelation();
        this.sortKey = p.getSortKey();
    }

    @Override
    public int hashCode() {
        // Sums the name hash plus one, code, color hash, visibility, each enum code and sortKey,
        // covering exactly the fields equals() compares; name and color must be non-null. For
        // example, a fresh Person with only its name set adds 0 for code, the color hash, 1 for
        // visible, -5 from the five NOTSELECTED codes and -1 for sortKey.
        int hash = this.name.hashCode() + 1;
        hash += this.code;
        hash += this.color.hashCode();
        hash += this.visible ? 1 : 0;
        hash += this.gender.getPersonCode();
        hash += this.familyRelation.getPersonCode();
        hash += this.businessRelation.getPersonCode();
        hash += this.intimateRelation.getPersonCode();
        hash += this.miscRelation.getPersonCode();
        hash += this.sortKey;
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same class, so a subclass instance never equals a plain Person even
        // when all fields match.
        if (this.getClass() != o.getClass()) return false;

        Person p = (Person) o;
        if (!this.name.equals(p.name)) {
            return false;
        }
        if (this.code != p.code) {
            return false;
        }
        if (!this.color.equals(p.color)) {
            return false;
        }
        if (this.visible != p.visible) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is exact.
        if (this.gender != p.gender) {
            return false;
        }
        if (this.familyRelation != p.familyRelation) {
            return false;
        }
        if (this.businessRelation != p.businessRelation) {
            return false;
        }
        if (this.intimateRelation != p.intimateRelation) {
            return false;
        }
        if (this.miscRelation != p.miscRelation) {
            return false;
        }
        if (this.sortKey != p.sortKey) {
            return false;
        }
        return true;
    }

    /**
     * Makes the same checks as equals() but ignores sortKey and does no null or class check, so p
     * must be non-null. Two persons that differ only in sortKey match.
     */
    public boolean matches(Person p) {
        if (!this.name.equals(p.getName())) {
            return false;
        }
        if (this.code != p.getCode()) {
            return false;
        }
        if (!this.color.equals(p.getColor())) {
            return false;
        }
        if (this.visible != p.isVisible()) {
            return false;
        }
        if (this.gender != p.getGender()) {
            return false;
        }
        if (this.familyRelation != p.getFamilyRelation()) {
            return false;
        }
        if (this.businessRelation != p.getBusinessRelation()) {
            return false;
        }
        if (this.intimateRelation != p.getIntimateRelation()) {
            return false;
        }
        return this.miscRelation == p.getMiscRelation();
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getColor() {
        return color;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public FamilyRelation getFamilyRelation() {
        return familyRelation;
    }

    public IntimateRelation getIntimateRelation() {
        return intimateRelation;
    }

    public BusinessRelation getBusinessRelation() {
        return businessRelation;
    }

    public MiscRelation getMiscRelation() {
        return miscRelation;
    }

    public Gender getGender() {
        return gender;
    }

    public int getRank() {
        return rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFamilyRelation(FamilyRelation relation) {
        this.familyRelation = relation;
    }

    public void setIntimateRelation(IntimateRelation relation) {
        this.intimateRelation = relation;
    }

    public void setBusinessRelation(BusinessRelation relation) {
        this.businessRelation = relation;
    }

    public void setMiscRelation(MiscRelation relation) {
        this.miscRelation = relation;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }
}
