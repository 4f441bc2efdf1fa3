/*
 * Holds the state of one map unit (slot 0 of GameCanvas.characters is the player, higher slots are
 * other units) and the shared static machinery that drives them. Each unit keeps an int stats
 * array indexed by stat id, a byte flags array for route, animation, sprite slot and path state,
 * and a position in fixed point where the tile is the value shifted right by 8. The static part
 * reads a stat record table, a condition bytecode table and a reaction table from resources,
 * evaluates conditions over unit stats and global flags, and feeds a message queue drawn by the
 * HUD methods. loadStatTable must run before any unit is constructed because stats is sized by
 * statCount, and loadParams and loadConditions must run before checkCondition or updateReactions.
 * adjustStat clamps a change to the stat's limits and then calls onStatChanged, which can queue
 * messages and adjust the player's stats in turn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor
{
	/**
	 * One value per stat id, sized by statCount; loadStats fills it from entry data and adjustStat
	 * keeps each value inside the limits from getStatLimit.
	 */
	int stats[];
	boolean done;
	/**
	 * Per-unit byte state; the code uses [1] as the active flag, [2] as the current route index,
	 * [3] and [4] as the reacting flag and saved route, [5] as the sprite slot, [6] as the unit id
	 * written into the collision map, [7] as a saved facing, [8] to [10] as idle animation timing,
	 * [12] as a linked unit, [13] as the entry id and [18] as the current path step.
	 */
	byte flags[];
	/**
	 * Fixed-point tile coordinates; the tile is position >> 8, and x == -255 marks a unit taken
	 * off the map by setPosition.
	 */
	int position[];
	int targetIndex;
	/**
	 * Screen rectangle in pixels set by the body pass of draw, used as left, top, right, bottom
	 * when culling against the view.
	 */
	int bounds[];
	/**
	 * Fixed-point target that updateAi fills from the next path cell and passes to stepToward; it
	 * stays null until the first movement tick.
	 */
	int moveBuffer[];
	/**
	 * Snapshot of currentStage and flags[14] taken by initTileKey; isReady compares the first byte
	 * against the current key code.
	 */
	byte tileKey[];
	static int tmpPair[] = new int[2];
	static byte tmpBytes[];
	static byte bonusTable[] = {
		2, 0, 4, 1, 5, 6, 7, 8, 9, 3
	};
	static byte levelTable[] = {
		5, 0, 5, 3, 2, 1, 4, 1, 4, 6
	};
	static byte costTable[] = {
		0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60,
		0, 80, 70, 60, 80, 80, 90, 100, 0, 60, 80, 90, 80, 80, 70, 60,
		0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60,
		0
	};
	static byte frameCounts[];
	int rank;
	boolean active;
	byte skillIds[];
	int velocity[];
	int moveVector[];
	static long elapsedTime;
	/**
	 * Shared per-stat countdowns; tickCooldowns acts on a stat only when its entry is exactly 0,
	 * so the -1 written by the player constructor keeps a stat out of that update.
	 */
	static long cooldowns[];
	byte pathState[];
	boolean visible;
	/**
	 * Cleared when the unit is placed on a stage (a spawn record, or the player at the start
	 * marker).
	 */
	boolean walking;
	int health;
	/**
	 * Highest state id currently switched on through setState, or -1 when none is.
	 */
	static int selectedUnitId = -1;
	static int attackBonus;
	static Actor selectedUnit;
	Sprite sprite;
	static int dataOffset;
	static int statCount;
	static byte statTable[];
	static int statOffsets[];
	/**
	 * Fifty slots of unit ids recorded by addHeroEffect; a slot holding a value below 1 counts as
	 * free.
	 */
	static int heroEffects[] = new int[50];
	static int tileFlags[] = new int[168];
	static String lastMessage;
	static Vector messageQueue = new Vector();
	static int pendingState;
	static int pendingMode;
	static int scrollOffset;
	static long idleTime;
	static Sprite alertSprite;
	static Sprite alertSprite2;
	static int tmpK;
	static int tmpL;
	/**
	 * Rows are picked by GameCanvas.currentLocation; each row is a run of 5-byte records read by
	 * talkTo as stage limit, stage flag bit, rank, text offset and alert flag.
	 */
	static final byte frameTable[][] = {
		{
			22, 0, 72, 6, 0, 22, 0, 68, 7, 0, 
			22, 0, 66, 8, 0, 22, 0, 71, 9, 1, 
			22, 0, 70, 10, 1, 22, 0, 69, 11, 0, 
			5, 2, 115, 18, 0, 22, 0, 116, 19, 1
		}, {
			3, 1, 29, 0, 1, 22, 0, 29, 17, 1
		}, {
			22, 0, 96, 1, 0, 22, 0, 92, 2, 1, 
			22, 0, 97, 2, 1, 22, 0, 90, 3, 0, 
			22, 0, 91, 4, 0, 22, 0, 62, 4, 0, 
			22, 0, 93, 4, 0, 22, 0, 95, 5, 0, 
			22, 0, 101, 5, 0
		}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], 
		new byte[0]
	};
	static int selectedIndex = -1;
	static byte keyTable[];
	static String currentText = "";
	static int pendingTextId = -1;
	static int textMode = 0;
	static byte eventFlags[] = new byte[10];
	static byte eventCounters[] = new byte[6];
	/**
	 * Pairs of stat id and text id; onStatChanged queues the text when the player's stat moves up
	 * into a higher range.
	 */
	static short threshold[][] = {
		{
			25, 608
		}, {
			24, 613
		}, {
			26, 618
		}, {
			16, 625
		}, {
			15, 630
		}, {
			29, 635
		}, {
			28, 640
		}
	};
	static String pendingText;
	static byte defaultFlags[] = {
		-1, 6, -1, -1, -1, -1, -1, -1, -1, -1
	};
	byte history[];
	static int alertTimer;
	static byte paramData[];
	/**
	 * Event ids collected by evalCondition while recording is on; checkCondition clears all 16
	 * entries and the count when asked to record.
	 */
	static short recentEvents[] = new short[16];
	static int recentCount;
	static byte condData[];
	static byte actionData[];
	public static int wrapLines;
	static boolean suppressAlert;
	/**
	 * Set to 10 when the game restarts from the logo.
	 */
	static int cacheLimit;
	/**
	 * Ten bytes kept in the save at offset 119, just before eventFlags at 129.
	 */
	static byte questFlags[] = new byte[10];
	/**
	 * True from step 2 of loading a stage until the stage is ready (step 13).
	 */
	static boolean frozen;
	/**
	 * A count kept from 0 to 6 (a day of the week by its name); loading a stage wraps a value
	 * above 6 back to 0.
	 */
	static int weekday;
	/**
	 * The player's first three part 5 images as its palette slot draws them, taken when
	 * placeUnit builds the player; MapRenderer puts them back into the player's body images while
	 * StageScreen.stageState[30] is 0.
	 */
	static Image baseImages[] = new Image[3];

	/**
	 * i is the layer id (7 + 2 * kind), j the unit id, k the entry id; flag1 only allocates arrays
	 * and flag2 also builds the palette through placeUnit. Any exception during setup is
	 * swallowed, which leaves the unit partly built.
	 */
	Actor(int i, int j, int k, boolean flag1, boolean flag2)
	{
		try
		{
			bounds = new int[4];
			pathState = new byte[96];
			flags = new byte[21];
			flags[7] = -1;
			stats = new int[statCount];
			// For the player (j == 0) the default-value loop below overwrites every stat, this one
			// included.
			stats[41] = k;
			velocity = new int[2];
			moveVector = new int[2];
			// A placed non-player unit starts with no saved route, its id in flags[6], path step
			// -1 so updateAi positions it on its first tick, and the active flag set.
			if(!flag1)
			{
				flags[4] = -1;
				flags[6] = (byte)j;
				flags[18] = -1;
				flags[1] = 1;
			}
			if(j == 0)
			{
				cooldowns = new long[statCount];
				for(int j1 = 0; j1 < statCount; j1++)
					cooldowns[j1] = -1L;

				// The player starts from each stat's packed default (field 4 of the stat record)
				// rather than from entry data.
				for(int k1 = 0; k1 < statCount; k1++)
					stats[k1] = getStatLimit(k1, 4);

				GameCanvas.gender = stats[0];
				i = 7 + stats[0] * 2;
				cooldowns[21] = 150L;
				cooldowns[18] = 120L;
				cooldowns[17] = 140L;
				cooldowns[22] = 460L;
				cooldowns[19] = 120L;
				initHistory();
			} else
			if(!flag1)
			{
				flags[13] = (byte)k;
				loadStats(k, true);
				i = 7 + stats[0] * 2;
			}
			// Entry 1 gets stat 3 one above the player's, capped at 8, so the player must already
			// be in characters[0].
			if(k == 1)
				stats[3] = Math.min(GameCanvas.characters[0].stats[3] + 1, 8);
			if(!flag1)
				flags[0] = (byte)i;
			position = new int[2];
			targetIndex = -1;
			int l = (i - 7) / 2;
			if(flag1)
				return;
			if(flag2)
				placeUnit(i, j, true);
			// Claims the first empty sprite slot; slot 0 is also mirrored into
			// GameCanvas.extraActors[0]. If every slot is taken, flags[5] keeps its initial 0.
			for(int i1 = 0; i1 < GameCanvas.actors.length; i1++)
			{
				if(GameCanvas.actors[i1] != null)
					continue;
				flags[5] = (byte)i1;
				GameCanvas.actors[i1] = new Sprite(GameCanvas.bodySprites[l], 0, 0, null);
				if(i1 == 0)
					GameCanvas.extraActors[0] = new Sprite(GameCanvas.bodySprites[l], 0, 0, null);
				break;
			}

		}
		catch(Exception exception)
		{
		}
	}

	final void initTileKey()
	{
		tileKey = new byte[2];
		tileKey[0] = (byte)StageScreen.currentStage;
		tileKey[1] = flags[14];
	}

	/**
	 * Keeps the collision map in step with the unit: bits 10 to 15 of a cell hold the occupant id,
	 * so the old cell is cleared with 0xffff03ff and the new one gets flags[6] << 10, e.g. id 5
	 * sets 0x1400.
	 */
	final void setPosition(int i, int j)
	{
		int k = position[0] >> 8;
		int l = position[1] >> 8;
		int i1 = k + l * StageScreen.gridWidth;
		// A negative old tile means the unit was never placed or was removed, so there is no cell
		// to clear.
		if(k < 0 || l < 0)
			i1 = -1;
		if(i1 >= 0)
			StageScreen.collision[i1] &= 0xffff03ff;
		position[0] = i;
		position[1] = j;
		// The -255 sentinel leaves the unit off the map with its old cell already cleared.
		if(i == -255)
		{
			return;
		} else
		{
			int j1 = (position[0] >> 8) + (position[1] >> 8) * StageScreen.gridWidth;
			StageScreen.collision[j1] &= 0xffff03ff;
			StageScreen.collision[j1] |= (flags[6] & 0xff) << 10;
			return;
		}
	}

	final boolean isReady()
	{
		// A unit is ready when active and either has no key snapshot, has an entry id below 57,
		// still matches the current key code, or has flags[19] set to 1.
		if(flags[1] == 1 && (tileKey == null || flags[13] < 57 || tileKey[0] == StageScreen.currentStage || flags[19] == 1))
			return true;
		else
			return false;
	}

	/**
	 * Called twice per frame: with flag false it places, culls and draws the body and overlay
	 * icon; with flag true it draws the highlight or HUD for units the first pass found visible.
	 */
	final void draw(Graphics g, boolean flag)
	{
		if(GameCanvas.state == 18)
			return;
		int ai[] = {
			0, 0
		};
		Sprite sprite1 = GameCanvas.actors[flags[5]];
		StageScreen.gridToScreen(position[0], position[1], ai);
		// Route records are 5 bytes starting at interactionFlags[1]; byte 4 is an overlay animation, with
		// 255 meaning none, which also drops the overlay sprite.
		int i = 1 + (flags[2] & 0xff) * 5;
		int j = StageScreen.interactionFlags[i + 4] & 0xff;
		Sprite sprite2 = GameCanvas.uiActors[12];
		if(j != 255)
		{
			if(sprite == null)
				sprite = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
			sprite.setSeq(j);
		} else
		{
			sprite = null;
		}
		// The view position is moved into sprite fixed point (<< 8), with 25 pixels added to y to
		// match the view that starts at row 25.
		sprite1.x = ai[0] + 0 << 8;
		sprite1.y = ai[1] + 25 << 8;
		if(!flag)
		{
			bounds = sprite1.fillBuffer();
			bounds[0] >>= 8;
			bounds[1] >>= 8;
			bounds[2] >>= 8;
			bounds[3] >>= 8;
			visible = false;
			// Culls against the 176 by 174 view below row 25; for example a left edge at 180 is
			// off screen, so visible stays false and the second pass skips this unit.
			if(bounds[0] >= 176 || bounds[2] < 0 || bounds[1] >= 199 || bounds[3] < 25)
				return;
			visible = true;
			sprite1.sprite.currentPalette = flags[15];
			applyFrameData(sprite1.sprite.palettes[stats[3]]);
			sprite1.draw(g);
			MapRenderer.drawSpritesFor(g, this);
			// The overlay icon is shown only over the unit matching fadeLevel, and only while
			// screen is 0, mirrored according to which side of it the player stands.
			if(sprite != null && GameCanvas.screen == 0 && StageScreen.fadeLevel == flags[6])
			{
				g.setClip(0, 25, 176, 174);
				Sprite sprite3 = GameCanvas.actors[0];
				MapRenderer.placeEffect(sprite, sprite1, sprite3.x > sprite1.x);
				sprite.draw(g);
				sprite.advance();
			}
			return;
		}
		if(!visible)
			return;
		Actor c1 = this;
		g.setClip(0, 25, 176, 174);
		// The selected unit's highlight animation plays to its end, after which nothing more is
		// drawn for it in this pass.
		if(c1 == selectedUnit)
		{
			sprite2.draw(g);
			if(!sprite2.isAtEnd())
			{
				sprite2.advance();
				return;
			}
		} else
		{
			boolean flag1 = GameCanvas.screen == 0 && StageScreen.targetCharacter == flags[6];
			BattleScreen.drawActorHighlight(g, sprite1, flag1, false, flag1, this);
		}
	}

	/**
	 * Copies entries 4 to 6 of the given palette into entries 1 to 3 of two palettes of this
	 * unit's first animation set: one picked by stageState[29] and gender, and the one indexed by
	 * stats[9].
	 */
	final void applyFrameData(short aword0[])
	{
		SpriteFont font1 = GameCanvas.partSprites[GameCanvas.actors[flags[5]].sprite.paletteIndex][0];
		short aword1[] = null;
		if(StageScreen.stageState[29] == 0)
		{
			if(GameCanvas.gender == 0)
				aword1 = font1.palettes[95];
			else
				aword1 = font1.palettes[2];
		} else
		{
			aword1 = font1.palettes[stats[7] & 0xff];
		}
		System.arraycopy(aword0, 4, aword1, 1, 3);
		System.arraycopy(aword0, 4, font1.palettes[stats[9] & 0xff], 1, 3);
	}

	/**
	 * Reads entry i from interactionIndex: after a count byte j and j two-byte slots, the byte at
	 * 1 + j * 2 gives the number of stat ids listed after it; each id then has a tag byte whose low two
	 * bits select literal, random range or random pick. With flag false (a respawn) stats 3 to 12
	 * and 31 and up keep their old values, except stat 36.
	 */
	private void loadStats(int i, boolean flag)
	{
		int offset = MapRenderer.computeTableOffset(i, 0);
		stats[0] = StageScreen.interactionIndex[offset + 1];
		int j = StageScreen.interactionIndex[0] & 0xff;
		int k = StageScreen.interactionIndex[1 + j * 2] & 0xff;
		int pos = MapRenderer.computeTableOffset(i, 1);
		// Starts at 1, so the first listed id is skipped; stats[0] was already read from the entry
		// header.
		for(int l = 1; l < k; l++)
		{
			int i1 = StageScreen.interactionIndex[1 + j * 2 + 1 + l] & 0xff;
			boolean flag1 = true;
			if(!flag && (i1 >= 3 && i1 <= 12 || i1 >= 31))
				flag1 = false;
			if(i1 == 36)
				flag1 = true;
			int j1 = StageScreen.interactionIndex[pos++] & 0xff;
			if((j1 & 3) == 0)
			{
				if(flag1)
					stats[i1] = StageScreen.interactionIndex[pos];
				pos++;
			} else
			if((j1 & 3) == 1)
			{
				if(flag1)
					stats[i1] = GloftPSNI.randomInRange(StageScreen.interactionIndex[pos], StageScreen.interactionIndex[pos + 1] + 1);
				pos += 2;
			} else
			if((j1 & 3) == 2)
			{
				// pick one of j2 stored values at random
				int j2 = (j1 & 0xfc) >> 2;
				// Example with 3 stored values and a random start of 1: the first value is skipped
				// at count 1, the second is taken at count 0, the third is skipped, and pos has
				// moved past all three.
				for(int l1 = GloftPSNI.randomInRange(0, j2); j2-- > 0; l1--)
				{
					if(l1 == 0 && flag1)
						stats[i1] = StageScreen.interactionIndex[pos];
					pos++;
				}

			}
			// Stats 0 to 29 and 36 are scaled by stageState[17] percent and kept one below their
			// maximum; for example 40 with a field of 20 becomes 48, and a maximum of 45 turns
			// that into 44.
			if(i1 >= 0 && i1 <= 29 || i1 == 36)
			{
				stats[i1] = (stats[i1] * (StageScreen.stageState[17] + 100)) / 100;
				int k1 = getStatLimit(i1, 3);
				if(stats[i1] >= k1)
					stats[i1] = k1 - 1;
			}
		}

		// The skill list follows the entry's stat data; decodeMask reads it by advancing
		// dataOffset.
		dataOffset = MapRenderer.computeTableOffset(i, -1);
		skillIds = decodeMask();
		// Entries 1 to 56 get a fixed name text id of 398 + i; others get a random name id from
		// one of two ranges chosen by kind.
		if(i < 57 && i > 0)
			stats[1] = 398 + i;
		else
		if(stats[0] == 0)
			stats[1] = GloftPSNI.randomInRange(357, 371);
		else
			stats[1] = GloftPSNI.randomInRange(372, 383);
		if(stats[38] == 127)
			stats[38] = 0;
		if(!flag)
		{
			stats[34] = 0;
			stats[37] = 0;
			for(int k2 = 0; k2 < pathState.length; k2++)
				pathState[k2] = 0;

		}
	}

	/**
	 * Frees the unit's sprite slot for reuse by the constructor; flags is nulled after its slot
	 * index is used, so no other instance method can run on this unit afterwards.
	 */
	final void release()
	{
		stats = null;
		GameCanvas.actors[flags[5]] = null;
		flags = null;
		position = null;
		velocity = null;
		moveVector = null;
		System.gc();
	}

	/**
	 * flagBuffer holds a 126-byte block per gender, with 63 bytes for the first index and 63
	 * for the second; for example gender 1 and i = 5 write byte 131.
	 */
	static void setTileOccupant(int i, int j, int k)
	{
		int l = GameCanvas.gender * 126;
		if(i >= 0)
			GameCanvas.flagBuffer[l + i] = (byte)k;
		if(j >= 0)
			GameCanvas.flagBuffer[l + 63 + j] = (byte)k;
	}

	private static int getTileOccupant(int i, int j)
	{
		int k = GameCanvas.gender * 126;
		// An i of -1 selects the second half of the block, indexed by j.
		return GameCanvas.flagBuffer[k + (i != -1 ? i : 63 + j)];
	}

	/**
	 * Builds palette images for layer (i - 7) / 2 into slot frameCounts[k], which is incremented
	 * at the end so each call uses a new slot. ai holds a 1-based image group per part (0 means
	 * the plain image, -1 none) and ai1 the palette for that part.
	 */
	final void placeUnit(int i, int j, boolean flag)
	{
		Actor c1 = this;
		int k = (i - 7) / 2;
		SpriteFont font1 = GameCanvas.bodySprites[k];
		byte byte8 = frameCounts[k];
		if(flag)
			flags[15] = (byte)byte8;
		int l = stats[3];
		int i1 = 17 - l;
		int ai[] = new int[6];
		int ai1[] = new int[6];
		for(int k9 = 0; k9 < 6; k9++)
			ai[k9] = -1;

		// The player takes its part groups and palettes from its own stats, with part 2, 0 and 4
		// groups read from a three-byte partOptionTable row picked by stats[6].
		if(j == 0)
		{
			ai[5] = stats[4] + 1;
			ai1[5] = stats[5] & 0xff;
			ai[3] = stats[0] != 0 ? stats[10] + 1 : 1;
			ai1[3] = stats[11] & 0xff;
			if(stats[6] != -1)
			{
				byte byte4 = GameCanvas.partOptionTable[k][stats[6] * 3];
				byte byte5 = GameCanvas.partOptionTable[k][stats[6] * 3 + 1];
				byte byte6 = GameCanvas.partOptionTable[k][stats[6] * 3 + 2];
				stats[38] = byte4;
				ai[2] = byte4 + 1;
				ai1[2] = stats[7] & 0xff;
				stats[39] = byte5;
				ai[0] = byte5 + 1;
				ai1[0] = ai1[2];
				ai[4] = byte6 + 1;
				ai1[4] = stats[9] & 0xff;
			}
			// With stageState[29] at 0 outside states 17 and 18, the player's parts are replaced
			// by fixed groups that depend on gender.
			if(StageScreen.stageState[29] == 0 && GameCanvas.state != 17 && GameCanvas.state != 18)
			{
				if(GameCanvas.gender == 0)
				{
					ai[2] = 6;
					ai1[2] = 95;
					ai[0] = 2;
					ai1[0] = 95;
					ai[4] = 0;
				} else
				{
					ai[2] = 2;
					ai1[2] = 2;
					ai[0] = 2;
					ai[4] = 4;
					ai1[4] = 66;
				}
				ai[3] = 0;
			}
			ai[1] = ai[0];
			ai1[1] = ai1[0];
		} else
		{
			// A non-player unit without flag copies part images from random units of the same kind
			// instead of building palette entries, then returns without advancing frameCounts.
			if(!flag)
			{
				int ai3[] = new int[6];
				for(int l9 = 0; l9 < 6; l9++)
					ai3[l9] = -1;

				byte byte9 = flags[15];
				int ai6[] = new int[6];
				for(int i11 = 0; i11 < font1.entryCount; i11++)
				{
					byte byte13 = GameCanvas.partMaps[k][i11];
					if(byte13 <= 0)
						continue;
					// Only part ids other than 1, 3 and 5 are borrowed here.
					if(byte13 != 0 && byte13 != 1 && byte13 != 3 && byte13 != 5)
					{
						// borrow the look of a random actor of the same kind
						while(ai3[byte13] == -1)
						{
							// Rolls a roughly one-in-ten chance per candidate and keeps sweeping
							// slots 1 to 63 until a unit of the same kind is picked.
							for(int l11 = 1; l11 < 64; l11++)
							{
								if((c1 = GameCanvas.characters[l11]) != null && c1.stats[0] == stats[0] && (c1.flags[1] != 0 || l11 == 0) && GloftPSNI.randomInRange(0, 100) <= 10)
								{
									ai3[byte13] = l11;
									break;
								}
							}

						}

						int k11 = -1;
						boolean flag3 = true;
						if(byte13 == 2)
							k11 = c1.stats[6];
						else
						if(byte13 == 5)
						{
							k11 = c1.stats[4];
							if(k11 >= GameCanvas.partSprites[k][5].entryCount / GameCanvas.partCounts[k][5] - 2)
								flag3 = false;
						} else
						if(byte13 == 4)
							k11 = c1.stats[8];
						if(flag3)
						{
							SpriteFont font2 = GameCanvas.partSprites[k][byte13];
							int j13 = ai6[byte13] + k11 * GameCanvas.partCounts[k][byte13];
							font1.imageCache[byte9][i11] = font2.getImage(0, j13, 0);
						}
						ai6[byte13]++;
					}
				}

				return;
			}
			ai[2] = c1.stats[6] + 1;
			ai1[2] = c1.stats[7] & 0xff;
			ai[4] = c1.stats[8] + 1;
			ai1[4] = c1.stats[9] & 0xff;
			ai[5] = c1.stats[4] + 1;
			ai1[5] = c1.stats[5] & 0xff;
			ai[3] = 1;
			ai1[3] = c1.stats[11] & 0xff;
			ai[0] = c1.stats[12] + 1;
			ai1[0] = ai1[2];
			ai[1] = ai[0];
			ai1[1] = ai1[0];
		}
		int ai4[] = new int[6];
		SpriteFont font4 = GameCanvas.bodySprites[0];
		for(int k10 = 0; k10 < font1.entryCount; k10++)
		{
			byte byte10;
			// Images with part id -1 belong to no part; those whose adjusted index lies in 87 to
			// 115 take their source from layer 0, and those above 115 are skipped.
			if((byte10 = GameCanvas.partMaps[k][k10]) == -1)
			{
				int l10;
				if(k == 0)
					l10 = k10;
				else
					l10 = k10 + 1;
				if(l10 >= 87 && l10 <= 115)
				{
					setPaletteEntry(k10, font4, l, 0, l10, font1, byte8, -1, -1);
					continue;
				}
				if(l10 <= 115)
					setPaletteEntry(k10, font1, l, i1, k10, font1, byte8, -1, -1);
				continue;
			}
			if(ai[byte10] == 0)
			{
				setPaletteEntry(k10, font1, l, i1, k10, font1, byte8, byte10, -1);
				continue;
			}
			SpriteFont font3 = GameCanvas.partSprites[k][byte10];
			int l12 = ai[byte10];
			// The source image is the next unused one in the part's group: for example group 3
			// with 4 images per group gives base 8, so the third image of that part uses index 10.
			int j10 = ai4[byte10] + (ai[byte10] - 1) * GameCanvas.partCounts[k][byte10];
			int i13 = ai1[byte10];
			// Part 5 uses its own palette for both palette arguments; every other part pairs its
			// palette with stats[3].
			if(byte10 != 5)
				setPaletteEntry(k10, font3, i13, l, j10, font1, byte8, byte10, j10);
			else
				setPaletteEntry(k10, font3, i13, i13, j10, font1, byte8, 5, j10);
			ai4[byte10]++;
			ai[byte10] = l12;
		}

		if(j == 0)
		{
			int l14 = 0;
			for(int k14 = 0; k14 < font1.entryCount && l14 < 3; k14++)
				if(GameCanvas.partMaps[k][k14] == 5)
					baseImages[l14++] = font1.getImage(byte8, k14, byte8);

		}
		frameCounts[k]++;
	}

	/**
	 * With flag false loads both layers' six animation sets (only selectedIndex when it is set)
	 * and drops their parsing tables; with flag true releases their images and palettes.
	 */
	static void loadSpriteSets(boolean flag)
	{
		if(!flag && SpriteFont.resetCache())
			GameCanvas.collectGarbage();
		if(!flag && selectedIndex < 0)
			GameCanvas.partSprites = new SpriteFont[2][];
		for(int i = 0; i < 2; i++)
		{
			if(!flag)
			{
				if(selectedIndex >= 0 && i != selectedIndex)
					continue;
				GloftPSNI.openResource(i != 0 ? "/6" : "/5");
				GameCanvas.partSprites[i] = new SpriteFont[6];
				// Drawn through the shared cache (SpriteFont.loadFlags), the body sheet keeps a per-slot
				// table only for the images placeUnit and MapRenderer write into it; it starts empty here.
				GameCanvas.bodySprites[i].imageCache = new Image[GameCanvas.bodySprites[i].paletteCount][GameCanvas.bodySprites[i].entryCount];
			}
			for(int j = 0; j < 6; j++)
				if(!flag)
				{
					GameCanvas.loadSprite(j, GameCanvas.partSprites[i], j, false, false, 1, false, false);
					SpriteFont font1;
					(font1 = GameCanvas.partSprites[i][j]).frameData = null;
					font1.animIds = null;
					font1.partCounts = null;
					font1.partOffsets = null;
					font1.partData = null;
					font1.animIds = null;
					font1.animData = null;
					font1.animOffsets = null;
					System.gc();
				} else
				{
					// Before part 5 is freed its last three dirty flags are set.
					if(j == 5 && GameCanvas.partSprites[i][j].dirtyFlags != null)
					{
						int k = GameCanvas.partSprites[i][j].dirtyFlags.length - 1;
						GameCanvas.partSprites[i][j].dirtyFlags[k--] = 1;
						GameCanvas.partSprites[i][j].dirtyFlags[k--] = 1;
						GameCanvas.partSprites[i][j].dirtyFlags[k--] = 1;
					}
					GameCanvas.partSprites[i][j].freeMemory();
					GameCanvas.partSprites[i][j].freePalettes();
				}

			if(!flag)
				GloftPSNI.closeResource();
		}

		// When both base sets carry one palette, extra palette data is loaded for layer 0; then
		// any layer still left with one palette shares the other's, and every set except part 5
		// points at the base set's palettes.
		if(!flag)
		{
			SpriteFont font2 = GameCanvas.partSprites[0][0];
			SpriteFont font3 = GameCanvas.partSprites[1][0];
			if(font2.paletteCount == 1 && font3.paletteCount == 1)
			{
				GloftPSNI.openResource("/7");
				StageScreen.loadPalettes(0, font2, false);
				StageScreen.loadPalettes(1, GameCanvas.partSprites[0][5], false);
				GloftPSNI.closeResource();
			}
			if(font2.paletteCount == 1 || font3.paletteCount == 1)
			{
				if(font2.paletteCount == 1)
				{
					font2 = font3;
					GameCanvas.partSprites[0][5].palettes = GameCanvas.partSprites[1][5].palettes;
					GameCanvas.partSprites[0][5].paletteCount = GameCanvas.partSprites[1][5].paletteCount;
				} else
				{
					GameCanvas.partSprites[1][5].palettes = GameCanvas.partSprites[0][5].palettes;
					GameCanvas.partSprites[1][5].paletteCount = GameCanvas.partSprites[0][5].paletteCount;
				}
				for(int i1 = 0; i1 < 2; i1++)
				{
					if(selectedIndex >= 0 && i1 != selectedIndex)
						continue;
					for(int l = 0; l < 6; l++)
						if(l != 5)
						{
							GameCanvas.partSprites[i1][l].palettes = font2.palettes;
							GameCanvas.partSprites[i1][l].paletteCount = font2.paletteCount;
							GameCanvas.partSprites[i1][l].selectPalette(SpriteFont.loadFlags);
						} else
						{
							GameCanvas.partSprites[i1][l].selectPalette(SpriteFont.loadFlags);
						}

				}

			}
		}
		if(!flag)
			return;
		GameCanvas.collectGarbage();
		return;
	}

	/**
	 * Marks the source image dirty, creates the target's palettes on first use from the unit's
	 * kind, then writes slot i1 of image i.
	 */
	private void setPaletteEntry(int i, SpriteFont font, int j, int k, int l, SpriteFont font1, int i1, int j1, int k1)
	{
		font.markDirty(l);
		if(font1.paletteIndex < 0)
			font1.initPalettes(stats[0]);
		font1.setPaletteEntry(i1, i, j1, j, k1, k);
	}

	/**
	 * Clamps the new value to record fields 2 and 3; for example stat 17 at 10 with j = -15 and a
	 * minimum of 0 ends at 0 and reports 10 to 0. Stat 34 always reports, even when unchanged, and
	 * player changes also go to ScriptRunner.dispatchEvent.
	 */
	final void adjustStat(int i, int j)
	{
		int k = getStatLimit(i, 2);
		int l = getStatLimit(i, 3);
		int i1 = stats[i];
		stats[i] += j;
		if(stats[i] < k)
			stats[i] = k;
		if(stats[i] > l)
			stats[i] = l;
		if(i == 34 || stats[i] != i1)
		{
			onStatChanged(i, i1, stats[i]);
			if(this == GameCanvas.characters[0])
				ScriptRunner.dispatchEvent(13, i, i1, stats[i]);
		}
	}

	// j: 0 = packed default, 1..5 = fields of the stat record
	static int getStatLimit(int i, int j)
	{
		int k = statOffsets[i];
		if(j > 0)
		{
			if(j == 1)
				k += 2;
			else
			if(j == 2)
				k += 3;
			else
			if(j == 3)
				k += 4;
			else
			if(j == 4)
				k += 5;
			else
			if(j == 5)
				k += 6;
			// Fields 2 and 3 are signed, except for stats 31 to 33 which read unsigned; stat 27
			// scales by 5 and stat 26 is a bit mask, so a stored 3 gives a maximum of 15 and its
			// minimum is always 0.
			if(j != 2 && j != 3)
				return statTable[k] & 0xff;
			if(i != 31 && i != 32 && i != 33)
			{
				if(i == 27)
					return statTable[k] * 5;
				if(i == 26)
				{
					if(j == 2)
						return 0;
					return (1 << statTable[k] + 1) - 1;
				}
				return statTable[k];
			}
			return statTable[k] & 0xff;
		}
		return statTable[k + 0] & 0xff | (statTable[k + 1] & 0xff) << 8;
	}

	/**
	 * Ranges are 4-byte entries after the 7-byte header: a two-byte result, then signed low and
	 * high bounds. The first range containing j wins, and -1 means none does.
	 */
	static int findRangeValue(int i, int j)
	{
		int k = getStatLimit(i, 5);
		for(int l = 0; l < k; l++)
		{
			int i1 = statOffsets[i] + 7 + l * 4;
			int j1 = statTable[i1 + 2];
			int k1 = statTable[i1 + 3];
			if(i == 27)
			{
				j1 *= 5;
				k1 *= 5;
				// Stat 27 bounds are scaled by 5 and every range but the last is widened by 4 so
				// ranges meet; low 2 and high 3 cover 10 to 19.
				if(l + 1 < k)
					k1 += 4;
			} else
			if(i == 26)
			{
				// Stat 26 bounds are bit thresholds: low 0 stays 0, otherwise 1 << low, and high
				// becomes 2^(high+1) - 1.
				j1 = j1 != 0 ? 1 << j1 : 0;
				k1 = (1 << k1 + 1) - 1;
			}
			int l1 = statTable[i1 + 0] & 0xff | (statTable[i1 + 1] & 0xff) << 8;
			if(j >= j1 && j <= k1)
				return l1;
		}

		return -1;
	}

	/**
	 * Same search as findRangeValue but returns the range position and, when ai is given, fills it
	 * with the low bound, high bound and position.
	 */
	static int findRangeIndex(int i, int j, int ai[])
	{
		int k = getStatLimit(i, 5);
		for(int l = 0; l < k; l++)
		{
			int i1 = statOffsets[i] + 7 + l * 4;
			int j1 = statTable[i1 + 2];
			int k1 = statTable[i1 + 3];
			if(i == 27)
			{
				j1 *= 5;
				k1 *= 5;
				if(l + 1 < k)
					k1 += 4;
			} else
			if(i == 26)
			{
				j1 = j1 != 0 ? 1 << j1 : 0;
				k1 = (1 << k1 + 1) - 1;
			}
			if(j >= j1 && j <= k1)
			{
				if(ai != null)
				{
					ai[0] = j1;
					ai[1] = k1;
					ai[2] = l;
				}
				return l;
			}
		}

		return -1;
	}

	/**
	 * Walks the stat records once to find where each one starts: 7 header bytes plus 4 per range,
	 * with the range count at offset 6.
	 */
	static void loadStatTable()
	{
		GloftPSNI.openResource("/4");
		statTable = GloftPSNI.loadEntry(0);
		statCount = statTable[0];
		statOffsets = new int[statCount];
		int i = 1;
		for(int j = 0; j < statCount; j++)
		{
			statOffsets[j] = i;
			i += statTable[i + 6] * 4;
			i += 7;
		}

	}

	static int getBaseValue()
	{
		return 0;
	}

	static int getKeyEntry(int i)
	{
		if(i < 0)
			return -2;
		else
			return keyTable[i];
	}

	/**
	 * The first kind's player with option 2 at 0 or -1 keeps frame ids unchanged; otherwise 58 and
	 * 59 swap, and the listed ids move by one, e.g. 2 becomes 3 and 14 becomes 13.
	 */
	static int mirrorFrame(int i)
	{
		byte byte0 = (byte)GameCanvas.sortMode;
		if(GameCanvas.characters[0].stats[0] == 0 && (byte0 == 0 || byte0 == -1))
			return i;
		if(i == 58)
			return 59;
		if(i == 59)
			return 58;
		if(i != 2 && i != 13 && i != 8 && i != 5 && i != 10)
		{
			if(i != 14 && i != 9 && i != 6 && i != 11)
				return i;
			return i - 1;
		}
		return i + 1;
	}

	static void setPendingText(String s, int i, boolean flag)
	{
		currentText = s;
		pendingTextId = i;
		textMode = 0;
		if(flag)
			textMode |= 0x100;
	}

	static void showTextId(int i)
	{
		// Text 570 is shown once; stageSettings[11] records that it was shown.
		if(i == 570)
		{
			if(StageScreen.stageSettings[11] != 0)
				return;
			StageScreen.stageSettings[11] = 1;
		}
		queueMessage(GloftPSNI.decodeString(i));
	}

	static void resetEvents()
	{
		for(int i = 9; i >= 0; i--)
			eventFlags[i] = 0;

		eventFlags[1] = 1;
		StageScreen.gameTime = 0x83d60L;
		StageScreen.timeStep = 100L;
		GameCanvas.activeSlot = -1;
		if(StageScreen.timers != null)
		{
			for(int j = 0; j < StageScreen.timers.length; j++)
				StageScreen.timers[j] = 0;

		}
	}

	/**
	 * Only stats whose countdown is exactly 0 are updated, and each one reloads its own period;
	 * stat 22 is reloaded even when the player's animation state 56 blocks its increase.
	 */
	final void tickCooldowns()
	{
		for(int i = 0; i < statCount; i++)
		{
			if(cooldowns[i] != 0L)
				continue;
			switch(i)
			{
			case 17: // '\021'
				adjustStat(17, -1);
				cooldowns[17] = 140L;
				break;

			case 18: // '\022'
				adjustStat(18, 1);
				cooldowns[18] = 120L;
				break;

			case 19: // '\023'
				adjustStat(19, -10);
				cooldowns[19] = 120L;
				break;

			case 21: // '\025'
				adjustStat(21, 2);
				cooldowns[21] = 150L;
				break;

			case 22: // '\026'
				if(GameCanvas.actors[0].anim != 56)
					adjustStat(22, 6);
				cooldowns[22] = 460L;
				break;
			}
		}

	}

	/**
	 * For the player, a stat listed in threshold gets a one-time notice when it rises into a
	 * higher range while flags[17] is clear, and no other reaction follows. Unlisted stats get
	 * fixed responses at crossing points, e.g. stat 17 falling from 38 to 35 shows text 470 and
	 * lowers stat 15 by 2.
	 */
	private void onStatChanged(int i, int j, int k)
	{
		Actor player = GameCanvas.characters[0];
		if(flags[6] == 0)
		{
			int l = 0;
			while(l < threshold.length)
			{
				if(threshold[l][0] != i)
				{
					l++;
					continue;
				}
				int ai[] = {
					0, 0, 0
				};
				findRangeIndex(i, k, ai);
				int i1 = ai[2];
				findRangeIndex(i, j, ai);
				if(ai[2] < i1 && player.flags[17] == 0)
				{
					player.flags[17] = (byte)(i & 0xff);
					queueMessage("!" + GloftPSNI.decodeString(threshold[l][1]));
				}
				break;
			}
			if(l != threshold.length)
				return;
			if(i == 17)
			{
				if(k < 36 && j > 37)
				{
					showTextId(470);
					player.adjustStat(15, -2);
				}
			} else
			if(i == 13)
			{
				if(k <= 0 && j > 0)
					showTextId(478);
			} else
			if(i == 18)
			{
				// The checks run in order, so the 85 notice is reached only when stat 18 stays at
				// or above 50 without newly crossing it.
				if(k >= 50 && j < 50)
					player.addHistory(22, 0, 507);
				else
				if(k < 50)
					player.removeHistory(22);
				else
				if(k >= 85 && j < 85)
					showTextId(455);
			} else
			if(i == 21)
			{
				if(k >= 35 && j < 35)
					player.addHistory(34, 0, 505);
				else
				if(k < 35)
					player.removeHistory(34);
				if(k >= 55 && j < 55)
				{
					showTextId(477);
					player.adjustStat(28, -3);
				}
				if(k >= 70 && j < 70)
					showTextId(456);
				else
				if(k >= 85 && j < 85)
					showTextId(457);
			} else
			if(i == 22)
			{
				boolean flag = GameCanvas.actors[0].anim != 56;
				if(k >= 55 && j < 55 && flag)
				{
					player.addHistory(20, 0, 508);
					player.adjustStat(15, -1);
					showTextId(471);
				} else
				if(k >= 55 && k >= j && flag)
				{
					player.adjustStat(15, -1);
					showTextId(471);
				} else
				if(k < 50)
					player.removeHistory(20);
				else
				if(k >= 75 && j < 75 && flag)
					showTextId(458);
			} else
			if(i == 31)
			{
				// Milestones of stat 31 raise stageState[17], which loadStats uses to scale newly
				// loaded stats.
				if(k == 1 && j == 0)
				{
					showTextId(472);
					setClockField(17, 1);
				}
				if(k == 10 && StageScreen.stageState[17] < 10)
				{
					showTextId(480);
					setClockField(17, 10);
				} else
				if(k == 20 && StageScreen.stageState[17] < 20)
				{
					showTextId(480);
					setClockField(17, 20);
				} else
				if(k == 30 && StageScreen.stageState[17] < 30)
				{
					showTextId(480);
					setClockField(17, 30);
				} else
				if(k == 35 && StageScreen.stageState[17] < 35)
				{
					showTextId(480);
					setClockField(17, 40);
				} else
				if(k == 40 && StageScreen.stageState[17] < 40)
				{
					showTextId(480);
					setClockField(17, 50);
				}
			} else
			if(i == 32 && StageScreen.targetCharacter > 0 && StageScreen.targetCharacter >= 57)
				showTextId(570);
		}
		// Stat 34 is handled for any unit: stats are refreshed first because stat 35 is derived
		// from stat 34.
		if(i == 34)
		{
			int j1 = GameCanvas.selections[0];
			int k1 = GameCanvas.selections[1];
			int l1 = MapRenderer.findFreeSlotIndex(j1, -1);
			byte byte0 = StageScreen.interactionData[l1 + 0];
			int i2 = MapRenderer.findFreeSlotIndex(j1, k1);
			byte byte1 = StageScreen.interactionData[i2 + 0];
			refreshStats();
			if(k < j && stats[35] < stats[36] && stats[37] > 0 && flags[13] >= 57)
			{
				showTextId(479);
				player.adjustStat(33, 1);
				stats[37] = 0;
				return;
			}
			if((byte0 == 88 || byte0 == 89) && stats[37] == 0 && stats[35] >= stats[36] && !checkCondition(0, this, false))
				showTextId(464);
			if(byte0 == 90 && (byte1 == 102 || byte1 == 101) && stats[37] == 0 && stats[35] >= stats[36] && k >= j)
				adjustStat(37, stats[35]);
			// Compares the range results for the old and new value; for example moving from a
			// result of 258 to 259 adds 1 to the player's stat 31, and dropping from 259 or above
			// to 258 or below takes it away.
			int j2 = findRangeValue(34, j);
			int k2;
			if((k2 = findRangeValue(34, k)) > j2)
			{
				if(k2 > j2 && j2 < 259 && k2 > 258)
					player.adjustStat(31, 1);
				if(k2 == 257)
				{
					int l2;
					// The call is made for its side effect of recording the unit in heroEffects;
					// its result changes nothing else.
					if(!hasHero(this) && flags[13] >= 57 && (l2 = addHeroEffect(this)) != -1 && l2 == -3)
						;
				} else
				if(k2 == 260)
				{
					queueMessage(GloftPSNI.decodeString(460) + GloftPSNI.decodeString(stats[1]));
					if(StageScreen.targetCharacter > 0 && StageScreen.targetCharacter >= 57)
						showTextId(570);
				} else
				if(k2 == 261)
					queueMessage(GloftPSNI.decodeString(468) + " " + GloftPSNI.decodeString(stats[1]) + GloftPSNI.decodeString(461));
			} else
			if(k2 < j2 && j2 >= 259 && k2 < 259)
				player.adjustStat(31, -1);
		}
		// Stat 37 becoming positive from 0 adds one to the player's stat 32.
		if(i == 37 && k > 0 && j == 0)
			player.adjustStat(32, 1);
	}

	/**
	 * Non-player units recompute stat 35 as the mean of the player's stats at skillIds plus their
	 * own stat 34, halved: skills at 40 and 60 with stat 34 at 30 give (50 + 30) / 2 = 40. For the
	 * player, thresholds switch states on or off through setState.
	 */
	final void refreshStats()
	{
		boolean flag = flags[6] == 0;
		Actor player = GameCanvas.characters[0];
		for(int i = 0; i < statCount; i++)
		{
			int j;
			int k = j = stats[i];
			if(i == 35 && !flag && skillIds != null)
			{
				int l = 0;
				for(int i1 = 0; i1 < skillIds.length; i1++)
					l += player.stats[skillIds[i1]];

				k = (l / skillIds.length + stats[34]) >> 1;
			}
			if(flag && !GameCanvas.scriptRunning)
			{
				if(i == 17)
					setState(j <= 39, 71);
				else
				if(i == 19)
				{
					if(j >= 50)
					{
						setState(true, 70);
						// attackBonus is added to the player's animation id in moveBy.
						attackBonus = 6;
					} else
					{
						setState(false, 70);
						attackBonus = 0;
					}
				} else
				if(i == 13)
				{
					// Once state 112 sets stageState[28], this keeps state 112 on every refresh.
					if(StageScreen.stageState[28] == 1)
						setState(true, 112);
					else
						setState(j <= 0, 109);
				}
			}
			stats[i] = k;
		}

	}

	/**
	 * Picks a line for unit i from the frameTable row selected by currentLocation; nothing happens
	 * while a script runs or when i equals counters[0]. suppressAlert is set to true at the start and is
	 * false again on every path that queues no text.
	 */
	static void talkTo(int i)
	{
		if(!GameCanvas.scriptRunning && i != GameCanvas.counters[0])
		{
			Actor unit = GameCanvas.characters[i];
			String s = null;
			suppressAlert = true;
			byte abyte0[] = frameTable[GameCanvas.currentLocation];
			int j = 0;
			while(j < abyte0.length)
			{
				byte byte0 = abyte0[j + 0];
				// A record is skipped when the story stage has passed it, the rank differs, or its
				// stage is reached without its flag bit; bit 1 of chapterMask never counts because
				// of the & ~2 mask.
				if(GameCanvas.chapter > byte0 || unit.rank != (abyte0[j + 2] & 0xff) || GameCanvas.chapter >= byte0 && (GameCanvas.chapterMask & 1 << abyte0[j + 1] & ~2) == 0)
				{
					j += 5;
					continue;
				}
				if(abyte0[j + 3] >= 0)
				{
					s = GloftPSNI.decodeString(688 + abyte0[j + 3]);
					suppressAlert = abyte0[j + 4] == 0;
				}
				break;
			}
			// Units with ids of 57 and above that match no record fall back to route and condition
			// checks.
			if(i >= 57 && j == abyte0.length)
			{
				if(unit.flags[2] == 66 || unit.flags[2] == 62)
				{
					showTextId(462);
					return;
				}
				if(unit.flags[2] == 69)
				{
					showTextId(463);
					suppressAlert = false;
					return;
				}
				if(checkCondition(1, unit, false))
				{
					showTextId(465);
					suppressAlert = false;
					return;
				}
			}
			if(i >= 57 && j == abyte0.length)
			{
				if(checkCondition(3, unit, false) && !checkCondition(6, unit, false))
				{
					if(checkCondition(8, unit, false))
						showTextId(485);
					else
						showTextId(467);
				} else
				if(checkCondition(2, unit, false))
					showTextId(466);
				suppressAlert = false;
			}
			if(s != null)
			{
				queueMessage(s);
				return;
			}
			suppressAlert = false;
			return;
		}
		suppressAlert = false;
	}

	/**
	 * Setting field 0 higher in game mode 1 marks a level up, and setting field 11 from 0 while
	 * field 0 is 8 queues text 469, before the new value is stored.
	 */
	static void setClockField(int i, int j)
	{
		byte byte0 = StageScreen.stageState[i];
		switch(i)
		{
		case 0: // '\0'
			if(j > byte0 && GameCanvas.selectionDepth == 1)
				GameCanvas.levelUp = true;
			break;

		case 11: // '\013'
			if(j > 0 && byte0 == 0 && StageScreen.stageState[0] == 8)
				setPendingText(GloftPSNI.decodeString(469), 1, true);
			break;
		}
		StageScreen.stageState[i] = (byte)j;
	}

	static void setProgressFlag(int i, int j)
	{
		StageScreen.stageSettings[i] = (byte)j;
	}

	/**
	 * Reacts to the dialog step held in selections (three values) for the unit just spoken to.
	 */
	static void onInteract(Actor unit)
	{
		Actor player = GameCanvas.characters[0];
		int i = GameCanvas.selections[0];
		int j = GameCanvas.selections[1];
		int k = GameCanvas.selections[2];
		if(unit.flags[13] < 57 && j == 1 && k == 0 && GameCanvas.messageValue > 0)
		{
			unit.adjustStat(19, 30);
			suppressAlert = true;
		}
		if(unit.flags[13] < 57 && j == 0 && k == 0)
			suppressAlert = true;
		if(i == 2 && j == 2 && k == -1 && GameCanvas.messageValue > 0)
		{
			showTextId(474);
			suppressAlert = true;
		}
		if(i == 2 && j == 3 && k == -1 && unit.stats[37] > 0)
		{
			setClockField(11, 0);
			unit.adjustStat(37, -unit.stats[37]);
			player.adjustStat(33, 1);
		}
		if(i == 1 && j == 1 && GameCanvas.messageValue > 0 && checkCondition(6, unit, false))
		{
			unit.adjustStat(34, -unit.stats[34]);
			return;
		}
		if(i >= 0 && checkCondition(6, unit, false))
			showTextId(473);
	}

	static void showPopupText(int i)
	{
		openPopup(GloftPSNI.decodeString(i));
	}

	static void openPopup(String s)
	{
		GloftPSNI.releaseSound();
		GloftPSNI.playSound(3);
		pendingText = s;
		GameCanvas.dialogChoice = GameCanvas.dialogMode < 0 ? 0 : GameCanvas.dialogMode;
	}

	/**
	 * Runs the side effects of action i and returns whether it may go ahead: 14 switches state to
	 * 18 and stops, 1 is refused while inputLocked, and 15 or 16 are refused before story stage 4 or at
	 * stage 4 with flag bit 4 set.
	 */
	static boolean canUse(int i)
	{
		if(i == 17)
		{
			GloftPSNI.playSound(GloftPSNI.randomInRange(-1, 0));
			setState(true, 107);
		} else
		if(i == 18)
		{
			if(GameCanvas.chapter == 17)
				GloftPSNI.playSound(-1);
		} else
		if(i == 9)
		{
			setState(true, 108);
			GloftPSNI.playSound(GloftPSNI.randomInRange(8, 8));
		} else
		if(i == 19)
		{
			GloftPSNI.playSound(-1);
			setState(true, 107);
		} else
		if(i == 3)
		{
			GloftPSNI.playSound(-1);
		} else
		{
			if(i == 14)
			{
				GameCanvas.state = 18;
				GameCanvas.subState = 0;
				return false;
			}
			if(i != 16 && i != 15)
			{
				if(GameCanvas.inputLocked && i == 1)
				{
					showTextId(600);
					return false;
				}
			} else
			if(GameCanvas.chapter < 4 || GameCanvas.chapter == 4 && (GameCanvas.chapterMask & 0x10) != 0)
			{
				showTextId(484);
				return false;
			}
		}
		return true;
	}

	// history holds 8 records of 5 bytes: active, stat, value, shown, text offset
	private void initHistory()
	{
		if(history == null)
			history = new byte[40];
		for(int i = 0; i < 8; i++)
			history[i * 5 + 0] = 0;

	}

	/**
	 * Keeps one active record per stat: the same stat and value does nothing, a different value
	 * overwrites that record, a new stat takes the first free slot, and when all eight are active
	 * it is dropped. The text id is stored minus 505 to fit a byte.
	 */
	private void addHistory(int i, int j, int k)
	{
		int l = 0;
		int i1 = -1;
		for(int j1 = 0; j1 < 8; j1++)
		{
			if(history[l + 0] == 1)
			{
				if(history[l + 1] == (byte)i)
				{
					if(history[l + 2] == (byte)j)
						return;
					i1 = j1;
				}
			} else
			if(i1 == -1)
				i1 = j1;
			l += 5;
		}

		if(i1 == -1)
			return;
		int k1 = i1 * 5;
		history[k1 + 0] = 1;
		history[k1 + 1] = (byte)i;
		history[k1 + 2] = (byte)j;
		history[k1 + 3] = 1;
		history[k1 + 4] = (byte)(k - 505);
	}

	/**
	 * Clears the first record whose stat matches, whether or not it is active.
	 */
	private void removeHistory(int i)
	{
		int j = 0;
		for(int k = 0; k < 8; k++)
		{
			if(history[j + 1] == (byte)i)
			{
				history[j + 0] = 0;
				return;
			}
			j += 5;
		}

	}

	/**
	 * Shows the highest-numbered active record: its text as a bubble when no popup or message is
	 * waiting, then, after 1500 ms without player movement, an icon over the player that plays
	 * animation 27, then 28, then the record's stat byte as an animation.
	 */
	static void drawAlert(Graphics g)
	{
		g.setClip(0, 25, 176, 174);
		Actor player = GameCanvas.characters[0];
		if(alertSprite == null)
		{
			alertSprite = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
			alertSprite2 = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
			alertSprite.anim = -1;
		}
		byte abyte0[] = player.history;
		int i = -1;
		int j = 0;
		for(int k = 7; k >= 0; k--)
		{
			j = k * 5;
			if(abyte0[j + 0] > 0)
			{
				i = k;
				break;
			}
		}

		if(i == -1)
			return;
		if(StageScreen.messageQueue.size() <= 0 && messageQueue.size() == 0)
		{
			BattleScreen.addMessage(GloftPSNI.decodeString(abyte0[j + 4] + 505), 0);
			alertTimer = abyte0[j + 1];
		}
		int l = i * 5;
		if(elapsedTime >= 1500L)
		{
			if(alertSprite.anim == -1)
				alertSprite.setSeq(27);
			else
			if(alertSprite.anim == 27 && alertSprite.isAtEnd())
				alertSprite.setSeq(28);
			// Offsets are in sprite fixed point: 1792 is 7 pixels right, and -12800 + 2048 is 42
			// pixels up.
			alertSprite.x = GameCanvas.actors[0].x + 1792;
			alertSprite.y = (GameCanvas.actors[0].y - 12800) + 2048;
			alertSprite.draw(g);
			if(alertSprite.anim != 28 || !alertSprite.isAtEnd())
				alertSprite.advance();
			if(alertSprite.anim == 28)
			{
				int ai[] = alertSprite.fillBuffer();
				alertSprite2.x = ai[0];
				alertSprite2.y = ai[1];
				alertSprite2.setSeq(abyte0[l + 1]);
				alertSprite2.draw(g);
				alertSprite2.advance();
				return;
			}
		} else
		{
			alertSprite.anim = -1;
			alertSprite2.anim = -1;
		}
	}

	private static int paramOffset(int i)
	{
		// paramData starts with two header bytes, then a little-endian two-byte offset per
		// condition.
		return paramData[2 + i * 2 + 0] & 0xff | (paramData[2 + i * 2 + 1] & 0xff) << 8;
	}

	static void loadParams()
	{
		paramData = GloftPSNI.loadEntry(4);
	}

	// low two bits select the source: own stat, player stat or a flag table
	private static int readValue(int i, Actor unit)
	{
		Actor player = GameCanvas.characters[0];
		int j = i & 3;
		int k = i >> 2;
		if(j == 0)
			return unit.stats[k];
		if(j == 1)
			return player.stats[k];
		if(j == 3)
		{
			// Example i = 27: low bits 3 choose a flag table, bit 2 is 0 so stageSettings is used,
			// and the index is 27 >> 3 = 3. Low bits 2 always read 0.
			int l = i >> 3;
			if((i & 4) >> 2 == 0)
				return StageScreen.stageSettings[l];
			else
				return StageScreen.stageState[l];
		} else
		{
			return 0;
		}
	}

	/**
	 * Copies the story stage and stage flags into stageState 3 and 4 so conditions can test them,
	 * and clears the recorded events when flag asks for recording.
	 */
	static boolean checkCondition(int i, Actor unit, boolean flag)
	{
		setClockField(3, GameCanvas.chapter);
		setClockField(4, GameCanvas.chapterMask);
		if(flag)
		{
			for(int j = 0; j < 16; j++)
				recentEvents[j] = -1;

			recentCount = 0;
		}
		return evalCondition(i, unit, flag, false);
	}

	/**
	 * A condition is a header byte (combine mode in the low two bits, term count from bit 3, 0
	 * meaning 1), a two-byte event id with 65535 for none, then the terms. Mode 1 starts true and
	 * ands, mode 2 starts false and ors, and mode 0 keeps only the last term; flag1 inverts the
	 * final result.
	 */
	private static boolean evalCondition(int i, Actor unit, boolean flag, boolean flag1)
	{
		int j = paramOffset(i);
		boolean flag2 = false;
		int k = paramData[j + 0] & 0xff;
		// combine mode: 0 = last term, 1 = and, 2 = or
		int l = k & 3;
		int i1;
		if((i1 = k >> 3) == 0)
			i1 = 1;
		int j1 = paramData[j + 1 + 0] & 0xff | (paramData[j + 1 + 1] & 0xff) << 8;
		j += 3;
		boolean flag3 = false;
		if(l == 1)
			flag3 = true;
		for(int k1 = 0; k1 < i1; k1++)
		{
			int l1;
			switch(l1 = paramData[j++] & 0xff)
			{
			case 0: // '\0'
			{
				// Range term: a value source byte for readValue followed by signed minimum and
				// maximum, both inclusive.
				int i2 = paramData[j++] & 0xff;
				byte byte0 = paramData[j++];
				byte byte1 = paramData[j++];
				int j2 = readValue(i2, unit);
				flag2 = j2 >= byte0 && j2 <= byte1;
				break;
			}

			case 7: // '\007'
			{
				// Nested term: an invert byte and a two-byte condition id evaluated with the same
				// unit and recording setting.
				int i2 = paramData[j++] & 0xff;
				int j2 = paramData[j++] & 0xff | (paramData[j++] & 0xff) << 8;
				flag2 = evalCondition(j2, unit, flag, i2 == 1);
				break;
			}

			case 8: // '\b'
			{
				int i2 = paramData[j++] & 0xff;
				// True when the given stage flag bit is clear.
				flag2 = (GameCanvas.chapterMask & 1 << i2) == 0;
				break;
			}

			case 9: // '\t'
				flag2 = false;
				if(unit == null)
					break;
				int i2 = paramData[j++] & 0xff;
				// A unit with no skills has none to match.
				for(int j2 = 0; unit.skillIds != null && j2 < unit.skillIds.length; j2++)
				{
					if(unit.skillIds[j2] != i2)
						continue;
					flag2 = true;
					break;
				}

				break;

			default:
			{
				// Opcodes 1 to 6 compare two readValue sources with >, >=, <, <=, != and ==.
				int k2 = readValue(paramData[j++] & 0xff, unit);
				int l2 = readValue(paramData[j++] & 0xff, unit);
				if(l1 == 1)
					flag2 = k2 > l2;
				else
				if(l1 == 2)
					flag2 = k2 >= l2;
				else
				if(l1 == 3)
					flag2 = k2 < l2;
				else
				if(l1 == 4)
					flag2 = k2 <= l2;
				else
				if(l1 == 5)
					flag2 = k2 != l2;
				else
				if(l1 == 6)
					flag2 = k2 == l2;
				break;
			}
			}
			if(l == 0)
				flag3 = flag2;
			else
			if(l == 1)
				flag3 = flag3 && flag2;
			else
			if(l == 2)
				flag3 = flag3 || flag2;
		}

		if(flag1)
			flag3 = !flag3;
		// Only conditions that pass and carry an event id are recorded.
		if(flag && flag3 && j1 != 65535)
		{
			recentEvents[recentCount & 0xff] = (short)j1;
			recentCount++;
		}
		return flag3;
	}

	static int condOffset(int i)
	{
		return condData[1 + i * 2 + 0] & 0xff | (condData[1 + i * 2 + 1] & 0xff) << 8;
	}

	/**
	 * Skips j entries of condition i by letting applyStatBlock walk each one, starting 10 bytes into
	 * the entry.
	 */
	static int condEntryOffset(int i, int j)
	{
		int k = condOffset(i) + 1;
		for(int l = 0; l < j; l++)
			k = BattleScreen.applyStatBlock(null, condData, k + 10, true, false);

		return k;
	}

	private static int actionOffset(int i)
	{
		return actionData[1 + i * 2 + 0] & 0xff | (actionData[1 + i * 2 + 1] & 0xff) << 8;
	}

	static void loadConditions()
	{
		condData = GloftPSNI.loadEntry(5);
		actionData = GloftPSNI.loadEntry(6);
	}

	private static boolean canReact()
	{
		return (GameCanvas.screen == 0 || GameCanvas.screen == 1 || GameCanvas.screen == 21 || GameCanvas.screen == 6) && !GameCanvas.scriptRunning;
	}

	static boolean isInActionState()
	{
		return GameCanvas.screen == 0 || GameCanvas.screen == 1 || GameCanvas.screen == 2 || GameCanvas.screen == 5 || GameCanvas.screen == 21 || GameCanvas.screen == 6 || GameCanvas.screen == 7 || GameCanvas.screen == 9 || GameCanvas.screen == 10 || GameCanvas.screen == 16;
	}

	/**
	 * For each visible unit the reaction rules are tried in order: a 5-byte header of health
	 * limit, minimum route level, condition id and option count, followed by 3-byte options of
	 * condition id and route. The first option that passes switches the unit to its route and
	 * turns it toward the player.
	 */
	static void updateReactions()
	{
		if(!canReact())
			return;
		for(int i = 1; i < 64; i++)
		{
			Actor unit;
			if((unit = GameCanvas.characters[i]) == null || !unit.visible)
				continue;
			int j;
			for(j = 0; j < (actionData[0] & 0xff); j++)
			{
				int k = actionOffset(j);
				boolean flag = false;
				int l = StageScreen.interactionFlags[1 + unit.flags[2] * 5 + 1] & 7;
				// A rule applies when the unit is already reacting or its level is at least the
				// low three bits of the route's second byte.
				if(unit.flags[3] == 1 || actionData[k + 1] >= l)
				{
					int i1;
					if((i1 = actionData[k + 0] & 0xff) == 255)
					{
						flag = true;
					} else
					{
						// The limit squares a tenths value in 8-bit fixed point; for example 5
						// gives 128 and then 64, so health must be 64 or less, and 255 means no
						// limit.
						int j1 = (i1 << 8) / 10;
						int k1 = j1 * j1 >> 8;
						flag = unit.health <= k1;
					}
				}
				if(!flag || !checkCondition(actionData[k + 2] & 0xff | (actionData[k + 3] & 0xff) << 8, unit, false))
					continue;
				int l1 = actionData[k + 4] & 0xff;
				k += 5;
				int i2 = 0;
				while(i2 < l1)
				{
					if(!checkCondition(actionData[k + 0] & 0xff | (actionData[k + 1] & 0xff) << 8, unit, false))
					{
						k += 3;
						i2++;
						continue;
					}
					byte byte0 = unit.flags[2];
					byte byte1 = actionData[k + 2];
					Sprite sprite1 = GameCanvas.actors[0];
					Sprite sprite2 = GameCanvas.actors[unit.flags[5]];
					if(byte1 != byte0)
					{
						unit.flags[3] = 1;
						// The original route and facing are saved only the first time, so chained
						// reactions still return to the starting route.
						if(unit.flags[4] == -1)
						{
							unit.flags[4] = byte0;
							unit.flags[7] = (byte)sprite2.flags;
						}
						unit.setTarget(byte1, -1, -1);
					}
					if(sprite1.x > sprite2.x)
						sprite2.flags = 0;
					else
						sprite2.flags = 1;
					break;
				}
				if(i2 != l1)
					break;
			}

			// When no rule fired, a reacting unit gets its saved facing and route back.
			if(j == (actionData[0] & 0xff) && unit.flags[3] == 1)
			{
				if(unit.flags[7] != -1)
				{
					GameCanvas.actors[unit.flags[5]].flags = unit.flags[7];
					unit.flags[7] = -1;
				}
				unit.setTarget(unit.flags[4], -1, -1);
				unit.flags[4] = -1;
				unit.flags[3] = 0;
				MapRenderer.updatePortals(unit.flags[6] & 0xff);
			}
		}

	}

	/**
	 * Fills the box with i1, draws a one-pixel j1 border, then a two-pixel k1 shadow to the right
	 * and below.
	 */
	static void drawBox(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
	{
		g.setColor(i1);
		g.fillRect(i, j, k, l);
		g.setColor(j1);
		g.fillRect(i, j, k, 1);
		g.fillRect(i, (j + l) - 1, k, 1);
		g.fillRect(i, j, 1, l);
		g.fillRect((i + k) - 1, j, 1, l);
		g.setColor(k1);
		g.fillRect(i + 2, j + l, k, 2);
		g.fillRect(i + k, j + 2, 2, l);
	}

	/**
	 * Draws five 12-pixel icons for stat 34, picking frame 63 when it is negative, 67 when stat 37
	 * is positive and 65 otherwise, then overdraws the filled part with the next frame.
	 */
	static void drawStatBars(Graphics g, Actor unit, int i, int j)
	{
		g.setClip(0, 25, 176, 174);
		int k = 65;
		if(unit.stats[34] < 0)
			k = 63;
		else
		if(unit.stats[37] > 0)
			k = 67;
		int l = unit.stats[34];
		int i1 = findRangeValue(34, 0);
		int j1 = findRangeValue(34, 10);
		int k1 = findRangeValue(34, l);
		for(int l1 = 0; l1 < 5; l1++)
			GameCanvas.uiSprites[3].drawSpriteTransformed(g, k, 0, i + 12 * l1, j, 0, 0, 0);

		if(l < 0)
		{
			// A negative value fills 12 pixels plus 45 per hundred points; -40 gives 18 + 12 = 30
			// pixels.
			int i2 = (45 * (Math.abs(l) - 0)) / 100;
			i2 += 12;
			g.setClip(i, 25, i2, 174);
			for(int k2 = 0; k2 < 5; k2++)
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, k + 1, 0, i + 12 * k2, j, 0, 0, 0);

		} else
		if(l >= 10)
		{
			int j2;
			// At 10 and above the number of full icons is the range result's distance from the
			// result at 10, at most 4, with a partial icon whose width grows with the position
			// inside the next range.
			if((j2 = k1 - j1) > 4)
				j2 = 4;
			int l2 = 0;
			for(int i3 = 0; i3 <= j2; i3++)
			{
				l2 = i + 12 * i3;
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, k + 1, 0, l2, j, 0, 0, 0);
			}

			if(j2 < 4)
			{
				int j3 = statOffsets[34] + 7 + ((k1 - i1) + 1) * 4;
				byte byte0 = statTable[j3 + 2];
				byte byte1 = statTable[j3 + 3];
				l2 += 12;
				int k3;
				if((k3 = (27 * (l - byte0)) / (4 * (byte1 - byte0))) < 0)
					k3 = 0;
				g.setClip(l2, 25, k3, 174);
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, k + 1, 0, l2, j, 0, 0, 0);
			}
		}
	}

	/**
	 * With flag false draws the name bar for the targetCharacter unit; otherwise draws lastMessage in a
	 * box. The translation by i is undone before returning.
	 */
	static void drawHud(Graphics g, boolean flag, int i, boolean flag1)
	{
		if(GameCanvas.tableReady)
			return;
		g.setClip(0, 25, 176, 174);
		g.translate(0, i);
		if(!flag)
		{
			Actor unit = GameCanvas.characters[StageScreen.targetCharacter];
			drawBox(g, 21, 33, 151, 16, 0x2043a5, 0, 0);
			String s = GloftPSNI.decodeString(unit.stats[1]);
			g.setClip(29, 33, 82, 16);
			// Once the name has been shown for 1000 ms it is measured again before drawing;
			// idleTime grows by deltaTime each call.
			if(flag1 && idleTime >= 1000L)
				GameCanvas.font.measureText(s);
			GameCanvas.font.drawText(g, s, 29, 38, 20, 0);
			drawStatBars(g, unit, 112, 37);
			g.setClip(0, 25, 176, 174);
			idleTime += GameCanvas.deltaTime;
		} else
		if(lastMessage != null)
		{
			drawBox(g, 2, 48, 173, 51, 0xffffff, 0, 0);
			if(GameCanvas.nextScreen == -1)
				GameCanvas.font.drawTextInClip(g, 2, 48, 173, 51, 20, GameCanvas.screenFrames - 20);
			else
				g.setClip(2, 48, 173, 42);
			scrollOffset = drawLine(g, lastMessage, scrollOffset, 49);
			g.setClip(0, 0, 176, 220);
			// The scroll arrow shows in two of every four values of screenFrames from 8 on.
			if(GameCanvas.screenFrames >= 8 && (GameCanvas.screenFrames - 8) % 4 < 2)
				GameCanvas.uiActors[7].sprite.drawSpriteTransformed(g, 31, 0, 167, 93, 0, 0, 0);
		}
		g.translate(0, -i);
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Returns true only on the frame the busy message display finishes. Otherwise it handles the
	 * head of the queue by prefix: '#' draws a titled box, '!' sets nextScreen 19, and '%' turns into
	 * a reward text built from the targetCharacter unit.
	 */
	static boolean drawMessageQueue(Graphics g)
	{
		if(GameCanvas.tableReady)
		{
			GameUi.drawDialog();
			GameUi.drawMessageBox();
			if(!GameCanvas.tableReady)
			{
				if(GameCanvas.screen == 0)
					drawHud(g, false);
				return true;
			} else
			{
				return false;
			}
		}
		if(messageQueue.size() > 0)
		{
			String s;
			if((s = (String)messageQueue.elementAt(0)).charAt(0) == '#')
			{
				suppressAlert = true;
				if(GameCanvas.screenFrames == 0)
					GloftPSNI.playSound(1);
				String s1 = GloftPSNI.decodeString(531);
				String s3 = s.substring(1, s.length());
				int l = 0xff00ad;
				drawBox(g, 2, 75, 167, 12, 7471491, l, l);
				GameCanvas.font.drawText(g, s1, 88, 78, 17, 0);
				drawBox(g, 2, 86, 167, 52, -1, l, l);
				String s2 = wrapText(s3, 155);
				if(GameCanvas.nextScreen == -1)
					GameCanvas.font.drawTextInClip(g, 2, 86, 167, 52, 20, GameCanvas.screenFrames - 20);
				else
					g.setClip(2, 86, 167, 43);
				scrollOffset = drawLine(g, s2, scrollOffset, 97);
				g.setClip(0, 0, 176, 220);
				if(GameCanvas.screenFrames >= 8 && (GameCanvas.screenFrames - 8 & 3) < 2)
					GameCanvas.uiActors[7].sprite.drawSpriteTransformed(g, 31, 0, 161, 132, 0, 0, 0);
			} else
			if(s.charAt(0) == '!')
				GameCanvas.nextScreen = 19;
			else
			if(s.charAt(0) == '%')
			{
				if(StageScreen.targetCharacter <= 0)
				{
					GameCanvas.nextScreen = 19;
					return false;
				}
				Actor unit;
				int i = (unit = GameCanvas.characters[StageScreen.targetCharacter]).stats[36];
				int j;
				// Steps through rangeTable four values at a time until a row's first value is at
				// most stat 36.
				for(j = 0; j < GameCanvas.rangeTable.length && (i < GameCanvas.rangeTable[j + 0] || i < GameCanvas.rangeTable[j + 0]); j += 4)
					;

				String s4 = s + GloftPSNI.decodeString(unit.stats[1]) + GloftPSNI.decodeString(572);
				GameCanvas.nextScreen = 19;
				int k;
				// A positive third value is paid into the player's stat 27; otherwise the fourth
				// value selects a new part group for the player.
				if((k = GameCanvas.rangeTable[j + 2]) > 0)
				{
					s4 = s4 + Integer.toString(k) + " $";
					GameCanvas.characters[0].adjustStat(27, k);
				} else
				{
					int i1 = GameCanvas.rangeTable[j + 3];
					Actor unit1 = GameCanvas.characters[0];
					int j1 = 0;
					if(i1 == 1)
					{
						int k1 = unit1.stats[6];
						int l1 = GameCanvas.partOptionTable[GameCanvas.gender].length / 3;
						int i2;
						// Tries up to 32 random picks for a group whose occupant slot is still -1,
						// keeping the last pick if none is found.
						do
							i2 = GloftPSNI.randomExcluding(0, l1, k1);
						while(++j1 < 32 && getTileOccupant(i2, -1) != -1);
						// The old group and palette are kept in tmpK and tmpL; tmpK is negated for
						// the first part type, so stats[6] of 3 gives -4, while the second type
						// stores a positive value.
						tmpK = (byte)(unit1.stats[6] + 1) * -1;
						tmpL = (byte)unit1.stats[7];
						unit1.stats[6] = i2;
						unit1.stats[7] += GloftPSNI.randomInRange(1, 255);
						unit1.stats[7] %= GameCanvas.partSprites[GameCanvas.gender][2].paletteCount;
						s4 = s4 + GloftPSNI.decodeString(569);
						setTileOccupant(i2, -1, (byte)unit1.stats[7]);
					} else
					if(i1 == 2)
					{
						int l2 = unit1.stats[8];
						int i3 = GameCanvas.partSprites[GameCanvas.gender][4].entryCount / GameCanvas.partCounts[GameCanvas.gender][4];
						int j3;
						do
							j3 = GloftPSNI.randomExcluding(0, i3, l2);
						while(++j1 < 32 && getTileOccupant(-1, j3) != -1);
						tmpK = (byte)unit1.stats[8] + 1;
						tmpL = (byte)unit1.stats[9];
						unit1.stats[8] = j3;
						unit1.stats[9] += GloftPSNI.randomInRange(1, 255);
						unit1.stats[9] %= GameCanvas.partSprites[GameCanvas.gender][4].paletteCount;
						s4 = s4 + GloftPSNI.decodeString(569);
						setTileOccupant(-1, j3, (byte)unit1.stats[9]);
					}
					GameCanvas.subState = 0;
					GameCanvas.nextScreen = 68;
				}
				messageQueue.setElementAt(s4, 0);
			}
		}
		return false;
	}

	/**
	 * Draws the text centered at x 84 and returns twice its length as the new scroll offset,
	 * whatever offset was passed in.
	 */
	private static int drawLine(Graphics g, String s, int i, int j)
	{
		GameCanvas.font.drawText(g, s, 168 / 2, j, 17, 1);
		int k = s.length() << 1;
		return k;
	}

	/**
	 * Greedy wrap: grows the slice from j until its measured width reaches i, backs up to the last
	 * space, newline or semicolon, ends the line there and counts it in wrapLines. A null string
	 * returns null.
	 */
	static String wrapText(String s, int i)
	{
		if(s == null)
			return null;
		int j = 0;
		int k = 1;
		String s1 = "";
		wrapLines = 1;
		do
		{
			GameCanvas.font.measureText(s.substring(j, k));
			if(SpriteFont.textWidth >= i)
			{
				if(s.charAt(k) == ' ')
					k--;
				for(; k >= 0; k--)
					if(s.charAt(k) == ' ' || s.charAt(k) == '\n' || s.charAt(k) == ';')
						break;

				s1 = s1 + s.substring(j, k) + "\n";
				wrapLines++;
				j = k + 1;
				k = j + 1;
			} else
			{
				k++;
			}
		} while(k < s.length());
		s1 = s1 + s.substring(j, s.length());
		return s1;
	}

	/**
	 * Returns -2 when the unit is already recorded, -1 when all 50 slots are taken, and 1 after
	 * recording it; units with entry ids of 57 and above also get a key snapshot.
	 */
	static int addHeroEffect(Actor c1)
	{
		int l = c1.flags[6] & 0xff;
		for(int k1 = 0; k1 < 50; k1++)
			if(heroEffects[k1] == l)
				return -2;

		int k = -1;
		for(int j = 0; j < 50; j++)
			if(heroEffects[j] < 1)
			{
				k = j;
				break;
			}

		if(k == -1)
			return -1;
		heroEffects[k] = l;
		if(c1.flags[13] >= 57)
			c1.initTileKey();
		return 1;
	}

	private static boolean hasHero(Actor c1)
	{
		for(int i = 0; i < 50; i++)
			if(heroEffects[i] == (c1.flags[6] & 0xff))
				return true;

		return false;
	}

	// messages starting with ! % # $ wait in the queue, others open a dialog
	static void queueMessage(String s)
	{
		char c1;
		if((c1 = s.charAt(0)) != '!' && c1 != '%' && c1 != '#' && c1 != '$')
		{
			int i = 0;
			// A leading '&' is stripped and the dialog uses stat 38 of the targetCharacter unit for its
			// third argument.
			if(c1 == '&')
			{
				s = s.substring(1, s.length());
				Actor unit;
				if(StageScreen.targetCharacter > 0 && (unit = GameCanvas.characters[StageScreen.targetCharacter]) != null)
					i = unit.stats[38];
			}
			GameUi.queueMessage(wrapText(s, 159), 97, i, false);
			return;
		} else
		{
			messageQueue.addElement(s);
			return;
		}
	}

	/**
	 * Turning a state on raises selectedUnitId to it if higher; turning one off clears
	 * selectedUnitId only when it equals that state.
	 */
	static void setState(boolean flag, int i)
	{
		if(flag)
		{
			if(i > selectedUnitId)
				selectedUnitId = i;
			if(i == 112)
				StageScreen.stageState[28] = 1;
		} else
		if(selectedUnitId == i)
			selectedUnitId = -1;
	}

	/**
	 * Puts back the saved facing and restarts the current route from its first frame.
	 */
	final void deployItem()
	{
		Sprite sprite1 = GameCanvas.actors[flags[5] & 0xff];
		if(flags[7] != -1)
			sprite1.flags = flags[7];
		setTarget(flags[2], -1, -1);
		int i = flags[6] & 0xff;
		MapRenderer.updatePortals(i);
	}

	/**
	 * Switches to route i, clamped at 0. With k == -1 the idle timing starts at frame 0; otherwise
	 * it starts at the target's start offset, and the period is the larger of the two start
	 * offsets plus the other route's frame delay. For example l1 = 2, j2 = 10, j1 = 1, k2 = 15
	 * gives max(12, 16) = 16.
	 */
	final void setTarget(int i, int j, int k)
	{
		Sprite sprite1 = GameCanvas.actors[flags[5] & 0xff];
		sprite1.anim = -1;
		if(i < 0)
			i = 0;
		flags[2] = (byte)i;
		stats[39] = i;
		int l = 1 + i * 5;
		int i1 = StageScreen.interactionFlags[l + 0] & 0xff;
		flags[11] = (byte)i1;
		if(k == -1)
		{
			flags[9] = 0;
			flags[10] = (byte)sprite1.totalFrames(i1);
			flags[12] = 0;
			flags[8] = 0;
			sprite1.setSeq(0);
		} else
		{
			int j1 = (StageScreen.interactionFlags[l + 1] & 0xff) >> 3;
			int k1 = 1 + k * 5;
			int l1 = (StageScreen.interactionFlags[k1 + 1] & 0xff) >> 3;
			int i2 = StageScreen.interactionFlags[k1 + 0] & 0xff;
			int j2 = sprite1.totalFrames(i1);
			int k2 = sprite1.totalFrames(i2);
			int l2 = l1 + j2;
			if(j1 + k2 > l2)
				l2 = j1 + k2;
			if(l1 == 0)
				sprite1.setSeq(i1);
			else
				sprite1.setSeq(0);
			flags[8] = (byte)l1;
			flags[9] = 0;
			flags[10] = (byte)l2;
		}
		// Any j other than 0 or 1 leaves the facing alone.
		if(j == 0)
			sprite1.flags = 0;
		else
		if(j == 1)
			sprite1.flags = 1;
	}

	/**
	 * One tick of a unit: idle routes cycle their animation, while routes 4 to 7 either follow the
	 * player or walk the path in objects.
	 */
	final void updateAi()
	{
		if(!isInActionState() || GameCanvas.screen == 16 && active)
			return;
		if(done)
			return;
		Sprite sprite1 = GameCanvas.actors[flags[5] & 0xff];
		byte byte0;
		if((byte0 = flags[12]) != 0)
		{
			Actor unit;
			if((unit = GameCanvas.characters[byte0]).done)
				return;
			// A unit linked to a reacting unit holds its first frame until the link stops
			// reacting.
			if(flags[3] != 1 && unit.flags[3] == 1)
			{
				sprite1.setSeq(0);
				return;
			}
		}
		int i;
		if((i = flags[11] & 0xff) != 4 && i != 6 && i != 5 && i != 7)
		{
			int j = flags[9] & 0xff;
			int k;
			// Counts ticks in flags[9]: the animation restarts at the start tick flags[8] (or tick
			// 0 when the start is 0), and at the end of the period flags[10] the count resets and
			// an unlinked unit picks a new random start.
			if((k = flags[8] & 0xff) == 0 && j == 0 || j == k - 1)
			{
				sprite1.anim = -1;
				sprite1.setSeq(i);
			} else
			if(j == (flags[10] & 0xff) - 1)
			{
				flags[9] = 0;
				if(flags[12] == 0)
					flags[8] = (byte)(GloftPSNI.randomInRange(0, flags[10] - 1) & 0xff);
				return;
			}
			flags[9]++;
			return;
		}
		if(i != 6 && i != 7 && StageScreen.targetCharacter == flags[6] && (!GameCanvas.scriptRunning || flags[13] >= 57))
		{
			sprite1.setSeq(0);
			MapRenderer.moveToward(this, GameCanvas.characters[0], true);
			return;
		}
		short aword0[] = StageScreen.objects[flags[14] & 0xff];
		// Path step -1 means the unit has not started its path. After its first run, moveBuffer is
		// non-null, so a unit that is not recorded as a hero is reloaded as a fresh respawn and
		// gets a new palette before being placed on its card's cell.
		if(flags[18] == -1)
		{
			if(moveBuffer == null)
				moveBuffer = new int[2];
			else
			if(!hasHero(this) && !GameCanvas.paused)
			{
				loadStats(flags[13], false);
				placeUnit(7 + stats[0] * 2, flags[6], false);
			}
			flags[18] = (byte)aword0[9];
			StageScreen.collision[(position[0] >> 8) + (position[1] >> 8) * StageScreen.gridWidth] &= 0xffff03ff;
			StageScreen.getObjectCell(flags[14], position);
			setPosition(position[0], position[1]);
		} else
		if(moveBuffer == null)
			moveBuffer = new int[2];
		int j1;
		if(flags[18] == -2)
			j1 = -2;
		else
			StageScreen.getObjectCell(j1 = StageScreen.findObject(83, flags[18]), moveBuffer);
		int j2 = position[0];
		int k2 = position[1];
		// stepToward moves position directly; the old position is put back so setPosition can
		// clear the old collision cell before writing the new one.
		boolean flag = stepToward(moveBuffer);
		int l2 = position[0];
		int i3 = position[1];
		position[0] = j2;
		position[1] = k2;
		setPosition(l2, i3);
		if(flag)
		{
			if(j1 == -2)
			{
				setTarget(20, -1, -1);
				flags[18] = -3;
				return;
			}
			short aword1[];
			short word0;
			// On arrival the card's field 5 gives the next step: -3 parks the unit on route 20, -2
			// also deactivates it and takes it off the map, and any other value becomes the next
			// step.
			if((word0 = (aword1 = StageScreen.objects[j1])[5]) == -3)
			{
				setTarget(20, -1, -1);
				flags[18] = -3;
				return;
			}
			if(word0 == -2)
			{
				flags[1] = 0;
				setPosition(-255, -255);
				setTarget(20, -1, -1);
				flags[18] = -3;
				return;
			}
			flags[18] = (byte)aword1[5];
			return;
		}
	}

	/**
	 * Reads a minimum, maximum and count followed by up to eight skill ids, then picks a random
	 * number of them in the range, each id at most once because a taken slot is set to -1. A pick
	 * of zero returns null.
	 */
	private static byte[] decodeMask()
	{
		byte abyte0[] = new byte[8];
		int i = StageScreen.interactionIndex[dataOffset++] & 0xff;
		int j = StageScreen.interactionIndex[dataOffset++] & 0xff;
		int k = StageScreen.interactionIndex[dataOffset++] & 0xff;
		for(int l = 0; l < k; l++)
			abyte0[l] = StageScreen.interactionIndex[dataOffset++];

		int i1;
		if((i1 = GloftPSNI.randomInRange(i, j + 1)) > 0)
		{
			byte abyte1[] = new byte[i1];
			for(int j1 = 0; j1 < abyte1.length; j1++)
			{
				abyte1[j1] = -1;
				for(; abyte1[j1] == -1; abyte1[j1] = abyte0[i1])
					i1 = GloftPSNI.randomInRange(0, k);

				abyte0[i1] = -1;
			}

			return abyte1;
		} else
		{
			return null;
		}
	}

	static boolean isSpecialId(int i)
	{
		switch(i)
		{
		case 1: // '\001'
		case 6: // '\006'
		case 7: // '\007'
		case 9: // '\t'
		case 12: // '\f'
		case 13: // '\r'
		case 18: // '\022'
		case 38: // '&'
		case 50: // '2'
		case 52: // '4'
		case 58: // ':'
		case 60: // '<'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 84: // 'T'
		case 88: // 'X'
		case 101: // 'e'
		case 104: // 'h'
		case 109: // 'm'
		case 120: // 'x'
		case 124: // '|'
		case 125: // '}'
		case 132: // '\204'
		case 137: // '\211'
		case 151: // '\227'
			return true;
		}
		return false;
	}

	/**
	 * Moves toward a fixed-point target and returns true on arrival; within 32 units, an eighth of
	 * a tile, it snaps onto the target. The direction is normalised to length 256 and each call
	 * moves (d * 120) >> 10, so a full axis step is 30 units.
	 */
	final boolean stepToward(int ai[])
	{
		int l = ai[0] - position[0];
		int j1 = ai[1] - position[1];
		int i2 = l * l + j1 * j1;
		int k;
		if((k = GloftPSNI.integerSqrt(i2)) > 0)
		{
			l = (l << 8) / k;
			j1 = (j1 << 8) / k;
		}
		if(k <= 32)
		{
			position[0] = ai[0];
			position[1] = ai[1];
			return true;
		}
		// candidates: straight step and the two side steps around it
		int ai1[] = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0
		};
		// Looks ahead 0.12 of the unit direction to find the tile the unit is about to enter.
		int nextX = position[0] + (l * 60 * 2) / 1000;
		int nextY = position[1] + (j1 * 60 * 2) / 1000;
		int k2 = nextX >> 8;
		int l2 = nextY >> 8;
		int i3 = position[0] >> 8;
		int j3 = position[1] >> 8;
		int k3 = k2 - i3;
		int l3 = l2 - j3;
		ai1[0] = k2;
		ai1[1] = l2;
		// Each candidate takes 5 ints: tile x, tile y, open flag, distance from here and distance
		// to target. An axis-aligned move adds the two perpendicular neighbours; a diagonal move
		// adds its two axis components.
		if(k3 == 0 || l3 == 0)
		{
			ai1[5] = i3 - l3;
			ai1[6] = j3 + k3;
			ai1[10] = i3 + l3;
			ai1[11] = j3 - k3;
		} else
		{
			ai1[5] = i3 + k3;
			ai1[6] = j3;
			ai1[10] = i3;
			ai1[11] = j3 + l3;
		}
		for(int k1 = 0; k1 < 3; k1++)
		{
			int i1 = k1 * 5;
			int l1 = (ai1[i1 + 0] << 8) + 127;
			int k4 = (ai1[i1 + 1] << 8) + 127;
			if(k1 == 0)
			{
				l1 = nextX;
				k4 = nextY;
			}
			int l4;
			boolean flag = (l4 = StageScreen.getCell(l1, k4)) != 1;
			boolean flag1 = !StageScreen.isCellBlocked(l4, l1, k4, flags[6]);
			boolean flag2 = false;
			if(flag && flag1)
				flag2 = true;
			ai1[i1 + 2] = flag2 ? 1 : 0;
			ai1[i1 + 3] = MapRenderer.fixedDistance(i3, j3, ai1[i1 + 0], ai1[i1 + 1]);
			ai1[i1 + 4] = MapRenderer.fixedDistance(ai[0] >> 8, ai[1] >> 8, ai1[i1 + 0], ai1[i1 + 1]);
		}

		// When the straight tile is blocked, the open candidate closest to the target is chosen
		// and the unit steers toward that tile's centre; with no open candidate the original
		// direction is kept.
		if(ai1[2] != 1)
		{
			int l1 = -1;
			int i4 = 0x186a0;
			for(int k4 = 0; k4 < 3; k4++)
			{
				int i5 = k4 * 5;
				if(ai1[i5 + 2] != 1)
					continue;
				if(ai1[i5 + 4] < i4)
				{
					i4 = ai1[i5 + 4];
					l1 = k4;
				}
			}

			if(l1 != -1)
			{
				int i5 = l1 * 5;
				int i6 = ai1[i5 + 0] - i3 << 8;
				int j6 = ai1[i5 + 1] - j3 << 8;
				int k6;
				if((k6 = GloftPSNI.integerSqrt(i6 * i6 + j6 * j6)) <= 0)
					return true;
				l = (i6 << 8) / k6;
				j1 = (j6 << 8) / k6;
			}
		}
		position[0] += (l * 120) >> 10;
		position[1] += (j1 * 120) >> 10;
		MapRenderer.setFacing(this, l, j1, 6, 4);
		return false;
	}

	/**
	 * Moves by direction (i, j) scaled by frame time capped at 204 ms, e.g. i = 256 at 50 ms moves
	 * 12 units. The player's animation gets attackBonus, and a probe 14 pixels ahead stops it at a
	 * map edge with no cell beyond.
	 */
	final void moveBy(int i, int j, int k, int l)
	{
		Sprite sprite1 = GameCanvas.actors[flags[5] & 0xff];
		boolean flag = sprite1 == GameCanvas.actors[0];
		if(flag)
			k += attackBonus;
		if(k != -1)
			sprite1.setSeq(k);
		if(l != -1)
			sprite1.flags = l;
		int i1 = (int)GameCanvas.deltaTime;
		if(i1 > 204)
			i1 = 204;
		int j1 = position[0] + ((i * i1) >> 10);
		int k1 = position[1] + ((j * i1) >> 10);
		boolean flag1 = false;
		if(flag)
		{
			int ai[] = {
				0, 0
			};
			StageScreen.gridToScreen(j1, k1, ai);
			if(j < 0 || i > 0)
				ai[0] += 14;
			if(j > 0 || i < 0)
				ai[0] -= 14;
			int l1 = MapRenderer.getScreenSide(ai);
			if(l1 != -1 && MapRenderer.findNearestMarker(ai) == -1)
				flag1 = true;
		}
		// Sliding collision: tries the full move, then x alone, then y alone.
		if(!flag1)
		{
			if(!StageScreen.isBlocked(j1, k1, position[0], position[1], 127))
			{
				position[0] = j1;
				position[1] = k1;
			} else
			if(!StageScreen.isBlocked(j1, position[1], position[0], position[1], 127))
			{
				position[0] = j1;
			} else
			if(!StageScreen.isBlocked(position[0], k1, position[0], position[1], 127))
				position[1] = k1;
		}
		moveVector[0] = i;
		moveVector[1] = j;
		MapRenderer.normalizeVector(moveVector);
		// The raw input vector is also turned into a view-space velocity through the two basis
		// vectors and normalised.
		velocity[0] = (i * StageScreen.isoStepX[0] + j * StageScreen.isoStepY[0]) >> 8;
		velocity[1] = (i * StageScreen.isoStepX[1] + j * StageScreen.isoStepY[1]) >> 8;
		MapRenderer.normalizeVector(velocity);
		// Player movement resets the timer that delays the alert icon in drawAlert.
		if(flag)
			elapsedTime = 0L;
	}

	/**
	 * Runs after message handling: with messages queued sets nextScreen 15; otherwise opens a pending
	 * screen, or applies a pending phase when there is no target unit or alerts are suppressed, or
	 * draws the action for the current unit.
	 */
	static void drawHud(Graphics g, boolean flag)
	{
		if(messageQueue.size() > 0)
		{
			GameCanvas.nextScreen = 15;
		} else
		{
			if(GameCanvas.pendingScreen >= 0)
			{
				GameCanvas.nextScreen = 20;
				GameCanvas.screenTimer = 0;
				GameCanvas.currentLocation = GameCanvas.pendingScreen;
				GameCanvas.pendingScreen = -1;
				GameCanvas.counters[2] = -1;
			} else
			if(StageScreen.targetCharacter < 0 || suppressAlert || GameCanvas.scriptRunning || GameCanvas.openJournal)
			{
				if(pendingState != 0)
				{
					GameCanvas.state = pendingState;
					GameCanvas.screen = pendingMode;
					pendingMode = 0;
					GameCanvas.screenFrames = 0;
					GameCanvas.nextScreen = -1;
				}
			} else
			{
				StageScreen.startInteraction(g, true);
			}
			suppressAlert = false;
			pendingState = 0;
			if(flag)
				ScriptRunner.dispatchEvent(18, -1);
			return;
		}
	}

	/**
	 * Stamps the game time into timers for the current action's record, fires event 3 and sets a
	 * 5-frame cooldown, then clears the active state and resets the player's animation and
	 * nextScreen.
	 */
	static void endTurn()
	{
		if(StageScreen.targetSlot != -1)
		{
			int i;
			int j = BattleScreen.findRecordIndex(i = BattleScreen.readAttribute(StageScreen.targetSlot, 5), -1);
			StageScreen.timers[j] = StageScreen.gameTime;
			ScriptRunner.dispatchEvent(3, StageScreen.targetSlot);
			GameCanvas.actionCooldown = 5;
		}
		setState(false, selectedUnitId);
		GameCanvas.actors[0].setSeq(0);
		StageScreen.targetSlot = -1;
		BattleScreen.clearSelect();
		GameCanvas.nextScreen = 0;
		GameCanvas.frameCount = 10;
	}
}
