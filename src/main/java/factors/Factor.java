/*
 * Holds one factor's stored fields plus values used for ordering (count, rank, timestamp,
 * distance), read and written through plain getters and setters that do no checks.
 */
package factors;

public class Factor {
    /**
     * count, rank and the fields below stay 0 when built with the four-argument constructor.
     * FactorComparators sorts on them.
     */
    private int count, id, rank;
    /**
     * color is kept as a hex string such as "#1A2B3C", the form the create and edit screens write.
     */
    private String name, icon, color;
    private long timestamp;
    private double distance;
    private boolean pinned, archived;

    //Getters
    public String getColor(){
        return color;
    }
    public int getRank() {
        return rank;
    }
    public int getCount(){
        return count;
    }
    public double getDistance() {
        return distance;
    }
    public String getIcon() {
        return icon;
    }
    public int getId() {
        return id;
    }
    public String getName(){
        return name;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public boolean isPinned() {return pinned;}
    public boolean isArchived() {return archived;}

    //Setters
    public void setColor(String c){
        color = c;
    }
    public void setRank(int r){
        rank = r;
    }
    public void setCount(int c){
        count = c;
    }
    public void setDistance(double d){ distance = d; }
    public void setIcon(String s){
        icon = s;
    }
    public void setId(int i) {
        id = i;
    }
    public void setPinned(boolean b) { pinned = b;}
    public void setName(String s){ name = s; }
    public void setTimestamp(long t){
        timestamp = t;
    }
    public void setArchived(boolean b) { archived = b; }

    /**
     * Explicitly starts unpinned and unarchived, which is also Java's default for boolean fields.
     */
    public Factor(){
        archived = false;
        pinned = false;
    }

    /**
     * Used after an insert, where id is the database id. The sort fields stay at 0 and both flags
     * stay false.
     */
    public Factor(String name, int id, String icon, String color){
        this.name = name;
        this.id = id;
        this.icon = icon;
        this.color = color;
    }
}
