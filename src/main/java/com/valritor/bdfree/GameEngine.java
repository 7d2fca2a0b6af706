package com.valritor.bdfree;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.util.Random;
import java.util.Vector;

/**
 * Drives play in fixed ticks of TICK_DELAY ms. It owns the lists of bubbles, projectiles,
 * transitions and towers. Ticks run only while mApp.gameMode is MODE_WAVE and the game is not
 * paused.
 */
public class GameEngine {
	// Metadata needed to run the game
	public static final int MAX_LIVES = 99;
	public static final int MAX_MONEY = 9999;
	public static final int BOSS_LIVES = 15;
	
	// Metadata for bubbles
	public static final int BUBBLE_TYPE_COUNT = 8;
	/**
	 * Indexed by bubble type 0-7. The code treats type 6 as the boss and type 7 as the heart.
	 */
	public static final int[] BUBBLE_RADIUS = {14, 14, 14, 14, 14, 14, 14, 14};
	public static final float[] BUBBLE_SPEED = {0.5f, 0.6f, 0.7f, 1f, 0.65f, 0.35f, 0.55f, 0.45f};
	
	// Metadata for towers
	public static final int TOWER_TYPE_COUNT = 4;
	public static final int TOWER_LEVEL_COUNT = 3;
	public static final int[] TOWER_RADIUS = {21, 21, 21, 21};
	/**
	 * Indexed [tower type][level], with levels 0 to TOWER_LEVEL_COUNT-1.
	 */
	public static final int [][] FIRING_RADIUS = {{60, 70, 80}, {60, 70, 80}, {60, 70, 80}, {60, 70, 80}};
	public static final int [][] FIRING_PERIOD = {{40, 30, 20}, {40, 30, 10}, {40, 30, 10}, {100, 80, 40}};
	/**
	 * Level 0 is the purchase price; levels 1 and 2 are the upgrade prices paid on reaching that
	 * level.
	 */
	public static final int [][] TOWER_COST = {{50, 100, 150}, {150, 200, 250}, {200, 250, 300}, {250, 300, 350}};
	
	// Metadata for projectiles
	public static final int[] PROJECTILE_RADIUS = {3, 3, 3, 3, 3};
	
	// Other metadata
	public static final int PATH_HALFWIDTH = 5;
	/**
	 * Measured in ticks: 120 ticks at 25 per second is 4.8 s between boss shots.
	 */
	public static final int BUBBLE_FIRING_PERIOD = 120;
	public static final int BUBBLE_FIRING_RADIUS = 60;
	public static final int HEADER_HEIGHT = 35;
	
	// Constants for managing the bubble spawn timing
	private final int BOSS_DELAY = 20;
	
	// Used to keep in sync with app difficulty - not ideal, but it works
	public static float difficultyMultiplier = 1f;
	
	// Random number generator used to determine if hearts appear
	public static Random rnd = new Random();
	
	// Reference to the level currently being played
	public LevelFactory.Level currentLevel;
	
	// Index of the bubble wave set currently being played
	public int currentWaveSet;
	
	// Game components
	public Vector bubbles = new Vector();
	public Vector projectiles = new Vector();
	public Vector transitions = new Vector();
	public Vector towers = new Vector();
	public Tower newTower = null;
	public Tower selectedTower = null;
	
	// Indicates whether a level has finished and, if so, the number of waves played
	public int wavesCompleted;
	
	// Game-related variables
	public boolean paused = false;
	public boolean fastForward = false;
	public boolean playerWon = false;

	private int heartCount;
	private float lastWaveBubbleAdvance;
	private int bossesOnPath;
	private int nextBossTick, tickBossRemoved;
	
	// References to relevant interfaces
	private GameScreen mScreen;
	private BubbleDefenceFree mApp;
	
	// Exposes level functionality
	private LevelFactory mLF;
	
	// Variables used to keep track of game time and aid in regimenting it
	private long lastTickTime;
	private int tickCount;
	
