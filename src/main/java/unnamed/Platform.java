package unnamed;

/**
 * An actor others can ride (BossEnemy, MobSprite). Actor2.isPlatform tells which ones carry.
 */
public interface Platform
{
	/**
	 * The rider's centre x and feet lie inside this actor's box.
	 */
	boolean overlapsPlayer(Actor2 rider);

	/**
	 * Adjusts the rider's motion {posX, posY, stepX, stepY, speedX, velY, accelX, accY}.
	 */
	void fillBounds(int[] motion);
}
