/*
 * Builds and runs the game's characters: each object keeps a stat array sized from the table that
 * loadStats reads, byte slots in info, a fixed-point map position, and its composed sprite frames,
 * while static fields hold the shared dialog state (speakerQueue beside messageQueue), event
 * timers, and the condition and behaviour bytecode. loadStats must run before any constructor,
 * since stats is sized by statCount and the player's defaults come from getStatInfo; loadParts
 * must run before buildFrames composes frames from part sheets. changeStat clamps a value and
 * passes old and new to onStatChanged, which advances quest steps, queues messages and changes
 * other stats. updateBehaviours evaluates rules through checkCondition and switches NPC actions
 * with setAction, saving the previous action and facing so it can restore them. queueMessage adds
 * text that drawHud shows a page at a time through splitPage, which reinserts any overflow at the
 * front of the queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character of the game: its stats, sprite frames, queued messages and
 * scripted behaviour.
 */
public final class Character {
    /**
     * Indexed by stat id and sized to statCount; the code here reads slot 0 to pick the sprite
     * sheet, 1 as the string id of the name, 28 as the meter drawn by drawHud, 34 as the head
     * variant and 35 as the current action.
     */
    int[] stats;
    /**
     * Byte slots by index: 0 resource, 2 current action, 3 set to 1 while a behaviour rule
     * overrides the action, 4 the saved action (-1 none), 5 slot in Game.sprites, 6 character
     * index, 7 saved facing (-1 none), 10 animation length, 11 animation, 13 NPC type, 15 palette
     * slot of the composed frames.
     */
    byte[] info;
    /**
     * Map coordinates with 8 fractional bits; shifting right by 8 gives the tile column and row
     * that setPosition marks.
     */
    int[] position;
    /**
     * Sprite rectangle in whole pixels, refreshed by each main draw pass.
     */
    int[] bounds;
    /**
     * Created by rememberVisit; isAvailable treats null as never visited.
     */
    byte[] lastVisit;
    /**
     * Character id that the quest scripts place, animate and give lines to.
     */
    static int partnerId = 1;
    /**
     * Per sheet, the palette slot of sheet.frames that the next buildFrames will fill; each build
     * increments it, so characters sharing a sheet get separate frame sets.
     */
    static byte[] paletteCounters;
    /**
     * Player stat indices that recalcStats averages into stat 29 and that condition opcode 10
     * looks for.
     */
    byte[] interests;
    byte[] likes;
    byte[] dislikes;
    /**
     * Movement projected onto the screen axes and normalised by move.
     */
    int[] screenVelocity;
    /**
     * Last map-space movement request, normalised by move.
     */
    int[] moveDirection;
    /**
     * Reset to zero whenever the player moves.
     */
    static long idleTime;
    /**
     * Per-stat countdowns, created only when the player (index 0) is constructed; updateStatTimers
     * acts on each one that reads zero and rearms it.
     */
    static long[] statTimers;
    byte[] extraData;
    /**
     * Set by the main draw pass when the sprite overlaps the play area; the overlay pass and
     * updateBehaviours skip characters where it is false.
     */
    boolean visible;
    /**
     * Compared by updateBehaviours with the limit each rule derives from its range byte.
     */
    int distance;
    /**
     * Highest icon requested through setStatusIcon, or -1 when none.
     */
    static int statusIcon = -1;
    static int statusIconTimer = 0;
    /**
     * Character that the overlay draw pass marks with the selection cursor and arrow.
     */
    static Character selected;
    /**
     * Icon of the current action drawn above the sprite; set to null when the action table holds
     * 255 for that action.
     */
    Sprite iconSprite;
    private Sprite iconBackSprite;
    boolean busy;
    /**
     * Read position in Engine.npcData, advanced by each of the three consecutive pickTraits calls
     * in loadNpc.
     */
    static int dataCursor;
    static int statCount;
    /**
     * Raw stat table read by loadStats; statOffsets holds the start of each stat's record in it.
     */
    private static byte[] statData;
    private static int[] statOffsets;
    static int[] scratch;
    static int storedValue;
    static byte storedByte;
    static int storedCount;
    static String messageText;
    /**
     * Speaker ids with -1 in free slots; entry 0 belongs to the message at the front of
     * messageQueue, which is why splitPage pushes it again after splitting a page.
     */
    static int[] speakerQueue;
    /**
     * Message strings waiting to be shown; drawHud displays the front one.
     */
    static Vector messageQueue;
    static long hudTime;
    /**
     * Set by move and cleared by draw; while it stays false, draw may reuse screenPos instead of
     * converting the position again.
     */
    boolean moved;
    private int[] screenPos = new int[2];
    /**
     * Per sheet, the frame indices that buildHeadFrames composes; both sheets use the same list.
     */
    private static int[][] headFrames;
    static int hintIndex;
    static int textId;
    static String text;
    static int textStyle;
    static long textStartTime;
    /**
     * Engine.gameTime at which each scripted event fires, 0 meaning off; updateTimers checks only
     * the first five.
     */
    static long[] eventTimers;
    static boolean eventFlag;
    /**
     * Hint flags set by quest scripts; resetDay clears them all and then sets flag 1.
     */
    static byte[] hintFlags;
    static boolean[] unlocked;
    static String storedText;
    byte[] items;
    /**
     * Condition bytecode: a 16-bit little-endian offset per condition at 2 + 2 * id, each pointing
     * to a record that evaluateCondition decodes.
     */
    static byte[] conditionData;
    /**
     * Action ids recorded by evaluateCondition when called with collect, in the order conditions
     * finish; triggeredCount is how many are stored.
     */
    static short[] triggeredActions;
    static byte triggeredCount;
    /**
     * Dialog table with a 16-bit little-endian offset per dialog at 1 + 2 * id.
     */
    static byte[] dialogData;
    /**
     * Behaviour rules: the rule count at byte 0, then a 16-bit offset per rule, each record laid
     * out as updateBehaviours reads it.
     */
    static byte[] behaviourData;
    static boolean enabled;
    /**
     * Number of fully filled meter segments from the last drawHud, capped at 4.
     */
    static int meterLevel;
    static int lineHeight;
    /**
     * Pixel height of the last text measured by wrapText; splitPage splits only when it exceeds
     * 42, then zeroes it.
     */
    static int textHeight;
    /**
     * Passed to splitPage: 2 prefixes both split pages with '~', any other non-zero value with
     * '#', and 0 adds nothing.
     */
    static int textMode;
    /**
     * Height of the page on screen; drawHud centres text shorter than 41 pixels in its 44-pixel
     * panel.
     */
    static int visibleHeight;
    /**
     * Set whenever a message is queued, and by setQuestStep for quest 4 at step 4.
     */
    static boolean messagePending;
    int[] extraStats;

    static {
        byte[] reservedIds = {10, 11, 12, 13, 18};
        scratch = new int[168];
        speakerQueue = new int[15];
        messageQueue = new Vector<>();
        headFrames = new int[][]{{0, 10, 19, 22, 23, 25, 28, 37, 50}, {0, 10, 19, 22, 23, 25, 28, 37, 50}};
        textId = -1;
        eventTimers = new long[16];
        eventFlag = false;
        hintFlags = new byte[4];
        unlocked = new boolean[4];
        byte[] defaultSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        triggeredActions = new short[16];
        enabled = true;
    }

    /**
     * Records Engine.day in byte 0 and info[14] in byte 1; byte 2 stays zero.
     */
    final void rememberVisit() {
        lastVisit = new byte[3];
        lastVisit[0] = Engine.day;
        lastVisit[1] = info[14];
    }