	// Constants used to keep game ticks reasonably even
	private final int TICKS_PER_SEC = 25;
	/**
	 * 1000 / 25 = 40 ms per tick.
	 */
	private final int TICK_DELAY = 1000 / TICKS_PER_SEC;
	
	public GameEngine(BubbleDefenceFree app, GameScreen screen) {
		// Keep reference to the main application
		mApp = app;
		
		// Keep a local reference to the game screen
		mScreen = screen;
		
		// Initiate the level creation engine
		mLF = new LevelFactory(app.getApplicationContext());
	}
	
	public void Start() {
		// Acquire the wake lock for the main application
		if (!mApp.mWakeLock.isHeld())
			mApp.mWakeLock.acquire();
		
		paused = false;
		// Tick() runs a step only once 40 ms have passed since lastTickTime, so this first call
		// just schedules the next one.
		lastTickTime = System.currentTimeMillis();
		Tick();
	}
	
	/**
	 * Removing the queued tick message ends the self-rescheduling loop in Tick().
	 */
	public void Stop() {
		// Stop the pending ticks
		mTickHandler.stop();
		
		// Release the wake lock from the main application
		if (mApp.mWakeLock.isHeld())
			mApp.mWakeLock.release();
		
		paused = true;
	}

	public void Reset() {
		// Clear the existing lists indicating game components
		towers.removeAllElements();
		selectedTower = null;
		newTower = null;
		bubbles.removeAllElements();
		projectiles.removeAllElements();
		transitions.removeAllElements();
		
		paused = false;
		fastForward = false;
		wavesCompleted = 0;
	}
	
	public void PrepareLevel(int level_index) {
		// Create the level
		mLF.CreateLevel(level_index, mApp.difficultyLevel);
		currentLevel = mLF.level;
		// -1 so the first LaunchNextWave() moves to wave set 0.
		currentWaveSet = -1;
		float mults[] = {0.60f, 1.00f, 1.25f, 1.50f, 1.65f};
		
		// Keep track of the difficulty level
		difficultyMultiplier = mults[mApp.difficultyLevel];
		// Example: difficultyLevel 0 gives 0.85 and 4 gives 1.65.
		difficultyMultiplier = 0.85f + 0.2f * mApp.difficultyLevel;
	}
	
	/**
	 * currentLevel must already be set (PrepareLevel) before this is called. Towers are rebuilt
	 * from type, position and level only.
	 */
	public void RestoreSnapshot(GameSnapshot gs) {
		currentWaveSet = gs.waveSet;
		currentLevel.lives = gs.lives;
		currentLevel.money = gs.money;
		towers = GameSnapshots.cloneTowers(gs.towers);
	}
	
	public void LaunchNextWave() {
		// Check whether the player can call a new wave
		if (mApp.gameMode != BubbleDefenceFree.MODE_CONSTRUCTION || currentWaveSet >= currentLevel.waveSetCount - 1)
			return;
		
		currentWaveSet++;
		// Wave element start ticks and boss timing count from 0 at the start of each wave set.
		// Towers are reset to match the restarted count.
		tickCount = 0;
		
		Tower cTower;
		for (int i=0; i<towers.size(); i++) {
			cTower = (Tower)towers.elementAt(i);
			cTower.resetLastFired();
		}
		
		// Has the player done OK stats-wise?
		float lastWaveMetric = (float)currentLevel.lives/MAX_LIVES + 
							   (float)currentLevel.money/MAX_MONEY - lastWaveBubbleAdvance;
		
		// Below -0.5 the bound is at least 10, so nextInt always gets a positive argument.
		if (lastWaveMetric < -0.5f)
			// The worse the player is doing, the more hearts may appear
			heartCount = rnd.nextInt((int)(-lastWaveMetric * 20.0f));
		else
			heartCount = 0;

		
		lastWaveBubbleAdvance = 0f;
		bossesOnPath = 0;
		nextBossTick = 0;
		tickBossRemoved = 0;
				
		// Now that the new set is completely initialised, carry on playing...
		mApp.gameMode = BubbleDefenceFree.MODE_WAVE;
	}
	
