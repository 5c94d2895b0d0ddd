/*
 * Runs a scene in which objects walk between door slots that onEnter sorts, by the hotspot circle
 * around each door, into calling-slot groups, other typed groups, bench slots and plain free
 * slots. Each object is a record in objects and each slot is a seven-int record in doors.
 * assignSlot is the one place that starts a walk and, when occupying, frees the previous slot
 * while keeping occupiedSlotCount and the bench fixtures' occupants in step. enter's slot handling
 * acts on the record at playerIndex, while exit walks the given object between slots; both are
 * state machines keyed on field 15, with onAction changing state. The static tables are built in
 * onEnter and dropped in reset, so onEnter must run before any slot lookup.
 */
import javax.microedition.lcdui.Graphics;

public final class TowerPlacer extends GameScene2
{
	/**
	 * Slot groups for the calling types, indexed by type minus 101; with callingTypes as given,
	 * index 1 never receives a slot.
	 */
	private static int[][] slotGroupsA;
	/**
	 * Slot groups for the remaining hotspot types, indexed by type minus 101; these slots are also
	 * listed in freeSlots.
	 */
	private static int[][] slotGroupsB;
	/**
	 * Doors inside no hotspot plus every door in slotGroupsB; exit hands this list to
	 * StageController.assignSlot when an object looks for a place.
	 */
	private static int[] freeSlots;
	private static int[] freeSlotsCopy;
	private static int[] benchSlots;
	/**
	 * Number of doors in slotGroupsA, counted once in onEnter.
	 */
	private static int openSlotCount;
	/**
	 * Number of slotGroupsA doors currently held; assignSlot raises and lowers it, and onShow sets
	 * it back to 0.
	 */
	private static int occupiedSlotCount;
	private static final int[] callingTypes = { 101, 103, 104 };
	private static final int[] iconFrames = { -1, 149, -1, 151, 150 };	
	private static final int[] otherTypes = { 102 };
	private static final int[] frameIndexByType = { -1, 30, 31, 32, 33 };
	
	public final void enter(final int obj)
	{
		// Once the 127 frame has lasted the time in field 6, the record returns to the position in
		// fields 9 and 10 and faces direction 3.
		if(this.objects[obj + 2] == 127 && this.time - this.startTime >= this.objects[obj + 6])
		{
			this.objects[obj + 3] = this.objects[obj + 9];
			this.objects[obj + 4] = this.objects[obj + 10];
			this.objects[obj + 2] = 9;
			this.objects[obj + 5] = 3;
			this.objects[obj + 6] = this.time;
		}
		switch(this.objects[obj + 15])
		{
		default:
			break;
		case 1:
		case 2:
			// advanceMove returning false ends the walk, and state 3 then settles what the slot
			// is.
			if(!this.advanceMove(obj))
			{
				this.onAction(obj, 3);
				return;
			}
			break;
		case 3:
			final int slot = this.objects[this.playerIndex + 28];
			// Every branch returns, so this case never falls into case 8.
			switch(TowerPlacer.slotType(slot))
			{
			default:
				// A grouped slot makes the player take its occupant, read from door field 5, as
				// the partner in field 26.
				this.objects[this.playerIndex + 26] = this.doors[slot + 5];
				this.onAction(this.playerIndex, 4);
				return;
			case -1:
				this.onAction(this.playerIndex, 5);
				return;
			case 105:
				// A bench slot hands in the carried partner as a reward and clears field 26.
				this.addReward(this.objects[this.playerIndex + 26]);
				this.startBlink(this.objects[this.playerIndex + 26], false);
				this.objects[this.playerIndex + 26] = -1;
				this.onAction(this.playerIndex, 5);
				return;
			}
		case 8:
			int target = obj;
			final TowerPlacer scene = this;
			// Field 30 is set to 10 here and only checked against 0 below, so the release waits
			// until field 30 has been brought to 0.
			if(scene.objects[target + 2] == -1)
			{
				scene.objects[target + 2] = 23;
				scene.objects[target + 5] = 3;
				if(scene.objects[target + 2] == 23)
				{
					scene.objects[target + 30] = 10;
				}
				else
				{
					scene.objects[target + 30] = 1;
				}
			}
			if(scene.objects[target + 30] == 0)
			{
				scene.objects[target + 30] = -1;
				scene.objects[target + 25] = -1;
				scene.objects[target + 29] = -1;
				// Frees the partner record so it can be picked again.
				scene.objects[scene.objects[target + 26] + 25] = 0;
				scene.setState(target, 5);
			}
			break;
		case 4:
			this.objects[obj + 2] = 9;
			this.objects[obj + 6] = this.time;
			this.objects[obj + 30] = 1;
			break;
		case 5:
			if(this.objects[obj + 2] == -1)
			{
				this.clearTarget(obj);
				this.objects[obj + 2] = 9;
				return;
			}
			break;
		case 9:
			if(this.objects[obj + 2] == -1)
			{
				this.objects[obj + 2] = 9;
				return;
			}
			break;
		}
	}
	
