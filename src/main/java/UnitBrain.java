/*
 * Drives the scene's units, which are fixed-size int records in the inherited objects array, each
 * addressed by a base index b plus an offset. enter and exit are state machines keyed on offset
 * 15. They move records, then match each record's cell (offsets 9, 10) against doors, fixtures and
 * bonusSpots entries: enter uses the entry cells and exit the exit cells. Results feed back
 * through onAction. canUse, needsItem, getUseState and pickWish relate fixture kinds 0-7 to wish
 * values 0-4. onPhase turns a selection into a move of the playerIndex record toward a unit's door
 * or fixture.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitBrain extends GameScene2 {
	/**
	 * Updates the record at b. Case 3 checks doors, then fixtures, then bonus spots, and acts only
	 * on the first whose entry cell (offsets 1, 2 of the entry) equals the record's cell.
	 */
	protected final void enter(int b) {
		// When offset 2 holds 127 and the time since startTime reaches offset 6, the record snaps
		// its position (3, 4) to its cell (9, 10), gets animation 9 facing 3, and offset 6 is
		// restamped with the current time.
		if (objects[b + 2] == 127
				&& time - startTime >= objects[b + 6]) {
			objects[b + 3] = objects[b + 9];
			objects[b + 4] = objects[b + 10];
			objects[b + 2] = 9;
			objects[b + 5] = 3;
			objects[b + 6] = time;
		}
		int s;
		switch (objects[b + 15]) {
			case 1:
			case 2:
				// A false result from advanceMove switches the record to action 3, which runs the
				// arrival checks below.
				if (!advanceMove(b)) {
					onAction(b, 3);
				}
				break;
			case 3:
				for (int i = 0; i < doors.length; i += 7) {
					if (doors[i + 1] == objects[b + 9]
							&& doors[i + 2] == objects[b + 10]) {
						// The door's occupant (offset 5 of the door entry) gets action 8 and
						// becomes this record's target in offset 26 before this record takes
						// action 4.
						onAction(doors[i + 5], 8);
						objects[b + 26] = doors[i + 5];
						onAction(b, 4);
						return;
					}
				}
				for (int i = 0; i < fixtures.length; i += 6) {
					if (fixtures[i + 1] == objects[b + 9]
							&& fixtures[i + 2] == objects[b + 10]) {
						// With no target yet (-1), the fixture's occupant is adopted; the checks
						// then use the target's fixture, indexed by its offset 19, and the
						// target's wish at offset 22.
						if ((s = objects[b + 26]) == -1) {
							s = objects[b + 26] = fixtures[i + 5];
						}
						// If the target can be served and needs an item, the result is action 9
						// when offset 25 is -1 and action 7 otherwise; if it needs no item, action
						// 5. For example, kind 0 with wish 1 needs an item, while kind 0 with wish
						// 3 gives action 5.
						if (canUse(fixtures[objects[s + 19]], objects[s + 22])) {
							if (needsItem(fixtures[objects[s + 19]], objects[s + 22])) {
								if (objects[b + 25] == -1) {
									onAction(b, 9);
								} else {
									onAction(b, 7);
								}
								return;
							}
							onAction(b, 5);
							return;
						}
						onAction(b, 4);
						// When the fixture cannot serve the wish, the record takes action 4, and
						// the fixture's occupant is also sent action 10 if the target's offset 15
						// is 9.
						if (objects[s + 15] == 9) {
							onAction(fixtures[i + 5], 10);
						}
						return;
					}
				}
				for (int i = 0; i < bonusSpots.length; i += 3) {
					if (bonusSpots[i + 1] == objects[b + 9]
							&& bonusSpots[i + 2] == objects[b + 10]) {
						s = bonusSpots[i];
						// The spot kind (the entry's first int) must equal the target's wish. For
						// example, spot 1 with wish 1 gives action 6, while spot 1 with wish 2
						// gives action 9.
						int d = objects[objects[b + 26] + 22];
						if (s == 0 && d == 0 || s == 1 && d == 1
								|| s == 2 && d == 2) {
							onAction(b, 6);
						} else {
							onAction(b, 9);
						}
						return;
					}
				}
				// No door, fixture or spot matched the cell, so action 5 goes to the player
				// record.
				onAction(playerIndex, 5);
				break;
			case 4:
				// Cases 4 and 9 only restore animation 9 once offset 2 reads -1.
				if (objects[b + 2] == -1) {
					objects[b + 2] = 9;
				}
				break;
			case 5:
				if (objects[b + 2] == -1) {
					// A held target blinks, its reward is added and the target is cleared before
					// the record returns to animation 9.
					if (objects[b + 26] >= 0) {
						startBlink(objects[b + 26], false);
						addReward(objects[b + 26]);
						clearTarget(b);
					}
					objects[b + 2] = 9;
				}
				break;
			case 6:
				// Offset 29 indexes bonusSpots. Spot kinds 0, 1 and 2 choose wait animations 10,
				// 11 and 12; kinds 0 and 1 face 4 and kind 2 faces 3.
				switch (bonusSpots[objects[b + 29]]) {
					case 0:
						handleWait(b, 10, true);
						break;
					case 1:
						handleWait(b, 11, true);
						break;
					case 2:
						handleWait(b, 12, false);
						break;
				}
				break;
			case 7:
				// The same spot kind picks hand-over animation 13, 14 or 15.
				switch (bonusSpots[objects[b + 29]]) {
					case 0:
						handOverItem(b, 13);
						break;
					case 1:
						handOverItem(b, 14);
						break;
					case 2:
						handOverItem(b, 15);
						break;
				}
				break;
			case 9:
				if (objects[b + 2] == -1) {
					objects[b + 2] = 9;
				}
				break;
		}
	}

	/**
	 * Updates the record at b. Its case 3 matches doors and fixtures by their exit cells (offsets
	 * 3, 4 of each entry) against the record's cell, and offsets 20 to 25 hold the record's
	 * fixture, wish and item fields.
	 */
	public final void exit(int b) {
		int d;
		int n;
		int s;
		// When the timed 127 marker expires, the record snaps to its cell, is forced into state 4
		// with animation 11 facing 4, and sound 3 plays.
		if (objects[b + 2] == 127
				&& time - startTime >= objects[b + 6]) {
			objects[b + 3] = objects[b + 9];
			objects[b + 4] = objects[b + 10];
			objects[b + 15] = 4;
			objects[b + 2] = 11;
			objects[b + 5] = 4;
			objects[b + 6] = time;
			SoundPlayer.play(3);
		}
		switch (objects[b + 15]) {
			case 1:
			case 2:
				if (!advanceMove(b)) {
					onAction(b, 3);
				}
				break;
			case 3:
				for (int i = 0; i < doors.length; i += 7) {
					if (doors[i + 3] == objects[b + 9]
							&& doors[i + 4] == objects[b + 10]) {
						// At a door, a record with no wish (offset 22 is -1) goes to action 6; one
						// with a wish goes to action 7.
						if (objects[b + 22] == -1) {
							onAction(b, 6);
						} else {
							onAction(b, 7);
						}
						return;
					}
				}
				for (int i = 0; i < fixtures.length; i += 6) {
					if (fixtures[i + 3] == objects[b + 9]
							&& fixtures[i + 4] == objects[b + 10]) {
						// Claiming a fixture stores b in the fixture entry's offset 5 and the
						// fixture index in the record's offset 20, and also in offset 21 unless
						// the kind is 7; then the door is released. Offset 25 becomes 0 when no
						// item is needed.
						if (canUse(fixtures[i], objects[b + 22])) {
							fixtures[i + 5] = b;
							objects[b + 20] = i;
							if (fixtures[i] != 7) {
								objects[b + 21] = i;
							}
							releaseDoor(b);
							if (!needsItem(fixtures[i], objects[b
							        + 22])) {
								objects[b + 25] = 0;
							}
							onAction(b, 10);
						} else {
							onAction(b, 8);
						}
						return;
					}
				}
				break;
			case 4:
				// State 4 lasts at least 1500 ms from the stamp at offset 6 before action 5.
				if (time - objects[b + 6] >= 1500) {
					onAction(b, 5);
				}
				break;
			case 5:
				// n is the slot from assignFirstSlot plus 3, so the target cell is that door
				// entry's offsets 3 and 4.
				beginMove(b,
				          doors[n = StageController.assignFirstSlot(b) + 3],
				          doors[n + 1],
				          false);
				break;
			case 6:
				// Offset 31 times the wait. Once levelTable[levelIndex][1] ms have passed and
				// canOccupy agrees, the timer resets to -1 and action 7 follows.
				if (objects[b + 31] == -1) {
					objects[b + 31] = objects[b + 6];
				}
				if (time - objects[b + 31] >= levelTable[levelIndex][1]
				        && canOccupy(b)) {
					objects[b + 31] = -1;
					onAction(b, 7);
					return;
				}
				// Offset 33 stamps the last idle pick and offset 32 holds its duration; starting
				// with 0 makes the first pick come as soon as time reaches the stamp.
				if (objects[b + 33] == -1) {
					objects[b + 33] = objects[b + 6];
					objects[b + 32] = 0;
				}
				if (time - objects[b + 33] >= objects[b + 32]) {
					// Idle choice: mostly stand or pick an idle animation, sometimes walk away
					switch (MathUtil.random(100) < 10 ? 2
					        : MathUtil.randomRange(0, 1)) {
						case 0:
							objects[b + 32] = 3000;
							objects[b + 33] = time;
							objects[b + 6] = time;
							objects[b + 2] = 9;
							break;
						case 1:
							objects[b + 32] = 3000;
							objects[b + 33] = time;
							objects[b + 6] = time;
							objects[b + 2] = menuIds[MathUtil.random(menuIds.length)];
							break;
						// Taken when random(100) falls below 10. The current door entry's offsets
						// 5 and 6 become -1, and the record walks to the door of a newly assigned
						// slot.
						case 2:
							s = objects[b + 28];
							n = StageController.assignFirstSlot(b);
							doors[s + 5] = -1;
							doors[s + 6] = -1;
							beginMove(b, doors[n + 3], doors[n + 4], false);
							break;
					}
				}
				break;
			case 7:
				if (objects[b + 22] == -1) {
					// Count the wishes already held by the other units (records are 36 ints long)
					int[] counts = new int[4];
					counts[0] = 0;
					counts[1] = 0;
					counts[2] = 0;
					counts[3] = 0;
					for (int i = 0; i < objects.length; i += OBJECT_SIZE) {
						if (objects[i + 1] == 1
								&& objects[i + 22] != -1
								&& objects[i + 22] != 4 && i != b) {
							counts[objects[i + 22]]++;
						}
					}
					// Candidates skip the previous wish (offset 23) and respect caps: wish 2 under
					// 3 holders, wishes 0 and 3 under 2 each, wish 1 while 0 and 3 together have
					// under 4. For example, prev 2 with counts {1,0,0,2} yields candidates 0 and
					// 1.
					int[] candidates = new int[4];
					int count = 0;
					int prev = objects[b + 23];
					MenuDialog.fillAll(candidates, -1);
					if (prev != 2) {
						if (counts[2] < 3) {
							candidates[0] = 2;
							count++;
						}
					}
					if (prev != 0) {
						if (counts[0] < 2) {
							candidates[count] = 0;
							count++;
						}
					}
					if (prev != 3) {
						if (counts[3] < 2) {
							candidates[count] = 3;
							count++;
						}
					}
					if (prev != 1) {
						if (counts[0] + counts[3] < 4) {
							candidates[count] = 1;
							count++;
						}
					}
					if (count > 0) {
						d = candidates[MathUtil.random(count)];
						objects[b + 23] = d;
						objects[b + 22] = d;
					} else {
						// Follow the unit whose fixture frees up first
						d = -1;
						// f keeps the smallest offset 6 plus offset 24 among other units at a
						// fixture whose pickWish differs from this record's previous wish, and d
						// keeps that unit's base.
						int f = -1;
						for (int i = 0; i < objects.length; i += OBJECT_SIZE) {
							if (objects[i + 1] == 1
									&& objects[i + 22] != -1
									&& objects[i + 22] != 4 && i != b
									&& objects[i + 20] != -1
									&& pickWish(fixtures[objects[i + 20]],
									                 objects[b + 23]) != objects[b + 23]) {
								if (f == -1) {
									f = objects[i + 6] + objects[i + 24];
									d = i;
								} else if (f > objects[i + 6] + objects[i + 24]) {
									f = objects[i + 6] + objects[i + 24];
									d = i;
								}
							}
						}
						if (d != -1) {
							n = objects[d + 20];
						} else {
							n = -1;
						}
						// With no such unit the wish alternates (1 becomes 2, anything else
						// becomes 1); otherwise pickWish on the found unit's fixture gives the new
						// wish.
						if (n == -1) {
							s = objects[b + 23] == 1 ? 2 : 1;
							objects[b + 23] = s;
							objects[b + 22] = s;
						} else {
							s = pickWish(fixtures[n], objects[b + 23]);
							objects[b + 23] = s;
							objects[b + 22] = s;
						}
					}
					// Offset 24 receives levelTable[levelIndex][2], the same duration useFixture
					// waits before finishing a use.
					objects[b + 24] = levelTable[levelIndex][2];
					startBlink(b, true);
					objects[b + 2] = 11;
				}
				setState(b, 10);
				break;
			case 8:
				if (objects[b + 2] == -1) {
					objects[b + 2] = 9;
				}
				break;
			case 9:
				if (objects[b + 2] == -1) {
					// Wish 4 is accepted by canUse only at fixture kind 7; the item field is
					// cleared and a slot is requested.
					objects[b + 22] = 4;
					objects[b + 25] = -1;
					objects[b + 2] = 15;
					objects[b + 5] = 3;
					StageController.assignFirstSlot(b);
					startBlink(b, true);
				}
				setState(b, 14);
				break;
			case 10:
				// The kind of the fixture at offset 20 picks the idle and waiting animation pair
				// passed to useFixture.
				switch (fixtures[objects[b + 20]]) {
					case 0:
					case 1:
						useFixture(b, 20, 16);
						break;
					case 2:
					case 3:
					case 4:
						useFixture(b, 18, 12);
						break;
					case 5:
					case 6:
						useFixture(b, 19, 14);
						break;
					case 7:
						useFixture(b, 9, 10);
						break;
				}
				break;
		}
	}

	/**
	 * Without an item (offset 25 is -1) the record shows whineState, immediately when offset 27 is
	 * 1, otherwise after idleState. With an item it plays the getUseState animation, and after
	 * levelTable[levelIndex][2] ms either releases the fixture and takes action 5, or, for wish 0
	 * with a 30 in 100 chance, is reset and takes action 9.
	 */
	private final void useFixture(int b, int idleState, int whineState) {
		int fixture = fixtures[objects[b + 20]];
		if (objects[b + 25] == -1) {
			if (objects[b + 27] == 1) {
				objects[b + 2] = whineState;
				objects[b + 5] = getUseFacing(fixture);
				return;
			}
			if (objects[b + 2] == -1) {
				objects[b + 2] = idleState;
				objects[b + 5] = getUseFacing(fixture);
			}
			setState(b, whineState);
		} else {
			// Comparing with the current animation restarts the timer at offset 6 only on the
			// first step of a use.
			if (objects[b + 2] != getUseState(fixture,
			                                    objects[b + 22])) {
				objects[b + 6] = time;
				objects[b + 2] = getUseState(fixture,
				                               objects[b + 22]);
				objects[b + 5] = getUseFacing(fixture);
			}
			if (time - objects[b + 6] >= levelTable[levelIndex][2]) {
				boolean consume = false;
				if (objects[b + 22] == 0 && MathUtil.random(100) < 30) {
					consume = true;
				}
				if (consume) {
					resetObject(b);
					onAction(b, 9);
					return;
				}
				releaseFixture(b);
				onAction(b, 5);
			}
		}
	}

	/**
	 * Allowed pairs are kind 7 with wish 4, kinds 5 and 6 with 0 or 1, kinds 2 to 4 with 2, and
	 * kinds 0 and 1 with 1 or 3; any other kind is refused.
	 */
	public final boolean canUse(int fixture, int wish) {
		switch (fixture) {
			case 7:
				if (wish == 4) {
					return true;
				}
				return false;
			case 5:
			case 6:
				if (wish == 1 || wish == 0) {
					return true;
				}
				return false;
			case 2:
			case 3:
			case 4:
				if (wish == 2) {
					return true;
				}
				return false;
			case 0:
			case 1:
				if (wish == 1 || wish == 3) {
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * True for kinds 2 to 6, and for kinds 0 and 1 only with wish 1; kind 7 and unknown kinds need
	 * nothing.
	 */
	private static final boolean needsItem(int fixture, int wish) {
		switch (fixture) {
			case 7:
				return false;
			case 5:
			case 6:
				return true;
			case 2:
			case 3:
			case 4:
				return true;
			case 0:
			case 1:
				if (wish == 1) {
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * Sets the wait animation and facing once and raises offset 30 to 1. When offset 30 reads 0 it
	 * becomes -1, offset 25 becomes 0, and the record walks to the entry cell of the fixture at
	 * offset 19.
	 */
	private final void handleWait(int b, int waitState, boolean faceEast) {
		if (objects[b + 2] == -1) {
			objects[b + 2] = waitState;
			objects[b + 5] = faceEast ? 4 : 3;
			objects[b + 30] = 1;
		}
		if (objects[b + 30] == 0) {
			objects[b + 30] = -1;
			objects[b + 25] = 0;
			beginMove(b,
			          fixtures[objects[b + 19] + 1],
			          fixtures[objects[b + 19] + 2],
			          false);
		}
	}

	/**
	 * Facing follows the target's fixture kind: 4 for kinds 0, 2, 3, 4 and 7, and 3 otherwise.
	 * When offset 30 reads 0, this record's item (25) and spot (29) are cleared and the target's
	 * offset 25 is set to 0 before action 5.
	 */
	private final void handOverItem(int b, int giveState) {
		if (objects[b + 2] == -1) {
			objects[b + 2] = giveState;
			int s;
			switch (fixtures[objects[objects[b + 26] + 20]]) {
				case 2:
				case 3:
				case 4:
					s = 4;
					break;
				case 7:
					s = 4;
					break;
				case 0:
					s = 4;
					break;
				case 5:
				case 6:
					s = 3;
					break;
				case 1:
					s = 3;
					break;
				default:
					s = 3;
					break;
			}
			objects[b + 5] = s;
			objects[b + 30] = 1;
		}
		if (objects[b + 30] == 0) {
			objects[b + 30] = -1;
			objects[b + 25] = -1;
			objects[b + 29] = -1;
			objects[objects[b + 26] + 25] = 0;
			onAction(b, 5);
		}
	}

	/**
	 * Kind 1 faces 4; every other kind faces 3.
	 */
	private static final int getUseFacing(int fixture) {
		if (fixture == 1) {
			return 4;
		}
		return 3;
	}

	/**
	 * For example, kind 5 with wish 0 gives 24, kind 0 with wish 3 gives 27, kinds 2 to 4 give 26,
	 * and unknown kinds give -1.
	 */
	private static final int getUseState(int fixture, int wish) {
		switch (fixture) {
			case 7:
				return 23;
			case 5:
			case 6:
				switch (wish) {
					default:
						return 23;
					case 0:
						return 24;
					case 1:
						return 21;
				}
			case 2:
			case 3:
			case 4:
				return 26;
			case 0:
			case 1:
				switch (wish) {
					default:
						return 26;
					case 3:
						return 27;
					case 1:
						return 22;
				}
		}
		return -1;
	}

	/**
	 * Alternates from prev: kinds 5 and 6 toggle between 0 and 1, kinds 0 and 1 between 1 and 3,
	 * kinds 2 to 4 give 2, and kind 7 gives -1. A prev of -1 draws from randomRange with the pair
	 * as arguments.
	 */
	private static final int pickWish(int fixture, int prev) {
		switch (fixture) {
			case 7:
				return -1;
			case 5:
			case 6:
				if (prev == -1) {
					return MathUtil.randomRange(1, 0);
				}
				if (prev == 1) {
					return 0;
				}
				return 1;
			case 2:
			case 3:
			case 4:
				return 2;
			case 0:
			case 1:
				if (prev == -1) {
					return MathUtil.randomRange(1, 3);
				}
				if (prev == 1) {
					return 3;
				}
				return 1;
		}
		return -1;
	}

	/**
	 * True for states 7 and 8, and for 9 or 10 only while the record holds no item and is not the
	 * player's target.
	 */
	public final boolean isOpen(int b) {
		int p = playerIndex;
		switch (objects[b + 15]) {
			case 7:
			case 8:
				return true;
			case 9:
				if (objects[b + 25] != -1
						|| objects[p + 26] == b) {
					break;
				}
				return true;
			case 10:
				if (objects[b + 25] != -1
						|| objects[p + 26] == b) {
					break;
				}
				return true;
		}
		return false;
	}

	/**
	 * States 7 and 8 always block; states 9 and 10 block only while offset 25 is -1.
	 */
	public final boolean isBlocked(int b) {
		switch (objects[b + 15]) {
			case 7:
				return true;
			case 8:
				return true;
			case 9:
				if (objects[b + 25] == -1) {
					return true;
				}
				break;
			case 10:
				if (objects[b + 25] == -1) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * A record with wish 4 at fixture kind 5 or 6 leaves it: both the fixture's occupant field and
	 * the record's offset 20 become -1.
	 */
	public final void onSelect(int b) {
		if (objects[b + 22] == 4 && objects[b + 20] != -1) {
			int fixture = fixtures[objects[b + 20]];
			if (fixture == 5 || fixture == 6) {
				fixtures[objects[b + 20] + 5] = -1;
				objects[b + 20] = -1;
			}
		}
	}

	/**
	 * Draws frame 104 centred on cx with its top at cy, then the wish's frame centred inside it;
	 * for example, wish 3 draws frame 100.
	 */
	public final void drawLayer(Graphics g, int cx, int cy, int b) {
		int wish = objects[b + 22];
		ClipRenderer.drawSprite(g,
		                        spriteSheet,
		                        104,
		                        false,
		                        cx - (spriteSheet.frames[104].width >> 1),
		                        cy);
		int s = -1;
		switch (wish) {
			case 2:
				s = 103;
				break;
			case 4:
				s = 98;
				break;
			case 3:
				s = 100;
				break;
			case 1:
				s = 101;
				break;
			case 0:
				s = 102;
				break;
		}
		ClipRenderer.drawSprite(g,
		                        spriteSheet,
		                        s,
		                        false,
		                        cx - (spriteSheet.frames[s].width >> 1),
		                        cy
		                                + (spriteSheet.frames[104].height
		                                	- spriteSheet.frames[s].height >> 1));
	}

	/**
	 * Slots 0 to 2 map to themselves and anything else to -1.
	 */
	public final int getSlot(int slot) {
		switch (slot) {
			default:
				return -1;
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
		}
	}

	/**
	 * Acts once per id, and only while isBusy holds for the player. It drops any current target
	 * and walks to the unit's door (states 7, 8) or fixture (state 10 without an item, or state
	 * 9). In state 9, a player already at the fixture entry takes the unit as target at once.
	 * selectedId changes only on these paths.
	 */
	public final void onPhase(int id) {
		if (selectedId == id) {
			return;
		}
		int u = findObjectIndex(id);
		int p = playerIndex;
		if (!isBusy(p)) {
			return;
		}
		int i;
		if (objects[u + 15] == 7 || objects[u + 15] == 8) {
			if (objects[p + 26] != -1) {
				dropUnit(objects[p + 26]);
			}
			objects[p + 26] = -1;
			objects[p + 29] = -1;
			objects[p + 19] = -1;
			i = findDoorAt(u);
			beginMove(p, doors[i + 1], doors[i + 2], false);
		} else if (objects[u + 15] == 10) {
			if (objects[u + 25] != -1) {
				return;
			}
			if (objects[p + 26] != -1) {
				dropUnit(objects[p + 26]);
			}
			objects[p + 26] = -1;
			objects[p + 29] = -1;
			i = findFixtureAt(u);
			objects[p + 19] = i;
			beginMove(p,
			          fixtures[i + 1],
			          fixtures[i + 2],
			          false);
		} else if (objects[u + 15] == 9) {
			if (objects[p + 26] != -1) {
				dropUnit(objects[p + 26]);
			}
			objects[p + 26] = -1;
			objects[p + 29] = -1;
			i = findFixtureAt(u);
			objects[p + 19] = i;
			if (fixtures[i + 1] == objects[p + 3]
					&& fixtures[i + 2] == objects[p + 4]) {
				objects[p + 26] = findObjectIndex(id);
				onAction(fixtures[i + 5], 10);
				onAction(p, 4);
			} else {
				beginMove(p,
				          fixtures[i + 1],
				          fixtures[i + 2],
				          false);
			}
		} else {
			return;
		}
		selectedId = id;
	}

	/**
	 * True while offset 25 is -1 and offset 15 is neither 6 nor 7.
	 */
	public final boolean isBusy(int b) {
		if (objects[b + 25] == -1 && objects[b + 15] != 6
				&& objects[b + 15] != 7) {
			return true;
		}
		return false;
	}

	/**
	 * Sets offset 27 to 1, which makes useFixture show whineState at once. Units in state 9 or 10
	 * stay put; others clear offset 19 and head to the exit cell of the door at offset 28, or take
	 * action 7 if already there.
	 */
	private final void dropUnit(int u) {
		objects[u + 27] = 1;
		if (objects[u + 15] == 10 || objects[u + 15] == 9) {
			return;
		}
		objects[u + 19] = -1;
		int i = objects[u + 28];
		if (i == -1) {
			return;
		}
		if (doors[i + 3] != objects[u + 3]
				|| doors[i + 4] != objects[u + 4]) {
			beginMove(u, doors[i + 3], doors[i + 4], false);
		} else {
			onAction(u, 7);
		}
	}

	/**
	 * Facings 1 to 4 map to frames 1 to 4 when offset 15 is 1 and to frames 5 to 8 otherwise.
	 */
	public final void arrive(int b) {
		int d = objects[b + 15];
		switch (objects[b + 5]) {
			case 3:
				objects[b + 2] = d == 1 ? 3 : 7;
				break;
			case 2:
				objects[b + 2] = d == 1 ? 2 : 6;
				break;
			case 4:
				objects[b + 2] = d == 1 ? 4 : 8;
				break;
			case 1:
				objects[b + 2] = d == 1 ? 1 : 5;
				break;
		}
	}

	/**
	 * Only id 4 is locked.
	 */
	public final boolean isLocked(int id) {
		switch (id) {
			default:
				return false;
			case 4:
				return true;
		}
	}

	public final String getTitle() {
		return Resources.getString(42);
	}
}