	/**
	 * Waves are stored flat, pathCount per wave set. Bosses spawn first, BOSS_DELAY ticks apart
	 * (one timer shared by all paths). Regular bubbles wait until no boss is on the path. Their
	 * start ticks are then offset by the tick the last boss left.
	 */
	private void CreateBubbles() {
		for (int i=0; i<currentLevel.pathCount; i++) {
			// The offset index is the first index for the set of waves on the current path
			int waveIndex = (currentWaveSet*currentLevel.pathCount) + i;
			BubbleWave w = (BubbleWave)currentLevel.waves.elementAt(waveIndex);
			if (w.bossCount > 0) {
				if (tickCount >= nextBossTick) {
					// Boss turn!
					BubblePath p = (BubblePath)currentLevel.paths.elementAt(i);
					Point start = (Point)p.points.elementAt(0);
					
					bubbles.addElement(new Bubble(6, start.x, start.y, i, waveIndex));
					nextBossTick = tickCount + BOSS_DELAY;
					w.bossCount--;
					bossesOnPath++;
				}
			} else if (bossesOnPath <= 0) {
				// Prevent regular enemies from appearing whilst bosses are still on screen!
				
				// Find out if any elements in the wave (after the last handled element) need to appear
				for (int j=w.firstInactive; j<w.waveElements.size(); j++) {
					BubbleWave.WaveElement we = (BubbleWave.WaveElement)w.waveElements.elementAt(j);
					if (tickCount >= (we.startTick + (tickBossRemoved))) {
						// Work out where on this path the bubble should begin and create it
						BubblePath p = (BubblePath)currentLevel.paths.elementAt(i);
						Point start = (Point)p.points.elementAt(0);
						bubbles.addElement(new Bubble(we.bubbleType, start.x, start.y, i, waveIndex));
						w.firstInactive++;
					}
				}
				
				// Attempt to add a heart at the start of this path
				if (heartCount > 0) {
					// A 2% chance per tick per path gives roughly one heart every 50 ticks (2 s)
					// while hearts remain.
					if (rnd.nextFloat() < 0.02f) {
						BubblePath p = (BubblePath)currentLevel.paths.elementAt(i);
						Point start = (Point)p.points.elementAt(0);
						bubbles.addElement(new Bubble(7, start.x, start.y, i, waveIndex));
						heartCount--;
					}
				}
			}
		}
	}
	
	private void MoveBubbles() {
		for (int i=0; i<bubbles.size(); i++) {
			Bubble b = (Bubble)bubbles.elementAt(i);
			
			// Make the bubble advance down the path, remove it if it has if bypassed all the towers
			BubblePath p = (BubblePath)currentLevel.paths.elementAt(b.path_index);
			if (!b.move(p.points)) {
				// Types 0-6 cost type+1 lives (the boss costs 7). Hearts cost nothing. Lives never
				// go below 0.
				if (b.type < 7) {
					// Normal bubbles subtract from the player's life count when they get through
					currentLevel.lives -= b.type + 1;
					if (currentLevel.lives < 0)
						currentLevel.lives = 0;
				}
				
				// Set the "tick on which the last boss has been removed" so that regular bubbles
				// start spawning relative to it.
				if (b.type == 6) {
					tickBossRemoved = tickCount;
					bossesOnPath--;
				}
				
				bubbles.removeElementAt(i);
				// Step back so the element shifted into slot i is not skipped.
				i--;
			}
			// For bosses still on their path, make them fire at towers
			else if (b.type == 6)
				FireAtTowers(b);
			
			// Set the "lastWaveBubbleAdvance" value to whichever is higher - the current
			// value or the position of the furthest bubble.
			lastWaveBubbleAdvance = Math.max(lastWaveBubbleAdvance, 
											 b.position / (float)(p.points.size()-1));
		}
	}
	
