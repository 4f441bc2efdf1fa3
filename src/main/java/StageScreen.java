/*
 * Loads one stage of an isometric map and answers questions about it once it is loaded. loadStage
 * is a step machine: each call runs the step held in loadStep, draws the progress bar and
 * advances. The steps drop the old stage, read the maps, object records, sprites, tile images and
 * scripts from numbered resources, and restore saved state from GameCanvas.recordData or
 * recordBackup. loadStageData must have filled stageTable and tileInfo first, because step 6 and
 * the tile steps index them. Step 11 builds collision and cellObjects, which getCell, isBlocked
 * and isCellBlocked then consult. Positions move between grid space (8.8 fixed point, 256 units
 * per cell), world pixels and screen pixels through gridToWorld, worldToGrid and gridToScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
    static int soundToUnload;
    static SpriteFont[] sheets;
    static Sprite[] objectSprites;
    static boolean stageReady;
    static int markerOverride = -1;
    /**
     * One record of shorts per stage object, in file order, with room for 170. Index 0 is the
     * type, 2 and 3 are world x and y, 4 is the animation and 5 is the palette. For static types,
     * 6 and 7 hold the occupied grid cell (-127 in 6 hides the object), 9 set to 1 mirrors it, and
     * 10 holds a condition id plus 2.
     */
    static short[][] objects;
    /**
     * First and last record index of each kind; a last of -1 means the kind is absent. findObject
     * only searches after lastObject, so a record placed among the static ones is never found by
     * it.
     */
    static int firstObject;
    static int lastObject;
    static int firstSpawn;
    static int lastSpawn;
    static int firstMarker;
    static int lastMarker;
    static int objectCount;
    static Graphics screenGraphics;
    /**
     * 90 bytes per tileset: 15 ground triples, then 15 overlay triples starting at +45, each
     * holding module, palette and flag. A palette of 255 is read as 0, a module of 255 builds no
     * image, and a nonzero ground flag makes the cell blocked.
     */
    static byte[] tileInfo;
    /**
     * Three bytes per stage: ground map index, overlay map index and tileset index, read by step 6
     * at 3 * stage.
     */
    static byte[] stageTable;
    /**
     * Unpacked maps: a width byte and a height byte, then one tile value from 0 to 15 per cell,
     * row by row. Only the current stage's ground and overlay maps are filled.
     */
    static byte[][] maps;
    /**
     * One short per grid cell. In the low two bits, 0 is open, 1 is blocked and 2 means objects
     * occupy the cell, with their cellObjects list number in bits 2 to 9. isCellBlocked reads bits
     * 10 to 15 as a unit slot.
     */
    static short[] collision;
    /**
     * Built in step 11 as 256 lists of four object indices each; -1 marks an empty slot, and
     * entries are read back with & 0xff.
     */
    static byte[] cellObjects;
    static Image bufferImage;
    static int bufferWidth;
    static int bufferHeight;
    static byte[] groundMap;
    static byte[] overlayMap;
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int gridWidth;
    static int gridHeight;
    static int mapScreenHeight;
    /**
     * Element 0 of each array weights grid x and grid y on the horizontal screen axis, and element
     * 1 on the vertical axis. So +1 in grid x moves right and down, and +1 in grid y moves left
     * and down.
     */
    static int[] isoStepX = {128, 128};
    static int[] isoStepY = {-128, 128};
    static int groundMapIndex;
    static int overlayMapIndex;
    static int tilesetIndex;
    static int tilesetOffset;
    static int cameraX;
    static int cameraY;
    static int lastCameraX = -10000;
    static int lastCameraY = -10000;
    static byte[] typeTable;
    static short[] typeTableOffsets;
    static byte[] typeTextIds;
    static int currentStage;
    static int[] cornerTopLeft;
    static int[] cornerTopRight;
    static int[] cornerBottomRight;
    static int[] cornerBottomLeft;
    static int[] spanStartX;
    static int[] spanEndX;
    static int drawAreaX;
    static int drawAreaY;
    static int drawAreaWidth;
    static int drawAreaHeight;
    static byte[] flatSprites;
    static int flatSpriteCount;
    static byte[] groundTiles;
    static byte[] groundPalettes;
    static byte[] overlayTiles;
    static byte[] overlayPalettes;
    static byte[] overlayFlags;
    static byte[] groundFlags;
    static byte[] objectWidths;
    static byte[] objectHeights;
    static int[][] objectBounds;
    static boolean loadingSave;
    static int pendingMessage;
    static Graphics bufferGraphics;
    /**
     * Entries 2 to 17 are opaque colors read by loadStageData. Entries 0 and 1 are overwritten by
     * updateAmbientColor with the light mode and the indoor flag, so they are not colors.
     */
    static int[] lightColors;
    static int nearestIconUnit;
    static int actionKindCount;
    static byte[] actionKinds;
    static int[] actionKindOffsets;
    /**
     * Restored from the save in step 8 at eight bytes each, so it must be allocated before a save
     * is loaded.
     */
    static long[] timers;
    static boolean actionStarted;
    static boolean actionDone;
    static int actionEntryCount;
    static byte[] actionData;
    static int hoverObject;
    static int targetCharacter;
    static int sameTargetTime;
    static int activeAction;
    static int actionRepeats;
    static int actionFrames;
    static int actionMinutes;
    static long actionEndTime;
    static int actionRepeatsDone;
    static boolean actionHidesPlayer;
    static Sprite actionObjectSprite;
    static int actionTargetKey;
    static int savedObjectAnim;
    static int[] walkTarget;
    static byte[] interactionData;
    static byte[] interactionIndex;
    static byte[] routeRecords;
    static int actionId;
    static int actionVariant;
    static int targetAnimDelay;
    static int targetAnim;
    static int highlightedObject;
    static Vector messageQueue;
    /**
     * Game clock as read by isNight and its siblings: every 1000 units are one game minute, so
     * 60,000 units make an hour and 1,440,000 make a day.
     */
    static long gameTime;
    static long timeStep;
    static int lastClockMinute;
    static String[] statChangeLines;
    static int[] choiceValues;
    static int choiceCount;
    static Sprite[] statChangeSprites;
    static boolean highlightDrawn;
    /**
     * Sixteen stage bytes, taken from the type 80 and 81 records or from the save. Index 13 set to
     * 1 marks indoors, 14 forces a lighting level from 1 to 4, and 15 picks the palette and light
     * rules used in steps 8, 10, 16 and 18.
     */
    static byte[] stageSettings;
    /**
     * Thirty-two bytes copied to and from the save. Index 7 holds the current stage, 3 the
     * chapter, 19 to 22 the chapter mask as a big-endian int, and 24 to 26 the follower
     * bookkeeping used in step 1 and startInteraction.
     */
    static byte[] stageState;
    /**
     * Next loadStage step. It runs from 0 through 24, then stays at 25 while loadStage waits for
     * fire or autoPlay.
     */
    static int loadStep;
    static byte[] usedTiles;
    static int previousStage;
    static boolean followerPlaced;
    static boolean stageHasTexts;
    static int ambientColor;
    /**
     * Eight neighbour steps: row 0 holds dx and row 1 holds dy, so direction 0 is (-1,-1),
     * direction 3 is (1,0) and direction 4 is (1,1).
     */
    static final byte[][] directionOffsets;
    static int[] statChangePairs;

    static {
        int[] origin = {0, 0};
        int[] offset = {0, 0};
        cornerTopLeft = new int[]{0, 0};
        cornerTopRight = new int[]{0, 0};
        cornerBottomRight = new int[]{0, 0};
        cornerBottomLeft = new int[]{0, 0};
        spanStartX = new int[32];
        spanEndX = new int[32];
        flatSprites = new byte[64];
        // -1 means no message is queued; step 24 shows a queued text id once the stage is ready
        // and then clears it.
        pendingMessage = -1;
        actionKinds = null;
        actionKindOffsets = null;
        timers = null;
        activeAction = -1;
        walkTarget = new int[]{0, 0};
        messageQueue = new Vector<>();
        previousStage = -1;
        followerPlaced = false;
        stageHasTexts = false;
        directionOffsets = new byte[][]{{-1, 0, 1, 1, 1, 0, -1, -1}, {-1, -1, -1, 0, 1, 1, 1, 0}};
    }

    /**
     * Reads the tables shared by every stage from entries 1, 3 and 4 of resource "/8", then loads
     * the type table. Any exception ends the method quietly and leaves the fields read so far.
     * With release false the resource stays open for the caller.
     */
    static void loadStageData(boolean release) {
        sheets = new SpriteFont[84];
        try {
            GloftPSNI.openResource("/8");
            GloftPSNI.seekEntry(1);
            int tilesetCount;
            int tileInfoSize;
            // Each tileset takes 90 bytes, so a count of 4 reads 360 bytes.
            tileInfo = new byte[tileInfoSize = (tilesetCount = GloftPSNI.readUnsignedByte()) * 90];
            GloftPSNI.readBytesRange(tileInfo, 0, tileInfoSize);
            GloftPSNI.seekEntry(3);
            int stageCount;
            // Three bytes per stage; see stageTable.
            stageTable = new byte[(stageCount = GloftPSNI.readUnsignedByte()) * 3];
            GloftPSNI.readBytesRange(stageTable, 0, stageTable.length);
            GloftPSNI.seekEntry(4);
            lightColors = new int[18];
            // Sixteen RGB triples become opaque ARGB in entries 2 to 17. For example, bytes 0x10,
            // 0x20 and 0x30 give 0xff102030.
            for (int index = 2; index < 18; index++) {
                int red = GloftPSNI.readUnsignedByte();
                int green = GloftPSNI.readUnsignedByte();
                int blue = GloftPSNI.readUnsignedByte();
                lightColors[index] = 0xff000000 | red << 16 | green << 8 | blue;
            }
            // Placeholders only; updateAmbientColor replaces both before any color is picked.
            lightColors[0] = -1;
            lightColors[1] = -1;
            MapRenderer.loadTypeTable();
            if (release) {
                GloftPSNI.closeResource();
                System.gc();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With load true, loads UI sheets 0 to 11 (skipping 10) from "/11" and builds UI actors 0 to
     * 21 on them. With load false, drops those along with every character's sprite, the alert
     * sprites and the stat-change sprites. loadStage loads it in step 0, drops it in step 2 and
     * loads it again in step 22.
     */
    static void loadInterface(boolean load) {
        if (load) {
            GameCanvas.uiSprites = new SpriteFont[13];
            GameCanvas.uiActors = new Sprite[27];
            GloftPSNI.openResource("/11");
            for (int index = 0; index <= 11; index++) {
                if (index != 10) {
                    GameCanvas.loadSprite(index, GameCanvas.uiSprites, index, true, true, 1, true, true);
                }
            }
            // sheetIndices[i] names the uiSprites sheet for uiActors[i]; for example, actors 5 to
            // 9 are built on sheet 9.
            byte[] sheetIndices = {2, 2, 2, 2, 2, 9, 9, 9, 9, 9, 3, 3, 3, 3, 3, 6, 7, 3, 3, 8, 9, 9};
            for (int index = 21; index >= 0; index--) {
                GameCanvas.uiActors[index] = new Sprite(GameCanvas.uiSprites[sheetIndices[index]], 0, 0, null);
            }
            GameCanvas.uiActors[12].anim = -1;
            GameCanvas.uiActors[6].parent = GameCanvas.uiActors[5];
            // Sequence 35 when countdownStep is 0, otherwise 36 while the countdown is active,
            // otherwise 34.
            GameCanvas.uiActors[21].setSeq(GameCanvas.countdownStep == 0 ? 35 : GameCanvas.countdownActive ? 36 : 34);
            GameCanvas.uiActors[8].x = 22528;
            GameCanvas.uiActors[8].y = 28160;
            GameCanvas.uiActors[8].setSeq(8);
            return;
        }
        for (int index = 0; index < GameCanvas.uiActors.length; index++) {
            GameCanvas.uiActors[index] = null;
        }
        for (int index = 0; index < GameCanvas.uiSprites.length; index++) {
            GameCanvas.uiSprites[index] = null;
        }
        if (GameCanvas.characters != null) {
            // Characters are kept in 64 slots; only their sprites are cleared, and the Actor
            // objects remain.
            for (int index = 0; index < 64; index++) {
                if (GameCanvas.characters[index] != null) {
                    GameCanvas.characters[index].sprite = null;
                }
            }
        }
        Actor.alertSprite = null;
        Actor.alertStatSprite = null;
        statChangeSprites = null;
        GameCanvas.uiSprites = null;
        GameCanvas.uiActors = null;
    }

    static void loadFont() {
        GloftPSNI.openResource("/2");
        GameCanvas.font = new SpriteFont();
        // Loads font entry 0 from "/2" and builds images for palettes 0 and 1 before freeMemory
        // and freePalettes discard the source data.
        GameCanvas.font.load(GloftPSNI.loadEntry(0), 0, 2, false, false);
        GloftPSNI.closeResource();
        for (int palette = 0; palette < 2; palette++) {
            GameCanvas.font.buildImages(palette, 0, -1, -1, palette);
        }
        GameCanvas.font.freeMemory();
        GameCanvas.font.freePalettes();
        // Maps each byte value to a glyph index. Any value that is not set stays 0, which is the
        // same glyph the digit '0' uses.
        GameCanvas.font.charMap = new byte[256];
        for (int ch = 48; ch <= 57; ch++) {
            GameCanvas.font.charMap[ch] = (byte) (ch - 48);
        }
        // Entry i maps to glyph 10 + i, with each byte read unsigned. A value listed twice keeps
        // the later index.
        byte[] symbols = {45, 58, 36, 37, 43, 61, 47, 95, 46, 44, 59, 63, -112, 33, -112, 34, 39, 60, 62, 64, -65, -85,
                -69, 35, 42, -100};
        for (int index = 0; index < symbols.length; index++) {
            GameCanvas.font.charMap[symbols[index] & 0xff] = (byte) (10 + index);
        }
        // Byte 128 shares glyph 10 with the first symbol.
        GameCanvas.font.charMap[128] = 10;
        // Capital letters take glyphs 36 to 61; lower-case values are left unmapped.
        for (int ch = 65; ch <= 90; ch++) {
            GameCanvas.font.charMap[ch] = (byte) (ch - 65 + 36);
        }
        // These writes come after the symbol table; 34 also appears there, and this later write
        // wins.
        GameCanvas.font.charMap[34] = 87;
        GameCanvas.font.charMap[40] = 88;
        GameCanvas.font.charMap[41] = 89;
        // Entry i maps to glyph 90 + i, so the last of the 33 entries maps to 122.
        byte[] accented = {-8, -31, -30, -9, -25, -28, -27, -77, -10, -6, -23, -22, -21, -20, -19, -18, -17, -16, -14,
                -13, -12, -11, -26, -24, -29, -2, -5, -3, -1, -32, -15, -7, -4};
        for (int index = 0; index < accented.length; index++) {
            GameCanvas.font.charMap[accented[index] & 0xff] = (byte) (90 + index);
        }
        GameCanvas.font.setSpacing(5);
    }

    /**
     * Reads one palette block from the open resource: a color count, a palette count, then each
     * palette as 16-bit little-endian colors. A read failure is swallowed, which can leave the
     * sheet partly filled.
     */
    static void loadPalettes(int entry, SpriteFont sheet, boolean keepCount) {
        try {
            GloftPSNI.seekEntry(entry);
            int colorCount = GloftPSNI.readUnsignedByte();
            int paletteCount = GloftPSNI.readUnsignedByte();
            // The file's palette count is still read to keep the stream aligned, but the sheet's
            // own count is used, so sheet.palettes must already have that many slots.
            if (keepCount) {
                paletteCount = sheet.paletteCount;
            } else {
                sheet.paletteCount = paletteCount;
                if (sheet.palettes == null || sheet.palettes.length < paletteCount) {
                    sheet.palettes = new short[paletteCount][];
                }
            }
            // GameCanvas.byteBuffer must hold colorCount * 2 bytes.
            byte[] buffer = GameCanvas.byteBuffer;
            for (int palette = 0; palette < paletteCount; palette++) {
                // Example: bytes 0x34 and 0x12 give color 0x1234.
                GloftPSNI.readBytesRange(buffer, 0, colorCount << 1);
                sheet.palettes[palette] = new short[colorCount];
                for (int color = 0; color < colorCount; color++) {
                    sheet.palettes[palette][color] = (short) (buffer[color << 1] & 0xff
                            | (buffer[(color << 1) + 1] & 0xff) << 8);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releases the stage's objects, maps and per-tile tables. Sheets 0 and 1 (ground and overlay
     * tiles, loaded in steps 16 and 18) keep their objects but lose their images. Object sheets
     * from index 3 on are dropped, and sheet 2 is left alone.
     */
    static void unloadStage() {
        collision = null;
        cellObjects = null;
        if (objectSprites != null) {
            for (int index = 0; index < objectSprites.length; index++) {
                objectSprites[index] = null;
            }
        }
        objectSprites = null;
        if (sheets != null) {
            for (int index = 3; index < sheets.length; index++) {
                sheets[index] = null;
            }
            if (sheets[0] != null) {
                sheets[0].clearImages();
            }
            if (sheets[1] != null) {
                sheets[1].clearImages();
            }
        }
        groundTiles = null;
        groundPalettes = null;
        overlayTiles = null;
        overlayPalettes = null;
        overlayFlags = null;
        groundFlags = null;
        objectWidths = null;
        objectHeights = null;
        objectBounds = (int[][]) null;
        actionObjectSprite = null;
        objects = (short[][]) null;
        collision = null;
        cellObjects = null;
        groundMap = null;
        overlayMap = null;
    }

    // Performs one step of stage loading per call and draws the progress bar.
    static void loadStage(Graphics graphics, int stage) {
        // While restarting is set, every call runs step 0 again.
        if (GameCanvas.restarting) {
            loadStep = 0;
        }
        // Fetched on every call but used only by the save restore in step 8.
        Actor player = GameCanvas.characters[0];
        switch (loadStep) {
            case 0:
                // Step 0 frees sound and memory and loads the UI. It also draws one loading tip,
                // chosen only when none is already set.
                GloftPSNI.releaseSound();
                System.gc();
                loadInterface(true);
                Actor.messageQueue.removeAllElements();
                if (GameCanvas.lowMemory) {
                    bufferImage = null;
                    bufferGraphics = null;
                    System.gc();
                }
                GameCanvas.resetKeys();
                if (GameCanvas.loadingTip == null) {
                    GameCanvas.loadingTip = Actor.wrapText(GloftPSNI.decodeString(GloftPSNI.randomInRange(664, 688)), 170);
                }
                if (GameCanvas.loadingTip != null) {
                    GameCanvas.font.drawText(graphics, GameCanvas.loadingTip, 88, 89, 3, 0);
                }
                GameCanvas.slideImage = null;
                break;
            case 1:
                // A follower (stageState 26) is released when the new stage differs from
                // stageState 24, and is put back at Actor.followerOrigin.
                if (stageState[26] > 0 && stage != stageState[24]) {
                    Actor follower;
                    (follower = GameCanvas.characters[stageState[26]]).done = false;
                    // The follower's saved flags[4] goes back into flags[2], and flags[2] is then
                    // set to 20. The partner in stageState[25] has its flags[19] cleared, and all
                    // three stageState entries return to -1.
                    follower.flags[2] = follower.flags[4];
                    follower.flags[3] = 0;
                    follower.flags[4] = -1;
                    stageState[26] = -1;
                    GameCanvas.characters[stageState[25]].flags[19] = -1;
                    stageState[25] = -1;
                    stageState[24] = -1;
                    follower.flags[2] = 20;
                    follower.position[0] = Actor.followerOrigin[0];
                    follower.position[1] = Actor.followerOrigin[1];
                }
                // The stage is stored in stageState[7], which goes into the save, and in
                // currentStage; both are truncated to a byte.
                stageState[7] = (byte) stage;
                currentStage = (byte) stage;
                if (GameCanvas.lowMemory) {
                    GloftPSNI.backgroundImage = null;
                    GloftPSNI.backgroundGraphics = null;
                }
                break;
            case 2:
                loadInterface(false);
                pendingMessage = -1;
                GameCanvas.menuIndex = 0;
                GameCanvas.menuScroll = 0;
                GameCanvas.menuOpen = false;
                // Characters stay frozen from here until step 24 releases them.
                Actor.frozen = true;
                GameCanvas.paused = false;
                statChangeLines = new String[4];
                break;
            case 3:
                MapRenderer.releaseLevelResources();
                GameCanvas.lastSaveTime = 0L;
                break;
            case 4:
                unloadStage();
                groundMap = null;
                overlayMap = null;
                maps = (byte[][]) null;
                break;
            case 5:
                {
                    int count = 0;
                    // Closes any resource an earlier step left open.
                    GloftPSNI.closeResource();
                    // A snapshot still marked at 5777 is kept for steps 8 and 24; a spent one goes.
                    if (GameCanvas.recordBackup != null && GameCanvas.recordBackup[5777] == -1) {
                        GameCanvas.recordBackup = null;
                    }
                    break;
                }
            case 6:
                {
                    // Step 6 reads the stage's two maps from entry 2 of "/8". Each map is stored
                    // as width, height, then width * height / 2 bytes holding two cells each. The
                    // loop ends at overlayMapIndex, so a ground index above the overlay index
                    // would leave the ground map unread.
                    timeStep = 100L;
                    int tableIndex = 3 * stage;
                    groundMapIndex = stageTable[tableIndex + 0];
                    overlayMapIndex = stageTable[tableIndex + 1];
                    tilesetIndex = stageTable[tableIndex + 2];
                    GloftPSNI.openResource("/8");
                    GloftPSNI.seekEntry(2);
                    int mapCount;
                    maps = new byte[mapCount = GloftPSNI.readUnsignedByte()][];
                    for (int mapIndex = 0; mapIndex <= overlayMapIndex; mapIndex++) {
                        int width = GloftPSNI.readUnsignedByte();
                        int height = GloftPSNI.readUnsignedByte();
                        // Example: a 20 by 16 map has 160 packed bytes and unpacks into a 322-byte
                        // array, including the two header bytes.
                        int packedSize = width * height >> 1;
                        if (mapIndex != groundMapIndex && mapIndex != overlayMapIndex) {
                            GloftPSNI.skipBytes(packedSize);
                        } else {
                            int pos = 0;
                            maps[mapIndex] = new byte[width * height + 2];
                            byte[] widthHeader = maps[mapIndex];
                            pos++;
                            widthHeader[0] = (byte) width;
                            byte[] heightHeader = maps[mapIndex];
                            pos++;
                            heightHeader[1] = (byte) height;
                            for (int index = 0; index < packedSize; index++) {
                                int packed = GloftPSNI.readUnsignedByte();
                                // The high nibble is the earlier cell and the low nibble the later
                                // one, so byte 0x3A gives cells 3 and 10.
                                maps[mapIndex][pos++] = (byte) (packed >> 4 & 0xf);
                                maps[mapIndex][pos++] = (byte) (packed & 0xf);
                            }
                        }
                    }
                    GloftPSNI.closeResource();
                    groundMap = maps[groundMapIndex];
                    overlayMap = maps[overlayMapIndex];
                    mapWidth = groundMap[0];
                    mapHeight = groundMap[1];
                    // Byte offset of this stage's tileset inside tileInfo.
                    tilesetOffset = tilesetIndex * 90;
                    int columns = maps[groundMapIndex][0] & 0xff;
                    int rows = maps[groundMapIndex][1] & 0xff;
                    gridWidth = columns;
                    gridHeight = rows;
                    // This works out to (rows + columns) * 8 pixels plus a 71-pixel margin; for
                    // example, 20 columns and 16 rows give 288 + 71 = 359.
                    mapScreenHeight = (rows * isoStepX[1] + columns * isoStepY[1]) * 16 >> 8;
                    mapScreenHeight += 71;
                    break;
                }
            case 7:
                {
                    if (loadingSave) {
                        GameCanvas.gender = GameCanvas.recordData[2];
                    }
                    GloftPSNI.openResource("/15");
                    // Step 7 reads the stage's object records from "/15". seekEntry returns the
                    // entry's byte length, which the loop counts down.
                    int remaining = GloftPSNI.seekEntry(0 + stage);
                    objects = new short[170][];
                    short[] header = new short[4];
                    objectCount = 0;
                    firstObject = 0;
                    lastObject = -1;
                    firstSpawn = 0;
                    lastSpawn = -1;
                    firstMarker = 0;
                    lastMarker = -1;
                    int length;
                    // Each record takes (length + 1) * 2 bytes: four header shorts, one length
                    // short and the body shorts. A body of 6 shorts gives length 10 and uses 22
                    // bytes.
                    for (; remaining > 0; remaining -= length + 1 << 1) {
                        for (int index = 0; index < 4; index++) {
                            header[index] = (short) GloftPSNI.readShort();
                        }
                        length = GloftPSNI.readShort() + 4;
                        objects[objectCount] = new short[length];
                        short[] record = objects[objectCount];
                        System.arraycopy(header, 0, record, 0, 4);
                        for (int index = 4; index < length; index++) {
                            record[index] = (short) GloftPSNI.readShort();
                        }
                        short type;
                        // Records are sorted into spawns (types 74, 75 and 77), statics (types
                        // below 74) and markers (type 78). Other types only count toward
                        // objectCount. A spawn's field 5 is passed through Actor.mirrorUnitId.
                        if (isSpawnType(type = record[0])) {
                            if (lastSpawn < 0) {
                                firstSpawn = objectCount;
                                lastSpawn = objectCount;
                            } else if (objectCount > lastSpawn) {
                                lastSpawn = objectCount;
                            }
                            record[5] = (short) Actor.mirrorUnitId(record[5]);
                        } else if (isStaticObject(type)) {
                            if (lastObject < 0) {
                                firstObject = objectCount;
                                lastObject = objectCount;
                            } else if (objectCount > lastObject) {
                                lastObject = objectCount;
                            }
                        } else if (isMarkerType(type)) {
                            if (lastMarker < 0) {
                                firstMarker = objectCount;
                                lastMarker = objectCount;
                            } else if (objectCount > lastMarker) {
                                lastMarker = objectCount;
                            }
                        }
                        objectCount++;
                    }
                    GloftPSNI.closeResource();
                    // Settings 0 to 7 come from fields 5 to 12 of the type 80 record, and 8 to 15
                    // from fields 4 to 11 of the type 81 record. Both records must exist:
                    // findObject returns -1 otherwise, and indexing objects with -1 throws.
                    int firstSettingsIndex = findObject(80, -1);
                    short[] firstSettings = objects[firstSettingsIndex];
                    for (int index = 0; index < 8; index++) {
                        stageSettings[index] = (byte) firstSettings[index + 5];
                    }
                    int secondSettingsIndex = findObject(81, -1);
                    short[] secondSettings = objects[secondSettingsIndex];
                    for (int index = 8; index < 16; index++) {
                        stageSettings[index] = (byte) secondSettings[index - 8 + 4];
                    }
                    int startIndex;
                    // A type 76 record sets the player's grid position (8.8) from its world x and
                    // y, and sets the player's rank from field 1.
                    if ((startIndex = findObject(76, -1)) >= 0) {
                        worldToGrid(objects[startIndex][2], objects[startIndex][3], GameCanvas.characters[0].position);
                        GameCanvas.characters[0].rank = objects[startIndex][1];
                        GameCanvas.characters[0].walking = false;
                    }
                    // The first type 79 record whose field 5 equals the stage just left puts the
                    // player near the centre of that record's cell, replacing the type 76 start.
                    if (previousStage >= 0) {
                        for (int index = lastObject + 1; index < objectCount; index++) {
                            if (objects[index][0] == 79 && objects[index][5] == previousStage) {
                                getObjectCell(index, GameCanvas.characters[0].position);
                                break;
                            }
                        }
                    }
                    break;
                }
            case 8:
                {
                    // Step 8 restores the player, clock, flags, timers and characters from fixed
                    // offsets in recordData when a save is being loaded. Otherwise it may move
                    // characters back to positions in the snapshot, and in both cases it then sets
                    // the ambient color.
                    if (loadingSave) {
                        for (int index = 0; index < 32; index++) {
                            stageState[index] = GameCanvas.recordData[71 + index];
                        }
                        for (int index = 0; index < 16; index++) {
                            stageSettings[index] = GameCanvas.recordData[103 + index];
                        }
                        for (int index = 0; index < Actor.statCount; index++) {
                            // Stats 5, 7, 9 and 11 are read unsigned and the rest signed, so a
                            // stored byte of -56 becomes 200 for stat 5 but stays -56 for stat 4.
                            if (index >= 4 && index <= 11 && (index - 4) % 2 == 1) {
                                player.stats[index] = GameCanvas.recordData[2 + index] & 0xff;
                            } else {
                                player.stats[index] = GameCanvas.recordData[2 + index];
                            }
                        }
                        GameCanvas.gender = player.stats[0];
                        GameCanvas.actors[0].sprite = GameCanvas.bodySprites[GameCanvas.gender];
                        // Positions, stats 26 and 27 and the other ints are big-endian. The clock
                        // is a big-endian long at 63.
                        player.position[0] = GameUi2.readIntBE(GameCanvas.recordData, 46);
                        player.position[1] = GameUi2.readIntBE(GameCanvas.recordData, 50);
                        player.stats[27] = GameUi2.readIntBE(GameCanvas.recordData, 54);
                        player.stats[26] = GameUi2.readIntBE(GameCanvas.recordData, 58);
                        gameTime = GameUi2.readLongBE(GameCanvas.recordData, 63);
                        for (int index = 0; index < Actor.questFlags.length; index++) {
                            Actor.questFlags[index] = GameCanvas.recordData[119 + index];
                            Actor.eventFlags[index] = GameCanvas.recordData[129 + index];
                        }
                        for (int index = 0; index < player.history.length; index++) {
                            player.history[index] = GameCanvas.recordData[225 + index];
                        }
                        for (int index = 0; index < timers.length; index++) {
                            timers[index] = GameUi2.readLongBE(GameCanvas.recordData, 265 + index * 8);
                        }
                        for (int index = 0; index < 50; index++) {
                            Actor.heroEffects[index] = GameCanvas.recordData[777 + index] & 0xff;
                        }
                        for (int index = 0; index < 168; index++) {
                            Actor.tileFlags[index] = GameCanvas.recordData[827 + index] & 0xff;
                        }
                        Actor.textMode = GameUi2.readIntBE(GameCanvas.recordData, 995);
                        Actor.currentText = "";
                        Actor.pendingSenderId = -1;
                        try {
                            // A fixed 500-byte UTF-8 block; if decoding fails, currentText stays
                            // the empty string set just above.
                            Actor.currentText = new String(GameCanvas.recordData, 999, 500, "UTF-8");
                        } catch (Exception e) {}
                        for (int index = 0; index < 252; index++) {
                            GameCanvas.partPalettes[index] = GameCanvas.recordData[1501 + index];
                        }
                        try {
                            GameCanvas.nameText = new String(GameCanvas.recordData, 1753, 24, "UTF-8");
                        } catch (Exception e) {}
                        GameCanvas.nameBackup = GameCanvas.nameText;
                        if (loadingSave) {
                            stageState[3] = GameCanvas.recordData[74];
                            // The chapter comes from stageState[3], and the chapter mask from
                            // bytes 19 to 22 read as one big-endian int.
                            GameCanvas.chapter = stageState[3];
                            stageState[19] = GameCanvas.recordData[90];
                            stageState[20] = GameCanvas.recordData[91];
                            stageState[21] = GameCanvas.recordData[92];
                            stageState[22] = GameCanvas.recordData[93];
                            GameCanvas.chapterMask = GameUi2.readIntBE(stageState, 19);
                        }
                        // Every character and actor except slot 0 is cleared, so only characters
                        // found in the save slots exist afterwards.
                        for (int index = 1; index < 64; index++) {
                            GameCanvas.characters[index] = null;
                        }
                        for (int index = 1; index < GameCanvas.actors.length; index++) {
                            GameCanvas.actors[index] = null;
                        }
                        // Fifty 80-byte slots start at 1777. Each holds an id, three skill
                        // ids (-1 unused), 43 stats, 21 flag bytes and the two tileKey bytes, then x and y
                        // as ints at 70 and 74, targetIndex at 78 and flip at 79. An id of 0 or less
                        // marks an empty slot.
                        for (int slot = 0; slot < 50; slot++) {
                            int base = 1777 + slot * 80;
                            byte characterId;
                            if ((characterId = GameCanvas.recordData[base + 0]) > 0) {
                                GameCanvas.characters[characterId] = null;
                                System.gc();
                                GameCanvas.characters[characterId] = new Actor(-1, -1, -1, true, true);
                                Actor npc = GameCanvas.characters[characterId];
                                int skillCount = 0;
                                // Only the count of non -1 ids is used, and ids are copied from
                                // the front, so saved skill ids must sit at the start of the three
                                // bytes.
                                for (int index = 0; index < 3; index++) {
                                    if (GameCanvas.recordData[base + 1 + index] != -1) {
                                        skillCount++;
                                    }
                                }
                                if (skillCount > 0) {
                                    npc.skillIds = new byte[skillCount];
                                    for (int index = 0; index < skillCount; index++) {
                                        npc.skillIds[index] = GameCanvas.recordData[base + 1 + index];
                                    }
                                }
                                for (int index = 0; index < 43; index++) {
                                    npc.stats[index] = GameCanvas.recordData[base + 4 + index];
                                }
                                // The stored byte is offset by 356; startInteraction passes
                                // stats[1] to decodeString as a text id.
                                npc.stats[1] += 356;
                                for (int index = 0; index < 21; index++) {
                                    npc.flags[index] = GameCanvas.recordData[base + 47 + index];
                                }
                                // flags[18] and flags[3] are not taken from the save but reset to
                                // -1 and 0.
                                npc.flags[18] = -1;
                                npc.flags[3] = 0;
                                npc.tileKey = new byte[2];
                                for (int index = 0; index < 2; index++) {
                                    npc.tileKey[index] = GameCanvas.recordData[base + 68 + index];
                                }
                                int spriteSlot = 0;
                                // Takes the first free actor slot and records it in flags[5]. The
                                // body model works out to stats[0]; for example, stats[0] = 3
                                // gives animationBase 13 and model 3. If no slot is free, flags[5]
                                // keeps the saved value.
                                while (spriteSlot < GameCanvas.actors.length) {
                                    if (GameCanvas.actors[spriteSlot] != null) {
                                        spriteSlot++;
                                        continue;
                                    }
                                    int animationBase;
                                    int model = ((animationBase = 7 + npc.stats[0] * 2) - 7) / 2;
                                    npc.flags[5] = (byte) spriteSlot;
                                    GameCanvas.actors[spriteSlot] = new Sprite(GameCanvas.bodySprites[model], 0, 0, null);
                                    if (spriteSlot == 0) {
                                        GameCanvas.extraActors[0] = new Sprite(GameCanvas.bodySprites[model], 0, 0, null);
                                    }
                                    break;
                                }
                                npc.position[0] = GameUi2.readIntBE(GameCanvas.recordData, base + 70);
                                npc.position[1] = GameUi2.readIntBE(GameCanvas.recordData, base + 74);
                                npc.targetIndex = GameCanvas.recordData[base + 78];
                                // A nonzero byte 79 sets the sprite's flags to 1, the value
                                // treated as mirrored elsewhere in this class.
                                GameCanvas.actors[npc.flags[5] & 0xff].flags = GameCanvas.recordData[base + 79] != 0 ? 1 : 0;
                            }
                        }
                        GameCanvas.charactersDirty = false;
                    } else if (GameCanvas.chapter != 6 && GameCanvas.recordBackup != null && GameCanvas.currentLocation == GameCanvas.recordBackup[62]) {
                        byte[] data = loadingSave ? GameCanvas.recordData : GameCanvas.recordBackup;
                        for (int slot = 1; slot < 50; slot++) {
                            int base = 1777 + slot * 80;
                            byte characterId;
                            if ((characterId = data[base + 0]) > 0) {
                                Actor npc;
                                (npc = GameCanvas.characters[characterId]).position[0] = GameUi2.readIntBE(data, base + 70);
                                npc.position[1] = GameUi2.readIntBE(data, base + 74);
                                npc.targetIndex = data[base + 78];
                                GameCanvas.actors[npc.flags[5] & 0xff].flags = data[base + 79] != 0 ? 1 : 0;
                            }
                        }
                    }
                    int indoorSetting;
                    int indoor = (indoorSetting = stageSettings[13] == 1 ? 1 : 0) != 0 ? 1 : 0;
                    int lightMode;
                    // Light mode 3 applies at night or when stageSettings[15] is 1; otherwise it
                    // is 1.
                    if (isNight()) {
                        lightMode = 3;
                    } else if (stageSettings[15] == 1) {
                        lightMode = 3;
                    } else {
                        lightMode = 1;
                    }
                    updateAmbientColor(indoor, lightMode);
                    break;
                }
            case 9:
                {
                    if (loadingSave) {
                        // Step 9 hides static objects whose condition fails and loads one sprite
                        // sheet for each type still in use.
                        stageState[2] = GameCanvas.recordData[73];
                    }
                    objectSprites = new Sprite[objectCount];
                    byte[] usedTypes = new byte[74];
                    for (int index = firstObject; index <= lastObject; index++) {
                        try {
                            short type = objects[index][0];
                            int condition;
                            // A field 10 of 2 or more holds condition id + 2; a failing condition
                            // marks the object hidden with -127 in field 6.
                            if ((condition = objects[index][10] - 2) >= 0 && !Actor.checkCondition(condition, null, false)) {
                                objects[index][6] = -127;
                            } else {
                                usedTypes[type] = 1;
                            }
                        } catch (Exception e) {}
                    }
                    int packSize = -1;
                    // Entry numbers run on across the four packs, using the first pack's entry
                    // count. With 20 entries per pack, entry 5 of pack 2 is type 45, loaded into
                    // sheets[48]. Types 74 and above are skipped.
                    for (int pack = 0; pack < 4; pack++) {
                        if (pack == 0) {
                            GloftPSNI.openResource("/16");
                        } else if (pack == 1) {
                            GloftPSNI.openResource("/17");
                        } else if (pack == 2) {
                            GloftPSNI.openResource("/18");
                        } else {
                            GloftPSNI.openResource("/19");
                        }
                        if (pack == 0) {
                            packSize = GloftPSNI.packEntryCount;
                        }
                        for (int entry = 0; entry < GloftPSNI.packEntryCount; entry++) {
                            int type;
                            if ((type = entry + pack * packSize) < 74 && usedTypes[type] == 1) {
                                GameCanvas.loadSprite(entry, sheets, 3 + type, false, false, -1, false, true);
                            }
                        }
                        GloftPSNI.closeResource();
                    }
                    break;
                }
            case 10:
                // Step 10 creates a sprite for each visible static object and builds images only
                // for the palettes those objects use.
                for (int index = firstObject; index <= lastObject; index++) {
                    try {
                        short type = objects[index][0];
                        if (objects[index][6] != -127) {
                            short x = objects[index][2];
                            short y = objects[index][3];
                            SpriteFont sheet = sheets[3 + type];
                            objectSprites[index] = new Sprite(sheet, x, y, null);
                            Sprite sprite = objectSprites[index];
                            short animation = objects[index][4];
                            int palette = objects[index][5];
                            objects[index][4] = animation;
                            sprite.setSeq(animation);
                            if (objects[index][9] == 1) {
                                sprite.flags = 1;
                            }
                            // Starting frames are staggered by x position; an object at x = 37
                            // with 4 frames starts on frame 1.
                            int frameCount = sprite.sprite.animIds[sprite.anim] & 0xff;
                            sprite.frameTime = 0;
                            sprite.frame = x % frameCount;
                            // Sheets hold three equal palette groups: day, night, then evening.
                            // With 6 palettes, palette 1 becomes 3 at night and 5 in the evening,
                            // unless stageSettings[15] is nonzero.
                            if (stageSettings[15] == 0 && isNight()) {
                                palette += sheet.paletteCount / 3;
                            } else if (stageSettings[15] == 0 && isEvening()) {
                                palette += sheet.paletteCount / 3 << 1;
                            }
                            // A negative stored palette is reset to 0, and the object gets a
                            // random animation that is written back into field 4.
                            if (palette < 0) {
                                palette = 0;
                                objects[index][5] = 0;
                                int randomAnimation = GloftPSNI.randomInRange(0, sprite.sprite.animIds.length);
                                objects[index][4] = (short) randomAnimation;
                                sprite.setSeq(randomAnimation);
                            } else {
                                objects[index][5] = (short) palette;
                            }
                            // A palette's images are built only once, so objects sharing a sheet
                            // and palette reuse them.
                            if (sheet.imageCache == null || sheet.imageCache[palette] == null) {
                                sheet.buildImages(palette, 0, -1, -1, palette);
                            }
                        }
                    } catch (Exception e) {}
                }
                // The raw sheet data is freed once all object images exist.
                for (int index = 3; index < sheets.length; index++) {
                    if (sheets[index] != null) {
                        sheets[index].freeMemory();
                    }
                }
                break;
            case 11:
                {
                    // Step 11 builds the collision grid from the ground tiles and then marks the
                    // cells each object covers.
                    byte[] groundData = maps[groundMapIndex];
                    Object cached = null;
                    collision = new short[gridWidth * gridHeight];
                    cellObjects = new byte[1024];
                    for (int row = 0; row < gridHeight; row++) {
                        for (int column = 0; column < gridWidth; column++) {
                            int value = 0;
                            // Only the low nibble is the tile; 0 means no tile.
                            int tile = groundData[2 + column + row * gridWidth] & 0xf;
                            int overrideIndex;
                            byte overrideFlag;
                            // Searches tileOverrides as triples of (stage, tile - 1, flag),
                            // stopping at the first triple for this stage and tile whose flag is
                            // 1.
                            for (overrideIndex = 0; overrideIndex < GameCanvas.tileOverrides.length / 3
                                    && (GameCanvas.tileOverrides[overrideIndex * 3 + 0] != stage
                                    || GameCanvas.tileOverrides[overrideIndex * 3 + 1] + 1 != tile
                                    || (overrideFlag = GameCanvas.tileOverrides[overrideIndex * 3 + 2]) != 1); overrideIndex++) {}
                            // Overridden cells get 3, so they are not 1 while objects are placed;
                            // any that are still 3 become 1 at the end.
                            if (overrideIndex != GameCanvas.tileOverrides.length / 3) {
                                value = 3;
                            } else if (tile == 0 || (tileInfo[tilesetOffset + (tile - 1) * 3 + 2] & 0xff) != 0) {
                                value = 1;
                            }
                            collision[column + row * gridWidth] = (short) value;
                        }
                    }
                    int nextList = 0;
                    for (int index = 0; index < cellObjects.length; index++) {
                        cellObjects[index] = -1;
                    }
                    for (int index = 0; index < objectCount; index++) {
                        short type;
                        int isMarker;
                        // A type 82 record counts only while the chapter lies between fields 5 and
                        // 6, and -1 in field 6 leaves the range open at the top; fields 5 = 2 and
                        // 6 = -1 cover chapter 2 onward. Records of type 74 and above always
                        // count, and statics only when they are not hidden.
                        if (((type = objects[index][0]) != 82
                                || GameCanvas.chapter >= objects[index][5] && (objects[index][6] == -1 || GameCanvas.chapter <= objects[index][6]))
                                && ((isMarker = type >= 74 ? 1 : 0) != 0 || objects[index][6] != -127)) {
                            int width = -1;
                            int depth = -1;
                            if (isMarker == 0) {
                                short animation = objects[index][4];
                                width = MapRenderer.readTableField(type, 1, animation);
                                depth = MapRenderer.readTableField(type, 2, animation);
                            }
                            // Records of type 74 and above get width 1 (max(1, -1)) and depth 1.
                            // An object wider than 4 is treated as a single row as long as its
                            // depth.
                            if (width > 4 || isMarker != 0) {
                                width = Math.max(1, depth);
                                depth = 1;
                            }
                            int flipped = isMarker == 0 && objects[index][9] == 1 ? 1 : 0;
                            int[] cell = {0, 0};
                            short storedX;
                            short storedY;
                            if (isMarker != 0) {
                                storedX = -1;
                                storedY = -1;
                            } else {
                                storedX = objects[index][6];
                                storedY = objects[index][7];
                            }
                            // A cell stored in fields 6 and 7 by an earlier pass is reused, and
                            // field 10 becomes -1. Otherwise the cell is computed and field 10
                            // becomes -2.
                            if (isMarker == 0 && storedX != -1 && storedY != -1) {
                                cell[0] = objects[index][6];
                                cell[1] = objects[index][7];
                                if (isMarker == 0) {
                                    objects[index][10] = -1;
                                }
                            } else {
                                if (isMarker == 0) {
                                    objects[index][10] = -2;
                                }
                                int x = objects[index][2];
                                int y = objects[index][3];
                                // Records of type 74 and above use the same +16, -8 offset as
                                // getObjectCell; statics shift 8 pixels toward the side they face.
                                if (isMarker != 0) {
                                    x += 16;
                                    y -= 8;
                                } else if (flipped != 0) {
                                    x -= 8;
                                } else {
                                    x += 8;
                                }
                                worldToGrid(x, y, cell);
                                // Drops the 8.8 fraction, keeping whole cells.
                                cell[0] >>= 8;
                                cell[1] >>= 8;
                            }
                            if (isMarker == 0) {
                                objects[index][6] = (short) cell[0];
                                objects[index][7] = (short) cell[1];
                            }
                            if (cell[0] < 0) {
                                cell[0] = 0;
                            }
                            if (cell[1] < 0) {
                                cell[1] = 0;
                            }
                            if (flipped != 0) {
                                int swap = width;
                                width = depth;
                                depth = swap;
                            }
                            // Unflipped, the footprint grows +x along depth and -y across width.
                            // Width 2 and depth 3 at cell (10,5) cover x 10 to 12 and y 5 and 4.
                            // Flipped objects swap and mirror these directions.
                            for (int along = 0; along < depth; along++) {
                                for (int across = 0; across < width; across++) {
                                    int gridX;
                                    int gridY;
                                    if (flipped != 0) {
                                        gridX = cell[0] - along;
                                        gridY = cell[1] + across;
                                    } else {
                                        gridX = cell[0] + along;
                                        gridY = cell[1] - across;
                                    }
                                    if (gridX >= 0 && gridX < gridWidth && gridY >= 0 && gridY < gridHeight) {
                                        short current;
                                        int listIndex;
                                        // A cell that already holds objects reuses its list; any
                                        // other cell takes the next of the 256 lists.
                                        if (((current = collision[gridX + gridY * gridWidth]) & 3) == 2) {
                                            listIndex = (current & 0x3fc) >> 2;
                                            for (int slot = 0; slot < 4; slot++) {}
                                        } else {
                                            listIndex = nextList++;
                                        }
                                        // The index is added to the first free slot; a fifth
                                        // object on the same cell is not recorded.
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (cellObjects[listIndex * 4 + slot] == -1) {
                                                cellObjects[listIndex * 4 + slot] = (byte) (index & 0xff);
                                                break;
                                            }
                                        }
                                        short previous;
                                        // Blocked cells keep the value 1 even though their list
                                        // was filled, so isCellBlocked never reads that list.
                                        if ((previous = collision[gridX + gridY * gridWidth]) != 1) {
                                            collision[gridX + gridY * gridWidth] = (short) (2 | listIndex << 2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (int index = 0; index < collision.length; index++) {
                        if (collision[index] == 3) {
                            collision[index] = 1;
                        }
                    }
                    break;
                }
            case 12:
                Actor.loadSpriteSets(false);
                MapRenderer.resetLevel();
                // Weekday values above 6 wrap to 0.
                if (Actor.weekday > 6) {
                    Actor.weekday = 0;
                }
                break;
            case 13:
                {
                    // Step 13 decides from entry 0 of "/9" whether this chapter's scripts belong
                    // to this location, then loads the location's scene data. Locations without a
                    // case below open no resource here.
                    GloftPSNI.openResource("/9");
                    byte[] scriptStages = GloftPSNI.readByteArray(0);
                    GloftPSNI.closeResource();
                    stageHasTexts = GameCanvas.chapter >= 0 && GameCanvas.chapter < scriptStages.length
                            && scriptStages[GameCanvas.chapter] == GameCanvas.currentLocation;
                    GloftPSNI.closeResource();
                    switch (GameCanvas.currentLocation) {
                        case 0:
                            {
                                GloftPSNI.openResource("/24");
                                break;
                            }
                        case 1:
                            {
                                GloftPSNI.openResource("/25");
                                break;
                            }
                        case 2:
                            {
                                GloftPSNI.openResource("/26");
                                break;
                            }
                        case 4:
                            {
                                GloftPSNI.openResource("/28");
                                break;
                            }
                        case 5:
                            {
                                GloftPSNI.openResource("/29");
                                break;
                            }
                        case 7:
                            {
                                GloftPSNI.openResource("/31");
                                break;
                            }
                        case 8:
                            {
                                GloftPSNI.openResource("/32");
                                break;
                            }
                        default:
                            break;
                    }
                    byte[] script;
                    GameUi2.loadScenes(script = GloftPSNI.loadEntry(0));
                    // When this stage has texts, the resource stays open so that step 14 can read
                    // entries 1 and 2.
                    if (!stageHasTexts) {
                        GloftPSNI.closeResource();
                    }
                    break;
                }
            case 14:
                {
                    // Step 14 runs only while the script resource from step 13 is open.
                    if (GloftPSNI.resourcePath == null) {
                        break;
                    }
                    byte[][] lengths;
                    // Start offsets are running sums of the command lengths, plus a final group
                    // holding the total. Lengths {{3,2},{4}} give {{0,3},{5},{9}}.
                    GameCanvas.scriptStarts = new short[(lengths = GloftPSNI.readByteArrays(1)).length + 1][];
                    short offset = 0;
                    int group;
                    for (group = 0; group < lengths.length; group++) {
                        GameCanvas.scriptStarts[group] = new short[lengths[group].length];
                        for (int index = 0; index < lengths[group].length; index++) {
                            GameCanvas.scriptStarts[group][index] = offset;
                            offset += lengths[group][index];
                        }
                    }
                    GameCanvas.scriptStarts[group] = new short[1];
                    GameCanvas.scriptStarts[group][0] = offset;
                    GameCanvas.scriptCommands = GloftPSNI.readShortArrays(2);
                    GloftPSNI.closeResource();
                    break;
                }
            case 16:
                {
                    // Step 16 loads the ground tile sheet from "/13" and chooses its palettes by
                    // time of day unless stageSettings[15] is nonzero. Steps 15 and 20 do nothing.
                    GloftPSNI.openResource("/13");
                    GameCanvas.loadSprite(0, sheets, 0, false, false, 256, false, false);
                    if (stageSettings[15] == 0) {
                        if (isNight()) {
                            loadPalettes(2, sheets[0], true);
                        } else if (isEvening()) {
                            loadPalettes(3, sheets[0], true);
                        } else {
                            loadPalettes(1, sheets[0], true);
                        }
                    } else {
                        loadPalettes(1, sheets[0], true);
                    }
                    GloftPSNI.closeResource();
                    // Marks which of the 15 ground tiles the map uses, so that step 17 builds only
                    // those.
                    usedTiles = new byte[16];
                    int cellCount = mapWidth * mapHeight;
                    for (int index = 0; index < cellCount; index++) {
                        int tile;
                        if ((tile = groundMap[2 + index] & 0xf) > 0) {
                            usedTiles[tile - 1] = 1;
                        }
                    }
                    break;
                }
            case 17:
                // Builds one image per used ground tile from its module and palette, then frees
                // the sheet's source data and palettes.
                for (int tile = 0; tile < 15; tile++) {
                    if (usedTiles[tile] != 0) {
                        int palette = tileInfo[tilesetOffset + tile * 3 + 1] & 0xff;
                        int module = tileInfo[tilesetOffset + tile * 3 + 0] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (module != 255) {
                            sheets[0].buildImages(palette, module, module, -1, palette);
                        }
                    }
                }
                usedTiles = null;
                sheets[0].freeMemory();
                sheets[0].freePalettes();
                break;
            case 18:
                {
                    // Step 18 does the same for the overlay sheet from "/14"; here a
                    // stageSettings[15] value of 2 still follows the time of day.
                    GloftPSNI.openResource("/14");
                    GameCanvas.loadSprite(0, sheets, 1, false, false, 128, false, false);
                    if (stageSettings[15] != 0 && stageSettings[15] != 2) {
                        loadPalettes(1, sheets[1], true);
                    } else if (isNight()) {
                        loadPalettes(2, sheets[1], true);
                    } else if (isEvening()) {
                        loadPalettes(3, sheets[1], true);
                    } else {
                        loadPalettes(1, sheets[1], true);
                    }
                    GloftPSNI.closeResource();
                    usedTiles = new byte[16];
                    int cellCount = mapWidth * mapHeight;
                    for (int index = 0; index < cellCount; index++) {
                        int tile;
                        if ((tile = overlayMap[2 + index] & 0xf) > 0) {
                            tile--;
                            usedTiles[tile] = 1;
                        }
                    }
                    break;
                }
            case 19:
                // Overlay triples start 45 bytes into the tileset.
                for (int tile = 0; tile < 15; tile++) {
                    if (usedTiles[tile] != 0) {
                        int palette = tileInfo[tilesetOffset + 45 + tile * 3 + 1] & 0xff;
                        int module = tileInfo[tilesetOffset + 45 + tile * 3 + 0] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (module != 255) {
                            sheets[1].buildImages(palette, module, module, -1, palette);
                        }
                    }
                }
                sheets[1].freeMemory();
                sheets[1].freePalettes();
                break;
            case 21:
                // Step 21 loads the string table for the current chapter.
                GloftPSNI.loadStringTableWith("/3", 1, 3 + GameCanvas.chapter);
                break;
            case 22:
                loadInterface(true);
                break;
            case 23:
                // The off-screen buffer is created only if step 0 dropped it or none exists yet.
                if (bufferImage == null) {
                    bufferImage = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = bufferImage.getGraphics();
                }
                break;
            case 24:
                {
                    // Step 24 copies each tile's module, palette and flag into flat arrays and
                    // records each visible static object's size and screen bounds. It then
                    // restores quest and moved-object state, starts the stage's scripts and
                    // unfreezes play.
                    groundTiles = new byte[15];
                    groundPalettes = new byte[15];
                    overlayTiles = new byte[15];
                    overlayPalettes = new byte[15];
                    overlayFlags = new byte[15];
                    groundFlags = new byte[15];
                    for (int tile = 0; tile < 15; tile++) {
                        groundTiles[tile] = (byte) (tileInfo[tilesetOffset + tile * 3 + 0] & 0xff);
                        groundPalettes[tile] = (byte) (tileInfo[tilesetOffset + tile * 3 + 1] & 0xff);
                        overlayTiles[tile] = (byte) (tileInfo[tilesetOffset + 45 + tile * 3 + 0] & 0xff);
                        overlayPalettes[tile] = (byte) (tileInfo[tilesetOffset + 45 + tile * 3 + 1] & 0xff);
                        overlayFlags[tile] = (byte) (tileInfo[tilesetOffset + 45 + tile * 3 + 2] * 100 / 100);
                        groundFlags[tile] = (byte) (tileInfo[tilesetOffset + tile * 3 + 2] & 0xff);
                    }
                    objectWidths = new byte[objectCount];
                    objectHeights = new byte[objectCount];
                    objectBounds = new int[objectCount][];
                    for (int index = firstObject; index <= lastObject; index++) {
                        try {
                            short[] record = objects[index];
                            Sprite sprite = objectSprites[index];
                            if (record[6] != -127) {
                                objectWidths[index] = (byte) MapRenderer.readTableField(record[0], 1, record[4]);
                                objectHeights[index] = (byte) MapRenderer.readTableField(record[0], 2, record[4]);
                                // Positions are set in 8.8 form before fillBuffer; the bounds it
                                // returns are shifted back to pixels.
                                sprite.x = record[2] << 8;
                                sprite.y = record[3] << 8;
                                int[] bounds = sprite.fillBuffer();
                                objectBounds[index] = new int[4];
                                objectBounds[index][0] = bounds[0] >> 8;
                                objectBounds[index][1] = bounds[1] >> 8;
                                objectBounds[index][2] = bounds[2] >> 8;
                                objectBounds[index][3] = bounds[3] >> 8;
                            }
                        } catch (Exception e) {}
                    }
                    highlightedObject = -1;
                    hoverObject = -1;
                    stageReady = true;
                    targetCharacter = -1;
                    hoverObject = -1;
                    // The snapshot is used only when re-entering the location stored at its byte
                    // 62. questState[3] is taken only from a real save.
                    if (loadingSave || GameCanvas.recordBackup != null && GameCanvas.currentLocation == GameCanvas.recordBackup[62]) {
                        byte[] data = loadingSave ? GameCanvas.recordData : GameCanvas.recordBackup;
                        for (int index = 0; index < 9; index++) {
                            if (loadingSave || index != 3) {
                                GameCanvas.questState[0 + index] = (short) GameUi2.readShortBE(data, 5779 + index * 2);
                            }
                        }
                        if (GameCanvas.movedObjectIndices != null) {
                            for (int index = 0; index < 1; index++) {
                                // One moved object, stored as four big-endian ints from 5858:
                                // index, x, y and animation.
                                GameCanvas.movedObjectIndices[index] = GameUi2.readIntBE(data, 5858 + index * 4 * 4);
                                GameCanvas.movedObjectX[index] = GameUi2.readIntBE(data, 5858 + (index * 4 + 1) * 4);
                                GameCanvas.movedObjectY[index] = GameUi2.readIntBE(data, 5858 + (index * 4 + 2) * 4);
                                GameCanvas.movedObjectAnims[index] = GameUi2.readIntBE(data, 5858 + (index * 4 + 3) * 4);
                                // The index is checked against the upper bound of objectSprites
                                // only.
                                if (objectSprites != null && GameCanvas.movedObjectIndices[index] < objectSprites.length) {
                                    objectSprites[GameCanvas.movedObjectIndices[index]].x = GameCanvas.movedObjectX[index];
                                    objectSprites[GameCanvas.movedObjectIndices[index]].y = GameCanvas.movedObjectY[index];
                                    objectSprites[GameCanvas.movedObjectIndices[index]].anim = GameCanvas.movedObjectAnims[index];
                                }
                            }
                        }
                    }
                    // Step 7 of the next load looks up the type 79 record whose field 5 matches
                    // this value.
                    previousStage = GameCanvas.currentLocation;
                    cameraX = -1000;
                    cameraY = -1000;
                    GameCanvas.nextScreen = -1;
                    GameCanvas.subState = -1;
                    GameUi.setBlinking(false);
                    GameCanvas.applyChapterMask();
                    ScriptRunner.dispatchEvent(0, previousStage);
                    // A message queued during loading is shown now that the stage is ready.
                    if (pendingMessage >= 0) {
                        Actor.showTextId(pendingMessage);
                        pendingMessage = -1;
                    }
                    Actor.setPartPalette(GameCanvas.characters[0].stats[6], -1, GameCanvas.characters[0].stats[7]);
                    Actor.setPartPalette(-1, GameCanvas.characters[0].stats[8], GameCanvas.characters[0].stats[9]);
                    // Clearing this keeps later loads out of the save branches.
                    loadingSave = false;
                    GloftPSNI.closeResource();
                    Actor.frozen = false;
                    GameCanvas.openJournal = false;
                    break;
                }
            default:
                break;
        }
        System.gc();
        // Once loadStep passes 24, each call waits for fire or autoPlay before switching to screen
        // 21.
        if (loadStep <= 24) {
            loadStep++;
        } else if (GameCanvas.firePressed || GameCanvas.autoPlay) {
            // Music is skipped only when the location equals questState[3] and isFlagClear(1) is
            // false.
            if (GameCanvas.currentLocation != GameCanvas.questState[3] || GameUi2.isFlagClear(1)) {
                GloftPSNI.playMusic(Actor.locationMusic[GameCanvas.currentLocation], 1);
            }
            GameCanvas.screen = 21;
            GameCanvas.subState = 0;
            GameCanvas.screenTimer = 0;
            GameCanvas.logoSprite[0] = null;
            GameCanvas.bannerScrollTime = gameTime + 15000L;
            GameCanvas.resetKeys();
            GameCanvas.dirtyFlags |= 0x7f;
            return;
        }
        if (GameCanvas.autoPlay) {
            GameCanvas.resetKeys();
            return;
        }
        // For a normal load at step 12, the bar is 176 * 11 / 23 = 84 pixels. For a save load at
        // step 12, it is 176 * 20 / 31 = 113.
        GameUi2.drawLoadingBar(loadingSave ? 176 * (loadStep + 8) / 31 : 176 * (loadStep - 1) / 23, loadStep >= 24);
    }

    /**
     * Each frame record is 5 bytes, starting at the animation's offset plus the current frame, and
     * its first byte is the frame id.
     */
    static int getFrameId(Sprite sprite) {
        int offset = (sprite.sprite.animOffsets[sprite.anim] + sprite.frame) * 5;
        return sprite.sprite.animData[offset] & 0xff;
    }

    // Searches the objects after the static ones; variant -1 matches any.
    static int findObject(int type, int variant) {
        for (int index = lastObject + 1; index < objectCount; index++) {
            if (objects[index][0] == type) {
                if (variant == -1) {
                    return index;
                }
                if (objects[index][4] == variant) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the centre of the cell under the object's anchor (+16, -8) in 8.8 form; a raw 600
     * becomes 512 + 127 = 639.
     */
    static void getObjectCell(int index, int[] out) {
        worldToGrid(objects[index][2] + 16, objects[index][3] - 8, out);
        out[0] &= ~0xff;
        out[1] &= ~0xff;
        out[0] += 127;
        out[1] += 127;
    }

    /**
     * Picks ambientColor from lightColors: base 3 indoors or 11 outdoors, plus 0, 2, 4 or 6 from
     * the forced lighting in stageSettings[14] or from the time of day. Outdoors at night with no
     * forced lighting gives 11 + 6 = 17. Only odd indices from 3 to 17 are reached.
     */
    private static void updateAmbientColor(int indoor, int lightMode) {
        lightColors[0] = lightMode;
        lightColors[1] = indoor;
        byte lighting = stageSettings[14];
        int colorIndex = 1 + (lightColors[1] == 0 ? 10 : 2);
        if (lighting == 1) {
            colorIndex += 0;
        } else if (lighting == 2) {
            colorIndex += 2;
        } else if (lighting == 3) {
            colorIndex += 4;
        } else if (lighting == 4) {
            colorIndex += 6;
        } else if (isMorning()) {
            colorIndex += 0;
        } else if (isNight()) {
            colorIndex += 6;
        } else if (isEvening()) {
            colorIndex += 4;
        } else {
            colorIndex += 2;
        }
        ambientColor = lightColors[colorIndex];
    }

    /**
     * World position minus the camera gives screen pixels.
     */
    static void gridToScreen(int x, int y, int[] out) {
        gridToWorld(x, y, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    /**
     * Input is in 8.8 grid units. Grid (256, 0) gives isoX 4096 and isoY 2048, which become 16 and
     * 8 pixels. The map is centred horizontally at mapHeight * 16, with a 63-pixel top margin.
     */
    static void gridToWorld(int x, int y, int[] out) {
        int centerX = mapHeight * 32 / 2;
        int isoX = (x * isoStepX[0] + y * isoStepY[0] >> 8) * 32;
        int isoY = (x * isoStepX[1] + y * isoStepY[1] >> 8) * 16;
        int pixelX = isoX >> 8;
        int pixelY = isoY >> 8;
        int worldX = pixelX + centerX;
        int worldY = pixelY + 63;
        out[0] = worldX;
        out[1] = worldY;
    }

    /**
     * Inverse of gridToWorld in 8.8 form, with 16128 being 63 << 8. World (mapHeight * 16 + 16,
     * 71) gives grid (256, 0).
     */
    static void worldToGrid(int x, int y, int[] out) {
        int centerX = mapHeight * 32 / 2 << 8;
        int fixedX = x << 8;
        int fixedY = y << 8;
        out[0] = (fixedX - centerX) / 32 + (fixedY - 16128) / 16;
        out[1] = (fixedY - 16128) / 16 - (fixedX - centerX) / 32;
    }

    /**
     * Screen position of the object's anchor, with the same +16, -8 offset as getObjectCell and 25
     * pixels added to y.
     */
    static int[] getObjectScreenPos(int index) {
        int[] pos;
        (pos = new int[2])[0] = objects[index][2] + 16 - cameraX + 0;
        pos[1] = objects[index][3] - 8 - cameraY + 25;
        return pos;
    }

    // Checks the four corners of a square of the given size, ignoring the corners on the side it comes from.
    static boolean isBlocked(int x, int y, int fromX, int fromY, int size) {
        // Corners on the side being left are set to 0. Moving right and down clears only the
        // top-left corner. When the position equals the origin, all four are cleared, so the
        // result is false.
        int half = size >> 1;
        int topLeft = getCell(x - half, y - half);
        int topRight = getCell(x + half, y - half);
        int bottomRight = getCell(x + half, y + half);
        int bottomLeft = getCell(x - half, y + half);
        if (x >= fromX) {
            if (y >= fromY) {
                topLeft = 0;
            }
            if (y <= fromY) {
                bottomLeft = 0;
            }
        }
        if (x <= fromX) {
            if (y >= fromY) {
                topRight = 0;
            }
            if (y <= fromY) {
                bottomRight = 0;
            }
        }
        // A value of 1 blocks outright, and other nonzero values are checked by isCellBlocked
        // for unit 0.
        if (topLeft != 0 && (topLeft == 1 || isCellBlocked(topLeft, x, y, 0))
                || topRight != 0 && (topRight == 1 || isCellBlocked(topRight, x, y, 0))
                || bottomRight != 0 && (bottomRight == 1 || isCellBlocked(bottomRight, x, y, 0))
                || bottomLeft != 0 && (bottomLeft == 1 || isCellBlocked(bottomLeft, x, y, 0))) {
            return true;
        }
        return false;
    }

    /**
     * Takes 8.8 grid coordinates. Anything outside the grid, including x = -1, counts as 1
     * (blocked).
     */
    static int getCell(int x, int y) {
        if (x >= 0 && x < gridWidth << 8 && y >= 0 && y < gridHeight << 8) {
            return collision[(x >> 8) + (y >> 8) * gridWidth];
        }
        return 1;
    }

    /**
     * Only statics (types below 74) that are narrower than 5 cells block through a cell's object
     * list. Records of type 74 and above and wide objects in the list do not.
     */
    static boolean isCellBlocked(int cell, int x, int y, int selfIndex) {
        // Bits 10 to 15 hold a unit slot. Such a cell blocks when x or y is -1 or when the unit slot
        // differs.
        if ((cell & 0xfc00) != 0) {
            if (x == -1 || y == -1) {
                return true;
            }
            if (selfIndex != (cell & 0xfc00) >> 10) {
                return true;
            }
        }
        if ((cell & 3) == 2) {
            int listIndex = (cell & 0x3fc) >> 2;
            for (int slot = 0; slot < 4; slot++) {
                byte entry;
                if ((entry = cellObjects[listIndex * 4 + slot]) != -1) {
                    int index = entry & 0xff;
                    int width;
                    if (objects[index][0] < 74 && (width = MapRenderer.readTableField(objects[index][0], 1, objects[index][4])) < 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Types 74, 75 and 77 are counted as spawns by step 7.
     */
    static boolean isSpawnType(int type) {
        if (type != 75 && type != 74 && type != 77) {
            return false;
        }
        return true;
    }

    /**
     * Every type below 74 is a static object with its own sprite sheet slot.
     */
    static boolean isStaticObject(int type) {
        if (type < 74) {
            return true;
        }
        return false;
    }

    private static boolean isMarkerType(int type) {
        if (type == 78) {
            return true;
        }
        return false;
    }

    /**
     * With openMenu set, it only opens the character menu. Otherwise it resolves the action chosen
     * through GameCanvas.selections, checks conditions and price, and positions both characters.
     */
    static void startInteraction(Graphics graphics, boolean openMenu) {
        // Both characters are read from GameCanvas.characters; targetCharacter must hold a valid
        // index when this is called.
        Actor target = GameCanvas.characters[targetCharacter];
        Actor player = GameCanvas.characters[0];
        if (openMenu) {
            MapRenderer.approachUnit(target);
            BattleScreen.showActionMenu(graphics, 4);
            return;
        }
        Sprite targetSprite = GameCanvas.actors[target.flags[5] & 0xff];
        int category = GameCanvas.selections[0];
        int item = GameCanvas.selections[1];
        int subItem;
        int subIndex;
        // One use counter per menu choice: category * 24 + item * 6 + sub-item, with -1 counted as
        // 0. Category 1, item 2, no sub-item gives counter 36. The counter wraps past 255 through
        // the & 0xff.
        int counterIndex = (subIndex = (subItem = GameCanvas.selections[2]) == -1 ? 0 : subItem) + (category * 24 + item * 6);
        target.pathState[counterIndex]++;
        int count = target.pathState[counterIndex] & 0xff;
        int defaultAction = -1;
        // A menu entry keeps the animation at +3, the default action at +4 and the condition count
        // at +6. Conditions follow at +7, four bytes each: negate flag, condition id low and high,
        // and resulting action.
        int offset = MapRenderer.findMenuOffset(category, item);
        int conditionCount = interactionData[offset + 6] & 0xff;
        int animation = 255;
        // Sub-items follow the parent's conditions. Each is 5 bytes (animation at +2, action at
        // +3, condition count at +4) followed by its own conditions; the walk skips earlier
        // sub-items' conditions.
        if (subItem != -1) {
            offset += 7 + conditionCount * 4;
            for (int index = 0; index <= subItem; index++) {
                animation = interactionData[offset + 2] & 0xff;
                defaultAction = interactionData[offset + 3] & 0xff;
                conditionCount = interactionData[offset + 4] & 0xff;
                offset += 5;
                if (index != subItem) {
                    offset += conditionCount * 4;
                }
            }
        } else {
            defaultAction = interactionData[offset + 4] & 0xff;
            conditionCount = interactionData[offset + 6] & 0xff;
            offset += 7;
        }
        int action = defaultAction;
        // The first condition that holds, after the negate flag is applied, picks the action; if
        // none holds, the default stays.
        for (int index = 0; index < conditionCount; index++) {
            int entry = offset + index * 4;
            int condition = interactionData[entry + 1] & 0xff | (interactionData[entry + 2] & 0xff) << 8;
            int result = interactionData[offset + index * 4 + 3] & 0xff;
            int negate = interactionData[offset + index * 4 + 0] & 0xff;
            boolean met = Actor.checkCondition(condition, target, true);
            if (negate == 1) {
                met = !met;
            }
            if (met) {
                action = result;
                break;
            }
        }
        // Category 1 item 3 with the default action tries Actor.addHeroEffect. A result of -2
        // queues a message, -1 or -3 shows text 386, and anything else opens the journal.
        if (category == 1 && item == 3) {
            if (action == defaultAction) {
                int availability;
                if ((availability = Actor.addHeroEffect(target)) != -3 && availability != -1) {
                    if (availability == -2) {
                        Actor.queueMessage(new StringBuffer().append(GloftPSNI.decodeString(target.stats[1]))
                                .append(GloftPSNI.decodeString(387)).toString());
                    } else {
                        GameCanvas.openJournal = true;
                    }
                } else {
                    Actor.showTextId(386);
                    GameCanvas.actionFailed = true;
                }
            }
        } else if (category == 1 && item == 1) {
            if (subItem == 1) {
                GloftPSNI.playSound(GloftPSNI.randomInRange(-1, 0));
            } else if (subItem == 0) {
                GloftPSNI.playSound(GloftPSNI.randomInRange(8, 8));
            }
        } else if (category == 2 && item != 3) {
            GloftPSNI.playSound(-1);
        } else if (action == defaultAction && category == 1 && item == 0 && subItem == 0) {
            int availability;
            if ((availability = Actor.addHeroEffect(target)) != -3 && availability != -1) {
                if (availability != -2 && target.flags[13] >= 57) {
                    Actor.queueMessage(new StringBuffer().append(GloftPSNI.decodeString(target.stats[1]))
                            .append(GloftPSNI.decodeString(385)).toString());
                }
            } else {
                Actor.showTextId(386);
            }
            if (availability != -3) {
                Actor.followerOrigin[0] = target.position[0];
                Actor.followerOrigin[1] = target.position[1];
                GameCanvas.characters[targetCharacter].setRoute(0, 0, -1);
                Actor.showTextId(559);
                stageState[26] = (byte) targetCharacter;
                stageState[25] = (byte) targetCharacter;
            }
            GameCanvas.nextScreen = 0;
            return;
        }
        // 255 means no sub-item animation was found, so the entry's own animation at +3 is used.
        if (animation == 255) {
            int entryOffset = MapRenderer.findMenuOffset(category, item);
            animation = interactionData[entryOffset + 3] & 0xff;
        }
        int actionOffset = Actor.condOffset(action);
        int variantCount = Actor.condData[actionOffset++] & 0xff;
        int variant;
        // Takes the first variant whose [min, max] use range contains the counter; for example, a
        // count of 3 matches a variant with range 2 to 5.
        for (variant = 0; variant < variantCount; variant++) {
            actionOffset = Actor.condEntryOffset(action, variant);
            int minCount = Actor.condData[actionOffset + 0] & 0xff;
            int maxCount = Actor.condData[actionOffset + 1] & 0xff;
            if (count >= minCount && count <= maxCount) {
                break;
            }
        }
        int chosenVariant = variant;
        int price;
        // A positive price greater than player.stats[27] cancels the action with a message and
        // returns to the menu.
        if ((price = BattleScreen.applyStatBlock(target, Actor.condData, actionOffset + 10, false, true)) > 0
                && price > player.stats[27]) {
            Actor.queueMessage(new StringBuffer().append(GloftPSNI.decodeString(388)).append(" ").append(price)
                    .append("$").toString());
            GameCanvas.nextScreen = 0;
            GameCanvas.selectionDepth = 0;
            return;
        }
        Sprite playerSprite;
        (playerSprite = GameCanvas.actors[0]).anim = -1;
        // Animation 60 is replaced by 48 unless the action is 40.
        if (animation == 60 && action != 40) {
            playerSprite.setSeq(48);
        } else {
            playerSprite.setSeq(animation);
        }
        actionId = action;
        actionVariant = chosenVariant;
        int variantOffset = Actor.condEntryOffset(actionId, actionVariant);
        targetAnim = Actor.condData[variantOffset + 3] & 0xff;
        targetAnimDelay = Actor.condData[variantOffset + 4] & 0xff;
        actionStarted = false;
        actionDone = false;
        targetSprite.anim = -1;
        targetSprite.setSeq(0);
        // When the two are within one cell, the player is set diagonally from the target by the
        // variant's distance as a percent of a cell. 50% gives 127, and a mirrored player sprite
        // negates the offset.
        if (Math.abs((player.position[0] >> 8) - (target.position[0] >> 8)) <= 1
                && Math.abs((player.position[1] >> 8) - (target.position[1] >> 8)) <= 1) {
            int distance = (Actor.condData[variantOffset + 2] & 0xff) * 255 / 100;
            if (playerSprite.flags == 1) {
                distance *= -1;
            }
            player.position[0] = target.position[0] - distance;
            player.position[1] = target.position[1] + distance;
        }
        GameCanvas.nextScreen = 9;
    }

    /**
     * Hour = gameTime / 60,000 mod 24; hours 21 through 4 count as night. For example, gameTime
     * 1,260,000 is hour 21, which is night.
     */
    static boolean isNight() {
        long seconds;
        long hour;
        if ((hour = (seconds = gameTime / 1000L * 60L) / 3600L % 24L) < 21L && hour > 4L) {
            return false;
        }
        return true;
    }

    /**
     * Hours 17 to 20.
     */
    static boolean isEvening() {
        long seconds;
        long hour;
        if ((hour = (seconds = gameTime / 1000L * 60L) / 3600L % 24L) >= 17L && hour < 21L) {
            return true;
        }
        return false;
    }

    /**
     * Hours 5 to 8; step 8's light mode and updateAmbientColor use this before isNight and
     * isEvening.
     */
    static boolean isMorning() {
        long seconds;
        long hour;
        if ((hour = (seconds = gameTime / 1000L * 60L) / 3600L % 24L) >= 5L && hour <= 8L) {
            return true;
        }
        return false;
    }
}
