/*
 * Runs the in-stage interaction flow. selectTargetAt picks a unit or map object near the tile the
 * player faces. showActionMenu, drawActionMenu and drawSubItemList open a slot menu and a nested
 * list for that target. startAction places the player and animates the object, updateAction ends
 * the action and applies stat and counter rewards, and drawStatChanges animates the resulting stat
 * bars. The methods share static fields of GameCanvas and StageScreen, chiefly selection,
 * selectionDepth, hoverObject, targetCharacter, statChangePairs and statChangeLines, and
 * loadActionData must run before any lookup that reads actionData or actionKinds.
 */
import javax.microedition.lcdui.Graphics;

final class BattleScreen
{

    /**
     * Opens the menu for the current target. At depth 2 with screen 4 it only prepares the
     * sub-item list. With a hovered object, the player turns toward that object. At depth 0 with a
     * unit target, the player and the unit turn toward each other. In every case except the first,
     * the menu's opening animation then starts with selection reset to 0.
     */
    static void showActionMenu(Graphics g, int screen)
    {
        if(GameCanvas.selectionDepth == 2 && screen == 4)
        {
            // With prepare true, drawSubItemList may start the interaction itself when the list is
            // empty, so nothing else here runs.
            drawSubItemList(g, true);
            return;
        }
        if(StageScreen.hoverObject >= 0)
            MapRenderer.turnTowardObject(StageScreen.hoverObject);
        else
        if(GameCanvas.selectionDepth == 0)
        {
            // The three selection levels are cleared only when a new unit menu opens at depth 0.
            // At deeper levels the earlier picks stay in place.
            GameCanvas.selections[0] = -1;
            GameCanvas.selections[1] = -1;
            GameCanvas.selections[2] = -1;
            Actor player = GameCanvas.characters[0];
            Actor target = GameCanvas.characters[StageScreen.targetCharacter];
            // flags[5] of a unit holds the index of its sprite in GameCanvas.actors.
            Sprite targetSprite = GameCanvas.actors[target.flags[5]];
            // Both calls are needed so that each side faces the other, not just the player facing
            // the unit.
            MapRenderer.turnToward(player, target, true);
            MapRenderer.turnToward(target, player, true);
            targetSprite.setSeq(0);
            int linkedUnit;
            // flags[12] names a second unit whose sprite is also reset. A value of 0 means there
            // is none.
            if((linkedUnit = target.flags[12] & 0xff) != 0)
                GameCanvas.actors[GameCanvas.characters[linkedUnit].flags[5] & 0xff].setSeq(0);
            target.done = true;
        }
        GameCanvas.nextScreen = screen;
        // Sequence 15 is the opening that drawActionMenu plays to its end before it draws any
        // slots.
        GameCanvas.uiActors[0].setSeq(15);
        GameCanvas.selection = 0;
    }

    /**
     * Draws one frame of the slot menu. State 3 lists the hovered object's actions from
     * choiceValues, and state 4 lists unit interactions from interactionData. Each slot is placed
     * at a part of the current frame of sequence 17 + selection, and the selected slot also gets a
     * highlight sprite and its label text.
     */
    static void drawActionMenu(Graphics g, int state)
    {
        int i = 0;
        int category = -1;
        Sprite menu = GameCanvas.uiActors[0];
        Sprite ptrSprite = GameCanvas.uiActors[3];
        Sprite slotHighlight = GameCanvas.uiActors[4];
        // Positions are 8.8 fixed point, so 8960 and 41216 put the menu at pixel 35, 161.
        menu.x = 8960;
        menu.y = 41216;
        // Animation 15 is the opening set by showActionMenu. Its first frame redraws the map
        // underneath.
        if(menu.anim == 15 && menu.frame == 0)
        {
            updateUnits();
            MapRenderer.renderMap(g);
            updateSprites();
        }
        if(menu.anim == 15)
        {
            menu.sprite.drawSpriteTransformed(g, 5, 0, menu.x >> 8, menu.y >> 8, 0, 0, 0);
            menu.sprite.drawSpriteTransformed(g, 6, 0, menu.x >> 8, menu.y >> 8, 0, 0, 0);
            menu.draw(g);
            if(menu.isAtEnd())
                menu.anim = -1;
            else
                menu.advance();
            // The early return keeps slots hidden until the opening has run. Because anim is set
            // to -1 at its end, the next call takes the slot path.
            return;
        }
        // If state is neither 3 nor 4, or state is 4 at depth 2, optionCount keeps its earlier
        // value. drawSubItemList lowers the depth to 1 before calling here, so that depth is
        // handled.
        if(state == 3)
            GameCanvas.optionCount = StageScreen.choiceCount;
        else
        if(state == 4)
            if(GameCanvas.selectionDepth == 0)
                GameCanvas.optionCount = 4;
            else
            if(GameCanvas.selectionDepth == 1)
            {
                category = GameCanvas.selections[0];
                // Unit 1 with selections[0] of 2 always offers two entries instead of the
                // table count.
                if(StageScreen.targetCharacter == 1 && category == 2)
                    GameCanvas.optionCount = 2;
                else
                {
                    // With -1 as the item, findMenuOffset gives the category's own entry, and byte
                    // 3 of that entry is its item count.
                    int idx = MapRenderer.findMenuOffset(category, -1);
                    GameCanvas.optionCount = StageScreen.interactionData[idx + 3];
                }
            }
        // Each selected slot has its own sequence, so selection 0 uses 17 and selection 2 uses 19.
        // The frame id of that sequence supplies the slot positions below.
        menu.setSeq(17 + GameCanvas.selection);
        int frame;
        boolean unsettled;
        // Frames 16 to 19 count as settled. The map is redrawn while unsettled and once more on
        // the first settled frame, because selectionChanged still holds the previous result.
        if((unsettled = (frame = StageScreen.getFrameId(menu)) != 16 && frame != 17 && frame != 18 && frame != 19) || GameCanvas.selectionChanged)
        {
            updateUnits();
            MapRenderer.renderMap(g);
            updateSprites();
            GameCanvas.selectionChanged = unsettled;
        }
        menu.sprite.drawSpriteTransformed(g, 5, 0, menu.x >> 8, menu.y >> 8, 0, 0, 0);
        menu.sprite.drawSpriteTransformed(g, 6, 0, menu.x >> 8, menu.y >> 8, 0, 0, 0);
        ptrSprite.setSeq(4);
        // Screen 14 is the one drawSubItemList sets while its list is open, so the pointer is
        // hidden then as well as on screen 88.
        if(GameCanvas.screen != 88 && GameCanvas.screen != 14)
        {
            ptrSprite.x = menu.x;
            ptrSprite.y = menu.y;
            ptrSprite.draw(g);
            ptrSprite.advance();
        }
        // Slots are drawn from the last to the first, so lower-numbered slots are painted over
        // higher ones. Part k of the current frame gives slot k's pixel offset from the menu.
        for(int k = GameCanvas.optionCount - 1; k >= 0; k--)
        {
            int px = (menu.x >> 8) + menu.sprite.getPartX(frame, k);
            int py = (menu.y >> 8) + menu.sprite.getPartY(frame, k);
            menu.sprite.drawSpriteTransformed(g, 14, 0, px, py, 0, 0, 0);
            if(k == GameCanvas.selection)
            {
                // px and py are pixels, and they go back to 8.8 because sprite positions are kept
                // in that format.
                slotHighlight.x = px << 8;
                slotHighlight.y = py << 8;
                if(GameCanvas.screen == 88)
                    slotHighlight.setSeq(9);
                else
                    slotHighlight.setSeq(8);
                slotHighlight.draw(g);
            }
            int slotIcon = -1;
            int textId = -1;
            if(state == 3)
            {
                // A choice of -1 shows icon 21 with text 0. Otherwise the label is attribute 5 of
                // the action entry, and the icon is field 1 of the action kind record whose first
                // byte equals that attribute.
                int srcSlot;
                if((srcSlot = StageScreen.choiceValues[k]) == -1)
                {
                    slotIcon = 21;
                    textId = 0;
                } else
                    slotIcon = BattleScreen.findRecordIndex(textId = BattleScreen.readAttribute(srcSlot, 5), 1);
            } else
            if(GameCanvas.selectionDepth == 0)
            {
                // At depth 0 slot k is menu category k. At depth 1 it is item k of the chosen
                // category. In both cases byte 0 of the entry is the text id and byte 2 is the
                // icon.
                int idx = MapRenderer.findMenuOffset(k, -1);
                slotIcon = StageScreen.interactionData[idx + 2];
                textId = StageScreen.interactionData[idx + 0];
            } else
            if(GameCanvas.selectionDepth == 1)
            {
                int idx = MapRenderer.findMenuOffset(category, k);
                slotIcon = StageScreen.interactionData[idx + 2];
                textId = StageScreen.interactionData[idx + 0];
            }
            GameCanvas.uiSprites[3].drawSpriteTransformed(g, slotIcon, 0, px, py, 0, 0, 0);
            if(k == GameCanvas.selection)
            {
                int pt[];
                // The label is drawn at the highlight sprite's point 0 and is skipped when the
                // current frame has no such point.
                if((pt = slotHighlight.getPoint(0)) != null)
                    GameCanvas.font.drawText(g, GloftPSNI.decodeString(textId), pt[0], pt[1], 20, 1);
                // The highlight animation stops on its last frame rather than looping.
                if(!slotHighlight.isAtEnd())
                    slotHighlight.advance();
            }
            // A guide pointer is drawn at slot questState[4], but only at depth 0 and only when
            // the menu belongs to the unit in questState[0] (state 4) or the object in
            // questState[1] (state 3).
            if((state == 4 && StageScreen.targetCharacter == GameCanvas.questState[0] ||
			state == 3 && StageScreen.hoverObject == GameCanvas.questState[1]) &&
			GameCanvas.selectionDepth == 0 && GameCanvas.questState[4] == k)
                GameUi.drawPointer(px + 10, py + 9);
        }

    }