	/**
	 * Loss is checked first. A wave set ends only when no bubble, projectile or transition remains
	 * and every path's wave is fully spawned.
	 */
	private void CheckEndOfWave() {
		if (currentLevel.lives <= 0) {
			// Finished with no lives left!
			fastForward = false;
			// The index of the set being played, which equals the number of sets fully completed.
			wavesCompleted = currentWaveSet;
			playerWon = false;
			mApp.onLevelFinished();
			
		} else if (bubbles.size() == 0 && projectiles.size() == 0 && transitions.size() == 0) {
			// There are no bubbles on screen; are all of them spawned?
			for (int i=0; i<currentLevel.pathCount; i++) {
				BubbleWave w = (BubbleWave)currentLevel.waves.elementAt
						(currentWaveSet*currentLevel.pathCount + i);
				if (w.firstInactive < w.waveElements.size())
					// There is at least one bubble still to be spawned
					return;
			}
			
			// If the code gets here the player has completed the current wave set
			fastForward = false;
			if (currentWaveSet == currentLevel.waveSetCount - 1) {
				// Level has finished and the player has run out of waves
				wavesCompleted = currentLevel.waveSetCount;
				playerWon = true;
				mApp.onLevelFinished();
			} else
				// The wave set has finished but the level hasn't
				mApp.onWaveSetFinished();
		}
	}
	
	/**
	 * Only allowed in construction or wave mode, with no tower already being placed, and when the
	 * level 0 cost is affordable. Money is taken at InstallNewTower, not here.
	 */
	public void CreateNewTower(int type, int x, int y) {
		if ((mApp.gameMode != BubbleDefenceFree.MODE_CONSTRUCTION &&
			mApp.gameMode != BubbleDefenceFree.MODE_WAVE) ||
			newTower != null ||
			currentLevel.money < TOWER_COST[type][0])
				return;
		
		newTower = new Tower(type, x, y, 0);
		selectedTower = null;
		fastForward = false;
	}
	
	public void InstallNewTower() {
		if (newTower == null)
			return;
		
		towers.addElement(newTower);
		selectedTower = null;
		currentLevel.money -= TOWER_COST[newTower.type][0];
		newTower = null;
	}
	
	public void MoveNewTower(int dx, int dy) {
		// Make sure the tower is within the game area
		if (newTower != null) {
			newTower.x = Utilities.clamp(0, newTower.x + dx, mScreen.screenWidth);
			// The lower bound keeps the whole tower body below the header.
			newTower.y = Utilities.clamp(HEADER_HEIGHT + TOWER_RADIUS[newTower.type], 
										 newTower.y + dy, mScreen.screenHeight);
		}
	}
	
	/**
	 * newTower must be non-null.
	 */
	public boolean canInstallTower() {
		return (newTower.y >= HEADER_HEIGHT + TOWER_RADIUS[newTower.type] &&
				newTower.canInstallHere(towers, currentLevel.paths));
	}
	
	/**
	 * The first tower in list order whose radius contains the point wins.
	 */
	public boolean selectTower(Point cursorPosition) {
		// Check if the click was within some tower's area
		for (int i=0; i<towers.size(); i++) {
			Tower t = (Tower)towers.elementAt(i);
			if (withinRadius(cursorPosition.x, cursorPosition.y, t.x, t.y, t.radius)) {
				selectedTower = t;
				return true;
			}
		}
		
		selectedTower = null;
		return false;
	}
	
	public boolean UpgradeSelectedTower() {
		if (selectedTower != null) {
			
			int newLevel = selectedTower.level + 1;
			if (newLevel < TOWER_LEVEL_COUNT) {
				// Only upgrade if the player has enough money for the upgrade
				if (currentLevel.money >= TOWER_COST[selectedTower.type][newLevel]) {
					selectedTower.upgrade(newLevel);
					currentLevel.money -= TOWER_COST[selectedTower.type][newLevel];
				}
			}
			
			// Reports whether a further upgrade is still possible after this attempt.
			return (selectedTower.level < TOWER_LEVEL_COUNT-1);
		}
		
		return false;
	}
	