    /**
     * True only when info[20] is 1 and at least one holds: no visit recorded, stats[34] is not
     * 127, the recorded visit was on the current day, or info[19] is 1.
     */
    final boolean isAvailable() {
        if (info[20] == 1 && (lastVisit == null || stats[34] != 127 || lastVisit[0] == Engine.day || info[19] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps bits 9-13 of the map tiles in step with positions: the old tile's field is cleared
     * before the move, and unless x is -255 the new tile's field is cleared and rewritten with
     * info[6]. For example, position (0x305, 0x210) marks tile 3 + 2 * mapWidth.
     */
    final void setPosition(int x, int y) {
        int oldTile = (position[0] >> 8) + (position[1] >> 8) * Engine.mapWidth;
        short[] tiles = Engine.mapTiles;
        tiles[oldTile] = (short) (tiles[oldTile] & ~0x3e00);
        position[0] = x;
        position[1] = y;
        // An x of -255 parks the character off the map, so no tile gets marked.
        if (x == -255) {
            return;
        }
        int newTile = (position[0] >> 8) + (position[1] >> 8) * Engine.mapWidth;
        short[] clearTiles = Engine.mapTiles;
        clearTiles[newTile] = (short) (clearTiles[newTile] & ~0x3e00);
        // the character index is kept in bits 9-13 of the map tile
        short[] markTiles = Engine.mapTiles;
        markTiles[newTile] = (short) (markTiles[newTile] | (info[6] & 0xff) << 9);
    }

    /**
     * Marks all 15 speaker slots free.
     */
    static void clearSpeakers() {
        for (int i = 0; i < 15; i++) {
            speakerQueue[i] = -1;
        }
    }

    /**
     * Puts speaker in front by building a fresh 15-slot array and copying the existing entries
     * after it, stopping at the first free slot.
     */
    private static void pushSpeaker(int speaker) {
        int[] queue;
        (queue = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1})[0] = speaker;
        int count = 1;
        for (int i = 0; i < 15 && speakerQueue[i] != -1; i++) {
            queue[count] = speakerQueue[i];
            count++;
        }
        speakerQueue = queue;
    }

    /**
     * Drops the front speaker and shifts the rest left into a fresh array whose unused tail stays
     * -1.
     */
    static void popSpeaker() {
        int[] queue = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (speakerQueue[0] != -1) {
            speakerQueue[0] = -1;
        }
        int count = 0;
        for (int i = 1; i < 15 && speakerQueue[i] != -1; i++) {
            queue[count] = speakerQueue[i];
            count++;
        }
        speakerQueue = queue;
    }

    /**
     * Runs in two passes: with overlay false it positions the sprite, works out bounds and
     * visible, and draws the sprite, its overlay and the action icon; with overlay true it draws
     * the selection cursor or the highlighted sprite, only for characters the main pass found
     * visible.
     */
    final void draw(Graphics graphics, boolean overlay) {
        int[] screen = {0, 0};
        Sprite sprite = Game.sprites[info[5]];
        // The cached screen position is reused only when the character has not moved, the camera
        // has not moved, and neither cached coordinate is zero; otherwise Engine.toScreen
        // recomputes it into a fresh array that becomes the cache.
        if (!moved && screenPos[0] != 0 && screenPos[1] != 0 && !Engine.cameraMoved) {
            screen = screenPos;
        } else {
            Engine.toScreen(position[0], position[1], screen);
            screenPos = screen;
        }
        moved = false;
        // Action records are 5 bytes starting at offset 1; action 3, for example, starts at 16,
        // and its icon byte is at 20.
        int actionOffset = 1 + (info[2] & 0xff) * 5;
        int icon;
        // An icon byte of 255 means the action has no icon, so iconSprite is dropped and nothing
        // is drawn above the character.
        if ((icon = Engine.actionTable[actionOffset + 4] & 0xff) != 255) {
            if (iconSprite == null) {
                iconSprite = new Sprite(Game.iconSheets[1], 0, -49, sprite);
            }
            if (iconBackSprite == null) {
                iconBackSprite = new Sprite(Game.iconSheets[1], 0, 0, null);
            }
            iconSprite.setAnimation(icon);
            iconBackSprite.setAnimation(icon);
        } else {
            iconSprite = null;
        }
        // Sprite coordinates carry 8 fractional bits, hence the shift, and the sprite is anchored
        // 10 pixels below the converted point.
        sprite.x = screen[0] << 8;
        sprite.y = screen[1] + 10 << 8;
        if (!overlay) {
            // getBounds is fixed-point like the sprite coordinates, so each edge is shifted down
            // to pixels before the play-area test.
            bounds = sprite.getBounds();
            bounds[0] >>= 8;
            bounds[1] >>= 8;
            bounds[2] >>= 8;
            bounds[3] >>= 8;
            visible = false;
            if (Engine.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], 0, 10, 128, 125)) {
                visible = true;
                // Selects the palette slot that buildFrames filled for this character, since
                // characters share the sheet.
                sprite.sheet.palette = info[15];
                sprite.paint(graphics);
                Engine.drawOverlay(graphics, this);
                // The icon is shown only while no sub-state is active and this character is the
                // current talk target.
                if (iconSprite != null && Game.subState == 0 && Engine.talkTarget == info[6]) {
                    graphics.setClip(0, 10, 128, 115);
                    // Icon animations below 33 are drawn on a back sprite at the cursor's position
                    // instead of above the head, and the cursor's animation is reset to -1 so the
                    // selection pass starts it again.
                    if (iconSprite.animation < 33) {
                        Engine.placeMarker(sprite, sprite.direction == 0);
                        Sprite cursor;
                        (cursor = Game.effectSprites[18]).setAnimation(4);
                        cursor.playMode = 1;
                        cursor.sheet.paintFrame(graphics, 4, 1, cursor.x >> 8, cursor.y >> 8, cursor.direction, 0, 0);
                        int[] cursorBounds = cursor.getBounds();
                        iconBackSprite.x = cursorBounds[0];
                        iconBackSprite.y = cursorBounds[1];
                        iconBackSprite.paint(graphics);
                        iconBackSprite.nextFrame();
                        cursor.animation = -1;
                        return;
                    }
                    iconSprite.paint(graphics);
                    iconSprite.nextFrame();
                }
            }
            return;
        }
        // Overlay pass: skipped for characters the main pass did not draw.
        if (!visible) {
            return;
        }
        Character self = this;
        graphics.setClip(0, 10, 128, 115);
        if (self == selected) {
            Sprite cursor;
            int cursorAnimation;
            // A cursor at -1 starts with animation 3; once 3 has finished it switches to 4, and
            // 255 marks the cursor as already running so the arrow is drawn at its corner.
            if ((cursorAnimation = (cursor = Game.effectSprites[18]).animation) == -1) {
                cursor.setAnimation(3);
            } else {
                if (cursor.isFinished() && cursorAnimation == 3) {
                    cursor.setAnimation(4);
                }
                cursorAnimation = 255;
            }
            cursor.paint(graphics);
            if (!cursor.isFinished()) {
                cursor.nextFrame();
            }
            if (cursorAnimation == 255) {
                int[] cursorBounds = cursor.getBounds();
                Sprite arrow;
                (arrow = Game.effectSprites[17]).x = cursorBounds[0];
                arrow.y = cursorBounds[1];
                arrow.paint(graphics);
                if (!arrow.isFinished()) {
                    arrow.nextFrame();
                    return;
                }
            }
        } else {
            // Other characters are redrawn on top; the focused one gets the highlight flags of
            // Engine.drawSprite.
            if (Game.subState == 0 && Engine.focusedCharacter == info[6]) {
                Engine.drawSprite(graphics, sprite, true, false, true);
                return;
            }
            Engine.drawSprite(graphics, sprite, false, false, false);
        }
    }

    /**
     * Fills stats from the NPC table for type: stat 0 comes straight from the record, each further
     * field is decoded by kind into the stat the field table names, then three trait lists are
     * drawn and stats[1] gets the name string id.
     */
    private void loadNpc(int type) {
        int offset = Engine.getNpcDataOffset(type, 0);
        stats[0] = Engine.npcData[offset + 1];
        // npcData starts with the type count, then two bytes per type, then the field table: its
        // field count followed by one stat index per field.
        int typeCount = Engine.npcData[0] & 0xff;
        int fieldCount = Engine.npcData[1 + (typeCount << 1)] & 0xff;
        int cursor = Engine.getNpcDataOffset(type, 1);
        for (int field = 1; field < fieldCount; field++) {
            int statIndex = Engine.npcData[1 + (typeCount << 1) + 1 + field] & 0xff;
            int header;
            int kind;
            // kind 0: fixed value, 1: random range, 2: random pick from a list
            if ((kind = (header = Engine.npcData[cursor++] & 0xff) & 3) == 0) {
                stats[statIndex] = Engine.npcData[cursor];
                cursor++;
            } else if (kind == 1) {
                // A random value between the two following bytes, with the upper bound passed plus
                // one.
                stats[statIndex] = GloftPSNI.random(Engine.npcData[cursor], Engine.npcData[cursor + 1] + 1);
                cursor += 2;
            } else if (kind == 2) {
                // The upper six bits of the header give the number of choices; e.g. header 0x0E
                // means kind 2 with 3 choices. The loop walks every choice byte so cursor ends
                // past the list whichever one was picked.
                int choices = (header & 0xfc) >> 2;
                int pick = GloftPSNI.random(0, choices);
                while (true) {
                    int remaining = choices;
                    choices = remaining - 1;
                    if (remaining <= 0) {
                        break;
                    }
                    if (pick == 0) {
                        stats[statIndex] = Engine.npcData[cursor];
                    }
                    cursor++;
                    pick--;
                }
            }
        }
        // The trait blocks follow in order, so dislikes is drawn last with likes passed as the
        // exclusion list.
        dataCursor = Engine.getNpcDataOffset(type, -1);
        interests = pickTraits(null);
        likes = pickTraits(null);
        dislikes = pickTraits(likes);
        int unique;
        // Unique NPCs get a fixed name id from their unique index; others get a random id from one
        // of two ranges chosen by stats[0].
        if ((unique = Engine.getUniqueIndex(type)) >= 0) {
            stats[1] = 239 + unique;
            return;
        }
        if (stats[0] == 0) {
            stats[1] = GloftPSNI.random(196, 211);
            return;
        }
        stats[1] = GloftPSNI.random(211, 223);
    }

