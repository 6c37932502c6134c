/*
 * Runs a ground actor that walks toward and attacks the actor held in registry.player, with two
 * behaviours chosen by mode (50 or 51) or type (10 or 100). tick calls updateState, which moves
 * finished animations on to their next state, and then chooseAction, which picks movement or an
 * attack from the offsets to registry.player; busy blocks chooseAction while a move is running.
 * updatePosition moves the actor, routes tile contacts to onWallHit, onLeftWallHit, onIdle, onFall
 * and onHeadHit, and advances the frame timers. isHitBy lowers the shared static energy, which
 * paintHud draws as a bar. State codes are ORed with stateFlags or with Integer.MIN_VALUE, so
 * -2147483647 is 1 | Integer.MIN_VALUE and -2147483646 is 2 | Integer.MIN_VALUE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Two-behaviour actor: mode 50 (or type 10) runs the approach/attack branch, mode 51 (or type 100)
 * the pursuing branch; updateState switches mode between them, so every handler tests both mode
 * and type.
 */
public final class Player extends MovingEntity {
	/**
	 * In the pursuing branch this counts consecutive ticks spent in state 0, and chooseAction
	 * starts an attack only once it reaches 10.
	 */
	private int stuckCount;
	/**
	 * Hits and state 25 set this to 0, and updatePosition counts it back up to 10; below 10,
	 * chooseAction stops the actor instead of letting it walk.
	 */
	private int cooldown;
	/**
	 * Shared by all instances and rewritten on every updatePosition from canControl, so it
	 * reflects whichever instance updated last.
	 */
	public static boolean canAct;
	private int mode;
	private int flashTimer;
	public boolean flashing;
	private int idleCounter;
	/**
	 * Static, so all Player instances share one energy pool; loadBytes resets it to 36, which is
	 * also the full width in pixels of the bar drawn by paintHud.
	 */
	private static int energy;
	/**
	 * Attack state and horizontal reach rolled by pickAttack on every pursuing tick; positions use
	 * 1024 units per shifted unit, so a range of 66560 is 65 after >> 10.
	 */
	private int actionId;
	private int range;
	private boolean busy;
	/**
	 * Set with stateTime when chooseRandomStart or chooseBoardStart starts a move; updateState
	 * clears busy 1000 ms later even if the move's own end never comes.
	 */
	private boolean waiting;
	private long stateTime;
	/**
	 * While set, isFloorTile refuses tile 2, so the actor falls through it; updatePosition clears
	 * it after 6 frames.
	 */
	private boolean droppingThrough;
	private int dropFrames;
	/**
	 * Read from byte 7 only for type 10; in state 4 of the approach branch it selects which
	 * effect, if any, is spawned on removal.
	 */
	private int variant;
	
	public Player(int id, Animation animation) {
		super(id, animation);
		this.drawLayer = 4;
		// Starting at 10 means the first approach is not blocked by the cooldown check in
		// chooseAction.
		this.cooldown = 10;
	}
	
	public final boolean loadBytes(byte[] data) {
		super.loadBytes(data);
		if(type==10) {
			this.variant=ByteUtil.readInt(data, 7, 1);
		}
		this.drawLayer = 4;
		// This resets the pool for every instance, not just this one.
		energy = 36;
		this.cooldown = 10;
		// Every load starts in the approach branch; updateState later switches it to 51.
		this.mode = 50;
		return true;
	}
	
