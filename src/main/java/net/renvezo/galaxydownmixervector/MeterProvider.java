/*
 * Shares live per-channel meter levels between two processes through one 256-byte shared memory
 * region. start, in the process hosting this provider, creates and maps the region, grants the
 * target package read access to URI and keeps the region in static state. The target then calls
 * attach, which hands the region over as a parcelable, and Writer maps it to publish frames.
 * Writer brackets each frame with begin and end sequence numbers, and Reader keeps a heartbeat
 * fresh so the writer can tell whether anyone is watching. Closing the current Reader withdraws
 * both the region and the grant.
 */
package net.renvezo.galaxydownmixervector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SharedMemory;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared meter frame in native byte order. 0: reader heartbeat, 8: begin sequence, 16: end sequence,
 * 24: frame elapsedRealtime; 14 peak/rms float pairs follow from 32. Static state is guarded by LOCK.
 * A snapshot is valid only when the begin and end sequence still match after the values were read.
 */
public final class MeterProvider extends ContentProvider {
    /**
     * With 8 bytes per channel from offset 32, the 256-byte region fits up to (256 - 32) / 8 = 28
     * channels.
     */
    private static final int SIZE = 256;
    private static final int HEARTBEAT = 0, BEGIN = 8, END = 16, TIME = 24, VALUES = 32;
    static final Uri URI = Uri.parse("content://net.renvezo.galaxydownmixervector.meters/active");
    private static final Object LOCK = new Object();
    /**
     * The region that call currently offers. start replaces it, and only the Reader that owns it
     * may clear it, always under LOCK.
     */
    @Nullable private static SharedMemory shared;

