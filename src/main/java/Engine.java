/*
 * Runs the isometric map engine: it loads a level in numbered steps, keeps a grid of cell flags,
 * draws the map and units, and drives hero actions, menus and non-player movement. runLoadStep is
 * called once per frame and advances loadStep, filling mapLayers, unitRecords, actors,
 * spriteSheets, cellFlags and slotUnits in that order, then sets ready. Once loaded, drawMap
 * repaints a wrap-around background buffer through drawLayer and then draws animated units and
 * characters straight to the screen, sorted by depth. Movement, hover picking, action execution
 * and the stat summary all read the same cellFlags grid and unitRecords rows. Map coordinates are
 * 8.8 fixed point, with 256 units per cell, and cellToScreen and screenToCell convert between them
 * and pixel space.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {

    private static final int VIEW_TOP = 10;
    /**
     * Bits 9 to 13 of a cell flag hold the index of the character standing on it. isBlocked and
     * updateHover read it as (cell & mask) >> 9, so indices 1 to 31 fit, and 0 means no character.
     */
    private static final int ENTITY_FLAGS_OBSTACLE = 0x3e00;
    /**
     * Bits 2 to 8 of a cell flag hold a slot index when the low two bits equal 2. With seven bits
     * there are at most 128 slots, which is why slotUnits holds 512 bytes (128 slots of four units
     * each).
     */
    private static final int UNIT_FLAG_SLOT_MASK = 0x01fc;

    /**
     * Index 0 holds the front-layer tile sheet, index 1 the back-layer tile sheet, and index 3 +
     * kind the sheet for unit kind 0 to 27. Sheets from index 3 up are dropped by releaseAll,
     * while 0 and 1 only lose their images.
     */
    static FrameSet[] spriteSheets;
    /**
     * Holds one sprite per unit record, in the same order as unitRecords. Entries stay null for
     * marker kinds (28 and up) and for records whose field 5 is -127.
     */
    static Sprite[] actors;
    static boolean ready = false;
    /**
     * Holds one row of 16-bit values per placed level object. Field 0 is the kind (below 28 a
     * drawn sprite, 28 and up a marker), 1 and 2 are screen x and y, 3 the animation, 4 the
     * palette or tag, 5 and 6 the grid column and row, 7 a slot id, 8 a flip flag, and 9 and 10
     * are conditions or placement marks.
     */
    static short[][] unitRecords;
    static short unitRecordCount;
    private static Graphics screen;
    static byte[] mapData;
    static byte[] levelInfo;
    static byte[][] mapLayers;
    /**
     * Holds one flag per map cell, indexed col + row * mapWidth. The low two bits are 0 for
     * walkable, 1 for blocked and 2 for occupied by a unit slot, and the upper bits are described
     * by the two mask constants.
     */
    static short[] cellFlags;
    /**
     * Holds four unit indices per slot, with -1 marking a free place. A slot is found from a cell
     * flag as (cell & UNIT_FLAG_SLOT_MASK) >> 2 and starts at slot << 2.
     */
    private static byte[] slotUnits;
    /**
     * Acts as a wrap-around buffer the size of the view. Map pixel (viewX + i) lands at buffer
     * column (viewX + i) mod width, so scrolling only repaints the strips that come into view.
     */
    static Image background;
    static int layoutWidth;
    static int layoutHeight;
    /**
     * Holds the front tile layer: two header bytes (width and height) followed by one 4-bit tile
     * id per cell, where 0 means an empty cell.
     */
    static byte[] currentLayer = null;
    /**
     * Holds the back tile layer, in the same layout as currentLayer. Its ids index the second half
     * of each 90-byte mapData variant.
     */
    static byte[] nextLayer = null;
    /**
     * Copied from the front layer header during load step 7. drawLayer and the coordinate
     * conversions use these instead of mapWidth and mapHeight.
     */
    private static byte layerCols = -1;
    private static byte layerRows = -1;
    static int mapWidth;
    private static int mapHeight;
    private static int mapBaseY;

    // Isometric axis tables
    static int[] isoAxisX = {128, 128};
    /**
     * Used with isoAxisX as 8.8 basis vectors. A map step of +x moves the screen position by
     * (+128, +128)/256 and a step of +y by (-128, +128)/256, which turns the square grid into a
     * diamond.
     */
    static int[] isoAxisY = {-128, 128};
    private static int frontLayerIndex;
    private static int backLayerIndex;
    private static int variantIndex;
    /**
     * Start of the current tile variant in mapData. Each variant takes 90 bytes: 15 front-tile
     * triples of (frame, palette, flag) followed by 15 back-tile triples of (frame, palette,
     * height offset).
     */
    private static int dataOffset;
    static int viewX;
    static int viewY;
    /**
     * Starts far from any real view position, so the first drawMap sees a large scroll and
     * repaints every quadrant of the buffer.
     */
    static int lastViewX = -10000;
    static int lastViewY = -10000;
    private static byte[] spriteTable = null;
    private static short[] spriteOffsets = null;
    private static byte[] unitNameIds = null;
    /**
     * Set from the load argument in step 2. Step 15 compares it with a character's markers[0] to
     * find companions tied to this level.
     */
    static byte pendingCommand;
    /**
     * The four corners of a redraw area converted to whole cells. drawLayer keeps them between
     * calls, so a call made without fullRedraw reuses the last span.
     */
    private static int[] cornerA = {0, 0};
    private static int[] cornerB = {0, 0};
    private static int[] cornerC = {0, 0};
    private static int[] cornerD = {0, 0};
    /**
     * Hold, for each of up to 32 map rows crossed by a redraw area, the left and right column
     * bounds in 8.8 fixed point.
     */
    private static int[] edgeLeft = new int[32];
    private static int[] edgeRight = new int[32];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Lists the indices of static single-frame units that overlap the background buffer. It is
     * rebuilt by drawMap whenever the view moves and holds at most 64 entries.
     */
    private static byte[] visibleList = new byte[64];
    private static int visibleUnitCount;
    /**
     * slotImageA through slotFlip are indexed by tile id minus one and copied from mapData in load
     * step 25, so drawing does not have to look up the variant tables every frame.
     */
    private static byte[] slotImageA;
    private static byte[] slotImageB;
    private static byte[] slotImageC;
    private static byte[] slotImageD;
    private static byte[] slotOffsetY;
    private static byte[] slotFlip;
    /**
     * unitWidths and unitHeights hold getUnitStat fields 1 and 2 for each record, which step 12
     * treats as the footprint size. unitBounds holds each unit's sprite rectangle in map pixels.
     */
    private static byte[] unitWidths;
    private static byte[] unitHeights;
    private static int[][] unitBounds;
    /**
     * Set while a saved game is being loaded. Load steps 9, 10, 13 and 25 then read saveBuffer
     * instead of building a fresh state, and step 25 clears it.
     */
    static boolean restoring;
    private static int pendingMenuId = -1;
    static Graphics backBuffer;
    static byte nearestUnit;
    private static int actionCount;
    static byte[] actionData = null;
    static int[] actionOffsets = null;
    /**
     * Holds one timer per action record. The array is allocated in loadInteractions and filled
     * from the save buffer when restoring.
     */
    static long[] unitTimers = null;
    static boolean dirty;
    static boolean targetReached;
    private static int interactionCount;
    private static byte[] interactionData;
    static int selectedTarget;
    static int hoverUnit;
    private static int hoverTime;
    static byte currentAction = -1;
    private static byte repeatCount;
    private static int actionDuration;
    private static int actionCost;
    static long arrivalTime;
    private static byte elapsedTicks;
    private static boolean heroHidden;
    private static int actionTick;
    private static Sprite actionTarget;
    private static byte targetSlot;
    private static int savedTargetAnimation;
    /**
     * Holds the map position the hero is moved to by chooseTarget and by the backing branch of
     * startMove.
     */
    private static int[] targetPos = {0, 0};
    static byte[] pathData;
    static byte[] aiData;
    static byte[] scriptData;
    static int actionIndex;
    static int subIndex;
    static int pauseTicks;
    static int moveFrames;
    static int replyType;
    static int lastSpecialUnit;
    /**
     * Each entry is a string whose first character is the type digit written by addMessage.
     * removeMessage drops the oldest entry first.
     */
    static Vector messageLog = new Vector();
    static long gameTime;
    static long progressTime;
    static int lastMinute;
    private static String[] labels;
    /**
     * Holds up to four interaction record indices that match the hovered unit's kind. It is filled
     * by findInteractions and read when the action menu is built.
     */
    static int[] matchingEntries;
    private static int matchCount;
    private static boolean hovering;
    static byte[] variables;
    static byte[] playerState;
    static int loadStep;
    private static byte[] selectedSlots;
    /**
     * Remembers the mode that was active when the last level finished loading. Step 8 of the next
     * load looks for an exit record (kind 33) whose field 4 equals it and places the hero there.
     */
    private static byte startMark = -1;
    static boolean needsRedraw = true;
    /**
     * When set, drawLayer recomputes the row spans from the area corners. drawMap clears it again
     * once a frame passes without a view change.
     */
    private static boolean fullRedraw = true;
    /**
     * Characters collected from the cell grid while firstPass is set. The hero is appended last,
     * and the list is then depth-sorted in place on later frames.
     */
    static Vector visibleUnits = new Vector();
    static boolean firstPass = true;
    private static int sortedUnitCount = 0;
    private static byte timeMode = -1;
    /**
     * Stores two entries per hero stat: the even entry holds the value before applyEffects and the
     * odd entry the value after. Stat 24 is therefore at 48 and 49.
     */
    static int[] statBackup;

    /**
     * Builds the shared UI sprite set once; if both arrays already exist it returns at once. The
     * sprite indices set here are the ones the drawing code relies on, such as 1 and 2 for cursor
     * and marker, 7 for the top bar, 17 and 18 for action overlays and 19 for emotes.
     */
    static void initUiSprites(boolean reload) {
        if(GameState.uiSheets != null && GameState.uiSprites != null) return;
        GameState.uiSheets = new FrameSet[5];
        GameState.uiSprites = new Sprite[21];
        GloftPSNI.openResource("/9");
        GameState.loadAnimation(3, GameState.uiSheets, 3, true, true, 1, true);
        GameState.loadAnimation(0, GameState.uiSheets, 0, true, true, 1, true);
        GameState.loadAnimation(1, GameState.uiSheets, 1, true, true, 1, false);
        GloftPSNI.closeResource();
        GameState.uiSprites[7] = new Sprite(GameState.uiSheets[3], 0, 0, null);
        GameState.uiSprites[0] = new Sprite(GameState.uiSheets[0], 0, 0, null);
        GameState.uiSprites[3] = new Sprite(GameState.uiSheets[0], 0, 0, null);
        GameState.uiSprites[4] = new Sprite(GameState.uiSheets[0], 0, 0, null);
        GameState.uiSprites[1] = new Sprite(GameState.uiSheets[0], 0, 0, null);
        GameState.uiSprites[2] = new Sprite(GameState.uiSheets[0], 0, 0, null);
        GameState.uiSprites[17] = new Sprite(GameState.uiSheets[1], 0, 0, null);
        // Sprites 17 and 18 start with no animation, so they draw nothing until advanceAction or
        // updateMarker gives them one.
        GameState.uiSprites[17].animation = -1;
        GameState.uiSprites[18] = new Sprite(GameState.uiSheets[1], 0, 0, null);
        GameState.uiSprites[18].animation = -1;
        GameState.uiSprites[19] = new Sprite(GameState.uiSheets[1], 0, 0, null);
        GameState.uiSprites[9] = new Sprite(GameState.uiSheets[3], 0, 0, null);
        GameState.uiSprites[10] = new Sprite(GameState.uiSheets[3], 0, 0, null);
        GameState.uiSprites[8] = new Sprite(GameState.uiSheets[3], 64, 70, null);
        GameState.uiSprites[8].setAnimation(9);
        GameState.uiSprites[11] = new Sprite(GameState.uiSheets[1], 0, 0, null);
        GameState.uiSprites[12] = new Sprite(GameState.uiSheets[1], 0, 0, null);
        GameState.uiSprites[20] = new Sprite(GameState.uiSheets[1], 0, 0, null);
    }

    /**
     * Builds the font glyph map. Uppercase ASCII letters 65 to 90 map to glyphs 3 to 28 and digits
     * 48 to 57 to glyphs 29 to 38. Each code in the punctuation list maps to glyph 39 onward in
     * list order, and codes 128 to 159 and 160 to 191 both map to glyphs 57 to 88. Any code not
     * set stays at glyph 0.
     */
    static void loadFont() {
        GloftPSNI.openResource("/1");
        GameState.font = new FrameSet();
        GameState.font.load(GloftPSNI.loadEntry(0), 0, 2, false);
        byte[] punctuation = {46, 44, 33, 63, 39, 34, 58, 59, 36, 64, 45, 43, 47, 94, 40, 41, 37, 62};
        // The resource is closed before rendering, because renderFrames works only on the data
        // already held by the FrameSet.
        GloftPSNI.closeResource();
        GameState.font.renderFrames(1, 0, -1, -1, 0, 1);
        GameState.font.renderFrames(0, 0, -1, -1, 1, 1);
        GameState.font.clearPixels();
        GameState.font.charMap = new byte[256];
        for(int i = 65; i <= 90; i++) GameState.font.charMap[i] = (byte)(i - 65 + 3);
        for(int i = 48; i <= 57; i++) GameState.font.charMap[i] = (byte)(i - 48 + 26 + 3);
        for(int i = 0; i < punctuation.length; i++) GameState.font.charMap[punctuation[i] & 255] = (byte)(39 + i);
        for(int i = 0; i < 32; i++) GameState.font.charMap[128 + i] = (byte)(57 + i);
        for(int i = 0; i < 32; i++) GameState.font.charMap[160 + i] = (byte)(57 + i);
        GameState.font.charMap[192] = 89;
        GameState.font.charMap[169] = 52;
        GameState.font.charMap[209] = 2;
        GameState.font.setSpacing(2);
    }

    // Reads the 15-bit palettes of a sheet from entry 1 of the open resource
    private static void handleSelectionLoad(int entry, FrameSet fs) {
        // Reads every palette of the sheet from entry 1 of the open resource. The first byte gives
        // the colors per palette and the next byte is skipped. Each color is a little-endian
        // 16-bit value turned into ARGB by toArgb, and the sheet's own paletteCount decides how
        // many palettes are read. Any read error is swallowed, which leaves the palettes read so
        // far in place.
        try {
            GloftPSNI.openEntry(1);
            int colors = GloftPSNI.readByte();
            GloftPSNI.readByte();
            int count = fs.paletteCount;
            for(int p = 0; p < count; p++) {
                fs.palettes[p] = new int[colors];
                for(int c = 0; c < colors; c++)
                    fs.palettes[p][c] = toArgb(GloftPSNI.readByte() | GloftPSNI.readByte() << 8);
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * Drops per-level data so the next level can load into fresh arrays. Unit sheets from index 3
     * are released entirely, but sheets 0 and 1 keep their objects and lose only their images,
     * because load steps 16 and 18 load into the same indices again.
     */
    static void releaseAll() {
        cellFlags = null;
        slotUnits = null;
        if(actors != null) {
            for(int i = 0; i < actors.length; i++) actors[i] = null;
        }
        actors = null;
        if(spriteSheets != null) {
            for(int i = 3; i < spriteSheets.length; i++) spriteSheets[i] = null;
            if(spriteSheets[0] != null) spriteSheets[0].images = null;
            if(spriteSheets[1] != null) spriteSheets[1].images = null;
        }
        slotImageA = null;
        slotImageB = null;
        slotImageC = null;
        slotImageD = null;
        slotOffsetY = null;
        slotFlip = null;
        unitWidths = null;
        unitHeights = null;
        unitBounds = null;
        actionTarget = null;
        unitRecords = null;
        cellFlags = null;
        slotUnits = null;
        currentLayer = null;
        nextLayer = null;
        // Resets the UI state so that no menu stays open and movement is allowed after a level
        // change.
        GameState.activeMenu = -1;
        GameState.movementEnabled = true;
        Character.dialogOpen = false;
        Character.dialogLine = 0;
    }

    /**
     * Performs one step of level loading per call, selected by loadStep, then draws a progress
     * screen and increments loadStep. It returns true only from step 25, after the last step has
     * finished. Later steps depend on earlier ones: 7 fills the map layers, 8 the unit records, 10
     * and 11 the sprites, and 12 the cell grid built from both. Steps with no case (such as 20 and
     * 22 to 24) only redraw the progress bar.
     */
    static boolean runLoadStep(Graphics g, int level) {
        Character hero = GameState.roster[0];
        switch(loadStep) {
            case 1:
                // firstPass must be set so that the first drawLayer call of layer 3 rebuilds the
                // visible character list for the new level.
                firstPass = true;
                visibleUnits.removeAllElements();
                GloftPSNI.stopSounds();
                GameState.updateCommands(true);
                Character.messages.removeAllElements();
                Character.clearQueue();
                g.setColor(0);
                g.fillRect(0, 0, 128, 140);
                break;
            case 2:
                // The load argument is saved both as player state and as pendingCommand, which
                // step 15 matches against character markers.
                playerState[7] = (byte)level;
                pendingCommand = (byte)level;
                break;
            case 3:
                pendingMenuId = -1;
                if(GameState.loadStep != 0) {
                    Character.reset();
                    // Resetting Character timers is skipped when loadStep is 0, which is the
                    // ordinary level change as opposed to a new game or restore.
                    Character.updateTimers(true);
                }
                labels = new String[4];
                break;
            case 4:
                resetUnits();
                break;
            case 5:
                releaseAll();
                currentLayer = null;
                nextLayer = null;
                mapLayers = null;
                break;
            case 6:
                for(int i = 0; i < 5; i++) {}
                break;
            case 7: {
                progressTime = 100L;
                // levelInfo stores three bytes per level: front layer index, back layer index and
                // tile variant. For example level 2 reads bytes 6, 7 and 8.
                int infoIndex = 3 * level;
                frontLayerIndex = levelInfo[infoIndex];
                backLayerIndex = levelInfo[infoIndex + 1];
                variantIndex = levelInfo[infoIndex + 2];
                GloftPSNI.openResource("/7");
                GloftPSNI.openEntry(2);
                int layerCount = GloftPSNI.readByte();
                mapLayers = new byte[layerCount][];
                // The layers are stored one after another, so every layer up to the back layer
                // must be read or skipped in order. Only the front and back layers are kept, and
                // frontLayerIndex must not exceed backLayerIndex for the front layer to be
                // reached.
                for(int layer = 0; layer <= backLayerIndex; layer++) {
                    int width = GloftPSNI.readByte();
                    int height = GloftPSNI.readByte();
                    // Two tiles share a byte. For example a 10 by 8 layer has 80 tiles in 40
                    // packed bytes and is unpacked into an array of 82 bytes including the size
                    // header.
                    int packedRowBytes = width * height >> 1;
                    if(layer != frontLayerIndex && layer != backLayerIndex) GloftPSNI.skipBytes(packedRowBytes);
                    else {
                        int pos = 0;
                        mapLayers[layer] = new byte[width * height + 2];
                        mapLayers[layer][pos++] = (byte)width;
                        mapLayers[layer][pos++] = (byte)height;
                        // Two 4-bit tiles per byte
                        for(int k = 0; k < packedRowBytes; k++) {
                            int nib = GloftPSNI.readByte();
                            // The high nibble holds the even tile and the low nibble the odd tile,
                            // in row-major order.
                            mapLayers[layer][pos++] = (byte)(nib >> 4 & 15);
                            mapLayers[layer][pos++] = (byte)(nib & 15);
                        }
                    }
                }
                GloftPSNI.closeResource();
                currentLayer = mapLayers[frontLayerIndex];
                nextLayer = mapLayers[backLayerIndex];
                layerCols = currentLayer[0];
                layerRows = currentLayer[1];
                // Each variant takes 90 mapData bytes, so variant 2 starts at offset 180.
                dataOffset = variantIndex * 90;
                int w = mapLayers[frontLayerIndex][0] & 255;
                int h = mapLayers[frontLayerIndex][1] & 255;
                mapWidth = w;
                mapHeight = h;
                // Uses the lower screen corner of the diamond. For a 10 by 8 map, (8*128 +
                // 10*128)*14 >> 8 is 126, which plus 42 gives 168.
                mapBaseY = ((h * isoAxisX[1] + w * isoAxisY[1]) * 14 >> 8) + 42;
                break;
            }
            case 8: {
                GloftPSNI.openResource("/12");
                GloftPSNI.openEntry(0 + level);
                // At most 140 records fit. Reading stops at the first row whose length byte is 0.
                unitRecords = new short[140][];
                unitRecordCount = 0;
                int rowLen;
                while((rowLen = GloftPSNI.readByte()) != 0) {
                    unitRecords[unitRecordCount] = new short[rowLen];
                    for(int i = 0; i < rowLen; i++)
                        unitRecords[unitRecordCount][i] = (short)(GloftPSNI.readByte() | GloftPSNI.readByte() << 8);
                    unitRecordCount++;
                }
                GloftPSNI.closeResource();
                // The level must contain records of kinds 34 and 35. Their fields 4 to 11 and 3 to
                // 10 seed variables 0 to 7 and 8 to 15, and a missing record would make
                // findUnitIndex return -1.
                int lowVarsUnit = findUnitIndex(34, -1);
                short[] lowVars = unitRecords[lowVarsUnit];
                for(int i = 0; i < 8; i++) variables[i] = (byte)lowVars[i + 4];
                int highVarsUnit = findUnitIndex(35, -1);
                short[] highVars = unitRecords[highVarsUnit];
                for(int i = 8; i < 16; i++) variables[i] = (byte)highVars[i - 8 + 3];
                int startUnit;
                // The kind-30 record gives the default hero start, taken as the center of its
                // cell.
                if((startUnit = findUnitIndex(30, -1)) >= 0) unitToScreen(startUnit, GameState.roster[0].position);
                // When arriving from another level, the exit record (kind 33) whose field 4 equals
                // startMark overrides the default start.
                if(startMark >= 0) {
                    for(int i = 0; i < unitRecordCount; i++) {
                        if(unitRecords[i][0] == 33 && unitRecords[i][4] == startMark) {
                            unitToScreen(i, GameState.roster[0].position);
                            break;
                        }
                    }
                }
                break;
            }
            case 9: {
                if(restoring) {
                    // The save buffer uses fixed offsets: player state at 55, variables at 87,
                    // stats from 2, position at 38 and 42, the clock at 47, stat 24 at 1066, and the
                    // per-character records from 1403.
                    System.arraycopy(GameState.saveBuffer, 55, playerState, 0, 32);
                    System.arraycopy(GameState.saveBuffer, 87, variables, 0, 16);
                    for(int i = 0; i < Character.statCount; i++) {
                        // Stats 3, 5, 7 and 9 are read unsigned (0 to 255), while every other stat
                        // is read as a signed byte.
                        if(i >= 2 && i <= 9 && (i - 2) % 2 == 1) hero.stats[i] = GameState.saveBuffer[2 + i] & 255;
                        else hero.stats[i] = GameState.saveBuffer[2 + i];
                    }
                    GameState.objects[0].frameSet = GameState.animations[hero.stats[0]];
                    hero.position[0] = GameState.readInt(GameState.saveBuffer, 38);
                    hero.position[1] = GameState.readInt(GameState.saveBuffer, 42);
                    hero.stats[24] = GameState.readInt(GameState.saveBuffer, 1066);
                    gameTime = GameState.readLong(GameState.saveBuffer, 47);
                    System.arraycopy(GameState.saveBuffer, 103, Character.achievementFlags, 0, Character.achievementFlags.length);
                    for(int i = 0; i < Character.buttonStates.length; i++)
                        Character.buttonStates[i] = GameState.saveBuffer[111 + i] == 1;
                    for(int i = 0; i < 16; i++)
                        Character.timers[i] = GameState.readLong(GameState.saveBuffer, 115 + (i << 3));
                    System.arraycopy(GameState.saveBuffer, 313, hero.itemData, 0, hero.itemData.length);
                    for(int i = 0; i < unitTimers.length; i++)
                        unitTimers[i] = GameState.readLong(GameState.saveBuffer, 353 + (i << 3));
                    for(int i = 0; i < 168; i++) Character.stageFlags[i] = GameState.saveBuffer[890 + i] & 255;
                    Character.lineCount = GameState.readInt(GameState.saveBuffer, 1058);
                    Character.currentText = "";
                    Character.currentTextId = -1;
                    Character.currentText = GloftPSNI.getString(Character.currentTextId = GameState.readInt(GameState.saveBuffer, 1062));
                    GameState.playerSkin = GloftPSNI.getString(GameState.readInt(GameState.saveBuffer, 1399));
                    // Companion slots are cleared before the saved characters are rebuilt, so no
                    // character from the previous level survives a restore.
                    for(int i = 1; i < GameState.roster.length; i++) GameState.roster[i] = null;
                    for(int i = 1; i < GameState.objects.length; i++) GameState.objects[i] = null;
                    // 25 saved characters of 78 bytes each
                    for(int i = 0; i < 25; i++) {
                        // Each 78-byte record holds a slot byte, three groups of six ability bytes
                        // padded with -1, 35 stat bytes at +19, 21 state bytes at +54 and 3 marker
                        // bytes at +75. That adds up to 1 + 18 + 35 + 21 + 3 = 78.
                        int recordStart = 1403 + i * 78;
                        byte slot;
                        // A slot of 0 or below marks an unused record.
                        if((slot = GameState.saveBuffer[recordStart]) > 0) {
                            GameState.roster[slot] = null;
                            GameState.roster[slot] = new Character(-1, -1, -1, true, true);
                            Character loaded = GameState.roster[slot];
                            int abilityCount = 0;
                            // The non -1 entries are counted and then copied from the start of the
                            // group, so saved ability lists are expected to be packed at the
                            // front.
                            for(int k = 0; k < 6; k++)
                                if(GameState.saveBuffer[recordStart + 1 + k] != -1) abilityCount++;
                            if(abilityCount > 0) {
                                loaded.abilities = new byte[abilityCount];
                                System.arraycopy(GameState.saveBuffer, recordStart + 1, loaded.abilities, 0, abilityCount);
                            }
                            int extraCount = 0;
                            for(int k = 0; k < 6; k++)
                                if(GameState.saveBuffer[recordStart + 7 + k] != -1) extraCount++;
                            if(extraCount > 0) {
                                loaded.extraAbilities = new byte[extraCount];
                                System.arraycopy(GameState.saveBuffer, recordStart + 7, loaded.extraAbilities, 0, extraCount);
                            }
                            int lastCount = 0;
                            for(int k = 0; k < 6; k++)
                                if(GameState.saveBuffer[recordStart + 13 + k] != -1) lastCount++;
                            if(lastCount > 0) {
                                loaded.lastAbilities = new byte[lastCount];
                                for(int k = 0; k < lastCount; k++)
                                    loaded.lastAbilities[k] = GameState.saveBuffer[recordStart + 13 + k];
                            }
                            for(int k = 0; k < 35; k++)
                                loaded.stats[k] = GameState.saveBuffer[recordStart + 19 + k];
                            loaded.stats[1] += 196;
                            System.arraycopy(GameState.saveBuffer, recordStart + 54, loaded.state, 0, 21);
                            // A waypoint index of -1 makes updateCharacters take the path start
                            // from the character's spawn record again on its first move.
                            loaded.state[18] = -1;
                            loaded.state[3] = 0;
                            loaded.markers = new byte[3];
                            System.arraycopy(GameState.saveBuffer, recordStart + 75, loaded.markers, 0, 3);
                            // The character takes the first free entry in objects, and state[5]
                            // records that index so later code can find its sprite. The expression
                            // animSet reduces to stats[0], so the animation set is chosen by character
                            // type.
                            for(int k = 0; k < GameState.objects.length; k++) {
                                if(GameState.objects[k] == null) {
                                    int animSet = 7 + (loaded.stats[0] << 1);
                                    int animIndex = (animSet - 7) / 2;
                                    loaded.state[5] = (byte)k;
                                    GameState.objects[k] = new Sprite(GameState.animations[animIndex], 0, 0, null);
                                    if(k == 0)
                                        GameState.effects[0] = new Sprite(GameState.animations[animIndex], 0, 0, null);
                                    break;
                                }
                            }
                        }
                    }
                    // Presets the queued action flags, so the restored game starts with flag 2 set
                    // and the others cleared.
                    GameState.queuedActions[0] = -1;
                    GameState.queuedActions[1] = -1;
                    GameState.queuedActions[2] = 1;
                    GameState.queuedActions[3] = 0;
                    GameState.queuedActions[4] = 0;
                    GameState.queuedActions[5] = 0;
                    GameState.queuedActions[6] = 0;
                }
                int offType;
                if((offType = currentLayer[3] & 15) > 0 && (mapData[dataOffset + (offType - 1) * 3 + 2] & 255) != 0) {}
                break;
            }
            case 10: {
                if(restoring) playerState[2] = GameState.saveBuffer[57];
                actors = new Sprite[unitRecordCount];
                // Marks which unit kinds below 28 occur in this level, so that only their sheets
                // are loaded.
                byte[] present = new byte[28];
                for(int i = 0; i < unitRecordCount; i++) {
                    short kind;
                    if((kind = unitRecords[i][0]) < 28) present[kind] = 1;
                }
                int perFile = -1;
                // Unit sheets are spread over four resources. A kind is entry + file * perFile,
                // where perFile is the entry count of the first resource. With 8 entries per file,
                // entry 2 of file 1 gives kind 10, stored at spriteSheets[13].
                for(int file = 0; file < 4; file++) {
                    if(file == 0) GloftPSNI.openResource("/13");
                    else if(file == 1) GloftPSNI.openResource("/14");
                    else if(file == 2) GloftPSNI.openResource("/15");
                    else GloftPSNI.openResource("/16");
                    if(file == 0) perFile = GloftPSNI.entryCount;
                    for(int entry = 0; entry < GloftPSNI.entryCount; entry++) {
                        int kind;
                        if((kind = entry + file * perFile) < 28 && present[kind] == 1) {
                            GameState.loadAnimation(entry, spriteSheets, 3 + kind, false, false, -1, false);
                            FrameSet fs = spriteSheets[3 + kind];
                            // Palette color 0 is set to zero, which is fully transparent ARGB, so
                            // the first color index draws as see-through.
                            for(int p = 0; p < fs.palettes.length; p++)
                                if(fs.palettes[p] != null) fs.palettes[p][0] = 0;
                        }
                    }
                    GloftPSNI.closeResource();
                }
                break;
            }
            case 11: {
                for(int i = 0; i < unitRecordCount; i++) {
                    short kind = unitRecords[i][0];
                    boolean isMarker = kind >= 28;
                    // Records with field 5 equal to -127 get no sprite; step 25, drawMap and the
                    // other loops skip them the same way.
                    if(!isMarker && unitRecords[i][5] != -127) {
                        short sx = unitRecords[i][1];
                        short sy = unitRecords[i][2];
                        FrameSet fs = spriteSheets[3 + kind];
                        actors[i] = new Sprite(fs, sx, sy, null);
                        Sprite sp = actors[i];
                        short animation = unitRecords[i][3];
                        short storedPalette = unitRecords[i][4];
                        unitRecords[i][3] = animation;
                        sp.setAnimation(animation);
                        if(unitRecords[i][8] == 1) sp.flip = 1;
                        int groupSize = sp.frameSet.groupSizes[sp.animation] & 255;
                        sp.frameTick = 0;
                        // Starting each sprite's frame step at x mod group size keeps identical
                        // neighbouring units from animating in lockstep.
                        sp.frameStep = sx % groupSize;
                        short palette = storedPalette;
                        // A negative palette means a random variant: palette 0 with a random
                        // animation group, both written back into the record so drawing stays
                        // consistent.
                        if(storedPalette < 0) {
                            palette = 0;
                            unitRecords[i][4] = 0;
                            int randomAnim = GloftPSNI.random(0, sp.frameSet.groupSizes.length);
                            unitRecords[i][3] = (short)randomAnim;
                            sp.setAnimation(randomAnim);
                        } else unitRecords[i][4] = palette;
                        // Frames are rendered for the flipped orientation (flag 2) only when the
                        // unit is mirrored, and only if that palette is not already rendered with
                        // the needed flag.
                        int flags = unitRecords[i][8] == 1 ? 2 : 1;
                        if(fs.images == null || fs.images[palette] == null || (fs.drawFlags & flags) == 0)
                            fs.renderFrames(palette, 0, -1, -1, palette, flags);
                    }
                }
                // Once all frames are rendered into images, the raw pixel data is no longer needed
                // and is dropped.
                for(int i = 3; i < spriteSheets.length; i++)
                    if(spriteSheets[i] != null) spriteSheets[i].clearPixels();
                break;
            }
            case 12: {
                byte[] bs = mapLayers[frontLayerIndex];
                // Assumes the front layer has the same size as mapWidth by mapHeight, which were
                // taken from it in step 7.
                cellFlags = new short[mapWidth * mapHeight];
                slotUnits = new byte[512];
                for(int row = 0; row < mapHeight; row++) {
                    for(int col = 0; col < mapWidth; col++) {
                        int cellFlag = 0;
                        int tile = bs[2 + col + row * mapWidth] & 15;
                        byte overrideValue = 0;
                        int k;
                        // cellOverrides holds triples (level argument, tile - 1, value). The loop
                        // stops at the first triple for this level and tile whose value is 1, so a
                        // match always leaves overrideValue at 1 and gives cellFlag 3.
                        for(k = 0; k < GameState.cellOverrides.length / 3 && (GameState.cellOverrides[k * 3] != level
                                || GameState.cellOverrides[k * 3 + 1] + 1 != tile
                                || (overrideValue = GameState.cellOverrides[k * 3 + 2]) != 1); k++) {}
                        if(k != GameState.cellOverrides.length / 3) {
                            if(overrideValue == 1) cellFlag = 3;
                        } else if(tile == 0 || (mapData[dataOffset + (tile - 1) * 3 + 2] & 255) != 0) cellFlag = 1;
                        cellFlags[col + row * mapWidth] = (short)cellFlag;
                    }
                }
                int slotNext = 0;
                // All slot entries start free. Each new slot is numbered from slotNext, and
                // slotUnits has room for 128 slots.
                for(int i = 0; i < slotUnits.length; i++) slotUnits[i] = -1;
                for(int unit = 0; unit < unitRecordCount; unit++) {
                    short kind = unitRecords[unit][0];
                    boolean isMarker = kind >= 28;
                    int width = -1;
                    int height = -1;
                    if(!isMarker) {
                        short animation = unitRecords[unit][3];
                        width = getUnitStat(kind, 1, animation);
                        height = getUnitStat(kind, 2, animation);
                    }
                    // Markers and units wider than 4 occupy a single cell.
                    if(width > 4 || isMarker) {
                        width = 1;
                        height = 1;
                    }
                    boolean flipped = !isMarker && unitRecords[unit][8] == 1;
                    int[] origin = {0, 0};
                    short field5;
                    short field6;
                    if(isMarker) {
                        field5 = -1;
                        field6 = -1;
                    } else {
                        field5 = unitRecords[unit][5];
                        field6 = unitRecords[unit][6];
                    }
                    // When the record already has a grid cell in fields 5 and 6, the cell is taken
                    // from there with column and row swapped and each increased by one. Field 9 is
                    // then set to -1, while -2 marks a cell computed from the screen position.
                    if(!isMarker && field5 != -1 && field6 != -1) {
                        origin[0] = unitRecords[unit][6] + 1;
                        origin[1] = unitRecords[unit][5] + 1;
                        if(!isMarker) unitRecords[unit][9] = -1;
                    } else {
                        if(!isMarker) unitRecords[unit][9] = -2;
                        // The screen anchor is nudged into the cell it stands on: markers by (+14,
                        // -7), and sprites by 7 pixels toward the side they face.
                        int sx = unitRecords[unit][1];
                        int sy = unitRecords[unit][2];
                        if(isMarker) {
                            sx += 14;
                            sy -= 7;
                        } else if(flipped) sx -= 7;
                        else sx += 7;
                        screenToCell(sx, sy, origin);
                        origin[0] >>= 8;
                        origin[1] >>= 8;
                    }
                    if(!isMarker) {
                        // Fields 5 and 6 are rewritten as the final column and row, which
                        // drawUnitsInRect, findTargetPoint and openActionMenu read later.
                        unitRecords[unit][5] = (short)origin[0];
                        unitRecords[unit][6] = (short)origin[1];
                    }
                    if(origin[0] < 0) origin[0] = 0;
                    if(origin[1] < 0) origin[1] = 0;
                    // Mirroring swaps the footprint sides and shifts the origin so the footprint
                    // still covers the same screen area.
                    if(flipped) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                        origin[0] -= height - 1;
                        origin[1] += width - 1;
                    }
                    // The footprint extends to the right in columns and upward in rows. For
                    // example origin (5, 7) with height 3 and width 2 covers columns 5 to 7 on
                    // rows 7 and 6.
                    for(int dx = 0; dx < height; dx++) {
                        for(int dy = 0; dy < width; dy++) {
                            int cx = origin[0] + dx;
                            int cy = origin[1] - dy;
                            if(cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight) {
                                short existing;
                                int slot;
                                // A cell already used by another unit keeps its slot, so
                                // overlapping units share it. Otherwise every cell of the
                                // footprint takes a new slot number.
                                if(((existing = cellFlags[cx + cy * mapWidth]) & 3) == 2) slot = (existing & UNIT_FLAG_SLOT_MASK) >> 2;
                                else slot = slotNext++;
                                // Up to four units share one slot
                                for(int s = 0; s < 4; s++) {
                                    if(slotUnits[(slot << 2) + s] == -1) {
                                        slotUnits[(slot << 2) + s] = (byte)unit;
                                        break;
                                    }
                                }
                                short cellFlag;
                                // Blocked cells and the two flag values with bits 14 or 15 set
                                // keep their flag. Walkable cells and override cells (3) become
                                // slot cells.
                                if((cellFlag = cellFlags[cx + cy * mapWidth]) != 1 && cellFlag != 16384 && cellFlag != -32768)
                                    cellFlags[cx + cy * mapWidth] = (short)(2 | slot << 2);
                            }
                        }
                    }
                }
                // Override cells that no unit landed on become ordinary blocked cells.
                for(int i = 0; i < cellFlags.length; i++)
                    if(cellFlags[i] == 3) cellFlags[i] = 1;
                break;
            }
            case 13:
                // Only a new game (loadStep 2) creates the four starting companions. The first
                // companion's type depends on the hero's type.
                if(!restoring && GameState.loadStep == 2) {
                    int[] companionTypes = {9, 11, 12, 6};
                    if(hero.stats[0] == 0) companionTypes[0] = 13;
                    for(int i = 1; i < 5; i++) {
                        GameState.roster[i] = new Character(-1, i, companionTypes[i - 1], false, false);
                        GameState.roster[i].state[6] = (byte)i;
                        GameState.roster[i].initMarkers();
                    }
                }
                Character.loadResources(false);
                // An ordinary level change stops after the first resource load. New games and
                // restores reload the companions' frames from scratch.
                if(!restoring && GameState.loadStep != 2) break;
                for(int i = 1; i < 5; i++) clearSpriteFrames(i);
                if(restoring) clearSpriteFrames(5);
                Character.loadResources(true);
                Character.loadResources(false);
                break;
            case 14:
                Character.statCounters[0] = 0;
                Character.statCounters[1] = 0;
                // Hero frames are loaded into slot 0 from animation set 7 + 2 * type.
                GameState.roster[0].loadFrames(7 + (GameState.roster[0].stats[0] << 1), 0, true);
                Character.statCounters[GameState.roster[0].stats[0]] = 1;
                break;
            case 15: {
                int heroType = GameState.roster[0].stats[0];
                // Every character starts hidden and inactive; only those matched to a spawn record
                // below are shown again.
                for(int i = 0; i < GameState.roster.length; i++) {
                    if(GameState.roster[i] != null) {
                        GameState.roster[i].state[20] = 0;
                        GameState.roster[i].visible = false;
                    }
                }
                int freeSlot = 1;
                for(int pass = 0; pass < 2; pass++) {
                    for(int unit = 0; unit < unitRecordCount; unit++) {
                        short kind;
                        // Kinds 28 and 29 are character spawn points. Fields 9 and 10 are
                        // conditions, where values below 2 always pass and other values test
                        // condition id value - 2.
                        if((kind = unitRecords[unit][0]) == 28 || kind == 29) {
                            short firstCond = unitRecords[unit][9];
                            short secondCond = unitRecords[unit][10];
                            boolean firstOk = firstCond < 2 || Character.evaluateCondition(firstCond - 2, null, false);
                            boolean secondOk = secondCond < 2 || Character.evaluateCondition(secondCond - 2, null, false);
                            if(firstOk && secondOk) {
                                int slot;
                                Character match;
                                // Finds an existing character for this spawn: one whose tag
                                // state[13] equals field 4 and whose stat 34 is not 127, or one
                                // whose markers point at this level command and this record index.
                                for(slot = 1; slot < GameState.roster.length && ((match = GameState.roster[slot]) == null || match.markers == null
                                        || (match.stats[34] == 127 || unitRecords[unit][4] != match.state[13])
                                        && (match.markers[0] != pendingCommand || (match.markers[1] & 255) != unit)); slot++) {}
                                // A spawn tagged 1 is retagged 2 when the hero is of type 1.
                                // Either way, a tag-1 spawn becomes Character.currentTag.
                                if(heroType == 1 && unitRecords[unit][4] == 1) {
                                    unitRecords[unit][4] = 2;
                                    Character.currentTag = unitRecords[unit][4];
                                } else if(unitRecords[unit][4] == 1 && heroType == 0) {
                                    Character.currentTag = unitRecords[unit][4];
                                }
                                if(slot != GameState.roster.length) {
                                    // Pass 0 only places characters that already exist. Pass 1
                                    // creates new ones for spawns that matched no one, so no slot
                                    // is filled twice.
                                    if(pass == 0) {
                                        GameState.roster[slot].state[20] = 1;
                                        GameState.roster[slot].state[14] = (byte)unit;
                                        GameState.roster[slot].state[3] = 0;
                                        GameState.roster[slot].state[18] = -1;
                                        unitToScreen(unit, GameState.roster[slot].position);
                                        // In player states 11 and 12 the character with the
                                        // current tag is kept off-map at (-255, -255) and
                                        // inactive.
                                        if(playerState[0] >= 11 && playerState[0] < 13 && unitRecords[unit][4] == Character.currentTag) {
                                            GameState.roster[slot].state[20] = 0;
                                            GameState.roster[slot].setPosition(-255, -255);
                                        } else GameState.roster[slot].setPosition(GameState.roster[slot].position[0], GameState.roster[slot].position[1]);
                                        GameState.roster[slot].setAnimation(unitRecords[unit][3], unitRecords[unit][5], -1);
                                        GameState.roster[slot].state[4] = -1;
                                        GameState.roster[slot].loadFrames(7 + (GameState.roster[slot].stats[0] << 1), slot, true);
                                    }
                                } else if(pass == 1) {
                                    // freeSlot keeps its value between spawns, so each new
                                    // character is placed after the previous one.
                                    for(; freeSlot < GameState.roster.length && GameState.roster[freeSlot] != null; freeSlot++) {}
                                    Character spawned = new Character(-1, freeSlot, unitRecords[unit][4], false, true);
                                    spawned.state[14] = (byte)unit;
                                    GameState.roster[freeSlot] = spawned;
                                    spawned.state[6] = (byte)freeSlot;
                                    unitToScreen(unit, GameState.roster[freeSlot].position);
                                    // In player states 4 to 8, new characters with tag 6 are kept
                                    // off-map and inactive.
                                    if(playerState[0] > 3 && playerState[0] < 9 && unitRecords[unit][4] == 6) {
                                        GameState.roster[freeSlot].state[20] = 0;
                                        GameState.roster[freeSlot].setPosition(-255, -255);
                                    } else GameState.roster[freeSlot].setPosition(GameState.roster[freeSlot].position[0], GameState.roster[freeSlot].position[1]);
                                    spawned.setAnimation(unitRecords[unit][3], unitRecords[unit][5], -1);
                                }
                            }
                        }
                    }
                }
                Character.loadResources(true);
                break;
            }
            case 16: {
                GloftPSNI.openResource("/10");
                GameState.loadAnimation(0, spriteSheets, 0, false, false, 256, false);
                handleSelectionLoad(1, spriteSheets[0]);
                GloftPSNI.closeResource();
                // Flags which of the 15 tile ids occur in the front layer, so step 17 only renders
                // frames that are used.
                selectedSlots = new byte[16];
                int cellCount = layerCols * layerRows;
                for(int i = 0; i < cellCount; i++) {
                    int tile;
                    if((tile = currentLayer[2 + i] & 15) > 0) {
                        tile--;
                        selectedSlots[tile] = 1;
                    }
                }
                break;
            }
            case 17:
                for(int i = 0; i < 15; i++) {
                    if(selectedSlots[i] != 0) {
                        // Each front tile triple gives its frame and palette. A palette of 255 is
                        // taken as 0, and a frame of 255 means nothing is rendered for that tile.
                        int palette = mapData[dataOffset + i * 3 + 1] & 255;
                        int frame = mapData[dataOffset + i * 3] & 255;
                        if(palette == 255) palette = 0;
                        if(frame != 255) spriteSheets[0].renderFrames(palette, frame, frame, -1, palette, 1);
                    }
                }
                // Pixels and palettes are released once the used frames exist as images.
                selectedSlots = null;
                spriteSheets[0].clearPixels();
                spriteSheets[0].releasePalettes();
                break;
            case 18: {
                GloftPSNI.openResource("/11");
                GameState.loadAnimation(0, spriteSheets, 1, false, false, 64, false);
                handleSelectionLoad(1, spriteSheets[1]);
                GloftPSNI.closeResource();
                selectedSlots = new byte[16];
                // Counts cells with the front layer dimensions, so the back layer must be the same
                // size.
                int cellCount = layerCols * layerRows;
                for(int i = 0; i < cellCount; i++) {
                    int tile;
                    if((tile = nextLayer[2 + i] & 15) > 0) {
                        tile--;
                        selectedSlots[tile] = 1;
                    }
                }
                break;
            }
            case 19:
                for(int i = 0; i < 15; i++) {
                    if(selectedSlots[i] != 0) {
                        // Back tiles use the second 45 bytes of the variant, in the same triple
                        // layout.
                        int palette = mapData[dataOffset + 45 + i * 3 + 1] & 255;
                        int frame = mapData[dataOffset + 45 + i * 3] & 255;
                        if(palette == 255) palette = 0;
                        if(frame != 255) spriteSheets[1].renderFrames(palette, frame, frame, -1, palette, 1);
                    }
                }
                spriteSheets[1].clearPixels();
                spriteSheets[1].releasePalettes();
                break;
            case 21:
                GloftPSNI.loadImageEntry("/2", 1 + GameState.episode);
                break;
            case 25:
                // Decode buffers are no longer needed after all sheets are rendered.
                FrameSet.decodeBuffer = null;
                FrameSet.pngBuffer = null;
                slotImageA = new byte[15];
                slotImageB = new byte[15];
                slotImageC = new byte[15];
                slotImageD = new byte[15];
                slotOffsetY = new byte[15];
                slotFlip = new byte[15];
                for(int i = 0; i < 15; i++) {
                    slotImageA[i] = mapData[dataOffset + i * 3];
                    slotImageB[i] = mapData[dataOffset + i * 3 + 1];
                    slotImageC[i] = mapData[dataOffset + 45 + i * 3];
                    slotImageD[i] = mapData[dataOffset + 45 + i * 3 + 1];
                    // The third byte of a back tile is scaled to 75 percent to give its vertical
                    // offset. For example 40 becomes 30 pixels.
                    slotOffsetY[i] = (byte)(mapData[dataOffset + 45 + i * 3 + 2] * 75 / 100);
                    slotFlip[i] = mapData[dataOffset + i * 3 + 2];
                }
                unitWidths = new byte[unitRecordCount];
                unitHeights = new byte[unitRecordCount];
                unitBounds = new int[unitRecordCount][];
                for(int i = 0; i < unitRecordCount; i++) {
                    short[] record = unitRecords[i];
                    Sprite sp = actors[i];
                    // Only drawn units get footprint sizes and bounds, which are measured with the
                    // sprite placed at its map pixel position.
                    if(record[0] < 28 && record[5] != -127) {
                        unitWidths[i] = (byte)getUnitStat(record[0], 1, record[3]);
                        unitHeights[i] = (byte)getUnitStat(record[0], 2, record[3]);
                        sp.x = record[1] << 8;
                        sp.y = record[2] << 8;
                        int[] bounds = sp.getBounds();
                        unitBounds[i] = new int[4];
                        unitBounds[i][0] = bounds[0] >> 8;
                        unitBounds[i][1] = bounds[1] >> 8;
                        unitBounds[i][2] = bounds[2] >> 8;
                        unitBounds[i][3] = bounds[3] >> 8;
                    }
                }
                Character.focusId = -1;
                lastSpecialUnit = -1;
                selectedTarget = -1;
                ready = true;
                hoverUnit = -1;
                selectedTarget = -1;
                // Remembers the mode for step 8 of the next load.
                startMark = (byte)GameState.currentMode;
                viewX = -1000;
                viewY = -1000;
                GameState.subState = 19;
                GameState.nextState = -1;
                GameState.stateStep = -1;
                GameState.tick = 0;
                GameState.stepCounter = 0;
                g.setClip(0, 0, 128, 140);
                g.setColor(0);
                g.fillRect(0, 0, 128, 140);
                if(pendingMenuId >= 0) {
                    Character.addMessage(pendingMenuId, -1);
                    pendingMenuId = -1;
                }
                // A new game also sets hero stat 14 and queued actions, and gives companion 5 its
                // markers.
                if(GameState.loadStep == 2) {
                    GameState.roster[0].stats[14] = 60;
                    GameState.queuedActions[0] = 0;
                    GameState.queuedActions[1] = 0;
                    GameState.queuedActions[2] = 0;
                    GameState.queuedActions[3] = 1;
                    GameState.roster[5].initMarkers();
                }
                if(GameState.loadStep == 3) {
                    GameState.queuedActions[0] = 0;
                    GameState.queuedActions[1] = 0;
                    GameState.queuedActions[2] = 0;
                    GameState.queuedActions[3] = 1;
                }
                // Clears bit 8 of lineCount when the low byte is 0, except on a restore.
                if(!restoring && (Character.lineCount & 255) == 0)
                    Character.lineCount &= ~0x100;
                restoring = false;
                GameState.loadStep = 0;
                GloftPSNI.closeResource();
                Character.needsRefresh = false;
                if(GameState.objects[0] != null) GameState.objects[0].setAnimation(0);
                // Signals the caller that loading is complete; loadStep stays at 25.
                return true;
            default:
                break;
        }
        // A restore shows progress as (step + 8) / 32 and a normal load as step / 24. For example
        // step 12 of a normal load shows 50 percent and a bar 63 pixels wide.
        if(loadStep > 0) {
            g.setClip(0, 0, 128, 140);
            g.setColor(0);
            g.fillRect(0, 0, 128, 140);
            GameState.font.drawText(g, GloftPSNI.getString(292), 63, 60, 17, 0);
            g.setColor(16711680);
            if(restoring) {
                GameState.font.drawText(g, "" + (100 * (loadStep + 8) / 32) + "%", 64, 72, 17, 0);
                g.fillRect(0, 130, 127 * (loadStep + 8) / 32, 1);
            } else {
                GameState.font.drawText(g, "" + (100 * loadStep / 24) + "%", 64, 72, 17, 0);
                g.fillRect(0, 130, 127 * loadStep / 24, 1);
            }
        }
        loadStep = loadStep + 1;
        return false;
    }

    // 1-5-5-5 packed color to ARGB
    static int toArgb(final int packed) {
        // Expands 1-5-5-5 color by scaling each 5-bit channel to 0..255 and the alpha bit to 0 or
        // 255. For example 0x8000 | 16 << 10 gives alpha 255 and red 16 * 255 / 31 = 131.
        final int a = (((packed >> 15) & 1) * 255);
        final int r = (((packed >> 10) & 31) * 255 / 31);
        final int g = (((packed >> 5) & 31) * 255 / 31);
        final int b = ((packed & 31) * 255 / 31);
        return ((a << 24) | (r << 16) | (g << 8) | b);
    }

    /**
     * Returns the first record of the given kind, or with a type other than -1 the first one whose
     * animation field 3 equals it. It returns -1 if there is none.
     */
    static int findUnitIndex(final int unitId, final int type) {
        for(int i = 0; i < unitRecordCount; i = i + 1)
            if(unitRecords[i][0] == unitId) {
                if(type == -1) return i;
                if(unitRecords[i][3] == type) return i;
            }
        return -1;
    }

    // Grid coordinate conversions
    static void unitToScreen(final int unit, final int[] out) {
        // Gives the center of the cell under a record's anchor in 8.8 map units. The anchor is
        // nudged by (+14, -7) like a marker in step 12, floored to the cell and moved 127 units
        // in, so a point in cell (3, 5) becomes (895, 1407).
        screenToCell(unitRecords[unit][1] + 14, unitRecords[unit][2] - 7, out);
        out[0] = out[0] & -256;
        out[1] = out[1] & -256;
        out[0] = out[0] + 127;
        out[1] = out[1] + 127;
    }

    /**
     * Gives the pixel position within the current view by subtracting the view origin. Callers add
     * VIEW_TOP themselves.
     */
    static void worldToView(final int x, final int y, final int[] out) {
        cellToScreen(x, y, out);
        out[0] = out[0] - viewX;
        out[1] = out[1] - viewY;
    }

    /**
     * Turns 8.8 map coordinates into map pixels. Cells are 28 by 14 pixels, columns shift by the
     * layer's row count times 14, and the top is at 35. With 10 rows, map (256, 256) gives (140,
     * 49) and (512, 0) gives (168, 49).
     */
    static void cellToScreen(final int x, final int y, final int[] out) {
        final int screenOffX = layerRows * 28 / 2;
        final int px = (x * isoAxisX[0] + y * isoAxisY[0] >> 8) * 28;
        final int py = (x * isoAxisX[1] + y * isoAxisY[1] >> 8) * 14;
        int sx = px >> 8;
        int sy = py >> 8;
        sx = sx + screenOffX;
        sy = sy + 35;
        out[0] = sx;
        out[1] = sy;
    }

    /**
     * Inverse of cellToScreen, returning 8.8 map coordinates, where 8960 is the top offset 35
     * shifted by 8. With 10 rows, pixel (140, 49) gives (256, 256). Integer division truncates
     * toward zero, so points above or left of the map can round into cell 0.
     */
    private static void screenToCell(final int x, final int y, final int[] out) {
        final int screenOffX = layerRows * 28 / 2 << 8;
        final int px = x << 8;
        final int py = y << 8;
        out[0] = (px - screenOffX) / 28 + (py - 8960) / 14;
        out[1] = (py - 8960) / 14 - (px - screenOffX) / 28;
    }

    /**
     * A point counts as blocked when any corner of the square 63 units around it is off-map,
     * blocked, or taken by another unit or character within reach.
     */
    static boolean isAreaBlocked(final int cx, final int cy, final int radius) {
        final int tl = cellAt(cx - 63, cy - 63);
        final int tr = cellAt(cx + 63, cy - 63);
        final int br = cellAt(cx + 63, cy + 63);
        final int bl = cellAt(cx - 63, cy + 63);
        if(tl != 1 && !isBlocked(tl, cx, cy, 0, true) && tr != 1 && !isBlocked(tr, cx, cy, 0, true) && br != 1
                && !isBlocked(br, cx, cy, 0, true) && bl != 1 && !isBlocked(bl, cx, cy, 0, true)) {
            return false;
        }
        return true;
    }

    static int cellAt(final int x, final int y) {
        // Anything outside the map counts as blocked (1), so callers never index past cellFlags.
        if(x < 0 || x >= (mapWidth << 8) || y < 0 || y >= (mapHeight << 8)) return 1;
        final int col = x >> 8;
        final int row = y >> 8;
        final int cell = cellFlags[col + (row * mapWidth)];
        return cell;
    }

    /**
     * Reports whether a cell stops movement. A character on it blocks outright when x or y is -1,
     * and blocks other characters (not self) either always when check is false or, when check is
     * true, only within 128 units of (x, y). A slot blocks when any of its drawn units has a
     * footprint value below 5.
     */
    static boolean isBlocked(final int cell, final int x, final int y, final int self, final boolean check) {
        if((cell & ENTITY_FLAGS_OBSTACLE) != 0) { // occupied by a character
            if(x == -1 || y == -1) return true;
            final int otherId = (cell & ENTITY_FLAGS_OBSTACLE) >> 9;
            if(self != otherId) {
                if(!check) return true;
                final Character other = GameState.roster[otherId];
                final int dx = other.position[0] - x;
                final int dy = other.position[1] - y;
                if(GloftPSNI.isqrt((long)((dx * dx + dy * dy))) <= 128) return true;
            }
        }
        if((cell & 3) == 2) { // slot
            final int baseSlot = (cell & UNIT_FLAG_SLOT_MASK) >> 2;
            for(int i = 0; i < 4; i = i + 1) {
                byte slotEntry;
                if((slotEntry = slotUnits[(baseSlot << 2) + i]) != -1) {
                    int unit = (slotEntry & 255);
                    if(unitRecords[unit][0] < 28) {
                        int width = getUnitStat(unitRecords[unit][0], 1, unitRecords[unit][3]);
                        if(width < 5) return true;
                    }
                }
            }
        }
        return false;
    }

    // Drawing utilities
    private static void drawImageIfVisible(final Graphics g, final Image img, final int dx, final int dy, final int anchor) {
        // Skips images entirely outside the current redraw area, which drawLayer stored in clipX
        // to clipHeight.
        int w = img.getWidth();
        int h = img.getHeight();
        if(rectsIntersect(dx, dy, dx + w, dy + h, clipX, clipY, clipX + clipWidth, clipY + clipHeight))
            g.drawImage(img, dx, dy, anchor);
    }

    /**
     * Tests the rectangles with a exclusive on its left against b's right edge but inclusive on
     * its right, so a rectangle ending exactly where b starts still counts as touching.
     */
    static boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if(ax1 >= bx2 || ax2 < bx1 || ay1 >= by2 || ay2 < by1) return false;
        return true;
    }

    /**
     * Returns 0 for type 0, otherwise the last character whose tag state[13] equals type, scanning
     * until the first empty slot. It returns -1 if none is found.
     */
    static int findUnitOfType(int type) {
        int index = -1;
        if(type == 0) return 0;
        for(int i = 0; i <= GameState.roster.length - 1 && GameState.roster[i] != null; i = i + 1) if(GameState.roster[i].state[13] == type) index = i;
        return index;
    }

    /**
     * Redraws one layer inside an area of the background buffer (layers 0 to 2) or of the screen
     * (layer 3). Layer 0 draws front tiles, 1 back tiles, 2 static units, and 3 animated units and
     * characters. worldX and worldY are the map pixels shown at the area's top-left corner areaX,
     * areaY.
     */
    private static void drawLayer(final Graphics g, final int layer, final int worldX, final int worldY, int w, int h, final int areaX, final int areaY) {
        screen.getClipWidth();
        screen.getClipHeight();
        screen.setClip(areaX, areaY, w, h);
        clipX = areaX;
        clipY = areaY;
        clipWidth = w;
        clipHeight = h;
        // The scanned area is enlarged because tiles and units are drawn upward from their base.
        // Rows below the visible edge can still reach into it.
        if(layer < 3) {
            h = h + 56;
            w = w + 28;
        } else if(layer == 3) h = h + 14;
        int ww = w, hh = h;
        // At least one tile width and height is scanned, so thin strips still cover a whole cell.
        if(ww < 28) ww = 28;
        if(hh < 14) hh = 14;
        if(layer == 0) {
            // Layer 0 first fills the area with the map's base color so empty cells do not show
            // stale buffer content.
            screen.setColor(-13487533);
            screen.fillRect(areaX, areaY, w, h);
        }
        int rows;
        if(fullRedraw) {
            // Span of map rows covered by the area, with left and right edges per row
            screenToCell(worldX, worldY, cornerA);
            screenToCell(worldX + ww, worldY, cornerB);
            screenToCell(worldX + ww, worldY + hh, cornerC);
            screenToCell(worldX, worldY + hh, cornerD);
            cornerA[0] = cornerA[0] >> 8;
            cornerA[1] = cornerA[1] >> 8;
            cornerB[0] = cornerB[0] >> 8;
            cornerB[1] = cornerB[1] >> 8;
            cornerC[0] = cornerC[0] >> 8;
            cornerC[1] = cornerC[1] >> 8;
            cornerD[0] = cornerD[0] >> 8;
            cornerD[1] = cornerD[1] >> 8;
            // The area is a diamond in grid space. B is the topmost cell row and D the lowest, and
            // each edge is walked in 8.8 columns per row. Every row i gets bounds from B toward A
            // on the left and from B toward C on the right, switching edges at A's or C's row.
            rows = cornerD[1] - cornerB[1] + 1;
            int slopeBA = (cornerA[0] - cornerB[0] << 8) / (cornerA[1] - cornerB[1]);
            int slopeBC = (cornerC[0] - cornerB[0] << 8) / (cornerC[1] - cornerB[1]);
            int slopeAD = (cornerD[0] - cornerA[0] << 8) / (cornerD[1] - cornerA[1]);
            int slopeCD = (cornerD[0] - cornerC[0] << 8) / (cornerD[1] - cornerC[1]);
            for(int i = 0; i < rows; i = i + 1) {
                int row = i + cornerB[1];
                if(row < cornerC[1]) edgeRight[i] = (cornerB[0] << 8) + (row - cornerB[1]) * slopeBC;
                else edgeRight[i] = (cornerC[0] << 8) + (row - cornerC[1]) * slopeCD;
                if(row < cornerA[1]) edgeLeft[i] = (cornerB[0] << 8) + (row - cornerB[1]) * slopeBA;
                else edgeLeft[i] = (cornerA[0] << 8) + (row - cornerA[1]) * slopeAD;
            }
        } else rows = cornerD[1] - cornerB[1] + 1;
        // Layer 2 draws the static units already chosen by drawMap, shifted from map to buffer
        // pixels, and skips those outside the area.
        if(layer == 2) {
            int dx = areaX - worldX;
            int dy = areaY - worldY;
            for(int i = 0; i < visibleUnitCount; i = i + 1) {
                int unit = (visibleList[i] & 255);
                int[] bounds;
                if(rectsIntersect((bounds = unitBounds[unit])[0] + dx, bounds[1] + dy, bounds[2] + dx, bounds[3] + dy, clipX, clipY, clipX + clipWidth, clipY + clipHeight)) {
                    Sprite unitSprite = actors[unit];
                    short[] record = unitRecords[unit];
                    unitSprite.x = dx + record[1] << 8;
                    unitSprite.y = dy + record[2] << 8;
                    unitSprite.frameSet.currentPalette = record[4];
                    unitSprite.draw(screen);
                }
            }
            return;
        }
        byte[] cells = layer == 0 ? currentLayer : nextLayer;
        int screenOffX = layerRows * 28 / 2;
        // The tile origin applies the same column shift as cellToScreen, moved by the area's
        // offset and by half a tile.
        int baseX = screenOffX + (areaX - worldX - 14);
        int baseY = 35 + (areaY - worldY + 14);
        Image[][][] images = null;
        if(layer == 0) images = spriteSheets[0].images;
        else if(layer == 1) images = spriteSheets[1].images;
        // Orders characters by x + y, which is depth along the diamond, so nearer ones are drawn
        // later. Only the first sortedUnitCount entries, set on the first pass, take part.
        if(layer == 3 && visibleUnits.size() != 0) {
            // Sort characters back to front
            for(int i = 0; i < sortedUnitCount; i = i + 1)
                for(int j = i; j < sortedUnitCount - 1; j = j + 1) {
                    Character current = (Character)visibleUnits.elementAt(j);
                    Character next = (Character)visibleUnits.elementAt(j + 1);
                    if(current.position[0] + current.position[1] > next.position[0] + next.position[1]) {
                        visibleUnits.setElementAt(next, j);
                        visibleUnits.setElementAt(current, j + 1);
                    }
                }
        }
        for(int i = 0; i < rows; i = i + 1) {
            int row = cornerB[1] + i;
            // Each row is drawn one column wider on both sides than its bounds, to cover tiles cut
            // by the edge.
            if(row < 0 || row >= layerRows) continue;
            int firstCol = (edgeLeft[i] >> 8) - 1;
            int lastCol = (edgeRight[i] >> 8) + 1;
            int rowBase = 2 + row * layerCols;
            int cellRow = row * mapWidth;
            for(int col = firstCol; col <= lastCol; col = col + 1) {
                if(col < 0 || col >= layerCols) continue;
                if(layer == 3) {
                    short cell = cellFlags[col + cellRow];
                    int charIndex;
                    // On the first pass, characters found in the cell grid are collected for
                    // drawing, each time its cell is reached.
                    if(firstPass && (charIndex = (cell & ENTITY_FLAGS_OBSTACLE) >> 9) > 0)
                        visibleUnits.addElement(GameState.roster[charIndex]);
                    if((cell & 3) == 2) {
                        int slotBase = ((cell & UNIT_FLAG_SLOT_MASK) >> 2) << 2;
                        byte slotEntry;
                        for(int s = 0; s < 4 && (slotEntry = slotUnits[slotBase + s]) != -1; s = s + 1) {
                            int unit = (slotEntry & 255);
                            short[] record;
                            if((record = unitRecords[unit])[0] < 28) {
                                Sprite unitSprite;
                                // Multi-frame units are drawn straight to the screen each frame
                                // because the buffer only holds still images. Static units in
                                // front of them are then redrawn over them, and the animation
                                // advances.
                                if(((unitSprite = actors[unit]).frameSet.groupSizes[unitSprite.animation] & 255) > 1) {
                                    g.setClip(0, VIEW_TOP, 128, 115);
                                    unitSprite.x = record[1] - viewX << 8;
                                    unitSprite.y = record[2] - viewY + VIEW_TOP << 8;
                                    unitSprite.frameSet.currentPalette = record[4];
                                    unitSprite.draw(g);
                                    int[] bounds = unitSprite.getBounds();
                                    bounds[0] = bounds[0] >> 8;
                                    bounds[1] = bounds[1] >> 8;
                                    bounds[2] = bounds[2] >> 8;
                                    bounds[3] = bounds[3] >> 8;
                                    drawUnitsInRect(g, bounds, col, row);
                                    unitSprite.update();
                                }
                                // The selected unit gets its marker drawn once per frame; hovering
                                // is reset by updateCharacters.
                                if(GameState.subState == 0 && !hovering && unit == selectedTarget) {
                                    Sprite markedSprite = actors[unit];
                                    short[] markedRecord = unitRecords[unit];
                                    hovering = true;
                                    g.setClip(0, VIEW_TOP, 128, 115);
                                    markedSprite.x = markedRecord[1] - viewX << 8;
                                    markedSprite.y = markedRecord[2] - viewY + VIEW_TOP << 8;
                                    drawActorSprites(g, markedSprite, true, false, false);
                                }
                            }
                        }
                    }
                } else {
                    int tile;
                    if(layer <= 2 && (tile = cells[rowBase + col] & 15) > 0) {
                        // Tile (col, row) sits 14 pixels right per column minus row and 7 down per
                        // column plus row. For example col 3, row 1 is drawn 28 right and 28 down
                        // from the origin.
                        int px = baseX + ((col - row) * 28 >> 1);
                        int py = baseY + ((col + row) * 14 >> 1);
                        int frontTile;
                        if(layer == 0) frontTile = tile;
                        else frontTile = currentLayer[rowBase + col] & 15;
                        // Front tiles flagged in slotFlip shift both layers half a tile to the
                        // right at that cell.
                        if(frontTile > 0 && slotFlip[frontTile - 1] == 1) px = px + 14;
                        tile = tile - 1;
                        if(layer == 0) {
                            int frame = slotImageA[tile] & 255;
                            Image img = images[slotImageB[tile] & 255][frame][0];
                            // Anchor 20 is TOP|LEFT. The image is raised by its height so its
                            // bottom sits on the tile point.
                            drawImageIfVisible(screen, img, px, py - img.getHeight(), 20);
                        } else {
                            int frame;
                            if(layer == 1 && (frame = slotImageC[tile] & 255) != 255) {
                                Image img = images[slotImageD[tile] & 255][frame][0];
                                // Back tiles are raised further by their height offset from
                                // slotOffsetY.
                                drawImageIfVisible(screen, img, px, py - img.getHeight() - slotOffsetY[tile], 20);
                            }
                        }
                    }
                }
            }
        }
        // The hero is added last on the first pass, and the list size then fixes how many entries
        // are sorted and drawn.
        if(layer == 3 && firstPass) {
            visibleUnits.addElement(GameState.roster[0]);
            firstPass = false;
            sortedUnitCount = visibleUnits.size();
        }
        if(layer == 3 && !firstPass) {
            for(int i = 0; i < sortedUnitCount; i = i + 1) {
                Character character;
                if((character = (Character)visibleUnits.elementAt(i)) == GameState.roster[0]) {
                    screen = g;
                    // The hero is drawn through updateHero, which uses the screen field, so screen
                    // is pointed at the frame graphics first. The overlay pass runs before the
                    // body pass.
                    updateHero(true);
                    updateHero(false);
                } else {
                    character.draw(g, true);
                    character.draw(g, false);
                }
            }
        }
    }

    /**
     * Paints the view by updating the wrap-around background and then copying its four quadrants
     * to the screen. When the view moved, it rebuilds the list of static units overlapping the
     * buffer. A move of up to 14 pixels on both axes repaints only the new 14-pixel strips of
     * layers 0 to 2, while anything larger repaints the whole buffer.
     */
    static void drawMap(final Graphics g) {
        needsRedraw = false;
        screen = backBuffer;
        int w = background.getWidth();
        int h = background.getHeight();
        // The buffer offset is the view position modulo the buffer size, kept positive. With width
        // 128 and viewX 300, offX is 44 and rightWidth is 84.
        int offX = viewX % w;
        if(offX < 0) offX = offX + w;
        int offY = viewY % h;
        if(offY < 0) offY = offY + h;
        int rightWidth = w - offX;
        int bottomHeight = h - offY;
        int dxView = viewX - lastViewX;
        int dyView = viewY - lastViewY;
        if(dxView != 0 || dyView != 0) {
            needsRedraw = true;
            fullRedraw = true;
            GameState.roster[0].dirty = true;
            visibleUnitCount = 0;
            for(int i = 0; i < unitRecordCount; i = i + 1) {
                Sprite unitSprite = actors[i];
                short[] record;
                // Only drawn units with footprint value up to 7 are considered. Single-frame ones
                // go to visibleList for the buffer, while multi-frame ones are drawn by layer 3.
                if((record = unitRecords[i])[0] < 28 && record[5] != -127 && unitWidths[i] <= 7) {
                    unitSprite.x = record[1] - viewX << 8;
                    unitSprite.y = record[2] - viewY << 8;
                    int[] bounds;
                    if(rectsIntersect((bounds = unitBounds[i])[0] - viewX, bounds[1] - viewY, bounds[2] - viewX, bounds[3] - viewY, 0, 0, w, h)) {
                        if((unitSprite.frameSet.groupSizes[unitSprite.animation] & 255) == 1) {
                            visibleList[visibleUnitCount] = (byte)i;
                            visibleUnitCount++;
                        }
                        unitSprite.frameSet.currentPalette = record[4];
                    }
                }
            }
        }
        if(Math.abs(dxView) <= 14 && Math.abs(dyView) <= 14) {
            // Small scroll: redraw only the uncovered strips of the wrapped buffer
            if(dxView > 0 || dxView < 0) {
                int clearX, drawSrcX;
                // When scrolling right, the new columns are the last 14 of the view, which sit
                // just left of offX in the wrapped buffer. When scrolling left, they start at
                // offX.
                if(dxView > 0) {
                    clearX = offX - 14;
                    drawSrcX = viewX + w - 14;
                } else {
                    clearX = offX;
                    drawSrcX = viewX;
                }
                int parts = 1;
                // A strip that crosses the buffer edge is drawn twice; the second pass moves it to
                // the opposite edge.
                if(clearX < 0 || clearX + 14 >= w) parts = 2;
                for(int i = 0; i < 3; i = i + 1)
                    for(int j = 0; j < parts; j = j + 1) {
                        if(j == 1) {
                            if(clearX < 0) clearX = w + clearX;
                            else if(clearX + 14 >= w) clearX = -(w - clearX);
                        }
                        // Each strip is drawn in its two vertical parts: the bottom of the view
                        // wraps to the top of the buffer, and the rest lies below offY.
                        drawLayer(null, i, drawSrcX, viewY + bottomHeight, 14, offY, clearX, 0);
                        drawLayer(null, i, drawSrcX, viewY, 14, bottomHeight, clearX, offY);
                    }
                lastViewX = viewX;
            }
            if(dyView > 0 || dyView < 0) {
                int drawSrcY, clearY;
                if(dyView > 0) {
                    drawSrcY = viewY + h - 14;
                    clearY = offY - 14;
                } else {
                    drawSrcY = viewY;
                    clearY = offY;
                }
                int parts = 1;
                if(clearY < 0 || clearY + 14 >= h) parts = 2;
                for(int i = 0; i < 3; i = i + 1)
                    for(int j = 0; j < parts; j = j + 1) {
                        if(j == 1) {
                            if(clearY < 0) clearY = h + clearY;
                            else if(clearY + 14 >= h) clearY = -(h - clearY);
                        }
                        drawLayer(null, i, viewX, drawSrcY, rightWidth, 14, offX, clearY);
                        drawLayer(null, i, viewX + rightWidth, drawSrcY, offX, 14, 0, clearY);
                    }
                lastViewY = viewY;
            }
        } else {
            for(int i = 0; i < 3; i = i + 1) {
                // A full repaint draws the four wrapped quadrants for each layer: the main area
                // from offX, offY, and the right, bottom and corner parts wrapped to 0.
                drawLayer(null, i, viewX, viewY, rightWidth, bottomHeight, offX, offY);
                drawLayer(null, i, viewX + rightWidth, viewY + bottomHeight, offX, offY, 0, 0);
                drawLayer(null, i, viewX, viewY + bottomHeight, rightWidth, offY, offX, 0);
                drawLayer(null, i, viewX + rightWidth, viewY, offX, bottomHeight, 0, offY);
            }
            lastViewX = viewX;
            lastViewY = viewY;
        }
        g.setClip(0, VIEW_TOP, 128, 115);
        // Copies the four buffer quadrants into the view so that the view starts at buffer pixel
        // (offX, offY).
        drawMapTile(g, 0, 0, offX, offY, rightWidth, bottomHeight);
        drawMapTile(g, 0, offY, offX, bottomHeight, rightWidth, 0);
        drawMapTile(g, offX, 0, rightWidth, offY, 0, bottomHeight);
        drawMapTile(g, offX, offY, rightWidth, bottomHeight, 0, 0);
        g.setClip(0, VIEW_TOP, 128, 115);
        drawLayer(g, 3, viewX, viewY, 128, 115, 0, VIEW_TOP);
        // fullRedraw stays set for one extra frame after the view stops, then clears.
        if(fullRedraw && !needsRedraw) fullRedraw = false;
        g.setClip(0, VIEW_TOP, 128, 115);
        // During action playback (sub-state 5) the effect sprite of the current action is drawn
        // using the hero's frames and palette.
        if(GameState.subState == 5 && GameState.nextState < 0 && currentAction >= 0 && (getRecordByte(currentAction, 10) & 255) != 255) {
            Sprite effectSprite = GameState.effects[0];
            effectSprite.frameSet = GameState.objects[0].frameSet;
            FrameSet fs = effectSprite.frameSet;
            byte palette = GameState.roster[0].state[15];
            fs.currentPalette = palette;
            effectSprite.draw(g);
            effectSprite.update();
        }
    }

    private static void drawMapTile(final Graphics g, final int srcX, final int srcY, int dstW, int dstH, final int dstOX, final int dstOY) {
        // Trims the copy to the 128 by 115 view and skips empty or negative parts.
        if(dstOX + dstW >= 128) dstW = dstW - (dstOX + dstW - 128);
        if(dstOY + dstH >= 115) dstH = dstH - (dstOY + dstH - 115);
        if(dstW > 0 && dstH > 0 && srcX >= 0 && srcY >= 0) {
            g.setClip(dstOX, dstOY + VIEW_TOP, dstW, dstH);
            // Draws the whole background offset so that srcX, srcY lands on the destination,
            // letting the clip pick out the rectangle.
            g.drawImage(background, dstOX - srcX, dstOY + VIEW_TOP - srcY, 20);
        }
    }

    // Redraws static units that cover the given tile inside the rectangle
    private static void drawUnitsInRect(final Graphics g, int[] rect, final int tx, final int ty) {
        // Redraws static buffered units that should appear in front of something standing on tile
        // (tx, ty), clipped to rect. Units with footprint value 6 are never redrawn, and those
        // with value 7 always are when they overlap rect.
        final int offX = -viewX;
        final int offY = -viewY + VIEW_TOP;
        for(int i = 0; i < visibleUnitCount; i = i + 1) {
            int unit = (visibleList[i] & 255);
            if(unitWidths[unit] == 6) continue;
            int[] bounds = unitBounds[unit];
            short[] record = unitRecords[unit];
            // ux and uy become the far corner of the footprint; a mirrored unit swaps its sides.
            // For example cell (4, 6) with sizes 2 and 3 unmirrored gives ux 6 and uy 6.
            int ux = record[5] & 255;
            int uy = record[6] & 255;
            byte width = unitWidths[unit];
            byte height = unitHeights[unit];
            if(unitWidths[unit] < 5 && record[8] == 1) {
                if(height >= width) {
                    uy = uy + (height - 1);
                }
                byte tmp = width;
                width = height;
                height = tmp;
            } else if(height >= width) {
                ux = ux + (height - 1);
            }
            // A unit is redrawn when the tile is not beyond its far corner and not inside the
            // footprint. With the example above, tile (3, 6) is redrawn over since 3 < 4, while
            // tile (5, 6) is inside and is not.
            if((unitWidths[unit] == 7 || tx <= ux && ty <= uy && (tx < ux - height + 1 || ty < uy - width + 1))
                    && rectsIntersect(bounds[0] + offX, bounds[1] + offY, bounds[2] + offX, bounds[3] + offY, rect[0], rect[1], rect[2], rect[3])) {
                // The clip is the rectangle intersected with the view area below the top bar.
                g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                g.clipRect(0, VIEW_TOP, 128, 115);
                Sprite unitSprite = actors[unit];
                unitSprite.x = ((offX + record[1]) << 8);
                unitSprite.y = ((offY + record[2]) << 8);
                unitSprite.frameSet.currentPalette = record[4];
                unitSprite.draw(g);
            }
        }
    }

    static void drawUnit(final Graphics g, final Character character) {
        drawUnitsInRect(g, character.screenBounds, character.position[0] >> 8, character.position[1] >> 8);
    }

    /**
     * Returns the kind-32 record whose 128 by 115 box contains the given view point and whose box
     * center is nearest to it. It returns -1 if none does.
     */
    static int findBuildingAt(int[] sp) {
        final int wx = sp[0] + viewX;
        final int wy = sp[1] + viewY;
        final int w = 128;
        final int h = 115;
        int found = -1;
        int bestD = 100000;
        for(int i = 0; i < unitRecordCount; i = i + 1) {
            short[] record;
            if((record = unitRecords[i])[0] == 32 &&
                    wx >= record[1] && wy >= record[2] &&
                    wx < record[1] + w &&
                    wy < record[2] + h) {
                int cx = record[1] + (w / 2);
                int cy = record[2] + (h / 2);
                int dx = wx - cx;
                int dy = wy - cy;
                int d = dx * dx + dy * dy;
                if(d < bestD) {
                    bestD = d;
                    found = i;
                }
            }
        }
        return found;
    }

    /**
     * The table holds two length-prefixed byte lists per unit kind. Only the start of each kind is
     * stored, and getUnitStat reads from the first list.
     */
    static void loadUnitTable() {
        spriteTable = GloftPSNI.loadEntry(4);
        spriteOffsets = new short[28];
        int pos = 0;
        for(int i = 0; i < 28; i = i + 1) {
            spriteOffsets[i] = (short)pos;
            int firstLen = spriteTable[pos++] & 255;
            pos += firstLen;
            int secondLen = spriteTable[pos++] & 255;
            pos += secondLen;
        }
    }

    /**
     * Field 0 is the length of the first list. Fields 1 and 2 split the byte at position index in
     * that list into its upper bits (shifted right by 3) and its low three bits. For example byte
     * 26 gives 3 and 2.
     */
    private static int getUnitStat(final int kind, final int field, final int index) {
        int off = spriteOffsets[kind];
        int length = spriteTable[off++] & 255;
        if(field == 0) return length;
        if(field == 1) return spriteTable[off + index] >> 3;
        if(field == 2) return spriteTable[off + index] & 7;
        return -1;
    }

    /**
     * Draws the hero in two passes. With allowOverlay false it updates stats, draws the body at
     * its view position, redraws static units in front of it and advances the animation. With
     * allowOverlay true it draws the hover cursor and emote bubble. Both passes refresh
     * screenBounds, which drawUnit needs.
     */
    private static void updateHero(final boolean allowOverlay) {
        Character hero = GameState.roster[0];
        Sprite heroSprite = GameState.objects[0];
        if(!allowOverlay) {
            hero.updateStats();
            int[] sp = {0, 0};
            // While an action hides the hero, the animation keeps running but nothing is drawn.
            if(heroHidden) {
                heroSprite.update();
                return;
            }
            // During action playback the hero sprite keeps the position startAction gave it
            // instead of following the map position.
            if(GameState.subState != 5 || GameState.nextState >= 0) {
                worldToView(hero.position[0], hero.position[1], sp);
                heroSprite.x = sp[0] << 8;
                heroSprite.y = sp[1] + VIEW_TOP << 8;
            }
            heroSprite.frameSet.currentPalette = 0;
            heroSprite.draw(screen);
        }
        hero.screenBounds = heroSprite.getBounds();
        hero.screenBounds[0] >>= 8;
        hero.screenBounds[1] >>= 8;
        hero.screenBounds[2] >>= 8;
        hero.screenBounds[3] >>= 8;
        if(allowOverlay) {
            GameState.graphics.setClip(0, VIEW_TOP, 128, 115);
            if(GameState.subState == 0 && (selectedTarget != -1 || hoverUnit != -1))
                drawActorSprites(GameState.graphics, null, false, true, false);
            Sprite emote = GameState.uiSprites[19];
            // The emote bubble is attached to the hero sprite 49 pixels above it and is reset
            // whenever the emote changes. Animation 51 stops on its last frame, while others loop.
            if(Character.emoteAnimation >= 0) {
                if(emote.animation != Character.emoteAnimation) {
                    emote.animation = -1;
                    emote.setAnimation(Character.emoteAnimation);
                    emote.parent = heroSprite;
                    emote.x = 0;
                    emote.y = -12544;
                }
                emote.draw(GameState.graphics);
                if(emote.animation != 51 || !emote.isAnimationDone()) emote.update();
            } else emote.animation = -1;
        }
        if(!allowOverlay) drawUnit(screen, hero);
        // The hero's animation does not advance in sub-state 1.
        if(!allowOverlay && GameState.subState != 1) heroSprite.update();
    }

    /**
     * Returns the distance between two cells in 8.8 units. Cells (0, 0) and (3, 4) give 1280,
     * which is 5 cells.
     */
    static int getUnitDistance(final int x1, final int y1, final int x2, final int y2) {
        final int dx = (x1 - x2) << 8;
        final int dy = (y1 - y2) << 8;
        final int mag = dx * dx + dy * dy;
        return GloftPSNI.isqrt((long)(mag));
    }

    /**
     * Finds the drawn unit whose field 7 equals targetSlot, for actions that are tied to a
     * specific slot rather than the hovered unit.
     */
    private static int findHeroIndex() {
        for(int i = 0; i < unitRecordCount; i = i + 1)
            if(unitRecords[i][0] < 28 && unitRecords[i][7] == targetSlot)
                return i;
        return -1;
    }

    /**
     * Turns a point given in screen pixels (view-relative and below the top bar) into 8.8 map
     * coordinates, in place.
     */
    private static void offsetToView(int[] out) {
        out[0] = (out[0] + viewX);
        out[1] = (out[1] + viewY - VIEW_TOP);
        screenToCell(out[0], out[1], out);
    }

    /**
     * Picks where a character stands to use a unit. It counts characters already inside the unit's
     * footprint. With none, it returns the first of the sprite's four slot points that lands on a
     * free cell; otherwise it returns the slot point numbered by that count, so each new arrival
     * takes the next point. It returns null when no point is free.
     */
    private static int[] findTargetPoint(int unit) {
        final short[] record = unitRecords[unit];
        final short kind = record[0];
        final short payload = record[3];
        final short left = record[5];
        final short top = record[6];
        final int cols = getUnitStat(kind, 1, payload);
        final int rows = getUnitStat(kind, 2, payload);
        int occupying = 0;
        for(int i = 1; i < GameState.roster.length; i = i + 1)
            if(GameState.roster[i] != null && GameState.roster[i].isReady()) {
                int col = (GameState.roster[i].position[0] >> 8);
                int row = (GameState.roster[i].position[1] >> 8);
                if(col >= left && col < left + cols && row <= top && row > top - rows)
                    occupying = occupying + 1;
            }
        // Slot points are computed relative to the sprite, so it is placed at its screen position
        // first.
        actors[unit].x = unitRecords[unit][1] - viewX << 8;
        actors[unit].y = unitRecords[unit][2] - viewY + VIEW_TOP << 8;
        if(occupying == 0) {
            for(int i = 0; i < 4; i = i + 1) {
                int[] p;
                if((p = actors[unit].getSlotPoint(i)) != null) {
                    offsetToView(p);
                    int cell = cellAt(p[0], p[1]);
                    // The point was converted in place by offsetToView, so a fresh copy in screen
                    // pixels is returned.
                    if(cell != 1 && (cell & ENTITY_FLAGS_OBSTACLE) == 0) return actors[unit].getSlotPoint(i);
                }
            }
            return null;
        }
        return actors[unit].getSlotPoint(occupying);
    }

    /**
     * Sets a character's move direction and turns its sprite. moveDelta is the map direction and
     * screenOffset the same direction in screen axes, both scaled to length 256. Moving up the
     * screen uses animation upAnim and moving down uses downAnim, and moving left mirrors the sprite. For
     * example dx 256, dy 0 gives a screen offset of (181, 181), so downAnim with no mirror.
     */
    static void moveUnitToward(final Character character, final int dx, final int dy, final int upAnim, final int downAnim) {
        Sprite sprite = GameState.objects[character.state[5] & 255];
        character.moveDelta[0] = dx;
        character.moveDelta[1] = dy;
        normalize(character.moveDelta);
        character.screenOffset[0] = dx * isoAxisX[0] + dy * isoAxisY[0] >> 8;
        character.screenOffset[1] = dx * isoAxisX[1] + dy * isoAxisY[1] >> 8;
        normalize(character.screenOffset);
        if(character.screenOffset[1] < 0) sprite.setAnimation(upAnim);
        else sprite.setAnimation(downAnim);
        if(character.screenOffset[0] < 0) sprite.flip = 1;
        else sprite.flip = 0;
    }

    static void faceUnit(final Character src, final Character dst) {
        final int tx = dst.position[0];
        final int ty = dst.position[1];
        final int dx = tx - src.position[0];
        final int dy = ty - src.position[1];
        moveUnitToward(src, dx, dy, 1, 0);
    }

    /**
     * Scales a vector to length 256 and leaves a zero vector as it is. For example (3, 4) becomes
     * (153, 204).
     */
    static void normalize(int[] v) {
        final int sq = v[0] * v[0] + v[1] * v[1];
        final int mag = GloftPSNI.isqrt((long)sq);
        if(mag == 0) return;
        v[0] = (v[0] << 8) / mag;
        v[1] = (v[1] << 8) / mag;
    }

    /**
     * Moves the hero onto the point of use of the chosen interaction. The current position is
     * saved in camera, which updateAction restores. If the point is missing, blocked or taken, the
     * hero stays in place.
     */
    static void chooseTarget(final boolean immediate) {
        Character hero = GameState.roster[0];
        GameState.camera[0] = GameState.roster[0].position[0];
        GameState.camera[1] = GameState.roster[0].position[1];
        int[] tp;
        if((targetSlot = (byte)getRecordByte(matchingEntries[GameState.selectionIndex], 9)) >= 0) {
            int slotUnit = findHeroIndex();
            tp = findTargetPoint(slotUnit);
        } else tp = findTargetPoint(selectedTarget);
        if(tp != null) {
            int cell;
            offsetToView(tp);
            if((cell = cellAt(tp[0], tp[1])) != 1 && !isBlocked(cell, tp[0], tp[1], 0, true)) {
                targetPos[0] = tp[0];
                targetPos[1] = tp[1];
            } else {
                targetPos[0] = hero.position[0];
                targetPos[1] = hero.position[1];
            }
        } else {
            targetPos[0] = hero.position[0];
            targetPos[1] = hero.position[1];
        }
        hero.position[0] = targetPos[0];
        hero.position[1] = targetPos[1];
        // immediate skips the state change, for callers that continue the action themselves.
        if(!immediate) GameState.nextState = 2;
    }

    /**
     * Starts a conversation step with the hovered character. With backing, the hero steps 160
     * units diagonally away from that character, trying the other side when the first is blocked
     * or off-screen, and cancels the talk if both are. Otherwise it reads the chosen topic from
     * pathData, picks an attack type from the first matching condition, chooses the step by how
     * often this choice was made, and starts both animations.
     */
    static void startMove(final Graphics g, final boolean backing) {
        Character target = GameState.roster[hoverUnit];
        Character hero = GameState.roster[0];
        target.dirty = true;
        hero.dirty = true;
        if(backing) {
            final int dir = (hero.position[0] > target.position[0]) ? 1 : -1;
            int startX = target.position[0];
            int startY = target.position[1];
            int nx = startX + 160 * dir;
            int ny = startY - 160 * dir;
            int cell = cellAt(nx, ny);
            boolean bad = cell == 1 || isBlocked(cell, nx, ny, 0, true);
            int[] sp = {0, 0};
            worldToView(nx, ny, sp);
            // The point must also fall strictly inside the view horizontally, between pixel 1 and
            // 126.
            bad = bad || !(sp[0] > 0 && sp[0] < 127);
            if(bad) {
                // Try the other side of the target
                nx = startX + 160 * -dir;
                ny = startY - 160 * -dir;
                cell = cellAt(nx, ny);
                bad = cell == 1 || isBlocked(cell, nx, ny, 0, true);
                worldToView(nx, ny, sp);
                bad = bad || !(sp[0] > 0 && sp[0] < 127);
                if(bad) {
                    Character.messages.removeAllElements();
                    Character.clearQueue();
                    GameState.nextState = 0;
                    return;
                }
            }
            targetPos[0] = nx;
            targetPos[1] = ny;
            hero.position[0] = targetPos[0];
            hero.position[1] = targetPos[1];
            openActionMenu(g, 4);
            faceUnit(target, hero);
            return;
        }
        Sprite targetSprite = GameState.objects[target.state[5] & 255];
        // The last three menu selections are the category, option and reply, and a reply of -1
        // means the topic had no replies.
        byte category = GameState.selectionHistory[GameState.menuDepth - 2];
        byte option = GameState.selectionHistory[GameState.menuDepth - 1];
        byte choice = GameState.selectionHistory[GameState.menuDepth];
        byte reply = choice;
        byte choiceIndex = choice;
        if(choice == -1) choiceIndex = 0;
        // Each character counts how often each choice was made. The index is category * 28 +
        // option * 7 + choice, so category 1, option 2, choice 3 uses entry 45.
        int counterIndex = choiceIndex + (category * 28 + option * 7);
        byte[] tref = target.buffer;
        tref[counterIndex] = (byte)(tref[counterIndex] + 1);
        int turnCount = target.buffer[counterIndex] & 255;

        int attackType = -1;
        // A topic record holds the text id, hero animation at +2, attack type at +3, reply count
        // at +4, condition count at +5, then 4-byte conditions and the replies. Each reply has a
        // 16-bit state, an attack type, a condition count and its own conditions.
        int pos = getRecordLength(category, option);
        int battleSequence = pathData[pos + 5] & 255;
        int resultingState = -1;
        if(reply != -1) {
            pos += 6 + (battleSequence << 2);
            // Walks the replies up to the chosen one, skipping each earlier reply's conditions, so
            // pos ends at the chosen reply's condition list.
            for(int i = 0; i <= reply; i = i + 1) {
                if(i == reply) resultingState = pathData[pos] & 255 | pathData[pos + 1] << 8;
                attackType = pathData[pos + 2] & 255;
                battleSequence = pathData[pos + 3] & 255;
                pos += 4;
                if(i != reply) pos += battleSequence << 2;
            }
        } else {
            attackType = pathData[pos + 3] & 255;
            battleSequence = pathData[pos + 5] & 255;
            pos += 6;
        }

        // replyType is 2 by default, 0 if the reply's state is among the character's extra
        // abilities, and 1 if it is among the last abilities; the last list wins.
        if(resultingState != -1) {
            replyType = 2;
            if(target.extraAbilities != null)
                for(int i = 0; i < target.extraAbilities.length; i = i + 1)
                    if((target.extraAbilities[i] & 255) == resultingState) replyType = 0;
            if(target.lastAbilities != null)
                for(int i = 0; i < target.lastAbilities.length; i = i + 1)
                    if((target.lastAbilities[i] & 255) == resultingState) replyType = 1;
        }

        // First matching condition selects the action
        int selectedAttackType = attackType;
        for(int i = 0; i < battleSequence; i = i + 1) {
            int recordOffset = pos + (i << 2);
            int conditionId = pathData[recordOffset + 1] & 255 | (pathData[recordOffset + 2] & 255) << 8;
            int nextAttackType = pathData[pos + (i << 2) + 3] & 255;
            // Each condition record is a negate flag, a 16-bit condition id and the attack type to
            // use when it holds.
            int negate = pathData[pos + (i << 2)] & 255;
            boolean conditionMet = Character.evaluateCondition(conditionId, target, true);
            if(negate == 1) conditionMet = !conditionMet;
            if(conditionMet) {
                selectedAttackType = nextAttackType;
                break;
            }
        }

        int animRecord = getRecordLength(category, option);
        int heroAnim;
        // Hero animations 35 and 36 are kept only for attack type 32; otherwise animation 1 is
        // used. A value of 255 falls back to the category's default.
        if(((heroAnim = pathData[animRecord + 2] & 255) == 36 || heroAnim == 35) && selectedAttackType != 32) {
            heroAnim = 1;
        }
        if(heroAnim == 255) {
            int fallback = getRecordLength(category, -1);
            heroAnim = pathData[fallback + 2] & 255;
        }

        int recordPos = Character.getRecordOffset(selectedAttackType);
        int goalCount = Character.edgeCount[recordPos++] & 255;
        int step;
        // Each step of the attack record covers a range of use counts, and the first range holding
        // turnCount is chosen. If none matches, stepIndex equals the step count while recordPos stays
        // at the last step's record.
        for(step = 0; step < goalCount; step = step + 1) {
            recordPos = Character.skipRecords(selectedAttackType, step);
            int start = Character.edgeCount[recordPos] & 255;
            int end = Character.edgeCount[recordPos + 1] & 255;
            if(turnCount >= start && turnCount <= end) break;
        }
        int stepIndex = step;
        // The cost of a step is the negative stat-24 change found in its effect list.
        int moveCost = applyEffects(target, Character.edgeCount, recordPos + 10, false, true);
        // The move is cancelled when it costs more stat 24 than the hero has, except in category 3
        // or for option 0.
        if(category != 3 && option != 0 && moveCost > 0 && moveCost > hero.stats[24]) {
            GameState.nextState = 0;
            GameState.menuDepth = 0;
            return;
        }

        Sprite heroSprite = GameState.objects[0];
        heroSprite.animation = -1;
        heroSprite.setAnimation(heroAnim);
        actionIndex = selectedAttackType;
        subIndex = stepIndex;
        int stepPos = Character.skipRecords(actionIndex, subIndex);
        moveFrames = Character.edgeCount[stepPos + 3] & 255;
        pauseTicks = Character.edgeCount[stepPos + 4] & 255;
        dirty = false;
        targetReached = false;
        targetSprite.animation = -1;
        targetSprite.setAnimation(0);
        // The hero stands offset from the character diagonally by the step's distance percentage
        // of 255 units, on the side it faces. For example 50 percent gives 127 units.
        int offset = (Character.edgeCount[stepPos + 2] & 255) * 255 / 100;
        if(heroSprite.flip == 1) offset = -offset;
        hero.position[0] = target.position[0] - offset;
        hero.position[1] = target.position[1] + offset;
        GameState.nextState = 11;
    }

    /**
     * Runs one tick of a conversation step. The character waits pauseTicks ticks, then plays
     * moveFrames and possibly an overlay, and when that animation ends sets dirty. Separately,
     * targetReached is set once the hero's animation ends. Both sprites return to animation 0 when
     * they finish.
     */
    static void advanceAction() {
        Sprite heroSprite = GameState.objects[0];
        if(!dirty) {
            Character target = GameState.roster[hoverUnit];
            Sprite targetSprite = GameState.objects[target.state[5]];
            if(pauseTicks == 0) {
                targetSprite.animation = -1;
                targetSprite.setAnimation(moveFrames);
                // pauseTicks of -1 marks the reaction as started, so later ticks only wait for its
                // end.
                pauseTicks = -1;
                if(GameState.subState == 11) {
                    int stepPos = Character.skipRecords(actionIndex, subIndex);
                    int anim = Character.edgeCount[stepPos + 9] & 255;
                    if(anim != 255) {
                        Character.activePlayer = target;
                        GameState.uiSprites[17].setAnimation(anim);
                        GameState.uiSprites[17].flip = 0;
                        updateMarker(targetSprite, heroSprite.x > targetSprite.x);
                    }
                }
            } else if(pauseTicks == -1) {
                if(targetSprite.isAnimationDone()) {
                    dirty = true;
                    targetSprite.animation = -1;
                    targetSprite.setAnimation(0);
                }
            } else pauseTicks--;
        }
        if(!targetReached && heroSprite.isAnimationDone()) {
            targetReached = true;
            heroSprite.animation = -1;
            heroSprite.setAnimation(0);
        }
    }

    /**
     * Places the bubble sprite 43 pixels above the given sprite and 3 pixels to one side, mirrored
     * toward the side given by flip.
     */
    static void updateMarker(final Sprite sprite, final boolean flip) {
        Sprite bubble = GameState.uiSprites[18];
        bubble.x = sprite.x;
        bubble.y = sprite.y - 12544 + 1536;
        if(flip) {
            bubble.x = bubble.x - 768;
            bubble.flip = 1;
        } else {
            bubble.x = bubble.x + 768;
            bubble.flip = 0;
        }
    }

    /**
     * Drops all rendered images of a character's sprite so its frames can be loaded again.
     */
    private static void clearSpriteFrames(final int index) {
        FrameSet fs;
        if((fs = GameState.objects[GameState.roster[index].state[5]].frameSet) != null && fs.images != null) {
            for(int i = 0; i < fs.images.length; i = i + 1)
                if(fs.images[i] != null) {
                    for(int j = 0; j < fs.images[i].length; j = j + 1) fs.images[i][j] = null;
                    fs.images[i] = null;
                }
        }
    }

    /**
     * Frees character and effect images before a level change. Characters without markers are
     * removed completely, along with their sprite objects. Those with markers stay with their
     * choice counters zeroed. Shared frame sets keep their arrays but lose every image.
     */
    static void resetUnits() {
        for(int i = 0; i < GameState.roster.length; i = i + 1)
            if(GameState.roster[i] != null) clearSpriteFrames(i);
        for(int i = 0; i < 2; i = i + 1) {
            FrameSet fs;
            if((fs = GameState.animations[i]) != null && fs.images != null)
                for(int j = 0; j < fs.images.length; j = j + 1)
                    if(fs.images[j] != null) {
                        for(int k = 0; k < fs.images[j].length; k = k + 1) fs.images[j][k] = null;
                        fs.images[j] = null;
                    }
        }
        GameState.effects[0].frameSet = null;

        // Characters without markers are dropped, the rest keep only their state
        for(int i = 1; i < GameState.roster.length; i = i + 1) {
            Character character;
            if((character = GameState.roster[i]) != null)
                if(character.markers == null) {
                    character.stats = null;
                    GameState.objects[character.state[5]] = null;
                    character.state = null;
                    character.position = null;
                    character.screenOffset = null;
                    character.moveDelta = null;
                    GameState.roster[i] = null;
                } else for(int j = 0; j < character.buffer.length; j = j + 1)
                    character.buffer[j] = 0;
        }

        for(int i = 0; i < GameState.frames.length; i = i + 1) {
            if(GameState.frames[i] != null)
                for(int j = 0; j < GameState.frames[i].length; j = j + 1) {
                    FrameSet fs;
                    if((fs = GameState.frames[i][j]) != null && fs.images != null) {
                        for(int k = 0; k < fs.images.length; k = k + 1)
                            if(fs.images[k] != null) {
                                for(int m = 0; m < fs.images[k].length; m = m + 1) fs.images[k][m] = null;
                            }
                    }
                }
        }
    }

    // Offset of a menu record in pathData; option -1 yields the category header
    static int getRecordLength(int category, int option) {
        // Walks the topic table in pathData. Each category has a 3-byte header (text id, unused
        // byte, option count) followed by its option records. With option -1 it returns the header
        // of the given category; otherwise it returns the option record within that category.
        // Records are skipped using their condition and reply counts, so the table must be read in
        // order.
        int pos = 0;
        do {
            int count = pathData[pos + 2] & 255;
            int k = 0;
            if(category != 0 || option != -1) {
                pos += 3;
                for(; k < count; k++) {
                    if(category == 0 && option != -1 && k == option) return pos;
                    int replies = pathData[pos + 4] & 255;
                    int conditions = pathData[pos + 5] & 255;
                    pos += 6;
                    pos += conditions << 2;
                    for(; replies > 0; replies--) {
                        pos += 3;
                        pos += 1 + ((pathData[pos] & 255) << 2);
                    }
                }
                category--;
            }
        } while(category > 0 || category >= 0 && option != -1);
        return pos;
    }

    /**
     * Returns the byte position after skipping count commands of an AI script, or after the total
     * count stored after the offset table when count is negative. The low two bits of each command
     * give its size: type 0 has one extra byte, type 1 two, type 2 has as many as its upper six
     * bits, and type 3 none.
     */
    static int findAiCommand(int script, int count) {
        int pos = aiData[1 + (script << 1)] & 255 | (aiData[1 + (script << 1) + 1] & 255) << 8;
        int scriptCount = aiData[0] & 255;
        int total = aiData[1 + (scriptCount << 1)] & 255;
        pos++;
        int steps = count;
        if(count < 0) steps = total;
        for(int i = 0; i < steps; i++) {
            byte command;
            int type;
            if((type = (command = aiData[pos++]) & 3) == 0) {
                pos++;
            } else if(type == 1) {
                pos += 2;
            } else if(type == 2) {
                pos += (command & 0xfc) >> 2;
            }
        }
        return pos;
    }

    /**
     * The first byte of a script is its command count, which findAiCommand skips.
     */
    static int getAiCommandCount(int script) {
        int pos = aiData[1 + (script << 1)] & 255 | (aiData[1 + (script << 1) + 1] & 255) << 8;
        return aiData[pos];
    }

    /**
     * Opens the interaction menu (mode 3) or the topic menu (mode 4). At menu depth 2 in mode 4 it
     * either starts the conversation step directly when the topic has no replies, or lists the
     * reply texts. Before the menu opens it turns the hero toward the unit, or, for a character at
     * depth 0, turns both to face each other and marks the character engaged.
     */
    static void openActionMenu(Graphics g, int mode) {
        if(GameState.menuDepth == 2 && mode == 4) {
            int pos = getRecordLength(GameState.selectionHistory[GameState.menuDepth - 2], GameState.selectionHistory[GameState.menuDepth - 1]);
            int replyCount = pathData[pos + 4] & 255;
            int replyPos = pos + (6 + ((pathData[pos + 5] & 255) << 2));
            if(replyCount <= 0) {
                startMove(g, false);
            } else {
                GameState.subState = 16;
                GameState.selectionIndex = 0;
                GameState.subState = 16;
                GameState.openMenu(replyCount, 0, true);
                for(int i = 0; i < replyCount; i++) {
                    GameState.menuItems[i] = pathData[replyPos] & 255 | pathData[replyPos + 1] << 8;
                    // Each reply is four bytes plus four per condition, so the next reply starts
                    // that far on.
                    replyPos += 4 + ((pathData[replyPos + 3] & 255) << 2);
                }
            }
            GameState.drawMenu(g, false, false);
            return;
        }
        if(selectedTarget >= 0) {
            int unit = selectedTarget;
            Character hero = GameState.roster[0];
            short[] record = unitRecords[unit];
            int tx = (record[5] << 8) + 127;
            int ty = (record[6] << 8) + 127;
            int width = getUnitStat(record[0], 1, record[3]);
            int height = getUnitStat(record[0], 2, record[3]);
            // For units 2 to 4 cells wide, the hero faces the middle of the footprint rather than
            // its corner cell.
            if(width > 1 && width < 5) {
                tx += (width << 8) / 2;
                ty -= (height << 8) / 2;
            }
            moveUnitToward(hero, tx - ((hero.position[0] & ~0xff) + 127), ty - ((hero.position[1] & ~0xff) + 127), 1, 0);
        } else if(GameState.menuDepth == 0) {
            GameState.selectionHistory[0] = -1;
            GameState.selectionHistory[1] = -1;
            GameState.selectionHistory[2] = -1;
            Character hero = GameState.roster[0];
            Character target = GameState.roster[hoverUnit];
            Sprite targetSprite = GameState.objects[target.state[5]];
            faceUnit(hero, target);
            faceUnit(target, hero);
            targetSprite.setAnimation(0);
            int partner;
            if((partner = target.state[12] & 255) != 0) {
                GameState.objects[GameState.roster[partner].state[5] & 255].setAnimation(0);
            }
            target.engaged = true;
        }
        // Mode 3 lists the matching interactions. Mode 4 lists four categories at depth 0 and the
        // options of the chosen category at depth 1, whose count is the header's third byte.
        int kind = mode;
        byte category = -1;
        if(kind == 3) {
            GameState.menuItemCount = matchCount;
        } else if(kind == 4) {
            if(GameState.menuDepth == 0) {
                GameState.menuItemCount = 4;
            } else if(GameState.menuDepth == 1) {
                int pos = getRecordLength(category = GameState.selectionHistory[GameState.menuDepth - 1], -1);
                GameState.menuItemCount = pathData[pos + 2];
            }
        }
        if(GameState.menuItemCount > 0) {
            GameState.openMenu(GameState.menuItemCount, 0, true);
            for(int i = GameState.menuItemCount - 1; i >= 0; i--) {
                int textId = -1;
                if(kind == 3) {
                    int entry;
                    // An empty interaction place (-1) shows text 360, otherwise the interaction's
                    // label.
                    if((entry = matchingEntries[i]) == -1) textId = 360;
                    else textId = getRecordByte(entry, 5);
                } else if(GameState.menuDepth == 0) {
                    int pos = getRecordLength(i, -1);
                    textId = pathData[pos];
                } else if(GameState.menuDepth == 1) {
                    int pos = getRecordLength(category, i);
                    textId = pathData[pos];
                }
                GameState.menuItems[i] = textId;
                // Each label is prepared in upper case, which is the only case the font maps to
                // glyphs.
                GameState.font.prepareText(GloftPSNI.getString(textId).toUpperCase());
            }
        }
        // The mode becomes the next state and the cursor starts on the first item.
        GameState.nextState = (byte)mode;
        GameState.selectionIndex = 0;
    }

    // Picks the character or unit in front of the hero
    static void updateHover(int x, int y) {
        // Picks what the hero would interact with from the 3 by 3 cells around (x, y). The cell
        // just ahead in the move direction wins at once. Otherwise the nearest candidate by
        // squared distance wins, and a unit only wins when no character was found. Characters with
        // behaviour 3, hidden ones and those off-screen are ignored, and units need kind below 28,
        // footprint value up to 6 and at least one matching interaction.
        if(!GameState.movementEnabled) return;
        int prevTarget = selectedTarget;
        int prevHover = hoverUnit;
        selectedTarget = -1;
        hoverUnit = -1;
        int col = x >> 8;
        int row = y >> 8;
        // The starting best distance is above any distance inside the 3 by 3 square.
        int best = 25600000;
        Character hero = GameState.roster[0];
        int aheadX = x + hero.moveDelta[0];
        int aheadY = y + hero.moveDelta[1];
        int aheadCol = aheadX >> 8;
        int aheadRow = aheadY >> 8;
        for(int cx = col - 1; cx <= col + 1; cx++) {
            for(int cy = row - 1; cy <= row + 1; cy++) {
                int cell = cellAt(cx << 8, cy << 8);
                int centerX = (cx << 8) + 127;
                int centerY = (cy << 8) + 127;
                if((cell & ENTITY_FLAGS_OBSTACLE) != 0) {
                    int charIndex = (cell & ENTITY_FLAGS_OBSTACLE) >> 9;
                    if((GameState.roster[charIndex].state[11] & 255) != 3) {
                        Sprite charSprite = GameState.objects[GameState.roster[charIndex].state[5] & 255];
                        if(GameState.roster[charIndex].visible && charSprite.x >> 8 > 0 && charSprite.y >> 8 < 125) {
                            // Distances are squared and divided by 256, so a neighbour one cell
                            // away scores 256.
                            int dist = ((centerX - x) * (centerX - x) >> 8) + ((centerY - y) * (centerY - y) >> 8);
                            if(cx == aheadCol && cy == aheadRow) {
                                hoverUnit = charIndex;
                                selectedTarget = -1;
                                // Setting cx and cy beyond the range ends both loops after this
                                // cell.
                                cx = col + 2;
                                cy = row + 2;
                            } else if(dist <= best) {
                                hoverUnit = charIndex;
                                selectedTarget = -1;
                                best = dist;
                            }
                        }
                    }
                }
                // Cells where an ahead match was already found are not scanned for units.
                if(cx != col + 2 && cy != row + 2 && (cell & 3) == 2) {
                    int slot = (cell & UNIT_FLAG_SLOT_MASK) >> 2;
                    for(int s = 0; s < 4; s++) {
                        byte entry;
                        if((entry = slotUnits[(slot << 2) + s]) != -1) {
                            int unit = entry & 255;
                            short kind;
                            if((kind = unitRecords[unit][0]) < 28 && getUnitStat(kind, 1, unitRecords[unit][3]) <= 6) {
                                findInteractions(unit);
                                if(matchCount > 0) {
                                    if(cx == aheadCol && cy == aheadRow) {
                                        selectedTarget = unit;
                                        hoverUnit = -1;
                                        cx = col + 2;
                                        cy = row + 2;
                                        break;
                                    }
                                    int dist;
                                    if(hoverUnit == -1 && (dist = ((centerX - x) * (centerX - x) >> 8)
                                            + ((centerY - y) * (centerY - y) >> 8)) <= best) {
                                        selectedTarget = unit;
                                        hoverUnit = -1;
                                        best = dist;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Sprite cursor = GameState.uiSprites[1];
        Sprite marker = GameState.uiSprites[2];
        String name = null;
        boolean changed;
        if(hoverUnit != -1) {
            changed = prevHover != hoverUnit;
        } else {
            // When nothing is hovered, nothing changes: the cursor and message are left as they
            // were.
            if(selectedTarget == -1) return;
            changed = prevTarget != selectedTarget;
            findInteractions(selectedTarget);
            short kind = unitRecords[selectedTarget][0];
            name = unitNameIds[kind] == -1 ? "UNKNOWN !" : GloftPSNI.getString(unitNameIds[kind] & 255);
        }
        // A new target restarts the cursor and marker animations and resets the hover time.
        // Otherwise the marker shows animation 2 while the time accumulates.
        if(changed) {
            cursor.animation = -1;
            cursor.setAnimation(0);
            marker.animation = -1;
            hoverTime = 0;
        } else {
            marker.setAnimation(2);
            hoverTime = (int)(hoverTime + GameState.frameDelta);
        }
        // The oldest message is dropped and, for units, the unit's name is added, so the log does
        // not grow while hovering.
        removeMessage();
        if(name != null) addMessage(name, 0);
    }

    /**
     * Draws the marker over a unit and the cursor over the hero. The marker appears only after 500
     * ms of idle time, either 49 pixels above the sprite or at the top center of its bounds. The
     * cursor sits 49 pixels above the hero, or to its side when that would be within 18 pixels of
     * the top.
     */
    static void drawActorSprites(Graphics g, Sprite sprite, boolean showMarker, boolean showCursor, boolean above) {
        Sprite cursor = GameState.uiSprites[1];
        Sprite marker = GameState.uiSprites[2];
        g.setClip(0, VIEW_TOP, 128, 115);
        if(showMarker && Character.idleTime > 500L) {
            int[] bounds = sprite.getBounds();
            if(above) {
                marker.x = sprite.x;
                marker.y = sprite.y - 12544;
            } else {
                marker.x = bounds[2] + bounds[0] >> 1;
                marker.y = bounds[1];
            }
            if(marker.animation == 0) marker.setAnimation(2);
            if(marker.animation >= 0) {
                marker.draw(g);
                marker.update();
            }
        }
        if(showCursor) {
            Sprite hero = GameState.objects[0];
            cursor.x = hero.x;
            cursor.y = hero.y - 12544;
            if(cursor.y < 4608) {
                cursor.x = hero.x - 4096;
                cursor.y = hero.y - 6272;
            }
            cursor.draw(g);
            // Animation 1 of the cursor is restarted each time it ends, so it loops.
            if(cursor.animation == 1 && cursor.isAnimationDone()) {
                cursor.animation = -1;
                cursor.setAnimation(1);
            }
            if(!cursor.isAnimationDone()) cursor.update();
        }
    }

    /**
     * Reports whether the cell at (x, y) holds an exit (kind 33 with field 4 above -2) while
     * player state 31 is 0. If so, it posts the destination name as a type-1 message: text 66 +
     * destination, or text 194 when the destination byte is above 127, as for -1. Entering a new
     * exit clears the current selection.
     */
    static boolean checkExitAt(int x, int y) {
        int cell = cellAt(x, y);
        if(playerState[31] == 0 && (cell & 3) == 2) {
            int slot = (cell & UNIT_FLAG_SLOT_MASK) >> 2;
            for(int s = 0; s < 4; s++) {
                byte entry;
                if((entry = slotUnits[(slot << 2) + s]) != -1) {
                    int unit = entry & 255;
                    short destination;
                    if(unitRecords[unit][0] == 33 && (destination = unitRecords[unit][4]) > -2) {
                        if(lastSpecialUnit != unit) {
                            lastSpecialUnit = unit;
                            selectedTarget = -1;
                            hoverUnit = -1;
                        }
                        removeMessage();
                        int dest = destination & 255;
                        int textId = 66 + dest;
                        if(dest > 127) textId = 194;
                        addMessage(GloftPSNI.getString(textId), 1);
                        return true;
                    }
                }
            }
        }
        lastSpecialUnit = -1;
        return false;
    }

    /**
     * Draws the top bar with sprite 7 moved to (64, 70) and animation 32, then restores the
     * sprite's position and animation so its other users see it unchanged. Nothing is drawn during
     * a new-game load.
     */
    static void drawTopBar(Graphics g, boolean showBar, boolean unusedFlag) {
        if(GameState.loadStep == 1) return;
        g.setClip(0, 0, 128, 140);
        Sprite bar = GameState.uiSprites[7];
        int savedX = bar.x;
        int savedY = bar.y;
        int savedAnim = bar.animation;
        bar.x = 16384;
        bar.y = 17920;
        if(showBar) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 10);
            bar.y = bar.y;
            bar.setAnimation(32);
            bar.draw(g);
            GameState.hudDirty = true;
        }
        GameState.updateCommands(false);
        bar.x = savedX;
        bar.y = savedY;
        bar.animation = savedAnim;
    }

    /**
     * The type is written as a leading digit, so types are expected to be 0 to 9.
     */
    static void addMessage(String text, int type) {
        messageLog.addElement(Integer.toString(type) + text);
    }

    static void removeMessage() {
        if(messageLog.size() > 0) messageLog.removeElementAt(0);
    }

    /**
     * Formats seconds of the day as hours and minutes. For example 49500 seconds gives "13:45".
     * The 12-hour form chooses suffix 301 or 302 by hour and inserts ":mm" before the last two
     * characters of hour plus suffix, so 13:45 becomes "01" and ":45" followed by suffix 302.
     */
    static String formatTime(long seconds, boolean twelveHour) {
        long total = seconds;
        long hours = seconds / 3600L % 24L;
        long minutes = total / 60L % 60L;
        String mm = "" + minutes;
        if(minutes < 10L) mm = "0" + mm;
        String result;
        if(twelveHour) {
            int min = (int)minutes;
            int hour = (int)hours;
            int suffixId;
            // Exactly midnight uses suffix 302 while other times in hour 0 use 301, both shown as
            // hour 12.
            if(min == 0 && hour == 0) {
                hour = 12;
                suffixId = 302;
            } else if(hour == 0) {
                hour += 12;
                suffixId = 301;
            } else if(hour >= 1 && hour <= 11) {
                suffixId = 301;
            } else if(hour >= 12 && hour < 13) {
                suffixId = 302;
            } else {
                hour -= 12;
                suffixId = 302;
            }
            String suffix = GloftPSNI.getString(suffixId);
            String s = hour < 10 ? "0" + hour + suffix : hour + suffix;
            int length = s.length();
            result = s.substring(0, length - 2) + ":" + mm + s.substring(length - 2, length);
        } else {
            String hh = "" + hours;
            if(hours < 10L) hh = "0" + hours;
            result = hh + ":" + mm;
        }
        return result;
    }

    /**
     * Draws the clock and updates time-based state. One real second counts as one game minute, so
     * gameTime 90000 ms is 5400 game seconds, or 01:30. Because timeMode is set to 1 first, the
     * 24-hour form is always drawn. Player state 2 takes the hour.
     */
    static void updateClock(Graphics g, boolean skipDraw) {
        timeMode = 1;
        if(!skipDraw) {
            g.setClip(0, 0, 128, 140);
            GameState.uiSprites[7].setAnimation(32);
            int[] p = GameState.uiSprites[7].getSlotPoint(1);
            g.setColor(0);
            p[0] += 8;
            p[1] = 0;
            g.fillRect(p[0], p[1], 34, 9);
            GameState.uiSheets[1].drawModule(g, 60, 0, 8, 0, 0, 0, 0);
            String text = formatTime(gameTime / 1000L * 60L, timeMode == 0);
            GameState.font.drawText(g, text, p[0], p[1], 20, 0);
        }
        long seconds = gameTime / 1000L * 60L;
        long hours = seconds / 3600L % 24L;
        long minutes = seconds / 60L % 60L;
        playerState[2] = (byte)(int)hours;
        if(minutes != lastMinute) {
            for(int k = 0; k < 1; k++) {
                long elapsed;
                // Elapsed minutes wrap at the hour. For example going from minute 58 to minute 2
                // counts 4 minutes.
                if((elapsed = minutes - lastMinute) < 0L) elapsed = 60L + elapsed;
                for(int i = 0; i < Character.statCount; i++) {
                    // Cooldowns of -1 are left as they are, and others stop at 0.
                    if(Character.cooldowns[i] != -1L) {
                        Character.cooldowns[i] -= elapsed;
                        if(Character.cooldowns[i] < 0L) Character.cooldowns[i] = 0L;
                    }
                }
            }
        }
        lastMinute = (int)minutes;
    }

    /**
     * Formats values above a billion as hundredths of a billion with a comma after the first digit
     * and a trailing "<". For example 1,234,567,890 becomes "1,23<". Values above a million become
     * 3,450,000 as "3,45>", and smaller values are grouped in threes, so 12345 becomes "12,345".
     */
    static String formatNumber(int value) {
        String result = "";
        if(value > 1000000000) {
            String digits = Integer.toString((int)(value * 100L / 1000000000L));
            int length = digits.length();
            for(int i = 0; i < length; i++) {
                result = result + digits.substring(i, i + 1);
                if(i == 0) result = result + ",";
            }
            result = result + "<";
        } else if(value > 1000000) {
            String digits = Integer.toString((int)(value * 100L / 1000000L));
            int length = digits.length();
            for(int i = 0; i < length; i++) {
                result = result + digits.substring(i, i + 1);
                if(i == length - 3) result = result + ",";
            }
            result = result + ">";
        } else {
            String digits = Integer.toString(value);
            int length = digits.length();
            for(int i = 0; i < digits.length(); i++) {
                result = result + digits.substring(i, i + 1);
                if(i != length - 1 && (length - 1 - i) % 3 == 0) result = result + ",";
            }
        }
        return result;
    }

    /**
     * Redraws the location panel and the current mode's name (text 66 + mode) only when the HUD is
     * marked dirty.
     */
    static void drawLocation(Graphics g) {
        if(GameState.redrawAll || GameState.hudDirty) {
            GameState.uiSheets[1].drawModule(g, 61, 0, 129, 0, 0, 0, 0);
            GameState.font.drawText(g, GloftPSNI.getString(66 + GameState.currentMode), 119, 0, 24, 0);
            GameState.hudDirty = false;
        }
    }

    // Applies stat changes; keeps before/after values of the hero for the summary screen
    static int applyEffects(Character subject, byte[] data, int pos, boolean skipOnly, boolean costOnly) {
        // Applies an effect list at pos: a count followed by (stat, signed amount) pairs, where
        // stat 24 amounts are multiplied by 5. With skipOnly it returns the position after the
        // list. With costOnly it returns the cost of the first stat-24 entry, or 0 if that entry
        // gains, and -1 when there is none. Otherwise it changes the stats, fills one label per
        // effect ("+name#stat" style) and records before and after values for the hero. At most
        // four effects fit in labels.
        if(subject == GameState.roster[0]) {
            if(statBackup == null) statBackup = new int[subject.stats.length << 1];
            for(int i = 0; i < subject.stats.length; i++) statBackup[i << 1] = subject.stats[i];
        }
        // Labels are cleared even for cost queries, so a later updateAction sees no labels unless
        // effects were really applied.
        for(int i = 0; i < labels.length; i++) labels[i] = null;
        int count = data[pos] & 255;
        if(skipOnly) return pos + 1 + (count << 1);
        for(int i = 0; i < count; i++) {
            byte stat = data[pos + 1 + (i << 1)];
            int amount = data[pos + 1 + (i << 1) + 1];
            if(stat == 24) amount *= 5;
            if(!costOnly) {
                labels[i] = GloftPSNI.getString(Character.getStatInfo(stat, 0));
                if(amount != 0) {
                    if(amount > 0) labels[i] = "+" + labels[i];
                    else labels[i] = "-" + labels[i];
                }
                labels[i] = labels[i] + "#" + stat;
                subject.modifyStat(stat, amount);
            } else if(stat == 24) {
                if(amount < 0) return -amount;
                return 0;
            }
        }
        if(subject == GameState.roster[0]) {
            for(int i = 0; i < subject.stats.length; i++) statBackup[(i << 1) + 1] = subject.stats[i];
        }
        return -1;
    }

    /**
     * Finds the action record with the given id and returns its index (field -1), a 16-bit
     * little-endian value for fields 1 and 3, or a single byte for other fields. It returns -1
     * when no record matches.
     */
    static int getActionField(int id, int field) {
        for(int i = 0; i < actionCount; i++) {
            int offset = actionOffsets[i];
            if((actionData[offset] & 255) == id) {
                if(field == -1) return i;
                if(field != 1 && field != 3) return actionData[offset + field] & 255;
                return actionData[offset + field] & 255 | (actionData[offset + field + 1] & 255) << 8;
            }
        }
        return -1;
    }

    /**
     * Collects interaction records for a unit's kind. Each record is 11 bytes, with byte 0 the
     * episode (255 for any) and byte 1 the unit kind. matchingEntries has room for four matches.
     */
    static void findInteractions(int unit) {
        if(matchingEntries == null) matchingEntries = new int[4];
        matchCount = 0;
        short kind = unitRecords[unit][0];
        int pos = 0;
        for(int i = 0; i < interactionCount; i++) {
            int episode;
            if(((episode = interactionData[pos] & 255) == 255 || episode == GameState.episode) && (interactionData[pos + 1] & 255) == kind) {
                matchingEntries[matchCount++] = i;
            }
            pos += 11;
        }
    }

    static int getRecordByte(int entry, int field) {
        return interactionData[entry * 11 + field] & 255;
    }

    /**
     * Starts playback of an interaction on the selected unit. It sets the hero animation and
     * mirroring, the repeat count and hide flag from byte 8, and the time cost from the action
     * record. It places the hero at the unit's point of use, sets the target unit's animation and
     * the effect sprite, and moves to state 5. With keepQueue false, queued action flag 2 is
     * cleared.
     */
    static void startAction(int entry, boolean keepQueue) {
        if(!keepQueue) GameState.queuedActions[2] = 0;
        currentAction = (byte)entry;
        int type = getRecordByte(entry, 5);
        boolean placeSprite = true;
        if(type == 3 || type == 5 || type == 6 || type == 8) {
            GloftPSNI.stopSounds();
            GloftPSNI.playSound(1);
        }
        if(type == 8) {
            // Type 8 with variable 0 set only clears that variable and returns to the map without
            // playing anything.
            if(variables[0] != 0) {
                GameState.subState = 0;
                variables[0] = 0;
                GameState.redrawAll = true;
                return;
            }
            placeSprite = false;
        }
        Sprite heroSprite = GameState.objects[0];
        heroSprite.setAnimation(getRecordByte(currentAction, 6));
        GameState.roster[0].dirty = true;
        heroSprite.flip = 0;
        actionTarget = actors[selectedTarget];
        // Byte 8 holds the repeat count in bits 1 to 7 and the hide flag in bit 0. The duration is
        // repeats times the animation length.
        actionDuration = ((repeatCount = (byte)((getRecordByte(currentAction, 8) & 0xfe) >> 1)) & 255) * heroSprite.getAnimationLength(heroSprite.animation);
        actionCost = getActionField(getRecordByte(currentAction, 5), 1);
        // progressTime scales the cost against a twelfth of the duration. For example cost 30 and
        // duration 24 give 768000 / 512 = 1500.
        int perTick = (actionDuration << 8) / 12;
        progressTime = perTick == 0 ? 100L : (actionCost * 100 << 8) / perTick;
        // The clock advances by one second of gameTime per cost unit, that is one game minute.
        arrivalTime = gameTime + actionCost * 60L * 1000L / 60L;
        elapsedTicks = 0;
        heroHidden = (getRecordByte(currentAction, 8) & 1) == 1;
        int anchorUnit;
        if((targetSlot = (byte)getRecordByte(currentAction, 9)) == -1) {
            int[] point;
            if((point = findTargetPoint(selectedTarget)) != null && placeSprite) {
                heroSprite.x = point[0] << 8;
                heroSprite.y = point[1] << 8;
            }
            anchorUnit = selectedTarget;
        } else {
            int slotUnit = findHeroIndex();
            int[] point;
            if((point = findTargetPoint(slotUnit)) != null) {
                heroSprite.x = point[0] << 8;
                heroSprite.y = point[1] << 8;
            }
            anchorUnit = slotUnit;
        }
        // The hero's map position is taken from the placed sprite, 10 pixels up to undo the top
        // bar.
        screenToCell((heroSprite.x >> 8) + viewX, (heroSprite.y >> 8) - VIEW_TOP + viewY, GameState.roster[0].position);
        int cell;
        // On a free cell the hero faces the unit's center. Otherwise the hero copies the unit's
        // mirroring.
        if(!isBlocked(cell = cellAt(GameState.roster[0].position[0], GameState.roster[0].position[1]), GameState.roster[0].position[0], GameState.roster[0].position[1], -1, false) && (cell & 3) != 1) {
            int[] bounds = actors[selectedTarget].getBounds();
            int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2;
            if(heroSprite.x > centerX) heroSprite.flip = 1;
            else heroSprite.flip = 0;
        } else {
            heroSprite.flip = actors[anchorUnit].flip;
        }
        if(type == 4) {
            if(actors[anchorUnit].flip == 0) heroSprite.flip = 1;
            else heroSprite.flip = 0;
        }
        savedTargetAnimation = actionTarget.animation;
        // Units of kinds 16 and 17 switch to animation 1 during the action; the saved animation is
        // restored when it ends.
        if(unitRecords[selectedTarget][0] == 17 || unitRecords[selectedTarget][0] == 16) actionTarget.setAnimation(1);
        GameState.nextState = 5;
        actionTick = 1;
        int effectAnim;
        if((effectAnim = getRecordByte(currentAction, 10) & 255) != 255) {
            GameState.effects[0].x = heroSprite.x;
            GameState.effects[0].y = heroSprite.y;
            GameState.effects[0].flip = heroSprite.flip;
            GameState.effects[0].setAnimation(effectAnim);
        }
    }

    /**
     * Advances action playback and finishes it once the hero animation has run repeatCount times,
     * or at once when the count is 0 or 127. Finishing restores the target and hero, applies the
     * clock, and when flag 2 was already set, applies the effects and the first branch whose
     * condition holds. It then ends in state 6 when stat 24 changed, in state 7 for other changes,
     * or closes the dialog when no effects were applied.
     */
    static void updateAction() {
        Sprite heroSprite = GameState.objects[0];
        boolean finished = false;
        if(repeatCount > 0 && repeatCount < 127) {
            if(heroSprite.isAnimationDone()) elapsedTicks++;
            if(elapsedTicks == repeatCount) finished = true;
        } else {
            finished = true;
        }
        if(finished) {
            int type = getRecordByte(currentAction, 5);
            actionTarget.setAnimation(savedTargetAnimation);
            heroHidden = false;
            int offset = actionOffsets[getActionField(type, -1)];
            // Flag 2 works as a two-stage latch: the first finish after startAction cleared it
            // only sets it again, and effects are applied when it was already set.
            boolean completed = GameState.queuedActions[2] == 1;
            if(!completed) GameState.queuedActions[2] = 1;
            progressTime = 100L;
            // Unless flag 3 is set, the game clock jumps to the arrival time computed in
            // startAction.
            if(GameState.queuedActions[3] != 1) gameTime = arrivalTime;
            if(completed) applyEffects(GameState.roster[0], actionData, offset + 5, false, false);
            int pos = offset + (6 + ((actionData[offset + 5] & 255) << 1));
            int branchCount = actionData[pos] & 255;
            pos++;
            if(completed) {
                // First branch whose condition holds changes the variables
                for(int b = 0; b < branchCount; b++) {
                    int condition = actionData[pos] & 255 | actionData[pos + 1] << 8;
                    int changes = actionData[pos + 2] & 255;
                    if(Character.evaluateCondition(condition, null, false)) {
                        pos += 3;
                        for(int c = 0; c < changes; c++) {
                            int op = actionData[pos] & 255;
                            int value = actionData[pos + 1] & 255;
                            // Each change is an op byte and a value. Bit 5 marks a variable
                            // change, bits 6 and 7 equal to 128 mean set, anything else adds, and
                            // bits 0 to 4 pick the variable. For example op 0xA3 sets variable 3.
                            boolean isVariable = (op & 0x20) != 0;
                            int mode = op & 0xc0;
                            int index = op & 0x1f;
                            if(isVariable) {
                                if(mode == 128) {
                                    variables[index] = (byte)value;
                                } else {
                                    int sum = variables[index] + value;
                                    variables[index] = (byte)sum;
                                }
                            }
                            pos += 2;
                        }
                        break;
                    }
                    // A branch whose condition fails is skipped by its three header bytes and two
                    // bytes per change.
                    pos += 3 + (changes << 1);
                }
            }
            heroSprite.setAnimation(0);
            GameState.roster[0].position[0] = GameState.camera[0];
            GameState.roster[0].position[1] = GameState.camera[1];
            if(labels[0] == null) {
                Character.closeDialog();
                GameState.redrawAll = true;
                return;
            }
            int before = statBackup[48];
            int after;
            // statBackup entries 48 and 49 hold stat 24 before and after. When they differ, the
            // stat is set back to the old value for the stat-24 screen of state 6.
            if((after = statBackup[49]) != before) {
                GameState.roster[0].stats[24] = before;
                GameState.nextState = 6;
                return;
            }
            GameState.nextState = 7;
            return;
        }
        actionTick++;
    }

    /**
     * Animates the stat summary after an action. Each label gets a row with a bar, and row n
     * counts up from the old to the new value during stepCounter 20n + 1 to 20n + 20. Stat 24 rows
     * are left out, and stat 21 is swapped to the last label and not drawn. At stepCounter shown *
     * 20 + 6 the final values are set and story events tied to pendingEvent and player state run.
     */
    static void drawStatChanges(Graphics g) {
        GameState.hudDirty = true;
        int shown = 0;
        Character hero = GameState.roster[0];
        if(GameState.stepCounter == 0) {
            // On the first step the shown stats 10 to 18 and stats 32 and 33 are set back to their
            // old values, so the bars start from them.
            for(int i = 10; i < 19; i++) hero.stats[i] = statBackup[i << 1];
            hero.stats[33] = statBackup[66];
            hero.stats[32] = statBackup[64];
        } else {
            int activeRow = (GameState.stepCounter - 1) / 20;
            int frame = GameState.stepCounter - 1 - activeRow * 20;
            for(int i = 0; i < labels.length; i++) {
                String label;
                int stat;
                if((label = labels[i]) != null
                        && (stat = Integer.parseInt(label.substring(label.indexOf('#') + 1, label.length()))) != 24) {
                    if(stat == 21 && i < labels.length - 1) {
                        // Stat 21 is moved to the last row
                        label = labels[labels.length - 1];
                        labels[labels.length - 1] = labels[i];
                        labels[i] = label;
                        if(label == null) continue;
                        stat = Integer.parseInt(label.substring(label.indexOf('#') + 1, label.length()));
                    }
                    if(stat != 21) {
                        g.setClip(0, 0, 128, 140);
                        int rowY = 40 + shown * 21;
                        Character.drawFramedRect(g, 20, rowY, 106, 18, 3699934, 16777215, 12369084);
                        GameState.font.drawText(g, label.substring(1, label.indexOf('#')), 22, rowY + 2, 20, 0);
                        if(shown == activeRow && frame < 20) {
                            int from = statBackup[stat << 1];
                            int to = statBackup[(stat << 1) + 1];
                            int diff = to - from;
                            int t = (frame << 8) / 20;
                            // Values are interpolated in 1/256 steps. For example from 10 to 30 at
                            // frame 10 gives t = 128 and value 20, and frame 19 sets the exact
                            // target.
                            if(diff != 0) hero.stats[stat] = from + ((to - from) * t >> 8);
                            if(frame == 19) hero.stats[stat] = to;
                        }
                        int max = Character.getStatInfo(stat, 3);
                        GameState.font.drawText(g, String.valueOf(hero.stats[stat]) + "/" + max, 124, rowY + 2, 24, 1);
                        g.setColor(12434932);
                        g.fillRect(21, rowY + 2 + 10, 104, 5);
                        // The bar is shown in one color below a quarter of the maximum, another
                        // below half, and a third otherwise.
                        if(hero.stats[stat] < max / 4) {
                            g.setColor(16736856);
                        } else if(hero.stats[stat] < max / 2) {
                            g.setColor(16773251);
                        } else {
                            g.setColor(65463);
                        }
                        g.setClip(0, 0, 128, 140);
                        g.fillRect(21, rowY + 2 + 10, hero.stats[stat] * 106 / max - 2, 5);
                        shown++;
                    }
                }
            }
        }
        if(GameState.stepCounter - 1 == shown * 20 + 5) {
            for(int i = 10; i < 19; i++) hero.stats[i] = statBackup[(i << 1) + 1];
            hero.stats[24] = statBackup[49];
            // When the action involved a character, the summary moves on to state 15 instead of
            // closing the dialog.
            if(hoverUnit != -1) {
                GameState.nextState = 15;
                return;
            }
            Character.closeDialog();
            // Scripted story events
            if(GameState.pendingEvent == 1 && playerState[1] == 2) {
                GameState.startScene(6, 0, 0, false);
                Character.setQuestStage(1, 3);
                Character.addMessage(436, Character.currentTag);
                Character.addMessage(437, Character.currentTag);
            } else if(GameState.pendingEvent == 3 && playerState[1] == 3) {
                GameState.startScene(Character.currentTag, 0, 0, true);
                Character.setQuestStage(1, 4);
                Character.addMessage(438, Character.currentTag);
            } else if(GameState.pendingEvent == 5) {
                if(playerState[0] == 6) {
                    GameState.startScene(20, 0, 0, false);
                    Character.setQuestStage(0, 7);
                    Character.addMessage(444, 13);
                    Character.addMessage(445, 0);
                    Character.addMessage(446, 13);
                } else if(playerState[0] == 7) {
                    Character.setQuestStage(0, 8);
                    Character.addMessage(441, 13);
                    Character.addMessage(442, 13);
                    Character.addMessage(437, 13);
                } else if(playerState[0] == 24) {
                    Character.setQuestStage(0, 25);
                    GameState.startScene(-1, 0, 0, false);
                    Character.addMessage(433, 13);
                    Character.addMessage(434, 13);
                } else if(playerState[0] == 30) {
                    Character.setQuestStage(0, 31);
                    GameState.startScene(5, 0, 0, false);
                    Character.addMessage(432, 11);
                    Character.addMessage(433, 11);
                } else if(playerState[0] == 33) {
                    Character.setQuestStage(0, 34);
                    Character.addMessage(435, 11);
                } else if(playerState[0] == 34) {
                    Character.setQuestStage(0, 35);
                    Character.addMessage(436, 11);
                    GameState.movementEnabled = false;
                }
            } else if(GameState.pendingEvent == 7 && playerState[0] == 11) {
                GameState.startScene(33, 0, 0, false);
                Character.setQuestStage(0, 12);
                Character.addMessage(435, -1);
                Character.queueMessage(436, Character.currentTag);
                Character.achievementFlags[2] = 1;
                GameState.episode = 3;
                Character.chapter = 2;
            } else if(GameState.pendingEvent == 9 && playerState[0] == 31) {
                Character.setQuestStage(0, 32);
                GameState.startScene(11, 0, 0, true);
            } else if(GameState.pendingEvent == 10 || GameState.pendingEvent == 2) {
                if(playerState[0] == 5) {
                    GameState.startScene(-1, 0, 0, false);
                    Character.setQuestStage(0, 6);
                    Character.addMessage(436, 13);
                } else if(playerState[0] == 21) {
                    Character.setQuestStage(0, 22);
                    GameState.startScene(10, 0, 0, true);
                    Character.addMessage(440, -1);
                }
            }
            GameState.pendingEvent = -1;
            GameState.subState = 0;
            GameState.redrawAll = true;
        }
    }

    /**
     * Updates every active non-player character once per frame. Idle characters cycle their own
     * animation on a timer, a character the hero hovers turns to face the hero, and walkers move
     * toward their current waypoint, side-stepping blocked cells. Finally each character's squared
     * distance to the hero is stored, and the nearest one with talk data becomes nearestUnit.
     */
    static void updateCharacters() {
        int[] delta = {0, 0};
        nearestUnit = -1;
        for(int i = 1; i < GameState.roster.length; i++) {
            if(GameState.roster[i] != null && GameState.roster[i].isReady()) {
                Character npc = GameState.roster[i];
                update: {
                    if(Character.isUpdating() && !npc.engaged) {
                        Sprite npcSprite = GameState.objects[npc.state[5] & 255];
                        byte partnerIndex;
                        // A character linked to a partner stands still while the partner is
                        // engaged or is the only one of the two in state 3.
                        if((partnerIndex = npc.state[12]) != 0) {
                            Character partner;
                            if((partner = GameState.roster[partnerIndex]).engaged) {
                                break update;
                            }
                            if(npc.state[3] != 1 && partner.state[3] == 1) {
                                npcSprite.setAnimation(0);
                                break update;
                            }
                        }
                        int behavior;
                        if((behavior = npc.state[11] & 255) != 2 && behavior != 3) {
                            // Idle animation cycle
                            int tick = npc.state[9] & 255;
                            int start;
                            if((start = npc.state[8] & 255) == 0 && tick == 0 || tick == start - 1) {
                                npcSprite.setAnimation(behavior);
                                npc.state[9] = (byte)(npc.state[9] + 1);
                            } else if(tick == (npc.state[10] & 255) - 1) {
                                npc.state[9] = 0;
                            } else {
                                if(npcSprite.isAnimationDone()) npcSprite.setAnimation(0);
                                npc.state[9] = (byte)(npc.state[9] + 1);
                            }
                        } else if(behavior != 3 && hoverUnit == npc.state[6]) {
                            npcSprite.setAnimation(0);
                            faceUnit(npc, GameState.roster[0]);
                        } else {
                            // Walk along waypoints
                            short[] record = unitRecords[npc.state[14] & 255];
                            // On the first move the path starts from the waypoint in the spawn
                            // record's field 8. The character is moved back to its spawn cell, and
                            // its old cell loses the character bits first.
                            if(npc.state[18] == -1) {
                                if(npc.pathTarget == null) npc.pathTarget = new int[2];
                                npc.state[18] = (byte)record[8];
                                int cellIndex = (npc.position[0] >> 8) + (npc.position[1] >> 8) * mapWidth;
                                cellFlags[cellIndex] = (short)(cellFlags[cellIndex] & ~ENTITY_FLAGS_OBSTACLE);
                                unitToScreen(npc.state[14], npc.position);
                                npc.setPosition(npc.position[0], npc.position[1]);
                            }
                            int waypoint;
                            // The current waypoint is the kind-37 record whose animation field
                            // equals state[18], and its cell center is the goal.
                            unitToScreen(waypoint = findUnitIndex(37, npc.state[18]), npc.pathTarget);
                            int oldX = npc.position[0];
                            int oldY = npc.position[1];
                            int[] goal = npc.pathTarget;
                            npc.dirty = true;
                            int dx = goal[0] - npc.position[0];
                            int dy = goal[1] - npc.position[1];
                            int dist;
                            if((dist = GloftPSNI.isqrt((long)(dx * dx + dy * dy))) > 0) {
                                dx = (dx << 8) / dist;
                                dy = (dy << 8) / dist;
                            }
                            boolean arrived;
                            // Within 32 units the character snaps onto the goal.
                            if(dist <= 32) {
                                npc.position[0] = goal[0];
                                npc.position[1] = goal[1];
                                arrived = true;
                            } else {
                                // Straight step plus two side steps: col, row, walkable, distance from start, distance to goal
                                int[] options = new int[15];
                                // A step is 120/1000 of the 256-long direction, about 30 units, or
                                // an eighth of a cell.
                                int nextX = npc.position[0] + (dx * 60 << 1) / 1000;
                                int nextY = npc.position[1] + (dy * 60 << 1) / 1000;
                                int nextCol = nextX >> 8;
                                int nextRow = nextY >> 8;
                                int col = npc.position[0] >> 8;
                                int row = npc.position[1] >> 8;
                                int stepCol = nextCol - col;
                                int stepRow = nextRow - row;
                                options[0] = nextCol;
                                options[1] = nextRow;
                                // For a diagonal step the side options are its two straight parts;
                                // for a straight step they are the two cells to its sides.
                                if(stepCol != 0 && stepRow != 0) {
                                    options[5] = col + stepCol;
                                    options[6] = row;
                                    options[10] = col;
                                    options[11] = row + stepRow;
                                } else {
                                    options[5] = col - stepRow;
                                    options[6] = row + stepCol;
                                    options[10] = col + stepRow;
                                    options[11] = row - stepCol;
                                }
                                for(int o = 0; o < 3; o++) {
                                    int base = o * 5;
                                    int px = (options[base] << 8) + 127;
                                    int py = (options[base + 1] << 8) + 127;
                                    if(o == 0) {
                                        px = nextX;
                                        py = nextY;
                                    }
                                    int cell;
                                    boolean open = (cell = cellAt(px, py)) != 1;
                                    boolean free = !isBlocked(cell, px, py, npc.state[6], npc == GameState.roster[0]);
                                    int walkable = 0;
                                    if(open && free) walkable = 1;
                                    options[base + 2] = walkable;
                                    options[base + 3] = getUnitDistance(col, row, options[base], options[base + 1]);
                                    options[base + 4] = getUnitDistance(goal[0] >> 8, goal[1] >> 8, options[base], options[base + 1]);
                                }
                                // When the straight step is blocked, the walkable option nearest
                                // the goal gives the new direction. With none, the character still
                                // steps straight.
                                if(options[2] != 1) {
                                    int bestOption = -1;
                                    int bestDist = 100000;
                                    for(int o = 0; o < 3; o++) {
                                        int base = o * 5;
                                        if(options[base + 2] == 1 && options[base + 4] < bestDist) {
                                            bestDist = options[base + 4];
                                            bestOption = o;
                                        }
                                    }
                                    if(bestOption != -1) {
                                        int base = bestOption * 5;
                                        int ox = options[base] - col << 8;
                                        int oy = options[base + 1] - row << 8;
                                        int len = GloftPSNI.isqrt((long)(ox * ox + oy * oy));
                                        dx = (ox << 8) / len;
                                        dy = (oy << 8) / len;
                                    }
                                }
                                npc.position[0] = npc.position[0] + (dx * 60 << 1) / 1000;
                                npc.position[1] = npc.position[1] + (dy * 60 << 1) / 1000;
                                moveUnitToward(npc, dx, dy, 3, 2);
                                arrived = false;
                            }
                            int newX = npc.position[0];
                            int newY = npc.position[1];
                            // A character walking into view sets firstPass again and clears
                            // visibleUnits, so the next layer-3 draw collects it.
                            if(!firstPass) {
                                int[] screenPos = new int[2];
                                cellToScreen(oldX, oldY, screenPos);
                                if(screenPos[0] < viewX || screenPos[0] > viewX + 128 || screenPos[1] < viewY || screenPos[1] > viewY + 115) {
                                    cellToScreen(newX, newY, screenPos);
                                    if(firstPass = screenPos[0] >= viewX && screenPos[0] <= viewX + 128 && screenPos[1] >= viewY
                                            && screenPos[1] <= viewY + 115) {
                                        visibleUnits.removeAllElements();
                                    }
                                }
                            }
                            // The old position is put back before setPosition, so that call
                            // receives the new position as arguments while position still holds
                            // the previous one.
                            npc.position[0] = oldX;
                            npc.position[1] = oldY;
                            npc.setPosition(newX, newY);
                            if(arrived) {
                                short[] waypointRecord = unitRecords[waypoint];
                                short next;
                                // Field 4 of the reached waypoint decides what follows: -3 stops
                                // with animation 0, -2 makes the character inactive off-map, and
                                // any other value is the next waypoint id.
                                if((next = waypointRecord[4]) == -3) {
                                    npc.setAnimation(0, -1, -1);
                                } else if(next == -2) {
                                    npc.state[20] = 0;
                                    npc.setPosition(-255, -255);
                                } else {
                                    npc.state[18] = (byte)waypointRecord[4];
                                }
                                Character.refreshPaths();
                                GameState.movementEnabled = true;
                            }
                        }
                    }
                }
                // Distances are squared and divided by 256, as in updateHover.
                delta[0] = GameState.roster[0].position[0] - GameState.roster[i].position[0];
                delta[0] = delta[0] * delta[0] >> 8;
                delta[1] = GameState.roster[0].position[1] - GameState.roster[i].position[1];
                delta[1] = delta[1] * delta[1] >> 8;
                GameState.roster[i].distanceSq = delta[0] + delta[1];
                if(GameState.roster[i].talkData != null && (nearestUnit == -1 || GameState.roster[i].distanceSq < GameState.roster[nearestUnit].distanceSq)) {
                    nearestUnit = (byte)i;
                }
            }
        }
        // Clears the per-frame flag so drawLayer can mark the selected unit again next frame.
        hovering = false;
    }

    /**
     * Advances the sprite and stats of every active non-player character, but only while Character
     * reports updating.
     */
    static void updateCharacterSprites() {
        if(!Character.isUpdating()) return;
        for(int i = 1; i < GameState.roster.length; i++) {
            if(GameState.roster[i] != null && GameState.roster[i].isReady()) {
                GameState.objects[GameState.roster[i].state[5]].update();
                GameState.roster[i].updateStats();
            }
        }
    }

    /**
     * Loads the interaction table (11 bytes per record), the unit name ids and the action records.
     * Each action record holds an id, a 16-bit cost, a 16-bit field at 3, an effect count at 5
     * with 2-byte effects, then a branch count with branches of a 16-bit condition, a change count
     * and 2-byte changes. Offsets are found by walking this layout once, and any read error leaves
     * the tables as far as they were read.
     */
    static void loadInteractions() {
        try {
            GloftPSNI.openResource("/8");
            GloftPSNI.openEntry(0);
            GloftPSNI.readBytes(interactionData = new byte[(interactionCount = GloftPSNI.readByte()) * 11]);
            unitNameIds = GloftPSNI.loadEntry(1);
            actionOffsets = new int[actionCount = (actionData = GloftPSNI.loadEntry(2))[0] & 255];
            unitTimers = new long[actionCount];
            int pos = 1;
            for(int i = 0; i < actionCount; i++) {
                actionOffsets[i] = pos;
                pos += 6 + ((actionData[pos + 5] & 255) << 1);
                int branches = actionData[pos] & 255;
                pos++;
                for(int b = 0; b < branches; b++) {
                    pos += 3 + ((actionData[pos + 2] & 255) << 1);
                }
            }
            GloftPSNI.closeResource();
        } catch(Exception ignored) {
        }
    }
}
