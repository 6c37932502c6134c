/*
 * Runs the per-frame behaviour of several enemy kinds and picks the rules by type. tick pairs a
 * state handler, which finishes animations, deaths and timed pauses, with a decision routine that
 * turns, walks and attacks by the player's distance; updatePosition then applies speed and
 * acceleration, checks floor, platform, ceiling and walls, and moves the actor. Player hits arrive
 * through isHitBy and collidesWith, which set hurt states and spend charge; once charge is gone
 * the state handlers blink, score, drop an item by weaponKind and remove the actor. Spawning
 * reuses an actor through spawnAttackAt, spawnAt and placeAt, and removal of a spawned actor
 * lowers the static shotCount and the registry's enemyCount again. State values carry bit 31 as
 * the left-facing flag, and every actor can also be a platform that others ride through
 * landOnPlatform and fillBounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy and boss actor covering many entity types (1-9, 14, 15, 38; some methods also handle 30),
 * chosen by type. It also acts as a Platform that other actors can stand on. Positions and speeds
 * are fixed point with 10 fractional bits, so 1024 is one unit and 10240 is 10 units. The field
 * posX is the horizontal axis and posY the vertical one, growing downward.
 */
public final class BossEnemy extends MovingEntity implements Platform {
	/**
	 * Frames spent in the landing state that follows a knockback (7, or 8 for types 8 and 9); any
	 * other state resets it to 0 in updatePosition. The state handlers send the actor back to
	 * state 0 once it reaches 7, unless charge is already spent.
	 */
	private int comboTimer;
	
	/**
	 * Climbs by one per frame in updatePosition and stops at 10. Hurt states set it to 0, and the
	 * decision routines only let the actor walk again once it is back at 10, so a hit keeps the
	 * actor from walking for about 10 frames after the hurt animation.
	 */
	private int cooldown;
	
	/**
	 * Set on the first frame a death state runs with charge at or below 0, when blinkTimer is set
	 * to 8; later frames wait for blinkTimer to fall below 2 before removing the actor. loadBytes
	 * and spawnAt clear it so a reused actor blinks again.
	 */
	private boolean deathStarted;
	
	/**
	 * For most types, consecutive frames in state 0 as counted in updatePosition; for type 5 it
	 * counts frames with speedX at 0. Decision routines need it to reach a per-type threshold,
	 * from 5 to 45 frames, before attacking, and set it to 0 when turning or going idle.
	 */
	private int idleCount;
	
	/**
	 * In the shown code only spawnAt sets it. When set, removing the actor also lowers
	 * registry.enemyCount and shotCount, so those counts only move for actors placed through
	 * spawnAt.
	 */
	private boolean locked;
	
	/**
	 * Remaining hit strength: 18 after construction, loadBytes or spawnAttackAt, lowered by
	 * consumeCharge and tested against 0 to begin death. paintHud draws it two pixels per point,
	 * so a full 18 fills 36 pixels.
	 */
	public int charge;
	
	/**
	 * Marks a forced pause begun by a decision routine when the player is far above or below;
	 * together with stateStartMillis it makes states 0 and 1 keep pausing set until 1000 ms have
	 * passed.
	 */
	private boolean finished;
	
	/**
	 * True while the actor drops through tile 2 after chooseRandomDropMove; bounceFrames ends it
	 * after 6 frames.
	 */
	private boolean bouncing;
	
	/**
	 * Frames since the current bounce began; held at 0 whenever no bounce is running.
	 */
	private int bounceFrames;
	
	/**
	 * Static tally shared by every instance: spawnAt adds one, and removal of a locked actor takes
	 * one away.
	 */
	public static int shotCount;
	
	/**
	 * Pool index of the last type-4 actor that touched the player, written by collidesWith.
	 */
	public static int lastHit;
	
	/**
	 * Static and rewritten by every instance's updatePosition from isMovementAllowed, so it holds
	 * the result of whichever actor updated last.
	 */
	public static boolean controlEnabled;
	
	/**
	 * While true, chooseFollowMove, chooseArcShotAttack, chooseStraightShotAttack and
	 * chooseGrabAttack return at once. Airborne, hurt and knockback states set it; state 0 clears
	 * it unless a timed forced pause is still running.
	 */
	private boolean pausing;
	
	/**
	 * Type 4 only: set when a player hit knocks it upward, so that its next landing in onIdle
	 * sends it to state 5, which updateWalkState ends with removal.
	 */
	private boolean pendingJump;
	
	public static int stepRate;
	
	/**
	 * Chooses what is left behind on death: 1 spawns effect 22, 2 spawns effect 19, 0 nothing.
	 * loadBytes reads it for drop-capable types, and spawnAt sets it to 0, so actors spawned
	 * through spawnAt drop nothing.
	 */
	private int weaponKind;
	
	/**
	 * Wall-clock start of the current forced pause, taken from System.currentTimeMillis.
	 */
	private long stateStartMillis;
	
	/**
	 * Time of the last strong hit on types 6 and 7; the return fire waits 1000 ms (type 6) or 300
	 * ms (type 7) counted from here, not from the end of the hurt animation.
	 */
	private long dropStartMillis;
	
	/**
	 * Second stage of the return fire for types 6 and 7: set when the hurt animation ends with
	 * dropArmed set, and cleared when the shot or flames go off. While it is set chooseFireAttack
	 * makes no decision, so the return fire is not overridden.
	 */
	private boolean dropReady;
	
	/**
	 * First stage of the return fire, set by a strong player hit on types 6 and 7.
	 */
	private boolean dropArmed;
	
	/**
	 * Attempts made by the running pickSpawnX search; spawnAttackAt resets it to 0 before each
	 * search so the 64-pick limit applies per spawn.
	 */
	private int spawnPicks;

	/**
	 * Starts on draw layer 4 with cooldown already at 10, so the actor may walk at once, and with
	 * its full charge of 18.
	 */
	public BossEnemy(int type, Animation animation) {
		super(type, animation);
		this.drawLayer = 4;
		this.cooldown = 10;
		this.charge = 18;
		stepRate = 4;
	}

	/**
	 * Calls the base loader first and then resets cooldown, charge, stepRate and deathStarted so a
	 * reused actor starts fresh; it returns true whatever the base call returned.
	 */
	public final boolean loadBytes(byte[] data) {
		super.loadBytes(data);
		// weaponKind comes from ByteUtil.readInt(data, 7, 1) only for types 1 to 3, 6 to 9, 15 and
		// 38; any other type keeps the value it already had.
		if(this.type == 15 || this.type == 1 || this.type == 2 || this.type == 3 || this.type == 38 || this.type == 8 || this.type == 9 || this.type == 6 || this.type == 7) {
			this.weaponKind = ByteUtil.readInt(data, 7, 1);
		}
		// Types 15 and 30 draw with drawLayer 0; every other type uses 4.
		if(this.type == 15 || this.type == 30) {
			this.drawLayer = 0;
		}else {
			this.drawLayer = 4;
		}
		this.cooldown = 10;
		this.charge = 18;
		stepRate = 4;
		this.deathStarted = false;
		return true;
	}

