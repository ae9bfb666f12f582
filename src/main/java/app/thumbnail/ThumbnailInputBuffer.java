package app.thumbnail;

import B0.f_2;

/**
 * The f_2 buffer plus a presentation timestamp for each input.
 */
public final class ThumbnailInputBuffer extends f_2 {

    public long presentationTimeUs;

    public ThumbnailInputBuffer() {
        super(1);
    }

}