	public final void exit(final int obj)
	{
		if(this.objects[obj + 2] == 127 && this.time - this.startTime >= this.objects[obj + 6])
		{
			this.objects[obj + 3] = this.objects[obj + 9];
			this.objects[obj + 4] = this.objects[obj + 10];
			this.objects[obj + 15] = 4;
			this.objects[obj + 2] = 11;
			this.objects[obj + 5] = 4;
			this.objects[obj + 6] = this.time;
			SoundPlayer.play(3);
		}
		final int state = this.objects[obj + 15];
		// A state can only be one of the two kinds, because the same type never appears in both
		// lists.
		final boolean isCalling = MenuDialog.contains(TowerPlacer.callingTypes, state);
		final boolean isOther = !isCalling && MenuDialog.contains(TowerPlacer.otherTypes, state);
		switch(state)
		{
		default:
			if(!isCalling && !isOther)
			{
				break;
			}
			if(this.objects[obj + 2] < 0)
			{
				// Shows the frame for the type, for example state 103 gives frameIndexByType[3],
				// which is 32.
				this.objects[obj + 2] = TowerPlacer.frameIndexByType[state - 100];
				this.objects[obj + 6] = this.time;
				this.objects[obj + 30] = 1;
				return;
			}
			// only the non-calling types give up after a while
			if(!isOther || this.time - this.objects[obj + 6] <= 5000)
			{
				break;
			}
			this.startWaiting(obj);
			return;
		case 1:
		case 2:
			if(!this.advanceMove(obj))
			{
				this.onAction(obj, 3);
				return;
			}
			break;
		case 3:
			final int slot = this.objects[obj + 28];
			this.objects[obj + 5] = 3;
			int type;
			// A bench slot counts as no type, so the object goes to state 6 rather than to a type
			// state.
			if((type = TowerPlacer.slotType(slot)) == 105)
			{
				type = -1;
			}
			this.onAction(obj, (type < 0) ? 6 : type);
			if(type >= 0)
			{
				// Field 22 selects the icon in drawLayer; field 23 keeps the type so case 7 can
				// avoid choosing it again.
				this.objects[obj + 22] = type - 100;
				this.objects[obj + 23] = type;
				this.startBlink(obj, TowerPlacer.findGroup(TowerPlacer.slotGroupsA, slot) >= 0);
				return;
			}
			break;
		case 4:
			// This marker is set by case 6, and state 4 then plays an idle animation instead of
			// looking for a free slot.
			if(this.objects[obj + 29] == 2147483110)
			{
				if(this.objects[obj + 2] == -1)
				{
					this.objects[obj + 2] = ((MathUtil.randomBetween(0, 1) == 0) ? 28 : 29);
					this.objects[obj + 6] = this.time;
					// The idle lasts two or three full runs of the chosen animation, and the end
					// time is stored in field 30.
					this.objects[obj + 30] = this.time + MathUtil.randomBetween(2, 3) * Animation.find(GameScene2.animFiles[this.objects[obj + 18]], StageController.altSpriteNames[this.objects[obj + 2]]).getDuration();
					return;
				}
				if(this.time <= this.objects[obj + 30])
				{
					break;
				}
				// Clearing the marker makes the next pass through state 4 search for a free slot.
				this.objects[obj + 29] = -1;
				return;
			}
			else
			{
				// After 1.5 seconds the object asks for one of freeSlots, and it falls back to
				// state 6 when none is found.
				if(this.time - this.objects[obj + 6] >= 1500)
				{
					final int found;
					if((found = StageController.assignSlot(obj, TowerPlacer.freeSlots, false)) >= 0)
					{
						this.assignSlot(obj, found, true, false);
						return;
					}
					this.objects[obj + 15] = 6;
					return;
				}
				break;
			}
		case 6:
			if(this.objects[obj + 2] == -1)
			{
				this.objects[obj + 2] = 9;
				this.objects[obj + 16] = this.time;
				return;
			}
			// Once the level's wait time is over, the object goes to a calling slot with a 70
			// percent chance, but only if one is open and fewer than the level's limit in column 4
			// are held.
			if(this.time - this.objects[obj + 6] >= TowerPlacer.levelTable[TowerPlacer.levelIndex][1])
			{
				if(TowerPlacer.occupiedSlotCount < TowerPlacer.openSlotCount && TowerPlacer.occupiedSlotCount < TowerPlacer.levelTable[TowerPlacer.levelIndex][4])
				{
					if(MathUtil.random(10000) < 7000)
					{
						this.onAction(obj, 7);
						return;
					}
				}
				this.objects[obj + 29] = 2147483110;
				this.onAction(obj, 4);
				return;
			}
			break;
		case 7:
			final int lastType = this.objects[obj + 23];
			int target = -1;
			// The number of calling slots still open decides how the target is chosen.
			switch(TowerPlacer.openSlotCount - TowerPlacer.occupiedSlotCount)
			{
			case 1:
				// one place left: take the first free slot of another type
				for(int group = 0; group < TowerPlacer.slotGroupsA.length && target < 0; ++group)
				{
					final int[] slots = TowerPlacer.slotGroupsA[group];
					for(int k = 0, count = slots.length; k < count; ++k)
					{
						if(this.doors[slots[k] + 6] < 0 && (lastType < 0 || TowerPlacer.slotType(slots[k]) != lastType))
						{
							target = slots[k];
							break;
						}
					}
				}
				break;
			case 2:
				// may skip the first free slot at random, stops at the last used group
				boolean skipped = false;
				// group + 100 == lastType - 1 matches the group that lastType came from, because
				// findGroup adds one: with lastType 103 the loop stops before group 2, so only
				// groups 0 and 1 are searched.
				for(int group = 0; group < TowerPlacer.slotGroupsA.length && target < 0 && (lastType < 0 || group + 100 != lastType - 1); ++group)
				{
					final int[] slots = TowerPlacer.slotGroupsA[group];
					for(int k = 0, count = slots.length; k < count; ++k)
					{
						if(this.doors[slots[k] + 6] < 0)
						{
							// The first free slot is taken only when the random draw allows, and
							// after one skip the next free slot is always taken.
							if(skipped || MathUtil.randomBetween(0, 1) < 1)
							{
								target = slots[k];
								break;
							}
							skipped = true;
						}
					}
				}
				break;
			default:
				// a few tries at a random group other than the last used one
				for(int attempt = 0; attempt < 5 && target < 0; ++attempt)
				{
					final int group = this.randomInRange(0, TowerPlacer.slotGroupsA.length);
					// A draw that lands on the last type's group uses up one of the five tries.
					if(lastType >= 0 && group + 100 == lastType - 1)
					{
						continue;
					}
					final int[] slots = TowerPlacer.slotGroupsA[group];
					for(int k = 0, count = slots.length; k < count; ++k)
					{
						if(this.doors[slots[k] + 6] < 0)
						{
							target = slots[k];
							break;
						}
					}
				}
				break;
			}
			// When nothing is found, whether from no free slot or unlucky draws, the object goes
			// back to waiting in state 4.
			if(target < 0)
			{
				this.startWaiting(obj);
				return;
			}
			this.assignSlot(obj, target, true, false);
			break;
		}
	}
	