	/**
	 * The step applied to the position is the velocity from before this frame's acceleration
	 * (saved in stepX/stepY), so acceleration takes effect one frame late.
	 */
	public final void updatePosition() {
		beginUpdate();
		stepX = velX;
		stepY = velY;
		velX += accelX;
		// Each clamp applies only in the direction of the acceleration, so a velocity set above
		// maxVelX by chooseAction or a hit is kept while accelX is 0.
		if(accelX > 0 && velX > maxVelX) {
			velX = maxVelX;
		}
		
		if(accelX < 0 && velX < -maxVelX) {
			velX = -maxVelX;
		}
		
		velY += accY;
		if(accY > 0 && velY > maxVelY) {
			velY = maxVelY;
		}
		
		if(accY < 0 && velY < -maxVelY) {
			velY = -maxVelY;
		}
		
		if(hitsRightWall()) {
			onWallHit();
		}
		
		if(hitsLeftWall()) {
			onLeftWallHit();
		}
		
		// isOnGround and landOnPlatform both route to onIdle; onFall is reached only when none of
		// isOnGround, landOnPlatform or hitsHead holds.
		if(isOnGround()) {
			onIdle();
		} else if(landOnPlatform()) {
			onIdle();
		} else if(hitsHead()) {
			onHeadHit();
		} else {
			onFall();
		}
		
		// Drop-through lasts 6 frames: dropFrames reaches 6 on the sixth frame and the flag is
		// cleared, after which tile 2 holds the actor again.
		if(droppingThrough) {
			++dropFrames;
			if(dropFrames >= 6) {
				droppingThrough = false;
			}
		} else {
			dropFrames = 0;
		}
		
		// updateState requires this to reach 10 before leaving state 28, giving a minimum of 10
		// frames on the ground.
		if(state == 28 || energy < 0) {
			++idleCounter;
		} else {
			idleCounter = 0;
		}
		
		canAct = canControl();
		if(cooldown < 10) {
			++cooldown;
		}
		
		if(flashing) {
			++flashTimer;
			// Flashing lasts 12 frames; while it is set isHitBy ignores every hit.
			if(flashTimer >= 12) {
				flashing = false;
			}
		} else {
			flashTimer = 0;
		}
		
		// The step saved before the collision handlers ran is applied here, so handlers that only
		// zero velX still let this frame's movement through.
		posX += stepX;
		posY += stepY;
	}
	
	public final void tick() {
		if(!paused) {
			updateState();
			this.chooseAction();
		}
	}
	
