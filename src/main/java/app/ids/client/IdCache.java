package app.ids.client;

/**
 * Pairs a fixed cache name with the time its ID was cached.
 */
public class IdCache {

    public final String name;

    // When the ID was cached; 0 marks it stale.
    public long timestamp;

    public IdCache(String name) {
        this.name = name;
    }
}
