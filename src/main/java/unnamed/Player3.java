/*
 * Runs one enemy's AI and movement each tick, with an energy value that is static and so shared by
 * every instance. tick calls handleState, which moves the current action on once its animation
 * ends, then chooseAction, which turns, walks, jumps, drops through platforms or starts the attack
 * pickAttack chose for the stage; locked halts chooseAction while a jump or attack chain runs.
 * updatePosition integrates velocity, reacts to ground and walls through the on* callbacks and
 * counts the stun, cooldown and invulnerability timers. isHitBy applies hits from type-0 actors,
 * including the entities tracked in slot1 to slot3, and paintHud draws the energy bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player3 extends MovingEntity {

	/**
	 * Pool indexes of up to three spawned entities, 0 meaning none; isHitBy clears a slot when its
	 * entity is removed.
	 */
	public static int slot1;
	public static int slot2;
	public static int slot3;
	/**
	 * Static, so constructing or loading any instance resets it to 108 for all.
	 */
	public static int energy;
	/**
	 * Counts ticks in action 12 or with negative energy; getting up from 12 needs 10.
	 */
	private int idleTicks;
	public static int stage;
	private int hitCooldown;
	private int groundTicks;
	private int attackKind;
	private int attackTicks;
	/**
	 * Largest horizontal gap at which the chosen attack starts, e.g. 52224 is 51 units of 1024.
	 */
	private int threshold;
	/**
	 * Blocks chooseAction until action 0 clears it.
	 */
	private boolean locked;
	public boolean invulnerable;
	private boolean attackChosen;
	public static boolean bossSpawned;
	public static boolean flagTaken;
	private int decoy1X;
	private int decoy2X;
	private int decoy3X;
	public static boolean spawning;
	private boolean droppingThrough;
	private int dropTicks;

	
	public Player3(int id, Animation view)
	{
		super(id, view);
		energy 			= 108 ;
		hitCooldown 	= 10;
		animStep 	= 0;
	}
	
	public final boolean loadBytes(byte[] data)
	{
		super.loadBytes(data);
		energy 			= 108;
		hitCooldown 	= 10;
		animStep 	= 0;
		return true;
	}
	
	/**
	 * The move uses the velocity from the start of the tick: stepX and stepY are copied before
	 * acceleration, and the clamp acts only in the direction of acceleration. E.g. speedX 6144,
	 * accelX 2048 and maxSpeedX 7168 move 6144 now and leave speedX at 7168.
	 */
	public final void updatePosition()
	{
		beginUpdate();
		stepX = speedX;
		stepY = velY;
		speedX += accelX;
		
		if(accelX > 0 && speedX > maxSpeedX)
			speedX = maxSpeedX;
		
		if(accelX < 0 && speedX < -maxSpeedX)
			speedX = -maxSpeedX;
		
		velY += accY;
		if(accY > 0 && velY > maxVelY)
			velY = maxVelY;
		
		if(accY < 0 && velY < -maxVelY)
			velY = -maxVelY;
		if(hitsRightWall())
			onWallHit();
		
		if(hitsLeftWall())
			onLeftWallHit();
		
		// Landing in knockback (action 11) becomes action 12 with a vertical shake; other landings
		// go through onIdle.
		if(isOnGround())
		{
			if(state == 11)
			{
				speedX = 0;
				setState(12 | stateFlags);
				
				if(!screen.shakingY)
					screen.startShake(false, true);
			} else
			{
				onIdle();
			}
		} else
		if (landOnPlatform()) 
		{
			// Landing from knockback on a carrier lifts the entity by 8 units (8192) before the
			// landing action starts.
			if(state == 11)
			{
				speedX = 0;
				posY -= 8192;
				setState(12 | stateFlags);
			}
			else
			{

				onIdle();
			}
		}
		else if(!hitsHead())
		{
			onFall();
		}
		
		// Dropping through lasts 6 ticks. During it, isFloorTile also rejects tile 2.
		if(droppingThrough)
		{
			dropTicks++;
			
			if(dropTicks>= 6)
			{
				droppingThrough = false;
			}
		}
		else
		{
			dropTicks = 0;
		}
		
		if(state != 12 && energy >= 0)
		{
			idleTicks = 0;
		}
		else
		{
			idleTicks++;
		}
		
		if(hitCooldown < 10)
		{
			hitCooldown++;
		}
		
		if(state == 0)
		{
			groundTicks++;
		}
		else
		{
			groundTicks = 0;
		}
		
		// invulnerable is set on getting up from action 12 and cleared after 20 ticks counted in
		// attackTicks.
		if (invulnerable)
		{
			attackTicks++;
			if (attackTicks >= 20)
			{
				invulnerable = false;
			}
		} 
		else
		{
			attackTicks = 0;
		}
		
		if (stage == 2)
		{
		if(posX > screen.cameraX && posX < screen.cameraX + screen.viewWidthFixed)
			{
				if(posY > screen.cameraY + 30720)
				{
					GameScreen.gameState = 20;
				GameScreen.dialogueIndex = 0;
				
				GameScreen.dialogueList = ByteUtil.loadDialogue
				(GameScreen.dialogueResourcePath, GameScreen.chapterIndex);
				GameScreen.currentLine = ByteUtil.getLine
				(GameScreen.dialogueList, GameScreen.dialogueIndex);
				GameScreen.speakerName   = ByteUtil.getSpeaker
				(GameScreen.currentLine);
				GameScreen.speakerFrame  = ByteUtil.getFrame
				(GameScreen.currentLine);
				GameScreen.dialogueBody  = ByteUtil.getBody
				(GameScreen.currentLine);
				}
			}
		}
		
		if (stage == 1)
		{
			if(posX > screen.cameraX && posX < screen.cameraX + screen.viewWidthFixed)
			{
				if(posY > screen.cameraY + 30720)
				{
					GameScreen.gameState = 20;
				GameScreen.dialogueList = ByteUtil.loadDialogue
				(GameScreen.dialogueResourcePath, GameScreen.chapterIndex);
				GameScreen.currentLine = ByteUtil.getLine
				(GameScreen.dialogueList, GameScreen.dialogueIndex);
				GameScreen.speakerName   = ByteUtil.getSpeaker
				(GameScreen.currentLine);
				GameScreen.speakerFrame  = ByteUtil.getFrame
				(GameScreen.currentLine);
				GameScreen.dialogueBody  = ByteUtil.getBody
				(GameScreen.currentLine);
				}
			}
		}
		
		posX += stepX;
		posY += stepY;
	}
	
	/**
	 * handleState runs first so a finished action has moved on before chooseAction reads state.
	 */
	public final void tick()
	{
		if (paused)
		{
			return;
		}
		switch(type)
		{
			default:
				return;
			
			case 26: 
			case 200:
			case 300:
			case 400:
				handleState();
				chooseAction();
				break;
		}
		
	}
	
	/**
	 * Vertical gaps come first and act only while the player is in action 0: posY exceeding the
	 * player's by more than 16384 starts a jump in the facing direction, and the player's
	 * exceeding it by more than 51200 drops through tile 2. Otherwise, if the player is more than
	 * 10 units away sideways and this entity idles or walks, it turns to face the player, walks at
	 * 10240 until within threshold, then attacks.
	 */
	private void chooseAction() 
	{
			if(locked)
			{
				return;
			}
			if(posY - registry.player.posY > 16384)
			{
				if( registry.player.state == 0)
					if(facingLeft)
					{
						startJump(-6144, -20480, -6144, 15872);
					}
					else
					{
						startJump(6144, -20480, 6144, 15872);
					}
			} else
				if(registry.player.posY - posY > 51200)
				{
					if(registry.player.state == 0)
					{
						// A zero-speed jump that drops through the floor starts only when the tile
						// just below is of type 2, and droppingThrough is set first.
						if(tileMap.tileAt(posX >> 10, (posY + 6) >> 10) == 2)
						{
							droppingThrough = true;
							startJump(0, 0, 0, 15872);
						}
					}
				} else
				if(registry.player.posX - posX > 10240)
				{
					if(state == 0 || state == 1)
					{
						// Facing away, it turns with stopWith(0), clearing the top flag bit; the
						// mirrored branch below sets it with 0x80000000.
						if(facingLeft)
						{
							if(state == 9 || state == 11)
							{

							} else
							{
								groundTicks = 0;
								stopWith(0);
							}
						} else
						{
							if(!attackChosen)
								pickAttack();
							// The attack starts only between 10 units and threshold; from walking
							// it first stops, and from idle it also needs a finished animation,
							// canAttack and at least 3 idle ticks in groundTicks.
							if(Math.abs(registry.player.posX - posX) 
									<= threshold && Math.abs(
									registry.player.posX - posX) > 10240)
							{
								speedX = 0;
								if(state == 1)
								{
									stopWith(stateFlags);
							} else
							if(animDone && canAttack() && groundTicks >= 3)
									setState(attackKind | stateFlags);
							} else
							{
								speedX = 10240;
								// While hitCooldown is below 10, chasing stays in the idle action
								// instead of restarting the walk. Action 9 resets it to 0 and
								// updatePosition counts it back up by one per tick.
								if(hitCooldown < 10)
								{
									stopWith(stateFlags);
								} else
								if(animDone)
								{
									hitCooldown = 10;
									setState(1 | stateFlags);
								}
							}
						}
					}
			} else
				if(posX - registry.player.posX > 10240)
				{
					if(state == 0 || state == 1)
					{
						if(facingLeft)
						{
							if(!attackChosen)
								pickAttack();
							if(Math.abs(posX -
							registry.player.posX) <= threshold 
							&& Math.abs(posX -
							registry.player.posX) > 10240)
							{

								speedX = 0;
								if(state == 1)
								{
									stopWith(stateFlags);
								} else
								if(animDone && canAttack() && groundTicks >= 3)
								{

									setState(attackKind | stateFlags);
								}
							} else
							{

								speedX = -10240;
								if(hitCooldown < 10)
								{

									stopWith(stateFlags);
								} else
								if(animDone)
								{

									hitCooldown = 10;
									setState(1 | stateFlags);
								}
							}
						} else
						if(state == 9 || state == 11)
						{

						} else
						{

							groundTicks = 0;
							stopWith(0x80000000);
						}
					}
				} else
				if(animDone && state != 0 && state != 12)
				{

					// Within 10 units sideways, a finished action other than 0 or 12 returns to
					// idle.
					speedX = 0;
					groundTicks = 0;
					stopWith(stateFlags);
				}
	}

	private void pickAttack() {
		
		if(stage == 6){
			switch(ByteUtil.random(2))
			{
				case 0: 
					// attackChosen holds the picked attack and threshold until the attack sequence
					// ends and clears it, so a fresh pick is not made every tick.
					attackChosen = true;
					attackKind = 2;
					threshold = 52224;
				break;
			
				case 1: 
					attackChosen = true;
					attackKind = 3;
					threshold = 67584;
				break;
				
			}
		}
		// Cases 0-1 pick action 2, 2-3 action 4, 4 action 6 and 5 action 8, which also sets locked
		// at once. Once bossSpawned is set the random argument drops from 6 to 5.
		if(stage == 4)
		{
			int range = !bossSpawned ? 6 : 5;
			switch(ByteUtil.random(range))
			{
				case 0: 
				case 1: 
					attackChosen = true;
					attackKind = 2;
					threshold = 52224;
					break;
				case 2: 
				case 3: 
					attackChosen = true;
					attackKind = 4;
					threshold = 38912;
					break;
				case 4: 
					attackChosen = true;
					attackKind = 6;
					threshold = 81920;
					break;
				case 5:
					locked = true;
					attackChosen = true;
					attackKind = 8;
					threshold = 81920;
					break;
			}
		}
	}

	/**
	 * The top flag bit follows the sign of startSpeedX and a zero speed keeps stateFlags; the
	 * limits become the new speed caps used by updatePosition.
	 */
	private void startJump(int startSpeedX, int startSpeedY, int limitX, int limitY) {
	
		locked = true;
		speedX = startSpeedX;
		velY = startSpeedY;
		maxSpeedX = limitX;
		maxVelY = limitY;
		super.onGround = false;
		if(speedX > 0)
		{
			setState(10);
			return;
		}
		if(speedX < 0)
		{
			// 0x8000000a is action 10 with the top bit set, the same bit stateFlags carries.
			// Negative horizontal speed gets that bit and positive speed does not.
			setState(0x8000000a);
			return;
		} else
		{
			setState(10 | stateFlags);
			return;
		}
	}

	/**
	 * Only type 26 can attack, and not in actions 9, 11 or 12; the other types tick runs never
	 * start an attack from chooseAction.
	 */
	public final boolean canAttack()
	{
		switch(type)
		{
			case 26: 
				if(state == 12 || state == 11 || state ==  9)
				{
					return false;
				} else
				{
					return true;
				}
		}
		return false;
	}

	/**
	 * Chains: 2 to 3, then in stage 6 a jump or in stage 4 action 4 and then the jump; 6 to 7 and
	 * the jump. Each jump goes against the facing direction, and while an attack animation runs
	 * applyContacts is called every tick.
	 */
	private void handleState()
	{
		switch(state)
		{

			default:
				break;

			case 0: 
				locked = false;
				spawning = false;
				break;

			case 2:
				if(animDone)
				{
					locked = true;
					setState(3 | stateFlags);
				} else
				{
					applyContacts();
				}
				break;

			case 3: 
				if(animDone)
				{
					if(stage == 6)
					{
						attackChosen = false;
						if(facingLeft)
						{
							startJump(6144, -20480, 6144, 15872);
						} else
						{
							startJump(-6144, -20480, -6144, 15872);
						}
					} else
					if(stage == 4)
						if(animDone)
						{
							locked = true;
							setState(4 | stateFlags);
						}
				} else
				{
					applyContacts();
				}
				break;

			case 4:
				if(animDone)
				{
					attackChosen = false;
					if(facingLeft)
						startJump(6144, -20480, 6144, 15872);
					else
						startJump(-6144, -20480, -6144, 15872);
				} else
				{
					applyContacts();
				}
				break;

			// Once every slot is empty, bossSpawned is cleared, which widens the stage 4 range in
			// pickAttack again.
			case 5: 
				if(slot1 == 0 && slot2 == 0 && slot3 == 0)
					bossSpawned = false;
				applyContacts();
				break;

			case 6: 
				if(animDone)
				{
					locked = true;
					setState(7 | stateFlags);
				} else
				{
					applyContacts();
				}
				break;

			case 7: 
				if(animDone)
				{
					attackChosen = false;
					if(facingLeft)
						startJump(6144, -20480, 6144, 15872);
					else
						startJump(-6144, -20480, -6144, 15872);
						break;
				}
				// Each tick of action 7 spawns effect 0x25 every 12288 ((i * 12) << 10), from 9216
				// in front out to the camera edge on the facing side, at posY - 51200. E.g. with
				// posX - 9216 at cameraX + 30000 facing left, i = 0, 1 and 2 spawn and i = 3 stops
				// since 30000 - 36864 < 0.
				spawning = true;
				if(facingLeft)
				{
					for(int i = 0; (posX - 9216) - (i * 12 << 10) >
					screen.cameraX; i++)
					{
						spawnEffect (0x25, 2,
							(posX - 9216) - (i * 12 << 10), posY - 51200);
						}

				} else
				{
					for(int j = 0; (posX + 9216) 
							+ (j * 12 << 10) < screen.cameraX +
							screen.viewWidthFixed; j++)
						spawnEffect (0x25, 2, (posX + 9216) +
								(j * 12 << 10), posY - 51200);
				}
				break;
			
			// The first finish spawns two 20 effects, moves the entity with placeBoss, sets action
			// 8 again without flags and spawns three type-26 objects at the decoy x positions; a
			// finish with bossSpawned already set just goes idle.
			case 8: 
				if(animDone)
				{
					locked = false;
					attackChosen = false;
					if(!bossSpawned)
					{
						bossSpawned = true;
						locked = true;

						spawnEffect(20, 0, screen.cameraX +
							screen.viewWidthFixed / 4, posY);
						spawnEffect(0x14, 0, screen.cameraX + (screen.viewWidthFixed * 3) 
							/ 4, posY);
						placeBoss();
						setState(8);
						spawnEffect (26, 8, decoy1X, posY);
						spawnEffect (26, 8, decoy2X, posY);
						spawnEffect (26, 8, decoy3X, posY);
				} else
				{
						stopWith(stateFlags);
					}
				} else
				{
					attackChosen = false;
					locked = true;
				}
				break;

			// When the stagger ends the entity shifts 9216 in its facing direction before going
			// idle.
			case 9: 
				if(hitCooldown >= 10)
					hitCooldown = 0;
				if(animDone)
				{
					speedX = 0;
					if(facingLeft)
						posX -= 9216;
					else
						posX += 9216;
					stopWith(stateFlags);
				}
				break;

			// Within 10 units sideways of the player in the air, horizontal motion stops and
			// action 5 runs until onIdle ends it on landing.
			case 10: 
				locked = true;
				if(Math.abs(registry.player.posX - posX) < 10240)
				{
					speedX = 0;
					setState(5 | stateFlags);
				}
				break;

			case 11:
				locked = true;
				break;

			// With energy left, a finished animation and 10 counted ticks bring it up
			// invulnerable; with none left, stage 6 opens dialogue, stage 3 removes it with effect
			// 20 and stage 4 sets the pending item of Player2 once via flagTaken.
			case 12: 
				if(energy <= 0)
				{
					if(animDone)
					{
						if(stage == 6)
						{
							GameScreen.gameState = 20;
							GameScreen.dialogueList = ByteUtil.loadDialogue
							(GameScreen.dialogueResourcePath, GameScreen.chapterIndex);
							GameScreen.currentLine = ByteUtil.getLine
							(GameScreen.dialogueList, GameScreen.dialogueIndex);
							GameScreen.speakerName   = ByteUtil.getSpeaker
							(GameScreen.currentLine);
							GameScreen.speakerFrame  = ByteUtil.getFrame
							(GameScreen.currentLine);
							GameScreen.dialogueBody  = ByteUtil.getBody
							(GameScreen.currentLine);
						}
						else
						if(stage == 3)
						{
							remove();
							spawnEffect(20, 1, posX + 0, posY - 0);
						}
						else
						if(stage == 4)
						{
							Player2 player = (Player2)registry.player;
							if(!flagTaken)
							{
								flagTaken = true;
								player.itemPending = true;
								Player2.draining = false;
							}
						}
					}
				}
				else
				if(animDone && idleTicks >= 10)
				{
					invulnerable = true;
					setState(0x00 | stateFlags);
				}
				break;
		}
	}

	/**
	 * The four spots are the quarter and three-quarter points of the view, each plus or minus 10
	 * units. The entity takes one at random and the three decoy fields get the rest. These
	 * fields hold x positions, and they are passed as the x argument of the spawn calls.
	 */
	private void placeBoss() {
		// E.g. cameraX 0 and viewWidthFixed 245760 give spots 51200, 71680, 174080 and 194560;
		// case 2 puts the entity at 174080.
		switch(ByteUtil.random(4))
		{

			case 0: 
				posX = screen.cameraX + screen.viewWidthFixed / 4 - 10240;
				decoy1X = screen.cameraX + screen.viewWidthFixed / 4 + 10240;
				decoy2X = (screen.cameraX + (screen.viewWidthFixed * 3) / 4) - 10240;
				decoy3X = screen.cameraX + (screen.viewWidthFixed * 3) / 4 + 10240;
				break;

			case 1: 
				decoy1X = screen.cameraX + screen.viewWidthFixed / 4 - 10240;
				posX = screen.cameraX + screen.viewWidthFixed / 4 + 10240;
				decoy2X = (screen.cameraX + (screen.viewWidthFixed * 3) / 4) - 10240;
				decoy3X = screen.cameraX + (screen.viewWidthFixed * 3) / 4 + 10240;
				break;

			case 2:
				decoy1X = screen.cameraX + screen.viewWidthFixed / 4 - 10240;
				decoy2X = screen.cameraX + screen.viewWidthFixed / 4 + 10240;
				posX = (screen.cameraX + (screen.viewWidthFixed * 3) / 4) - 10240;
				decoy3X = screen.cameraX + (screen.viewWidthFixed * 3) / 4 + 10240;
				break;

			case 3:
				decoy1X = screen.cameraX + screen.viewWidthFixed / 4 - 10240;
				decoy2X = screen.cameraX + screen.viewWidthFixed / 4 + 10240;
				decoy3X = (screen.cameraX + (screen.viewWidthFixed * 3) / 4) - 10240;
				posX = screen.cameraX + screen.viewWidthFixed * 3 / 4 + 10240;
				break;
		}
	}

	/**
	 * Only action 4 reports false; isHitBy turns a true result into knockback instead of a
	 * stagger.
	 */
	public final boolean isStrongAttack()
	{
		switch(state)
		{

			case 4: 
				return false;
		}

		return true;
	}

	public final void onStand() {
		

	}

	/**
	 * Passing stateFlags keeps the current flag bits; 0 or 0x80000000 set the top bit explicitly.
	 */
	private void stopWith(int flags)
	{
		speedX = 0;
		setState(0 | flags);
	}

	/**
	 * Knockback into a wall starts a horizontal shake unless one runs already.
	 */
	public final void onWallHit()
	{
		if(state == 11 && !screen.shakingX)
			screen.startShake(true, false);
	}

	public final void onLeftWallHit()
	{
		if(state == 11 && !screen.shakingX)
			screen.startShake(true, false);
	}

	/**
	 * Runs on grounded ticks; only the first after being airborne stops the current action.
	 */
	public final void onIdle()
	{
		if(!super.wasOnGround && state != 11)
		{
			stopWith(stateFlags);
		}
	}

	/**
	 * Leaving the ground while idle or walking starts action 10 with no horizontal speed.
	 */
	public final void onFall()
	{
		if(state == 0 || state == 1)
		{
			locked = true;
			speedX = 0;
			setState(10 | stateFlags);
		}
	}
	/**
	 * Always false, so plain collisions never involve this entity; contact is handled in
	 * isHitBy.
	 */
	public final boolean collidesWith(Actor2 actor)
	{	
		return false;
	}
	/**
	 * Only a type-0 actor counts. A slot entity is removed with effect 20. After bossSpawned the
	 * entity moves to the hitter in action 5 and removes every slot entity. Otherwise a strong
	 * attack adds 15360 away from the facing side, lifts it 4096 and enters action 11, while a
	 * weak one on the ground slides it at 3072 in action 9; both deal damage, and energy at or
	 * below 0 forces action 11.
	 */
	public final boolean isHitBy(Actor2 actor)
	{	
		// While invulnerable is set, for up to 20 ticks, hits are ignored entirely.
		if(invulnerable)
		{
			return false;
		} else
		if(!checkContact(actor))
		{
			return false;
		} else
		{
			switch(actor.type)
			{

				case 0: 
					if(GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
					{
						ByteUtil.playSound(2, 1);
					}
					if(poolIndex == slot1 
							|| poolIndex == slot2
							|| poolIndex == slot3)
					{
						if(poolIndex == slot1)
						{

							spawnEffect(20, 0,
							ObjectPool.objects[poolIndex].posX, 
							ObjectPool.objects[poolIndex].posY);
							ObjectPool.objects[poolIndex].remove();
							slot1 = 0;
						}
						if(poolIndex == slot2)
						{
							spawnEffect(20, 0,
							ObjectPool.objects[poolIndex].posX, 
							ObjectPool.objects[poolIndex].posY);
							ObjectPool.objects[poolIndex].remove();
							slot2 = 0;
						}
						if(poolIndex == slot3)
						{
							spawnEffect(20, 0,
							ObjectPool.objects[poolIndex].posX, 
							ObjectPool.objects[poolIndex].posY);
							ObjectPool.objects[poolIndex].remove();
							slot3 = 0;
						}
					} else
					if(bossSpawned)
					{

						locked = true;
						spawnEffect(20, 1, posX, posY);
						speedX = 0;
						velY = 0;
						posX = actor.posX;
						posY = actor.posY;
						setState(5 | stateFlags);
						spawnEffect(11, 0, posX + 0, posY - 43008);
						if(slot1 != 0)
						{

							spawnEffect(20, 0,
							ObjectPool.objects[slot1].posX, 
							ObjectPool.objects[slot1].posY);
							ObjectPool.objects[slot1].remove();
							slot1 = 0;
						}
						if(slot2 != 0)
						{

							spawnEffect(20, 0,
							ObjectPool.objects[slot2].posX, 
							ObjectPool.objects[slot2].posY);
							ObjectPool.objects[slot2].remove();
							slot2 = 0;
						}
						if(slot3 != 0)
						{
							spawnEffect(20, 0,
							ObjectPool.objects[slot3].posX, 
							ObjectPool.objects[slot3].posY);
							ObjectPool.objects[slot3].remove();
							slot3 = 0;
						}
					} else
					{
						if(actor.isStrongAttack())
						{

							if(facingLeft)
								speedX += 15360;
							else
								speedX -= 15360;
							posY -= 4096;
							super.onGround = false;
							setState(11 | stateFlags);

							spawnEffect(11, 1, posX + 0, posY - 27648);
							takeDamage();
						} else
						if(super.onGround)
						{

							// Reached only on the ground; a weak hit in the air deals no damage
							// yet still counts as a hit.
							speedX = 0;
							if(facingLeft)
								speedX = 3072;
							else
								speedX = -3072;
							setState(9 | stateFlags);

							spawnEffect(11, 0, posX + 0, posY - 43008);
							takeDamage();
						}
						registry.setHudTarget(this);
						if(energy <= 0)
							setState(11 | stateFlags);
					}
					return true;
			}

			return false;
		}
	}

	private void takeDamage()
	{
		// Damage equals Player2.attackDamage, so energy can go below zero. updatePosition then keeps
		// counting idleTicks.
		energy -= Player2.attackDamage;
	}

	/**
	 * isWallTile never accepts tile 2, so it acts as floor only.
	 */
	public final boolean isFloorTile(int tile) {
		
		if (!droppingThrough)
		{
			if ((tile == 1 || tile == 6 || tile == 2 ||
			tile == 4 || tile == 10))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if ((tile == 1 || tile == 6 || tile == 4 ||
			tile == 10))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final boolean isWallTile(int tile) {
		
		if ((tile == 1 || tile == 6 || tile == 4 ||
		tile == 10))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The track spans x 130 to 168 with a 1-pixel bar of width energy / 3, 36 at full energy; the
	 * 17-pixel box at (111, 197) holds step 0 of sequence 13, unflipped. The clip covers x 88 to
	 * 176, y 110 to 220.
	 */
	public final void paintHud( Graphics graphics, Actor2 actor)
	{
		graphics.setClip(88, 110, 88, 110);
		graphics.setColor(0x682490);
		graphics.fillRect(130, 211, 38, 1);
		graphics.fillRect(130, 215, 38, 1);
		graphics.fillRect(129, 212, 1, 5);
		graphics.fillRect(168, 212, 1, 3);
		graphics.setColor(0);
		graphics.fillRect(130, 212, 38, 3);
		graphics.setColor(0xFFA300);
		graphics.fillRect(131, 213, energy / 3, 1);
		
		graphics.setColor(0x682490);
		graphics.fillRect(111, 196, 17, 1);
		graphics.fillRect(111, 214, 17, 1);
		graphics.fillRect(110, 197, 1, 17);
		graphics.fillRect(128, 197, 1, 17);
		graphics.setColor(0);
		graphics.fillRect(111, 197, 17, 17);
		animation.draw(graphics, 120, 213, 13, 0, 0);
	}
}
