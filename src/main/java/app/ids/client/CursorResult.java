package app.ids.client;

/**
 * Carries the id and flag read from the provider; timestamp stays 0 unless it is set later.
 */
public class CursorResult {

    public String id;

    public int flag;

    public long timestamp;

    public CursorResult(String id, int flag) {
        this.id = id;
        this.flag = flag;
    }
}
