// Stand-in for androidx.media3's Metadata (media3 is not served): a list of metadata entries, with
// the members this app uses.
package androidx.media3.common;

public final class Metadata {
    /** One piece of metadata. */
    public interface Entry {}

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