	/**
	 * Sets both timers, field 6 and field 16, to now, so the 1500 ms search delay in state 4
	 * starts again.
	 */
	private final void startWaiting(final int obj)
	{
		this.setState(obj, 4);
		this.objects[obj + 16] = (this.objects[obj + 6] = this.time);
		this.objects[obj + 15] = 4;
		this.objects[obj + 2] = 9;
	}
	
	/**
	 * Returns 101 and up for a grouped slot, 105 for a bench slot and -1 otherwise; group B is
	 * checked first, so a slot found in both takes its B type.
	 */
	private static final int slotType(final int slot)
	{
		int n;
		if((n = TowerPlacer.findGroup(TowerPlacer.slotGroupsB, slot)) < 0)
		{
			n = TowerPlacer.findGroup(TowerPlacer.slotGroupsA, slot);
		}
		if(n >= 0)
		{
			n += 100;
		}
		else if(MenuDialog.contains(TowerPlacer.benchSlots, slot))
		{
			n = 105;
		}
		return n;
	}
	
	/**
	 * Returns the index plus one, so 0 means nothing found in neither case and -1 means no group
	 * holds the slot.
	 */
	private static final int findGroup(final int[][] groups, final int slot)
	{
		for(int group = 0, count = groups.length; group < count; ++group)
		{
			if(MenuDialog.contains(groups[group], slot))
			{
				return group + 1;
			}
		}
		return -1;
	}
	