	private void chooseAction() {
		if(!this.busy) {
			// Approach branch: the actor stays in state 0 or 1, turns to face the player, walks at
			// 4096 per frame, and once the player is within 6144 on both axes enters state 2. For
			// example, with the player 5000 to the right and 3000 above, both offsets are within
			// 6144, so velX becomes 0 and state 2 begins.
			if(this.mode == 50 || this.type == 10) {
				if(registry.player.posX - this.posX > 0) {
					if(this.state != 0 && this.state != 1) {
						return;
					}
					
					// Facing away from a player on the right: stopWith(0) turns the actor toward
					// them, unless it is in state 4.
					if(this.facingLeft) {
						if(this.state != 4) {
							this.stopWith(0);
						}
						
						return;
					}
					
					if(Math.abs(registry.player.posX - this.posX) <= 6144 && Math.abs(registry.player.posY - this.posY) <= 6144) {
						this.velX = 0;
						this.setState(2 | this.stateFlags);
						return;
					}
					
					if(this.cooldown < 10) {
						this.stopWith(this.stateFlags);
						return;
					}
					
					// A new walk is not started while the animation of the current state is
					// unfinished.
					if(this.state == 4 || this.state == 3 || this.state == 2 || !this.animDone) {
						return;
					}
					
					this.velX = 4096;
					this.cooldown = 10;
					this.setState(1 | this.stateFlags);
					return;
				}
				
				// Mirror of the branch above for a player on the left; stopWith(Integer.MIN_VALUE)
				// turns the actor toward them.
				if(this.posX - registry.player.posX > 0 && (this.state == 0 || this.state == 1)) {
					if(!this.facingLeft) {
						if(this.state != 4) {
							this.stopWith(Integer.MIN_VALUE);
						}
						
						return;
					}
					
					if(Math.abs(registry.player.posX - this.posX) <= 6144 && Math.abs(registry.player.posY - this.posY) <= 6144) {
						this.velX = 0;
						this.setState(2 | this.stateFlags);
						return;
					}
					
					if(this.cooldown < 10) {
						this.stopWith(this.stateFlags);
						return;
					}
					
					if(this.state == 4 || this.state == 3 || this.state == 2 || !this.animDone) {
						return;
					}
					
					this.velX = -4096;
					this.cooldown = 10;
					this.setState(1 | this.stateFlags);
					return;
				}
			} else if(this.mode == 51 || this.type == 100) {
				// Pursuing branch; every return below leaves stuckCount as updated here.
				if(this.state == 0) {
					++this.stuckCount;
				} else {
					this.stuckCount = 0;
				}
				
				this.pickAttack();
				// The player is more than 16384 higher, that is more than 16 after >> 10. A random
				// move is started only while the player is in state 0, but the horizontal logic is
				// skipped either way.
				if(this.posY - registry.player.posY > 16384) {
					if(registry.player.state == 0) {
						this.busy = true;
						this.waiting = true;
						this.stateTime = System.currentTimeMillis();
						this.chooseRandomStart();
					}
					
					return;
				}
				
				// The player is more than 51200 lower (50 after >> 10); chooseBoardStart can drop
				// through a tile 2 floor to follow.
				if(registry.player.posY - this.posY > 51200) {
					if(registry.player.state == 0) {
						this.busy = true;
						this.waiting = true;
						this.stateTime = System.currentTimeMillis();
						this.chooseBoardStart();
					}
					
					return;
				}
				
				// Beyond 10240 to the right. With actionId 19 and range 66560, a gap of 20480
				// falls inside the attack window, so the actor stops; it attacks only from state 0
				// after 10 still ticks and when canAttack allows. Beyond range it walks at 10240
				// per frame.
				if(registry.player.posX - this.posX > 10240) {
					if(this.state != 0 && this.state != 1) {
						return;
					}
					
					if(this.facingLeft) {
						// States 25 to 27 are hit reactions, so the actor does not turn during
						// them.
						if(this.state != 25 && this.state != 27 && this.state != 26) {
							this.stuckCount = 0;
							this.stopWith(0);
						}
					} else if(Math.abs(registry.player.posX - this.posX) <= this.range && Math.abs(registry.player.posX - this.posX) > 10240) {
						this.velX = 0;
						if(this.state == 1) {
							this.stopWith(this.stateFlags);
						} else if(this.animDone && this.canAttack() && this.stuckCount >= 10) {
							this.setState(this.actionId | this.stateFlags);
						}
					} else {
						this.velX = 10240;
						if(this.cooldown < 10) {
							this.stopWith(this.stateFlags);
							return;
						}
						
						if(this.animDone) {
							this.cooldown = 10;
							this.setState(1 | this.stateFlags);
						}
					}
				} else if(this.posX - registry.player.posX > 10240) {
					if(this.state != 0 && this.state != 1) {
						return;
					}
					
					if(this.facingLeft) {
						if(Math.abs(this.posX - registry.player.posX) <= this.range && Math.abs(this.posX - registry.player.posX) > 10240) {
							this.velX = 0;
							if(this.state == 1) {
								this.stopWith(this.stateFlags);
							} else if(this.animDone && this.canAttack() && this.stuckCount >= 10) {
								this.setState(this.actionId | this.stateFlags);
							}
						} else {
							this.velX = -10240;
							if(this.cooldown < 10) {
								this.stopWith(this.stateFlags);
								return;
							}
							
							if(this.animDone) {
								this.cooldown = 10;
								this.setState(1 | this.stateFlags);
							}
						}
					} else if(this.state != 25 && this.state != 27 && this.state != 26) {
						this.stuckCount = 0;
						this.stopWith(Integer.MIN_VALUE);
					}
				} else if(this.animDone && this.state != 0 && this.state != 28) {
					this.velX = 0;
					this.stuckCount = 0;
					this.stopWith(this.stateFlags);
				}
			}
		}
	}
	
	/**
	 * Case 0 turns the actor, ending with the Integer.MIN_VALUE flag when its facing differs from
	 * the player's and without it when the two match. Case 1 walks at 10240, to the right when the
	 * player faces left and to the left otherwise. Case 2 jumps forward in the actor's own facing
	 * through launch.
	 */
	private void chooseRandomStart() {
		switch(ByteUtil.random(3)) {
		case 0:
			if(registry.player.facingLeft) {
				if(this.facingLeft) {
					stopWith(0);
				} else {
					stopWith(Integer.MIN_VALUE);
				}
			} else if(this.facingLeft) {
				this.stopWith(Integer.MIN_VALUE);
			} else {
				this.stopWith(0);
			}
			
			break;
		case 1:
			if(registry.player.facingLeft) {
				if(this.facingLeft) {
					this.velX = 10240;
					this.setState(-2147483647);
				} else {
					this.velX = 10240;
					this.setState(1);
				}
			} else if(this.facingLeft) {
				this.velX = -10240;
				this.setState(1);
			} else {
				this.velX = -10240;
				this.setState(-2147483647);
			}
			
			break;
		case 2:
			if(this.facingLeft) {
				this.launch(-6144, -20480, -6144, 15872);
			} else {
				this.launch(6144, -20480, 6144, 15872);
			}
		}
	}
	
