/*
 * Steps the per-object behaviour of one scene, where each object is a record in the shared objects
 * array read at fixed offsets. +15 holds the current action, +2 the state, +5 a facing from 1 to
 * 4, and +6 a time stamp. enter drives an object that walks to fixtures, bonus spots or slots and
 * serves the object stored at its +26. exit drives objects that claim a free fixture, pick a want
 * at +22, wait, and are served or leave. Arrays in records of 6 (fixtures) and 3 (bonusSpots,
 * slots) link the two, with occupancy in fixtures[i + 5] and a flag at hotspots[i + 4]. onPhase
 * redirects the player towards a tapped object.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends GameScene2 {
   public final void enter(int obj) {
      // An object parked at state 127 starts once its delay in +6 has passed since startTime. It
      // is placed at its destination +9, +10, given state 9 and facing 3, and its +6 is restamped
      // with the current time.
      if (objects[obj + 2] == 127 && time - startTime >= objects[obj + 6]) {
         objects[obj + 3] = objects[obj + 9];
         objects[obj + 4] = objects[obj + 10];
         objects[obj + 2] = 9;
         objects[obj + 5] = 3;
         objects[obj + 6] = time;
      }

      switch (objects[obj + 15]) {
         case 1:
         case 2:
            if (!advanceMove(obj)) {
               onAction(obj, 3);
            }
            break;
         case 3:
            int i;
            // Fixtures are checked before bonus spots and slots, so a position shared with a
            // fixture always counts as that fixture. A match stores the fixture's occupant as the
            // target at +26 and triggers action 10 on it.
            for(i = 0; i < fixtures.length; i += 6) {
               if (fixtures[i + 1] == objects[obj + 9] && fixtures[i + 2] == objects[obj + 10]) {
                  objects[obj + 26] = fixtures[i + 5];
                  onAction(fixtures[i + 5], 10);
                  if (objects[obj + 25] == -1) {
                     onAction(obj, 9);
                  } else {
                     onAction(obj, 7);
                  }

                  return;
               }
            }

            for(i = 0; i < bonusSpots.length; i += 3) {
               if (bonusSpots[i + 1] == objects[obj + 9] && bonusSpots[i + 2] == objects[obj + 10]) {
                  onAction(obj, 6);
                  return;
               }
            }

            for(i = 0; i < slots.length; i += 3) {
               if (slots[i + 1] == objects[obj + 9] && slots[i + 2] == objects[obj + 10]) {
                  onAction(obj, 8);
                  return;
               }
            }

            // The destination matched nothing, so action 5 is applied to playerIndex rather than
            // to obj.
            onAction(playerIndex, 5);
            break;
         case 5:
            if (objects[obj + 2] == -1) {
               clearTarget(obj);
               objects[obj + 2] = 9;
            }
            break;
         case 6:
            // +29 holds an offset into bonusSpots, and that entry's value 0, 1 or 2 picks the
            // action; only value 2 faces 4.
            switch(bonusSpots[objects[obj + 29]]) {
               case 0:
                  startAction(obj, 16, false);
                  break;
               case 1:
                  startAction(obj, 17, false);
                  break;
               case 2:
                  startAction(obj, 18, true);
                  break;
               default:
                  break;
            }
            break;
         case 7:
            switch(bonusSpots[objects[obj + 29]]) {
               case 0:
                  serve(obj, 19);
                  break;
               case 1:
                  serve(obj, 22);
                  break;
               default:
                  break;
            }
            break;
         case 8:
            serve(obj, 23);
            break;
         case 9:
            if (objects[obj + 2] == -1) {
               objects[obj + 2] = 9;
            }
      }

   }

   public final void exit(int obj) {
      // The same delayed start as enter, but it sets action 4 directly, uses state 11 and facing
      // 4, and plays sound 3.
      if (objects[obj + 2] == 127 && time - startTime >= objects[obj + 6]) {
         objects[obj + 3] = objects[obj + 9];
         objects[obj + 4] = objects[obj + 10];
         objects[obj + 15] = 4;
         objects[obj + 2] = 11;
         objects[obj + 5] = 4;
         objects[obj + 6] = time;
         SoundPlayer.play(3);
      }

      switch (objects[obj + 15]) {
         case 1:
         case 2:
            if (!advanceMove(obj)) {
               onAction(obj, 3);
            }
            break;
         case 3:
            for(int i = 0; i < fixtures.length; i += 6) {
               // Matches on the fixture's +3, +4 position, not the +1, +2 that enter uses. It
               // claims the fixture with this object and keeps the fixture's offset at +20 for
               // later lookups.
               if (fixtures[i + 3] == objects[obj + 9] && fixtures[i + 4] == objects[obj + 10]) {
                  fixtures[i + 5] = obj;
                  objects[obj + 20] = i;
                  objects[obj + 5] = facingAt(fixtures[objects[obj + 20]]);
                  onAction(obj, 6);
                  return;
               }
            }
            break;
         case 4:
            // After 1500 time units since +6, picks a random free fixture. free is filled from the
            // front, so last is pos - 1. With fixtures at offsets 0 and 12 free, free starts [0,
            // 12] and the pick is free[MathUtil.random(2)]. The fixture is claimed before the move
            // starts. When none is free, the object keeps waiting in action 4.
            if (time - objects[obj + 6] >= 1500) {
               int[] free = new int[fixtures.length / FIXTURE_SIZE];
               MenuDialog.fillAll(free, -1);
               int pos = 0;

               // collect the free fixtures
               for(int i = 0; i < fixtures.length; i += 6) {
                  if (fixtures[i + 5] == -1) {
                     free[pos] = i;
                     ++pos;
                  }
               }

               int last = -1;
               for(int j = free.length - 1; j >= 0; --j) {
                  if (free[j] != -1) {
                     last = j;
                     break;
                  }
               }

               int fix;
               if (last == -1) {
                  fix = -1;
               } else {
                  fix = free[MathUtil.random(last + 1)];
                  fixtures[fix + 5] = obj;
               }

               if (fix != -1) {
                  beginMove(obj, fixtures[fix + 3], fixtures[fix + 4], false);
               }
            }
            break;
         case 6:
            if (objects[obj + 2] == -1) {
               objects[obj + 2] = 19;
               return;
            }

            // levelTable[levelIndex][1] is the wait before requesting, which also needs canOccupy
            // to hold.
            if (time - objects[obj + 6] >= levelTable[levelIndex][1] && canOccupy(obj)) {
               onAction(obj, 7);
            }
            break;
         case 7:
            // Runs once, while +22 is still -1, to set want 0 and start blinking. setState(obj,
            // 14) runs on every step.
            if (objects[obj + 22] == -1) {
               objects[obj + 22] = 0;
               objects[obj + 23] = 0;
               objects[obj + 2] = 15;
               startBlink(obj, true);
            }

            setState(obj, 14);
            break;
         case 10:
            int fix = fixtures[objects[obj + 20]];
            // +25 stays -1 until serve sets it to 0. Until then the object only waits, and a mark
            // from markAbandoned (+27 == 1) forces state 14.
            if (objects[obj + 25] == -1) {
               if (objects[obj + 27] == 1) {
                  objects[obj + 2] = 14;
                  objects[obj + 5] = facingAt(fix);
                  break;
               }

               if (objects[obj + 2] == -1) {
                  objects[obj + 2] = 19;
                  objects[obj + 5] = facingAt(fix);
               }

               setState(obj, 14);
               break;
            }

            // Restamps +6 only when the state changes, so the wait in levelTable[levelIndex][2]
            // runs from the first served step.
            if (objects[obj + 2] != servedState(objects[obj + 22])) {
               objects[obj + 6] = time;
               objects[obj + 2] = servedState(objects[obj + 22]);
               objects[obj + 5] = facingAt(fix);
            }

            if (time - objects[obj + 6] >= levelTable[levelIndex][2]) {
               int change = 0;
               // A second request is only possible when +23 is 0, when MathUtil.random(100) is
               // below 30; it then picks want 1 or 2 via actions 11 and 12.
               if (objects[obj + 23] == 0 && MathUtil.random(100) < 30) {
                  change = 1;
               }

               // Want 0 reopens both hotspots, kinds 0 and 1, tied to this fixture's type.
               if (objects[obj + 22] == 0) {
                  int hsIndex = findHotspotIndex(0, fixtures[objects[obj + 20]]);
                  hotspots[hsIndex + 4] = -1;
                  int hotspot = findHotspotIndex(1, fixtures[objects[obj + 20]]);
                  hotspots[hotspot + 4] = -1;
               }

               resetObject(obj);
               if (change != 0) {
                  if (MathUtil.randomBetween(1, 2) == 1) {
                     onAction(obj, 11);
                  } else {
                     onAction(obj, 12);
                  }
               } else {
                  onAction(obj, 6);
               }
            }
            break;
         case 11:
            if (objects[obj + 2] == -1) {
               objects[obj + 22] = 1;
               objects[obj + 23] = 1;
               objects[obj + 2] = 15;
               startBlink(obj, true);
            }

            setState(obj, 14);
            break;
         case 12:
            if (objects[obj + 2] == -1) {
               objects[obj + 22] = 2;
               objects[obj + 23] = 2;
               objects[obj + 2] = 15;
               startBlink(obj, true);
            }

            setState(obj, 14);
            break;
         default:
            break;
      }

   }

   /**
    * On the first call with state -1, sets the action state and sets +30 to 1. Once +30 reads 0,
    * it sets +30 to -1 so this part runs only once and sets +25 to 0. It then walks to the slot
    * for the fixture type if the target wants kind 2, else to the fixture at +19.
    */
   private final void startAction(int obj, int newState, boolean faceEast) {
      if (objects[obj + 2] == -1) {
         objects[obj + 2] = newState;
         objects[obj + 5] = faceEast ? 4 : 3;
         objects[obj + 30] = 1;
         if (objects[objects[obj + 26] + 22] == 2) {
            int hsIndex = findHotspotIndex(2, 0);
            hotspots[hsIndex + 4] = -1;
         }
      }

      if (objects[obj + 30] == 0) {
         objects[obj + 30] = -1;
         objects[obj + 25] = 0;
         if (objects[objects[obj + 26] + 22] == 2) {
            int slot = findSlotIndex(fixtures[objects[obj + 19]]);
            beginMove(obj, slots[slot + 1], slots[slot + 2], false);
         } else {
            beginMove(obj, fixtures[objects[obj + 19] + 1], fixtures[objects[obj + 19] + 2], false);
         }
      }

   }

   /**
    * The facing depends on the target's fixture type and want: even types 0, 2, 4 face 4 and odd
    * types face 3, and want 2 swaps them. State 23 starts +30 at 10, others at 1.
    */
   private final void serve(int obj, int next) {
      if (objects[obj + 2] == -1) {
         objects[obj + 2] = next;
         int type = fixtures[objects[objects[obj + 26] + 20]];
         int kind = objects[objects[obj + 26] + 22];
         int facing;
         switch (type) {
            case 0:
            case 2:
            case 4:
               facing = kind != 2 ? 4 : 3;
               break;
            case 1:
            case 3:
            case 5:
               facing = kind == 2 ? 4 : 3;
               break;
            default:
               facing = 3;
         }

         objects[obj + 5] = facing;
         if (objects[obj + 2] == 23) {
            objects[obj + 30] = 10;
         } else {
            objects[obj + 30] = 1;
         }
      }

      // When +30 reaches 0, finishes the serve. It sets the hotspots for the target's want back to
      // 1, stops the target's blink and adds its reward, and frees the target by setting its +25
      // to 0. This object's +25 and +29 go back to -1.
      if (objects[obj + 30] == 0) {
         int hsIndex;
         if (objects[objects[obj + 26] + 22] == 2) {
            hsIndex = findHotspotIndex(2, 0);
            hotspots[hsIndex + 4] = 1;
         } else if (objects[objects[obj + 26] + 22] == 0) {
            hsIndex = findHotspotIndex(0, fixtures[objects[objects[obj + 26] + 20]]);
            hotspots[hsIndex + 4] = 1;
            hsIndex = findHotspotIndex(1, fixtures[objects[objects[obj + 26] + 20]]);
            hotspots[hsIndex + 4] = 1;
         }

         startBlink(objects[obj + 26], false);
         addReward(objects[obj + 26]);
         objects[obj + 30] = -1;
         objects[obj + 25] = -1;
         objects[obj + 29] = -1;
         objects[objects[obj + 26] + 25] = 0;
         onAction(obj, 5);
      }

   }

   /**
    * Fixture types 0, 2 and 4 give facing 4; every other type gives 3.
    */
   private static final int facingAt(int type) {
      int n;
      switch (type) {
         case 0:
         case 2:
         case 4:
            n = 4;
            break;
         default:
            n = 3;
      }

      return n;
   }

   /**
    * Want 0 maps to state 25 and wants 1 and 2 to state 19; any other value gives -1.
    */
   private static final int servedState(int want) {
      int n;
      switch (want) {
         case 0:
            n = 25;
            break;
         case 1:
         case 2:
            n = 19;
            break;
         default:
            n = -1;
      }

      return n;
   }

   /**
    * Action 7 is always open; actions 10 to 12 are open only while +25 is -1 and the player's
    * target is not this object.
    */
   public final boolean isOpen(int obj) {
      int p = playerIndex;
      boolean hitMe;
      switch (objects[obj + 15]) {
         case 7:
            hitMe = true;
            break;
         case 10:
            hitMe = objects[obj + 25] == -1 && objects[p + 26] != obj;
            break;
         case 11:
            hitMe = objects[obj + 25] == -1 && objects[p + 26] != obj;
            break;
         case 12:
            hitMe = objects[obj + 25] == -1 && objects[p + 26] != obj;
            break;
         default:
            hitMe = false;
      }

      return hitMe;
   }

   /**
    * Like isOpen, but without the check on the player's target.
    */
   public final boolean isBlocked(int obj) {
      boolean hitMe;
      
      switch (objects[obj + 15]) {
         case 7:
            hitMe = true;
            break;
         case 8:
         case 9:
         default:
            hitMe = false;
            break;
         case 10:
            hitMe = objects[obj + 25] == -1;
            break;
         case 11:
            hitMe = objects[obj + 25] == -1;
            break;
         case 12:
            hitMe = objects[obj + 25] == -1;
            break;
      }

      return hitMe;
   }

   /**
    * Draws frame 104 centred on x, then the want's frame (144, 99 or 97 for wants 0, 1 and 2)
    * centred over it. A 20-high base with a 10-high icon puts the icon at y + 5.
    */
   public final void drawLayer(Graphics g, int x, int y, int obj) {
      int want = objects[obj + 22];
      int px = x - (spriteSheet.frames[104].width >> 1);
      ClipRenderer.drawSprite(g, spriteSheet, 104, false, px, y);
      int frame = -1;
      switch(want) {
         case 0:
            frame = 144;
            break;
         case 1:
            frame = 99;
            break;
         case 2:
            frame = 97;
      }

      px = x - (spriteSheet.frames[frame].width >> 1);
      int py = y + (spriteSheet.frames[104].height - spriteSheet.frames[frame].height >> 1);
      ClipRenderer.drawSprite(g, spriteSheet, frame, false, px, py);
   }

   public final int getSlot(int type) {
      int n;
      switch (type) {
         case 0:
            n = 0;
            break;
         case 1:
            n = 1;
            break;
         case 2:
            n = 2;
            break;
         default:
            n = -1;
      }

      return n;
   }

   /**
    * Accepts every object and index.
    */
   public final boolean canUse(int obj, int idx) {
      return true;
   }

   /**
    * Ignores a repeat of the selected id and does nothing unless isBusy holds for the player.
    * Switching targets marks the old target through markAbandoned and clears +26 and +29.
    * selectedId is updated only when one of the handled actions (7, 10, 11, 12) went through; the
    * early returns leave it unchanged.
    */
   public final void onPhase(int id) {
      if (selectedId != id) {
         int kid = findObjectIndex(id);
         int obj = playerIndex;

         if (isBusy(obj)) {
            int target;
            if (objects[kid + 15] == 7) {
               if ((target = objects[obj + 26]) != -1) {
                  markAbandoned(target);
               }

               objects[obj + 26] = -1;
               objects[obj + 29] = -1;
               objects[obj + 19] = -1;
               objects[obj + 19] = findFixtureAt(kid);
               beginMove(obj, fixtures[objects[obj + 19] + 1], fixtures[objects[obj + 19] + 2], false);
            } else if (objects[kid + 15] == 10) {
               if (objects[kid + 25] != -1) {
                  return;
               }

               if ((target = objects[obj + 26]) != -1) {
                  markAbandoned(target);
               }

               objects[obj + 26] = -1;
               objects[obj + 29] = -1;
               objects[obj + 19] = findFixtureAt(kid);
               beginMove(obj, fixtures[objects[obj + 19] + 1], fixtures[objects[obj + 19] + 2], false);
            } else {
               if (objects[kid + 15] != 11 && objects[kid + 15] != 12) {
                  return;
               }

               if ((target = objects[obj + 26]) != -1) {
                  markAbandoned(target);
               }

               objects[obj + 26] = -1;
               objects[obj + 29] = -1;
               objects[obj + 19] = findFixtureAt(kid);
               // When the player already stands at the fixture, service starts at once instead of
               // a move.
               if (fixtures[objects[obj + 19] + 1] == objects[obj + 3] && fixtures[objects[obj + 19] + 2] == objects[obj + 4]) {
                  objects[obj + 26] = findObjectIndex(id);
                  onAction(fixtures[objects[obj + 19] + 5], 10);
                  onAction(obj, 9);
               } else {
                  beginMove(obj, fixtures[objects[obj + 19] + 1], fixtures[objects[obj + 19] + 2], false);
               }
            }

            selectedId = id;
         }
      }

   }

   /**
    * True only while +25 is -1 and the action is neither 6 nor 7.
    */
   public final boolean isBusy(int obj) {
      return objects[obj + 25] == -1 && objects[obj + 15] != 6 && objects[obj + 15] != 7;
   }

   private static void markAbandoned(int obj) {
      // exit's action 10 reads +27 == 1 and moves the object to state 14.
      objects[obj + 27] = 1;
   }

   public final void arrive(int obj) {
      int action = objects[obj + 15];
      // && short-circuits, so bonusSpots is indexed only when +25 is 0. serve leaves +29 at -1
      // together with +25.
      if (objects[obj + 1] == 0 && objects[obj + 25] == 0 && (bonusSpots[objects[obj + 29]] == 0 || bonusSpots[objects[obj + 29]] == 2)) {
         if (bonusSpots[objects[obj + 29]] == 0) {
            // Facings 1 to 4 map in order to states 24 to 27; for example, facing 3 gives 26.
            switch(objects[obj + 5]) {
               case 1:
                  objects[obj + 2] = 24;
                  break;
               case 2:
                  objects[obj + 2] = 25;
                  break;
               case 3:
                  objects[obj + 2] = 26;
                  break;
               case 4:
                  objects[obj + 2] = 27;
            }
         } else {
            switch(objects[obj + 5]) {
               case 1:
                  objects[obj + 2] = 28;
                  break;
               case 2:
                  objects[obj + 2] = 29;
                  break;
               case 3:
                  objects[obj + 2] = 30;
                  break;
               case 4:
                  objects[obj + 2] = 31;
            }
         }
      } else {
         // Action 1 maps facings 1 to 4 to states 1 to 4, and any other action to 5 to 8.
         switch(objects[obj + 5]) {
            case 1:
               objects[obj + 2] = action == 1 ? 1 : 5;
               break;
            case 2:
               objects[obj + 2] = action == 1 ? 2 : 6;
               break;
            case 3:
               objects[obj + 2] = action == 1 ? 3 : 7;
               break;
            case 4:
               objects[obj + 2] = action == 1 ? 4 : 8;
         }
      }

   }

   /**
    * Slots 1 and 2 are locked; every other slot is not.
    */
   public final boolean isLocked(int slot) {
      boolean locked;
      switch (slot) {
         case 1:
         case 2:
            locked = true;
            break;
         default:
            locked = false;
      }

      return locked;
   }

   protected final void onEnter() {
      int mopIndex = findHotspotIndex(2, 0);
      // Sets the kind-2 hotspot flag to 1 on entry; startAction sets it to -1 and serve back to 1.
      hotspots[mopIndex + 4] = 1;
   }

   public final String getTitle() {
      return Resources.getString(41);
   }
}