	public final boolean isBlocked(final int obj)
	{
		return this.isOpen(obj);
	}
	
	public final boolean isOpen(final int obj)
	{
		return MenuDialog.contains(TowerPlacer.callingTypes, this.objects[obj + 15]);
	}
	
	/**
	 * Draws frame 104 centred on x, then the type's icon centred inside it; for example a frame 20
	 * high and an icon 10 high put the icon at y + 5.
	 */
	public final void drawLayer(final Graphics graphics, final int x, final int y, final int obj)
	{
		final int type = this.objects[obj + 22];
		ClipRenderer.drawSprite(graphics, this.spriteSheet, 104, false, x - (this.spriteSheet.frames[104].width >> 1), y);
		final int icon = TowerPlacer.iconFrames[type];
		ClipRenderer.drawSprite(graphics, this.spriteSheet, TowerPlacer.iconFrames[type], false, x - (this.spriteSheet.frames[icon].width >> 1), y + (this.spriteSheet.frames[104].height - this.spriteSheet.frames[icon].height >> 1));
	}
	
	protected final int getSlot(final int obj)
	{
		return -1;
	}
	
	public final boolean canUse(final int n, final int n2)
	{
		return true;
	}
	
	/**
	 * Walks the player to the approach point of the slot held by object id, without occupying it,
	 * and remembers id as the selection.
	 */
	public final void onPhase(final int id)
	{
		final int owner = this.findObjectIndex(id);
		final int slot = this.objects[owner + 28];
		this.assignSlot(this.playerIndex, slot, false, false);
		this.selectedId = id;
	}
	
	public final boolean isBusy(final int obj)
	{
		// True when the player has no partner in field 26 or the partner is still in a calling
		// state.
		return this.objects[obj + 26] < 0 || MenuDialog.indexOf(TowerPlacer.callingTypes, this.objects[this.objects[obj + 26] + 15]) >= 0;
	}
	
	public final void arrive(final int obj)
	{
		final int state = this.objects[obj + 15];
		switch(this.objects[obj + 5])
		{
		case 1:
			this.objects[obj + 2] = 28;
			break;
		case 2:
			this.objects[obj + 2] = 29;
			break;
		case 3:
			this.objects[obj + 2] = 30;
			break;
		case 4:
			this.objects[obj + 2] = 31;
			break;
		}
		// The state decides between frames 1 to 4 when field 15 is 1 and frames 5 to 8 otherwise,
		// for directions 1 to 4 in order.
		switch(this.objects[obj + 5])
		{
		case 1:
			this.objects[obj + 2] = ((state == 1) ? 1 : 5);
			break;
		case 2:
			this.objects[obj + 2] = ((state == 1) ? 2 : 6);
			break;
		case 3:
			this.objects[obj + 2] = ((state == 1) ? 3 : 7);
			break;
		case 4:
			this.objects[obj + 2] = ((state == 1) ? 4 : 8);
			break;
		}
	}
	
	public final boolean isLocked(final int obj)
	{
		return false;
	}
	
