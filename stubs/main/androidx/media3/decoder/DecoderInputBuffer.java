// Stand-in for androidx.media3's DecoderInputBuffer (media3 is not served): an input buffer whose
// data the producer sets, with the members this app uses.
package androidx.media3.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    /** The data is replaced by the producer rather than grown in place. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public final int bufferReplacementMode;

    /** The input data, or null until it is set. */
    public ByteBuffer data;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }
}
