/*
 * Runs a flag-driven event script system, a three-lane rhythm mini game, and several HUD and menu
 * drawing helpers, all through static fields of GameCanvas, StageScreen and Actor. dispatchEvent
 * maps a game event (type, code, optional a and b) plus the current location to one or more
 * (phase, flag) pairs. Each pair is either run at once through runScript or queued by
 * enqueueScript and run later by flushQueue. runScript picks a command list from
 * scriptStarts/scriptCommands and applies its opcodes, then plays a scene and clears the flag bit
 * in chapterMask. Opcode 13 starts the mini game: loadLevel sets it up, updateMiniGame is then
 * called each frame, and at the end it sends event 17 back through dispatchEvent.
 */
import javax.microedition.lcdui.Image;

final class ScriptRunner {

  /**
   * Nulls every row before dropping both outer tables. After this, runScript returns false at its
   * guard until both tables are loaded again. It is called only at the end of a runScript call
   * that ran opcode 6, because the command loop still reads the tables while it runs.
   */
  private static void clearTables() {
    if (GameCanvas.scriptStarts != null) {
      for (int i = 0; i < GameCanvas.scriptStarts.length; i++) {
        GameCanvas.scriptStarts[i] = null;
      }
      GameCanvas.scriptStarts = null;
    }
    if (GameCanvas.scriptCommands != null) {
      for (int i = 0; i < GameCanvas.scriptCommands.length; i++) {
        GameCanvas.scriptCommands[i] = null;
      }
      GameCanvas.scriptCommands = null;
    }
  }

  /**
   * Mirrors the phase into stageState[3], zeroes byte 31 and writes the current flags at offset 19.
   * Skipped while stageState is null.
   */
  private static void setPhase(int phase) {
    // chapter is updated even when stageState is null; only the persisted copy is skipped.
    GameCanvas.chapter = phase;
    if (StageScreen.stageState != null) {
      StageScreen.stageState[3] = (byte) GameCanvas.chapter;
      StageScreen.stageState[31] = 0;
      GameUi2.writeIntBE(GameCanvas.chapterMask, StageScreen.stageState, 19);
    }
  }

  /**
   * Moves to phase 6 and leaves no flag pending in memory, while the saved copy in stageState
   * keeps the mask as it was before the zeroing.
   */
  static void reset() {
    // setPhase writes the flags still set to stageState before they are zeroed here.
    setPhase(6);
    GameCanvas.chapterMask = 0;
  }

  /**
   * Runs the script for one pending flag of one phase and returns true only if every command was a
   * known opcode and no guard opcode stopped it. The guard returns false with no side effects
   * unless phase is the current chapter, the flag bit is pending in chapterMask, autoPlay is off,
   * and both script tables are loaded. A false return therefore also means "not pending", which
   * lets callers try several flags in order.
   */
  private static boolean runScript(int phase, int flag) {
    if (GameCanvas.chapter != phase || (GameCanvas.chapterMask & flag) == 0 || GameCanvas.autoPlay ||
        GameCanvas.scriptStarts == null || GameCanvas.scriptCommands == null) {
      return false;
    }

    // Set to false by an unknown opcode or by a stop from opcode 4 or 5. While false, the flag
    // stays pending and the call returns false.
    boolean found = true;
    // Set by opcode 12 or by some opcode 15 branches, so the flag stays pending and the same
    // script can run again on a later event.
    boolean keepFlag = false;
    // Scene id played after the loop, with -1 meaning none. When several commands set it, the last
    // one wins.
    int wait = -1;
    // Defers clearTables until the loop no longer reads the tables.
    boolean clearData = false;

    // The script index is the rank of the flag bit among the bits set in the phase mask.
    int mask = GameCanvas.chapterMasks[phase];
    int index = -1;
    // Example: mask 22 (bits 1, 2, 4) with flag 16. Bit 1 gives index 0, bit 2 gives 1, and bit 4
    // gives 2 and stops, so the third script of the phase is used. With flag 8, bit 3 is not in
    // the mask, so the index becomes -1. If flag has several bits, the lowest one decides.
    for (int bit = 0; bit < 32; bit++) {
      int bitValue = 1 << bit;
      if ((bitValue & mask) != 0) {
        index++;
      }
      if ((bitValue & flag) != 0) {
        if ((bitValue & mask) == 0) {
          index = -1;
        }
        break;
      }
    }
    if (index < 0) {
      return false;
    }

    // Maps each phase 0 to 20 to one of the script tables 0 to 3, so several phases share a table
    // and are told apart by index. Any other phase would index past this 21-entry array.
    int table = new byte[] { 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 3 }[phase];

    // Example: scriptStarts[table] = {0, 3, 7} with index 1 gives start 3 and end 7, which is four
    // command rows.
    int start = GameCanvas.scriptStarts[table][index];
    int end;
    if (index + 1 < GameCanvas.scriptStarts[table].length) {
      end = GameCanvas.scriptStarts[table][index + 1];
    } else {
      // The last script in a table ends where the next table begins, so scriptStarts[table + 1]
      // must exist whenever the last index of a table is used.
      end = GameCanvas.scriptStarts[table + 1][0];
    }
    int count = end - start;

    // Reset for each script that gets past the guard. Opcode 3 with an extra argument sets it, and
    // dispatchEvent type 15 reads it afterwards to open the action menu.
    GameCanvas.waitPending = false;

    // Each command row is [opcode, args...].
    for (int cmd = 0; cmd < count; cmd++) {
      // Setting cmd to count ends the loop, because the following increment makes cmd greater than
      // count.
      switch (GameCanvas.scriptCommands[start + cmd][0]) {
        // Opcode -1 does nothing and keeps found true.
        case -1: break;
        // Opcode 0 stores a byte at an index of stageState. Unlike setPhase, it does not check
        // stageState for null.
        case 0: StageScreen.stageState[GameCanvas.scriptCommands[start + cmd][1]] = (byte) GameCanvas.scriptCommands[start + cmd][2]; break;
        case 1: GameUi2.setFocus(GameCanvas.scriptCommands[start + cmd][1]); break;
        case 2: GameUi2.setTarget(GameCanvas.scriptCommands[start + cmd][1],
                      GameCanvas.scriptCommands[start + cmd][2],
                      GameCanvas.scriptCommands[start + cmd][3],
                      GameCanvas.scriptCommands[start + cmd][4]); break;
        // Opcode 3 picks the scene to play once the loop ends. A row longer than two entries also
        // sets waitPending.
        case 3:
          wait = GameCanvas.scriptCommands[start + cmd][1];
          if (GameCanvas.scriptCommands[start + cmd].length > 2) {
            GameCanvas.waitPending = true;
          }
          break;
        // Opcode 4 stops the script when the given bit is already pending. In a three-element row
        // the argument is shifted left by 8, so argument 4 tests bit 1024. Commands before the
        // stop keep their effects, and any scene already chosen is still played.
        case 4: {
          int flagStop = GameCanvas.scriptCommands[start + cmd][1];
          if (GameCanvas.scriptCommands[start + cmd].length > 2) {
            flagStop <<= 8;
          }
          if ((GameCanvas.chapterMask & flagStop) != 0) {
            cmd = count;
            found = false;
          }
          break;
        }
        // Opcode 5 is the reverse of opcode 4: it stops unless the given bits, not shifted, are
        // pending.
        case 5:
          if ((GameCanvas.chapterMask & GameCanvas.scriptCommands[start + cmd][1]) == 0) {
            cmd = count;
            found = false;
          }
          break;
        // Opcode 6 changes the chapter mid-script. Later guards and opcode 13 see the new chapter,
        // and the tables are dropped after the loop.
        case 6:
          setPhase(GameCanvas.scriptCommands[start + cmd][1]);
          clearData = true;
          break;
        case 7: GameUi2.enterState(GameCanvas.scriptCommands[start + cmd][1]); break;
        case 8: Actor.locationListed[GameCanvas.scriptCommands[start + cmd][1]] = (byte) GameCanvas.scriptCommands[start + cmd][2]; break;
        case 9: Actor.eventFlags[GameCanvas.scriptCommands[start + cmd][1]] = (byte) GameCanvas.scriptCommands[start + cmd][2]; break;
        // Stores 1 only for an argument of exactly 1. Any other value stores 0.
        case 10: StageScreen.stageState[31] = (byte) (GameCanvas.scriptCommands[start + cmd][1] == 1 ? 1 : 0); break;
        case 11:
          GameCanvas.characters[GameCanvas.scriptCommands[start + cmd][1]].setRoute(GameCanvas.scriptCommands[start + cmd][2],
                                               GameCanvas.scriptCommands[start + cmd][3],
                                               GameCanvas.scriptCommands[start + cmd][4]);
          break;
        // Opcode 12 keeps the flag pending after a successful run.
        case 12: keepFlag = true; break;
        // Opcode 13 sub-code 0 loads level arg3, mirrored when arg4 is positive. Sub-code 1 goes
        // through startMiniGame, which always mirrors the lanes. Other sub-codes do nothing.
        case 13:
          switch (GameCanvas.scriptCommands[start + cmd][1]) {
            case 0: loadLevel(GameCanvas.scriptCommands[start + cmd][3], GameCanvas.scriptCommands[start + cmd][4] > 0); break;
            case 1: {
              int yOffset = GameCanvas.scriptCommands[start + cmd][2];
              // In chapter 4 the level comes from targetCharacter instead of the row. For example,
              // targetCharacter 25 gives level 2.
              if (GameCanvas.chapter == 4) {
                yOffset = StageScreen.targetCharacter - 24 + 1;
              }
              startMiniGame(yOffset, GameCanvas.scriptCommands[start + cmd][4]);
              break;
            }
          }
          break;
        // Opcode 14 clears pending bits. In a two-element row the argument is the mask itself.
        // Otherwise it is read as an unsigned 16-bit value and shifted left by 8, so argument 3
        // clears bits 256 and 512.
        case 14:
          if (GameCanvas.scriptCommands[start + cmd].length == 2) {
            GameCanvas.chapterMask = GameCanvas.chapterMask & ~GameCanvas.scriptCommands[start + cmd][1];
          } else {
            GameCanvas.chapterMask = GameCanvas.chapterMask & ~((((int) GameCanvas.scriptCommands[start + cmd][1]) & 65535) << 8);
          }
          break;
        // Opcode 15 runs hard-coded logic chosen by the phase and flag of this call. Combinations
        // not listed do nothing.
        case 15:
          switch (phase) {
            case 2:
              if (flag == 2) {
                GameUi2.prepareNewDay();
                long now;
                // Rounds the time down to a multiple of 1440000 and adds 540000. If that lands
                // before the current time, it moves forward one more period. Example: 2000000
                // becomes 1440000 + 540000 = 1980000, which is earlier, so it becomes 3420000.
                StageScreen.gameTime = (now = StageScreen.gameTime) / 1440000L * 1440000L + 540000L;
                if (StageScreen.gameTime < now) {
                  StageScreen.gameTime += 1440000L;
                }
                // Applies fixed stat changes to characters[0] for the new day.
                Actor mother = GameCanvas.characters[0];
                mother.adjustStat(22, -100);
                mother.adjustStat(19, -40);
                mother.adjustStat(13, 100);
                mother.adjustStat(23, -100);
                StageScreen.stageState[30] = 0;
                // Drops every pending flag. The common exit code below then writes this zero mask
                // to stageState.
                GameCanvas.chapterMask = 0;
              } else if (flag == 8) {
                // Phase 2 flag 8: scene 65 and the flag stays pending when bit 4 is set, otherwise
                // scene 3.
                if ((GameCanvas.chapterMask & 4) == 0) {
                  wait = 3;
                } else {
                  wait = 65;
                  keepFlag = true;
                }
              }
              break;
            case 7:
              if (flag == 32) {
                if ((GameCanvas.chapterMask & 16) == 0) {
                  wait = 111;
                } else {
                  wait = 125;
                  keepFlag = true;
                }
              } else if (flag == 4096) {
                if (GameCanvas.storyFlag == 0) {
                  wait = 133;
                  GameCanvas.chapterMask &= ~2048;
                } else {
                  wait = 134;
                  keepFlag = true;
                }
              } else if (flag == 8192) {
                // Copies motherText into labels[0] before scene 135 plays.
                GameCanvas.labels[0] = GameCanvas.motherText;
                wait = 135;
              }
              break;
            case 11:
              if (flag == 64) {
                wait = 121;
              } else if (flag == 256) {
                // Phase 11 flag 256 plays scene 123 only when bit 64 is not pending and stats[16]
                // of characters[0] is at least 30. Otherwise it keeps the flag and plays nothing.
                if ((GameCanvas.chapterMask & 64) == 0 && GameCanvas.characters[0].stats[16] >= 30) {
                  wait = 123;
                } else {
                  keepFlag = true;
                }
              }
              break;
            case 12:
              if (flag == 4) {
                // Phase 12 flag 4 and phase 17 flag 512 below both branch on stats[28] of
                // characters[0]. Below the threshold, the flag stays pending so the check can pass
                // later.
                if (GameCanvas.characters[0].stats[28] >= 40) {
                  wait = 166;
                } else {
                  wait = 147;
                  keepFlag = true;
                }
              }
              break;
            case 14:
              if (flag == 256) {
                if ((GameCanvas.chapterMask & 128) == 0) {
                  wait = 140;
                } else {
                  keepFlag = true;
                }
              }
              break;
            case 17:
              if (flag == 512) {
                if (GameCanvas.characters[0].stats[28] >= 60) {
                  wait = 109;
                } else {
                  wait = 108;
                  keepFlag = true;
                }
              }
              break;
          }
          break;
        // Opcode 16 parks one unit at targetIndex -2. A null slot is skipped.
        case 16: {
          short unitIdx = GameCanvas.scriptCommands[start + cmd][1];
          if (GameCanvas.characters[unitIdx] != null) {
            // targetIndex -2 marks units taken off screen. Event type 11 puts them back into the current
            // screen after the phase-2 script runs.
            GameCanvas.characters[unitIdx].targetIndex = -2;
          }
          break;
        }
        // Opcode 17 queues one of three messages chosen by miniGameProgress: 855 for 1, 856 for 2,
        // and 854 for anything else, including -1. storyFlag is reset whenever progress is below
        // 2.
        case 17: {
          int textId = 854;
          if (GameCanvas.miniGameProgress == 1) {
            textId = 855;
          } else if (GameCanvas.miniGameProgress == 2) {
            textId = 856;
          }
          if (GameCanvas.miniGameProgress < 2) {
            GameCanvas.storyFlag = 0;
          }
          GameUi.queueMessage(GloftPSNI.decodeString(textId), 148, 1, false);
          break;
        }
        // An unknown opcode does not stop the loop. Later commands still run, but the flag stays
        // pending and the call returns false.
        default:
          found = false;
      }
    }

    // The scene plays even when found is false, for example when opcode 4 stopped the script after
    // an opcode 3.
    if (wait >= 0) {
      GameUi2.playScene(wait);
    }
    // For flag 2, the mask written to stageState still holds the other pending bits, because the
    // full zeroing happens only after the write.
    if (found && !keepFlag) {
      GameCanvas.chapterMask = GameCanvas.chapterMask & ~flag;
      if (StageScreen.stageState != null) {
        GameUi2.writeIntBE(GameCanvas.chapterMask, StageScreen.stageState, 19);
      }
      if (flag == 2) {
        GameCanvas.chapterMask = 0;
      }
    }
    if (clearData) {
      clearTables();
    }
    return found;
  }

