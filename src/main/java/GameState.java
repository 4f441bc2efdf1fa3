/*
 * Runs the whole game from one MIDP Canvas. A thread started through run() keeps asking for
 * repaints, and each paint call advances a two-level state machine by one frame and draws it:
 * gameState, plus subState inside gameplay and the panel screens. Boot loading, the title and main
 * menu, character creation, the text pages, help, the chapter map and the in-game menus all live
 * in the paint switch and share the static fields below. A screen hands over by setting gameState,
 * subState or nextState and stateStep before it returns. Key events and soft-key Commands only
 * touch rawKeyStates, which updateKeys latches into keyStates at the end of each frame. One
 * record-store record holds the save, written and read by syncSaveData at fixed byte offsets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Canvas for drawing and key events, Runnable for the frame loop, and CommandListener so
 * the soft-key Commands reach the same key path as real key presses.
 */
public final class GameState extends Canvas implements Runnable, CommandListener {
    /**
     * Scripted scenes clear this so the hero ignores direction keys and the action key; the fade
     * in subState 86 sets it back to true.
     */
    static boolean movementEnabled = true;
    /**
     * Top-level screen selector read by paint. A negative value ends the run loop and destroys the
     * app. Value 0 jumps straight to boot loading, state 4.
     */
    static int gameState = 0;
    /**
     * Only the value 8 is tested. It makes the help screen, state 21, return to gameplay instead
     * of the main menu when the in-game menu opened it.
     */
    private static int previousState = -1;
    /**
     * Step counter of the current screen. Many screens treat -1 as "initialise on this frame".
     * Code often sets -2, because the increment at the end of a state turns it into -1 for the
     * next frame.
     */
    static int stateStep;
    static int lastActionKind;
    /**
     * True for exactly one frame after repaintFlag was raised, as arranged at the end of paint.
     * Screens that see it repaint everything rather than only what changed.
     */
    static boolean needsRedraw;
    /**
     * Request for a full redraw. At the end of paint it becomes needsRedraw for the next frame and
     * sets lastMenuIndex to -1, so menus are rebuilt as well.
     */
    private static boolean repaintFlag;
    /**
     * True only on the first frame after showNotify. It makes drawOptionsPanel reset its default
     * option.
     */
    private static boolean resumedFlag;
    /**
     * Chapter to switch to once the message queue is empty; -1 means none. A quest step in free
     * play sets it, and message subState 17 consumes it.
     */
    static byte pendingChapter = -1;
    private static boolean hasSave = false;
    /**
     * Raised when the fade in subState 86 ends. Several story beats fire their extra messages only
     * while it is set, and then clear it.
     */
    static boolean fadeFinished = false;
    static Sprite[] objects;
    static FrameSet[] animations;
    static FrameSet[][] frames;
    static byte[][] frameIndices;
    static byte[][] frameCounts;
    static Character[] roster;
    static boolean targetsStale = true;
    static Sprite[] effects;
    static FrameSet[] imageSets;
    static Sprite[] uiSprites;
    /**
     * Byte 8 of the current action's table entry. subState 14 passes it to the speaker's stat 28.
     */
    private static byte affectionChange;
    /**
     * Second-level state inside gameplay (gameState 8) and the panel screen (16). Gameplay changes
     * it only through nextState, at the end of a frame.
     */
    static byte subState;
    /**
     * Pending subState; -1 means stay. Gameplay applies it after all drawing and resets
     * stepCounter, so the new subState starts on the next frame.
     */
    static byte nextState;
    /**
     * subState to resume after the edge jump in subState 1; -1 resumes free play.
     */
    private static byte resumeSubState = -1;
    /**
     * Index into Engine.actionIds of the chosen action. The menu handlers keep it off the back row
     * when moving down.
     */
    static byte selectedIndex;
    static int levelSelect;
    /**
     * Nesting depth of the action menus. It indexes selectionHistory and decides what the back row
     * does.
     */
    static int menuDepth;
    /**
     * Row picked at each action-menu depth, -1 when none. drawMenuItem reads depth 0 to hide
     * arrows, and subState 15 reads the last three entries for quest checks.
     */
    static byte[] selectionHistory = new byte[]{-1, -1, -1};
    /**
     * World position of the last exit found near a screen edge. The camera jumps there in subState
     * 1, and a repeat of the same exit is ignored.
     */
    private static int lastExitX = -1;
    private static int lastExitY = -1;
    static int currentMode = 0;
    static int savedScore = 0;
    /**
     * Frames since the current subState (or panel) began. Zero marks the first frame, on which
     * many subStates do their one-time drawing. Text pages in state 20 reuse it for the page
     * height.
     */
    static int stepCounter;
    /**
     * Millisecond timer for the wipes, fades and text-page holds; level loading uses it as a 0/1
     * phase flag.
     */
    static int animTimer;
    static FrameSet font;
    /**
     * Queued action slots. [0] is the object id to act on (-1 for none), [1] the action index, [3]
     * must be 0 for game time to run, and [4] forces a player animation when above zero.
     */
    static int[] queuedActions = new int[]{-1, -1, 1, 0, 0, 0, 0};
    private static Image backgroundImage;
    /**
     * The menu arrays hold up to 16 rows; menuItems holds the string id of each row label.
     */
    static int[] menuItems = new int[16];
    private static int[] menuFlags = new int[16];
    private static String[] menuTexts = new String[16];
    /**
     * [0] is the selected row, [1] the row count, [2] the header string id, [4] must be -1 for
     * scrollMenu to accept a selection, and [5] is the subState that selection moves to.
     */
    private static int[] menuState = new int[6];
    /**
     * List browsed five entries at a time in panel subState 25.
     */
    static int[] scrollTable = null;
    static int loadStep;
    private static boolean fadeIn;
    static int[] statCounters = new int[2];
    /**
     * Holds either string 211 or string 196. The save stores which one by its string id.
     */
    static String playerSkin;
    /**
     * Row selected in panel subState 24, kept between 0 and menuCount - 1.
     */
    static byte panelRow;
    /**
     * Set after the selection in panel 24 moves, so the panel is redrawn on the next frame.
     */
    private static boolean panelMoved = false;
    static int menuCount;
    static int[] scores;
    static byte[] versionBytes = new byte[]{3, 11, 1};
    private Image loadedImage;
    /**
     * Menu geometry, computed by drawMenu on a full rebuild and reused when only the highlighted
     * row changes. lastMenuIndex -1 forces that rebuild.
     */
    private static int lastMenuIndex;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int headerHeight;
    private static int itemHeight;
    private static int listHeight;
    private static boolean musicOn = true;
    /**
     * First byte of the save record: 0 marks the save as cleared, any other value as present.
     */
    private static byte saveFlag = 1;
    /**
     * In-memory image of the 3385-byte save record, allocated on first use and kept between calls.
     */
    static byte[] saveBuffer = null;
    private static int optionIndex;
    private static int lastOptionIndex = -1;
    private static boolean promptConfirmed = false;
    private static boolean optionsRefresh = true;
    private static int optionsY;
    /**
     * Energy value last drawn in the status bar. Setting it to -1 forces the bar to be repainted.
     */
    static int lastEnergy = -1;
    /**
     * Four (x, y) pairs, one per chapter button on the map, read at index chapter << 1 and chapter
     * << 1 + 1.
     */
    private static int[] buttonPositions = new int[]{81, 90, 14, 79, 19, 27, 98, 39};
    static boolean pendingRedraw;
    /**
     * Chapter highlighted on the map, 0 to 3.
     */
    private static int mapChapter = 1;
    private static int spare = 0;
    private static long timeStamp = 0L;
    private static boolean canRunFrame = true;
    /**
     * [0] to [2] hold the targeted character, sprite-object or plain-object index, only one of
     * them set and the others -1. [3] and [4] are the world point the arrow aims at, and [5] and
     * [6] are offsets added to the exit marker.
     */
    static short[] targetData = new short[]{-1, -1, -1, -1, -1, 0, 0};
    /**
     * Set whenever drawMarker or updateTargetMarker runs. It stops the off-screen arrow for the
     * rest of the frame and is cleared at the end of paint.
     */
    private static boolean dirtyTarget = false;
    static Graphics graphics = null;
    /**
     * Per-action key state for the frame logic, copied from rawKeyStates by updateKeys. It reads 1
     * on the first frame of a press, larger while held, and negative on the frame after release.
     */
    private static byte[] keyStates;
    /**
     * Key state written by the event callbacks: a positive count while held, negative once
     * released but not yet latched.
     */
    private static byte[] rawKeyStates;
    private static boolean paused = false;
    private static long frameTime;
    private boolean started = false;
    private static long frameCounter = 0L;
    /**
     * Milliseconds between the current and the previous paint; showNotify restarts the clock so
     * hidden time is not counted.
     */
    static long deltaTime = 0L;
    private static long lastFrameTime = 0L;
    /**
     * Set by showNotify; character creation then repaints its whole screen once.
     */
    private boolean forceRedraw = false;
    /**
     * True on the frame the action (fire) key starts or ends a one-frame tap; computed in
     * updateKeys.
     */
    private static boolean actionPressed;
    /**
     * Scratch integers. Panel 25 keeps its scroll offset in [0]; character creation keeps the
     * part's variant count in [0] and the part index in [1].
     */
    static int[] scratchInts = new int[21];
    private static String leftLabel = null;
    private static String rightLabel = null;
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    /**
     * Top of the title image, set in state 5 so that the image is centred vertically around y 70.
     */
    private static int headerY = 0;

    /**
     * Reads entry resourceId through GloftPSNI.readEntry, builds a new FrameSet in target[slot]
     * and loads it with the palette count and keepExtras. Frames are pre-rendered only when render is
     * set, and only then can clear drop the source pixels. A positive palettes also overrides
     * paletteCount after loading. Load step 6 calls it with render off and palettes -1, so only
     * load runs there.
     */
    static void loadAnimation(int resourceId, FrameSet[] target, int slot, boolean render, boolean clear, int palettes, boolean keepExtras) {
        byte[] data = GloftPSNI.readEntry(resourceId);
        target[slot] = new FrameSet();
        target[slot].load(data, 0, palettes, keepExtras);
        if(render) {
            target[slot].renderFrames(0, 0, -1, -1, 0, 1);
        }

        if(render && clear) {
            target[slot].clearPixels();
        }

        if(palettes > 0) {
            target[slot].paletteCount = palettes;
        }

    }

    /**
     * Full-height wipe that lasts 500 ms. elapsed is clamped, turned into a fraction from 0 to 256
     * and scaled to the 128-pixel width. For example, 250 ms gives progress (250 << 8) / 500 = 128
     * and a covered width of 128 << 7 >> 8 = 64. It returns true once 500 ms have passed; callers
     * then move to the next subState and reset animTimer.
     */
    private static boolean drawWipe(int elapsed, int direction) {
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0);
        if(elapsed > 500) {
            elapsed = 500;
        }

        int progress = (elapsed << 8) / 500;
        if(direction == 0) {
            graphics.fillRect(0, 0, progress << 7 >> 8, 140);
        } else if(direction == 1) {
            int width = 128 - (progress << 7 >> 8);
            graphics.fillRect(128 - width, 0, width, 140);
        }

        if(elapsed >= 500) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prepares the shared menu arrays for count rows, plus a trailing back row (string 360) when
     * withBack is set. Every row starts with placeholder text 109, which the caller overwrites.
     * Selection returns to row 0, and menuState[4] and [5] are set to -1 so selection is accepted
     * but leads nowhere until the caller sets [5]. count plus the back row must fit in the
     * 16-entry arrays.
     */
    static void resetMenu(int count, int reserved, boolean withBack) {
        if(withBack) {
            ++count;
        }

        menuState[1] = count;
        menuState[0] = 0;

        for(int i = 0; i < count; ++i) {
            menuItems[i] = 109;
            menuFlags[i] = -1;
            menuTexts[i] = null;
        }

        if(withBack) {
            menuItems[count - 1] = 360;
            menuFlags[count - 1] = 0;
        }

        menuState[4] = -1;
        menuState[5] = -1;
        lastMenuIndex = -1;
    }

    /**
     * Draws the menu described by menuItems and menuState, but only when the selection differs
     * from lastMenuIndex. At -1 it measures every label, sizes and centres the framed box, then
     * draws the header and all rows. Otherwise it only repaints the row that lost the highlight.
     * In both cases the selected row is then painted in the highlight colour.
     */
    static void drawMenu(Graphics g, boolean showArrows, boolean withHeader) {
        if(lastMenuIndex != menuState[0]) {
            g.setClip(0, 10, 128, 140);

            // Gameplay menus sit 30 pixels higher than the centred position; the main menu sits 7
            // higher when a save exists, because it then has an extra row.
            int offsetY = 0;
            if(gameState == 8) {
                offsetY = -30;
            } else if(hasSave && gameState != 8) {
                offsetY = -7;
            }

            if(lastMenuIndex == -1) {
                menuWidth = 0;
                // The main menu and the in-game menu keep a minimum text width of 64, so their box
                // does not shrink to fit short labels.
                if(gameState == 6 || subState == 32) {
                    menuWidth = 64;
                }

                int i;
                for(i = 0; i < menuState[1]; ++i) {
                    if(menuItems[i] >= 0) {
                        font.measureText(GloftPSNI.getString(menuItems[i]));
                        if(FrameSet.textWidth > menuWidth) {
                            menuWidth = FrameSet.textWidth;
                        }
                    }
                }

                headerHeight = 0;
                if(withHeader) {
                    font.measureText(GloftPSNI.getString(menuState[2]));
                    if(FrameSet.textWidth > menuWidth) {
                        menuWidth = FrameSet.textWidth;
                    }

                    headerHeight = 15;
                }

                // Row pitch is 7/4 of the font height. With textHeight 8 that is 14, so six rows
                // under a 15-pixel header give a box height of 84 + 15 + 1 = 100.
                itemHeight = FrameSet.textHeight * 7 / 4;
                listHeight = menuState[1] * itemHeight;
                menuHeight = listHeight + headerHeight + 1;
                // The extra 28 pixels leave room for the 13-pixel left indent and the right-hand
                // arrow; the total is capped at 126 so the box fits the 128-pixel screen.
                menuWidth += 28;
                if(menuWidth > 126) {
                    menuWidth = 126;
                }

                menuX = (128 - menuWidth) / 2;
                // Centres the box in the 140-pixel screen and moves it 30 down. In the example
                // above, on the main menu with a save, y = (140 - 100) / 2 + 30 - 7 = 43.
                menuY = (140 - menuHeight) / 2 + 30 + offsetY;
                Character.drawFramedRect(g, menuX, menuY, menuWidth, menuHeight, 4231117, 16777215, 0);
                // From here on menuWidth is the width inside the one-pixel frame. The header, row
                // highlights and arrow position use it until the next full rebuild.
                menuWidth -= 2;
                if(withHeader) {
                    g.setColor(1585787);
                    g.fillRect(menuX + 1, menuY + 1, menuWidth, headerHeight);
                    font.drawText(g, GloftPSNI.getString(menuState[2]), menuX + menuWidth / 2, menuY + 1 + 3, 17, 0);
                }

                for(i = 0; i < menuState[1]; ++i) {
                    if(i != menuState[0]) {
                        drawMenuItem(i, showArrows);
                    }
                }
            } else {
                g.setColor(4231117);
                // Repaints only the row that lost the highlight, within a band of itemHeight - 1
                // so the line between rows stays visible.
                g.fillRect(menuX + 1, menuY + headerHeight + lastMenuIndex * itemHeight + 1, menuWidth, itemHeight - 1);
                drawMenuItem(lastMenuIndex, showArrows);
            }

            g.setColor(5289184);
            g.fillRect(menuX + 1, menuY + headerHeight + menuState[0] * itemHeight + 1, menuWidth, itemHeight - 1);
            drawMenuItem(menuState[0], showArrows);

            // Storing the drawn selection makes later calls do nothing until the cursor moves or
            // something resets lastMenuIndex.
            lastMenuIndex = menuState[0];
        }
    }

    /**
     * Draws one row's label, indented 13 pixels. On submenu-style menus it adds a '>' at the right
     * edge of every row except the last, which is the back row.
     */
    private static void drawMenuItem(int index, boolean showArrows) {
        int x = menuX;
        int y = menuY + headerHeight + index * itemHeight + 1;
        font.drawText(graphics, GloftPSNI.getString(menuItems[index]), x + 1 + 13, y + 1, 20, 0);
        if(showArrows && index < menuState[1] - 1) {
            boolean hasSubmenu = true;
            if(menuDepth == 1) {
                // Entries on the second menu level that have no further submenu
                int[] leaves = new int[]{32, 2, 18, 34, 50, 3, 19, 20, 21, 1, 17};
                // Puts the first-level choice in the low four bits and this row in the high bits.
                // For example, first choice 2 and row 1 give 2 + 16 = 18; 18 is in the list, so
                // that row gets no arrow.
                int key = selectionHistory[0] + (index << 4);

                for(int i = 0; i < leaves.length; ++i) {
                    if(leaves[i] == key) {
                        hasSubmenu = false;
                        break;
                    }
                }
            }

            if(hasSubmenu) {
                font.drawText(graphics, ">", x + 1 + menuWidth - 6, y + 1, 20, 0);
            }
        }

    }

    /**
     * Moves the highlight when a direction key is released (keyStates below zero). When
     * allowSelect is set, action or the right soft key sets nextState to menuState[5]. The
     * selection wraps: from row 0, moving up gives (-1 + count) % count = count - 1. menuState[1]
     * must be above zero, or the modulo divides by zero.
     */
    private static void scrollMenu(boolean allowSelect) {
        // Selection is accepted only while menuState[4] is -1, which resetMenu sets.
        if(allowSelect && (actionPressed || keyStates[ 14 ] < 0) && menuState[4] == -1) {
            nextState = (byte)menuState[5];
        }

        if(keyStates[ 1 ] < 0) {
            --menuState[0];
        }

        if(keyStates[ 2 ] < 0) {
            ++menuState[0];
        }

        menuState[0] = (menuState[0] + menuState[1]) % menuState[1];
    }

