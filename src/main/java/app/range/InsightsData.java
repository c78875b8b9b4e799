/*
 * Carries one insights record: a location, primary and secondary actions, person and factor
 * lists, notes text, scales, image bytes and a timestamp.
 */
package app.range;

import app.actions.Action;
import app.location.LocationItem;

import java.util.ArrayList;
import java.util.List;

public class InsightsData {
    private Action primaryAction;

    private Action secondaryAction;

    private List persons;

    private List factors;

    private LocationItem location;

    private String notes;

    private ArrayList scales;

    private long timestamp;

    private byte[] image; //Image

    /**
     * The argument order differs from the field order: location comes first and timestamp last,
     * after image.
     */
    public InsightsData(LocationItem location, Action primaryAction, Action secondaryAction, List persons,
                        List factors, String notes, ArrayList scales, byte[] image, long timestamp) {
        this.location = location;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.persons = persons;
        this.factors = factors;
        this.notes = notes;
        this.scales = scales;
        this.timestamp = timestamp;
        // The array is stored by reference, so later writes to the caller's array show through
        // getImage.
        this.image = image;
    }

    public Action getPrimaryAction() {
        return primaryAction;
    }

    public Action getSecondaryAction() {
        return secondaryAction;
    }

    /**
     * Returns the factors list passed to the constructor.
     */
    public List getFactors() {
        return factors;
    }

    public LocationItem getLocation() {
        return location;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Returns the persons list passed to the constructor.
     */
    public List getPersons() {
        return persons;
    }

    public byte[] getImage() {
        return image;
    }

    public ArrayList getScales() {
        return scales;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