    /**
     * Returns a Reader owning the new region, or null when creating, mapping or granting fails. On
     * failure, whatever was already created or mapped is released before returning.
     */
    @Nullable
    static Reader start(Context context) {
        synchronized (LOCK) {
            SharedMemory created = null;
            ByteBuffer mapped = null;
            try {
                created = SharedMemory.create("downmixer-meters", SIZE);
                mapped = created.mapReadWrite().order(ByteOrder.nativeOrder());
                // Grants the target package read access to URI so it can reach this provider; a
                // failure here aborts start.
                context.grantUriPermission(HookEntry.TARGET, URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // An initial heartbeat lets a writer treat the reader as live before the first
                // sample call.
                mapped.putLong(HEARTBEAT, android.os.SystemClock.elapsedRealtime());
                // The region is exposed to call only after every earlier step has succeeded.
                shared = created;
                return new Reader(context, created, mapped);
            } catch (android.system.ErrnoException | RuntimeException ignored) {}
            if (mapped != null) SharedMemory.unmap(mapped);
            if (created != null) created.close();
            return null;
        }
    }

    /**
     * Serves only the attach method, and only when both the calling package and the calling uid
     * match the target package. Any other caller gets a SecurityException, as does a call when the
     * target is not installed.
     */
    @Override public Bundle call(String method, @Nullable String arg, @Nullable Bundle extras) {
        if (!"attach".equals(method)
            || !HookEntry.TARGET.equals(getCallingPackage()))
            throw new SecurityException();
        try {
            if (getContext().getPackageManager().getPackageUid(HookEntry.TARGET, 0)
                != android.os.Binder.getCallingUid()) throw new SecurityException();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new SecurityException(e);
        }
        synchronized (LOCK) {
            // A bundle without a frames entry makes Writer.connect return null, meaning no reader
            // is running.
            if (shared == null) return Bundle.EMPTY;
            Bundle bundle = new Bundle();
            bundle.putParcelable("frames", shared);
            return bundle;
        }
    }
    @Override public boolean onCreate() { return true; }
    /**
     * The provider has no rows: queries and types yield null, and every write throws.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] arguments, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] arguments) { throw new UnsupportedOperationException(); }

    /**
     * Owns one region in the process that created it. sample may be polled repeatedly, and close
     * releases the region.
     */
    static final class Reader implements AutoCloseable {
        private final Context context;
        private final SharedMemory memory;
        private final ByteBuffer buffer;
        Reader(Context context, SharedMemory memory, ByteBuffer buffer) {
            this.context = context; this.memory = memory; this.buffer = buffer;
        }
        /**
         * Fills peak and rms, and returns true only for a complete frame no older than 500 ms.
         * When false comes from the final sequence check, the arrays have already been overwritten
         * with a possibly torn frame.
         */
        boolean sample(float[] peak, float[] rms) {
            // The reader publishes its clock before checking the sequence and age.
            long now = android.os.SystemClock.elapsedRealtime();
            buffer.putLong(HEARTBEAT, now);
            long generation = buffer.getLong(BEGIN), age = now - buffer.getLong(TIME);
            // A generation of 0 means the writer has never published. Age is measured from the
            // writer's timestamp: with now 10_000 and TIME 9_400, the age of 600 exceeds 500, so
            // the frame is rejected. A negative age is rejected too.
            if (generation <= 0 || age < 0 || age > 500) return false;
            // Values are read between the two sequence checks. If publish runs meanwhile, the
            // fence fails; for example, BEGIN is 6 and END is still 5 while frame 6 is being
            // written.
            for (int index = 0; index < MatrixMeter.CHANNELS; index++) {
                peak[index] = valid(buffer.getFloat(VALUES + index * 8));
                rms[index] = valid(buffer.getFloat(VALUES + index * 8 + 4));
            }
            // Exact-generation fence.
            return generation == buffer.getLong(END) && generation == buffer.getLong(BEGIN);
        }
        /**
         * Clamps to 0..1 and maps NaN and infinities to 0, so a corrupt frame cannot push a bar
         * outside its track.
         */
        private static float valid(float value) {
            return Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
        }
        @Override public void close() {
            synchronized (LOCK) {
                // Only the Reader whose region is still current clears shared and revokes the
                // grant. An older Reader, replaced by a later start, just releases its own region.
                if (shared == memory) {
                    shared = null;
                    try {
                        context.revokeUriPermission(HookEntry.TARGET, URI,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (RuntimeException ignored) {}
                }
                // Clear the heartbeat so a remaining writer no longer sees a live reader.
                buffer.putLong(HEARTBEAT, 0); SharedMemory.unmap(buffer); memory.close();
            }
        }
    }

    /** Downmixer process writer. */
    static final class Writer implements MatrixMeter.Sink, AutoCloseable {
        private final ByteBuffer buffer;
        /**
         * Set by close. Every synchronized method checks it, so nothing touches the buffer after
         * it is unmapped.
         */
        private boolean closed;
        private Writer(ByteBuffer buffer) { this.buffer = buffer; }
        /**
         * Asks the provider for the region and maps it, returning null when no reader has
         * published one. The SharedMemory handle is closed right after mapping; the mapping itself
         * stays usable.
         */
        @Nullable static Writer connect(Context context) throws android.system.ErrnoException {
            var result = context.getContentResolver().call(URI, "attach", null, null);
            if (result == null) return null;
            var frames = (SharedMemory) result.getParcelable("frames");
            if (frames == null) return null;
            try {
                return new Writer(frames.mapReadWrite().order(ByteOrder.nativeOrder()));
            } finally { frames.close(); }
        }
        /**
         * True while the reader's heartbeat is positive, not ahead of now and at most 750 ms old.
         * A heartbeat of 10_000 is visible at 10_600 but not at 10_800. A closed writer is never
         * visible.
         */
        synchronized boolean visible(long now) {
            if (closed) return false;
            long heartbeat = buffer.getLong(HEARTBEAT);
            return heartbeat > 0 && heartbeat <= now && now - heartbeat <= 750;
        }
        /**
         * Writes a frame in a fixed order: bump BEGIN, write the values and TIME, then copy the
         * generation into END. sample relies on this order to spot a frame caught mid-write, so
         * reordering these stores would break its check.
         */
        @Override public synchronized void publish(float[] peak, float[] rms) {
            if (closed) return;
            // Counts on from whatever the region holds, so the first frame in a fresh region is 1,
            // which passes sample's generation > 0 test.
            long generation = buffer.getLong(BEGIN) + 1;
            buffer.putLong(BEGIN, generation);
            for (int index = 0; index < MatrixMeter.CHANNELS; index++) {
                int offset = VALUES + index * 8;
                buffer.putFloat(offset, peak[index]);
                buffer.putFloat(offset + 4, rms[index]);
            }
            // TIME is stamped after the values, so the age that sample checks reflects when the
            // frame was completed.
            buffer.putLong(TIME, android.os.SystemClock.elapsedRealtime());
            buffer.putLong(END, generation);
        }
        /**
         * Unmaps only once; later calls do nothing.
         */
        @Override public synchronized void close() {
            if (!closed) SharedMemory.unmap(buffer);
            closed = true;
        }
    }
}
