/*
 * Drives a single level object whose whole behaviour is chosen by its numeric type: the
 * constructor picks a draw layer, loadBytes reads a level record into fixed-point position (10
 * fractional bits) and per-type parameters, updatePosition integrates speeds and handles walls and
 * ground each frame, and tick dispatches to a per-type state handler. Two static tables keyed by
 * pool index are shared by every instance: hiddenIds stops a type 25 from firing, and heldIds
 * freezes a type 16 patrol. A type 18 touched by sprite type 0 calls activateLinked, which writes
 * these tables or advances a type 17's action.
 */
package unnamed;

import java.util.Hashtable;

public final class MobSprite extends MovingEntity implements Platform{
	
	/**
	 * Type 25 firing pattern: 1 lays a row of type 37 effects, 2 spawns type 21 objects.
	 */
	private int shape;
	/**
	 * Pool index whose position ends a shape 1 row.
	 */
	private int targetIndex;
	/**
	 * Type 16 patrol phase; 1000 and 50 mean heading down or toward minX, 25 up, 100 toward maxX.
	 */
	private int patrolState;
	public int tileX;
	public int tileY;
	/**
	 * Type 17 values read from the record; kind selects how handleAttack gates contacts, and kind
	 * 3 never interacts.
	 */
	public int spanX;
	public int kind;
	/**
	 * Keys are decimal pool index strings; only the presence of a key matters, the stored value is
	 * never read.
	 */
	public static Hashtable hiddenIds = new Hashtable<>();
	public static Hashtable heldIds = new Hashtable<>();
	/**
	 * Type 18 only: 1 makes the switch require Player2.boostActive.
	 */
	public int extraA;
	/**
	 * Pool indexes activated by a type 18 switch; 0 means no link.
	 */
	private int linkIndex1;
	private int linkIndex2;
	private int linkIndex3;
	/**
	 * Type 16 patrol bounds, in tiles.
	 */
	private int maxX;
	private int minX;
	private int topY;
	private int bottomY;
	/**
	 * Type 16 only: 1 makes the object start held, so it stays still until a switch releases it.
	 */
	private int triggerFlag;
	public static int levelCounter;
	/**
	 * A type 29 removes itself when its poolIndex equals this value and triggerArmed is set.
	 */
	public static int playerKind;
	/**
	 * One-shot: the first type 29 that consumes it clears it.
	 */
	public static boolean triggerArmed;
	
	private void hideObject(Actor2 object) {
		hiddenIds.put(new Integer(object.poolIndex).toString(), new Integer(1));
	}
	
	private void holdObject(Actor2 object) {
		heldIds.put(new Integer(object.poolIndex).toString(), new Integer(1));
	}
	
	private void releaseObject(Actor2 object) {
		heldIds.remove(new Integer(object.poolIndex).toString());
	}
	
	/**
	 * Returns false for a hidden object and pushes it back to the resting action of its firing
	 * cycle (1 or 2 to 0, 4 or 5 to 3), so spawnProjectiles never reaches a firing step.
	 */
	private boolean isUnhidden(Actor2 object) {
		boolean b = true;
		Integer hidden = (Integer) hiddenIds.get(new Integer(object.poolIndex).toString());
		if(hidden != null) {
			if(object.state == 1|object.state == 2) {
				object.setState(0);
			}
			if(object.state == 4|object.state == 5) {
				object.setState(3);
			}
			b = false;
		}
		return b;
	}
	
	/**
	 * Returns true when the object is not held; when held it zeroes this instance's speedX and
	 * velY and drops the object's action 1 to 0.
	 */
	private boolean clearIfHeld(Actor2 object) {
		boolean b = true;
		Integer held = (Integer) heldIds.get(new Integer(object.poolIndex).toString());
	    if(held != null) {
	    	speedX = 0;
	    	velY = 0;
	    	if(object.state == 1) {
	    		object.setState(0);
	    	}
	    	b = false;
	    }
		return b;
	}