    /**
     * Builds either the player (index 0), an NPC of type, or, with skip, a bare object with empty
     * info and no sprite. Requires loadStats to have set statCount and the stat table first.
     */
    Character(int resource, int index, int type, boolean skip, boolean loadFrames) {
        try {
            bounds = new int[4];
            extraData = new byte[112];
            info = new byte[21];
            info[7] = -1;
            stats = new int[statCount];
            screenVelocity = new int[2];
            moveDirection = new int[2];
            if (!skip) {
                info[4] = -1;
                info[6] = (byte) index;
                info[18] = -1;
                info[20] = 1;
            }
            // Only the player's constructor allocates the shared statTimers and sets defaults from
            // stat field 4, with stat 24 multiplied by 5.
            if (index == 0) {
                statTimers = new long[statCount];
                for (int i = 0; i < statCount; i++) {
                    statTimers[i] = -1L;
                }
                for (int i = 0; i < statCount; i++) {
                    stats[i] = getStatInfo(i, 4);
                    if (i == 24) {
                        stats[i] *= 5;
                    }
                }
                // The first periods match the ones updateStatTimers rearms with.
                statTimers[16] = 180L;
                statTimers[14] = 80L;
                statTimers[17] = 140L;
                statTimers[15] = 240L;
                // Eight item slots of 5 bytes; byte 0 of each slot is its count, cleared here.
                if (items == null) {
                    items = new byte[40];
                }
                for (int i = 0; i < 8; i++) {
                    items[i * 5] = 0;
                }
            } else if (!skip) {
                info[13] = (byte) type;
                loadNpc(type);
                // For NPCs the resource follows from stats[0]: e.g. stats[0] = 1 gives 9, which
                // maps back to sheet (9 - 7) / 2 = 1.
                resource = 7 + (stats[0] << 1);
            }
            if (!skip) {
                info[0] = (byte) resource;
            }
            position = new int[2];
            position[0] = 0;
            position[1] = 0;
            int sheetIndex = (resource - 7) / 2;
            if (!skip) {
                if (loadFrames) {
                    buildFrames(resource, index, true);
                }
                // The sprite goes into the first empty slot of Game.sprites, whose index is kept
                // in info[5]; when that slot is 0, a second sprite on the same sheet is also put
                // into Game.playerSprites[0].
                for (int slot = 0; slot < Game.sprites.length; slot++) {
                    if (Game.sprites[slot] == null) {
                        info[5] = (byte) slot;
                        Game.sprites[slot] = new Sprite(Game.characterSheets[sheetIndex], 0, 0, null);
                        if (slot == 0) {
                            Game.playerSprites[0] = new Sprite(Game.characterSheets[sheetIndex], 0, 0, null);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Composes this character's frames on its sheet into the palette slot given by
     * paletteCounters, then increments that counter. Each frame either reuses a plain sheet frame
     * or takes the next frame of one of four body parts, built with the variant and palette that
     * the stats choose.
     */
    final void buildFrames(int resource, int index, boolean full) {
        int sheetIndex = (resource - 7) / 2;
        SpriteSheet sheet = Game.characterSheets[sheetIndex];
        byte palette = paletteCounters[sheetIndex];
        info[15] = palette;
        if (sheet.frames == null) {
            sheet.frames = new Image[sheet.paletteCount][][];
        }
        int[] partVariant = new int[4];
        int[] partPalette = new int[4];
        for (int i = 0; i < 4; i++) {
            partVariant[i] = -1;
        }
        // Player parts come from stats 4/5, 6/7 and 2/3 as variant and palette, with part 1's
        // palette derived from stats[7] plus 40 wrapped by the palette count; buildFrames also
        // copies the head variant into stats[34].
        if (index == 0) {
            partVariant[2] = stats[6] + 1;
            partPalette[2] = stats[7] & 0xff;
            partVariant[3] = stats[2] + 1;
            partPalette[3] = stats[3] & 0xff;
            partVariant[1] = 1;
            partPalette[1] = ((stats[7] & 0xff) + 40) % Game.partSheets[sheetIndex][2].paletteCount;
            int head = stats[4];
            stats[34] = head;
            partVariant[0] = head + 1;
            partPalette[0] = stats[5] & 0xff;
        } else {
            // NPCs take part 1's palette from the player's stats[9] instead.
            Character player = Game.characters[0];
            partVariant[0] = stats[4] + 1;
            partPalette[0] = stats[5] & 0xff;
            partVariant[2] = stats[6] + 1;
            partPalette[2] = stats[7] & 0xff;
            partVariant[3] = stats[2] + 1;
            partPalette[3] = stats[3] & 0xff;
            partVariant[1] = 1;
            partPalette[1] = player.stats[9] & 0xff;
        }
        int[] partFrame = new int[4];
        SpriteSheet baseSheet = Game.characterSheets[0];
        // Image arrays are shared by reference: a slot points at the same arrays that the base or
        // part sheet holds.
        if (sheet.frames[palette] == null) {
            sheet.frames[palette] = new Image[sheet.frameCount][2];
        }
        for (int frame = 0; frame < sheet.frameCount; frame++) {
            byte part = Game.frameParts[sheetIndex][frame];
            int reused = 0;
            // Frames not tied to a part: 37 to 62 come from palette 0 of the first character
            // sheet, lower ones from this sheet's palette 0, and frames from 63 up are left unset.
            if (part == -1) {
                int baseFrame;
                if (sheetIndex == 0) {
                    baseFrame = frame;
                    int shift = 0;
                } else {
                    int shift = frame;
                    baseFrame = frame - 37 + 37;
                }
                if (baseFrame >= 37 && baseFrame < 63) {
                    // shared frames come from the first character sheet
                    if (baseSheet.frames == null || baseSheet.frames[0] == null || baseSheet.frames[0][baseFrame] == null
                            || baseSheet.frames[0][baseFrame][0] == null) {
                        baseSheet.buildFrames(0, baseFrame, baseFrame, -1, 0, 3);
                    }
                    sheet.frames[palette][frame] = baseSheet.frames[0][baseFrame];
                } else {
                    int own = 1;
                    if (baseFrame >= 63) {
                        own = 0;
                    }
                    if (own != 0) {
                        if (sheet.frames == null || sheet.frames[0] == null || sheet.frames[0][frame] == null
                                || sheet.frames[0][frame][0] == null) {
                            sheet.buildFrames(0, frame, frame, -1, 0, 3);
                        }
                        sheet.frames[palette][frame] = sheet.frames[0][frame];
                    }
                }
            } else if (partVariant[part] == 0) {
                // A variant of 0 means that part's stat was -1, so the frame is taken from the
                // sheet's last palette.
                int lastPalette = sheet.paletteCount - 1;
                int built;
                if ((built = sheet.frames != null && sheet.frames[lastPalette] != null && sheet.frames[lastPalette][frame] != null
                        && sheet.frames[lastPalette][frame][0] != null ? 1 : 0) == 0) {
                    sheet.buildFrames(0, frame, frame, -1, lastPalette, 3);
                }
                if (sheet.frames[palette] == null) {
                    sheet.frames[palette] = new Image[sheet.frameCount][2];
                }
                sheet.frames[palette][frame] = sheet.frames[lastPalette][frame];
            } else {
                // Each part keeps a running count of its frames used so far; the part frame index
                // is that count plus (variant - 1) times the part's frame count. With a count of
                // 2, variant 3 and 12 frames per variant, the index is 2 + 24 = 26.
                SpriteSheet partSheet = Game.partSheets[sheetIndex][part];
                int count = partFrame[part];
                int partSheetIndex = sheetIndex;
                int variant = partVariant[part];
                int partFrameIndex = count + (partVariant[part] - 1) * Game.partFrameCounts[partSheetIndex][part];
                // In game state 17 part frames are rebuilt even when they already exist.
                if (Game.state == 17 || partSheet.frames == null || partSheet.frames[0] == null || partSheet.frames[0][partFrameIndex] == null
                        || partSheet.frames[0][partFrameIndex][0] == null) {
                    partSheet.buildFrames(partPalette[part], partFrameIndex, partFrameIndex, -1, 0, 3);
                }
                if (sheet.frames[palette] == null) {
                    sheet.frames[palette] = new Image[sheet.frameCount][2];
                }
                sheet.frames[palette][frame] = partSheet.frames[0][partFrameIndex];
                partFrame[part]++;
                partVariant[part] = variant;
            }
        }
        // The next character composed on this sheet will use the following palette slot.
        byte[] counters = paletteCounters;
        counters[sheetIndex] = (byte) (counters[sheetIndex] + 1);
    }

    /**
     * Without reload, loads four part sheets for each of the two bodies from resources "/4" and
     * "/5", dropping module, frame and image tables right after loading, then reads the part
     * palettes from "/6". With reload, only frees modules and frames on the existing sheets.
     */
    static void loadParts(boolean reload) {
        if (!reload) {
            Game.partSheets = new SpriteSheet[2][];
        }
        for (int body = 0; body < 2; body++) {
            int loaded = 0;
            if (!reload) {
                if (body == 0) {
                    GloftPSNI.openResource("/4");
                } else {
                    GloftPSNI.openResource("/5");
                }
                Game.partSheets[body] = new SpriteSheet[4];
            }
            for (int part = 0; part < 4; part++) {
                if (!reload) {
                    // After loading, the module, frame and animation tables are set to null, so
                    // only palettes and the fields not cleared here stay on the part sheets.
                    Game.loadSheet(0 + part, Game.partSheets[body], part, false, false, 1, false);
                    SpriteSheet sheet;
                    (sheet = Game.partSheets[body][part]).imageData = null;
                    sheet.moduleWidths = null;
                    sheet.moduleHeights = null;
                    sheet.moduleOffsets = null;
                    sheet.frameModules = null;
                    sheet.moduleWidths = null;
                    sheet.animFrames = null;
                    sheet.frameRects = null;
                } else {
                    // Reload path: the sheets stay, only their built modules and frames are
                    // released.
                    Game.partSheets[body][part].freeModules();
                    Game.partSheets[body][part].freeFrames();
                }
            }
            if (!reload) {
                GloftPSNI.closeResource();
            }
        }
        if (!reload) {
            GloftPSNI.openResource("/6");
            SpriteSheet base;
            // Palettes are read only while the first part sheet still has a single palette.
            if ((base = Game.partSheets[0][0]).paletteCount == 1) {
                GloftPSNI.seekEntry(0);
                int count = GloftPSNI.readInt();
                base.paletteCount = count;
                base.palettes = new int[count][];
                byte[] buffer = new byte[16];
                // Each palette is 16 bytes: eight little-endian 16-bit colours, each converted by
                // Engine.convertColor.
                for (int p = 0; p < count; p++) {
                    GloftPSNI.readBytes(buffer, 0, 16);
                    base.palettes[p] = new int[8];
                    for (int color = 0; color < 8; color++) {
                        base.palettes[p][color] = Engine.convertColor(buffer[color << 1] & 0xff | (buffer[(color << 1) + 1] & 0xff) << 8);
                    }
                }
                // Entry 0's palettes are shared by parts 0 to 2 of both bodies.
                for (int body = 0; body < 2; body++) {
                    for (int part = 0; part < 4; part++) {
                        if (part != 3) {
                            Game.partSheets[body][part].palettes = Game.partSheets[0][0].palettes;
                            Game.partSheets[body][part].paletteCount = count;
                        }
                    }
                }
                // Entry 1 holds the palettes for part 3, again shared by both bodies.
                GloftPSNI.seekEntry(1);
                int lastCount = GloftPSNI.readInt();
                SpriteSheet last;
                (last = Game.partSheets[0][3]).paletteCount = lastCount;
                last.palettes = new int[lastCount][];
                for (int p = 0; p < lastCount; p++) {
                    GloftPSNI.readBytes(buffer, 0, 16);
                    last.palettes[p] = new int[8];
                    for (int color = 0; color < 8; color++) {
                        last.palettes[p][color] = Engine.convertColor(buffer[color << 1] & 0xff | (buffer[(color << 1) + 1] & 0xff) << 8);
                    }
                }
                for (int body = 0; body < 2; body++) {
                    Game.partSheets[body][3].palettes = Game.partSheets[0][3].palettes;
                    Game.partSheets[body][3].paletteCount = lastCount;
                }
            }
            GloftPSNI.closeResource();
        }
    }

    /**
     * Composes only the frames listed in headFrames, always into palette slot 0 with the player's
     * part choices, and sets info[15] to 0; unlike buildFrames it passes 1 rather than 3 as the
     * last build argument. The palette counter for the sheet is still incremented.
     */
    final void buildHeadFrames(int resource) {
        int sheetIndex = (resource - 7) / 2;
        SpriteSheet sheet = Game.characterSheets[sheetIndex];
        info[15] = 0;
        if (sheet.frames == null) {
            sheet.frames = new Image[sheet.paletteCount][][];
        }
        int[] partVariant = new int[4];
        int[] partPalette = new int[4];
        partVariant[2] = stats[6] + 1;
        partPalette[2] = stats[7] & 0xff;
        partVariant[3] = stats[2] + 1;
        partPalette[3] = stats[3] & 0xff;
        partVariant[1] = 1;
        partPalette[1] = ((stats[7] & 0xff) + 40) % Game.partSheets[sheetIndex][2].paletteCount;
        int head = stats[4];
        stats[34] = head;
        partVariant[0] = head + 1;
        partPalette[0] = stats[5] & 0xff;
        int[] partFrame = new int[4];
        if (sheet.frames[0] == null) {
            sheet.frames[0] = new Image[sheet.frameCount][2];
        }
        for (int i = 0; i < headFrames[sheetIndex].length; i++) {
            int frame = headFrames[sheetIndex][i];
            byte part;
            if ((part = Game.frameParts[sheetIndex][frame]) == -1) {
                if (sheet.frames == null || sheet.frames[0] == null || sheet.frames[0][frame] == null || sheet.frames[0][frame][0] == null) {
                    sheet.buildFrames(0, frame, frame, -1, 0, 1);
                }
                sheet.frames[0][frame] = sheet.frames[0][frame];
            } else {
                SpriteSheet partSheet = Game.partSheets[sheetIndex][part];
                int count = partFrame[part];
                int partSheetIndex = sheetIndex;
                int variant = partVariant[part];
                int partFrameIndex = count + (partVariant[part] - 1) * Game.partFrameCounts[partSheetIndex][part];
                if (Game.state == 17 || partSheet.frames == null || partSheet.frames[0] == null || partSheet.frames[0][partFrameIndex] == null
                        || partSheet.frames[0][partFrameIndex][0] == null) {
                    partSheet.buildFrames(partPalette[part], partFrameIndex, partFrameIndex, -1, 0, 1);
                }
                if (sheet.frames[0] == null) {
                    sheet.frames[0] = new Image[sheet.frameCount][2];
                }
                sheet.frames[0][frame] = partSheet.frames[0][partFrameIndex];
                partFrame[part]++;
                partVariant[part] = variant;
            }
        }
        byte[] counters = paletteCounters;
        counters[sheetIndex] = (byte) (counters[sheetIndex] + 1);
    }

    /**
     * Adds delta and clamps, then always calls onStatChanged with the old and new value, even when
     * clamping left the value unchanged. For example, with min 0 and max 100, 95 + 10 becomes 100
     * and onStatChanged gets (95, 100).
     */
    final void changeStat(int stat, int delta) {
        // Stat 24 ignores the table limits and is kept between 0 and 1000000000.
        if (stat == 24) {
            int oldValue = stats[24];
            stats[24] += delta;
            if (stats[24] < 0) {
                stats[24] = 0;
            }
            if (stats[24] > 1000000000) {
                stats[24] = 1000000000;
            }
            onStatChanged(24, oldValue, stats[24]);
            return;
        }
        int min = getStatInfo(stat, 2);
        int max = getStatInfo(stat, 3);
        int oldValue = stats[stat];
        stats[stat] += delta;
        if (stats[stat] < min) {
            stats[stat] = min;
        }
        if (stats[stat] > max) {
            stats[stat] = max;
        }
        onStatChanged(stat, oldValue, stats[stat]);
    }

    // field 2 is the minimum, 3 the maximum, 4 the default and 5 the number of ranges
    static int getStatInfo(int stat, int field) {
        int offset = statOffsets[stat];
        if (field > 0) {
            int pos = offset + field + 1;
            if (field != 2 && field != 3) {
                return statData[pos] & 0xff;
            }
            if (stat != 25 && stat != 26 && stat != 27) {
                return statData[pos];
            }
            return statData[pos] & 0xff;
        }
        return statData[offset] & 0xff | (statData[offset + 1] & 0xff) << 8;
    }

    /**
     * Ranges always come from stat 28's record, whatever stat is passed: after the 7-byte header,
     * 4 bytes each with a 16-bit id and signed low and high bounds. Returns the id of the first
     * range that contains value, or -1 when none does.
     */
    private static int findStatRange(int stat, int value) {
        int rangeCount = getStatInfo(28, 5);
        for (int r = 0; r < rangeCount; r++) {
            int pos = statOffsets[28] + 7 + (r << 2);
            byte low = statData[pos + 2];
            byte high = statData[pos + 3];
            int id = statData[pos] & 0xff | (statData[pos + 1] & 0xff) << 8;
            if (value >= low && value <= high) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Reads entry 0 of resource "/3": byte 0 is the stat count, then one record per stat of 7
     * header bytes plus 4 bytes per range, with the range count at byte 6.
     */
    static void loadStats() {
        GloftPSNI.openResource("/3");
        statOffsets = new int[statCount = (statData = GloftPSNI.readEntry(0))[0]];
        int offset = 1;
        for (int i = 0; i < statCount; i++) {
            statOffsets[i] = offset;
            // For example, a record at 1 with 3 ranges ends at 1 + 12 + 7, so the next starts at
            // 20.
            offset += statData[offset + 6] << 2;
            offset += 7;
        }
    }

    /**
     * Sets the current text from string id and splits it into lines of at most 130 characters at
     * spaces, filling Game.lineBreaks with line starts and Game.lineCount with the line count. The
     * string must be non-empty, since its first character is read.
     */
    static void showText(int id, int style) {
        textId = id;
        String s = GloftPSNI.getString(id);
        int styleValue = style;
        String original = s;
        text = s;
        // A leading '~' is stripped from the shown text.
        if (s.charAt(0) == '~') {
            text = text.substring(1, text.length());
        }
        // Bit 8 is always set above the low style byte.
        textStyle = styleValue & 0xff | 0x100;
        textStartTime = Engine.gameTime;
        Game.textPage = 0;
        Game.lineBreaks = null;
        int length = text.length();
        int start = 0;
        (Game.lineBreaks = new int[(Game.lineCount = length / 130 + 1) + 5])[0] = 0;
        int line = 0;
        // break the text into lines of at most 130 characters at spaces
        while (Game.lineBreaks[line] < length) {
            line++;
            int width;
            // Starting 130 characters past the line start, walks back until a space is found; the
            // next line starts just after it.
            for (width = 130; Game.lineBreaks[line - 1] + width < length && text.charAt(Game.lineBreaks[line - 1] + width) != ' '; width--) {}
            // Example: 300 characters with spaces at 125 and 255 give starts 0, 126, 256, then 300
            // as the end, so lineCount is 3.
            if (Game.lineBreaks[line - 1] + width >= length) {
                Game.lineBreaks[line] = length;
                continue;
            }
            Game.lineBreaks[line] = Game.lineBreaks[line - 1] + width + 1;
        }
        Game.lineCount = line;
    }

    /**
     * Moves character id to spawn point 37 of location; with fade input stays off and sub-state 86
     * is entered with its timer reset, otherwise the HUD is shown again and pending events are
     * dropped.
     */
    private static void placeCharacter(int id, int location, boolean fade) {
        int index = Engine.indexOfCharacter(id);
        int spawn;
        // Engine.placeAt is given the spawn and the position array, and setPosition is then called
        // with those coordinates so the map tile carries the character's index.
        Engine.placeAt(spawn = Engine.findSpawn(37, location), Game.characters[index].position);
        Game.characters[index].setPosition(Game.characters[index].position[0], Game.characters[index].position[1]);
        Game.inputEnabled = !fade;
        Game.showHud = false;
        if (fade) {
            Game.subState = 86;
            Game.timer = 0;
            return;
        }
        Game.showHud = true;
        Engine.needsRefresh = true;
        Engine.pendingEvents.removeAllElements();
    }

    /**
     * A speaker of 0 or more takes the first free slot of speakerQueue (nothing is added when all
     * 15 are used), and the string is appended to messageQueue.
     */
    static void queueMessage(int stringId, int speaker) {
        if (speaker >= 0) {
            int value = speaker;
            for (int i = 0; i < 15; i++) {
                if (speakerQueue[i] == -1) {
                    speakerQueue[i] = value;
                    break;
                }
            }
        }
        messagePending = true;
        String s = GloftPSNI.getString(stringId);
        messageQueue.addElement(s);
    }

    /**
     * Advances the scripted story on a trigger, choosing the branch by chapter and the step of
     * quest 0 (or quest 1 in chapter 1), and mostly moving to the next step. Some steps hand on to
     * updateTimers instead: step 28 arms event timer 0, which later moves the quest to 29, and
     * step 36 arms timer 4.
     */
    static void onEventTriggered() {
        Sprite playerSprite = Game.sprites[0];
        if (Game.chapter == 0) {
            if (Engine.questSteps[0] == 8) {
                setQuestStep(0, 9);
                playerSprite.setAnimation(11);
                Game.inputEnabled = false;
                eventFlag = true;
                Game.nextState = 85;
                return;
            }
            if (Engine.questSteps[0] == 6) {
                Game.startScene(20, 0, 0, false);
                placeCharacter(0, 5, true);
                return;
            }
            if (Engine.questSteps[0] == 9) {
                setQuestStep(0, 10);
                queueMessage(443, -1);
                Game.hintTarget = 2;
                Game.hintType = 1;
                hintIndex = 1;
                Game.hintStep = 3;
                return;
            }
            if (Engine.questSteps[0] == 25) {
                setQuestStep(0, 26);
                placeCharacter(0, 5, false);
                return;
            }
            if (Engine.questSteps[0] == 27) {
                setQuestStep(0, 28);
                playerSprite.setAnimation(51);
                int index = Engine.indexOfCharacter(6);
                Game.characters[index].setAction(43, 0, -1);
                Game.nextState = 85;
                return;
            }
            // Step 28 does not advance here; timer 0 does that in updateTimers.
            if (Engine.questSteps[0] == 28) {
                eventTimers[0] = Engine.gameTime + 2000L;
                return;
            }
            if (Engine.questSteps[0] == 3) {
                setQuestStep(0, 4);
                int index = Engine.indexOfCharacter(6);
                Game.characters[index].setAction(52, Game.sprites[Game.characters[index].info[5]].direction != 0 ? 1 : 0, -1);
                return;
            }
            if (Engine.questSteps[0] == 4) {
                setQuestStep(0, 5);
                Game.startScene(1, 0, 0, false);
                queueMessage(435, -1);
                return;
            }
        } else if (Game.chapter == 3) {
            if (Engine.questSteps[0] == 35) {
                setQuestStep(0, 36);
                placeCharacter(0, 7, true);
                placeCharacter(partnerId, 8, true);
                return;
            }
            // Input stays off until timer 4 fires in updateTimers and switches game state.
            if (Engine.questSteps[0] == 36) {
                setQuestStep(0, 37);
                int index = Engine.indexOfCharacter(partnerId);
                Game.characters[index].setAction(34, 1, -1);
                Game.inputEnabled = false;
                eventTimers[4] = Engine.gameTime + 2000L;
                return;
            }
        }
        // Chapter 1 at step 11 starts a scene and animates the partner without changing the step.
        if (Game.chapter == 1 && Engine.questSteps[0] == 11) {
            Game.startScene(11, 0, 0, false);
            int index = Engine.indexOfCharacter(partnerId);
            Game.characters[index].setAction(52, Game.sprites[Game.characters[index].info[5]].direction != 0 ? 1 : 0, -1);
            return;
        }
        if (Game.chapter == 2 && Engine.questSteps[0] == 18) {
            setQuestStep(0, 19);
            Game.startScene(14, 0, 0, true);
            placeCharacter(6, 11, false);
            return;
        }
    }

    /**
     * Fires each due event timer among the first five once and then zeroes it; nothing runs while
     * paused, during a sub-state, or while a state change is pending.
     */
    static void updateTimers(boolean paused) {
        long now = Engine.gameTime;
        if (!paused) {
            if (Game.subState != 0 || Game.nextState != -1) {
                return;
            }
            for (int i = 0; i < 5; i++) {
                long due;
                // A timer fires when it is non-zero and the game time has reached it; only cases
                // 0, 1 and 4 act, and every due timer is cleared.
                if ((due = eventTimers[i]) > 0L && now >= due) {
                    switch (i) {
                        case 0:
                            if (Game.chapter == 0) {
                                if (Engine.questSteps[0] == 23) {
                                    setQuestStep(0, 24);
                                    Game.startScene(20, 0, 0, false);
                                    placeCharacter(0, 5, true);
                                    break;
                                }
                                if (Engine.questSteps[0] == 28) {
                                    setQuestStep(0, 29);
                                    queueMessage(438, 13);
                                    hintFlags[3] = 1;
                                    Game.hintTarget = 5;
                                    Game.hintType = 3;
                                    hintIndex = 3;
                                }
                            }
                            break;
                        case 1:
                            if (Game.chapter == 1 && Engine.questSteps[1] == 0) {
                                setQuestStep(1, 1);
                                Game.startScene(partnerId, 0, 0, true);
                                queueMessage(431, partnerId);
                                queueMessage(432, 0);
                                queueMessage(433, partnerId);
                                queueMessage(434, -1);
                            }
                            break;
                        case 4:
                            if (Game.chapter == 3 && Engine.questSteps[0] == 37) {
                                Game.state = 24;
                                Game.menuIndex = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    eventTimers[i] = 0L;
                }
            }
        }
    }

    /**
     * Starts a day: resets hint flags, puts the game clock at 540000, arms event timer 1 (so it is
     * due at 540333), clears the event counters and sets the player's stat 24 to 50.
     */
    static void resetDay() {
        for (int i = 0; i < 4; i++) {
            hintFlags[i] = 0;
        }
        hintFlags[1] = 1;
        Engine.gameTime = 540000L;
        eventTimers[1] = Engine.gameTime + 333L;
        Engine.timeScale = 100L;
        Engine.activeEvent = -1;
        if (Engine.eventCounters != null) {
            for (int i = 0; i < Engine.eventCounters.length; i++) {
                Engine.eventCounters[i] = 0;
            }
        }
        Game.characters[0].stats[24] = 50;
    }

    /**
     * Handles each player stat timer that reads zero, then rearms it with its fixed period: 14
     * raises a warning below 40, 15 drops by 20, 16 rises by 4, 17 rises by 6 unless the player
     * plays animation 26, and 33 drops by 1.
     */
    final void updateStatTimers() {
        for (int i = 0; i < statCount; i++) {
            if (statTimers[i] == 0L) {
                switch (i) {
                    case 14:
                        if (stats[14] < 40) {
                            Game.lowStatWarning = true;
                        }
                        statTimers[14] = 80L;
                        break;
                    case 15:
                        changeStat(15, -20);
                        statTimers[15] = 240L;
                        break;
                    case 16:
                        changeStat(16, 4);
                        statTimers[16] = 180L;
                        break;
                    case 17:
                        if (Game.sprites[0].animation != 26) {
                            changeStat(17, 6);
                        }
                        statTimers[17] = 140L;
                        break;
                    case 33:
                        changeStat(33, -1);
                        statTimers[33] = 180L;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Side effects of a stat change on this character; the player's stats are changed through
     * player.changeStat, which in turn reports its own changes.
     */
    private void onStatChanged(int stat, int oldValue, int newValue) {
        Character player = Game.characters[0];
        int step = 0;
        if (stat == 12 && newValue < oldValue) {
            GloftPSNI.stopSound();
            GloftPSNI.playSound(4);
        }
        if (stat == 20) {
            // The threshold test uses either value, so the step advances once the old or new value
            // is at least 30 while quest 1 is at step 5.
            if (Game.chapter == 1 && (newValue >= 30 || oldValue >= 30) && Engine.questSteps[1] == 5) {
                Game.startScene(33, 0, 0, false);
                setQuestStep(1, 6);
                queueMessage(439, partnerId);
                queueMessage(440, partnerId);
                hintFlags[0] = 1;
                Game.hintTarget = 1;
                hintIndex = 0;
                setQuestStep(0, 1);
            }
            if (Game.chapter == 2 && (newValue >= 60 || oldValue >= 60) && Engine.questSteps[0] == 14) {
                setQuestStep(0, 15);
                Game.startScene(16, 0, 0, true);
            }
        }
        if (stat == 19 && Game.chapter == 2 && (newValue >= 60 || oldValue >= 60) && Engine.questSteps[0] == 17) {
            setQuestStep(0, 18);
            Game.startScene(15, 0, 0, true);
        }
        if (stat == 14) {
            // Falling from above 37 to below 36 costs 2 of stat 12; otherwise any value below 40
            // costs 2 of stat 11. So 38 to 35 takes the first branch and 39 to 38 the second.
            if (newValue < 36 && oldValue > 37) {
                player.changeStat(12, -2);
            } else if (newValue < 40) {
                player.changeStat(11, -2);
            }
        }
        if (stat == 28) {
            int unique = Engine.getUniqueIndex(info[13]);
            if (newValue > oldValue) {
                GloftPSNI.stopSound();
                GloftPSNI.playSound(3);
            }
            // The last two history entries are the current zone and spot, looked up in
            // Engine.zoneTypes.
            byte zone = Game.history[Game.historyLength - 2];
            byte spot = Game.history[Game.historyLength - 1];
            int zoneIndex = Engine.getZoneIndex(zone, -1);
            byte zoneType = Engine.zoneTypes[zoneIndex];
            int spotIndex = Engine.getZoneIndex(zone, spot);
            byte spotType = Engine.zoneTypes[spotIndex];
            // recalcStats refreshes stat 29 before it is compared with stat 30 below.
            recalcStats();
            // A drop that leaves stat 29 under stat 30 while stat 31 is set, on a non-unique NPC,
            // adds 1 to the player's stat 27 and resets stat 31.
            if (newValue < oldValue && stats[29] < stats[30] && stats[31] > 0 && unique == -1) {
                player.changeStat(27, 1);
                stats[31] = 0;
                return;
            }
            // Going through changeStat here makes stat 31 run its own handler, which adds 1 to the
            // player's stat 26 when it turns non-zero.
            if (zoneType == 15 && (spotType == 26 || spotType == 25) && stats[31] == 0 && stats[29] >= stats[30] && newValue >= oldValue) {
                changeStat(31, stats[29]);
            }
            // Crossing the border between range id 126 and 127 changes the player's stat 25 by
            // one: +1 going up, -1 going down.
            int oldRange = findStatRange(28, oldValue);
            int newRange;
            if ((newRange = findStatRange(28, newValue)) > oldRange) {
                if (newRange > oldRange && oldRange < 127 && newRange > 126) {
                    player.changeStat(25, 1);
                }
            } else if (newRange < oldRange && oldRange >= 127 && newRange < 127) {
                player.changeStat(25, -1);
            }
        }
        if (stat == 31) {
            int unique = Engine.getUniqueIndex(info[13]);
            // Only the change from zero to a positive value counts, and unique NPCs 3 and 7 also
            // set quest 4 to step 7.
            if (newValue > 0 && oldValue == 0) {
                if (unique == 3 || unique == 7) {
                    setQuestStep(4, 7);
                }
                player.changeStat(26, 1);
            }
        }
    }

    /**
     * Re-derives stats in place. For NPCs, stat 29 becomes (average of the player's stats at this
     * NPC's interest indices + stats[28]) / 2: interests {3, 5} with player values 40 and 60 and
     * stats[28] = 20 give (50 + 20) / 2 = 35. For the player, only the status icons for stats 14
     * and 15 are updated.
     */
    final void recalcStats() {
        int isPlayer = info[6] == 0 ? 1 : 0;
        Character player = Game.characters[0];
        for (int stat = 0; stat < statCount; stat++) {
            int value;
            int newValue = value = stats[stat];
            if (stat == 29 && isPlayer == 0) {
                // average of the player's stats this character is interested in
                int sum = 0;
                for (int i = 0; i < interests.length; i++) {
                    sum += player.stats[interests[i]];
                }
                int average;
                int total;
                newValue = (total = (average = sum / interests.length) + stats[28]) / 2;
            }
            // Stat 14 at 39 or less shows icon 47; stat 15 at 50 or more shows icon 46.
            if (isPlayer != 0) {
                if (stat == 14 && isPlayer != 0) {
                    setStatusIcon(value <= 39, 47);
                }
                if (stat == 15) {
                    if (value >= 50) {
                        setStatusIcon(true, 46);
                        statusIconTimer = 0;
                    } else {
                        setStatusIcon(false, 46);
                        statusIconTimer = 0;
                    }
                }
            }
            stats[stat] = newValue;
        }
    }

    /**
     * Quest 4 reaching step 4 while quest flag 0 is clear also sets messagePending; the step is
     * stored as a byte.
     */
    static void setQuestStep(int quest, int step) {
        switch (quest) {
            case 4:
                if (step == 4 && Engine.questFlags[0] == 0) {
                    messagePending = true;
                }
                break;
            default:
                break;
        }
        Engine.questSteps[quest] = (byte) step;
    }

    /**
     * Scans item slots from 7 down to 0 and stops at the first with a non-zero count; its byte 4,
     * offset by 280, gives the string shown, and only when no popup and no message is queued.
     */
    static void showItemHint() {
        byte[] playerItems = Game.characters[0].items;
        int shown = 0;
        for (int slot = 7; slot >= 0; slot--) {
            int offset = slot * 5;
            if (playerItems[offset] > 0) {
                if (Engine.popupQueue.size() <= 0 && messageQueue.size() == 0) {
                    Engine.showPopup(GloftPSNI.getString(playerItems[offset + 4] + 280), 0);
                }
                return;
            }
        }
    }

    // the low two bits select the source: 0 target stat, 1 player stat, 3 quest table
    private static int readOperand(int operand, Character target) {
        Character player = Game.characters[0];
        int source = operand & 3;
        int index = operand >> 2;
        if (source == 0) {
            return target.stats[index];
        }
        if (source == 1) {
            return player.stats[index];
        }
        if (source == 3) {
            // Bit 2 chooses the table and bits 3 up the index; e.g. 43 has source 3, bit 2 clear
            // and index 5, so it reads questFlags[5].
            int flagIndex = operand >> 3;
            int table;
            if ((table = (operand & 4) >> 2) == 0) {
                return Engine.questFlags[flagIndex];
            }
            return Engine.questSteps[flagIndex];
        }
        return 0;
    }

    /**
     * With collect, clears the recorded action list first so it holds only the actions of this
     * evaluation and its nested conditions.
     */
    static boolean checkCondition(int condition, Character target, boolean collect) {
        if (collect) {
            for (int i = 0; i < 16; i++) {
                triggeredActions[i] = -1;
            }
            triggeredCount = 0;
        }
        boolean result;
        return result = evaluateCondition(condition, target, collect, false);
    }

    /**
     * Decodes one condition record: a header byte (combine mode in the low two bits, term count
     * from bit 3 up, 0 counting as 1), a 16-bit action id, then the terms. Header 0x11, for
     * example, means an 'and' of two terms.
     */
    private static boolean evaluateCondition(int condition, Character target, boolean collect, boolean negate) {
        int index = condition;
        int pos = conditionData[2 + (index << 1)] & 0xff | (conditionData[2 + (index << 1) + 1] & 0xff) << 8;
        boolean value = false;
        int header;
        int combine = (header = conditionData[pos] & 0xff) & 3;
        int termCount;
        if ((termCount = header >> 3) == 0) {
            termCount = 1;
        }
        int action = conditionData[pos + 1] & 0xff | (conditionData[pos + 1 + 1] & 0xff) << 8;
        pos += 3;
        boolean result = false;
        // 'and' starts from true and 'or' from false; in mode 0 the last term alone decides, and
        // in mode 3 the result stays false.
        if (combine == 1) {
            result = true;
        }
        for (int term = 0; term < termCount; term++) {
            termDone: {
                int opcode;
                boolean termValue;
                // Opcodes: 0 range test of one operand against signed bounds, 1 to 6 comparisons
                // of two operands, 7 a nested condition, 8 and 9 the day phase, 10 whether the
                // target is interested in a stat.
                switchDone: switch (opcode = conditionData[pos++] & 0xff) {
                    case 0:
                        {
                            int operand = conditionData[pos++] & 0xff;
                            byte min = conditionData[pos++];
                            byte max = conditionData[pos++];
                            int current;
                            termValue = (current = readOperand(operand, target)) >= min && current <= max;
                            break;
                        }
                    case 7:
                        {
                            int inverted = conditionData[pos++] & 0xff;
                            int subCondition;
                            // The first byte set to 1 makes the nested condition negated; the next
                            // two bytes are its 16-bit id.
                            termValue = evaluateCondition(subCondition = conditionData[pos++] & 0xff | (conditionData[pos++] & 0xff) << 8, target, collect, inverted == 1);
                            break;
                        }
                    case 8:
                        value = Engine.dayPhase == 0;
                        break termDone;
                    case 9:
                        value = Engine.dayPhase == 1;
                        break termDone;
                    case 10:
                        value = false;
                        if (target != null) {
                            // Without a target the term is false.
                            int interest = conditionData[pos++] & 0xff;
                            for (int i = 0; i < target.interests.length; i++) {
                                if (target.interests[i] == interest) {
                                    termValue = true;
                                    break switchDone;
                                }
                            }
                        }
                        break termDone;
                    default:
                        {
                            int left = readOperand(conditionData[pos++] & 0xff, target);
                            int right = readOperand(conditionData[pos++] & 0xff, target);
                            if (opcode == 1) {
                                value = left > right;
                                break termDone;
                            }
                            if (opcode == 2) {
                                value = left >= right;
                                break termDone;
                            }
                            if (opcode == 3) {
                                value = left < right;
                                break termDone;
                            }
                            if (opcode == 4) {
                                value = left <= right;
                                break termDone;
                            }
                            if (opcode == 5) {
                                value = left != right;
                                break termDone;
                            }
                            if (opcode == 6) {
                                termValue = left == right;
                                break;
                            }
                            break termDone;
                        }
                }
                value = termValue;
            }
            // combine 0: replace, 1: and, 2: or
            boolean combined;
            if (combine == 0) {
                combined = value;
            } else {
                if (combine == 1) {
                    result = result && value;
                    continue;
                }
                if (combine != 2) {
                    continue;
                }
                combined = result || value;
            }
            result = combined;
        }
        // Negation is applied before recording, so a negated nested condition records its action
        // when its negated result is true.
        if (negate) {
            result = !result;
        }
        // Only true results with an action other than 65535 are recorded, and nested conditions
        // record before the one containing them.
        if (collect && result && action != 65535) {
            triggeredActions[triggeredCount & 0xff] = (short) action;
            triggeredCount++;
        }
        return result;
    }

    static int getDialogOffset(int dialog) {
        return dialogData[1 + (dialog << 1)] & 0xff | (dialogData[1 + (dialog << 1) + 1] & 0xff) << 8;
    }

    /**
     * Entries follow a one-byte header; each is 10 bytes of data plus a string that
     * Engine.skipString steps over, so entry 2 is reached by skipping two.
     */
    static int getDialogEntry(int dialog, int entry) {
        int pos = getDialogOffset(dialog) + 1;
        for (int i = 0; i < entry; i++) {
            pos = Engine.skipString(null, dialogData, pos + 10, true, false);
        }
        return pos;
    }

    /**
     * True only in sub-states 0, 1, 2, 5, 6, 7, 11, 12 and 19.
     */
    static boolean isFreeState() {
        if (Game.subState != 0 && Game.subState != 1 && Game.subState != 2 && Game.subState != 5 && Game.subState != 19 && Game.subState != 6 && Game.subState != 7
                && Game.subState != 11 && Game.subState != 12) {
            return false;
        }
        return true;
    }

    /**
     * Runs only in sub-states 0, 1, 6 and 19. For each visible NPC the rules are tried in order
     * until one applies an action; if none does and a rule had overridden the NPC, its saved
     * action and facing come back.
     */
    static void updateBehaviours() {
        if ((Game.subState != 0 && Game.subState != 1 && Game.subState != 19 && Game.subState != 6 ? 0 : 1) == 0) {
            return;
        }
        for (int i = 1; i < Game.characters.length; i++) {
            Character npc;
            if ((npc = Game.characters[i]) != null && npc.visible) {
                int rule;
                for (rule = 0; rule < (behaviourData[0] & 0xff); rule++) {
                    int ruleIndex = rule;
                    int pos = behaviourData[1 + (ruleIndex << 1)] & 0xff | (behaviourData[1 + (ruleIndex << 1) + 1] & 0xff) << 8;
                    int applies = 0;
                    // The current action's priority is the low three bits of byte 1 in its action
                    // record.
                    int priority = Engine.actionTable[1 + npc.info[2] * 5 + 1] & 7;
                    // An NPC already overridden passes this gate for every rule; others only for
                    // rules whose priority byte is at least the current action's priority.
                    if (npc.info[3] == 1 || behaviourData[pos + 1] >= priority) {
                        int range;
                        int inRange;
                        if ((range = behaviourData[pos] & 0xff) == 255) {
                            inRange = 1;
                        } else {
                            int scaled;
                            // A range of 255 means any distance; otherwise the limit is (range *
                            // 256 / 10) squared and shifted down by 8, so range 30 gives 768 * 768
                            // >> 8 = 2304.
                            int limit = (scaled = (range << 8) / 10) * scaled >> 8;
                            inRange = npc.distance <= limit ? 1 : 0;
                        }
                        applies = inRange;
                    }
                    int condition;
                    if (applies != 0 && checkCondition(condition = behaviourData[pos + 2] & 0xff | (behaviourData[pos + 3] & 0xff) << 8, npc, false)) {
                        int actionCount = behaviourData[pos + 4] & 0xff;
                        pos += 5;
                        int action = 0;
                        // Action entries are 3 bytes: a 16-bit condition and the action to switch
                        // to; the first whose condition holds is used.
                        while (action < actionCount) {
                            int actionCondition;
                            if (!checkCondition(actionCondition = behaviourData[pos] & 0xff | (behaviourData[pos + 1] & 0xff) << 8, npc, false)) {
                                pos += 3;
                                action++;
                                continue;
                            }
                            byte current = npc.info[2];
                            byte next = behaviourData[pos + 2];
                            Sprite playerSprite = Game.sprites[0];
                            Sprite npcSprite = Game.sprites[npc.info[5]];
                            if (next != current) {
                                npc.info[3] = 1;
                                // The original action and facing are saved only the first time, so
                                // chained overrides still return to the starting action.
                                if (npc.info[4] == -1) {
                                    npc.info[4] = current;
                                    npc.info[7] = (byte) npcSprite.direction;
                                }
                                npc.setAction(next, -1, -1);
                            }
                            // face the player
                            if (playerSprite.x > npcSprite.x) {
                                npcSprite.direction = 0;
                            } else {
                                npcSprite.direction = 1;
                            }
                            break;
                        }
                        // When an action entry fired, the loop left early and no later rule is
                        // tried; this also leaves rule short of the count, which skips the restore
                        // below.
                        if (action != actionCount) {
                            break;
                        }
                    }
                }
                // no rule applied: go back to the saved action
                if (rule == (behaviourData[0] & 0xff) && npc.info[3] == 1) {
                    if (npc.info[7] != -1) {
                        Game.sprites[npc.info[5]].direction = npc.info[7];
                        npc.info[7] = -1;
                    }
                    npc.setAction(npc.info[4], -1, -1);
                    npc.info[4] = -1;
                    npc.info[3] = 0;
                }
            }
        }
    }

    /**
     * Fills the box, draws a one-pixel border inside it, and adds a shadow one pixel beyond the
     * right and bottom edges, so the panel covers width + 1 by height + 1 pixels.
     */
    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int shadowColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y + height - 1, width, 1);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x + width - 1, y, 1, height);
        graphics.setColor(shadowColor);
        graphics.fillRect(x + 1, y + height, width, 1);
        graphics.fillRect(x + width, y + 1, 1, height);
    }

    /**
     * Without dialog, draws the focused character's portrait, name and meter; with dialog, draws
     * the front message from messageText in a panel, splitting it into pages through splitPage.
     */
    static void drawHud(Graphics graphics, boolean dialog) {
        graphics.setClip(0, 10, 128, 115);
        if (!dialog) {
            drawPanel(graphics, 1, 11, 20, 20, 6073081, 0, 0);
            drawPanel(graphics, 20, 21, 107, 10, 3699934, 0, 0);
            Character focused;
            byte slot = (focused = Game.characters[Engine.focusedCharacter]).info[5];
            Game.sprites[slot].sheet.palette = focused.info[15];
            graphics.setClip(1, 11, 20, 19);
            Game.sprites[slot].sheet.paintFrame(graphics, 31, 0, 10, 49, 0, 0, 0);
            graphics.setClip(0, 10, 128, 115);
            String name;
            if (Engine.focusedCharacter == 0) {
                name = Game.playerName;
            } else {
                // NPC names are string ids kept in stats[1] by loadNpc.
                name = GloftPSNI.getString(focused.stats[1]);
            }
            Game.font.drawString(graphics, name, 23, 22, 20, 0);
            int meterY = 22;
            int meterX = 86;
            Character meterOwner = focused;
            Graphics meterGraphics = graphics;
            graphics.setClip(0, 10, 128, 115);
            // The meter is five 8-pixel segments from x 86, drawn empty first; a negative stat 28
            // uses frame 33 and a positive stat 31 uses 41, and the filled look is always the next
            // frame.
            int icon = 37;
            if (meterOwner.stats[28] < 0) {
                icon = 33;
            } else if (meterOwner.stats[31] > 0) {
                icon = 41;
            }
            int affection = meterOwner.stats[28];
            int firstRange = findStatRange(28, 0);
            int baseRange = findStatRange(28, 10);
            int currentRange = findStatRange(28, affection);
            for (int i = 0; i < 5; i++) {
                Game.iconSheets[1].paintFrame(meterGraphics, icon, 0, 86 + (i << 3), 22, 0, 0, 0);
            }
            if (affection < 0) {
                int startX = 0;
                int startY = 0;
                int steps = 0;
                // Negative values fill from the left through a clip of 31 * |value| / 100 + 8
                // pixels; -50 gives 23 pixels.
                int width = 31 * Math.abs(affection) / 100;
                width += 8;
                meterGraphics.setClip(86, 10, width, 115);
                for (int i = 0; i < 5; i++) {
                    Game.iconSheets[1].paintFrame(meterGraphics, icon + 1, 0, 86 + (i << 3), 22, 0, 0, 0);
                }
            } else if (affection >= 10) {
                int filled;
                // The filled count is how many range ids the current value lies above the range
                // holding 10, capped at 4, and filled + 1 segments are drawn full.
                if ((filled = currentRange - baseRange) > 4) {
                    filled = 4;
                }
                meterLevel = filled;
                int x = 0;
                for (int i = 0; i <= filled; i++) {
                    x = 86 + (i << 3);
                    Game.iconSheets[1].paintFrame(meterGraphics, icon + 1, 0, x, 22, 0, 0, 0);
                }
                if (filled < 4) {
                    // partly filled last segment
                    int pos = statOffsets[28] + 7 + (currentRange - firstRange + 1 << 2);
                    byte low = statData[pos + 2];
                    byte high = statData[pos + 3];
                    x += 8;
                    int partial;
                    // The partial width is 21 * (value - low) / (4 * (high - low)), clamped at
                    // zero; with low 20, high 40 and value 30 that is 210 / 80 = 2 pixels.
                    if ((partial = 21 * (affection - low) / (4 * (high - low))) < 0) {
                        partial = 0;
                    }
                    meterGraphics.setClip(x, 10, partial, 115);
                    Game.iconSheets[1].paintFrame(meterGraphics, icon + 1, 0, x, 22, 0, 0, 0);
                }
            }
            hudTime += Game.frameTime;
            return;
        }
        if (messageText != null) {
            drawPanel(graphics, 1, 30, 126, 44, 4231117, 0, 0);
            messageText = splitPage(messageText, 44, textMode);
            // Pages shorter than 41 pixels are moved down by half the unused panel height, minus
            // one.
            Game.font.drawString(graphics, messageText, 64, 31 + (visibleHeight < 41 ? (44 - visibleHeight) / 2 - 1 : 0), 17, 0);
            // The continue arrow blinks two frames on and two off from frame 4, and stays on while
            // more messages are queued.
            if (Game.frameCounter >= 4 && (Game.frameCounter - 4) % 4 < 2 || messageQueue.size() > 1) {
                Game.effectSprites[7].sheet.paintFrame(graphics, 39, 0, 123, 71, 0, 0, 0);
            }
        }
    }

    /**
     * Grows a prefix one character at a time until Game.font.measureText reports it at least
     * maxWidth wide (through SpriteSheet.lastWidth), then turns an earlier space or newline into a
     * line break. Returns the wrapped string and stores its measured height in textHeight and
     * visibleHeight.
     */
    static String wrapText(String s, int maxWidth) {
        int lineStart = 0;
        int end = 1;
        textHeight = 0;
        scan: while (end < s.length()) {
            // The result tracks whether the prefix ends inside a '^' span; '^' characters passed
            // while walking back toggle it.
            boolean highlighted = Game.font.measureText(s.substring(lineStart, end));
            if (SpriteSheet.lastWidth >= maxWidth) {
                char ch;
                int notSpace;
                if ((ch = s.charAt(end)) != ' ' && ch != '\n') {
                    notSpace = 1;
                } else {
                    notSpace = 0;
                }
                // walk back to the previous space and break the line there
                while (true) {
                    if (notSpace != 0) {
                        char prev;
                        if (end >= 0 && (prev = s.charAt(end)) != ' ' && prev != '\n') {
                            highlighted ^= prev == '^';
                            notSpace = 0;
                            continue;
                        }
                        // Inside a '^' span the break becomes "^\n^", closing the span before the
                        // newline and reopening it after, so the next line starts one character
                        // later.
                        s = new StringBuffer().append(s.substring(0, end)).append(highlighted ? "^\n^" : "\n")
                                .append(s.substring(end + 1, s.length())).toString();
                        lineStart = end + 1;
                        if (highlighted) {
                            lineStart++;
                        }
                        end = lineStart + 1;
                        continue scan;
                    }
                    end--;
                    notSpace = 1;
                }
            }
            end++;
        }
        Game.font.measureText(s);
        visibleHeight = textHeight = SpriteSheet.lastHeight;
        return s;
    }

    /**
     * When the last wrapped text is taller than 42 pixels, cuts it after 42 / lineHeight lines
     * (with lineHeight 10 that is 4), counting '\n' as one line and ';' as two, and drops the
     * character at the cut. The two pages replace the front message, the front speaker is pushed
     * again so both pages keep it, and the first page is returned without the prefix.
     */
    static String splitPage(String s, int height, int mode) {
        if (textHeight > 42) {
            int lines = 0;
            int i = 0;
            while (true) {
                if (i >= s.length()) {
                    return s;
                }
                if (s.charAt(i) == '\n') {
                    lines++;
                } else if (s.charAt(i) == ';') {
                    lines++;
                    lines++;
                }
                if (lines == 42 / lineHeight) {
                    visibleHeight = lines * lineHeight - 2;
                    String first = s.substring(0, i);
                    String rest = s.substring(i + 1, s.length());
                    s = first;
                    if (mode != 0) {
                        if (mode == 2) {
                            first = new StringBuffer().append("~").append(first).toString();
                            rest = new StringBuffer().append("~").append(rest).toString();
                        } else {
                            first = new StringBuffer().append("#").append(first).toString();
                            rest = new StringBuffer().append("#").append(rest).toString();
                        }
                    }
                    if (messageQueue.size() > 0) {
                        messageQueue.removeElementAt(0);
                    }
                    messageQueue.insertElementAt(rest, 0);
                    messageQueue.insertElementAt(first, 0);
                    pushSpeaker(speakerQueue[0]);
                    break;
                }
                i++;
            }
        }
        // Zeroing textHeight keeps later calls from splitting again until wrapText measures new
        // text.
        textHeight = 0;
        return s;
    }

    /**
     * A higher icon number replaces a lower one, and hiding clears only the icon currently shown:
     * with 47 shown, showing 46 keeps 47, and hiding 46 changes nothing.
     */
    static void setStatusIcon(boolean show, int icon) {
        if (show) {
            if (icon > statusIcon) {
                statusIcon = icon;
                return;
            }
        } else if (statusIcon == icon) {
            statusIcon = -1;
        }
    }

    /**
     * Restores the saved facing and replays the current action, info[2], from its start.
     */
    final void restoreAction() {
        Sprite sprite = Game.sprites[info[5] & 0xff];
        if (info[7] != -1) {
            sprite.direction = info[7];
        }
        setAction(info[2], -1, -1);
    }

    /**
     * Starts action (negative values become 0): records it in info[2] and stats[35], plays the
     * animation from byte 0 of its action record, resets the frame counters in info and stores the
     * animation length. A direction of 0 or 1 sets the facing; any other value keeps it.
     */
    final void setAction(int action, int direction, int flags) {
        Sprite sprite;
        (sprite = Game.sprites[info[5] & 0xff]).animation = -1;
        if (action < 0) {
            action = 0;
        }
        info[2] = (byte) action;
        stats[35] = action;
        int animation = Engine.actionTable[1 + action * 5] & 0xff;
        info[11] = (byte) animation;
        sprite.setAnimation(animation);
        info[8] = 0;
        info[9] = 0;
        info[10] = (byte) sprite.getAnimationLength(animation);
        info[12] = 0;
        if (direction == 0) {
            sprite.direction = 0;
            return;
        }
        if (direction == 1) {
            sprite.direction = 1;
        }
    }

    // reads a "min, max, count, values..." block and picks a random subset, skipping the excluded values
    private static byte[] pickTraits(byte[] excluded) {
        byte[] candidates = new byte[8];
        int picked = 0;
        int min = Engine.npcData[dataCursor++] & 0xff;
        int max = Engine.npcData[dataCursor++] & 0xff;
        int count = Engine.npcData[dataCursor++] & 0xff;
        for (int i = 0; i < count; i++) {
            candidates[i] = Engine.npcData[dataCursor++];
        }
        // With an exclusion list, max is cut to the number of candidates not excluded and min kept
        // no larger: min 1, max 3 and 5 candidates with 2 excluded stay at max 3.
        if (excluded != null) {
            int available = count;
            for (int i = 0; i < excluded.length; i++) {
                for (int j = 0; j < count; j++) {
                    if (candidates[j] == excluded[i]) {
                        available--;
                    }
                }
            }
            if (max > available) {
                max = available;
            }
            if (min > max) {
                min = max;
            }
        }
        int pick;
        // Returns null when the drawn count is zero.
        if ((pick = GloftPSNI.random(min, max + 1)) > 0) {
            byte[] chosen = new byte[pick];
            for (int i = 0; i < chosen.length; i++) {
                chosen[i] = -1;
                int rejected = 0;
                // Redraws until it hits a candidate that is neither used nor excluded; a used
                // candidate's slot is set to -1, so no value is picked twice.
                while (chosen[i] == -1 || rejected != 0) {
                    pick = GloftPSNI.random(0, count);
                    chosen[i] = candidates[pick];
                    rejected = 0;
                    if (excluded != null) {
                        for (int j = 0; j < excluded.length; j++) {
                            if (chosen[i] == excluded[j]) {
                                rejected = 1;
                                break;
                            }
                        }
                    }
                }
                candidates[pick] = -1;
            }
            return chosen;
        }
        return null;
    }

    /**
     * Moves by a velocity of dx, dy per 1000 time units over the last frame time, capped at 150 so
     * one slow frame cannot jump far: dx 512 over 40 gives 20 position units. The player must also
     * have a tile under a screen point 7 pixels ahead, and blocked moves slide along either axis.
     */
    final void move(int dx, int dy, int animation, int direction) {
        Sprite sprite;
        int isPlayer;
        if ((isPlayer = (sprite = Game.sprites[info[5] & 0xff]) == Game.sprites[0] ? 1 : 0) != 0) {}
        if (animation != -1) {
            sprite.setAnimation(animation);
        }
        if (direction != -1) {
            sprite.direction = direction;
        }
        int elapsed;
        if ((elapsed = (int) Game.frameTime) > 150) {
            elapsed = 150;
        }
        int newX = position[0] + dx * elapsed / 1000;
        int newY = position[1] + dy * elapsed / 1000;
        int blocked = 0;
        if (isPlayer != 0) {
            int[] screen = {0, 0};
            Engine.toScreen(newX, newY, screen);
            // The look-ahead point shifts 7 screen pixels right for up or right input and left for
            // down or left, as the map axes are turned on screen.
            if (dy < 0 || dx > 0) {
                screen[0] += 7;
            }
            if (dy > 0 || dx < 0) {
                screen[0] -= 7;
            }
            if (Engine.getTileAt(screen) == -1) {
                blocked = 1;
            }
        }
        if (blocked == 0) {
            moved = true;
            // try the full move, then each axis alone
            if (!Engine.isBlocked(newX, newY, 127)) {
                position[0] = newX;
                position[1] = newY;
            } else if (!Engine.isBlocked(newX, position[1], 127)) {
                position[0] = newX;
            } else if (!Engine.isBlocked(position[0], newY, 127)) {
                position[1] = newY;
            }
        }
        moveDirection[0] = dx;
        moveDirection[1] = dy;
        Engine.normalize(moveDirection);
        // Projects the input onto the screen axes in Engine.axisX and axisY, which carry 8
        // fractional bits, before normalising.
        screenVelocity[0] = dx * Engine.axisX[0] + dy * Engine.axisY[0] >> 8;
        screenVelocity[1] = dx * Engine.axisX[1] + dy * Engine.axisY[1] >> 8;
        Engine.normalize(screenVelocity);
        if (isPlayer != 0) {
            idleTime = 0L;
        }
    }

    /**
     * Closes the current object interaction: stamps the object's type entry in Engine.objectTimes
     * with the current time, resets the player's animation, clears the object and selection, and
     * returns to state 0.
     */
    static void endInteraction() {
        if (Engine.currentObject != -1) {
            int type;
            int index = Engine.getObjectIndex(type = Engine.getObjectField(Engine.currentObject, 5), -1);
            Engine.objectTimes[index] = Engine.gameTime;
        }
        Game.sprites[0].setAnimation(0);
        Engine.currentObject = -1;
        Engine.clearSelection();
        Game.nextState = 0;
        Game.uiFlags[3] = 0;
    }
}
