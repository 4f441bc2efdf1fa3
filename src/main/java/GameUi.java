/**
 * Plays the per-track scripts and draws the HUD, slide message box, dialog queue, cursor and
 * banners, all through GameCanvas statics.
 */
final class GameUi {
    // Runs the script of one track; returns true once the track has no script left.
    private static boolean stepTrack(int track) {
        int[] cell;
        // -1 marks a track whose script has finished.
        if (GameCanvas.trackOffsets[track] == -1) {
            return true;
        }
        // The counter is bumped before the comparison, and nothing in this method resets it. Each
        // record's duration is therefore the absolute tick at which it fires, counted from the
        // counter's start. The glide set-up below divides by nextDue - ticks on the same basis.
        // Example: a counter at 9 and a record duration of 10 fire on this call.
        GameCanvas.trackTicks[track]++;
        // Only equality triggers a record, so it runs on exactly one tick; on every other tick the
        // else branch below applies the current glide step instead.
        short dur = GameUi2.readShortLE(GameCanvas.sceneData, GameCanvas.trackOffsets[track]);
        if (GameCanvas.trackTicks[track] == dur) {
            // Record layout: duration (2 bytes), command count (1 byte), then the commands.
            int p = GameCanvas.trackOffsets[track] + 2;
            // Masked with 0xFF, so counts up to 255 read as positive. A count of 0 runs no
            // commands but still moves the offset past the 3-byte header to the next record.
            int commandCount = GameCanvas.sceneData[p++] & 0xFF;
            // Scratch output for worldToGrid and getObjectCell, shared by all commands of
            // this record.
            cell = new int[]{0, 0};
            // Each command is one opcode byte followed by operands that its case consumes by
            // advancing p. The operand sizes must match the data exactly, because the next opcode
            // is read wherever p ends. An opcode with no case consumes only its own byte.
            for (int i = 0; i < commandCount; i++) {
                switch (GameCanvas.sceneData[p++] & 0xFF) {
                    // Command 11: two shorts x and y. The camera and cameraTarget jump to the
                    // point together with no glide, and lastCameraX/Y are set to -10000. A pending
                    // nextScreen of 1 is turned into -1; other pending values are left alone.
                    case 11: {
                        int mx = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        int my = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        // A negative x names a marker by its negated id: x -5 looks up marker 5
                        // through findMarkerById. Entries 2 and 3 of that object become the point,
                        // and the y just read is discarded.
                        if (mx < 0) {
                            short[] tile = StageScreen.objects[MapRenderer.findMarkerById(-mx)];
                            mx = tile[2];
                            my = tile[3];
                        }
                        StageScreen.lastCameraX = -10000;
                        StageScreen.lastCameraY = -10000;
                        StageScreen.cameraX = mx;
                        StageScreen.cameraY = my;
                        GameCanvas.cameraTargetX = mx;
                        GameCanvas.cameraTargetY = my;
                        // Only a pending request for screen 1 is cancelled here. Both branches
                        // break, so the command ends the same way either way.
                        if (GameCanvas.nextScreen == 1) {
                            GameCanvas.nextScreen = -1;
                            break;
                        } else {
                            break;
                        }
                    }
                    // Command 12: as command 11, except that a literal point is moved up and left
                    // by 88 and 87 before use, so (200, 150) puts the camera at (112, 63). A
                    // marker point is used unshifted.
                    case 12: {
                        int mx = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        int my = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        if (mx < 0) {
                            short[] tile = StageScreen.objects[MapRenderer.findMarkerById(-mx)];
                            mx = tile[2];
                            my = tile[3];
                        } else {
                            mx -= 88;
                            my -= 87;
                        }
                        StageScreen.lastCameraX = -10000;
                        StageScreen.lastCameraY = -10000;
                        StageScreen.cameraX = mx;
                        StageScreen.cameraY = my;
                        GameCanvas.cameraTargetX = mx;
                        GameCanvas.cameraTargetY = my;
                        if (GameCanvas.nextScreen == 1) {
                            GameCanvas.nextScreen = -1;
                            break;
                        } else {
                            break;
                        }
                    }
                    // Command 13: one actor byte plus two ignored bytes. focusIndex becomes that
                    // actor's flags[13]. While focusIndex is 0 or more, kind 1 tracks below return
                    // before setting up a camera glide unless ticks and commandCount are both 0.
                    case 13: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        // The actor index is relative to runningFirstTrack; the two bytes after it are
                        // skipped.
                        GameCanvas.focusIndex = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx].flags[13];
                        p += 2;
                        break;
                    }
                    // Command 21: two shorts place the track's sprite at a world point at once.
                    // For an actor track, the same point also goes through worldToGrid, so the
                    // sprite and the actor hold one position in two different units.
                    case 21: {
                        short sx = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short sy = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        // trackSprites keeps 8.8 fixed point: x 30 is stored as 7680.
                        GameCanvas.trackSprites[track].x = sx << 8;
                        GameCanvas.trackSprites[track].y = sy << 8;
                        if (GameCanvas.trackActors[track] != null) {
                            StageScreen.worldToGrid(sx, sy, cell);
                            GameCanvas.trackActors[track].setPosition(cell[0], cell[1]);
                            break;
                        } else {
                            // Without an actor, the sprite instance that is this very trackSprites[track] is
                            // found by identity and its state recorded at movedObjectSlot, which is not
                            // advanced here. If none matches, nothing is recorded.
                            int objectIndex = 0;
                            // The scan compares references, not coordinates, and stops at the
                            // first object sprite that is the track's own sprite instance.
                            while (objectIndex < StageScreen.objectSprites.length && StageScreen.objectSprites[objectIndex] != GameCanvas.trackSprites[track]) {
                                objectIndex++;
                            }
                            if (objectIndex < StageScreen.objectSprites.length) {
                                GameCanvas.movedObjectIndices[GameCanvas.movedObjectSlot] = objectIndex;
                                GameCanvas.movedObjectX[GameCanvas.movedObjectSlot] = GameCanvas.trackSprites[track].x;
                                GameCanvas.movedObjectY[GameCanvas.movedObjectSlot] = GameCanvas.trackSprites[track].y;
                                GameCanvas.movedObjectAnims[GameCanvas.movedObjectSlot] = GameCanvas.trackSprites[track].frame;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // Command 22: one short animation id. frame is set to -1 before setSeq. The
                    // two branches then differ only in bookkeeping: an actor track is made active,
                    // while an object track records the resulting frame for movedObjectSlot.
                    case 22: {
                        short anim = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        GameCanvas.trackSprites[track].frame = -1;
                        GameCanvas.trackSprites[track].setSeq(anim);
                        if (GameCanvas.trackActors[track] != null) {
                            // Animations 48 to 52 inclusive also call playSound(-1).
                            if (anim >= 48 && anim <= 52) {
                                GloftPSNI.playSound(-1);
                            }
                            GameCanvas.trackActors[track].active = true;
                            break;
                        } else {
                            // Recorded after setSeq, so the track keeps the frame value
                            // setSeq left.
                            GameCanvas.movedObjectAnims[GameCanvas.movedObjectSlot] = GameCanvas.trackSprites[track].frame;
                            // The animIds entry is read as unsigned.
                            if ((GameCanvas.trackSprites[track].sprite.animIds[anim] & 255) == 1) {
                                // When the sprite's animIds entry for this animation is 1, only
                                // lastCameraX is set to -10000; lastCameraY keeps its value.
                                StageScreen.lastCameraX = -10000;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // Commands 23 and 24 each take a 4-byte little-endian mask. Command 23 sets
                    // those bits in the sprite flags, so flags 0x5 with mask 0x2 become 0x7.
                    case 23: {
                        int mask = GameUi2.readIntLE(GameCanvas.sceneData, p);
                        p += 4;
                        GameCanvas.trackSprites[track].flags |= mask;
                        break;
                    }
                    // Clears with the complement of the mask: mask 0x4 turns flags 0x7 into 0x3,
                    // and bits that are already clear stay clear.
                    case 24: {
                        int mask = GameUi2.readIntLE(GameCanvas.sceneData, p);
                        p += 4;
                        GameCanvas.trackSprites[track].flags &= ~mask;
                        break;
                    }
                    // Command 100: a wait-mode byte and a tick short. Either one holds the whole
                    // scene in tickScene. Mode 1 waits for select, mode 2 waits for select or one
                    // of the keys listed there, and the countdown ends the wait on its own.
                    case 100: {
                        GameCanvas.sceneWaitMode = GameUi2.readByte(GameCanvas.sceneData, p++);
                        short waitTicks = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        // A zero or negative count means no countdown (-1); tickScene then
                        // waits on sceneWaitMode alone.
                        GameCanvas.sceneWaitTicks = waitTicks > 0 ? waitTicks : -1;
                        break;
                    }
                    // Command 101: one actor byte, relative to runningFirstTrack. tickScene then
                    // holds the script while that actor's flags[2] is 61 and lets go as soon as it
                    // changes.
                    case 101: {
                        GameCanvas.sceneWaitActor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + GameUi2.readByte(GameCanvas.sceneData, p++)];
                        break;
                    }
                    // Command 102: a text id and a hold byte. showMessage sets messageWaiting,
                    // which alone stops tickScene until drawMessageBox closes the box; a hold byte
                    // of 0 lifts that at once.
                    case 102: {
                        short textId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        byte hold = GameUi2.readByte(GameCanvas.sceneData, p++);
                        showMessage(GloftPSNI.getString(textId));
                        // Flag 0 clears messageWaiting at once, so the script continues while the text
                        // slides.
                        if (hold == 0) {
                            GameCanvas.messageWaiting = false;
                            break;
                        } else {
                            break;
                        }
                    }
                    // Command 103: a text id, a style byte and an icon byte. The style picks the
                    // dialog's centre y: 0 gives 148, 2 gives 83, and anything else 100.
                    // drawDialog later reads iconId to choose the speaker name. The message uses
                    // the wide layout with sender id 0.
                    case 103: {
                        short textId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        byte style = GameUi2.readByte(GameCanvas.sceneData, p++);
                        GameCanvas.iconId = GameUi2.readByte(GameCanvas.sceneData, p++);
                        queueMessage(GloftPSNI.getString(textId), style == 0 ? 148 : style == 2 ? 83 : 100, 0, false);
                        break;
                    }
                    // Command 104: a text id and one ignored byte. The text is queued as a compact
                    // alert whose sender id is Actor.getBaseValue(), which also decides the alert
                    // sound.
                    case 104: {
                        short textId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        p++;
                        queueAlert(GloftPSNI.getString(textId), Actor.getBaseValue());
                        break;
                    }
                    // Command 105: two text ids, an ignored byte and a flag byte. A second id of 0
                    // or less leaves the first text alone; otherwise the two texts are joined by a
                    // newline. The flag byte is passed as true only when positive.
                    case 105: {
                        short firstId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        String text = GloftPSNI.getString(firstId);
                        short secondId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        if (secondId > 0) {
                            text = new StringBuffer().append(text).append('\n').append(GloftPSNI.getString(secondId)).toString();
                        }
                        p++;
                        Actor.setPendingText(text, Actor.getBaseValue(), GameUi2.readByte(GameCanvas.sceneData, p++) > 0);
                        break;
                    }
                    // Command 106: one byte. A positive value starts the blink border with a fresh
                    // 40-frame count; zero or negative stops it.
                    case 106: {
                        setBlinking(GameUi2.readByte(GameCanvas.sceneData, p++) > 0);
                        break;
                    }
                    // Command 107: three fixed 3-byte entries, each an id byte and a delta short,
                    // so it always consumes 9 bytes. It fills statChangePairs and up to three
                    // statChangeLines, applies the deltas to unit 0 and then requests screen 7.
                    case 107: {
                        Actor player = GameCanvas.characters[0];
                        // Allocated once from unit 0's parameter count, two ints per parameter:
                        // index 2x holds the old value, 2x+1 the new one; 40 stats give 80 ints.
                        if (StageScreen.statChangePairs == null) {
                            StageScreen.statChangePairs = new int[player.stats.length << 1];
                        }
                        // Lines left by an earlier command 107 are cleared first, so an entry with
                        // a negative id leaves its line null.
                        for (int j = 0; j < StageScreen.statChangeLines.length; j++) {
                            StageScreen.statChangeLines[j] = null;
                        }
                        // The old and new values both start at the current stats, so any stat that
                        // no entry touches shows equal values.
                        for (int x = 0; x < player.stats.length; x++) {
                            StageScreen.statChangePairs[x << 1] = player.stats[x];
                            StageScreen.statChangePairs[(x << 1) + 1] = player.stats[x];
                        }
                        int entry = 0;
                        while (entry < 3) {
                            byte id = GameUi2.readByte(GameCanvas.sceneData, p);
                            // A negative id marks an unused entry. It is skipped, but p still
                            // advances by 3 at the loop end.
                            if (id >= 0) {
                                // The delta is read at p + 1 without moving p; the fixed p += 3 at
                                // the loop end steps over the id and the delta together.
                                int delta = GameUi2.readShortLE(GameCanvas.sceneData, p + 1);
                                // Ids above 36 act on stat 34 of another unit: 37 copies from
                                // characters[1], any other from characters[12]. Unit 0 first takes
                                // that unit's current value, both overlayCleared entries go to 0,
                                // and the source unit gets the delta. The code then carries on as
                                // id 34, so unit 0 gets the delta too.
                                if (id > 36) {
                                    int srcIdx = id == 37 ? 1 : 12;
                                    Actor src = GameCanvas.characters[srcIdx];
                                    GameCanvas.characters[0].stats[34] = src.stats[34];
                                    id = 34;
                                    GameCanvas.overlayCleared[0] = 0;
                                    GameCanvas.overlayCleared[1] = 0;
                                    src.adjustStat(34, delta);
                                } else if (id == 26) {
                                    // For id 26 the stored value is an exponent: a delta of 3
                                    // becomes 1 << 3 = 8 before doubleDuringCountdown is applied.
                                    delta = GameUi2.doubleDuringCountdown(1 << delta);
                                } else if (id == 27) {
                                    // For id 27 the delta is scaled by 5, so 4 becomes 20; the
                                    // display and adjustStat both use the scaled value.
                                    delta *= 5;
                                }
                                // Index 2 * id + 1 is the new-value slot of the pair, so id 27
                                // uses index 55 and id 34 uses 69.
                                int si = (id << 1) + 1;
                                StageScreen.statChangePairs[si] = StageScreen.statChangePairs[si] + delta;
                                int lo = Actor.getStatField(id, 2);
                                int hi = Actor.getStatField(id, 3);
                                // Only the displayed new value is clamped to lo..hi; adjustStat
                                // below still gets the unclamped delta.
                                if (StageScreen.statChangePairs[si] < lo) {
                                    StageScreen.statChangePairs[si] = lo;
                                }
                                if (StageScreen.statChangePairs[si] > hi) {
                                    StageScreen.statChangePairs[si] = hi;
                                }
                                // A delta of 0 or less gets a '-' sign. The number itself is not
                                // written, only the decoded stat name, '#' and the id.
                                StageScreen.statChangeLines[entry] = new StringBuffer().append(delta > 0 ? "+" : "-").append(GloftPSNI.decodeString(Actor.getStatField(id, 0))).append("#").append(id).toString();
                                // adjustStat receives the delta after the id 26 and 27
                                // adjustments, but without the lo..hi clamp applied to the
                                // display.
                                player.adjustStat(id, delta);
                            }
                            entry++;
                            p += 3;
                        }
                        // Both values are set only after all three entries are done, so the lines
                        // and pairs are complete before screen 7 is requested.
                        GameCanvas.screenTimer = -1;
                        GameCanvas.nextScreen = 7;
                        break;
                    }
                    // Command 108: an ignored byte, then x and y shorts scaled by 176/240 and
                    // 220/320 with integer division. For example, (120, 160) becomes (88, 110)
                    // before the slide starts.
                    case 108: {
                        p++;
                        short vx = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short vy = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        startBannerSlide((vx * 176) / 240, (vy * 220) / 320);
                        break;
                    }
                    // Command 109: one text id. Text that does not start with '$' gets a leading
                    // '!'. The text then goes to Actor.queueMessage with alerts suppressed, and
                    // screen 19 is requested with screenTimer 0.
                    case 109: {
                        short textId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        String text = GloftPSNI.getString(textId);
                        if (text.charAt(0) != '$') {
                            text = new StringBuffer().append("!").append(text).toString();
                        }
                        Actor.queueMessage(text);
                        Actor.suppressAlert = true;
                        GameCanvas.nextScreen = 19;
                        GameCanvas.screenTimer = 0;
                        break;
                    }
                    // Command 110: an actor byte and a variant byte. The object of type 83 with
                    // that variant gives the cell the actor jumps to. The track's step is zeroed
                    // so that no earlier glide keeps moving the actor.
                    case 110: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        byte markerVariant = GameUi2.readByte(GameCanvas.sceneData, p++);
                        int objectIndex = StageScreen.findObject(83, (byte) (markerVariant & 255));
                        StageScreen.getObjectCell(objectIndex, cell);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        actor.setPosition(cell[0], cell[1]);
                        GameCanvas.trackStepX[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        GameCanvas.trackStepY[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        break;
                    }
                    // Command 111: an actor byte and a variant byte. The variant goes into
                    // flags[18], the actor is put on route 61 and marked inactive; its position is
                    // not changed here.
                    case 111: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        byte markerVariant = GameUi2.readByte(GameCanvas.sceneData, p++);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        actor.flags[18] = (byte) (markerVariant & 255);
                        actor.setRoute(61, 0, 0);
                        actor.active = false;
                        GameCanvas.trackStepX[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        GameCanvas.trackStepY[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        break;
                    }
                    // Command 112: an actor byte, then a target handle. findFreeSpotBeside picks a
                    // spot next to the target, given the actor's index and which side of the
                    // target it stands on.
                    case 112: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        short hid = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        Actor tgt = MapRenderer.findHandle(hid);
                        // The third argument is true when the actor is right of the target. A null
                        // moveBuffer falls back to action 20 without moving.
                        actor.moveBuffer = MapRenderer.findFreeSpotBeside(tgt, MapRenderer.indexOf(actor), actor.position[0] > tgt.position[0]);
                        if (actor.moveBuffer != null) {
                            // flags[18] -2 is the same value command 113 sets when it writes its
                            // own point into moveBuffer before route 61.
                            actor.flags[18] = -2;
                            actor.setRoute(61, 0, 0);
                            actor.active = false;
                        } else {
                            actor.setRoute(20, 0, 0);
                        }
                        GameCanvas.trackStepX[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        GameCanvas.trackStepY[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        break;
                    }
                    // Command 113: an actor byte and a world point, which worldToGrid converts
                    // straight into moveBuffer. The actor then goes on route 61 with flags[18] -2,
                    // as in command 112.
                    case 113: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        short rx = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short ry = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        // An existing moveBuffer array is reused as output and must hold at least two
                        // ints.
                        if (actor.moveBuffer == null) {
                            actor.moveBuffer = new int[2];
                        }
                        StageScreen.worldToGrid(rx, ry, actor.moveBuffer);
                        actor.flags[18] = -2;
                        actor.setRoute(61, 0, 0);
                        actor.active = false;
                        GameCanvas.trackStepX[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        GameCanvas.trackStepY[GameCanvas.runningFirstTrack + actorIdx] = 0;
                        break;
                    }
                    // Command 114: an actor byte, a target handle and a flag byte. A flag of 0
                    // passes true to turnToward; any other value passes false.
                    case 114: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        short targetHandle = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        Actor target = MapRenderer.findHandle(targetHandle);
                        byte away = GameUi2.readByte(GameCanvas.sceneData, p++);
                        MapRenderer.turnToward(actor, target, away == 0);
                        break;
                    }
                    // Command 115: an actor byte and a direction byte. A point one step away in
                    // that direction is built from the actor's position and handed to
                    // turnTowardPoint, so only the facing changes, not the position.
                    case 115: {
                        byte actorIdx = GameUi2.readByte(GameCanvas.sceneData, p++);
                        Actor actor = GameCanvas.trackActors[GameCanvas.runningFirstTrack + actorIdx];
                        byte dir = GameUi2.readByte(GameCanvas.sceneData, p++);
                        int faceX = actor.position[0];
                        int faceY = actor.position[1];
                        // 0 faces up, 1 left, 2 right, any other value down; x steps are twice the
                        // y steps.
                        if (dir == 0) {
                            faceY -= 4096;
                        } else if (dir == 1) {
                            faceX -= 8192;
                        } else if (dir == 2) {
                            faceX += 8192;
                        } else {
                            faceY += 4096;
                        }
                        MapRenderer.turnTowardPoint(actor, faceX, faceY, true);
                        break;
                    }
                    // Command 116: a handle short and an action byte. The actor is looked up by
                    // handle rather than by track, so it need not belong to a running track.
                    case 116: {
                        short hid = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        Actor actor = MapRenderer.findHandle(hid);
                        byte action = GameUi2.readByte(GameCanvas.sceneData, p++);
                        // Bit 0 of the unit type's flags goes to setRoute as its second argument.
                        actor.setRoute(action, GameCanvas.actors[actor.flags[5]].flags & 1, 0);
                        // flags[4] and flags[3] are written after setRoute, so they hold -1 and 0
                        // when this command ends.
                        actor.flags[4] = -1;
                        actor.flags[3] = 0;
                        actor.active = false;
                        break;
                    }
                    case 117: {
                        byte mode = GameUi2.readByte(GameCanvas.sceneData, p++);
                        // A positive mode turns the banner flag on with that mode; zero or
                        // negative also clears stageState[28] and restores the default.
                        if (mode > 0) {
                            Actor.setState(true, mode);
                            break;
                        } else {
                            StageScreen.stageState[28] = 0;
                            Actor.setState(false, Actor.highestState);
                            break;
                        }
                    }
                    // Command 118: an op byte and four shorts, always 9 bytes, including ops that
                    // ignore some shorts and ops with no case, which do nothing.
                    case 118: {
                        byte op = GameUi2.readByte(GameCanvas.sceneData, p++);
                        short x0 = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short y0 = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short x1 = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        short y1 = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        switch (op) {
                            case 3:
                            case 4: {
                                // y values are shifted by 25, the top of the play area cleared in
                                // stepTracks; op 3 passes -1, op 4 passes 1.
                                GameUi2.startTransition(0 + x0, 25 + y0, 0 + x1, 25 + y1, op == 3 ? -1 : 1);
                                break;
                            }
                            case 5: {
                                // Op 5 packs the low bytes of x0, y0 and x1 into one int with x0
                                // highest, so 0x12, 0x34 and 0x56 give 0x123456. y1 is passed
                                // whole.
                                GameUi2.startScroll((x0 & 255) << 16 | (y0 & 255) << 8 | (x1 & 255), y1);
                                break;
                            }
                            case 6: {
                                // Op 6 ends the clearing of the play area that stepTracks does on
                                // every tick while suppressRedraw is set.
                                GameCanvas.suppressRedraw = false;
                                break;
                            }
                        }
                        break;
                    }
                    // Command 119: a target id short, three bytes, then a banner text id short. A
                    // target id of 0 or less becomes -1. Java evaluates arguments left to right,
                    // so the three bytes are read in data order; the third is passed minus 1.
                    case 119: {
                        short targetId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        GameUi2.setTarget(targetId > 0 ? (int) targetId : -1, GameUi2.readByte(GameCanvas.sceneData, p++), GameUi2.readByte(GameCanvas.sceneData, p++), GameUi2.readByte(GameCanvas.sceneData, p++) - 1);
                        short textId = GameUi2.readShortLE(GameCanvas.sceneData, p);
                        p += 2;
                        // A negative text id clears the banner; setBanner resets bannerX to 176 in
                        // both cases.
                        setBanner(textId);
                        break;
                    }
                    case 120: {
                        GameUi2.setFocus(GameUi2.readByte(GameCanvas.sceneData, p++));
                        break;
                    }
                    // Command 121: a sound byte and an ignored byte. A negative id releases sound.
                    // Otherwise ids 9, 28, 34 and 50 map to sounds 4, 6, 9 and 10, and every other
                    // id plays -1, whether listed or not.
                    case 121: {
                        int sound = -1;
                        byte id = GameUi2.readByte(GameCanvas.sceneData, p++);
                        p++;
                        if (id < 0) {
                            GloftPSNI.releaseSound();
                            break;
                        } else {
                            switch (id) {
                                case 9: {
                                    sound = 4;
                                    break;
                                }
                                case 18: {
                                    sound = -1;
                                    break;
                                }
                                case 19: {
                                    sound = -1;
                                    break;
                                }
                                case 20: {
                                    sound = -1;
                                    break;
                                }
                                case 21: {
                                    sound = -1;
                                    break;
                                }
                                case 25: {
                                    sound = -1;
                                    break;
                                }
                                case 28: {
                                    sound = 6;
                                    break;
                                }
                                case 30: {
                                    sound = -1;
                                    break;
                                }
                                case 34: {
                                    sound = 9;
                                    break;
                                }
                                case 50: {
                                    sound = 10;
                                    break;
                                }
                            }
                            GloftPSNI.playSound(sound);
                            break;
                        }
                    }
                    // Command 122: one ignored byte. Here continue moves on to the next command of
                    // the for loop, just as break would.
                    case 122: {
                        p++;
                        continue;
                    }
                }
            }
            // Steps are cleared after every record, so a glide lasts only until the next record
            // unless the set-up below gives it a new step.
            GameCanvas.trackStepX[track] = 0;
            GameCanvas.trackStepY[track] = 0;
            // This track's script ends at trackStarts[track + 1]; reaching it ends the track and
            // leaves its actor inactive.
            if (p >= GameCanvas.trackStarts[track + 1]) {
                // The finishing tick still returns false; only later calls, which see trackOffsets
                // -1, report the track done.
                GameCanvas.trackOffsets[track] = -1;
                if (GameCanvas.trackActors[track] != null) {
                    GameCanvas.trackActors[track].active = false;
                }
            } else {
                // The offset now points at the next record's header, whose duration also serves as
                // the end tick of any glide set up here.
                GameCanvas.trackOffsets[track] = p;
                int ticks = GameCanvas.trackTicks[track];
                short nextDue = GameUi2.readShortLE(GameCanvas.sceneData, p);
                // The next record is peeked at without running it: p + 3 is its first opcode,
                // after the 2-byte duration and the count byte, and p + 4 and p + 6 are that
                // command's first two shorts. A glide is set up only when the next record begins
                // with the matching command.
                switch (GameCanvas.trackKinds[track]) {
                    case 1: {
                        // With a focus set, the camera glide is skipped whenever ticks or
                        // commandCount is nonzero, and the step stays at the 0 written above.
                        if (GameCanvas.focusIndex >= 0 && (ticks != 0 || commandCount != 0)) {
                            return false;
                        }
                        // The next record's y short at p + 6 must be 0 or more. For a marker, x is
                        // negative but the y short still has to pass this test.
                        if ((GameCanvas.sceneData[p + 3] == 11 || GameCanvas.sceneData[p + 3] == 12) && GameUi2.readShortLE(GameCanvas.sceneData, p + 6) >= 0) {
                            int destX;
                            int destY;
                            short nextX = GameUi2.readShortLE(GameCanvas.sceneData, p + 4);
                            if (nextX < 0) {
                                short[] tile = StageScreen.objects[MapRenderer.findMarkerById(-nextX)];
                                destX = tile[2] << 8;
                                destY = tile[3] << 8;
                            } else {
                                destX = nextX << 8;
                                destY = GameUi2.readShortLE(GameCanvas.sceneData, p + 6) << 8;
                            }
                            // steps is the tick gap to the next record. Ticks 10 and nextDue 30
                            // give 20 steps, so moving 40 pixels is 10240 / 20 = 512 per tick in
                            // 8.8.
                            int steps = nextDue - ticks;
                            // Commands 11 and 12 store cameraTargetX/cameraTargetY in whole pixels, so they are
                            // rebuilt from the focus in 8.8 fixed point before the step is
                            // derived; focus 40 becomes 10240.
                            GameCanvas.cameraTargetX = StageScreen.cameraX << 8;
                            GameCanvas.cameraTargetY = StageScreen.cameraY << 8;
                            if (GameCanvas.sceneData[p + 3] == 11) {
                                GameCanvas.trackStepX[track] = (destX - GameCanvas.cameraTargetX) / steps;
                                GameCanvas.trackStepY[track] = (destY - GameCanvas.cameraTargetY) / steps;
                                return false;
                            } else {
                                // As command 12 itself, only literal points are shifted, here in 8.8.
                                int shiftedX = nextX < 0 ? destX : destX - (88 << 8);
                                int shiftedY = nextX < 0 ? destY : destY - (87 << 8);
                                GameCanvas.trackStepX[track] = (shiftedX - GameCanvas.cameraTargetX) / steps;
                                GameCanvas.trackStepY[track] = (shiftedY - GameCanvas.cameraTargetY) / steps;
                                return false;
                            }
                        } else {
                            GameCanvas.trackStepX[track] = 0;
                            GameCanvas.trackStepY[track] = 0;
                            return false;
                        }
                    }
                    case 2: {
                        // Object tracks glide in 8.8 world units; actor tracks glide in the screen
                        // units worldToGrid returns.
                        if (GameCanvas.sceneData[p + 3] == 21) {
                            short destX = GameUi2.readShortLE(GameCanvas.sceneData, p + 4);
                            short destY = GameUi2.readShortLE(GameCanvas.sceneData, p + 6);
                            if (GameCanvas.trackActors[track] == null) {
                                // Example: sprite x 7680 (30 in 8.8), destination 50 and 10 ticks
                                // to go give (12800 - 7680) / 10 = 512 per tick.
                                GameCanvas.trackStepX[track] = ((destX << 8) - GameCanvas.trackSprites[track].x) / (nextDue - ticks);
                                GameCanvas.trackStepY[track] = ((destY << 8) - GameCanvas.trackSprites[track].y) / (nextDue - ticks);
                                return false;
                            } else {
                                StageScreen.worldToGrid(destX, destY, cell);
                                GameCanvas.trackStepX[track] = (cell[0] - GameCanvas.trackActors[track].position[0]) / (nextDue - ticks);
                                GameCanvas.trackStepY[track] = (cell[1] - GameCanvas.trackActors[track].position[1]) / (nextDue - ticks);
                                // The actor is marked active only when a step is nonzero. Integer
                                // division rounds small moves to 0, so a gap of 5 units over 10
                                // ticks leaves the actor still until the next record places it.
                                if (GameCanvas.trackStepX[track] == 0 && GameCanvas.trackStepY[track] == 0) {
                                    return false;
                                } else {
                                    GameCanvas.trackActors[track].active = true;
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        } else {
            // Between records nothing moves unless bit 0 of trackFlags is set.
            if ((GameCanvas.trackFlags[track] & 1) == 0) {
                return false;
            }
            switch (GameCanvas.trackKinds[track]) {
                // Camera tracks accumulate in cameraTargetX/Y in 8.8 and publish the whole-pixel
                // part, so a step of 128 moves the camera one pixel every second tick. A zero step
                // leaves cameraTarget untouched, keeping the whole-pixel values that commands 11
                // and 12 wrote.
                case 1: {
                    if (GameCanvas.trackStepX[track] != 0 || GameCanvas.trackStepY[track] != 0) {
                        GameCanvas.cameraTargetX += GameCanvas.trackStepX[track];
                        GameCanvas.cameraTargetY += GameCanvas.trackStepY[track];
                        StageScreen.cameraX = GameCanvas.cameraTargetX >> 8;
                        StageScreen.cameraY = GameCanvas.cameraTargetY >> 8;
                    }
                    return false;
                }
                case 2: {
                    // The sprite always moves by the step. For an actor track, the actor's
                    // position also moves by the same step through setPosition.
                    GameCanvas.trackSprites[track].x += GameCanvas.trackStepX[track];
                    GameCanvas.trackSprites[track].y += GameCanvas.trackStepY[track];
                    if (GameCanvas.trackActors[track] != null) {
                        int nx = GameCanvas.trackActors[track].position[0] + GameCanvas.trackStepX[track];
                        int ny = GameCanvas.trackActors[track].position[1] + GameCanvas.trackStepY[track];
                        GameCanvas.trackActors[track].setPosition(nx, ny);
                        return false;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Runs one tick of each running track, from runningFirstTrack to runningFirstTrack +
     * runningTrackCount - 1, and reports whether all have finished. With no running tracks the
     * loop is skipped and it returns true, so tickScene ends the scene.
     */
    private static boolean stepTracks() {
        // While suppressRedraw is set, the 176 by 174 play area below the top 25 rows is filled
        // with backgroundColor before the tracks run.
        if (GameCanvas.suppressRedraw) {
            GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
            GameCanvas.graphics.fillRect(0, 25, 176, 174);
        }
        boolean done = true;
        for (int i = 0; i < GameCanvas.runningTrackCount; i++) {
            // Uses &= rather than && so every track still runs this tick after one reports
            // unfinished; the result is true only when all tracks have finished.
            done &= stepTrack(GameCanvas.runningFirstTrack + i);
        }
        return done;
    }

    /**
     * Called once per tick. It either advances all running tracks, ending the scene once every
     * track has finished, or holds on the current wait. A wait set by command 100 blocks the
     * tracks until input or the countdown clears it.
     */
    static void tickScene() {
        // The script advances only with no timer mode and no countdown; a message in progress or a
        // wait actor whose flags[2] is 61 also holds it.
        if (GameCanvas.sceneWaitMode <= 0 && GameCanvas.sceneWaitTicks < 0) {
            if (GameCanvas.messageWaiting) {
                return;
            }
            if (GameCanvas.sceneWaitActor != null) {
                if (GameCanvas.sceneWaitActor.flags[2] == 61) {
                    return;
                } else {
                    // The wait actor is released as soon as its flags[2] leaves 61, and the tracks
                    // run on the same call.
                    GameCanvas.sceneWaitActor = null;
                }
            }
            if (stepTracks()) {
                GameUi2.endScene();
                return;
            }
            return;
        }
        // Mode 1 ends only on select; mode 2 ends on select or on a positive keyState at index 1
        // to 4 or 7 to 10. Ending a wait clears both the mode and the countdown, so the countdown
        // step below does nothing on this call.
        if (GameCanvas.sceneWaitMode == 1 && GameCanvas.firePressed || GameCanvas.sceneWaitMode == 2 && (GameCanvas.firePressed || GameCanvas.keyState[3] > 0 || GameCanvas.keyState[4] > 0 || GameCanvas.keyState[1] > 0 || GameCanvas.keyState[2] > 0 || GameCanvas.keyState[7] > 0 || GameCanvas.keyState[8] > 0 || GameCanvas.keyState[9] > 0 || GameCanvas.keyState[10] > 0)) {
            GameCanvas.sceneWaitMode = 0;
            GameCanvas.sceneWaitTicks = -1;
        }
        // Post-decrement: sceneWaitTicks 2 lets three calls pass (2, 1, 0) before the mode clears,
        // leaving sceneWaitTicks at -1.
        if (GameCanvas.sceneWaitTicks >= 0 && GameCanvas.sceneWaitTicks-- == 0) {
            GameCanvas.sceneWaitMode = 0;
        }
    }

    /**
     * Repaints only the HUD parts whose dirtyFlags bits are set: value 2 the clock panel, 1 the
     * location panel, 4 the rank line, and 0x78 the bottom bar. Nothing is drawn on screen 21, and
     * the blink border is drawn first on every other call.
     */
    static void drawHud() {
        if (GameCanvas.screen == 21) {
            return;
        }
        drawBlinkBorder();
        int pointsChanged = 0;
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        if ((GameCanvas.dirtyFlags & 2) != 0) {
            GameCanvas.graphics.setColor(1585787);
            GameCanvas.graphics.fillRect(0, 0, 57, 12);
            // gameTime is divided by 1000 before the multiply by 60, so the remainder is dropped
            // first: 5999 and 5000 both pass 300.
            String time = BattleScreen.formatClock(StageScreen.gameTime / 1000L * 60L, true);
            GameCanvas.font.drawText(GameCanvas.graphics, time, 14, 6, 6, 0);
            GameCanvas.uiSprites[9].drawSprite(GameCanvas.graphics, 43, 6, 6, 0, 0, 0);
        }
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            GameCanvas.graphics.setClip(55, 0, 176, 12);
            GameCanvas.graphics.setColor(1585787);
            GameCanvas.graphics.fillRect(55, 0, 121, 12);
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(184 + GameCanvas.currentLocation), 69, 7, 6, 0);
            GameCanvas.uiSprites[9].drawSprite(GameCanvas.graphics, 42, 60, 7, 0, 0, 0);
        }
        int points;
        // A negative stats[26] is shown as 0 in the rank line, the bar and the number alike.
        if ((points = GameCanvas.characters[0].stats[26]) < 0) {
            points = 0;
        }
        if ((GameCanvas.dirtyFlags & 4) != 0) {
            GameCanvas.graphics.setClip(0, 12, 176, 12);
            GameCanvas.graphics.setColor(1585787);
            GameCanvas.graphics.fillRect(0, 12, 176, 12);
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(Actor.findRangeValue(26, points)), 14, 17, 6, 0);
            GameCanvas.uiSprites[9].drawSprite(GameCanvas.graphics, 44, 6, 18, 0, 0, 0);
        }
        if ((GameCanvas.dirtyFlags & 0x78) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.graphics.setColor(1585787);
            GameCanvas.graphics.fillRect(0, 200, 176, 20);
            GameCanvas.graphics.setColor(8421631);
            GameCanvas.graphics.fillRect(0, 199, 176, 1);
            int[] range = {0, 0, 0};
            Actor.findRangeIndex(26, points, range);
            int barW;
            // The bar is 7 pixels per range index, plus a share of 7 for progress inside the
            // range, capped at 61. Range {1000, 2000, 3} and 1500 points give 21 + 500 * 7 / 1000
            // = 24. A negative result draws the full 61.
            if ((barW = Math.min(range[2] * 7 + (points - range[0]) * 7 / (Math.min(35000000, range[1]) - range[0]), 61)) < 0) {
                barW = 61;
            }
            GameCanvas.graphics.setColor(3902177);
            GameCanvas.graphics.fillRect(60, 203, 61, 6);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(60, 203, barW, 5);
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(196), 56, 202, 24, 0);
            // A change in points draws uiActors[20] at the bar's end and sets pointsChanged. That
            // re-marks bit 8 below, so the bottom bar is drawn once more on the next frame, when
            // moneyShown already matches.
            if (GameCanvas.moneyShown != points) {
                GameCanvas.uiActors[20].draw(GameCanvas.graphics, 60 + barW, 203, 33);
                GameCanvas.uiActors[20].advance();
                GameCanvas.moneyShown = points;
                pointsChanged = 1;
            }
            StringBuffer buffer;
            // The prefix length is kept so that commas go only between digits. A 2-character
            // prefix with 1234567 gives the prefix plus 1,234,567, while 123 gets no comma.
            int length = (buffer = new StringBuffer(GloftPSNI.decodeString(197))).length();
            buffer.append(points);
            // Group the digits in threes with commas.
            for (int i = buffer.length() - 3; i > length; i -= 3) {
                buffer.insert(i, ',');
            }
            GameCanvas.font.drawText(GameCanvas.graphics, buffer.toString(), 121, 210, 24, 0);
            drawSoftKeyBar();
            GameCanvas.dirtyFlags &= ~0x78;
            if (pointsChanged != 0) {
                GameCanvas.dirtyFlags |= 8;
            }
        }
        // Any top panel drawn this frame also restores the 1-pixel line at y 24. Bits 1, 2 and 4
        // are cleared only here, after all their panels were drawn.
        if ((GameCanvas.dirtyFlags & 7) != 0) {
            GameCanvas.dirtyFlags &= ~7;
            GameCanvas.graphics.setColor(8421631);
            GameCanvas.graphics.fillRect(0, 24, 176, 1);
        }
    }

    /**
     * Draws the four soft-key items. The listed screens mirror the layout: items 1 and 4 trade x
     * 175 and 1, items 2 and 3 trade x 164 and 12, and the two middle arguments change with them.
     */
    public static void drawSoftKeyBar() {
        Sprite icon = GameCanvas.uiActors[7];
        // frame is saved and restored around setSeq(25), leaving uiActors[7] at its
        // earlier frame.
        int savedFrame = icon.frame;
        icon.setSeq(25);
        if (GameCanvas.screen == 26 || GameCanvas.screen == 29 || GameCanvas.screen == 28 || GameCanvas.screen == 4 || GameCanvas.screen == 14 || GameCanvas.screen == 88 || GameCanvas.screen == 3) {
            ScriptRunner.drawHudItem(1, 0, 255, 175, 209);
            ScriptRunner.drawHudItem(2, 255, 0, 164, 218);
            ScriptRunner.drawHudItem(3, 255, 0, 12, 218);
            ScriptRunner.drawHudItem(4, 0, 0, 1, 209);
        } else {
            ScriptRunner.drawHudItem(1, 0, 0, 1, 209);
            ScriptRunner.drawHudItem(2, 255, 255, 12, 218);
            ScriptRunner.drawHudItem(3, 255, 255, 164, 218);
            ScriptRunner.drawHudItem(4, 0, 255, 175, 209);
        }
        icon.frame = savedFrame;
    }

    /**
     * A negative id skips its side. The text for right is drawn at x 1 with its icon at 12, and
     * the text for left at x 175 with its icon at 164.
     */
    static void drawSoftLabels(int left, int right) {
        if (right >= 0) {
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(right), 1, 207, 20, 0);
            GameCanvas.uiSprites[9].drawSpriteTransformed(GameCanvas.graphics, 31, 0, 12, 218, 0, 0, 0);
        }
        if (left >= 0) {
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(left), 175, 207, 24, 0);
            GameCanvas.uiSprites[9].drawSpriteTransformed(GameCanvas.graphics, 31, 0, 164, 218, 0, 0, 0);
        }
    }

    /**
     * Turning blinking off leaves blinkTicks as it was; turning it on restarts the 40-frame count
     * that drawBlinkBorder reads.
     */
    public static void setBlinking(boolean on) {
        if (on) {
            GameCanvas.blinkTicks = 40;
        }
        GameCanvas.blinking = on;
    }

    private static void drawBlinkBorder() {
        // Drawn only while screen is 18 or less; r holds eight x, y, width, height
        // quadruples, a horizontal and a vertical bar at each corner.
        if (GameCanvas.blinking && GameCanvas.screen <= 18) {
            short[] r = {7, 32, 17, 3, 7, 35, 3, 14, 152, 32, 17, 3, 166, 35, 3, 14, 7, 189, 17, 3, 7, 175, 3, 14, 152, 189, 17, 3, 166, 175, 3, 14};
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.graphics.setColor(16711680);
            for (int i = 0; i < r.length; i += 4) {
                GameCanvas.graphics.fillRect(r[i], r[i + 1], r[i + 2], r[i + 3]);
            }
            // Frame 97 is used while blinkTicks is positive, counting down once per drawn frame,
            // then 98; blinkTicks stops at 0.
            int fi = GameCanvas.blinkTicks > 0 ? 97 : 98;
            if (GameCanvas.blinkTicks > 0) {
                GameCanvas.blinkTicks--;
            }
            GameCanvas.uiActors[18].draw(GameCanvas.graphics, 68, 32, fi);
            GameCanvas.uiActors[18].advance();
        }
    }

    /**
     * Starts the slide message box. noticeTimer 176 is the value drawMessageBox counts down by 19
     * per frame, and uiActors[17] restarts at frame -1. On screen 0 without autoPlay it also
     * requests screen 15.
     */
    private static void showMessage(String text) {
        GameCanvas.messageWaiting = true;
        GameCanvas.noticeTimer = 176;
        GameCanvas.noticeText = text;
        GameCanvas.uiActors[17].frame = -1;
        if (!GameCanvas.autoPlay && GameCanvas.screen == 0) {
            GameCanvas.nextScreen = 15;
        }
    }

    /**
     * Draws the notice box once per frame. On timeout or select it closes the box, clearing the
     * text, the wrap cache and messageWaiting, which lets tickScene continue.
     */
    public static void drawMessageBox() {
        if (GameCanvas.noticeText == null) {
            return;
        }
        // Closes on its own on the 131st frame, when noticeTimer reaches 176 - 19*130 = -2294, or on
        // select once noticeTimer is at most 100, from the fifth frame on.
        if (GameCanvas.noticeTimer < -2279 || (GameCanvas.firePressed && GameCanvas.noticeTimer <= 100)) {
            GameCanvas.messageWaiting = false;
            GameCanvas.noticeText = null;
            GameCanvas.noticeWrapped = null;
            GameCanvas.noticeHead = null;
            GameCanvas.noticeRest = null;
            // Select is consumed only if the box closed before noticeTimer fell below -3.
            if (GameCanvas.noticeTimer >= -3) {
                GameCanvas.firePressed = false;
            }
            GameCanvas.frameFlag = true;
            return;
        }
        // The timer drops before drawing, so the first drawn frame already sees 157.
        GameCanvas.noticeTimer -= 19;
        GameCanvas.graphics.setClip(1, 128, 175, 67);
        // Wrapping is done once per message and cached in noticeWrapped, noticeHead and noticeRest
        // until the box closes and nulls them.
        if (GameCanvas.noticeWrapped == null) {
            GameCanvas.noticeLines = 1;
            GameCanvas.noticeWrapped = GameCanvas.noticeText;
            GameCanvas.noticeHead = "";
            GameCanvas.noticeRest = "";
            // The first wrap is at width 110, and the newlines it produces are counted to give the
            // line count.
            GameCanvas.noticeWrapped = Actor.wrapText(GameCanvas.noticeWrapped, 110);
            for (int i = 0; i < GameCanvas.noticeWrapped.length(); i++) {
                if (GameCanvas.noticeWrapped.charAt(i) == '\n') {
                    GameCanvas.noticeLines++;
                }
            }
            if (GameCanvas.noticeLines > 2) {
                // Keep the first two lines narrow, rewrap the rest at full width.
                int secondBreak = GameCanvas.noticeWrapped.indexOf(10, GameCanvas.noticeWrapped.indexOf(10) + 1);
                GameCanvas.noticeHead = GameCanvas.noticeWrapped.substring(0, secondBreak + 1);
                GameCanvas.noticeRest = GameCanvas.noticeWrapped.substring(secondBreak + 1, GameCanvas.noticeWrapped.length());
                GameCanvas.noticeRest = GameCanvas.noticeRest.replace('\n', ' ');
                GameCanvas.noticeRest = Actor.wrapText(GameCanvas.noticeRest, 168);
                // noticeLines restarts at 3: the two head lines plus one for the first line of the
                // rewrapped rest.
                GameCanvas.noticeLines = 3;
                for (int i2 = 0; i2 < GameCanvas.noticeRest.length(); i2++) {
                    if (GameCanvas.noticeRest.charAt(i2) == '\n') {
                        GameCanvas.noticeLines++;
                        // One newline is added to noticeHead per extra line of noticeRest.
                        GameCanvas.noticeHead = new StringBuffer().append(GameCanvas.noticeHead).append("\n").toString();
                    }
                }
            } else {
                // With two or fewer lines the wrapped text replaces noticeText and is drawn as
                // one block.
                GameCanvas.noticeText = GameCanvas.noticeWrapped;
            }
        }
        // The box size comes from the line count. Two lines give boxH 15 + 16 + 5 = 36, textY 15
        // and top 24, so the box starts at y 159 with text at 174.
        int boxH = 15 + (GameCanvas.noticeLines * 8) + ((GameCanvas.noticeLines - 1) * 5);
        int textY = (5 - GameCanvas.noticeLines) * 5;
        int top = 60 - boxH;
        GameCanvas.graphics.setColor(0, 40, 104);
        // The fill is always 60 high from 135 + top; the clip set above, y 128 to 195, cuts off
        // whatever falls below it.
        GameCanvas.graphics.fillRect(1, 135 + top, 172, 60);
        GameCanvas.graphics.setColor(10513699);
        GameCanvas.graphics.fillRect(1, 135 + top, 172, 1);
        GameCanvas.graphics.fillRect(1, 135 + top, 1, 60);
        GameCanvas.graphics.fillRect(173, 135 + top, 1, 60);
        // The 2-pixel bottom border is drawn only for fewer than 5 lines.
        if (GameCanvas.noticeLines < 5) {
            GameCanvas.graphics.fillRect(1, 193, 172, 2);
        }
        GameCanvas.uiSprites[0].drawSprite(GameCanvas.graphics, 0, 3, (128 + top) - 2, 0, 0, 0);
        if (GameCanvas.noticeLines > 2) {
            GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.noticeHead, 105, 159 + textY, 3, 0);
            GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.noticeRest, 87, 159 + ((5 - (GameCanvas.noticeLines - 2)) * 5), 3, 0);
        } else {
            GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.noticeText, 105, 159 + textY, 3, 0);
        }
    }

    /**
     * Adds a message to the 8-slot ring messageTexts, running from messageHead to messageTail. One
     * slot always stays empty so a full ring can be told from an empty one: with head 0 and tail 7
     * the next tail would be 0, and the message is dropped without notice.
     */
    public static void queueMessage(String text, int centreY, int bannerId, boolean compact) {
        int next = GameCanvas.messageTail == 7 ? 0 : GameCanvas.messageTail + 1;
        if (GameCanvas.messageHead == next) {
            return;
        }
        GameCanvas.messageWaiting = true;
        // Compact messages wrap at 137 and wide ones at 159; drawDialog later splits the wrapped
        // text into lines and pages.
        int wrapWidth = compact ? 137 : 159;
        GameCanvas.messageTexts[GameCanvas.messageTail] = Actor.wrapText(text, wrapWidth);
        GameCanvas.messageSenderIds[GameCanvas.messageTail] = bannerId;
        // Box settings come only from the first message of an empty queue; messageBox[3] = -1 makes
        // drawDialog lay the box out again.
        if (GameCanvas.messageTail == GameCanvas.messageHead) {
            GameCanvas.messageBox[0] = centreY;
            GameCanvas.messageBox[3] = -1;
            GameCanvas.blinkCounter = 0;
            GameCanvas.messageCompact = compact;
        }
        GameCanvas.messageTail = next;
        if (!GameCanvas.autoPlay && GameCanvas.screen == 0) {
            GameCanvas.nextScreen = 15;
        }
    }

    /**
     * A sound plays only when the queue is empty, and not while menuMode is 1 with menuId 141. It
     * is -1 when mirrorUnitId gives 1, and 5 otherwise.
     */
    private static void queueAlert(String text, int bannerId) {
        if (GameCanvas.messageTail == GameCanvas.messageHead && (GameCanvas.menuMode != 1 || GameCanvas.menuId != 141)) {
            int rank = Actor.mirrorUnitId(bannerId);
            GloftPSNI.playSound(rank == 1 ? -1 : 5);
        }
        queueMessage(text, 112, bannerId, true);
    }

    /**
     * Draws the head message of the queue and handles paging and choices. Returns true when the
     * queue is empty or its last message was just closed, and false while a message is still on
     * screen.
     */
    public static boolean drawDialog() {
        if (GameCanvas.messageTail == GameCanvas.messageHead) {
            return true;
        }
        int padX;
        int padY;
        if (!GameCanvas.messageCompact) {
            padX = 3;
            padY = 4;
        } else {
            padX = 16;
            padY = 8;
        }
        // messageBox holds 0 centre y, 1 line count of the head message, 3 half height, 5 first and 6
        // last line shown.
        if (GameCanvas.messageBox[3] < 0) {
            int tallest = 0;
            // The loop starts one slot after the head. When only the head is queued it is skipped,
            // and tallest stays 0 until the head is parsed.
            int idx = GameCanvas.messageHead == 7 ? 0 : GameCanvas.messageHead + 1;
            while (idx != GameCanvas.messageTail) {
                parseLines(GameCanvas.messageTexts[idx]);
                if (GameCanvas.tallestPage > tallest) {
                    tallest = GameCanvas.tallestPage;
                }
                idx = idx == 7 ? 0 : idx + 1;
            }
            // The head message is parsed last because parseLines overwrites the shared lineEnds
            // and choice fields; the loop above only finds the tallest page among the messages
            // queued behind it.
            GameCanvas.messageBox[1] = parseLines(GameCanvas.messageTexts[GameCanvas.messageHead]);
            // The head's own tallest page counts too, so a single queued message sizes the box by
            // itself.
            if (GameCanvas.tallestPage > tallest) {
                tallest = GameCanvas.tallestPage;
            }
            // Half height from the tallest page: 3 lines with padY 4 give ((36 - 5) >> 1) + 4 =
            // 19.
            GameCanvas.messageBox[3] = (((tallest * 12) - 5) >> 1) + padY;
            GameCanvas.messageBox[5] = 0;
            GameCanvas.messageBox[6] = findLineBreak(GameCanvas.messageTexts[GameCanvas.messageHead], GameCanvas.messageBox[5], Math.min(GameCanvas.messageBox[1], tallest));
            if (GameCanvas.choiceLines > 0) {
                GameCanvas.choiceCursor = 0;
                GameCanvas.listTitle = "";
            }
            if (GameCanvas.messageCompact) {
                // Clears bit 256 of Actor.textMode for compact boxes only.
                Actor.textMode &= -257;
            }
        }
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        if (!GameCanvas.messageCompact) {
            GameCanvas.graphics.setColor(16777215);
            // Wide layout: a white band 2 * half height + 10 rows high around the centre, edged by
            // a coloured strip and four black lines.
            GameCanvas.graphics.fillRect(0, GameCanvas.messageBox[0] - 4 - GameCanvas.messageBox[3], 176, 8 + (GameCanvas.messageBox[3] << 1) + 2);
            GameCanvas.graphics.setColor(9297137);
            GameCanvas.graphics.fillRect(0, GameCanvas.messageBox[0] + GameCanvas.messageBox[3] + 4, 176, 3);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawLine(0, GameCanvas.messageBox[0] - 4 - GameCanvas.messageBox[3], 176, GameCanvas.messageBox[0] - 4 - GameCanvas.messageBox[3]);
            GameCanvas.graphics.drawLine(0, GameCanvas.messageBox[0] - 1 - GameCanvas.messageBox[3], 176, GameCanvas.messageBox[0] - 1 - GameCanvas.messageBox[3]);
            GameCanvas.graphics.drawLine(0, GameCanvas.messageBox[0] + GameCanvas.messageBox[3] + 4, 176, GameCanvas.messageBox[0] + GameCanvas.messageBox[3] + 4);
            GameCanvas.graphics.drawLine(0, GameCanvas.messageBox[0] + 4 + 3 + GameCanvas.messageBox[3], 176, GameCanvas.messageBox[0] + 4 + 3 + GameCanvas.messageBox[3]);
            String from = null;
            // The speaker name depends on iconId, tested in this order: 1 to 7 use nameText, 36 a
            // fixed string, and 45 and 46 none. Otherwise a set targetCharacter wins over the 14
            // to 18 string.
            if (GameCanvas.iconId >= 1 && GameCanvas.iconId <= 7) {
                from = GameCanvas.nameText;
            } else if (GameCanvas.iconId == 36) {
                from = GloftPSNI.decodeString(897);
            } else if (GameCanvas.iconId >= 45 && GameCanvas.iconId <= 46) {
                from = null;
            } else if (StageScreen.targetCharacter != -1) {
                from = GloftPSNI.decodeString(GameCanvas.characters[StageScreen.targetCharacter].stats[1]);
            } else if (GameCanvas.iconId >= 14 && GameCanvas.iconId <= 18) {
                from = GloftPSNI.decodeString(399);
            }
            if (from != null) {
                // The name tab is 6 pixels per character plus 4 wide and sits 14 pixels above the
                // band.
                Actor.drawBox(GameCanvas.graphics, 0, GameCanvas.messageBox[0] - 4 - GameCanvas.messageBox[3] - 14, from.length() * 6 + 4, 14, 4231117, 16777215, 0);
                GameCanvas.font.drawText(GameCanvas.graphics, from, from.length() * 3 + 2, GameCanvas.messageBox[0] - 4 - GameCanvas.messageBox[3] - 7, 3, 1);
            }
        } else {
            // hdr is always 11, the larger of the two constants.
            int hdr = Math.max(5, 11);
            int y0;
            // The compact box top is clamped to y 25, so a box centred high grows downward
            // instead.
            if ((y0 = GameCanvas.messageBox[0] - 18 - GameCanvas.messageBox[3] - hdr) < 25) {
                y0 = 25;
            }
            Actor.drawBox(GameCanvas.graphics, 10, y0, 156, 18 + (GameCanvas.messageBox[3] << 1) + hdr, 16777215, 0, 0);
            GameCanvas.graphics.setColor(1585787);
            GameCanvas.graphics.fillRect(11, y0 + 1, 154, 18);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawLine(10, y0 + 18, 166, y0 + 18);
            GameCanvas.font.drawText(GameCanvas.graphics, GloftPSNI.decodeString(545), 88, y0 + 2 + 9 - 3, 17, 0);
            int barY = y0 + (hdr + 18 - 11 + 5);
            GameCanvas.graphics.setColor(7266300);
            GameCanvas.graphics.fillRect(13, barY - 2, 150, 11);
            // A negative mirrorUnitId result leaves the sender line out.
            int rank = Actor.mirrorUnitId(GameCanvas.messageSenderIds[GameCanvas.messageHead]);
            if (rank >= 0) {
                GameCanvas.font.drawText(GameCanvas.graphics, new StringBuffer().append(GloftPSNI.decodeString(547)).append(" ").append(GloftPSNI.decodeString(398 + rank)).toString(), 22, barY + 5 - 3 + 1, 20, 1);
            }
        }
        if (!GameCanvas.messageCompact) {
            GameCanvas.graphics.setColor(3902177);
            GameCanvas.graphics.fillRect(0, GameCanvas.messageBox[0] - 4 + 1 - GameCanvas.messageBox[3], 176, 2);
        }
        // Text starts padY below the band's top edge, which is the centre minus the half height.
        int textY = padY + (GameCanvas.messageBox[0] - GameCanvas.messageBox[3]);
        // The choice highlight is drawn only when the first choice lies on the page shown. Rows
        // advance 13 pixels per choice, while text lines are placed 12 apart.
        if (GameCanvas.choiceLines > 0 && GameCanvas.firstChoiceLine >= GameCanvas.messageBox[5] && GameCanvas.firstChoiceLine < GameCanvas.messageBox[6]) {
            int firstChoiceY = textY + ((GameCanvas.firstChoiceLine - GameCanvas.messageBox[5]) * 12);
            // A separator line is drawn when the line before the first choice is empty, that is,
            // when its end is one past the previous line's end.
            if (GameCanvas.firstChoiceLine >= 2 && GameCanvas.lineEnds[GameCanvas.firstChoiceLine - 1] == GameCanvas.lineEnds[GameCanvas.firstChoiceLine - 2] + 1) {
                GameCanvas.graphics.setColor(1585787);
                GameCanvas.graphics.drawLine(-2, firstChoiceY - 8, 178, firstChoiceY - 8);
            }
            int choiceY = firstChoiceY + (GameCanvas.choiceCursor * 13);
            GameCanvas.graphics.setColor(5289184);
            GameCanvas.graphics.fillRect(padX >> 1, choiceY - 3 + 2, 176 - padX, 12);
        }
        // A blinkCounter at 0 or below shows the page arrow; with pendingKey -1 this also fakes a
        // select.
        if (GameCanvas.blinkCounter <= 0) {
            int spriteX = 165;
            int off = 5;
            if (GameCanvas.messageCompact) {
                spriteX = 157;
                off = 6;
            }
            // The arrow sits near the bottom right of the box: x 165 and 5 pixels up for wide
            // boxes, x 157 and 6 up for compact ones, then 7 more in both cases.
            GameCanvas.uiActors[19].draw(GameCanvas.graphics, spriteX, GameCanvas.messageBox[0] + GameCanvas.messageBox[3] - off - 7, 0);
            GameCanvas.uiActors[19].advance();
            if (GameCanvas.pendingKey == -1) {
                GameCanvas.firePressed = true;
            }
        }
        // blinkCounter counts down once per frame, except when pendingKey is -1 and the counter
        // stands at 10.
        if (GameCanvas.pendingKey == -1 && GameCanvas.blinkCounter == 10) {
            GameCanvas.firePressed = true;
        } else {
            GameCanvas.blinkCounter--;
        }
        // Shows lines messageBox[5] to messageBox[6]: from just after the separator before the first
        // shown line up to the separator ending the last one.
        GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.messageTexts[GameCanvas.messageHead].substring(GameCanvas.messageBox[5] > 0 ? GameCanvas.lineEnds[GameCanvas.messageBox[5] - 1] + 1 : 0, GameCanvas.lineEnds[GameCanvas.messageBox[6]]), padX, textY, 20, 1);
        // Input is taken once blinkCounter reaches -3. After a reset to 0 that is the third frame,
        // because the decrement above runs first.
        if (GameCanvas.blinkCounter <= -3) {
            if (GameCanvas.choiceLines > 0 && GameCanvas.firstChoiceLine >= GameCanvas.messageBox[5] && GameCanvas.firstChoiceLine < GameCanvas.messageBox[6]) {
                // A keyState below 0 moves the choice cursor up or down within the choices. Each
                // move restarts blinkCounter and marks the bottom bar bits for repaint.
                if (GameCanvas.keyState[1] < 0 && GameCanvas.choiceCursor > 0) {
                    GameCanvas.choiceCursor--;
                    GameCanvas.blinkCounter = 0;
                    GameCanvas.dirtyFlags |= 120;
                } else if (GameCanvas.keyState[2] < 0 && GameCanvas.choiceCursor < GameCanvas.choiceLines - 1) {
                    GameCanvas.choiceCursor++;
                    GameCanvas.blinkCounter = 0;
                    GameCanvas.dirtyFlags |= 120;
                }
            }
            // The head message closes when select is pressed on its last page (messageBox[6] at
            // lines - 1), or automatically when pendingKey is -1 and blinkCounter is 10.
            if (GameCanvas.firePressed && GameCanvas.messageBox[6] == GameCanvas.messageBox[1] - 1 && GameCanvas.pendingKey != -1 && GameCanvas.blinkCounter != 10 || GameCanvas.pendingKey == -1 && GameCanvas.blinkCounter == 10) {
                GameCanvas.blinkCounter = 0;
                // The slot is nulled and the head moves on, wrapping from 7 to 0, so the ring
                // frees one place.
                GameCanvas.messageTexts[GameCanvas.messageHead] = null;
                GameCanvas.messageHead = GameCanvas.messageHead == 7 ? 0 : GameCanvas.messageHead + 1;
                GameCanvas.firePressed = false;
                GameCanvas.clearFire();
                GameCanvas.dirtyFlags |= 120;
                if (GameCanvas.messageHead == GameCanvas.messageTail) {
                    GameCanvas.messageWaiting = false;
                    GameCanvas.frameFlag = true;
                    return true;
                }
                GameCanvas.messageBox[1] = parseLines(GameCanvas.messageTexts[GameCanvas.messageHead]);
                GameCanvas.messageBox[5] = 0;
                // The next message's page size comes from its own tallest page in tallestPage, while
                // the box keeps its earlier layout.
                GameCanvas.messageBox[6] = findLineBreak(GameCanvas.messageTexts[GameCanvas.messageHead], GameCanvas.messageBox[5], Math.min(GameCanvas.messageBox[1], GameCanvas.tallestPage));
                if (GameCanvas.choiceLines > 0) {
                    GameCanvas.choiceCursor = 0;
                    GameCanvas.listTitle = "";
                }
            } else if (GameCanvas.firePressed && GameCanvas.messageBox[6] < GameCanvas.messageBox[1] - 1) {
                GameCanvas.messageBox[5] = GameCanvas.messageBox[6] + 1;
                GameCanvas.messageBox[6] = findLineBreak(GameCanvas.messageTexts[GameCanvas.messageHead], GameCanvas.messageBox[5], Math.min((GameCanvas.messageBox[1] - 1) - GameCanvas.messageBox[6], GameCanvas.tallestPage));
                GameCanvas.blinkCounter = 0;
                GameCanvas.dirtyFlags |= 120;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the index of a page's last line, starting at startIdx. It stops at the first line
     * ending in ';' or after maxLines lines. With "a\nb;c" (ends 1, 3, 5), start 0 and 3 lines, it
     * returns 1, so the page shows a and b.
     */
    private static int findLineBreak(String text, int startIdx, int maxLines) {
        int i = startIdx;
        // With maxLines 0, end lies below startIdx, and the page is the start line alone.
        int end = (startIdx + maxLines) - 1;
        while (i < end && text.charAt(GameCanvas.lineEnds[i]) != ';') {
            i++;
        }
        return i;
    }

    /**
     * '\n' and ';' both end a line, and ';' also ends a page. Fills lineEnds with each
     * separator's index plus the length as a final entry, sets tallestPage to the tallest page, and
     * counts lines starting with '+' as choices, firstChoiceLine being the first. "a\nb;c" gives
     * offsets 1, 3, 5, tallestPage 2 and returns 3.
     */
    public static int parseLines(String text) {
        GameCanvas.tallestPage = 0;
        int lineLen = 0;
        int count = 0;
        int len = text.length();
        GameCanvas.choiceLines = 0;
        if (len > 0 && text.charAt(0) == '+') {
            GameCanvas.firstChoiceLine = 0;
            GameCanvas.choiceLines++;
        }
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == ';') {
                GameCanvas.lineEnds[count] = (short) i;
                count++;
                // lineLen counts the lines closed so far in the current page; at a ';' it equals
                // that page's line count.
                lineLen++;
                if (c == ';') {
                    if (lineLen > GameCanvas.tallestPage) {
                        GameCanvas.tallestPage = lineLen;
                    }
                    lineLen = 0;
                }
                // A '+' right after a separator makes the next line a choice. count already holds
                // that line's index, because it was bumped above.
                if (i < len - 1 && text.charAt(i + 1) == '+') {
                    if (GameCanvas.choiceLines == 0) {
                        GameCanvas.firstChoiceLine = count;
                    }
                    GameCanvas.choiceLines++;
                }
            }
        }
        int lineCount = count + 1;
        // lineEnds must hold one entry more than the number of separators.
        GameCanvas.lineEnds[count] = (short) len;
        // The last page has no closing ';', so its count is lineLen + 1, and text with no
        // separators gives tallestPage 1. Both paths return count + 1.
        if (lineLen >= GameCanvas.tallestPage) {
            GameCanvas.tallestPage = lineLen + 1;
            return lineCount;
        }
        return lineCount;
    }

    /**
     * Draws the cursor at a screen point in the given state. frameFlag is set before any early
     * return, and updateCursorPosition does nothing while frameFlag is set.
     */
    public static void drawCursor(int cx, int cy, int state) {
        GameCanvas.frameFlag = true;
        // A y below 45 is raised to 45.
        if (cy < 45) {
            cy = 45;
        }
        // Nothing is drawn while actionCooldown is positive.
        if (GameCanvas.actionCooldown > 0) {
            return;
        }
        // Outside state 14, a cursor needs questState[3] to be the current location or
        // questState[2] to be set.
        if (GameCanvas.state != 14 && GameCanvas.questState[3] != GameCanvas.currentLocation && GameCanvas.questState[2] < 0) {
            return;
        }
        if (canShowOverlay()) {
            // State 14 may draw over the whole screen; otherwise the clip keeps the cursor within
            // the play area, rows 25 to 198.
            if (GameCanvas.state == 14) {
                GameCanvas.graphics.setClip(0, 0, 176, 220);
            } else {
                GameCanvas.graphics.setClip(0, 25, 176, 174);
            }
            GameCanvas.uiActors[14].draw(GameCanvas.graphics, cx, cy, state);
            GameCanvas.uiActors[14].advance();
            // shakeOffsets holds x, y pairs from state 103 on, with 110 sharing 103's pair; 105
            // reads entries 4 and 5.
            int pairIndex = ((state == 110 ? 103 : state) - 103) << 1;
            int lx = GameCanvas.shakeOffsets[pairIndex];
            int ly = GameCanvas.shakeOffsets[pairIndex + 1];
            // State 103 clips the second sprite to a 36 by 62 box running from 52 above to 10
            // below the cursor point.
            if (state == 103) {
                GameCanvas.graphics.clipRect(cx - 18, cy - 52, 36, 62);
            }
            GameCanvas.uiActors[15].draw(GameCanvas.graphics, cx + lx, cy + ly, 0);
            // uiActors[15] animates only while no notice is shown, while uiActors[14] advances on
            // every drawn call.
            if (GameCanvas.noticeText == null) {
                GameCanvas.uiActors[15].advance();
            }
            GameCanvas.graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Drawn only while info is hidden or infoUntil still lies ahead of totalTime, the same
     * condition canShowOverlay needs.
     */
    public static void drawPointer(int px, int py) {
        if (GameCanvas.infoHidden || GameCanvas.infoUntil > GameCanvas.totalTime) {
            GameCanvas.uiActors[16].draw(GameCanvas.graphics, px, py, 0);
            GameCanvas.uiActors[16].advance();
        }
    }

    static void drawSelectionHighlight() {
        if (GameCanvas.questState[2] < 0) {
            return;
        }
        // getObjectScreenPos gives the screen point of the object named by questState[2].
        int[] po = StageScreen.getObjectScreenPos(GameCanvas.questState[2]);
        // Only a unit inside x 1..175 and y 62..198 gets the cursor, raised 16 pixels plus the
        // offsets in questState 7 and 8.
        if (po[0] > 0 && po[0] < 176 && po[1] > 61 && po[1] < 199) {
            // Icon 110 marks the currently highlighted object, and 103 any other.
            drawCursor(po[0] + GameCanvas.questState[7], (po[1] - 16) + GameCanvas.questState[8], GameCanvas.questState[2] == StageScreen.highlightedObject ? 110 : 103);
        }
    }

    /**
     * Draws an edge or on-screen cursor toward the quest target when no cursor was drawn this
     * frame and a target is set for this location or by object. Nothing is drawn when the target
     * is already the target character, the hover object or the highlighted object.
     */
    static void updateCursorPosition() {
        if (!GameCanvas.frameFlag) {
            if ((GameCanvas.questState[0] >= 0 || GameCanvas.questState[1] >= 0 || GameCanvas.questState[2] >= 0) && (GameCanvas.questState[3] == GameCanvas.currentLocation || GameCanvas.questState[2] >= 0)) {
                if ((GameCanvas.questState[0] < 0 || GameCanvas.questState[0] != StageScreen.targetCharacter) && ((GameCanvas.questState[1] < 0 || GameCanvas.questState[1] != StageScreen.hoverObject) && ((GameCanvas.questState[2] < 0 || GameCanvas.questState[2] != StageScreen.highlightedObject) && canShowOverlay()))) {
                    short ux = GameCanvas.questState[5];
                    short uy = GameCanvas.questState[6];
                    int icon = 103;
                    int cy;
                    // An off-screen target pins the cursor to the edge: above gives y 26 and icon
                    // 104, below y 197. On-screen y is world y - cameraY + 25.
                    if (uy < StageScreen.cameraY) {
                        cy = 26;
                        icon = 104;
                    } else if (uy > StageScreen.cameraY + 174) {
                        cy = 197;
                    } else {
                        cy = (uy - StageScreen.cameraY) + 25;
                    }
                    int cx;
                    // An x off-screen overrides the up arrow with 105 or 106, so a target past
                    // both a side and the top gets a side arrow.
                    if (ux < StageScreen.cameraX) {
                        cx = 18;
                        icon = 105;
                    } else if (ux > StageScreen.cameraX + 176) {
                        cx = 158;
                        icon = 106;
                    } else {
                        // On-screen x is world x minus cameraX, so ux 150 with cameraX 100 gives
                        // 50.
                        cx = (ux - StageScreen.cameraX) + 0;
                    }
                    // Side arrows keep y between 41 and 183; the other arrows keep x between 15
                    // and 161. With ux 300 and cameraX 100, x is 158 with icon 106; uy 80 and
                    // cameraY 50 give y 55, already inside the range.
                    if (icon == 105 || icon == 106) {
                        if (cy < 41) {
                            cy = 41;
                        } else if (cy > 183) {
                            cy = 183;
                        }
                    } else if (cx < 15) {
                        cx = 15;
                    } else if (cx > 161) {
                        cx = 161;
                    }
                    drawCursor(cx, cy, icon);
                }
            }
        }
    }

    /**
     * Overlays need screen 0, screen 16 without suppressRedraw, or state 14. They also need info
     * hidden or its time not yet reached, no waiting message, a state other than 18 and no pending
     * switch to screen 16.
     */
    private static boolean canShowOverlay() {
        if (!(GameCanvas.screen == 0 || (GameCanvas.screen == 16 && !GameCanvas.suppressRedraw) || GameCanvas.state == 14)) {
            return false;
        }
        if ((!GameCanvas.infoHidden && GameCanvas.infoUntil <= GameCanvas.totalTime) || GameCanvas.messageWaiting || GameCanvas.state == 18 || GameCanvas.nextScreen == 16) {
            return false;
        }
        return true;
    }

    /**
     * Once gameTime reaches bannerScrollTime, scrolls the banner left 4 pixels per call from x 176
     * over a strip at y 36 to 51. Leaving screen 0, or a waiting message, resets the banner
     * instead.
     */
    static void updateBanner() {
        if (GameCanvas.bannerText == null) {
            return;
        }
        if (GameCanvas.screen != 0 || GameCanvas.messageWaiting) {
            resetBanner();
        } else if (StageScreen.gameTime >= GameCanvas.bannerScrollTime) {
            GameCanvas.bannerX -= 4;
            // The strip is repainted on every step; the first step gives x 172, so the text shows
            // from the first scrolling call.
            if (GameCanvas.bannerX < 176) {
                GameCanvas.graphics.setClip(0, 0, 176, 220);
                GameCanvas.graphics.setColor(3902177);
                GameCanvas.graphics.fillRect(0, 36, 176, 16);
                GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.bannerText, GameCanvas.bannerX, 41, 20, 1);
            }
            GameCanvas.font.measureText(GameCanvas.bannerText);
            int textW = SpriteFont.textWidth;
            // Once the text's right end passes x 0, the next pass is scheduled 15000 later, x
            // returns to 176 and dirtyFlags bits 1, 2 and 4 are set.
            if (GameCanvas.bannerX + textW < 0) {
                GameCanvas.bannerScrollTime = StageScreen.gameTime + 15000L;
                GameCanvas.bannerX = 176;
                GameCanvas.dirtyFlags |= 7;
            }
        }
    }

    /**
     * Restarts the wait: the banner is parked at x 176 and scrolls again 15000 after the current
     * gameTime.
     */
    private static void resetBanner() {
        GameCanvas.dirtyFlags |= 7;
        GameCanvas.bannerScrollTime = StageScreen.gameTime + 15000L;
        GameCanvas.bannerX = 176;
    }

    /**
     * A negative id, or text that formatBannerTitle turns into null, leaves no banner; a valid one
     * waits 15000 before scrolling.
     */
    private static void setBanner(int textId) {
        if (textId < 0) {
            GameCanvas.bannerText = null;
        } else {
            GameCanvas.bannerText = formatBannerTitle(textId);
            GameCanvas.bannerScrollTime = StageScreen.gameTime + 15000L;
        }
        GameCanvas.bannerX = 176;
    }

    /**
     * With no slide image yet, only the start position and step are prepared. Targets left of 57
     * start off the left edge moving right, and others off the right edge moving left. The start
     * lies a whole number of steps from the target: x 30 gives -74, eight steps to 30, and x 100
     * gives 178, six steps back to 100.
     */
    private static void startBannerSlide(int targetX, int targetY) {
        if (GameCanvas.slideImage == null) {
            GameCanvas.slideTarget = 0 + targetX;
            GameCanvas.slideY = targetY + 25;
            int x = targetX + 0;
            // Start off-screen on the nearer side, aligned to the 13-pixel step.
            if (x < 57) {
                GameCanvas.slideX = (-61) - (13 - ((61 + x) % 13));
                GameCanvas.slideStep = 13;
                return;
            } else {
                GameCanvas.slideX = 176 + (13 - ((176 - x) % 13));
                GameCanvas.slideStep = -13;
                return;
            }
        }
        // With an image present, only the direction and target change. Targets below 0 become -61
        // and targets of 115 or more become 176, which updateBannerSlide treats as leaving.
        int newTarget = 0 + targetX;
        GameCanvas.slideStep = newTarget < GameCanvas.slideX ? -13 : 13;
        GameCanvas.slideTarget = newTarget;
        if (GameCanvas.slideTarget < 0) {
            GameCanvas.slideTarget = -61;
        } else if (GameCanvas.slideTarget >= 115) {
            GameCanvas.slideTarget = 176;
        }
    }

    /**
     * Moves the slide image one step per call and stops when it reaches or passes the target. A
     * stop left of 0 or right of 115 drops the image; otherwise it stays drawn at its stop.
     */
    static void updateBannerSlide() {
        if (GameCanvas.slideImage == null) {
            return;
        }
        GameCanvas.slideX += GameCanvas.slideStep;
        // slideX is not clamped to the target, so only the aligned start of a new slide lands
        // exactly; a retargeted slide may stop past it.
        if (GameCanvas.slideStep < 0 && GameCanvas.slideX <= GameCanvas.slideTarget || GameCanvas.slideStep > 0 && GameCanvas.slideX >= GameCanvas.slideTarget) {
            GameCanvas.slideStep = 0;
            if (GameCanvas.slideX < 0 || GameCanvas.slideX > 115) {
                GameCanvas.slideImage = null;
                return;
            }
        }
        if (GameCanvas.slideImage != null) {
            GameCanvas.graphics.drawImage(GameCanvas.slideImage, GameCanvas.slideX, GameCanvas.slideY, 20);
        }
    }

    // Returns the text between the first and last '_' framed by ellipses, or null.
    private static String formatBannerTitle(int textId) {
        String s = GloftPSNI.getString(textId);
        int first = s.indexOf(95);
        int last = s.lastIndexOf(95);
        // A single '_' makes first equal to last and gives null, as does a string with none.
        // "x_a\nb_y" gives "...a b...".
        if (first >= 0 && last >= 0 && last > first) {
            return new StringBuffer().append("...").append(s.substring(first + 1, last).replace('\n', ' ')).append("...").toString();
        }
        return null;
    }
}