    /**
     * Acts on the highlighted action-menu row. The last row is back: in the top in-game menu
     * (subState 3) it returns to play, at depth zero it ends the interaction through subState 15,
     * and otherwise it pops one menu level through Engine.handleSelection. In game, other rows go
     * through subState 34, which waits for an animation first. Outside the game, the row is
     * recorded in selectionHistory and the move starts.
     */
    private static void selectMenuItem(boolean inGame) {
        if(menuState[0] == menuState[1] - 1) {
            if(inGame) {
                if(subState == 3) {
                    nextState = 0;
                    return;
                }

                if(menuDepth <= 0) {
                    nextState = 15;
                    return;
                }

                --menuDepth;
                Engine.handleSelection(graphics, 4);
            } else {
                --menuDepth;
                Engine.handleSelection(graphics, 4);
            }
        } else if(inGame) {
            // subState 34 reads stateStep to tell the top menu (3), where it prepares the actions,
            // from deeper menus, where it pushes the row and descends.
            stateStep = subState;
            nextState = 34;
        } else {
            selectionHistory[menuDepth] = selectedIndex;
            Engine.startMove(graphics, false);
        }

    }

    /**
     * Per-frame input for the action menus. Unlike scrollMenu, each direction press also updates
     * selectedIndex. On subState 4 the right key selects, and the left key jumps to the back row
     * and selects it, so left always backs out.
     */
    private static void handleMenuInput(boolean inGame) {
        if(actionPressed || keyStates[ 14 ] < 0) {
            selectMenuItem(inGame);
        }

        if(keyStates[ 1 ] < 0) {
            if(menuState[0] > 0) {
                --menuState[0];
            } else {
                menuState[0] = menuState[1] - 1;
            }

            selectedIndex = (byte)(menuState[0] >= 0?menuState[0]:0);
        }

        if(keyStates[ 2 ] < 0) {
            if(menuState[0] < menuState[1] - 1) {
                ++menuState[0];
            } else {
                menuState[0] = 0;
            }

            // Moving down never puts selectedIndex on the back row: with four rows, landing on row
            // 3 still leaves selectedIndex at 2.
            selectedIndex = (byte)(menuState[0] < menuState[1] - 2?menuState[0]:menuState[1] - 2);
        }

        if(keyStates[ 4 ] < 0 && subState == 4) {
            actionPressed = true;
            selectMenuItem(inGame);
        }

        if(keyStates[ 3 ] < 0 && subState == 4) {
            menuState[0] = menuState[1] - 1;
            actionPressed = true;
            selectMenuItem(inGame);
        }

    }