	/**
	 * Cases 0 and 1 match chooseRandomStart; only case 2 differs, dropping through the floor
	 * instead of jumping.
	 */
	private void chooseBoardStart() {
		switch(ByteUtil.random(3)) {
		case 0:
			if(registry.player.facingLeft) {
				if(this.facingLeft) {
					stopWith(0);
				} else {
					stopWith(Integer.MIN_VALUE);
				}
			} else if(this.facingLeft) {
				this.stopWith(Integer.MIN_VALUE);
			} else {
				this.stopWith(0);
			}
			
			break;
		case 1:
			if(registry.player.facingLeft) {
				if(this.facingLeft) {
					this.velX = 10240;
					this.setState(-2147483647);
				} else {
					this.velX = 10240;
					this.setState(1);
				}
			} else if(this.facingLeft) {
				this.velX = -10240;
				this.setState(1);
			} else {
				this.velX = -10240;
				this.setState(-2147483647);
			}
			
			break;
		case 2:
			// Drops through only when the tile just below the feet is type 2; otherwise case 2 does
			// nothing, even though busy is already set.
			if(tileMap.tileAt(this.posX >> 10, (this.posY >> 10) + 6) == 2) {
				this.droppingThrough = true;
				this.launch(0, 0, 0, 15872);
				return;
			}
		}
		
	}
	
	/**
	 * speedX and limitX become both the velocity and its cap, and the sign of speedX chooses the
	 * state 2 variant; a zero speedX keeps the current stateFlags. updateState then moves state 2
	 * to 3 once velY rises to -2048, and 3 to 4 once velY reaches 0.
	 */
	private void launch(int speedX, int speedY, int limitX, int limitY) {
		this.busy = true;
		this.velX = speedX;
		this.velY = speedY;
		this.maxVelX = limitX;
		this.maxVelY = limitY;
		super.onGround = false;
		if(this.velX > 0) {
			this.setState(2);
		} else if(this.velX < 0) {
			this.setState(-2147483646);
		} else {
			this.setState(2 | this.stateFlags);
		}
		
	}
	
	private void pickAttack() {
		// Only results 0 to 2 are handled; any other value leaves the previous actionId and range
		// in place.
		switch(ByteUtil.random(3)) {
		case 0:
			this.actionId = 19;
			this.range = 66560;
			break;
		case 1:
			this.actionId = 23;
			this.range = 76800;
			break;
		case 2:
			this.actionId = 24;
			this.range = 98304;
		}
		
	}
	
	/**
	 * Both branches set the same state; when neither mode nor type matches, only the velocity is
	 * zeroed.
	 */
	private void stopWith(int flags) {
		this.velX = 0;
		if(this.mode == 50 || this.type == 10) {
			this.setState(0 | flags);
		} else if(this.mode == 51 || this.type == 100) {
			this.setState(0 | flags);
		}
		
	}
	