	/**
	 * Per-frame movement. This frame's step uses the speed from before acceleration is added, so a
	 * change in accel shows only on the next frame. The collision handlers below may rewrite stepX
	 * and stepY before they are applied at the end.
	 */
	public final void updatePosition() {
		this.beginUpdate();
		this.stepX = this.speedX;
		this.stepY = this.velY;
		this.speedX += this.accelX;
		// Each clamp acts only in the direction the acceleration pushes, so a speed written
		// outright by a decision routine, such as the 15.5-unit dash, is not cut back by these
		// lines while accelX is 0.
		if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
			this.speedX = this.maxSpeedX;
		}
		if (this.accelX < 0 && this.speedX < -this.maxSpeedX) {
			this.speedX = -this.maxSpeedX;
		}
		// Example with an accY of 1024: a leap starting at velY -17408 rises for 17 frames before
		// velY reaches 0, then falls until velY caps at maxVelY, such as 15872 (15.5 units per
		// frame).
		this.velY += this.accY;
		if (this.accY > 0 && this.velY > this.maxVelY) {
			this.velY = this.maxVelY;
		}
		if (this.accY < 0 && this.velY < -this.maxVelY) {
			this.velY = -this.maxVelY;
		}
		// Both wall tests run before the type-specific floor checks; for type 14 a wall hit ends
		// the flight in state 8 through the wall handlers.
		if (this.hitsRightWall()) {
			this.onWallHit();
		}
		if (this.hitsLeftWall()) {
			this.onLeftWallHit();
		}
		switch (this.type) {
			// Landing order is tile floor, then platform, then ceiling, else falling. Landing
			// while in knockback state 6 stops the slide and enters state 7; only a landing on
			// tiles shakes the screen vertically, and not while a vertical shake is already
			// running.
			case 1: 
				if(this.isOnGround()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				// comboTimer counts frames in state 7; the state handler returns the actor to
				// state 0 after 7 of them when charge remains.
				if(this.state != 7) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				// idleCount feeds the attack delay: type 1 swings after 5 idle frames in
				// chooseFollowMove.
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				// A bounce lasts 6 frames. While it is active, tile 2 stops counting as blocking
				// in isFloorTile.
				if(this.bouncing) {
					this.bounceFrames++;
					if(this.bounceFrames >= 6) {
						this.bouncing = false;
					}
				}else {
					this.bounceFrames = 0;
				}
				break;
			// Type 2 uses the same landing rules and counters as type 1, with knockback state 6
			// turning into landing state 7.
			case 2: 
				if(this.isOnGround()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state != 7) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				if(this.bouncing) {
					this.bounceFrames++;
					if(this.bounceFrames >= 6) {
						this.bouncing = false;
					}
				}else {
					this.bounceFrames = 0;
				}
				break;
			// Type 3 uses the same rules; a leap in state 3 or a strike in state 2 ends here
			// through onIdle when it touches down.
			case 3: 
				if(this.isOnGround()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state != 7) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				if(this.bouncing) {
					this.bounceFrames++;
					if(this.bounceFrames >= 6) {
						this.bouncing = false;
					}
				}else {
					this.bounceFrames = 0;
				}
				break;
			// Type 4 skips every floor and ceiling check while in state 2, so a grabbing actor
			// neither lands nor falls until the player reaches state 28 further down.
			case 4: 
				if(this.state != 2) {
					if(this.isOnGround()) {
						this.onIdle();
					}else if(this.landOnPlatform()) {
						this.onIdle();
					}else if(this.hitsHead()) {
						this.onHeadHit();
					}else {
						this.onFall();
					}
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				break;
			// Type 5 uses direct tile sweeps instead of the platform search and never calls
			// onFall, so moving off an edge changes nothing; its idleCount counts frames with no
			// horizontal speed rather than frames in state 0.
			case 5: 
				if(this.checkFloorBelow()) {
					this.onIdle();
				}else if(this.checkCeilingAbove()) {
					this.onHeadHit();
				}
				if(this.speedX == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				break;
			// Types 6 and 7 have no knockback landing state; onIdle leaves their death state 4
			// alone and otherwise returns them to idle.
			case 6:
			case 7: 
				if(this.isOnGround()) {
					this.onIdle();
				}else if(this.landOnPlatform()) {
					this.onIdle();
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				break;
			// Types 8 and 9 number their states one higher: knockback is state 7 and the landing
			// state is 8, where comboTimer counts.
			case 8: 
				if(this.isOnGround()) {
					if(this.state == 7) {
						this.speedX = 0;
						this.setState(8 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 7) {
						this.speedX = 0;
						this.setState(8 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state != 8) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				break;
			case 9: 
				if(this.isOnGround()) {
					if(this.state == 7) {
						this.speedX = 0;
						this.setState(8 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 7) {
						this.speedX = 0;
						this.setState(8 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state != 8) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				break;
			// Type 14 turns a first floor or platform touch (through onIdle) or a ceiling hit
			// (through onHeadHit) into its end state 8.
			case 14: 
				if(this.isOnGround()) {
					this.onIdle();
				}else if(this.landOnPlatform()) {
					this.onIdle();
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				break;
			// None of onIdle, onFall or onHeadHit has a branch for type 15, so the handlers it
			// reaches here change nothing.
			case 15: 
				if(this.isOnGround()) {
					this.onIdle();
				}else if(this.landOnPlatform()) {
					this.onIdle();
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				break;
			// Type 38 follows the type 1 landing rules and counters exactly.
			case 38: 
				if(this.isOnGround()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
						if(!this.screen.shakingY) {
							this.screen.startShake(false, true);
						}
					}else {
						this.onIdle();
					}
				}else if(this.landOnPlatform()) {
					if(this.state == 6) {
						this.speedX = 0;
						this.setState(7 | this.stateFlags);
					}else {
						this.onIdle();
					}
				}else if(this.hitsHead()) {
					this.onHeadHit();
				}else {
					this.onFall();
				}
				if(this.state != 7) {
					this.comboTimer = 0;
				}else {
					this.comboTimer++;
				}
				if(this.state == 0) {
					this.idleCount++;
				}else {
					this.idleCount = 0;
				}
				if(this.bouncing) {
					this.bounceFrames++;
					if(this.bounceFrames >= 6) {
						this.bouncing = false;
					}
				}else {
					this.bounceFrames = 0;
				}
				break;
		}
		// cooldown climbs back toward 10 one frame at a time after a hurt state has set it to 0.
		if(this.cooldown < 10) {
			this.cooldown++;
		}
		controlEnabled = this.isMovementAllowed();
		// The step, possibly rewritten above by floor, ceiling or platform code, is applied only
		// here, after every check has run.
		this.posX += this.stepX;
		this.posY += this.stepY;
		// Player state 28 releases a grabbing type-4 actor: state 2 becomes 3, which
		// updateWalkState treats as the airborne lunge.
		if(this.registry.player.getState() == 28) {
			switch (this.type) {
				case 0: 
					break;
				case 4: 
					if(this.state == 2) {
						this.setState(3 | this.stateFlags);
					}
					break;
			}
		}
	}

	/**
	 * Each type first advances its current state (animation ends, deaths, timers) and then decides
	 * its next move, so the decision sees this frame's state changes; type 4 decides first and
	 * updates afterwards. A paused actor stops and idles instead.
	 */
	public final void tick() {
		if(!this.paused) {
			switch (this.type) {
				case 1: 
					this.updateFollowState();
					this.chooseFollowMove();
					break;
				case 2: 
					this.updateStandState();
					this.chooseArcShotAttack();
					break;
				case 3: 
					this.updateLeaperState();
					this.chooseLeapAttack();
					break;
				case 4: 
					this.chooseGrabAttack();
					this.updateWalkState();
					break;
				case 5: 
					this.updateDropState();
					this.chooseDiveAttack();
					break;
				case 6: 
					this.updateFireState();
					this.chooseFireAttack();
					break;
				case 7: 
					this.updateShooterState();
					this.chooseShooterAttack();
					break;
				case 8: 
					this.updateDashState();
					this.chooseDashAttack();
					break;
				case 9: 
					this.updateBombDrop();
					this.chooseRunAttack();
					break;
				case 14: 
					this.updateLanding();
					this.steerTowardTarget();
					break;
				case 15: 
					this.updateBlockState();
					this.chooseBlockMove();
					break;
				case 38: 
					this.updateStraightShotState();
					this.chooseStraightShotAttack();
					break;
			}
		}else {
			this.speedX = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	/**
	 * Type 15's only decision is to push overlapping actors out of its box, once per tick.
	 */
	private void chooseBlockMove() {
		this.pushTargetsOut();
	}

	/**
	 * Applies this actor's slot-0 hitbox to the player (only when the player's type is 0) and then
	 * to every active pooled object. Enemy types are pushed out through BossEnemy.onHit, types 10
	 * and 100 through Player.clampToTarget, and type 14 is sent straight to state 8.
	 */
	public final void pushTargetsOut() {
		Actor2 player;
		if((player = this.registry.player).type == 0 && this.checkHitbox(player, this.stateWord)) {
			int left = this.animation.attackLeft[0];
			int right = this.animation.attackRight[0];
			int top = this.animation.attackTop[0];
			int bottom = this.animation.attackBottom[0];
			// Same mirroring rule as checkHitbox: bit 31 of stateWord flips left and right, and
			// bit 30 flips top and bottom. The box always comes from hitbox slot 0 here.
			if((this.stateWord & Integer.MIN_VALUE) != 0) {
				right = -(left = -right);
			}
			if((this.stateWord & 1073741824) != 0) {
				bottom = -(top = -bottom);
			}
			((Player2)player).clampToBlock(this, left, top, right, bottom);
		}
		// Pooled objects are scanned in index order up to ObjectPool.count; inactive slots are
		// skipped, and any type not listed, including other type-15 blocks, is left alone.
		for(int index = 0; index < ObjectPool.count; index++) {
			if(ObjectPool.objects[index].active) {
				switch (ObjectPool.objects[index].type) {
					case 1: 
					case 2: 
					case 3: 
					case 4: 
					case 5: 
					case 6: 
					case 7: 
					case 8: 
					case 9: 
					case 38: 
						if(this.checkHitbox(ObjectPool.objects[index], this.stateWord)) {
							int left = this.animation.attackLeft[0];
							int right = this.animation.attackRight[0];
							int top = this.animation.attackTop[0];
							int bottom = this.animation.attackBottom[0];
							if((this.stateWord & Integer.MIN_VALUE) != 0) {
								right = -(left = -right);
							}
							if((this.stateWord & 1073741824) != 0) {
								bottom = -(top = -bottom);
							}
							((BossEnemy)ObjectPool.objects[index]).onHit(this, left, top, right, bottom);
						}
						break;
					case 10: 
					case 100: 
						if(this.checkHitbox(ObjectPool.objects[index], this.stateWord)) {
							int left = this.animation.attackLeft[0];
							int right = this.animation.attackRight[0];
							int top = this.animation.attackTop[0];
							int bottom = this.animation.attackBottom[0];
							if((this.stateWord & Integer.MIN_VALUE) != 0) {
								right = -(left = -right);
							}
							if((this.stateWord & 1073741824) != 0) {
								bottom = -(top = -bottom);
							}
							((Player)ObjectPool.objects[index]).clampToTarget(this, left, top, right, bottom);
						}
						break;
					// A type-14 actor touching the box goes straight to state 8 here, without the
					// sound and speed reset of its other ends.
					case 14: 
						if(this.checkHitbox(ObjectPool.objects[index], this.stateWord)) {
							ObjectPool.objects[index].setState(8);
						}
						break;
				}
			}
		}
	}

	/**
	 * With a type-14 source this actor stops, plays sound 7 if no sound is playing and enters
	 * state 8. For other sources the box's edges, in units relative to the source, push this actor
	 * sideways to just outside the box.
	 */
	public final void onHit(Actor2 enemy, int left, int top, int right, int bottom) {
		switch (enemy.type) {
			case 14: 
				this.speedX = 0;
				this.velY = 0;
				this.accY = 0;
				if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(7, 1);
				}
				this.setState(8);
				break;
			default: 
				int reach;
				// reach is two thirds of the box's top offset made positive: a top of -30 gives a
				// reach of 20 units.
				if((reach = top * 2 / 3) < 0) {
					reach = -reach;
				}
				// An actor more than reach units above the source's origin counts as standing on
				// top and is not pushed. Example: source at y 200, actor at y 170 and reach 20
				// give a gap of 30, so no push.
				if(enemy.posY - this.posY >> 10 > reach) {
					return;
				}
				// Example: a source at x 100 units with left -12 gives leftX 88; an actor on the
				// left with rightEdge 8 is placed at x 79, its right edge at 87, one unit clear of
				// the box.
				int leftX = enemy.posX + (left << 10);
				int rightX = enemy.posX + (right << 10);
				if(this.posX < enemy.posX) {
					this.posX = leftX - (this.rightEdge + 1 << 10);
				}else {
					this.posX = rightX - (this.leftEdge - 1 << 10);
				}
				// stepX is zeroed too, so any step not yet applied by updatePosition does not
				// carry the actor back into the box.
				this.stepX = 0;
				this.speedX = 0;
				break;
		}
	}

	/**
	 * The low 16 bits of frame pick the hitbox row; bit 31 mirrors it left to right and bit 30 top
	 * to bottom by negating and swapping the edges, so left -10 and right 20 become -20 and 10. A
	 * row with zero width or height has no box and never hits. Edges are whole units, offset by
	 * this actor's position in units before enemy.intersects tests the rectangle.
	 */
	public final boolean checkHitbox(Actor2 enemy, int frame) {
		int index = frame & '\uffff';
		int right;
		int left;
		if((frame & Integer.MIN_VALUE) == 0) {
			left = super.animation.attackLeft[index];
			right = super.animation.attackRight[index];
		}else {
			left = -super.animation.attackRight[index];
			right = -super.animation.attackLeft[index];
		}
		int bottom;
		int top;
		if((frame & 1073741824) == 0) {
			top = super.animation.attackTop[index];
			bottom = super.animation.attackBottom[index];
		}else {
			top = -super.animation.attackBottom[index];
			bottom = -super.animation.attackTop[index];
		}
		if(left == right || top == bottom) {
			return false;
		}
		int fromX = left + (this.posX >> 10);
		int toX = right + (this.posX >> 10);
		return enemy.intersects(fromX, top + (this.posY >> 10), toX, bottom + (this.posY >> 10));
	}

	/**
	 * Type 15 applies contacts every tick. State 2 is its broken state, set by isHitBy once charge
	 * runs out; removal waits for that animation, and the drop follows weaponKind like the
	 * enemies' but no score is added.
	 */
	private void updateBlockState() {
		this.applyContacts();
		switch (this.state) {
			case 2: 
				if(super.animDone) {
					this.remove();
					if(this.weaponKind == 0) {
					}else if(this.weaponKind == 1) {
						int roll;
						if((roll = ByteUtil.random(2)) == 0) {
							this.spawnEffect(22, 0, this.posX, this.posY - 10240);
							break;
						}else if(roll == 1) {
							this.spawnEffect(22, 0, this.posX, this.posY - 10240);
							break;
						}
						break;
					}else if(this.weaponKind == 2) {
						this.spawnEffect(19, 0, this.posX, this.posY - 10240);
					}
				}
				break;
		}
	}

	private void steerTowardTarget() {
		// Aims at a point 20 units above the player. To the right, state 2 is chosen when the
		// horizontal gap is over twice the vertical one, 1 or 3 for the diagonal bands, and 0 or 4
		// when the vertical gap is over twice the horizontal; to the left the bands give 6, 7 or
		// 5, and 0 or 4. Up or down follows whether the player's y is above or below this actor's.
		// State 8 is never replaced, and with no horizontal gap at all the state stays. Example:
		// gaps of 40 and 25 units fall in a diagonal band.
		if(this.registry.player.posX - this.posX > 0) {
			if(Math.abs(this.registry.player.posX - this.posX) > Math.abs(this.registry.player.posY - 20480 - this.posY) * 2) {
				if(this.state != 2 && this.state != 8) {
					this.setState(2);
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) > Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 3 && this.state != 8) {
						this.setState(3);
					}
				}else {
					if(this.state != 1 && this.state != 8) {
						this.setState(1);
					}
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) < Math.abs(this.registry.player.posY - 20480 - this.posY) && Math.abs(this.registry.player.posX - this.posX) * 2 >= Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 3 && this.state != 8) {
						this.setState(3);
					}
				}else {
					if(this.state != 1 && this.state != 8) {
						this.setState(1);
					}
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) * 2 < Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 4 && this.state != 8) {
						this.setState(4);
					}
				}else {
					if(this.state != 0 && this.state != 8) {
						this.setState(0);
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 0) {
			if(Math.abs(this.registry.player.posX - this.posX) > Math.abs(this.registry.player.posY - 20480 - this.posY) * 2) {
				if(this.state != 6 && this.state != 8) {
					this.setState(6);
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) > Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 5 && this.state != 8) {
						this.setState(5);
					}
				}else {
					if(this.state != 7 && this.state != 8) {
						this.setState(7);
					}
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) < Math.abs(this.registry.player.posY - 20480 - this.posY) && Math.abs(this.registry.player.posX - this.posX) * 2 >= Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 5 && this.state != 8) {
						this.setState(5);
					}
				}else {
					if(this.state != 7 && this.state != 8) {
						this.setState(7);
					}
				}
			}else if(Math.abs(this.registry.player.posX - this.posX) * 2 < Math.abs(this.registry.player.posY - 20480 - this.posY)) {
				if(this.registry.player.posY > this.posY) {
					if(this.state != 4 && this.state != 8) {
						this.setState(4);
					}
				}else {
					if(this.state != 0 && this.state != 8) {
						this.setState(0);
					}
				}
			}
		}
		// Speed is written outright each frame, not accelerated: 4 units per frame when more than
		// 48 units away, 8 units per frame within 48, and 0 within 4. Example: 30 units away gives
		// 8192, 60 units away gives 4096.
		if(Math.abs(this.registry.player.posX - this.posX) > 4096) {
			if(this.registry.player.posX - this.posX > 0) {
				this.speedX = 4096;
				if(this.registry.player.posX - this.posX < 49152) {
					this.speedX = 8192;
				}
			}else {
				this.speedX = -4096;
				if(this.posX - this.registry.player.posX < 49152) {
					this.speedX = -8192;
				}
			}
		}else {
			this.speedX = 0;
		}
		// The vertical chase uses the same bands on the gap to the point 20 units above the
		// player.
		if(Math.abs(this.registry.player.posY - 20480 - this.posY) > 4096) {
			if(this.registry.player.posY - 20480 - this.posY > 0) {
				this.velY = 4096;
				if(this.registry.player.posY - 20480 - this.posY < 49152) {
					this.velY = 8192;
				}
			}else {
				this.velY = -4096;
				if(this.posY - (this.registry.player.posY - 20480) < 49152) {
					this.velY = -8192;
				}
			}
		}else {
			this.velY = 0;
		}
	}

	/**
	 * accY is cleared every tick, so type 14 floats on whatever velY steerTowardTarget sets.
	 * Contacts stop once it is in state 8, and it is removed when that animation ends or passes
	 * step 6, whichever comes first; no score is added.
	 */
	private void updateLanding() {
		this.accY = 0;
		if(this.state != 8) {
			this.applyContacts();
		}
		switch (this.state) {
			case 8: 
				if(super.animDone) {
					this.remove();
					if(this.locked) {
						this.registry.enemyCount--;
						shotCount--;
					}
				}else if(super.animStep > 6) {
					this.remove();
					if(this.locked) {
						this.registry.enemyCount--;
						shotCount--;
					}
				}
				break;
		}
	}

	/**
	 * Decision routine for type 38. It uses the pause rules of chooseFollowMove and fires a shot
	 * straight forward from 38 units up within 80 units after 40 idle frames.
	 */
	private void chooseStraightShotAttack() {
		if(this.pausing) {
			return;
		}
		// A player more than 16 units above who is in state 0 starts a one-second forced pause
		// with a random start move; one more than 50 units below starts a pause with a random
		// drop. When the player is that far away in any other state, nothing else is decided this
		// frame.
		if(this.posY - this.registry.player.posY > 16384) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomStart();
				return;
			}
		}else if(this.registry.player.posY - this.posY > 51200) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomDropMove();
				return;
			}
		}else if(this.registry.player.posX - this.posX > 10240) {
			// Player more than 10 units to the right. Facing left, the actor turns right unless it
			// is hurt; within 80 units it stands and fires once idle for 40 frames; farther away
			// it walks right at 3 units per frame once the cooldown allows.
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 5 && this.state != 6) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 81920 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}else if(super.animDone && this.canAttack()) {
						if(this.idleCount >= 40) {
							this.setState(2 | this.stateFlags);
							// The shot starts 14 units ahead and 38 units above the actor and
							// moves 8 units per frame straight forward with no vertical speed.
							this.spawnWithVelocity(21, 0, this.posX + 14336, this.posY - 38912, 8192, 0, 8192, 0);
							return;
						}
					}
				}else {
					this.speedX = 3072;
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 81920 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}else if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 40) {
								this.setState(2 | this.stateFlags);
								// The left shot carries this actor's flags, so its state includes
								// the left-facing bit, and it starts 14 units to the left moving
								// at -8 units per frame.
								this.spawnWithVelocity(21, 0 | this.stateFlags, this.posX - 14336, this.posY - 38912, -8192, 0, -8192, 0);
								return;
							}
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 5 && this.state != 6) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 7) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	/**
	 * State handler for type 38. It mirrors updateFollowState, including the 1000 ms wait after a
	 * forced pause and the blinking death sequence.
	 */
	private void updateStraightShotState() {
		switch (this.state) {
			case 0: 
				// A forced pause holds pausing until 1000 ms after stateStartMillis; without one,
				// reaching state 0 clears pausing straight away.
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
					break;
				}
				this.pausing = false;
				break;
			case 1: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
				}
				break;
			case 2: 
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				break;
			case 3: 
				this.pausing = true;
				break;
			case 5: 
				// cooldown is set to 0 whenever it stands at 10 during the hurt animation, so
				// walking stays blocked for up to 10 frames after the animation ends.
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					// On finishing, the actor is shifted 9 units toward its facing side before
					// returning to state 0.
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 6: 
				this.pausing = true;
				break;
			case 7: 
				this.pausing = true;
				// With charge spent the death sequence runs: blink first, then score, drop and
				// removal. Otherwise 7 frames in this landing state return the actor to state 0.
				if(this.charge <= 0) {
					this.comboTimer = 0;
					// the first pass starts the blink, removal waits until it runs out
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						// weaponKind 1 rolls ByteUtil.random(2) to pick variant 0 or 1 of effect
						// 22, and 2 spawns effect 19; either appears 10 units above the actor's
						// position.
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 1, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						// Only actors placed through spawnAt lower the registry's enemyCount and
						// shotCount on removal.
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	private void chooseDiveAttack() {
		// Type 5 keeps its height relative to a grounded player: it climbs 3 units per frame while
		// the player is less than 97 units below it, sinks while the player is more than 105 units
		// below, and holds between. While the player is off the ground velY is left as it was.
		if(this.registry.player.onGround) {
			if(this.registry.player.posY - this.posY < 99328) {
				this.velY = -3072;
			}else if(this.registry.player.posY - this.posY > 107520) {
				this.velY = 3072;
			}else {
				this.velY = 0;
			}
		}
		// Range is 70 units and the wait 30 idle frames; the drop leaves from 4 units below the
		// actor, moving 8 units per frame forward and 8 down.
		if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0) {
				if(this.facingLeft) {
					this.idleCount = 0;
					this.setIdleAction(0);
					return;
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 71680 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 0) {
						if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 30) {
								this.setState(1 | this.stateFlags);
								this.spawnWithVelocity(39, 0, this.posX + 0, this.posY + 4096, 8192, 8192, 8192, 8192);
								return;
							}
						}
					}
				}else {
					// Out of range, type 5 moves in state 0 at 3 units per frame once the cooldown
					// is back at 10, since it has no separate walk state.
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.speedX = 3072;
						this.cooldown = 10;
						this.setState(0 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0) {
				if(!this.facingLeft) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}else if(Math.abs(this.posX - this.registry.player.posX) <= 71680 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 0) {
						if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 30) {
								this.setState(1 | this.stateFlags);
								this.spawnWithVelocity(39, 0 | this.stateFlags, this.posX - 0, this.posY + 4096, -8192, 8192, -8192, 8192);
								return;
							}
						}
					}
				}else {
					this.speedX = -3072;
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.cooldown = 10;
						this.setState(0 | this.stateFlags);
						return;
					}
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 2) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	/**
	 * State 1 is the attack; when it ends both speeds are cleared and the actor goes idle. State
	 * 2, set by any player hit in isHitBy, ends with score 50 and removal, as type 5 spends no
	 * charge.
	 */
	private void updateDropState() {
		switch (this.state) {
			case 1: 
				if(super.animDone) {
					this.speedX = 0;
					this.velY = 0;
					this.idleCount = 0;
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 2: 
				if(super.animDone) {
					this.addScore();
					this.remove();
					if(this.locked) {
						this.registry.enemyCount--;
						shotCount--;
					}
				}
				break;
		}
	}

	private void chooseRunAttack() {
		// Type 9 ignores a player more than 48 units away vertically. Within 100 units it waits 25
		// idle frames and enters windup state 2; the projectile itself is launched by
		// updateBombDrop when the windup ends.
		if(Math.abs(this.registry.player.posY - this.posY) > 49152) {
			return;
		}
		if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 6 && this.state != 7) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 102400 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}else if(super.animDone && this.canAttack()) {
						if(this.idleCount >= 25) {
							this.setState(2 | this.stateFlags);
							return;
						}
					}
				}else {
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.speedX = 3072;
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 102400 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}else if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 25) {
								this.setState(2 | this.stateFlags);
								return;
							}
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 6 && this.state != 7) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 8) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	private void updateBombDrop() {
		switch (this.state) {
			case 2: 
				// End of the windup: sound 8, state 3, and a kind-13 projectile 14 units ahead and
				// 18 units above the actor, moving 14 units per frame forward.
				if(super.animDone) {
					if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
						ByteUtil.playSound(8, 1);
					}
					this.setState(3 | this.stateFlags);
					if(this.facingLeft) {
						this.spawnWithVelocity(13, 0 | this.stateFlags, this.posX - 14336, this.posY - 18432, -14336, 0, -14336, 0);
					}else {
						this.spawnWithVelocity(13, 0, this.posX + 14336, this.posY - 18432, 14336, 0, 14336, 0);
					}
					return;
				}
				break;
			case 3: 
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				break;
			// Hurt and death use states 6 to 8 for types 8 and 9, each one higher than for types 1
			// to 3, with the same timing rules.
			case 6: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 7: 
				this.pausing = true;
				break;
			case 8: 
				this.pausing = true;
				if(this.charge <= 0) {
					this.comboTimer = 0;
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 1, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	private void chooseDashAttack() {
		if(Math.abs(this.registry.player.posY - this.posY) > 49152) {
			return;
		}
		// While dashing in state 3 no decision is made. Within 100 units the windup starts after
		// 15 idle frames; the 48-unit vertical gate above applies first.
		if(this.state == 3) {
		}else if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 6 && this.state != 7) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 102400 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}else if(super.animDone && this.canAttack()) {
						if(this.idleCount >= 15) {
							this.setState(2 | this.stateFlags);
							return;
						}
					}
				}else {
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.speedX = 3072;
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 102400 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}else if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 15) {
								this.setState(2 | this.stateFlags);
								return;
							}
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 6 && this.state != 7) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 8) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	private void updateDashState() {
		switch (this.state) {
			case 2: 
				// Windup done: the dash runs at 15.5 units per frame in the facing direction and
				// lasts as long as the state 3 animation.
				if(super.animDone) {
					if(this.facingLeft) {
						this.speedX = -15872;
					}else {
						this.speedX = 15872;
					}
					this.setState(3 | this.stateFlags);
					return;
				}
				break;
			case 3: 
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				// applyContacts runs only during the dash state here, once per frame until that
				// animation ends.
				this.applyContacts();
				return;
			case 6: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 7: 
				this.pausing = true;
				break;
			case 8: 
				this.pausing = true;
				if(this.charge <= 0) {
					this.comboTimer = 0;
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 1, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	private void chooseShooterAttack() {
		if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 3 && this.state != 4) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 92160 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone && this.canAttack() && this.idleCount >= 40) {
						this.setState(2 | this.stateFlags);
						this.spawnWithVelocity(7, 2, this.posX + 33792, this.posY - 33792, 4096, 0, 8192, 0);
						return;
					}
				}else {
					this.speedX = 3072;
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 92160 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone && this.canAttack() && this.idleCount >= 40) {
							this.setState(2 | this.stateFlags);
							// The left shot passes state 6 where the right one passes 2, with the
							// same positive speed values.
							this.spawnWithVelocity(7, 6, this.posX - 33792, this.posY - 33792, 4096, 0, 8192, 0);
							return;
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 3 && this.state != 4) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 4) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	private void updateShooterState() {
		switch (this.state) {
			case 0: 
				// fire back shortly after recovering from a strong hit
				if(this.dropReady && System.currentTimeMillis() - this.dropStartMillis >= 300L) {
					this.dropReady = false;
					if(this.facingLeft) {
						this.setState(2 | this.stateFlags);
						this.spawnWithVelocity(7, 6, this.posX - 33792, this.posY - 33792, 4096, 0, 8192, 0);
						return;
					}
					this.setState(2 | this.stateFlags);
					this.spawnWithVelocity(7, 2, this.posX + 33792, this.posY - 33792, 4096, 0, 8192, 0);
				}
				break;
			case 2: 
				if(super.animDone) {
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				break;
			// Hurt state 3: when it ends after a strong hit, dropArmed becomes dropReady, so state
			// 0 fires back once 300 ms have passed since the hit.
			case 3: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.dropArmed) {
						this.dropArmed = false;
						this.dropReady = true;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			// Death state 4: while its animation runs, velY and accY are held at 0 so the actor
			// hangs in place; at its end, with charge spent, it drops by weaponKind, adds score
			// 100 and is removed.
			case 4: 
				if(super.animDone) {
					if(this.charge <= 0) {
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 1, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						this.addScore();
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				this.velY = 0;
				this.accY = 0;
				return;
		}
	}

	private void chooseFireAttack() {
		// Type 6 uses the same 48-unit vertical gate, makes no decision while return fire is
		// pending, and lays flames after 45 idle frames within 75 units.
		if(Math.abs(this.registry.player.posY - this.posY) > 49152) {
			return;
		}
		if(this.dropReady) {
			return;
		}
		if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 3 && this.state != 4) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 76800 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone && this.canAttack() && this.idleCount >= 45) {
						this.setState(2 | this.stateFlags);
						this.spawnFlamesRight();
						return;
					}
				}else {
					this.speedX = 3072;
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 76800 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone && this.canAttack() && this.idleCount >= 45) {
							this.setState(2 | this.stateFlags);
							this.spawnFlamesLeft();
							return;
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 3 && this.state != 4) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 4) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	private void updateFireState() {
		switch (this.state) {
			case 0: 
				// Return fire comes 1000 ms after the strong hit, in the direction the actor faces
				// when it goes off.
				if(this.dropReady && System.currentTimeMillis() - this.dropStartMillis >= 1000L) {
					this.dropReady = false;
					if(this.facingLeft) {
						this.setState(2 | this.stateFlags);
						this.spawnFlamesLeft();
						return;
					}
					this.setState(2 | this.stateFlags);
					this.spawnFlamesRight();
				}
				break;
			case 2: 
				if(super.animDone) {
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				break;
			case 3: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.dropArmed) {
						this.dropArmed = false;
						this.dropReady = true;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 4: 
				if(super.animDone) {
					if(this.charge <= 0) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 1, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				this.velY = 0;
				this.accY = 0;
				return;
		}
	}

	// Lays a row of flames to the left, up to the first blocking tile or the screen edge.
	private void spawnFlamesLeft() {
		int startX = this.posX - 16384;
		int leftBound = this.screen.cameraX;
		int tileX;
		// Scans tile columns leftward at flame height, 14 units above posY, from 16 units out to
		// the camera's left edge; on a blocking tile the stop point is moved 16 units right of
		// that column.
		for(tileX = startX >> 10; tileX >= leftBound >> 10; tileX--) {
			if(this.isFloorTile(this.tileMap.tileAt(tileX, this.posY - 14336 >> 10))) {
				tileX = tileX * 16 / 16 + 16;
				break;
			}
		}
		// This loop is used when a blocking column was found on screen. When the scan ran past the
		// edge, tileX ends one column left of it, this test fails, and the camera edge bounds the
		// row instead.
		if(tileX << 10 >= leftBound) {
			for(int step = 0; this.posX - 16384 - (step * 12 << 10) > tileX << 10; step++) {
				this.spawnEffect(37, 1, this.posX - 16384 - (step * 12 << 10), this.posY - 14336);
			}
			return;
		}
		// Flames are 12 units apart, starting 16 units from the actor. Example: posX 200 with the
		// camera at 100 gives flames at 184, 172 and so on down to 112, seven in all; the next, at
		// 100, is not past the edge.
		for(int step = 0; this.posX - 16384 - (step * 12 << 10) > leftBound; step++) {
			this.spawnEffect(37, 1, this.posX - 16384 - (step * 12 << 10), this.posY - 14336);
		}
	}

	// Lays a row of flames to the right, up to the first blocking tile or the screen edge.
	private void spawnFlamesRight() {
		int startX = this.posX + 16384;
		int rightBound = this.screen.cameraX + this.screen.viewWidthFixed;
		int tileX;
		// Scans rightward to the camera's right edge at cameraX plus viewWidthFixed and stops
		// exactly at the first blocking column.
		for(tileX = startX >> 10; tileX <= rightBound >> 10; tileX++) {
			if(this.isFloorTile(this.tileMap.tileAt(tileX, this.posY - 14336 >> 10))) {
				tileX = tileX * 16 / 16;
				break;
			}
		}
		// If the scan ran to the edge, the row is bounded by the edge; otherwise flames stop
		// before the blocking column. Example: posX 100 with a wall column at 150 gives flames at
		// 116, 128 and 140.
		if(tileX << 10 >= rightBound) {
			for(int step = 0; this.posX + 16384 + (step * 12 << 10) < rightBound; step++) {
				this.spawnEffect(37, 1, this.posX + 16384 + (step * 12 << 10), this.posY - 14336);
			}
			return;
		}
		for(int step = 0; this.posX + 16384 + (step * 12 << 10) < tileX << 10; step++) {
			this.spawnEffect(37, 1, this.posX + 16384 + (step * 12 << 10), this.posY - 14336);
		}
	}

	private void chooseLeapAttack() {
		// The same forced-pause rules as the other ground types come first, without checking
		// pausing; horizontal decisions are made only while on the ground.
		if(this.posY - this.registry.player.posY > 16384) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomStart();
				return;
			}
		}else if(this.registry.player.posY - this.posY > 51200) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomDropMove();
				return;
			}
		}else if(super.onGround) {
			if(this.registry.player.posX - this.posX > 10240) {
				if(this.state == 0 || this.state == 1) {
					if(this.facingLeft) {
						if(this.state != 5 && this.state != 6) {
							this.idleCount = 0;
							this.setIdleAction(0);
							return;
						}
					}else if(Math.abs(this.registry.player.posX - this.posX) <= 61440 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						// After 10 idle frames within 60 units it leaps: 8 units per frame
						// forward, 17 units per frame up, with the fall capped at 15.5 units per
						// frame.
						if(super.animDone && this.canAttack() && this.idleCount >= 10) {
							if(this.facingLeft) {
								this.speedX = -8192;
								this.maxSpeedX = -8192;
							}else {
								this.speedX = 8192;
								this.maxSpeedX = 8192;
							}
							this.velY = -17408;
							this.maxVelY = 15872;
							this.setState(3 | this.stateFlags);
							return;
						}
					}else {
						this.speedX = 3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}
			}else if(this.posX - this.registry.player.posX > 10240) {
				if(this.state == 0 || this.state == 1) {
					if(this.facingLeft) {
						if(Math.abs(this.posX - this.registry.player.posX) <= 61440 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
							this.speedX = 0;
							if(this.state == 1) {
								this.setIdleAction(this.stateFlags);
								return;
							}
							if(super.animDone && this.canAttack() && this.idleCount >= 10) {
								if(this.facingLeft) {
									this.speedX = -8192;
									this.maxSpeedX = -8192;
								}else {
									this.speedX = 8192;
									this.maxSpeedX = 8192;
								}
								this.velY = -17408;
								this.maxVelY = 15872;
								this.setState(3 | this.stateFlags);
								return;
							}
						}else {
							this.speedX = -3072;
							if(this.cooldown < 10) {
								this.setIdleAction(this.stateFlags);
								return;
							}
							if(super.animDone) {
								this.cooldown = 10;
								this.setState(1 | this.stateFlags);
								return;
							}
						}
					}else if(this.state != 5 && this.state != 6) {
						this.idleCount = 0;
						this.setIdleAction(Integer.MIN_VALUE);
						return;
					}
				}
			}else if(super.animDone && this.state != 0 && this.state != 7) {
				this.speedX = 0;
				this.idleCount = 0;
				this.setIdleAction(this.stateFlags);
			}
		}
	}

	private void updateLeaperState() {
		switch (this.state) {
			case 0: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
					break;
				}
				this.pausing = false;
				break;
			case 1: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
				}
				break;
			case 2: 
				// State 2 is the strike that follows a leap: contacts apply every frame, and it
				// ends through onIdle when the actor lands.
				this.applyContacts();
				return;
			case 3: 
				// Mid-leap, once within 10 units of the player horizontally, the actor stops
				// drifting and switches to the strike. The vertical test adds 450 units to the
				// player's y, so it passes unless this actor is more than 434 units below the
				// player.
				if(Math.abs(this.registry.player.posX - this.posX) < 10240 && this.registry.player.posY + 460800 - this.posY > 16384) {
					this.speedX = 0;
					this.setState(2 | this.stateFlags);
					return;
				}
				break;
			case 5: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 6: 
				this.pausing = true;
				break;
			case 7: 
				this.pausing = true;
				if(this.charge <= 0) {
					this.comboTimer = 0;
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	private void updateStandState() {
		switch (this.state) {
			case 0: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
					break;
				}
				this.pausing = false;
				break;
			case 1: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
				}
				break;
			// State 2 is the throw; the shot was already spawned by chooseArcShotAttack, and the
			// actor returns to idle when the animation ends.
			case 2: 
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				break;
			case 3: 
				this.pausing = true;
				return;
			case 5: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 6: 
				this.pausing = true;
				break;
			case 7: 
				this.pausing = true;
				if(this.charge <= 0) {
					this.comboTimer = 0;
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							this.registry.enemyCount--;
							shotCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	private void chooseArcShotAttack() {
		if(this.pausing) {
			return;
		}
		if(this.posY - this.registry.player.posY > 16384) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomStart();
				return;
			}
		}else if(this.registry.player.posY - this.posY > 51200) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomDropMove();
				return;
			}
		}else if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 5 && this.state != 6) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 81920 && Math.abs(this.registry.player.posX - this.posX) > 10240) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}else if(super.animDone && this.canAttack()) {
						if(this.idleCount >= 40) {
							this.setState(2 | this.stateFlags);
							// The arc shot starts 12 units ahead and 40 units up, moving 8 units
							// per frame forward and 8 up, with caps of 6 forward and 15.5
							// downward; the left shot negates the horizontal values.
							this.spawnWithVelocity(12, 0, this.posX + 12288, this.posY - 40960, 8192, -8192, 6144, 15872);
							return;
						}
					}
				}else {
					this.speedX = 3072;
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 81920 && Math.abs(this.posX - this.registry.player.posX) > 10240) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}else if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 40) {
								this.setState(2 | this.stateFlags);
								this.spawnWithVelocity(12, 0, this.posX - 12288, this.posY - 40960, -8192, -8192, -6144, 15872);
								return;
							}
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 5 && this.state != 6) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 7) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	public final void updateWalkState() {
		switch (this.state) {
			case 0: 
				this.pausing = false;
				// While the idle animation plays, type 4 is held still.
				if(!super.animDone) {
					this.speedX = 0;
				}
				break;
			case 2: 
				break;
			// State 3 is the lunge begun by startDashAttack: contacts apply, and once the
			// animation ends while still airborne the forward speed is held at 8 units per frame.
			case 3: 
				this.pausing = true;
				this.applyContacts();
				if(super.animDone && !super.onGround) {
					if(this.facingLeft) {
						this.speedX = -8192;
						break;
					}else {
						this.speedX = 8192;
						break;
					}
				}
				break;
			// State 5 follows a landing with pendingJump set or a call to onKnockback; it plays
			// sound 7 from animation step 3 when sound is free and ends with score 20 and removal.
			case 5: 
				if(super.animDone) {
					this.addScore();
					this.remove();
					if(this.locked) {
						this.registry.enemyCount--;
						shotCount--;
					}
				}else if(super.animStep > 2 && GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(7, 1);
				}
				break;
		}
	}

	public final void updateFollowState() {
		switch (this.state) {
			case 0: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
						return;
					}
					break;
				}
				this.pausing = false;
				break;
			case 1: 
				if(this.finished) {
					if(System.currentTimeMillis() - this.stateStartMillis >= 1000L) {
						this.finished = false;
						this.pausing = false;
					}
				}
				break;
			// State 2 is the melee attack: contacts apply every frame until the animation ends,
			// then the actor goes idle.
			case 2: 
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleAction(this.stateFlags);
					return;
				}
				this.applyContacts();
				break;
			case 3: 
				this.pausing = true;
				break;
			case 5: 
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				if(super.animDone) {
					this.speedX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					}else {
						this.posX += 9216;
					}
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
			case 6: 
				this.pausing = true;
				break;
			case 7: 
				this.pausing = true;
				if(this.charge <= 0) {
					this.comboTimer = 0;
					if(!this.deathStarted) {
						this.blinkTimer = 8;
						this.deathStarted = true;
						return;
					}
					if(this.blinkTimer < 2) {
						this.addScore();
						this.remove();
						if(this.weaponKind != 0) {
							if(this.weaponKind == 1) {
								int roll;
								if((roll = ByteUtil.random(2)) == 0) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}else if(roll == 1) {
									this.spawnEffect(22, 0, this.posX, this.posY - 10240);
								}
							}else if(this.weaponKind == 2) {
								this.spawnEffect(19, 0, this.posX, this.posY - 10240);
							}
						}
						if(this.locked) {
							shotCount--;
							this.registry.enemyCount--;
							return;
						}
					}
					break;
				}
				if(this.comboTimer >= 7) {
					this.setState(0 | this.stateFlags);
					return;
				}
				break;
		}
	}

	/**
	 * Called when nothing is underfoot. Only standing or walking actors react: they lose
	 * horizontal speed and enter their airborne state, 3 for most types, 4 for types 8 and 9 and 1
	 * for types 6 and 7. An actor already airborne, attacking or hurt keeps its state, except that
	 * type 4 loses horizontal speed in any state.
	 */
	public final void onFall() {
		switch (this.type) {
			case 1: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 6) {
						if(this.state != 7) {
							this.setState(3 | this.stateFlags);
							return;
						}
					}
				}
				break;
			case 2: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 6) {
						if(this.state != 7) {
							this.setState(3 | this.stateFlags);
							return;
						}
					}
				}
				break;
			case 3: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 6) {
						if(this.state != 7) {
							this.setState(3 | this.stateFlags);
							return;
						}
					}
				}
				break;
			case 9: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 7) {
						if(this.state != 8) {
							this.setState(4 | this.stateFlags);
							return;
						}
					}
				}
				break;
			case 8: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 7) {
						if(this.state != 8) {
							this.setState(4 | this.stateFlags);
							return;
						}
					}
				}
				break;
			case 6: 
			case 7: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					this.setState(1 | this.stateFlags);
					return;
				}
				break;
			case 4: 
				this.speedX = 0;
				if((this.state == 1 || this.state == 0)) {
					this.setState(3 | this.stateFlags);
					return;
				}
				break;
			case 38: 
				if((this.state == 1 || this.state == 0)) {
					this.speedX = 0;
					if(this.state != 6) {
						if(this.state != 7) {
							this.setState(3 | this.stateFlags);
							return;
						}
					}
				}
				break;
		}
	}

	/**
	 * A ceiling hit cancels vertical speed, and most types switch to their airborne state unless
	 * in knockback or landing states (6 and 7, or 7 and 8 for types 8 and 9). Type 14 ends in
	 * state 8, and type 5 only loses its vertical speed.
	 */
	public final void onHeadHit() {
		switch (this.type) {
			case 1: 
				this.velY = 0;
				if(this.state != 6) {
					if(this.state != 7) {
						this.setState(3 | this.stateFlags);
						return;
					}
				}
				break;
			case 2: 
				this.velY = 0;
				if(this.state != 6) {
					if(this.state != 7) {
						this.setState(3 | this.stateFlags);
						return;
					}
				}
				break;
			case 3: 
				this.velY = 0;
				if(this.state != 6) {
					if(this.state != 7) {
						this.setState(3 | this.stateFlags);
						return;
					}
				}
				break;
			case 9: 
				this.velY = 0;
				if(this.state != 7) {
					if(this.state != 8) {
						this.setState(4 | this.stateFlags);
						return;
					}
				}
				break;
			case 8: 
				this.velY = 0;
				if(this.state != 7) {
					if(this.state != 8) {
						this.setState(4 | this.stateFlags);
						return;
					}
				}
				break;
			case 6: 
			case 7: 
				this.velY = 0;
				this.setState(1 | this.stateFlags);
				return;
			case 4: 
				this.velY = 0;
				this.setState(3 | this.stateFlags);
				return;
			case 14: 
				this.speedX = 0;
				this.velY = 0;
				this.accY = 0;
				if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(7, 1);
				}
				this.setState(8);
				break;
			case 5: 
				if(this.velY != 0) {
					this.velY = 0;
					return;
				}
				break;
			case 38: 
				this.velY = 0;
				if(this.state != 6) {
					if(this.state != 7) {
						this.setState(3 | this.stateFlags);
						return;
					}
				}
				break;
		}
	}

	/**
	 * Runs only on the first frame of contact, when wasOnGround is false, so standing does not
	 * keep resetting the state. Each type leaves one state alone (6 for types 1 to 3 and 38, 7 for
	 * 8 and 9, 4 for 6 and 7, 5 for 4), which updatePosition or the state handlers finish instead.
	 */
	public final void onIdle() {
		if(!super.wasOnGround) {
			switch (this.type) {
				case 1: 
					if(this.state == 6) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 2: 
					if(this.state == 6) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 3: 
					if(this.state == 6) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 14: 
					this.speedX = 0;
					this.velY = 0;
					this.accY = 0;
					if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
						ByteUtil.playSound(7, 1);
					}
					this.setState(8);
					break;
				case 9: 
					if(this.state == 7) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 8: 
					if(this.state == 7) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 6: 
				case 7: 
					if(this.state == 4) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				case 4: 
					if(this.state == 5) {
						return;
					}
					// A type-4 actor knocked up by the player lands into state 5 and is removed by
					// updateWalkState; pendingJump is cleared so this happens once.
					if(this.pendingJump) {
						this.speedX = 0;
						this.setState(5 | this.stateFlags);
						this.pendingJump = false;
						return;
					}
					this.setIdleDirection(this.stateFlags);
					break;
				case 38: 
					if(this.state == 6) {
						return;
					}
					this.setIdleAction(this.stateFlags);
					break;
				default: 
					break;
			}
		}
	}

	/**
	 * direction is 0 to face right, Integer.MIN_VALUE to face left, or stateFlags to keep the
	 * current facing. Types without a case here, such as 4, 14 and 15, only lose their horizontal
	 * speed.
	 */
	private void setIdleAction(int direction) {
		this.speedX = 0;
		switch (this.type) {
			case 1: 
				this.setState(0 | direction);
				break;
			case 2: 
				this.setState(0 | direction);
				break;
			case 3: 
				this.setState(0 | direction);
				break;
			case 9: 
				this.setState(0 | direction);
				break;
			case 8: 
				this.setState(0 | direction);
				break;
			case 6: 
			case 7: 
				this.setState(0 | direction);
				break;
			case 5: 
				this.setState(0 | direction);
				break;
			case 38: 
				this.setState(0 | direction);
				break;
		}
	}

	/**
	 * Type-independent idle used by type 4, which setIdleAction does not cover.
	 */
	private void setIdleDirection(int direction) {
		this.speedX = 0;
		this.setState(0 | direction);
	}

	/**
	 * Type 4's lunge: 8 units per frame forward and 8 up in state 3 with pausing set; onGround is
	 * cleared here directly instead of waiting for the next floor check.
	 */
	private void startDashAttack() {
		this.pausing = true;
		if(this.facingLeft) {
			this.speedX = -8192;
		}else {
			this.speedX = 8192;
		}
		this.velY = -8192;
		this.maxVelY = 15872;
		super.onGround = false;
		this.setState(3 | this.stateFlags);
	}

	/**
	 * Tiles 1, 4, 6 and 10 always block; tile 2 blocks as well except while a bounce is running.
	 */
	public final boolean isFloorTile(int tileId) {
		if(!this.bouncing) {
			if(tileId == 1 || tileId == 6 || tileId == 2 || tileId == 4 || tileId == 10) {
				return true;
			}
			return false;
		}
		if(tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isFloorTile, tile 2 is never in this set, whether or not a bounce is running.
	 */
	public final boolean isWallTile(int tileId) {
		if((tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10)) {
			return true;
		}
		return false;
	}

	/**
	 * Picks one of three moves at random. 0 stands idle, turning around when the player faces left
	 * and keeping its facing otherwise. 1 walks 3 units per frame, rightward when the player faces
	 * left and leftward otherwise, with the same facing rule as 0. 2 jumps 6 units per frame
	 * sideways by the same rule and 20 up, with the fall capped at 15.5.
	 */
	private void chooseRandomStart() {
		int choice;
		switch (choice = ByteUtil.random(3)) {
			case 0: 
				if(this.registry.player.facingLeft) {
					if(this.facingLeft) {
						this.setIdleAction(0);
						return;
					}else {
						this.setIdleAction(Integer.MIN_VALUE);
						return;
					}
				}else {
					if(this.facingLeft) {
						this.setIdleAction(Integer.MIN_VALUE);
						return;
					}else {
						this.setIdleAction(0);
						return;
					}
				}
			case 1: 
				if(this.registry.player.facingLeft) {
					if(this.facingLeft) {
						this.speedX = 3072;
						this.setState(1);
						return;
					}else {
						this.speedX = 3072;
						// -2147483647 is Integer.MIN_VALUE | 1: state 1 with the left-facing bit.
						this.setState(-2147483647);
						return;
					}
				}else {
					if(this.facingLeft) {
						this.speedX = -3072;
						this.setState(-2147483647);
						return;
					}else {
						this.speedX = -3072;
						this.setState(1);
						return;
					}
				}
			case 2: 
				if(this.registry.player.facingLeft) {
					// Choice 2 leaves the ground through launchAt, which picks state 3 and the
					// facing from the sign of the horizontal speed.
					this.launchAt(6144, -20480, 6144, 15872);
					return;
				}else {
					this.launchAt(-6144, -20480, -6144, 15872);
					return;
				}
		}
	}

	/**
	 * Same as chooseRandomStart, except that choice 2 drops straight down. That drop only happens
	 * when the tile just below the feet is tile 2, and it arms the 6-frame bounce so tile 2 stops
	 * blocking while passing through.
	 */
	private void chooseRandomDropMove() {
		int choice;
		switch (choice = ByteUtil.random(3)) {
			case 0: 
				if(this.registry.player.facingLeft) {
					if(this.facingLeft) {
						this.setIdleAction(0);
						return;
					}else {
						this.setIdleAction(Integer.MIN_VALUE);
						return;
					}
				}else {
					if(this.facingLeft) {
						this.setIdleAction(Integer.MIN_VALUE);
						return;
					}else {
						this.setIdleAction(0);
						return;
					}
				}
			case 1: 
				if(this.registry.player.facingLeft) {
					if(this.facingLeft) {
						this.speedX = 3072;
						this.setState(1);
						return;
					}else {
						this.speedX = 3072;
						this.setState(-2147483647);
						return;
					}
				}else {
					if(this.facingLeft) {
						this.speedX = -3072;
						this.setState(-2147483647);
						return;
					}else {
						this.speedX = -3072;
						this.setState(1);
						return;
					}
				}
			case 2: 
				// Looks 6 units below the actor's position; on any other tile choice 2 does
				// nothing and the pause still runs.
				if(this.tileMap.tileAt(this.posX >> 10, (this.posY >> 10) + 6) == 2) {
					this.bouncing = true;
					this.launchAt(0, 0, 0, 15872);
				}
				break;
		}
	}

	private void chooseFollowMove() {
		if(this.pausing) {
			return;
		}
		if(this.posY - this.registry.player.posY > 16384) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				// Both forced pauses stamp stateStartMillis, so updateFollowState can clear
				// pausing 1000 ms later.
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomStart();
				return;
			}
		}else if(this.registry.player.posY - this.posY > 51200) {
			if(this.registry.player.state == 0) {
				this.pausing = true;
				this.finished = true;
				this.stateStartMillis = System.currentTimeMillis();
				this.chooseRandomDropMove();
				return;
			}
		}else if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(this.state != 5 && this.state != 6) {
						this.idleCount = 0;
						this.setIdleAction(0);
						return;
					}
				}else if(Math.abs(this.registry.player.posX - this.posX) <= 40960 && Math.abs(this.registry.player.posX - this.posX) >= 0) {
					this.speedX = 0;
					if(this.state == 1) {
						this.setIdleAction(this.stateFlags);
						return;
					}else if(super.animDone && this.canAttack()) {
						if(this.idleCount >= 5) {
							this.setState(2 | this.stateFlags);
							return;
						}
					}
				}else {
					if(this.cooldown < 10) {
						this.setIdleAction(this.stateFlags);
						return;
					}
					if(super.animDone) {
						this.speedX = 3072;
						this.cooldown = 10;
						this.setState(1 | this.stateFlags);
						return;
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					if(Math.abs(this.posX - this.registry.player.posX) <= 40960 && Math.abs(this.posX - this.registry.player.posX) >= 0) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleAction(this.stateFlags);
							return;
						}else if(super.animDone && this.canAttack()) {
							if(this.idleCount >= 5) {
								this.setState(2 | this.stateFlags);
								return;
							}
						}
					}else {
						this.speedX = -3072;
						if(this.cooldown < 10) {
							this.setIdleAction(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}else if(this.state != 5 && this.state != 6) {
					this.idleCount = 0;
					this.setIdleAction(Integer.MIN_VALUE);
					return;
				}
			}
		}else if(super.animDone && this.state != 0 && this.state != 7) {
			this.speedX = 0;
			this.idleCount = 0;
			this.setIdleAction(this.stateFlags);
		}
	}

	private void chooseGrabAttack() {
		if(this.pausing) {
			return;
		}
		if(this.registry.player.posX - this.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(this.facingLeft) {
					this.idleCount = 0;
					this.setIdleDirection(0);
					return;
				}else {
					// Within 40 units type 4 waits 20 idle frames and then lunges through
					// startDashAttack, unless the player is in state 34 or 29.
					if(Math.abs(this.registry.player.posX - this.posX) <= 40960 && Math.abs(this.registry.player.posX - this.posX) > 0) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleDirection(this.stateFlags);
							return;
						}else if(super.animDone) {
							if(this.idleCount >= 20 && this.registry.player.getState() != 34 && this.registry.player.getState() != 29) {
								this.startDashAttack();
								return;
							}
						}
					}else {
						if(this.cooldown < 10) {
							this.setIdleDirection(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.cooldown = 10;
							this.speedX = 3072;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}
			}
		}else if(this.posX - this.registry.player.posX > 10240) {
			if(this.state == 0 || this.state == 1) {
				if(!this.facingLeft) {
					this.idleCount = 0;
					this.setIdleDirection(Integer.MIN_VALUE);
					return;
				}else {
					if(Math.abs(this.posX - this.registry.player.posX) <= 40960 && Math.abs(this.posX - this.registry.player.posX) > 0) {
						this.speedX = 0;
						if(this.state == 1) {
							this.setIdleDirection(this.stateFlags);
							return;
						}else if(super.animDone) {
							if(this.idleCount >= 20 && this.registry.player.getState() != 34 && this.registry.player.getState() != 29) {
								this.startDashAttack();
								return;
							}
						}
					}else {
						if(this.cooldown < 10) {
							this.setIdleDirection(this.stateFlags);
							return;
						}
						if(super.animDone) {
							this.speedX = -3072;
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
							return;
						}
					}
				}
			}
		}else {
			// Within 10 units, any state other than idle or the lunge returns to idle once its
			// animation ends.
			if((this.state != 0 && this.state != 3)) {
				if(super.animDone) {
					this.speedX = 0;
					this.idleCount = 0;
					this.setIdleDirection(this.stateFlags);
				}
			}
		}
	}

	// cases fall through on purpose
	public final boolean canAttack() {
		// Returns true as soon as a reached test passes; a failed test drops into the next case's
		// test, so later cases' tests also apply to earlier types.
		switch (this.type) {
			case 1: 
				if(this.state != 7) {
					if(this.state != 6) {
						if(this.state != 5) {
							return true;
						}
					}
				}
			case 2: 
				if(this.state != 7) {
					if(this.state != 6) {
						if(this.state != 5) {
							return true;
						}
					}
				}
			case 3: 
				if(this.state != 7) {
					if(this.state != 6) {
						if(this.state != 5) {
							return true;
						}
					}
				}
			case 6: 
			case 7: 
				if(this.state != 3) {
					if(this.state != 4) {
						return true;
					}
				}
			case 8: 
				if(this.state != 8) {
					if(this.state != 7) {
						if(this.state != 6) {
							return true;
						}
					}
				}
			case 9: 
				if(this.state != 8) {
					if(this.state != 7) {
						if(this.state != 6) {
							return true;
						}
					}
				}
			case 5: 
				if(this.state != 2) {
					return true;
				}
			case 38: 
				if(this.state != 7) {
					if(this.state != 6) {
						if(this.state != 5) {
							return true;
						}
					}
				}
		}
		return false;
	}

	public final boolean isHitBy(Actor2 other) {
		// Nothing happens without contact. With contact, sources of type 13 and type 0 report a
		// hit (true) whatever this actor's type; any other source returns false.
		if(!this.checkContact(other)) {
			return false;
		}
		switch (other.type) {
			case 13: 
				switch (this.type) {
					// A type-15 block steps from state 0 to 1 or from 3 to 4 on each hit and
					// breaks in state 2 once charge is spent.
					case 15: 
						if(this.state == 0) {
							this.setState(1);
						}
						if(this.state == 3) {
							this.setState(4);
						}
						this.consumeCharge();
						if(this.charge <= 0) {
							this.setState(2);
						}
						break;
				}
				return true;
			case 0: 
				switch (this.type) {
					case 1: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						// A strong attack knocks the actor back 12 units per frame against its
						// facing, lifts it 4 units and puts it in knockback state 6; a weak hit
						// counts only on the ground, sliding it back 3 units per frame in hurt
						// state 5. A weak hit in mid-air spends no charge but still selects the
						// HUD target.
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(5 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						// Spent charge always routes through knockback state 6, so death plays out
						// after landing in state 7. Example: with attackDamage 3 the sixth hit
						// takes charge from 3 to 0.
						if(this.charge <= 0) {
							this.setState(6 | this.stateFlags);
						}
						break;
					case 2: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(5 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							this.setState(6 | this.stateFlags);
						}
						break;
					case 3: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(5 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							this.setState(6 | this.stateFlags);
						}
						break;
					// Type 4 spends no charge: any player hit knocks it back and up and sets
					// pendingJump, so it is removed after it lands.
					case 4: 
						if(this.facingLeft) {
							this.speedX += 12288;
						}else {
							this.speedX -= 12288;
						}
						this.posY -= 4096;
						super.onGround = false;
						this.pausing = true;
						this.pendingJump = true;
						this.setState(4 | this.stateFlags);
						this.spawnEffect(11, 1, this.posX - 10240, this.posY - 20480);
						break;
					// Type 5 goes straight to its removal state 2 on any player hit.
					case 5: 
						this.setState(2 | this.stateFlags);
						this.spawnEffect(11, 1, this.posX - 10240, this.posY - 20480);
						break;
					case 6: 
					case 7: 
						// Types 6 and 7 are not lifted; a strong hit adds a 21-unit-per-frame push
						// and arms the return fire. Damage is five thirds of attackDamage rounded
						// down, so 3 deals 5 and a full 18 charge lasts four hits.
						if(other.isStrongAttack()) {
							this.dropArmed = true;
							this.dropStartMillis = System.currentTimeMillis();
							if(this.facingLeft) {
								this.speedX = 21504;
							}else {
								this.speedX = -21504;
							}
						}
						this.setState(3 | this.stateFlags);
						this.spawnEffect(11, 0, this.posX - 10240, this.posY - 20480);
						this.consumeCharge();
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
								ByteUtil.playSound(7, 1);
							}
							this.setState(4 | this.stateFlags);
						}
						break;
					// Types 8 and 9 follow the type 1 rules one state higher: hurt 6, knockback 7.
					case 9: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(7 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							this.setState(7 | this.stateFlags);
						}
						break;
					case 8: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(7 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							this.setState(7 | this.stateFlags);
						}
						break;
					// Any player contact destroys type 14 here, without zeroing its speeds.
					case 14: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(7, 1);
						}
						this.setState(8);
						break;
					case 15: 
						if(this.state == 0) {
							this.setState(1);
						}
						if(this.state == 3) {
							this.setState(4);
						}
						this.spawnEffect(11, 0, this.posX + 0, this.posY - 22528);
						this.consumeCharge();
						if(this.charge <= 0) {
							if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
								ByteUtil.playSound(6, 1);
							}
							this.setState(2);
						}
						break;
					case 38: 
						if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
							ByteUtil.playSound(2, 1);
						}
						if(other.isStrongAttack()) {
							if(this.facingLeft) {
								this.speedX += 12288;
							}else {
								this.speedX -= 12288;
							}
							this.posY -= 4096;
							super.onGround = false;
							this.pausing = true;
							this.setState(6 | this.stateFlags);
							this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
							this.consumeCharge();
						}else if(super.onGround) {
							this.speedX = 0;
							if(this.facingLeft) {
								this.speedX = 3072;
							}else {
								this.speedX = -3072;
							}
							this.setState(5 | this.stateFlags);
							this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
							this.consumeCharge();
						}
						this.registry.setHudTarget(this);
						if(this.charge <= 0) {
							this.setState(6 | this.stateFlags);
						}
						break;
				}
				return true;
		}
		return false;
	}

	/**
	 * Always reports true. Player contact makes type 4 grab (frozen in state 2 with lastHit set)
	 * and ends type 14 in state 8 with sound 7.
	 */
	public final boolean collidesWith(Actor2 other) {
		switch (other.type) {
			case 0: 
				if(this.type == 4) {
					lastHit = this.poolIndex;
					this.speedX = 0;
					this.velY = 0;
					this.accY = 0;
					this.setState(2 | this.stateFlags);
				}else if(this.type == 14) {
					this.speedX = 0;
					this.velY = 0;
					this.accY = 0;
					if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
						ByteUtil.playSound(7, 1);
					}
					this.setState(8);
				}
				break;
		}
		return true;
	}

	// cases fall through on purpose
	public final boolean isHurtState() {
		switch (this.type) {
			case 1: 
				switch (this.state) {
					case 5: 
					case 6: 
					case 7: 
						return true;
				}
			case 2: 
				switch (this.state) {
					case 5: 
					case 6: 
					case 7: 
						return true;
				}
			case 3: 
				switch (this.state) {
					case 5: 
					case 6: 
					case 7: 
						return true;
				}
			case 6: 
			case 7: 
				switch (this.state) {
					case 3: 
					case 4: 
						return true;
				}
			case 8: 
				switch (this.state) {
					case 6: 
					case 7: 
					case 8: 
						return true;
				}
			case 9: 
				switch (this.state) {
					case 6: 
					case 7: 
					case 8: 
						return true;
				}
			case 38: 
				switch (this.state) {
					case 5: 
					case 6: 
					case 7: 
						return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Adds to the shared total on removal: 200 for types 1 to 3 and 38, 20 for 4, 50 for 5, 100
	 * for 6 and 7, 300 for 8 and 9; other types add nothing.
	 */
	private void addScore() {
		switch (this.type) {
			case 1: 
			case 2: 
			case 3: 
			case 38: 
				Actor2.totalScore += 200;
				return;
			case 4: 
				Actor2.totalScore += 20;
				return;
			case 5: 
				Actor2.totalScore += 50;
				return;
			case 6: 
			case 7: 
				Actor2.totalScore += 100;
				return;
			case 8: 
			case 9: 
				Actor2.totalScore += 300;
				return;
		}
	}

	/**
	 * Types without a case here, such as 4, 5 and 14, keep their charge whatever hits them.
	 */
	private void consumeCharge() {
		switch (this.type) {
			case 1: 
			case 2: 
			case 3: 
			case 15: 
			case 38: 
				this.charge -= Player2.attackDamage;
				return;
			case 6: 
			case 7: 
				this.charge -= Player2.attackDamage * 5 / 3;
				return;
			case 8: 
			case 9: 
				this.charge -= Player2.attackDamage;
				return;
		}
	}

	/**
	 * Draws inside the clip from (88, 110) to (176, 220): a framed 38-pixel bar at (130, 211)
	 * filled two pixels per point of charge from x 131, and a framed 17-pixel box at (111, 197)
	 * with animation frame 8, 5 or 9, chosen by target's type, drawn at (120, 213). Charge is read
	 * from this actor while the type comes from target; a charge at or below 0 gives a fill with
	 * no width, which MIDP Graphics does not draw.
	 */
	public final void paintHud(Graphics graphics, Actor2 target) {
		graphics.setClip(88, 110, 88, 110);
		graphics.setColor(6825104);
		graphics.fillRect(130, 211, 38, 1);
		graphics.fillRect(130, 215, 38, 1);
		graphics.fillRect(129, 212, 1, 5);
		graphics.fillRect(168, 212, 1, 3);
		graphics.setColor(0);
		graphics.fillRect(130, 212, 38, 3);
		graphics.setColor(16753408);
		graphics.fillRect(131, 213, this.charge * 2, 1);
		graphics.setColor(6825104);
		graphics.fillRect(111, 196, 17, 1);
		graphics.fillRect(111, 214, 17, 1);
		graphics.fillRect(110, 197, 1, 17);
		graphics.fillRect(128, 197, 1, 17);
		graphics.setColor(0);
		graphics.fillRect(111, 197, 17, 17);
		switch (target.type) {
			case 1: 
			case 2: 
			case 3: 
			case 38: 
				super.animation.draw(graphics, 120, 213, 8, 0, 0);
				break;
			case 6: 
			case 7: 
				super.animation.draw(graphics, 120, 213, 5, 0, 0);
				break;
			case 8: 
			case 9: 
				super.animation.draw(graphics, 120, 213, 9, 0, 0);
		}
	}

	/**
	 * When called with a type-4 actor while this actor is in state 2, it stops and moves to state
	 * 5, which updateWalkState ends with removal.
	 */
	public final void onKnockback(Actor2 enemy) {
		if(enemy.type == 4 && this.state == 2) {
			this.speedX = 0;
			this.velY = 0;
			this.setState(5 | this.stateFlags);
		}
	}

	/**
	 * Sets a jump's speeds and caps, leaves the ground and enters state 3 facing the way it moves:
	 * positive speed faces right, negative gives -2147483645 (Integer.MIN_VALUE | 3), and zero
	 * keeps the current flags.
	 */
	private void launchAt(int velocityX, int velocityY, int maxVelX, int maxVelY) {
		this.speedX = velocityX;
		this.velY = velocityY;
		this.maxSpeedX = maxVelX;
		this.maxVelY = maxVelY;
		super.onGround = false;
		if(this.speedX > 0) {
			this.setState(3);
		}else if(this.speedX < 0) {
			this.setState(-2147483645);
		}else {
			this.setState(3 | this.stateFlags);
		}
	}

	// cases fall through on purpose
	private boolean isMovementAllowed() {
		// The first passing test in or after the matched case decides; types 8 and 9 stop at their
		// own case, and types 14, 15 and 30 are always allowed.
		switch (this.type) {
			case 1: 
				if(this.state != 6 && this.state != 7) {
					return true;
				}
			case 4: 
				if(this.state != 5) {
					return true;
				}
			case 2: 
				if(this.state != 6 && this.state != 7) {
					return true;
				}
			case 3: 
				if(this.state != 6 && this.state != 7) {
					return true;
				}
			case 6: 
			case 7: 
				if(this.state != 4) {
					return true;
				}
			case 8: 
				if(this.state != 7 && this.state != 8) {
					return true;
				}
				break;
			case 5: 
				if(this.state != 2) {
					return true;
				}
			case 38: 
				if(this.state != 6 && this.state != 7) {
					return true;
				}
			case 14: 
			case 15: 
			case 30: 
				return true;
			case 9: 
				if(this.state != 7 && this.state != 8) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Reuses this actor as a new enemy: charge returns to 18, x is chosen by spawnSide and y is
	 * tileY in units. Side 0 is cameraX plus 176 units plus a 16-unit margin, side 1 is 16 units
	 * left of cameraX, and any other value searches a free column with pickSpawnX.
	 */
	public final void spawnAttackAt(int enemyType, int tileY, int spawnSide, int fallbackX) {
		this.charge = 18;
		int spawnX;
		switch (spawnSide) {
			case 0: 
				spawnX = this.screen.cameraX + (176 << 10) + 16384;
				break;
			case 1: 
				spawnX = this.screen.cameraX - 16384;
				break;
			case 2: 
				// Side 2 alternates between the two edges with no margin: odd waveIndex values use
				// the right edge, even ones cameraX.
				if(this.registry.waveIndex % 2 == 1) {
					spawnX = this.screen.cameraX + (176 << 10) + 0;
				}else {
					spawnX = this.screen.cameraX - 0;
				}
				break;
			default: 
				this.spawnPicks = 0;
				spawnX = this.pickSpawnX(fallbackX, tileY);
				break;
		}
		// Ground types first get an arrival effect (20 for 1 to 3 and 38, 40 for 6 to 9) 16 units
		// below the spawn point and then start idle facing left; type 4 starts facing right and
		// type 14 in state 2.
		int spawnY = tileY << 10;
		switch (enemyType) {
			case 1: 
				this.spawnEffect(20, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 2: 
				this.spawnEffect(20, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 3: 
				this.spawnEffect(20, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 4: 
				this.spawnAt(0, spawnX, spawnY, 0);
				return;
			case 5: 
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 6: 
			case 7: 
				this.spawnEffect(40, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 8: 
				this.spawnEffect(40, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 9: 
				this.spawnEffect(40, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				return;
			case 14: 
				this.spawnAt(2, spawnX, spawnY, 0);
				return;
			case 38: 
				this.spawnEffect(20, 0, spawnX + 0, spawnY + 16384);
				this.spawnAt(Integer.MIN_VALUE, spawnX, spawnY, 0);
				break;
		}
	}

	/**
	 * Counts the actor into shotCount and marks it locked so its removal takes it back out; the
	 * drop is cleared, the position set through placeAt, horizontal speed zeroed and vertical
	 * speed set to initialSpeedY.
	 */
	public final void spawnAt(int stateValue, int x, int y, int initialSpeedY) {
		this.weaponKind = 0;
		shotCount++;
		this.locked = true;
		this.placeAt(stateValue, x, y);
		this.deathStarted = false;
		this.speedX = 0;
		this.velY = initialSpeedY;
	}

	/**
	 * Resets the actor before placing it; an exception from reset, the position writes or setState
	 * is printed and swallowed, so the actor may be left partly placed.
	 */
	public final void placeAt(int stateValue, int x, int y) {
		try {
			this.reset();
			this.posX = x;
			this.posY = y;
			this.setState(stateValue);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Picks a random free column in a screen section away from the player, retrying until one is
	// free. After 64 blocked picks all nine candidates are taken as blocked and fallbackX is used.
	public final int pickSpawnX(int fallbackX, int tileY) {
		// Each call counts one pick; past 64 the fallback tile column is returned in fixed point,
		// so fallbackX 50 gives 51200.
		if(++this.spawnPicks > 64) {
			return fallbackX << 10;
		}
		// The player is read through the screen's scene manager here rather than through the
		// registry.
		Actor2 target = (Player2)this.screen.sceneManager.player;
		// The view is split into quarters by the player's x; candidate sections start at 1/12,
		// 4/12, 7/12 and 10/12 of the view width, and the one starting in the player's quarter is
		// left out. A player outside the first three quarters, including one left of the camera,
		// gets the 1/12, 4/12 and 7/12 sections.
		if(target.posX >= this.screen.cameraX && target.posX < this.screen.cameraX + this.screen.viewWidthFixed / 4) {
			int section;
			switch (section = ByteUtil.random(3)) {
				case 0: {
					int offset = ByteUtil.random(3);
					// Within a section the column lies 7, 19 or 31 units in, and it must be free
					// at tileY and at 16 and 32 units above. Example: a 192-unit view at cameraX
					// 0, section 4/12 and offset 1 give x 64 + 19 = 83 units.
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 + (12 * offset + 7 << 10);
					}
					// A blocked pick recurses with a fresh random section and offset; spawnPicks
					// caps the depth at 64.
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 1: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 2: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
			}
		}else if(target.posX >= this.screen.cameraX + this.screen.viewWidthFixed / 4 && target.posX < this.screen.cameraX + this.screen.viewWidthFixed / 2) {
			int section;
			switch (section = ByteUtil.random(3)) {
				case 0: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 1: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 2: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
			}
		}else if(target.posX >= this.screen.cameraX + this.screen.viewWidthFixed / 2 && target.posX < this.screen.cameraX + this.screen.viewWidthFixed * 3 / 4) {
			int section;
			switch (section = ByteUtil.random(3)) {
				case 0: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 1: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 2: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 10 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
			}
		}else {
			int section;
			switch (section = ByteUtil.random(3)) {
				case 0: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 1 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 1: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 4 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
				case 2: {
					int offset = ByteUtil.random(3);
					if(!this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 16)) && !this.isFloorTile(this.tileMap.tileAt((this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 >> 10) + 12 * offset + 7, tileY - 32))) {
						return this.screen.cameraX + this.screen.viewWidthFixed * 7 / 12 + (12 * offset + 7 << 10);
					}
					return this.pickSpawnX(fallbackX, tileY);
				}
			}
		}
		// Reached when the random section is none of 0, 1 or 2.
		return fallbackX << 10;
	}

	/**
	 * Called on a wall hit. A launched actor shakes the screen horizontally, unless a horizontal
	 * shake is already running, and type 14 is finished off.
	 */
	public final void onWallHit() {
		switch (this.type) {
			case 1: 
			case 2: 
			case 3: 
			case 38: 
				if(this.state == 6) {
					if(!this.screen.shakingX) {
						this.screen.startShake(true, false);
					}
				}
				break;
			case 9: 
			case 8: 
				if(this.state == 7) {
					if(!this.screen.shakingX) {
						this.screen.startShake(true, false);
					}
				}
				break;
			case 14: 
				this.speedX = 0;
				this.velY = 0;
				this.accY = 0;
				if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(7, 1);
				}
				this.setState(8);
				break;
		}
	}

	/**
	 * Left-wall counterpart with the same reactions as onWallHit: a wall shake for launched actors
	 * and state 8 for type 14.
	 */
	public final void onLeftWallHit() {
		switch (this.type) {
			case 1: 
			case 2: 
			case 3: 
			case 38: 
				if(this.state == 6) {
					if(!this.screen.shakingX) {
						this.screen.startShake(true, false);
					}
				}
				break;
			case 9: 
			case 8: 
				if(this.state == 7) {
					if(!this.screen.shakingX) {
						this.screen.startShake(true, false);
					}
				}
				break;
			case 14: 
				this.speedX = 0;
				this.velY = 0;
				this.accY = 0;
				if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(7, 1);
				}
				this.setState(8);
				break;
		}
	}

	/**
	 * Downward motion (stepY >= 0). It sweeps the tile columns under the bottom edge, inset 6
	 * units on each side. On a hit it lands the actor with its bottom edge one unit below the hit
	 * position returned in hit[0]. Upward motion clears onGround without checking.
	 */
	public final boolean checkFloorBelow() {
		if(this.stepY < 0) {
			super.wasOnGround = super.onGround;
			super.onGround = false;
			return false;
		}
		int tileW = this.tileMap.tileWidth;
		int tileH = this.tileMap.tileHeight;
		// Columns are inset 6 units from each side edge at the next x. Example with 16-unit tiles:
		// posX 100, leftEdge -8, rightEdge 8 and no stepX give startX and endX both 96, one
		// column. Division truncates toward zero, so this snapping matches a grid floor only for
		// non-negative positions.
		int startX = ((this.posX + this.stepX >> 10) + this.leftEdge + 6) / tileW * tileW;
		int endX = ((this.posX + this.stepX >> 10) + this.rightEdge - 6) / tileW * tileW;
		// Rows span from the bottom edge's current row to its row after this frame's step, and the
		// sweep covers the rows between.
		int fromY = ((this.posY >> 10) + this.bottomEdge) / tileH * tileH;
		int toY = ((this.posY + this.stepY >> 10) + this.bottomEdge) / tileH * tileH;
		super.wasOnGround = super.onGround;
		int[] hit = new int[]{0};
		for(int tileX = startX; tileX <= endX; tileX += tileW) {
			if(this.sweepTiles(tileX, fromY, tileX, toY, 0, tileH, hit)) {
				this.accY = 0;
				this.velY = 0;
				// Example: posY 200 units, bottomEdge 0 and hit 207 give stepY = 208 - 200 = 8
				// units, so the bottom edge ends at 208.
				this.stepY = (hit[0] + 1 << 10) - (this.posY + (this.bottomEdge << 10));
				super.onGround = true;
				return true;
			}
		}
		super.onGround = false;
		return false;
	}

	/**
	 * Upward counterpart, used by type 5 in updatePosition: it sweeps rows from the top edge
	 * upward and, on a hit, stops the rise, sets accY to 4096 and places the top edge one unit
	 * past hit plus tileH. Motion that is not upward returns false and changes nothing.
	 */
	public final boolean checkCeilingAbove() {
		if(this.stepY >= 0) {
			return false;
		}
		int tileW = this.tileMap.tileWidth;
		int tileH = this.tileMap.tileHeight;
		int startX = ((this.posX + this.stepX >> 10) + this.leftEdge + 6) / tileW * tileW;
		int endX = ((this.posX + this.stepX >> 10) + this.rightEdge - 6) / tileW * tileW;
		int fromY = ((this.posY >> 10) + super.topEdge) / tileH * tileH;
		int toY = ((this.posY + this.stepY >> 10) + super.topEdge) / tileH * tileH;
		int[] hit = new int[]{1};
		for(int tileX = startX; tileX <= endX; tileX += tileW) {
			if(this.sweepTiles(tileX, fromY, tileX, toY, 0, -tileH, hit)) {
				this.velY = 0;
				this.accY = 4096;
				this.stepY = (hit[0] + tileH + 1 << 10) - (this.posY + (super.topEdge << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * Only while not rising. Takes the first active entity, other than this one, that reports
	 * isPlatform and whose box contains this actor's x and feet, and rides it through
	 * transferStateTo.
	 */
	public final boolean landOnPlatform() {
		if(this.stepY < 0) {
			return false;
		}
		int[] count = new int[]{0};
		Actor2[] entities = this.registry.collectEntities(count);
		for(int index = 0; index < count[0]; index++) {
			Actor2 entity;
			Platform platform;
			if((entity = entities[index]).active && entity != this && entity.isPlatform() && (platform = (Platform)entity).overlapsPlayer(this)) {
				this.transferStateTo(platform);
				return true;
			}
		}
		return false;
	}

	/**
	 * Position, step, speed and acceleration go out in one array for the platform to rewrite;
	 * position, step and velY come back, while speedX and both accelerations keep this actor's
	 * values. With a BossEnemy as platform, posY becomes the platform's top edge, stepX gains the
	 * platform's speedX, and stepY becomes 0.
	 */
	public final void transferStateTo(Platform target) {
		int[] motion = new int[]{this.posX, this.posY, this.stepX, this.stepY, this.speedX, this.velY, this.accelX, this.accY};
		target.fillBounds(motion);
		this.posX = motion[0];
		this.posY = motion[1];
		this.stepX = motion[2];
		this.stepY = motion[3];
		this.velY = motion[5];
		super.onGround = true;
	}

	/**
	 * Point test with inclusive bounds in whole units: the other actor's x and its feet (posY plus
	 * bottomEdge) must lie inside this box. Example: a box 92 to 108 wide and 180 to 200 high
	 * counts an actor at x 100 with feet at 200.
	 */
	public final boolean overlapsPlayer(Actor2 other) {
		int left = (this.posX >> 10) + this.leftEdge;
		int right = (this.posX >> 10) + this.rightEdge;
		int top = (this.posY >> 10) + super.topEdge;
		int bottom = (this.posY >> 10) + this.bottomEdge;
		int otherX = other.posX >> 10;
		int otherFeet = (other.posY >> 10) + other.bottomEdge;
		if(otherX >= left && otherX <= right && otherFeet >= top && otherFeet <= bottom) {
			return true;
		}
		return false;
	}

	/**
	 * Index 1 gets this platform's top edge, index 2 gains this platform's speedX so riders move
	 * with it, and index 3 is zeroed; the other entries stay as passed in.
	 */
	public final void fillBounds(int[] motion) {
		motion[1] = this.posY + super.topEdge * 1024;
		motion[2] += this.speedX;
		motion[3] = 0;
	}
}
