/*
 * Holds one occasion's date, an optional event id and an associated flag. Occasions sort by date,
 * with associated ones first on ties.
 */
package app.event;

import java.util.Date;

public class Occasion implements Comparable {

    private Date date;
    private Integer eventId;
    private boolean associated;

    public Occasion() {
        associated = false;
    }

    @Override
    public Occasion clone() {
        Occasion occasion = new Occasion();
        try {
            occasion.setDate(new Date(getDate().getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            occasion.setEventId(getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            occasion.setAssociated(isAssociated());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return occasion;
    }

    public Date getDate() {
        return date;
    }

    public boolean isAssociated() {
        return associated;
    }

    @Override
    public int compareTo(Object occasion) {
        int result = 0;

        long thisDate = this.getDate().getTime();
        long otherDate = ((Occasion) occasion).getDate().getTime();

        // On equal dates, associated occasions come first.
        if (thisDate > otherDate) result = 1;
        else if (thisDate < otherDate) result = -1;
        else if (this.isAssociated() &
                !((Occasion) occasion).isAssociated()) result = -1;
        else if (!this.isAssociated() &
                ((Occasion) occasion).isAssociated()) result = 1;

        return result;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAssociated(boolean associated) {
        this.associated = associated;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }
}