  /**
   * Missing a and b default to -1, which never matches the a and b tests of event types 6 and 8.
   */
  public static int dispatchEvent(int type, int code) {
    return dispatchEvent(type, code, -1, -1);
  }

  public static int dispatchEvent(int type, int code, int a) {
    return dispatchEvent(type, code, a, -1);
  }

  /**
   * Returns 1 when a script ran at once (types 6 and 9), -1 when the event is not handled at the
   * current location or when stageHasTexts is false, and 0 otherwise, including for unlisted
   * types. Queued pairs only take effect at flushQueue time, and only if the phase then equals
   * chapter, so an event often queues pairs for several phases and only the current one runs.
   */
  public static int dispatchEvent(int type, int code, int a, int b) {
    if (StageScreen.stageHasTexts) {
      switch (type) {
        case 0:
          // Recomputed on every type 0 event once past chapter 0, even when the code is not
          // handled.
          if (GameCanvas.chapter > 0) {
            GameCanvas.sortFlag = GameCanvas.sortMode == 1;
          }
          // Each code queues flag 1 for a group of phases, so the current phase's entry script
          // runs on the next flush.
          if (code == 4) {
            enqueueScript(6, 1);
            enqueueScript(19, 1);
            break;
          }
          if (code == 1) {
            enqueueScript(0, 1);
            enqueueScript(3, 1);
            break;
          }
          if (code == 2) {
            enqueueScript(1, 1);
            enqueueScript(13, 1);
            break;
          }
          if (code == 0) {
            enqueueScript(2, 1);
            enqueueScript(5, 1);
            enqueueScript(14, 1);
            enqueueScript(20, 1);
            break;
          }
          if (code == 5) {
            enqueueScript(7, 1);
            enqueueScript(10, 1);
            enqueueScript(12, 1);
            break;
          }
          if (code == 7) {
            enqueueScript(8, 1);
            enqueueScript(11, 1);
            break;
          }
          if (code == 8) {
            enqueueScript(15, 1);
            enqueueScript(17, 1);
            break;
          }
          return -1;
        case 1:
          // Type 1 is handled only at locations 1 and 8. Location 0 returns 0 without queuing, and
          // other locations also return 0.
          if (GameCanvas.currentLocation == 1) {
            if (code == 30 || code == 46) {
              enqueueScript(0, 256);
              break;
            }
            if (code == 9) {
              enqueueScript(0, 64);
              break;
            }
            return -1;
          }
          if (GameCanvas.currentLocation == 0) {
            break;
          }
          if (GameCanvas.currentLocation == 8 && code == 6) {
            // storyFlag chooses between two variants of the same event, flag 128 for 0 and flag
            // 256 otherwise.
            if (GameCanvas.storyFlag == 0) {
              enqueueScript(17, 128);
            } else {
              enqueueScript(17, 256);
            }
          }
          break;
        case 2:
          // At location 5, the flag depends on whether stats[25] (code 10) or stats[24] (code 52)
          // of characters[0] has reached 40.
          if (GameCanvas.currentLocation == 5) {
            if (code == 10) {
              if (GameCanvas.characters[0].stats[25] >= 40) {
                enqueueScript(7, 16);
              } else {
                enqueueScript(7, 8);
              }
            } else {
              if (code == 52) {
                if (GameCanvas.characters[0].stats[24] >= 40) {
                  enqueueScript(7, 128);
                } else {
                  enqueueScript(7, 64);
                }
                break;
              }
              return -1;
            }
            break;
          }
          if (GameCanvas.currentLocation == 2) {
            if (code == 21) {
              enqueueScript(13, 4);
            }
          } else if (GameCanvas.currentLocation == 8 && code == 5) {
            enqueueScript(17, 1024);
          }
          break;
        // Type 3 maps a code at each location to flags. An unlisted code returns -1, except at
        // location 7, where an unlisted code still returns 0.
        case 3:
          if (GameCanvas.currentLocation == 1) {
            if (code == 10) {
              enqueueScript(0, 1024);
            } else if (code == 9) {
              enqueueScript(0, 128);
            } else if (code == 15) {
              enqueueScript(3, 16);
            } else if (code == 16) {
              enqueueScript(3, 8);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 0) {
            if (code == 11) {
              enqueueScript(2, 4);
            } else if (code == 7) {
              // One code queues a pair for three phases, so whichever of them is current responds.
              enqueueScript(2, 16);
              enqueueScript(5, 128);
              enqueueScript(14, 16);
            } else if (code == 12) {
              enqueueScript(5, 4);
            } else if (code == 19) {
              enqueueScript(14, 4);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 5) {
            if (code == 22) {
              enqueueScript(12, 8);
            } else if (code == 23) {
              enqueueScript(12, 16);
            } else if (code == 24) {
              enqueueScript(12, 32);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 4) {
            if (code == 6) {
              enqueueScript(19, 2048);
            } else if (code == 56) {
              enqueueScript(19, 512);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 8) {
            if (code == 21 || code == 40) {
              enqueueScript(17, 16);
            } else if (code == 57) {
              enqueueScript(17, 512);
            } else if (code == 20) {
              enqueueScript(17, 2048);
            } else if (code == 25) {
              enqueueScript(17, 1024);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 7) {
            if (code == 30) {
              enqueueScript(11, 64);
              enqueueScript(11, 256);
              break;
            }
          } else {
            return -1;
          }
          break;
        // Type 5 at location 2 accepts code 2 for gender 0 and code 3 for gender 1 as the same
        // event.
        case 5:
          if (GameCanvas.currentLocation == 1) {
            if (code == 1) {
              enqueueScript(0, 16);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 2) {
            if (code == 2 && GameCanvas.gender == 0 ||
                code == 3 && GameCanvas.gender == 1) {
              enqueueScript(1, 8);
            } else if (code == 4) {
              enqueueScript(1, 16);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 7) {
            if (code == 12) {
              enqueueScript(11, 8);
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 5) {
            if (code == 4) {
              enqueueScript(7, 32768);
            }
          } else {
            return -1;
          }
          break;
        // Type 6 runs scripts at once and returns 1 only when one actually ran. A script that did
        // not run falls through to return 0.
        case 6:
          if (GameCanvas.currentLocation == 5) {
            if (code == Actor.mirrorUnitId(8) && a == 0 && b == 3 &&
                runScript(12, 4)) {
              return 1;
            }
          } else if (GameCanvas.currentLocation == 8) {
            if (code == 6 && a == 0 && b == 1 &&
                runScript(17, 64)) {
              return 1;
            }
          } else if (GameCanvas.currentLocation == 0) {
            if (code == 7) {
              enqueueScript(14, 1);
            } else if (a == 0 && b == 0) {
              // Compares eleven characters, ignoring case, starting at index 2 of labels[2]. Text
              // that does not match runs flag 8. A match or a null label runs flag 4.
              if (GameCanvas.labels[2] != null &&
                  !GameCanvas.labels[2].regionMatches(true, 2, "DEAR MOTHER", 0, 11)) {
                if (runScript(20, 8)) {
                  return 1;
                }
              } else if (runScript(20, 4)) {
                return 1;
              }
            }
          }
          break;
        case 8:
          // Type 8 tests a, and at location 4 also b. The two-argument overload therefore never
          // reaches the location 4 branch.
          if (GameCanvas.currentLocation == 1) {
            if (code == 1 && a == 2) {
              enqueueScript(0, 32);
            }
          } else if (GameCanvas.currentLocation == 0) {
            int unit = Actor.mirrorUnitId(13);
            if (code == unit && a == 2) {
              enqueueScript(5, 32);
            } else if (code == unit && a == 1) {
              enqueueScript(5, 16);
            }
          } else if (GameCanvas.currentLocation == 4 && code == 16 && a == 3 && b == 1) {
            // Tries flags 32, 64 and 128 in that order and stops at the first that runs. runScript
            // returns false for a flag that is not pending.
            if (!runScript(19, 32) && !runScript(19, 64)) {
              runScript(19, 128);
            }
          }
          break;
        // Type 9 at locations 0, 5 and 7 runs scripts at once, often gated on stats[34] of the
        // unit reaching 40. Other codes there return -1.
        case 9:
          if (GameCanvas.currentLocation == 0) {
            int unit = Actor.mirrorUnitId(13);
            if (code == unit) {
              if (runScript(14, 128)) {
                return 1;
              }
              if (GameCanvas.characters[unit].stats[34] >= 40 && runScript(5, 8)) {
                return 1;
              }
              return -1;
            } else if (code == Actor.mirrorUnitId(15)) {
              if (runScript(14, 128)) {
                return 1;
              }
              return -1;
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 5) {
            int unit = Actor.mirrorUnitId(14);
            // Code 10 is tested as unit 10 in place of the mirrored id.
            if (code == 10) {
              unit = 10;
            }
            if (code == unit) {
              if (GameCanvas.characters[unit].stats[34] >= 40 && runScript(7, 1024)) {
                return 1;
              }
              return -1;
            }
            int otherUnit = Actor.mirrorUnitId(9);
            if (code == otherUnit) {
              if (GameCanvas.characters[otherUnit].stats[34] >= 40 && runScript(7, 2048)) {
                return 1;
              }
              return -1;
            }
            return -1;
          } else if (GameCanvas.currentLocation == 7) {
            int unit = Actor.mirrorUnitId(12);
            if (code == unit) {
              if (runScript(11, 8)) {
                return 1;
              }
              if (GameCanvas.characters[unit].stats[34] >= 40 && runScript(11, 16)) {
                return 1;
              }
              return -1;
            } else {
              return -1;
            }
          } else if (GameCanvas.currentLocation == 2) {
            if (code == 28) {
              enqueueScript(13, 4);
            }
          } else if (GameCanvas.currentLocation == 4) {
            if (code == 16) {
              enqueueScript(19, 4);
            } else if (code == 24 || code == 26) {
              enqueueScript(19, 256);
            }
          }
          break;
        // Only location 0 code 76 does anything. The other locations return 0.
        case 10:
          if (GameCanvas.currentLocation == 0) {
            if (code == 76) {
              enqueueScript(2, 8);
              enqueueScript(5, 64);
            }
          } else if (GameCanvas.currentLocation == 8) {
          } else if (GameCanvas.currentLocation == 4) {
          }
          break;
        case 11:
          // Bit 2 must be set before the phase's flag-2 script is tried. On success, units parked
          // at targetIndex -2 return to the current screen and the flags are cleared.
          if ((GameCanvas.chapterMask & 2) != 0) {
            boolean found = false;
            int phase = GameCanvas.chapter;
            if (runScript(phase, 2)) {
              // Scans slots 1 to 63, so characters must have at least 64 entries. Slot 0 is never
              // restored.
              for (int i = 1; i < 64; i++) {
                if (GameCanvas.characters[i] != null && GameCanvas.characters[i].targetIndex == -2) {
                  GameCanvas.characters[i].targetIndex = GameCanvas.currentLocation;
                }
              }
              GameCanvas.chapterMask = 0;
              if (code == 0) {
                // Only code 0 also clears stageState[31].
                StageScreen.stageState[31] = 0;
              }
              GameCanvas.trackedIndex = -1;
            }
          }
          break;
        case 12:
          // Type 12 queues per location and code. At location 4, codes 2, 6 and 7 queue only when
          // the chapter is 19 and the gating bits match, and otherwise hand off to sendHint.
          if (GameCanvas.currentLocation == 2) {
            if (code == 0) {
              enqueueScript(1, 4);
            }
          } else if (GameCanvas.currentLocation == 5) {
            if (code == 0) {
              enqueueScript(7, 4);
            } else if (code == 1) {
              enqueueScript(7, 32);
            } else if (code == 2) {
              enqueueScript(7, 16384);
              enqueueScript(12, 64);
            } else if (code == 3) {
              enqueueScript(7, 65536);
            }
          } else if (GameCanvas.currentLocation == 7) {
            if (code == 0) {
              enqueueScript(11, 4);
              enqueueScript(11, 512);
            } else if (code == 1) {
              enqueueScript(11, 32);
            }
          } else if (GameCanvas.currentLocation == 0) {
            if (code == 0 && GameCanvas.chapter == 14) {
              enqueueScript(14, 256);
              enqueueScript(14, 8);
            }
          } else if (GameCanvas.currentLocation == 8) {
            if (code == 0) {
              enqueueScript(17, 4);
            }
          } else if (GameCanvas.currentLocation == 4) {
            if (code == 0) {
              enqueueScript(19, 8);
            } else if (code == 1) {
              enqueueScript(19, 16);
            } else if (code == 2) {
              if (GameCanvas.chapter == 19 &&
                  (GameCanvas.chapterMask & 512) == 0 && (GameCanvas.chapterMask & 1024) != 0) {
                enqueueScript(19, 1024);
              } else {
                return sendHint(type, code);
              }
            } else if (code == 7 || code == 6) {
              if (GameCanvas.chapter == 19 &&
                  (GameCanvas.chapterMask & 8192) == 0 && (GameCanvas.chapterMask & 16384) != 0) {
                enqueueScript(19, 16384);
              } else {
                return sendHint(type, code);
              }
            }
          }
          break;
        case 13:
          if (GameCanvas.currentLocation == 5) {
            // Fires only when a is below the threshold and b has reached it, so a rise from 39 to
            // 40 queues the script and a further rise from 40 to 41 does not.
            if (code == 25 && a < 40 && b >= 40) {
              enqueueScript(7, 256);
            } else if (code == 24 && a < 40 && b >= 40) {
              enqueueScript(7, 512);
            }
          } else if (GameCanvas.currentLocation == 7) {
            if (code == 16 && a < 30 && b >= 30) {
              enqueueScript(11, 128);
            }
          }
          break;
        // Type 15 clears input and holds for 15 frames. It then runs or queues scripts for the
        // code at the current location.
        case 15:
          GameCanvas.resetKeys();
          GameCanvas.pauseFrames = 15;
          if (GameCanvas.currentLocation == 1) {
            if (code == 20) {
              enqueueScript(0, 4);
            } else if (code == 71) {
              GameCanvas.infoHidden = GameCanvas.storyFlag != 0;
              if (GameCanvas.infoHidden) {
                enqueueScript(3, 32);
              } else {
                enqueueScript(3, 64);
              }
            }
          } else if (GameCanvas.currentLocation == 2) {
            if (code == 17) {
              enqueueScript(1, 32);
            } else if (code == 131) {
              if (GameCanvas.storyFlag == 0) {
                enqueueScript(13, 8);
              } else {
                enqueueScript(13, 16);
              }
            }
          } else if (GameCanvas.currentLocation == 0) {
            if (code == 4) {
              // Codes 4, 114, 140 and 15 run the flag-2 scripts at once rather than queuing them,
              // so only the script whose phase is current takes effect.
              runScript(2, 2);
            } else if (code == 159) {
              enqueueScript(2, 32);
            } else if (code == 114) {
              runScript(5, 2);
            } else if (code == 140) {
              runScript(14, 2);
            } else if (GameCanvas.chapter == 20 && code == 147 && !GameCanvas.dearMotherSeen) {
              GameCanvas.dearMotherSeen = true;
              if (GameCanvas.labels[2] != null &&
                  !GameCanvas.labels[2].regionMatches(true, 2, "DEAR MOTHER", 0, 11)) {
                if (runScript(20, 8)) {
                  return 0;
                }
              } else if (runScript(20, 4)) {
                return 0;
              }
            } else if (GameCanvas.chapter == 20 &&
                       (GameCanvas.dearMotherSeen || code == 148 || code == 149)) {
              GameCanvas.dearMotherSeen = false;
              GameCanvas.restartAfterExit = true;
              GameCanvas.state = 7;
              GameCanvas.screen = 82;
            } else if (code == 112) {
              // Reached only when none of the earlier chapter 20 tests matched.
              GameCanvas.countdownStep = 11;
            }
          } else if (GameCanvas.currentLocation == 4) {
            if (code == 15) {
              runScript(6, 2);
            } else if (code == 161) {
              enqueueScript(19, 2);
            }
          } else if (GameCanvas.currentLocation == 5) {
            if (code == 132) {
              enqueueScript(7, 4096);
            } else if (code == 133) {
              enqueueScript(7, 8192);
            } else if (code == 135) {
              enqueueScript(7, 131072);
            }
          } else if (GameCanvas.currentLocation == 8) {
            if (code == 112) {
              GameCanvas.labels[2] = GameCanvas.motherText;
            }
          } else if (GameCanvas.currentLocation == 7 && code == 123) {
            enqueueScript(11, 256);
          }
          // waitPending holds the value left by the most recent runScript that got past its guard,
          // which may belong to an earlier event when nothing ran here.
          if (GameCanvas.waitPending) {
            BattleScreen.showActionMenu(GameCanvas.graphics, 3);
          }
          break;
        case 16:
          enqueueScript(3, 4);
          break;
        case 17:
          // code is the total passed by updateMiniGame when the mini game ends. Under 60 queues the
          // first set of pairs, otherwise the second.
          if (code < 60) {
            // Each of the four phases gets one of two flags, so the current phase's script follows
            // the mini game result. introDone records which branch was taken.
            GameCanvas.introDone = true;
            enqueueScript(2, 64);
            enqueueScript(5, 256);
            enqueueScript(14, 32);
            enqueueScript(19, 4096);
          } else {
            GameCanvas.introDone = false;
            enqueueScript(2, 128);
            enqueueScript(5, 512);
            enqueueScript(14, 64);
            enqueueScript(19, 8192);
          }
          break;
        case 18:
          GameCanvas.resetKeys();
          GameCanvas.pauseFrames = 15;
          // Runs at once instead of queuing. Each call checks its own phase against chapter, so
          // normally only the current phase's script runs.
          if (GameCanvas.storyFlag == 1) {
            runScript(2, 128);
            runScript(5, 512);
            runScript(14, 64);
            runScript(19, 8192);
          } else {
            runScript(2, 32);
            runScript(5, 128);
            runScript(14, 16);
            runScript(16, 4096);
            runScript(18, 256);
            runScript(19, 2048);
          }
          break;
        case 19:
          // Counts positive codes and queues one phase-4 flag on each of the first three. Later
          // counts queue nothing.
          if (code > 0) {
            GameCanvas.stepCount++;
            if (GameCanvas.stepCount == 1) {
              enqueueScript(4, 2048);
            }
            if (GameCanvas.stepCount == 2) {
              enqueueScript(4, 4096);
            }
            if (GameCanvas.stepCount == 3) {
              enqueueScript(4, 8192);
            }
          }
          break;
      }
      return 0;
    }
    // Reached only when stageHasTexts is false.
    return sendHint(type, code);
  }

  /**
   * Plays a hint scene only for type 12 events at location 4 with code 0, 1, 2 or 6, and only
   * outside autoPlay. It always returns -1.
   */
  private static int sendHint(int type, int code) {
    if (type == 12 && !GameCanvas.autoPlay && GameCanvas.currentLocation != 0) {
      if (GameCanvas.currentLocation == 4) {
        if (code == 6) {
          GameUi2.playScene(163);
        } else if (code == 2) {
          GameUi2.playScene(162);
        } else if (code == 0) {
          GameUi2.playScene(150);
        } else if (code == 1) {
          GameUi2.playScene(151);
        }
      }
    }
    return -1;
  }

  /**
   * Stores the pair as two consecutive labelIds entries. Only an exact repeat of the last queued
   * pair is skipped: (7,16),(7,16) is stored once, while (7,16),(7,8),(7,16) is stored three
   * times. Capacity is not checked here.
   */
  private static void enqueueScript(int phase, int flag) {
    if (GameCanvas.labelCount > 1 &&
        GameCanvas.labelIds[GameCanvas.labelCount - 2] == phase &&
        GameCanvas.labelIds[GameCanvas.labelCount - 1] == flag) {
      return;
    }
    GameCanvas.labelIds[GameCanvas.labelCount++] = phase;
    GameCanvas.labelIds[GameCanvas.labelCount++] = flag;
  }

  /**
   * Runs queued pairs in queue order only on screens 0 and 21. On other screens the queue is kept
   * for a later call. Afterwards the whole queue is emptied, so pairs whose phase was not current
   * are dropped.
   */
  static void flushQueue() {
    if (GameCanvas.screen != 0 && GameCanvas.screen != 21) {
      return;
    }
    for (int i = 0; i < GameCanvas.labelCount; i += 2) {
      runScript(GameCanvas.labelIds[i], GameCanvas.labelIds[i + 1]);
    }
    GameCanvas.labelCount = 0;
  }

  /**
   * Sets up the mini game for a 1-based level: chart levelIndex - 1 is read from resource entry 3
   * + chart. noteTimeline is a flat list of triples [start time, lane 0 to 2, end time] that
   * updateMiniGame walks three entries at a time. Sprite positions are 8.8 fixed point, so 110 <<
   * 8 is 110 pixels.
   */
  private static void loadLevel(int levelIndex, boolean mirrorLanes) {
    GloftPSNI.releaseSound();
    GameCanvas.noteChart = levelIndex - 1;
    GameCanvas.miniGameScore = 0;
    // A fresh array, so no lane starts as held and the first frame detects every key as a new
    // press.
    GameCanvas.laneKeyDown = new boolean[3];
    GameCanvas.currentNote = 0;
    GameCanvas.visibleNoteEnd = 0;
    GameCanvas.timelineClock = 0;

    // Both sprite sets and the chart come from resource "/21", which is closed once they are read.
    GloftPSNI.openResource("/" + 21);
    GameCanvas.loadSprite(0, GameCanvas.miniGameSprites, 1, true, true, -1, false, true);
    GameCanvas.loadSprite(1, GameCanvas.miniGameSprites, 0, true, true, -1, false, true);
    GameCanvas.noteTimeline = GloftPSNI.readIntArray(3 + GameCanvas.noteChart);
    GloftPSNI.closeResource();

    // Mirror the outer lanes.
    if (mirrorLanes) {
      // Starting at length - 2 and stepping back by 3 visits only lane entries. Example: length 9
      // visits indexes 7, 4 and 1. Lanes 0 and 2 swap, and lane 1 stays.
      for (int si = GameCanvas.noteTimeline.length - 2; si >= 0; si -= 3) {
        if (GameCanvas.noteTimeline[si] == 0) {
          GameCanvas.noteTimeline[si] = 2;
        } else if (GameCanvas.noteTimeline[si] == 2) {
          GameCanvas.noteTimeline[si] = 0;
        }
      }
    }
    GameCanvas.notePressGraded = false;
    GameCanvas.noteReleaseGraded = false;

    // Slots 0 to 7 share the first sprite set except slot 6, which is then rebuilt from the second
    // set.
    for (int i = 0; i < 8; i++) {
      GameCanvas.miniGameActors[i] = new Sprite(GameCanvas.miniGameSprites[0], 0, 0, null);
    }
    GameCanvas.miniGameActors[6] = new Sprite(GameCanvas.miniGameSprites[1], 0, 0, null);

    // Slot 2 sits at y 125, the row where a note's head arrives at its start time. Slots 4 and 5
    // reuse that y.
    GameCanvas.miniGameActors[2].setSeq(2);
    GameCanvas.miniGameActors[2].x = 110 << 8;
    GameCanvas.miniGameActors[2].y = 125 << 8;

    GameCanvas.miniGameActors[4].setSeq(12);
    GameCanvas.miniGameActors[4].y = GameCanvas.miniGameActors[2].y;

    GameCanvas.miniGameActors[5].x = 0;
    GameCanvas.miniGameActors[5].y = GameCanvas.miniGameActors[2].y;

    GameCanvas.miniGameActors[0].setSeq(0);
    // Slots 0 and 1 start together at x 88, y 179. updateMiniGame later moves slot 1 by grade.
    GameCanvas.miniGameActors[0].x = 88 << 8;
    GameCanvas.miniGameActors[0].y = 179 << 8;

    GameCanvas.miniGameActors[1].setSeq(1);
    GameCanvas.miniGameActors[1].x = GameCanvas.miniGameActors[0].x;
    GameCanvas.miniGameActors[1].y = GameCanvas.miniGameActors[0].y;

    GameCanvas.miniGameActors[6].x = 0;
    GameCanvas.miniGameActors[6].y = 68 << 8;

    // -1 means no lane held, so the press highlight is not drawn.
    GameCanvas.pressedLane = -1;

    GameCanvas.nextScreen = 17;
    Actor.setState(true, 108);
    GameCanvas.actors[0].setSeq(27);

    GameCanvas.graphics.setClip(0, 25, 176, 174);
    BattleScreen.drawOverlay(GameCanvas.graphics, false, true);
  }

  /**
   * Advances the mini game one frame. It detects key press and release edges for three lanes and
   * grades them against the current note. It retires notes once they pass, updates score and
   * marker, draws everything, then advances the clock by deltaTime. Once all notes have been
   * retired and 3000 more clock units have passed, it frees the game, updates miniGameProgress and
   * sends event 17 with the score.
   */
  static void updateMiniGame() {
    Sprite targetSprite = GameCanvas.miniGameActors[6];
    // The clock is 0 only on the first frame, so the music starts once.
    if (GameCanvas.timelineClock == 0) {
      GloftPSNI.playMusic(10, 1);
    }

    int pressGrade = -1;
    int releaseGrade = -1;

    if (GameCanvas.currentNote < GameCanvas.noteTimeline.length) {
      // Key slots 3, 5 and 4 feed lanes 0, 1 and 2. Lane x positions are 110 + 23 * lane: 110, 133
      // and 156 pixels.
      int[] inputs = new int[] { GameCanvas.keyState[3], GameCanvas.keyState[5], GameCanvas.keyState[4] };
      for (int lane = 0; lane < 3; lane++) {
        // A press counts only on the frame the key goes from up to down.
        if (inputs[lane] > 0 && !GameCanvas.laneKeyDown[lane]) {
          GameCanvas.pressedLane = lane;
          GameCanvas.miniGameActors[4].x = (110 + 23 * lane) << 8;
          // notePressGraded means the current note's press is already graded. A second press on the
          // same note is not graded again.
          if (!GameCanvas.notePressGraded) {
            targetSprite.x = GameCanvas.miniGameActors[4].x;
            pressGrade = 4;
            // Grade is the first timing window that contains the current time.
            if (lane == GameCanvas.noteTimeline[GameCanvas.currentNote + 1]) {
              // The grade is the first window w where the clock is within gradeWindows[w] of the
              // note time. A wrong lane or a press outside all four windows gives grade 4.
              // Example: with widths 50 and 100, a press 80 ms off gets grade 1.
              for (pressGrade = 0; pressGrade < 4 &&
                       (GameCanvas.noteTimeline[GameCanvas.currentNote] - GameCanvas.gradeWindows[pressGrade] > GameCanvas.timelineClock ||
                        GameCanvas.timelineClock > GameCanvas.noteTimeline[GameCanvas.currentNote] + GameCanvas.gradeWindows[pressGrade]); pressGrade++) {
              }
            }
            GameCanvas.notePressGraded = true;
          }
        } else if (inputs[lane] <= 0 && GameCanvas.laneKeyDown[lane]) {
          GameCanvas.pressedLane = -1;
          // Only notes lasting 445 ms or more have a graded release. noteReleaseGraded stops a second
          // release from being graded.
          if (!GameCanvas.noteReleaseGraded && GameCanvas.noteTimeline[GameCanvas.currentNote + 2] - GameCanvas.noteTimeline[GameCanvas.currentNote] >= 445) {
            releaseGrade = 4;
            if (lane == GameCanvas.noteTimeline[GameCanvas.currentNote + 1]) {
              for (releaseGrade = 0; releaseGrade < 4 &&
                       (GameCanvas.noteTimeline[GameCanvas.currentNote + 2] - GameCanvas.gradeWindows[releaseGrade] > GameCanvas.timelineClock ||
                        GameCanvas.timelineClock > GameCanvas.noteTimeline[GameCanvas.currentNote + 2] + GameCanvas.gradeWindows[releaseGrade]); releaseGrade++) {
              }
            }
            GameCanvas.noteReleaseGraded = true;
          }
        }
        // Kept for the next frame's edge tests.
        GameCanvas.laneKeyDown[lane] = inputs[lane] > 0;
      }
    } else {
      GameCanvas.pressedLane = -1;
    }

    // Retires the note once the clock passes its end time. An unpressed note gets 2 extra units:
    // with end time 3000 it is retired at clock 3001 when pressed, and at 3003 when not.
    if (GameCanvas.currentNote < GameCanvas.noteTimeline.length &&
        ((GameCanvas.notePressGraded && GameCanvas.timelineClock > GameCanvas.noteTimeline[GameCanvas.currentNote + 2]) ||
         (!GameCanvas.notePressGraded && GameCanvas.timelineClock > GameCanvas.noteTimeline[GameCanvas.currentNote + 2] + 2))) {
      int laneX = (110 + 23 * GameCanvas.noteTimeline[GameCanvas.currentNote + 1]) << 8;

      // A note never pressed counts as grade 4, and the grade target jumps to its lane.
      if (!GameCanvas.notePressGraded) {
        pressGrade = 4;
        targetSprite.x = laneX;
      }
      // Any release not graded by now, including every short note's, counts as grade 4, which adds
      // no score.
      if (!GameCanvas.noteReleaseGraded) {
        releaseGrade = 4;
      }
      GameCanvas.noteReleaseGraded = false;
      GameCanvas.notePressGraded = false;
      // Both graded flags are reset above, so the next triple starts ungraded.
      GameCanvas.currentNote += 3;
      // Grade 3 or 4 on this frame restarts the flash at the note's lane. A press graded on an
      // earlier frame leaves pressGrade at -1 and shows no flash.
      if (pressGrade >= 3) {
        GameCanvas.miniGameActors[5].anim = -1;
        GameCanvas.miniGameActors[5].setSeq(13);
        GameCanvas.miniGameActors[5].x = laneX;
      }
    }

    // A note becomes visible 5000 units before its start time. At most one note is added each
    // frame.
    if (GameCanvas.visibleNoteEnd < GameCanvas.noteTimeline.length &&
        GameCanvas.timelineClock >= GameCanvas.noteTimeline[GameCanvas.visibleNoteEnd] - 5000) {
      GameCanvas.visibleNoteEnd += 3;
    }

    if (pressGrade >= 0 || releaseGrade >= 0) {
      // Grade 0 adds 4 and grade 4 adds 0. A grade left at -1 adds nothing.
      GameCanvas.miniGameScore += pressGrade < 0 ? 0 : 4 - pressGrade;
      GameCanvas.miniGameScore += releaseGrade < 0 ? 0 : 4 - releaseGrade;
      // A press moves the marker by its grade's step whatever the sign, while a release moves it
      // only by a positive step. The marker is then kept between 11 and 165 pixels.
      if (pressGrade >= 0) {
        GameCanvas.miniGameActors[1].x += GameCanvas.markerSteps[pressGrade] << 8;
      }
      if (releaseGrade >= 0 && GameCanvas.markerSteps[releaseGrade] << 8 > 0) {
        GameCanvas.miniGameActors[1].x += GameCanvas.markerSteps[releaseGrade] << 8;
      }
      if (GameCanvas.miniGameActors[1].x > 165 << 8) {
        GameCanvas.miniGameActors[1].x = 165 << 8;
      }
      if (GameCanvas.miniGameActors[1].x < 11 << 8) {
        GameCanvas.miniGameActors[1].x = 11 << 8;
      }
      // Grade 0 shows text 900, grades 1 and 2 show 899, and grades 3 and 4 show 898. The text
      // stays for 10 frames.
      if (pressGrade >= 0) {
        targetSprite.anim = -1;
        if (pressGrade == 0) {
          GameCanvas.gradeText = GloftPSNI.decodeString(900);
          GameCanvas.gradeColor = 6866944;
        } else if (pressGrade == 1 || pressGrade == 2) {
          GameCanvas.gradeText = GloftPSNI.decodeString(899);
          GameCanvas.gradeColor = 4231117;
        } else {
          GameCanvas.gradeText = GloftPSNI.decodeString(898);
          GameCanvas.gradeColor = 15204352;
        }
        GameCanvas.gradeTimer = 10;
      }
    }

    GameCanvas.miniGameActors[0].draw(GameCanvas.graphics);
    GameCanvas.miniGameActors[1].draw(GameCanvas.graphics);
    if (GameCanvas.pressedLane >= 0) {
      GameCanvas.miniGameActors[4].draw(GameCanvas.graphics);
      GameCanvas.miniGameActors[4].advance();
    }
    GameCanvas.miniGameActors[2].draw(GameCanvas.graphics);

    Sprite noteSprite = GameCanvas.miniGameActors[3];
    // Walks from the newest visible note back to the current one, so nearer notes are drawn over
    // farther ones.
    for (int si = GameCanvas.visibleNoteEnd - 3; si >= GameCanvas.currentNote; si -= 3) {
      int lane = GameCanvas.noteTimeline[si + 1];
      // The head falls from y 24 (5000 units ahead) to y 125 (due), and stays at 125 once late.
      // Example: 2500 units ahead gives 125 - 2500 * 101 / 5000 = 125 - 50 = 75.
      int noteHead = 125 - Math.max(0, GameCanvas.noteTimeline[si] - GameCanvas.timelineClock) * 101 / 5000;

      noteSprite.x = (110 + 23 * lane) << 8;
      noteSprite.y = noteHead << 8;

      // Long notes: draw the tail segments up to the end position.
      if (GameCanvas.noteTimeline[si + 2] - GameCanvas.noteTimeline[si] >= 445) {
        int yEnd = 125 - Math.max(0, GameCanvas.noteTimeline[si + 2] - GameCanvas.timelineClock) * 101 / 5000;
        int clipY = yEnd + 4;
        GameCanvas.graphics.clipRect(0, clipY, 176, 121 - clipY + 1);
        noteSprite.setSeq(6 + lane);
        int yStop = (yEnd << 8);
        noteSprite.y -= 4 << 8;
        while (noteSprite.y > yStop) {
          noteSprite.draw(GameCanvas.graphics);
          noteSprite.y = noteSprite.y - (6 << 8);
        }
        GameCanvas.graphics.setClip(0, 25, 176, 96);
        noteSprite.y = yStop + (4 << 8);
        noteSprite.setSeq(9 + lane);
        noteSprite.draw(GameCanvas.graphics);
        GameCanvas.graphics.setClip(0, 25, 176, 174);
      }

      noteSprite.setSeq(3 + lane);
      noteSprite.y = noteHead << 8;
      noteSprite.draw(GameCanvas.graphics);
    }

    // x equal to 0 marks the flash as idle. It plays through once and then returns to idle.
    Sprite flash = GameCanvas.miniGameActors[5];
    if (flash.x > 0) {
      flash.draw(GameCanvas.graphics);
      if (flash.isAtEnd()) {
        flash.x = 0;
      } else {
        flash.advance();
      }
    }

    // The post-decrement draws for exactly gradeTimer frames. The box is 4 pixels per character
    // plus 12 wide, placed relative to the grade target.
    if (GameCanvas.gradeTimer-- > 0) {
      Actor.drawBox(GameCanvas.graphics, (targetSprite.x >> 8) - 23, 148,
                  GameCanvas.gradeText.length() * 4 + 12, 15, GameCanvas.gradeColor, 16777215, 0);
      GameCanvas.font.drawText(GameCanvas.graphics, GameCanvas.gradeText,
                  (targetSprite.x >> 8) + (GameCanvas.gradeText.length() * 2) - 17,
                  155, 3, 0);
    }

    // Advanced after drawing, so the first frame is drawn at clock 0.
    GameCanvas.timelineClock += GameCanvas.deltaTime;

    // currentNote - 1 is the end time of the last note, because currentNote only stops at the
    // array length after all triples are retired.
    if (GameCanvas.currentNote >= GameCanvas.noteTimeline.length &&
        GameCanvas.timelineClock >= GameCanvas.noteTimeline[GameCanvas.currentNote - 1] + 3000) {
      GameCanvas.miniGameSprites[0] = null;
      GameCanvas.miniGameSprites[1] = null;
      for (int i = 0; i < 9; i++) {
        GameCanvas.miniGameActors[i] = null;
      }
      GloftPSNI.unloadSound(10);
      GameCanvas.noteTimeline = null;
      Actor.setState(false, 108);
      GameCanvas.actors[0].setSeq(0);
      GameCanvas.nextScreen = 0;
      GameCanvas.graphics.setClip(0, 0, 176, 220);
      // A score of 0 or less raises progress while it is below 2. Any other case sets it to -1.
      // Example: progress 0 with score 0 becomes 1, and with score 5 it becomes -1. Opcode 17
      // later reads this value.
      if (GameCanvas.miniGameScore <= 0 && GameCanvas.miniGameProgress < 2) {
        GameCanvas.miniGameProgress++;
      } else {
        GameCanvas.miniGameProgress = -1;
      }
      // Event 17 queues scripts by score, with under 60 taking the first branch.
      dispatchEvent(17, GameCanvas.miniGameScore);
    }
  }

  /**
   * Logs the request to standard output and loads the level with lanes mirrored.
   */
  private static void startMiniGame(int id, int a) {
    System.out.println("MiniGame_DDR2_Start" + id + " " + a);
    loadLevel(id, true);
  }

  /**
   * Draws img centred at (88, 110), then the string nameId centred on x with a one-pixel shadow,
   * and then places the cursor sprite. The cursor goes left of the text when charIndex is 0 or
   * less, 4 pixels past its end when charIndex reaches the length, and otherwise after the first
   * charIndex characters, measured with measureText.
   */
  static void drawLabel(Image img, int nameId, int x, int y, int charIndex, int cursorY) {
    GameCanvas.graphics.drawImage(img, 88, 110, 3);
    String name = GloftPSNI.decodeString(nameId);
    GameCanvas.font.drawText(GameCanvas.graphics, name, x + 1, y + 1, 17, 1);
    GameCanvas.font.drawText(GameCanvas.graphics, name, x, y, 17, 0);
    // Reads SpriteFont.textWidth as left by the preceding text call; the measure below replaces
    // it with the prefix width.
    x -= (SpriteFont.textWidth >> 1) - 6;
    if (charIndex <= 0) {
      x -= 24 + SpriteFont.textWidth;
    } else if (charIndex >= name.length()) {
      x += 4;
    } else {
      GameCanvas.font.measureText(name.substring(0, charIndex));
    }
    x += SpriteFont.textWidth;
    GameCanvas.uiActors[19].draw(GameCanvas.graphics, x + 5, cursorY, 0);
    GameCanvas.uiActors[19].advance();
  }

  /**
   * Draws one HUD part. The branch is chosen by the panel animation of uiActors[7], then by state,
   * screen and part. Each branch sets at most a string id, a text or an icon id, and the tail
   * draws what was set, so a branch can also draw directly and leave all three unset. Text anchors
   * are MIDP Graphics flags: 17 is centred at the top, 24 is right at the top, and 20 is left at
   * the top.
   */
  static void drawHudItem(int part, int alignCentre, int alignRight, int x, int y) {
    int iconAnim = -1;
    int stringId = -1;
    String altText = null;
    int panelAnim = GameCanvas.uiActors[7].anim;
    int frame = 0;
    int textAnchor = 0;
    boolean usePlainText = false;
    GameCanvas.graphics.setClip(0, 0, 176, 220);

    if (alignCentre == 255) {
      textAnchor = 17;
    } else if (alignRight == 255) {
      textAnchor = 24;
    } else {
      textAnchor = 20;
    }

    if (panelAnim == 25) {
      Sprite panel = GameCanvas.uiActors[5];
      boolean active = true;
      // A pending switch to any screen other than 0 or 23, while not on screen 0, marks the panel
      // inactive.
      if (GameCanvas.nextScreen != 0 && GameCanvas.screen != 0 && GameCanvas.nextScreen != 23) {
        active = false;
      }
      if (GameCanvas.screen == 27) {
      } else {
        switch (part) {
          case 1:
            if (GameCanvas.state == 15 || GameCanvas.state == 14) {
              if (GameCanvas.screen == 77) {
              } else {
                stringId = 0;
              }
            } else if (!(GameCanvas.state == 18) && !(GameCanvas.screen == 3) &&
                !(GameCanvas.screen == 4) && !(GameCanvas.screen == 88) &&
                !(GameCanvas.screen == 14)) {
            } else {
              if (GameCanvas.state == 17) {
              } else {
                stringId = 0;
              }
            }
            break;
          // Part 4 takes the first matching test, so state 14 wins over every screen test.
          case 4:
            if (GameCanvas.state == 14) {
              stringId = 355;
            } else if (GameCanvas.state == 17 && GameCanvas.subState == 63) {
              stringId = 534;
            } else if (GameCanvas.state == 17) {
              stringId = 533;
            } else if (GameCanvas.screen == 29 && StageScreen.stageState[31] == 0) {
              if (Actor.locationListed[9] == 1 && !GameCanvas.noJournalEntries) {
                stringId = 561;
              }
            } else if (GameCanvas.screen == 77) {
              stringId = 534;
            } else if (GameCanvas.state != 15 && active) {
              stringId = 503;
            }
            break;
          case 2:
            if (GameCanvas.state == 15 || GameCanvas.state == 14) {
              if (GameCanvas.screen == 77) {
              } else {
                panel.sprite.drawSpriteTransformed(GameCanvas.graphics, 31, frame, x, y, 0, 0, 0);
              }
            } else if (GameCanvas.state == 17 || GameCanvas.state == 18 ||
                     GameCanvas.screen == 3 || GameCanvas.screen == 4 ||
                     GameCanvas.screen == 88 || GameCanvas.screen == 14) {
            }
            break;
          case 3:
            // Draws frame 31 unless the panel is inactive in state 7. In state 15 it draws only on
            // screen 77, or on screen 29 when journal entries exist, stageState[31] is 0 and
            // locationListed[9] is 1.
            if (!(!active && GameCanvas.state == 7) &&
                !((GameCanvas.screen != 29 ||
                GameCanvas.noJournalEntries ||
                StageScreen.stageState[31] != 0 ||
                Actor.locationListed[9] != 1) &&
                GameCanvas.screen != 77 &&
                GameCanvas.state == 15)) {
              panel.sprite.drawSpriteTransformed(GameCanvas.graphics, 31, frame, x, y, 0, 0, 0);
            }
            break;
        }
      }
    } else if (panelAnim == 27 && part == 1) {
      iconAnim = 39;
    } else if (panelAnim == 29 && part == 2) {
      iconAnim = 40;
    } else if (panelAnim == 26 && part == 2) {
      // The low 8 bits of alertStat select the icon.
      iconAnim = Actor.alertStat & 255;
    } else {
      switch (GameCanvas.state) {
        case 14:
          usePlainText = false;
          switch (part) {
            case 0: {
              int variant = 1;
              // The time-of-day tests pick variant 0, 3 or 2, with 1 as the fallback. The image is
              // rebuilt only when the variant changes or no background exists.
              if (StageScreen.isNight()) {
                variant = 0;
              } else if (StageScreen.isEvening()) {
                variant = 3;
              } else if (StageScreen.isMorning()) {
                variant = 2;
              }
              if (variant != GameCanvas.backgroundVariant || GameCanvas.background == null) {
                GloftPSNI.openResource("/20");
                byte[] imageData = GloftPSNI.readByteArray(11);
                byte[] variantData = GloftPSNI.readByteArray(12 + variant);
                GloftPSNI.closeResource();
                System.gc();
                // Builds the background from resource "/20": entry 11 is copied over at offset 41
                // with the variant entry's bytes before decoding.
                System.arraycopy(variantData, 0, imageData, 41, variantData.length);
                GameCanvas.background = null;
                // Retries until createImageSafe returns an image, collecting garbage between
                // attempts.
                while (GameCanvas.background == null) {
                  try {
                    GameCanvas.background = createImageSafe(imageData, 0, imageData.length);
                    System.gc();
                  } catch (Error err) {
                  }
                }
                GameCanvas.backgroundVariant = variant;
              }
              GameCanvas.graphics.drawImage(GameCanvas.background, 0, 0, 20);
              break;
            }
            case 1:
            case 2:
            case 6:
            case 9:
            case 10:
              break;
            default: {
              int icon = 22;
              int level = part - 3;
              int count = 0;
              // Counts units 0 to 9 of this level whose flag and state are both 1. With none, the
              // empty icon 96 from uiSprites[3] is used.
              for (int i = 9; i >= 0; i--) {
                if (Actor.locationRegions[i] == level && Actor.locationListed[i] == 1 &&
                    Actor.eventFlags[i] == 1) {
                  count++;
                }
              }
              // The selected level uses icon 23. Otherwise a level with no counted unit uses icon
              // 96 from another sprite set.
              if (GameCanvas.subState == level) {
                icon = 23;
              } else if (count == 0) {
                icon = 96;
              }
              if (icon == 96) {
                GameCanvas.uiSprites[3].drawSpriteTransformed(GameCanvas.graphics, 96, 0, x, y, 0, 0, 0);
              } else {
                GameCanvas.uiSprites[2].drawSpriteTransformed(GameCanvas.graphics, icon, 0, x, y, 0, 0, 0);
              }
              // When the quest target's region is this level and info is shown (infoHidden set or
              // infoUntil still ahead), a cursor replaces the selection indicator. Its offset and
              // type depend on whether the icon is the selected one.
              if (GameCanvas.questState[3] >= 0 &&
                  Actor.locationRegions[GameCanvas.questState[3]] == level &&
                  (GameCanvas.infoHidden || GameCanvas.infoUntil > GameCanvas.totalTime)) {
                GameUi.drawCursor(x, icon == 23 ? y - 12 : y - 8,
                             icon == 23 ? 110 : 103);
              } else if (icon == 23) {
                int[] square = new int[4];
                GameCanvas.uiSprites[2].computeFrameRect(square, icon, 0, x << 8, y << 8, 0, 0, 0);
                Sprite indicator = GameCanvas.uiActors[2];
                // Computes (square[0] + square[2]) >> 1, because + binds tighter than >>.
                indicator.x = square[0] + square[2] >> 1;
                indicator.y = square[1];
                indicator.draw(GameCanvas.graphics);
                indicator.advance();
                // Once sequence 2 plays to its end, the indicator switches to sequence 3.
                if (indicator.anim == 2 && indicator.isAtEnd()) {
                  indicator.setSeq(3);
                }
              }
              // The current location's region flashes an overlay for 11 of every 16 frames.
              if (level == Actor.locationRegions[GameCanvas.currentLocation] && (GameCanvas.frameCount & 15) < 11) {
                GameCanvas.uiSprites[2].drawSpriteTransformed(GameCanvas.graphics, 26, 0, x, y, 0, 0, 0);
              }
              if (level == 0) {
                GameCanvas.uiSprites[2].drawSpriteTransformed(GameCanvas.graphics, 25, 0, x, y, 0, 0, 0);
              }
              break;
            }
          }
          break;
        case 15: {
          Actor mother = GameCanvas.characters[0];
          switch (GameCanvas.screen) {
            case 26:
              if (panelAnim == 13) {
                switch (part) {
                  case 12:
                    stringId = 546;
                    break;
                  case 13: {
                    usePlainText = true;
                    int type = Actor.mirrorUnitId(Actor.pendingSenderId);
                    // A negative mirrored sender gives empty text. Otherwise it is string 547, a
                    // space, then string 398 + type.
                    altText = type < 0 ? "" :
                           new StringBuffer().append(GloftPSNI.decodeString(547)).append(" ").append(GloftPSNI.decodeString(398 + type)).toString();
                    break;
                  }
                  case 14:
                    usePlainText = true;
                    altText = Actor.wrapText(Actor.currentText, 165);
                    break;
                }
              }
              break;
            case 27:
              if (panelAnim == 15) {
                // scratch[0] selects the unit at characters[1 + index]. Its stats[1] holds a
                // string id, and string 513 + 2 * index is its description.
                int index = GameCanvas.scratch[0];
                Actor unit = GameCanvas.characters[1 + index];
                usePlainText = true;
                switch (part) {
                  case 14:
                    usePlainText = false;
                    stringId = 542;
                    break;
                  case 15:
                    stringId = unit.stats[1];
                    break;
                  case 16:
                    int rank = GameCanvas.scratch[2] + GameCanvas.scratch[3] + GameCanvas.scratch[4];
                    // Text 543 is shown only when scratch[2], scratch[3] and scratch[4] add up to
                    // exactly 3.
                    if (rank == 3) {
                      stringId = 543;
                    } else {
                      stringId = 544;
                    }
                    break;
                  case 18:
                    // Wraps to the panel width left after equal margins of x on both sides.
                    altText = Actor.wrapText(GloftPSNI.decodeString(513 + index * 2), 176 - x * 2);
                    break;
                }
              }
              break;
            case 28: {
              int idx = part + GameCanvas.scratch[0];
              // Pages 20-23, 24-27 and 33-36 each take slot 0-3 after the selection offset is
              // added. Example: part 22 with selection 1 gives slot 3.
              if (part >= 20 && part <= 23) {
                idx -= 20;
                stringId = 198 + GameCanvas.listedStats[idx];
              } else if (part >= 24 && part <= 27) {
                idx -= 24;
                BattleScreen.drawStatBar(GameCanvas.graphics, GameCanvas.listedStats[idx], x, y, 64695);
              } else if (part >= 33 && part <= 36) {
                idx -= 33;
                usePlainText = true;
                altText = Integer.toString(mother.stats[GameCanvas.listedStats[idx]]);
              } else {
                switch (part) {
                  case 19:
                    altText = GameCanvas.nameText;
                    break;
                  case 28:
                    iconAnim = 84 + mother.stats[0];
                    break;
                  case 29:
                    iconAnim = 79;
                    break;
                  case 30:
                    iconAnim = 92;
                    break;
                  case 31:
                    iconAnim = 62;
                    break;
                  case 32:
                    iconAnim = 95;
                    break;
                  case 37:
                    usePlainText = true;
                    altText = BattleScreen.formatNumber(mother.stats[27]);
                    break;
                  case 38:
                    stringId = 573;
                    break;
                  case 39:
                    altText = Integer.toString(mother.stats[31]);
                    break;
                  case 40:
                    altText = Integer.toString(mother.stats[32]);
                    break;
                  case 41:
                    altText = Integer.toString(mother.stats[33]);
                    break;
                  case 42:
                    // Sets the palette from flags[15] of characters[0] before drawing frame 0 of
                    // the first actor's sprite.
                    GameCanvas.actors[0].sprite.currentPalette = mother.flags[15];
                    GameCanvas.actors[0].sprite.drawSpriteTransformed(GameCanvas.graphics, 0, 0, x, y, 0, 0, 0);
                    break;
                }
              }
              break;
            }
            case 29:
              if (panelAnim == 20) {
                usePlainText = true;
                switch (part) {
                  case 8:
                    usePlainText = false;
                    stringId = 509;
                    break;
                  case 9:
                    stringId = 560;
                    break;
                  case 10:
                    stringId = 510;
                    break;
                }
              } else {
                // heroEffects maps the selection in scratch[0] to a characters index.
                Actor selected = GameCanvas.characters[Actor.heroEffects[GameCanvas.scratch[0]]];
                switch (part) {
                  case 3:
                    iconAnim = 84 + selected.stats[0];
                    // The portrait icon is drawn 2 pixels higher than the part's y.
                    y -= 2;
                    break;
                  case 4:
                    if (panelAnim == 21) {
                      usePlainText = true;
                    }
                    stringId = selected.stats[1];
                    break;
                  case 5:
                    Actor.drawStatBars(GameCanvas.graphics, selected, x, y);
                    break;
                }
              }
              break;
          }
          break;
        }
      }
    }
    // A string id replaces any text set earlier. Text is drawn 1 pixel above y, with style 1 when
    // usePlainText is set.
    if (stringId >= 0) {
      altText = GloftPSNI.decodeString(stringId);
    }
    if (altText != null) {
      GameCanvas.font.drawText(GameCanvas.graphics, altText, x, y - 1, textAnchor, usePlainText ? 1 : 0);
      GameCanvas.graphics.setClip(0, 0, 176, 220);
    }
    if (iconAnim >= 0) {
      GameCanvas.uiSprites[3].drawSpriteTransformed(GameCanvas.graphics, iconAnim, 0, x, y, 0, 0, 0);
    }
  }

  /**
   * Returns null instead of throwing when image creation raises an Error such as running out of
   * memory. It first collects garbage and sleeps 10 ms so the caller's retry has memory to use.
   */
  private static Image createImageSafe(byte[] data, int offset, int length) {
    try {
      return Image.createImage(data, offset, length);
    } catch (Error err) {
      System.gc();
      try {
        Thread.sleep(10L);
      } catch (Exception ignore) {
      }
      return null;
    }
  }

  /**
   * Uses the unit's grid position, converted to screen space, to choose the stage object under the
   * cursor. While the camera is moving (screen 1, not state 18), it instead finishes the move: it
   * snaps the camera, returns to the saved screen or 0, and sends event 10 with the object's code.
   * autoPlay goes to screen 16 without the event.
   */
  static void updateSelection(Actor unit) {
    int[] screenPoint = new int[2];
    StageScreen.gridToScreen(unit.position[0], unit.position[1], screenPoint);
    short[] info = null;
    if (GameCanvas.state != 18 && GameCanvas.screen == 1) {
      GameCanvas.cursorMoved = false;
      StageScreen.cameraX = GameCanvas.cameraTargetX;
      StageScreen.cameraY = GameCanvas.cameraTargetY;
      if (GameCanvas.autoPlay) {
        GameCanvas.nextScreen = 16;
      } else {
        if (GameCanvas.previousScreen == -1) {
          GameCanvas.nextScreen = 0;
        } else {
          GameCanvas.nextScreen = GameCanvas.previousScreen;
        }
        // Objects rows hold the event code at [1] and the camera target at [2] and [3].
        int state = StageScreen.objects[GameCanvas.cursorIndex][1];
        dispatchEvent(10, state);
      }
      GameCanvas.previousScreen = -1;
    } else if (GameCanvas.screen == 22) {
    } else {
      int region = MapRenderer.getScreenSide(screenPoint);
      GameCanvas.cursorIndex = -1;
      if (StageScreen.stageReady || StageScreen.markerOverride >= 0 || region != -1) {
        // A marker override takes priority over the nearest marker to the point.
        GameCanvas.cursorIndex = StageScreen.markerOverride >= 0 ? StageScreen.markerOverride : MapRenderer.findNearestMarker(screenPoint);
        if (GameCanvas.cursorIndex != -1) {
          info = StageScreen.objects[GameCanvas.cursorIndex];
          // A new camera target saves the current screen and switches to screen 1, whose branch
          // above later restores it.
          if (info[2] != GameCanvas.cameraTargetX || info[3] != GameCanvas.cameraTargetY) {
            GameCanvas.cameraTargetX = info[2];
            GameCanvas.cameraTargetY = info[3];
            GameCanvas.previousScreen = GameCanvas.screen;
            GameCanvas.nextScreen = 1;
          }
        }
        // When the stage is ready, the camera snaps straight to the marker, or the target becomes
        // -1 with no marker. The last camera position is set to -10000 so it differs from the new
        // position.
        if (StageScreen.stageReady) {
          StageScreen.lastCameraX = -10000;
          StageScreen.lastCameraY = -10000;
          if (info != null) {
            GameCanvas.cameraTargetX = info[2];
            GameCanvas.cameraTargetY = info[3];
            StageScreen.cameraX = GameCanvas.cameraTargetX;
            StageScreen.cameraY = GameCanvas.cameraTargetY;
          } else {
            GameCanvas.cameraTargetX = -1;
            GameCanvas.cameraTargetY = -1;
          }
          if (GameCanvas.screen == 0) {
            BattleScreen.drawOverlay(GameCanvas.graphics, true, true);
          }
        }
      }
    }
  }

  /**
   * Runs a four-item options menu: toggle sound, toggle infoHidden, cycle sortMode through 0 to 2,
   * and leave. It returns true only when the leave item is chosen. Texts come from baseId onward:
   * title strings baseId and baseId + 1, item names baseId + 2 to baseId + 4 and baseId + 10, and
   * values baseId + 5 or baseId + 6 for the toggles and baseId + 7 + sortMode for sorting.
   */
  static boolean updateMenu(int baseId, int mode) {
    GameCanvas.graphics.setClip(0, 0, 176, 220);
    // mode 1 builds the menu and ignores select on that call. Item texts come from consecutive
    // string ids starting at baseId.
    if (mode == 1) {
      GameUi2.setupMenu(3, 0, true);
      GameCanvas.menuState[2] = baseId;
      GameCanvas.menuState[3] = baseId + 1;
      // Fills items 2, 1 and 0 with baseId + 4, baseId + 3 and baseId + 2.
      for (int i = 2; i >= 0; i--) {
        GameCanvas.menuItems[i] = baseId + i + 2;
      }
      GameCanvas.menuItems[3] = baseId + 10;
      GameCanvas.menuState[5] = -1;
    }
    int item = GameCanvas.menuState[0];
    if (mode != 1 && GameCanvas.firePressed) {
      if (item == 0) {
        GloftPSNI.soundEnabled = !GloftPSNI.soundEnabled;
        if (GloftPSNI.soundEnabled) {
          // Turning sound on plays confirmation sound 11 for menu 15 and sound 3 for any other
          // menu.
          if (baseId == 15) {
            GloftPSNI.playSound(11);
          } else {
            GloftPSNI.playSound(3);
          }
        } else {
          GloftPSNI.releaseSound();
        }
      } else if (item == 1) {
        GameCanvas.infoHidden = !GameCanvas.infoHidden;
        GameCanvas.actionCooldown = -1;
      } else if (item == 2) {
        GameCanvas.sortMode = (GameCanvas.sortMode + 1) % 3;
        GameCanvas.sortFlag = false;
      } else if (item == 3) {
        // Returns before the texts are rebuilt and before input and drawing run for this call.
        GloftPSNI.playSound(2);
        return true;
      }
    }
    GameCanvas.menuItemTexts[0] = new StringBuffer().append(": ").append(GloftPSNI.decodeString(GloftPSNI.soundEnabled ? baseId + 5 : baseId + 6)).toString();
    GameCanvas.menuItemTexts[1] = new StringBuffer().append(": ").append(GloftPSNI.decodeString(GameCanvas.infoHidden ? baseId + 5 : baseId + 6)).toString();
    // Example: baseId 15 with sortMode 2 shows string 24.
    GameCanvas.menuItemTexts[2] = new StringBuffer().append(": ").append(GloftPSNI.decodeString(baseId + 7 + GameCanvas.sortMode)).toString();
    if (GameCanvas.state == 19 || GameCanvas.state == 5) {
      // Except on the build call or a full redraw, drawing is clipped to the bottom strip from y
      // 182.
      if (mode == 1 || GameCanvas.redrawAll) {
      } else {
        GameCanvas.graphics.setClip(0, 182, 176, 50);
      }
      drawLabel(GameCanvas.background, 1, 81, 192, 93, 190);
      GameCanvas.font.drawText(GameCanvas.graphics, "\u00bf ^2007 ACME STUDIOS^", 88, 205, 17, 0);
      GameCanvas.graphics.setClip(0, 0, 176, 220);
    }
    // Input is handled before drawing, so the drawn selection already reflects this frame's keys.
    GameUi2.handleMenuInput(false);
    GameUi2.drawMenu(false, false);
    return false;
  }
}
