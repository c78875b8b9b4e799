package app.image;

/**
 * Timestamped holder for image bytes.
 */
public class ImageRecord {
    private long timestamp;
    private byte[] data;

    /**
     * Constructor to initiate ImageRecord. Leaves data blank (use setter for that).
     *
     * @param ts  timestamp of this ImageRecord
     */
    public ImageRecord(long ts){
        timestamp = ts;
    }

    /**
     * Null until setData is called, since the constructor leaves data unset.
     */
    public byte[] getData(){
        return data;
    }

    public long getTimestamp(){
        return timestamp;
    }

    /**
     * Stores the array reference as given.
     */
    public void setData(byte[] b){
        data = b;
    }
}