	protected final void onEnter()
	{
		this.imageLoaded = false;
		TowerPlacer.slotGroupsA = new int[4][0];
		TowerPlacer.slotGroupsB = new int[2][0];
		TowerPlacer.freeSlots = new int[0];
		TowerPlacer.freeSlotsCopy = new int[0];
		TowerPlacer.benchSlots = new int[0];
		TowerPlacer.occupiedSlotCount = 0;
		TowerPlacer.openSlotCount = 0;
		// Each door is seven ints: approach x and y at 1 and 2, position at 3 and 4, occupant at 5
		// and taken flag at 6.
		for(int count = this.doors.length, door = 0; door < count; door += 7)
		{
			// A missing approach point defaults to 6 right of and 6 above the door.
			if(this.doors[door + 1] <= 0)
			{
				this.doors[door + 1] = this.doors[door + 3] + 6;
			}
			if(this.doors[door + 2] <= 0)
			{
				this.doors[door + 2] = this.doors[door + 4] - 6;
			}
			final int doorX = this.doors[door + 3];
			final int doorY = this.doors[door + 4];
			// type of the first hotspot whose circle holds the door, else -1
			int type = -1;
			for(int spot = 0, spotCount = this.hotspots.length; spot < spotCount; spot += 5)
			{
				final int radius = this.hotspots[spot + 1];
				final int dx = doorX - this.hotspots[spot + 2];
				final int dy = doorY - this.hotspots[spot + 3];
				// Hotspots are five ints: type, radius, x and y; the distance is compared squared,
				// so a door exactly on the rim is outside.
				if(dx * dx + dy * dy < radius * radius)
				{
					type = this.hotspots[spot] + 100;
					break;
				}
			}
			if(type == 105)
			{
				(TowerPlacer.benchSlots = MenuDialog.grow(TowerPlacer.benchSlots))[TowerPlacer.benchSlots.length - 1] = door;
			}
			else if(type < 0)
			{
				(TowerPlacer.freeSlots = MenuDialog.grow(TowerPlacer.freeSlots))[TowerPlacer.freeSlots.length - 1] = door;
				(TowerPlacer.freeSlotsCopy = MenuDialog.grow(TowerPlacer.freeSlotsCopy))[TowerPlacer.freeSlotsCopy.length - 1] = door;
			}
			else if(MenuDialog.contains(TowerPlacer.callingTypes, type))
			{
				addToGroup(TowerPlacer.slotGroupsA, type, door);
				++TowerPlacer.openSlotCount;
			}
			else
			{
				addToGroup(TowerPlacer.slotGroupsB, type, door);
				(TowerPlacer.freeSlots = MenuDialog.grow(TowerPlacer.freeSlots))[TowerPlacer.freeSlots.length - 1] = door;
			}
		}
		final int width = this.spriteSheet.frames[104].width;
		final int height = this.spriteSheet.frames[104].height;
		final int halfHeight = height >> 1;
		this.fixtures = new int[TowerPlacer.benchSlots.length * FIXTURE_SIZE];
		StageController.toolSlots = new int[TowerPlacer.benchSlots.length * SLOT_SIZE];
		StageController.roadSegments = new int[TowerPlacer.benchSlots.length * SLOT_SIZE];
		int fixture = 0;
		int segment = 0;
		// Bench slots get a fixture record and two rectangles in the same order, so fixture i
		// belongs to benchSlots[i].
		for(int i = 0, count = TowerPlacer.benchSlots.length; i < count; ++i, fixture += FIXTURE_SIZE, segment += SLOT_SIZE)
		{
			final int door = TowerPlacer.benchSlots[i];
			this.fixtures[fixture + 3] = this.doors[door + 3];
			this.fixtures[fixture + 4] = this.doors[door + 4];
			StageController.roadSegments[segment + 3] = width;
			StageController.roadSegments[segment + 4] = height;
			StageController.roadSegments[segment + 1] = StageController.toolSlots[segment + 1] = this.fixtures[fixture + 1] = this.doors[door + 1];
			StageController.roadSegments[segment + 2] = StageController.toolSlots[segment + 2] = this.fixtures[fixture + 2] = this.doors[door + 2];
			// The road segment becomes a rectangle the size of frame 104 centred on the approach
			// point.
			StageController.roadSegments[segment + 1] -= (width >> 1);
			StageController.roadSegments[segment + 2] -= halfHeight;
			StageController.toolSlots[segment + 2] -= halfHeight;
			this.fixtures[fixture + 5] = -1;
			// The first field stores the door's record number, not its offset, which is what
			// findFixtureIndex matches on.
			StageController.roadSegments[segment] = StageController.toolSlots[segment] = this.fixtures[fixture] = door / 7;
		}
	}
	
