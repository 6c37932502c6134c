package unnamed;

public class MovingEntity extends Actor2{
	int velocityX;
	int velocityY;
	int accelY;
	int maxSpeedY;
	public int velX;
	int maxVelX;
	public MovingEntity(int type,Animation animation)
	{
		super(type,animation);
	}
	public boolean loadBytes(byte[] data) {
		return super.loadBytes(data);
	}
	// Applies acceleration to velocity (clamped to the max speed), runs the
	// collision and state handlers, then moves by the previous velocity.
	public void updatePosition()
	{
		beginUpdate();
		stepX = velocityX;
		stepY = velocityY;
		velocityX += accelX;
		// Clamping applies only in the direction of acceleration, so velocity already beyond the
		// limit while decelerating is left alone.
		if (accelX > 0 && velocityX > maxSpeedX) {
			velocityX = maxSpeedX;
		}
		if (accelX < 0 && velocityX < -maxSpeedX) {
			velocityX = -maxSpeedX;
		}
		velocityY += accelY;
		if (accelY > 0 && velocityY > maxSpeedY) {
			velocityY = maxSpeedY;
		}
		if (accelY < 0 && velocityY < -maxSpeedY) {
			velocityY = -maxSpeedY;
		}
		if (hitsRightWall()) {
			handleRightWall();
		}
		if (hitsLeftWall()) {
			handleLeftWall();
		}
		// isOnGround and landOnPlatform are checked first and both route to handleGround, so
		// onHeadHit and onFall run only when neither holds.
		if (isOnGround()) {
			handleGround();
		} else if (landOnPlatform()) {
			handleGround();
		} else if (hitsHead()) {
			onHeadHit();
		} else {
			onFall();
		}
		// Position advances by stepX/stepY, the velocity captured before acceleration, so this
		// tick's acceleration first affects movement next tick.
		posX += stepX;
		posY += stepY;
	}
	/**
	 * Base entities never land on a platform on their own.
	 */
	public boolean landOnPlatform() {
		return false;
	}
	public void handleRightWall() {}
	public void handleLeftWall() {}
	public void handleGround() {}
	public void onFall() {}
	public void onHeadHit() {}
	public boolean interactsWith(Actor2 other) {
		return false;
	}
	public boolean blocks(Actor2 other) {
		return false;
	}
}