    /**
     * Big-endian helpers for the save record. writeShort keeps only the low 16 bits of what it is
     * given.
     */
    private static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * Stores the most significant byte first; for example, 258 becomes the bytes 0, 0, 1, 2.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }

    /**
     * Each byte is masked with 255 before shifting, so a negative byte does not sign-extend over
     * the higher bytes. The bytes 0, 0, 1, 2 give back 258.
     */
    static int readInt(byte[] buffer, int offset) {
        return(buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Byte i takes the bits starting at 56 - 8i, so byte 0 is the most significant; readLong
     * reverses this.
     */
    private static void writeLong(long value, byte[] buffer, int offset) {
        for(int i = 0; i < 8; ++i) {
            buffer[offset + i] = (byte)(value >>> 56 - (i << 3));
        }

    }

    /**
     * Masks each byte before widening it to long, for the same sign-extension reason as readInt.
     */
    static long readLong(byte[] buffer, int offset) {
        return((long)(buffer[offset] & 255) << 56 | (long)(buffer[offset + 1] & 255) << 48 | (long)(buffer[offset + 2] & 255) << 40 | (long)(buffer[offset + 3] & 255) << 32 | (long)(buffer[offset + 4] & 255) << 24 | (long)(buffer[offset + 5] & 255) << 16 | (long)(buffer[offset + 6] & 255) << 8 | (long)(buffer[offset + 7] & 255));
    }

    // Writes or reads the single 3385-byte save record; the layout uses fixed offsets.
    private static boolean syncSaveData(boolean write, boolean peekOnly, boolean skipRestore) {
        // write stores the game, or only the cleared marker when saveFlag is 0. peekOnly loads the
        // record and reports whether its first byte marks a save. Otherwise the record is read
        // and, unless skipRestore is set, a few fields are restored. It returns false for no
        // record, a short record, too many characters or any exception; finally always releases
        // the enumeration and the store.
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            // The buffer is allocated once and reused. A peek fills it, so later code can read
            // fields straight from it.
            if(saveBuffer == null) {
                saveBuffer = new byte[3385];
            }

            // Opened with create set, so the first save on a device creates the store; the slot
            // number 0 is appended to the store name.
            store = RecordStore.openRecordStore(new StringBuffer().append("Popstar").append(0).toString(), true);
            records = store.enumerateRecords(null, null, false);
            // Only one record is kept: an existing record is overwritten with setRecord, otherwise
            // the first save adds one.
            if(!peekOnly && write) {
                // Clearing the save (saveFlag 0) writes only the flag byte over whatever the
                // buffer already holds, and a later peek reads that record as empty. The call
                // returns false even when the write succeeds.
                if(saveFlag == 0) {
                    saveBuffer[0] = saveFlag;
                    if(records.hasNextElement()) {
                        store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    } else {
                        store.addRecord(saveBuffer, 0, saveBuffer.length);
                    }

                    return false;
                }

                // The flag goes at byte 0, and the hero's first statCount stats follow as single
                // bytes from byte 2, each cut to 8 bits.
                saveBuffer[0] = saveFlag;
                Character hero = roster[0];

                for(int i = 0; i < Character.statCount; ++i) {
                    saveBuffer[2 + i] = (byte)hero.stats[i];
                }

                // The hero's two position values go in as big-endian ints at offsets 38 and 42.
                writeInt(hero.position[0], saveBuffer, 38);
                writeInt(hero.position[1], saveBuffer, 42);
                writeInt(hero.stats[24], saveBuffer, 1066);
                writeInt(hero.stats[21], saveBuffer, 50);
                // Byte 46 ends up holding the current chapter mode, which the restore path reads
                // back. gameTime then fills the eight bytes from 47.
                saveBuffer[46] = (byte)currentMode;
                writeLong(Engine.gameTime, saveBuffer, 47);
                // Quest progress (32 bytes), item flags (16 bytes) and the four unlock bytes go in
                // at 55, 87 and 103. The four chapter flags follow as 0/1 bytes at 111.
                System.arraycopy(Engine.progress, 0, saveBuffer, 55, 32);
                System.arraycopy(Engine.itemFlags, 0, saveBuffer, 87, 16);
                System.arraycopy(Character.unlockedChapters, 0, saveBuffer, 103, 4);

                for(int i = 0; i < 4; ++i) {
                    saveBuffer[111 + i] = Character.chapterFlags[i]?(byte)1:(byte)0;
                }

                // Sixteen timers of 8 bytes each fill offsets 115 to 242; 35 counters stored as
                // shorts then fill 243 to 312.
                for(int i = 0; i < 16; ++i) {
                    writeLong(Character.timers[i], saveBuffer, 115 + (i << 3));
                }

                for(int i = 0; i < 35; ++i) {
                    writeShort((short)(int)Character.counters[i], saveBuffer, 243 + (i << 1));
                }

                // The inventory starts at 313, which leaves 40 bytes before the action times at
                // 353.
                System.arraycopy(hero.inventory, 0, saveBuffer, 313, hero.inventory.length);

                // Up to 64 action times are stored; slots beyond Engine.actionTimes.length keep
                // what the buffer held.
                for(int i = 0; i < 64; ++i) {
                    if(i < Engine.actionTimes.length) {
                        writeLong(Engine.actionTimes[i], saveBuffer, 353 + (i << 3));
                    }
                }

                // World flags take one byte each at 890 to 1057, followed by statusBits at 1058.
                for(int i = 0; i < 168; ++i) {
                    saveBuffer[890 + i] = (byte)Character.worldFlags[i];
                }

                writeInt(Character.statusBits, saveBuffer, 1058);
                // When recordValue is -1, bytes 1062 to 1065 keep whatever the buffer held.
                if(Character.recordValue != -1) {
                    writeInt(Character.recordValue, saveBuffer, 1062);
                }

                // The skin is saved as the id of the string it matches: 211 if it equals string
                // 211, otherwise 196. A null playerSkin throws here, and the outer catch turns
                // that into a false return before anything is written.
                int skinId;
                if(playerSkin.compareTo(GloftPSNI.getString(211)) == 0) {
                    skinId = 211;
                } else {
                    skinId = 196;
                }

                writeInt(skinId, saveBuffer, 1399);
                // Other characters are packed into 78-byte slots starting at 1403, and saved
                // counts the slots used. Only entries with markers are stored. A slot holds an
                // index byte, three 6-byte ability lists, 35 stats, 21 state bytes and 3 markers.
                int saved = 0;

                for(int index = 1; index < roster.length; ++index) {
                    Character other = roster[index];
                    int offset = 1403 + saved * 78;
                    if(other != null && other.markers != null) {
                        // At most 25 slots fit before savedScore at 3363 (1403 + 25 * 78 = 3353).
                        // A 26th character to save aborts the call before anything reaches the
                        // store.
                        if(saved >= 25) {
                            return false;
                        }

                        saveBuffer[offset] = (byte)index;
                        if(other.abilities != null) {
                            System.arraycopy(other.abilities, 0, saveBuffer, offset + 1, Math.min(6, other.abilities.length));
                        }

                        if(other.extraAbilities != null) {
                            System.arraycopy(other.extraAbilities, 0, saveBuffer, offset + 7, Math.min(6, other.extraAbilities.length));
                        }

                        if(other.lastAbilities != null) {
                            System.arraycopy(other.lastAbilities, 0, saveBuffer, offset + 13, Math.min(6, other.lastAbilities.length));
                        }

                        for(int i = 0; i < 35; ++i) {
                            saveBuffer[offset + 19 + i] = (byte)other.stats[i];
                            // Stat 1 is stored as its value minus 196, modulo 256; for example,
                            // 200 is saved as 4.
                            if(i == 1) {
                                int position = offset + 19 + i;
                                saveBuffer[position] = (byte)(saveBuffer[position] - 196);
                            }
                        }

                        System.arraycopy(other.state, 0, saveBuffer, offset + 54, 21);

                        for(int i = 0; i < 3; ++i) {
                            saveBuffer[offset + 75 + i] = other.markers[i];
                        }

                        ++saved;
                    }
                }

                // End of the record: savedScore at 3363, the seven targetData shorts at 3367 to
                // 3380, and the current chapter at 3381, ending at exactly 3385 bytes.
                writeInt(savedScore, saveBuffer, 3363);

                for(int i = 0; i < targetData.length; ++i) {
                    writeShort(targetData[i], saveBuffer, 3367 + (i << 1));
                }

                writeInt(Character.currentChapter, saveBuffer, 3381);
                if(records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }

                return true;
            }

            // When the store has no record, nextRecordId throws InvalidRecordIDException; the
            // catch below reports that as no save.
            try {
                byte[] record;
                // A record shorter than the full layout counts as no save.
                if((record = store.getRecord(records.nextRecordId())).length < 3385) {
                    return false;
                }

                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                if(peekOnly) {
                    // A peek also loads saveFlag from the record, so a later write keeps the same
                    // marker unless the caller changes it.
                    if((saveFlag = saveBuffer[0]) == 0) {
                        return false;
                    }

                    return true;
                }

                // Only these fields are restored here; the rest of the loaded record stays in
                // saveBuffer. Setting Engine.gameLoaded marks the game as continued.
                if(!skipRestore) {
                    currentMode = saveBuffer[46];
                    savedScore = readInt(saveBuffer, 3363);

                    for(int i = 0; i < targetData.length; ++i) {
                        int offset = 3367 + (i << 1);
                        targetData[i] = (short)((saveBuffer[offset] & 255) << 8 | saveBuffer[offset + 1] & 255);
                    }

                    Character.currentChapter = readInt(saveBuffer, 3381);
                    Engine.gameLoaded = true;
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                // Rewinds the enumeration; finally destroys it in any case.
                records.reset();
                return false;
            }

            // Reached when skipRestore is set on a read that is not a peek: the record is only
            // loaded into saveBuffer.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Cleanup also runs after every early return. A failure to close the store is ignored.
            if(records != null) {
                records.destroy();
            }

            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }
    }

    /**
     * Two-choice prompt that shows Character.promptText above options 115 and 116. The frame and
     * text are drawn only when lastOptionIndex is -1, and the option rows only when optionIndex
     * changes, so callers can run it every frame. A direction release swaps the two options.
     * Confirming clears promptText and schedules a full redraw, except in the main menu (state 6),
     * where the caller handles the choice itself.
     */
    private static void drawOptionsPanel(Graphics g) {
        // promptConfirmed is true only on the frame that confirmed.
        promptConfirmed = false;
        if(needsRedraw) {
            lastOptionIndex = -1;
        }

        // After a confirm (optionsRefresh) or a resume, the default goes back to the second
        // option, or to the first in subStates 35 and 81. This overwrites any optionIndex the
        // caller set before the first call.
        if(optionsRefresh || resumedFlag) {
            optionsRefresh = false;
            optionIndex = 1;
            if(subState == 35 || subState == 81) {
                optionIndex = 0;
            }
        }

        if(lastOptionIndex == -1) {
            String text = "";
            int textHeight = 17;

            if(Character.promptText != null) {
                text = Character.wrapText(Character.promptText, 105);
                textHeight = 17 + Character.wrappedHeight;
            }

            // Box height is the text height plus fixed margins. With no prompt text, textHeight 17
            // gives 19 + 17 + 30 = 66, and top = 10 + ((115 - 66) >> 1) = 34, which centres the
            // box in the play area starting at y 10.
            int boxHeight = 19 + textHeight + 30;
            int top = 10 + (115 - boxHeight >> 1);
            int lineY = 15 + top + textHeight - 7;
            Character.drawFramedRect(g, 4, top, 120, boxHeight, 4231117, 0, 0);
            g.setColor(1585787);
            g.fillRect(5, top + 1, 118, 15);
            g.setColor(3172793);
            g.drawLine(16, lineY, 112, lineY);
            font.drawText(g, GloftPSNI.getString(298), 64, top + 5 + 7 - 6, 17, 0);
            top += 22;
            font.drawText(g, text, 64, top, 17, 0);
            // optionsY places the two 15-pixel option rows just below the separator line.
            optionsY = lineY + 4;
        }

        if(optionIndex != lastOptionIndex) {
            for(int i = 0; i < 2; ++i) {
                g.setColor(i == optionIndex?5289184:4231117);
                g.fillRect(5, optionsY + i * 15, 118, 15);
                font.drawText(g, GloftPSNI.getString(115 + i), 64, optionsY + i * 15 + 1 + 4 - 2, 17, 0);
            }

            lastOptionIndex = optionIndex;
        }

        // A release of either direction key flips between the two options; confirm is not checked
        // on that frame.
        if(keyStates[ 1 ] >= 0 && keyStates[ 2 ] >= 0) {
            if((actionPressed || keyStates[ 14 ] < 0) && 6 != gameState) {
                Character.promptText = null;
                promptConfirmed = true;
                optionsRefresh = true;
                lastOptionIndex = -1;
                lastMenuIndex = -1;
                needsRedraw = true;
            }
            return;
        }

        optionIndex = 1 - optionIndex;
    }

    /**
     * Draws the chapter map: background, marks on unlocked chapters, the highlighted chapter's
     * name with either a locked note or a prompt, and the cursor sprite on the highlighted button.
     * Direction keys cycle mapChapter through the four chapters, and action on an unlocked one
     * starts loading it as currentMode. The background image is dropped as soon as the state is
     * left.
     */
    private static void drawChapterMap(Graphics g, Sprite cursor) {
        // Clears the target marker, so gameplay's arrow is not drawn over the map.
        updateTargetMarker(-1, 0, 0, false);
        g.setClip(0, 0, 128, 140);
        g.setColor(0);
        g.fillRect(0, 115, 128, 140);
        g.setColor(3451868);
        g.fillRect(0, 0, 128, 115);
        g.drawImage(backgroundImage, 0, 10, 20);

        int i;
        for(i = 0; i < 4; ++i) {
            if(Character.unlockedChapters[i] == 1) {
                imageSets[1].drawFrame(g, 63, 0, buttonPositions[i << 1] - 5, buttonPositions[(i << 1) + 1] + 3, 0, 0, 0);
            }
        }

        // Two keys step backward and two step forward, both wrapping; for example, stepping back
        // from 0 gives 3.
        if(keyStates[ 2 ] < 0 || keyStates[ 4 ] < 0) {
            if(mapChapter > 0) {
                --mapChapter;
            } else {
                mapChapter = 3;
            }
        }

        if(keyStates[ 3 ] < 0 || keyStates[ 1 ] < 0) {
            if(mapChapter < 3) {
                ++mapChapter;
            } else {
                mapChapter = 0;
            }
        }

        // Chapter names are consecutive strings starting at 66, one per chapter index.
        StringBuffer title = new StringBuffer(GloftPSNI.getString(66 + mapChapter));
        if(Character.unlockedChapters[mapChapter] == 0) {
            // The text is centred in the space below the background image; the locked note and the
            // prompt sit one line lower.
            font.drawText(g, (new StringBuffer()).append("(").append(GloftPSNI.getString(389)).append(")").toString(), 64, backgroundImage.getHeight() + (140 - backgroundImage.getHeight()) / 2 + FrameSet.textHeight + font.getLineGap(), 17, 0);
        }

        font.drawText(g, title.toString(), 64, backgroundImage.getHeight() + (140 - backgroundImage.getHeight()) / 2, 17, 0);
        if(Character.unlockedChapters[mapChapter] == 1) {
            font.drawText(g, GloftPSNI.getString(392), 64, backgroundImage.getHeight() + (140 - backgroundImage.getHeight()) / 2 + FrameSet.textHeight + font.getLineGap(), 17, 0);
        }

        imageSets[1].drawFrame(g, 8, 0, buttonPositions[mapChapter << 1] + 3, buttonPositions[(mapChapter << 1) + 1], 0, 0, 0);
        // The cursor sits 5 pixels left of and 3 below the button point, the same spot as the
        // unlocked marks.
        cursor.posX = Sprite.toFixed(buttonPositions[mapChapter << 1] - 5);
        cursor.posY = Sprite.toFixed(buttonPositions[(mapChapter << 1) + 1] + 3);
        cursor.draw(g);
        cursor.update();

        // Only the first matching chapter gets the current-chapter mark.
        for(i = 0; i < 4; ++i) {
            if(i == Character.currentChapter) {
                imageSets[1].drawFrame(g, 57, 0, buttonPositions[i << 1], buttonPositions[(i << 1) + 1], 0, 0, 0);
                break;
            }
        }

        // Entering a chapter goes straight to gameplay subState 20, where animTimer 0 starts
        // Engine.loadLevel for currentMode.
        if(actionPressed && Character.unlockedChapters[mapChapter] == 1) {
            currentMode = mapChapter;
            gameState = 8;
            subState = 20;
            fadeIn = true;
            animTimer = 0;
        }

        if(gameState != 15) {
            backgroundImage = null;
        }

        updateCommands(true);
    }

    /**
     * Draws one frame of imageSets[1] for the target marker or the arrow. It clips to the play
     * area, or to the full screen on the map. dirtyTarget is set first, even when nothing is
     * drawn, so the arrow check in paint skips the rest of this frame.
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        dirtyTarget = true;
        if(canDrawSprites()) {
            // Frame 64 is never drawn above y 37.
            if(frame == 64 && y < 37) {
                y = 37;
            }

            if(gameState == 15) {
                g.setClip(0, 0, 128, 140);
            } else {
                g.setClip(0, 10, 128, 115);
            }

            imageSets[1].drawFrame(g, frame, 0, x, y, 0, 0, 0);
            g.setClip(0, 0, 128, 140);
        }

    }

    /**
     * Sprites are drawn only in free play (subState 0) or on the map, and not when canRunFrame is
     * false while the frame time is non-negative.
     */
    private static boolean canDrawSprites() {
        if(subState != 0 && gameState != 15 || !canRunFrame && 0L <= frameTime) {
            return false;
        }
        return true;
    }

    /**
     * Points the quest marker at an object (isCharacter false) or at a character, found by id. One
     * of targetData[0..2] receives the index, [3] and [4] the world point to aim at, and [5] and
     * [6] are reset to zero. A negative targetId only clears the three index slots.
     */
    static void updateTargetMarker(int targetId, int reserved1, int reserved2, boolean isCharacter) {
        targetData[0] = -1;
        targetData[1] = -1;
        targetData[2] = -1;
        if(targetId >= 0) {
            if(!isCharacter) {
                int last = Engine.objectCount - 1;
                int index = -1;
                for(int i = 0; i <= last; i++) {
                    if(Engine.objectData[i][0] == targetId) {
                        index = i;
                        break;
                    }
                }
                short[] row = Engine.objectData[index];
                // Object kinds below 28 have sprites. The object's position is copied into the
                // sprite in 8.8 fixed point; (bounds[0] + bounds[2]) >> 9 averages the two x
                // values and drops the 8 fraction bits, and bounds[1] >> 8 gives y.
                if(row[0] < 28) {
                    targetData[1] = (short) index;
                    Sprite sprite = Engine.objectSprites[index];
                    sprite.posX = row[1] << 8;
                    sprite.posY = row[2] << 8;
                    int[] bounds = sprite.getBounds();
                    targetData[3] = (short)(bounds[2] + bounds[0] >> 9);
                    targetData[4] = (short)(bounds[1] >> 8);
                } else {
                    // Other objects are aimed at a fixed offset from their map position: 14 right
                    // and 19 up.
                    targetData[2] = (short) index;
                    targetData[3] = (short)(row[1] + 14);
                    targetData[4] = (short)(row[2] - 7 - 12);
                }
            } else {
                // For characters the aim point is the projected screen position moved 49 pixels
                // up, the same 49 the edge check subtracts from the hero.
                targetData[0] = (short)Engine.findCharacter(targetId);
                Character target = roster[targetData[0]];
                int[] position = new int[]{0, 0};
                Engine.toScreen(target.position[0], target.position[1], position);
                targetData[3] = (short)position[0];
                targetData[4] = (short)(position[1] - 49);
            }

            targetData[5] = 0;
            targetData[6] = 0;
            // dirtyTarget hides the arrow for the rest of this frame; it returns from the next
            // frame on.
            dirtyTarget = true;
        }

    }

    /**
     * The key arrays hold 15 action slots, matching the values keyToAction returns. fadeIn true
     * makes the first boot show the splash image and the sound question.
     */
    GameState() {
        keyStates = new byte[15];
        rawKeyStates = new byte[15];
        fadeIn = true;
        gameState = 0;
        previousState = -1;
    }

    /**
     * Called when the canvas is hidden: frames stop being processed, all key states are dropped so
     * no key stays held, and sound stops.
     */
    public final void hideNotify() {
        paused = true;
        clearKeys();
        GloftPSNI.stopSound();
    }

    /**
     * Called when the canvas is shown again. The yields give the platform time before painting
     * resumes. lastFrameTime is reset so the first deltaTime does not include the hidden time.
     * lastEnergy -1 repaints the status bar, and repaintFlag makes the next frame a full redraw.
     */
    public final void showNotify() {
        for(int i = 0; i < 20; ++i) {
            Thread.yield();
        }

        clearKeys();
        forceRedraw = true;
        needsRedraw = true;
        paused = false;
        resumedFlag = true;
        lastFrameTime = System.currentTimeMillis();
        lastEnergy = -1;
        repaintFlag = true;
        if(gameState == 8 && subState == 0) {
            pendingRedraw = true;
            Engine.releaseAll(graphics);
        }

    }

    /**
     * Frame loop. While gameState is not negative it requests a repaint on each pass unless
     * paused; the paint call does all the work. When the loop ends the app is destroyed.
     */
    public final void run() {
        this.setCommandListener(this);
        this.started = true;

        while(gameState >= 0) {
            long start = System.currentTimeMillis();
            if(!paused) {
                this.repaint();
            }

            // If one pass took over 10 seconds in gameplay, the menu, creation or a prompt, a
            // hide/show cycle is run to clear keys and force a full redraw. Level loading
            // (subState 20) is exempt.
            if(System.currentTimeMillis() - start > 10000L && (gameState == 8 || gameState == 6 || gameState == 5 || Character.promptText != null || gameState == 17)) {
                if(subState != 20) {
                    hideNotify();
                    showNotify();
                }
            }
        }

        GloftPSNI.instance.destroyApp(true);
    }

    /**
     * One game frame. It measures deltaTime since the previous frame and runs the branch for the
     * current gameState. It then always latches keys and turns repaintFlag into needsRedraw, even
     * if the branch threw (the exception is printed). Nothing runs before run() has set started,
     * or while hidden.
     */
    public final void paint(Graphics screen) {
        if(!this.started) {
            return;
        }

        if(paused) {
            return;
        }

        frameTime = System.currentTimeMillis();
        deltaTime = frameTime - lastFrameTime;
        lastFrameTime = frameTime;
        ++frameCounter;

        try {
            graphics = screen;
            graphics.translate(0, 0);
            switch(gameState) {
            case 0:
                gameState = 4;
                break;
            // State 3: the sound question after the first boot; the splash image is released. Once
            // drawOptionsPanel clears promptText on confirm, the first option means sound on, and
            // the title screen (state 5) follows.
            case 3:
                this.loadedImage = null;

                if(needsRedraw) {
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                }

                drawOptionsPanel(graphics);
                if(Character.promptText == null) {
                    GloftPSNI.soundEnabled = optionIndex == 0;
                    stateStep = 0;
                    gameState = 5;
                    GloftPSNI.playSound(0);
                }
                break;
            // State 4: boot loading, one step per frame for stateStep 0 to 5. fadeIn separates the
            // first boot (splash, font and buffer created, then the sound question) from a reload
            // after leaving a game (progress text, buffers kept, straight to the main menu).
            case 4:
                if(stateStep < 0) {
                    stateStep = 0;
                }

                if(!fadeIn) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    if(stateStep <= 5) {
                        font.drawText(graphics, GloftPSNI.getString(292), 64, 70, 17, 0);
                    }

                    // Shows 20% per step; the red line under it is 127 * stateStep / 5 pixels
                    // long, for example 50 at step 2.
                    font.drawText(graphics, (new StringBuffer()).append("").append(stateStep * 20).append("%").toString(), 64, 86, 17, 0);
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 130, 127 * stateStep / 5, 1);
                }

                switch(stateStep) {
                case 0:
                    roster = null;
                    animations = null;
                    objects = null;
                    frames = null;
                    if(fadeIn) {
                        font = null;
                    }

                    effects = null;
                    Character.scrollSpeed = 10;
                    animations = new FrameSet[2];
                    objects = new Sprite[2];
                    objects = null;
                    GloftPSNI.openPack("/0");
                    if(fadeIn) {
                        byte[] data = GloftPSNI.readEntry(0);
                        this.loadedImage = Image.createImage(data, 0, data.length);
                    }
                    break;
                case 1:
                    if(fadeIn) {
                        // The 156 by 156 off-screen buffer is created only on the first boot. The
                        // text pages of state 20 are drawn into it.
                        Engine.bufferWidth = 156;
                        Engine.bufferHeight = 156;
                        Engine.bufferImage = Image.createImage(Engine.bufferWidth, Engine.bufferHeight);
                        Engine.bufferGraphics = Engine.bufferImage.getGraphics();
                    }

                    stepCounter = 0;

                    for(int i = 0; i < queuedActions.length; ++i) {
                        queuedActions[i] = 0;
                    }
                    break;
                case 2: {
                    byte[] data;
                    backgroundImage = Image.createImage(data = GloftPSNI.readEntry(1), 0, data.length);
                    GloftPSNI.closePack();
                    break;
                }
                case 3:
                    Engine.initSprites(true);
                    break;
                case 4:
                    if(fadeIn) {
                        Engine.initFont();
                        GloftPSNI.loadPack("/2", 0);
                        GloftPSNI.closePack();
                    }

                    Character.pendingInput = new byte[2];
                    break;
                case 5:
                    GloftPSNI.loadStrings();
                    // Line height for wrapped text is the font's spacing plus its first frame
                    // height. Both are read once the font and strings are loaded.
                    Character.lineHeight = Character.lineSpacing = font.getLineGap() + (font.frameHeights[0] & 255);
                    // stateStep is left one below the value wanted, because the increment after
                    // this switch still runs: -2 becomes -1, which makes state 6 build its menu,
                    // and 0 becomes 1 in the sound question.
                    stateStep = -1;
                    if(fadeIn) {
                        gameState = 3;
                        Character.promptText = GloftPSNI.getString(391);
                        optionIndex = 0;
                        stateStep = 0;
                    } else {
                        GloftPSNI.playSound(0);
                        gameState = 6;
                        stateStep = -2;
                        repaintFlag = true;
                    }

                    updateCommands(false);
                    break;
                default:
                    break;
                }

                // On the first boot the splash image is redrawn centred whenever a full redraw is
                // due.
                if(fadeIn && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    graphics.drawImage(this.loadedImage, 64, 70, 3);
                }

                ++stateStep;
                break;
            // State 5: title screen, with the background centred and a blinking prompt (five
            // frames on, five off, from frameCounter % 10). Action moves on through state 27,
            // which draws the background once and enters the menu.
            case 5:
                if(stateStep == 0) {
                    stateStep = 1;
                }

                headerY = 70 - backgroundImage.getHeight() / 2;
                drawBackground(graphics, false);
                font.drawText(graphics, GloftPSNI.getString(392), 64, 112, 17, frameCounter % 10L < 5L?0:1);
                if(actionPressed) {
                    stateStep = -1;
                    gameState = 27;
                }

                updateCommands(true);
                break;
            // State 6: main menu. While promptText is set, the quit question is shown over the
            // menu and its confirm is handled here, because drawOptionsPanel leaves promptText
            // alone in this state.
            case 6: {
                if(Character.promptText != null) {
                    if(needsRedraw) {
                        drawMenu(graphics, false, true);
                    }

                    drawOptionsPanel(graphics);
                    if(actionPressed) {
                        if(optionIndex == 1) {
                            repaintFlag = true;
                            break;
                        }

                        if(optionIndex == 0) {
                            Character.promptText = GloftPSNI.getString(412);
                            gameState = 22;
                        }
                    }
                    break;
                }

                // stateStep -1 rebuilds the menu. The record store is peeked to decide whether the
                // continue row (394) exists: six rows with a save, five without.
                if(stateStep == -1) {
                    updateCommands(false);
                    // When no buffer exists yet, the peek is told to skip restoring. Both calls
                    // are peeks, so only saveFlag and saveBuffer change.
                    if(saveBuffer == null) {
                        hasSave = syncSaveData(false, true, true);
                    } else {
                        hasSave = syncSaveData(false, true, false);
                    }

                    stateStep = 6;
                    if(!hasSave) {
                        --stateStep;
                    }

                    resetMenu(stateStep, 0, false);
                    int count = 0;

                    // Strings 393 to 401 are walked, but only 393, 394 (with a save) and 398 to
                    // 401 are kept. Row 398 becomes 402 when sound is off, so its label shows the
                    // sound setting.
                    for(int textId = 393; textId <= 401; ++textId) {
                        if(hasSave && textId == 394 || textId >= 398 || textId == 393) {
                            if(textId == 398 && !GloftPSNI.soundEnabled) {
                                menuItems[count] = 402;
                            } else {
                                menuItems[count] = textId;
                            }

                            ++count;
                        }
                    }

                    menuState[2] = 403;
                    menuState[3] = 404;
                    menuState[5] = -1;
                    // With a save, the cursor starts on the continue row.
                    if(hasSave) {
                        menuState[0] = 1;
                    }

                    stateStep = 0;
                }

                scrollMenu(false);
                if(needsRedraw) {
                    updateCommands(false);
                    drawBackground(graphics, false);
                }

                drawMenu(graphics, false, true);
                // Everything below runs only on a confirm: action, or the right soft key released.
                if(!actionPressed && keyStates[14] >= 0) {
                    break;
                }

                // Without a save the rows shift by one, so choice is moved past the missing
                // continue slot. On five rows, row 1 is treated as choice 2, the sound toggle.
                int choice = menuState[0];
                if(menuState[1] == 5 && choice > 0) {
                    ++choice;
                }

                switch(choice) {
                case 0:
                    // A new game while a save exists first asks in state 23 whether to overwrite
                    // it.
                    if(hasSave) {
                        gameState = 23;
                        break;
                    }
                    gameState = 7;
                    stateStep = -1;
                    break;
                case 1:
                    // Continue loads resources in state 7 and then restores the save, because
                    // gameLoaded is set.
                    Engine.gameLoaded = true;
                    gameState = 7;
                    stateStep = -1;
                    break;
                case 2: {
                    // Sound toggle. lastMenuIndex 0 makes drawMenu repaint row 0 and the
                    // highlighted row, so the new label (398 or 402) appears. The sound row is
                    // index 2 with a save and 1 without.
                    lastMenuIndex = 0;
                    GloftPSNI.soundEnabled = !GloftPSNI.soundEnabled;
                    GloftPSNI.stopSound();
                    GloftPSNI.playSound(0);
                    if(GloftPSNI.soundEnabled) {
                        int slot = 2;
                        if(!hasSave) {
                            --slot;
                        }

                        menuItems[slot] = 398;
                        break;
                    }

                    int slot = 2;
                    if(!hasSave) {
                        --slot;
                    }

                    menuItems[slot] = 402;
                    GloftPSNI.stopSound();
                    break;
                }
                // Rows 3 and 4 open the help pages (state 21) and the scrolling text pages (state
                // 20); row 5 asks whether to quit.
                case 3:
                    gameState = 21;
                    stateStep = -1;
                    break;
                case 4:
                    gameState = 20;
                    stateStep = -1;
                    break;
                case 5:
                    Character.promptText = GloftPSNI.getString(412);
                    optionIndex = 0;
                    gameState = 22;
                    break;
                default:
                    break;
                }
                break;
            }
            // State 7: loads a game over about eight frames, one block per stateStep value.
            // Exceptions are swallowed so the counter still advances after a failing step. Step 8
            // goes to gameplay subState 20 after restoring the save when continuing, or to
            // character creation (17) for a new game.
            case 7:
                if(needsRedraw) {
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                }

                try {
                    graphics.setClip(0, 0, 128, 140);
                    if(stateStep == -1) {
                        GloftPSNI.stopSound();
                        updateCommands(true);
                    }

                    if(stateStep == 0) {
                        backgroundImage = null;
                        loadStep = 1;
                        graphics.setClip(0, 0, 128, 280);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 280);
                    }

                    if(stateStep == 2) {
                        Engine.bufferWidth = 0;
                        // Object, effect and character tables are sized for 28 entries.
                        objects = new Sprite[28];
                        effects = new Sprite[1];
                        roster = new Character[28];
                    }

                    if(stateStep == 3) {
                        GloftPSNI.random = new Random(System.currentTimeMillis());
                    }

                    if(stateStep == 5) {
                        Character.initTables();
                        Engine.mapData = GloftPSNI.readEntry(1);
                        Engine.tileData = GloftPSNI.readEntry(2);
                        Engine.objectInfo = GloftPSNI.readEntry(3);
                        Character.eventData = GloftPSNI.readEntry(4);
                        Character.actionData = GloftPSNI.readEntry(5);
                        Character.lookupData = GloftPSNI.readEntry(6);
                    }

                    if(stateStep == 6) {
                        frameIndices = new byte[2][];
                        frameCounts = new byte[2][];

                        // Resources 7 and 9 are the two animation sets, one per gender value, each
                        // followed by its frame-index table (8 and 10). slot is 0, then 1.
                        for(int resourceId = 7; resourceId <= 9; resourceId += 2) {
                            int slot = (resourceId - 7) / 2;
                            loadAnimation(resourceId, animations, slot, false, false, -1, false);
                            frameIndices[slot] = GloftPSNI.readEntry(resourceId + 1);
                            frameCounts[slot] = new byte[4];

                            // frameCounts[slot][g] counts how many entries of the index table
                            // belong to group g (0 to 3); negative entries are skipped. Character
                            // creation divides module counts by these numbers to get the variants
                            // per part.
                            for(int i = 0; i < frameIndices[slot].length; ++i) {
                                byte frame;
                                if((frame = frameIndices[slot][i]) >= 0) {
                                    byte[] counts = frameCounts[slot];
                                    counts[frame] = (byte)(counts[frame] + 1);
                                }
                            }
                        }

                        GloftPSNI.closePack();
                        Character.resetState(false);
                        // The hero is always roster[0].
                        roster[0] = new Character(9, 0, 0, false, false);
                        GloftPSNI.closePack();
                    }

                    if(stateStep == 7) {
                        Engine.tileSets = new FrameSet[38];

                        try {
                            GloftPSNI.openPack("/7");
                            GloftPSNI.seekEntry(1);
                            int roomCount = GloftPSNI.readCount();
                            int size;
                            // Each room takes 90 bytes and each link 3. A failure here is
                            // swallowed, leaving the room tables as they were.
                            GloftPSNI.readBytes(Engine.roomData = new byte[size = roomCount * 90], 0, size);
                            GloftPSNI.seekEntry(3);
                            int linkCount = GloftPSNI.readCount();
                            GloftPSNI.readBytes(Engine.roomLinks = new byte[linkCount * 3], 0, Engine.roomLinks.length);
                            Engine.buildRooms();
                        } catch (Exception e) {
                        }

                        Engine.itemFlags = new byte[16];
                        Engine.progress = GloftPSNI.readEntry(5);
                        GloftPSNI.closePack();
                    }

                    if(stateStep == 8) {
                        loadStep = 0;
                        Engine.resetWorld();
                        Engine.initSprites(true);
                        // When continuing, the save is restored only after Engine.resetWorld and
                        // initSprites have run.
                        if(Engine.gameLoaded) {
                            gameState = 8;
                            syncSaveData(false, false, false);
                            subState = 20;
                            animTimer = 0;
                            nextState = -1;
                        } else {
                            gameState = 17;
                            // -2 becomes -1 after the increment below, which makes state 17
                            // initialise.
                            stateStep = -2;
                        }
                    }
                } catch (Exception e) {
                }

                // Step -1 shows string 414, and steps up to 0 show 3%. Later steps are scaled to
                // 33 when continuing and to 7 for a new game; for example, step 5 of a new game
                // shows 100 * 5 / 7 = 71%.
                if(stateStep > -2) {
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    font.drawText(graphics, GloftPSNI.getString(stateStep == -1?414:292), 63, 60, 17, 0);
                    graphics.setColor(16711680);
                    if(stateStep <= 0) {
                        font.drawText(graphics, "3%", 64, 72, 17, 0);
                        graphics.fillRect(0, 130, 2, 1);
                    } else if(Engine.gameLoaded) {
                        font.drawText(graphics, (new StringBuffer()).append("").append(100 * stateStep / 33).append("%").toString(), 64, 72, 17, 0);
                        graphics.fillRect(0, 130, 127 * stateStep / 33, 1);
                    } else {
                        font.drawText(graphics, (new StringBuffer()).append("").append(100 * stateStep / 7).append("%").toString(), 64, 72, 17, 0);
                        graphics.fillRect(0, 130, 127 * stateStep / 7, 1);
                    }
                }

                ++stateStep;
                break;
            // State 8: gameplay. Each frame runs the subState's logic, then, if still in state 8,
            // decides what to redraw, draws overlays and the status bar, and finally applies
            // nextState.
            case 8: {
                Sprite player = objects[0];
                Character hero = roster[0];
                if(!Engine.scrolling && (subState == 0 || subState == 19)) {
                    // Once play is idle, a queued action ([0] = object id, [1] = action index) is
                    // replayed. subState then switches to whatever nextState holds, and the slot
                    // is cleared to -1.
                    if(queuedActions[0] >= 0) {
                        Engine.selectObject(Engine.selectedObject = queuedActions[0]);
                        selectedIndex = (byte)queuedActions[1];
                        Engine.prepareActions(true);
                        Engine.performAction(Engine.actionIds[selectedIndex], true);
                        subState = nextState;
                        nextState = -1;
                        queuedActions[0] = -1;
                        Engine.refreshView(graphics, true, true);
                    }

                    if(queuedActions[4] > 0) {
                        objects[0].setAnim(queuedActions[4]);
                    }
                }

                if(subState == 0 || subState == 5) {
                    // progress[1] is set to -1 when a new game starts. The first gameplay frame
                    // then starts sound 2 and marks it as done.
                    if(Engine.progress[1] == -1) {
                        GloftPSNI.stopSound();
                        GloftPSNI.playSound(2);
                        Engine.progress[1] = 0;
                    }

                    // Game time runs only while queuedActions[3] is 0, scaled by timeScale
                    // percent: 50 ms at timeScale 200 adds 100 ms. In the wait subState 5 it is
                    // capped at timeLimit.
                    if(queuedActions[3] == 0) {
                        Engine.gameTime += deltaTime * Engine.timeScale / 100L;
                        if(subState == 5 && Engine.gameTime > Engine.timeLimit) {
                            Engine.gameTime = Engine.timeLimit;
                        }

                        hero.updateCooldowns();
                        Character.updateAll(false);
                        // Story beats keyed on currentMode and progress[0]. Each fires once: it
                        // moves progress on, queues messages and re-aims the target marker.
                        if(currentMode == 0) {
                            if(Engine.progress[0] == 1) {
                                Character.showMessage(438, Character.heroId);
                                Character.setProgress(0, 2);
                            } else if(Engine.progress[0] == 20) {
                                Character.showMessage(439, Character.heroId);
                                Character.setProgress(0, 21);
                                updateTargetMarker(1, 0, 0, false);
                            } else if(Engine.progress[0] == 24) {
                                if(fadeFinished) {
                                    Character.addMessage(432, 13);
                                    fadeFinished = false;
                                }
                            } else if(Engine.progress[0] == 26) {
                                if(fadeFinished) {
                                    Character.setProgress(0, 27);
                                    Character.addMessage(435, 13);
                                    Character.addMessage(436, 0);
                                    Character.addMessage(436, 6);
                                    Character.addMessage(437, 13);
                                    fadeFinished = false;
                                }
                            } else if(Engine.progress[0] == 22) {
                                // This beat waits until at least three events have happened. It
                                // then freezes movement and sets timer 0 five seconds of game time
                                // ahead.
                                int index = Engine.findCharacter(10);
                                if(Character.eventCount >= 3) {
                                    roster[index].setAnimation(11, 0, -1);
                                    updateTargetMarker(-1, 0, 0, false);
                                    Character.setProgress(0, 23);
                                    Character.addMessage(441, 10);
                                    Character.addMessage(431, 13);
                                    movementEnabled = false;
                                    Character.timers[0] = Engine.gameTime + 5000L;
                                }
                            }
                        }

                        // The marker is re-aimed only while no character target is set, so this
                        // does not repeat every frame.
                        if(currentMode == 2 && Engine.progress[0] == 12 && targetData[0] == -1) {
                            updateTargetMarker(14, 0, 0, true);
                        }

                        if(currentMode == 1 && Engine.progress[0] == 10) {
                            Character.setProgress(0, 11);
                            Character.addMessage(431, Character.heroId);
                            Character.addMessage(432, Character.heroId);
                            Character.addMessage(433, Character.heroId);
                            Character.addMessage(434, Character.heroId);
                            movementEnabled = false;
                        }

                        if(currentMode == 3) {
                            if(Engine.progress[0] == 29 && targetData[0] == -1) {
                                updateTargetMarker(5, 0, 0, true);
                            } else if(Engine.progress[0] == 36 && fadeFinished) {
                                Character.addMessage(437, Character.heroId);
                                fadeFinished = false;
                            }
                        }
                    }
                }

                switch(subState) {
                // Free play. Movement applies only while no forced animation is queued and
                // movement is enabled. Because of the order of the checks, pairs of keys and the
                // diagonal keypad keys take priority over single directions.
                case 0: {
                    if(queuedActions[4] <= 0) {
                        Character.idleTime += deltaTime;
                        boolean left = keyStates[3] > 0;
                        boolean right = keyStates[4] > 0;
                        boolean up = keyStates[1] > 0;
                        boolean down = keyStates[2] > 0;
                        // Keypad 3, 1, 9 and 7 (actions 8, 7, 10 and 9) and the matching pairs of
                        // directions move 721 along one axis. Single directions move 512 on both
                        // axes, or 768 on both for up and down.
                        if((up && right || keyStates[8] > 0) && movementEnabled) {
                            hero.moveBy(0, -721, 3, 0);
                        } else if((up && left || keyStates[7] > 0) && movementEnabled) {
                            hero.moveBy(-721, 0, 3, 1);
                        } else if((down && right || keyStates[10] > 0) && movementEnabled) {
                            hero.moveBy(721, 0, 2, 0);
                        } else if((down && left || keyStates[9] > 0) && movementEnabled) {
                            hero.moveBy(0, 721, 2, 1);
                        } else if(right && movementEnabled) {
                            hero.moveBy(512, -512, 2, 0);
                        } else if(left && movementEnabled) {
                            hero.moveBy(-512, 512, 2, 1);
                        } else if(up && movementEnabled) {
                            hero.moveBy(-768, -768, 3, player.direction);
                        } else if(down && movementEnabled) {
                            hero.moveBy(768, 768, 2, player.direction);
                        }
                    }

                    // Targets are recomputed once after each action press.
                    if(targetsStale) {
                        Character.updateTargets();
                        targetsStale = false;
                    }

                    // Action in free play talks to the selected character, uses the selected
                    // object or takes the selected exit, in that order of priority.
                    if(actionPressed && movementEnabled) {
                        menuDepth = 0;
                        targetsStale = true;
                        if(Engine.selectedCharacter >= 0) {
                            Character target;
                            // A character with no stored facing (state[7] is -1) first takes its
                            // sprite's current direction.
                            if((target = roster[Engine.selectedCharacter]).state[7] == -1) {
                                target.state[7] = (byte)objects[target.state[5]].direction;
                            }

                            Character speaker = roster[Engine.selectedCharacter];
                            int location = Engine.getLocation(speaker.state[13]);
                            Character.eventHandled = true;
                            // The labelled blocks decide the outcome. break handled keeps
                            // eventHandled true, so no menu opens and the selection is dropped.
                            // break unhandled, or running to the end, reaches eventHandled =
                            // false, and the character's action menu opens through
                            // Engine.startMove.
                            handled: {
                                unhandled: {
                                    // Characters with no mapped location use generic events. Kinds
                                    // 57 and 53 are handled without a menu; kind 60, or a
                                    // successful event 195, goes straight to the menu.
                                    if(location == -1) {
                                        if(speaker.state[2] == 57 || speaker.state[2] == 53) {
                                            break handled;
                                        }

                                        if(speaker.state[2] == 60 || Character.triggerEvent(195, speaker, false)) {
                                            break unhandled;
                                        }
                                    } else if(location == 6) {
                                        if(Engine.progress[0] == 2) {
                                            Character.setProgress(0, 3);
                                            Character.addMessage(431, 6);
                                            Character.addMessage(432, 0);
                                            Character.addMessage(433, 6);
                                            movementEnabled = false;
                                            break handled;
                                        }
                                    } else if(location == 13) {
                                        if(Engine.progress[0] == 2) {
                                            Character.addMessage(439, 13);
                                            break handled;
                                        }
                                    } else if(location == 10) {
                                        if(Engine.progress[0] == 2) {
                                            Character.addMessage(440, 10);
                                            break handled;
                                        }
                                    } else if(location == 14) {
                                        if(Engine.progress[0] == 12) {
                                            Character.setProgress(0, 13);
                                            Character.addMessage(431, 14);
                                            Character.addMessage(432, 14);
                                            updateTargetMarker(16, 0, 0, true);
                                            break handled;
                                        }

                                        if(Engine.progress[0] == 19) {
                                            Character.setProgress(0, 20);
                                            Character.addMessage(441, 14);
                                            pendingChapter = 0;
                                            Character.currentChapter = 0;
                                            Character.unlockedChapters[0] = 1;
                                            savedScore = 4;
                                            break handled;
                                        }
                                    } else if(location == 16) {
                                        if(Engine.progress[0] == 13) {
                                            Character.setProgress(0, 14);
                                            updateTargetMarker(12, 0, 0, false);
                                            Character.addMessage(433, 16);
                                            Character.addMessage(435, 16);
                                            Character.showMessage(434, Character.heroId);
                                            break handled;
                                        }

                                        if(Engine.progress[0] == 14) {
                                            Character.addMessage(440, 16);
                                            break handled;
                                        }

                                        if(Engine.progress[0] == 15) {
                                            updateTargetMarker(15, 0, 0, true);
                                            Character.setProgress(0, 16);
                                            Character.addMessage(437, 16);
                                            break handled;
                                        }
                                    } else if(location == 15) {
                                        if(Engine.progress[0] == 16) {
                                            updateTargetMarker(10, 0, 0, false);
                                            Character.setProgress(0, 17);
                                            Character.addMessage(438, 15);
                                            Character.showMessage(439, Character.heroId);
                                            break handled;
                                        }

                                        if(Engine.progress[0] == 17) {
                                            Character.addMessage(443, 15);
                                            break handled;
                                        }

                                        if(Engine.progress[0] == 18) {
                                            updateTargetMarker(14, 0, 0, true);
                                            Character.addMessage(436, 15);
                                            Character.addMessage(442, 15);
                                            break handled;
                                        }
                                    } else if(location == 5) {
                                        if(Engine.progress[0] == 29) {
                                            Character.setProgress(0, 30);
                                            updateTargetMarker(20, 0, 0, false);
                                            Character.addMessage(431, 5);
                                            break handled;
                                        }
                                    } else if(location == 11 && Engine.progress[0] == 32) {
                                        Character.setProgress(0, 33);
                                        updateTargetMarker(20, 0, 0, false);
                                        Character.addMessage(434, 11);
                                        break handled;
                                    }

                                    // Unmapped characters fall back to event 47, then 158, 185 and
                                    // 200. The action menu opens afterwards in every case.
                                    if(location == -1 && !Character.triggerEvent(47, speaker, false)) {
                                        if(!Character.triggerEvent(158, speaker, false) || Character.triggerEvent(185, speaker, false)) {
                                            Character.triggerEvent(200, speaker, false);
                                        }

                                        Character.eventHandled = false;
                                    }
                                }

                                Character.eventHandled = false;
                            }

                            if(!Character.eventHandled) {
                                Engine.startMove(graphics, true);
                            } else if(Character.eventHandled) {
                                Engine.selectedCharacter = -1;
                            }
                        } else if(Engine.selectedObject >= 0) {
                            Engine.handleSelection(graphics, 3);
                        } else if(Engine.selectedExit >= 0) {
                            // Exits are locked during parts of each chapter's quest. For example,
                            // chapter 0 blocks progress 1 to 9 and 20 to 26. A locked exit does
                            // nothing.
                            if(currentMode == 1 ? Engine.progress[0] < 1 || Engine.progress[0] < 12 && Engine.progress[0] >= 10
                                    : currentMode == 2 ? Engine.progress[0] < 20 && Engine.progress[0] >= 12
                                    : currentMode == 0
                                    ? Engine.progress[0] < 10 && Engine.progress[0] >= 1 || Engine.progress[0] < 27 && Engine.progress[0] >= 20
                                    : currentMode == 3 && Engine.progress[0] < 36 && Engine.progress[0] >= 27) {
                                break;
                            }

                            short destination;
                            // Column 4 of an exit's objectData is its destination. A value of 0 or
                            // more asks through a menu with two rows (the destination chapter's
                            // name and string 194) plus back. -2 does nothing, and other negative
                            // values go straight to the chapter map, state 15.
                            if((destination = Engine.objectData[Engine.selectedExit][4]) >= 0) {
                                resetMenu(2, 0, true);
                                menuItems[0] = 66 + destination;
                                menuItems[1] = 194;
                            } else if(destination != -2) {
                                stateStep = -1;
                                mapChapter = currentMode;
                                gameState = 15;
                                break;
                            }

                            // subState 22 runs this menu with scrollMenu(true). Choosing any row
                            // sets nextState to menuState[5] = 21, whose handler below reads which
                            // row it was.
                            if(destination >= 0) {
                                stateStep = 0;
                                menuState[2] = 195;
                                menuState[5] = 21;
                                nextState = 22;
                            }
                        }
                    }

                    // Normal play continues unless the right soft key was released, or status bit
                    // 0x100 is set and at least 1500 ms of game time have passed since
                    // lastMenuTime. Either opens the panel state 16 (subState 24), but only with
                    // movement enabled and no action this frame.
                    if(keyStates[ 14 ] >= 0 && ((Character.statusBits & 256) != 256 || Engine.gameTime - Character.lastMenuTime < 1500L) || !movementEnabled || actionPressed) {
                        // The left soft key, or a full redraw such as after a resume, opens the
                        // in-game menu 32. stateStep -2 preselects its last row, which is back.
                        if((keyStates[ 13 ] < 0 || needsRedraw) && movementEnabled) {
                            subState = 32;
                            if(needsRedraw) {
                                stateStep = -2;
                            } else {
                                stateStep = -1;
                            }
                        }

                        // Idle animation. For the first 6 seconds the hero alternates between
                        // animations 0 and 1, following frame parity. Later, or when tired, it
                        // waits for the current animation to finish and then picks 0, or 26 when
                        // tired.
                        if(Character.idleTime > 0L) {
                            if(Character.idleTime < 6000L && !Character.tired) {
                                if(!Character.tired) {
                                    if((player.frameIndex & 1) == 1) {
                                        player.setAnim(1);
                                    } else {
                                        player.setAnim(0);
                                    }
                                } else {
                                    player.setAnim(26);
                                }
                            } else if(player.isDone()) {
                                if(!Character.tired) {
                                    player.setAnim(0);
                                } else {
                                    player.setAnim(26);
                                }
                            }
                        }

                        // The location is updated only when no transition is pending and the hero
                        // has left the current area.
                        if(nextState == -1 && !Engine.isInside(hero.position[0], hero.position[1]) && movementEnabled) {
                            Engine.updateLocation(hero.position[0], hero.position[1]);
                        }

                        // Queued messages interrupt play (subState 17) once the scene is not
                        // scrolling and at least one frame has passed.
                        if(stepCounter > 0 && !Engine.scrolling && Character.messages.size() > 0) {
                            nextState = 17;
                        }
                        break;
                    }

                    // Opening the panel: sound 5 plays, the panel selection is reset, and status
                    // bit 0x100 is cleared so the automatic trigger does not repeat.
                    GloftPSNI.stopSound();
                    GloftPSNI.playSound(5);
                    gameState = 16;
                    subState = 24;
                    panelRow = 0;
                    Character.statusBits &= ~0x100;
                    stepCounter = 0;
                    break;
                }
                // subState 2 performs the chosen action. If the cost exceeds hero stat 24, message
                // 228 is queued and play resumes. Otherwise property 3 of the action's kind is
                // multiplied by 60 * 1000 / 60, so 5 gives a 5000 ms window after the slot's last
                // time. Inside that window performAction gets false; when the slot was never used
                // (time 0) or the window has passed, it gets true.
                case 2: {
                    if(stepCounter == 0) {
                        Engine.refreshView(graphics, false, true);
                    }

                    int field = Engine.getField(Engine.actionIds[selectedIndex], 5);
                    int basePrice = Engine.basePrices[Engine.getProperty(field, -1)];
                    int cost;
                    if((cost = Engine.computeCost(roster[0], Engine.priceIndex, basePrice + 5, false, true)) > hero.stats[24]) {
                        Character.messages.addElement(GloftPSNI.getString(228));
                        nextState = 0;
                        break;
                    }

                    int actionId;
                    int kind;
                    int slot = Engine.getProperty(kind = Engine.getField(actionId = Engine.actionIds[selectedIndex], 5), -1);
                    lastActionKind = kind;
                    int minutes = Engine.getProperty(kind, 3);
                    long lastTime;
                    long readyTime = (lastTime = Engine.actionTimes[slot]) + minutes * 60L * 1000L / 60L;
                    if(lastTime != 0L && Engine.gameTime < readyTime) {
                        Engine.performAction(actionId, false);
                        break;
                    }

                    Engine.performAction(actionId, true);
                    break;
                }
                // Action menus: 3 and 4 are in-game menus, and 16 is the variant handled as not in
                // game. The map is drawn once when the menu opens. Idle time stays at zero, so no
                // idle animation or hint starts.
                case 3:
                case 4:
                case 16:
                    if(subState == 16) {
                        handleMenuInput(false);
                    } else {
                        handleMenuInput(true);
                    }

                    if(stepCounter == 0) {
                        Engine.drawMap(graphics);
                        Engine.refreshView(graphics, false, true);
                    }

                    Character.idleTime = 0L;
                    break;
                case 5:
                    if(stepCounter == 0) {
                        Engine.refreshView(graphics, false, true);
                    }
                    Engine.updateWait();
                    break;
                // subState 11 steps the action script until both the action and the movement
                // finish. It then places the hero on the table's target tile, plays the table's
                // animation and moves to 12, turning on effect 51 when the table's byte 8 is
                // positive.
                case 11: {
                    int offset = Character.findAction(Engine.actionType, Engine.actionTarget);
                    byte effect = Character.actionData[offset + 8];
                    if(Engine.actionFinished && Engine.moveFinished) {
                        Engine.targetCol = Character.actionData[offset + 6] & 255;
                        Engine.targetRow = Character.actionData[offset + 7] & 255;
                        player.frameIndex = -1;
                        player.setAnim(Character.actionData[offset + 5] & 255);
                        Engine.actionFinished = false;
                        Engine.moveFinished = false;
                        Engine.stepScript();
                        if(effect > 0) {
                            Character.effectIndex = -1;
                            Character.setEffect(true, 51);
                        }

                        nextState = 12;
                        break;
                    }

                    Engine.stepScript();
                    break;
                }
                // subState 12: when the script finishes, the effect is turned off and the first
                // queued dialog line is prepared. dialogRepeat counts how often the same line came
                // up in a row and resets when the speaker changes. A leading '#' or '~' selects
                // text style 1 or 2.
                case 12:
                    if(Engine.actionFinished && Engine.moveFinished) {
                        Character.setEffect(false, 51);
                        nextState = 14;
                        if(Character.dialogCount > 0) {
                            short dialogId;
                            if((dialogId = Character.dialogIds[0]) == Character.lastDialogId) {
                                ++Character.dialogRepeat;
                            } else {
                                Character.lastDialogId = dialogId;
                                Character.dialogRepeat = 0;
                            }

                            Character.findAction(Engine.actionType, Engine.actionTarget);
                            if(Character.lastSpeaker != Engine.selectedCharacter) {
                                Character.dialogRepeat = 0;
                            }

                            Character.currentText = null;
                            Character.lastDialogId = dialogId;
                            Character.currentText = Character.wrapText(GloftPSNI.getString(dialogId), 113);
                            Character.textStyle = 0;
                            if(Character.currentText.charAt(0) == '#') {
                                Character.textStyle = 1;
                            }

                            if(Character.currentText.charAt(0) == '~') {
                                Character.textStyle = 2;
                            }

                            nextState = 13;
                        }
                        break;
                    }

                    Engine.stepScript();
                    break;
                // subState 13 waits for action. When two or more messages are queued, the second
                // one replaces the current text and the queue is cleared, instead of ending the
                // dialog.
                case 13:
                    if(actionPressed) {
                        if(Character.messages.size() > 1) {
                            Character.currentText = (String)Character.messages.elementAt(1);
                            Character.messages.removeAllElements();
                            Character.clearDialog();
                            break;
                        }

                        nextState = 14;
                        Character.currentText = null;
                    }
                    break;
                // subState 14 applies the action's effects to the hero from table offset 10 and
                // its byte 8 to the speaker's stat 28. It then shows the result screen in subState
                // 7.
                case 14: {
                    Character.activeScript = null;
                    Character speaker = roster[Engine.selectedCharacter];
                    int offset = Character.findAction(Engine.actionType, Engine.actionTarget);
                    Engine.applyEffects(hero, Character.actionData, offset + 10, false, false);
                    affectionChange = Character.actionData[offset + 8];
                    speaker.changeStat(28, affectionChange);
                    selectedIndex = (byte)(levelSelect - 1);
                    nextState = 7;
                    break;
                }
                // subState 15 ends an interaction. At depth zero the speaker is restored and play
                // resumes. Otherwise the last three menu choices are checked for a quest step, and
                // then queued messages, a handled event or the parent menu follow, in that order.
                case 15: {
                    Character speaker = roster[Engine.selectedCharacter];
                    Character.lastSpeaker = Engine.selectedCharacter;
                    player.setAnim(0);
                    Engine.resetCursor();
                    Character.activeScript = null;
                    uiSprites[18].frameIndex = -1;
                    speaker.busy = false;
                    if(menuDepth <= 0) {
                        menuDepth = 0;
                        nextState = 0;
                        needsRedraw = true;
                        speaker.restoreState();
                        break;
                    }

                    // firstChoice, secondChoice and thirdChoice are the rows picked at depths
                    // menuDepth - 2 to menuDepth.
                    byte firstChoice = selectionHistory[menuDepth - 2];
                    byte secondChoice = selectionHistory[menuDepth - 1];
                    byte thirdChoice = selectionHistory[menuDepth];
                    int location = Engine.getLocation(speaker.state[13]);
                    if(firstChoice == 2 && (secondChoice == 0 || secondChoice == 1) && thirdChoice == -1) {
                        if(Engine.progress[1] == 1 && location == Character.heroId) {
                            updateTargetMarker(17, 0, 0, false);
                            Character.addMessage(435, Character.heroId);
                            Character.setProgress(1, 2);
                            Character.eventHandled = true;
                        }

                        if(Engine.progress[1] == 4 && location == Character.heroId) {
                            updateTargetMarker(27, 0, 0, false);
                            Character.setProgress(1, 5);
                            Character.addMessage(441, Character.heroId);
                            Character.eventHandled = true;
                        }
                    }

                    menuDepth = 0;
                    if(Character.messages.size() > 0) {
                        nextState = 17;
                        break;
                    }

                    if(Character.eventHandled) {
                        speaker.restoreState();
                        nextState = 0;
                        needsRedraw = true;
                        Engine.selectedCharacter = -1;
                        Character.eventHandled = false;
                        break;
                    }

                    Engine.handleSelection(graphics, 4);
                    break;
                }
                // subState 17 shows queued messages one at a time. The first four frames ignore
                // confirmation but remember a press by setting stateStep to 255, so an early press
                // still dismisses the message once the delay ends.
                case 17: {
                    int size = Character.messages.size();
                    if(stepCounter < 4 && size > 0) {
                        if(actionPressed) {
                            stateStep = 255;
                        }
                        break;
                    }

                    if(size > 0 && !actionPressed && stateStep != 255) {
                        break;
                    }

                    stateStep = 0;
                    Character.currentText = null;
                    if(size > 0) {
                        Character.messages.removeElementAt(0);
                        Character.nextMessage();
                        Character.redrawMessage = true;
                    }

                    // With loadStep 1 the next subState is the wait state 5 rather than free play.
                    if(loadStep == 1) {
                        nextState = 5;
                        break;
                    }

                    nextState = 0;
                    if(Character.messages.size() > 0) {
                        nextState = 17;
                    } else {
                        Character.clearDialog();
                        Character.finishDialog();
                        // A pending chapter switch starts its fade (subState 18) once the last
                        // message is gone.
                        if(pendingChapter >= 0) {
                            nextState = 18;
                            animTimer = 0;
                            currentMode = pendingChapter;
                            Character.currentChapter = pendingChapter;
                            pendingChapter = -1;
                        } else {
                            int location;
                            // Otherwise the selected character's action menu opens, unless an
                            // event already handled it, or it belongs to location 3 or 7 while
                            // progress[4] is above 9.
                            if(Engine.selectedCharacter >= 0 && !Character.eventHandled
                                    && ((location = Engine.getLocation(roster[Engine.selectedCharacter].state[13])) != 3 && location != 7 || Engine.progress[4] <= 9)) {
                                Engine.startMove(graphics, true);
                            }
                        }

                        Character.eventHandled = false;
                    }

                    if(nextState == 0) {
                        Engine.refreshView(graphics, false, true);
                    }
                    break;
                }
                // subState 22 runs a menu through scrollMenu; once a row is chosen, the view is
                // refreshed before the transition.
                case 22:
                    scrollMenu(true);
                    if(nextState >= 0) {
                        Engine.refreshView(graphics, false, true);
                    }
                    break;
                // subState 32 is the in-game menu. Row 0 saves, 1 toggles sound, 2 opens help, 3
                // and 4 both lead out of the game through 74, and 5 is back. Row 3 sets fadeIn,
                // which makes subState 82 return to the main menu; row 4 clears it, which makes 82
                // quit.
                case 32: {
                    if(stateStep < 0) {
                        resetMenu(5, 0, true);
                        if(stateStep == -2) {
                            menuState[0] = menuState[1] - 1;
                        }

                        menuState[2] = 272;
                        menuState[5] = 0;
                        menuItems[0] = 274;
                        if(GloftPSNI.soundEnabled) {
                            menuItems[1] = 354;
                        } else {
                            menuItems[1] = 355;
                        }

                        menuItems[3] = 276;
                        menuItems[4] = 277;
                        menuItems[2] = 386;
                        stateStep = 0;
                        Engine.refreshView(graphics, false, true);
                    }

                    scrollMenu(false);
                    // A full redraw rebuilds this menu on the next frame.
                    if(needsRedraw) {
                        stateStep = -2;
                        break;
                    }

                    if(!actionPressed && keyStates[14] >= 0) {
                        break;
                    }

                    int choice;
                    if((choice = menuState[0]) == 1) {
                        lastMenuIndex = 0;
                        GloftPSNI.soundEnabled = !GloftPSNI.soundEnabled;
                        GloftPSNI.stopSound();
                        GloftPSNI.playSound(6);
                        if(GloftPSNI.soundEnabled) {
                            menuItems[1] = 354;
                            break;
                        }

                        menuItems[1] = 355;
                        break;
                    }

                    if(choice == 0) {
                        nextState = 35;
                        break;
                    }

                    if(choice == 3) {
                        fadeIn = true;
                        nextState = 74;
                        break;
                    }

                    if(choice == 4) {
                        fadeIn = false;
                        nextState = 74;
                        break;
                    }

                    if(choice == 2) {
                        // previousState 8 tells the help screen to come back here instead of going
                        // to the main menu.
                        previousState = gameState;
                        gameState = 21;
                        stateStep = -1;
                        break;
                    }

                    needsRedraw = true;
                    subState = 0;
                    Engine.refreshView(graphics, true, true);
                    break;
                }
                default:
                    break;
                }

                // Drawing part of the frame; it is skipped if the logic above left gameplay.
                if(gameState == 8) {
                    // Edge jumps are checked only outside level loading (20), the script states 11
                    // to 16 and the result screen 7.
                    if(subState != 20 && (subState < 11 || subState > 16) && subState != 7) {
                        int[] screenPos = new int[2];
                        Engine.projectPosition(hero.position[0], hero.position[1], screenPos);
                        short[] exit = null;
                        // subState 1 applies an edge jump. The camera moves to the exit found on
                        // an earlier frame, the interrupted subState resumes, and a full redraw is
                        // forced.
                        if(subState == 1) {
                            Engine.cameraX = lastExitX;
                            Engine.cameraY = lastExitY;
                            if(resumeSubState == -1) {
                                nextState = 0;
                            } else {
                                nextState = resumeSubState;
                            }

                            resumeSubState = -1;
                            Engine.fullRedraw = true;
                            Engine.dirtyRects.removeAllElements();
                        } else if(subState != 20 && subState != 67) {
                            // Which screen edge the hero is near: within 8 pixels of the left or
                            // right side of the 128-pixel width, within 7 pixels of the play
                            // area's top (y - 49), or below 108.
                            int edge = screenPos[0] < 8 ? 0
                                    : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 7 ? 2 : screenPos[1] > 108 ? 3 : -1;
                            if(Engine.scrolling || edge != -1) {
                                int exitIndex;
                                // A nearby exit that differs from the last one schedules the jump
                                // through subState 1 and remembers the current subState.
                                if((exitIndex = Engine.findExit(screenPos)) != -1 && ((exit = Engine.objectData[exitIndex])[1] != lastExitX || exit[2] != lastExitY)) {
                                    lastExitX = exit[1];
                                    lastExitY = exit[2];
                                    if(gameState != 18) {
                                        resumeSubState = subState;
                                        nextState = 1;
                                    }
                                }

                                // The last camera position is set far away so that it cannot match
                                // the current one.
                                if(Engine.scrolling) {
                                    Engine.lastCameraX = -10000;
                                    Engine.lastCameraY = -10000;
                                    if(exit != null) {
                                        lastExitX = exit[1];
                                        lastExitY = exit[2];
                                        Engine.cameraX = lastExitX;
                                        Engine.cameraY = lastExitY;
                                    }

                                    if(subState == 0) {
                                        Engine.refreshView(graphics, true, true);
                                    }
                                }
                            }
                        }
                    }

                    // Map redraw rule. Ordinary subStates redraw every frame. The overlay
                    // subStates 7, 13, 17, 32, 34, 73, 74 and 81 redraw only on their first frame.
                    // Menus 3, 4, 15 and 16, and 20, 8 and 75 never redraw, and 35 only on a full
                    // redraw. A message followed by another message also redraws.
                    boolean firstStep = stepCounter == 0;
                    boolean redraw = false;
                    boolean skipRedraw;
                    if(!(skipRedraw = subState == 35 && !needsRedraw || subState == 20 || subState == 8 || subState == 75) && subState != 15
                            && subState != 3 && subState != 4 && subState != 16 && (firstStep || subState != 7 && subState != 13
                            && subState != 17 && subState != 34 && subState != 32 && subState != 73 && subState != 74 && subState != 81)) {
                        redraw = true;
                    }

                    if(subState == 17 && nextState == 17) {
                        redraw = true;
                    }

                    if(!needsRedraw && (subState == 74 || subState == 81)) {
                        redraw = false;
                    }

                    if(redraw || needsRedraw && !skipRedraw) {
                        // A full redraw first clears the play area and repaints the whole scene,
                        // before the incremental frame.
                        if(needsRedraw) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 115);
                            Engine.drawScene(graphics, false);
                            Engine.releaseAll(graphics);
                        }

                        Engine.beginFrame();
                        if(subState == 17) {
                            Character.redrawMessage = true;
                        }

                        Engine.drawMap(graphics);
                        Engine.endFrame();
                    }

                    // Overlays drawn over the map for the current subState.
                    switch(subState) {
                    case 0:
                        if(Engine.selectedExit >= 0) {
                            Engine.drawActorSprites(graphics, null, false, true, false);
                        }
                        break;
                    case 3:
                    case 4:
                        // Menus are drawn only while no transition is pending, so a choice made
                        // this frame leaves the map visible.
                        if(nextState < 0) {
                            drawMenu(graphics, subState != 3, false);
                        }
                        break;
                    case 6:
                        if(stepCounter > 10) {
                            nextState = 7;
                        }
                        break;
                    case 7:
                        Engine.drawActionScreen(graphics);
                        break;
                    case 16:
                        if(nextState < 0) {
                            drawMenu(graphics, false, false);
                        }
                        break;
                    // Handles the exit menu built in free play. The last row is back, the
                    // second-last (string 194) opens the chapter map, and any other row is a
                    // chapter whose index is its label minus 66. A locked chapter shows message
                    // 229 + chapter, or 327 when that string is missing, and play resumes.
                    case 21: {
                        int choice = menuState[0];
                        int chapter = menuItems[choice] - 66;
                        if(choice != menuState[1] - 1) {
                            if(choice == menuState[1] - 2) {
                                stateStep = -1;
                                mapChapter = currentMode;
                                gameState = 15;
                                break;
                            }

                            if(Character.unlockedChapters[chapter] == 0) {
                                String text;
                                if((text = GloftPSNI.getString(229 + chapter)) != null) {
                                    Character.messages.addElement(text);
                                } else {
                                    Character.addMessage(327, -1);
                                }

                                nextState = 0;
                                break;
                            }

                            currentMode = chapter;
                            nextState = 18;
                            animTimer = 0;
                            break;
                        }

                        nextState = 0;
                        break;
                    }
                    case 22:
                    case 32:
                        if(stateStep >= 0) {
                            if(stepCounter == 0) {
                                Engine.refreshView(graphics, false, true);
                            }

                            drawMenu(graphics, false, true);
                        }
                        break;
                    // subState 23: row 0 switches to the chapter held in menuItems[2], and any
                    // other row resumes play.
                    case 23:
                        if(menuState[0] == 0) {
                            currentMode = menuItems[2];
                            nextState = 18;
                            animTimer = 0;
                            break;
                        }

                        nextState = 0;
                        break;
                    // subState 34 waits for uiSprites[4]'s animation. It then prepares the top
                    // menu's actions (stateStep 3, set by selectMenuItem) or records the row and
                    // opens the next menu level, up to depth 3.
                    case 34:
                        graphics.setClip(0, 10, 128, 115);
                        if(uiSprites[4].isDone()) {
                            if(stateStep == 3) {
                                Engine.prepareActions(false);
                            } else if(menuDepth < 3) {
                                selectionHistory[menuDepth++] = selectedIndex;
                                Engine.handleSelection(graphics, 4);
                            }
                        }
                        break;
                    // subState 35: the save question 326. Yes shows string 297 on frame 0, writes
                    // on frame 1 so the text is already on screen during the write, and returns on
                    // frame 2. No returns at once.
                    case 35:
                        if(stepCounter == 0) {
                            Character.promptText = GloftPSNI.getString(326);
                        }

                        if(stateStep < 2) {
                            drawOptionsPanel(graphics);
                            if(actionPressed || keyStates[14] < 0) {
                                if(optionIndex == 1) {
                                    stateStep = 0;
                                    nextState = 0;
                                    needsRedraw = true;
                                } else if(optionIndex == 0) {
                                    stateStep = 2;
                                    stepCounter = 0;
                                }
                            }
                        }

                        if(stateStep >= 2) {
                            if(stepCounter == 0) {
                                graphics.setClip(0, 0, 128, 140);
                                graphics.setColor(0);
                                graphics.fillRect(0, 69, 128, FrameSet.textHeight + 5);
                                font.drawText(graphics, GloftPSNI.getString(297), 64, 70, 17, 0);
                            } else if(stepCounter == 1) {
                                saveFlag = 1;
                                syncSaveData(true, false, false);
                            } else {
                                nextState = 0;
                                needsRedraw = true;
                            }
                        }
                        break;
                    // subState 74 asks question 326. Yes continues to 81; no returns to the
                    // in-game menu and clears fadeIn.
                    case 74:
                        if(Character.promptText == null) {
                            Character.promptText = GloftPSNI.getString(326);
                            optionIndex = 1;
                        }

                        drawOptionsPanel(graphics);
                        if(!actionPressed && keyStates[14] >= 0) {
                            break;
                        }

                        if(optionIndex == 1) {
                            nextState = 32;
                            fadeIn = false;
                            break;
                        }

                        if(optionIndex == 0) {
                            nextState = 81;
                        }
                        break;
                    // subState 81 offers to save before leaving. Option 0 saves through 83; option
                    // 1 leaves at once and resets playerSkin to string 211.
                    case 81:
                        if(Character.promptText == null) {
                            Character.promptText = GloftPSNI.getString(377);
                            optionIndex = 0;
                        }

                        drawOptionsPanel(graphics);
                        if(!actionPressed && keyStates[14] >= 0) {
                            break;
                        }

                        if(optionIndex == 0) {
                            nextState = 83;
                            break;
                        }

                        nextState = 82;
                        playerSkin = GloftPSNI.getString(211);
                        break;
                    // subState 82 leaves the game. Without fadeIn the app quits. With fadeIn the
                    // level is unloaded and boot state 4 runs again with fadeIn false, ending in
                    // the main menu.
                    case 82:
                        if(!fadeIn) {
                            GloftPSNI.instance.destroyApp(true);
                            break;
                        }

                        gameState = 4;
                        fadeIn = false;
                        Engine.loadPhase = 0;
                        Engine.loadLevel(graphics, currentMode);
                        Engine.unloadLevel();
                        Engine.unloadAll();
                        pendingRedraw = true;
                        stateStep = 0;
                        subState = -1;
                        break;
                    // Shows string 297 on every frame, writes the save on frame 1 and leaves on
                    // the frame after.
                    case 83:
                        graphics.setClip(0, 0, 128, 140);
                        graphics.setColor(0);
                        graphics.fillRect(0, 69, 128, FrameSet.textHeight + 5);
                        font.drawText(graphics, GloftPSNI.getString(297), 64, 70, 17, 0);
                        if(stepCounter == 1) {
                            saveFlag = 1;
                            syncSaveData(true, false, false);
                        }

                        if(stepCounter > 1) {
                            nextState = 82;
                        }
                        break;
                    // Waits until the player's animation reaches the last step of its current
                    // group.
                    case 85:
                        if(player.step == (player.animation.groupSizes[player.frameIndex] & 255) - 1) {
                            nextState = 0;
                            objects[0].setAnim(26);
                            Character.finishDialog();
                        }
                        break;
                    default:
                        break;
                    }

                    if(subState != -1) {
                        // While scrolling, the play area is blanked; the flag drops once no
                        // transition is pending.
                        if(Engine.scrolling && subState != 20) {
                            graphics.setClip(0, 10, 128, 115);
                            graphics.setColor(0);
                            graphics.fillRect(0, 10, 128, 115);
                            if(nextState == -1) {
                                Engine.scrolling = false;
                            }
                        } else if(subState == 18) {
                            if(!drawWipe(animTimer, 0) && !needsRedraw) {
                                animTimer += (int)deltaTime;
                            } else {
                                animTimer = 0;
                                nextState = 20;
                            }
                        } else if(subState == 20) {
                            if(animTimer == 0) {
                                Engine.loadPhase = 0;
                                animTimer = 1;
                            } else if(animTimer == 1) {
                                Engine.loadLevel(graphics, currentMode);
                            }
                        } else if(subState == 19) {
                            if(nextState == -1) {
                                if(queuedActions[0] >= 0) {
                                    graphics.setClip(0, 0, 128, 140);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 128, 140);
                                } else if(!drawWipe(animTimer, 1) && !needsRedraw) {
                                    animTimer += (int)deltaTime;
                                } else {
                                    nextState = 0;
                                    Engine.refreshView(graphics, true, true);
                                }
                            }
                        } else {
                            // Status bar is repainted only when the energy value changes
                            boolean energyChanged = false;
                            // energy is hero stat 21.
                            int energy;
                            if((energy = roster[0].stats[21]) != lastEnergy) {
                                energyChanged = true;
                                lastEnergy = energy;
                            }

                            if(energyChanged) {
                                graphics.setClip(0, 0, 128, 140);
                                graphics.setColor(1585787);
                                graphics.fillRect(0, 124, 128, 16);
                                imageSets[3].drawFrame(graphics, 0, 0, 10, 139, 0, 0, 0);
                                graphics.setColor(3902177);
                                graphics.fillRect(50, 127, 74, 3);
                                int barWidth;
                                // The bar is 74 pixels long for 30 energy. For example, 17 energy
                                // gives 17 * 74 / 30 = 41 pixels; higher values are capped at 74.
                                // The number shown is energy / 5 * 100, so 17 shows 300.
                                if((barWidth = energy * 74 / 30) >= 74) {
                                    barWidth = 74;
                                }

                                graphics.setColor(16777215);
                                graphics.fillRect(50, 128, barWidth, 1);
                                font.drawText(graphics, GloftPSNI.getString(70), 21, 124, 20, 0);
                                font.drawText(graphics, GloftPSNI.getString(71), 21, 131, 20, 0);
                                int points = energy / 5 * 100;
                                font.drawText(graphics, (new StringBuffer()).append("").append(points).toString(), 61, 131, 20, 0);
                            }

                            // Exit targets get a marker above the exit, drawn only while it lies
                            // inside the visible play area.
                            if(targetData[2] >= 0) {
                                short exitIndex = targetData[2];
                                int[] markerPos = new int[2];
                                markerPos[0] = Engine.objectData[exitIndex][1] + 14 - Engine.cameraX;
                                markerPos[1] = Engine.objectData[exitIndex][2] - 7 - Engine.cameraY + 10;
                                if(markerPos[0] > 0 && markerPos[0] < 128 && markerPos[1] > 37 && markerPos[1] < 125) {
                                    int markerX = markerPos[0] + targetData[5];
                                    int markerY = markerPos[1] - 12 + targetData[6];
                                    drawMarker(graphics, markerX, markerY, 57);
                                }
                            }

                            // The arrow is drawn only when nothing else drew a marker this frame
                            // (dirtyTarget), a target exists, and the player has not already
                            // selected that target.
                            if(!dirtyTarget && (targetData[0] >= 0 || targetData[1] >= 0 || targetData[2] >= 0)
                                    && (targetData[0] < 0 || targetData[0] != Engine.selectedCharacter) && (targetData[1] < 0 || targetData[1] != Engine.selectedObject)
                                    && (targetData[2] < 0 || targetData[2] != Engine.selectedExit) && canDrawSprites()) {
                                // Arrow pointing at the current target, clamped to the screen edges
                                short targetX = targetData[3];
                                // Frame 65 means the target is above the view, 66 left and 67
                                // right; the default 57 is used otherwise. Horizontal arrows keep
                                // their edge x and clamp y to 22..113; the others clamp x to
                                // 11..117. For example, a target left of the camera gives frame 66
                                // at x 1.
                                short targetY = targetData[4];
                                int frame = 57;
                                int arrowY;
                                if(targetY < Engine.cameraY) {
                                    arrowY = 11;
                                    frame = 65;
                                } else if(targetY > Engine.cameraY + 115) {
                                    arrowY = 123;
                                } else {
                                    arrowY = targetY - Engine.cameraY + 10 + 7;
                                }

                                int arrowX;
                                if(targetX < Engine.cameraX) {
                                    arrowX = 1;
                                    frame = 66;
                                } else if(targetX > Engine.cameraX + 128) {
                                    arrowX = 126;
                                    frame = 67;
                                } else {
                                    arrowX = targetX - Engine.cameraX;
                                }

                                if(frame != 66 && frame != 67) {
                                    if(arrowX < 11) {
                                        arrowX = 11;
                                    } else if(arrowX > 117) {
                                        arrowX = 117;
                                    }
                                } else if(arrowY < 22) {
                                    arrowY = 22;
                                } else if(arrowY > 113) {
                                    arrowY = 113;
                                }

                                drawMarker(graphics, arrowX, arrowY, frame);
                            }

                            if(promptConfirmed) {
                                promptConfirmed = false;
                                break;
                            }

                            if(subState == 17) {
                                if(stepCounter == 0) {
                                    Engine.refreshView(graphics, false, true);
                                }

                                if(Character.redrawMessage) {
                                    graphics.setClip(0, 10, 128, 115);
                                    if(Character.messages.size() > 0) {
                                        // The first queued message is shown. Without a portrait it
                                        // goes in a framed box, with text starting '#' stripped
                                        // and drawn in style 1. With a portrait it goes through
                                        // Character.drawDialog, with selectedCharacter switched to
                                        // the speaker for the call and restored afterwards.
                                        String text = (String)Character.messages.elementAt(0);
                                        if(Character.portraitIds[0] == -1) {
                                            int border;
                                            int fill;
                                            if(text.charAt(0) == '#') {
                                                Character.eventHandled = true;
                                                GloftPSNI.getString(304);
                                                text = text.substring(1, text.length());
                                                border = 16711680;
                                                fill = 0;
                                                Character.textStyle = 1;
                                            } else {
                                                GloftPSNI.getString(305);
                                                border = 0;
                                                fill = 11632793;
                                                Character.textStyle = 0;
                                            }

                                            Character.drawFramedRect(graphics, 1, 54, 126, 10, fill, border, border);
                                            Character.drawFramedRect(graphics, 1, 63, 126, 43, 4231117, border, border);
                                            String fitted = Character.fitText(Character.wrapText(text, 113), 44, Character.textStyle);
                                            // Text shorter than 41 pixels is centred vertically in
                                            // the 44-pixel box.
                                            font.drawText(graphics, fitted, 64, 64 + (Character.wrappedHeight < 41 ? (44 - Character.wrappedHeight) / 2 - 1 : 0), 17, 0);
                                            // The continue mark blinks two frames on and two off
                                            // after the first four frames, and stays on while more
                                            // messages wait.
                                            if(stepCounter >= 4 && (stepCounter - 4) % 4 < 2 || Character.messages.size() > 1) {
                                                uiSprites[7].animation.drawFrame(graphics, 39, 0, 123, 103, 0, 0, 0);
                                            }
                                        } else {
                                            int savedCharacter = Engine.selectedCharacter;
                                            int speakerIndex;
                                            if((speakerIndex = Engine.findCharacter(Character.portraitIds[0] != -1 ? Character.portraitIds[0] : -1)) != -1) {
                                                Engine.selectedCharacter = speakerIndex;
                                            }

                                            graphics.setClip(0, 0, 128, 140);
                                            Character.drawDialog(graphics, false);
                                            Character.currentText = Character.wrapText(text, 113);
                                            Character.drawDialog(graphics, true);
                                            Engine.selectedCharacter = savedCharacter;
                                        }
                                    }

                                    Character.redrawMessage = false;
                                }
                            }

                            if(subState != 32 && loadStep != 1 && subState != 8) {
                                // phase is the position in a 30-frame cycle. On every 30th frame,
                                // in the wait subState 5 or on a full redraw, the scene is drawn
                                // in full; on other frames it is drawn incrementally.
                                int phase = stepCounter % 30;
                                if(needsRedraw) {
                                    Engine.refreshView(graphics, true, true);
                                }

                                // Hints appear in a bubble centred at x 64 and raised to y 53
                                // (13568 is 53 << 8 in 8.8 fixed point) after 700 ms of idle time,
                                // then move back to y 70. The bubble's animation depends on
                                // whether an exit, an object or neither is selected, and the
                                // hint's first character is dropped.
                                if(Engine.hints != null && Engine.hints.size() > 0) {
                                    if(needsRedraw) {
                                        Character.idleTime = 1000L;
                                    }

                                    graphics.setClip(0, 0, 128, 140);
                                    Sprite bubble;
                                    (bubble = uiSprites[7]).posX = 16384;
                                    bubble.posY = 13568;
                                    String hint = (String)Engine.hints.elementAt(0);
                                    if(gameState != 8 || hint != null && Character.idleTime >= 700L) {
                                        if(Engine.selectedExit != -1) {
                                            bubble.setAnim(35);
                                            bubble.draw(graphics);
                                        } else if(Engine.selectedObject != -1) {
                                            bubble.setAnim(37);
                                            bubble.draw(graphics);
                                        } else {
                                            bubble.setAnim(34);
                                            bubble.draw(graphics);
                                        }

                                        int[] anchor = bubble.getAnchor(1);
                                        font.drawText(graphics, hint.substring(1), anchor[0], anchor[1], 17, 1);
                                    }

                                    bubble.posX = 16384;
                                    bubble.posY = 17920;
                                } else {
                                    uiSprites[7].posX = 16384;
                                    uiSprites[7].posY = 17920;
                                }

                                Engine.resetCursor();
                                if(subState != 1 || queuedActions[0] < 0) {
                                    if(phase != 0 && subState != 5 && !needsRedraw) {
                                        Engine.drawScene(graphics, true);
                                    } else if(nextState < 0) {
                                        Engine.drawScene(graphics, false);
                                    }

                                    if(nextState < 0) {
                                        Engine.releaseAll(graphics);
                                    }

                                    if(subState == 0) {
                                        Character.updateIdle();
                                    }
                                }

                                // subState 13 hands over to 14 once a dialog line is queued;
                                // otherwise the dialog keeps being drawn.
                                if(subState == 13) {
                                    if(Character.dialogCount > 0) {
                                        nextState = 14;
                                        Character.currentText = null;
                                    } else {
                                        Character.drawDialog(graphics, false);
                                    }

                                    Character.dialogTimer = 0L;
                                } else if(subState == 11 || subState == 12 || subState == 14 || subState == 7 && Engine.selectedCharacter != -1
                                        || Character.idleTime != 0L && Engine.selectedCharacter != -1 && subState != 16 && subState != 17) {
                                    if(subState == 0 && uiSprites[2].frameIndex != 2) {
                                        Character.dialogTimer = 0L;
                                    } else if(subState != 32 && subState != 33 && subState != 35 && subState != 74 && subState != 73
                                            && subState != 81) {
                                        Character.drawDialog(graphics, false);
                                    }
                                }

                                // In action menu 3 on an object, the highlighted action's duration
                                // and price appear in two boxes at the top, except on the back
                                // row.
                                if(Engine.selectedObject != -1 && subState == 3 && musicOn) {
                                    graphics.setClip(0, 10, 128, 115);
                                    drawMenu(graphics, false, false);
                                    int actionId;
                                    int kind = Engine.getField(actionId = Engine.actionIds[selectedIndex], 5);
                                    int minutes;
                                    if((minutes = Engine.getProperty(Engine.getField(actionId, 5), 1)) > 0 && menuState[0] != menuState[1] - 1) {
                                        Character.drawFramedRect(graphics, 0, 11, 64, 11, 4231117, 16777215, 0);
                                        font.drawText(graphics, Engine.formatTime(minutes * 60L, false), 3, 13, 20, 0);
                                    }

                                    int basePrice = Engine.basePrices[Engine.getProperty(kind, -1)];
                                    int cost;
                                    if((cost = Engine.computeCost(roster[0], Engine.priceIndex, basePrice + 5, false, true)) > 0
                                            && menuState[0] != menuState[1] - 1) {
                                        Character.drawFramedRect(graphics, 64, 11, 64, 11, 16768667, 16777215, 0);
                                        font.drawText(graphics,
                                                (new StringBuffer()).append("-").append(Engine.formatMoney(cost)).append("$").toString(), 125, 13, 24, 0);
                                    }
                                }
                            }
                        }

                        // The transition is applied after all drawing: the new subState starts on
                        // the next frame with stepCounter 0 and updated soft-key labels.
                        if(gameState == 8) {
                            ++stepCounter;
                            if(nextState >= 0) {
                                subState = nextState;
                                nextState = -1;
                                stepCounter = 0;
                                updateCommands(false);
                            }
                        }

                        // subState 86: one second of black, then a black strip that shrinks from
                        // 128 pixels to 0 over the next second. At 1500 ms the strip is 128 -
                        // ((500 << 8) / 1000 << 7 >> 8) = 64 pixels wide. At 2000 ms movement is
                        // re-enabled and play resumes with a full redraw.
                        if(subState == 86) {
                            int elapsed = animTimer;
                            graphics.setClip(0, 0, 128, 140);
                            graphics.setColor(0);
                            if(elapsed < 1000) {
                                graphics.fillRect(0, 0, 128, 140);
                            } else if(elapsed > 1000) {
                                int width = 128 - ((elapsed - 1000 << 8) / 1000 << 7 >> 8);
                                graphics.fillRect(0, 0, width, 140);
                            }

                            if((elapsed >= 2000?1:0) == 1) {
                                movementEnabled = true;
                                fadeFinished = true;
                                pendingRedraw = true;
                                Engine.releaseAll(graphics);
                                lastEnergy = -1;
                                animTimer = 0;
                                nextState = 0;
                                Engine.fullRedraw = true;
                                Engine.dirtyRects.removeAllElements();
                                break;
                            }

                            animTimer += (int)deltaTime;
                        }
                    }
                }
                break;
            }
            // State 15: chapter map. stateStep -1 clears the screen and starts sound 2. -2 loads
            // the map background from pack /9 and highlights currentMode. After that, drawChapterMap
            // runs every frame. A full redraw restarts from -1.
            case 15: {
                Sprite cursor = uiSprites[20];
                if(needsRedraw) {
                    stateStep = -1;
                }

                if(stateStep == -1) {
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    stateStep = -2;
                    GloftPSNI.playSound(2);
                }

                if(stateStep == -2) {
                    Engine.unloadAll();
                    GloftPSNI.openPack("/9");
                    byte[] data = GloftPSNI.readEntry(5);
                    GloftPSNI.closePack();
                    backgroundImage = Image.createImage(data, 0, data.length);
                    stateStep = currentMode;
                    subState = 31;
                    cursor.frameIndex = -1;
                    cursor.setAnim(62);
                } else {
                    drawChapterMap(graphics, cursor);
                }

                ++stepCounter;
                break;
            }
            // State 16: panel screen with subStates 24 and 25; subState -1 returns to free play.
            case 16: {
                Sprite panel = uiSprites[7];
                switch(subState) {
                case -1:
                    gameState = 8;
                    subState = 0;
                    Engine.refreshView(graphics, true, true);
                    Character.idleTime = 1000L;
                    stepCounter = 0;
                    break;
                case 24: {
                    // Panel 24 redraws on its first frame, on a full redraw, or after the
                    // selection moved. Up and down move panelRow within 0 to menuCount - 1. The
                    // left soft key returns to play and sets progress[11].
                    if(stepCounter == 0 || needsRedraw || panelMoved) {
                        panel.posX = 16384;
                        graphics.setColor(0);
                        graphics.fillRect(0, 10, 128, 140);
                        panel.posY = 17920;
                        panel.setAnim(14);
                        panel.draw(graphics);
                        panelMoved = false;
                    }

                    if(keyStates[13] < 0) {
                        subState = -1;
                        lastEnergy = -1;
                        Engine.progress[11] = 1;
                    } else if(keyStates[1] < 0) {
                        if(panelRow > 0) {
                            --panelRow;
                        }

                        panelMoved = true;
                    } else if(keyStates[2] < 0) {
                        if(panelRow < menuCount - 1) {
                            ++panelRow;
                        }

                        panelMoved = true;
                    }

                    graphics.setClip(0, 0, 128, 140);
                    Sprite overlay;
                    (overlay = uiSprites[9]).setAnim(15);
                    overlay.posX = 16384;
                    overlay.posY = 17920;
                    overlay.draw(graphics);
                    overlay.update();
                    break;
                }
                // Panel 25 scrolls scrollTable in steps of 5, keeping scratchInts[0] between 0 and
                // length - 5. The left soft key or key '0' (action 6) returns to play.
                case 25: {
                    if(stepCounter == 0) {
                        scratchInts[0] = 0;
                    }

                    panel.posX = 16384;
                    panel.posY = 17920;
                    panel.setAnim(21);
                    panel.draw(graphics);
                    graphics.setClip(0, 0, 128, 140);
                    Sprite overlay;
                    (overlay = uiSprites[9]).setAnim(22);
                    overlay.posX = 16384;
                    overlay.posY = 17920;
                    overlay.draw(graphics);
                    overlay.update();
                    if(stepCounter > 0) {
                        if(keyStates[2] < 0) {
                            scratchInts[0] += 5;
                            if(scratchInts[0] >= scrollTable.length - 5) {
                                scratchInts[0] = scrollTable.length - 5;
                            }
                        }

                        if(keyStates[1] < 0) {
                            scratchInts[0] -= 5;
                            if(scratchInts[0] < 0) {
                                scratchInts[0] = 0;
                            }
                        }

                        if(keyStates[13] >= 0 && keyStates[6] >= 0) {
                            break;
                        }

                        lastEnergy = -1;
                        subState = -1;
                    }
                    break;
                }
                default:
                    break;
                }

                graphics.setClip(0, 0, 128, 140);
                // On a panel's first frame, or on a full redraw, the scene behind it is redrawn.
                // uiSprites[7] is moved to the centre for that and then put back, so the panel's
                // own position and frame are kept.
                if(gameState != 8 && (stepCounter == 0 || needsRedraw)) {
                    Engine.refreshView(graphics, true, true);
                    Sprite sprite;
                    int savedX = (sprite = uiSprites[7]).posX;
                    int savedY = sprite.posY;
                    int savedAnim = sprite.frameIndex;
                    sprite.posX = 16384;
                    sprite.posY = 17920;
                    Engine.lastHint = -1;
                    Engine.drawScene(graphics, false);
                    Engine.releaseAll(graphics);
                    sprite.posX = savedX;
                    sprite.posY = savedY;
                    sprite.frameIndex = savedAnim;
                }

                if(gameState != 8 && subState >= 0) {
                    if(subState > 0) {
                        // Panels use overlay animation 9 + 3 per step from 24: 9 for panel 24 and
                        // 12 for panel 25.
                        int anim = 9 + 3 * (subState - 24);
                        uiSprites[8].setAnim(anim);
                        uiSprites[8].posX = 16384;
                        uiSprites[8].posY = 17920;
                        uiSprites[8].animation.drawFrame(graphics, uiSprites[8].frameIndex - 1, 0, 64, 70, 0, 0, 0);
                        uiSprites[8].draw(graphics);
                        uiSprites[8].update();
                    }

                    // The first frame of a left or right press switches between panels 24 and 25,
                    // wrapping. This is disabled while status bit 0x200 is set or a prompt is up.
                    if((Character.statusBits & 0x200) == 0 && Character.promptText == null) {
                        if(keyStates[3] == 1 && (nextState = (byte)(subState - 1)) < 24) {
                            nextState = 25;
                        }

                        if(keyStates[4] == 1 && (nextState = (byte)(subState + 1)) > 25) {
                            nextState = 24;
                        }
                    }

                    if(nextState >= 0) {
                        subState = nextState;
                        nextState = -1;
                        stepCounter = 0;
                        break;
                    }

                    ++stepCounter;
                }
                break;
            }
            // State 17: character creation. stateStep picks the edited field: 0 is gender, 1 has
            // no value to change, and 2 to 7 are part and value pairs. Up and down cycle through
            // the eight fields, and the right soft key asks for confirmation; confirming starts a
            // new game in chapter 1.
            case 17: {
                Character hero = roster[0];
                Sprite player = objects[0];
                Sprite panel = uiSprites[7];
                Sprite cursor = uiSprites[8];
                graphics.setClip(0, 0, 128, 140);
                Character.pendingInput[0] = 0;
                Character.pendingInput[1] = 0;
                // stateStep -1 resets the hero to the default appearance and redraws the whole
                // panel.
                if(stateStep == -1) {
                    backgroundImage = null;
                    Character.resetState(false);
                    for(int i = 2; i <= 8; i += 2) {
                        hero.stats[i] = 0;
                        hero.stats[i + 1] = 0;
                    }

                    hero.stats[4] = 0;
                    hero.stats[2] = 0;
                    hero.stats[3] = 9;
                    hero.stats[7] = 17;
                    hero.stats[5] = 41;
                    // Stats 7 and 5 are snapped to a multiple of 8 plus 1; the defaults 17 and 41
                    // already fit and stay the same.
                    int row = hero.stats[7] / 8;
                    hero.stats[7] = (row << 3) + 1;
                    int column = hero.stats[5] / 8;
                    hero.stats[5] = (column << 3) + 1;
                    hero.loadAppearance(7 + (hero.stats[0] << 1));
                    graphics.setColor(9806814);
                    graphics.fillRect(0, 0, 128, 140);
                    if(playerSkin == null) {
                        playerSkin = GloftPSNI.getString(211);
                    }

                    stateStep = 0;
                    panel.drawAt(graphics, 16384, 17920, 40);
                    Engine.refreshView(graphics, false, true);
                    break;
                }

                // Confirm question: option 1 goes back to editing from the defaults; option 0
                // starts the game through gameplay subState 20.
                if(Character.promptText != null) {
                    if(needsRedraw) {
                        graphics.setColor(9806814);
                        graphics.fillRect(0, 0, 128, 140);
                        panel.drawAt(graphics, 16384, 17920, 40);
                        panel.setAnim(41);
                        panel.drawAt(graphics, 16384, 17920, 41);
                        Engine.refreshView(graphics, true, true);
                        updateCommands(true);
                    }

                    drawOptionsPanel(graphics);
                    if(!actionPressed && keyStates[14] >= 0) {
                        break;
                    }

                    if(optionIndex == 1) {
                        stateStep = -1;
                        break;
                    }

                    // A new game always starts in mode and chapter 1 with savedScore 0.
                    // progress[1] -1 makes gameplay start its sound on the first frame.
                    Character.resetState(true);
                    currentMode = 1;
                    savedScore = 0;
                    Character.currentChapter = 1;
                    loadStep = 2;
                    Character.initNewGame();
                    Engine.progress[1] = -1;
                    Character.inputText = "";
                    gameState = 8;
                    animTimer = 0;
                    fadeIn = true;
                    subState = 20;
                    nextState = -1;
                    updateCommands(true);
                    break;
                }

                int appearance = 7 + (hero.stats[0] << 1);
                int gender = hero.stats[0];
                boolean left = keyStates[3] == 1;
                boolean right = keyStates[4] == 1;
                boolean previous = keyStates[1] == 1;
                // Down moves to the next field; so does action, except on fields 1 and 2.
                boolean next = !(keyStates[2] != 1 && (!actionPressed || stateStep == 2 || stateStep == 1));
                // stateStep 63 freezes field navigation and editing.
                if(stateStep != 63) {
                    if(previous) {
                        stateStep = (stateStep - 1 + 8) % 8;
                    }

                    if(next) {
                        stateStep = (stateStep + 1) % 8;
                    }
                }

                boolean changed = false;
                int frame = 0;
                int[] anchor = null;
                panel.posX = 16384;
                panel.posY = 17920;
                panel.frameIndex = -1;
                panel.setAnim(40);
                int part = -1;
                int partCount = -1;
                // Fields 2 and 3 edit part 3, fields 4 and 5 part 0, and fields 6 and 7 part 2.
                // partCount is the number of variants of that part: its module count divided by
                // the group count found while loading.
                if(stateStep != 2 && stateStep != 3) {
                    if(stateStep != 4 && stateStep != 5) {
                        if(stateStep == 6 || stateStep == 7) {
                            part = 2;
                        }
                    } else {
                        part = 0;
                    }
                } else {
                    part = 3;
                }

                if(part != -1) {
                    partCount = frames[gender][part].moduleCount / frameCounts[gender][part];
                    scratchInts[0] = partCount;
                    scratchInts[1] = part;
                }

                if(stateStep == 0) {
                    frame = 43;
                    anchor = panel.getAnchor(37);
                    if(left || right) {
                        // Switching gender also swaps playerSkin between strings 211 and 196 and
                        // resets all appearance values to their defaults.
                        if(hero.stats[0] == 1 && playerSkin.compareTo(GloftPSNI.getString(211)) == 0) {
                            playerSkin = GloftPSNI.getString(196);
                        } else if(hero.stats[0] == 0 && playerSkin.compareTo(GloftPSNI.getString(196)) == 0) {
                            playerSkin = GloftPSNI.getString(211);
                        }

                        hero.stats[0] = hero.stats[0] + 1 & 1;
                        gender = ((appearance = 7 + (hero.stats[0] << 1)) - 7) / 2;
                        player.animation = animations[gender];
                        for(int i = 2; i <= 8; i += 2) {
                            hero.stats[i] = 0;
                            hero.stats[i + 1] = 0;
                        }

                        hero.stats[2] = 0;
                        hero.stats[3] = 9;
                        hero.stats[7] = 17;
                        hero.stats[5] = 41;
                        changed = true;
                    }
                } else if(stateStep == 1) {
                    frame = 45;
                    anchor = panel.getAnchor(31);
                } else if(stateStep != 63) {
                    // Even options pick a variant from 0 to partCount - 1 in steps of 1. Option 1
                    // runs from 0 to 32 in steps of 3, and options 3 and 5 from 1 to 177 in steps
                    // of 8. Stepping past either end wraps to the other end; for example, 32 + 3
                    // gives 0, and 1 - 8 gives 177.
                    int[] maxValues = {partCount - 1, 32, partCount - 1, 177, partCount - 1, 177};
                    int[] minValues = {0, 0, 0, 1, 0, 1};
                    int[] steps = {1, 3, 1, 8, 1, 8};
                    int option;
                    frame = ((option = stateStep - 2) & 1) == 0 ? 46 : 48;
                    int[] point = panel.getAnchor(32);
                    anchor = point;
                    // Each field pair sits one 11-pixel row lower than the one before.
                    point[1] += 11 * (option / 2) + 13;
                    if(left) {
                        hero.stats[option + 2] -= steps[option];
                    } else if(right) {
                        hero.stats[option + 2] += steps[option];
                    }

                    if(hero.stats[option + 2] < minValues[option]) {
                        hero.stats[option + 2] = maxValues[option];
                    }

                    if(hero.stats[option + 2] > maxValues[option]) {
                        hero.stats[option + 2] = minValues[option];
                    }

                    changed = left || right;
                }

                // The whole creation screen is repainted when the field or a value changed, or
                // after a resume.
                if(stateStep != 63 && (previous || next || changed || this.forceRedraw)) {
                    this.forceRedraw = false;
                    graphics.setColor(9806814);
                    graphics.fillRect(0, 0, 128, 140);
                    panel.drawAt(graphics, 16384, 17920, 40);
                }

                if(!this.forceRedraw) {
                    this.forceRedraw = false;
                    if(anchor != null) {
                        graphics.setClip(0, 0, 128, 140);
                        panel.posX = anchor[0] << 8;
                        panel.posY = anchor[1] << 8;
                        panel.frameIndex = -1;
                        panel.drawAt(graphics, anchor[0] << 8, anchor[1] << 8, frame);
                        if(frame != 45) {
                            graphics.setClip(0, 0, 128, 140);
                            cursor.drawAt(graphics, panel.posX, panel.posY, frame + 1);
                            cursor.update();
                        }
                    }

                    graphics.setClip(0, 0, 128, 140);
                    if(changed) {
                        // Editing a part drops that part's cached frames before the hero's
                        // appearance is rebuilt.
                        int[] partOrder = {3, 0, 2};
                        if(stateStep > 1 && frames[gender][partOrder[stateStep / 2 - 1]] != null) {
                            frames[gender][partOrder[stateStep / 2 - 1]].frameCache = null;
                        }

                        hero.loadAppearance(appearance);
                    }

                    panel.posX = 16384;
                    panel.posY = 17920;
                    if(frame == 46) {
                        panel.setAnim(46);
                    } else {
                        panel.setAnim(41);
                    }

                    panel.drawAt(graphics, 16384, 17920, 41);
                }

                // The right soft key asks question 326; from the next frame the prompt branch
                // above handles input.
                if(stateStep != 63 && keyStates[14] < 0) {
                    Character.promptText = GloftPSNI.getString(326);
                    stateStep = 0;
                }
                break;
            }
            // State 20: text pages scrolling up from the bottom. Each page (strings 418 to 428 in
            // turn, then back to 418) is wrapped and drawn once into Engine.bufferImage, and
            // stepCounter holds its height in pixels. stateStep is how far the page has risen: it
            // is drawn at y 140 - stateStep, rises 5 pixels a frame, pauses when centred, and is
            // replaced once it has left the top.
            case 20: {
                if(stateStep == -1) {
                    // 280 is more than 140 plus the starting height, so the first frame loads page
                    // 0.
                    stateStep = 280;
                    subState = -1;
                    animTimer = 0;
                    stepCounter = 0;
                    updateCommands(false);
                }

                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                if(stateStep >= 140 + stepCounter) {
                    animTimer = 0;
                    stateStep = 0;
                    ++subState;
                    // subState wraps back to the first page after eleven pages.
                    if(418 + subState == 429) {
                        subState = 0;
                    }

                    Graphics buffer;
                    (buffer = Engine.bufferGraphics).setColor(0);
                    buffer.setClip(0, 0, 128, Engine.bufferHeight);
                    buffer.fillRect(0, 0, 128, Engine.bufferHeight);
                    String text = Character.wrapText(GloftPSNI.getString(418 + subState), 126);
                    // Page height is one line, plus one line for each newline, plus one more line.
                    stepCounter = font.frameHeights[0] & 255;
                    int length = text.length();
                    for(int i = 0; i < length; ++i) {
                        if('\n' == text.charAt(i)) {
                            stepCounter += font.getLineGap() + (font.frameHeights[0] & 255);
                        }
                    }

                    stepCounter += font.getLineGap() + (font.frameHeights[0] & 255);
                    font.drawText(buffer, text, 64, 0, 17, 0);
                }

                boolean holding = false;
                // When the page's centre reaches the screen centre (y 70) it is held there while
                // animTimer counts up by 83 per frame to 5500, about 67 frames. For example, a
                // 40-pixel page is held at stateStep 90, with its top at y 50.
                if(animTimer < 5500 && 140 - stateStep + stepCounter / 2 <= 70) {
                    animTimer += 83;
                    stateStep = 140 + stepCounter / 2 - 70;
                    holding = true;
                }

                graphics.setClip(0, 140 - stateStep, 128, 140);
                graphics.drawImage(Engine.bufferImage, 0, 140 - stateStep, 20);
                if(!holding) {
                    stateStep += 5;
                }

                // The left soft key returns to the main menu with a full redraw.
                if(keyStates[13] < 0) {
                    repaintFlag = true;
                    stateStep = -1;
                    subState = -1;
                    animTimer = -1;
                    gameState = 6;
                }
                break;
            }
            // State 21: two help pages (strings 384 and 385), swapped with the right soft key.
            // lastOptionIndex is reused to hold the page last drawn, so the text is redrawn only
            // when the page changes.
            case 21: {
                short[] pages = {384, 385};
                if(stateStep == -1) {
                    stateStep = 0;
                    updateCommands(false);
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 140);
                }

                if(needsRedraw || lastOptionIndex != stateStep) {
                    lastOptionIndex = stateStep;
                    graphics.fillRect(0, 0, 128, 140);
                    font.drawText(graphics, Character.wrapText(GloftPSNI.getString(pages[stateStep]), 102), 64, 70, 3, 0);
                }

                if(keyStates[14] < 0) {
                    stateStep = 1 - stateStep;
                }

                if(keyStates[13] < 0) {
                    lastOptionIndex = -1;
                    repaintFlag = true;
                    // When entered from the in-game menu (previousState 8) it returns to gameplay
                    // and resets the last camera x and lastEnergy, so the status bar is
                    // repainted. previousState then becomes 21, so a later visit from the main
                    // menu returns to the main menu.
                    if(8 == previousState) {
                        Engine.lastCameraX = -128;
                        lastEnergy = -1;
                        previousState = gameState;
                        gameState = 8;
                        updateCommands(false);
                        break;
                    }

                    gameState = 6;
                }
                break;
            }
            // State 22: quit question 411. Option 1 returns to the main menu; otherwise the app is
            // destroyed.
            case 22:
                if(needsRedraw) {
                    drawBackground(graphics, false);
                    drawMenu(graphics, false, true);
                    updateCommands(false);
                }

                if(Character.promptText == null) {
                    Character.promptText = GloftPSNI.getString(411);
                    optionIndex = 0;
                }

                drawOptionsPanel(graphics);
                if(!actionPressed && keyStates[14] >= 0) {
                    break;
                }

                if(optionIndex == 1) {
                    gameState = 6;
                    repaintFlag = true;
                    optionIndex = -1;
                    break;
                }

                GloftPSNI.instance.destroyApp(true);
                break;
            // State 23: overwrite question 417 before a new game. Confirming writes a cleared save
            // (saveFlag 0) and then loads a new game in state 7; a failed write is ignored.
            case 23:
                if(needsRedraw) {
                    drawBackground(graphics, false);
                    drawMenu(graphics, false, true);
                    updateCommands(false);
                }

                if(Character.promptText == null) {
                    Character.promptText = GloftPSNI.getString(417);
                    optionIndex = 0;
                }

                drawOptionsPanel(graphics);
                if(!actionPressed && keyStates[14] >= 0) {
                    break;
                }

                if(optionIndex == 1) {
                    gameState = 6;
                    repaintFlag = true;
                    optionIndex = -1;
                    break;
                }

                try {
                    saveFlag = 0;
                    syncSaveData(true, false, false);
                } catch (Exception e) {
                }

                gameState = 7;
                stateStep = -1;
                break;
            // State 24: frees level data, shows string 390 for about 12 frames, then reloads the
            // title image from pack /0 and enters the text pages (state 20) with stateStep -2,
            // which the increment turns into -1.
            case 24:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                font.drawText(graphics, GloftPSNI.getString(390), 64, 70, 1, 0);
                if(stateStep == -1) {
                    Engine.unloadLevel();
                    Engine.unloadAll();
                    Engine.tileImage = null;
                    Engine.tileCache = null;
                    Engine.spriteCache = null;
                } else if(stateStep > 12) {
                    gameState = 20;
                    stateStep = -2;
                    GloftPSNI.openPack("/0");
                    byte[] data = GloftPSNI.readEntry(1);
                    GloftPSNI.closePack();
                    backgroundImage = Image.createImage(data, 0, data.length);
                }

                ++stateStep;
                break;
            case 27:
                drawBackground(graphics, false);
                gameState = 6;
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keys are latched after the frame logic, so each frame acts on input received before it
        // started. A repaintFlag raised during this frame becomes needsRedraw for exactly the next
        // frame.
        updateKeys();
        needsRedraw = false;
        if(repaintFlag) {
            needsRedraw = true;
            lastMenuIndex = -1;
            repaintFlag = false;
        }

        // resumedFlag and dirtyTarget last only for the frame in which they were set.
        resumedFlag = false;
        dirtyTarget = false;
    }

    /**
     * Updates only rawKeyStates for the mapped action. A press from count 0, or from a release not
     * yet latched, restarts the count at 1; updateKeys counts it up while the key is held.
     * Repeated press events while held change nothing.
     */
    protected final void keyPressed(int keyCode) {
        byte action = keyToAction(keyCode);
        if(rawKeyStates[action] <= 0) {
            if(rawKeyStates[action] < 0) {
                rawKeyStates[action] = 0;
            }

            if(rawKeyStates[action] < 126) {
                rawKeyStates[action] = (byte)(rawKeyStates[action] + 1);
            }

        }
    }

    /**
     * A release negates the held count, so the next updateKeys reports a value below zero for one
     * frame. Menus react to that release edge.
     */
    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if(rawKeyStates[action] > 0) {
            rawKeyStates[action] = (byte)(-rawKeyStates[action]);
        }
    }

    /**
     * Maps key codes to 15 action slots. -6, -21 and 21 map to 13, and -7, -22 and 22 map to 14;
     * the soft-key Commands send 21 and 22. 48 to 57, 42 and 35 are the MIDP constants KEY_NUM0 to
     * KEY_NUM9, KEY_STAR and KEY_POUND. The digits 2, 4, 6, 8 and 5 share actions 1, 3, 4, 2 and 5
     * with -1, -3, -4, -2 and -5. Any other code maps to action 0.
     */
    private static byte keyToAction(int keyCode) {
        if(keyCode != -6 && keyCode != -21 && keyCode != 21) {
            if(keyCode != -7 && keyCode != -22 && keyCode != 22) {
                if(keyCode == -1) {
                    return 1;
                } else if(keyCode == -3) {
                    return 3;
                } else if(keyCode == -4) {
                    return 4;
                } else if(keyCode == -2) {
                    return 2;
                } else if(keyCode == -5) {
                    return 5;
                } else if(keyCode == 35) {
                    return 12;
                } else if(keyCode == 42) {
                    return 11;
                } else if(keyCode == 48) {
                    return 6;
                } else if(keyCode == 49) {
                    return 7;
                } else if(keyCode == 50) {
                    return 1;
                } else if(keyCode == 51) {
                    return 8;
                } else if(keyCode == 52) {
                    return 3;
                } else if(keyCode == 53) {
                    return 5;
                } else if(keyCode == 54) {
                    return 4;
                } else if(keyCode == 55) {
                    return 9;
                } else if(keyCode == 56) {
                    return 2;
                } else {
                    return (byte)(keyCode == 57?10:0);
                }
            } else {
                return 14;
            }
        } else {
            return 13;
        }
    }

    /**
     * Copies the raw states into keyStates for the next frame and then advances them: a released
     * (negative) key is cleared, and a held key counts up to 126. Soft keys 13 and 14 are negated
     * after one count, so they report a release right after a press even when no release event
     * arrives, as with Commands.
     */
    private static void updateKeys() {
        for(int i = 0; i < 15; ++i) {
            keyStates[i] = rawKeyStates[i];
            // actionPressed is true on the first frame of the fire key, and on a release after a
            // single frame (raw value -1), so a quick tap still counts.
            if(i == 5) {
                actionPressed = false;
                if(rawKeyStates[i] == 1 || rawKeyStates[i] == -1) {
                    actionPressed = true;
                }
            }

            if(rawKeyStates[i] != 0) {
                if(rawKeyStates[i] < 0) {
                    rawKeyStates[i] = 0;
                } else if(rawKeyStates[i] < 126) {
                    rawKeyStates[i] = (byte)(rawKeyStates[i] + 1);
                    if(i >= 13) {
                        rawKeyStates[i] = (byte)(-rawKeyStates[i]);
                    }
                }
            }
        }

    }

    /**
     * Drops every press, so no key stays held across a hide/show cycle.
     */
    private static void clearKeys() {
        for(int i = 0; i < 15; ++i) {
            keyStates[i] = 0;
            rawKeyStates[i] = 0;
        }

    }

    /**
     * Soft-key Commands take the same path as the soft keys: the left Command presses code 21
     * (action 13) and the right one code 22 (action 14). An EXIT-type Command (type 7) destroys
     * the app.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(null == " " && null == " ") {
            return;
        }

        if(command == leftCommand) {
            this.keyPressed(21);
        } else if(command == rightCommand) {
            this.keyPressed(22);
        } else if(command.getCommandType() == 7) {
            GloftPSNI.instance.destroyApp(true);
        }

    }

    /**
     * Rebuilds the two soft-key Commands. With reset, both become blank. Otherwise the labels are
     * chosen from gameState and subState, with a single space meaning an empty label. Both
     * Commands are removed and added again: the right one as type OK (4) at priority 1, the left
     * one as CANCEL (3) at priority 2. Errors are swallowed, so a label change never stops a
     * frame.
     */
    static void updateCommands(boolean reset) {
        if(reset) {
            ((Displayable)GloftPSNI.canvas).removeCommand(leftCommand);
            leftLabel = null;
            leftCommand = null;
            ((Displayable)GloftPSNI.canvas).removeCommand(rightCommand);
            rightLabel = null;
            rightCommand = null;
            rightCommand = new Command(" ", 4, 1);
            ((Displayable)GloftPSNI.canvas).addCommand(rightCommand);
            leftCommand = new Command(" ", 3, 2);
            ((Displayable)GloftPSNI.canvas).addCommand(leftCommand);
            return;
        }

        try {
            String leftText;
            if(gameState != 21) {
                if(gameState == 3 || gameState == 22 || gameState == 23) {
                    leftText = " ";
                } else if(subState == 74 || subState == 75 || subState == 81) {
                    leftText = " ";
                } else if(gameState == 20) {
                    leftText = GloftPSNI.getString(413);
                } else if(gameState == 16) {
                    leftText = GloftPSNI.getString(360);
                } else if(gameState == 18) {
                    leftText = GloftPSNI.getString(360);
                } else if(subState == 67 || subState == 3 || subState == 4 || subState == 34 || subState == 16 || subState == 32 || subState == 22
                        || subState == 21 || gameState == 6 || gameState == 17) {
                    leftText = " ";
                } else if(gameState == 8 && subState != 0) {
                    leftText = " ";
                } else if(gameState == 15) {
                    leftText = " ";
                } else {
                    leftText = GloftPSNI.getString(278);
                }
            } else {
                leftText = GloftPSNI.getString(278);
            }

            String rightText = " ";
            if(gameState != 3 && gameState != 22 && gameState != 23) {
                if(subState != 74 && subState != 75 && subState != 81) {
                    if(gameState == 21) {
                        rightText = GloftPSNI.getString(361);
                    } else if(gameState == 20) {
                        rightText = " ";
                    } else if(gameState == 17) {
                        rightText = GloftPSNI.getString(303);
                    } else if(subState != 67 && subState != 3 && subState != 4 && subState != 34 && subState != 16 && subState != 32 && subState != 22
                            && subState != 21 && subState != 35) {
                        if(gameState == 6) {
                            rightText = GloftPSNI.getString(404);
                        } else if(gameState == 8 && subState != 0) {
                            rightText = " ";
                        } else if(gameState == 15) {
                            rightText = GloftPSNI.getString(362);
                        } else if(gameState != 16) {
                            rightText = GloftPSNI.getString(383);
                        }
                    } else {
                        rightText = GloftPSNI.getString(362);
                    }
                } else {
                    rightText = GloftPSNI.getString(362);
                }
            } else {
                rightText = GloftPSNI.getString(415);
            }

            if(rightText == null && leftText == null) {
                return;
            }

            if(rightCommand != null) {
                ((Displayable)GloftPSNI.canvas).removeCommand(rightCommand);
                rightCommand = null;
            }

            if(leftCommand != null) {
                ((Displayable)GloftPSNI.canvas).removeCommand(leftCommand);
                leftCommand = null;
            }

            if(rightText != null) {
                rightCommand = new Command(rightText, 4, 1);
            } else {
                rightCommand = new Command(rightText, 4, 1);
            }

            if(rightCommand != null) {
                ((Displayable)GloftPSNI.canvas).addCommand(rightCommand);
            }

            if(leftText != null) {
                leftCommand = new Command(leftText, 3, 2);
            } else {
                leftCommand = new Command(" ", 3, 2);
            }

            if(leftCommand != null) {
                ((Displayable)GloftPSNI.canvas).addCommand(leftCommand);
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Paints the title background: one colour above, another from the image's bottom edge down,
     * and the image centred horizontally at headerY (anchor 17 is Graphics.TOP |
     * Graphics.HCENTER). It always returns 1.
     */
    private static int drawBackground(Graphics g, boolean unusedFlag) {
        g.setClip(0, 0, 128, 140);
        g.setColor(27, 45, 111);
        g.fillRect(0, 0, 128, 140);
        g.setColor(29, 118, 212);
        g.fillRect(0, headerY + backgroundImage.getHeight(), 128, 140);
        g.drawImage(backgroundImage, 64, headerY, 17);
        return 1;
    }
}
