/*
 * Metadata entry that carries a single presentationTimeUs value and is compared and hashed by that
 * value alone.
 */
package app.thumbnail;

import androidx.media3.common.Metadata;

import com.google.common.primitives.Longs;

public final class ThumbnailMetadata implements Metadata.Entry {
    public final long presentationTimeUs;
    public ThumbnailMetadata(final long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || ThumbnailMetadata.class != obj.getClass()) {
            return false;
        }
        final ThumbnailMetadata other = (ThumbnailMetadata) obj;
        return this.presentationTimeUs == other.presentationTimeUs;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * 17 + Longs.hashCode(value), where Longs.hashCode folds the high 32 bits
        // into the low ones. For example, 5 gives 527 + 5 = 532.
        int result = 17;
        result = 31 * result + Longs.hashCode(this.presentationTimeUs);
        return result;
    }

    @Override
    public String toString() {
        return "ThumbnailMetadata: presentationTimeUs=" + this.presentationTimeUs;
    }

}
