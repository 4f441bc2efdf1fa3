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
	 * keeps each value inside the limits from getStatField.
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
	static int followerOrigin[] = new int[2];
	static byte locationListed[];
	static byte locationOrder[] = {
		2, 0, 4, 1, 5, 6, 7, 8, 9, 3
	};
	static byte locationRegions[] = {
		5, 0, 5, 3, 2, 1, 4, 1, 4, 6
	};
	static byte costTable[] = {
		0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60,
		0, 80, 70, 60, 80, 80, 90, 100, 0, 60, 80, 90, 80, 80, 70, 60,
		0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60,
		0
	};
	static byte nextPaletteSlot[];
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
	int playerDistSq;
	/**
	 * Highest state id currently switched on through setState, or -1 when none is.
	 */
	static int highestState = -1;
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
	static Sprite alertStatSprite;
	static int savedPartGroup;
	static int savedPartPalette;
	/**
	 * Rows are picked by GameCanvas.currentLocation; each row is a run of 5-byte records read by
	 * talkTo as stage limit, stage flag bit, rank, text offset and alert flag.
	 */
	static final byte talkTable[][] = {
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
	static int pendingSenderId = -1;
	static int textMode = 0;
	static byte eventFlags[] = new byte[10];
	static byte eventCounters[] = new byte[6];
	/**
	 * Pairs of stat id and text id; onStatChanged queues the text when the player's stat moves up
	 * into a higher range.
	 */
	static short statNotices[][] = {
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
	static byte locationMusic[] = {
		-1, 6, -1, -1, -1, -1, -1, -1, -1, -1
	};
	byte history[];
	static int alertStat;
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
	 * bodyEntry is the body sprites' pack entry (7 + 2 * kind), unitId the unit id, entryId the entry id; allocOnly only allocates arrays
	 * and withPalette also builds the palette through placeUnit. Any exception during setup is
	 * swallowed, which leaves the unit partly built.
	 */
	Actor(int bodyEntry, int unitId, int entryId, boolean allocOnly, boolean withPalette)
	{
		try
		{
			bounds = new int[4];
			pathState = new byte[96];
			flags = new byte[21];
			flags[7] = -1;
			stats = new int[statCount];
			// For the player (unitId == 0) the default-value loop below overwrites every stat, this one
			// included.
			stats[41] = entryId;
			velocity = new int[2];
			moveVector = new int[2];
			// A placed non-player unit starts with no saved route, its id in flags[6], path step
			// -1 so updateAi positions it on its first tick, and the active flag set.
			if(!allocOnly)
			{
				flags[4] = -1;
				flags[6] = (byte)unitId;
				flags[18] = -1;
				flags[1] = 1;
			}
			if(unitId == 0)
			{
				cooldowns = new long[statCount];
				for(int stat = 0; stat < statCount; stat++)
					cooldowns[stat] = -1L;

				// The player starts from each stat's packed default (field 4 of the stat record)
				// rather than from entry data.
				for(int stat = 0; stat < statCount; stat++)
					stats[stat] = getStatField(stat, 4);

				GameCanvas.gender = stats[0];
				bodyEntry = 7 + stats[0] * 2;
				cooldowns[21] = 150L;
				cooldowns[18] = 120L;
				cooldowns[17] = 140L;
				cooldowns[22] = 460L;
				cooldowns[19] = 120L;
				initHistory();
			} else
			if(!allocOnly)
			{
				flags[13] = (byte)entryId;
				loadStats(entryId, true);
				bodyEntry = 7 + stats[0] * 2;
			}
			// Entry 1 gets stat 3 one above the player's, capped at 8, so the player must already
			// be in characters[0].
			if(entryId == 1)
				stats[3] = Math.min(GameCanvas.characters[0].stats[3] + 1, 8);
			if(!allocOnly)
				flags[0] = (byte)bodyEntry;
			position = new int[2];
			targetIndex = -1;
			int kind = (bodyEntry - 7) / 2;
			if(allocOnly)
				return;
			if(withPalette)
				placeUnit(bodyEntry, unitId, true);
			// Claims the first empty sprite slot; slot 0 is also mirrored into
			// GameCanvas.extraActors[0]. If every slot is taken, flags[5] keeps its initial 0.
			for(int slot = 0; slot < GameCanvas.actors.length; slot++)
			{
				if(GameCanvas.actors[slot] != null)
					continue;
				flags[5] = (byte)slot;
				GameCanvas.actors[slot] = new Sprite(GameCanvas.bodySprites[kind], 0, 0, null);
				if(slot == 0)
					GameCanvas.extraActors[0] = new Sprite(GameCanvas.bodySprites[kind], 0, 0, null);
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
	final void setPosition(int x, int y)
	{
		int oldTileX = position[0] >> 8;
		int oldTileY = position[1] >> 8;
		int oldCell = oldTileX + oldTileY * StageScreen.gridWidth;
		// A negative old tile means the unit was never placed or was removed, so there is no cell
		// to clear.
		if(oldTileX < 0 || oldTileY < 0)
			oldCell = -1;
		if(oldCell >= 0)
			StageScreen.collision[oldCell] &= 0xffff03ff;
		position[0] = x;
		position[1] = y;
		// The -255 sentinel leaves the unit off the map with its old cell already cleared.
		if(x == -255)
		{
			return;
		} else
		{
			int cell = (position[0] >> 8) + (position[1] >> 8) * StageScreen.gridWidth;
			StageScreen.collision[cell] &= 0xffff03ff;
			StageScreen.collision[cell] |= (flags[6] & 0xff) << 10;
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
	 * Called twice per frame: with secondPass false it places, culls and draws the body and overlay
	 * icon; with secondPass true it draws the highlight or HUD for units the first pass found visible.
	 */
	final void draw(Graphics g, boolean secondPass)
	{
		if(GameCanvas.state == 18)
			return;
		int screenPos[] = {
			0, 0
		};
		Sprite body = GameCanvas.actors[flags[5]];
		StageScreen.gridToScreen(position[0], position[1], screenPos);
		// Route records are 5 bytes starting at routeRecords[1]; byte 4 is an overlay animation, with
		// 255 meaning none, which also drops the overlay sprite.
		int record = 1 + (flags[2] & 0xff) * 5;
		int overlayAnim = StageScreen.routeRecords[record + 4] & 0xff;
		Sprite highlight = GameCanvas.uiActors[12];
		if(overlayAnim != 255)
		{
			if(sprite == null)
				sprite = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
			sprite.setSeq(overlayAnim);
		} else
		{
			sprite = null;
		}
		// The view position is moved into sprite fixed point (<< 8), with 25 pixels added to y to
		// match the view that starts at row 25.
		body.x = screenPos[0] + 0 << 8;
		body.y = screenPos[1] + 25 << 8;
		if(!secondPass)
		{
			bounds = body.fillBuffer();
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
			body.sprite.currentPalette = flags[15];
			applyPaletteColors(body.sprite.palettes[stats[3]]);
			body.draw(g);
			MapRenderer.drawSpritesFor(g, this);
			// The overlay icon is shown only over the unit matching nearestIconUnit, and only while
			// screen is 0, mirrored according to which side of it the player stands.
			if(sprite != null && GameCanvas.screen == 0 && StageScreen.nearestIconUnit == flags[6])
			{
				g.setClip(0, 25, 176, 174);
				Sprite playerSprite = GameCanvas.actors[0];
				MapRenderer.placeEffect(sprite, body, playerSprite.x > body.x);
				sprite.draw(g);
				sprite.advance();
			}
			return;
		}
		if(!visible)
			return;
		g.setClip(0, 25, 176, 174);
		// The selected unit's highlight animation plays to its end, after which nothing more is
		// drawn for it in this pass.
		if(this == selectedUnit)
		{
			highlight.draw(g);
			if(!highlight.isAtEnd())
			{
				highlight.advance();
				return;
			}
		} else
		{
			boolean targeted = GameCanvas.screen == 0 && StageScreen.targetCharacter == flags[6];
			BattleScreen.drawActorHighlight(g, body, targeted, false, targeted, this);
		}
	}

	/**
	 * Copies entries 4 to 6 of the given palette into entries 1 to 3 of two palettes of this
	 * unit's first animation set: one picked by stageState[29] and gender, and the one indexed by
	 * stats[9].
	 */
	final void applyPaletteColors(short source[])
	{
		SpriteFont baseSet = GameCanvas.partSprites[GameCanvas.actors[flags[5]].sprite.remapSet][0];
		short palette[] = null;
		if(StageScreen.stageState[29] == 0)
		{
			if(GameCanvas.gender == 0)
				palette = baseSet.palettes[95];
			else
				palette = baseSet.palettes[2];
		} else
		{
			palette = baseSet.palettes[stats[7] & 0xff];
		}
		System.arraycopy(source, 4, palette, 1, 3);
		System.arraycopy(source, 4, baseSet.palettes[stats[9] & 0xff], 1, 3);
	}

	/**
	 * Reads entry entryId from interactionIndex: after a count byte slotCount and slotCount two-byte slots, the byte at
	 * 1 + slotCount * 2 gives the number of stat ids listed after it; each id then has a tag byte whose low two
	 * bits select literal, random range or random pick. With fresh false (a respawn) stats 3 to 12
	 * and 31 and up keep their old values, except stat 36.
	 */
	private void loadStats(int entryId, boolean fresh)
	{
		int offset = MapRenderer.computeTableOffset(entryId, 0);
		stats[0] = StageScreen.interactionIndex[offset + 1];
		int slotCount = StageScreen.interactionIndex[0] & 0xff;
		int statIdCount = StageScreen.interactionIndex[1 + slotCount * 2] & 0xff;
		int pos = MapRenderer.computeTableOffset(entryId, 1);
		// Starts at 1, so the first listed id is skipped; stats[0] was already read from the entry
		// header.
		for(int l = 1; l < statIdCount; l++)
		{
			int stat = StageScreen.interactionIndex[1 + slotCount * 2 + 1 + l] & 0xff;
			boolean apply = true;
			if(!fresh && (stat >= 3 && stat <= 12 || stat >= 31))
				apply = false;
			if(stat == 36)
				apply = true;
			int tag = StageScreen.interactionIndex[pos++] & 0xff;
			if((tag & 3) == 0)
			{
				if(apply)
					stats[stat] = StageScreen.interactionIndex[pos];
				pos++;
			} else
			if((tag & 3) == 1)
			{
				if(apply)
					stats[stat] = GloftPSNI.randomInRange(StageScreen.interactionIndex[pos], StageScreen.interactionIndex[pos + 1] + 1);
				pos += 2;
			} else
			if((tag & 3) == 2)
			{
				// pick one of choices stored values at random
				int choices = (tag & 0xfc) >> 2;
				// Example with 3 stored values and a random start of 1: the first value is skipped
				// at count 1, the second is taken at count 0, the third is skipped, and pos has
				// moved past all three.
				for(int pick = GloftPSNI.randomInRange(0, choices); choices-- > 0; pick--)
				{
					if(pick == 0 && apply)
						stats[stat] = StageScreen.interactionIndex[pos];
					pos++;
				}

			}
			// Stats 0 to 29 and 36 are scaled by stageState[17] percent and kept one below their
			// maximum; for example 40 with a field of 20 becomes 48, and a maximum of 45 turns
			// that into 44.
			if(stat >= 0 && stat <= 29 || stat == 36)
			{
				stats[stat] = (stats[stat] * (StageScreen.stageState[17] + 100)) / 100;
				int max = getStatField(stat, 3);
				if(stats[stat] >= max)
					stats[stat] = max - 1;
			}
		}

		// The skill list follows the entry's stat data; pickSkills reads it by advancing
		// dataOffset.
		dataOffset = MapRenderer.computeTableOffset(entryId, -1);
		skillIds = pickSkills();
		// Entries 1 to 56 get a fixed name text id of 398 + entryId; others get a random name id from
		// one of two ranges chosen by kind.
		if(entryId < 57 && entryId > 0)
			stats[1] = 398 + entryId;
		else
		if(stats[0] == 0)
			stats[1] = GloftPSNI.randomInRange(357, 371);
		else
			stats[1] = GloftPSNI.randomInRange(372, 383);
		if(stats[38] == 127)
			stats[38] = 0;
		if(!fresh)
		{
			stats[34] = 0;
			stats[37] = 0;
			for(int i = 0; i < pathState.length; i++)
				pathState[i] = 0;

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
	 * partPalettes holds a 126-byte block per gender, with 63 bytes for the first index and 63
	 * for the second; for example gender 1 and option = 5 write byte 131.
	 */
	static void setPartPalette(int option, int group, int palette)
	{
		int block = GameCanvas.gender * 126;
		if(option >= 0)
			GameCanvas.partPalettes[block + option] = (byte)palette;
		if(group >= 0)
			GameCanvas.partPalettes[block + 63 + group] = (byte)palette;
	}

	private static int getPartPalette(int option, int group)
	{
		int block = GameCanvas.gender * 126;
		// An option of -1 selects the second half of the block, indexed by group.
		return GameCanvas.partPalettes[block + (option != -1 ? option : 63 + group)];
	}

	/**
	 * Builds palette images for kind (bodyEntry - 7) / 2 into slot nextPaletteSlot[kind], which is incremented
	 * at the end so each call uses a new slot. groups holds a 1-based image group per part (0 means
	 * the plain image, -1 none) and palettes the palette for that part.
	 */
	final void placeUnit(int bodyEntry, int unitId, boolean newSlot)
	{
		Actor unit = this;
		int kind = (bodyEntry - 7) / 2;
		SpriteFont bodySet = GameCanvas.bodySprites[kind];
		byte slot = nextPaletteSlot[kind];
		if(newSlot)
			flags[15] = slot;
		int palette = stats[3];
		int otherPalette = 17 - palette;
		int groups[] = new int[6];
		int palettes[] = new int[6];
		for(int part = 0; part < 6; part++)
			groups[part] = -1;

		// The player takes its part groups and palettes from its own stats, with part 2, 0 and 4
		// groups read from a three-byte partOptionTable row picked by stats[6].
		if(unitId == 0)
		{
			groups[5] = stats[4] + 1;
			palettes[5] = stats[5] & 0xff;
			groups[3] = stats[0] != 0 ? stats[10] + 1 : 1;
			palettes[3] = stats[11] & 0xff;
			if(stats[6] != -1)
			{
				byte part2Group = GameCanvas.partOptionTable[kind][stats[6] * 3];
				byte part0Group = GameCanvas.partOptionTable[kind][stats[6] * 3 + 1];
				byte part4Group = GameCanvas.partOptionTable[kind][stats[6] * 3 + 2];
				stats[38] = part2Group;
				groups[2] = part2Group + 1;
				palettes[2] = stats[7] & 0xff;
				stats[39] = part0Group;
				groups[0] = part0Group + 1;
				palettes[0] = palettes[2];
				groups[4] = part4Group + 1;
				palettes[4] = stats[9] & 0xff;
			}
			// With stageState[29] at 0 outside states 17 and 18, the player's parts are replaced
			// by fixed groups that depend on gender.
			if(StageScreen.stageState[29] == 0 && GameCanvas.state != 17 && GameCanvas.state != 18)
			{
				if(GameCanvas.gender == 0)
				{
					groups[2] = 6;
					palettes[2] = 95;
					groups[0] = 2;
					palettes[0] = 95;
					groups[4] = 0;
				} else
				{
					groups[2] = 2;
					palettes[2] = 2;
					groups[0] = 2;
					groups[4] = 4;
					palettes[4] = 66;
				}
				groups[3] = 0;
			}
			groups[1] = groups[0];
			palettes[1] = palettes[0];
		} else
		{
			// A non-player unit without newSlot copies part images from random units of the same kind
			// instead of building palette entries, then returns without advancing nextPaletteSlot.
			if(!newSlot)
			{
				int donors[] = new int[6];
				for(int part = 0; part < 6; part++)
					donors[part] = -1;

				byte ownSlot = flags[15];
				int borrowCount[] = new int[6];
				for(int image = 0; image < bodySet.entryCount; image++)
				{
					byte part = GameCanvas.partMaps[kind][image];
					if(part <= 0)
						continue;
					// Only part ids other than 1, 3 and 5 are borrowed here.
					if(part != 0 && part != 1 && part != 3 && part != 5)
					{
						// borrow the look of a random actor of the same kind
						while(donors[part] == -1)
						{
							// Rolls a roughly one-in-ten chance per candidate and keeps sweeping
							// slots 1 to 63 until a unit of the same kind is picked.
							for(int candidate = 1; candidate < 64; candidate++)
							{
								if((unit = GameCanvas.characters[candidate]) != null && unit.stats[0] == stats[0] && (unit.flags[1] != 0 || candidate == 0) && GloftPSNI.randomInRange(0, 100) <= 10)
								{
									donors[part] = candidate;
									break;
								}
							}

						}

						int group = -1;
						boolean hasGroup = true;
						if(part == 2)
							group = unit.stats[6];
						else
						if(part == 5)
						{
							group = unit.stats[4];
							if(group >= GameCanvas.partSprites[kind][5].entryCount / GameCanvas.partCounts[kind][5] - 2)
								hasGroup = false;
						} else
						if(part == 4)
							group = unit.stats[8];
						if(hasGroup)
						{
							SpriteFont partSet = GameCanvas.partSprites[kind][part];
							int sourceImage = borrowCount[part] + group * GameCanvas.partCounts[kind][part];
							bodySet.imageCache[ownSlot][image] = partSet.getImage(0, sourceImage, 0);
						}
						borrowCount[part]++;
					}
				}

				return;
			}
			groups[2] = unit.stats[6] + 1;
			palettes[2] = unit.stats[7] & 0xff;
			groups[4] = unit.stats[8] + 1;
			palettes[4] = unit.stats[9] & 0xff;
			groups[5] = unit.stats[4] + 1;
			palettes[5] = unit.stats[5] & 0xff;
			groups[3] = 1;
			palettes[3] = unit.stats[11] & 0xff;
			groups[0] = unit.stats[12] + 1;
			palettes[0] = palettes[2];
			groups[1] = groups[0];
			palettes[1] = palettes[0];
		}
		int imageCount[] = new int[6];
		SpriteFont layer0Set = GameCanvas.bodySprites[0];
		for(int image = 0; image < bodySet.entryCount; image++)
		{
			byte part;
			// Images with part id -1 belong to no part; those whose adjusted index lies in 87 to
			// 115 take their source from layer 0, and those above 115 are skipped.
			if((part = GameCanvas.partMaps[kind][image]) == -1)
			{
				int baseImage;
				if(kind == 0)
					baseImage = image;
				else
					baseImage = image + 1;
				if(baseImage >= 87 && baseImage <= 115)
				{
					setPaletteEntry(image, layer0Set, palette, 0, baseImage, bodySet, slot, -1, -1);
					continue;
				}
				if(baseImage <= 115)
					setPaletteEntry(image, bodySet, palette, otherPalette, image, bodySet, slot, -1, -1);
				continue;
			}
			if(groups[part] == 0)
			{
				setPaletteEntry(image, bodySet, palette, otherPalette, image, bodySet, slot, part, -1);
				continue;
			}
			SpriteFont partSet = GameCanvas.partSprites[kind][part];
			int group = groups[part];
			// The source image is the next unused one in the part's group: for example group 3
			// with 4 images per group gives base 8, so the third image of that part uses index 10.
			int sourceImage = imageCount[part] + (groups[part] - 1) * GameCanvas.partCounts[kind][part];
			int partPalette = palettes[part];
			// Part 5 uses its own palette for both palette arguments; every other part pairs its
			// palette with stats[3].
			if(part != 5)
				setPaletteEntry(image, partSet, partPalette, palette, sourceImage, bodySet, slot, part, sourceImage);
			else
				setPaletteEntry(image, partSet, partPalette, partPalette, sourceImage, bodySet, slot, 5, sourceImage);
			imageCount[part]++;
			groups[part] = group;
		}

		if(unitId == 0)
		{
			int count = 0;
			for(int image = 0; image < bodySet.entryCount && count < 3; image++)
				if(GameCanvas.partMaps[kind][image] == 5)
					baseImages[count++] = bodySet.getImage(slot, image, slot);

		}
		nextPaletteSlot[kind]++;
	}

	/**
	 * With free false loads both layers' six animation sets (only selectedIndex when it is set)
	 * and drops their parsing tables; with free true releases their images and palettes.
	 */
	static void loadSpriteSets(boolean free)
	{
		if(!free && SpriteFont.resetCache())
			GameCanvas.collectGarbage();
		if(!free && selectedIndex < 0)
			GameCanvas.partSprites = new SpriteFont[2][];
		for(int i = 0; i < 2; i++)
		{
			if(!free)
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
				if(!free)
				{
					GameCanvas.loadSprite(j, GameCanvas.partSprites[i], j, false, false, 1, false, false);
					SpriteFont partSet;
					(partSet = GameCanvas.partSprites[i][j]).partRecords = null;
					partSet.animIds = null;
					partSet.partCounts = null;
					partSet.partOffsets = null;
					partSet.spriteBounds = null;
					partSet.animIds = null;
					partSet.animData = null;
					partSet.animOffsets = null;
					System.gc();
				} else
				{
					// Before part 5 is freed its last three dirty flags are set.
					if(j == 5 && GameCanvas.partSprites[i][j].dirtyFlags != null)
					{
						int last = GameCanvas.partSprites[i][j].dirtyFlags.length - 1;
						GameCanvas.partSprites[i][j].dirtyFlags[last--] = 1;
						GameCanvas.partSprites[i][j].dirtyFlags[last--] = 1;
						GameCanvas.partSprites[i][j].dirtyFlags[last--] = 1;
					}
					GameCanvas.partSprites[i][j].freeMemory();
					GameCanvas.partSprites[i][j].freePalettes();
				}

			if(!free)
				GloftPSNI.closeResource();
		}

		// When both base sets carry one palette, extra palette data is loaded for layer 0; then
		// any layer still left with one palette shares the other's, and every set except part 5
		// points at the base set's palettes.
		if(!free)
		{
			SpriteFont baseSet0 = GameCanvas.partSprites[0][0];
			SpriteFont baseSet1 = GameCanvas.partSprites[1][0];
			if(baseSet0.paletteCount == 1 && baseSet1.paletteCount == 1)
			{
				GloftPSNI.openResource("/7");
				StageScreen.loadPalettes(0, baseSet0, false);
				StageScreen.loadPalettes(1, GameCanvas.partSprites[0][5], false);
				GloftPSNI.closeResource();
			}
			if(baseSet0.paletteCount == 1 || baseSet1.paletteCount == 1)
			{
				if(baseSet0.paletteCount == 1)
				{
					baseSet0 = baseSet1;
					GameCanvas.partSprites[0][5].palettes = GameCanvas.partSprites[1][5].palettes;
					GameCanvas.partSprites[0][5].paletteCount = GameCanvas.partSprites[1][5].paletteCount;
				} else
				{
					GameCanvas.partSprites[1][5].palettes = GameCanvas.partSprites[0][5].palettes;
					GameCanvas.partSprites[1][5].paletteCount = GameCanvas.partSprites[0][5].paletteCount;
				}
				for(int kind = 0; kind < 2; kind++)
				{
					if(selectedIndex >= 0 && kind != selectedIndex)
						continue;
					for(int part = 0; part < 6; part++)
						if(part != 5)
						{
							GameCanvas.partSprites[kind][part].palettes = baseSet0.palettes;
							GameCanvas.partSprites[kind][part].paletteCount = baseSet0.paletteCount;
							GameCanvas.partSprites[kind][part].selectPalette(SpriteFont.loadFlags);
						} else
						{
							GameCanvas.partSprites[kind][part].selectPalette(SpriteFont.loadFlags);
						}

				}

			}
		}
		if(!free)
			return;
		GameCanvas.collectGarbage();
		return;
	}

	/**
	 * Marks the source image dirty, creates the target's remap tables on first use from the unit's
	 * kind, then writes that slot of the image.
	 */
	private void setPaletteEntry(int image, SpriteFont source, int palette, int otherPalette, int sourceImage, SpriteFont target, int slot, int part, int partImage)
	{
		source.markDirty(sourceImage);
		if(target.remapSet < 0)
			target.initRemap(stats[0]);
		target.setRemapEntry(slot, image, part, palette, partImage, otherPalette);
	}

	/**
	 * Clamps the new value to record fields 2 and 3; for example stat 17 at 10 with delta = -15 and a
	 * minimum of 0 ends at 0 and reports 10 to 0. Stat 34 always reports, even when unchanged, and
	 * player changes also go to ScriptRunner.dispatchEvent.
	 */
	final void adjustStat(int stat, int delta)
	{
		int min = getStatField(stat, 2);
		int max = getStatField(stat, 3);
		int old = stats[stat];
		stats[stat] += delta;
		if(stats[stat] < min)
			stats[stat] = min;
		if(stats[stat] > max)
			stats[stat] = max;
		if(stat == 34 || stats[stat] != old)
		{
			onStatChanged(stat, old, stats[stat]);
			if(this == GameCanvas.characters[0])
				ScriptRunner.dispatchEvent(13, stat, old, stats[stat]);
		}
	}

	// field: 0 = name text id, 1..5 = fields of the stat record
	static int getStatField(int stat, int field)
	{
		int offset = statOffsets[stat];
		if(field > 0)
		{
			if(field == 1)
				offset += 2;
			else
			if(field == 2)
				offset += 3;
			else
			if(field == 3)
				offset += 4;
			else
			if(field == 4)
				offset += 5;
			else
			if(field == 5)
				offset += 6;
			// Fields 2 and 3 are signed, except for stats 31 to 33 which read unsigned; stat 27
			// scales by 5 and stat 26 is a bit mask, so a stored 3 gives a maximum of 15 and its
			// minimum is always 0.
			if(field != 2 && field != 3)
				return statTable[offset] & 0xff;
			if(stat != 31 && stat != 32 && stat != 33)
			{
				if(stat == 27)
					return statTable[offset] * 5;
				if(stat == 26)
				{
					if(field == 2)
						return 0;
					return (1 << statTable[offset] + 1) - 1;
				}
				return statTable[offset];
			}
			return statTable[offset] & 0xff;
		}
		return statTable[offset + 0] & 0xff | (statTable[offset + 1] & 0xff) << 8;
	}

	/**
	 * Ranges are 4-byte entries after the 7-byte header: a two-byte result, then signed low and
	 * high bounds. The first range containing value wins, and -1 means none does.
	 */
	static int findRangeValue(int stat, int value)
	{
		int rangeCount = getStatField(stat, 5);
		for(int range = 0; range < rangeCount; range++)
		{
			int record = statOffsets[stat] + 7 + range * 4;
			int low = statTable[record + 2];
			int high = statTable[record + 3];
			if(stat == 27)
			{
				low *= 5;
				high *= 5;
				// Stat 27 bounds are scaled by 5 and every range but the last is widened by 4 so
				// ranges meet; low 2 and high 3 cover 10 to 19.
				if(range + 1 < rangeCount)
					high += 4;
			} else
			if(stat == 26)
			{
				// Stat 26 bounds are bit thresholds: low 0 stays 0, otherwise 1 << low, and high
				// becomes 2^(high+1) - 1.
				low = low != 0 ? 1 << low : 0;
				high = (1 << high + 1) - 1;
			}
			int result = statTable[record + 0] & 0xff | (statTable[record + 1] & 0xff) << 8;
			if(value >= low && value <= high)
				return result;
		}

		return -1;
	}

	/**
	 * Same search as findRangeValue but returns the range position and, when rangeInfo is given, fills it
	 * with the low bound, high bound and position.
	 */
	static int findRangeIndex(int stat, int value, int rangeInfo[])
	{
		int rangeCount = getStatField(stat, 5);
		for(int range = 0; range < rangeCount; range++)
		{
			int record = statOffsets[stat] + 7 + range * 4;
			int low = statTable[record + 2];
			int high = statTable[record + 3];
			if(stat == 27)
			{
				low *= 5;
				high *= 5;
				if(range + 1 < rangeCount)
					high += 4;
			} else
			if(stat == 26)
			{
				low = low != 0 ? 1 << low : 0;
				high = (1 << high + 1) - 1;
			}
			if(value >= low && value <= high)
			{
				if(rangeInfo != null)
				{
					rangeInfo[0] = low;
					rangeInfo[1] = high;
					rangeInfo[2] = range;
				}
				return range;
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
		int offset = 1;
		for(int j = 0; j < statCount; j++)
		{
			statOffsets[j] = offset;
			offset += statTable[offset + 6] * 4;
			offset += 7;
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
	 * The first kind's player with option 2 at 0 or -1 keeps unit ids unchanged; otherwise 58 and
	 * 59 swap, and the listed ids move by one, e.g. 2 becomes 3 and 14 becomes 13.
	 */
	static int mirrorUnitId(int unitId)
	{
		byte mode = (byte)GameCanvas.sortMode;
		if(GameCanvas.characters[0].stats[0] == 0 && (mode == 0 || mode == -1))
			return unitId;
		if(unitId == 58)
			return 59;
		if(unitId == 59)
			return 58;
		if(unitId != 2 && unitId != 13 && unitId != 8 && unitId != 5 && unitId != 10)
		{
			if(unitId != 14 && unitId != 9 && unitId != 6 && unitId != 11)
				return unitId;
			return unitId - 1;
		}
		return unitId + 1;
	}

	static void setPendingText(String text, int senderId, boolean showHint)
	{
		currentText = text;
		pendingSenderId = senderId;
		textMode = 0;
		if(showHint)
			textMode |= 0x100;
	}

	static void showTextId(int textId)
	{
		// Text 570 is shown once; stageSettings[11] records that it was shown.
		if(textId == 570)
		{
			if(StageScreen.stageSettings[11] != 0)
				return;
			StageScreen.stageSettings[11] = 1;
		}
		queueMessage(GloftPSNI.decodeString(textId));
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
	 * For the player, a stat listed in statNotices gets a one-time notice when it rises into a
	 * higher range while flags[17] is clear, and no other reaction follows. Unlisted stats get
	 * fixed responses at crossing points, e.g. stat 17 falling from 38 to 35 shows text 470 and
	 * lowers stat 15 by 2.
	 */
	private void onStatChanged(int stat, int oldValue, int newValue)
	{
		Actor player = GameCanvas.characters[0];
		if(flags[6] == 0)
		{
			int row = 0;
			while(row < statNotices.length)
			{
				if(statNotices[row][0] != stat)
				{
					row++;
					continue;
				}
				int rangeInfo[] = {
					0, 0, 0
				};
				findRangeIndex(stat, newValue, rangeInfo);
				int newRange = rangeInfo[2];
				findRangeIndex(stat, oldValue, rangeInfo);
				if(rangeInfo[2] < newRange && player.flags[17] == 0)
				{
					player.flags[17] = (byte)(stat & 0xff);
					queueMessage("!" + GloftPSNI.decodeString(statNotices[row][1]));
				}
				break;
			}
			if(row != statNotices.length)
				return;
			if(stat == 17)
			{
				if(newValue < 36 && oldValue > 37)
				{
					showTextId(470);
					player.adjustStat(15, -2);
				}
			} else
			if(stat == 13)
			{
				if(newValue <= 0 && oldValue > 0)
					showTextId(478);
			} else
			if(stat == 18)
			{
				// The checks run in order, so the 85 notice is reached only when stat 18 stays at
				// or above 50 without newly crossing it.
				if(newValue >= 50 && oldValue < 50)
					player.addHistory(22, 0, 507);
				else
				if(newValue < 50)
					player.removeHistory(22);
				else
				if(newValue >= 85 && oldValue < 85)
					showTextId(455);
			} else
			if(stat == 21)
			{
				if(newValue >= 35 && oldValue < 35)
					player.addHistory(34, 0, 505);
				else
				if(newValue < 35)
					player.removeHistory(34);
				if(newValue >= 55 && oldValue < 55)
				{
					showTextId(477);
					player.adjustStat(28, -3);
				}
				if(newValue >= 70 && oldValue < 70)
					showTextId(456);
				else
				if(newValue >= 85 && oldValue < 85)
					showTextId(457);
			} else
			if(stat == 22)
			{
				boolean flag = GameCanvas.actors[0].anim != 56;
				if(newValue >= 55 && oldValue < 55 && flag)
				{
					player.addHistory(20, 0, 508);
					player.adjustStat(15, -1);
					showTextId(471);
				} else
				if(newValue >= 55 && newValue >= oldValue && flag)
				{
					player.adjustStat(15, -1);
					showTextId(471);
				} else
				if(newValue < 50)
					player.removeHistory(20);
				else
				if(newValue >= 75 && oldValue < 75 && flag)
					showTextId(458);
			} else
			if(stat == 31)
			{
				// Milestones of stat 31 raise stageState[17], which loadStats uses to scale newly
				// loaded stats.
				if(newValue == 1 && oldValue == 0)
				{
					showTextId(472);
					setClockField(17, 1);
				}
				if(newValue == 10 && StageScreen.stageState[17] < 10)
				{
					showTextId(480);
					setClockField(17, 10);
				} else
				if(newValue == 20 && StageScreen.stageState[17] < 20)
				{
					showTextId(480);
					setClockField(17, 20);
				} else
				if(newValue == 30 && StageScreen.stageState[17] < 30)
				{
					showTextId(480);
					setClockField(17, 30);
				} else
				if(newValue == 35 && StageScreen.stageState[17] < 35)
				{
					showTextId(480);
					setClockField(17, 40);
				} else
				if(newValue == 40 && StageScreen.stageState[17] < 40)
				{
					showTextId(480);
					setClockField(17, 50);
				}
			} else
			if(stat == 32 && StageScreen.targetCharacter > 0 && StageScreen.targetCharacter >= 57)
				showTextId(570);
		}
		// Stat 34 is handled for any unit: stats are refreshed first because stat 35 is derived
		// from stat 34.
		if(stat == 34)
		{
			int group = GameCanvas.selections[0];
			int entry = GameCanvas.selections[1];
			int groupOffset = MapRenderer.findMenuOffset(group, -1);
			byte groupTag = StageScreen.interactionData[groupOffset + 0];
			int entryOffset = MapRenderer.findMenuOffset(group, entry);
			byte entryTag = StageScreen.interactionData[entryOffset + 0];
			refreshStats();
			if(newValue < oldValue && stats[35] < stats[36] && stats[37] > 0 && flags[13] >= 57)
			{
				showTextId(479);
				player.adjustStat(33, 1);
				stats[37] = 0;
				return;
			}
			if((groupTag == 88 || groupTag == 89) && stats[37] == 0 && stats[35] >= stats[36] && !checkCondition(0, this, false))
				showTextId(464);
			if(groupTag == 90 && (entryTag == 102 || entryTag == 101) && stats[37] == 0 && stats[35] >= stats[36] && newValue >= oldValue)
				adjustStat(37, stats[35]);
			// Compares the range results for the old and new value; for example moving from a
			// result of 258 to 259 adds 1 to the player's stat 31, and dropping from 259 or above
			// to 258 or below takes it away.
			int oldResult = findRangeValue(34, oldValue);
			int newResult;
			if((newResult = findRangeValue(34, newValue)) > oldResult)
			{
				if(newResult > oldResult && oldResult < 259 && newResult > 258)
					player.adjustStat(31, 1);
				if(newResult == 257)
				{
					int heroResult;
					// The call is made for its side effect of recording the unit in heroEffects;
					// its result changes nothing else.
					if(!hasHero(this) && flags[13] >= 57 && (heroResult = addHeroEffect(this)) != -1 && heroResult == -3)
						;
				} else
				if(newResult == 260)
				{
					queueMessage(GloftPSNI.decodeString(460) + GloftPSNI.decodeString(stats[1]));
					if(StageScreen.targetCharacter > 0 && StageScreen.targetCharacter >= 57)
						showTextId(570);
				} else
				if(newResult == 261)
					queueMessage(GloftPSNI.decodeString(468) + " " + GloftPSNI.decodeString(stats[1]) + GloftPSNI.decodeString(461));
			} else
			if(newResult < oldResult && oldResult >= 259 && newResult < 259)
				player.adjustStat(31, -1);
		}
		// Stat 37 becoming positive from 0 adds one to the player's stat 32.
		if(stat == 37 && newValue > 0 && oldValue == 0)
			player.adjustStat(32, 1);
	}

	/**
	 * Non-player units recompute stat 35 as the mean of the player's stats at skillIds plus their
	 * own stat 34, halved: skills at 40 and 60 with stat 34 at 30 give (50 + 30) / 2 = 40. For the
	 * player, thresholds switch states on or off through setState.
	 */
	final void refreshStats()
	{
		boolean isPlayer = flags[6] == 0;
		Actor player = GameCanvas.characters[0];
		for(int i = 0; i < statCount; i++)
		{
			int value;
			int newValue = value = stats[i];
			if(i == 35 && !isPlayer && skillIds != null)
			{
				int sum = 0;
				for(int skill = 0; skill < skillIds.length; skill++)
					sum += player.stats[skillIds[skill]];

				newValue = (sum / skillIds.length + stats[34]) >> 1;
			}
			if(isPlayer && !GameCanvas.sceneRunning)
			{
				if(i == 17)
					setState(value <= 39, 71);
				else
				if(i == 19)
				{
					if(value >= 50)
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
						setState(value <= 0, 109);
				}
			}
			stats[i] = newValue;
		}

	}

	/**
	 * Picks a line for unit unitId from the talkTable row selected by currentLocation; nothing happens
	 * while a script runs or when unitId equals counters[0]. suppressAlert is set to true at the start and is
	 * false again on every path that queues no text.
	 */
	static void talkTo(int unitId)
	{
		if(!GameCanvas.sceneRunning && unitId != GameCanvas.counters[0])
		{
			Actor unit = GameCanvas.characters[unitId];
			String text = null;
			suppressAlert = true;
			byte records[] = talkTable[GameCanvas.currentLocation];
			int offset = 0;
			while(offset < records.length)
			{
				byte stageLimit = records[offset + 0];
				// A record is skipped when the story stage has passed it, the rank differs, or its
				// stage is reached without its flag bit; bit 1 of chapterMask never counts because
				// of the & ~2 mask.
				if(GameCanvas.chapter > stageLimit || unit.rank != (records[offset + 2] & 0xff) || GameCanvas.chapter >= stageLimit && (GameCanvas.chapterMask & 1 << records[offset + 1] & ~2) == 0)
				{
					offset += 5;
					continue;
				}
				if(records[offset + 3] >= 0)
				{
					text = GloftPSNI.decodeString(688 + records[offset + 3]);
					suppressAlert = records[offset + 4] == 0;
				}
				break;
			}
			// Units with ids of 57 and above that match no record fall back to route and condition
			// checks.
			if(unitId >= 57 && offset == records.length)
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
			if(unitId >= 57 && offset == records.length)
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
			if(text != null)
			{
				queueMessage(text);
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
	static void setClockField(int field, int value)
	{
		byte old = StageScreen.stageState[field];
		switch(field)
		{
		case 0: // '\0'
			if(value > old && GameCanvas.selectionDepth == 1)
				GameCanvas.levelUp = true;
			break;

		case 11: // '\013'
			if(value > 0 && old == 0 && StageScreen.stageState[0] == 8)
				setPendingText(GloftPSNI.decodeString(469), 1, true);
			break;
		}
		StageScreen.stageState[field] = (byte)value;
	}

	static void setProgressFlag(int field, int value)
	{
		StageScreen.stageSettings[field] = (byte)value;
	}

	/**
	 * Reacts to the dialog step held in selections (three values) for the unit just spoken to.
	 */
	static void onInteract(Actor unit)
	{
		Actor player = GameCanvas.characters[0];
		int category = GameCanvas.selections[0];
		int item = GameCanvas.selections[1];
		int subItem = GameCanvas.selections[2];
		if(unit.flags[13] < 57 && item == 1 && subItem == 0 && GameCanvas.messageValue > 0)
		{
			unit.adjustStat(19, 30);
			suppressAlert = true;
		}
		if(unit.flags[13] < 57 && item == 0 && subItem == 0)
			suppressAlert = true;
		if(category == 2 && item == 2 && subItem == -1 && GameCanvas.messageValue > 0)
		{
			showTextId(474);
			suppressAlert = true;
		}
		if(category == 2 && item == 3 && subItem == -1 && unit.stats[37] > 0)
		{
			setClockField(11, 0);
			unit.adjustStat(37, -unit.stats[37]);
			player.adjustStat(33, 1);
		}
		if(category == 1 && item == 1 && GameCanvas.messageValue > 0 && checkCondition(6, unit, false))
		{
			unit.adjustStat(34, -unit.stats[34]);
			return;
		}
		if(category >= 0 && checkCondition(6, unit, false))
			showTextId(473);
	}

	static void showPopupText(int textId)
	{
		openPopup(GloftPSNI.decodeString(textId));
	}

	static void openPopup(String text)
	{
		GloftPSNI.releaseSound();
		GloftPSNI.playSound(3);
		pendingText = text;
		GameCanvas.dialogChoice = GameCanvas.dialogMode < 0 ? 0 : GameCanvas.dialogMode;
	}

	/**
	 * Runs the side effects of the action and returns whether it may go ahead: 14 switches state to
	 * 18 and stops, 1 is refused while inputLocked, and 15 or 16 are refused before story stage 4 or at
	 * stage 4 with flag bit 4 set.
	 */
	static boolean canUse(int action)
	{
		if(action == 17)
		{
			GloftPSNI.playSound(GloftPSNI.randomInRange(-1, 0));
			setState(true, 107);
		} else
		if(action == 18)
		{
			if(GameCanvas.chapter == 17)
				GloftPSNI.playSound(-1);
		} else
		if(action == 9)
		{
			setState(true, 108);
			GloftPSNI.playSound(GloftPSNI.randomInRange(8, 8));
		} else
		if(action == 19)
		{
			GloftPSNI.playSound(-1);
			setState(true, 107);
		} else
		if(action == 3)
		{
			GloftPSNI.playSound(-1);
		} else
		{
			if(action == 14)
			{
				GameCanvas.state = 18;
				GameCanvas.subState = 0;
				return false;
			}
			if(action != 16 && action != 15)
			{
				if(GameCanvas.inputLocked && action == 1)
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
	private void addHistory(int stat, int value, int textId)
	{
		int offset = 0;
		int slot = -1;
		for(int record = 0; record < 8; record++)
		{
			if(history[offset + 0] == 1)
			{
				if(history[offset + 1] == (byte)stat)
				{
					if(history[offset + 2] == (byte)value)
						return;
					slot = record;
				}
			} else
			if(slot == -1)
				slot = record;
			offset += 5;
		}

		if(slot == -1)
			return;
		int base = slot * 5;
		history[base + 0] = 1;
		history[base + 1] = (byte)stat;
		history[base + 2] = (byte)value;
		history[base + 3] = 1;
		history[base + 4] = (byte)(textId - 505);
	}

	/**
	 * Clears the first record whose stat matches, whether or not it is active.
	 */
	private void removeHistory(int stat)
	{
		int offset = 0;
		for(int k = 0; k < 8; k++)
		{
			if(history[offset + 1] == (byte)stat)
			{
				history[offset + 0] = 0;
				return;
			}
			offset += 5;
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
			alertStatSprite = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
			alertSprite.anim = -1;
		}
		byte records[] = player.history;
		int newest = -1;
		int offset = 0;
		for(int k = 7; k >= 0; k--)
		{
			offset = k * 5;
			if(records[offset + 0] > 0)
			{
				newest = k;
				break;
			}
		}

		if(newest == -1)
			return;
		if(StageScreen.messageQueue.size() <= 0 && messageQueue.size() == 0)
		{
			BattleScreen.addMessage(GloftPSNI.decodeString(records[offset + 4] + 505), 0);
			alertStat = records[offset + 1];
		}
		int newestOffset = newest * 5;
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
				int iconBox[] = alertSprite.fillBuffer();
				alertStatSprite.x = iconBox[0];
				alertStatSprite.y = iconBox[1];
				alertStatSprite.setSeq(records[newestOffset + 1]);
				alertStatSprite.draw(g);
				alertStatSprite.advance();
				return;
			}
		} else
		{
			alertSprite.anim = -1;
			alertStatSprite.anim = -1;
		}
	}

	private static int paramOffset(int condition)
	{
		// paramData starts with two header bytes, then a little-endian two-byte offset per
		// condition.
		return paramData[2 + condition * 2 + 0] & 0xff | (paramData[2 + condition * 2 + 1] & 0xff) << 8;
	}

	static void loadParams()
	{
		paramData = GloftPSNI.loadEntry(4);
	}

	// low two bits select the source: own stat, player stat or a flag table
	private static int readValue(int source, Actor unit)
	{
		Actor player = GameCanvas.characters[0];
		int sourceKind = source & 3;
		int index = source >> 2;
		if(sourceKind == 0)
			return unit.stats[index];
		if(sourceKind == 1)
			return player.stats[index];
		if(sourceKind == 3)
		{
			// Example source = 27: low bits 3 choose a flag table, bit 2 is 0 so stageSettings is used,
			// and the index is 27 >> 3 = 3. Low bits 2 always read 0.
			int flagIndex = source >> 3;
			if((source & 4) >> 2 == 0)
				return StageScreen.stageSettings[flagIndex];
			else
				return StageScreen.stageState[flagIndex];
		} else
		{
			return 0;
		}
	}

	/**
	 * Copies the story stage and stage flags into stageState 3 and 4 so conditions can test them,
	 * and clears the recorded events when record asks for recording.
	 */
	static boolean checkCondition(int condition, Actor unit, boolean record)
	{
		setClockField(3, GameCanvas.chapter);
		setClockField(4, GameCanvas.chapterMask);
		if(record)
		{
			for(int j = 0; j < 16; j++)
				recentEvents[j] = -1;

			recentCount = 0;
		}
		return evalCondition(condition, unit, record, false);
	}

	/**
	 * A condition is a header byte (combine mode in the low two bits, term count from bit 3, 0
	 * meaning 1), a two-byte event id with 65535 for none, then the terms. Mode 1 starts true and
	 * ands, mode 2 starts false and ors, and mode 0 keeps only the last term; invert inverts the
	 * final result.
	 */
	private static boolean evalCondition(int condition, Actor unit, boolean record, boolean invert)
	{
		int pos = paramOffset(condition);
		boolean term = false;
		int header = paramData[pos + 0] & 0xff;
		// combine mode: 0 = last term, 1 = and, 2 = or
		int mode = header & 3;
		int termCount;
		if((termCount = header >> 3) == 0)
			termCount = 1;
		int eventId = paramData[pos + 1 + 0] & 0xff | (paramData[pos + 1 + 1] & 0xff) << 8;
		pos += 3;
		boolean result = false;
		if(mode == 1)
			result = true;
		for(int termIndex = 0; termIndex < termCount; termIndex++)
		{
			int opcode;
			switch(opcode = paramData[pos++] & 0xff)
			{
			case 0: // '\0'
			{
				// Range term: a value source byte for readValue followed by signed minimum and
				// maximum, both inclusive.
				int source = paramData[pos++] & 0xff;
				byte min = paramData[pos++];
				byte max = paramData[pos++];
				int value = readValue(source, unit);
				term = value >= min && value <= max;
				break;
			}

			case 7: // '\007'
			{
				// Nested term: an invert byte and a two-byte condition id evaluated with the same
				// unit and recording setting.
				int nestedInvert = paramData[pos++] & 0xff;
				int nested = paramData[pos++] & 0xff | (paramData[pos++] & 0xff) << 8;
				term = evalCondition(nested, unit, record, nestedInvert == 1);
				break;
			}

			case 8: // '\b'
			{
				int bit = paramData[pos++] & 0xff;
				// True when the given stage flag bit is clear.
				term = (GameCanvas.chapterMask & 1 << bit) == 0;
				break;
			}

			case 9: // '\t'
				term = false;
				if(unit == null)
					break;
				int skill = paramData[pos++] & 0xff;
				// A unit with no skills has none to match.
				for(int s = 0; unit.skillIds != null && s < unit.skillIds.length; s++)
				{
					if(unit.skillIds[s] != skill)
						continue;
					term = true;
					break;
				}

				break;

			default:
			{
				// Opcodes 1 to 6 compare two readValue sources with >, >=, <, <=, != and ==.
				int left = readValue(paramData[pos++] & 0xff, unit);
				int right = readValue(paramData[pos++] & 0xff, unit);
				if(opcode == 1)
					term = left > right;
				else
				if(opcode == 2)
					term = left >= right;
				else
				if(opcode == 3)
					term = left < right;
				else
				if(opcode == 4)
					term = left <= right;
				else
				if(opcode == 5)
					term = left != right;
				else
				if(opcode == 6)
					term = left == right;
				break;
			}
			}
			if(mode == 0)
				result = term;
			else
			if(mode == 1)
				result = result && term;
			else
			if(mode == 2)
				result = result || term;
		}

		if(invert)
			result = !result;
		// Only conditions that pass and carry an event id are recorded.
		if(record && result && eventId != 65535)
		{
			recentEvents[recentCount & 0xff] = (short)eventId;
			recentCount++;
		}
		return result;
	}

	static int condOffset(int condition)
	{
		return condData[1 + condition * 2 + 0] & 0xff | (condData[1 + condition * 2 + 1] & 0xff) << 8;
	}

	/**
	 * Skips the given number of entries of the condition by letting applyStatBlock walk each one, starting 10 bytes into
	 * the entry.
	 */
	static int condEntryOffset(int condition, int entries)
	{
		int offset = condOffset(condition) + 1;
		for(int l = 0; l < entries; l++)
			offset = BattleScreen.applyStatBlock(null, condData, offset + 10, true, false);

		return offset;
	}

	private static int actionOffset(int rule)
	{
		return actionData[1 + rule * 2 + 0] & 0xff | (actionData[1 + rule * 2 + 1] & 0xff) << 8;
	}

	static void loadConditions()
	{
		condData = GloftPSNI.loadEntry(5);
		actionData = GloftPSNI.loadEntry(6);
	}

	private static boolean canReact()
	{
		return (GameCanvas.screen == 0 || GameCanvas.screen == 1 || GameCanvas.screen == 21 || GameCanvas.screen == 6) && !GameCanvas.sceneRunning;
	}

	static boolean isInActionState()
	{
		return GameCanvas.screen == 0 || GameCanvas.screen == 1 || GameCanvas.screen == 2 || GameCanvas.screen == 5 || GameCanvas.screen == 21 || GameCanvas.screen == 6 || GameCanvas.screen == 7 || GameCanvas.screen == 9 || GameCanvas.screen == 10 || GameCanvas.screen == 16;
	}

	/**
	 * For each visible unit the reaction rules are tried in order: a 5-byte header of distance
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
			int rule;
			for(rule = 0; rule < (actionData[0] & 0xff); rule++)
			{
				int pos = actionOffset(rule);
				boolean applies = false;
				int level = StageScreen.routeRecords[1 + unit.flags[2] * 5 + 1] & 7;
				// A rule applies when the unit is already reacting or its level is at least the
				// low three bits of the route's second byte.
				if(unit.flags[3] == 1 || actionData[pos + 1] >= level)
				{
					int limit;
					if((limit = actionData[pos + 0] & 0xff) == 255)
					{
						applies = true;
					} else
					{
						// The limit squares a tenths value in 8-bit fixed point; for example 5
						// gives 128 and then 64, so playerDistSq must be 64 or less, and 255 means no
						// limit.
						int scaled = (limit << 8) / 10;
						int maxDistSq = scaled * scaled >> 8;
						applies = unit.playerDistSq <= maxDistSq;
					}
				}
				if(!applies || !checkCondition(actionData[pos + 2] & 0xff | (actionData[pos + 3] & 0xff) << 8, unit, false))
					continue;
				int optionCount = actionData[pos + 4] & 0xff;
				pos += 5;
				int option = 0;
				while(option < optionCount)
				{
					if(!checkCondition(actionData[pos + 0] & 0xff | (actionData[pos + 1] & 0xff) << 8, unit, false))
					{
						pos += 3;
						option++;
						continue;
					}
					byte route = unit.flags[2];
					byte newRoute = actionData[pos + 2];
					Sprite playerSprite = GameCanvas.actors[0];
					Sprite unitSprite = GameCanvas.actors[unit.flags[5]];
					if(newRoute != route)
					{
						unit.flags[3] = 1;
						// The original route and facing are saved only the first time, so chained
						// reactions still return to the starting route.
						if(unit.flags[4] == -1)
						{
							unit.flags[4] = route;
							unit.flags[7] = (byte)unitSprite.flags;
						}
						unit.setRoute(newRoute, -1, -1);
					}
					if(playerSprite.x > unitSprite.x)
						unitSprite.flags = 0;
					else
						unitSprite.flags = 1;
					break;
				}
				if(option != optionCount)
					break;
			}

			// When no rule fired, a reacting unit gets its saved facing and route back.
			if(rule == (actionData[0] & 0xff) && unit.flags[3] == 1)
			{
				if(unit.flags[7] != -1)
				{
					GameCanvas.actors[unit.flags[5]].flags = unit.flags[7];
					unit.flags[7] = -1;
				}
				unit.setRoute(unit.flags[4], -1, -1);
				unit.flags[4] = -1;
				unit.flags[3] = 0;
				MapRenderer.linkPairedUnits(unit.flags[6] & 0xff);
			}
		}

	}

	/**
	 * Fills the box with fill, draws a one-pixel border colour, then a two-pixel shadow colour to the right
	 * and below.
	 */
	static void drawBox(Graphics g, int x, int y, int width, int height, int fill, int border, int shadow)
	{
		g.setColor(fill);
		g.fillRect(x, y, width, height);
		g.setColor(border);
		g.fillRect(x, y, width, 1);
		g.fillRect(x, (y + height) - 1, width, 1);
		g.fillRect(x, y, 1, height);
		g.fillRect((x + width) - 1, y, 1, height);
		g.setColor(shadow);
		g.fillRect(x + 2, y + height, width, 2);
		g.fillRect(x + width, y + 2, 2, height);
	}

	/**
	 * Draws five 12-pixel icons for stat 34, picking frame 63 when it is negative, 67 when stat 37
	 * is positive and 65 otherwise, then overdraws the filled part with the next frame.
	 */
	static void drawStatBars(Graphics g, Actor unit, int x, int y)
	{
		g.setClip(0, 25, 176, 174);
		int frame = 65;
		if(unit.stats[34] < 0)
			frame = 63;
		else
		if(unit.stats[37] > 0)
			frame = 67;
		int value = unit.stats[34];
		int firstResult = findRangeValue(34, 0);
		int resultAt10 = findRangeValue(34, 10);
		int result = findRangeValue(34, value);
		for(int icon = 0; icon < 5; icon++)
			GameCanvas.uiSprites[3].drawSpriteTransformed(g, frame, 0, x + 12 * icon, y, 0, 0, 0);

		if(value < 0)
		{
			// A negative value fills 12 pixels plus 45 per hundred points; -40 gives 18 + 12 = 30
			// pixels.
			int width = (45 * (Math.abs(value) - 0)) / 100;
			width += 12;
			g.setClip(x, 25, width, 174);
			for(int icon = 0; icon < 5; icon++)
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, frame + 1, 0, x + 12 * icon, y, 0, 0, 0);

		} else
		if(value >= 10)
		{
			int fullIcons;
			// At 10 and above the number of full icons is the range result's distance from the
			// result at 10, at most 4, with a partial icon whose width grows with the position
			// inside the next range.
			if((fullIcons = result - resultAt10) > 4)
				fullIcons = 4;
			int iconX = 0;
			for(int icon = 0; icon <= fullIcons; icon++)
			{
				iconX = x + 12 * icon;
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, frame + 1, 0, iconX, y, 0, 0, 0);
			}

			if(fullIcons < 4)
			{
				int record = statOffsets[34] + 7 + ((result - firstResult) + 1) * 4;
				byte low = statTable[record + 2];
				byte high = statTable[record + 3];
				iconX += 12;
				int partWidth;
				if((partWidth = (27 * (value - low)) / (4 * (high - low))) < 0)
					partWidth = 0;
				g.setClip(iconX, 25, partWidth, 174);
				GameCanvas.uiSprites[3].drawSpriteTransformed(g, frame + 1, 0, iconX, y, 0, 0, 0);
			}
		}
	}

	/**
	 * With showMessage false draws the name bar for the targetCharacter unit; otherwise draws lastMessage in a
	 * box. The translation by dy is undone before returning.
	 */
	static void drawHud(Graphics g, boolean showMessage, int dy, boolean measure)
	{
		if(GameCanvas.messageWaiting)
			return;
		g.setClip(0, 25, 176, 174);
		g.translate(0, dy);
		if(!showMessage)
		{
			Actor unit = GameCanvas.characters[StageScreen.targetCharacter];
			drawBox(g, 21, 33, 151, 16, 0x2043a5, 0, 0);
			String name = GloftPSNI.decodeString(unit.stats[1]);
			g.setClip(29, 33, 82, 16);
			// Once the name has been shown for 1000 ms it is measured again before drawing;
			// idleTime grows by deltaTime each call.
			if(measure && idleTime >= 1000L)
				GameCanvas.font.measureText(name);
			GameCanvas.font.drawText(g, name, 29, 38, 20, 0);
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
		g.translate(0, -dy);
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Returns true only on the frame the busy message display finishes. Otherwise it handles the
	 * head of the queue by prefix: '#' draws a titled box, '!' sets nextScreen 19, and '%' turns into
	 * a reward text built from the targetCharacter unit.
	 */
	static boolean drawMessageQueue(Graphics g)
	{
		if(GameCanvas.messageWaiting)
		{
			GameUi.drawDialog();
			GameUi.drawMessageBox();
			if(!GameCanvas.messageWaiting)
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
			String message;
			if((message = (String)messageQueue.elementAt(0)).charAt(0) == '#')
			{
				suppressAlert = true;
				if(GameCanvas.screenFrames == 0)
					GloftPSNI.playSound(1);
				String title = GloftPSNI.decodeString(531);
				String body = message.substring(1, message.length());
				int edge = 0xff00ad;
				drawBox(g, 2, 75, 167, 12, 7471491, edge, edge);
				GameCanvas.font.drawText(g, title, 88, 78, 17, 0);
				drawBox(g, 2, 86, 167, 52, -1, edge, edge);
				String wrapped = wrapText(body, 155);
				if(GameCanvas.nextScreen == -1)
					GameCanvas.font.drawTextInClip(g, 2, 86, 167, 52, 20, GameCanvas.screenFrames - 20);
				else
					g.setClip(2, 86, 167, 43);
				scrollOffset = drawLine(g, wrapped, scrollOffset, 97);
				g.setClip(0, 0, 176, 220);
				if(GameCanvas.screenFrames >= 8 && (GameCanvas.screenFrames - 8 & 3) < 2)
					GameCanvas.uiActors[7].sprite.drawSpriteTransformed(g, 31, 0, 161, 132, 0, 0, 0);
			} else
			if(message.charAt(0) == '!')
				GameCanvas.nextScreen = 19;
			else
			if(message.charAt(0) == '%')
			{
				if(StageScreen.targetCharacter <= 0)
				{
					GameCanvas.nextScreen = 19;
					return false;
				}
				Actor unit;
				int value = (unit = GameCanvas.characters[StageScreen.targetCharacter]).stats[36];
				int row;
				// Steps through rangeTable four values at a time until a row's first value is at
				// most stat 36.
				for(row = 0; row < GameCanvas.rangeTable.length && (value < GameCanvas.rangeTable[row + 0] || value < GameCanvas.rangeTable[row + 0]); row += 4)
					;

				String reward = message + GloftPSNI.decodeString(unit.stats[1]) + GloftPSNI.decodeString(572);
				GameCanvas.nextScreen = 19;
				int payment;
				// A positive third value is paid into the player's stat 27; otherwise the fourth
				// value selects a new part group for the player.
				if((payment = GameCanvas.rangeTable[row + 2]) > 0)
				{
					reward = reward + Integer.toString(payment) + " $";
					GameCanvas.characters[0].adjustStat(27, payment);
				} else
				{
					int rewardKind = GameCanvas.rangeTable[row + 3];
					Actor player = GameCanvas.characters[0];
					int tries = 0;
					if(rewardKind == 1)
					{
						int oldOption = player.stats[6];
						int optionCount = GameCanvas.partOptionTable[GameCanvas.gender].length / 3;
						int option;
						// Tries up to 32 random picks for a group whose stored palette is still -1,
						// keeping the last pick if none is found.
						do
							option = GloftPSNI.randomExcluding(0, optionCount, oldOption);
						while(++tries < 32 && getPartPalette(option, -1) != -1);
						// The old group and palette are kept in savedPartGroup and savedPartPalette; savedPartGroup is negated for
						// the first part type, so stats[6] of 3 gives -4, while the second type
						// stores a positive value.
						savedPartGroup = (byte)(player.stats[6] + 1) * -1;
						savedPartPalette = (byte)player.stats[7];
						player.stats[6] = option;
						player.stats[7] += GloftPSNI.randomInRange(1, 255);
						player.stats[7] %= GameCanvas.partSprites[GameCanvas.gender][2].paletteCount;
						reward = reward + GloftPSNI.decodeString(569);
						setPartPalette(option, -1, (byte)player.stats[7]);
					} else
					if(rewardKind == 2)
					{
						int oldGroup = player.stats[8];
						int groupCount = GameCanvas.partSprites[GameCanvas.gender][4].entryCount / GameCanvas.partCounts[GameCanvas.gender][4];
						int group;
						do
							group = GloftPSNI.randomExcluding(0, groupCount, oldGroup);
						while(++tries < 32 && getPartPalette(-1, group) != -1);
						savedPartGroup = (byte)player.stats[8] + 1;
						savedPartPalette = (byte)player.stats[9];
						player.stats[8] = group;
						player.stats[9] += GloftPSNI.randomInRange(1, 255);
						player.stats[9] %= GameCanvas.partSprites[GameCanvas.gender][4].paletteCount;
						reward = reward + GloftPSNI.decodeString(569);
						setPartPalette(-1, group, (byte)player.stats[9]);
					}
					GameCanvas.subState = 0;
					GameCanvas.nextScreen = 68;
				}
				messageQueue.setElementAt(reward, 0);
			}
		}
		return false;
	}

	/**
	 * Draws the text centered at x 84 and returns twice its length as the new scroll offset,
	 * whatever offset was passed in.
	 */
	private static int drawLine(Graphics g, String text, int offset, int y)
	{
		GameCanvas.font.drawText(g, text, 168 / 2, y, 17, 1);
		return text.length() << 1;
	}

	/**
	 * Greedy wrap: grows the slice from start until its measured width reaches width, backs up to the last
	 * space, newline or semicolon, ends the line there and counts it in wrapLines. A null string
	 * returns null.
	 */
	static String wrapText(String text, int width)
	{
		if(text == null)
			return null;
		int start = 0;
		int end = 1;
		String result = "";
		wrapLines = 1;
		do
		{
			GameCanvas.font.measureText(text.substring(start, end));
			if(SpriteFont.textWidth >= width)
			{
				if(text.charAt(end) == ' ')
					end--;
				for(; end >= 0; end--)
					if(text.charAt(end) == ' ' || text.charAt(end) == '\n' || text.charAt(end) == ';')
						break;

				result = result + text.substring(start, end) + "\n";
				wrapLines++;
				start = end + 1;
				end = start + 1;
			} else
			{
				end++;
			}
		} while(end < text.length());
		result = result + text.substring(start, text.length());
		return result;
	}

	/**
	 * Returns -2 when the unit is already recorded, -1 when all 50 slots are taken, and 1 after
	 * recording it; units with entry ids of 57 and above also get a key snapshot.
	 */
	static int addHeroEffect(Actor unit)
	{
		int id = unit.flags[6] & 0xff;
		for(int slot = 0; slot < 50; slot++)
			if(heroEffects[slot] == id)
				return -2;

		int free = -1;
		for(int slot = 0; slot < 50; slot++)
			if(heroEffects[slot] < 1)
			{
				free = slot;
				break;
			}

		if(free == -1)
			return -1;
		heroEffects[free] = id;
		if(unit.flags[13] >= 57)
			unit.initTileKey();
		return 1;
	}

	private static boolean hasHero(Actor unit)
	{
		for(int i = 0; i < 50; i++)
			if(heroEffects[i] == (unit.flags[6] & 0xff))
				return true;

		return false;
	}

	// messages starting with ! % # $ wait in the queue, others open a dialog
	static void queueMessage(String message)
	{
		char first;
		if((first = message.charAt(0)) != '!' && first != '%' && first != '#' && first != '$')
		{
			int bannerId = 0;
			// A leading '&' is stripped and the dialog uses stat 38 of the targetCharacter unit for its
			// third argument.
			if(first == '&')
			{
				message = message.substring(1, message.length());
				Actor unit;
				if(StageScreen.targetCharacter > 0 && (unit = GameCanvas.characters[StageScreen.targetCharacter]) != null)
					bannerId = unit.stats[38];
			}
			GameUi.queueMessage(wrapText(message, 159), 97, bannerId, false);
			return;
		} else
		{
			messageQueue.addElement(message);
			return;
		}
	}

	/**
	 * Turning a state on raises highestState to it if higher; turning one off clears
	 * highestState only when it equals that state.
	 */
	static void setState(boolean on, int state)
	{
		if(on)
		{
			if(state > highestState)
				highestState = state;
			if(state == 112)
				StageScreen.stageState[28] = 1;
		} else
		if(highestState == state)
			highestState = -1;
	}

	/**
	 * Puts back the saved facing and restarts the current route from its first frame.
	 */
	final void deployItem()
	{
		Sprite body = GameCanvas.actors[flags[5] & 0xff];
		if(flags[7] != -1)
			body.flags = flags[7];
		setRoute(flags[2], -1, -1);
		MapRenderer.linkPairedUnits(flags[6] & 0xff);
	}

	/**
	 * Switches to the route, clamped at 0. With partnerRoute == -1 the idle timing starts at frame 0; otherwise
	 * it starts at the partner route's start offset, and the period is the larger of the two start
	 * offsets plus the other route's frame delay. For example partnerStart = 2, frames = 10, startOffset = 1, partnerFrames = 15
	 * gives max(12, 16) = 16.
	 */
	final void setRoute(int route, int facing, int partnerRoute)
	{
		Sprite body = GameCanvas.actors[flags[5] & 0xff];
		body.anim = -1;
		if(route < 0)
			route = 0;
		flags[2] = (byte)route;
		stats[39] = route;
		int record = 1 + route * 5;
		int anim = StageScreen.routeRecords[record + 0] & 0xff;
		flags[11] = (byte)anim;
		if(partnerRoute == -1)
		{
			flags[9] = 0;
			flags[10] = (byte)body.totalFrames(anim);
			flags[12] = 0;
			flags[8] = 0;
			body.setSeq(0);
		} else
		{
			int startOffset = (StageScreen.routeRecords[record + 1] & 0xff) >> 3;
			int partnerRecord = 1 + partnerRoute * 5;
			int partnerStart = (StageScreen.routeRecords[partnerRecord + 1] & 0xff) >> 3;
			int partnerAnim = StageScreen.routeRecords[partnerRecord + 0] & 0xff;
			int frames = body.totalFrames(anim);
			int partnerFrames = body.totalFrames(partnerAnim);
			int period = partnerStart + frames;
			if(startOffset + partnerFrames > period)
				period = startOffset + partnerFrames;
			if(partnerStart == 0)
				body.setSeq(anim);
			else
				body.setSeq(0);
			flags[8] = (byte)partnerStart;
			flags[9] = 0;
			flags[10] = (byte)period;
		}
		// Any facing value other than 0 or 1 leaves the facing alone.
		if(facing == 0)
			body.flags = 0;
		else
		if(facing == 1)
			body.flags = 1;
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
		Sprite body = GameCanvas.actors[flags[5] & 0xff];
		byte linked;
		if((linked = flags[12]) != 0)
		{
			Actor unit;
			if((unit = GameCanvas.characters[linked]).done)
				return;
			// A unit linked to a reacting unit holds its first frame until the link stops
			// reacting.
			if(flags[3] != 1 && unit.flags[3] == 1)
			{
				body.setSeq(0);
				return;
			}
		}
		int anim;
		if((anim = flags[11] & 0xff) != 4 && anim != 6 && anim != 5 && anim != 7)
		{
			int tick = flags[9] & 0xff;
			int startTick;
			// Counts ticks in flags[9]: the animation restarts at the start tick flags[8] (or tick
			// 0 when the start is 0), and at the end of the period flags[10] the count resets and
			// an unlinked unit picks a new random start.
			if((startTick = flags[8] & 0xff) == 0 && tick == 0 || tick == startTick - 1)
			{
				body.anim = -1;
				body.setSeq(anim);
			} else
			if(tick == (flags[10] & 0xff) - 1)
			{
				flags[9] = 0;
				if(flags[12] == 0)
					flags[8] = (byte)(GloftPSNI.randomInRange(0, flags[10] - 1) & 0xff);
				return;
			}
			flags[9]++;
			return;
		}
		if(anim != 6 && anim != 7 && StageScreen.targetCharacter == flags[6] && (!GameCanvas.sceneRunning || flags[13] >= 57))
		{
			body.setSeq(0);
			MapRenderer.turnToward(this, GameCanvas.characters[0], true);
			return;
		}
		short card[] = StageScreen.objects[flags[14] & 0xff];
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
			flags[18] = (byte)card[9];
			StageScreen.collision[(position[0] >> 8) + (position[1] >> 8) * StageScreen.gridWidth] &= 0xffff03ff;
			StageScreen.getObjectCell(flags[14], position);
			setPosition(position[0], position[1]);
		} else
		if(moveBuffer == null)
			moveBuffer = new int[2];
		int target;
		if(flags[18] == -2)
			target = -2;
		else
			StageScreen.getObjectCell(target = StageScreen.findObject(83, flags[18]), moveBuffer);
		int oldX = position[0];
		int oldY = position[1];
		// stepToward moves position directly; the old position is put back so setPosition can
		// clear the old collision cell before writing the new one.
		boolean arrived = stepToward(moveBuffer);
		int newX = position[0];
		int newY = position[1];
		position[0] = oldX;
		position[1] = oldY;
		setPosition(newX, newY);
		if(arrived)
		{
			if(target == -2)
			{
				setRoute(20, -1, -1);
				flags[18] = -3;
				return;
			}
			short targetCard[];
			short nextStep;
			// On arrival the card's field 5 gives the next step: -3 parks the unit on route 20, -2
			// also deactivates it and takes it off the map, and any other value becomes the next
			// step.
			if((nextStep = (targetCard = StageScreen.objects[target])[5]) == -3)
			{
				setRoute(20, -1, -1);
				flags[18] = -3;
				return;
			}
			if(nextStep == -2)
			{
				flags[1] = 0;
				setPosition(-255, -255);
				setRoute(20, -1, -1);
				flags[18] = -3;
				return;
			}
			flags[18] = (byte)targetCard[5];
			return;
		}
	}

	/**
	 * Reads a minimum, maximum and count followed by up to eight skill ids, then picks a random
	 * number of them in the range, each id at most once because a taken slot is set to -1. A pick
	 * of zero returns null.
	 */
	private static byte[] pickSkills()
	{
		byte pool[] = new byte[8];
		int min = StageScreen.interactionIndex[dataOffset++] & 0xff;
		int max = StageScreen.interactionIndex[dataOffset++] & 0xff;
		int count = StageScreen.interactionIndex[dataOffset++] & 0xff;
		for(int l = 0; l < count; l++)
			pool[l] = StageScreen.interactionIndex[dataOffset++];

		int pick;
		if((pick = GloftPSNI.randomInRange(min, max + 1)) > 0)
		{
			byte skills[] = new byte[pick];
			for(int slot = 0; slot < skills.length; slot++)
			{
				skills[slot] = -1;
				for(; skills[slot] == -1; skills[slot] = pool[pick])
					pick = GloftPSNI.randomInRange(0, count);

				pool[pick] = -1;
			}

			return skills;
		} else
		{
			return null;
		}
	}

	static boolean isSpecialId(int anim)
	{
		switch(anim)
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
	final boolean stepToward(int target[])
	{
		int dx = target[0] - position[0];
		int dy = target[1] - position[1];
		int distSq = dx * dx + dy * dy;
		int dist;
		if((dist = GloftPSNI.integerSqrt(distSq)) > 0)
		{
			dx = (dx << 8) / dist;
			dy = (dy << 8) / dist;
		}
		if(dist <= 32)
		{
			position[0] = target[0];
			position[1] = target[1];
			return true;
		}
		// candidates: straight step and the two side steps around it
		int candidates[] = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0
		};
		// Looks ahead 0.12 of the unit direction to find the tile the unit is about to enter.
		int nextX = position[0] + (dx * 60 * 2) / 1000;
		int nextY = position[1] + (dy * 60 * 2) / 1000;
		int nextTileX = nextX >> 8;
		int nextTileY = nextY >> 8;
		int tileX = position[0] >> 8;
		int tileY = position[1] >> 8;
		int stepX = nextTileX - tileX;
		int stepY = nextTileY - tileY;
		candidates[0] = nextTileX;
		candidates[1] = nextTileY;
		// Each candidate takes 5 ints: tile x, tile y, open flag, distance from here and distance
		// to target. An axis-aligned move adds the two perpendicular neighbours; a diagonal move
		// adds its two axis components.
		if(stepX == 0 || stepY == 0)
		{
			candidates[5] = tileX - stepY;
			candidates[6] = tileY + stepX;
			candidates[10] = tileX + stepY;
			candidates[11] = tileY - stepX;
		} else
		{
			candidates[5] = tileX + stepX;
			candidates[6] = tileY;
			candidates[10] = tileX;
			candidates[11] = tileY + stepY;
		}
		for(int c = 0; c < 3; c++)
		{
			int base = c * 5;
			int probeX = (candidates[base + 0] << 8) + 127;
			int probeY = (candidates[base + 1] << 8) + 127;
			if(c == 0)
			{
				probeX = nextX;
				probeY = nextY;
			}
			int cell;
			boolean passable = (cell = StageScreen.getCell(probeX, probeY)) != 1;
			boolean unblocked = !StageScreen.isCellBlocked(cell, probeX, probeY, flags[6]);
			boolean open = false;
			if(passable && unblocked)
				open = true;
			candidates[base + 2] = open ? 1 : 0;
			candidates[base + 3] = MapRenderer.fixedDistance(tileX, tileY, candidates[base + 0], candidates[base + 1]);
			candidates[base + 4] = MapRenderer.fixedDistance(target[0] >> 8, target[1] >> 8, candidates[base + 0], candidates[base + 1]);
		}

		// When the straight tile is blocked, the open candidate closest to the target is chosen
		// and the unit steers toward that tile's centre; with no open candidate the original
		// direction is kept.
		if(candidates[2] != 1)
		{
			int best = -1;
			int bestDist = 0x186a0;
			for(int c = 0; c < 3; c++)
			{
				int base = c * 5;
				if(candidates[base + 2] != 1)
					continue;
				if(candidates[base + 4] < bestDist)
				{
					bestDist = candidates[base + 4];
					best = c;
				}
			}

			if(best != -1)
			{
				int base = best * 5;
				int aimX = candidates[base + 0] - tileX << 8;
				int aimY = candidates[base + 1] - tileY << 8;
				int aimLength;
				if((aimLength = GloftPSNI.integerSqrt(aimX * aimX + aimY * aimY)) <= 0)
					return true;
				dx = (aimX << 8) / aimLength;
				dy = (aimY << 8) / aimLength;
			}
		}
		position[0] += (dx * 120) >> 10;
		position[1] += (dy * 120) >> 10;
		MapRenderer.setFacing(this, dx, dy, 6, 4);
		return false;
	}

	/**
	 * Moves by direction (dx, dy) scaled by frame time capped at 204 ms, e.g. dx = 256 at 50 ms moves
	 * 12 units. The player's animation gets attackBonus, and a probe 14 pixels ahead stops it at a
	 * map edge with no cell beyond.
	 */
	final void moveBy(int dx, int dy, int anim, int facing)
	{
		Sprite body = GameCanvas.actors[flags[5] & 0xff];
		boolean isPlayer = body == GameCanvas.actors[0];
		if(isPlayer)
			anim += attackBonus;
		if(anim != -1)
			body.setSeq(anim);
		if(facing != -1)
			body.flags = facing;
		int elapsed = (int)GameCanvas.deltaTime;
		if(elapsed > 204)
			elapsed = 204;
		int newX = position[0] + ((dx * elapsed) >> 10);
		int newY = position[1] + ((dy * elapsed) >> 10);
		boolean atEdge = false;
		if(isPlayer)
		{
			int screenPos[] = {
				0, 0
			};
			StageScreen.gridToScreen(newX, newY, screenPos);
			if(dy < 0 || dx > 0)
				screenPos[0] += 14;
			if(dy > 0 || dx < 0)
				screenPos[0] -= 14;
			int side = MapRenderer.getScreenSide(screenPos);
			if(side != -1 && MapRenderer.findNearestMarker(screenPos) == -1)
				atEdge = true;
		}
		// Sliding collision: tries the full move, then x alone, then y alone.
		if(!atEdge)
		{
			if(!StageScreen.isBlocked(newX, newY, position[0], position[1], 127))
			{
				position[0] = newX;
				position[1] = newY;
			} else
			if(!StageScreen.isBlocked(newX, position[1], position[0], position[1], 127))
			{
				position[0] = newX;
			} else
			if(!StageScreen.isBlocked(position[0], newY, position[0], position[1], 127))
				position[1] = newY;
		}
		moveVector[0] = dx;
		moveVector[1] = dy;
		MapRenderer.normalizeVector(moveVector);
		// The raw input vector is also turned into a view-space velocity through the two basis
		// vectors and normalised.
		velocity[0] = (dx * StageScreen.isoStepX[0] + dy * StageScreen.isoStepY[0]) >> 8;
		velocity[1] = (dx * StageScreen.isoStepX[1] + dy * StageScreen.isoStepY[1]) >> 8;
		MapRenderer.normalizeVector(velocity);
		// Player movement resets the timer that delays the alert icon in drawAlert.
		if(isPlayer)
			elapsedTime = 0L;
	}

	/**
	 * Runs after message handling: with messages queued sets nextScreen 15; otherwise opens a pending
	 * screen, or applies a pending phase when there is no target unit or alerts are suppressed, or
	 * draws the action for the current unit.
	 */
	static void drawHud(Graphics g, boolean fireEvent)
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
			if(StageScreen.targetCharacter < 0 || suppressAlert || GameCanvas.sceneRunning || GameCanvas.openJournal)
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
			if(fireEvent)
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
		if(StageScreen.activeAction != -1)
		{
			int record = BattleScreen.findRecordIndex(BattleScreen.readAttribute(StageScreen.activeAction, 5), -1);
			StageScreen.timers[record] = StageScreen.gameTime;
			ScriptRunner.dispatchEvent(3, StageScreen.activeAction);
			GameCanvas.actionCooldown = 5;
		}
		setState(false, highestState);
		GameCanvas.actors[0].setSeq(0);
		StageScreen.activeAction = -1;
		BattleScreen.dropOldestMessage();
		GameCanvas.nextScreen = 0;
		GameCanvas.frameCount = 10;
	}
}