	public MobSprite(int objectType, Animation animation) {
		super(objectType, animation);
		// Types not listed keep the inherited drawLayer; case 40 falls through into case 20, which
		// sets the same layer 11.
		switch(type) {
		case 16: 
			patrolState = 1000;
			drawLayer = 0;
			break;
		case 17:
			patrolState = 1000;
			drawLayer = 0;
			break;
		case 12:
			drawLayer = 9;
			break;
		case 13:
			drawLayer = 3;
			break;
		case 23:
			drawLayer = 18;
			break;
		case 25:
			drawLayer = 7;
			break;
		case 37:
			drawLayer = 3;
			break;
		case 39:
			drawLayer = 8;
			break;
		case 29:
			drawLayer = 13;
			break;
		case 40:
			drawLayer = 11;
		case 20:
			drawLayer = 11;
			break;
		case 11:
			drawLayer = 20;
			break;
		case 21:
			drawLayer = 6;
			break;
		case 31:
			drawLayer = 19;
			break;
		case 24:
			drawLayer = 18;
			break;
		case 22:
			drawLayer = 18;
			break;
		case 32: 
			drawLayer = 0;
			break;
		case 18:
			patrolState = 1000;
			drawLayer = 0;
			break;
		}
	}

	/**
	 * Record layout: bytes 1-2 and 3-4 are pixel x and y, byte 5 the action and flags, byte 6
	 * extraParam, bytes 7 onward type-specific; a pixel x of 100 becomes posX 102400.
	 */
	public final boolean loadBytes(byte[] data) {
		posX = ByteUtil.readInt(data, 1, 2)<<10;
		posY = ByteUtil.readInt(data, 3, 2)<<10;
		if(type == 25) {
			shape = ByteUtil.readInt(data, 7, 1);
			targetIndex = ByteUtil.readInt(data, 8, 1);
		}
		if(type == 18) {
			extraA = ByteUtil.readInt(data, 7, 1);
			linkIndex1 = ByteUtil.readInt(data, 8, 1);
			linkIndex2 = ByteUtil.readInt(data, 9, 1);
			linkIndex3 = ByteUtil.readInt(data, 10, 1);
		}
		if(type == 16) {
			topY = ByteUtil.readInt(data, 7, 1);
			maxX = ByteUtil.readInt(data, 8, 1);
			bottomY = ByteUtil.readInt(data, 9, 1);
			minX = ByteUtil.readInt(data, 10, 1);
			triggerFlag = ByteUtil.readInt(data, 11, 1);
			// A held object skips patrolSwing in tick until activateLinked releases it.
			if(triggerFlag == 1) {
				if(clearIfHeld(this)) {
					holdObject(this);
				}
			}
		}
		if(type == 17) {
			// Tile counts become pixels; with a tile width of 16, byte 7 holding 3 gives tileX 48.
			tileX = ByteUtil.readInt(data, 7, 1) * TileMap.tileWidth;
			tileY = ByteUtil.readInt(data, 8, 1) * TileMap.tileHeight;
			spanX = ByteUtil.readInt(data, 9, 1);
			kind = ByteUtil.readInt(data, 10, 1);
		}
		
		extraParam = data[6];
		// the two top bits of byte 5 become the high flag bits of the action
		int newState = data[5] & 0x3F;
		if((data[5] & 0x80) != 0) {
			newState |= 0x80000000;
		}
		if((data[5] & 0x40) != 0) {
			newState |= 0x40000000;
		}
		setState(newState);
		// Motion starts from rest with both speeds capped at 15 pixels per frame (15360 in fixed
		// point).
		stepY = 0;
		stepX = 0;
		velY = 0;
		speedX = 0;
		accY = 0;
		accelX = 0;
		maxVelX = 15<<10;
		maxVelY = 15<<10;
		timer = 0;
		super.active = true;
		solid = true;
		// Types 20, 11 and 40 are made non-solid; every other type stays solid.
		if(type == 20) {
			solid = false;
		}
		if(type == 11) {
			solid = false;
		}
		if(type == 40) {
			solid = false;
		}
		fallSpeed = 4 << 10;
		return true;
	}
	
