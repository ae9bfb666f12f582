package app.thumbnail;

import androidx.media3.common.Metadata;

/** Decodes the metadata held in an input buffer. */
public interface MetadataDecoder {
    Metadata decode(ThumbnailInputBuffer inputBuffer);
}