    /**
     * Has two modes. With prepare true it checks the entry count, switches to screen 14, fills the
     * random buffer and resets selection. With prepare false it draws the parent menu with its
     * chosen item highlighted, then a vertical list of entries whose labels come from the buffer
     * or from the item's entry data.
     */
    static void drawSubItemList(Graphics g, boolean prepare)
    {
        Sprite menu = GameCanvas.uiActors[0];
        Sprite slotHighlight = GameCanvas.uiActors[4];
        int category = GameCanvas.selections[0];
        int item = GameCanvas.selections[1];
        int idx = MapRenderer.findMenuOffset(category, item);
        // Byte 5 of the item's entry holds the number of sub-entries.
        int count = StageScreen.interactionData[idx + 5] & 0xff;
        // selections 0 and 0 or 1 always list four entries, taken from shuffleFirstFour.
        if(category == 0 && (item == 0 || item == 1))
            count = 4;
        // Entry data starts after 7 bytes plus 4 bytes for each unit counted in byte 6. With a
        // count of 2 it starts at idx + 15.
        int dataIdx = idx + (7 + (StageScreen.interactionData[idx + 6] & 0xff) * 4);
        // GameCanvas.counters carries the random values from the prepare call to every later
        // drawing call. A redraw therefore shows the same labels until prepare runs again.
        int shufbuf[] = GameCanvas.counters;
        if(prepare)
        {
            if(count <= 0)
            {
                StageScreen.startInteraction(g, false);
                return;
            }
            GameCanvas.screen = 14;
            if(category == 0 && (item == 0 || item == 1))
            {
                shuffleFirstFour();
            } else
            if(category == 3 && item == 1)
            {
                // Each entry gets its own random offset, which is added to its text id when the
                // list is drawn.
                for(int j = count - 1; j >= 0; j--)
                    shufbuf[j] = GloftPSNI.randomInRange(0, 10);

            }
            GameCanvas.selection = 0;
            return;
        }
        // The list's own cursor is saved here because drawActionMenu reads selection as the parent
        // slot to highlight.
        int currentSlot = GameCanvas.selection;
        GameCanvas.selection = item;
        // Lowering selectionDepth makes drawActionMenu draw the menu one level up with the chosen
        // entry highlighted. The depth and the slot are both restored right after.
        GameCanvas.selectionDepth--;
        drawActionMenu(g, 4);
        GameCanvas.screen = 14;
        GameCanvas.selectionDepth++;
        GameCanvas.selection = currentSlot;
        // The clip is reset to the full 176 by 220 screen before the list is drawn.
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        int values[] = GameCanvas.values;
        // This is the same test that forced count to 4 above, so shuffled lists always take their
        // four labels from shufbuf.
        boolean shuffled = category == 0 ? item == 0 || item == 1 : false;
        for(int k = 0; k < count; k++)
            if(shuffled)
            {
                // A shuffled value v gives text id 768 + v, so a buffer value of 5 shows string
                // 773.
                values[k] = 768 + shufbuf[k];
            } else
            {
                // The text id is 16-bit little-endian. For selections 3 and 1, a random
                // offset is added. Each entry is 5 bytes plus 4 per extra item.
                values[k] = StageScreen.interactionData[dataIdx + 0] & 0xff | (StageScreen.interactionData[dataIdx + 0 + 1] & 0xff) << 8;
                if(category == 3 && item == 1)
                    values[k] += shufbuf[k];
                dataIdx += 5 + (StageScreen.interactionData[dataIdx + 4] & 0xff) * 4;
            }

        // After drawActionMenu runs, point 0 of the highlight sprite sits at the parent slot, and
        // the list's text is laid out from it.
        int pt[] = slotHighlight.getPoint(0);
        for(int l = count - 1; l >= 0; l--)
        {
            // Entries stack upward 13 pixels apart, with the last one at slotHighlight's
            // position.
            menu.sprite.drawSpriteTransformed(g, l != GameCanvas.selection ? 11 : 12, 0, slotHighlight.x >> 8, (slotHighlight.y >> 8) - 13 * ((count - 1) - l), 0, 0, 0);
            // With count 4, entry 3 is drawn at pt[1] - 11 and entry 0 at pt[1] - 50. The text
            // lines thus step 13 pixels like the backgrounds.
            int ypos = (pt[1] - 13 * (count - l)) + 2;
            GameCanvas.font.drawText(g, GloftPSNI.decodeString(values[l]), pt[0], ypos, 20, 1);
        }

    }

    /**
     * Fills the first four cells of GameCanvas.counters with values from 0 to 34. Since each step
     * only swaps two cells of perm, perm stays a permutation, and the four values are always
     * different.
     */
    private static void shuffleFirstFour()
    {
        int shufbuf[] = GameCanvas.counters;
        int perm[] = new int[35];
        for(int i = 0; i < 35; i++)
            perm[i] = i;

        for(int i = 0; i < 35; i++)
        {
            int tmp = perm[i];
            int j = GloftPSNI.randomInRange(0, 35);
            perm[i] = perm[j];
            perm[j] = tmp;
        }

        for(int i = 0; i < 4; i++)
            shufbuf[i] = perm[i];

    }

