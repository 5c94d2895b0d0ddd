/*
 * Runs three timed mini-games chosen by the static scene value: 35, where items fall in three
 * lanes onto a plate moved sideways; 36, where a cursor glides around a room to pick hidden
 * objects; and 37, where the player steps a cursor around a 3x3 grid onto a target that appears
 * briefly. All state is static and shared by every method. The host calls enter with rising task
 * IDs to load resources until ready is set, then reset to size the arrays and set the prize and
 * duration, then start. After that, each frame goes setKeys, update and paint, and leave frees
 * everything. reset for scene 35 reads region and foodSprite, and for scene 36 reads image and
 * positions, so it only works after the matching enter steps.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene 
{
	private GameScene() {}
	/**
	 * Selects the mini-game; 35, 36 and 37 get their own logic, and any other value makes paint
	 * draw only the HUD.
	 */
	public static int scene;
	private static GameScene2 hud;
	
	private static Font font;			
	private static Area region;		
	private static SpriteSheet foodSprite;
	
	/**
	 * startTime and duration, in milliseconds, bound the play window; setClock derives minutes and
	 * seconds from what is left of it.
	 */
	private static int 		minutes,		
	   						seconds,		
	   						startTime,		
	   						duration;		
	/**
	 * The time last passed to update or start; mode timers, bubbles and animations all read it.
	 */
	private static int now;  
	/**
	 * 1 means playing and is the only phase in which setKeys stores keys; only scene 35 moves to
	 * 3, its closing delay.
	 */
	private static int phase;		
	/**
	 * Held in MathUtil.toFixed units and turned back with fromFixed for the HUD and for coins.
	 */
	private static long 	score = 0;	
	/**
	 * loaded covers the shared HUD, font and region built on the first enter call; ready is set
	 * once enter reaches task 95, and it gates paint and the per-scene release in leave.
	 */
	private static boolean  loaded,		
							ready;	
	
	private static Image 	image;			
	/**
	 * Set to 88,104 in enter; scene 36 starts its cursor here and scene 37 centres its background
	 * and bubble here.
	 */
	private static int 		centerX,			
							centerY;			
	
	/**
	 * Bonus pool that each game divides up; reset overwrites it per scene.
	 */
	private static int prize = 1500;	

	// key code that matches no key
	private static final int NO_KEY = 2147483642;
	
	/**
	 * 1000 is play, 1001 the closing wait, and 1002 (scene 37 only) shows the missed target;
	 * setMode stamps modeStart.
	 */
	private static int mode, modeStart;
	/**
	 * Milliseconds scene 36 stays in mode 1001 before update reports the end; enter task 75 sets
	 * it.
	 */
	private static int waitLimit;	
	/**
	 * One buffered press and release; a second setKeys before update overwrites them, and update
	 * resets both to NO_KEY after handling them.
	 */
	private static int pressedKey,
					   releasedKey;
	private static final void resetScore (int startValue) 
	{
		score = MathUtil.toFixed(startValue);		
		addScore (0);
	}
	private static final void addScore (int valueToAdd) 
	{
		score += MathUtil.toFixed(valueToAdd);
	}
	/**
	 * Clears the bubble and score and enters phase 1 and mode 1000 before the per-scene setup; the
	 * arrays used below must already exist from reset.
	 */
	public static final void start(int time) 
	{
		startTime = time;
		now = startTime;
		
		clearBubble();
		resetScore (0);
		
		phase = 1;

		mode = modeStart = -1;
		setMode (1000);
		
		switch (scene) 
		{
			case 35:	
				
				for (int i = 0; i < 3; ++i) spawnItem (i);
				// Same plate layout as reset, so a restart puts the plate back in the centre lane
				// at rest.
				plate[0] = plate[1] = plate[2] = region.x + region.width / 2;
				plate[3] = region.y + region.height - foodSprite.frames[3].height - 3;
				plate[4] = startTime;
				plate[5] = 300;	
				plate[6] = 4;	
				plate[7] = startTime;	
				plate[8] = 0;	
				plate[9] = 0;	
				dragDir = 0;	
				break;

			case 36:	
				
				stateTime = now;
				cursorState = 0;
				break;

			case 37:
				
				// A target of -1 means none is shown, and a lastTime of -1 makes update schedule
				// the first one; the loop below rerolls the cursor until it is not the centre
				// cell.
				target = -1;
				lastTime = -1;
				caught = false;
				waiting = true;
				
				while (isEmpty (cursor = MathUtil.random (9))) ;
	
				
				break;
		}
	}
	/**
	 * Each scene loads its assets at fixed task IDs. An ID with no case does nothing, so the
	 * caller must pass every ID the scene needs.
	 */
	public static final void enter(int taskID) 
    {
		if (!loaded) 
		{
			
			centerX = 88;
			centerY = 104;
			modeStart = startTime = now = phase = 0;
			resetScore (0);
			hud = GameScene2.createScene (3);
			GameScene2.spriteSheet = GameCanvas.spritesMain;
			StageController.buildDialogImages(Resources.getString(scene), false);
			// The play area that every scene lays out against; it only exists after createScene
			// above.
			region = GameScene2.bounds;
	        loaded = true;
			font=new Font("gfx_fonts2.obj", "font_big.png");
		}
		
		switch (scene) 
		{
			case 35:	
				switch (taskID) 
				{
					case 15:
						labels = new String[] 
						{ 
								"1",	
								"2",	
								"3",	
								"4",	
								"tarelka",
								"tarelka"
						};
						break;
					case 30:	
						// The pack is loaded at step 30 so that step 50 can take the food sheet
						// from it.
						Resources.loadPack("gfx_games.obj");
						break;
					case 50:	
						foodSprite =Resources.loadSheet("gfx_games.obj", "food_narezka-.png");
						Resources.prepareSheet(foodSprite);
						break;

					case 70:	
						Animation.loadAnim("food.anm3");
						break;
					case 90:
						image = Resources.loadImage("stolovka.png");
						break;
				}
					break;

			case 36:	
				switch (taskID) 
				{
					case 15:	
						image = Resources.loadImage("komnata.png");
						break;
					case 40:	
						Resources.loadGeo("room.geo", 0, 0);
						break;
					case 60:	
						// Keys named itemN hold int arrays whose [1] and [2] are x and y. They are
						// stored at positions[2N] and [2N+1], relative to the room image.
						Hashtable   ints = Resources.readConfig("1");
						final Enumeration e = ints.keys();
						positions = new int[0];
						while (e.hasMoreElements()) 
						{
							String nextKey = (String) e.nextElement();
							if (!nextKey.startsWith ("item")) continue;
							String sub = nextKey.substring ("item".length());
							if (sub.length() == 0) continue;
							try 
							{
								final int itemIndex   = Integer.parseInt(sub);
								
								// Grows the array to fit index N, because Hashtable keys come in
								// no set order; for example item5 on an empty array gives length
								// 12, with x at 10 and y at 11.
								if (itemIndex >= positions.length >> 1) 
								{
									int[] buf = new int[(itemIndex << 1) + 2];
									System.arraycopy (positions, 0, buf, 0, positions.length);
									positions = buf;
								}
								final int[] ints2 = (int[]) ints.get(nextKey);
								
								positions[ (itemIndex << 1)]     =  ints2[1];
								positions[ (itemIndex << 1) | 1] =  ints2[2];
							} 
							catch (Exception exc) 
							{
								// A non-numeric suffix or too short a value array throws, and that
								// key is skipped.
								continue;
							}
						}
						break;
					case 75:	
						
						
						waitLimit = 1000;
						break;
					case 90:	
						Animation.loadAnim("room.anm3");
						break;
				
				}
				break;

			case 37:	
				switch (taskID) 
				{
					case 20:	
						Animation.loadAnim("catch.anm3");
						break;
					case 50:	
						
						image =  Resources.loadImage("ploshadka.png");
						break;
					case 75:	
					{   
						
						Resources.loadGeo("catch.geo", 0, 0);
						
						// Offsets that centre the image in region; unlike scene 36, positions here
						// become absolute screen coordinates. The image must already be loaded at
						// step 50.
						final int ppx = (region.width  - image.getWidth())  / 2;
						final int ppy = (region.height - image.getHeight()) / 2;
						
						final Hashtable   ints1 = Resources.readConfig("1");
						
						final Enumeration e = ints1.keys();
						// Nine x,y pairs, one per grid cell; each denN index must be 0 to 8 to
						// fit.
						positions = new int[18];
						while (e.hasMoreElements()) 
						{
							final String nextKey = (String) e.nextElement();
							if (!nextKey.startsWith ("den")) continue;
							final String sub = nextKey.substring("den".length(), nextKey.length());
							if (sub.length() == 0) continue;
							final int markerIndex = Integer.parseInt(sub);
							final int[] ints2 = (int[]) ints1.get (nextKey);
							positions[ (markerIndex << 1)] =  ppx + region.x + ints2[1];
							positions[ (markerIndex << 1) | 1] =  ppy + region.y + ints2[2];
						}
						Resources.releaseGeo();
						break;
					}
					default:
					break;
				}
			}
		if (taskID >= 95 && ready == false)
			ready = true ;
	}

	/**
	 * Per-scene assets are freed only if ready was reached, and the shared HUD and font only if
	 * loaded. The arrays are cleared, so reset must run again before the next start.
	 */
	public static final void leave() 
	{			
		if (ready) 
		{
			switch (scene) 
			{
				case 35:
					if (foodSprite != null)
						Resources.releaseSheet (foodSprite);
					Animation.releaseAnim("food.anm3");
					Resources.unload("gfx_games.obj");
					break;
				case 36:
					Animation.releaseAnim ("room.anm3");
					Resources.releaseGeo();
					Resources.unload("gfx_games.obj");
					break;
				case 37:
					Animation.releaseAnim ("catch.anm3");
					
					Resources.unload("gfx_games.obj");
					
					break;
			}

			image			= null;
			foodSprite		= null;	
			
			GameScene2.spriteSheet		=null;
			
			plate  		= null;
			items 		= null;
			positions   = null;
			labels 		= null;
			
			ready 	= false;
		}

		if (!loaded) 
		{
			return;
	       }
		bubbleText = null;
		loaded = false;
		 hud.reset();
		 hud =null;		

		Resources.releaseSheet(font.sheet);
		 font=null;
		 
	}
	/**
	 * In scene 37, entering 1002 picks a fresh target so that drawCatch has a cell to show.
	 */
	private static final void setMode (int nm) 
	{
		modeStart = now;
		mode = nm;

		
		switch (scene) 
		{
			case 37:
				switch (mode) 
				{
					case 1002: 
						pickTarget();
						break;
				}
				break;
		}
	}
	

	/**
	 * The text rises from bubbleY along a straight line. Its offset is the age from timeToFixed
	 * times a negative rate taken from MathUtil.scale(height, 20), and the sum is converted back
	 * to pixels.
	 */
	private static final void drawBubble (Graphics g, int height) 
    {
		
		if (bubbleText == null) return;

		
		
		final long age = MathUtil.timeToFixed (now - bubbleStart);

		
		
		final long rise = MathUtil.mul (age, MathUtil.toFixed (-MathUtil.scale (height, 20)));
		final long y = rise + bubbleY;

		

		ClipRenderer.drawText(g, bubbleX, MathUtil.fromFixed (y), bubbleText, font);
		

		
		// Cleared after drawing, so the frame that passes 3000 ms still shows the bubble.
		if (now - bubbleStart > 3000L) clearBubble();
	}

	private static final void showBubble (int value, int x, int y) 
	{
		
		bubbleText   = "" + value;
		bubbleStart  = now;
		bubbleX		 = x;
		// Kept in toFixed units so that the rise can be added before converting back.
		bubbleY = MathUtil.toFixed (y);
	}

	private static final void clearBubble () 
	{
		bubbleText  = null;
		// A null text and a start of -1 together mean no bubble.
		bubbleStart = -1;
	}

	/**
	 * Clamped at zero; for example startTime 1000, duration 20000 and now 25000 give 0, not -4000.
	 */
	private static int remainingTime () 
	{
		int remaining = startTime + duration - now;
		return (remaining < 0) ? 0 : remaining;
	}

	public static final void setKeys (int pressed, int released) 
	{
		if (phase != 1) return;
		pressedKey = pressed;
		releasedKey = released;

	}
	

	
	/**
	 * Objects still to be picked in scene 36; reset sets it to the object count, and reaching 0
	 * ends play.
	 */
	private static int remaining;	

	
	
	/**
	 * Cursor position in toFixed units; hover tests compare it straight with positions, and paint
	 * adds the image offset.
	 */
	private static long cursorX;	
	private static long cursorY;	
	/**
	 * Each axis moves linearly: position = (time − start) × velocity + offset, so a swipe
	 * continues from wherever the cursor was when it began.
	 */
	private static long swipeOffsetX;	
	private static long swipeOffsetY;	
	private static long swipeVelX;		
	private static long swipeVelY;		
	private static long swipeStartX;	
	private static long swipeStartY;    

	
	/**
	 * Time of the last cursorState change; it starts the cursor animation and times the 300 ms
	 * pick state.
	 */
	private static int stateTime;	

	
	/**
	 * 0 is idle, 1 is over a pickable object, and 2 is just picked; matches the cursor animation
	 * names in paint.
	 */
	private static int cursorState;
	
	/**
	 * Index into items, a multiple of 3, of the object under the cursor, or -1 for none.
	 */
	private static int hoverIndex;

	/**
	 * True during the first 1500 ms of scene 36, while objects appear one by one; input is ignored
	 * and the cursor is hidden.
	 */
	private static boolean first;

	

	private static void onKey (int keyIn, int keyOut) 
	{
		
		switch (scene) 
		{
			case 35:
				switch (phase) 
				{
					case 1:
						switch (keyIn) 
						{	
							// A press sets the drag direction and starts one lane step; update
							// keeps stepping while dragDir stays set.
							case Canvas.KEY_NUM4:
								dragDir = -1;
								movePlate (true);
								break;
							case Canvas.KEY_NUM6://RIGHT
								dragDir = 1;
								movePlate (false);
								break;
							
						}

						switch (keyOut) 
						{	
							// A release clears dragDir only if it matches the held direction, so
							// letting go of the other key leaves the drag running.
							case Canvas.KEY_NUM4:
								if (dragDir == -1)
									dragDir = 0;
								break;

							case Canvas.KEY_NUM6:
								if (dragDir == 1)
									dragDir = 0;
								break;
							
						}
						break;
				}
				break;
			case 36:
				
				switch (phase) 
				{
					case 1:
						if (first || mode != 1000) return;
						switch (keyIn) 
						{
							case Canvas.KEY_NUM2://UP
								// A press starts a constant-speed glide on that axis and counts a
								// miss through startMove.
								swipeVelY = -MathUtil.toFixed(90);
								startMove (false, true);
								break;

							case Canvas.KEY_NUM4://LEFT
								swipeVelX = -MathUtil.toFixed(90);
								startMove (true, true);
								break;
							
							case Canvas.KEY_NUM5://FIRE
								// FIRE away from an object only counts a miss.
								if (cursorState != 1) 
								{ 
									
									++misses;
									break; 
								}
								--remaining;
								cursorState = 2;
								stateTime = now;
								
								// Rebases both axes at the current spot without counting a miss;
								// the velocities are left as they are.
								startMove (true, false);
								startMove (false, false);
								items [hoverIndex] = 2;
								items [hoverIndex + 1] = now;
								
								// The pool is split evenly over the objects: with 1500 and 6
								// objects, each pick is worth 250.
								final int bonus = prize / (items.length / 3);
								addScore (bonus);
								showBubble (bonus, centerX + (image.getWidth() - region.width) / 2, centerY + (image.getHeight() - region.height) / 2);
								misses = 0;
								break;
								
							case Canvas.KEY_NUM6://RIGHT
								swipeVelX = MathUtil.toFixed(90);
								startMove (true, true);
								break;
							
							case Canvas.KEY_NUM8://DOWN
								swipeVelY = MathUtil.toFixed(90);
								startMove (false, true);
								break;
						}
						
						if (keyOut == Canvas.KEY_NUM4 || keyOut == Canvas.KEY_NUM6) {
							swipeVelX = 0L;
							return;
						} 
						else if (keyOut == Canvas.KEY_NUM2 || keyOut == Canvas.KEY_NUM8) 
						{
							swipeVelY = 0L;
						}
						break;
				}
				break;
			case 37:	
				switch (phase) 
				{
					case 1:
					// Moves are blocked outside mode 1000 and after a catch.
					if (mode != 1000 || caught) return;
					int row;
					switch (keyIn) 
					{
						case Canvas.KEY_NUM2://UP	
							// Up wraps from the top row to the bottom row in the same column, for
							// example 1 to 7. Landing on the empty centre cell repeats the move to
							// jump over it; any other landing counts as a miss.
							cursor = ((cursor - 3 < 0) ? (6 + (cursor % 3)) : (cursor - 3));
							if (!isEmpty (cursor)) 
							{

								++misses;
							} else onKey (Canvas.KEY_NUM2, NO_KEY);
							break;
						case Canvas.KEY_NUM4://LEFT
							// Left wraps inside the row: 3 goes to 2, which is a different row, so
							// it becomes 5.
							row = cursor / 3;
							--cursor;
							if (cursor < 0) cursor = 2;
							if (row != cursor / 3) cursor = row * 3 + 2;
								
							if (!isEmpty (cursor)) {
								++misses;
							} 
								
							else onKey (Canvas.KEY_NUM4, NO_KEY);
							break;
						case Canvas.KEY_NUM5://FIRE
							if (cursor == target) 
							{
								caught = true;
								lastTime = now;

								// fewer bonus points after more than 4 wasted moves
								int extra = misses - 4 < 0 ? 0 : misses - 4;
								int penalty = MathUtil.toPercent (extra, 8);
								if (penalty > 100) penalty = 100;
								final int bonus = prize - MathUtil.scale (prize, MathUtil.scale (35, penalty));
								addScore (bonus);
								showBubble (bonus, centerX, centerY);
							}
							break;
					
							case Canvas.KEY_NUM6://RIGHT
							// Right wraps inside the row: 2 goes to 3, which is a different row,
							// so it becomes 0; 8 goes to 6.
							row = cursor / 3;
							++cursor;
							if (cursor >= 9) cursor = 6;
							if (row != cursor / 3) cursor = row * 3;
									
							if (!isEmpty (cursor))  {
								++misses;
							} else onKey (Canvas.KEY_NUM6, NO_KEY);
									break;
						
						case Canvas.KEY_NUM8://DOWN
							// Down wraps from the bottom row to the top, for example 7 to 1.
							cursor = ((cursor + 3 >= 9) ? (cursor % 3) : (cursor + 3));
							if (!isEmpty (cursor)) {
								++misses;
							} else onKey (Canvas.KEY_NUM8, NO_KEY);
							break;
				
							default:
								break;
							}
						}
					}
				}

			/**
			 * Order matters: the new time is stored, the buffered keys are handled, then cleared
			 * so they act once, the clock is refreshed, the scene advances, and the score is
			 * published. Returns true when the task should end.
			 */
			public static final boolean update (int now) 
			{
								
				GameScene.now = now;
				onKey(pressedKey, releasedKey);
				
				pressedKey = releasedKey = NO_KEY;
				
				setClock ((remainingTime() == 0) ? 0 : (startTime + duration - now));
				
				
				boolean finishTask = false;
				
				switch (scene) 
				{
					case 35:
						switch (phase) 
						{
							case 1:
								

								
								// Slides the plate toward its target; once it arrives and a key is
								// still held, the next lane step starts.
								if (plate[2] != plate [1])
									plate[2] = MathUtil.interpolate (now, plate [4], plate [0], plate [1], plate [5]);
								
								
								else if (dragDir != 0) movePlate (dragDir == -1);
								
								for (int i = 0; i < 3; i ++) 
								{
									final int top = i * 10;
									
									// Each item uses a block of 10 values; a block that has
									// reached its end y is respawned.
									if (items [top + 3] != items [top + 1]) 
									{
										
										
										// Before its scheduled start time, an item waits at its
										// start y.
										if (now > items [top + 4])
											items [top + 3] = MathUtil.interpolate (now, items [top + 4],
													items [top], items [top + 1], items [top + 5]);
										else {
											items [top + 3] = items [top];
										}
									}
									
									else spawnItem (i);

									
									// A catch means the item is within 12 px of the plate's x and
									// at or below the plate's top. For example, prize 3000 over
									// 20000 ms gives 3000 / 10 = 300 per catch.
									if (Math.abs (items [top + 2] - plate[2]) <= 12 &&
											items [top + 3] >= plate [3])
									{
										plate [6] = 5;
										plate [7] = now;
										plate [8] = 1;
										plate [9] = 0;
										final int bonus = prize / (duration / 2000);
										if (bonus > 0) 
										{
											
											addScore (bonus);
											showBubble (bonus, items [top + 2], items [top + 3]);
																					}
										spawnItem (i);
									}
								}

								
								// Goes back to the idle plate animation once paint reports that
								// the catch animation has finished.
								if (plate[8] == 1 && plate [9] == 1 && plate [6] == 5) 
								{
									plate[6] = 4;
									plate[7] = now;
									plate[8] = 0;
									plate[9] = 0;
								}

								
								// When time is up, phase 3 waits 1500 ms from plate[7] before
								// update returns true.
								if (now - startTime > duration) 
								{
									phase = 3;
									plate [7] = now;
									plate [8] = 0;
									plate [9] = 0;
								}
								break;

							case 3:
								if (now - plate[7] > 1500) finishTask = true;
								break;

							default:
								break;
						}
						break;

					case 36:
						
						switch (phase) 
						{
							case 1:
							
								switch (mode) 
								{
									case 1000:
										if (first && now - startTime > 1500) first = false;
										final long t = MathUtil.timeToFixed (now);
										int ppMinX ,ppMinY;
										// Each moving axis is clamped to the region shifted by the
										// image offset; hitting an edge stops that axis.
										if (swipeVelX != 0) 
										{
											final int offsX = (image.getWidth() - 176) / 2;
											ppMinX = (int) (MathUtil.toFixed (offsX + region.x));
											final int ppMaxX = (int) (ppMinX + MathUtil.toFixed (region.width));
											cursorX = MathUtil.mul (t - swipeStartX, swipeVelX) + swipeOffsetX;
											if (cursorX < ppMinX) 
											{
												cursorX = ppMinX;
												swipeVelX = 0;
											}
											
											if (cursorX > ppMaxX) 
											{
												cursorX = ppMaxX;
												swipeVelX = 0;
											}
										}
										
										if (swipeVelY != 0) 
										{
											final int offsY =  (image.getHeight() - 208) / 2;
											ppMinY = (int) MathUtil.toFixed (offsY + region.y);
											final int ppMaxY = (int) (ppMinY + MathUtil.toFixed (region.height));
											cursorY = MathUtil.mul (t - swipeStartY, swipeVelY) + swipeOffsetY;
											if (cursorY < ppMinY) 
											{
												cursorY = ppMinY;
												swipeVelY = 0;
											}
											if (cursorY > ppMaxY) 
											{
												cursorY = ppMaxY;
												swipeVelY = 0;
											}
										}

										final int px = MathUtil.fromFixed (cursorX);
										final int py = MathUtil.fromFixed (cursorY);

										// Hover tests a 20×20 box centred on each idle object
										// (state 0), and only while the cursor is not in the pick
										// state; otherwise that state drops back to idle after 300
										// ms.
										if (cursorState != 2) 
										{
											hoverIndex = -1;
											for (int i = 0; i < items.length; i += 3) 
											{
												if (items [i] == 0 && MenuDialog.isInside (positions [ (items [i + 2] << 1)] - 10,
														positions [ (items [i + 2] << 1) | 1] - 10, 20, 20,
														px, py)) 
												{
													hoverIndex = i;
													break;
												}   
											}
											if (hoverIndex == -1 && cursorState == 1) 
											{
												cursorState = 0;
												stateTime = now;
											}
											if (hoverIndex >= 0 && cursorState == 0) 
											{
												cursorState = 1;
												stateTime = now;
											}
										}
										else if (now - stateTime > 300) 
										{
											cursorState = 0;
											stateTime = now;
										}

										// A hidden object (2) becomes gone (3) after 300 ms; paint
										// draws nothing for state 3.
										for (int i = 0; i < items.length; i += 3)
											if (items [i] == 2 && now - items [i + 1] > 300)
												items [i] = 3;

										if (now - startTime > duration || remaining == 0)
											setMode (1001);
										break;

									case 1001:
										
										if (now - modeStart > waitLimit) finishTask = true;
										break;
								}
						}
						break;

						case 37:
							
							switch (mode) 
							{
								case 1000:
									// After a catch, mode 1001 follows 2000 ms later. While
									// waiting, a start time is scheduled and then pickTarget runs
									// at it. A shown target vanishes after gap ms and waiting
									// begins again.
									if (caught) 
									{
									
										if (now - lastTime > 2000) setMode(1001);
									} else if (waiting) 
									{
									
										if (lastTime < 0) 	
											
											lastTime = now + MathUtil.randomValue (3000, 25, 0);
										else
										
										if (now >= lastTime) pickTarget();
									} else
									
									if (lastTime >= 0) 
									{
										if (now - lastTime > gap) 
										{
											
											lastTime = -1; 
											target = -1;
											waiting = true;
										}
									}

								
									// Time running out without a catch switches to 1002, which
									// reveals the target.
									if (remainingTime() == 0 && !isActive()) {
										setMode (1002);
									}
									break;


									case 1001:
										
										if (now - modeStart > 2000) finishTask = true;
										break;

									case 1002:
										
										if (now - modeStart > 2000) finishTask = true;
										break;

									default:
										
										if (remainingTime() == 0 && !isActive()) finishTask = true;
										break;
							}
						break;
		}

		
		GameScene2.setScore (MathUtil.fromFixed (score));

		// Coins are given only when isActive holds, which in scene 37 needs a catch.
		if (finishTask && isActive()) LevelScreen.addCoins (MathUtil.fromFixed (score));

		
		
		return finishTask;
	}

	/**
	 * For example 75500 ms gives 1 minute and 15 seconds.
	 */
	private static final void setClock(int count) 
	{
		minutes = count / 1000 / 60;
		seconds = (count / 1000) % 60;
	}

	/**
	 * Indices 0–3 name food animations picked by spawnItem; 4 and 5 are the idle and catch plate
	 * animations picked by plate[6].
	 */
	private static String[] labels = 
	{ 
			"1",
			"2",
			"3",
			"4",
			"tarelka",
			"tarelka"
	};

	public static final void paint(Graphics g) 
	{
		if (!ready) 		return;

		switch (scene) 
    	{
			case 35:
			{
				final Area area = region;
				int anim;
				g.drawImage(image, area.x + (area.width >> 1), area.y + (area.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
				
				if (phase == 1)
					for (int i = 0; i < 3; ++i) 
					{
						final int base = i * 10;
						anim = items [base + 6];

						
						Animation.drawAnim (g, labels [anim], "food.anm3", false, 
								items [base + 2], items [base + 3], now, -1, true, false);
					}

				anim = plate [6];

				// Looping is on while plate[8] is 0; a true return marks plate[9] so that update
				// can leave the catch animation.
				if (Animation.drawAnim (g, labels [anim], "food.anm3", false, 
					plate[2], plate [3], now, plate [7], plate [8] == 0, false)) 
				{
					plate [9] = 1;
				}

				switch (phase) 
				{
					// Falls through to case 3 on purpose; only phase 1 draws the bubble.
					case 1:
						drawBubble (g, area.height);
					case 3:
						break;
				}
				
				GameScene2.drawHud(g, minutes, seconds, false);
				break;
			}
	   			
			case 36:
			{
				int px = 0, py = 0;
				if (image != null) 
				{
					final int ppx = (region.width  - image.getWidth())  / 2;
					final int ppy = (region.height - image.getHeight()) / 2;
					px = ppx + region.x;
					py = ppy + region.y;
					g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
				}
				switch (phase) 
				{
					case 1:
						// While first holds, the number of entries shown grows with elapsed time
						// and is cut to whole triples, so objects appear in order.
						int maxItems = items.length;
						if (first) 
						{
							// objects appear one after another during the first 1500 ms
							int max = MathUtil.toPercent (now - startTime, 1500);
							max = MathUtil.scale (items.length, max);
							// Round down to whole item entries.
							max -= max % 3;
							maxItems = max;
						}
						for (int item = 0; item < maxItems; item += 3) 
						{
							// positions are relative to the image's top-left corner, so the image
							// origin is added here.
							int ixx = px + positions[items[item + 2] << 1];
							int iyy = py + positions[ (items[item + 2] << 1) + 1];
							final StringBuffer buff = new StringBuffer();
							
							buff.append ("object").append (item / 3 + 1).append ('_');
							switch (items[item]) 
							{ // state
								case 0: // normal
									buff.append ("normal");
									Animation.drawAnim (g, buff.toString(), "room.anm3", false, 
											ixx, iyy, now, startTime, true, false);
									break;

								case 1: // active
									buff.append ("active");
									Animation.drawAnim (g, buff.toString(), "room.anm3", false, 
											ixx, iyy, now, startTime, true, false);
									break;

								case 2: // hide
									buff.append ("hide");
									Animation.drawAnim (g, buff.toString(), "room.anm3", false, 
											ixx, iyy, now, startTime, true, false);
									break;

								default:
									break;
							}

						}
						String cursorAnim = "";
						final int mx = px + MathUtil.fromFixed (cursorX);
						final int my = py + MathUtil.fromFixed (cursorY);
						if (!first) 
	                    {
							switch (cursorState) 
							{
							case 0:
								cursorAnim = "cursor_normal";
								break;
							case 1:
								cursorAnim = "cursor_active";
								break;
							case 2:
								cursorAnim = "cursor_go";
								break;
							}
							Animation.drawAnim (g, cursorAnim, "room.anm3", false, mx, my, now, stateTime, true, false);
						}
						
						drawBubble (g, region.height);
						
					case 3:
						
						break;
				}
				

				GameScene2.drawHud(g, minutes, seconds, false);
				break;
			}

			case 37:
				drawCatch (g, region);
				GameScene2.drawHud(g, minutes, seconds, false);
				break;

			default:
				GameScene2.drawHud(g, minutes, seconds, false);
				break;
			
		}
	}

	/**
	 * Only the centre cell is empty: the cursor jumps over it, targets avoid it, and drawCatch
	 * draws no marker there.
	 */
	private static final boolean isEmpty (int cell) 
	{
		if (cell == 4) return true;
		return false;
	}


	/**
	 * Scenes 35 and 36 always pay out; scene 37 pays only after a catch.
	 */
	public static final boolean isActive() 
	{
		switch (scene) 
		{
			case 35:
				return true;

			case 36:
				return true;

			case 37:
				return caught;
		}
		return false;
	}

	/**
	 * Fall start time of the last spawned item; later spawns start at least 600 ms after it.
	 */
	private static int 		lastSpawn;
	/**
	 * Block layout: [0] start y above the region, [1] end y below it, [2] lane centre x, [3]
	 * current y, [4] start time, [5] fall time, [6] label index. The parameter is reused for a
	 * random lane; with x 0 and width 176, lane 1 gives 58 + 29 = 87.
	 */
	private static final void spawnItem (int index) 
	{
		final Area ra = region;
		final int top = index * 10;
		index = MathUtil.random (1000) % 3;
		items[top]		= -ra.height / 3;			
		items [top + 1] = ra.y + ra.height + ra.height / 3;		
		items [top + 2] = ra.x + index * ra.width / 3 + ra.width / 6; 
		items [top + 3] = items [top];				
		items [top + 4] = now + 666 + MathUtil.random (1333);			
		if (items [top + 4] < lastSpawn + 600) items [top + 4] = lastSpawn + 600;	
		lastSpawn = items [top + 4];
		items [top + 5] = 4500;	
		items [top + 6] = MathUtil.random (4);	
		items [top + 8] = 0;	
		items [top + 9] = 0;	
	}
	/**
	 * −1 for left, 1 for right, 0 for no drag.
	 */
	private static byte			dragDir;

	/**
	 * While moving, only a reversal takes effect: the endpoints swap and the elapsed time becomes
	 * the duration, so the plate returns along the same path. At rest, it steps a third of the
	 * width unless that would reach the region's edge.
	 */
	private static final void movePlate (boolean left) 
	{
		int step = region.width / 3;
		if (plate[2] != plate [1]) 
		{
			if (!left  && plate [1] > plate [0] ||
				left  && plate [1] < plate [0]) return;
			plate [1] = plate [0];
			plate [0] = plate [2];
			plate [5] = now - plate [4];
			plate [4] = now;
			return;
		}
		if (plate[6] != 4 && plate[6] != 5) return;
		plate [0] = plate [1];
		if (left) 
		{
			// For example, with x 0 and width 176 the step is 58: from 88 it moves to 30, then
			// stops because 30 − 58 is not above 0.
			if (plate [0] - step > region.x) 
			{
				plate [1] = plate [0] - step;
			
				} else dragDir = 0;
		} 
		else 
	    {
			if (plate[0] + step < region.x + region.width) plate [1] = plate[0] + step;
			else dragDir = 0;
			}
			plate [2] = plate[0];
			plate [4] = now;
			plate [5] = 300;
			plate [6] = 4;
			plate [8] = 0;
			plate [9] = 0;
		}

	/**
	 * [0] move start x, [1] target x, [2] current x, [3] top y, [4] move start time, [5] move
	 * time, [6] label index, [7] animation start, [8] play-once flag, [9] set when that animation
	 * is done.
	 */
	private static int[] plate;
	private static int[] items;
	private static int[] positions;
	private static int 		 misses;	
	
	/**
	 * Sets each scene's prize, duration and arrays; scenes 35 and 36 build fresh arrays, while
	 * scene 37 keeps positions from enter.
	 */
	public static final void reset(int level) 
	{		
		misses = 0;
		switch (scene) 
		{
			case 35:	
				prize = 3000;
				duration = 20000;
				items = new int[30];
				plate = new int[10];
				plate[0] = plate[1] = plate[2] = region.x + region.width / 2;
				plate[3] = region.y + region.height - foodSprite.frames[3].height - 3;
				plate[4] = startTime;
				plate[5] = 300;	
				plate[6] = 4;	
				plate[7] = startTime;	
				plate[8] = 0;	
				plate[9] = 0;	
				break;

			case 36:	
				prize = 1500;
				// dif starts at 0, so scene 36 always uses 6 objects.
				int dif = 0;
				switch (dif) 
				{
					case 0: dif = 6; break;
					case 1: dif = 7; break;
				}

				duration = 16500;
				// Triples of state (0 idle, 1 active, 2 hidden, 3 gone), state time and position
				// index.
				items = new int[dif * 3];
				int ppx = (image.getWidth() - region.width) / 2;
				int ppy = (image.getHeight() - region.height) / 2;
				cursorX = MathUtil.toFixed (centerX + ppx);
				cursorY = MathUtil.toFixed (centerY + ppy);
				swipeVelX = swipeVelY = 0;
				hoverIndex = -1;
				// Each object gets a different position, drawn again until it is not already in
				// used, so positions must hold at least as many slots as there are objects.
				int [] used = new int[items.length / 3];
				MenuDialog.fillAll (used, -1);
				for (int i = 0; i < items.length; i += 3) 
				{
					items[i] = 0;
					items[i + 1] = now;
					do 
					{
						items [i + 2] = MathUtil.random (positions.length >> 1);
					} while (MenuDialog.contains (used, items [i + 2]));
					MenuDialog.replace (used, items [i + 2], -1);
				}
				remaining = items.length / 3;
				first = true;
				break;

			case 37:	
				prize = 5000;
				gap = 1600;
				duration = 15000;
				break;
		}
	}

	/**
	 * Grid cells 0 to 8, numbered row × 3 + column.
	 */
	private static int target, cursor;	
	/**
	 * The scheduled start while waiting, the show time once a target appears, and the catch time
	 * after a hit.
	 */
	private static int lastTime;		
	/**
	 * Milliseconds a target stays visible.
	 */
	private static int gap;			
	private static boolean caught;		
	private static boolean waiting;		

	/**
	 * Rejects the centre, the cursor's cell and the cells next to it, diagonals included, and the
	 * whole row when the cursor is in the middle row. With the cursor at 0, only 2, 5, 6, 7 or 8
	 * can be chosen.
	 */
	private static void pickTarget () 
	{
		lastTime = now;
		waiting = false;
		
		final int cursorCol = cursor % 3;
		final int cursorRow = cursor / 3;

		
		do 
		{
			target = MathUtil.random ((1 << 10) * 9) >> 10;

			
			final int tx = target % 3;
			final int ty = target / 3;

			
			if (isEmpty (target) ||																					
				Math.abs (tx - cursorCol) <= 1 && Math.abs (ty - cursorRow) <= 1 || 
				ty == cursorRow && cursorRow == 1)
				continue; 

			
			break;
		} while (true);
	}

	/**
	 * Draws a marker on every cell but the centre, then the target and cursor animations according
	 * to the mode.
	 */
	private static final void drawCatch (Graphics g, Area ra) 
	{
		g.drawImage (image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < positions.length; i += 2) 
		{
			if (isEmpty (i >> 1)) continue;
			Animation.drawAnim (g, "6", "catch.anm3", false, 
					positions[i], positions[i + 1], 0, 0, false, false);
		}

		switch (phase) 
		{
			case 1:
				if (mode == 1002) 
				{ 
					Animation.drawAnim (g, "5", "catch.anm3", false, 
							positions[target << 1], positions[ (target << 1) | 1], now, modeStart, false, false);
				} 
				else if (mode == 1000) 
				{
					if (target >= 0 && !caught)
						Animation.drawAnim (g, "4", "catch.anm3", false, 
								positions[target << 1], positions[ (target << 1) | 1], now, lastTime, false, false);
					final int x = positions[cursor << 1];
					final int y = positions[ (cursor << 1) | 1];
					if (cursor != target) 
					{ 
						Animation.drawAnim (g, "1", "catch.anm3", false, 
								x, y, now, startTime, true, false);
					} 
					else if (caught) 
					{
						Animation.drawAnim (g, "3", "catch.anm3", false, 
								x, y, now, startTime, true, false);
					} else 
					{
						Animation.drawAnim (g, "2", "catch.anm3", false, 
								x, y, now, startTime, true, false);
					}
				}
				drawBubble (g, ra.height);
			case 3:
				break;
		}
	}

	/**
	 * Rebases the glide on one axis to start from the current time and position, so a new velocity
	 * continues from where the cursor is.
	 */
	private static void startMove (boolean horizontal, boolean recordMiss) 
	{
		if (recordMiss)	++misses; 
		
		if (horizontal) 
		{
			swipeStartX = MathUtil.timeToFixed (now); 	
			swipeOffsetX = cursorX;				
		} 
		else 
		{
			swipeStartY = MathUtil.timeToFixed (now);
			swipeOffsetY = cursorY;	
		}
	}

	/**
	 * Text, start time, fixed-point y and pixel x of the floating score popup.
	 */
	private static String 	bubbleText;	
	private static long 	bubbleStart;	
	private static long 	bubbleY; 	
	private static int 						bubbleX;			

	/**
	 * Returns an empty string for scenes other than 35 to 37.
	 */
	public static final String getTitle() 
	{
		String sts = "";
		switch (scene) 
		{
			case 35:
				sts = Resources.getString(54);
				break;
			case 36:
				sts = Resources.getString(55);
				break;
			case 37:
				sts = Resources.getString(56);
				break;
		}
		return sts;
	}
}