	private static final void addToGroup(final int[][] groups, int type, final int slot)
	{
		type -= 100;
		// type - 1 after removing 100 matches the group + 1 that findGroup returns.
		final int[] grown = MenuDialog.grow(groups[type - 1]);
		(groups[type - 1] = grown)[grown.length - 1] = slot;
	}
	
	public final void reset()
	{
		super.reset();
		TowerPlacer.benchSlots = null;
		TowerPlacer.freeSlotsCopy = null;
		TowerPlacer.freeSlots = null;
		TowerPlacer.slotGroupsA = null;
		TowerPlacer.slotGroupsB = null;
	}
	
	private void assignSlot(final int obj, final int slot, final boolean occupy, final boolean extra)
	{
		// Occupying walks to the door itself, and merely visiting walks to its approach point.
		this.beginMove(obj, this.doors[slot + (occupy ? 3 : 1)], this.doors[slot + (occupy ? 4 : 2)], false);
		if(occupy)
		{
			final int previous;
			// The old slot is released before the new one is marked, so moving within the same
			// slot leaves the count unchanged.
			if((previous = this.objects[obj + 28]) >= 0)
			{
				this.doors[previous + 6] = -1;
				this.doors[previous + 5] = -1;
				if(findGroup(TowerPlacer.slotGroupsA, previous) >= 0)
				{
					--TowerPlacer.occupiedSlotCount;
				}
				final int previousFixture;
				if((previousFixture = TowerPlacer.findFixtureIndex(previous)) >= 0)
				{
					this.fixtures[previousFixture + 5] = -1;
				}
			}
			this.doors[slot + 6] = 1;
			this.doors[slot + 5] = obj;
			// Calling slots are counted, while other slots only update a bench fixture if they
			// have one.
			if(findGroup(TowerPlacer.slotGroupsA, slot) >= 0)
			{
				++TowerPlacer.occupiedSlotCount;
			}
			else
			{
				final int fixture;
				if((fixture = TowerPlacer.findFixtureIndex(slot)) >= 0)
				{
					this.fixtures[fixture + 5] = obj;
				}
			}
		}
		this.objects[obj + 28] = slot;
	}
	
	private static int findFixtureIndex(final int slot)
	{
		// Only bench slots have fixtures; the scan steps six ints at a time and returns the offset
		// of the record that matches.
		if(MenuDialog.indexOf(TowerPlacer.benchSlots, slot) < 0)
		{
			return -1;
		}
		int j = slot / 7;
		boolean found = false;
		for(int offset = 0, count = TowerPlacer.fixtures.length; offset < count; offset += 6)
		{
			if(TowerPlacer.fixtures[offset] == j)
			{
				j = offset;
				found = true;
				break;
			}
		}
		if(found)
		{
			return j;
		}
		return -1;
	}
	
	protected final void startPath(final int from, final int obj, final int offset, final boolean b)
	{
		// The fixture offset divided by its record size gives the bench index, because fixtures
		// were built in benchSlots order.
		final int slot = TowerPlacer.benchSlots[offset / FIXTURE_SIZE];
		this.assignSlot(this.playerIndex, slot, false, false);
		this.objects[this.playerIndex + 30] = -1;
		this.assignSlot(obj, slot, true, false);
	}
	
	protected final void drawItem(final Graphics graphics, final int n, final int n2, final int n3)
	{
	}
	
	public final String getTitle()
	{
		return Resources.getString(43);
	}
	
	protected final void onShow()
	{
		// Starts the count at zero each time the scene is shown.
		TowerPlacer.occupiedSlotCount = 0;
	}
}
