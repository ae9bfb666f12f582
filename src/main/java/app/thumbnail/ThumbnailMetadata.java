package app.thumbnail;

import D4.k_2;

import v0.x_2;

/**
 * Value object identified only by presentationTimeUs.
 */
public final class ThumbnailMetadata implements x_2.a_2 {
    public final long presentationTimeUs;
    public ThumbnailMetadata(final long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // Requires the exact class, so only another ThumbnailMetadata can be equal.
        if(obj == null || ThumbnailMetadata.class != obj.getClass()) {
            return false;
        }
        final ThumbnailMetadata other = (ThumbnailMetadata) obj;
        return this.presentationTimeUs == other.presentationTimeUs;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: presentationTimeUs is the only field that contributes to the
        // hash.
        int result = 17;
        result = 31 * result + k_2.c(this.presentationTimeUs);
        return result;
    }

    @Override
    public String toString() {
        return "ThumbnailMetadata: presentationTimeUs=" + this.presentationTimeUs;
    }

}