	public void SellSelectedTower() {
		if (selectedTower != null) {
			// Sell the tower and remove it from the list
			currentLevel.money += selectedTower.sellValue;
			towers.removeElement(selectedTower);
			selectedTower = null;
		}
	}
	
	/**
	 * Transports (type 5) never collide. When they expire they recreate their bubble at the path
	 * start. Sparks collide with towers; every other type collides with bubbles.
	 */
	public void MoveProjectiles() {
		Projectile p;
		for (int i=0; i<projectiles.size(); i++) {
			p = (Projectile)projectiles.elementAt(i);
			int hIndex = -1;
			
			// Move the projectile
			switch (p.type) {
			case 0:	// Standard projectile
			case 3:	// Freezing bubble
			case 4:	// Teleport bubble
				((GuidedProjectile)projectiles.elementAt(i)).move();
				hIndex = p.collidedWith(bubbles);
				break;
			case 1:	// Star projectile
				((UnguidedStar)projectiles.elementAt(i)).move();
				hIndex = p.collidedWith(bubbles);
				break;
			case 2:	// Spark
				((Spark)projectiles.elementAt(i)).move();
				hIndex = p.collidedWith(towers);
				break;
			case 5: // Transport (these warp the bubble to the start of the path)
				((Transport)projectiles.elementAt(i)).move();
				break;
			}
			
			// Check for a hit
			if (hIndex >= 0) {
				if (p.type == 2) {
					// Spark hit a tower
					Tower t = (Tower)towers.elementAt(hIndex);
					transitions.addElement(new TransitionEffect(t.x, t.y, 0));
					towers.removeElement(t);
					// Cleared so the UI no longer refers to a removed tower.
					if (t == selectedTower)
						selectedTower = null;
					
				} else
					// Projectile hit a bubble
					PopBubble(hIndex, p.type);
				
				// PopBubble may append a Transport; appending leaves this index valid, and the new
				// projectile moves later in this same loop.
				projectiles.removeElementAt(i);
				i--;
				
			} else if (p.expired) {
				if (p.type == 5) {
					// Create a bubble of the same type at the end point
					Transport t = (Transport)projectiles.elementAt(i);
					Bubble b = new Bubble(t.bubbleInside.type, t.endPointX, t.endPointY,
										  t.bubbleInside.path_index, t.bubbleInside.wave_index);
					// Keep existing teleport count and a boss's remaining lives
					b.teleportCount = t.bubbleInside.teleportCount;
					b.bossLives = t.bubbleInside.bossLives;
					// Add the bubble to the main list of bubbles in the game
					bubbles.addElement(b);
					
					transitions.addElement(new TransitionEffect(t.endPointX, t.endPointY, 1));
				}
				
				projectiles.removeElementAt(i);
				i--;
			}
		}
	}
	
