package notes;

/**
 * One note: the key of the log entry it belongs to, its markdown text and its time in seconds.
 * A note made with the empty constructor has a null id and stands for "no notes".
 */
public class NoteEntry {
    private Long id;
    private String text;
    private long timestamp;

    public NoteEntry() {
    }

    public NoteEntry(Long id, String text, long timestamp) {
        this.id = id;
        this.text = text;
        this.timestamp = timestamp;
    }

    public Long getId() { return id; }

    public String getText() { return text; }

    public long getTimestamp() { return timestamp; }
}
