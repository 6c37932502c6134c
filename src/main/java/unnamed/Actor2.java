package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every pooled actor. Positions and speeds are fixed point, 1024 = 1 pixel; posY is the
 * feet. The body box (leftEdge..bottomEdge) is in pixels relative to the position. updatePosition
 * runs the probes in this order: beginUpdate, hitsRightWall, hitsLeftWall, isOnGround,
 * landOnPlatform, hitsHead.
 */
public class Actor2
{
	public static int totalScore;

	public int posX;
	public int posY;
	public int stepX;
	public int stepY;
	public int speedX;
	public int velY;
	public int accelX;
	public int accY;
	public int maxSpeedX;
	public int maxVelY;
	public int state;
	public int stateFlags;
	public int animStep;
	public int leftEdge;
	public int rightEdge;
	public int topEdge;
	public int bottomEdge;
	public int type;
	public int poolIndex;
	public int drawLayer;
	public int stateWord;
	public int blinkTimer;
	public boolean facingLeft;
	public boolean animDone;
	public boolean onGround;
	public boolean wasOnGround;
	public boolean active;
	public boolean paused;
	public Animation animation;
	public ObjectPool registry;
	public GameScreen screen;
	public TileMap tileMap;

	public int speedScale;
	public int hitboxWidth;
	public int hitboxHeight;
	public int moveMode;
	public boolean pendingRespawn;
	public int extraParam;
	public int fallSpeed;
	public int timer;
	public boolean solid;
	public boolean unlocked;
	/**
	 * Set by setState so the next beginUpdate shows step 0 instead of stepping past it.
	 */
	private boolean restarted;

	public Actor2(int type, Animation animation)
	{
		this.type = type;
		this.animation = animation;
		leftEdge = animation.clipLeft;
		topEdge = animation.clipTop;
		rightEdge = animation.clipRight;
		bottomEdge = animation.clipBottom;
		// 15 px per tick in fixed point.
		maxSpeedX = 15 << 10;
		maxVelY = 15 << 10;
	}

	/**
	 * Level record: [1-2] x and [3-4] y in pixels, [5] state in the low 6 bits with 0x80 facing
	 * left and 0x40 flipped, [6] extraParam.
	 */
	public boolean loadBytes(byte[] data)
	{
		// Record coordinates are pixels, shifted into the 1024-per-pixel fixed point.
		posX = ByteUtil.readInt(data, 1, 2) << 10;
		posY = ByteUtil.readInt(data, 3, 2) << 10;
		extraParam = data[6];
		// Bits 7 and 6 of the byte move to bits 31 and 30, where setState reads facing and flip.
		int word = data[5] & 0x3F;
		if ((data[5] & 0x80) != 0)
		{
			word |= 0x80000000;
		}
		if ((data[5] & 0x40) != 0)
		{
			word |= 0x40000000;
		}
		// reset also sets active, so loading a record puts the actor in play. setState comes after
		// it so the sequence restarts.
		reset();
		setState(word);
		return true;
	}

	/**
	 * Clears motion and animation before the actor is placed again.
	 */
	public void reset()
	{
		stepX = 0;
		stepY = 0;
		speedX = 0;
		velY = 0;
		accelX = 0;
		accY = 0;
		maxSpeedX = 15 << 10;
		maxVelY = 15 << 10;
		onGround = false;
		wasOnGround = false;
		animStep = 0;
		animDone = false;
		blinkTimer = 0;
		paused = false;
		active = true;
	}