	/**
	 * Vortex bubbles ignore types 0 and 1. Teleport removes the bubble and carries it inside a
	 * Transport, at most 3 times per bubble, for no money. A boss hit that leaves lives returns
	 * with no effect or reward.
	 */
	private void PopBubble(int index, int projectileType) {
		Bubble b = (Bubble)bubbles.elementAt(index);
		
		// Vortex bubbles are immune to standard and star projectiles
		if (b.type == 5 && projectileType < 2)
			return;
		
		// Determine what the effect of the projectile will be
		int transitionType = 0;
		if (projectileType == 4) {
			// Bubble has to be transported back to the beginning of the path
			// Ignore bubbles that have already been transported more than twice
			if (b.teleportCount > 2)
				return;
			else
				b.teleportCount++;
			
			// Create a projectile to take the bubble back to the beginning of its path
			BubblePath p = (BubblePath)currentLevel.paths.elementAt(b.path_index);
			Point start = (Point)p.points.elementAt(0);
			projectiles.addElement(new Transport(b.x, b.y, start.x, start.y, b));
			transitionType = 1;
			
		} else {
			switch (b.type) {
			case 1:	// Gray bubble
				PopOut(b, 0, 1);
				break;
			case 2:	// Ice bubble
				PopOut(b, 1, 1);
				break;
			case 3:	// Magnet bubble
				PopOut(b, 2, 3);
				break;
			case 4:	// Radioactive bubble
				PopOut(b, 3, 1);
				break;
			case 5:	// Vortex bubble
				PopOut(b, 4, 1);
				break;
			case 6:	// Boss bubble
				b.bossLives--;
				if (b.bossLives <= 0) {
					PopOut(b, 0, 1);
					tickBossRemoved = tickCount;
					bossesOnPath--;
				} else
					return;
				break;
			case 7:	// Heart bubble
				if (currentLevel.lives >= MAX_LIVES)
					currentLevel.lives = MAX_LIVES;
				else
					currentLevel.lives++;
				break;
			}
		}
		
		// Launch the explosion transition
		transitions.addElement(new TransitionEffect(b.x, b.y, transitionType));
		bubbles.removeElement(b);
		
		// Give the player more money for the bubble he's popped
		if (projectileType != 4)
			currentLevel.money += b.type + 1;
		if (currentLevel.money > MAX_MONEY)
			currentLevel.money = MAX_MONEY;
	}
	
	/**
	 * Each new bubble sits PATH_HALFWIDTH further back. A magnet at position 30 yields bubbles at
	 * 30, 25 and 20, never before 0.
	 */
	private void PopOut(Bubble fromB, int newType, int newQty) {
		// Add the new bubbles as though they themselves had just come out of the "premature" old one(s)
		BubblePath p = (BubblePath)currentLevel.paths.elementAt(fromB.path_index);
		for (int i=0; i<newQty; i++) {
			// Create a new bubble just where the old had been
			float newPos = fromB.position - (i * PATH_HALFWIDTH);
			Bubble newB = new Bubble(newType, 0, 0, fromB.path_index, fromB.wave_index);
			
			/* Warp the new bubble to where it would be had it just come out of the old
			 * one if that is further than the start of the path */
			if (newB.moveToPosition(p.points, Math.max(0, newPos)))
				bubbles.insertElementAt(newB, bubbles.indexOf(fromB));
		}
	}
	
	/**
	 * Each charged tower fires once at the first in-range bubble in list order. The range includes
	 * the bubble radius. Fire towers prefer a vortex bubble and otherwise fall back to the first
	 * in-range non-vortex bubble.
	 */
	private void FireAtBubbles() {
		Tower t;
		for (int i=0; i<towers.size(); i++) {
			t = (Tower)towers.elementAt(i);
			if (tickCount - t.tickLastFired < t.firing_cycle)
				// Tower hasn't been charged yet
				continue;
			
			// Find a bubble that is in range for the current tower
			Bubble b;
			Bubble fireTowerTarget = null;	// Freeze towers have slightly different behaviour
			boolean frozenNotFound = false;
			for (int j=0; j<bubbles.size(); j++) {
				b = (Bubble)bubbles.elementAt(j);
				if (withinRadius(t.x, t.y, b.x, b.y, t.firing_radius + BUBBLE_RADIUS[b.type])) {
					// Fire the appropriate projectile
					switch (t.type) {
					case 0: // Regular turret
						projectiles.addElement(new GuidedProjectile(0, t, b));
						break;
					case 1: // Star turret
						// Fire projectiles in a star pattern
						Point[][] p = t.getStarPattern();
						// Six projectiles; each pattern entry is a start point [0] and an end
						// point [1].
						for (int k=0; k<6; k++)
							projectiles.addElement(new UnguidedStar(p[k][0].x, p[k][0].y, 
																	t, p[k][1].x, p[k][1].y));
						break;
					case 2:	// Fire turret
						if (b.type == 5) {
							// Vortex bubbles are fired at straight away
							projectiles.addElement(new GuidedProjectile(3, t, b));
							frozenNotFound = false;
						} else {
							if (fireTowerTarget == null)
								fireTowerTarget = b;
							frozenNotFound = true;
							// Skips the break so the scan keeps looking for a vortex bubble.
							continue;
						}
						break;
					case 3: // Teleport turret
						projectiles.addElement(new GuidedProjectile(4, t, b));
						break;
					}
					// Don't fire at every in-range bubble
					if (!frozenNotFound) {
						t.tickLastFired = tickCount;
						break;
					}
				}
			}
			
			// Fire at most one projectile towards a bubble about which no freeze projectiles have
			// been launched. The "fireTowerTarget" is the first bubble found that is in range and is
			// not of type 5 (Vortex).
			if (frozenNotFound) {
				projectiles.addElement(new GuidedProjectile(3, t, fireTowerTarget));
				t.tickLastFired = tickCount;
			}
		}
	}
	
