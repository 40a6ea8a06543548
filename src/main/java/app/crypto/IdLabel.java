package app.crypto;

/**
 * A label and the time, in ms, it was received.
 */
public class IdLabel {
    private long id;
    private String label;

    public IdLabel(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
