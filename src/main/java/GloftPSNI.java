/*
 * Starts the game as a MIDlet whose canvas runs on its own thread, and keeps the shared static
 * services the rest of the game calls: single-voice sound playback, numbered resource packs,
 * random numbers, table sine, integer square root and a string table with text substitution. A
 * pack is read whole into a per-pack byte cache on first open; openResource then parses its header
 * into entry offsets and sizes, seekEntry moves the shared stream to an entry, and the read
 * helpers decode little-endian values while advancing position. Stream, position, offsets and
 * sizes are shared statics, so one pack is open at a time and callers pair openResource with
 * closeResource, reading entries before another pack is opened. Every sound call goes through one
 * Sound object, which playMusic releases before loading the next and tick releases once playback
 * has ended. Strings are loaded with loadStringTable or loadStringTableWith before getString or
 * decodeString is called.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GloftPSNI extends MIDlet {

    /**
     * Set by the constructor and cleared by destroyApp.
     */
    static GloftPSNI instance;
    static GameCanvas canvas;
    static Display display;
    /**
     * While false, playMusic returns without touching the sound device.
     */
    static boolean soundEnabled;
    private static Sound sound;
    /**
     * One slot per sound id; loadSounds fills slots 0 to 12 from pack /22, and loadSound fills any
     * slot on first use.
     */
    private static byte[][] soundData = new byte[14][];
    /**
     * True only after pauseSound stopped a playing sound, which is what lets resumeSound restart
     * it.
     */
    private static boolean paused;
    /**
     * Id of the last sound that started; releaseSound, pauseSound, resumeSound and tick do nothing
     * while it is negative.
     */
    private static int currentSound;
    /**
     * Kept so resumeSound replays with the same loop count playMusic used.
     */
    private static int loopCount;
    /**
     * Scratch space for skipBytes, created on first use; what it holds is thrown away.
     */
    private static byte[] skipBuffer;
    static InputStream stream;
    /**
     * Path of the open pack, compared by reference in openResource, and null after closeResource.
     */
    static String resourcePath;
    static int packEntryCount;
    /**
     * Holds packEntryCount + 1 values: slot 0 is 0 and slot i + 1 is where entry i ends, measured
     * from the end of the header.
     */
    private static int[] entryOffsets;
    /**
     * The 4-byte entry count plus 4 bytes per end offset.
     */
    private static int headerSize;
    static int[] entrySizes;
    /**
     * Bytes consumed from stream since it started; seekEntry works out skip distances from it, and
     * closeResource sets it to -1.
     */
    private static int position;

    /**
     * Byte length of each pack, indexed by the number in its path; openResource allocates exactly
     * this many bytes for the pack.
     */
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
        // The cache and loaded arrays are sized from resourceSizes so every pack number has a
        // slot, and random is seeded from the clock.
        resourceCount = GloftPSNI.resourceSizes.length;
        GloftPSNI.resourceCache = new byte[GloftPSNI.resourceCount][];
        GloftPSNI.loaded = new boolean[GloftPSNI.resourceCount];
        GloftPSNI.random = new Random(System.currentTimeMillis());
    }

    /**
     * sine masks its index to 0..255, so this must hold at least 256 values before sine or cosine
     * is called.
     */
    static int[] sineTable;
    static int stringCount;
    static int primaryStringCount;
    public static byte[] stringData;
    /**
     * End offsets into stringData: string id spans stringOffsets[id] to stringOffsets[id + 1], and
     * slot 0 stays 0.
     */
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
        GloftPSNI.instance = null;
        GloftPSNI.canvas = null;
    }

    /**
     * startSound and playSound both play once, as playMusic with a loop count of 1.
     */
    static void startSound(final int soundId) {
        playSound(soundId);
    }

    static void playSound(final int soundId) {
        playMusic(soundId, 1);
    }

    /**
     * Negative ids are ignored; paused is cleared even when loading or playing fails, since every
     * exception is swallowed.
     */
    static void playMusic(final int soundId, final int loops) {
        if (soundId < 0 || !GloftPSNI.soundEnabled) {
            return;
        }
        try {
            // The old Sound is released first so loadSound creates a fresh one at full gain for
            // this id.
            releaseSound();
            if (GloftPSNI.sound == null) {
                loadSound(soundId);
                GloftPSNI.sound.setGain(255);
            }
            // A negative count (-1) loops without end, which the device takes as 0.
            GloftPSNI.loopCount = loops < 0 ? 0 : loops;
            GloftPSNI.sound.play(GloftPSNI.loopCount);
            // currentSound is set only once play returns without an exception.
            GloftPSNI.currentSound = soundId;
        } catch (Exception ex) {
        }
        GloftPSNI.paused = false;
    }

    private static void stopAllSounds() {
        releaseSound();
    }

    /**
     * A sound in state 0 is stopped before release, and the reference is cleared so the next
     * playMusic loads anew.
     */
    static void releaseSound() {
        if (GloftPSNI.currentSound < 0 || GloftPSNI.sound == null) {
            return;
        }
        try {
            if (0 == GloftPSNI.sound.getState()) {
                GloftPSNI.sound.stop();
            }
            GloftPSNI.sound.release();
            GloftPSNI.sound = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Preloads entries 0 to 12 of pack /22; slot 13 is left for loadSound to read on demand.
     */
    static void loadSounds() {
        openResource("/22");
        for (int i = 0; i < 13; ++i) {
            GloftPSNI.soundData[i] = loadEntry(i);
        }
        closeResource();
    }

    /**
     * Sound data is read from the pack only when its slot is empty, so cached bytes are reused.
     * openResource closes any pack open at the time, so callers must not be mid-read in another
     * pack. If the Sound cannot be built, the error is printed and sound stays unset.
     */
    private static void loadSound(final int soundId) {
        if (GloftPSNI.soundData[soundId] == null) {
            openResource("/22");
            GloftPSNI.soundData[soundId] = loadEntry(soundId);
            closeResource();
        }
        try {
            GloftPSNI.sound = new Sound(GloftPSNI.soundData[soundId], 1);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error LoadSounds sound file: ").append(soundId).append(ex.toString()).toString());
        }
    }

    /**
     * Drops the cached bytes as well, so the next play of this id reads the pack again.
     */
    static void unloadSound(final int soundId) {
        if (soundId < 0) {
            return;
        }
        releaseSound();
        GloftPSNI.soundData[soundId] = null;
    }

    /**
     * A sound in state 0 is stopped and marked paused; any other state means it has finished, so
     * it is released instead and cannot be resumed.
     */
    static void pauseSound() {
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

    /**
     * paused is cleared whether or not the replay happened.
     */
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
        // pauseSound) is released, as pauseSound does, so the device is free again.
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

    /**
     * Entry layout after the byte seekEntry consumes: one more byte read and discarded, an int row
     * count, then per row an int length and that many 16-bit values. Rows of length 0 stay null.
     */
    static final short[][] readShortArrays(final int entry) {
        seekEntry(entry);
        readUnsignedByte();
        final int rowCount = readInt();
        final short[][] rows = new short[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            final int rowLength = readInt();
            if (rowLength != 0) {
                rows[i] = new short[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    // readShort gives 0 to 65535, and the cast makes values above 32767 negative.
                    rows[i][j] = (short) readShort();
                }
            }
        }
        return rows;
    }

    /**
     * Same layout as readByteArrays with a single row: discarded byte, int length, then the bytes.
     */
    static final byte[] readByteArray(final int entry) {
        seekEntry(entry);
        readUnsignedByte();
        final int length = readInt();
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte) readUnsignedByte();
        }
        return bytes;
    }

    /**
     * Same layout as readShortArrays with one byte per value; empty rows stay null.
     */
    static final byte[][] readByteArrays(final int entry) {
        seekEntry(entry);
        readUnsignedByte();
        final int rowCount = readInt();
        final byte[][] rows = new byte[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            final int rowLength = readInt();
            if (rowLength != 0) {
                rows[i] = new byte[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    rows[i][j] = (byte) readUnsignedByte();
                }
            }
        }
        return rows;
    }

    /**
     * Reads the header byte and count from the entry itself.
     */
    static final int[] readIntArray(final int entry) {
        return readIntArrayCount(entry, 0);
    }

    static final int[] readIntArrayCount(final int entry, int count) {
        seekEntry(entry);
        // A positive count means the count is already known, so no header byte or count is read.
        if (count <= 0) {
            readUnsignedByte();
            count = readInt();
        }
        final int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = readInt();
        }
        return values;
    }

    /**
     * Returns true even when the pack cannot be read, since exceptions are swallowed before the
     * header is parsed.
     */
    static boolean openResource(final String resourcePath) {
        // Only the same String object counts as already open; an equal string held in another
        // object closes and reopens the pack, resetting position to 0.
        if (resourcePath == GloftPSNI.resourcePath) {
            return true;
        }
        if (GloftPSNI.stream != null) {
            closeResource();
        }
        GloftPSNI.resourcePath = resourcePath;
        try {
            // The text after the leading character must be a pack number; anything else throws,
            // and the exception is swallowed.
            final int pack = Integer.parseInt(resourcePath.substring(1));
            // The pack cache may have been dropped to free memory; packs then load afresh.
            if (GloftPSNI.resourceCache == null) {
                GloftPSNI.resourceCache = new byte[GloftPSNI.resourceCount][];
                GloftPSNI.loaded = new boolean[GloftPSNI.resourceCount];
            }
            if (!GloftPSNI.loaded[pack]) {
                GloftPSNI.stream = GloftPSNI.resourcePath.getClass().getResourceAsStream(resourcePath);
                GloftPSNI.resourceCache[pack] = new byte[GloftPSNI.resourceSizes[pack]];
                byte[] buffer = GloftPSNI.resourceCache[pack];
                // One read may return less than the stream holds, so reading goes on until the
                // stream ends or the buffer is full.
                for (int got = 0, n; got < buffer.length && (n = GloftPSNI.stream.read(buffer, got, buffer.length - got)) > 0; got += n) {
                }
                GloftPSNI.stream.close();
                GloftPSNI.loaded[pack] = true;
            }
            // Each open starts a fresh stream at byte 0 of the cached array, so header parsing
            // below always begins at the start.
            GloftPSNI.stream = new ByteArrayInputStream(GloftPSNI.resourceCache[pack]);
        } catch (Exception ex) {
        }
        GloftPSNI.position = 0;
        GloftPSNI.packEntryCount = readInt();
        GloftPSNI.headerSize = 4;
        if (GloftPSNI.entryOffsets != null) {
            GloftPSNI.entryOffsets = null;
        }
        // Arrays from the previous pack are replaced, so offsets and sizes always match the open
        // pack.
        GloftPSNI.entryOffsets = new int[GloftPSNI.packEntryCount + 1];
        if (GloftPSNI.entrySizes != null) {
            GloftPSNI.entrySizes = null;
        }
        GloftPSNI.entrySizes = new int[GloftPSNI.packEntryCount];
        GloftPSNI.entryOffsets[0] = 0;
        for (int i = 0; i < GloftPSNI.packEntryCount; ++i) {
            GloftPSNI.entryOffsets[i + 1] = readInt();
            GloftPSNI.headerSize += 4;
            // Each entry starts with one byte that seekEntry consumes, so its payload size is the
            // gap between end offsets minus one. Example: packEntryCount 2 with offsets 10 and 25 gives a
            // 12-byte header, entry 0 at byte 12 with 9 payload bytes, and entry 1 at byte 22 with
            // 14.
            GloftPSNI.entrySizes[i] = GloftPSNI.entryOffsets[i + 1] - GloftPSNI.entryOffsets[i] - 1;
        }
        return true;
    }

    static int seekEntry(final int entry) {
        int offset;
        // Entries sit at entryOffsets[entry] plus the header size. Every read must keep position
        // current, or this skip distance is wrong.
        if (GloftPSNI.position == (offset = GloftPSNI.entryOffsets[entry] + GloftPSNI.headerSize)) {
            // Already at the entry's first byte, so only that byte is consumed.
            readUnsignedByte();
            return GloftPSNI.entrySizes[entry];
        }
        if (GloftPSNI.position > offset) {
            // Seeking backwards: restart from the beginning of the cached resource
            if (GloftPSNI.stream != null) {
                try {
                    GloftPSNI.stream.close();
                } catch (Exception ex) {
                }
            }
            try {
                final int pack = Integer.parseInt(GloftPSNI.resourcePath.substring(1));
                // Reloads the pack if its cache slot was never filled; here a single read fills
                // the buffer.
                if (!GloftPSNI.loaded[pack]) {
                    GloftPSNI.stream = GloftPSNI.resourcePath.getClass().getResourceAsStream(GloftPSNI.resourcePath);
                    GloftPSNI.resourceCache[pack] = new byte[GloftPSNI.resourceSizes[pack]];
                    GloftPSNI.stream.read(GloftPSNI.resourceCache[pack]);
                    GloftPSNI.loaded[pack] = true;
                }
                GloftPSNI.stream = new ByteArrayInputStream(GloftPSNI.resourceCache[pack]);
            } catch (Exception ex2) {
            }
            // The stream is back at byte 0, so the absolute offset becomes the skip distance.
            GloftPSNI.position = 0;
        } else {
            offset -= GloftPSNI.position;
        }
        // After a backward seek offset is the absolute offset; otherwise it is the distance from
        // the current position.
        skipBytes(offset);
        readUnsignedByte();
        return GloftPSNI.entrySizes[entry];
    }

    /**
     * Skips by reading into the scratch buffer in chunks of up to 256 bytes; position advances by
     * the requested count, not by what read returned.
     */
    static void skipBytes(int remaining) {
        try {
            if (GloftPSNI.skipBuffer == null) {
                GloftPSNI.skipBuffer = new byte[256];
            }
            while (remaining > 256) {
                GloftPSNI.stream.read(GloftPSNI.skipBuffer, 0, 256);
                remaining -= 256;
                GloftPSNI.position += 256;
            }
            if (remaining > 0) {
                GloftPSNI.stream.read(GloftPSNI.skipBuffer, 0, remaining);
                GloftPSNI.position += remaining;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clearing resourcePath makes the next openResource reload headers for any path; System.gc is
     * asked to reclaim the closed pack data.
     */
    static void closeResource() {
        try {
            if (GloftPSNI.resourcePath != null) {
                GloftPSNI.resourcePath = null;
            }
            if (GloftPSNI.stream != null) {
                GloftPSNI.stream.close();
                GloftPSNI.stream = null;
            }
            GloftPSNI.position = -1;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * The mask turns the stream's end-of-data value -1 into 255. If read throws, 0 is returned and
     * position is not advanced.
     */
    static int readUnsignedByte() {
        int read = 0;
        try {
            read = GloftPSNI.stream.read();
            ++GloftPSNI.position;
        } catch (Exception ex) {
        }
        return read & 0xFF;
    }

    /**
     * readBytes and readBytesRange add read's return value to position as it is.
     */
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

    /**
     * Returns null for an entry outside 0 to packEntryCount - 1; otherwise the payload after the
     * entry's first byte, with size taken from entrySizes.
     */
    static byte[] loadEntry(final int entry) {
        byte[] bytes = null;
        try {
            if (entry < 0 || entry >= GloftPSNI.packEntryCount) {
                return null;
            }
            final int size = seekEntry(entry);
            bytes = new byte[size];
            GloftPSNI.position += GloftPSNI.stream.read(bytes);
        } catch (Exception ex) {
        }
        return bytes;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort() {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    /**
     * Little-endian; a fourth byte of 0x80 or more makes the result negative.
     */
    private static int readInt() {
        return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    static int randomInRange(final int min, final int max) {
        if (max != min) {
            int value;
            if ((value = GloftPSNI.random.nextInt()) < 0) {
                value = -value;
            }
            // The result lies in [min, max) when max > min: (3, 7) gives 3 to 6. Equal bounds
            // return that value.
            return min + value % (max - min);
        }
        return max;
    }

    static int randomExcluding(final int min, final int max, final int excluded) {
        if (min <= excluded && excluded <= max) {
            int value;
            // Draws from one fewer value and shifts results at or above excluded up, so excluded is
            // never returned: (0, 5, 2) yields 0, 1, 3 or 4.
            if ((value = randomInRange(min, max - 1)) >= excluded) {
                ++value;
            }
            return value;
        }
        return randomInRange(min, max);
    }

    static int cosine(final int angle) {
        // The table has 256 steps per turn, so 64 is a quarter turn and cosine is sine shifted by
        // it.
        return sine(64 - angle);
    }

    static int sine(final int angle) {
        // The index is masked to 0..255, so a negative argument wraps: cosine(70) reads
        // entry 250.
        return GloftPSNI.sineTable[angle & 0xFF];
    }

    /**
     * Builds the root one bit at a time from bit 15 down. With rest holding value minus root
     * squared, trial is (root + bit) squared minus root squared, so a bit is kept when it still
     * fits. Results stay at or below 65535. Example: 10 keeps bit 2 (rest 6), then bit 1 (rest 1),
     * giving 3.
     */
    static int integerSqrt(final long value) {
        long rest = value;
        long root = 0L;
        long bit = 32768L;
        for (long shift = 15L; bit > 0L; bit >>= 1) {
            final long trial = (root << 1) + bit << (int) shift--;
            if (rest >= trial) {
                root += bit;
                rest -= trial;
            }
        }
        return (int) root;
    }

    /**
     * Loads one table with no second table appended.
     */
    static void loadStringTable(final String path, final int table) {
        loadStringTableWith(path, table, -1);
    }

    /**
     * A table entry holds an int count, that many end offsets, then the text bytes; extraTable's
     * strings are appended after table's, and all earlier string data is dropped.
     */
    static void loadStringTableWith(final String path, final int table, final int extraTable) {
        GloftPSNI.stringCount = 0;
        GloftPSNI.stringOffsets = null;
        GloftPSNI.stringData = null;
        openResource(path);
        // The loop stops at the larger table number, so counts beyond it are never read.
        seekEntry(0);
        // Entry 0 lists a string count per table, numbered from 1. Only the counts of tables table
        // and extraTable are summed.
        for (int max = (extraTable < 0) ? table : Math.max(table, extraTable), i = 1; i <= max; ++i) {
            final int tableCount = readInt();
            if (i == table || i == extraTable) {
                GloftPSNI.stringCount += tableCount;
            }
        }
        seekEntry(table);
        GloftPSNI.primaryStringCount = readInt();
        if (GloftPSNI.stringOffsets != null) {
            GloftPSNI.stringOffsets = null;
        }
        GloftPSNI.stringOffsets = new int[GloftPSNI.stringCount + 1];
        for (int j = 1; j < GloftPSNI.primaryStringCount + 1; ++j) {
            GloftPSNI.stringOffsets[j] = readInt();
        }
        final int primaryLength = GloftPSNI.stringOffsets[GloftPSNI.primaryStringCount];
        int totalLength = primaryLength;
        if (extraTable >= 0) {
            // The second table's text length is its entry size minus its count int and offsets, 4
            // bytes each: an entry of 50 bytes with 3 strings leaves 50 - 16 = 34.
            totalLength += GloftPSNI.entrySizes[extraTable] - (GloftPSNI.stringCount - GloftPSNI.primaryStringCount + 1 << 2);
        }
        if (GloftPSNI.stringData != null) {
            GloftPSNI.stringData = null;
        }
        GloftPSNI.stringData = new byte[totalLength];
        readBytesRange(GloftPSNI.stringData, 0, primaryLength);
        if (extraTable >= 0) {
            // Append the second table after the first one
            seekEntry(extraTable);
            readInt();
            for (int k = GloftPSNI.primaryStringCount + 1; k < GloftPSNI.stringCount + 1; ++k) {
                // Offsets of the second table are shifted by the first table's text length so they
                // index the combined stringData.
                GloftPSNI.stringOffsets[k] = primaryLength + readInt();
            }
            readBytesRange(GloftPSNI.stringData, primaryLength, GloftPSNI.stringOffsets[GloftPSNI.stringCount] - primaryLength);
        }
        closeResource();
    }

    /**
     * Indexes are counted after the primary table, so getString(0) is the first string of the
     * appended table.
     */
    static String getString(final int index) {
        return decodeString(GloftPSNI.primaryStringCount + index);
    }

    /**
     * Returns null for an empty string or when any step throws, such as when insertions outgrow
     * the spare room.
     */
    static String decodeString(final int id) {
        try {
            final int length = GloftPSNI.stringOffsets[id + 1] - GloftPSNI.stringOffsets[id];
            if (length == 0) {
                return null;
            }
            final int start = GloftPSNI.stringOffsets[id];
            // Inserted names, times and labels can add up to 256 bytes beyond the stored length.
            final byte[] out = new byte[length + 256];
            int outLength = 0;
            byte[] insert = null;
            int playerSection = -1;
            int targetSection = -1;
            int playerGender = -1;
            int targetGender = -1;
            if (GameCanvas.characters != null) {
                if (GameCanvas.characters[0] != null) {
                    // With no character at slot 0, playerGender stays -1, so text inside player
                    // sections is dropped.
                    playerGender = GameCanvas.gender;
                }
                // With targetCharacter at 0 or less, targetGender stays -1, so text inside property
                // sections is dropped.
                if (StageScreen.targetCharacter > 0 && GameCanvas.characters[StageScreen.targetCharacter] != null) {
                    targetGender = GameCanvas.characters[StageScreen.targetCharacter].stats[0];
                }
            }
            for (int i = 0; i < length; ++i) {
                insert = null;
                final int pos = start + i;
                // Two-byte markers open or close conditional text sections
                if (GloftPSNI.stringData[pos] == -62) {
                    // After a 0xC2 byte, the next byte either opens a section for value 0 or 1 or
                    // closes whichever section is open. playerSection sections match the player's
                    // gender; targetSection sections match stat 0 of the target character.
                    if (GloftPSNI.stringData[pos + 1] == -67) {
                        ++i;
                        playerSection = ((playerSection >= 0) ? -1 : 0);
                        continue;
                    }
                    if (GloftPSNI.stringData[pos + 1] == -68) {
                        ++i;
                        playerSection = ((playerSection >= 0) ? -1 : 1);
                        continue;
                    }
                    if (GloftPSNI.stringData[pos + 1] == -93) {
                        ++i;
                        targetSection = ((targetSection >= 0) ? -1 : 0);
                        continue;
                    }
                    if (GloftPSNI.stringData[pos + 1] == -94) {
                        ++i;
                        targetSection = ((targetSection >= 0) ? -1 : 1);
                        continue;
                    }
                }
                if (playerSection < 0 || playerSection == playerGender) {
                    if (targetSection < 0 || targetSection == targetGender) {
                        // Bytes are copied one at a time, so multi-byte UTF-8 text passes through
                        // unless it starts with one of the section markers. '|' becomes a newline
                        // and '`' a tab.
                        if (GloftPSNI.stringData[pos] == 124) {
                            out[outLength++] = 10;
                        } else if (GloftPSNI.stringData[pos] == 96) {
                            out[outLength++] = 9;
                        } else if (GloftPSNI.stringData[pos] == 125) {
                            if (GameCanvas.nameText == null) {
                                // With no name set, the marker is simply dropped.
                                continue;
                            }
                            insert = GameCanvas.nameText.getBytes();
                        } else if (GloftPSNI.stringData[pos] == 126) {
                            // Integer division comes first: a gameTime of 2500 gives 2 * 60 = 120.
                            insert = BattleScreen.formatClock(StageScreen.gameTime / 1000L * 60L, true).getBytes();
                        } else if (GloftPSNI.stringData[pos] == 91) {
                            ++i;
                            // A digit after '[' selects every second slot: "[1" reads
                            // labels[2]. The digit byte is consumed.
                            final int labelIndex = GloftPSNI.stringData[pos + 1] - 48 << 1;
                            // A null label inserts nothing; a digit outside the label array's
                            // range throws, so the whole string comes back null.
                            if (GameCanvas.labels[labelIndex] != null) {
                                insert = GameCanvas.labels[labelIndex].getBytes();
                            }
                        } else {
                            out[outLength++] = GloftPSNI.stringData[pos];
                        }
                        if (insert != null) {
                            System.arraycopy(insert, 0, out, outLength, insert.length);
                            outLength += insert.length;
                        }
                    }
                }
            }
            // Decoded as UTF-8 only after all byte-level substitution.
            return new String(out, 0, outLength, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
