/*
 * The reads that the Tremol and Custom protocols share over a Link: dropping stale bytes, one byte
 * within a per-byte cap and an overall deadline, and an exact count within the deadline.
 */
package ro.velrelor.app.fiscal;

import java.io.IOException;

final class LinkReads {

    private LinkReads() {}

    /** Drops up to 4096 stale bytes; a quiet line returns after the first empty 1 ms read. */
    static void drain(Link link) throws IOException {
        byte[] buf = new byte[256];
        for (int i = 0; i < 16; i++) {
            if (link.read(buf, 0, buf.length, 1) <= 0) return;
        }
    }

    /** One byte, waiting at most idleMs and never past the deadline. */
    static int readByte(Link link, long deadline, int idleMs) throws IOException {
        byte[] one = new byte[1];
        long stop = Math.min(deadline, System.currentTimeMillis() + idleMs);
        while (true) {
            long left = stop - System.currentTimeMillis();
            if (left <= 0) throw new IOException("Casa nu a raspuns la timp.");
            if (link.read(one, 0, 1, (int) Math.min(left, 500)) == 1) return one[0] & 0xFF;
        }
    }

    static byte[] readExact(Link link, int count, long deadline) throws IOException {
        byte[] out = new byte[count];
        int filled = 0;
        while (filled < count) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new IOException("Raspuns incomplet.");
            filled += link.read(out, filled, count - filled, (int) Math.min(left, 500));
        }
        return out;
    }
}