	public final void updateState() {
		if(this.mode == 50 || this.type == 10) {
			switch(this.state) {
			// Approach branch: state 2 applies contacts while its animation runs. At the end of
			// state 3 the actor is removed, spawns effect 0 with a flag taken from the player's
			// facing, and switches to mode 51.
			case 2:
				if(this.animDone) {
					this.setState(3 | this.stateFlags);
				} else {
					this.applyContacts();
				}
				break;
			case 3:
				if(this.animDone) {
					this.remove();
					this.mode = 51;
					if(registry.player.facingLeft) {
						this.spawnEffect(0, 0, this.posX, this.posY);
					} else {
						this.spawnEffect(0, Integer.MIN_VALUE, this.posX, this.posY);
					}
				}
				break;
			case 4:
				// End of the defeat animation: variant 0 spawns nothing, variant 1 spawns effect
				// 22 in one of two forms chosen at random, and variant 2 spawns effect 19. Each
				// effect appears 10240 above posY.
				if(this.animDone) {
					this.remove();
					if(this.variant == 0) {
						return;
					}
					
					int roll;
					if(this.variant == 1) {
						if((roll = ByteUtil.random(2)) == 0) {
							this.spawnEffect(22, 0, this.posX, this.posY - 10240);
						} else if(roll == 1) {
							this.spawnEffect(22, 1, this.posX, this.posY - 10240);
						}
					} else if(this.variant == 2) {
						this.spawnEffect(19, 0, this.posX, this.posY - 10240);
						return;
					}
				}
			}
		} else if(this.mode == 51 || this.type == 100) {
			switch(this.state) {
			case 0:
				// At rest busy is cleared at once, unless a random or board move is waiting, in
				// which case it is cleared only after 1000 ms.
				if(!this.waiting) {
					this.busy = false;
				} else if(System.currentTimeMillis() - this.stateTime >= 1000L) {
					this.waiting = false;
					this.busy = false;
				}
				break;
			case 1:
				if(this.busy && this.animDone) {
					this.busy = false;
					this.stopWith(this.stateFlags);
				}
				
				if(this.waiting && System.currentTimeMillis() - this.stateTime >= 1000L) {
					this.waiting = false;
					this.busy = false;
				}
				break;
			case 2:
				this.busy = true;
				if(this.velY >= -2048) {
					this.setState(3 | this.stateFlags);
				}
				break;
			case 3:
				this.busy = true;
				if(this.velY >= 0) {
					this.setState(4 | this.stateFlags);
				}
				break;
			case 4:
				this.busy = true;
				return;
			// States 19, 20 and 21 form one attack chain that applies contacts on every frame.
			// When 21 ends, the actor walks back at 15360 per frame against its facing.
			case 19:
				if(this.animDone) {
					this.busy = true;
					this.setState(20 | this.stateFlags);
					break;
				} else {
					this.applyContacts();
				}
				break;
			case 20:
				if(this.animDone) {
					this.busy = true;
					this.setState(21 | this.stateFlags);
				} else {
					this.applyContacts();
				}
				
				return;
			case 21:
				if(this.animDone) {
					if(this.facingLeft) {
						this.velX = 15360;
					} else {
						this.velX = -15360;
					}
					
					this.setState(1 | this.stateFlags);
				} else {
					this.applyContacts();
				}
				break;
			case 23:
				if(this.animDone) {
					this.busy = true;
					if(this.facingLeft) {
						this.velX = 15360;
					} else {
						this.velX = -15360;
					}
					
					this.setState(1 | this.stateFlags);
				} else {
					// States 23 and 24 wait 5 and 1 ticks without animDone before calling
					// applyContacts.
					if(super.animStep <= 5) {
						return;
					}
					
					this.applyContacts();
				}
				break;
			case 24:
				if(this.animDone) {
					this.busy = true;
					if(this.facingLeft) {
						this.velX = 15360;
					} else {
						this.velX = -15360;
					}
					
					this.setState(1 | this.stateFlags);
				} else {
					if(super.animStep <= 1) {
						return;
					}
					
					this.applyContacts();
				}
				break;
			case 25:
				// Hit stagger: the cooldown restarts on the first frame only, because after it is
				// set to 0 the check fails until updatePosition counts back to 10. When the
				// animation ends, the actor is shifted 9216 in its facing direction.
				if(this.cooldown >= 10) {
					this.cooldown = 0;
				}
				
				if(this.animDone) {
					this.velX = 0;
					if(this.facingLeft) {
						this.posX -= 9216;
					} else {
						this.posX += 9216;
					}
					
					this.setState(0 | this.stateFlags);
				}
				break;
			case 28:
				// With no energy left, the actor is removed, spawns effect 10 and goes back to
				// mode 50. Otherwise it rises after the animation and 10 idle frames, with 12
				// frames of flashing.
				if(energy <= 0) {
					this.remove();
					this.mode = 50;
					this.spawnEffect(10, 4, this.posX, this.posY);
				}
				
				if(this.animDone && this.idleCounter >= 10) {
					this.flashing = true;
					this.setState(0 | this.stateFlags);
				}
				break;
			case 37:
				if(this.animDone) {
					this.setState(0 | this.stateFlags);
				}
			}
			
		}
	}
	
