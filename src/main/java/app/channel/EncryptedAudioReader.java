/*
 * Serves plaintext byte ranges of one track from an encrypted file, decrypting on demand. The
 * constructor opens the file, copies the key and sets a deadline from the injected clock. read
 * checks the closed flag and the deadline, maps each position to a chunk, decrypts that chunk only
 * if it is not the cached one, then copies from the cache, crossing chunks as needed. authorize
 * moves the deadline and close wipes the key and cache; all three lock the instance.
 */
package app.channel;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.collections.ArraysKt;

/**
 * Random-access reader over AES-GCM chunks, each holding 262144 plaintext bytes plus a 16-byte
 * tag, starting at payloadStart + trackOffset. Reads succeed only before expiresAt, and one decrypted
 * chunk is cached.
 */
public final class EncryptedAudioReader implements Closeable {
    /**
     * -1 means the cache holds no usable chunk; read sets a real index only after decryption
     * succeeds.
     */
    public long cachedChunkIndex;
    public byte[] chunkCache;
    public final long payloadStart;
    public final byte[] key;
    public long expiresAt;
    public final RandomAccessFile file;
    public final long trackOffset;
    /**
     * Written first into each 12-byte IV and followed by the 4-byte chunk index, so it must be at
     * most 8 bytes or building the IV overflows the buffer.
     */
    public final byte[] noncePrefix;
    public final long plainLength;
    public final ValueSupplier clock;
    public boolean closed;
    public final int trackNumber;
    public final String packageId;

    public EncryptedAudioReader(File audioFile, long payloadStart, String packageId, int trackNumber, long plainLength, long trackOffset, byte[] noncePrefix, byte[] key, ValueSupplier clock, long validityMillis) throws FileNotFoundException {
        this.payloadStart = payloadStart;
        this.packageId = packageId;
        this.trackNumber = trackNumber;
        this.plainLength = plainLength;
        this.trackOffset = trackOffset;
        this.noncePrefix = noncePrefix;
        this.clock = clock;
        this.file = new RandomAccessFile(audioFile, "r");
        // The reader keeps its own copy, so close zeroes this copy and not the caller's array.
        byte[] keyCopy = Arrays.copyOf(key, key.length);
        Intrinsics.checkNotNullExpressionValue(keyCopy, "copyOf(...)");
        this.key = keyCopy;
        long now = ((Number) clock.invoke()).longValue();
        // Validity is clamped to 1..90000: 0 becomes 1 and 200000 becomes 90000.
        long validFor = RangesKt.coerceIn(validityMillis, 1L, 90000L);
        this.expiresAt = now + validFor;
        this.cachedChunkIndex = -1L;
        this.chunkCache = new byte[0];
    }

    public final synchronized int read(long position, byte[] buffer, int offset, int length) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // This runs before the argument checks, so a closed or expired reader throws even for a
        // zero-length request.
        if (this.closed || ((Number) this.clock.invoke()).longValue() >= this.expiresAt) {
            throw new IllegalStateException("Playback authorization expired");
        }
        // Comparing offset with buffer.length - length avoids the int overflow that offset +
        // length could hit.
        if (position < 0L || offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (length == 0) {
            return 0;
        }
        if (position >= this.plainLength) {
            return -1;
        }
        // With plainLength 1000, position 900 and length 500, toRead is 100. The result fits an
        // int because length does.
        int toRead = (int) Math.min(length, this.plainLength - position);
        int copied;
        int chunkCopy;
        for (copied = 0; copied < toRead; copied += chunkCopy) {
            long chunkSize = 262144;
            // Position 300000 falls in chunk 1, at offset 37856.
            long chunkIndex = position / chunkSize;
            if (this.cachedChunkIndex != chunkIndex) {
                ArraysKt.fill(this.chunkCache, (byte) 0, 0, this.chunkCache.length);
                // The wiped cache names no chunk until the next one has been read and decrypted.
                this.cachedChunkIndex = -1L;
                // Each stored chunk is its ciphertext followed by a 16-byte GCM tag.
                byte[] encrypted = new byte[(int) Math.min(chunkSize, this.plainLength - chunkIndex * chunkSize) + 16];
                // Each stored chunk takes 262160 bytes, so chunk 2 starts 524320 bytes after
                // payloadStart + trackOffset. A short final chunk is its remainder plus the tag:
                // 37872 bytes when plainLength is 300000.
                this.file.seek((16L + chunkSize) * chunkIndex + (this.payloadStart + this.trackOffset));
                this.file.readFully(encrypted);
                // The chunk index is appended big-endian after the prefix, giving each chunk its
                // own IV.
                byte[] iv = ByteBuffer.allocate(12).put(this.noncePrefix).putInt((int) chunkIndex).array();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(128, iv));
                // The AAD ties each chunk to its package id, track number and index, so a chunk
                // read from the wrong place fails the tag check in doFinal.
                byte[] aad = ("wushi-audio-v1|" + this.packageId + "|" + this.trackNumber + "|" + chunkIndex).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
                cipher.updateAAD(aad);
                // On a tag mismatch doFinal throws and the index stays -1, so the next read tries
                // the decryption again.
                this.chunkCache = cipher.doFinal(encrypted);
                this.cachedChunkIndex = chunkIndex;
            }
            int chunkOffset = (int) (position % chunkSize);
            // Bounded by both the bytes still wanted and the bytes left in this chunk. Advancing
            // position sends the next pass to the next chunk.
            chunkCopy = Math.min(toRead - copied, this.chunkCache.length - chunkOffset);
            System.arraycopy(this.chunkCache, chunkOffset, buffer, offset + copied, chunkCopy);
            position += (long) chunkCopy;
        }
        return copied;
    }

    /**
     * A wrong key or a closed reader throws IllegalStateException and leaves the deadline
     * unchanged. The new deadline counts from now, not from the old one.
     */
    public final synchronized void authorize(byte[] candidate, long duration) {
        if (!this.closed) {
            if (MessageDigest.isEqual(this.key, candidate)) {
                long now = ((Number) this.clock.invoke()).longValue();
                this.expiresAt = now + RangesKt.coerceIn(duration, 1L, 90000L);
                return;
            }
        }
        throw new IllegalStateException("Check failed.");
    }

    @Override // java.io.Closeable
    public final synchronized void close() {
        try {
            if (this.closed) {
                return;
            }
            this.closed = true;
            ArraysKt.fill(this.key, (byte) 0, 0, this.key.length);
            ArraysKt.fill(this.chunkCache, (byte) 0, 0, this.chunkCache.length);
            this.file.close();
        } catch (IOException e) {
            // By this point the flag is set and the key and cache are zeroed.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
