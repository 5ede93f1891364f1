package unnamed;

/**
 * A value in the {@link SizeLimitedCache} with its size and last access time.
 */
class CacheEntry {
    private final Object value;
    private long size;
    private long lastAccess;

    CacheEntry(Object value, long size) {
        this.value = value;
        this.size = size;
    }

    Object getValue() {
        return value;
    }

    long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    long getLastAccess() {
        return lastAccess;
    }

    void touch() {
        lastAccess = System.currentTimeMillis();
    }
}
