/*
 * Static state here runs a three-lane rhythm minigame and the event and command routing around it.
 * initLevel or loadStageState must run first: they load a timeline of press/lane/release triplets,
 * build the rhythmSprites set and reset noteIndex, nextIndex and elapsed. drawScene is then called
 * once per frame to grade key presses against hitWindows, move the meter sprite by gradeBumps,
 * draw the falling tiles and advance elapsed. When the last note has passed, drawScene frees the
 * same sprites and the timeline. flushQueue replays queued command pairs, and handleEvent starts
 * levels or changes state for a few event ids.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
implements Runnable
{
    /**
     * Queued commands are replayed only while menuState is 0 or 21; in any other state the queue
     * is kept for a later call. commandCount counts ints, not commands, so each step consumes one
     * pair from commandStack.
     */
    private static void flushQueue() {
        if (menuState != 0 && menuState != 21) {
            return;
        }
        for (int i = 0; i < commandCount; i += 2) {
            runScript(commandStack[i], commandStack[i + 1]);
        }
        commandCount = 0;
    }


    /**
     * Event 0 starts a rhythm level. In mode 4 it first moves actor 0, then picks a random level,
     * mirrored when randomInt(0, 2) returns 0; in any other mode it starts level 4 unmirrored.
     * Events 17 and 19 switch to gameState 7 and phase 91. The return value is -1 on every path.
     */
    private static int handleEvent(int eventId) {
        if (eventId == 0) {
            if (mode == 4) {
                actors[0].setPosition(4864, 2048);
                moveUnitToPoint(actors[0], 4864, 2816, true);
                dirty = true;
                GloftPSNI.randomInt(2, 4);
                initLevel(GloftPSNI.randomInt(1, 6), GloftPSNI.randomInt(0, 2) == 0);
                // Sets the low ten bits of dirtyMask.
                dirtyMask |= 1023;
            } else {
                initLevel(4, false);
            }
        } else if (eventId == 17 || eventId == 19) {
            gameState = 7;
            phase = 91;
            isMessageReady = false;
        }
        return -1;
    }


    private static void initLevel(int level, boolean mirrored) {
        GloftPSNI.unloadSounds();
        // Level 1 maps to trackIndex 0, so it reads int array 3 below; level 4 reads array 6.
        trackIndex = level - 1;
        laneHeld = new boolean[3];
        noteIndex = 0;
        nextIndex = 0;
        elapsed = 0;
        GloftPSNI.openPack("/21");
        MainCanvas.loadSprite(0, overlays, 1, true, true, -1, false, true);
        MainCanvas.loadSprite(1, overlays, 0, true, true, -1, false, true);
        timeline = GloftPSNI.readIntArray(3 + trackIndex);
        GloftPSNI.closePack();
        // Mirroring swaps lanes 0 and 2 in each triplet and leaves lane 1 alone. It starts at
        // length-2, the lane entry of the last triplet, and steps back by 3; a length of 9 visits
        // indices 7, 4 and 1.
        if (mirrored) {
            int i = timeline.length - 2;
            while (i >= 0) {
                if (timeline[i] == 0) {
                    timeline[i] = 2;
                } else if (timeline[i] == 2) {
                    timeline[i] = 0;
                }
                i -= 3;
            }
        }
        GloftPSNI.loadSound(52);
        pressGraded = false;
        releaseGraded = false;
        int i = 0;
        while (i < 8) {
            rhythmSprites[i] = new Sprite2(overlays[0], 0, 0, null);
            ++i;
        }
        // Slot 6 uses the second overlay and serves as the press feedback sprite (pressFlash in
        // drawScene).
        rhythmSprites[6] = new Sprite2(overlays[1], 0, 0, null);
        rhythmSprites[2].setAnimation(2);
        // Sprite coordinates carry 8 fractional bits: 20736 is pixel column 81, the lane 0 column,
        // and 19456 is row 76, the hit line that tiles fall to.
        rhythmSprites[2].x = 20736;
        rhythmSprites[2].y = 19456;
        rhythmSprites[4].setAnimation(12);
        rhythmSprites[4].y = rhythmSprites[2].y;
        rhythmSprites[5].x = 0;
        rhythmSprites[5].y = rhythmSprites[2].y;
        rhythmSprites[0].setAnimation(0);
        rhythmSprites[0].x = 16640;
        rhythmSprites[0].y = 25600;
        rhythmSprites[1].setAnimation(1);
        rhythmSprites[1].x = rhythmSprites[0].x;
        rhythmSprites[1].y = rhythmSprites[0].y;
        rhythmSprites[6].x = 0;
        rhythmSprites[6].y = 10240;
        // -1 means no lane is held, so drawScene skips the lane highlight.
        activeLane = -1;
        phase = 17;
        Actor.setActive(true, 108);
        sprites[0].setAnimation(27);
        // drawScene restores this clip after drawing each long-note body.
        screenGraphics.setClip(0, 18, 130, 94);
        optionAOn = true;
    }


    // timeline holds triplets: press time, lane, release time
    private static void drawScene(Graphics g) {
        // The timeline must be loaded by initLevel or loadStageState before the first call. Each
        // call follows one order: grade input edges against the current note, retire it once its
        // release time has passed, apply grade effects, draw the meter, tiles and feedback, then
        // add frameDelta to elapsed.
        Sprite2 pressFlash = rhythmSprites[6];

        // At elapsed 0, which is only the first frame, the sound is started.
        if (elapsed == 0) {
            GloftPSNI.playSound(levelId, 1);
            MainCanvas.autoAdvance = false;
        }

        // A grade of -1 means nothing was graded this frame; 0 is the best and 4 a miss.
        int pressGrade = -1;
        int releaseGrade = -1;
        if (noteIndex < timeline.length) {
            // Key slots 3, 5 and 4 map to lanes 0, 1 and 2 in that order.
            int[] keys = new int[] { keyStates[3], keyStates[5], keyStates[4] };
            int lane = 0;
            while (lane < 3) {
                // Comparing against laneHeld reacts only to the frame a key goes down or up, not
                // while it stays held.
                if (keys[lane] > 0 && !laneHeld[lane]) {
                    activeLane = lane;
                    // The shift binds after the sum, so lane 2 gives (81+34)<<8, which is 29440.
                    rhythmSprites[4].x = 81 + 17 * lane << 8;
                    // Only the first press per note is graded. A press in the wrong lane scores 4.
                    if (!pressGraded) {
                        pressFlash.x = rhythmSprites[4].x;
                        pressGrade = 4;
                        if (lane == timeline[noteIndex + 1]) {
                            pressGrade = 0;
                            // The grade becomes the first index whose window around the press time
                            // contains elapsed; outside all of windows 0 to 3 it stays 4.
                            while (pressGrade < 4 && (timeline[noteIndex] - hitWindows[pressGrade] > elapsed || elapsed > timeline[noteIndex] + hitWindows[pressGrade])) {
                                ++pressGrade;
                            }
                        }
                        pressGraded = true;
                    }
                } else if (keys[lane] <= 0 && laneHeld[lane]) {
                    activeLane = -1;
                    // A release is graded only for long notes, whose span from press to release is
                    // at least 593.
                    if (!releaseGraded && timeline[noteIndex + 2] - timeline[noteIndex] >= 593) {
                        releaseGrade = 4;
                        if (lane == timeline[noteIndex + 1]) {
                            releaseGrade = 0;
                            while (releaseGrade < 4 && (timeline[noteIndex + 2] - hitWindows[releaseGrade] > elapsed || elapsed > timeline[noteIndex + 2] + hitWindows[releaseGrade])) {
                                ++releaseGrade;
                            }
                        }
                        releaseGraded = true;
                    }
                }
                laneHeld[lane] = keys[lane] > 0;
                ++lane;
            }
        } else {
            activeLane = -1;
        }

        // A note is retired once elapsed passes its release time if it was pressed, or the release
        // time plus 2 if not. Any grade still missing then becomes 4.
        if (noteIndex < timeline.length && (pressGraded && elapsed > timeline[noteIndex + 2] || !pressGraded && elapsed > timeline[noteIndex + 2] + 2)) {
            int flashX = 81 + 17 * timeline[noteIndex + 1] << 8;
            if (!pressGraded) {
                pressGrade = 4;
                pressFlash.x = flashX;
            }
            if (!releaseGraded) {
                releaseGrade = 4;
            }
            pressGraded = false;
            releaseGraded = false;
            noteIndex += 3;
            // Grades 3 and 4 play the miss animation on sprite 5 at the note's lane.
            if (pressGrade >= 3) {
                rhythmSprites[5].facing = -1;
                rhythmSprites[5].setAnimation(13);
                rhythmSprites[5].x = flashX;
            }
        }

        // nextIndex admits at most one triplet per frame, once elapsed is within 5000 of its press
        // time. Tiles are drawn for noteIndex up to nextIndex-3.
        if (nextIndex < timeline.length && elapsed >= timeline[nextIndex] - 5000) {
            nextIndex += 3;
        }

        if (pressGrade >= 0 || releaseGrade >= 0) {
            if (pressGrade >= 0) {
                rhythmSprites[1].x += gradeBumps[pressGrade] << 8;
            }
            // A release bump is applied only when it is positive, so a poor release never lowers
            // the meter.
            if (releaseGrade >= 0 && gradeBumps[releaseGrade] << 8 > 0) {
                rhythmSprites[1].x += gradeBumps[releaseGrade] << 8;
            }
            // The meter is clamped to pixels 8 through 122.
            if (rhythmSprites[1].x > 31232) {
                rhythmSprites[1].x = 31232;
            }
            if (rhythmSprites[1].x < 2048) {
                rhythmSprites[1].x = 2048;
            }
            if (pressGrade >= 0) {
                pressFlash.facing = -1;
                // Grade 0 uses flash animation 0, grades 1 and 2 use 1, and grades 3 and 4 use 2.
                if (pressGrade == 0) {
                    pressFlash.setAnimation(0);
                } else if (pressGrade == 1 || pressGrade == 2) {
                    pressFlash.setAnimation(1);
                } else {
                    pressFlash.setAnimation(2);
                }
            }
        }

        rhythmSprites[0].draw(g);
        rhythmSprites[1].draw(g);

        if (activeLane >= 0) {
            rhythmSprites[4].draw(g);
            rhythmSprites[4].advanceFrame();
        }

        rhythmSprites[2].draw(g);

        Sprite2 tile = rhythmSprites[3];
        int tileIndex = nextIndex - 3;
        while (tileIndex >= noteIndex) {
            int laneIndex = timeline[tileIndex + 1];
            int pressTime = timeline[tileIndex];
            // A tile falls linearly from row 17 when 5000 remain down to row 76 at its press time,
            // then stays there. With 2500 remaining: 76 - 2500*59/5000 = 76 - 29 = 47.
            int tileY = 76 - Math.max(0, pressTime - elapsed) * 59 / 5000;
            int tileX = 81 + 17 * laneIndex;
            tile.setAnimation(3 + laneIndex);
            tile.x = tileX << 8;
            tile.y = tileY << 8;
            tile.draw(g);

            int releaseEnd = timeline[tileIndex + 2];
            // Long notes draw a body in 4-pixel steps (1024) from the tile up to the release row,
            // then a cap 2 pixels (512) below it.
            if (releaseEnd - pressTime >= 593) {
                int releaseY = 76 - Math.max(0, releaseEnd - elapsed) * 59 / 5000;
                int clipY = releaseY + 2;
                // clipRect intersects the clip set in initLevel, so the body shows only from clipY
                // down to row 72.
                g.clipRect(0, clipY, 130, 72 - clipY + 1);
                tile.setAnimation(6 + laneIndex);

                int endY = releaseY << 8;
                tile.y -= 1024;
                while (tile.y > endY) {
                    tile.draw(g);
                    tile.y -= 1024;
                }
                g.setClip(0, 18, 130, 54);
                tile.y = endY + 512;
                tile.setAnimation(9 + laneIndex);
                tile.draw(g);
                g.setClip(0, 18, 130, 94);
            }
            tileIndex -= 3;
        }

        // An x of 0 means sprite 5 is hidden; it is reset to 0 once its animation finishes.
        if ((tile = rhythmSprites[5]).x > 0) {
            tile.draw(g);
            if (tile.isFinished()) {
                tile.x = 0;
            } else {
                tile.advanceFrame();
            }
        }

        if (pressFlash.x > 0) {
            pressFlash.draw(g);
            if (!pressFlash.isFinished()) {
                pressFlash.advanceFrame();
            } else {
                pressFlash.x = 0;
            }
        }

        // elapsed advances by the frame's time delta, truncated to int.
        elapsed += (int) (frameDelta & -1L);
        // Once every note is retired, noteIndex equals the timeline length, so index noteIndex-1
        // is the last release time. The game ends 3000 after it.
        if (noteIndex >= timeline.length && elapsed >= timeline[noteIndex - 1] + 3000) {
            // The meter's pixel position minus 65, the middle of the 130-pixel width; zero or more
            // counts as a win.
            int result = (rhythmSprites[1].x >> 8) - 65;
            overlays[0] = null;
            overlays[1] = null;
            // Clearing starts at index 8, so rhythmSprites needs at least nine slots.
            int i = 8;
            while (i >= 0) {
                rhythmSprites[i] = null;
                --i;
            }
            GloftPSNI.stopSound(levelId);
            timeline = null;
            Actor.setActive(false, 108);
            sprites[0].setAnimation(0);
            phase = 0;
            g.setClip(0, 0, 130, 130);
            // A win resets difficulty to -1, as does a loss once difficulty has reached 2; any
            // other loss raises it by one.
            if (result >= 0 || difficulty >= 2) {
                difficulty = -1;
            } else {
                ++difficulty;
            }
            if (result >= 0) {
                adjustStat(0, 25, 10);
                phase = 7;
            }
            MainCanvas.lookupTile(17, result);
        }
    }


    private static void loadStageState(int stage, boolean newGame, int tier) {
        MainCanvas.isReversed = false;
        if (newGame) {
            // A new game forces tier 4, which selects offset 0 within the group of four tracks.
            tier = 4;
        }
        pauseTimer = 5;
        hintShown = false;
        hitLocked = false;
        GloftPSNI.openPack("/22");
        int[] trackTable = GloftPSNI.readIntArray(36);
        // The track is the table entry for the current actor times 4, plus 4 minus tier; entry 2
        // at tier 3 gives 9.
        MainCanvas.chosenTrack = trackTable[actors[currentLevel3].frameData[41] - 1] * 4 + (4 - tier);
        MainCanvas.trackIndex = chosenTrack;
        timeline = GloftPSNI.readIntArray(0 + trackIndex);
        GloftPSNI.closePack();
        if (newGame) {
            lives = 4;
            // Hard mode needs flag bit 256 clear, bit 8192 set and currentLevel3 between 24 and 26
            // inclusive.
            hardMode = (progressFlags & 256) == 0 && (progressFlags & 8192) != 0 && currentLevel3 >= 24 && currentLevel3 <= 26 ? true : false;
            bonusActive = false;
            resultKind = 0;
            inSetup = true;
            // tier is reused here for the value passed to startSegment, and below as a loop
            // counter.
            tier = actors[currentLevel3].frameData[38];
            MainCanvas.startSegment(GloftPSNI.getText(1223), 85, tier, false);
            blinkTimer = 0;
            exiting = true;
            combo = 0;
            missCount = 0;
            finished = false;
            phase = 18;
        }
        gainPoints = 0;
        // One bonus unit for each triplet in the timeline.
        MainCanvas.bonusRate = timeline.length / 3;
        hitHistory = new int[100];
        tier = 0;
        while (tier < 100) {
            hitHistory[tier] = 2;
            ++tier;
        }
        // This mode tracks five lanes, where initLevel uses three.
        laneHeld = new boolean[5];
        noteIndex = 0;
        nextIndex = 0;
        elapsed = 0;
        GloftPSNI.openPack("/21");
        MainCanvas.loadSprite(8, overlays, 0, true, true, -1, false, true);
        MainCanvas.loadSprite(0, overlays, 1, true, true, -1, false, true);
        GloftPSNI.closePack();
        pressGraded = false;
        releaseGraded = false;
        int i = 0;
        while (i < 8) {
            rhythmSprites[i] = new Sprite2(overlays[0], 0, 0, null);
            ++i;
        }
        rhythmSprites[6] = new Sprite2(overlays[1], 0, 0, null);
        rhythmSprites[2].setAnimation(0);
        rhythmSprites[2].x = 16640;
        rhythmSprites[2].y = 20736;
        rhythmSprites[6].x = 0;
        rhythmSprites[6].y = 10240;
        rhythmSprites[1].setAnimation(27);
        rhythmSprites[1].x = 2560;
        rhythmSprites[1].y = 21248;
        activeLane = -1;
        phase = 18;
        Actor.setActive(true, 108);
        savedAnimations = new int[sprites.length];
        i = 0;
        while (i < sprites.length) {
            if (sprites[i] != null) {
                sprites[i].setAnimation(27);
                // Each sprite's facing is stored, not its animation; slots whose sprite is null
                // stay 0.
                savedAnimations[i] = sprites[i].facing;
            }
            ++i;
        }
        screenGraphics.setClip(0, 18, 130, 94);
    }

    static byte[] buffer;
    static int gameState;
    static int flagCheck;
    static boolean bonusActive;
    static int[] palette;
    static byte[] encodedData;
    static Sprite2[] sprites;
    static Sprite[][] frameSets;
    static Actor[] actors;
    static int menuState;
    static int phase;
    static int cursor3;
    static int mode;
    static int cursor4;
    static int dirtyMask;
    static int blinkTimer;
    static int progressFlags;
    /**
     * Holds commands as consecutive int pairs, each pair passed to runScript.
     */
    static int[] commandStack;
    static int commandCount;
    static boolean optionAOn;
    /**
     * Timing windows for grades 0 to 3; index 4 is never read.
     */
    static final int[] hitWindows;
    /**
     * Pixel meter offsets for grades 0 to 4, shifted left by 8 when applied.
     */
    static final byte[] gradeBumps;
    static int[] timeline;
    /**
     * Start of the oldest triplet that is not yet retired, always a multiple of 3.
     */
    static int noteIndex;
    /**
     * One past the last triplet whose tile is visible.
     */
    static int nextIndex;
    static int trackIndex;
    static int elapsed;
    static Sprite[] overlays;
    static Sprite2[] rhythmSprites;
    /**
     * Lane whose key is down, or -1.
     */
    static int activeLane;
    /**
     * Key state from the previous frame, one entry per lane, used to detect press and release
     * edges.
     */
    static boolean[] laneHeld;
    /**
     * Set once the current note's press has been graded; both flags are cleared when the note
     * retires.
     */
    static boolean pressGraded;
    static boolean releaseGraded;
    /**
     * Counts consecutive losses in the rhythm level, reset to -1.
     */
    static int difficulty;
    static boolean inSetup;
    static boolean finished;
    static boolean exiting;
    static boolean hitLocked;
    static boolean hintShown;
    static boolean isReversed;
    static boolean hardMode;
    static int resultKind;
    static int lives;
    static int gainPoints;
    static int bonusRate;
    static int combo;
    static int missCount;
    static int[] savedAnimations;
    static int chosenTrack;
    static int pauseTimer;
    static int[] hitHistory;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static long frameDelta;
    static boolean autoAdvance;
    static int levelId;
    static boolean dirty;
    static long[] timestamps;
    static int currentLevel3;
    static boolean isMessageReady;

    static {
        buffer = new byte[252];
    }
}