	/**
	 * The low 16 bits pick the sequence; bit 31 faces left and bit 30 flips vertically. The word
	 * is also the hitbox selector (stateWord) and the sequence restarts.
	 */
	public void setState(int word)
	{
		state = word & 0xFFFF;
		stateFlags = word & 0xC0000000;
		facingLeft = (word & 0x80000000) != 0;
		// +1 facing right, -1 facing left.
		speedScale = facingLeft ? -1 : 1;
		stateWord = word;
		animStep = 0;
		animDone = false;
		restarted = true;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Per-tick pre-step: one animation step per tick (none right after setState, so step 0 is
	 * shown). animDone rises when the last step is shown; the sequence then loops with animDone
	 * kept until the next setState.
	 */
	public final void beginUpdate()
	{
		if (blinkTimer > 0)
		{
			blinkTimer--;
		}
		// The tick after setState keeps step 0 on screen instead of advancing.
		if (restarted)
		{
			restarted = false;
		}
		else if (animStep < animation.getStepCount(state) - 1)
		{
			animStep++;
		}
		else
		{
			animStep = 0;
		}
		// With 3 steps, the ticks show 0, 1, 2 and animDone rises at step 2. A one-step sequence
		// sets it on the first tick.
		if (animStep == animation.getStepCount(state) - 1)
		{
			animDone = true;
		}
	}

	/**
	 * Applies this actor's current attack box: every other live actor that takes the hit
	 * (isHitBy) is then reported to this actor (collidesWith).
	 */
	public final void applyContacts()
	{
		for (int i = 0; i < ObjectPool.count; i++)
		{
			Actor2 other = ObjectPool.objects[i];
			// Whether a hit counts is up to the target's isHitBy. The collidesWith result is not
			// used.
			if (other != this && other.active && other.isHitBy(this))
			{
				collidesWith(other);
			}
		}
	}

	/**
	 * Right side: moving right into a wall stops the right edge just before it.
	 */
	public final boolean hitsRightWall()
	{
		if (stepX <= 0)
		{
			return false;
		}
		int tileW = TileMap.tileWidth;
		// fromX is the start of the tile column holding the right edge now, and toX is the right
		// edge after the step. Every column between is probed.
		int fromX = ((posX >> 10) + rightEdge) / tileW * tileW;
		int toX = (posX + stepX >> 10) + rightEdge;
		for (int x = fromX; x <= toX; x += tileW)
		{
			if (isWallColumn(x))
			{
				// x is tile-aligned, so the right edge stops on the pixel before the wall. With a
				// wall at 64 and rightEdge 8, posX ends at 55 px.
				stepX = (x - 1 - rightEdge << 10) - posX;
				return true;
			}
		}
		return false;
	}

	/**
	 * Left side: moving left into a wall stops the left edge just after it.
	 */
	public final boolean hitsLeftWall()
	{
		if (stepX >= 0)
		{
			return false;
		}
		int tileW = TileMap.tileWidth;
		int fromX = ((posX >> 10) + leftEdge) / tileW * tileW;
		int toX = (posX + stepX >> 10) + leftEdge;
		// This walks left and includes the column that holds toX.
		for (int x = fromX; x > toX - tileW; x -= tileW)
		{
			if (isWallColumn(x))
			{
				// The left edge lands on x + tileW, the first pixel right of the wall tile.
				stepX = (x + tileW - leftEdge << 10) - posX;
				return true;
			}
		}
		return false;
	}

	/**
	 * A wall tile in column x anywhere from the top edge down to just above the feet.
	 */
	private boolean isWallColumn(int x)
	{
		int top = (posY >> 10) + topEdge;
		// One pixel above the bottom edge. A landing leaves that edge on the floor tile's top row,
		// so without the -1 the floor would read as a wall.
		int bottom = (posY >> 10) + bottomEdge - 1;
		for (int y = top; ; y += TileMap.tileHeight)
		{
			if (y > bottom)
			{
				// The last probe is clamped to the bottom row, so a box that is not a whole number
				// of tiles high still checks it.
				y = bottom;
			}
			if (isWallTile(tileMap.tileAt(x, y)))
			{
				return true;
			}
			if (y == bottom)
			{
				return false;
			}
		}
	}

	/**
	 * Ground sweep under the feet (columns inset 6 pixels). A hit lands the feet on the tile top
	 * and stops the fall; no hit (or rising) leaves the actor airborne under gravity.
	 */
	public boolean isOnGround()
	{
		// While rising the actor is never grounded. 4096 is 4 px in fixed point.
		if (stepY < 0)
		{
			wasOnGround = onGround;
			onGround = false;
			accY = 4096;
			return false;
		}
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		// The columns are inset 6 px on each side, so a foot just over a ledge, or a wall beside
		// the actor, does not count as ground.
		int startX = ((posX + stepX >> 10) + leftEdge + 6) / tileW * tileW;
		int endX = ((posX + stepX >> 10) + rightEdge - 6) / tileW * tileW;
		// These are the tile rows of the bottom edge before and after the step. The sweep goes
		// down one tile row at a time.
		int fromY = ((posY >> 10) + bottomEdge) / tileH * tileH;
		int toY = ((posY + stepY >> 10) + bottomEdge) / tileH * tileH;
		wasOnGround = onGround;
		int[] hit = new int[]{0};
		for (int tileX = startX; tileX <= endX; tileX += tileW)
		{
			if (sweepTiles(tileX, fromY, tileX, toY, 0, tileH, hit))
			{
				accY = 0;
				velY = 0;
				// The bottom edge lands on hit[0] + 1, the tile's top row. With a tile top at 160,
				// the edge ends at 160.
				stepY = (hit[0] + 1 << 10) - (posY + (bottomEdge << 10));
				onGround = true;
				return true;
			}
		}
		if (onGround)
		{
			// a fall starts from rest: a carrier (Platform.fillBounds) sets only the rider's step,
			// so the speed gravity added while it rode would drop it through the carrier
			velY = 0;
		}
		onGround = false;
		accY = 4096;
		return false;
	}

	/**
	 * Head bump while rising: the top edge stops under the tile and the fall starts.
	 */
	public final boolean hitsHead()
	{
		if (stepY >= 0)
		{
			return false;
		}
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		int startX = ((posX + stepX >> 10) + leftEdge + 6) / tileW * tileW;
		int endX = ((posX + stepX >> 10) + rightEdge - 6) / tileW * tileW;
		int fromY = ((posY >> 10) + topEdge) / tileH * tileH;
		int toY = ((posY + stepY >> 10) + topEdge) / tileH * tileH;
		int[] hit = new int[]{1};
		for (int tileX = startX; tileX <= endX; tileX += tileW)
		{
			// A negative dy walks upward.
			if (sweepTiles(tileX, fromY, tileX, toY, 0, -tileH, hit))
			{
				velY = 0;
				accY = 4096;
				// hit[0] + 1 + tileH is the first row under the tile. For a tile at 96..111 the
				// top edge moves to 112.
				stepY = (hit[0] + tileH + 1 << 10) - (posY + (topEdge << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks tile-aligned positions from (x0, y0) to (x1, y1) by (dx, dy) and stops at the first
	 * isFloorTile tile, with its top y - 1 in hit[0]. The jump-through tile 2 is left to
	 * isFloorTile: each class drops it while it jumps or climbs (Player2 inAir, BossEnemy
	 * bouncing, Player and Player3 droppingThrough), and a landing inside it lifts the feet onto
	 * its top (Player2 ends the climb off a ladder, state 16, a few pixels inside it).
	 */
	public final boolean sweepTiles(int x0, int y0, int x1, int y1, int dx, int dy, int[] hit)
	{
		int x = x0;
		int y = y0;
		// This stops only on reaching (x1, y1) exactly, so the end must be a whole number of (dx,
		// dy) steps from the start.
		while (true)
		{
			if (isFloorTile(tileMap.tileAt(x, y)))
			{
				hit[0] = y - 1;
				return true;
			}
			if (x == x1 && y == y1)
			{
				return false;
			}
			x += dx;
			y += dy;
		}
	}

	/**
	 * Solid (wall) tile at a point in pixels.
	 */
	public final boolean isSolidAt(int x, int y)
	{
		return isWallTile(tileMap.tileAt(x, y));
	}

	/**
	 * Floor tiles, one-way 2 included.
	 */
	public boolean isFloorTile(int tile)
	{
		// 2 is the only floor tile that is not a wall (isWallTile), which is what makes it
		// one-way.
		return tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10;
	}

	/**
	 * Wall tiles.
	 */
	public boolean isWallTile(int tile)
	{
		return tile == 1 || tile == 6 || tile == 4 || tile == 10;
	}

	/**
	 * Body box in pixels overlaps the rectangle (inclusive).
	 */
	public final boolean intersects(int left, int top, int right, int bottom)
	{
		int x = posX >> 10;
		int y = posY >> 10;
		return left <= x + rightEdge && right >= x + leftEdge
				&& top <= y + bottomEdge && bottom >= y + topEdge;
	}

	/**
	 * The other actor's attack box for its current sequence (mirrored by its flag bits) meets this
	 * body box. An empty box never hits.
	 */
	public final boolean checkContact(Actor2 other)
	{
		Animation a = other.animation;
		int left = a.attackLeft[other.state];
		int right = a.attackRight[other.state];
		int top = a.attackTop[other.state];
		int bottom = a.attackBottom[other.state];
		if ((other.stateFlags & 0x80000000) != 0)
		{
			// Mirrored about the actor: a box from -4 to 10 becomes -10 to 4.
			int edge = left;
			left = -right;
			right = -edge;
		}
		if ((other.stateFlags & 0x40000000) != 0)
		{
			int edge = top;
			top = -bottom;
			bottom = -edge;
		}
		// A zero-width or zero-height box means this sequence does not attack.
		if (left == right || top == bottom)
		{
			return false;
		}
		int x = other.posX >> 10;
		int y = other.posY >> 10;
		return intersects(x + left, y + top, x + right, y + bottom);
	}

	public boolean isStrongAttack()
	{
		return false;
	}

	/**
	 * Only the moving platform (MobSprite type 16) carries riders.
	 */
	public final boolean isPlatform()
	{
		return type == 16;
	}

	/**
	 * Takes the actor out of play; its slot stays, inactive, until the pool reuses it.
	 */
	public void remove()
	{
		active = false;
	}

	public final void spawnEffect(int type, int word, int x, int y)
	{
		Actor2 actor = placeNew(type, word, x, y);
		// Decoys are the only type 26 spawned; Player3 tracks them by slot (0 = none).
		if (type == 26)
		{
			// The first empty slot of three is filled. With all three taken, slot3 is overwritten.
			if (Player3.slot1 == 0)
			{
				Player3.slot1 = actor.poolIndex;
			}
			else if (Player3.slot2 == 0)
			{
				Player3.slot2 = actor.poolIndex;
			}
			else
			{
				Player3.slot3 = actor.poolIndex;
			}
		}
	}

	public final void spawnWithVelocity(int type, int word, int x, int y, int vx, int vy,
			int maxVx, int maxVy)
	{
		Actor2 actor = placeNew(type, word, x, y);
		actor.speedX = vx;
		actor.velY = vy;
		actor.maxSpeedX = maxVx;
		actor.maxVelY = maxVy;
	}

	/**
	 * A new actor of the type from the pool, at rest at (x, y), in state word.
	 */
	private Actor2 placeNew(int type, int word, int x, int y)
	{
		Actor2 actor = registry.spawnActor(type, word);
		// spawnActor already set the state. reset clears leftover motion and setState runs again
		// so the sequence restarts.
		actor.reset();
		actor.posX = x;
		actor.posY = y;
		actor.setState(word);
		return actor;
	}

	/**
	 * Nothing is linked in the base.
	 */
	public void resetLink()
	{
	}

	/**
	 * Tile id of map cell i (row-major).
	 */
	public int getTileAt(int i)
	{
		return tileMap.tiles[i];
	}

	/**
	 * Saved slot i.
	 */
	public int getSlot(int i)
	{
		return ByteUtil.readSlot(i);
	}

	/**
	 * Camera x (fixed point) that puts this actor in the middle of a view viewW wide.
	 */
	public final int centerX(int viewW)
	{
		return posX - viewW / 2;
	}

	/**
	 * Camera y (fixed point) that puts the middle of the body box in the middle of the view.
	 */
	public final int centerY(int viewH)
	{
		// The shift by 9 halves the edge sum into fixed point. Top -32 and bottom 0 give -16 px.
		return posY + (topEdge + bottomEdge << 9) - viewH / 2;
	}

	public void prepare()
	{
	}

	/**
	 * Draws the current step at the camera-relative position, offset by (x, y) pixels.
	 */
	public void drawView(Graphics g, int x, int y)
	{
		// Odd blinkTimer ticks skip drawing, so the actor flickers while the timer runs down.
		if ((blinkTimer & 1) != 0)
		{
			return;
		}
		// sprites leave the clip on their rectangle: the result screen draws its prompt after this
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		animation.draw(g, (posX - screen.cameraX >> 10) + x, (posY - screen.cameraY >> 10) + y,
				state | stateFlags, animStep, 0);
		g.setClip(cx, cy, cw, ch);
	}

	public void finish()
	{
	}

	public void tick()
	{
	}

	public void updatePosition()
	{
	}

	public void paintHud(Graphics g, Actor2 target)
	{
	}

	public boolean collidesWith(Actor2 other)
	{
		return false;
	}

	public boolean isHitBy(Actor2 other)
	{
		return false;
	}
}