    /**
     * Picks what the player is pointing at from the player's 8.8 position px, py. It clears
     * hoverObject and targetCharacter first, so both stay -1 when input is locked or nothing is
     * found. It then probes three neighbouring tiles and the player's own tile for units and for
     * objects that have actions. Finally it updates the hover cursor, the bubble timing and the
     * description message.
     */
    static void selectTargetAt(int px, int py)
    {
        try
        {
            int lastHover = StageScreen.hoverObject;
            int lastUnit = StageScreen.targetCharacter;
            StageScreen.hoverObject = -1;
            StageScreen.targetCharacter = -1;
            if(GameCanvas.inputLocked)
                return;
            int tx = px >> 8;
            int ty = py >> 8;
            // The search starts at a distance far above anything these neighbouring tiles can
            // give, so the first candidate always wins.
            int bestDist = 0x186a000;
            Actor u = GameCanvas.characters[0];
            // cx, cy is the tile one step along moveVector from the player, which is the faced
            // tile. When moveVector gives no tile change, direction (0, 1) is used.
            int cx = (px + u.moveVector[0]) >> 8;
            int cy = (py + u.moveVector[1]) >> 8;
            int dx = cx - tx;
            int dy = cy - ty;
            if(dx == 0 && dy == 0)
                dy = 1;
            // probe the tile in front, its two neighbouring directions and the own tile
            int k;
            // k becomes the index of the faced direction, and the decrement starts the probe one
            // direction before it. If the faced direction is index 2, tiles 1, 2 and 3 are probed
            // and then the own tile. A match at 0, or no match, wraps k to 7.
            for(k = 0; k < 8 && (StageScreen.directionOffsets[0][k] != dx || StageScreen.directionOffsets[1][k] != dy); k++);
            if(--k < 0)
                k = 7;
            for(int i = 0; i < 4; i++)
            {
                int ntx = tx;
                int nty = ty;
                if(i < 3)
                {
                    ntx = tx + StageScreen.directionOffsets[0][k];
                    nty = ty + StageScreen.directionOffsets[1][k];
                    if(++k > 7)
                        k = 0;
                }
                int cell = StageScreen.getCell(ntx << 8, nty << 8);
                // Adding 127 gives the centre of the tile in 8.8 units, and the distance is
                // measured from there.
                int tcx = (ntx << 8) + 127;
                int tcy = (nty << 8) + 127;
                int unitIdx;
                if((unitIdx = BattleScreen.findTargetIndex(cell)) >= 0)
                {
                    // A squared distance scaled by 256. A unit one whole tile (256) away along x
                    // gives 256.
                    int dist = ((tcx - px) * (tcx - px) >> 8) + ((tcy - py) * (tcy - py) >> 8);
                    // A unit on the faced tile is taken without a distance test and without
                    // lowering bestDist. Other units are kept when they are no farther than the
                    // best so far, so later ties win.
                    if(ntx == cx && nty == cy)
                    {
                        StageScreen.targetCharacter = unitIdx;
                        StageScreen.hoverObject = -1;
                        // Moving ntx and nty off the probe marks this tile as taken by a unit, and
                        // the object check below then skips it.
                        ntx = tx + 2;
                        nty = ty + 2;
                    } else
                    if(dist <= bestDist)
                    {
                        StageScreen.targetCharacter = unitIdx;
                        StageScreen.hoverObject = -1;
                        bestDist = dist;
                    }
                }
                if(ntx != tx + 2 && nty != ty + 2 && (cell & 3) == 2)
                {
                    int si = (cell & 0x3fc) >> 2;
                    for(int j = 0; j < 4; j++)
                    {
                        byte entry;
                        if((entry = StageScreen.cellObjects[si * 4 + j]) == -1)
                            continue;
                        int objectIdx = entry & 0xff;
                        short type;
                        // Objects of type 74 or above, or whose table field 1 exceeds 6, are never
                        // offered. The same goes for objects where collectObjectActions finds no
                        // action.
                        if((type = StageScreen.objects[objectIdx][0]) >= 74 || MapRenderer.readTableField(type, 1, StageScreen.objects[objectIdx][4]) > 6)
                            continue;
                        BattleScreen.collectObjectActions(objectIdx);
                        if(StageScreen.choiceCount <= 0)
                            continue;
                        if(ntx == cx && nty == cy)
                        {
                            StageScreen.hoverObject = objectIdx;
                            StageScreen.targetCharacter = -1;
                            break;
                        }
                        int dist2;
                        // An object on another tile counts only while no unit has been chosen. It
                        // then competes on the same distance as units.
                        if(StageScreen.targetCharacter == -1 && (dist2 = ((tcx - px) * (tcx - px) >> 8) + ((tcy - py) * (tcy - py) >> 8)) <= bestDist)
                        {
                            StageScreen.hoverObject = objectIdx;
                            StageScreen.targetCharacter = -1;
                            bestDist = dist2;
                        }
                    }

                }
            }

            Sprite cursor = GameCanvas.uiActors[1];
            Sprite bubble = GameCanvas.uiActors[2];
            String aniDesc = null;
            boolean changed;
            // With nothing found, the method returns before the cursor, bubble and message are
            // touched.
            if(StageScreen.targetCharacter == -1)
            {
                if(StageScreen.hoverObject == -1)
                    return;
                // For an object, event 1 fires and the description for the object's level is
                // queued. For a unit, event 5 fires. collectObjectActions runs again so that
                // choiceValues hold this object's actions and not those of the last object probed.
                changed = lastHover != StageScreen.hoverObject;
                BattleScreen.collectObjectActions(StageScreen.hoverObject);
                ScriptRunner.dispatchEvent(1, StageScreen.hoverObject);
                int animation = StageScreen.objects[StageScreen.hoverObject][4];
                int level = -1;
                short type = StageScreen.objects[StageScreen.hoverObject][0];
                int levels = MapRenderer.readTableField(type, 3, -1);
                // Level lengths are subtracted until the stored amount falls inside one level.
                // With lengths 10 and 20 and 25 stored, this gives level 1. Past the last level,
                // level stays -1.
                for(int i = 0; i < levels; i++)
                {
                    int levelLength = MapRenderer.readTableField(type, 4, i);
                    if(animation < levelLength)
                    {
                        level = i;
                        break;
                    }
                    animation -= levelLength;
                }

                aniDesc = MapRenderer.loadStringEntry(StageScreen.objects[StageScreen.hoverObject][0], level);
            } else
            {
                changed = lastUnit != StageScreen.targetCharacter;
                ScriptRunner.dispatchEvent(5, StageScreen.targetCharacter);
            }
            // A new target restarts the cursor and hides the bubble. While the target stays the
            // same, sameTargetTime grows by deltaTime each call. Once it reaches 300 the bubble
            // plays sequence 2, then sequence 3 after 2 ends.
            if(changed)
            {
                cursor.anim = -1;
                cursor.setSeq(0);
                bubble.anim = -1;
                StageScreen.sameTargetTime = 0;
            } else
            {
                if(StageScreen.sameTargetTime >= 300 && bubble.anim == -1)
                    bubble.setSeq(2);
                if(bubble.anim == 2 && bubble.isAtEnd())
                    bubble.setSeq(3);
                StageScreen.sameTargetTime += GameCanvas.deltaTime;
            }
            // The oldest message is dropped on every call, and a description, when present, is
            // added as a type 0 message.
            BattleScreen.dropOldestMessage();
            if(aniDesc != null)
                BattleScreen.addMessage(aniDesc, 0);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns the unit stored in the cell, or -1. The unit must have flags[11] other than 6, be
     * visible, and have its sprite right of pixel 0 and above pixel row 199, where drawOverlay's
     * soft-key bar begins.
     */
    private static int findTargetIndex(int cell)
    {
        if((cell & 0xfc00) != 0)
        {
            // Bits 10 to 15 of a cell hold a unit index, so at most 64 units fit, matching the
            // loops over units 1 to 63.
            int unitIdx = (cell & 0xfc00) >> 10;
            Actor u;
            if(((u = GameCanvas.characters[unitIdx]).flags[11] & 0xff) != 6 && (u.flags[11] & 0xff) != 6)
            {
                Sprite unitSprite = GameCanvas.actors[u.flags[5] & 0xff];
                if(u.visible && unitSprite.x >> 8 > 0 && unitSprite.y >> 8 < 199)
                    return unitIdx;
            }
        }
        return -1;
    }

    /**
     * Draws the selection marks around an actor inside the map area, rows 25 to 198. The quest
     * unit in questState[0] gets a quest cursor while info is shown. A targeted actor gets the
     * bubble once Actor.elapsedTime passes 500. With markPlayer, the cursor is drawn over the
     * player's sprite.
     */
    static void drawActorHighlight(Graphics g, Sprite actor, boolean targeted, boolean markPlayer, boolean bubbleOverHead, Actor u)
    {
        Sprite cursor = GameCanvas.uiActors[1];
        Sprite bubble = GameCanvas.uiActors[2];
        g.setClip(0, 25, 176, 174);
        if(u != null && u.flags[13] == GameCanvas.questState[0] && (GameCanvas.infoHidden || GameCanvas.infoUntil > GameCanvas.totalTime))
        {
            // The cursor sits 50 pixels above the actor, shifted by questState[7] and
            // questState[8]. Its style is 110 when the actor is targeted and 103 otherwise.
            GameUi.drawCursor((actor.x >> 8) + GameCanvas.questState[7], (actor.y >> 8) - 50 + GameCanvas.questState[8], targeted ? 110 : 103);
        } else
        if(targeted && Actor.elapsedTime > 500L)
        {
            int bounds[] = actor.fillBuffer();
            if(bubbleOverHead)
            {
                bubble.x = actor.x;
                // 12800 in 8.8 is 50 pixels, so the bubble floats 50 pixels over the actor's
                // position.
                bubble.y = actor.y - 12800;
            } else
            {
                // Otherwise the bubble sits at the horizontal midpoint of the actor's bounds
                // (entries 0 and 2) and at their top edge (entry 1).
                bubble.x = bounds[2] + bounds[0] >> 1;
                bubble.y = bounds[1];
            }
            // 11000 is just under 43 pixels, which keeps the bubble from being drawn too close to
            // the top of the map area.
            if(bubble.y < 11000)
                bubble.y = 11000;
            if(bubble.anim == 0)
                bubble.setSeq(3);
            if(bubble.anim >= 0)
            {
                bubble.draw(g);
                bubble.advance();
            }
        }
        if(markPlayer)
        {
            Sprite target = GameCanvas.actors[0];
            cursor.x = target.x;
            cursor.y = target.y - 12800;
            // If 50 pixels above the player would be higher than pixel 33, the cursor moves to 16
            // pixels left and 25 pixels up instead.
            if(cursor.y < 8448)
            {
                cursor.x = target.x - 4096;
                cursor.y = target.y - 6400;
            }
            cursor.draw(g);
            // When sequence 1 ends, it is started again. Other sequences stop on their last frame
            // because advance is skipped there.
            if(cursor.anim == 1 && cursor.isAtEnd())
            {
                cursor.anim = -1;
                cursor.setSeq(1);
            }
            if(!cursor.isAtEnd())
                cursor.advance();
        }
    }

    /**
     * Handles pointing at an exit. It only looks when stageState[31] is 0. It looks for a type 79
     * object whose field 5 is above -2, highlights it once, clears any unit or object hover, and
     * replaces the oldest message with the exit's description as type 1. It returns true when an
     * exit is found.
     */
    static boolean trySelectExitAt(int px, int py)
    {
        int destination;
        int cell = StageScreen.getCell(px, py);
        // Low bits equal to 2 mark a cell with object entries. Bits 2 to 9 select four slots in
        // cellObjects, where -1 means empty.
        if(StageScreen.stageState[31] == 0 && (cell & 3) == 2)
        {
            int si = (cell & 0x3fc) >> 2;
            for(int j = 0; j < 4; j++)
            {
                byte entry;
                if((entry = StageScreen.cellObjects[si * 4 + j]) == -1)
                    continue;
                int objectIdx = entry & 0xff;
                short type;
                if((type = StageScreen.objects[objectIdx][0]) != 79 || (destination = StageScreen.objects[objectIdx][5]) <= -2)
                    continue;
                // The highlight changes only when a different exit is pointed at, so the cursor
                // restarts just once per exit.
                if(StageScreen.highlightedObject != objectIdx)
                {
                    BattleScreen.setEntryActive(StageScreen.highlightedObject, false);
                    BattleScreen.setEntryActive(objectIdx, true);
                    StageScreen.highlightedObject = objectIdx;
                    StageScreen.hoverObject = -1;
                    StageScreen.targetCharacter = -1;
                    Sprite cursor;
                    (cursor = GameCanvas.uiActors[1]).anim = -1;
                    cursor.setSeq(1);
                }
                BattleScreen.dropOldestMessage();
                // The destination is masked to 0 through 255. Values up to 127 pick string 184 +
                // destination, and higher ones share string 354. Destination 3 gives 187, and -1
                // becomes 255 and gives 354.
                int descId = 184 + (destination &= 0xff);
                if(destination > 127)
                    descId = 354;
                BattleScreen.addMessage(GloftPSNI.decodeString(descId), 1);
                return true;
            }

        }
        // When nothing is found here, the previous highlight is cleared and highlightedObject is reset.
        BattleScreen.setEntryActive(StageScreen.highlightedObject, false);
        StageScreen.highlightedObject = -1;
        return false;
    }

    /**
     * Switches an object's sprite between paired sequences, where the odd one is the active look
     * and the even one below it the idle look. Anim 4 made active becomes 5, and anim 5 made
     * inactive becomes 4. A negative index, such as an unset highlightedObject, or an object id
     * that findObjectById does not find, is ignored.
     */
    private static void setEntryActive(int objectIdx, boolean active)
    {
        int objectIndex;
        if(objectIdx < 0 || (objectIndex = MapRenderer.findObjectById(StageScreen.objects[objectIdx][4], StageScreen.firstObject, StageScreen.lastObject)) < 0)
            return;
        Sprite sprite;
        boolean isOn = ((sprite = StageScreen.objectSprites[objectIndex]).anim & 1) != 0;
        if(!active && isOn)
            sprite.setSeq(sprite.anim - 1);
        else
        if(active && !isOn)
            sprite.setSeq(sprite.anim + 1);
    }

    /**
     * Fires script event 12 for each type 82 object listed in the cell at px, py, passing the
     * object's field 4. Cells whose low bits are not 2 are ignored.
     */
    static void notifyTileEvent(int px, int py)
    {
        int cell;
        if(((cell = StageScreen.getCell(px, py)) & 3) == 2)
        {
            int si = (cell & 0x3fc) >> 2;
            for(int j = 0; j < 4; j++)
            {
                byte entry;
                if((entry = StageScreen.cellObjects[si * 4 + j]) == -1)
                    continue;
                int objectIdx = entry & 0xff;
                short type;
                if((type = StageScreen.objects[objectIdx][0]) == 82)
                    ScriptRunner.dispatchEvent(12, StageScreen.objects[objectIdx][4]);
            }

        }
    }

    /**
     * infoUpdate sets dirty bits 0 to 2. inputUpdate repaints the bottom bar, rows 199 to 219,
     * with the soft-key bar and sets bits 3 to 6.
     */
    static void drawOverlay(Graphics g, boolean infoUpdate, boolean inputUpdate)
    {
        if(infoUpdate)
            GameCanvas.dirtyFlags |= 7;
        if(inputUpdate)
        {
            g.setColor(0x18327b);
            g.fillRect(0, 199, 176, 21);
            GameUi.drawSoftKeyBar();
            GameCanvas.dirtyFlags |= 0x78;
        }
    }

    static void addMessage(String msg, int type)
    {
        // The type is prepended as text, so type 0 with "Go" stores "0Go". dropOldestMessage removes the
        // oldest entry.
        StageScreen.messageQueue.addElement((new StringBuffer()).append(Integer.toString(type)).append(msg).toString());
    }

    static void dropOldestMessage()
    {
        if(StageScreen.messageQueue.size() > 0)
            StageScreen.messageQueue.removeElementAt(0);
    }

    /**
     * Gives a two-digit 12-hour hour followed by string 529 or 530. Hour 0 becomes 12, with 530 at
     * minute 0 and 529 otherwise. Hours 1 to 11 take 529, 12 takes 530, and 13 to 23 lose 12 and
     * take 530, so 15 gives 03 with string 530.
     */
    private static String formatHour(int hour, int minutes)
    {
        int id = 530;
        if(minutes == 0 && hour == 0)
            hour = 12;
        else
        if(hour == 0)
        {
            id = 529;
            hour += 12;
        } else
        if(hour >= 1 && hour <= 11)
            id = 529;
        else
        if(hour >= 12 && hour < 13)
            id = 530;
        else
            hour -= 12;
        String suff = GloftPSNI.decodeString(id);
        if(hour < 10)
            return (new StringBuffer()).append("0").append(hour).append(suff).toString();
        else
            return (new StringBuffer()).append(hour).append(suff).toString();
    }

    /**
     * The argument is split with 3600 per hour and 60 per minute, so 45000 gives hour 12 and
     * minute 30, shown as 12:30. In the 12-hour form, the last two characters of formatHour's
     * result are used as the suffix. The decoded suffix strings must therefore be two characters
     * long.
     */
    static String formatClock(long minutes, boolean short12hr)
    {
        long hour = minutes / 3600L % 24L;
        long mins = minutes / 60L % 60L;
        String minuteStr = (new StringBuffer()).append("").append(mins).toString();
        if(mins < 10L)
            minuteStr = (new StringBuffer()).append("0").append(minuteStr).toString();
        String result;
        if(short12hr)
        {
            String hourStr = BattleScreen.formatHour((int)hour, (int)mins);
            int len = hourStr.length();
            String suff = hourStr.substring(len - 2, len);
            hourStr = hourStr.substring(0, len - 2);
            result = (new StringBuffer()).append(hourStr).append(":").append(minuteStr).append(" ").append(suff).toString();
        } else
        {
            String hourStr = (new StringBuffer()).append("").append(hour).toString();
            if(hour < 10L)
                hourStr = (new StringBuffer()).append("0").append(hour).toString();
            result = (new StringBuffer()).append(hourStr).append(":").append(minuteStr).toString();
        }
        return result;
    }

    static void updateClock(boolean quick)
    {
        if(!quick)
            GameCanvas.dirtyFlags |= 2;
        // Each 1000 units of gameTime count as one clock minute. A gameTime of 750000 gives 45000,
        // which formatClock shows as 12:30.
        long mins = (StageScreen.gameTime / 1000L) * 60L;
        long hour = mins / 3600L % 24L;
        long minute = mins / 60L % 60L;
        // stageState[2] still holds the previous hour here. In chapter 2, moving from 23 to 0
        // raises promptPending, and that only works because the check comes before the store
        // below.
        if(GameCanvas.chapter == 2 && hour == 0L && StageScreen.stageState[2] == 23)
            GameCanvas.promptPending = true;
        StageScreen.stageState[2] = (byte)(int)hour;
        if(minute != (long)StageScreen.lastClockMinute)
        {
            for(int l = 0; l < 1; l++)
            {
                // The minute difference wraps at 60, so going from 58 to 3 gives 5. If an hour or
                // more passes between calls, only the remainder is counted. Cooldowns set to -1
                // are left alone, and the others drop toward 0 without going below it.
                long diff = minute - (long)StageScreen.lastClockMinute;
                if(diff < 0L)
                    diff = 60L + diff;
                for(int j = 0; j < Actor.statCount; j++)
                    if(Actor.cooldowns[j] != -1L)
                    {
                        Actor.cooldowns[j] -= diff;
                        if(Actor.cooldowns[j] < 0L)
                            Actor.cooldowns[j] = 0L;
                    }

            }

        }
        StageScreen.lastClockMinute = (int)minute;
    }

    /**
     * Formats a count with commas. Values above 1,000,000,000 are shown in hundredths of a billion
     * with a comma after the first digit and a trailing "<", so 1,234,567,890 becomes "1,23<".
     * Values above 1,000,000 become hundredths of a million with ">", so 4,560,000 becomes
     * "4,56>". Other values get a comma every three digits from the right, so 987654 becomes
     * "987,654" and exactly 1,000,000 becomes "1,000,000".
     */
    static String formatNumber(int data)
    {
        String number = "";
        if(data > 0x3b9aca00)
        {
            String ndata;
            int len;
            data = (int)((long)data * 100L / 0x3b9aca00L);
            len = (ndata = Integer.toString(data)).length();
            for(int j = 0; j < len; j++)
            {
                number = (new StringBuffer()).append(number).append(ndata.substring(j, j + 1)).toString();
                if(j == 0)
                    number = (new StringBuffer()).append(number).append(",").toString();
            }

            number = (new StringBuffer()).append(number).append("<").toString();
        } else
        if(data > 0xf4240)
        {
            String ndata;
            int len;
            data = (int)((long)data * 100L / 1000000L);
            len = (ndata = Integer.toString(data)).length();
            for(int j = 0; j < len; j++)
            {
                number = (new StringBuffer()).append(number).append(ndata.substring(j, j + 1)).toString();
                if(j == 0)
                    number = (new StringBuffer()).append(number).append(",").toString();
            }

            number = (new StringBuffer()).append(number).append(">").toString();
        } else
        {
            String ndata;
            int len = (ndata = Integer.toString(data)).length();
            for(int j = 0; j < ndata.length(); j++)
            {
                number = (new StringBuffer()).append(number).append(ndata.substring(j, j + 1)).toString();
                if(j != len - 1 && (len - 1 - j) % 3 == 0)
                    number = (new StringBuffer()).append(number).append(",").toString();
            }

        }
        return number;
    }

    /**
     * Reads a block of a count n followed by n pairs of a stat index and a signed value. A dry run
     * only returns the offset just past the block, off + 1 + 2n. A normal run applies every pair
     * to u, builds statChangeLines, records the player's stats before and after, and returns -1.
     * With thumbOnly nothing is applied, and the first stat 27 pair returns the size of a negative
     * change or 0. A value of -4 gives -20, so the return is 20.
     */
    static int applyStatBlock(Actor u, byte data[], int off, boolean dryRun, boolean thumbOnly)
    {
        int n = data[off + 0] & 0xff;
        if(dryRun)
            return off + 1 + n * 2;
        if(u == GameCanvas.characters[0])
        {
            // For units[0], statChangePairs pairs each stat's values: slot 2k holds stat k before the
            // block and slot 2k+1 after it.
            if(StageScreen.statChangePairs == null)
                StageScreen.statChangePairs = new int[u.stats.length << 1];
            // Only the before-values are stored here. The after-values are written once all pairs
            // have been applied, so the preview in drawStatChanges spans the whole block.
            for(int j = 0; j < u.stats.length; j++)
                StageScreen.statChangePairs[j << 1] = u.stats[j];

        }
        for(int j = 0; j < StageScreen.statChangeLines.length; j++)
            StageScreen.statChangeLines[j] = null;

        for(int j = 0; j < n; j++)
        {
            byte index = data[off + 1 + j * 2 + 0];
            int value = data[off + 1 + j * 2 + 1];
            // Stat 27 values are multiplied by 5, except the ±127 markers, which stand for ±1. A
            // stat 26 value is an exponent of two passed through doubleDuringCountdown.
            if(index == 27)
            {
                if(value == 127)
                    value = 1;
                else
                if(value == -127)
                    value = -1;
                else
                    value *= 5;
            } else
            if(index == 26)
                value = GameUi2.doubleDuringCountdown(1 << value);
            // With thumbOnly set, no lines are built and no stat is changed. Only the stat 27
            // check below can end the loop early.
            if(!thumbOnly)
            {
                // Each line is a sign, the stat name, '#' and the stat index. drawStatChanges
                // reads the index after '#' and the sign from the first character. The pair count
                // must not exceed statChangeLines.length.
                StageScreen.statChangeLines[j] = GloftPSNI.decodeString(Actor.getStatField(index, 0));
                if(value != 0)
                    if(value > 0)
                        StageScreen.statChangeLines[j] = (new StringBuffer()).append("+").append(StageScreen.statChangeLines[j]).toString();
                    else
                        StageScreen.statChangeLines[j] = (new StringBuffer()).append("-").append(StageScreen.statChangeLines[j]).toString();
                StageScreen.statChangeLines[j] = (new StringBuffer()).append(StageScreen.statChangeLines[j]).append("#").append(index).toString();
                u.adjustStat(index, value);
                continue;
            }
            if(index == 27)
            {
                if(value < 0)
                    return -value;
                return 0;
            }
        }

        if(u == GameCanvas.characters[0])
        {
            for(int k = 0; k < u.stats.length; k++)
                StageScreen.statChangePairs[(k << 1) + 1] = u.stats[k];

        }
        // Without a stat 27 pair, thumbOnly also returns -1. Its after-values equal the
        // before-values, since nothing changed.
        return -1;
    }

    /**
     * Applies one change to the player and writes its line into statChangeLines[line]. When
     * statChangePairs is first created, both halves take the current stats, so stats that this
     * call leaves alone animate from and to the same value.
     */
    static void adjustStat(int line, int index, int value)
    {
        int low;
        int high;
        Actor u = GameCanvas.characters[0];
        if(StageScreen.statChangePairs == null)
        {
            StageScreen.statChangePairs = new int[u.stats.length << 1];
            for(int j = 0; j < u.stats.length; j++)
            {
                StageScreen.statChangePairs[j << 1] = u.stats[j];
                StageScreen.statChangePairs[(j << 1) + 1] = u.stats[j];
            }

        }
        // Only the preview in statChangePairs is held to the stat's limits (info columns 2 and 3).
        // adjustStat receives the value as given.
        StageScreen.statChangePairs[index << 1] = GameCanvas.characters[0].stats[index];
        // The preview end is start plus value, clamped to the stat's limits. With limits 0 and
        // 100, a stat of 95 changed by +10 previews as 100.
        StageScreen.statChangePairs[(index << 1) + 1] = StageScreen.statChangePairs[index << 1] + value;
        low = Actor.getStatField(index, 2);
        high = Actor.getStatField(index, 3);
        if(StageScreen.statChangePairs[(index << 1) + 1] < low)
            StageScreen.statChangePairs[(index << 1) + 1] = low;
        if(StageScreen.statChangePairs[(index << 1) + 1] > high)
            StageScreen.statChangePairs[(index << 1) + 1] = high;
        // Unlike applyStatBlock, a zero change is labelled with "+" here.
        StageScreen.statChangeLines[line] = (new StringBuffer()).append(value < 0 ? "-" : "+").append(GloftPSNI.decodeString(Actor.getStatField(index, 0))).append("#").append(index).toString();
        GameCanvas.characters[0].adjustStat(index, value);
    }

    /**
     * Searches actionKinds for the first record whose first byte equals id, and returns -1 if
     * there is none. Field -1 returns the record's number. Fields 2 and 4 return a 16-bit
     * little-endian value, and other fields return one unsigned byte.
     */
    static int findRecordIndex(int id, int field)
    {
        for(int i = 0; i < StageScreen.actionKindCount; i++)
        {
            int offset = StageScreen.actionKindOffsets[i];
            if((StageScreen.actionKinds[offset + 0] & 0xff) == id)
            {
                if(field == -1)
                    return i;
                if(field == 2 || field == 4)
                    return (StageScreen.actionKinds[offset + field + 0] & 0xff) | (StageScreen.actionKinds[offset + field + 1] & 0xff) << 8;
                else
                    return StageScreen.actionKinds[offset + field] & 0xff;
            }
        }

        return -1;
    }

    /**
     * Rebuilds choiceValues and choiceCount with the indices of the actionData entries that apply
     * to the object in its current animation. choiceValues holds four entries, so the data must
     * never match more than four for one object.
     */
    private static void collectObjectActions(int objectIdx)
    {
        if(StageScreen.choiceValues == null)
            StageScreen.choiceValues = new int[4];
        StageScreen.choiceCount = 0;
        short type = StageScreen.objects[objectIdx][0];
        int entryOff = 0;
        for(int j = 0; j < StageScreen.actionEntryCount; j++)
        {
            int chapter;
            // Entries are 11 bytes: a chapter (255 matches any chapter), an object type, then a 16-bit
            // level mask. An entry is kept when the object's animation lies in one of its masked
            // levels.
            if(((chapter = StageScreen.actionData[entryOff + 0] & 0xff) == 255 || chapter == GameCanvas.chapter) && (StageScreen.actionData[entryOff + 1] & 0xff) == type)
            {
                // The level is tested against the sprite's current animation, not against the
                // object's stored field 4.
                int anim = StageScreen.objectSprites[objectIdx].anim;
                int levelMask = (StageScreen.actionData[entryOff + 2] & 0xff) | (StageScreen.actionData[entryOff + 3] & 0xff) << 8;
                for(int k = 0; k < 16; k++)
                {
                    if((levelMask & 1 << k) == 0)
                        continue;
                    int levelStart = BattleScreen.cumulativeCount(type, k);
                    int len;
                    // Each match is recorded at most once because of the break, even when its mask
                    // names several levels. With level lengths 3 and 4, level 1 covers animations
                    // 3 to 6.
                    if(anim >= levelStart && anim < (levelStart + (len = MapRenderer.readTableField(type, 4, k))))
                    {
                        StageScreen.choiceValues[StageScreen.choiceCount++] = j;
                        break;
                    }
                }

            }
            entryOff += 11;
        }

    }

    /**
     * Sums the lengths of the levels before level, which gives the first animation of that level.
     * Level 0 gives 0, and with lengths 3, 4 and 5, level 2 gives 7.
     */
    private static int cumulativeCount(int type, int level)
    {
        int n = 0;
        for(int j = 0; j < level; j++)
            n += MapRenderer.readTableField(type, 4, j);

        return n;
    }

    private static int findLevelIndex(int objectIdx, int anim)
    {
        int level;
        short type = StageScreen.objects[objectIdx][0];
        int levels;
        level = (levels = MapRenderer.readTableField(type, 3, -1)) - 1;
        // Returns the highest level that starts at or before anim, defaulting to the last. With
        // lengths 3, 4 and 5, anim 5 gives 1 and anim 8 gives 2.
        for(int j = 1; j < levels; j++)
            if(anim < BattleScreen.cumulativeCount(type, j))
            {
                level = j - 1;
                break;
            }

        return level;
    }

    /**
     * Reads byte off of an 11-byte action entry. Offsets 3, 6 and 7 are unsigned, from 0 to 255.
     * Every other offset is sign-extended, so a byte of 0xFF reads as -1 at offset 9 but as 255 at
     * offset 6. startAction's check for target key -1 depends on that.
     */
    static int readAttribute(int entry, int off)
    {
        int v = StageScreen.actionData[entry * 11 + off] & 0xff;
        if(off == 6 || off == 7 || off == 3)
            return v;
        else
            return (byte)v;
    }

    /**
     * Starts action entry on the hovered object, so hoverObject must be valid. It works out the
     * repeat count and the time step, places and faces the player, sets the animations of the
     * player, the object and an optional effect sprite, and moves to screen 5. When applyRewards
     * is false, skipRewards stays set until updateAction clears it.
     */
    static void startAction(int entry, boolean applyRewards)
    {
        if(!applyRewards)
            GameCanvas.skipRewards = true;
        StageScreen.activeAction = (byte)entry;
        Sprite player = GameCanvas.actors[0];
        StageScreen.actionObjectSprite = StageScreen.objectSprites[StageScreen.hoverObject];
        // Attribute 8 packs a repeat count in bits 1 to 7 and a hide-player flag in bit 0.
        StageScreen.actionRepeats = (byte)((BattleScreen.readAttribute(StageScreen.activeAction, 8) & 0xfe) >> 1);
        // This uses the player's animation as it is now, before the setSeq below, so the frame
        // count comes from the sequence playing at the start.
        StageScreen.actionFrames = (StageScreen.actionRepeats & 0xff) * player.totalFrames(player.anim);
        StageScreen.actionMinutes = BattleScreen.findRecordIndex(BattleScreen.readAttribute(StageScreen.activeAction, 5), 2);
        // Progress per tick is computed in 8.8: a duration of 24 and 30 minutes give 512 ticks and
        // a progress step of 1500.
        // A repeat count of 0 ends the action at once in updateAction; its clock keeps the normal rate.
        int ticks = (StageScreen.actionFrames << 8) / 12;
        StageScreen.timeStep = ticks == 0 ? 100L : (StageScreen.actionMinutes * 100 << 8) / ticks;
        // Multiplying by 60 and then dividing by 60 leaves 1000 gameTime units per minute. A
        // 30-minute action therefore ends 30000 units later, which updateClock shows as 30 clock
        // minutes.
        StageScreen.actionEndTime = StageScreen.gameTime + StageScreen.actionMinutes * 60L * 1000L / 60L;
        StageScreen.actionRepeatsDone = 0;
        StageScreen.actionHidesPlayer = (BattleScreen.readAttribute(StageScreen.activeAction, 8) & 1) == 1;
        StageScreen.actionTargetKey = BattleScreen.readAttribute(StageScreen.activeAction, 9);
        short type = StageScreen.objects[StageScreen.hoverObject][0];
        int target;
        // Target key -1 acts on the hovered object and moves the player to its destination when it
        // has one. For types 5 and 20 without a destination, the action is dropped and the game
        // returns to screen 0. Any other key finds its entity by key, and that entity must have a
        // destination.
        if(StageScreen.actionTargetKey == -1)
        {
            int anchor[];
            if((anchor = MapRenderer.computeEntityDestination(StageScreen.hoverObject)) == null)
            {
                if(type == 5 || type == 20)
                {
                    GameCanvas.nextScreen = 0;
                    return;
                }
            } else
            {
                player.x = anchor[0] << 8;
                player.y = anchor[1] << 8;
            }
            target = StageScreen.hoverObject;
        } else
        {
            int found;
            int anchor[] = MapRenderer.computeEntityDestination(found = MapRenderer.findEntityByKey());
            player.x = anchor[0] << 8;
            player.y = anchor[1] << 8;
            target = found;
            type = StageScreen.objects[target][0];
        }
        player.setSeq(BattleScreen.readAttribute(StageScreen.activeAction, 6));
        player.flags = 0;
        // The grid position before the move is kept so that updateAction can put the player back
        // when the action ends.
        GameCanvas.actionStartPosition[0] = GameCanvas.characters[0].position[0];
        GameCanvas.actionStartPosition[1] = GameCanvas.characters[0].position[1];
        // The player's 8.8 screen position is turned into pixels, the camera is added, and 25 is
        // taken off for the map's top offset. The result is stored as the player's grid position.
        StageScreen.worldToGrid((player.x >> 8) - 0 + StageScreen.cameraX, (player.y >> 8) - 25 + StageScreen.cameraY, GameCanvas.characters[0].position);
        int cell;
        if(!StageScreen.isCellBlocked(cell = StageScreen.getCell(GameCanvas.characters[0].position[0], GameCanvas.characters[0].position[1]), GameCanvas.characters[0].position[0], GameCanvas.characters[0].position[1], -1) && (cell & 3) != 1)
        {
            // face the middle of the object being used
            int bounds[];
            int centerX = (bounds = StageScreen.objectSprites[StageScreen.hoverObject].fillBuffer())[0] + (bounds[2] - bounds[0] >> 1);
            if(player.x > centerX)
                player.flags = 1;
            else
                player.flags = 0;
        } else
        {
            // On a blocked cell, or one whose low bits are 1, the player copies the target
            // sprite's facing instead.
            player.flags = StageScreen.objectSprites[target].flags;
        }
        int kind;
        // Kinds 10 and 60, and object types 24, 5 and 20, turn the player against the target's
        // facing, so a target flag of 0 gives the player 1.
        if((kind = BattleScreen.readAttribute(entry, 5)) == 10 || type == 24 || type == 5 || type == 20 || kind == 60)
        {
            if(StageScreen.objectSprites[target].flags == 0)
                player.flags = 1;
            else
                player.flags = 0;
        }
        // The object's animation is saved here and restored by updateAction.
        StageScreen.savedObjectAnim = StageScreen.actionObjectSprite.anim;
        int animOffset = BattleScreen.readAttribute(StageScreen.activeAction, 4);
        int spriteState = StageScreen.objectSprites[StageScreen.hoverObject].anim;
        int level = BattleScreen.findLevelIndex(StageScreen.hoverObject, spriteState);
        int base = BattleScreen.cumulativeCount(StageScreen.objects[StageScreen.hoverObject][0], level);
        // The object plays attribute 4's offset inside its current level. With lengths 3 and 4 and
        // anim 5, the level is 1 and the base is 3, so an offset of 2 gives sequence 5.
        StageScreen.actionObjectSprite.setSeq(base + animOffset);
        GameCanvas.nextScreen = 5;
        int effect;
        // Attribute 10 reads as -1 when the byte is 0xFF, and the mask turns it back into 255,
        // which means there is no effect sprite.
        if((effect = BattleScreen.readAttribute(StageScreen.activeAction, 10) & 0xff) != 255)
        {
            GameCanvas.extraActors[0].x = player.x;
            GameCanvas.extraActors[0].y = player.y;
            GameCanvas.extraActors[0].flags = player.flags;
            GameCanvas.extraActors[0].setSeq(effect);
        }
        if(GameCanvas.nextScreen == 5 && GameCanvas.screen == 2)
            GameCanvas.skipFocusUpdate = true;
    }

    /**
     * Called each frame while an action runs. Repeat counts from 1 to 126 end once that many
     * completed loops of the player's animation have been counted. Counts of 0 and 127 end on the
     * first call.
     */
    static void updateAction()
    {
        Sprite player = GameCanvas.actors[0];
        boolean finished = false;
        if(StageScreen.actionRepeats > 0 && StageScreen.actionRepeats < 127)
        {
            if(player.isAtEnd())
                StageScreen.actionRepeatsDone++;
            if(StageScreen.actionRepeatsDone == StageScreen.actionRepeats)
                finished = true;
        } else
        {
            finished = true;
        }
        if(finished)
        {
            Actor u = GameCanvas.characters[0];
            int kind;
            // Kinds 2 and 3 set stageState[30]. Kind 3 also sets stageState[29], resets the
            // palette slot for the current gender, reloads the sprite sets and places the player
            // with 7 + 2 × gender.
            if((kind = BattleScreen.readAttribute(StageScreen.activeAction, 5)) == 2 || kind == 3)
            {
                StageScreen.stageState[30] = 1;
                if(kind == 3)
                {
                    StageScreen.stageState[29] = 1;
                    Actor.nextPaletteSlot[GameCanvas.gender] = 0;
                    Actor.loadSpriteSets(false);
                    u.placeUnit(7 + GameCanvas.gender * 2, 0, true);
                }
            }
            StageScreen.actionObjectSprite.setSeq(StageScreen.savedObjectAnim);
            StageScreen.actionHidesPlayer = false;
            StageScreen.timeStep = 100L;
            // The clock jumps to the planned end time whatever the animation's length was.
            StageScreen.gameTime = StageScreen.actionEndTime;
            if(!GameCanvas.skipRewards)
            {
                // The record's stat block starts at byte 6. After it comes a count of condition
                // entries, each with a 16-bit condition, a change count and two bytes for each
                // change.
                int offset = StageScreen.actionKindOffsets[BattleScreen.findRecordIndex(kind, -1)];
                BattleScreen.applyStatBlock(u, StageScreen.actionKinds, offset + 6, false, false);
                int pos = offset + (7 + (StageScreen.actionKinds[offset + 6 + 0] & 0xff) * 2);
                int count = StageScreen.actionKinds[pos] & 0xff;
                pos++;
                // apply the counter changes of the first entry whose condition holds
                for(int j = 0; j < count; j++)
                {
                    // The high byte is not masked, so a high byte of 0x80 or more makes the
                    // condition negative.
                    int condition = (StageScreen.actionKinds[pos + 0] & 0xff) | StageScreen.actionKinds[pos + 1] << 8;
                    int changes = StageScreen.actionKinds[pos + 2] & 0xff;
                    if(Actor.checkCondition(condition, null, false))
                    {
                        pos += 3;
                        for(int k = 0; k < changes; k++)
                        {
                            int code = StageScreen.actionKinds[pos + 0] & 0xff;
                            int amount = StageScreen.actionKinds[pos + 1] & 0xff;
                            // Code bit 5 picks clock fields over progress flags, and bits 6 and 7
                            // equal to 128 store the amount instead of adding it. The low five
                            // bits name the field, so 0xA5 sets clock field 5 to the amount, and
                            // 0x03 adds the amount to progress flag 3.
                            boolean persistent = (code & 0x20) != 0;
                            int op = code & 0xc0;
                            int counter = code & 0x1f;
                            if(persistent)
                            {
                                if(op == 128)
                                    Actor.setClockField(counter, amount);
                                else
                                    Actor.setClockField(counter, StageScreen.stageState[counter] + amount);
                            } else
                            if(op == 128)
                                Actor.setProgressFlag(counter, amount);
                            else
                                Actor.setProgressFlag(counter, StageScreen.stageState[counter] + amount);
                            pos += 2;
                        }

                        break;
                    }
                    // Entries that fail are skipped whole, 3 bytes plus 2 bytes per change.
                    pos += 3 + changes * 2;
                }

            }
            GameCanvas.skipRewards = false;
            player.setSeq(0);
            u.position[0] = GameCanvas.actionStartPosition[0];
            u.position[1] = GameCanvas.actionStartPosition[1];
            // When the rewards produced no stat lines, the turn ends here. Otherwise the game
            // moves to screen 7.
            if(StageScreen.statChangeLines[0] == null)
            {
                Actor.endTurn();
                GameCanvas.redrawAll = true;
                return;
            }
            GameCanvas.nextScreen = 7;
        }
    }

    /**
     * Draws the gauge for one player stat. findRangeIndex fills in the current range's lower
     * bound, upper bound and level. Three sprite layers are drawn, each clipped to the level's
     * width, and a 2-pixel bar shows progress inside the range.
     */
    static void drawStatBar(Graphics g, int stat, int x, int y, int color)
    {
        int value = GameCanvas.characters[0].stats[stat];
        int range[] = {0, 0, 0};
        Actor.findRangeIndex(stat, value, range);
        int level = range[2];
        for(int k = 0; k < 3; k++)
        {
            int frame = -1;
            if(k == 0)
            {
                frame = 0;
            } else
            if(k == 1)
            {
                // An empty range ends drawing here, before any division by its size. The bar below
                // is therefore reached only when range[1] exceeds range[0].
                if(range[1] <= range[0])
                    return;
                frame = 4;
                int left = 1 + x;
                // Each level adds 11 pixels, and the partial level adds up to 9 more. Level 2 with
                // a value of 50 in 0 to 100 clips at 22 + 4 = 26 pixels.
                g.setClip(left, y, left + level * 11 + 9 * (value - range[0]) / (range[1] - range[0]) - left, 220);
            } else
            if(k == 2)
            {
                // The top layer picks frame 1 for levels up to 2, frame 2 for level 3 and frame 3
                // above that.
                if(level <= 2)
                    frame = 1;
                else
                if(level <= 3)
                    frame = 2;
                else
                    frame = 3;
                int left;
                int width = (left = 1 + x) + level * 11 - left;
                g.setClip(left, y, width, 220);
            }
            if(frame >= 0)
                GameCanvas.uiSprites[4].drawSpriteTransformed(g, frame, 0, x, y, 0, 0, 0);
        }

        // With a value of 50 in 0 to 100, the bar is 56 × 50 / 100 - 2 = 26 pixels wide.
        int barWidth = 56 * (value - range[0]) / (range[1] - range[0]) - 2;
        g.setClip(x + 1, y + 5, barWidth, 2);
        g.setColor(color);
        g.fillRect(x + 1, y + 5, barWidth, 2);
    }

    /**
     * Animates the player's stat changes using GameCanvas.screenFrames. Frame 0 sets stats 13 to
     * 29 back to their before-values. Later frames give each line a 20-frame slot and redraw every
     * row's box, with the active row counting its number from before to after. Five frames after
     * the last slot, the after-values are set and the next screen is chosen.
     */
    static void drawStatChanges(Graphics g)
    {
        int row = 0;
        Actor u = GameCanvas.characters[0];
        if(StageScreen.statChangeSprites == null)
        {
            StageScreen.statChangeSprites = new Sprite[StageScreen.statChangeLines.length];
            for(int k = StageScreen.statChangeSprites.length - 1; k >= 0; k--)
                StageScreen.statChangeSprites[k] = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);

        }
        if(GameCanvas.screenFrames == 0)
        {
            for(int k = 13; k <= 29; k++)
                if(StageScreen.statChangePairs != null)
                    u.stats[k] = StageScreen.statChangePairs[k << 1];

        } else
        {
            int slot = 0;
            // each changed stat animates for 20 ticks, one row after another
            int activeRow = (GameCanvas.screenFrames - 1) / 20;
            int step = GameCanvas.screenFrames - 1 - activeRow * 20;
            for(int n = 0; n < StageScreen.statChangeLines.length; n++)
            {
                String line;
                if((line = StageScreen.statChangeLines[n]) == null)
                    continue;
                int stat;
                // 35 is '#', so the number after it is the stat index. A stat 26 line is swapped
                // into the last slot. It uses a time slot but draws no box, so placing it last
                // keeps the drawn boxes next to each other.
                if((stat = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.length()))) == 26 && n < StageScreen.statChangeLines.length - 1)
                {
                    line = StageScreen.statChangeLines[StageScreen.statChangeLines.length - 1];
                    StageScreen.statChangeLines[StageScreen.statChangeLines.length - 1] = StageScreen.statChangeLines[n];
                    StageScreen.statChangeLines[n] = line;
                    if(line == null)
                        continue;
                    stat = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.length()));
                }
                if(stat == 26)
                {
                    if(row == activeRow && step < 20)
                    {
                        int from = StageScreen.statChangePairs[(stat << 1) + 0];
                        int to = StageScreen.statChangePairs[(stat << 1) + 1];
                        // The ratio is 8.8 and reaches 256 at step 19. From 10 to 30 at step 10,
                        // the ratio is 134 and the stat shows 10 + 10 = 20.
                        int ratio = (step << 8) / 19;
                        // Stat 26 never drops below its current value during the count, so only
                        // rises are animated.
                        u.stats[26] = Math.max(u.stats[26], Math.min(from + ((to - from) * ratio >> 8), to));
                        GameCanvas.dirtyFlags |= 8;
                    }
                } else
                {
                    g.setClip(0, 0, 176, 220);
                    // Each row is a box 26 pixels tall, starting at pixel 62.
                    int top = 62 + row * 26;
                    Actor.drawBox(g, 57, top, 117, 27, 3902177, 16777215, 0);
                    int barColor;
                    if(line.charAt(0) == '+')
                    {
                        StageScreen.statChangeSprites[n].setSeq(77);
                        barColor = 64695;
                    } else
                    {
                        StageScreen.statChangeSprites[n].setSeq(78);
                        barColor = 16736856;
                    }
                    GameCanvas.font.drawText(g, line.substring(1, line.indexOf(35)), 59, top + 6, 20, 0);
                    if(row == activeRow && step < 20)
                    {
                        int from = StageScreen.statChangePairs[stat << 1];
                        int to;
                        int delta = (to = StageScreen.statChangePairs[(stat << 1) + 1]) - from;
                        int current = from + (delta * ((step << 8) / 19) >> 8);
                        if(delta > 0)
                        {
                            if(step == 0)
                            {
                                GloftPSNI.playSound(stat >= 18 && stat <= 23 ? -1 : -1);
                                // On a rise, the first step of stats 24, 25, 15, 28, 29 and 34
                                // also calls GameUi2.countDown.
                                if(stat == 24 || stat == 25 || stat == 15 || stat == 28 || stat == 29 || stat == 34)
                                    GameUi2.countDown();
                            }
                            // The count is clamped at to in its own direction, so it never
                            // overshoots the end.
                            u.stats[stat] = Math.min(current, to);
                        } else
                        if(delta < 0)
                        {
                            if(step == 0)
                                GloftPSNI.playSound(stat >= 18 && stat <= 23 ? -1 : -1);
                            u.stats[stat] = Math.max(current, to);
                        }
                    }
                    BattleScreen.drawStatBar(g, stat, 59, top + 17, barColor);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.fillRect(160, top, 16, 26);
                    StageScreen.statChangeSprites[n].x = 40960;
                    StageScreen.statChangeSprites[n].y = top << 8;
                    StageScreen.statChangeSprites[n].draw(g);
                    // Only the active row's icon animates. The others are held on their first
                    // frame.
                    if(row == activeRow)
                    {
                        StageScreen.statChangeSprites[n].advance();
                    } else
                    {
                        StageScreen.statChangeSprites[n].frame = 0;
                        StageScreen.statChangeSprites[n].frameTime = 0;
                    }
                    GameCanvas.font.drawText(g, Integer.toString(u.stats[stat]), 157, top + 7 + 5, 24, 0);
                }
                row++;
            }

        }
        // With three rows, this happens when screenFrames is 66. Because row is counted again each
        // frame, the finish waits for every line, including a stat 26 line.
        if(GameCanvas.screenFrames - 1 == row * 20 + 5)
        {
            for(int k = 13; k <= 29; k++)
            {
                if(StageScreen.statChangePairs != null)
                    u.stats[k] = StageScreen.statChangePairs[(k << 1) + 1];
                if(k == 26)
                    GameCanvas.dirtyFlags |= 8;
            }

            // After the finish, auto play goes to screen 16 and a unit target to screen 13.
            // Otherwise the turn ends, and the game shows screen 19 when the player's flags[17] is
            // set and the first Actor message starts with '!', or else goes back to screen 0.
            if(GameCanvas.autoPlay)
            {
                GameCanvas.nextScreen = 16;
                return;
            }
            if(StageScreen.targetCharacter != -1)
            {
                GameCanvas.nextScreen = 13;
                return;
            }
            Actor.endTurn();
            if(u.flags[17] > 0 && Actor.messageQueue.size() > 0 && ((String)Actor.messageQueue.elementAt(0)).charAt(0) == '!')
            {
                GameCanvas.nextScreen = 19;
                return;
            }
            GameCanvas.screen = 0;
            GameCanvas.redrawAll = true;
        }
    }

    /**
     * Runs the AI for every ready unit from 1 to 63, and for the player only in auto play. Each
     * unit's squared distance to the player is stored divided by 256, so a gap of 512 on one axis
     * gives 1024.
     */
    static void updateUnits()
    {
        int dist[] = {0, 0};
        StageScreen.nearestIconUnit = -1;
        if(GameCanvas.autoPlay)
            GameCanvas.characters[0].updateAi();
        for(int k = 1; k < 64; k++)
            if(GameCanvas.characters[k] != null && GameCanvas.characters[k].isReady())
            {
                GameCanvas.characters[k].updateAi();
                dist[0] = GameCanvas.characters[0].position[0] - GameCanvas.characters[k].position[0];
                dist[0] = dist[0] * dist[0] >> 8;
                dist[1] = GameCanvas.characters[0].position[1] - GameCanvas.characters[k].position[1];
                dist[1] = dist[1] * dist[1] >> 8;
                GameCanvas.characters[k].playerDistSq = dist[0] + dist[1];
                // The nearest unit that has an overlay icon becomes nearestIconUnit. On a tie, the lower
                // index is kept.
                if(GameCanvas.characters[k].sprite != null && (StageScreen.nearestIconUnit == -1 || GameCanvas.characters[k].playerDistSq < GameCanvas.characters[StageScreen.nearestIconUnit].playerDistSq))
                    StageScreen.nearestIconUnit = k;
            }

        // highlightDrawn is cleared on each update so the highlight can be drawn again in the next
        // frame.
        StageScreen.highlightDrawn = false;
    }

    /**
     * Runs only in the action state. It advances the sprite and refreshes the stats of each ready
     * unit from 1 to 63, never the player.
     */
    static void updateSprites()
    {
        if(!Actor.isInActionState())
            return;
        for(int k = 1; k < 64; k++)
            if(GameCanvas.characters[k] != null && GameCanvas.characters[k].isReady())
            {
                GameCanvas.actors[GameCanvas.characters[k].flags[5]].advance();
                GameCanvas.characters[k].refreshStats();
            }

    }

    /**
     * Loads the action tables from resource "/10". Entry 0 holds a count followed by 11-byte
     * action entries, entry 1 the type text ids, and entry 2 the action kind records, with their
     * count in the first byte. The offset walk follows the layout that updateAction reads, so a
     * record with 2 stat pairs and one condition holding one change takes 7 + 4 + 1 + 3 + 2 = 17
     * bytes. If an exception occurs, the fields keep whatever was loaded before it.
     */
    static void loadActionData()
    {
        try
        {
            GloftPSNI.openResource("/10");
            GloftPSNI.seekEntry(0);
            StageScreen.actionEntryCount = GloftPSNI.readUnsignedByte();
            StageScreen.actionData = new byte[StageScreen.actionEntryCount * 11];
            GloftPSNI.readBytes(StageScreen.actionData);
            StageScreen.typeTextIds = GloftPSNI.loadEntry(1);
            StageScreen.actionKinds = GloftPSNI.loadEntry(2);
            StageScreen.actionKindCount = StageScreen.actionKinds[0] & 0xff;
            StageScreen.actionKindOffsets = new int[StageScreen.actionKindCount];
            // One timer is allocated for each action kind.
            StageScreen.timers = new long[StageScreen.actionKindCount];
            int pos = 1;
            // each record: 6 header bytes, a stat block, then a list of conditional counter changes
            for(int k = 0; k < StageScreen.actionKindCount; k++)
            {
                StageScreen.actionKindOffsets[k] = pos;
                pos += 7 + (StageScreen.actionKinds[pos + 6 + 0] & 0xff) * 2;
                int count = StageScreen.actionKinds[pos] & 0xff;
                pos++;
                for(int n = 0; n < count; n++)
                    pos += 3 + (StageScreen.actionKinds[pos + 2] & 0xff) * 2;

            }

            // The resource is closed only after a successful read. An exception skips this call.
            GloftPSNI.closeResource();
        }
        catch(Exception e)
        {
        }
    }
}
