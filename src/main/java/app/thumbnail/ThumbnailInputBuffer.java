package app.thumbnail;

import androidx.media3.decoder.DecoderInputBuffer;

/**
 * The DecoderInputBuffer plus a presentation timestamp for each input.
 */
public final class ThumbnailInputBuffer extends DecoderInputBuffer {

    public long presentationTimeUs;

    public ThumbnailInputBuffer() {
        super(BUFFER_REPLACEMENT_MODE_NORMAL);
    }

}
