/*
 * Provides the game's UI helpers: a timed double-value mode, screen wipes and an iris-style
 * transition, a scrolling HUD strip, pop-up menus and list dialogs, the character-creation title
 * screen, save and load through the MIDP record store, and scene-script parsing and playback. All
 * methods are static and share state through fields on GameCanvas, StageScreen and Actor rather
 * than through parameters. For example, setupMenu fills menuState and the menu arrays,
 * handleMenuInput moves the selection, and drawMenu renders it. loadScenes must run before
 * playScene, which uses the track offsets it recorded; endScene then releases those tracks.
 * Several drawing routines reuse GameCanvas.counters and values as scratch space, so their frames
 * must not overlap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameUi2 {
	// Per-frame update: runs the armed timer, or starts it when key 12 is pressed.
	static final void updateCountdown() {
		// While the timer runs, only tickCountdown acts. A new start needs key 12 to be in state 1
		// and countdownStep to be 0, and startCountdown raises countdownStep, so a second press
		// has no effect until countDown has brought the step back to 0.
		if (GameCanvas.countdownActive) {
			GameCanvas.tickCountdown();
		} else if (GameCanvas.keyState[12] == 1 && GameCanvas.countdownStep == 0) {
			startCountdown();
		}
	}

	// Countdown timer decrement helper with HUD flag toggles.
	static void countDown() {
		// Steps down only while the timer is not armed. Each step sets dirty bits 0x78 (bits 3 to
		// 6) so the HUD redraws, and reaching 0 switches uiActors[21] to sequence 35, undoing the
		// 36 set on start.
		if (GameCanvas.countdownStep > 0 && !GameCanvas.countdownActive) {
			GameCanvas.countdownStep--;
			GameCanvas.dirtyFlags |= 0x78;
			if (GameCanvas.countdownStep == 0) {
				GameCanvas.uiActors[21].setSeq(35);
				return;
			}
		}
		// Also covers a step that was already 0 on entry, and an armed timer with a step of 0, so
		// sequence 35 is reapplied on those frames too.
		if (GameCanvas.countdownStep == 0) {
			GameCanvas.uiActors[21].setSeq(35);
		}
	}

	// Starts the timed mode; on first start also snapshots the player's stats and arms the timer.
	private static void startCountdown() {
		// statChangePairs is created once with room for twice the stats length, so that length must not
		// grow later.
		GameCanvas.countdownStep++;
		// Start time in milliseconds, the reference point for the armed timer's ticks.
		GameCanvas.lastCountdownTick = System.currentTimeMillis();
		GloftPSNI.playSound(5);
		GameCanvas.uiActors[21].setSeq(36);
		Actor.setState(true, 76);
		GameCanvas.actors[0].setSeq(117);
		// The snapshot and stat boosts run only while the timer is not yet armed; countdownActive
		// is set at the very end, so they happen once per activation.
		if (!GameCanvas.countdownActive) {
			Actor unit = GameCanvas.characters[0];
			if (StageScreen.statChangePairs == null) {
				// Two slots per stat. A stats array of 3 gives 6 ints, filled below as {s0, s0,
				// s1, s1, s2, s2}, so each pair starts with the old and new value equal.
				StageScreen.statChangePairs = new int[(unit.stats.length << 1)];
			}
			int i = 0;
			// Clears the previous change lines before a new snapshot is taken.
			for (i = 0; i < StageScreen.statChangeLines.length; i++) {
				StageScreen.statChangeLines[i] = null;
			}
			for (i = 0; i < unit.stats.length; i++) {
				StageScreen.statChangePairs[i << 1] = unit.stats[i];
				StageScreen.statChangePairs[(i << 1) + 1] = unit.stats[i];
			}
			// Three stats are raised by 10 through BattleScreen and stat 26 by 1024 on the unit
			// directly, all after the snapshot, so the pairs keep the values from before the
			// boost.
			BattleScreen.adjustStat(0, 15, 10);
			BattleScreen.adjustStat(1, 24, 10);
			BattleScreen.adjustStat(2, 25, 10);
			unit.adjustStat(26, 1024);
			// Clears the cursor target and queues screen 7, just before marking the timer armed.
			GameCanvas.cursorTarget = -1;
			GameCanvas.nextScreen = 7;
			GameCanvas.countdownActive = true;
		}
	}

	// Doubles the amount while the timer is armed.
	static final int doubleDuringCountdown(int amount) {
		// Shift left by one: 15 becomes 30 while armed and stays 15 otherwise.
		return GameCanvas.countdownActive ? amount << 1 : amount;
	}

	/**
	 * Does nothing for an empty slot. Otherwise it drops the sprite's images, nulls the slot so
	 * the sprite can be collected, and asks for a collection at once.
	 */
	static void releaseImage(int i) {
		if (GameCanvas.uiSprites[i] != null) {
			GameCanvas.uiSprites[i].clearImages();
			GameCanvas.uiSprites[i] = null;
			System.gc();
		}
	}

	// Fills the screen black in proportion to progress; true once complete.
	static boolean drawScreenWipe(int progress, int mode) {
		// Resets the clip to the full 176 by 220 screen, since earlier drawing may have narrowed
		// it.
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		GameCanvas.graphics.setColor(0);
		// Clamps progress at 500, so any larger value draws the finished state.
		if (progress > 500) {
			progress = 500;
		}
		// Scales progress to 0..256. Progress 250 gives fill 128 and a width of 176 * 128 >> 8 =
		// 88 px.
		int fill = (progress << 8) / 500;
		if (mode == 0) {
			// Mode 0 grows a black rectangle from the left edge: 88 px wide at progress 250 and
			// the full 176 px at 500.
			GameCanvas.graphics.fillRect(0, 0, 176 * fill >> 8, 220);
		} else if (mode == 1) {
			// Mode 1 starts the rectangle at filledW and covers the rest of the width. It covers
			// the whole screen at progress 0 and shrinks to zero width at 500. Any other mode
			// draws nothing but still reports progress.
			int filledW = 176 * fill >> 8;
			GameCanvas.graphics.fillRect(176 - (176 - filledW), 0, 176 - filledW, 220);
		}
		// Callers can step progress each frame and stop once this returns true.
		return progress >= 500;
	}

	/**
	 * Draws one 23 px tall band: an 8 px edge, a 7 px centre and another 8 px edge (8 + 7 + 8).
	 * This matches the 23 px row pitch of drawBanner and the HUD strip height. With underline set,
	 * the 190 px band ends at x. Otherwise it starts 40 px left of x, in the other colour pair.
	 */
	private static void drawBar(int x, int y, boolean underline) {
		int h = 190;
		if (underline) {
			GameCanvas.graphics.setColor(15370241);
			GameCanvas.graphics.fillRect(x - h, y + 8, h, 7);
			GameCanvas.graphics.setColor(11428867);
			GameCanvas.graphics.fillRect(x - h, y, h, 8);
			GameCanvas.graphics.fillRect(x - h, y + 8 + 7, h, 8);
		} else {
			GameCanvas.graphics.setColor(55788);
			GameCanvas.graphics.fillRect(x - 40, y + 8, 190, 7);
			GameCanvas.graphics.setColor(3902177);
			GameCanvas.graphics.fillRect(x - 40, y, 190, 8);
			GameCanvas.graphics.fillRect(x - 40, y + 8 + 7, 190, 8);
		}
	}

	// Bottom HUD strip with either the animated indicator or the cached caption.
	public static void drawLoadingBar(int filled, boolean animating) {
		// Background of the strip from y 179 to 201, the same 23 px height as drawBar.
		GameCanvas.graphics.setColor(12649828);
		GameCanvas.graphics.fillRect(0, 179, 176, 23);
		// With underline set, the bar ends at x = filled. Filled 100 spans -90..100, so only
		// 0..100 is visible.
		drawBar(0 + filled, 179, true);
		if (animating) {
			// The indicator slides right 4 px per frame and stops once x reaches 154 or more (from
			// 0 it halts at 156). It holds still while uiActors[19] plays animation 2.
			if (GameCanvas.uiActors[19].anim != 2) {
				// counters[0] is shared with the banner, wedge and scroll code, so they
				// must not run on the same frames.
				if (GameCanvas.counters[0] < 154) {
					GameCanvas.counters[0] += 4;
				}
			}
			GameCanvas.uiActors[19].draw(GameCanvas.graphics, GameCanvas.counters[0], 187, 0);
			GameCanvas.uiActors[19].advance();
		} else {
			// The caption is decoded lazily from string 524 when it is missing or a restart is
			// flagged. The frame that decodes it draws no text; later frames draw it centred at x
			// 88. Without loaded string data, nothing is drawn.
			if (GameCanvas.cachedText == null || GameCanvas.restarting) {
				if (GloftPSNI.stringData != null) {
					GameCanvas.cachedText = GloftPSNI.decodeString(524);
				}
			} else {
				GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.cachedText, 88, 187, 17, 0);
			}
		}
	}

	// Slide-in striped banner animation.
	public static void drawBanner() {
		// The animation lasts for counter values 0 to 13 and draws nothing afterwards.
		if (GameCanvas.counters[0] >= 14) {
			return;
		}
		int y = 0;
		// counters[0] is the frame counter here: 6 gives an offset of 186 px.
		int morph = (GameCanvas.counters[0] * 31);
		// Odd rows are positioned from the right edge, so they move left by the same 31 px per
		// frame that even rows move right.
		int w = 176 - morph;
		boolean toggleFrame = true;
		int x = 0;
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		// Ten rows at y 0, 23, ..., 207 cover the 220 px screen. At counter 0 the even-row bands
		// end at x 0 and are off screen; at counter 6 they span -4..186 and cover the full width.
		while (y < 220) {
			x = toggleFrame ? morph : w;
			drawBar(x, y, toggleFrame);
			toggleFrame = !toggleFrame;
			y += 23;
		}
		// The caption follows the sliding offset for the first seven frames. Counter 6 puts it at
		// x 186 - 95 = 91.
		if (GameCanvas.counters[0] < 7) {
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(524), morph - 95, 100, 17, 0);
		}
	}

	/**
	 * The step is (end - start) / 19 with integer division. stepTransition adds it once per frame,
	 * so a move from 0 to 95 advances 5 px per frame and lands on 95 at frame 19. The transition
	 * takes over through nextScreen 86 with autoPlay off.
	 */
	static void startTransition(int x0, int y0, int x1, int y1, int dir) {
		GameCanvas.transitionX = x0;
		GameCanvas.transitionY = y0;
		GameCanvas.transitionStepX = (x1 - x0) / 19;
		GameCanvas.transitionStepY = (y1 - y0) / 19;
		GameCanvas.transitionFrame = 0;
		GameCanvas.transitionDirection = dir;
		GameCanvas.autoPlay = false;
		GameCanvas.nextScreen = 86;
	}

	static boolean stepTransition() {
		int factor;
		// factor counts 0..20 for direction -1 and 20..0 for any other direction, so the opening
		// shape grows or shrinks over 21 calls.
		factor = GameCanvas.transitionDirection == -1 ? GameCanvas.transitionFrame : 20 - GameCanvas.transitionFrame;
		// factor 0 blacks out the whole play area (y 25 to 198) instead of drawing a zero-sized
		// shape.
		if (factor <= 0) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 25, 176, 174);
		} else {
			// factor 10 gives scale 20 and rotation 80. The rotation is masked to 0..255, so it
			// wraps after a full turn.
			drawWedge(factor * 2, (factor * 8 & 255), GameCanvas.transitionX, GameCanvas.transitionY, 0);
		}
		// Returns true on the 21st call; autoPlay ends true only for direction 1.
		if (GameCanvas.transitionFrame >= 20) {
			GameCanvas.autoPlay = GameCanvas.transitionDirection == 1;
			GameCanvas.backgroundColor = 0;
			return true;
		}
		GameCanvas.transitionFrame++;
		GameCanvas.transitionX += GameCanvas.transitionStepX;
		GameCanvas.transitionY += GameCanvas.transitionStepY;
		return false;
	}

	// Fills everything outside a scaled, rotated 10-point shape (iris wipe).
	private static void drawWedge(int scale, int rot, int cx, int cy, int color) {
		// Ten outline vertices, x in row 0 and y in row 1. After the multiply by scale, each is
		// shifted right by 8: scale 40 maps 2304 to 360.
		int[][] poly = { { 0, 768, 2304, 1024, 1280, 0, -1280, -1024, -2304, -768 },
				{ -2048, -512, -256, 768, 2048, 1024, 2048, 768, -256, -512 } };
		int i = 0;
		int maxX = 0;
		int maxY = 0;
		// Each product with these is shifted right by 8, so the rotation treats the results as
		// fixed point with 8 fraction bits.
		int cosT = GloftPSNI.cosine(rot);
		int sinT = GloftPSNI.sine(rot);
		for (i = 0; i < poly[0].length; i++) {
			int px = (((poly[0][i] * scale) >> 8));
			int py = (((poly[1][i] * scale) >> 8));
			// The rotated points go into counters (x) and values (y), indices 0 to 9. This
			// overwrites counters[0], which the banner and HUD strip use as their frame value.
			GameCanvas.counters[i] = (((px * cosT - py * sinT) >> 8) + cx);
			GameCanvas.values[i] = (((px * sinT + py * cosT) >> 8) + cy);
		}
		// Vertex 10 repeats vertex 0 so lookups of an index plus 1 wrap without a modulo.
		GameCanvas.counters[10] = GameCanvas.counters[0];
		GameCanvas.values[10] = GameCanvas.values[0];
		// Slots 0 to 3 end up holding the index of the leftmost, topmost, rightmost and bottommost
		// vertex. Only the even vertices 0, 2, 4, 6 and 8 are compared, starting from vertex 0.
		int[] extremas = new int[5];
		for (int k = 2; k < 10; k += 2) {
			if (GameCanvas.counters[k] < GameCanvas.counters[extremas[0]]) {
				extremas[0] = k;
			}
			if (GameCanvas.values[k] < GameCanvas.values[extremas[1]]) {
				extremas[1] = k;
			}
			if (GameCanvas.counters[k] > GameCanvas.counters[extremas[2]]) {
				extremas[2] = k;
			}
			if (GameCanvas.values[k] > GameCanvas.values[extremas[3]]) {
				extremas[3] = k;
			}
		}
		GameCanvas.graphics.setClip(0, 25, 176, 174);
		GameCanvas.graphics.setColor(color);
		// Each pair takes its x from one extreme and its y from another, giving a corner of the
		// bounding box. The first pair, left x with top y, is the top-left corner.
		int[][] pairs = {
				{ extremas[0], extremas[1] },
				{ extremas[2], extremas[1] },
				{ extremas[2], extremas[3] },
				{ extremas[0], extremas[3] }
		};
		// Slot 4 repeats the leftmost index, so extremas[j + 1] walks left, top, right, bottom and
		// back to left.
		extremas[4] = extremas[0];
		int j = 0;
		while (j < pairs.length) {
			// o1 is the even vertex after extreme j. If it is already the next extreme, two
			// triangles fill between the box corner and that edge. If not, four triangles also
			// cover the gap through o1.
			int o1 = (extremas[j] + 2) % 10;
			int o2 = extremas[j + 1];
			if (o1 == o2) {
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[pairs[j][0]], GameCanvas.values[pairs[j][1]],
						GameCanvas.counters[extremas[j]], GameCanvas.values[extremas[j]],
						GameCanvas.counters[o2], GameCanvas.values[o2]);
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[extremas[j] + 1], GameCanvas.values[extremas[j] + 1],
						GameCanvas.counters[extremas[j]], GameCanvas.values[extremas[j]],
						GameCanvas.counters[o2], GameCanvas.values[o2]);
			} else {
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[pairs[j][0]], GameCanvas.values[pairs[j][1]],
						GameCanvas.counters[extremas[j]], GameCanvas.values[extremas[j]],
						GameCanvas.counters[o1], GameCanvas.values[o1]);
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[extremas[j] + 1], GameCanvas.values[extremas[j] + 1],
						GameCanvas.counters[extremas[j]], GameCanvas.values[extremas[j]],
						GameCanvas.counters[o1], GameCanvas.values[o1]);
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[pairs[j][0]], GameCanvas.values[pairs[j][1]],
						GameCanvas.counters[o2], GameCanvas.values[o2],
						GameCanvas.counters[o1], GameCanvas.values[o1]);
				GameCanvas.graphics.fillTriangle(
						GameCanvas.counters[o1 + 1], GameCanvas.values[o1 + 1],
						GameCanvas.counters[o2], GameCanvas.values[o2],
						GameCanvas.counters[o1], GameCanvas.values[o1]);
			}
			j++;
		}
		// Four rectangles fill everything outside the bounding box within the play area:
		// full-height strips left and right of it, plus bands above and below between those
		// strips.
		GameCanvas.graphics.fillRect(0, 25, GameCanvas.counters[extremas[0]] - 0, 174);
		GameCanvas.graphics.fillRect(GameCanvas.counters[extremas[0]], 25,
				GameCanvas.counters[extremas[2]] - GameCanvas.counters[extremas[0]],
				GameCanvas.values[extremas[1]] - 25);
		GameCanvas.graphics.fillRect(GameCanvas.counters[extremas[2]], 25, 176 - GameCanvas.counters[extremas[2]], 174);
		GameCanvas.graphics.fillRect(GameCanvas.counters[extremas[0]], GameCanvas.values[extremas[3]],
				GameCanvas.counters[extremas[2]] - GameCanvas.counters[extremas[0]], 199 - GameCanvas.values[extremas[3]]);
	}

	static void startScroll(int color, int target) {
		// Starting value is target - 5, clamped to 2..255. Target 3 gives 2, 100 gives 95 and 400
		// gives 255. Screen 87 then runs with autoPlay off over the given background colour.
		GameCanvas.counters[0] = Math.max(Math.min(target - 5, 255), 2);
		GameCanvas.autoPlay = false;
		GameCanvas.backgroundColor = color;
		GameCanvas.nextScreen = 87;
	}

	/**
	 * Turns autoPlay back on and reports completion, so it can serve directly as a step's return
	 * value.
	 */
	static boolean markDone() {
		GameCanvas.autoPlay = true;
		return true;
	}

	// Switch to screen state 22, for the given location.
	static void enterState(int location) {
		// Sets screen directly and sets nextScreen to -1, so no queued switch overrides the new
		// state. The screen timer restarts at 0.
		GameCanvas.currentLocation = location;
		GameCanvas.subState = 0;
		GameCanvas.screen = 22;
		GameCanvas.restartAfterExit = true;
		GameCanvas.nextScreen = -1;
		GameCanvas.screenTimer = 0;
	}

	// Prepare an in-game scrollable menu list; optionally add a footer item.
	static void setupMenu(int itemCount, int highlight, boolean footer) {
		// The footer takes one extra row after the items, so itemCount 3 with a footer gives 4
		// rows.
		int rows = itemCount;
		if (footer) {
			rows = itemCount + 1;
		}
		// menuState layout: 0 selected row, 1 row count, 2 title text, 3 subtitle text, 5 action
		// on select, 6 saved cursor of the selected row; highlight must be below the row count.
		GameCanvas.menuState[1] = rows;
		GameCanvas.menuState[0] = highlight;
		for (int i = 0; i < rows; i++) {
			// Every row starts with string 241, no cursor icon and no suffix text. Callers
			// overwrite the rows they use after this call.
			GameCanvas.menuItems[i] = 241;
			GameCanvas.menuItemColors[i] = -1;
			GameCanvas.menuItemTexts[i] = null;
		}
		if (footer) {
			// The footer row uses string 0, or 902 on screen 32, and always shows cursor icon 21.
			GameCanvas.menuItems[rows - 1] = 0;
			if (GameCanvas.screen == 32) {
				GameCanvas.menuItems[rows - 1] = 902;
			}
			GameCanvas.menuItemColors[rows - 1] = 21;
		}
		// handleMenuInput confirms on fire only while slot 4 is -1, and then switches to the
		// screen in slot 5. Both start cleared.
		GameCanvas.menuState[4] = -1;
		GameCanvas.menuState[5] = -1;
		// Saves the highlighted row's own cursor before handleMenuInput replaces it with 17, so it
		// can be restored when the selection moves.
		GameCanvas.menuState[6] = GameCanvas.menuItemColors[highlight];
	}

	// Render currently configured menu, anchoring near a UI element if requested.
	static void drawMenu(boolean preDraw, boolean anchored) {
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		int i = 0;
		int w = 0;
		String label = null;
		// First pass: the box width is the widest label, including any suffix text. Rows with
		// negative string ids are skipped here.
		while (i < GameCanvas.menuState[1]) {
			if (GameCanvas.menuItems[i] >= 0) {
				label = GloftPSNI.decodeString(GameCanvas.menuItems[i]);
				if (GameCanvas.menuItemTexts[i] != null) {
					label = label + GameCanvas.menuItemTexts[i];
				}
				GameCanvas.font.measureText(label);
				if (SpriteFont.textWidth > w) {
					w = SpriteFont.textWidth;
				}
			}
			i++;
		}
		// The subtitle strip is drawn only in the full pass, so only then does its width count.
		if (!preDraw) {
			GameCanvas.font.measureText(GloftPSNI.decodeString(GameCanvas.menuState[3]));
			if (SpriteFont.textWidth > w) {
				w = SpriteFont.textWidth;
			}
		}
		GameCanvas.font.measureText(GloftPSNI.decodeString(GameCanvas.menuState[2]));
		if (SpriteFont.textWidth > w) {
			w = SpriteFont.textWidth;
		}
		// A row is twice the font height: textHeight 10 gives rowH 20.
		int rowH = (SpriteFont.textHeight << 3) >> 2;
		int h = GameCanvas.menuState[1] * rowH;
		// Title strip 18 + subtitle strip 18 + rows + 1. Three rows of 20 give 97.
		int menu_h = 18 + 18 + h + 1;
		// 52 px of padding for the cursor icon and margins, capped at 170 px.
		w += 52;
		int menu_x0 = 0;
		int menu_y0 = 0;
		if (w > 170) {
			w = 170;
		}
		// Centred horizontally and lifted 13 px above vertical centre. Width 120 gives x 28, and
		// height 97 gives y (123 >> 1) - 13 = 48.
		menu_x0 = (176 - w) >> 1;
		menu_y0 = ((220 - menu_h) >> 1) - 13;
		// Anchoring places the box's top-right corner at point 10 of uiActors[7], and 30 px higher
		// on screens 30 and 31.
		if (anchored) {
			Sprite spr = GameCanvas.uiActors[7];
			int[] pt = spr.getPoint(10);
			menu_y0 = pt[1];
			if (GameCanvas.screen == 30 || GameCanvas.screen == 31) {
				menu_y0 -= 30;
			}
			menu_x0 = pt[0] - w + 2;
		}
		if (!preDraw) {
			Actor.drawBox(GameCanvas.graphics, menu_x0, menu_y0, w, menu_h + 3, 4231117, 16777215, 0);
		}
		int title_w = w - 2;
		// The pre-draw pass draws only a 38 px white title box with the title and returns before
		// any rows.
		if (preDraw) {
			Actor.drawBox(GameCanvas.graphics, menu_x0 - 5, menu_y0, 1 + title_w + 5, 38, 16777215, 16777215, 0);
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(GameCanvas.menuState[2]),
					menu_x0 + (title_w >> 1) - 2, menu_y0 + 1 + 25, 17, 1);
		} else {
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(menu_x0 + 1, menu_y0 + 1, title_w, 18);
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(GameCanvas.menuState[2]),
					menu_x0 + (title_w >> 1), menu_y0 + 1 + 3, 17, 1);
		}
		if (preDraw) {
			return;
		}
		int content_y = menu_y0 + 18;
		GameCanvas.graphics.setColor(2114469);
		GameCanvas.graphics.fillRect(menu_x0 + 1, content_y + 0, title_w, 18);
		GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(GameCanvas.menuState[3]), menu_x0 + 1 + 25, content_y + 4 + 2, 20, 0);
		content_y += 18;
		GameCanvas.graphics.setColor(5289184);
		// Highlight bar under the selected row, menuState[0] rows below the subtitle strip.
		GameCanvas.graphics.fillRect(menu_x0 + 1, content_y + 0 + (GameCanvas.menuState[0] * rowH), title_w, rowH);
		i = 0;
		int rowY = 0;
		while (i < GameCanvas.menuState[1]) {
			rowY = content_y + 0 + i * rowH;
			label = GloftPSNI.decodeString(GameCanvas.menuItems[i]);
			if (GameCanvas.menuItemTexts[i] != null) {
				label = label + GameCanvas.menuItemTexts[i];
			}
			GameCanvas.font.drawText(GameCanvas.graphics, label, menu_x0 + 1 + 25, rowY + 1 + 2, 20, 1);
			// A row's cursor (17 selected, 21 footer, 117 closed location) is drawn as its icon; -1 draws none.
			if (GameCanvas.menuItemColors[i] != -1) {
				GameCanvas.uiSprites[3].drawSpriteTransformed(GameCanvas.graphics, GameCanvas.menuItemColors[i], 0, menu_x0 - 3 + 2, rowY - 8 + 3, 0, 0, 0);
			}
			// On screens 31 and 24, the row whose string id equals 184 + questState[3] (set by
			// setFocus) gets a pointer. Focus 2 marks the row showing string 186.
			if ((GameCanvas.screen == 31 || GameCanvas.screen == 24) && GameCanvas.questState[3] >= 0) {
				if (184 + GameCanvas.questState[3] == GameCanvas.menuItems[i]) {
					GameUi.drawPointer(menu_x0 + 10, rowY + 2);
				}
			}
			i++;
		}
		// On screens 32 and 73 an animated indicator is drawn near the box's lower right and
		// advanced one frame per call.
		if (GameCanvas.screen == 32 || GameCanvas.screen == 73) {
			GameCanvas.uiActors[19].draw(GameCanvas.graphics, menu_x0 + title_w - 15,
					((220 + menu_h) >> 1) - 25, 0);
			GameCanvas.uiActors[19].advance();
		}
	}

	static void handleMenuInput(boolean confirmOnFire) {
		// Confirming only queues the screen switch. The selection still moves below if a direction
		// key is held on the same frame.
		if (confirmOnFire && GameCanvas.firePressed && GameCanvas.menuState[4] == -1) {
			GameCanvas.nextScreen = GameCanvas.menuState[5];
		}
		// Puts back the cursor the current row had before it was highlighted; menuState[6] holds
		// it.
		GameCanvas.menuItemColors[GameCanvas.menuState[0]] = GameCanvas.menuState[6];
		if (GameCanvas.keyState[1] < 0) {
			// Key 1 moves back and key 2 moves forward, wrapping at both ends. With 4 rows, going
			// back from row 0 lands on row 3.
			if (GameCanvas.menuState[0] > 0) {
				GameCanvas.menuState[0]--;
			} else {
				GameCanvas.menuState[0] = GameCanvas.menuState[1] - 1;
			}
		}
		if (GameCanvas.keyState[2] < 0) {
			if (GameCanvas.menuState[0] < GameCanvas.menuState[1] - 1) {
				GameCanvas.menuState[0]++;
			} else {
				GameCanvas.menuState[0] = 0;
			}
		}
		// Saves the newly selected row's own cursor, then marks the row with icon 17.
		GameCanvas.menuState[6] = GameCanvas.menuItemColors[GameCanvas.menuState[0]];
		GameCanvas.menuItemColors[GameCanvas.menuState[0]] = 17;
	}

	// ---------------------------------------------------------------
	// Save/Load serialization (RMS records + byte buffers)
	// ---------------------------------------------------------------

	private static void writeShortBE(short v, byte[] buf, int off) {
		// Big-endian: the high byte goes first. 0x1234 is stored as 0x12, 0x34.
		buf[off++] = (byte) (v >>> 8);
		buf[off++] = (byte) (v & 0xFF);
	}

	static int readShortBE(byte[] buf, int off) {
		// The cast to short sign-extends, so bytes 0xFF, 0xFE read back as -2.
		return (short) (((buf[off++] & 0xFF) << 8) | (buf[off++] & 0xFF));
	}

	static void writeIntBE(int v, byte[] buf, int off) {
		// Four bytes, most significant first, the order readIntBE expects.
		buf[off++] = (byte) (v >>> 24);
		buf[off++] = (byte) (v >>> 16);
		buf[off++] = (byte) (v >>> 8);
		buf[off++] = (byte) (v & 0xFF);
	}

	static int readIntBE(byte[] buf, int off) {
		return (((buf[off++] & 0xFF) << 24) | ((buf[off++] & 0xFF) << 16) | ((buf[off++] & 0xFF) << 8) | (buf[off++] & 0xFF));
	}

	private static void writeLongBE(long v, byte[] buf, int off) {
		// Eight bytes, most significant first. StageScreen.gameTime and timers are stored this
		// way.
		buf[off++] = (byte) (v >>> 56);
		buf[off++] = (byte) (v >>> 48);
		buf[off++] = (byte) (v >>> 40);
		buf[off++] = (byte) (v >>> 32);
		buf[off++] = (byte) (v >>> 24);
		buf[off++] = (byte) (v >>> 16);
		buf[off++] = (byte) (v >>> 8);
		buf[off++] = (byte) (v & 0xFF);
	}

	static long readLongBE(byte[] buf, int off) {
		// Each byte is widened to long before shifting; an int shift by 32 or more would wrap and
		// lose the high bytes.
		return ((long) (buf[off++] & 0xFF) << 56) | ((long) (buf[off++] & 0xFF) << 48) |
				((long) (buf[off++] & 0xFF) << 40) | ((long) (buf[off++] & 0xFF) << 32) |
				((long) (buf[off++] & 0xFF) << 24) | ((long) (buf[off++] & 0xFF) << 16) |
				((long) (buf[off++] & 0xFF) << 8) | ((long) (buf[off++] & 0xFF));
	}

	// Convenience wrapper: save or load game state.
	static boolean saveOrLoad(boolean doSave, boolean headerOnly, boolean metaOnly) {
		// Passes inMemory false, so this entry point always goes through the record store.
		return saveOrLoadRecord(doSave, headerOnly, metaOnly, false);
	}

	// Before a new day changes the game, keeps a copy of it in the in-memory record buffer.
	static void prepareNewDay() {
		// Packs the full state into recordBackup without touching the record store. A later RMS
		// save then writes that snapshot instead of current state.
		saveOrLoadRecord(true, false, false, true);
	}

	// Save/Load game state to RMS; or optionally pack the save into the in-memory record buffer.
	private static boolean saveOrLoadRecord(boolean doSave, boolean headerOnly, boolean metaOnly, boolean inMemory) {
		// Every return below passes through the finally block, which releases the enumeration and
		// store.
		boolean res = false;
		RecordStore store = null;
		RecordEnumeration enumerator = null;
		try {
			// The 5878-byte image is allocated once and reused by every later load and save.
			if (GameCanvas.recordData == null) {
				// The save image is a fixed 5878-byte layout: 1 level, 2 onward player stats,
				// 46/50 position, 54 stats[27], 58 stats[26], 62 currentLocation, 63 game time, 71
				// stageState, 103 stageSettings, 119 quest flags, 129 event flags, 139 counters, 225 extras,
				// 265 timers, 777 item counts, 827 map flags, 995 textMode, 999 currentText,
				// 1499 pendingSenderId, 1501 partPalettes, 1753 name, 1777 unit records, 5777 snapshot
				// marker, 5778 music, 5779 tile slots, 5797 event values, 5858 moved object, 5874 to 5877 flag bytes.
				GameCanvas.recordData = new byte[5878];
			}
			// An in-memory save only fills recordBackup and never opens the record store.
			if (!(doSave && inMemory)) {
				// Opened with create set to true, so a missing store is created empty.
				store = RecordStore.openRecordStore("Popstar" + 0, true);
				// No filter or comparator is given. Each path uses the first id the enumeration
				// returns.
				enumerator = store.enumerateRecords(null, null, false);
			}
			// A header-only request reads even when doSave is set, and never writes.
			if (headerOnly || !doSave) {
				byte[] data = null;
				try {
					// On an empty store nextRecordId throws InvalidRecordIDException. It is caught
					// below, and the method returns false with recordData unchanged.
					data = store.getRecord(enumerator.nextRecordId());
					byte[] buf = new byte[5878];
					GameCanvas.rleDecode(data, buf);
					if (buf.length < 5878) {
						return false;
					}
					// recordData now mirrors the decoded record, which the later save path depends
					// on.
					System.arraycopy(buf, 0, GameCanvas.recordData, 0, buf.length);
					// A header-only read stops once recordData holds the decoded bytes, without
					// applying any of them to live state.
					if (headerOnly) {
						return true;
					}
					for (int ei = 0; ei < 6; ei++) {
						// Bit ei of byte 5874 holds eventCounters[ei], matching how the save path
						// packs them.
						Actor.eventCounters[ei] = (byte)(((GameCanvas.recordData[5874] & ((1 << ei & 255))) != 0 ? 1 : 0));
					}
					// A positive byte at 5875 restores labels[2] as a non-null value; zero or
					// negative clears it.
					if (GameCanvas.recordData[5875] <= 0) {
						GameCanvas.labels[2] = null;
					} else {
						GameCanvas.labels[2] = "";
					}
					// This only sets infoHidden. A clear bit leaves the current value unchanged.
					if ((GameCanvas.recordData[5876] & 1) != 0) {
						GameCanvas.infoHidden = true;
					}
					// Byte 1 and byte 5778 are applied even for a metadata-only load.
					GameCanvas.promptType = GameCanvas.recordData[1];
					GameCanvas.optionEnabled = GameCanvas.recordData[5778] > 0;
					// A full load restores the location, the 61 event values and countdownStep,
					// and flags StageScreen that a save is loading. Other fields stay in
					// recordData and are not applied here.
					if (!metaOnly) {
						GameCanvas.currentLocation = GameCanvas.recordData[62];
						for (int ti = 0; ti < 61; ti++) {
							GameCanvas.eventValues[ti] = GameCanvas.recordData[5797 + ti];
						}
						StageScreen.loadingSave = true;
						GameCanvas.countdownStep = GameCanvas.recordData[5877];
						res = true;
					} else {
						res = true;
					}
				} catch (InvalidRecordIDException e) {
					// Rewinds the enumeration after a failed read; res is still false here.
					enumerator.reset();
				}
				return res;
			}
			// Save path: serialize the game state into the target buffer using the fixed layout.
			if (!inMemory) {
				// A packed snapshot in recordBackup with a non-negative marker at 5777 is written
				// in place of recordData, with only level and music refreshed first.
				if (GameCanvas.recordBackup != null && GameCanvas.recordBackup[5777] >= 0) {
					GameCanvas.recordBackup[1] = (byte) GameCanvas.promptType;
					GameCanvas.recordBackup[5778] = GameCanvas.optionEnabled ? (byte) 1 : (byte) 0;
					// The payload is a fixed 2500 bytes, and the whole buffer is stored whatever
					// the encoded length.
					final byte[] payload = new byte[2500];
					GameCanvas.rleEncode(GameCanvas.recordBackup, payload);
					// Overwrites the first existing record, or adds one when the store is empty,
					// so the store keeps a single save.
					if (enumerator.hasNextElement()) {
						store.setRecord(enumerator.nextRecordId(), payload, 0, payload.length);
						res = true;
					} else {
						store.addRecord(payload, 0, payload.length);
						res = true;
					}
					return res;
				}
			}
			byte[] target = null;
			if (inMemory) {
				if (GameCanvas.recordBackup == null) {
					// Allocated on the first in-memory save and then reused.
					GameCanvas.recordBackup = new byte[5878];
				}
				target = GameCanvas.recordBackup;
				// Marks recordBackup as holding a snapshot for the check above.
				GameCanvas.recordBackup[5777] = 1;
			} else {
				target = GameCanvas.recordData;
			}
			// These two header bytes are written even when metaOnly skips the rest.
			target[1] = (byte) GameCanvas.promptType;
			target[5778] = GameCanvas.optionEnabled ? (byte) 1 : (byte) 0;
			if (!metaOnly) {
				Actor player = GameCanvas.characters[0];
				int off = -1;
				// Stats are truncated to bytes from offset 2 onward, one per stat up to
				// Actor.statCount.
				for (int i = 0; i < Actor.statCount; i++) {
					target[2 + i] = (byte) player.stats[i];
				}
				off = 46;
				writeIntBE(player.position[0], target, off);
				writeIntBE(player.position[1], target, 50);
				writeIntBE(player.stats[27], target, 54);
				writeIntBE(player.stats[26], target, 58);
				target[62] = (byte) GameCanvas.currentLocation;
				// gameTime occupies bytes 63 to 70.
				writeLongBE(StageScreen.gameTime, target, 63);
				int cur = 71;
				for (int i = 0; i < 32; i++) {
					target[cur + i] = StageScreen.stageState[i];
				}
				cur = 103;
				for (int i = 0; i < 16; i++) {
					target[cur + i] = StageScreen.stageSettings[i];
				}
				cur = 119;
				// Quest flags fill 119 to 128, and event flags directly follow at 129 to 138.
				for (int i = 0; i < 10; i++) {
					target[cur + i] = Actor.questFlags[i];
					target[(cur + 10) + i] = Actor.eventFlags[i];
				}
				cur = 139;
				// 43 cooldowns as big-endian shorts fill 139 to 224, two bytes each.
				for (int i = 0; i < 43; i++) {
					writeShortBE((short) (int) Actor.cooldowns[i], target, cur + (i << 1));
				}
				for (int i = 0; i < player.history.length; i++) {
					target[225 + i] = player.history[i];
				}
				for (int i = 0; i < 64; i++) {
					if (i < StageScreen.timers.length) {
						// 64 slots of 8 bytes fill 265 to 776; slots past timers.length are
						// left untouched.
						writeLongBE(StageScreen.timers[i], target, 265 + (i << 3));
					}
				}
				for (int i = 0; i < 50; i++) {
					// 50 item counts, each truncated to one byte.
					target[777 + i] = (byte) Actor.heroEffects[i];
				}
				for (int i = 0; i < 168; i++) {
					target[827 + i] = (byte) Actor.tileFlags[i];
				}
				writeIntBE(Actor.textMode, target, 995);
				// Actor.currentText must encode to at most 500 bytes to stay within 999 to 1498.
				byte[] encoded = Actor.currentText.getBytes("UTF-8");
				System.arraycopy(encoded, 0, target, 999, encoded.length);
				writeShortBE((short) Actor.pendingSenderId, target, 1499);
				for (int i = 0; i < 252; i++) {
					target[1501 + i] = GameCanvas.partPalettes[i];
				}
				// The name area runs from 1753 up to the unit records at 1777, 24 bytes.
				encoded = GameCanvas.nameText.getBytes("UTF-8");
				System.arraycopy(encoded, 0, target, 1753, encoded.length);
				int rec = 0;
				// Only characters 1 to 63 that have a tileKey are stored. Skipped slots do not use
				// a record, so records are packed densely 80 bytes apart from 1777.
				for (int i = 1; i < 64; i++) {
					Actor u = GameCanvas.characters[i];
					int recordBase = 1777 + rec * 80;
					if (u == null || u.tileKey == null) {
						continue;
					}
					// A 51st qualifying character aborts the whole save with false before anything
					// is written to the store.
					if (rec >= 50) {
						return false;
					}
					target[recordBase + 0] = (byte) i;
					// Record layout: 0 character index, 1 to 3 skill ids, 4 to 46 stats, 47 to 67
					// flags, 68 to 69 tileKey, 70 to 77 position, 78 targetIndex, 79 sprite flag.
					// Without skillIds, bytes 1 to 3 keep their previous contents.
					if (u.skillIds != null) {
						for (int k = 0; k < 3; k++) {
							// Missing skill ids are stored as -1.
							target[recordBase + 1 + k] = k < u.skillIds.length ? u.skillIds[k] : (byte) -1;
						}
					}
					for (int k = 0; k < 43; k++) {
						target[recordBase + 4 + k] = (byte) u.stats[k];
						if (k == 1) {
							// Byte arithmetic wraps, so the stored value is (stat - 356) mod 256.
							// Stat 400 is stored as 44.
							target[recordBase + 4 + k] = (byte) (target[recordBase + 4 + k] - 356);
						}
					}
					for (int k = 0; k < 21; k++) {
						target[recordBase + 47 + k] = u.flags[k];
					}
					for (int k = 0; k < 2; k++) {
						target[recordBase + 68 + k] = u.tileKey[k];
					}
					writeIntBE(u.position[0], target, recordBase + 70);
					writeIntBE(u.position[1], target, recordBase + 74);
					target[recordBase + 78] = (byte) u.targetIndex;
					// 1 when the sprite linked through flags[5] has non-zero flags.
					target[recordBase + 79] = GameCanvas.actors[u.flags[5] & 255].flags == 0 ? (byte) 0 : (byte) 1;
					rec++;
				}
				for (int i = 0; i < 9; i++) {
					// Nine questState shorts fill 5779 to 5796.
					writeShortBE(GameCanvas.questState[0 + i], target, 5779 + (i << 1));
				}
				for (int i = 0; i < 61; i++) {
					target[5797 + i] = (byte) GameCanvas.eventValues[i];
				}
				for (int e = 0; e < 1; e++) {
					// Each entry spans 16 bytes. For entry 0 the four ints sit at 5858, 5862, 5866
					// and 5870.
					writeIntBE(GameCanvas.movedObjectIndices[e], target, 5858 + ((e << 2) << 2));
					writeIntBE(GameCanvas.movedObjectX[e], target, 5858 + (((e << 2) + 1) << 2));
					writeIntBE(GameCanvas.movedObjectY[e], target, 5858 + (((e << 2) + 2) << 2));
					writeIntBE(GameCanvas.movedObjectAnims[e], target, 5858 + (((e << 2) + 3) << 2));
				}
				target[5874] = 0;
				for (int i = 0; i < 6; i++) {
					// Bit i holds eventCounters[i]. Counters {1, 0, 1, 0, 0, 0} give byte 5. The
					// load path reads the same bits back.
					target[5874] |= (byte) (Actor.eventCounters[i] << i);
				}
				if (GameCanvas.labels[2] == null) {
					target[5875] = 0;
				} else {
					// Non-null sets bit 0 and keeps the byte's other bits.
					target[5875] |= 1;
				}
				target[5876] = 0;
				if (GameCanvas.infoHidden) {
					target[5876] |= 1;
				}
				target[5877] = (byte) GameCanvas.countdownStep;
				// An in-memory save ends here, before any encoding or store access.
				if (inMemory) {
					return true;
				}
			}
			final byte[] payload = new byte[2500];
			// The load path keeps recordData equal to the last decoded record, so this writes that
			// image back out with the fields updated above.
			GameCanvas.rleEncode(GameCanvas.recordData, payload);
			if (enumerator.hasNextElement()) {
				store.setRecord(enumerator.nextRecordId(), payload, 0, payload.length);
				res = true;
			} else {
				store.addRecord(payload, 0, payload.length);
				res = true;
			}
			return res;
		} catch (Exception e) {
			// Any failure, including a text encoding error or a store error, reports false.
			return false;
		} finally {
			// The enumeration must be destroyed before the store is closed. A failed close is only
			// logged.
			if (enumerator != null) {
				enumerator.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					System.out.println("!!ERROR!! RMS:: failed closing RMS : " + e);
				}
			}
			System.gc();
		}
	}

	// Draw a scrollable list dialog with a title and an optional subtitle.
	static void drawListMenu(int titleStrId, int itemStrBase, int count) {
		int bg_h = 0;
		// The pending text is wrapped to 149 px and becomes the subtitle. Without it the dialog
		// has no subtitle block.
		String subtitle = Actor.pendingText == null ? null : Actor.wrapText(Actor.pendingText, 149);
		if (GameCanvas.state == 15) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 257, 176, 22);
		}
		// The subtitle block is 12 px per line plus one spare line. Two lines give 36.
		bg_h = subtitle == null ? 0 : GameUi.parseLines(subtitle) + 1;
		bg_h *= 12;
		// Height = subtitle block + 27 + 14 per item, centred in the play area. With 36 and 3
		// items it is 105 px, starting at 25 + (69 >> 1) = 59.
		int list_h = bg_h + 27 + count * 14;
		int bg_y = 25 + ((174 - list_h) >> 1);
		int child_y = bg_y + 12 + bg_h;
		Actor.drawBox(GameCanvas.graphics, 4 + 1, bg_y, 165, list_h, 4231117, 0, 0);
		GameCanvas.graphics.setColor(1585787);
		GameCanvas.graphics.fillRect(4 + 2, bg_y + 1, 163, 12);
		GameCanvas.graphics.setColor(3172793);
		GameCanvas.graphics.drawLine(20 + 1, child_y - 2, 153 + 1, child_y - 2);
		// Pending input with a non-negative dialogMode forces the choice to that row.
		if (GameCanvas.pendingInput && GameCanvas.dialogMode >= 0) {
			GameCanvas.dialogChoice = GameCanvas.dialogMode;
		}
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(titleStrId), 87, bg_y + 2 + 6 - 3, 17, 0);
		bg_y += 18 + 3;
		if (subtitle != null) {
			GameCanvas.font.drawText(GameCanvas.graphics, subtitle, 87, bg_y, 17, 0);
		}
		bg_y += bg_h;
		int base_x = 0;
		// The highlight bar sits 14 px per row below the first item.
		child_y = bg_y + (GameCanvas.dialogChoice * 14);
		GameCanvas.graphics.setColor(5289184);
		GameCanvas.graphics.fillRect(4 + 2, child_y - 1, 163, 14);
		bg_y += 2 + 1;
		for (int i = 0; i < count; i++) {
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(itemStrBase + i), 87, bg_y, 17, 0);
			// Relies on drawText leaving the last width in SpriteFont.textWidth.
			if (SpriteFont.textWidth > base_x) {
				base_x = SpriteFont.textWidth;
			}
			bg_y += 14;
		}
		final Sprite spr = GameCanvas.uiActors[17];
		spr.setSeq(17);
		// Places the cursor sprite left of the widest item. Item width 60 gives x 35, shifted into
		// the sprite's 8-bit fractional coordinates.
		base_x = 65 - (base_x >> 1);
		spr.x = base_x << 8;
		spr.y = (child_y - 3) << 8;
		spr.draw(GameCanvas.graphics);
		// Unlike handleMenuInput, the choice stops at the first and last rows instead of wrapping.
		if (GameCanvas.keyState[1] < 0 && GameCanvas.dialogChoice > 0) {
			GameCanvas.dialogChoice--;
		} else if (GameCanvas.keyState[2] < 0 && GameCanvas.dialogChoice < count - 1) {
			GameCanvas.dialogChoice++;
		} else if (GameCanvas.firePressed && 5 != GameCanvas.state) {
			Actor.pendingText = null;
		}
		if (GameCanvas.state != 5) {
			// The indicator appears only after cooldown has counted down to 0, one per call.
			if (GameCanvas.cooldown > 0) {
				GameCanvas.cooldown--;
			} else {
				GameCanvas.uiActors[19].draw(GameCanvas.graphics, 155, bg_y - 15, 0);
				GameCanvas.uiActors[19].advance();
			}
		}
		// State 5 also draws a footer label and a line of text below the dialog.
		if (GameCanvas.state == 5) {
			GameCanvas.graphics.setClip(0, 182, 176, 50);
			ScriptRunner.drawLabel(GameCanvas.background, 1, 81, 192, 93, 190);
			GameCanvas.font.drawText(GameCanvas.graphics, (new StringBuffer(""))
					.append("\u00bf ^2007 EXAMPLESOFT").append("^").toString(), 88, 205, 17, 0);
		}
	}

	// Render the title/selection background into the back buffer.
	static void drawTitleScreen(int mode) {
		// Mode 999 redraws into the existing background image; every other mode allocates a new
		// 176 by 220 image.
		if (mode != 999) {
			GameCanvas.background = Image.createImage(176, 220);
		}
		Graphics g = GameCanvas.graphics;
		int visible_title_pos = 58;
		int title_height_pos = 62;
		// GameCanvas.graphics is redirected to the background so helpers such as drawPanelBox draw
		// into it. The original is restored at the end, and an exception in between would leave it
		// redirected.
		GameCanvas.graphics = GameCanvas.background.getGraphics();
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		GameCanvas.graphics.setColor(926311);
		GameCanvas.graphics.fillRect(0, 0, 176, 220);
		// Mode 0 moves the coloured column to x 107 and adds a panel with two sprites.
		if (mode == 0) {
			visible_title_pos = 107;
			drawPanelBox(1, 22, 101, 57);
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 4 + 1, 55 + 4, 28 + 5, 0, 0, 0);
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 5 + 1, 59 + 23, 28 + 5, 0, 0, 0);
		} else if (mode == 999) {
			title_height_pos = 86;
		}
		GameCanvas.graphics.setColor(2375066);
		GameCanvas.graphics.fillRect(visible_title_pos, 0, 60, title_height_pos + 10);
		GameCanvas.graphics.setColor(11452671);
		GameCanvas.graphics.fillArc(visible_title_pos, title_height_pos, 60, 20, 0, 360);
		GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(521), 88, 6, 17, 0);
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.fillRect(48 + 7, 13 + 3, 66, 1);
		if (mode == 999) {
			drawPanelBox(16, 116, 143, 55);
			// Row positions are stored on a 320-unit scale and mapped to the 220 px screen. A row
			// at 160 draws at y 110.
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 17, 17 + 71, (GameCanvas.creationRowY[3] + 36) * 220 / 320, 0, 0, 0);
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 16, 4 + 12 + 72, (GameCanvas.creationRowY[3] + 4) * 220 / 320, 0, 0, 0);
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(199), 88, (GameCanvas.creationRowY[3] + 2) * 220 / 320, 3, 0);
		} else {
			drawPanelBox(1, 85, 172, 58);
			drawPanelBox(1, 149, 172, 58);
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(522), 106, 94, 3, 0);
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 25, 81 + 25, GameCanvas.creationRowY[2] * 220 / 320, 0, 0, 0);
			GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(202), 106, 159, 3, 0);
			GameCanvas.uiSprites[10].drawSprite(GameCanvas.graphics, 25, 81 + 25, GameCanvas.creationRowY[4] * 220 / 320, 0, 0, 0);
			// The swatch rows follow the two panels, drawn into the same background image.
			drawIcons(GameCanvas.graphics, mode);
		}
		GameCanvas.graphics = g;
	}

	// Draw the rows of colour swatches for the selectable options.
	static void drawIcons(Graphics g, int mode) {
		int x = 60;
		// Nine swatches 11 px apart, from x 60 to 148; creationLimits scroll the window over the
		// option list.
		for (int i = 0; i < 9; i++) {
			// The first swatch row shows only in mode 0 and only for its first 3 slots. Each
			// swatch colour is read from a palette entry and converted from RGB555.
			if (mode == 0 && i < 3) {
				g.setColor(SpriteFont.rgb555ToArgb(GameCanvas.bodySprites[0].palettes[GameCanvas.skinToneOrder[GameCanvas.creationLimits[6] + i]][4]));
				g.fillRect(x - 1, (GameCanvas.creationRowY[1] * 220 / 320) - 5, 10, 10);
				GameCanvas.uiSprites[10].drawSprite(g, 0, x + 4, GameCanvas.creationRowY[1] * 220 / 320, 0, 0, 0);
			}
			// outfitTable is read in steps of 3 per option, so option n uses entry 3n.
			g.setColor(SpriteFont.rgb555ToArgb(GameCanvas.partSprites[0][2].palettes[GameCanvas.outfitTable[(GameCanvas.creationLimits[7] + i) * 3]][5]));
			g.fillRect(x - 1, (GameCanvas.creationRowY[3] * 220 / 320) - 5, 10, 10);
			GameCanvas.uiSprites[10].drawSprite(g, 0, x + 4, GameCanvas.creationRowY[3] * 220 / 320, 0, 0, 0);
			g.setColor(SpriteFont.rgb555ToArgb(GameCanvas.partSprites[0][5].palettes[GameCanvas.creationLimits[8] + i][3]));
			g.fillRect(x - 1, (GameCanvas.creationRowY[5] * 220 / 320) - 5, 10, 10);
			GameCanvas.uiSprites[10].drawSprite(g, 0, x + 4, GameCanvas.creationRowY[5] * 220 / 320, 0, 0, 0);
			x += 11;
		}
	}

	// Draw a filled panel with border used across menus.
	private static void drawPanelBox(int x, int y, int w, int h) {
		GameCanvas.graphics.setColor(2309532);
		GameCanvas.graphics.fillRect(0 + x + 1, y + 1, w - 2, h - 2);
		GameCanvas.graphics.setColor(6862291);
		GameCanvas.graphics.drawRect(0 + x + 1, y, w - 2, h);
		GameCanvas.graphics.drawRect(0 + x, y + 1, w, h - 2);
		GameCanvas.graphics.drawRect(0 + x + 2, y + 2, w - 2 - 2, h - 2 - 2);
		GameCanvas.graphics.setColor(12124159);
		GameCanvas.graphics.drawRect(0 + x + 1, y + 1, w - 2, h - 2);
	}

	// Reset the player's appearance stats and name from stats[0], and the selection cursors.
	static void initPlayer(Actor pl) {
		// Sex value 1 sets stats[8] to 5 and the name from string 371; any other value sets 0 and
		// string 356.
		if (pl.stats[0] == 1) {
			pl.stats[6] = 0;
			pl.stats[8] = 5;
			GameCanvas.nameText = GloftPSNI.decodeString(371);
		} else {
			pl.stats[6] = 0;
			pl.stats[8] = 0;
			GameCanvas.nameText = GloftPSNI.decodeString(356);
		}
		pl.stats[4] = 0;
		pl.stats[10] = 0;
		pl.stats[12] = 0;
		pl.stats[5] = 6;
		pl.stats[7] = GameCanvas.outfitTable[0];
		if ((pl.stats[0] == 1 && pl.stats[6] == 5) || (pl.stats[0] == 0 && (pl.stats[6] == 18 || pl.stats[6] == 20))) {
			pl.stats[9] = GameCanvas.outfitTable[0];
		} else {
			pl.stats[9] = GameCanvas.outfitTable[1];
		}
		pl.stats[11] = GameCanvas.outfitTable[2];
		pl.stats[3] = 1;
		// The creation cursors mirror the stats just set, except cursors 1 and 3, which start at 0
		// and 3.
		GameCanvas.creationChoices[0] = pl.stats[0];
		GameCanvas.creationChoices[1] = 0;
		GameCanvas.creationChoices[2] = pl.stats[6];
		GameCanvas.creationChoices[3] = 3;
		GameCanvas.creationChoices[4] = pl.stats[4];
		GameCanvas.creationChoices[5] = pl.stats[5];
		// Scroll offsets keep the chosen option inside the visible window. A choice of 11 in a
		// 9-slot row gives offset 3, so it shows in the last slot (11 - 3 = 8). Cursor 1 has a
		// 3-slot window.
		GameCanvas.creationLimits[6] = GameCanvas.creationLimits[7] = GameCanvas.creationLimits[8] = 0;
		if (GameCanvas.creationChoices[1] >= 3) {
			GameCanvas.creationLimits[6] = (GameCanvas.creationChoices[1] - 3) + 1;
		}
		if (GameCanvas.creationChoices[3] >= 9) {
			GameCanvas.creationLimits[7] = (GameCanvas.creationChoices[3] - 9) + 1;
		}
		if (GameCanvas.creationChoices[5] >= 9) {
			GameCanvas.creationLimits[8] = (GameCanvas.creationChoices[5] - 9) + 1;
		}
	}

	/**
	 * Scene data layout: scene count byte, then per scene a little-endian id and a track count,
	 * then tracks of type, flags, two more bytes for type 2, a record count and tagged fields.
	 */
	static void loadScenes(byte[] data) {
		// The header has one scene-count byte and then 3 bytes per scene, so 2 scenes put the
		// first track at offset 7.
		GameCanvas.trackCount = 0;
		short pos = 1;
		GameCanvas.sceneCount = data[0];
		GameCanvas.sceneIds = new short[GameCanvas.sceneCount];
		GameCanvas.sceneTrackCounts = new byte[GameCanvas.sceneCount];
		for (int i = 0; i < GameCanvas.sceneCount; i++) {
			GameCanvas.sceneIds[i] = readShortLE(data, pos);
			pos += 2;
			GameCanvas.sceneTrackCounts[i] = data[pos++];
			GameCanvas.trackCount += GameCanvas.sceneTrackCounts[i];
		}
		// One extra slot holds the end offset after the last track.
		GameCanvas.trackStarts = new short[GameCanvas.trackCount + 1];
		GameCanvas.trackTicks = new int[GameCanvas.trackCount];
		GameCanvas.trackKinds = new byte[GameCanvas.trackCount];
		GameCanvas.trackFlags = new byte[GameCanvas.trackCount];
		GameCanvas.trackOffsets = new int[GameCanvas.trackCount];
		GameCanvas.trackStepX = new int[GameCanvas.trackCount];
		GameCanvas.trackStepY = new int[GameCanvas.trackCount];
		GameCanvas.trackSprites = new Sprite[GameCanvas.trackCount];
		GameCanvas.trackActors = new Actor[GameCanvas.trackCount];
		// One moved-object slot, matching the single entry the save path writes at 5858.
		GameCanvas.movedObjectIndices = new int[1];
		GameCanvas.movedObjectX = new int[1];
		GameCanvas.movedObjectY = new int[1];
		GameCanvas.movedObjectAnims = new int[1];
		GameCanvas.sceneData = data;
		int index = 0;
		int chapterSeen = 0;
		for (int i = 0; i < GameCanvas.sceneCount; i++) {
			for (int j = 0; j < GameCanvas.sceneTrackCounts[i]; j++) {
				// Records where each track begins. initTrack later re-reads the kind, flags and
				// object id from this offset.
				GameCanvas.trackStarts[index] = pos;
				byte trackKind = GameCanvas.trackKinds[index] = readByte(data, pos++);
				GameCanvas.trackFlags[index] = data[pos++];
				if (trackKind == 2) {
					// Kind 2 carries a 2-byte object id, which initTrack resolves.
					pos += 2;
				}
				short recordCount = readShortLE(data, pos);
				pos += 2;
				// Each record has 2 bytes, a command count, and then commands. Each case skips its
				// opcode's operand bytes, for example 7 for 119. An opcode not listed skips none.
				for (int k = 0; k < recordCount; k++) {
					pos += 2;
					byte commandCount = data[pos++];
					for (int l = 0; l < commandCount; l++) {
						byte opcode = data[pos++];
						switch (opcode) {
						case 101:
						case 106:
						case 117:
						case 120: {
							pos += 1;
							break;
						}
						case 103:
						case 114:
						case 21:
						case 23:
						case 24:
						case 11:
						case 12: {
							pos += 4;
							break;
						}
						case 111:
						case 115:
						case 109:
						case 121:
						case 110:
						case 22: {
							pos += 2;
							break;
						}
						case 112:
						case 116:
						case 100:
						case 102:
						case 104:
						case 13: {
							pos += 3;
							break;
						}
						case 108:
						case 113: {
							pos += 5;
							break;
						}
						case 119: {
							pos += 7;
							break;
						}
						case 105: {
							pos += 6;
							break;
						}
						case 107:
						case 118: {
							pos += 9;
							break;
						}
						case 122: {
							// Tag 122 carries a chapter id; once a matching one is seen, the next
							// non-matching one ends parsing.
							if (readByte(data, pos) == GameCanvas.chapter) {
								chapterSeen = 1;
							} else if (chapterSeen != 0) {
								// This early return leaves the remaining tracks and the end slot
								// of trackStarts unset.
								return;
							}
							pos += 1;
							break;
						}
						}
					}
				}
				index++;
			}
		}
		GameCanvas.trackStarts[GameCanvas.trackCount] = pos;
	}

	private static void initTrack(int i) {
		// A tick of -1 and zero steps mean the track starts idle.
		GameCanvas.trackTicks[i] = -1;
		GameCanvas.trackStepX[i] = 0;
		GameCanvas.trackStepY[i] = 0;
		int off = GameCanvas.trackStarts[i];
		// Skips the kind and flags bytes, landing on the object id for kind 2.
		off += 2;
		switch (GameCanvas.trackKinds[i]) {
		case 2: {
			short objectId = readShortLE(GameCanvas.sceneData, off);
			// The id is looked up by field 1 among entries 0 to StageScreen.objectCount - 1 for the tile, and
			// findHandle receives the id itself.
			int objectIndex = MapRenderer.findObjectById(objectId, 0, StageScreen.objectCount - 1);
			short[] object = StageScreen.objects[objectIndex];
			Actor actor = null;
			// A static object is animated through its map sprite. Any other object goes through
			// its actor handle and the sprite at actors[flags[5]].
			if (StageScreen.isStaticObject(object[0])) {
				GameCanvas.trackActors[i] = null;
				GameCanvas.trackSprites[i] = StageScreen.objectSprites[objectIndex];
			} else {
				actor = MapRenderer.findHandle(objectId);
				GameCanvas.trackSprites[i] = GameCanvas.actors[actor.flags[5]];
				GameCanvas.trackActors[i] = actor;
			}
			off += 2;
			break;
		}
		}
		// Skips the record count so the offset lands on the first record.
		off += 2;
		// Points past the record count, at the first record.
		GameCanvas.trackOffsets[i] = off;
	}

	/**
	 * Drops the references so finished scenes do not hold sprites or actors.
	 */
	private static void clearTrack(int i) {
		GameCanvas.trackSprites[i] = null;
		GameCanvas.trackActors[i] = null;
	}

	// Start the last scene whose id matches.
	static void playScene(int id) {
		// Searches from the end, so the last scene with a matching id wins; no match changes
		// nothing.
		for (int i = GameCanvas.sceneCount - 1; i >= 0; i--) {
			if (GameCanvas.sceneIds[i] != id) {
			} else {
				beginScene(i);
				GameCanvas.runningSceneId = id;
				break;
			}
		}
	}

	private static void beginScene(int i) {
		// Queues screen 16 with 5 pause frames. The player's sprite is reset to sequence 1 or 0,
		// depending on its current animation id.
		GameCanvas.nextScreen = 16;
		GameCanvas.pauseFrames = 5;
		GameCanvas.actors[0].setSeq(Actor.isSpecialId(GameCanvas.actors[0].anim) ? 1 : 0);
		int base = 0;
		// Flattens scene i to its first track: counts {3, 2, 4} and i = 2 give tracks 5 to 8.
		for (int c = 0; c < i; c++) {
			base += GameCanvas.sceneTrackCounts[c];
		}
		GameCanvas.runningFirstTrack = base;
		GameCanvas.runningTrackCount = GameCanvas.sceneTrackCounts[i];
		// No wait is pending when the scene starts.
		GameCanvas.sceneWaitMode = 0;
		GameCanvas.sceneWaitTicks = -1;
		GameCanvas.sceneWaitActor = null;
		GameCanvas.sceneRunning = true;
		// Initializes only the tracks of this scene, the range from runningFirstTrack.
		for (int j = 0; j < GameCanvas.runningTrackCount; j++) {
			initTrack(GameCanvas.runningFirstTrack + j);
		}
		GameCanvas.movedObjectSlot = 0;
	}

	static void endScene() {
		// Sets dirty bits 0x78 so the HUD redraws, then releases the running scene's tracks.
		GameCanvas.dirtyFlags |= 0x78;
		GameCanvas.skipFocusUpdate = true;
		for (int i = 0; i < GameCanvas.runningTrackCount; i++) {
			clearTrack(GameCanvas.runningFirstTrack + i);
		}
		GameCanvas.sceneRunning = false;
		// Returns to screen 0 immediately, with no queued switch.
		GameCanvas.screen = 0;
		GameCanvas.nextScreen = 0;
		Actor.suppressAlert = true;
		Actor.elapsedTime = 0;
		int centreMarker = 0;
		Actor player = GameCanvas.characters[0];
		int[] p = new int[2];
		// Converts the player's grid cell to screen coordinates and looks for the nearest marker.
		// With none, selection is redone from the marker nearest screen point (88, 87). Otherwise
		// the camera target x is set to -10000.
		StageScreen.gridToScreen(player.position[0], player.position[1], p);
		int marker = MapRenderer.findNearestMarker(p);
		if (marker == -1) {
			p[0] = 88;
			p[1] = 87;
			centreMarker = MapRenderer.findNearestMarker(p);
			// markerOverride is set only for the updateSelection call and must be reset afterwards.
			StageScreen.markerOverride = centreMarker;
			ScriptRunner.updateSelection(player);
			StageScreen.markerOverride = -1;
		} else {
			GameCanvas.cameraTargetX = -10000;
		}
		if (GameCanvas.bannerText != null) {
			// A pending banner starts scrolling 15000 units of gameTime from now.
			GameCanvas.bannerScrollTime = StageScreen.gameTime + 15000L;
		}
		GameCanvas.autoPlay = false;
		// The event must read runningSceneId before it is cleared.
		ScriptRunner.dispatchEvent(15, GameCanvas.runningSceneId);
		GameCanvas.runningSceneId = -1;
		// A non-negative target character is deactivated when the scene ends.
		if (StageScreen.targetCharacter >= 0) {
			GameCanvas.characters[StageScreen.targetCharacter].active = false;
		}
	}

	static byte readByte(byte[] buf, int off) {
		// Masking and casting back returns the same signed byte as buf[off].
		return (byte) (buf[off] & 255);
	}

	static short readShortLE(byte[] buf, int off) {
		// Little-endian, low byte first: {0x34, 0x12} reads as 0x1234, sign-extended by the short
		// cast.
		return (short) ((buf[off++] & 255) | ((buf[off] & 255) << 8));
	}

	static int readIntLE(byte[] buf, int off) {
		// Little-endian, four bytes, lowest first; the scene data uses this order.
		return ((buf[off++] & 255) | ((buf[off++] & 255) << 8) | ((buf[off++] & 255) << 16) | ((buf[off] & 255) << 24));
	}

	static void setFocus(int id) {
		// drawMenu marks the row whose string id is 184 plus this value.
		GameCanvas.questState[3] = (short) id;
	}

	static void setTarget(int id, int dx, int dy, int choice) {
		// At most one of slots 0 to 2 is set below, depending on the object type. A negative id
		// leaves all three at -1 and only stores the choice.
		GameCanvas.questState[0] = GameCanvas.questState[1] = GameCanvas.questState[2] = -1;
		if (id >= 0) {
			int objectIndex = MapRenderer.findObjectById(id, 0, StageScreen.objectCount - 1);
			short[] object = StageScreen.objects[objectIndex];
			if (StageScreen.isStaticObject(object[0])) {
				GameCanvas.questState[1] = (short) objectIndex;
				Sprite sprite = StageScreen.objectSprites[objectIndex];
				sprite.x = (object[2] << 8);
				sprite.y = (object[3] << 8);
				// The bounds are in 8-bit fractional units. (left + right) >> 9 is the centre x,
				// so 2560 and 5120 give 15, and bounds[1] >> 8 is the top y.
				int[] bounds = sprite.fillBuffer();
				GameCanvas.questState[5] = (short) (((bounds[0] + bounds[2]) >> 9) + dx);
				GameCanvas.questState[6] = (short) ((bounds[1] >> 8) + dy);
			} else if (StageScreen.isSpawnType(object[0])) {
				// For a spawn object, the marker index doubles as the character index. The target
				// sits 50 px above the unit's world position.
				GameCanvas.questState[0] = (short) MapRenderer.findMarkerById(object[5]);
				Actor unit = GameCanvas.characters[GameCanvas.questState[0]];
				int[] pos = new int[2];
				StageScreen.gridToWorld(unit.position[0], unit.position[1], pos);
				GameCanvas.questState[5] = (short) (pos[0] + dx);
				GameCanvas.questState[6] = (short) ((pos[1] - 50) + dy);
			} else {
				GameCanvas.questState[2] = (short) objectIndex;
				// Any other object targets 16 px right of its x and 24 px above its y, plus the
				// offsets, and records its index as lastChoice.
				GameCanvas.questState[5] = (short) ((object[2] + 16) + dx);
				GameCanvas.questState[6] = (short) (((object[3] - 8) - 16) + dy);
				if (GameCanvas.questState[2] >= 0) {
					GameCanvas.lastChoice = GameCanvas.questState[2];
				}
			}
			GameCanvas.questState[7] = (short) dx;
			GameCanvas.questState[8] = (short) dy;
			GameCanvas.targetActive = true;
		}
		// Stored even when id is negative.
		GameCanvas.questState[4] = (short) choice;
	}

	static boolean isFlagClear(int mask) {
		// True when none of the mask bits are set in chapterMask. Mask 6 with chapterMask 1 gives
		// true.
		return (GameCanvas.chapterMask & mask) == 0;
	}

	static void clearScreen() {
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 176, 220);
	}

	static boolean drawHelpScreen() {
		// Each row lists the string ids of one help page; subState selects the page.
		short[][] lines = new short[][] {
				{ 475, 476 },
				{ 592 },
				{ 482, 483 },
				{ 865, 866, 867 }
		};
		clearScreen();
		// subState -1 marks the first frame. The help strings are loaded then, and subState is set
		// to 0 further down.
		if (GameCanvas.subState == -1) {
			GloftPSNI.loadStringTable("/3", 1);
			GloftPSNI.closeResource();
		}
		int idx = GameCanvas.subState > 0 ? GameCanvas.subState : 0;
		StringBuffer sb = new StringBuffer("");
		sb.ensureCapacity(255);
		for (int i = 0; i < lines[idx].length; i++) {
			sb.append(GloftPSNI.decodeString(lines[idx][i])).append("\n\n");
		}
		// The page's strings, separated by blank lines, are wrapped to 140 px and centred on the
		// screen.
		String msg = Actor.wrapText(sb.toString(), 140);
		sb = null;
		GameCanvas.font.drawText(GameCanvas.graphics, msg, 88, 110, 3, 0);
		// The right soft label (string 587) appears on every page except the last, which shows
		// none.
		GameUi.drawSoftLabels(0, idx < lines.length - 1 ? 587 : -1);
		// Key 14 or fire advances one page per call and stops at the last page.
		if (GameCanvas.keyState[14] < 0 || GameCanvas.firePressed) {
			if (GameCanvas.subState < lines.length - 1) {
				GameCanvas.subState++;
			}
		}
		if (GameCanvas.subState == -1) {
			GameCanvas.subState = 0;
		}
		// Key 13 plays sound 2 and returns true so the caller can leave the help screen.
		if (GameCanvas.keyState[13] < 0) {
			GloftPSNI.playSound(2);
			return true;
		}
		return false;
	}
}
