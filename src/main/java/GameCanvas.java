/*
 * Runs the whole game as one Canvas and Runnable. run() loops while state is 0 or more, repainting
 * synchronously each pass and padding the pass to at least 100 ms, and paint hands the Graphics to
 * paintFrame. paintFrame measures deltaTime, calls updateState and then updateKeys, so presses
 * that keyPressed and keyReleased collect in keyBuffer become visible in keyState on the next
 * frame. updateState is a state machine over the static state, subState, screen and nextScreen
 * fields, covering boot loading, a sound prompt, title and main menu, game loading, the in-game
 * screens, a region map, panel screens, character creation, scrolling text and text pages. Almost
 * all data sits in static fields shared with Actor, StageScreen, BattleScreen, MapRenderer,
 * ScriptRunner, GameUi and GameUi2, so a field written in one state is often read in another.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Per-gender option table read from resource /23 in boot step 4. For gender index g,
     * partOptionTable[g].length / 3 is the option count of creation row 2.
     */
    static byte[][] partOptionTable;
    /**
     * Idle animation list read at boot: element 0 is a cursor and the other elements are sequence
     * ids. Character creation keeps the cursor in 0 to length - 2 and plays element cursor + 1.
     * With length 4 and a cursor starting at 0, the cursor runs 1, 2, 0, so the sequences at
     * elements 2, 3 and 1 play in turn.
     */
    static byte[] idleAnimSequence;
    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    /**
     * 252 part palette slots. Every entry is set to -1 when a new game leaves character creation,
     * just before Actor.setPartPalette records the parts chosen there.
     */
    static byte[] partPalettes = new byte[252];
    /**
     * Millisecond time of the last countdown step. tickCountdown advances only when more than 3000
     * ms have passed since this time.
     */
    static long lastCountdownTick = 0L;
    /**
     * Top-level mode read by updateState. run() keeps looping only while it is 0 or more, so
     * requestExit ends the game by setting -1. The constructor sets 3, which starts the boot
     * loader.
     */
    static int state;
    /**
     * Step or cursor inside the current state, with a meaning that changes per state and screen:
     * the loading step in states 3 and 6, the selected row (0 to 5, or 999 for name entry) in
     * character creation, and the selected region on the region map.
     */
    static int subState;
    /**
     * Requests a full repaint. paintFrame clears it after each updateState pass, so a value set by
     * showNotify lasts for the next pass, and a value set during a pass only affects the code that
     * runs after it in that same pass.
     */
    static boolean redrawAll;
    /**
     * Set by showNotify and cleared by paintFrame after the next frame.
     */
    static boolean resumed;
    static int selectedSlot = -1;
    /**
     * General counters. The region map uses counters[0] to count drawBanner frames and counters[1]
     * as a flag that those frames are done. Game loading step 8 sets counters[0] to -8.
     */
    static int[] counters = new int[128];
    static int[] values = new int[128];
    static byte[] byteBuffer = new byte[256];
    /**
     * World sprites; element 0 is the player's sprite. Boot replaces the array with two entries
     * for the logo, and game loading step 2 makes 64.
     */
    static Sprite[] actors;
    static SpriteFont[] bodySprites;
    static SpriteFont[][] partSprites;
    static byte[][] partMaps;
    static byte[][] partCounts;
    /**
     * Characters of the running game. Element 0 is the player, created in loading step 6, and
     * characters 1 to 3 supply the names listed on panel screen 27.
     */
    static Actor[] characters;
    static Sprite[] extraActors;
    static SpriteFont[] uiSprites;
    static Sprite[] uiActors;
    static boolean specialMessage;
    static int messageValue;
    static boolean firstTurn = true;
    /**
     * Current screen inside state 7. States 5, 14, 15 and 20 reuse it: 89 marks the overwrite
     * prompt in state 5, 30 and 31 are the region map and location list in state 14, 26 to 29 are
     * the panels of state 15, and state 20 keeps the index of the shown text line here.
     */
    static int screen;
    /**
     * Screen to enter at the end of the current state 7 or state 15 frame; -1 means stay. Applying
     * it sets it back to -1 and resets screenFrames to 0.
     */
    static int nextScreen;
    /**
     * When a change to screen 0 is pending while already on screen 0, this screen is entered
     * instead and the field is reset to -1.
     */
    static int queuedScreen = -1;
    static int previousScreen = -1;
    /**
     * Highlighted option on the current option screen, from 0 to optionCount - 1.
     */
    static int selection;
    static int optionCount;
    static int selectionDepth;
    /**
     * Choice made at each menu depth, indexed by selectionDepth 0 to 2. Screens 10 and 88 pass
     * selections[0] and selections[1] to ScriptRunner.dispatchEvent.
     */
    static int[] selections = {-1, -1, -1};
    static int cameraTargetX = -1;
    static int cameraTargetY = -1;
    /**
     * Index into characters whose selection ScriptRunner.updateSelection refreshes every state 7
     * frame; a negative value turns that refresh off.
     */
    static int focusIndex = 0;
    /**
     * Current location id. It indexes Actor.locationRegions and Actor.eventFlags and is passed to
     * StageScreen.loadStage when a location is entered.
     */
    static int currentLocation;
    static boolean optionEnabled = true;
    /**
     * Frames since the current screen began. A screen change resets it to 0, and many screens act
     * only on frame 0 or after a given count. Setting it to -1 makes the end-of-frame increment
     * bring it back to 0, so the next frame counts as a first frame.
     */
    static int screenFrames;
    /**
     * Milliseconds or a step flag, depending on the screen: screens 20 and 21 add deltaTime to
     * time a wipe, screen 22 uses 0 and 1 as load steps, and state 20 adds 83 per frame while a
     * line is held.
     */
    static int screenTimer;
    static SpriteFont font;
    static boolean creationPending;
    /**
     * When set, screen 13 opens panel screen 29 instead of returning to play, and then clears it.
     */
    static boolean openJournal;
    /**
     * When set, screen 15 opens panel screen 29 after the current message is dismissed, and then
     * clears it.
     */
    static boolean openJournalAfterMessages;
    /**
     * Full-screen image drawn behind the menus and character creation. It is created from entry 0
     * in boot step 2 and dropped when creation finishes or the region map closes.
     */
    static Image background;
    /**
     * Text ids of the current menu's items, with per-item colors and texts in the two arrays
     * below; GameUi2.setupMenu, handleMenuInput and drawMenu work on them. On the region map color
     * 117 marks a location whose event flag is 0.
     */
    static int[] menuItems = new int[16];
    static int[] menuItemColors = new int[16];
    static String[] menuItemTexts = new String[16];
    /**
     * Menu state shared with GameUi2. As the choice code reads it, element 0 is the highlighted
     * item and element 1 the item count; elements 2 and 3 hold text ids, and 5 and 6 are set per
     * menu.
     */
    static int[] menuState = new int[7];
    /**
     * Stat indexes listed on panel screen 28, built the first time that panel opens.
     */
    static int[] listedStats;
    /**
     * Set by the in-game menu (screen 32): true reruns the boot loader after leaving, false quits.
     */
    static boolean restartAfterExit;
    /**
     * Set while the boot loader reruns after leaving a game. It skips the logo, the sound prompt
     * and the title, going straight to the main menu.
     */
    static boolean restarting;
    /**
     * Set by screens 3 and 4 when a direction key moves the selection to a different option.
     */
    static boolean selectionChanged;
    static int[] actionStartPosition = new int[2];
    /**
     * Name being typed in character creation. After the first typed key it is always ten
     * characters, with '-' for empty places.
     */
    static String nameText;
    /**
     * Copy of nameText without the blinking '?' cursor. Each name-entry frame restores nameText
     * from it before drawing.
     */
    static String nameBackup;
    /**
     * Gender chosen in character creation, copied from stats[0]; 0 or 1 selects body sprite entry
     * 7 or 9 and indexes Actor.nextPaletteSlot.
     */
    static int gender;
    /**
     * Copied into questState[2] when a destination is picked on the region map.
     */
    static short lastChoice = -1;
    /**
     * With promptPending set and promptType not 0, screen 0 opens screen 76 once it is idle. Type
     * 1 calls saveOrLoad at once; other types show popup text 593 + promptType - 1.
     */
    static int promptType = 2;
    static boolean promptPending;
    static byte[] tileOverrides = {9, 11, 1};
    /**
     * Set by panel screen 29 when no hero effect is listed.
     */
    static boolean noJournalEntries;
    /**
     * False until character creation has loaded its sprites and built its limits; cleared when
     * creation ends so that the next entry loads again.
     */
    static boolean creationReady;
    static boolean reloaded;
    /**
     * Countdown position, -1 when idle. The HUD dial blacks out 2 pixels per step, and step 11
     * ends the countdown.
     */
    static int countdownStep = -1;
    static boolean countdownActive;
    static boolean messageFlag;
    /**
     * Frames during which keyPressed ignores presses. updateState lowers it every frame and resets
     * any value above 100 after the decrement to -1. Closing the panel screens and finishing
     * screen 35 set it to 10.
     */
    static int pauseFrames = 0;
    /**
     * Skips the per-frame updateSelection call for one frame, then clears itself.
     */
    static boolean skipFocusUpdate;
    /**
     * Together with autoPlay, stops state 7 from redrawing the world.
     */
    static boolean suppressRedraw;
    static int actionCount;
    /**
     * One-element holder so loadSprite can fill it. It holds the boot logo and is cleared once the
     * logo is no longer drawn.
     */
    static SpriteFont[] logoSprite = {null};
    static String cachedText = null;
    /**
     * Tip text shown during game loading, chosen once at random from strings 664 to 688 and
     * wrapped to 170 pixels; screen 16 clears it.
     */
    static String loadingTip = null;
    static int transitionX;
    static int transitionY;
    static int transitionStepX;
    static int transitionStepY;
    static int transitionFrame;
    static int transitionDirection;
    /**
     * Buffers of saved data. resetSaveData fills both with -1. Element 5777 of recordBackup is
     * reset to -1 on leaving the game and on each frame that ends on screen 0.
     */
    static byte[] recordData = null;
    static byte[] recordBackup = null;
    /**
     * Item picked in the list popups drawn by GameUi2.drawListMenu, read on the frame fire is
     * pressed. Most popups in this class treat 1 as going back and other values as going ahead.
     */
    static int dialogChoice;
    /**
     * Set to 0 or 1 before each Actor.showPopupText call; GameUi2 reads it.
     */
    static int dialogMode;
    /**
     * The six row choices of character creation: 0 gender, 1 an index into skinToneOrder, 2 the
     * value of stats[6], 3 an outfit index into the triples of outfitTable, 4 the value of
     * stats[4], 5 the value of stats[5].
     */
    static int[] creationChoices = new int[6];
    /**
     * Allocated on creation's first frame; its twelve slots are described where they are filled.
     */
    static int[] creationLimits;
    /**
     * Row y positions in a 320-pixel layout, scaled by 220 / 320 when drawn, e.g. 62 gives 42 and
     * 282 gives 193.
     */
    static final int[] creationRowY = {62, 94, 160, 190, 252, 282};
    /**
     * Maps a skin row choice to the value stored in stats[3], e.g. choice 3 stores 1.
     */
    static final int[] skinToneOrder = {0, 4, 8, 1, 2, 3, 5, 6, 7};
    /**
     * 23 triples, 69 values in all: each triple gives stats[7], stats[9] and stats[11] for one
     * outfit choice.
     */
    static final int[] outfitTable = {3, 181, 169, 10, 51, 26, 23, 181, 26, 26, 26, 26, 39, 96, 51, 43, 26, 51, 51, 3, 58, 58,
            43, 51, 65, 96, 23, 76, 26, 26, 82, 58, 111, 89, 51, 169, 96, 26, 111, 111, 65, 82, 113, 169, 167, 127, 76,
            51, 131, 26, 111, 139, 96, 26, 146, 51, 167, 153, 3, 139, 167, 51, 26, 169, 3, 167, 181, 96, 26};
    /**
     * While set, the game clock stops, screen 0 ignores movement and fire, and screen 15 waits.
     */
    static boolean messageWaiting;
    static int sceneCount;
    static short[] sceneIds;
    static int runningSceneId = -1;
    static byte[] sceneTrackCounts;
    /**
     * When set, screens 3 and 4 back out without a key, screen 75 moves to screen 16, and screens
     * 86 and 87 end on screen 16 instead of 0.
     */
    static boolean autoPlay;
    static int sceneWaitMode;
    static int sceneWaitTicks = -1;
    static Actor sceneWaitActor;
    static int trackCount;
    static short[] trackStarts;
    static byte[] sceneData;
    static int[] trackTicks;
    static byte[] trackKinds;
    static byte[] trackFlags;
    static int[] trackOffsets;
    static int[] trackStepX;
    static int[] trackStepY;
    static Sprite[] trackSprites;
    static Actor[] trackActors;
    static int runningFirstTrack;
    static int runningTrackCount;
    static int effectX;
    static int effectY;
    static int[] movedObjectIndices;
    static int[] movedObjectX;
    static int[] movedObjectY;
    static int[] movedObjectAnims;
    static int movedObjectSlot;
    /**
     * Bit mask read by the drawing code; 127 (0x7f) sets all seven bits, and 0x78 sets bits 3 to
     * 6.
     */
    static int dirtyFlags = 127;
    static int redrawCount;
    static boolean redrawPending;
    static int scrollOffset;
    static boolean sceneRunning;
    static int noticeTimer;
    static String noticeText;
    static String noticeWrapped;
    static String noticeHead;
    static String noticeRest;
    static int noticeLines;
    static int menuScroll = 0;
    static int choiceCursor;
    static String listTitle;
    static String[] messageTexts = new String[8];
    static int[] messageSenderIds = new int[8];
    static int messageHead;
    static int messageTail;
    static boolean messageCompact;
    static int tallestPage;
    static short[] lineEnds = new short[25];
    static int moneyShown;
    static int moneyTarget;
    static int moneyStep;
    /**
     * Frames left before the next action. Interactions set it to 5 and each HUD frame lowers it;
     * screen 73 queues message 592 only when it is negative.
     */
    static int actionCooldown;
    /**
     * totalTime value until which the info display lasts. Pressing slot 6 extends it to 4000 ms
     * ahead, unless infoHidden is set.
     */
    static long infoUntil;
    static boolean infoHidden = true;
    static final byte[] shakeOffsets = {4, -7, 4, 14, 15, 14, -20, 14};
    static String bannerText;
    static int bannerX;
    static long bannerScrollTime;
    /**
     * Quest markers read by state 7: [0] a target character, [1] an object, [2] the last travel
     * choice, [3] a location and [4] a first-level selection. Entries start at -1 except the last
     * two.
     */
    static short[] questState = {-1, -1, -1, -1, -1, -1, -1, 0, 0};
    static boolean frameFlag;
    static Image slideImage;
    static int slideStep;
    static int slideTarget = -61;
    static int slideX;
    static int slideY;
    /**
     * Current chapter, -1 before one is set. Values 0 to 20 index chapterMasks, 21 makes
     * applyChapterMask do nothing, and screen 68 loads string table 3 + chapter.
     */
    static int chapter = -1;
    static int chapterMask;
    /**
     * Starting chapterMask for chapters 0 to 20, used only while chapterMask is still 0.
     */
    static final int[] chapterMasks = {2047, 63, 255, 127, 16383, 1023, 3, 262143, 3, 4095, 3, 1023, 127, 31, 511, 3, 32767, 4095,
            4095, 32767, 15};
    static boolean tablesLoaded;
    static short[][] scriptStarts;
    static short[][] scriptCommands;
    static byte routeMode;
    static String[] labels = new String[4];
    static int[] labelIds = new int[16];
    static int labelCount;
    static boolean labelsVisible = true;
    static final int[] gradeWindows = {100, 500, 860, 1000};
    static final byte[] markerSteps = {9, 6, 4, 3, -8};
    static int[] noteTimeline;
    static int currentNote;
    static int visibleNoteEnd;
    static int noteChart = 1;
    static int timelineClock;
    static SpriteFont[] miniGameSprites = new SpriteFont[2];
    static Sprite[] miniGameActors = new Sprite[9];
    static int miniGameScore;
    static boolean[] laneKeyDown;
    static boolean notePressGraded;
    static boolean noteReleaseGraded;
    static int miniGameProgress;
    static int pressedLane = -1;
    static String gradeText;
    static int gradeColor;
    static int gradeTimer;
    static int speakerMood = -2;
    static int[] eventValues = new int[61];
    /**
     * Set on the main menu from GameUi2.saveOrLoad. It adds the menu's second item and makes
     * choosing a new game ask before the record store is deleted.
     */
    static boolean saveExists;
    /**
     * True until the sound prompt first opens; that first time choice 1 is preselected.
     */
    static boolean firstMenu;
    /**
     * Graphics of the frame being painted, set by paintFrame before updateState runs.
     */
    static Graphics graphics;
    /**
     * Time the current run() pass began painting; the pass is padded to 100 ms from it.
     */
    private static long frameStart;
    /**
     * Key slots seen by game code this frame, copied from keyBuffer by updateKeys: 0 idle, 1 the
     * first frame of a press, higher while held, negative on the frame a release is seen. Slots 13
     * and 14 read positive for one frame and negative on the next, even while held.
     */
    static byte[] keyState;
    /**
     * Key slots written by keyPressed and keyReleased between frames. A positive value counts held
     * frames up to 126; a negative one marks a release that updateKeys has not yet seen.
     */
    static byte[] keyBuffer;
    /**
     * Set between hideNotify and showNotify; no frame is painted and run() does not repaint while
     * it is set.
     */
    static boolean hidden;
    static long frameTime;
    /**
     * Set when run() starts; paintFrame does nothing before that.
     */
    private static boolean started;
    /**
     * Count of painted frames. It drives the name cursor blink and the garbage collection test in
     * run().
     */
    static int frameCount;
    /**
     * Milliseconds between the last two painted frames; the clock, timers and wipes in updateState
     * all advance by it.
     */
    static long deltaTime;
    private static long lastFrameTime;
    static long totalTime;
    static int softKeyRepeat;
    /**
     * True for one frame when fire (slot 5) was first pressed, or was pressed and released between
     * two frames. updateKeys sets it and clearFire consumes it.
     */
    static boolean firePressed;
    /**
     * Set when the last key code was resolved through getGameAction rather than a fixed key code.
     * Name entry does not type letters for such keys, and fire from such a key accepts the name.
     */
    static boolean usingGameAction;
    /**
     * 21 ints reused by screens. Name entry uses [2] as the cursor position, [3] as the letter
     * within the key group, [4] as milliseconds since the last letter key and [5] as the current
     * group; the panel screens use [0] to [5] for tab and row state.
     */
    static int[] scratch;
    static int auxValue;
    static int auxMarker;
    /**
     * While set, the player's cooldowns do not tick and screen 0 skips Actor.updateReactions.
     */
    static boolean inputLocked;
    // Dialog box, blink border and cutscene background of GameUi; list dialog and target of GameUi2.
    static int[] messageBox = new int[7];
    static int choiceLines;
    static int firstChoiceLine;
    static int blinkCounter;
    static int pendingKey;
    static int iconId;
    static int menuMode;
    static int menuId;
    static int[] overlayCleared = new int[2];
    static boolean blinking;
    static int blinkTicks;
    static int backgroundColor;
    static boolean pendingInput;
    static int cooldown;
    static int cursorTarget;
    static boolean targetActive;
    // Action rewards of BattleScreen; stage-load state of StageScreen; script, option and travel-map
    // state of ScriptRunner.
    static boolean skipRewards;
    static boolean actionFailed;
    static boolean charactersDirty;
    static long lastSaveTime;
    static boolean lowMemory;
    static int menuIndex;
    static boolean menuOpen;
    static boolean paused;
    static boolean waitPending;
    static int storyFlag;
    static String motherText;
    static boolean dearMotherSeen;
    static boolean introDone;
    static int stepCount;
    static int trackedIndex;
    static boolean sortFlag;
    static int sortMode;
    static int backgroundVariant;
    static int cursorIndex;
    static boolean cursorMoved;
    // Travel, event and level state of Actor.
    static int pendingScreen = -1;
    static int activeSlot;
    static boolean levelUp;

    static {
        int[] defaults = {-1, -1};
        // firstMenu starts true so the first sound prompt preselects choice 1, and scratch is
        // allocated here with its 21 slots.
        firstMenu = true;
        softKeyRepeat = 0;
        scratch = new int[21];
        auxMarker = -1;
    }

    /**
     * Keeps Actor state 76 set on every call and advances countdownStep once per 3000 ms, marking
     * bits 3 to 6 of dirtyFlags each time. Starting from -1, step 11 comes after twelve steps,
     * about 36 seconds; the countdown then stops, sound 5 plays and the player and dial sprites
     * switch sequence.
     */
    static final void tickCountdown() {
        Actor.setState(true, 76);
        if (System.currentTimeMillis() - lastCountdownTick > 3000L) {
            lastCountdownTick = System.currentTimeMillis();
            countdownStep++;
            dirtyFlags |= 0x78;
            if (countdownStep >= 11) {
                countdownActive = false;
                GloftPSNI.playSound(5);
                actors[0].setSeq(117);
                uiActors[21].setSeq(34);
            }
        }
    }

    /**
     * Loads resource entry into a new SpriteFont at target[index]. Images are built only when
     * buildCache is set, and the raw data is freed only when both buildCache and freeData are set.
     * A positive palettes value overrides paletteCount after loading, while -1 keeps what load
     * found; System.gc runs at the end.
     */
    static void loadSprite(int entry, SpriteFont[] target, int index, boolean buildCache, boolean freeData, int palettes,
            boolean keepOverlays, boolean postSelectPalette) {
        byte[] data = GloftPSNI.loadEntry(entry);
        target[index] = new SpriteFont();
        target[index].load(data, 0, palettes, keepOverlays, postSelectPalette);
        if (buildCache) {
            target[index].buildImages(0, 0, -1, -1, 0);
        }
        if (buildCache && freeData) {
            target[index].freeMemory();
        }
        if (palettes > 0) {
            target[index].paletteCount = palettes;
        }
        System.gc();
    }

    /**
     * Fills every byte of recordData, and of recordBackup when recordData exists, with -1, and
     * stops the countdown. The main menu calls it before deleting the record store for a new game.
     */
    private static void resetSaveData() {
        if (recordData != null) {
            for (int i = 0; i < recordData.length; i++) {
                recordData[i] = -1;
            }
            if (recordBackup != null) {
                for (int i = 0; i < recordBackup.length; i++) {
                    recordBackup[i] = -1;
                }
            }
        }
        countdownActive = false;
        countdownStep = -1;
    }

    // Run-length encoding: positive count = repeated byte, negative count = literal run, 0 ends the stream.
    public static void rleEncode(byte[] source, byte[] target) {
        // repeatCount counts copies of current in the run being built, 0 meaning no byte is
        // pending. literalCount counts the bytes from literalStart that form a literal block, the
        // last of which is current.
        int repeatCount = 0;
        byte current = 0;
        int literalStart = 0;
        int literalCount = 0;
        int out = 0;
        for (int pos = 0; pos < source.length; pos++) {
            if (repeatCount == 0) {
                current = source[pos];
                repeatCount++;
                literalCount = 1;
                literalStart = pos;
            } else if (current == source[pos]) {
                // A repeat starts at the byte before pos, so the literal block is written without
                // its last byte, which now opens the run; literalStart is left pointing at that
                // byte.
                if (literalCount > 1) {
                    target[out++] = (byte) -(literalCount - 1);
                    for (int k = 0; k < literalCount - 1; k++) {
                        target[out++] = source[literalStart++];
                    }
                    literalCount = 0;
                }
                // A run reaching 127 is written at once, and the next byte starts afresh.
                if (++repeatCount >= 127) {
                    target[out++] = (byte) repeatCount;
                    target[out++] = current;
                    repeatCount = 0;
                }
            } else {
                // A run of two or more has just ended: it is written, and the new byte starts a
                // literal block at pos.
                if (repeatCount > 1) {
                    target[out++] = (byte) repeatCount;
                    target[out++] = current;
                    literalCount = 0;
                    literalStart = pos;
                    repeatCount = 1;
                }
                current = source[pos];
                // A literal block reaching 127 bytes is written in full and the next byte starts
                // afresh.
                if (++literalCount >= 127) {
                    target[out++] = (byte) -literalCount;
                    for (int k = 0; k < literalCount; k++) {
                        target[out++] = source[literalStart++];
                    }
                    repeatCount = 0;
                }
            }
        }
        // At the end a pending run is written as a run, while a single pending byte is written
        // with the open literal block it ends.
        if (repeatCount > 1) {
            target[out++] = (byte) repeatCount;
            target[out++] = current;
        } else if (repeatCount == 1) {
            target[out++] = (byte) -literalCount;
            for (int k = 0; k < literalCount; k++) {
                target[out++] = source[literalStart++];
            }
        }
        // The zero header marks the end of the stream for rleDecode.
        target[out] = 0;
    }

    /**
     * Reverses rleEncode: a positive header n writes the next byte n times, a negative header
     * copies -n literal bytes, and a 0 header or the end of source stops. Example: 3, 5, -1, 7, 0
     * gives 5, 5, 5, 7. target must hold the whole decoded length.
     */
    public static void rleDecode(byte[] source, byte[] target) {
        int out = 0;
        int pos = 0;
        while (pos < source.length) {
            if (source[pos] == 0) {
                return;
            }
            if (source[pos] > 0) {
                for (int k = 0; k < source[pos]; k++) {
                    target[out++] = source[pos + 1];
                }
                pos += 2;
                continue;
            }
            int length = -source[pos];
            pos++;
            for (int k = 0; k < length; k++) {
                target[out++] = source[pos++];
            }
        }
    }

    /**
     * Runs one frame of character creation; mode 0 builds a new character (state 17) and mode 1
     * edits the existing one (state 18), which only reaches rows 2 to 5. The first frame loads the
     * UI sprites and fills creationChoices, either from the player's stats or after
     * GameUi2.initPlayer. Later frames draw the rows and the player preview, read keys, copy each
     * changed choice into player.stats and rebuild the preview. subState 0 to 5 is the selected
     * row and 999 is name entry, reached only in mode 0; confirmation uses the popup for text 553
     * while Actor.pendingText is set.
     */
    private static void updateCharacterCreation(int mode) {
        Actor player = characters[0];
        Sprite playerActor = actors[0];
        int spriteEntry;
        // genderIndex equals stats[0]. Body sprite entries are 7 and 9, so (7 + 2g - 7) / 2 =
        // g, and the same index is used for bodySprites, partSprites and partCounts.
        int genderIndex = ((spriteEntry = 7 + player.stats[0] * 2) - 7) / 2;
        if (!creationReady) {
            // Slots 0 to 5 hold each row's option count, 6 to 8 the first visible option of the
            // scrolling rows 1, 3 and 5, 9 and 10 the bounce offset and step of the row arrows,
            // and 11 whether typing has replaced the default name.
            creationLimits = new int[12];
            GloftPSNI.openResource("/11");
            // UI sprite sets 1 and 10 are loaded with one palette each, their images built and
            // their data freed at once.
            loadSprite(1, uiSprites, 1, true, true, 1, false, true);
            loadSprite(10, uiSprites, 10, true, true, 1, false, true);
            if (mode == 1) {
                GloftPSNI.closeResource();
            }
            // uiActors 23 and 24 are the row cursor and the marker for rows 2 and 4, from set 10;
            // 25 and 26 play sequences 0 and 1 of set 1 over the preview on the name screen.
            uiActors[23] = new Sprite(uiSprites[10], 0, 0, null);
            uiActors[24] = new Sprite(uiSprites[10], 0, 0, null);
            uiActors[25] = new Sprite(uiSprites[1], 0, 0, null);
            uiActors[26] = new Sprite(uiSprites[1], 0, 0, null);
            uiActors[25].setSeq(0);
            uiActors[26].setSeq(1);
            Actor.nextPaletteSlot[0] = 0;
            Actor.nextPaletteSlot[1] = 0;
            if (mode != 0) {
                creationChoices[0] = player.stats[0];
                // Rebuilds the row positions from the stored stats. If no entry matches, the
                // previous position in creationChoices stays.
                for (int i = 0; i < skinToneOrder.length; i++) {
                    if (skinToneOrder[i] == player.stats[3]) {
                        creationChoices[1] = i;
                        break;
                    }
                }
                creationChoices[2] = player.stats[6];
                // Finds the first outfit triple whose first value equals stats[7]; the 23 triples
                // cover all 69 entries of outfitTable.
                for (int i = 0; i < 23; i++) {
                    if (outfitTable[i * 3] == player.stats[7]) {
                        creationChoices[3] = i;
                        break;
                    }
                }
                creationChoices[4] = player.stats[4];
                creationChoices[5] = player.stats[5];
                // Scrolls rows 3 and 5 so a stored choice beyond the first nine is the last
                // visible one, e.g. choice 12 gives first visible 4, showing options 4 to 12.
                if (creationChoices[3] >= 9) {
                    creationLimits[7] = creationChoices[3] - 9 + 1;
                }
                if (creationChoices[5] >= 9) {
                    creationLimits[8] = creationChoices[5] - 9 + 1;
                }
            } else {
                GameUi2.initPlayer(player);
            }
            Actor.loadSpriteSets(false);
            // Rebuilds the preview unit from body sprite entry 7 + 2 * stats[0], with the palette
            // slots cleared before and after.
            player.placeUnit(7 + player.stats[0] * 2, 0, true);
            Actor.nextPaletteSlot[0] = 0;
            Actor.nextPaletteSlot[1] = 0;
            // Mode 0 starts on row 0 and mode 1 on row 2, since the key handling below never lets
            // mode 1 reach rows 0 and 1.
            subState = mode == 0 ? 0 : 2;
            redrawAll = true;
            GloftPSNI.playMusic(7, -1);
            uiActors[23].setSeq(0);
            uiActors[24].setSeq(13);
            int blinkAnim = -1;
            int offset = 0;
            if (subState == 3 || subState == 6) {
                blinkAnim = 5;
            }
            if (subState == 4 || subState == 7) {
                blinkAnim = 2;
            }
            if (subState == 5 || subState == 8) {
                blinkAnim = 4;
            }
            if (blinkAnim != -1) {
                int frames = 1 + partSprites[genderIndex][5].entryCount / partCounts[genderIndex][5];
                scratch[0] = frames;
                scratch[1] = blinkAnim;
            }
            // Option counts: 2 genders, 9 skin values, the gender's part table size, 23 outfits,
            // entryCount / partCounts[g][5] - 2 for row 4, and the palette count of part 5 for row
            // 5.
            creationLimits[0] = 2;
            creationLimits[1] = 9;
            creationLimits[2] = partOptionTable[genderIndex].length / 3;
            creationLimits[3] = 23;
            creationLimits[4] = 1 + partSprites[genderIndex][5].entryCount / partCounts[genderIndex][5] - 3;
            creationLimits[5] = partSprites[genderIndex][5].paletteCount;
            // The arrow bounce starts moving outwards by 1 pixel per frame.
            creationLimits[10] = 1;
            GameUi2.drawTitleScreen(mode);
            creationReady = true;
        }
        graphics.drawImage(background, 0, 0, 0);
        if (mode == 0 && subState != 999) {
            // Row 1 marker x is 64 + 11 * (choice - first visible), e.g. choice 5 with first
            // visible 3 gives 86, and y is the row's layout value scaled by 220 / 320, so 94 gives
            // 64.
            uiSprites[10].drawSprite(graphics, 10, 64 + 11 * (creationChoices[1] - creationLimits[6]), creationRowY[1] * 220 / 320, 0, 0, 0);
            uiSprites[10].drawSprite(graphics, 15, player.stats[0] == 1 ? 82 : 59, 33, 0, 0, 0);
            // Sprite positions are 8.8 fixed point: 35072 is x 137, right of the rows, and 22528
            // is x 88, the screen centre used for name entry and mode 1. The y values below are 95
            // and 71.
            playerActor.x = 35072;
        } else {
            playerActor.x = 22528;
        }
        if (subState == 999) {
            playerActor.y = 24320;
        } else {
            playerActor.y = 18176;
        }
        playerActor.sprite.currentPalette = player.flags[15];
        playerActor.draw(graphics);
        playerActor.advance();
        // When an idle sequence ends, the next one from idleAnimSequence plays.
        if (playerActor.isAtEnd()) {
            idleAnimSequence[0]++;
            idleAnimSequence[0] %= idleAnimSequence.length - 1;
            playerActor.setSeq(idleAnimSequence[idleAnimSequence[0] + 1]);
        }
        if (subState == 999) {
            uiActors[25].x = uiActors[26].x = playerActor.x;
            uiActors[25].y = uiActors[26].y = playerActor.y;
            uiActors[25].draw(graphics);
            uiActors[25].advance();
            uiActors[26].draw(graphics);
            uiActors[26].advance();
            // The name is drawn at y (190 + 38) * 220 / 320 = 156.
            font.drawText(graphics, nameText, 88, (creationRowY[3] + 38) * 220 / 320, 3, 0);
        } else {
            uiSprites[10].drawSprite(graphics, 10, 64 + 11 * (creationChoices[3] - creationLimits[7]), creationRowY[3] * 220 / 320, 0, 0, 0);
            uiSprites[10].drawSprite(graphics, 10, 64 + 11 * (creationChoices[5] - creationLimits[8]), creationRowY[5] * 220 / 320, 0, 0, 0);
            if (Actor.pendingText == null) {
                uiActors[23].draw(graphics, 21, creationRowY[subState] * 220 / 320, 0);
                uiActors[23].advance();
                // Rows 2 and 4 show the text marker; row 0 draws the icon for the current gender;
                // rows 1, 3 and 5 highlight the choice and draw the two bouncing arrows.
                if (subState != 2 && subState != 4) {
                    if (subState != 1 && subState != 3 && subState != 5) {
                        uiSprites[10].drawSprite(graphics, 7, player.stats[0] == 1 ? 82 : 59, 33, 0, 0, 0);
                    } else {
                        uiSprites[10].drawSprite(graphics, 9, 65 + 11 * (creationChoices[subState] - creationLimits[6 + (subState >> 1)]), creationRowY[subState] * 220 / 320, 0, 0, 0);
                        uiSprites[10].drawSprite(graphics, 18, 65 - creationLimits[9], creationRowY[subState] * 220 / 320, 0, 0, 0);
                        // The right arrow sits past the last visible slot, 3 slots for row 1 and 9
                        // for rows 3 and 5; on row 3 at offset 2 it is at x 65 + 99 + 2 = 166.
                        uiSprites[10].drawSprite(graphics, 19, 65 + 11 * (subState == 1 ? 3 : 9) + creationLimits[9], creationRowY[subState] * 220 / 320, 0, 0, 0);
                        // The offset runs 1, 2, 3, 2, 1, 0, 1 and so on, turning at 3 and at 0.
                        creationLimits[9] += creationLimits[10];
                        if (creationLimits[9] >= 3) {
                            creationLimits[10] = -1;
                        }
                        if (creationLimits[9] <= 0) {
                            creationLimits[10] = 1;
                        }
                    }
                } else {
                    uiActors[24].draw(graphics, 106, creationRowY[subState] * 220 / 320, 13);
                    uiActors[24].advance();
                }
            }
            if (mode == 0) {
                font.measureText(GloftPSNI.decodeString(198));
                font.drawText(graphics, GloftPSNI.decodeString(198), 21, creationRowY[0] * 220 / 320, 3, 0);
                font.drawText(graphics, GloftPSNI.decodeString(201), 23, creationRowY[1] * 220 / 320, 3, 0);
            }
            font.drawText(graphics, GloftPSNI.decodeString(903), 23, creationRowY[2] * 220 / 320, 3, 0);
            font.drawText(graphics, GloftPSNI.decodeString(904), 23, creationRowY[3] * 220 / 320, 3, 0);
            font.drawText(graphics, GloftPSNI.decodeString(903), 23, creationRowY[4] * 220 / 320, 3, 0);
            font.drawText(graphics, GloftPSNI.decodeString(904), 23, creationRowY[5] * 220 / 320, 3, 0);
            font.drawText(graphics, GloftPSNI.decodeString(870 + creationChoices[2]), 106, creationRowY[2] * 220 / 320, 3, 0);
            // Row 4 shows string 905 followed by one letter, 'A' for choice 0 and 'C' for choice
            // 2.
            font.drawText(graphics, new StringBuffer().append(GloftPSNI.decodeString(905)).append((char) (65 + creationChoices[4])).toString(), 106,
                    creationRowY[4] * 220 / 320, 3, 0);
        }
        // Confirmation popup. Choice 1 closes it and returns to row 2, or stays on the name
        // screen; any other choice accepts what is shown.
        if (Actor.pendingText != null) {
            GameUi2.drawListMenu(526, 247, 2);
            if (firePressed) {
                // Music 7 restarts when the popup is dismissed, and when mode 0 moves from the
                // rows to name entry.
                if (dialogChoice == 1 || mode == 0 && subState != 999) {
                    GloftPSNI.releaseSound();
                    GloftPSNI.playMusic(7, -1);
                }
                if (dialogChoice == 1) {
                    Actor.pendingText = null;
                    if (subState != 999) {
                        subState = 2;
                    }
                    return;
                }
                // Mode 0 accepting from name entry finishes the new game: sound and background are
                // released, the sprite sets reloaded, GameUi2.enterState(4) runs in state 7, and
                // part palettes are recorded from stats 6 and 7 and stats 8 and 9.
                if (mode == 0) {
                    if (subState == 999) {
                        GloftPSNI.unloadSound(7);
                        background = null;
                        creationReady = false;
                        Actor.loadSpriteSets(true);
                        state = 7;
                        Actor.setPendingText("", -1, true);
                        Actor.textMode &= ~0x100;
                        GameUi2.enterState(4);
                        GameUi2.setFocus(4);
                        creationPending = false;
                        // partPalettes starts the new game filled with -1.
                        for (int i = 0; i < partPalettes.length; i++) {
                            partPalettes[i] = -1;
                        }
                        Actor.setPartPalette(characters[0].stats[6], -1, characters[0].stats[7]);
                        Actor.setPartPalette(-1, characters[0].stats[8], characters[0].stats[9]);
                        return;
                    }
                    // Mode 0 accepting from the rows opens name entry with the gender's default
                    // name followed by five dashes, cursor position 5 and no pending letter.
                    subState = 999;
                    scratch[2] = 0;
                    scratch[3] = -1;
                    scratch[4] = -1;
                    scratch[5] = -1;
                    if (player.stats[0] == 0) {
                        nameText = new StringBuffer().append(GloftPSNI.decodeString(356)).append("-----").toString();
                    } else {
                        nameText = new StringBuffer().append(GloftPSNI.decodeString(371)).append("-----").toString();
                    }
                    scratch[2] = 5;
                    nameBackup = null;
                    resetKeys();
                    GameUi2.drawTitleScreen(999);
                    return;
                }
                // Mode 1 accepting returns to play: the stage buffer image is recreated, with
                // Image.createImage retried after collectGarbage until it succeeds, then play
                // resumes on screen 0 with every dirtyFlags bit set.
                GloftPSNI.unloadSound(7);
                background = null;
                StageScreen.bufferImage = null;
                while (StageScreen.bufferImage == null) {
                    try {
                        StageScreen.bufferImage = Image.createImage(StageScreen.bufferWidth, StageScreen.bufferHeight);
                    } catch (Exception e) {
                        collectGarbage();
                    }
                }
                StageScreen.bufferGraphics = StageScreen.bufferImage.getGraphics();
                StageScreen.cameraX = -10000;
                StageScreen.cameraY = -10000;
                creationReady = false;
                Actor.loadSpriteSets(true);
                uiActors[23] = null;
                uiActors[24] = null;
                GameUi2.releaseImage(10);
                uiActors[25] = null;
                uiActors[26] = null;
                state = 7;
                screen = 0;
                playerActor.setSeq(0);
                redrawAll = true;
                dirtyFlags |= 0x7f;
                return;
            }
        } else {
            if (subState == 999) {
                // Undoes the previous frame's blinking '?' by restoring the text kept in
                // nameBackup; the first name-entry frame only records it.
                if (nameBackup == null) {
                    nameBackup = nameText;
                } else {
                    nameText = nameBackup;
                }
                // Letters cycled by each number key while typing the name.
                char[][] letterGroups = {{'\u00e1', '\u00e2', '\u00f7', '\u00e7'}, {'\u00e4', '\u00e5', '\u00f6', '\u00fa'},
                        {'\u00e9', '\u00ea', '\u00eb', '\u00ec'}, {'\u00ed', '\u00ee', '\u00ef'},
                        {'\u00f0', '\u00f2', '\u00f3'}, {'\u00f4', '\u00f5', '\u00e6', '\u00e8'},
                        {'\u00e3', '\u00fe', '\u00fb', '\u00fd', '\u00ff'},
                        {'\u00f9', '\u00f8', '\u00fc', '\u00e0', '\u00f1'}, {' '}};
                // Keys 2 to 9 map to groups 0 to 7 in keypad order (key 2 is slot 1, key 5 arrives
                // as fire, key 9 is slot 10) and key 0 maps to group 8, a space. Keys resolved
                // through getGameAction do not type.
                int group = -1;
                // Typing stops once the cursor has passed the tenth place.
                if (scratch[2] <= 9) {
                    if (!usingGameAction) {
                        if (keyState[1] < 0) {
                            group = 0;
                        }
                        if (keyState[8] < 0) {
                            group = 1;
                        }
                        if (keyState[3] < 0) {
                            group = 2;
                        }
                        if (firePressed) {
                            group = 3;
                        }
                        if (keyState[4] < 0) {
                            group = 4;
                        }
                        if (keyState[9] < 0) {
                            group = 5;
                        }
                        if (keyState[2] < 0) {
                            group = 6;
                        }
                        if (keyState[10] < 0) {
                            group = 7;
                        }
                        if (keyState[6] < 0) {
                            group = 8;
                        }
                    }
                    if (group == -1) {
                        // With no letter key, the time since the last one grows by deltaTime.
                        scratch[4] = (int) (scratch[4] + deltaTime);
                    } else {
                        // The first letter key replaces the default name with ten dashes and moves
                        // the cursor to 0.
                        if (creationLimits[11] == 0) {
                            scratch[2] = 0;
                            creationLimits[11] = 1;
                            nameText = "----------";
                        }
                        // Pressing the same key again cycles the pending letter in place, so key 2
                        // pressed twice selects the second letter of group 0. A different key
                        // first commits a pending letter by moving the cursor on.
                        if (scratch[5] == group) {
                            scratch[3]++;
                            scratch[3] %= letterGroups[group].length;
                        } else {
                            if (scratch[5] >= 0) {
                                scratch[2]++;
                            }
                            scratch[3] = 0;
                        }
                        scratch[5] = group;
                        scratch[4] = 0;
                    }
                }
                // The pending letter is written at the cursor, keeping the length at ten; after
                // more than 1000 ms without a key it is committed and the cursor moves on.
                if (scratch[2] <= 9 && scratch[5] >= 0) {
                    nameText = new StringBuffer().append(nameText.substring(0, scratch[2])).append(letterGroups[scratch[5]][scratch[3]])
                            .append(nameText.substring(scratch[2] + 1, nameText.length())).toString();
                    if (scratch[4] > 1000) {
                        scratch[2]++;
                        scratch[4] = 0;
                        scratch[5] = -1;
                    }
                }
                // On two of every four frames an empty cursor place shows '?'. nameBackup is not
                // updated then, so the next frame's restore removes it.
                if (frameCount % 4 < 2 && scratch[5] < 0 && scratch[2] <= 9) {
                    nameText = new StringBuffer().append(nameText.substring(0, scratch[2])).append("?")
                            .append(nameText.substring(scratch[2] + 1, nameText.length())).toString();
                } else {
                    nameBackup = nameText;
                }
                // Slot 13 deletes. At position 10 it blanks the last place; otherwise it steps
                // back and blanks the new position and the one after, e.g. cursor 3 moves to 2
                // with places 2 and 3 blank.
                if (keyState[13] < 0) {
                    if (scratch[2] > 0) {
                        if (scratch[2] == 10) {
                            scratch[2]--;
                            nameText = new StringBuffer().append(nameText.substring(0, nameText.length() - 1)).append("-").toString();
                        } else {
                            scratch[2]--;
                            nameText = new StringBuffer().append(nameText.substring(0, scratch[2])).append("--")
                                    .append(nameText.substring(scratch[2] + 2, nameText.length())).toString();
                        }
                        scratch[4] = 0;
                        scratch[5] = -1;
                        nameBackup = nameText;
                    }
                } else if (keyState[14] < 0 || firePressed && usingGameAction) {
                    int endChar = 45;
                    int cursorPos;
                    if ((cursorPos = nameText.indexOf(63)) >= 0) {
                        endChar = 63;
                    }
                    int endPos;
                    if ((endPos = nameText.indexOf(endChar)) >= 0) {
                        nameText = nameText.substring(0, endPos);
                    }
                    if (nameText.length() == 0) {
                        if (player.stats[0] == 1) {
                            nameText = GloftPSNI.decodeString(371);
                        } else {
                            nameText = GloftPSNI.decodeString(356);
                        }
                    }
                    dialogMode = 0;
                    Actor.showPopupText(553);
                    resetKeys();
                }
                // String 596 is drawn only while the first place holds a letter.
                if (nameText.charAt(0) != '?' && nameText.charAt(0) != '-') {
                    font.drawText(graphics, GloftPSNI.decodeString(596), 173, 216, 40, 0);
                }
            } else {
                // Row editing. Right (slot 4 on its first frame) raises the choice and wraps to 0
                // past the row's count; left lowers it and wraps to the last. On rows 1, 3 and 5
                // the visible window, 3 or 9 wide, follows the choice and the icons are redrawn,
                // e.g. on row 3 moving from 8 to 9 shifts the first visible option from 0 to 1.
                if (keyState[4] == 1) {
                    creationChoices[subState]++;
                    if (creationChoices[subState] >= creationLimits[subState]) {
                        creationChoices[subState] = 0;
                        if (subState % 2 == 1) {
                            creationLimits[6 + subState / 2] = 0;
                            GameUi2.drawIcons(background.getGraphics(), mode);
                        }
                    }
                    if (subState % 2 == 1 && creationChoices[subState] >= creationLimits[6 + subState / 2] + (subState == 1 ? 3 : 9)) {
                        creationLimits[6 + subState / 2]++;
                        GameUi2.drawIcons(background.getGraphics(), mode);
                    }
                } else if (keyState[3] == 1) {
                    creationChoices[subState]--;
                    if (creationChoices[subState] < 0) {
                        creationChoices[subState] = creationLimits[subState] - 1;
                        if (subState % 2 == 1) {
                            creationLimits[6 + subState / 2] = creationLimits[subState] - (subState == 1 ? 3 : 9);
                            GameUi2.drawIcons(background.getGraphics(), mode);
                        }
                    }
                    if (subState % 2 == 1 && creationChoices[subState] < creationLimits[6 + subState / 2]) {
                        creationLimits[6 + subState / 2]--;
                        GameUi2.drawIcons(background.getGraphics(), mode);
                    }
                } else if (keyState[1] == 1) {
                    // Up moves to the previous row and wraps to row 5; in mode 1, rows 0 and 1 are
                    // skipped.
                    subState--;
                    if (subState < 0 || mode != 0 && subState < 2) {
                        subState = 5;
                    }
                } else if (keyState[2] != 1 && (!firePressed || subState >= 5)) {
                    if (keyState[14] < 0 || firePressed) {
                        dialogMode = 0;
                        Actor.showPopupText(553);
                    }
                } else {
                    subState++;
                    if (subState >= 6) {
                        if (mode != 0) {
                            subState = 2;
                        } else {
                            subState = 0;
                        }
                    }
                }
                // Each choice that differs from the player's stats is written back. A gender
                // change also reinitialises the player and swaps the preview's body sprite.
                int changed = 0;
                if (player.stats[0] != creationChoices[0]) {
                    gender = player.stats[0] = creationChoices[0];
                    GameUi2.initPlayer(player);
                    genderIndex = ((spriteEntry = 7 + player.stats[0] * 2) - 7) / 2;
                    playerActor.sprite = bodySprites[genderIndex];
                    changed = 1;
                    GameUi2.drawIcons(background.getGraphics(), mode);
                }
                // Row 1 choices go through skinToneOrder, e.g. choice 3 stores 1 in stats[3].
                if (player.stats[3] != skinToneOrder[creationChoices[1]]) {
                    player.stats[3] = skinToneOrder[creationChoices[1]];
                    changed = 1;
                }
                if (player.stats[6] != creationChoices[2]) {
                    player.stats[6] = creationChoices[2];
                    // For these stats[6] values (5 for gender 1, 18 or 20 for gender 0),
                    // stats[9] copies stats[7] instead of taking the triple's second
                    // value. The outfit branch below applies the same rule.
                    if (player.stats[0] == 1 && player.stats[6] == 5 || player.stats[0] == 0 && (player.stats[6] == 18 || player.stats[6] == 20)) {
                        player.stats[9] = player.stats[7];
                    } else {
                        player.stats[9] = outfitTable[creationChoices[3] * 3 + 1];
                    }
                    changed = 1;
                }
                // The outfit triple sets stats[7], stats[9] (unless the rule above applies) and
                // stats[11]; choice 1 reads entries 3 to 5, which are 10, 51 and 26.
                if (player.stats[7] != outfitTable[creationChoices[3] * 3]) {
                    player.stats[7] = outfitTable[creationChoices[3] * 3];
                    if (player.stats[0] == 1 && player.stats[6] == 5 || player.stats[0] == 0 && (player.stats[6] == 18 || player.stats[6] == 20)) {
                        player.stats[9] = player.stats[7];
                    } else {
                        player.stats[9] = outfitTable[creationChoices[3] * 3 + 1];
                    }
                    player.stats[11] = outfitTable[creationChoices[3] * 3 + 2];
                    changed = 1;
                }
                if (player.stats[4] != creationChoices[4]) {
                    player.stats[4] = creationChoices[4];
                    changed = 1;
                }
                if (player.stats[5] != creationChoices[5]) {
                    player.stats[5] = creationChoices[5];
                    changed = 1;
                }
                // After any change, the cached images of the current gender's part sprites are
                // dropped, the preview is rebuilt, and the limits of rows 2 to 5 are recomputed
                // for the gender now in stats[0].
                if (changed != 0) {
                    for (int set = 0; set < partSprites.length; set++) {
                        for (int part = 0; part < partSprites[set].length; part++) {
                            if (partSprites[genderIndex][part] != null) {
                                partSprites[genderIndex][part].imageCache = null;
                            }
                        }
                    }
                    player.placeUnit(spriteEntry, 0, true);
                    Actor.nextPaletteSlot[gender] = 0;
                    int newEntry;
                    int newIndex = ((newEntry = 7 + player.stats[0] * 2) - 7) / 2;
                    creationLimits[2] = partOptionTable[newIndex].length / 3;
                    creationLimits[3] = 23;
                    creationLimits[4] = 1 + partSprites[newIndex][5].entryCount / partCounts[newIndex][5] - 3;
                    creationLimits[5] = partSprites[newIndex][5].paletteCount;
                }
            }
            font.drawText(graphics, "OK", 2, 218, 36, 0);
        }
    }

    /**
     * Writes chapterMask into stageState at offset 19 through GameUi2.writeIntBE. A zero mask is
     * first replaced from chapterMasks, e.g. chapter 1 gives 63. Chapter 21 leaves everything
     * unchanged, and a negative chapter writes the current mask as it is.
     */
    static void applyChapterMask() {
        if (chapter == 21) {
            return;
        }
        if (chapterMask == 0 && chapter >= 0) {
            chapterMask = chapterMasks[chapter];
        }
        GameUi2.writeIntBE(chapterMask, StageScreen.stageState, 19);
    }

    /**
     * Starts game loading at state 6, step 0, and unloads StageScreen.soundToUnload.
     */
    private static void startNewGame() {
        subState = 0;
        state = 6;
        GloftPSNI.unloadSound(StageScreen.soundToUnload);
    }

    /**
     * Runs one frame of the current state; a state set during the frame is handled from the next
     * frame on.
     */
    private static void updateState() {
        graphics.translate(0, 0);
        // pauseFrames counts down every frame; a value above 100 after the decrement is reset to
        // -1.
        pauseFrames--;
        if (pauseFrames > 100) {
            pauseFrames = -1;
        }
        switch (state) {
            // Sound prompt. The list popup stays until Actor.pendingText is cleared; then choice 0
            // turns sound on, any other choice turns it off, and the title follows.
            case 2:
                logoSprite[0] = null;
                GameUi2.clearScreen();
                dialogMode = 1;
                if (firstMenu) {
                    dialogChoice = 1;
                    firstMenu = false;
                }
                GameUi2.drawListMenu(28, 13, 2);
                if (Actor.pendingText == null) {
                    GloftPSNI.soundEnabled = dialogChoice == 0;
                    subState = 0;
                    state = 4;
                    return;
                }
                break;
            // Boot loader: one step per frame, subState 0 to 5, and a redraw restarts at step 0.
            // The subState++ after this switch moves to the next step, so a step that holds
            // subtracts 1 first.
            case 3:
                if (redrawAll) {
                    subState = 0;
                    GameUi2.clearScreen();
                }
                switch (subState) {
                    case 0:
                        {
                            // Drops every large object left by a previous game and collects
                            // garbage before reloading.
                            characters = null;
                            bodySprites = null;
                            actors = null;
                            partSprites = null;
                            uiSprites = null;
                            font = null;
                            extraActors = null;
                            Actor.alertSprite = null;
                            Actor.alertStatSprite = null;
                            Actor.selectedUnit = null;
                            collectGarbage();
                            Actor.cacheLimit = 10;
                            bodySprites = new SpriteFont[2];
                            actors = new Sprite[2];
                            GameUi2.clearScreen();
                            GloftPSNI.openResource("/0");
                            // A restart skips the logo: this increment plus the one after the
                            // switch lands on step 2.
                            if (restarting) {
                                subState++;
                                break;
                            }
                            loadSprite(1, logoSprite, 0, true, true, -1, false, true);
                            actors[0] = new Sprite(logoSprite[0], 88, 110, null);
                            screenFrames = 0;
                            break;
                        }
                    case 1:
                        // The logo stays for 30 frames by undoing the step advance.
                        if (screenFrames++ < 30) {
                            logoSprite[0].drawSprite(graphics, 0, 88, 110, 0, 0, 0);
                            subState--;
                        }
                        break;
                    case 2:
                        {
                            actors = null;
                            StageScreen.soundToUnload = -1;
                            screenFrames = 0;
                            byte[] imageData;
                            // Step 2 creates the menu background from entry 0 and reads a
                            // 256-entry sine table.
                            background = Image.createImage(imageData = GloftPSNI.loadEntry(0), 0, imageData.length);
                            GloftPSNI.sineTable = GloftPSNI.readIntArrayCount(2, 256);
                            break;
                        }
                    case 3:
                        StageScreen.loadInterface(true);
                        GloftPSNI.loadStringTable("/3", 2);
                        GloftPSNI.closeResource();
                        break;
                    case 4:
                        {
                            StageScreen.loadFont();
                            GloftPSNI.loadStringTable("/3", 2);
                            GloftPSNI.closeResource();
                            GloftPSNI.openResource("/23");
                            Actor.locationListed = GloftPSNI.readByteArray(0);
                            partOptionTable = GloftPSNI.readByteArrays(1);
                            idleAnimSequence = GloftPSNI.readByteArray(2);
                            Actor.keyTable = GloftPSNI.readByteArray(3);
                            GloftPSNI.readByteArray(4);
                            GloftPSNI.closeResource();
                            Actor.nextPaletteSlot = new byte[2];
                            break;
                        }
                    // Last step: sounds are loaded. A restart leaves with subState 0 for the
                    // title, which passes straight on; otherwise the sound prompt opens with
                    // string 0 and subState 1.
                    case 5:
                        GloftPSNI.loadSounds();
                        subState = -1;
                        if (restarting) {
                            state = 4;
                            break;
                        }
                        state = 2;
                        Actor.pendingText = GloftPSNI.decodeString(0);
                        menuScroll = 0;
                        subState = 0;
                        break;
                    default:
                        break;
                }
                subState++;
                if (restarting) {
                    // While restarting a loading bar is drawn, 176 * subState / 6 pixels wide,
                    // e.g. 88 at subState 3.
                    GameUi2.drawLoadingBar(subState * 176 / 6, false);
                    return;
                }
                break;
            // Title screen: sound 11 starts once; a restart passes straight to the main menu,
            // otherwise fire does.
            case 4:
                if (redrawAll) {
                    GameUi2.clearScreen();
                }
                if (subState <= 0) {
                    GloftPSNI.playSound(11);
                    subState = 1;
                }
                if (restarting) {
                    restarting = false;
                    subState = -1;
                    state = 5;
                } else {
                    graphics.setClip(0, 0, 176, 220);
                    ScriptRunner.drawLabel(background, 1, 81, 192, 93, 190);
                    graphics.setClip(0, 0, 176, 220);
                    font.drawText(graphics, "\u00bf ^2007 NORTHWIND^", 88, 205, 17, 0);
                }
                if (firePressed) {
                    subState = -1;
                    state = 5;
                    return;
                }
                break;
            // Main menu. While Actor.pendingText is set a popup is open: screen 89 is the prompt
            // before a new game deletes the stored game, and any other value is the exit prompt.
            case 5:
                if (redrawAll) {
                    subState = -1;
                }
                if (Actor.pendingText != null) {
                    if (subState == -1) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(background, 88, 110, 3);
                        GameUi2.drawMenu(false, false);
                    }
                    GameUi2.drawListMenu(28, 13, 2);
                    if (screen == 89) {
                        if (firePressed) {
                            // Choice 0 wipes both save buffers, deletes the record store (a
                            // failure is ignored) and starts a new game; otherwise the menu
                            // returns with sound 11.
                            if (dialogChoice == 0) {
                                resetSaveData();
                                try {
                                    RecordStore.deleteRecordStore("Popstar0");
                                } catch (Exception e) {}
                                saveExists = false;
                                startNewGame();
                            } else {
                                GloftPSNI.playSound(11);
                                subState = -1;
                            }
                            Actor.pendingText = null;
                        }
                        return;
                    }
                    // Exit prompt: choice 1 closes it and restarts menu music, choice 0 ends the
                    // game.
                    if (firePressed) {
                        if (dialogChoice == 1) {
                            Actor.pendingText = null;
                            subState = -1;
                            GloftPSNI.playMusic(11, -1);
                            return;
                        }
                        if (dialogChoice == 0) {
                            requestExit();
                        }
                    }
                    return;
                }
                // On entry the menu is rebuilt: saveOrLoad probes for a stored game and loads it
                // if present, and the items are text ids 3, 4 (only with a stored game) and 7 to
                // 10, six or five items.
                if (subState == -1) {
                    graphics.setClip(0, 0, 176, 220);
                    GameUi2.clearScreen();
                    graphics.drawImage(background, 88, 110, 3);
                    saveExists = GameUi2.saveOrLoad(false, true, true);
                    if (saveExists) {
                        GameUi2.saveOrLoad(false, false, true);
                    }
                    subState = 6;
                    if (!saveExists) {
                        subState--;
                    }
                    if (saveExists) {
                        GameUi2.setupMenu(subState, 1, false);
                    } else {
                        GameUi2.setupMenu(subState, 0, false);
                    }
                    int itemCount = 0;
                    for (int textId = 3; textId <= 10; textId++) {
                        if (saveExists && textId == 4 || textId >= 7 || textId == 3) {
                            menuItems[itemCount] = textId;
                            itemCount++;
                        }
                    }
                    menuState[2] = 11;
                    menuState[3] = 12;
                    menuState[5] = -1;
                    subState = 0;
                }
                GameUi2.handleMenuInput(false);
                GameUi2.drawMenu(false, false);
                if (firePressed) {
                    // Without a stored game the menu has five items, so every index after 0 is
                    // shifted up by one to match the six-item layout, e.g. the second item becomes
                    // case 2.
                    int choice = menuState[0];
                    if (menuState[1] == 5 && choice > 0) {
                        choice++;
                    }
                    // Case 0 starts a new game (asking first when saveExists), 1 loads the stored
                    // game, 2 opens menu 15 in state 19, 3 the text pages of state 21, 4 the
                    // scrolling text of state 20, and 5 the exit prompt.
                    switch (choice) {
                        case 0:
                            if (saveExists) {
                                dialogMode = 1;
                                Actor.showPopupText(34);
                                screen = 89;
                                break;
                            }
                            startNewGame();
                            break;
                        case 1:
                            StageScreen.loadingSave = true;
                            subState = 0;
                            state = 6;
                            GloftPSNI.unloadSound(StageScreen.soundToUnload);
                            break;
                        case 2:
                            {
                                state = 19;
                                ScriptRunner.updateMenu(15, 1);
                                break;
                            }
                        case 3:
                            state = 21;
                            subState = -1;
                            break;
                        case 4:
                            state = 20;
                            subState = -1;
                            break;
                        case 5:
                            dialogMode = 1;
                            Actor.showPopupText(27);
                            break;
                        default:
                            break;
                    }
                }
                graphics.setClip(0, 182, 176, 50);
                ScriptRunner.drawLabel(background, 1, 81, 192, 93, 190);
                font.drawText(graphics, "\u00bf ^2007 NORTHWIND^", 88, 205, 17, 0);
                return;
            // Game loading, one step per frame. Step 0, or any redraw, resets to 0, releases sound
            // and shows a random tip; steps 2 to 8 allocate and load the game data; step 9 waits
            // for fire in a new game or finishes loading a stored game. Exceptions inside a step
            // are swallowed, and the next step still follows.
            case 6:
                messageFlag = false;
                if (GloftPSNI.isMusicPlaying()) {
                    GloftPSNI.unloadSound(11);
                }
                try {
                    graphics.setClip(0, 0, 176, 220);
                    if (subState == 0) {
                        GloftPSNI.loadStringTableWith("/3", 1, -1);
                    }
                    if (!redrawAll && subState != 0) {
                        if (subState != 1) {
                            if (subState == 2) {
                                StageScreen.bufferWidth = 0;
                                actors = new Sprite[64];
                                extraActors = new Sprite[1];
                                characters = new Actor[64];
                            } else if (subState != 3) {
                                if (subState == 4) {
                                    StageScreen.bufferWidth = 176;
                                    StageScreen.bufferHeight = 174;
                                } else if (subState == 5) {
                                    ScriptRunner.reset();
                                    Actor.loadStatTable();
                                    MapRenderer.loadInteractionData();
                                    MapRenderer.loadRouteRecords();
                                    MapRenderer.loadInteractionIndex();
                                    Actor.resetEvents();
                                    Actor.loadParams();
                                    Actor.loadConditions();
                                    for (int i = 0; i < Actor.heroEffects.length; i++) {
                                        Actor.heroEffects[i] = 0;
                                    }
                                } else if (subState == 6) {
                                    partMaps = new byte[2][];
                                    partCounts = new byte[2][];
                                    // Body sprite entries 7 and 9 give gender indexes 0 and 1, and
                                    // the entry after each is its part map: one part number (0 to
                                    // 5) per sprite entry, negatives skipped. partCounts then
                                    // holds the entries per part, e.g. map 0, 0, 5, -1 gives 2 for
                                    // part 0 and 1 for part 5.
                                    for (int entry = 7; entry <= 9; entry += 2) {
                                        int index = (entry - 7) / 2;
                                        loadSprite(entry + 0, bodySprites, index, false, false, -1, false, true);
                                        partMaps[index] = GloftPSNI.loadEntry(entry + 1);
                                        partCounts[index] = new byte[6];
                                        for (int k = 0; k < partMaps[index].length; k++) {
                                            byte part;
                                            if ((part = partMaps[index][k]) >= 0) {
                                                partCounts[index][part]++;
                                            }
                                        }
                                    }
                                    SpriteFont bodySprite;
                                    // A body sprite with 10 palettes gets more from entry 11,
                                    // making 18, and the second body sprite shares the same
                                    // palette data.
                                    if ((bodySprite = bodySprites[0]).paletteCount == 10) {
                                        StageScreen.loadPalettes(11, bodySprite, false);
                                        bodySprite.paletteCount = 18;
                                        bodySprites[1].palettes = bodySprites[0].palettes;
                                        bodySprites[1].paletteCount = 18;
                                    }
                                    GloftPSNI.closeResource();
                                    Actor.loadSpriteSets(false);
                                    characters[0] = new Actor(-1, 0, 0, false, false);
                                    GloftPSNI.closeResource();
                                } else if (subState == 7) {
                                    StageScreen.loadStageData(false);
                                    StageScreen.stageSettings = new byte[16];
                                    StageScreen.stageState = GloftPSNI.loadEntry(6);
                                    GloftPSNI.closeResource();
                                } else if (subState == 8) {
                                    BattleScreen.loadActionData();
                                    StageScreen.loadInterface(true);
                                    counters[0] = -8;
                                } else if (subState == 9) {
                                    // Step 9 holds in a new game until fire, by adding a frame and
                                    // undoing the step. Loading a stored game goes to state 7 at
                                    // screen 22; a new game goes to character creation in state
                                    // 17.
                                    if (!firePressed && !StageScreen.loadingSave) {
                                        screenFrames++;
                                        subState--;
                                    } else if (StageScreen.loadingSave) {
                                        state = 7;
                                        GameUi2.saveOrLoad(false, false, false);
                                        screen = 22;
                                        screenTimer = 0;
                                        nextScreen = -1;
                                    } else {
                                        creationReady = false;
                                        state = 17;
                                        screenFrames = 0;
                                        logoSprite[0] = null;
                                        GameUi2.clearScreen();
                                    }
                                }
                            }
                        }
                    } else {
                        subState = 0;
                        GloftPSNI.releaseSound();
                        GameUi2.clearScreen();
                        if (loadingTip == null) {
                            loadingTip = Actor.wrapText(GloftPSNI.decodeString(GloftPSNI.randomInRange(664, 688)), 170);
                        }
                        if (loadingTip != null) {
                            font.drawText(graphics, loadingTip, 88, 89, 3, 0);
                        }
                    }
                } catch (Exception e) {}
                if (state == 6) {
                    // The loading bar is 176 * subState / 8 pixels for a new game, e.g. 88 at step
                    // 4, and 176 * subState / 33 when loading a stored game.
                    GameUi2.drawLoadingBar(176 * subState / (StageScreen.loadingSave ? 33 : 8), subState >= 8 && !StageScreen.loadingSave);
                }
                subState++;
                return;
            case 7:
                {
                    // In-game frame in three parts: a first switch on screen handles input and
                    // logic, then the world and a second switch draw, and finally the HUD is drawn
                    // and nextScreen is applied.
                    Sprite playerActor = actors[0];
                    Actor player = characters[0];
                    if ((screen == 0 || screen == 5 || screen == 16) && !messageWaiting) {
                        // The game clock advances only on screens 0, 5 and 16 and never while a
                        // message waits. timeStep is a percentage of real time, so at 100 the
                        // clock gains one unit per millisecond.
                        StageScreen.gameTime += deltaTime * StageScreen.timeStep / 100L;
                        // On screen 5 the clock may not pass actionEndTime.
                        if (screen == 5 && StageScreen.gameTime > StageScreen.actionEndTime) {
                            StageScreen.gameTime = StageScreen.actionEndTime;
                        }
                        if (!inputLocked) {
                            player.tickCooldowns();
                        }
                    }
                    switch (screen) {
                        // Screen 0, free movement. Held keys, which read positive in keyState,
                        // move the player.
                        case 0:
                            GameUi2.updateCountdown();
                            Actor.elapsedTime += deltaTime;
                            if (!messageWaiting) {
                                if (keyState[6] > 0 && !infoHidden) {
                                    infoUntil = totalTime + 4000L;
                                }
                                int left = keyState[3] > 0 ? 1 : 0;
                                int right = keyState[4] > 0 ? 1 : 0;
                                int up = keyState[1] > 0 ? 1 : 0;
                                int down = keyState[2] > 0 ? 1 : 0;
                                // Up with right, or slot 8, moves along -y only by 721; the other
                                // corner pairs and slots 7, 10 and 9 likewise move along one axis
                                // by 721. A single left or right moves 512 on both axes in
                                // opposite directions, and a single up or down moves 768 on both.
                                if (up != 0 && right != 0 || keyState[8] > 0) {
                                    player.moveBy(0, -721, 6, 0);
                                } else if (up != 0 && left != 0 || keyState[7] > 0) {
                                    player.moveBy(-721, 0, 6, 1);
                                } else if (down != 0 && right != 0 || keyState[10] > 0) {
                                    player.moveBy(721, 0, 4, 0);
                                } else if (down != 0 && left != 0 || keyState[9] > 0) {
                                    player.moveBy(0, 721, 4, 1);
                                } else if (right != 0) {
                                    player.moveBy(512, -512, 4, 0);
                                } else if (left != 0) {
                                    player.moveBy(-512, 512, 4, 1);
                                } else if (up != 0) {
                                    player.moveBy(-768, -768, 7, playerActor.flags);
                                } else if (down != 0) {
                                    player.moveBy(768, 768, 5, playerActor.flags);
                                }
                                if (!inputLocked) {
                                    Actor.updateReactions();
                                }
                                // Fire acts on the first of these that is set: the target
                                // character, the hovered object, the highlighted exit.
                                if (firePressed) {
                                    selectionDepth = 0;
                                    if (StageScreen.targetCharacter >= 0) {
                                        Actor target = characters[StageScreen.targetCharacter];
                                        // Event 9 returning 0 or less lets the talk go ahead; a
                                        // positive result makes the player approach the target
                                        // instead.
                                        if (ScriptRunner.dispatchEvent(9, StageScreen.targetCharacter, 0) <= 0) {
                                            byte requiredItem;
                                            // A nonzero item id in stageState[25] blocks interaction
                                            // with a character whose flags[6] equals it, unless
                                            // the current location is stageState[24].
                                            if ((requiredItem = StageScreen.stageState[25]) > 0 && target.flags[6] == requiredItem && StageScreen.stageState[24] != currentLocation) {
                                                Actor.showTextId(487);
                                                Actor.suppressAlert = true;
                                            } else {
                                                // flags[7] is filled with the actor's direction only
                                                // while it still holds -1.
                                                if (target.flags[7] == -1) {
                                                    target.flags[7] = (byte) actors[target.flags[5]].flags;
                                                }
                                                Actor.talkTo(StageScreen.targetCharacter);
                                                if (!Actor.suppressAlert) {
                                                    StageScreen.startInteraction(graphics, true);
                                                }
                                            }
                                        } else {
                                            MapRenderer.approachUnit(target);
                                        }
                                    } else if (StageScreen.hoverObject >= 0) {
                                        // Using the quest object at the quest location first
                                        // clears stageState[28] and Actor state 112.
                                        if (questState[3] == currentLocation && questState[1] >= 0 && questState[1] == StageScreen.hoverObject) {
                                            StageScreen.stageState[28] = 0;
                                            Actor.setState(false, 112);
                                        }
                                        // An object opens the action menu in mode 3 and reports
                                        // event 2 for it.
                                        BattleScreen.showActionMenu(graphics, 3);
                                        ScriptRunner.dispatchEvent(2, StageScreen.hoverObject);
                                    } else if (StageScreen.highlightedObject >= 0) {
                                        ScriptRunner.dispatchEvent(11, currentLocation);
                                        short destination;
                                        // A negative destination opens the region map. Otherwise a
                                        // two-item menu offers the destination's name (184 +
                                        // destination) and item 354 on screen 24.
                                        if ((destination = StageScreen.objects[StageScreen.highlightedObject][5]) < 0) {
                                            subState = -1;
                                            state = 14;
                                            break;
                                        }
                                        GameUi2.setupMenu(2, 0, true);
                                        menuItems[0] = 184 + destination;
                                        menuItems[1] = 354;
                                        if (destination >= 0) {
                                            subState = 0;
                                            menuState[2] = 355;
                                            menuState[3] = 488;
                                            menuState[5] = 23;
                                            nextScreen = 24;
                                        }
                                    }
                                }
                            }
                            // Slot 14 opens panel screen 26. Slot 13, or any redraw, opens the
                            // in-game menu on screen 32, and subState -2 makes its last item start
                            // highlighted.
                            if (keyState[14] < 0 && !firePressed) {
                                GloftPSNI.playSound(2);
                                state = 15;
                                screen = 26;
                                Actor.textMode &= ~0x100;
                                screenFrames = 0;
                                break;
                            }
                            if (keyState[13] < 0 || redrawAll) {
                                screen = 32;
                                GloftPSNI.releaseSound();
                                if (redrawAll) {
                                    subState = -2;
                                } else {
                                    subState = -1;
                                }
                            }
                            // Idle animation. Without an attack bonus, after 6000 ms idle sequence
                            // 3 plays, and from 7000 ms each finished sequence is picked by a
                            // roll: below 25 sequence 3, below 50 sequence 2, otherwise 0. In the
                            // other cases a standing sequence plays, 8 or 9 with an attack bonus
                            // and 0 or 1 without.
                            if (Actor.elapsedTime > 0L && playerActor.isAtEnd()) {
                                int carrying;
                                if ((carrying = Actor.attackBonus != 0 ? 1 : 0) == 0 && Actor.elapsedTime >= 6000L) {
                                    if (Actor.elapsedTime < 7000L && playerActor.isAtEnd()) {
                                        playerActor.setSeq(3);
                                    } else if (Actor.elapsedTime >= 7000L && playerActor.isAtEnd()) {
                                        int roll;
                                        if ((roll = GloftPSNI.randomInRange(0, 100)) < 25) {
                                            playerActor.setSeq(3);
                                        } else if (roll < 50) {
                                            playerActor.setSeq(2);
                                        } else {
                                            playerActor.setSeq(0);
                                        }
                                    }
                                } else if (Actor.isSpecialId(playerActor.anim)) {
                                    playerActor.setSeq(carrying != 0 ? 9 : 1);
                                } else {
                                    playerActor.setSeq(carrying != 0 ? 8 : 0);
                                }
                            }
                            // With no screen change pending, the player's tile is checked for a
                            // target, an exit and tile events.
                            if (nextScreen == -1) {
                                BattleScreen.selectTargetAt(player.position[0], player.position[1]);
                                if (!BattleScreen.trySelectExitAt(player.position[0], player.position[1])) {
                                    BattleScreen.notifyTileEvent(player.position[0], player.position[1]);
                                }
                            }
                            // Queued messages move to screen 15 once a frame has passed and the
                            // stage is not held black; a pending popup text goes to screen 33 with
                            // choice 0.
                            if (screenFrames > 0 && !StageScreen.stageReady && (Actor.messageQueue.size() > 0 || !autoPlay && messageWaiting)) {
                                nextScreen = 15;
                            } else if (Actor.pendingText != null) {
                                dialogChoice = 0;
                                nextScreen = 33;
                            }
                            if (promptPending && promptType != 0 && screenFrames > 0 && !redrawAll && !autoPlay && !messageWaiting) {
                                nextScreen = 76;
                                promptPending = false;
                            }
                            break;
                        // Screen 2 acts once movement to the object ends. The action's cost from
                        // its kind record is compared with stats[27], and a higher cost shows
                        // message 388 and returns to play.
                        case 2:
                            if (screenFrames == 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            if (MapRenderer.syncMovement(false, false)) {
                                int actionCode = BattleScreen.readAttribute(StageScreen.choiceValues[selection], 5);
                                int item = StageScreen.actionKindOffsets[BattleScreen.findRecordIndex(actionCode, -1)];
                                int cost;
                                if ((cost = BattleScreen.applyStatBlock(characters[0], StageScreen.actionKinds, item + 6, false, true)) > player.stats[27]) {
                                    Actor.queueMessage(GloftPSNI.decodeString(388));
                                    nextScreen = 0;
                                    break;
                                }
                                int action;
                                int code;
                                int slot = BattleScreen.findRecordIndex(code = BattleScreen.readAttribute(action = StageScreen.choiceValues[selection], 5), -1);
                                int minutes = BattleScreen.findRecordIndex(code, 4);
                                long lastUse;
                                // readyAt adds minutes * 1000 clock units to the last use, e.g. 5
                                // minutes gives 5000. An action used before and not ready yet
                                // starts with false, otherwise with true.
                                long readyAt = (lastUse = StageScreen.timers[slot]) + minutes * 60L * 1000L / 60L;
                                if (!Actor.canUse(code)) {
                                    if (nextScreen == -1) {
                                        nextScreen = 0;
                                    }
                                } else if (action == 14) {
                                    GloftPSNI.playSound(8);
                                }
                                if (lastUse != 0L && StageScreen.gameTime < readyAt) {
                                    BattleScreen.startAction(action, false);
                                    break;
                                }
                                BattleScreen.startAction(action, true);
                            }
                            break;
                        // Option screens. Screen 14 is a sub-item list with wrapping up and down;
                        // screens 3 and 4 pick among up to four options with the direction keys
                        // once three frames have passed.
                        case 3:
                        case 4:
                        case 14:
                            if (screen == 14) {
                                int category = selections[0];
                                int subCategory = selections[1];
                                int count;
                                if (category == 0 && (subCategory == 0 || subCategory == 1)) {
                                    count = 4;
                                } else {
                                    count = StageScreen.interactionData[MapRenderer.findMenuOffset(category, subCategory) + 5] & 0xff;
                                }
                                if (keyState[1] < 0) {
                                    selection--;
                                    if (selection < 0) {
                                        selection += count;
                                    }
                                } else if (keyState[2] < 0) {
                                    if (++selection >= count) {
                                        selection = 0;
                                    }
                                } else if (keyState[13] < 0) {
                                    GloftPSNI.playSound(2);
                                    selectionDepth--;
                                    BattleScreen.showActionMenu(graphics, 4);
                                } else if (firePressed) {
                                    // Category 0 with sub-category 0 or 1 replaces the selection
                                    // by a roll: 2 and 3 give 2, 4 to 7 give 3, 8 and 9 give 4,
                                    // and any other roll is used as it is.
                                    if (category == 0 && (subCategory == 0 || subCategory == 1)) {
                                        int roll;
                                        if ((roll = GloftPSNI.randomInRange(0, 10)) >= 2 && roll <= 3) {
                                            selection = 2;
                                        } else if (roll >= 4 && roll <= 7) {
                                            selection = 3;
                                        } else if (roll >= 8 && roll <= 9) {
                                            selection = 4;
                                        } else {
                                            selection = roll;
                                        }
                                    }
                                    selections[selectionDepth] = selection;
                                    StageScreen.startInteraction(graphics, false);
                                }
                            } else if (screenFrames >= 3) {
                                // Up selects option 0, left 1, right 2 and down 3; each works only
                                // when the menu has that many options.
                                if (keyState[3] < 0 && optionCount >= 2) {
                                    if (selection != 1) {
                                        selectionChanged = true;
                                        selection = 1;
                                    }
                                } else if (keyState[4] < 0 && optionCount >= 3) {
                                    if (selection != 2) {
                                        selection = 2;
                                        selectionChanged = true;
                                    }
                                } else if (keyState[1] < 0) {
                                    if (selection != 0) {
                                        selection = 0;
                                        selectionChanged = true;
                                    }
                                } else if (keyState[2] < 0 && optionCount >= 4) {
                                    if (selection != 3) {
                                        selection = 3;
                                        selectionChanged = true;
                                    }
                                } else if (keyState[6] < 0 && !infoHidden) {
                                    infoUntil = totalTime + 4000L;
                                } else if (firePressed) {
                                    // Event 6 returning anything but 1 plays the menu animation on
                                    // screen 88, with the current screen kept in subState.
                                    if (ScriptRunner.dispatchEvent(6, StageScreen.targetCharacter != -1 ? StageScreen.targetCharacter : StageScreen.hoverObject, selectionDepth, selection) != 1) {
                                        subState = screen;
                                        nextScreen = 88;
                                    }
                                } else if (keyState[13] < 0 || autoPlay) {
                                    GloftPSNI.playSound(2);
                                    if (screen == 3) {
                                        screen = 0;
                                        redrawAll = true;
                                    } else if (selectionDepth <= 0) {
                                        nextScreen = 13;
                                    } else {
                                        selectionDepth--;
                                        BattleScreen.showActionMenu(graphics, 4);
                                    }
                                }
                            }
                            if (screenFrames == 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            // Keeps the idle time at 0 while an option screen is open.
                            Actor.elapsedTime = 0L;
                            break;
                        case 5:
                            if (screenFrames == 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            BattleScreen.updateAction();
                            break;
                        // Screen 8 opens the sub-menu once movement ends.
                        case 8:
                            if (MapRenderer.syncMovement(false, false)) {
                                BattleScreen.showActionMenu(graphics, 4);
                            }
                            break;
                        // Condition entry bytes: 5 is the player's sequence, 6 and 7 the target's
                        // sequence and delay, 8 the effect. Once the started action is done they
                        // are applied; a positive effect sets Actor state 76 and plays sound 0,
                        // and screen 10 follows.
                        case 9:
                            {
                                int entry = Actor.condEntryOffset(StageScreen.actionId, StageScreen.actionVariant);
                                byte effect = Actor.condData[entry + 8];
                                if (StageScreen.actionStarted && StageScreen.actionDone) {
                                    StageScreen.targetAnim = Actor.condData[entry + 6] & 0xff;
                                    StageScreen.targetAnimDelay = Actor.condData[entry + 7] & 0xff;
                                    playerActor.anim = -1;
                                    playerActor.setSeq(Actor.condData[entry + 5] & 0xff);
                                    StageScreen.actionStarted = false;
                                    StageScreen.actionDone = false;
                                    MapRenderer.updateInteraction();
                                    if (effect > 0) {
                                        Actor.highestState = -1;
                                        Actor.setState(true, 76);
                                        GloftPSNI.playSound(0);
                                    }
                                    nextScreen = 10;
                                    break;
                                }
                                MapRenderer.updateInteraction();
                                break;
                            }
                        // Screen 10 reports the finished action as event 8 and moves to 12, or to
                        // 13 when the target and first selection match questState[0] and
                        // questState[4].
                        case 10:
                            if (StageScreen.actionStarted && StageScreen.actionDone) {
                                Actor.setState(false, 76);
                                ScriptRunner.dispatchEvent(8, StageScreen.targetCharacter, selections[0], selections[1]);
                                actionCooldown = 5;
                                if (StageScreen.targetCharacter == questState[0] && selections[0] == questState[4]) {
                                    selectionDepth = 0;
                                    nextScreen = 13;
                                    break;
                                }
                                nextScreen = 12;
                                break;
                            }
                            MapRenderer.updateInteraction();
                            break;
                        case 11:
                            if (firePressed) {
                                nextScreen = 12;
                                if (Actor.lastMessage != null) {
                                    // The first fire finishes the typing effect by setting
                                    // scrollOffset to twice the text length. Only a fire after that
                                    // moves on to screen 12.
                                    int total = Actor.lastMessage.length() << 1;
                                    if (Actor.scrollOffset < total) {
                                        Actor.scrollOffset = total;
                                        nextScreen = 11;
                                    }
                                }
                                if (nextScreen == 12) {
                                    Actor.scrollOffset = 0;
                                    Actor.lastMessage = null;
                                }
                            }
                            break;
                        // Screen 12 applies the stat block at entry + 10 to the player, changes
                        // the target's stat 34 by the effect byte, and moves to screen 7 with the
                        // last option selected.
                        case 12:
                            {
                                Actor.selectedUnit = null;
                                Actor target = characters[StageScreen.targetCharacter];
                                int entry = Actor.condEntryOffset(StageScreen.actionId, StageScreen.actionVariant);
                                BattleScreen.applyStatBlock(player, Actor.condData, entry + 10, false, false);
                                messageValue = Actor.condData[entry + 8];
                                target.adjustStat(34, messageValue);
                                selection = optionCount - 1;
                                Actor.scrollOffset = 0;
                                nextScreen = 7;
                                break;
                            }
                        // Screen 13 ends an interaction. When a menu level was used and event 9
                        // does not claim the target, Actor.onInteract runs and then, in this
                        // order, the panel screen opens, pending messages go to screen 15, a
                        // suppressed alert returns to play, or the action menu reopens.
                        case 13:
                            {
                                Actor target = characters[StageScreen.targetCharacter];
                                playerActor.setSeq(0);
                                BattleScreen.dropOldestMessage();
                                Actor.selectedUnit = null;
                                target.done = false;
                                int busy = ScriptRunner.dispatchEvent(9, StageScreen.targetCharacter, 0) > 0 ? 1 : 0;
                                if (selectionDepth > 0 && busy == 0) {
                                    Actor.onInteract(target);
                                    selectionDepth = 0;
                                    if (openJournal) {
                                        target.deployItem();
                                        state = 15;
                                        screen = 29;
                                        openJournal = false;
                                        Actor.suppressAlert = false;
                                        break;
                                    }
                                    if (Actor.messageQueue.size() <= 0 && (autoPlay || !messageWaiting)) {
                                        if (Actor.suppressAlert) {
                                            target.deployItem();
                                            nextScreen = 0;
                                            redrawAll = true;
                                            StageScreen.targetCharacter = -1;
                                            Actor.suppressAlert = false;
                                            break;
                                        }
                                        BattleScreen.showActionMenu(graphics, 4);
                                        break;
                                    }
                                    nextScreen = 15;
                                    break;
                                }
                                if (busy == 0 || nextScreen == -1) {
                                    nextScreen = 0;
                                }
                                redrawAll = true;
                                selectionDepth = 0;
                                target.deployItem();
                                break;
                            }
                        // Screen 15 keeps the head message for at least eight frames; a fire
                        // during them is remembered as subState 255 and acts once they pass.
                        // Dismissing drops the head message and returns to play or opens panel
                        // screen 29.
                        case 15:
                            {
                                if (messageWaiting) {
                                    break;
                                }
                                int size = Actor.messageQueue.size();
                                if (screenFrames < 8 && size > 0) {
                                    if (firePressed) {
                                        subState = 255;
                                    }
                                    break;
                                }
                                if (size > 0 && !firePressed && subState != 255) {
                                    break;
                                }
                                subState = 0;
                                Actor.scrollOffset = 0;
                                Actor.lastMessage = null;
                                if (size > 0) {
                                    Actor.messageQueue.removeElementAt(0);
                                }
                                if (openJournalAfterMessages) {
                                    openJournalAfterMessages = false;
                                    state = 15;
                                    screen = 29;
                                    Actor.suppressAlert = true;
                                    nextScreen = -1;
                                    screenFrames = 0;
                                    break;
                                }
                                nextScreen = 0;
                                // Actor.drawHud can change nextScreen, so the overlay is drawn
                                // only if play is still next.
                                Actor.drawHud(graphics, messageFlag);
                                if (nextScreen == 0) {
                                    BattleScreen.drawOverlay(graphics, false, true);
                                }
                                break;
                            }
                        case 24:
                            GameUi2.handleMenuInput(true);
                            if (nextScreen >= 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            break;
                        // In-game menu. A negative subState rebuilds it: -3 first waits for
                        // GameUi.drawDialog to finish, and -2 highlights the last item.
                        case 32:
                            graphics.setColor(8421631);
                            graphics.fillRect(0, 24, 176, 1);
                            if (subState < 0) {
                                if (subState == -3) {
                                    if (!GameUi.drawDialog()) {
                                        break;
                                    }
                                    subState = -1;
                                    redrawAll = true;
                                }
                                GameUi2.setupMenu(5, 0, true);
                                if (subState == -2) {
                                    menuState[0] = menuState[1] - 1;
                                }
                                menuState[2] = 497;
                                menuState[3] = 498;
                                menuState[5] = 0;
                                menuItems[0] = 499;
                                menuItems[1] = 576;
                                menuItems[2] = 896;
                                menuItems[3] = 501;
                                menuItems[4] = 502;
                                subState = 0;
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            GameUi2.handleMenuInput(false);
                            if (redrawAll) {
                                graphics.setColor(8421631);
                                graphics.fillRect(0, 24, 176, 1);
                                subState = -2;
                                break;
                            }
                            if (firePressed) {
                                menuScroll = 0;
                                int choice;
                                // The choice is the item index + 1: 1 opens screen 35, 2 menu 576
                                // on screen 73, 3 screen 90, 4 leaving with a restart and 5
                                // leaving to quit, both through screen 74. Choice 0 opens the
                                // region map unless stageState[31] blocks it with message 589;
                                // other values resume play.
                                if ((choice = menuState[0] + 1) == 2) {
                                    ScriptRunner.updateMenu(576, 1);
                                    nextScreen = 73;
                                    break;
                                }
                                if (choice == 3) {
                                    nextScreen = 90;
                                    break;
                                }
                                if (choice == 1) {
                                    nextScreen = 35;
                                    dialogMode = 0;
                                    break;
                                }
                                if (choice == 0) {
                                    if (StageScreen.stageState[31] == 0) {
                                        subState = -1;
                                        state = 14;
                                        break;
                                    }
                                    Actor.showTextId(589);
                                    nextScreen = 0;
                                    break;
                                }
                                if (choice == 4) {
                                    restartAfterExit = true;
                                    nextScreen = 74;
                                    break;
                                }
                                if (choice == 5) {
                                    restartAfterExit = false;
                                    nextScreen = 74;
                                    break;
                                }
                                redrawAll = true;
                                clearFire();
                                screen = 0;
                                BattleScreen.drawOverlay(graphics, true, true);
                                GloftPSNI.playSound(2);
                            }
                            break;
                        // Screen 35 first shows popup 553; choice 1 returns to play, any other
                        // moves to subState 2 with screenFrames reset.
                        case 35:
                            if (screenFrames == 0) {
                                dialogMode = 0;
                                Actor.showPopupText(553);
                            }
                            if (subState < 2) {
                                GameUi2.drawListMenu(526, 247, 2);
                                if (firePressed) {
                                    if (dialogChoice == 1) {
                                        subState = 0;
                                        nextScreen = 0;
                                        redrawAll = true;
                                    } else {
                                        subState = 2;
                                        screenFrames = 0;
                                    }
                                }
                            }
                            if (subState >= 2) {
                                if (screenFrames == 0) {
                                    graphics.setClip(0, 0, 176, 220);
                                    break;
                                }
                                // saveOrLoad runs on the second frame of this step, after one
                                // frame with the full clip. pauseFrames 10 then blocks presses for
                                // ten frames.
                                if (screenFrames == 1) {
                                    GameUi2.saveOrLoad(true, false, false);
                                    Actor.pendingText = null;
                                    break;
                                }
                                nextScreen = 0;
                                pauseFrames = 10;
                                redrawAll = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (state != 7) {
                        return;
                    }
                    // The focused character's selection is refreshed except on screens 7, 9 to 14
                    // and 22, or on the one frame skipFocusUpdate asks to skip.
                    if (screen != 22 && (screen < 9 || screen > 14) && screen != 7) {
                        if (skipFocusUpdate) {
                            skipFocusUpdate = false;
                        } else if (focusIndex >= 0) {
                            ScriptRunner.updateSelection(characters[focusIndex]);
                        }
                    }
                    // The world is redrawn unless the screen is full-screen (22, 67, 19, 75, 68,
                    // or 35 without a redraw) or an overlay (3, 4, 13, 14, 33, 87), or
                    // suppressRedraw is set during autoPlay. Screens 7, 11, 15, 32, 73, 74, 81 and
                    // 88 redraw it only on their first frame, and a redraw forces it on any screen
                    // that is not full-screen.
                    int firstFrame = screenFrames == 0 ? 1 : 0;
                    int drawWorld = 0;
                    int fullScreen;
                    if ((fullScreen = screen == 35 && !redrawAll || screen == 22 || screen == 67 || screen == 19 || screen == 75 || screen == 68 ? 1 : 0) == 0
                            && screen != 13 && screen != 33 && screen != 3 && screen != 4 && screen != 14 && screen != 87 && (!suppressRedraw || !autoPlay) && (firstFrame != 0
                            || screen != 7 && screen != 11 && screen != 15 && screen != 88 && screen != 32 && screen != 73 && screen != 74 && screen != 81)) {
                        drawWorld = 1;
                    }
                    // Screen 15 also redraws it while it is about to enter itself again.
                    if (screen == 15 && nextScreen == 15) {
                        drawWorld = 1;
                    }
                    if (drawWorld != 0 || redrawAll && fullScreen == 0) {
                        if (redrawAll) {
                            GameUi2.clearScreen();
                        }
                        BattleScreen.updateUnits();
                        MapRenderer.renderMap(graphics);
                        BattleScreen.updateSprites();
                    }
                    switch (screen) {
                        case 0:
                            if (StageScreen.highlightedObject >= 0) {
                                BattleScreen.drawActorHighlight(graphics, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextScreen < 0) {
                                BattleScreen.drawActionMenu(graphics, screen);
                            }
                            break;
                        // Screen 6 lasts ten frames, then screen 7 follows.
                        case 6:
                            if (screenFrames > 10) {
                                nextScreen = 7;
                            }
                            break;
                        case 7:
                            BattleScreen.drawStatChanges(graphics);
                            GameUi.updateBannerSlide();
                            break;
                        case 14:
                            if (nextScreen < 0) {
                                BattleScreen.drawSubItemList(graphics, false);
                            }
                            break;
                        case 16:
                            if (loadingTip != null) {
                                loadingTip = null;
                            }
                            if (firstTurn) {
                                firstTurn = false;
                                dirtyFlags |= 0x78;
                            }
                            GameUi.tickScene();
                            GameUi.updateBannerSlide();
                            break;
                        case 17:
                            ScriptRunner.updateMiniGame();
                            break;
                        // Screen 19, a message card. On entry (frame 0 or a redraw) the first
                        // queued message starting with '!', '%' or '$' is moved to the front. '$'
                        // shows sprite set 11; the others play a random player sequence 95 to 99,
                        // with the old sequence kept in flags[16]. With no such message, screen 75
                        // follows.
                        case 19:
                            {
                                graphics.setClip(0, 0, 176, 220);
                                byte itemId = player.flags[17];
                                if (screenFrames != 0 && !redrawAll) {
                                    graphics.setColor(1056849);
                                    graphics.fillRect(0, 0, 176, 24);
                                    graphics.fillRect(156, 199, 20, 21);
                                    graphics.setColor(1056849);
                                    graphics.fillRect(4, 10, 165, 93);
                                    graphics.setColor(2114469);
                                    graphics.fillRect(52, 5, 68, 84);
                                    graphics.setColor(11452671);
                                    graphics.fillArc(52, 74, 68, 30, 0, 360);
                                    Sprite shown;
                                    if (specialMessage) {
                                        shown = uiActors[22];
                                    } else {
                                        (shown = actors[0]).x = 21760;
                                        shown.y = 22528;
                                    }
                                    shown.draw(graphics);
                                    if (!shown.isAtEnd()) {
                                        shown.advance();
                                    } else {
                                        uiActors[19].draw(graphics, 160, 204, 0);
                                        uiActors[19].advance();
                                    }
                                    uiSprites[1].drawSprite(graphics, 7, 85, 108, 0, 0, 0);
                                    uiSprites[1].drawSprite(graphics, 8, 90, 108, 0, 0, 0);
                                    if (itemId > 0) {
                                        font.drawText(graphics, GloftPSNI.decodeString(Actor.getStatField(itemId, 0)), 88, 108, 17, 0);
                                        BattleScreen.drawStatBar(graphics, itemId, 57, 119, 64695);
                                    }
                                    int index = 0;
                                    // From frame 5 fire closes the card: a pending saved part is
                                    // written into the player's stats and the sprites are reloaded
                                    // on screen 68; otherwise screen 75 follows.
                                    if (firePressed && screenFrames >= 5) {
                                        uiActors[22] = null;
                                        uiActors[25] = null;
                                        uiActors[26] = null;
                                        if (Actor.savedPartGroup != 0) {
                                            if (Actor.savedPartGroup < 0) {
                                                // A negative savedPartGroup s stores -s - 1 in
                                                // stats[6], e.g. -3 gives 2. A positive one
                                                // stores s - 1 in stats[8]. savedPartPalette is
                                                // read as an unsigned byte.
                                                characters[0].stats[6] = -Actor.savedPartGroup - 1;
                                                characters[0].stats[7] = Actor.savedPartPalette & 0xff;
                                            } else {
                                                characters[0].stats[8] = Actor.savedPartGroup - 1;
                                                characters[0].stats[9] = Actor.savedPartPalette & 0xff;
                                            }
                                            Actor.savedPartGroup = 0;
                                            nextScreen = 68;
                                            subState = 0;
                                            break;
                                        }
                                        GameUi2.clearScreen();
                                        nextScreen = 75;
                                    }
                                    break;
                                }
                                nextScreen = -1;
                                graphics.setColor(1056849);
                                graphics.fillRect(0, 0, 176, 220);
                                graphics.setClip(0, 25, 176, 174);
                                graphics.setColor(1056849);
                                graphics.fillRect(0, 25, 176, 149);
                                graphics.setColor(1056849);
                                graphics.fillRect(4, 10, 165, 151);
                                font.drawText(graphics, GloftPSNI.decodeString(468), 86, 29, 17, 0);
                                String text = null;
                                int index = 0;
                                while (index < Actor.messageQueue.size()) {
                                    char marker;
                                    specialMessage = (marker = (text = (String) Actor.messageQueue.elementAt(index)).charAt(0)) == '$';
                                    if (marker != '!' && marker != '%' && !specialMessage) {
                                        index++;
                                        continue;
                                    }
                                    if (index > 0) {
                                        Object message = Actor.messageQueue.elementAt(index);
                                        Actor.messageQueue.removeElementAt(index);
                                        Actor.messageQueue.insertElementAt(message, 0);
                                    }
                                    break;
                                }
                                if (index == Actor.messageQueue.size()) {
                                    screen = 75;
                                    return;
                                }
                                if (specialMessage) {
                                    uiActors[22] = new Sprite(uiSprites[11], 89, 76, null);
                                    Sprite shown;
                                    (shown = uiActors[22]).anim = -1;
                                    shown.setSeq(0);
                                } else {
                                    Sprite shown = actors[0];
                                    player.flags[16] = (byte) shown.anim;
                                    shown.anim = -1;
                                    shown.setSeq(GloftPSNI.randomInRange(95, 99));
                                    shown.sprite.currentPalette = player.flags[15];
                                    uiActors[25] = new Sprite(uiSprites[1], 0, 0, null);
                                    uiActors[26] = new Sprite(uiSprites[1], 0, 0, null);
                                    uiActors[25].setSeq(0);
                                    uiActors[26].setSeq(1);
                                }
                                String body;
                                // The text after the marker character is wrapped to 135 pixels.
                                String wrapped = Actor.wrapText(body = text.substring(1, text.length()), 135);
                                graphics.setClip(0, 0, 176, 220);
                                font.drawText(graphics, wrapped, 88, 132, 17, 0);
                                if (!redrawAll) {
                                    GloftPSNI.playSound(specialMessage ? 4 : GloftPSNI.randomInRange(4, 5));
                                }
                                break;
                            }
                        // Screen 23 acts on a menu result: the last item returns to play, the one
                        // before it opens the region map, and any other picks location
                        // menuItems[choice] - 184. A location with event flag 0 shows string 389 +
                        // location, or message 554 when that string is null.
                        case 23:
                            {
                                int choice = menuState[0];
                                int location = menuItems[choice] - 184;
                                if (choice == menuState[1] - 1) {
                                    nextScreen = 0;
                                    break;
                                }
                                if (choice == menuState[1] - 2) {
                                    subState = -1;
                                    state = 14;
                                    break;
                                }
                                if (Actor.eventFlags[location] == 0) {
                                    String text;
                                    if ((text = GloftPSNI.decodeString(389 + location)) != null) {
                                        Actor.queueMessage(text);
                                    } else {
                                        Actor.showTextId(554);
                                    }
                                    nextScreen = 0;
                                    break;
                                }
                                currentLocation = location;
                                nextScreen = 20;
                                screenTimer = 0;
                                break;
                            }
                        case 24:
                        case 32:
                            if (subState >= 0) {
                                if (screenFrames == 0) {
                                    BattleScreen.drawOverlay(graphics, false, true);
                                }
                                GameUi2.drawMenu(false, false);
                            }
                            break;
                        // Screen 25: item 0 travels to the location in menuItems[2]; any other
                        // item returns to play.
                        case 25:
                            if (menuState[0] == 0) {
                                currentLocation = menuItems[2];
                                nextScreen = 20;
                                screenTimer = 0;
                                break;
                            }
                            nextScreen = 0;
                            break;
                        case 33:
                            if (screenFrames == 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            GameUi2.drawListMenu(526, 247, 2);
                            if (firePressed) {
                                if (StageScreen.targetCharacter != -1) {
                                    characters[StageScreen.targetCharacter].done = false;
                                }
                                nextScreen = 0;
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            break;
                        // Screen 68 reloads over six frames: message 523, then freeing the buffers
                        // and caches, Actor.loadSpriteSets(false), the player's unit,
                        // Actor.loadSpriteSets(true), and finally the stage buffer and string
                        // table 3 + chapter. A further saved part leads back to screen 19,
                        // otherwise screen 75 follows.
                        case 68:
                            if (subState == 0) {
                                GameUi2.clearScreen();
                                font.drawText(graphics, GloftPSNI.decodeString(523), 88, 110, 3, 0);
                            } else if (subState == 1) {
                                StageScreen.bufferImage = null;
                                StageScreen.bufferGraphics = null;
                                GloftPSNI.resourceCache = null;
                                GloftPSNI.loaded = null;
                                StageScreen.loadInterface(false);
                            } else if (subState == 2) {
                                Actor.loadSpriteSets(false);
                            } else if (subState == 3) {
                                int genderValue = characters[0].stats[0];
                                Actor.nextPaletteSlot[genderValue] = 0;
                                characters[0].placeUnit(7 + genderValue * 2, 0, true);
                            } else if (subState == 4) {
                                Actor.loadSpriteSets(true);
                            } else {
                                reloaded = true;
                                StageScreen.bufferImage = Image.createImage(StageScreen.bufferWidth, StageScreen.bufferHeight);
                                StageScreen.bufferGraphics = StageScreen.bufferImage.getGraphics();
                                GloftPSNI.loadStringTableWith("/3", 1, 3 + chapter);
                                StageScreen.loadInterface(true);
                                if (Actor.savedPartGroup == 0) {
                                    nextScreen = 75;
                                } else {
                                    nextScreen = 19;
                                }
                            }
                            subState++;
                            break;
                        // Screen 73 runs menu 576 until it reports done, then returns to screen
                        // 32. A negative actionCooldown queues message 592 when the info display
                        // is not hidden, so screen 32 shows that dialog first, and the cooldown
                        // becomes 5.
                        case 73:
                            if (firePressed) {
                                MapRenderer.renderMap(graphics);
                            }
                            if (ScriptRunner.updateMenu(576, 2)) {
                                nextScreen = 32;
                                subState = -1;
                                if (actionCooldown < 0) {
                                    if (!infoHidden) {
                                        GameUi.queueMessage(GloftPSNI.decodeString(592), 100, -1, true);
                                        subState = -3;
                                    }
                                    actionCooldown = 5;
                                }
                            }
                            break;
                        // Screen 74 shows popup 553: choice 1 returns to screen 32 and clears
                        // restartAfterExit, any other goes to screen 81.
                        case 74:
                            if (Actor.pendingText == null) {
                                dialogMode = 1;
                                Actor.showPopupText(553);
                            }
                            GameUi2.drawListMenu(526, 247, 2);
                            if (firePressed) {
                                Actor.pendingText = null;
                                if (dialogChoice == 1) {
                                    nextScreen = 32;
                                    restartAfterExit = false;
                                    break;
                                }
                                nextScreen = 81;
                            }
                            break;
                        // Screen 75 closes a message card: it restores the player's sequence from
                        // flags[16], drops the head message, clears flags[17] and lets
                        // Actor.drawHud choose what follows. Only 4 and 20 survive; 20 enters the
                        // location at once through screen 22, and otherwise stageReady holds the
                        // play area black. autoPlay overrides all of this with screen 16.
                        case 75:
                            {
                                Sprite shown;
                                (shown = actors[0]).setSeq(player.flags[16] & 0xff);
                                if (Actor.messageQueue.size() > 0) {
                                    Actor.messageQueue.removeElementAt(0);
                                }
                                player.flags[17] = 0;
                                nextScreen = 0;
                                Actor.drawHud(graphics, false);
                                if (nextScreen != 4) {
                                    if (nextScreen == 15) {
                                        nextScreen = 0;
                                    } else if (nextScreen != 20) {
                                        nextScreen = 0;
                                    }
                                }
                                if (autoPlay) {
                                    nextScreen = 16;
                                } else if (nextScreen == 20) {
                                    screenTimer = 0;
                                    screen = 22;
                                    nextScreen = -1;
                                } else {
                                    StageScreen.stageReady = true;
                                    StageScreen.cameraX = -10000;
                                    StageScreen.cameraY = -10000;
                                }
                                Actor.elapsedTime = 0L;
                                dirtyFlags |= 0x7f;
                                break;
                            }
                        // Screen 76: type 1 calls saveOrLoad at once. Other types show popup 593 +
                        // promptType - 1 (594 for type 2); after three frames choice 1 returns to
                        // play and any other goes to screen 35.
                        case 76:
                            if (promptType == 1) {
                                GameUi2.saveOrLoad(true, false, false);
                                nextScreen = 0;
                                break;
                            }
                            if (screenFrames == 0) {
                                dialogMode = 0;
                                Actor.showPopupText(593 + promptType - 1);
                                break;
                            }
                            if (screenFrames > 3) {
                                GameUi2.drawListMenu(526, 247, 2);
                                if (firePressed) {
                                    if (dialogChoice == 1) {
                                        nextScreen = 0;
                                        break;
                                    }
                                    nextScreen = 35;
                                }
                            }
                            break;
                        // Screen 81 shows popup 605: choice 0 goes through screen 83 before
                        // leaving, any other leaves at once through screen 82.
                        case 81:
                            if (Actor.pendingText == null) {
                                dialogMode = 0;
                                Actor.showPopupText(605);
                            }
                            GameUi2.drawListMenu(526, 247, 2);
                            if (firePressed) {
                                Actor.pendingText = null;
                                if (dialogChoice == 0) {
                                    nextScreen = 83;
                                    break;
                                }
                                nextScreen = 82;
                            }
                            break;
                        // Screen 82 leaves the game: it ends a running scene, clears
                        // recordBackup[5777], then quits, or with restartAfterExit reloads the
                        // current stage and reruns the boot loader with restarting set.
                        case 82:
                            if (autoPlay) {
                                GameUi2.endScene();
                            }
                            if (recordBackup != null) {
                                recordBackup[5777] = -1;
                            }
                            if (!restartAfterExit) {
                                requestExit();
                                break;
                            }
                            restarting = true;
                            StageScreen.loadStep = 0;
                            StageScreen.loadStage(graphics, currentLocation);
                            loadingTip = null;
                            MapRenderer.releaseLevelResources();
                            screen = -1;
                            state = 3;
                            subState = 0;
                            break;
                        // Screen 83 calls saveOrLoad on its second frame, after one frame with the
                        // full clip, then leaves through screen 82.
                        case 83:
                            graphics.setClip(0, 0, 176, 220);
                            if (screenFrames == 1) {
                                GameUi2.saveOrLoad(true, false, false);
                            }
                            if (screenFrames > 1) {
                                nextScreen = 82;
                            }
                            break;
                        // Screen 86 ends when GameUi2.stepTransition reports done and 87 when
                        // GameUi2.markDone does; play then resumes on screen 16 under autoPlay, or
                        // on screen 0. These screens return before the HUD, so screenFrames does
                        // not advance for them.
                        case 85:
                        case 86:
                        case 87:
                            {
                                boolean done = false;
                                if (screen != 85) {
                                    if (screen == 86) {
                                        done = GameUi2.stepTransition();
                                    } else {
                                        done = GameUi2.markDone();
                                    }
                                }
                                if (done) {
                                    graphics.setClip(0, 0, 176, 220);
                                    if (autoPlay) {
                                        graphics.setColor(8421631);
                                        graphics.fillRect(0, 24, 176, 1);
                                        screen = 16;
                                        GameUi.tickScene();
                                    } else {
                                        screen = 0;
                                    }
                                    nextScreen = -1;
                                    StageScreen.stageReady = false;
                                    dirtyFlags |= 0x7f;
                                }
                                return;
                            }
                        // Screen 88 plays the menu animation and acts when uiActors[4] finishes
                        // it; subState holds the screen it came from.
                        case 88:
                            graphics.setClip(0, 25, 176, 174);
                            BattleScreen.drawActionMenu(graphics, subState);
                            if (uiActors[4].isAtEnd()) {
                                if (subState == 3) {
                                    int action;
                                    int code;
                                    // Action code 20 finishes at once: event 16 fires and play
                                    // resumes on screen 0.
                                    if ((code = BattleScreen.readAttribute(action = StageScreen.choiceValues[selection], 5)) == 20) {
                                        Actor.suppressAlert = true;
                                        nextScreen = 0;
                                        dirtyFlags |= 0x7f;
                                        actionCooldown = 5;
                                        ScriptRunner.dispatchEvent(16, 0);
                                        MapRenderer.syncMovement(true, false);
                                        break;
                                    }
                                    MapRenderer.syncMovement(true, false);
                                    break;
                                }
                                // Up to three levels: the choice is pushed, and at depth 1 a
                                // choice matching the quest target and questState[4], other than
                                // 2, goes straight to event 8 and screen 13.
                                if (selectionDepth < 3) {
                                    selections[selectionDepth++] = selection;
                                    if (selectionDepth == 1 && questState[0] == StageScreen.targetCharacter && questState[4] == selection && selection != 2) {
                                        ScriptRunner.dispatchEvent(8, StageScreen.targetCharacter, selections[0], selections[1]);
                                        actionCooldown = 5;
                                        selectionDepth = 0;
                                        nextScreen = 13;
                                        break;
                                    }
                                    BattleScreen.showActionMenu(graphics, 4);
                                }
                            }
                            break;
                        // Screen 90: when GameUi2.drawHelpScreen reports done, screen 32 is
                        // rebuilt from scratch.
                        case 90:
                            if (GameUi2.drawHelpScreen()) {
                                redrawAll = true;
                                subState = -1;
                                nextScreen = 32;
                                menuScroll = 0;
                                BattleScreen.drawOverlay(graphics, true, false);
                            }
                            break;
                        default:
                            break;
                    }
                    // Screen 82 sets screen to -1 when restarting, so the rest of the frame is
                    // skipped.
                    if (screen == -1) {
                        return;
                    }
                    // While stageReady is set, the play area from y 25 to 199 is painted black. The
                    // flag clears once no screen change is pending.
                    if (StageScreen.stageReady && screen != 22 && screen != 67 && screen != 19 && screen != 68) {
                        graphics.setClip(0, 25, 176, 174);
                        graphics.setColor(0);
                        graphics.fillRect(0, 25, 176, 174);
                        if (nextScreen == -1) {
                            StageScreen.stageReady = false;
                        }
                    } else if (screen == 20) {
                        if (screenFrames == 0) {
                            graphics.setClip(0, 0, 176, 220);
                            uiActors[5].sprite.drawSpriteTransformed(graphics, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                        }
                        if (!GameUi2.drawScreenWipe(screenTimer, 0) && !redrawAll) {
                            screenTimer += (int) deltaTime;
                        } else {
                            screenTimer = 0;
                            nextScreen = 22;
                        }
                    } else if (screen == 22) {
                        // Screen 22 enters the location on its second frame. The first frame only
                        // resets the load step and drops the slide image.
                        if (screenTimer == 0) {
                            slideImage = null;
                            StageScreen.loadStep = 0;
                            screenTimer = 1;
                        } else if (screenTimer == 1) {
                            StageScreen.loadStage(graphics, currentLocation);
                        }
                    } else if (screen == 21) {
                        if (nextScreen == -1) {
                            if (!GameUi2.drawScreenWipe(screenTimer, 1) && !redrawAll) {
                                screenTimer += (int) deltaTime;
                            } else {
                                nextScreen = 0;
                                BattleScreen.drawOverlay(graphics, true, true);
                                uiActors[6].sprite.drawSpriteTransformed(graphics, 4, 0, 7, 219, 0, 0, 0);
                            }
                        }
                    } else if (screen != 67 && screen != 90 && screen != 19 && screen != 68) {
                        if (redrawAll) {
                            dirtyFlags = 127;
                        }
                        GameUi.drawHud();
                        GameUi.drawSelectionHighlight();
                        GameUi.updateCursorPosition();
                        GameUi.updateBanner();
                        if (screen == 16) {
                            GameUi.drawDialog();
                            GameUi.drawMessageBox();
                        }
                        // actionCooldown drops by one per HUD frame.
                        if (actionCooldown > 0) {
                            actionCooldown--;
                        }
                        if (screen == 15) {
                            if (screenFrames == 0) {
                                BattleScreen.drawOverlay(graphics, false, true);
                            }
                            Actor.drawMessageQueue(graphics);
                        }
                        int blinkPhase = screenFrames % 10;
                        if (redrawAll) {
                            BattleScreen.drawOverlay(graphics, true, true);
                        }
                        int showHint = (Actor.textMode & 0x100) == 256 ? 1 : 0;
                        // The countdown dial fills a circle, then paints its top 2 * countdownStep
                        // rows black, e.g. step 5 blacks out 10 rows.
                        if (countdownStep >= 0 && screen != 3 && screen != 4 && screen != 14 && screen != 88 && screen != 67 && screen != 75) {
                            int progress = 2 * countdownStep;
                            graphics.setClip(174, 273 + progress, 28, 28);
                            graphics.setColor(1347304);
                            graphics.fillArc(174, 273, 28, 28, 0, 360);
                            graphics.setClip(174, 273, 28, progress);
                            graphics.setColor(0);
                            graphics.fillArc(174, 273, 28, 28, 0, 360);
                            graphics.setClip(0, 0, 176, 220);
                            uiActors[21].sprite.drawSpriteTransformed(graphics, uiActors[21].anim, uiActors[21].frame, 148, 220, 0, 0, 0);
                            uiActors[21].advance();
                            Sprite icon;
                            // uiActors[7] is switched to sequence 25 for the two HUD items and its
                            // previous sequence restored afterwards.
                            int savedAnim = (icon = uiActors[7]).anim;
                            icon.setSeq(25);
                            ScriptRunner.drawHudItem(3, 255, 255, 164, 218);
                            ScriptRunner.drawHudItem(4, 0, 255, 175, 209);
                            icon.anim = savedAnim;
                        } else {
                            graphics.setClip(0, 0, 176, 220);
                        }
                        Sprite leftKey = uiActors[5];
                        Sprite rightKey = uiActors[6];
                        // The soft-key hint shows while textMode bit 0x100 is set, on screens 0
                        // and 16 after their first frame and with no change pending.
                        if (showHint != 0 && (screen == 0 || screen == 16) && screenFrames != 0 && !redrawAll && nextScreen <= 0) {
                            graphics.setColor(1585787);
                            graphics.fillRect(-10, 200, 45, 22);
                            graphics.setColor(8421631);
                            graphics.fillRect(-10, 199, 45, 1);
                            leftKey.setSeq(1);
                            leftKey.sprite.drawSpriteTransformed(graphics, 1, leftKey.frame, 7, 219, 0, 0, 0);
                            rightKey.setSeq(5);
                            rightKey.sprite.drawSpriteTransformed(graphics, 5, leftKey.frame, 7, 219, 0, 0, 0);
                            leftKey.advance();
                        } else if (screen != 3 && screen != 4 && screen != 14 && screen != 88 && screen != 67 && screen != 75 && screen != 15) {
                            if (leftKey.anim == 1 || screenFrames == 0) {
                                graphics.setColor(1585787);
                                graphics.fillRect(-10, 202, 35, 18);
                                leftKey.setSeq(0);
                                leftKey.sprite.drawSpriteTransformed(graphics, 0, 0, 7, 219, 0, 0, 0);
                            }
                            rightKey.setSeq(4);
                            rightKey.sprite.drawSpriteTransformed(graphics, 4, 0, 7, 219, 0, 0, 0);
                            leftKey.setSeq(0);
                            leftKey.sprite.drawSpriteTransformed(graphics, 0, 0, 7, 219, 0, 0, 0);
                        }
                        BattleScreen.dropOldestMessage();
                        // updateClock(true) runs on nine frames of ten. On every tenth frame it
                        // runs only when no change is pending, with false on multiples of 40 and
                        // true otherwise; on screen 5 or a redraw it runs with false, again only
                        // when no change is pending.
                        if (blinkPhase != 0 && screen != 5 && !redrawAll) {
                            BattleScreen.updateClock(true);
                        } else if (nextScreen < 0) {
                            if (screen != 5 && !redrawAll) {
                                BattleScreen.updateClock(screenFrames % 40 != 0);
                            } else {
                                BattleScreen.updateClock(false);
                            }
                        }
                        if (screen == 0) {
                            Actor.drawAlert(graphics);
                        }
                        // Screen 11 shows two HUD panels at y 79 when there are recent entries,
                        // otherwise one at 134, and keeps idleTime at 0.
                        if (screen == 11) {
                            if (Actor.recentCount > 0) {
                                Actor.drawHud(graphics, false, 79, false);
                                Actor.drawHud(graphics, true, 79, false);
                            } else {
                                Actor.drawHud(graphics, false, 134, false);
                            }
                            Actor.idleTime = 0L;
                        } else if (StageScreen.targetCharacter != -1 && (screen == 9 || screen == 10 || screen == 12 || screen == 7)
                                || Actor.elapsedTime != 0L && StageScreen.targetCharacter != -1 && screen != 14 && screen != 15) {
                            // Reached with a target on screens 7, 9, 10 or 12, or with idle time
                            // and a target outside screens 14 and 15. The target's HUD is drawn,
                            // except on screen 0 within 500 ms of idling, on screens 85 and 86,
                            // under autoPlay or while a message waits, where idleTime is reset
                            // instead.
                            if (screen == 0 && (StageScreen.targetCharacter == -1 || Actor.elapsedTime <= 500L) || screen == 85 || screen == 86 || autoPlay || messageWaiting) {
                                Actor.idleTime = 0L;
                            } else {
                                Actor.drawHud(graphics, false, 134, screen == 0);
                            }
                        }
                        // On screen 3 with a hovered object, the selected action's details are
                        // shown in two boxes.
                        if (StageScreen.hoverObject != -1 && screen == 3) {
                            graphics.setClip(0, 25, 176, 174);
                            int action;
                            int code = BattleScreen.readAttribute(action = StageScreen.choiceValues[selection], 5);
                            int minutes;
                            // The duration from record field 2 is drawn as minutes * 60 through
                            // formatClock, and a positive cost as '-', the number and '$' at the
                            // right.
                            if ((minutes = BattleScreen.findRecordIndex(BattleScreen.readAttribute(action, 5), 2)) > 0) {
                                Actor.drawBox(graphics, 0, 29, 88, 14, 13092848, 16777215, 0);
                                font.drawText(graphics, BattleScreen.formatClock(minutes * 60L, false), 3, 31, 20, 1);
                            }
                            int item = StageScreen.actionKindOffsets[BattleScreen.findRecordIndex(code, -1)];
                            int cost;
                            if ((cost = BattleScreen.applyStatBlock(characters[0], StageScreen.actionKinds, item + 6, false, true)) > 0) {
                                Actor.drawBox(graphics, 88, 29, 88, 14, 16768667, 16777215, 0);
                                font.drawText(graphics, new StringBuffer().append("-").append(BattleScreen.formatNumber(cost)).append("$").toString(), 173, 31,
                                        24, 1);
                            }
                        }
                    }
                    // End of frame: queued script work is flushed, then a pending nextScreen is
                    // applied, with queuedScreen taking its place only on screen 0.
                    ScriptRunner.flushQueue();
                    if (state == 7) {
                        screenFrames++;
                        if (nextScreen >= 0) {
                            if (queuedScreen != -1 && screen == 0 && (nextScreen == 0 || nextScreen == -1) && state == 7) {
                                screen = queuedScreen;
                                queuedScreen = -1;
                            } else {
                                screen = nextScreen;
                            }
                            nextScreen = -1;
                            screenFrames = 0;
                            BattleScreen.drawOverlay(graphics, false, true);
                        }
                        // Each frame that ends on screen 0 resets element 5777 of recordBackup to
                        // -1.
                        if (recordBackup != null && recordBackup[5777] != -1 && screen == 0) {
                            recordBackup[5777] = -1;
                        }
                    }
                    break;
                }
            // Region map. subState -1 starts it, -2 unloads the stage over seven frames, -3 or
            // below shows a message for region -subState - 3, and 0 or more is the selected
            // region; screen 30 is the map and 31 the list of the region's locations.
            case 14:
                {
                    Sprite panel = uiActors[7];
                    Sprite arrow = uiActors[2];
                    if (redrawAll) {
                        // A redraw repaints the panel in its current sequence.
                        panel.setSeq(panel.anim);
                        panel.draw(graphics);
                    }
                    // Counters are reset and music stopped before the unloading frames.
                    if (subState == -1) {
                        counters[0] = 0;
                        counters[1] = 0;
                        subState = -2;
                        GloftPSNI.playMusic(-1, -1);
                    }
                    // Unloading is spread over seven frames, one drawBanner each, before the map is
                    // dropped.
                    if (subState == -2) {
                        if (counters[0] < 7) {
                            GameUi2.drawBanner();
                            counters[0]++;
                            return;
                        }
                        StageScreen.unloadStage();
                        StageScreen.bufferImage = null;
                        StageScreen.bufferGraphics = null;
                        // After unloading, the map starts on the current location's region with
                        // the panel at (88, 110).
                        subState = Actor.locationRegions[currentLocation];
                        screen = 30;
                        panel.setSeq(32);
                        panel.x = 22528;
                        panel.y = 28160;
                        arrow.anim = -1;
                        GloftPSNI.playSound(6);
                    } else if (subState <= -3) {
                        if (Actor.drawMessageQueue(graphics)) {
                            screen = 30;
                            subState = -subState - 3;
                        }
                    } else {
                        menuState[2] = 490 + subState;
                        // Slot 13 goes from the list back to the map, or from the map back to the
                        // current location through screen 22.
                        if (keyState[13] < 0) {
                            GloftPSNI.playSound(2);
                            if (screen == 31) {
                                screen = 30;
                            } else {
                                state = 7;
                                screen = 22;
                                restartAfterExit = true;
                                screenTimer = 0;
                            }
                        } else if (keyState[6] > 0 && !infoHidden) {
                            infoUntil = totalTime + 4000L;
                        }
                        if (screen == 31) {
                            GameUi2.handleMenuInput(false);
                            GameUi2.drawMenu(false, true);
                            // Fire or slot 14 on the last item returns to the map. A location with
                            // event flag 0 shows message 554 and keeps the region as -region - 3
                            // (2 becomes -5) until the message ends; otherwise the clock advances
                            // by the travel time and the location is entered.
                            if (firePressed || keyState[14] < 0) {
                                if (menuState[0] == menuState[1] - 1) {
                                    screen = 30;
                                } else {
                                    int location = menuItems[menuState[0]] - 184;
                                    if (Actor.eventFlags[location] == 0) {
                                        Actor.showTextId(554);
                                        subState *= -1;
                                        subState -= 3;
                                    } else {
                                        questState[2] = lastChoice;
                                        // costTable is a 7 by 7 table of minutes indexed by
                                        // from-region * 7 + to-region. Each minute adds 1000 clock
                                        // units, e.g. 20 minutes adds 20000.
                                        int minutes = Actor.costTable[Actor.locationRegions[currentLocation] * 7 + subState] & 0xff;
                                        StageScreen.gameTime += minutes * 60L * 1000L / 60L;
                                        BattleScreen.updateClock(true);
                                        state = 7;
                                        GameUi2.enterState(location);
                                    }
                                }
                            }
                        } else if (screen == 30) {
                            panel.draw(graphics);
                            // Seven more drawBanner frames (fourteen in all) pass before the map accepts input.
                            if (counters[1] == 0) {
                                if (counters[0] < 14) {
                                    GameUi2.drawBanner();
                                    counters[0]++;
                                    return;
                                }
                                logoSprite[0] = null;
                                counters[1] = 1;
                            }
                            int left = keyState[3] < 0 ? 1 : 0;
                            int right = keyState[4] < 0 ? 1 : 0;
                            int up = keyState[1] < 0 ? 1 : 0;
                            int down = keyState[2] < 0 ? 1 : 0;
                            // Neighbouring region for left, right, up and down, four entries per region.
                            byte[] neighbours = {1, 5, 4, 0, 1, 2, 1, 4, 4, 2, 1, 5, 1, 4, 1, 0, 1, 2, 1, 0, 4, 2, 2, 0, 5, 2,
                                    2, 5};
                            int previousRegion;
                            int region = previousRegion = subState;
                            if (left != 0) {
                                // neighbours holds four entries per region in the order left,
                                // right, up, down. Its 28 entries cover regions 0 to 6, which
                                // matches the 7 columns of costTable.
                                region = neighbours[subState << 2];
                            } else if (right != 0) {
                                region = neighbours[(subState << 2) + 1];
                            } else if (up != 0) {
                                region = neighbours[(subState << 2) + 2];
                            } else if (down != 0) {
                                region = neighbours[(subState << 2) + 3];
                            }
                            // Changing region restarts the arrow animation.
                            if (region != previousRegion) {
                                arrow.anim = -1;
                                subState = region;
                            }
                            int count = 0;
                            // Two passes: the first counts matching locations for setupMenu, the
                            // second fills menuItems, and entry 354 follows them. Location 6 is
                            // never listed. Closed locations get color 117.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Actor.locationRegions.length; index++) {
                                    byte location;
                                    if ((location = Actor.locationOrder[index]) != 6 && Actor.locationRegions[location] == subState && Actor.locationListed[location] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 184 + location;
                                            if (Actor.eventFlags[location] == 0) {
                                                menuItemColors[count] = 117;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    GameUi2.setupMenu(count, 0, true);
                                    menuItems[count] = 354;
                                    count = 0;
                                }
                            }
                            menuState[6] = menuItemColors[0];
                            menuState[3] = 355;
                            menuState[5] = -1;
                            // The list opens only when no direction key was released in the same
                            // frame.
                            if ((firePressed || keyState[14] < 0) && left == 0 && up == 0 && right == 0 && down == 0) {
                                screen = 31;
                            }
                            GameUi2.drawMenu(true, true);
                            byte currentRegion = Actor.locationRegions[currentLocation];
                            int targetRegion = subState;
                            int minutes;
                            // The travel time from the current region to the selected one is shown
                            // when it is above 0.
                            if ((minutes = Actor.costTable[currentRegion * 7 + targetRegion] & 0xff) > 0) {
                                Actor.drawBox(graphics, 128, 180, 58, 14, 13092848, 16777215, 0);
                                font.drawText(graphics, BattleScreen.formatClock(minutes * 60L, false), 133, 182, 20, 1);
                            }
                        }
                    }
                    if (arrow.anim == -1) {
                        arrow.setSeq(2);
                    }
                    // Leaving the map frees sprite set 12 and the background.
                    if (state != 14) {
                        uiSprites[12] = null;
                        background = null;
                        System.gc();
                    }
                    screenFrames++;
                    // The right label box is 5 pixels per character of string 0 plus 6,
                    // right-aligned; 8 characters give a 46-pixel box at x 130.
                    int width = GloftPSNI.decodeString(0).length() * 5;
                    Actor.drawBox(graphics, 176 - width - 6, 205, width + 6, 15, 4231117, 16777215, 0);
                    font.drawText(graphics, GloftPSNI.decodeString(0), 175, 216, 40, 1);
                    Actor.drawBox(graphics, 0, 205, 15, 15, 4231117, 16777215, 0);
                    font.drawText(graphics, "OK", 2, 216, 36, 1);
                    return;
                }
            // Panel screens 26 to 29, with the clock and tab strip drawn around them.
            case 15:
                {
                    long elapsed = 0L;
                    Sprite panel = uiActors[7];
                    switch (screen) {
                        // Screen -1 closes the panels: play resumes on screen 0 with ten frames of
                        // ignored presses and elapsedTime 1000.
                        case -1:
                            GloftPSNI.playSound(2);
                            state = 7;
                            screen = 0;
                            pauseFrames = 10;
                            BattleScreen.drawOverlay(graphics, true, true);
                            Actor.elapsedTime = 1000L;
                            screenFrames = 0;
                            break;
                        case 26:
                            if (screenFrames == 0 || redrawAll) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 176, 220);
                                panel.x = 22528;
                                panel.y = 25600;
                                panel.setSeq(13);
                                panel.draw(graphics);
                            }
                            // Slot 13 closes, or while textMode bit 0x200 is set clears that bit
                            // and opens panel 27 with its scratch state reset.
                            if (keyState[13] < 0) {
                                screen = -1;
                                if ((Actor.textMode & 0x200) != 0) {
                                    scratch[2] = 0;
                                    scratch[3] = 0;
                                    scratch[4] = 0;
                                    scratch[0] = 0;
                                    scratch[1] = 0;
                                    screen = 27;
                                    screenFrames = -1;
                                    Actor.textMode &= ~0x200;
                                }
                            }
                            break;
                        // Panel 27: scratch[0] is the shown tab (0 to 2), scratch[2] to [4] mark
                        // the tabs seen and scratch[1] that the name menu is open. Fire after all
                        // three tabs are seen lists the names of characters 1 to 3 and stores the
                        // pick with Actor.setClockField(11, pick + 1); before that, fire acts like
                        // a right press.
                        case 27:
                            {
                                if (screenFrames == 0 || redrawAll) {
                                    panel.x = 22528;
                                    panel.y = 28160;
                                    panel.setSeq(15);
                                    panel.draw(graphics);
                                }
                                if (scratch[1] == 1) {
                                    GameUi2.handleMenuInput(false);
                                    GameUi2.drawMenu(false, false);
                                    if (firePressed) {
                                        Actor.setClockField(11, 1 + menuState[0]);
                                        screen = -1;
                                    }
                                    break;
                                }
                                Sprite tab;
                                (tab = uiActors[9]).setSeq(17);
                                tab.x = 22528;
                                tab.y = 28160;
                                tab.draw(graphics);
                                tab.advance();
                                scratch[2 + scratch[0]] = 1;
                                if (firePressed) {
                                    if (scratch[2] + scratch[3] + scratch[4] == 3) {
                                        GameUi2.setupMenu(3, 0, false);
                                        menuItems[0] = characters[1].stats[1];
                                        menuItems[1] = characters[2].stats[1];
                                        menuItems[2] = characters[3].stats[1];
                                        menuState[2] = 519;
                                        menuState[3] = 520;
                                        menuState[5] = 27;
                                        scratch[1] = 1;
                                    } else {
                                        keyState[4] = -1;
                                    }
                                }
                                if (keyState[3] < 0) {
                                    // screenFrames -1 becomes 0 at the end of the frame, so the
                                    // panel redraws on the next.
                                    screenFrames = -1;
                                    scratch[0]--;
                                    if (scratch[0] < 0) {
                                        scratch[0] = 2;
                                    }
                                }
                                if (keyState[4] < 0) {
                                    screenFrames = -1;
                                    scratch[0]++;
                                    scratch[0] %= 3;
                                }
                                break;
                            }
                        // Panel 28 lists the stats two at a time as up and down scroll.
                        case 28:
                            {
                                graphics.setClip(0, 0, 176, 220);
                                boolean redraw = redrawAll;
                                if (screenFrames == 0) {
                                    redraw = true;
                                    scratch[0] = 0;
                                }
                                // Built once: the stats whose record field 1 lacks bit 0, counted
                                // in the first pass and stored in the second.
                                if (listedStats == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int attribute = 0; attribute < characters[0].stats.length; attribute++) {
                                            if ((Actor.getStatField(attribute, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    listedStats[count] = attribute;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            listedStats = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                if (keyState[1] < 0) {
                                    redraw = true;
                                    scratch[0] -= 2;
                                    if (scratch[0] < 0) {
                                        scratch[0] = 0;
                                    }
                                }
                                if (keyState[2] < 0) {
                                    redraw = true;
                                    scratch[0] += 2;
                                    // Scrolling stops at listedStats.length - 4, e.g. 10 stats
                                    // allow offsets up to 6.
                                    if (scratch[0] >= listedStats.length - 1 - 3) {
                                        scratch[0] = listedStats.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    panel.x = 22528;
                                    panel.y = 25600;
                                    panel.setSeq(18);
                                    panel.draw(graphics);
                                }
                                Sprite tab;
                                (tab = uiActors[9]).setSeq(19);
                                tab.x = 22528;
                                tab.y = 25600;
                                tab.draw(graphics);
                                tab.advance();
                                // A release of slot 13 or slot 6 closes the panel.
                                if (keyState[13] >= 0 && keyState[6] >= 0) {
                                    break;
                                }
                                screen = -1;
                                break;
                            }
                        // Panel 29: the first frame, or a redraw, draws the empty panel and sets
                        // scratch[4] to -1 so the next frame draws every row.
                        case 29:
                            if (screenFrames != 0 && !redrawAll) {
                                panel.x = 22528;
                                panel.y = 25600;
                                panel.setSeq(20);
                                int[] origin = panel.getPoint(11);
                                panel.x = origin[0] << 8;
                                int startX = 0;
                                int startY = 0;
                                int spacing = 0;
                                int row = 0;
                                int entry;
                                // Lists up to nine hero effects while their values are 1 or more,
                                // alternating row sequences 22 and 23 and stacking rows by the row
                                // rectangle's height.
                                for (entry = 0; entry < 9 && Actor.heroEffects[entry] >= 1; entry++) {
                                    graphics.setClip(0, 0, 176, 220);
                                    panel.setSeq(22 + row % 2);
                                    int[] rect = panel.fillBuffer();
                                    scratch[0] = entry;
                                    panel.y = (origin[1] << 8) + row * (rect[3] - rect[1]);
                                    if (scratch[0] == scratch[1] || scratch[0] == scratch[4] || screenFrames <= 3 || scratch[4] == -1 || 0 != scratch[5]) {
                                        panel.draw(graphics);
                                    }
                                    row++;
                                }
                                if (scratch[4] == -1) {
                                    scratch[4] = 0;
                                }
                                if (entry == 0) {
                                    noJournalEntries = true;
                                    font.drawText(graphics, GloftPSNI.decodeString(512), 88, 110, 3, 0);
                                } else {
                                    noJournalEntries = false;
                                }
                                if (keyState[13] >= 0 && keyState[6] >= 0) {
                                    break;
                                }
                                screen = -1;
                                break;
                            }
                            panel.x = 22528;
                            panel.y = 25600;
                            panel.setSeq(20);
                            panel.draw(graphics);
                            if (!redrawAll) {
                                menuState[1] = 0;
                            }
                            scratch[4] = -1;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 176, 220);
                    // Outside state 7, on the first or a redraw frame, the overlay and clock are
                    // drawn with the panel sprite moved to (88, 110) and then put back, after
                    // lastClockMinute is reset to -1.
                    if (state != 7 && (screenFrames == 0 || redrawAll)) {
                        BattleScreen.drawOverlay(graphics, true, true);
                        Sprite panelActor;
                        int savedX = (panelActor = uiActors[7]).x;
                        int savedY = panelActor.y;
                        int savedAnim = panelActor.anim;
                        panelActor.x = 22528;
                        panelActor.y = 28160;
                        StageScreen.lastClockMinute = -1;
                        BattleScreen.updateClock(false);
                        panelActor.x = savedX;
                        panelActor.y = savedY;
                        panelActor.anim = savedAnim;
                    }
                    if (state != 7 && screen >= 0 && screen != 77 && screen != 78 && screen != 79) {
                        // The tab strip: screens 26, 28 and 29 map to tabs 0, 1 and 2 and
                        // sequences 8, 10 and 12.
                        if (screen != 27 && screen > 0) {
                            int tabIndex;
                            if ((tabIndex = screen) > 27) {
                                tabIndex--;
                            }
                            uiActors[8].setSeq(8 + (tabIndex - 26) * 2);
                            uiActors[8].x = 22528;
                            uiActors[8].y = 25856;
                            uiActors[8].sprite.drawSpriteTransformed(graphics, uiActors[8].anim - 1, 0, 88, 101, 0, 0, 0);
                            uiActors[8].draw(graphics);
                            uiActors[8].advance();
                        }
                        if ((Actor.textMode & 0x200) == 0 && screen != 27 && Actor.pendingText == null) {
                            // Left and right on their first frame cycle panels 26, 28 and 29,
                            // skipping 27: right from 29 wraps to 26, left from 28 gives 26 and
                            // left from 26 gives 29.
                            if (keyState[3] == 1) {
                                nextScreen = screen - 1;
                                if (nextScreen == 27) {
                                    nextScreen--;
                                }
                                if (nextScreen < 26) {
                                    nextScreen = 29;
                                }
                            }
                            if (keyState[4] == 1) {
                                nextScreen = screen + 1;
                                if (nextScreen == 27) {
                                    nextScreen++;
                                }
                                if (nextScreen > 29) {
                                    nextScreen = 26;
                                }
                            }
                        }
                        if (nextScreen >= 0) {
                            screen = nextScreen;
                            nextScreen = -1;
                            screenFrames = 0;
                            return;
                        }
                        screenFrames++;
                        return;
                    }
                    break;
                }
            // States 17 and 18 run character creation in mode 0 and mode 1.
            case 17:
                updateCharacterCreation(0);
                return;
            case 18:
                updateCharacterCreation(1);
                return;
            // State 19 runs menu 15 until it reports done, then returns to the main menu.
            case 19:
                if (ScriptRunner.updateMenu(15, 2)) {
                    state = 5;
                    subState = -1;
                    return;
                }
                break;
            // Scrolling text. subState is the scroll offset, screen the index of the string shown,
            // and screenFrames, after a line is drawn, its text height.
            case 20:
                {
                    if (subState == -1) {
                        subState = 440;
                        screen = -1;
                        screenTimer = 0;
                        screenFrames = 0;
                        GloftPSNI.loadStringTable("/3", 24);
                        GloftPSNI.closeResource();
                        StageScreen.bufferImage = Image.createImage(176, 220);
                        StageScreen.bufferGraphics = StageScreen.bufferImage.getGraphics();
                    }
                    GameUi2.clearScreen();
                    Object previousLine = null;
                    // A line is done once it has scrolled 220 + its height. The next string is
                    // drawn into the buffer, with the first '%' of string 0 replaced by the
                    // MIDlet-Version property.
                    if (subState >= 220 + screenFrames) {
                        screenTimer = 0;
                        subState = 0;
                        screen++;
                        // Reaching string 13 fakes a slot 13 release, which the check below turns
                        // into a return to the main menu, so strings 0 to 12 are shown in full.
                        if (0 + screen == 13) {
                            keyState[13] = -1;
                        }
                        Graphics creditsGraphics;
                        (creditsGraphics = StageScreen.bufferGraphics).setColor(0);
                        creditsGraphics.fillRect(0, 0, 176, 220);
                        String line = GloftPSNI.decodeString(0 + screen);
                        if (screen == 0) {
                            int marker = line.indexOf(37);
                            line = new StringBuffer().append(line.substring(0, marker))
                                    .append(GloftPSNI.instance.getAppProperty("MIDlet-Version"))
                                    .append(line.substring(marker + 1)).toString();
                        }
                        font.measureText(line);
                        screenFrames = SpriteFont.textHeight;
                        font.drawText(creditsGraphics, line, 88, 5, 17, 0);
                    }
                    int holding = 0;
                    // Once the line's centre reaches y 110 it holds there while screenTimer grows
                    // by 83 per frame, 61 frames in all unless fire adds 99999; otherwise it rises
                    // 6 pixels per frame. For a 20-pixel line the hold starts at subState 120.
                    if (screenTimer < 5000 && 220 - subState + screenFrames / 2 <= 110) {
                        if (firePressed) {
                            screenTimer += 99999;
                        }
                        screenTimer += 83;
                        subState = 220 + (screenFrames >> 1) - 110;
                        holding = 1;
                    }
                    GameUi.drawSoftLabels(14, -1);
                    graphics.setClip(0, 0, 176, 199);
                    graphics.drawImage(StageScreen.bufferImage, 0, 220 - subState, 20);
                    if (holding == 0) {
                        subState += 6;
                    }
                    if (keyState[13] < 0) {
                        GloftPSNI.playSound(2);
                        subState = -1;
                        screen = -1;
                        screenTimer = -1;
                        state = 5;
                        GloftPSNI.loadStringTable("/3", 2);
                        GloftPSNI.closeResource();
                        StageScreen.bufferImage = null;
                        StageScreen.bufferGraphics = null;
                        return;
                    }
                    break;
                }
            // Four pages of strings, each string followed by a blank line and the page wrapped to
            // 140 pixels. Slot 14 moves forward, the last page hides the forward label, and slot
            // 13 returns to the main menu.
            case 21:
                {
                    short[][] pages = {{475, 476}, {592}, {482, 483}, {865, 866, 867}};
                    GameUi2.clearScreen();
                    if (subState == -1) {
                        GloftPSNI.loadStringTable("/3", 1);
                        GloftPSNI.closeResource();
                    }
                    int page = subState > 0 ? subState : 0;
                    StringBuffer buffer = new StringBuffer(255);
                    for (int i = 0; i < pages[page].length; i++) {
                        buffer.append(GloftPSNI.decodeString(pages[page][i])).append("\n\n");
                    }
                    font.drawText(graphics, Actor.wrapText(buffer.toString(), 140), 88, 110, 3, 0);
                    GameUi.drawSoftLabels(0, page < pages.length - 1 ? 587 : -1);
                    if (keyState[14] < 0 && subState < pages.length - 1) {
                        subState++;
                    }
                    if (subState == -1) {
                        subState = 0;
                    }
                    if (keyState[13] < 0) {
                        GloftPSNI.playSound(2);
                        subState = -1;
                        state = 5;
                        GloftPSNI.loadStringTable("/3", 2);
                        GloftPSNI.closeResource();
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Fifteen key slots are allocated, and state 3 starts the boot loader on the first frame.
     */
    GameCanvas() {
        keyState = new byte[15];
        keyBuffer = new byte[15];
        state = 3;
    }

    /**
     * Only the first call after a show acts: keys are cleared, sound paused and garbage collected.
     */
    public final void hideNotify() {
        if (hidden) {
            return;
        }
        hidden = true;
        resetKeys();
        GloftPSNI.pauseSound();
        System.gc();
    }

    /**
     * Resumes after hideNotify: keys are cleared, a full redraw requested and lastFrameTime reset
     * so the hidden time is not counted in deltaTime. The boot loader restarts its current run at
     * step 0, and game loading reloads the sprite sets.
     */
    public final void showNotify() {
        if (!hidden) {
            return;
        }
        resetKeys();
        redrawAll = true;
        hidden = false;
        resumed = true;
        lastFrameTime = System.currentTimeMillis();
        if (state == 3) {
            subState = 0;
        } else if (state == 6) {
            try {
                Actor.loadSpriteSets(true);
            } catch (Exception e) {}
            GloftPSNI.closeResource();
        }
        System.gc();
        GloftPSNI.resumeSound();
        System.gc();
    }

    /**
     * run() stops after the current pass, since it loops only while state is 0 or more.
     */
    static void requestExit() {
        state = -1;
    }

    /**
     * Game loop. Each pass paints one frame synchronously unless hidden, may collect garbage, pads
     * the pass to 100 ms and calls GloftPSNI.tick; once state drops below 0 the application is
     * destroyed.
     */
    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        started = true;
        while (state >= 0) {
            long loopStart = System.currentTimeMillis();
            frameStart = System.currentTimeMillis();
            if (!hidden) {
                repaint();
                serviceRepaints();
            }
            // Garbage is collected when bits 1, 4 and 5 of frameCount are all set, e.g. at frames
            // 50 and 51, or when free memory is under 8192 bytes.
            if ((frameCount & 0x32) == 50 || Runtime.getRuntime().freeMemory() < 8192L) {
                collectGarbage();
            }
            long elapsed;
            // Waits in 1 ms sleeps until 100 ms have passed since the paint began; a pass of 1000
            // ms or more, or a clock that went back, skips the wait.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 1000L && elapsed >= 0L) {
                while (System.currentTimeMillis() - frameStart < 100L) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
            }
            // A very long frame means the application was suspended: simulate a hide/show cycle.
            if (System.currentTimeMillis() - loopStart > 10000L
                    && (state == 7 || state == 5 || state == 4 || Actor.pendingText != null || state == 17 && screen != 22)) {
                hideNotify();
                showNotify();
            }
            // Each pass in which slot 13 or 14 reads negative is counted, and on the eleventh such
            // pass every key is cleared and the count starts again.
            if ((keyState[13] < 0 || keyState[14] < 0) && softKeyRepeat++ >= 10) {
                softKeyRepeat = 0;
                resetKeys();
            }
            GloftPSNI.tick();
        }
        GloftPSNI.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    /**
     * Does nothing before run() starts or while hidden. An exception from updateState is printed
     * and the frame still ends normally, so the keys advance and the one-frame flags are cleared.
     */
    private static void paintFrame(Graphics target) {
        if (!started) {
            return;
        }
        if (hidden) {
            return;
        }
        frameTime = System.currentTimeMillis();
        deltaTime = frameTime - lastFrameTime;
        lastFrameTime = frameTime;
        totalTime += deltaTime;
        frameCount++;
        try {
            graphics = target;
            updateState();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }
        updateKeys();
        redrawAll = false;
        resumed = false;
        frameFlag = false;
    }

    /**
     * Ignored while pauseFrames is positive. A slot already held keeps its count, so repeat events
     * change nothing; a release not yet seen is replaced by a new press at 1.
     */
    protected final void keyPressed(int keyCode) {
        if (pauseFrames > 0) {
            return;
        }
        int key = mapKeyCode(keyCode);
        if (keyBuffer[key] > 0) {
            return;
        }
        if (keyBuffer[key] < 0) {
            keyBuffer[key] = 0;
        }
        if (keyBuffer[key] < 126) {
            keyBuffer[key]++;
        }
    }

    /**
     * Negates a held count so updateKeys sees the release on the next frame, e.g. 4 becomes -4.
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (keyBuffer[key] > 0) {
            keyBuffer[key] *= -1;
        }
    }

    // Maps a key code to a key slot: 1 up, 2 down, 3 left, 4 right, 5 fire, 6-12 number keys, 13 right soft key, 14 left soft key.
    private static int mapKeyCode(int keyCode) {
        usingGameAction = false;
        if (keyCode == 53) {
            return 5;
        }
        if (Math.abs(keyCode) != -6 && keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != -6 && keyCode != 202) {
            if (Math.abs(keyCode) != -7 && keyCode != -7 && keyCode != -22 && keyCode != 22 && keyCode != -7 && keyCode != 203) {
                if (keyCode == 35) {
                    return 12;
                }
                if (keyCode == 42) {
                    return 11;
                }
                if (keyCode == 48) {
                    return 6;
                }
                if (keyCode == 49) {
                    return 7;
                }
                if (keyCode == 50) {
                    return 1;
                }
                if (keyCode == 51) {
                    return 8;
                }
                if (keyCode == 52) {
                    return 3;
                }
                if (keyCode == 54) {
                    return 4;
                }
                if (keyCode == 55) {
                    return 9;
                }
                if (keyCode == 56) {
                    return 2;
                }
                if (keyCode == 57) {
                    return 10;
                }
                if (keyCode == 53) {
                    return 5;
                }
                try {
                    int result = 0;
                    int gameAction;
                    if ((gameAction = GloftPSNI.canvas.getGameAction(keyCode)) == 1) {
                        usingGameAction = true;
                        return 1;
                    }
                    if (gameAction == 2) {
                        usingGameAction = true;
                        return 3;
                    }
                    if (gameAction == 5) {
                        usingGameAction = true;
                        return 4;
                    }
                    if (gameAction == 6) {
                        usingGameAction = true;
                        return 2;
                    }
                    if (gameAction != 8) {
                        return 0;
                    }
                    usingGameAction = true;
                    return 5;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 13;
        }
        return 14;
    }

    /**
     * Consumes fire: firePressed drops and keyBuffer[5] resets, so the next updateKeys does not
     * raise it again.
     */
    static void clearFire() {
        firePressed = false;
        keyBuffer[5] = 0;
    }

    /**
     * Copies keyBuffer into keyState and ages it: a release becomes 0 after being seen once, and a
     * held count grows up to 126. Slots 13 and 14 are negated each time they grow, so a soft key
     * reads 1 on its press frame, -2 on the next and then 0, even while held. Fire counts only
     * when keyBuffer[5] is exactly 1 or -1.
     */
    private static void updateKeys() {
        firePressed = false;
        if (keyBuffer[5] == 1 || keyBuffer[5] == -1) {
            firePressed = true;
        }
        for (int i = 0; i < 15; i++) {
            keyState[i] = keyBuffer[i];
            if (keyBuffer[i] != 0) {
                if (keyBuffer[i] < 0) {
                    keyBuffer[i] = 0;
                } else if (keyBuffer[i] < 126) {
                    keyBuffer[i]++;
                    if (i >= 13) {
                        keyBuffer[i] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Clears both key arrays. A key still down is dropped and must be pressed again to register.
     */
    static void resetKeys() {
        for (int i = 0; i < 15; i++) {
            keyState[i] = 0;
            keyBuffer[i] = 0;
        }
    }

    /**
     * Requests garbage collection, then sleeps 10 ms; an interrupt is ignored.
     */
    static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(10L);
            return;
        } catch (Exception e) {
            return;
        }
    }
}