	public final void onIdle() {
		// In the pursuing branch only, and only on the first grounded frame, because wasOnGround
		// returns early afterwards. Landing from 30 or 31 enters recovery; landing from the
		// knockback state 27 enters 28 and starts one vertical shake; states 11 and 12 are left
		// unchanged.
		if(this.mode != 50 && this.type != 10) {
			if(super.wasOnGround) {
				return;
			}
			
			if(this.state == 31 || this.state == 30) {
				this.enterRecovery(this.stateFlags);
				return;
			}
			
			if(this.state != 11) {
				if(this.state == 12) {
					return;
				}
				
				if(this.state == 6 || this.state == 9 || this.state == 7 || this.state == 8) {
					this.velX = 0;
					return;
				}
				
				if(this.state == 27) {
					this.velX = 0;
					this.velY = 0;
					this.setState(28 | this.stateFlags);
					if(!super.screen.shakingY) {
						super.screen.startShake(false, true);
						return;
					}
				} else {
					this.stopWith(this.stateFlags);
				}
			}
		}
	}
	
	public final void onFall() {
		if(this.mode != 50 && this.type != 10) {
			// Walking off a ledge from states 0, 1, 30 or 38 starts falling in state 4; state 31
			// also moves down by 8192 first.
			if(this.state != 1 && this.state != 0 && this.state != 30 && this.state != 38) {
				if(this.state == 31) {
					this.velX = 0;
					this.posY += 8192;
					this.setState(4 | this.stateFlags);
				} else if(this.state == 17) {
					this.velX = 0;
					this.setState(4 | this.stateFlags);
				}
			} else {
				this.velX = 0;
				this.setState(4 | this.stateFlags);
			}
		}
	}
	
	public final void onHeadHit() {
		if(this.mode != 50 && this.type != 10) {
			// A head bump in state 3 zeroes velY and starts falling at once; in state 2 it moves
			// to 3 only when the animation has ended.
			if(this.state != 11 && this.state != 12) {
				if(this.state == 2 || this.state == 3) {
					if(this.state == 2) {
						if(this.animDone) {
							this.setState(3 | this.stateFlags);
						}
					} else {
						this.velY = 0;
						this.setState(4 | this.stateFlags);
					}
				}
			} else {
				this.resetMotion();
			}
		}
	}
	
	private void enterRecovery(int flags) {
		if(this.mode != 50 && this.type != 10) {
			this.velX = 0;
			this.setState(30 | flags);
		}
	}
	
	private void resetMotion() {
		if(this.mode != 50 && this.type != 10) {
			this.velX = 0;
			this.velY = 0;
			this.accelX = 0;
			this.accY = 0;
			this.stepX = 0;
			this.stepY = 0;
			this.setState(11);
		}
	}
	
