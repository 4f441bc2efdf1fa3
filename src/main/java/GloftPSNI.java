import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GloftPSNI extends MIDlet {

    static GloftPSNI instance;
    static GameCanvas canvas;
    static Display display;
    static boolean soundEnabled;
    private static Sound sound;
    private static byte[][] soundData = new byte[14][];
    private static boolean paused;
    private static int currentSound;
    private static int loopCount;
    private static byte[] buffer;
    static InputStream stream;
    static String resourcePath;
    static int count;
    private static int[] offsets;
    private static int headerSize;
    static int[] sizes;
    private static int position;

    static int[] resourceSizes = new int[]{
        38900, 22, 3992, 59558, 60785, 20902, 21075, 3474, 7386, 35, 1842, 31692,
        22, 17698, 9237, 12162, 21656, 18240, 30845, 9094, 7119, 3779, 744, 313,
        6065, 2345, 2275, 31, 5178, 7448, 31, 1986, 2483, 31
    };

    static final int resourceCount;
    static byte[][] resourceCache;
    static boolean[] loaded;
    static Random random;

    static {
        // Cache arrays are sized from the resource size table, so each "/N" path indexes them
        // directly.
        resourceCount = GloftPSNI.resourceSizes.length;
        GloftPSNI.resourceCache = new byte[GloftPSNI.resourceCount][];
        GloftPSNI.loaded = new boolean[GloftPSNI.resourceCount];
        GloftPSNI.random = new Random(System.currentTimeMillis());
    }

    static int[] lookupTable;
    static int stringCount;
    static int primaryStringCount;
    public static byte[] stringData;
    public static int[] stringOffsets;
    static Image backgroundImage;
    static Graphics backgroundGraphics;

    public GloftPSNI() {
        GloftPSNI.instance = this;
    }

    @Override
    public final void startApp() {
        if (GloftPSNI.display == null) {
            GloftPSNI.display = Display.getDisplay(this);
        }
        // The first start creates the canvas and its thread. Later starts after a pause reuse
        // them.
        if (GloftPSNI.canvas == null) {
            GloftPSNI.canvas = new GameCanvas();
            GloftPSNI.display.setCurrent(GloftPSNI.canvas);
            new Thread(GloftPSNI.canvas).start();
        } else {
            GloftPSNI.display.setCurrent(GloftPSNI.canvas);
            GloftPSNI.canvas.showNotify();
        }
    }

    @Override
    public final void pauseApp() {
        GloftPSNI.canvas.hideNotify();
    }

    @Override
    public final void destroyApp(final boolean b) {
        try {
            if (GloftPSNI.canvas != null) {
                stopAllSounds();
                GameCanvas.requestExit();
            }
            this.notifyDestroyed();
        } catch (Exception ex) {
        }
        // Cleared even if cleanup or notifyDestroyed throws.
        GloftPSNI.instance = null;
        GloftPSNI.canvas = null;
    }

    static void startSound(final int n) {
        playSound(n);
    }

    static void playSound(final int n) {
        playMusic(n, 1);
    }

    static void playMusic(final int n, final int loops) {
        if (n < 0 || !GloftPSNI.soundEnabled) {
            return;
        }
        try {
            // Releasing sets sound to null whenever currentSound is not negative, so each play
            // builds a new Sound and sets its gain.
            releaseSound();
            if (GloftPSNI.sound == null) {
                loadSound(n);
                GloftPSNI.sound.setGain(255);
            }
            // A negative count (-1) loops without end, which the device takes as 0.
            GloftPSNI.loopCount = loops < 0 ? 0 : loops;
            GloftPSNI.sound.play(GloftPSNI.loopCount);
            // Stays unchanged if creating or playing the sound throws.
            GloftPSNI.currentSound = n;
        } catch (Exception ex) {
        }
        GloftPSNI.paused = false;
    }

    private static void stopAllSounds() {
        releaseSound();
    }

    static void releaseSound() {
        if (GloftPSNI.currentSound < 0 || GloftPSNI.sound == null) {
            return;
        }
        try {
            // Stops the sound only while its state is 0, then releases it.
            if (0 == GloftPSNI.sound.getState()) {
                GloftPSNI.sound.stop();
            }
            GloftPSNI.sound.release();
            GloftPSNI.sound = null;
        } catch (Exception ex) {
        }
    }

    static void loadSounds() {
        openResource("/22");
        // Preloads entries 0 to 12 of "/22". Slot 13 is filled only on demand by loadSound.
        for (int i = 0; i < 13; ++i) {
            GloftPSNI.soundData[i] = loadEntry(i);
        }
        closeResource();
    }

    private static void loadSound(final int n) {
        if (GloftPSNI.soundData[n] == null) {
            openResource("/22");
            GloftPSNI.soundData[n] = loadEntry(n);
            closeResource();
        }
        try {
            GloftPSNI.sound = new Sound(GloftPSNI.soundData[n], 1);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error LoadSounds sound file: ").append(n).append(ex.toString()).toString());
        }
    }

    static void unloadSound(final int n) {
        if (n < 0) {
            return;
        }
        releaseSound();
        // Drops the cached bytes, so the next loadSound rereads them from "/22".
        GloftPSNI.soundData[n] = null;
    }

    static void togglePause() {
        // Stops a sound in state 0 and marks it paused. In any other state it releases the sound.
        if (GloftPSNI.currentSound < 0 || GloftPSNI.sound == null || GloftPSNI.paused) {
            return;
        }
        try {
            if (0 == GloftPSNI.sound.getState()) {
                GloftPSNI.sound.stop();
                GloftPSNI.paused = true;
            } else {
                releaseSound();
                GloftPSNI.paused = false;
            }
        } catch (Exception ex) {
        }
    }

    static void resumeSound() {
        try {
            if (GloftPSNI.currentSound >= 0 && GloftPSNI.sound != null && GloftPSNI.paused) {
                GloftPSNI.sound.play(GloftPSNI.loopCount);
            }
        } catch (Exception ex) {
        }
        GloftPSNI.paused = false;
    }

    static boolean isMusicPlaying() {
        // Music and sounds share the one device, so this is true while it reports state 0.
        return GloftPSNI.currentSound >= 0 && GloftPSNI.sound != null && 0 == GloftPSNI.sound.getState();
    }

    static void tick() {
        // Runs once a frame. A sound that has finished (any state but 0, and not paused by
        // togglePause) is released, as togglePause does, so the device is free again.
        if (GloftPSNI.currentSound < 0 || GloftPSNI.sound == null || GloftPSNI.paused) {
            return;
        }
        try {
            if (0 != GloftPSNI.sound.getState()) {
                releaseSound();
            }
        } catch (Exception ex) {
        }
    }

    static final short[][] readShortArrays(final int n) {
        seekEntry(n);
        // Skips one more byte before the element count.
        readUnsignedByte();
        final int int1 = readInt();
        final short[][] array3 = new short[int1][];
        for (int i = 0; i < int1; ++i) {
            final int int2 = readInt();
            // Zero-length rows stay null.
            if (int2 != 0) {
                array3[i] = new short[int2];
                for (int j = 0; j < int2; ++j) {
                    array3[i][j] = (short) readShort();
                }
            }
        }
        return array3;
    }

    static final byte[] readByteArray(final int n) {
        seekEntry(n);
        readUnsignedByte();
        final int int1 = readInt();
        final byte[] array3 = new byte[int1];
        for (int i = 0; i < int1; ++i) {
            array3[i] = (byte) readUnsignedByte();
        }
        return array3;
    }

    static final byte[][] readByteArrays(final int n) {
        seekEntry(n);
        readUnsignedByte();
        final int int1 = readInt();
        final byte[][] array3 = new byte[int1][];
        for (int i = 0; i < int1; ++i) {
            final int int2 = readInt();
            if (int2 != 0) {
                array3[i] = new byte[int2];
                for (int j = 0; j < int2; ++j) {
                    array3[i][j] = (byte) readUnsignedByte();
                }
            }
        }
        return array3;
    }

    static final int[] readIntArray(final int n) {
        return readIntArrayCount(n, 0);
    }

    static final int[] readIntArrayCount(final int n, int n2) {
        seekEntry(n);
        // A positive n2 means the count is already known, so no header byte or count is read.
        if (n2 <= 0) {
            readUnsignedByte();
            n2 = readInt();
        }
        final int[] array3 = new int[n2];
        for (int i = 0; i < n2; ++i) {
            array3[i] = readInt();
        }
        return array3;
    }

    static boolean openResource(final String resourcePath) {
        // This compares references, so only the same String object counts as already open. An
        // equal string built elsewhere reopens the resource and rereads the header.
        if (resourcePath == GloftPSNI.resourcePath) {
            return true;
        }
        if (GloftPSNI.stream != null) {
            closeResource();
        }
        GloftPSNI.resourcePath = resourcePath;
        try {
            final int int1 = Integer.parseInt(resourcePath.substring(1));
            // The pack cache may have been dropped to free memory; packs then load afresh.
            if (GloftPSNI.resourceCache == null) {
                GloftPSNI.resourceCache = new byte[GloftPSNI.resourceCount][];
                GloftPSNI.loaded = new boolean[GloftPSNI.resourceCount];
            }
            if (!GloftPSNI.loaded[int1]) {
                // The resource is read from the jar once into a buffer of the size listed in
                // resourceSizes. Later opens, even after closeResource, reuse that cached copy.
                GloftPSNI.stream = GloftPSNI.resourcePath.getClass().getResourceAsStream(resourcePath);
                GloftPSNI.resourceCache[int1] = new byte[GloftPSNI.resourceSizes[int1]];
                byte[] buffer = GloftPSNI.resourceCache[int1];
                // One read may return less than the stream holds, so reading goes on until the
                // stream ends or the buffer is full.
                for (int got = 0, n; got < buffer.length && (n = GloftPSNI.stream.read(buffer, got, buffer.length - got)) > 0; got += n) {
                }
                GloftPSNI.stream.close();
                GloftPSNI.loaded[int1] = true;
            }
            GloftPSNI.stream = new ByteArrayInputStream(GloftPSNI.resourceCache[int1]);
        } catch (Exception ex) {
        }
        GloftPSNI.position = 0;
        GloftPSNI.count = readInt();
        GloftPSNI.headerSize = 4;
        if (GloftPSNI.offsets != null) {
            GloftPSNI.offsets = null;
        }
        GloftPSNI.offsets = new int[GloftPSNI.count + 1];
        if (GloftPSNI.sizes != null) {
            GloftPSNI.sizes = null;
        }
        GloftPSNI.sizes = new int[GloftPSNI.count];
        GloftPSNI.offsets[0] = 0;
        for (int i = 0; i < GloftPSNI.count; ++i) {
            GloftPSNI.offsets[i + 1] = readInt();
            GloftPSNI.headerSize += 4;
            // Each entry starts with one byte that seekEntry consumes, so its payload size is the
            // gap between end offsets minus one. Example: count 2 with offsets 10 and 25 gives a
            // 12-byte header, entry 0 at byte 12 with 9 payload bytes, and entry 1 at byte 22 with
            // 14.
            GloftPSNI.sizes[i] = GloftPSNI.offsets[i + 1] - GloftPSNI.offsets[i] - 1;
        }
        return true;
    }

    static int seekEntry(final int n) {
        int n2;
        // Entries sit at offsets[n] plus the header size. Every read must keep position current,
        // or this skip distance is wrong.
        if (GloftPSNI.position == (n2 = GloftPSNI.offsets[n] + GloftPSNI.headerSize)) {
            readUnsignedByte();
            return GloftPSNI.sizes[n];
        }
        if (GloftPSNI.position > n2) {
            // Seeking backwards: restart from the beginning of the cached resource
            if (GloftPSNI.stream != null) {
                try {
                    GloftPSNI.stream.close();
                } catch (Exception ex) {
                }
            }
            try {
                final int int1 = Integer.parseInt(GloftPSNI.resourcePath.substring(1));
                if (!GloftPSNI.loaded[int1]) {
                    GloftPSNI.stream = GloftPSNI.resourcePath.getClass().getResourceAsStream(GloftPSNI.resourcePath);
                    GloftPSNI.resourceCache[int1] = new byte[GloftPSNI.resourceSizes[int1]];
                    GloftPSNI.stream.read(GloftPSNI.resourceCache[int1]);
                    GloftPSNI.loaded[int1] = true;
                }
                GloftPSNI.stream = new ByteArrayInputStream(GloftPSNI.resourceCache[int1]);
            } catch (Exception ex2) {
            }
            GloftPSNI.position = 0;
        } else {
            n2 -= GloftPSNI.position;
        }
        // After a backward seek n2 is the absolute offset; otherwise it is the distance from the
        // current position.
        skipBytes(n2);
        readUnsignedByte();
        return GloftPSNI.sizes[n];
    }

    static void skipBytes(int n) {
        try {
            if (GloftPSNI.buffer == null) {
                GloftPSNI.buffer = new byte[256];
            }
            // Reads in chunks of at most 256 bytes into a scratch buffer. Position advances by the
            // requested count, not by what read returned.
            while (n > 256) {
                GloftPSNI.stream.read(GloftPSNI.buffer, 0, 256);
                n -= 256;
                GloftPSNI.position += 256;
            }
            if (n > 0) {
                GloftPSNI.stream.read(GloftPSNI.buffer, 0, n);
                GloftPSNI.position += n;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static void closeResource() {
        try {
            if (GloftPSNI.resourcePath != null) {
                GloftPSNI.resourcePath = null;
            }
            if (GloftPSNI.stream != null) {
                GloftPSNI.stream.close();
                GloftPSNI.stream = null;
            }
            // Marks no valid position. openResource resets it to 0.
            GloftPSNI.position = -1;
            System.gc();
        } catch (Exception ex) {
        }
    }

    static int readUnsignedByte() {
        int read = 0;
        try {
            read = GloftPSNI.stream.read();
            ++GloftPSNI.position;
        } catch (Exception ex) {
        }
        // At end of stream read returns -1, which this masks to 255 while position still advances.
        return read & 0xFF;
    }

    static int readBytes(final byte[] b) {
        int read = 0;
        try {
            read = GloftPSNI.stream.read(b);
            GloftPSNI.position += read;
        } catch (Exception ex) {
        }
        return read;
    }

    static int readBytesRange(final byte[] b, final int off, final int len) {
        int read = 0;
        try {
            read = GloftPSNI.stream.read(b, off, len);
            GloftPSNI.position += read;
        } catch (Exception ex) {
        }
        return read;
    }

    static byte[] loadEntry(final int n) {
        byte[] array2 = null;
        try {
            // Out-of-range indexes return null.
            if (n < 0 || n >= GloftPSNI.count) {
                return null;
            }
            final int seekEntry = seekEntry(n);
            array2 = new byte[seekEntry];
            // Adds the bytes actually read. The leading byte was already consumed by seekEntry.
            GloftPSNI.position += GloftPSNI.stream.read(array2);
        } catch (Exception ex) {
        }
        return array2;
    }

    static int readShort() {
        // Unsigned little-endian, 0 to 65535. Callers that need a signed value cast to short.
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    private static int readInt() {
        // Little-endian: bytes 01 02 00 00 give 513.
        return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    static int randomInRange(final int n, final int n2) {
        if (n2 != n) {
            int nextInt;
            if ((nextInt = GloftPSNI.random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            // The result lies in [n, n2) when n2 > n: (3, 7) gives 3 to 6. Equal bounds return
            // that value.
            return n + nextInt % (n2 - n);
        }
        return n2;
    }

    static int randomExcluding(final int n, final int n2, final int n3) {
        if (n <= n3 && n3 <= n2) {
            int n4;
            // Draws from one fewer value and shifts results at or above n3 up, so n3 is never
            // returned: (0, 5, 2) yields 0, 1, 3 or 4.
            if ((n4 = randomInRange(n, n2 - 1)) >= n3) {
                ++n4;
            }
            return n4;
        }
        return randomInRange(n, n2);
    }

    static int lookupInverse(final int n) {
        return lookup(64 - n);
    }

    static int lookup(final int n) {
        // The index is masked to 0..255, so a negative argument wraps: lookupInverse(70) reads
        // entry 250.
        return GloftPSNI.lookupTable[n & 0xFF];
    }

    /**
     * Bitwise square root, one result bit per step from bit 15 down. Returns the floor for inputs
     * below 2^32; for example, 50 gives 7.
     */
    static int integerSqrt(final long n) {
        long n2 = n;
        long i = 0L;
        long n3 = 32768L;
        for (long n4 = 15L; n3 > 0L; n3 >>= 1) {
            final long n5 = (i << 1) + n3 << (int) n4--;
            if (n2 >= n5) {
                i += n3;
                n2 -= n5;
            }
        }
        return (int) i;
    }

    static void loadStringTable(final String s, final int n) {
        loadStringTableWith(s, n, -1);
    }

    static void loadStringTableWith(final String s, final int n, final int n2) {
        GloftPSNI.stringCount = 0;
        GloftPSNI.stringOffsets = null;
        GloftPSNI.stringData = null;
        openResource(s);
        seekEntry(0);
        // Entry 0 lists a string count per table, numbered from 1. Only the counts of tables n and
        // n2 are summed.
        for (int max = (n2 < 0) ? n : Math.max(n, n2), i = 1; i <= max; ++i) {
            final int int1 = readInt();
            if (i == n || i == n2) {
                GloftPSNI.stringCount += int1;
            }
        }
        seekEntry(n);
        GloftPSNI.primaryStringCount = readInt();
        if (GloftPSNI.stringOffsets != null) {
            GloftPSNI.stringOffsets = null;
        }
        GloftPSNI.stringOffsets = new int[GloftPSNI.stringCount + 1];
        for (int j = 1; j < GloftPSNI.primaryStringCount + 1; ++j) {
            GloftPSNI.stringOffsets[j] = readInt();
        }
        final int n3 = GloftPSNI.stringOffsets[GloftPSNI.primaryStringCount];
        int n4 = n3;
        if (n2 >= 0) {
            // The second table's byte length is its entry size minus its header of count plus end
            // offsets, which is (count + 1) * 4 bytes.
            n4 += GloftPSNI.sizes[n2] - (GloftPSNI.stringCount - GloftPSNI.primaryStringCount + 1 << 2);
        }
        if (GloftPSNI.stringData != null) {
            GloftPSNI.stringData = null;
        }
        GloftPSNI.stringData = new byte[n4];
        readBytesRange(GloftPSNI.stringData, 0, n3);
        if (n2 >= 0) {
            // Append the second table after the first one
            seekEntry(n2);
            readInt();
            for (int k = GloftPSNI.primaryStringCount + 1; k < GloftPSNI.stringCount + 1; ++k) {
                // Offsets of the second table are shifted by the first table's byte length, so
                // both index one shared stringData array.
                GloftPSNI.stringOffsets[k] = n3 + readInt();
            }
            readBytesRange(GloftPSNI.stringData, n3, GloftPSNI.stringOffsets[GloftPSNI.stringCount] - n3);
        }
        closeResource();
    }

    static String getString(final int n) {
        // Indexes past the primary table, so this reads strings of the second table loaded with
        // loadStringTableWith.
        return decodeString(GloftPSNI.primaryStringCount + n);
    }

    static String decodeString(final int n) {
        try {
            // An empty string yields null rather than "".
            final int n2 = GloftPSNI.stringOffsets[n + 1] - GloftPSNI.stringOffsets[n];
            if (n2 == 0) {
                return null;
            }
            final int n3 = GloftPSNI.stringOffsets[n];
            // The 256 spare bytes leave room for substitutions. Output beyond that throws inside
            // the try, and the method returns null.
            final byte[] array = new byte[n2 + 256];
            int n4 = 0;
            byte[] array2 = null;
            int n5 = -1;
            int n6 = -1;
            int n7 = -1;
            int n8 = -1;
            if (GameCanvas.characters != null) {
                if (GameCanvas.characters[0] != null) {
                    n7 = GameCanvas.gender;
                }
                // With targetCharacter at 0 or less, n8 stays -1, so text inside property sections
                // is dropped.
                if (StageScreen.targetCharacter > 0 && GameCanvas.characters[StageScreen.targetCharacter] != null) {
                    n8 = GameCanvas.characters[StageScreen.targetCharacter].stats[0];
                }
            }
            for (int i = 0; i < n2; ++i) {
                array2 = null;
                final byte[] data = GloftPSNI.stringData;
                final int n9 = n3 + i;
                // Two-byte markers open or close conditional text sections
                if (data[n9] == -62) {
                    // After a 0xC2 byte, the next byte either opens a section for value 0 or 1 or
                    // closes whichever section is open. n5 sections match the player's gender; n6
                    // sections match stat 0 of the target character.
                    if (GloftPSNI.stringData[n9 + 1] == -67) {
                        ++i;
                        n5 = ((n5 >= 0) ? -1 : 0);
                        continue;
                    }
                    if (GloftPSNI.stringData[n9 + 1] == -68) {
                        ++i;
                        n5 = ((n5 >= 0) ? -1 : 1);
                        continue;
                    }
                    if (GloftPSNI.stringData[n9 + 1] == -93) {
                        ++i;
                        n6 = ((n6 >= 0) ? -1 : 0);
                        continue;
                    }
                    if (GloftPSNI.stringData[n9 + 1] == -94) {
                        ++i;
                        n6 = ((n6 >= 0) ? -1 : 1);
                        continue;
                    }
                }
                // Text outside any section (-1) is always kept. Inside a section it is kept only
                // when the section value equals the current one.
                if (n5 < 0 || n5 == n7) {
                    if (n6 < 0 || n6 == n8) {
                        if (GloftPSNI.stringData[n9] == 124) {
                            array[n4++] = 10;
                        } else if (GloftPSNI.stringData[n9] == 96) {
                            array[n4++] = 9;
                        } else if (GloftPSNI.stringData[n9] == 125) {
                            // Without custom text the marker produces nothing.
                            if (GameCanvas.nameText == null) {
                                continue;
                            }
                            array2 = GameCanvas.nameText.getBytes();
                        } else if (GloftPSNI.stringData[n9] == 126) {
                            // Integer division drops the milliseconds before scaling: 2500 becomes
                            // 120.
                            array2 = BattleScreen.formatClock(StageScreen.gameTime / 1000L * 60L, true).getBytes();
                        } else if (GloftPSNI.stringData[n9] == 91) {
                            ++i;
                            // A digit after '[' selects every second slot: "[1" reads
                            // labels[2]. The digit byte is consumed.
                            final int n10 = GloftPSNI.stringData[n9 + 1] - 48 << 1;
                            if (GameCanvas.labels[n10] != null) {
                                array2 = GameCanvas.labels[n10].getBytes();
                            }
                        } else {
                            array[n4++] = GloftPSNI.stringData[n9];
                        }
                        if (array2 != null) {
                            System.arraycopy(array2, 0, array, n4, array2.length);
                            n4 += array2.length;
                        }
                    }
                }
            }
            return new String(array, 0, n4, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