	/**
	 * A boss fires a spark every BUBBLE_FIRING_PERIOD ticks at the first tower in range.
	 */
	private void FireAtTowers(Bubble b) {
		if (tickCount - b.tickLastFired < BUBBLE_FIRING_PERIOD)
			// Bubble hasn't been charged yet
			return;
		
		// Attempt to fire at the first tower spotted within range
		Tower t; 
		for (int i=0; i < towers.size(); i++) {
			t = (Tower)towers.elementAt(i);
			if (withinRadius(t.x, t.y, b.x, b.y, BUBBLE_FIRING_RADIUS + TOWER_RADIUS[t.type])) {
				// Fire a spark at the tower!
				projectiles.addElement(new Spark(b, t));
				b.tickLastFired = tickCount;
				break;
			}
		}
	}
	
	static public boolean withinRadius(int x1, int y1, int x2, int y2,
								int radius) {
		int dX = x1 - x2;
		int dY = y1 - y2;
		int d2 = (dX * dX) + (dY * dY);
		// Comparing squares avoids a square root. The edge counts as inside: (0,0) to (3,4) with
		// radius 5 gives 25 <= 25.
		return (d2 <= radius*radius);
	}
	
	private TickHandler mTickHandler = new TickHandler();
	
	class TickHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Tick();
		}
		
		public void sleep(long delayMillis) {
			// Replacing any queued message keeps exactly one pending tick.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
		
		public void stop() {
			this.removeMessages(0);
		}
	}
	
	private void Tick() {
		// Returning without rescheduling ends the tick loop until Start() is called.
		if (mApp.gameMode != BubbleDefenceFree.MODE_WAVE || paused)
			// The game isn't running.
			return;

		long now, actualDelay, newDelay;
		now = System.currentTimeMillis();
		actualDelay = now - lastTickTime;
		
		if (actualDelay >= TICK_DELAY) {
			// Record the time of this tick
			lastTickTime = now;
			
			// Fast forward runs three game steps per frame.
			for (int i=0; i<(fastForward ? 3 : 1); i++) {
				tickCount++;
				MoveBubbles();
				CreateBubbles();
				MoveProjectiles();
				FireAtBubbles();
				CheckEndOfWave();
			}
			
			// Tell the screen it needs repainting
			now = System.currentTimeMillis();
			mScreen.invalidate();
			// Example: 40 - 12 ms rendering - 5 ms of work leaves a 23 ms wait. Negative results
			// fall back to 0.
			newDelay = TICK_DELAY - mScreen.renderingTime - (System.currentTimeMillis()-lastTickTime);
			
		} else {
			// Work out when next to call this method
			newDelay = TICK_DELAY - actualDelay;
		}
		
		if (newDelay > 0)
			mTickHandler.sleep(newDelay);
		else
			mTickHandler.sleep(0);
	}
}