	/**
	 * Returns true when the hit is taken; only attacker type 0 is handled.
	 */
	public final boolean isHitBy(Actor2 attacker) {
		if(this.flashing) {
			return false;
		}
		
		if(!this.checkContact(attacker)) {
			return false;
		}
		
		switch(attacker.type) {
		case 0:
			// Approach branch: a hit with energy already at 0 or below starts state 4, whose end
			// removes the actor. Otherwise the cooldown restarts and energy drains, with no
			// knockback.
			if(this.mode == 50 || this.type == 10) {
				this.velX = 0;
				if(energy <= 0) {
					this.setState(4 | this.stateFlags);
					this.spawnEffect(11, 1, this.posX - 10240, this.posY - 20480);
				} else {
					if(this.cooldown >= 10) {
						this.cooldown = 0;
					}
					
					this.spawnEffect(11, 0, this.posX - 10240, this.posY - 20480);
					this.drainEnergy();
				}
				
				registry.setHudTarget(this);
				return true;
			}
			
			if(this.mode == 51 || this.type == 100) {
				if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying()) {
					ByteUtil.playSound(2, 1);
				}
				
				// Strong attacks and hits in mid-air push the actor 12288 against its facing and
				// start knockback state 27; a normal hit on the ground gives a 3072 push and
				// stagger 25.
				if(attacker.isStrongAttack()) {
					if(this.facingLeft) {
						this.velX += 12288;
					} else {
						this.velX -= 12288;
					}
					
					this.posY -= 4096;
					super.onGround = false;
					this.setState(27 | this.stateFlags);
					this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
					this.drainEnergy();
				} else if(super.onGround) {
					this.velX = 0;
					if(this.facingLeft) {
						this.velX = 3072;
					} else {
						this.velX = -3072;
					}
					
					this.setState(25 | this.stateFlags);
					this.spawnEffect(11, 0, this.posX + 0, this.posY - 43008);
					this.drainEnergy();
				} else {
					if(this.facingLeft) {
						this.velX += 12288;
					} else {
						this.velX -= 12288;
					}
					
					super.onGround = false;
					this.setState(27 | this.stateFlags);
					this.spawnEffect(11, 1, this.posX + 0, this.posY - 27648);
					this.drainEnergy();
				}
				
				registry.setHudTarget(this);
				// A hit that empties the energy always ends in knockback. For example, a strong
				// hit that drops energy to 0 adds 12288 twice, so velX changes by 24576 in total.
				if(energy <= 0) {
					if(this.facingLeft) {
						this.velX += 12288;
					} else {
						this.velX -= 12288;
					}
					
					this.posY -= 4096;
					super.onGround = false;
					this.setState(27 | this.stateFlags);
				}
			}
			
			// Type 0 attackers return true even when neither branch matched.
			return true;
		default:
			return false;
		}
	}
	
	private void drainEnergy() {
		// Only type is checked here, not mode. For example, an attackDamage of 12 drains 2 for
		// type 10 and 4 for type 100.
		if(this.type == 10) {
			// Integer division: a attackDamage below 6 (type 10) or 3 (type 100) drains nothing.
			energy -= Player2.attackDamage / 6;
		} else if(this.type == 100) {
			energy -= Player2.attackDamage / 3;
		}
		
	}
	
	private boolean canControl() {
		// False only during knockback (states 27 and 28) in the pursuing branch, or when neither
		// mode nor type matches.
		if(this.mode != 50 && this.type != 10) {
			if(this.mode != 51 && this.type != 100) {
				return false;
			} else {
				return this.state == 27 ? false : this.state != 28;
			}
		} else {
			return true;
		}
	}
	
	public final void onWallHit() {
		// A horizontal shake starts only while being knocked back in state 27, and not while a
		// horizontal shake is already running.
		if((this.mode == 51 || this.type == 100) && this.state == 27 && !super.screen.shakingX) {
			super.screen.startShake(true, false);
		}
		
	}
	
	public final void onLeftWallHit() {
		if((this.mode == 51 || this.type == 100) && this.state == 27 && !super.screen.shakingX) {
			super.screen.startShake(true, false);
		}
		
	}
	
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
		graphics.fillRect(131, 213, energy, 1);
	}
	
	public final boolean isOnGround() {
		return super.isOnGround();
	}
	
	public final boolean canAttack() {
		// Only type 100 can attack, whatever the mode, and never while in hit-reaction states 25
		// to 28.
		switch(this.type) {
		case 100:
			return this.state != 28 && this.state != 27 && this.state != 25 && this.state != 26;
		default:
			return false;
		}
	}
	
	public final boolean isFloorTile(int tile) {
		if(!this.droppingThrough) {
			// Tile 2 is refused while dropping through.
			return tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10;
		} else {
			return tile == 1 || tile == 6 || tile == 4 || tile == 10;
		}
	}
	
	/**
	 * Tile 2 is never a wall, though isFloorTile accepts it outside a drop-through.
	 */
	public final boolean isWallTile(int tile) {
		return tile == 1 || tile == 6 || tile == 4 || tile == 10;
	}
	
	public final boolean isStrongAttack() {
		// Queried on an attacker by isHitBy; states 21, 23 and 24 are this class's own attacks.
		switch(this.state) {
		case 9:
		case 21:
		case 23:
		case 24:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Pushes this actor horizontally outside the target's box, whose bounds are given in shifted
	 * units. By operator precedence, (target.posY - this.posY) is shifted by 10, and rightEdge + 1
	 * is shifted as a whole. For example, with top -30, reach is 20.
	 */
	public final void clampToTarget(Actor2 target, int left, int top, int right, int bottom) {
		int reach;
		if((reach = top * 2 / 3) < 0) {
			reach = -reach;
		}
		
		// too far below the target to be pushed aside
		if(target.posY - this.posY >> 10 > reach) {
			return;
		}
		
		left = target.posX + (left << 10);
		right = target.posX + (right << 10);
		// For example, with the target at 102400, left -8 and rightEdge 5: left becomes 94208, and
		// posX becomes 94208 - 6144 = 88064.
		if(this.posX < target.posX) {
			this.posX = left - (this.rightEdge + 1 << 10);
		} else {
			this.posX = right - (this.leftEdge - 1 << 10);
		}
		
		// Zeroing the saved step stops updatePosition from applying this frame's movement after
		// the clamp.
		this.stepX = 0;
		this.velX = 0;
	}
}
