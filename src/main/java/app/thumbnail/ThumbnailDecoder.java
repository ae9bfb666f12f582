/*
 * Checks an input buffer before handing it to subclass decoding. Its data must be non-null, at
 * position 0, and backed by an accessible array at offset 0, so subclasses can index data.array()
 * from 0.
 */
package app.thumbnail;

import java.nio.ByteBuffer;

import androidx.media3.common.Metadata;

import com.google.common.base.Preconditions;

public abstract class ThumbnailDecoder implements MetadataDecoder {

    @Override
    public final Metadata decode(ThumbnailInputBuffer thumbnailInputBuffer) {
        ByteBuffer data = Preconditions.checkNotNull(thumbnailInputBuffer.data);

        Preconditions.checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);

        return decodeBuffer(thumbnailInputBuffer, data);
    }

    public abstract Metadata decodeBuffer(ThumbnailInputBuffer thumbnailInputBuffer, ByteBuffer data);

}
