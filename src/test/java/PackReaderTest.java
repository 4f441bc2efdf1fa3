import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The pack readers every screen loads through, fed from GloftPSNI's own pack cache (a pack read
 * once is served from there), so no emulator is needed.
 */
public class PackReaderTest {

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** count, end offsets, then each entry as a lead byte and its payload. */
    private static byte[] pack(byte[]... entries) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le(entries.length));
        for (byte[] e : entries) {
            body.write(0);
            body.write(e);
            out.write(le(body.size()));
        }
        out.write(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    private static void cache(int n, byte[] data) {
        byte[] padded = new byte[GloftPSNI.resourceSizes[n]];
        System.arraycopy(data, 0, padded, 0, data.length);
        GloftPSNI.resourceCache[n] = padded;
        GloftPSNI.loaded[n] = true;
    }

    @Test
    public void entriesAreReadInAnyOrderAndInEachLayout() throws Exception {
        byte[] raw = {9, 8, 7};
        byte[] array = cat(new byte[] {0}, le(2), new byte[] {5, 6});
        byte[] table = cat(new byte[] {0}, le(2), le(1), new byte[] {4}, le(0));
        cache(10, pack(raw, array, table));
        GloftPSNI.openResource("/10");
        assertArrayEquals(new byte[] {5, 6}, GloftPSNI.readByteArray(1));
        byte[][] rows = GloftPSNI.readByteArrays(2);
        assertArrayEquals(new byte[] {4}, rows[0]);
        assertNull(rows[1]);
        // Going back to an earlier entry restarts from the cached copy.
        assertArrayEquals(raw, GloftPSNI.loadEntry(0));
        assertNull(GloftPSNI.loadEntry(3));
        GloftPSNI.closeResource();
    }

    @Test
    public void stringTablesJoinTheirSecondTableAfterTheFirst() throws Exception {
        byte[] counts = cat(le(2), le(1));
        byte[] first = cat(le(2), le(2), le(2), "ab".getBytes("UTF-8"));
        byte[] second = cat(le(1), le(1), "c".getBytes("UTF-8"));
        cache(3, pack(counts, first, second));
        GloftPSNI.loadStringTableWith("/3", 1, 2);
        assertEquals("ab", GloftPSNI.decodeString(0));
        // An empty string reads as null.
        assertNull(GloftPSNI.decodeString(1));
        assertEquals("c", GloftPSNI.getString(0));
    }
}
