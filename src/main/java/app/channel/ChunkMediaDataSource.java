/*
 * Exposes an EncryptedAudioReader to the platform media player as a MediaDataSource, forwarding
 * size, positioned reads and close straight to that reader.
 */
package app.channel;

import android.media.MediaDataSource;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/* ── MediaDataSource：chunk 读取器的极薄包装（零额外逻辑）──────────── */
public final class ChunkMediaDataSource extends MediaDataSource {
    public final EncryptedAudioReader chunkReader;

    public ChunkMediaDataSource(EncryptedAudioReader chunkReader) {
        this.chunkReader = chunkReader;
    }

    @Override
    public final long getSize() {
        return chunkReader.plainLength;
    }

    @Override
    public final int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        try {
            return chunkReader.read(position, buffer, offset, size);
        } catch (Exception e) {
            // Any failure from the reader, checked or unchecked, is rethrown as an IOException
            // because that is the only checked exception readAt may declare.
            throw new IOException("Audio chunk unavailable", e);
        }
    }

    @Override
    public final void close() {
        chunkReader.close();
    }
}
