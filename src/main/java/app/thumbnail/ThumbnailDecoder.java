package app.thumbnail;

import java.nio.ByteBuffer;

import app.thumbnail.a_2;

import v0.x_2;

import y4.l_2;

public abstract class ThumbnailDecoder implements a_2 {

    @Override
    public final x_2 a(ThumbnailInputBuffer thumbnailInputBuffer) {
        ByteBuffer data = l_2.q(thumbnailInputBuffer.d);

        // Data must start at index 0 of an accessible backing array with zero offset before it is
        // handed to decodeBuffer.
        l_2.d(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);

        return decodeBuffer(thumbnailInputBuffer, data);
    }

    public abstract x_2 decodeBuffer(ThumbnailInputBuffer thumbnailInputBuffer, ByteBuffer data);

}