	public final void updatePosition() {
		beginUpdate();
		// The step uses the speed from before this frame's acceleration, so acceleration shows up
		// one frame later.
		stepX = speedX;
		stepY = velY;
		speedX += accelX;
		// Speed is clamped only in the direction the acceleration pushes.
		if(accelX > 0 && speedX > maxVelX)
		{
			speedX = maxVelX;
		}
		if(accelX < 0 && speedX < -maxVelX)
		{
			speedX = -maxVelX;
		}
		velY += accY;
		if(accY > 0 && velY > maxVelY)
		{
			velY = maxVelY;
		}
		if(accY < 0 && velY < -maxVelY)
		{
			velY = -maxVelY;
		}
		// stepX and stepY are already captured, so speeds set by wall or ground handlers move the
		// object from the next frame.
		if(hitsRightWall())
		{
			onWallHit();
		}
		if(hitsLeftWall())
		{
			onLeftWallHit();
		}
		// Only types outside this list run the generic isOnGround, landOnPlatform, hitsHead or onFall
		// dispatch; the listed types rely on tick alone.
		if(type != 17) {
			if(type != 20) {
				if(type != 32) {
					if(type != 18) {
						if(type != 19) {
							if(type != 16) {
								if(type != 23) {
									if(type != 25) {
										if(type != 37) {
											if(type != 29) {
												if(type != 31) {
													if(type != 21) {
														if(type != 40) {
															if(type != 13) {
																if(type != 22) {
																	if(type != 27) {
																		if(type != 28) {
																			if(type != 11) {
																				if(isOnGround()) {
																					onIdle();
																				}
																				else {
																					if(landOnPlatform())
																					{
																						onIdle();
																					}
																					else {
																						if(hitsHead())
																						{
																							onHeadHit();
																						}
																						else {
																							onFall();
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// While a transition is pending, each kind 0 type 17 advances 0 to 1 or 2 to 3, as a
		// switch would; the sound plays only if none is playing.
		if(GameScreen.transitionPending) {
			if(type == 17) {
				if(kind == 0) {
					if(state == 0) {
						if(GameScreen.soundEnabled)
							if(!ByteUtil.isSoundPlaying())
								ByteUtil.playSound(3, 1);
						setState(1);
					}
					if(state == 2) {
						if(GameScreen.soundEnabled)
							if(!ByteUtil.isSoundPlaying())
								ByteUtil.playSound(3, 1);
						setState(3);
					}
				}
			}
		}

		// Position is applied last, after all handlers have run.
		posX += stepX;
		posY += stepY;
	}

	public final void tick() {
		switch(type) {
		case 11:
			// Type 11 in action 2 rides 28 pixels above the player; tick returns early until its
			// animation ends, then removes it.
			if(state == 2) {
				posX = ((Player2) registry.player).posX;
				posY = ((Player2) registry.player).posY - (28<<10);
			}
			if(animDone) {
				remove();
			}
			else return;
			break;
		case 12:
			handleSlide();
			break;
		case 13:
			// Type 13 is removed on reaching a solid tile or leaving the camera's horizontal span;
			// handleLanding still runs in the same call.
			if(posX >= screen.cameraX && posX <= (screen.cameraX + screen.viewWidthFixed)) {
				if(isSolidAt(posX >> 10,posY >> 10) == true) {
					remove();
				}
			}
			else {
				remove();
			}
			handleLanding();
			break;
		case 16:
			if(clearIfHeld(this))
				patrolSwing();
			else break;
			break;
		case 17:
			if(kind != 3) {
				handleAttack();
			}
			break;
		case 18:
			handleGuard();
			break;
		case 19:
			handleRest();
			break;
		case 20:
			handleStartAction();
			break;
		case 21:
			if(posX < screen.cameraX || posX > (screen.cameraX + screen.viewWidthFixed)) {
				remove();
			}
			handleWalk();
			break;
		case 22:
			handleHold();
			break;
		case 23:
			handleWait();
			break;
		case 24:
			handlePortal();
			break;
		case 25:
			// Type 25 fires only while strictly inside the camera span and not hidden.
			if(posX > screen.cameraX && posX < (screen.cameraX + screen.viewWidthFixed)) {
				if(isUnhidden(this))
				{
					spawnProjectiles();
				}
				else break;
			}
			else {
				break;
			}
			break;
		case 29:
			if(posX >= screen.cameraX && posX <= (screen.cameraX + screen.viewWidthFixed)) {
				if(triggerArmed && poolIndex == playerKind) {
					remove();
					triggerArmed = false;
				}
			}
			else {
				remove();
			}
			break;
		case 31:
			// Once draining stops the object is removed, but its position is still updated in this
			// call.
			if(!Player2.draining) {
				remove();
			}
			posX = registry.player.posX;
			posY = registry.player.posY - (55<<10);
			break;
		case 32:
			break;
		case 37:
			handleTimedAction();
			break;
		case 39:
			handleSwoop();
			break;
		case 40:
			if(animDone) {
				remove();
			}
			else break;
			break;
		}
	}

	private void handlePortal() {
		switch(state) {
		case 0:
			if(animDone) {
				remove();
				// Game state 7 is set only after the animation completes.
				GameScreen.gameState = 7;
			}
			break;
		}
	}

	private void handleWait() {
		applyContacts();
	}

	/**
	 * Equal X bounds mean a vertical patrol between topY and bottomY, equal Y bounds a horizontal
	 * one between minX and maxX, otherwise it stands still; vertical wins when both pairs are
	 * equal. Pool index 17 moves 4 pixels per frame, others 3. Example vertical run: phase 1000
	 * moves down with action 1 until posY reaches bottomY, stops in action 0 with phase 25, rises
	 * to topY, then phase 50 repeats the descent.
	 */
	private void patrolSwing() {
		if(maxX * TileMap.tileWidth<<10 == minX * TileMap.tileWidth<<10) {
			if(patrolState == 1000 || patrolState == 50) {
				if(posY < bottomY * TileMap.tileHeight<<10) {
					if(poolIndex == 17) {
						velY = 4096;
					}
					else {
						velY = 3<<10;
					}
					setState(1);
				}
				else {
					velY = 0;
					setState(0);
					patrolState = 25;
				}
			}
			else if(patrolState == 25) {
				if(posY > topY * TileMap.tileHeight<<10) {
					if(poolIndex == 17) {
						velY = -4096;
					}
					else {
						velY = -3<<10;
					}
					setState(1);
				}
				else {
					velY = 0;
					setState(0);
					patrolState = 50;
				}
			}
		}
		else if(topY * TileMap.tileHeight<<10 == bottomY * TileMap.tileHeight<<10) {
			if(patrolState == 1000) {
				if(posX < minX * TileMap.tileWidth<<10) {
					if(poolIndex == 17) {
						speedX = 4096;
					}
					else {
						speedX = 3<<10;
					}
					setState(1);
				}
				else {
					speedX = 0;
					setState(0);
					patrolState = 100;
				}
			}
			else if(patrolState == 100) {
				if(posX > maxX * TileMap.tileWidth<<10) {
					if(poolIndex == 17) {
						speedX = -4096;
					}
					else {
						speedX = -3<<10;
					}
					setState(1);
				}
				else {
					speedX = 0;
					setState(0);
					patrolState = 1000;
				}
			}
		}
		else {
			speedX = 0;
			setState(0);
		}
	}

	/**
	 * Kind 1 applies contacts in actions 1 and 3 regardless of input, kind 2 does the same only
	 * while usePressed is set, and other kinds apply contacts in any action while it is set.
	 */
	private void handleAttack() {
		if(kind == 1) {
			switch(state) {
			case 1:
				applyContacts();
				break;
			case 3:
				applyContacts();
				break;
			}
		}
		else if(Player2.usePressed) {
			if(kind == 2) {
				switch(state) {
				case 1:
					applyContacts();
					break;
				case 3:
					applyContacts();
					break;		
				}
			}
			else {
				applyContacts();
			}
		}
		switch(state) {
		case 3:
			if(animDone) {
				// Only kind 0 returns from action 3 to action 2, ready to be toggled again.
				if(kind == 0) {
					setState(2);
				}
			}
			break;
		}
	}

	private void handleWalk() {
		switch(state) {
		case 0: 
			applyContacts();
			break;
		case 4:
			if(animDone) {
				remove();
			}
			else {
				applyContacts();
			}
			break;
		}
	}

	private void handleHold() {
		applyContacts();
	}

	/**
	 * Actions 1 to 2 and 5 to 6 form two chains; the second action of each applies contacts only
	 * during its first five animation steps.
	 */
	private void handleTimedAction() {
		switch(state) {
		case 1:
			if(animDone)
			{
				setState(2);
			}
			else {
				applyContacts();
			}
			break;
		case 2:
			if(animDone)
			{
				remove();
			}
			else {
				if(animStep < 5) {
					applyContacts();
				}
				// Player3.spawning cuts action 2 short while still in its first four steps.
				if(Player3.spawning && animStep < 4) {
					remove();
				}
			}
			break;
		case 5:
			if(animDone)
			{
				setState(6);
			}
			else {
				applyContacts();
			}
			break;
		case 6:
			if(animDone)
			{
				remove();
			}
			else {
				if(animStep < 5) {
					applyContacts();
				}
			}
			break;
		}
	}

	/**
	 * Projectile shape 1 lays a row of type 37 objects every 12 pixels, starting 8 pixels out, up
	 * to the target object's position. A target already closer than that spawns none. targetIndex
	 * must name a non-null pool entry or the field access fails.
	 */
	private void spawnProjectiles() { 
		// Horizontal firing cycles actions 0, 1, 2, 0; vertical firing cycles 3, 4, 5, 3.
		switch(state) {
		case 0:
			if(animDone) {
				if(shape == 1) {
					if(facingLeft == true) {
						setState(1 | stateFlags);
						int i = 0;
						while(posX - (8<<10) - (i * 12<<10) >
								ObjectPool.objects[targetIndex].posX) {
							spawnEffect(37, 1, posX - (8<<10) - (i * 12<<10), posY - 0);
							i++;
						}
					}
					else {
						setState(1);
						int i = 0;
						// Example: posX 100 pixels, target at 130 pixels: effects at 108 and 120,
						// then 132 is not below 130 and the loop stops.
						while(posX + (8<<10) + (i * 12<<10) <
								ObjectPool.objects[targetIndex].posX) {
							spawnEffect(37, 1, posX + (8<<10) + (i * 12<<10), posY - 0);
							i++;
						}
					}
				}
				else if(shape == 2) {
					if(facingLeft == true) {
						setState(1 | stateFlags);
						// Facing left, stateFlags is carried into both this object's action and
						// the spawned one's.
						spawnWithVelocity(21, 3 | stateFlags, posX - (3<<10), posY - 0, 0, 0, 0, 0);
					}
					else {
						setState(1);
						spawnWithVelocity(21, 3, posX + (3<<10), posY - 0, 0, 0, 0, 0);
					}
				}
			}
			break;
		case 1:
			if(animDone)
			{
				// The action is set with stateFlags even when facing right; for shape 2 it is set
				// again just below without the flag.
				setState(2 | stateFlags);
				if(shape == 1) {
					return;
				}
				else if(shape == 2) {
					if(facingLeft == true) {
						setState(2 | stateFlags);
						// The two speed values are negative when facing left and positive when
						// facing right, each 8 pixels per frame.
						spawnWithVelocity(21, 0 | stateFlags, posX - (3<<10), posY - 0, -8<<10, 0, -8<<10, 0);
					}
					else {
						setState(2);
						spawnWithVelocity(21, 0, posX + (3<<10), posY - 0, 8<<10, 0, 8<<10, 0);
					}
				}
			}
			break;
		case 2:
			if(animDone)
			{
				if(facingLeft == true) {
					setState(0 | stateFlags);
				}
				else {
					setState(0);
				}
			}
			break;
		case 3:
			if(animDone)
			{
				setState(4);
				if(shape == 1) {
					int i = 0;
					// The vertical row starts 16 pixels above and climbs every 12 pixels while
					// still above the target's posY.
					while(posY - (16<<10) - (i * 12<<10) >
							ObjectPool.objects[targetIndex].posY) {
						spawnEffect(37, 5, posX + 0, posY - (16<<10) - (i * 12<<10));
						i++;
					}
				}
				else if(shape == 2) {
					spawnWithVelocity(21, 5, posX - (1<<10), posY - 0, 0, 0, 0, 0);
				}
			}
			break;
		case 4:
			if(animDone)
			{
				setState(5);
				if(shape == 1) {
					return;
				}
				else if(shape == 2) {
					spawnWithVelocity(21, 4, posX - 0, posY - 0, 0, 0, 0, 0);
				}
			}
			break;
		case 5:
			if(animDone)
			{
				setState(3);
			}
			break;
		}
	}

	private void handleRest() {
		applyContacts();
	}

	private void handleGuard() {
		if(Player2.usePressed) {
			applyContacts();
		}
	}

	/**
	 * Action 1 has no break: when its animation finishes it switches to action 0 and falls into
	 * case 0 in the same call, where the still-true animDone check removes the object at
	 * once.
	 */
	private void handleStartAction() {
		switch(state) {
		case 1:
			if(animDone) {
				setState(0);
			}
		case 0:
			if(animDone) {
				remove();
				// Finishing this animation on stage 3 with Player3.energy <= 0 clears the stage and
				// moves Player3 to stage 5.
				if(Player3.stage == 3 && Player3.energy <= 0) {
					GameScreen.gameState = 21;
					GameScreen.advanceChapterPending = true;
					Player3.stage = 5;
				}
			}
			break;
		}		
	}

	/**
	 * Action 0 waits for onIdle to set action 1 on landing; action 2 pins vertical speed and
	 * applies contacts until its animation ends.
	 */
	private void handleSlide() {
		switch(state) {
		case 0:
			break;
		case 1:
			if(animDone)
			{
				setState(2);
			}
			break;
		case 2:
			if(animDone) {
				remove();
			}
			else {
				velY = 0;
				applyContacts();
			}
			break;
		}
	}

	/**
	 * Action 1, entered from a landing or wall hit, holds the object still vertically until its
	 * animation ends.
	 */
	private void handleSwoop() {
		switch(state) {
		case 0:
			applyContacts();
			break;
		case 1:
			if(animDone) {
				remove();
			}
			else {
				accY = 0;
				velY = 0;
			}
			break;
		}
	}

	private void handleLanding() {
		switch(state) {
		case 0:
			applyContacts();
			break;
		}
	}

	public final void onIdle() {
		// Runs only on the first grounded frame; type 39 also drops 10 pixels when it lands.
		if(!super.wasOnGround) {
			switch(type) {
			case 12:
				speedX = 0;
				velY = 0;
				setState(1);
				break;
			case 39:
				if(state == 0) {
					speedX = 0;
					velY = 0;
					posY += 10<<10;
					setState(1);
				}
				break;
			}
		}
	}

	public final void onWallHit() {
		// Right wall: types 21 and 39 bounce back at 4 pixels per frame; type 21 keeps stateFlags,
		// type 39 drops them.
		switch(type) {
		case 13: 
			remove();
			break;
		case 21: 
			if(state == 0) {
				speedX = 0;
				velY = 0;
				speedX -= 4<<10;
				setState(1 | stateFlags);
			}
			break;
		case 39:
			if(state == 0) {
				speedX = 0;
				velY = 0;
				speedX -= 4<<10;
				setState(1);
			}
			break;
		}
	}

	public final void onLeftWallHit() {
		// Left wall bounces back faster, at 6 pixels per frame.
		switch(type) {
		case 13: 
			remove();
			break;
		case 21: 
			if(state == 0) {
				speedX = 0;
				velY = 0;
				speedX += 6<<10;
				setState(1 | stateFlags);
			}
			break;
		case 39:
			if(state == 0) {
				speedX = 0;
				velY = 0;
				speedX += 6<<10;
				setState(1);
			}
			break;
		}
	}

	/**
	 * Returns false on every path; only sprite types 0 and 17 reach the shared poolIndex 15 step,
	 * type 15 only removes a type 13, and other types are ignored.
	 */
	public final boolean collidesWith(Actor2 sprite) {
		boolean b = false;
		switch(sprite.type) {
		case 0: 
			switch(type) {
			case 18: 
				// Without boostActive the press is consumed and game state 19 is set unless the
				// sprite is in action 1; with it, the boost is consumed and the switch works.
				if(extraA == 1)
				{
					if(Player2.boostActive == false)
					{
						Player2.usePressed = false;
						if(sprite.state != 1)
							GameScreen.gameState = 19;
					}
					else {
						Player2.boostActive = false;
						if(Player2.usePressed == true)
						{
							// Order matters: from action 0 with links 2 and 1 set, link 2 sets
							// action 1, so link 1's check fails and it is not activated.
							if(linkIndex2 != 0)
							{
								if(state == 0)
								{
									setState(1);
									activateLinked(linkIndex2);
								}
								else if(state == 1)
								{
									setState(0);
									activateLinked(linkIndex2);
								}
							}
							if(linkIndex1 != 0 && state != 1)
							{
								setState(1);
								activateLinked(linkIndex1);
							}
							if(linkIndex3 != 0 && state != 1)
							{
								setState(1);
								activateLinked(linkIndex3);
							}
						}
						Player2.usePressed = false;
					}
				}
				else {
					if(Player2.usePressed == true)
					{
						if(linkIndex2 != 0)
						{
							if(state == 0)
							{
								setState(1);
								activateLinked(linkIndex2);
							}
							else if(state == 1)
							{
								setState(0);
								activateLinked(linkIndex2);
							}
						}
						if(linkIndex1 != 0 && state != 1)
						{
							setState(1);
							activateLinked(linkIndex1);
						}
						if(linkIndex3 != 0 && state != 1)
						{
							setState(1);
							activateLinked(linkIndex3);
						}
						Player2.usePressed = false;
					}
				}
				break;
			case 19: 
				remove();
				break;
			case 22: 
				remove();
				break;
			case 39: 
				remove();
				break;
			case 23: 
				remove();
				break;
			}
			break;
		case 17: 
			break;
		case 15: 
			if(type == 13) {
				remove();
			}
			return b;
		default: 
			return b;
		}
		// Both sprite types 0 and 17 give poolIndex 15 the same 0 to 1 or 2 to 3 advance as a
		// switch gives type 17.
		if(poolIndex == 15)
		{
			if(state == 0) {
				if(GameScreen.soundEnabled)
					if(!ByteUtil.isSoundPlaying())
						ByteUtil.playSound(3, 1);
				setState(1);
			}
			if(state == 2) {
				if(GameScreen.soundEnabled)
					if(!ByteUtil.isSoundPlaying())
						ByteUtil.playSound(3, 1);
				setState(3);
			}
		}
		return b;
	}

	/**
	 * A null pool entry is ignored; a type 25 is hidden with no way to unhide it here, a type 16
	 * toggles between held and released, and a type 17 advances 0 to 1 or 2 to 3.
	 */
	private void activateLinked(int index) {
		if(ObjectPool.objects[index] == null) {
			return;
		}
		else {
			switch(ObjectPool.objects[index].type) {
			case 25:
				hideObject(ObjectPool.objects[index]);
				break;
			case 16:
				if(clearIfHeld(ObjectPool.objects[index])) {
					holdObject(ObjectPool.objects[index]);
				}
				else releaseObject(ObjectPool.objects[index]);
				break;
			case 17:
				if(ObjectPool.objects[index].state == 0) {
					ObjectPool.objects[index].setState(1);
				}
				if(ObjectPool.objects[index].state == 2) {
					ObjectPool.objects[index].setState(3);
				}
				break;
			}
		}
	}

	/**
	 * The parameter hides the kind field; the result is true only for 22 while this object is in
	 * action 1.
	 */
	public final boolean isFullRefill(int kind) {
		boolean b = false;
		if(kind == 22) {
			if(state == 1) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * Tests the target's pixel x and bottom edge against this object's box, bounds inclusive; a
	 * target bottom exactly on this object's bottom still counts.
	 */
	public final boolean overlapsPlayer(Actor2 target) {
		boolean b = false;
		int left = (posX >> 10) + leftEdge;
		int right = (posX >> 10) + rightEdge;
		int top = (posY >> 10) + topEdge;
		int bottom = (posY >> 10) + bottomEdge;
		int targetX = target.posX >> 10;
		int targetY = (target.posY >> 10) + target.bottomEdge;
		if(targetX >= left && targetX <= right &&
				targetY >= top && targetY <= bottom) {
			b = true;
		}
		return b;
	}

	/**
	 * Entry 2 accumulates speedX while entries 1, 3 and 4 are overwritten; entry 0 is untouched.
	 * topEdge times 1024 turns pixels into fixed point.
	 */
	public final void fillBounds(int[] entries) {
		entries[1] = posY + topEdge * 1024;
		entries[2] += speedX;
		entries[3] = velY;
		entries[4] = speedX;
	}

}
