package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite image pool of /res/sp.bin: an image and the frame rectangles in it. Pools are shared
 * through a static table indexed by resId, with the state rules of Animation: 1 is permanent, 0 is
 * unclaimed and freed by the next loadAll.
 */
public final class StagePool
{
	private static StagePool[] pools = new StagePool[48];
	private static int[] states = new int[48];
	private Image image;
	/**
	 * x, y, w, h of each frame.
	 */
	private short[] frames;
	
	/**
	 * Entry layout: u2 frame count, per frame u2 x, y, w, h, then the PNG bytes.
	 */
	private StagePool(int resId)
	{
		// Reads the pool's whole entry into memory; the frame table and the PNG are both cut from
		// this one array.
		byte[] data = ByteUtil.readEntry("/res/sp.bin", resId);
		int count = ByteUtil.readInt(data, 0, 2);
		frames = new short[count * 4];
		
		for (int n = 0; n < count * 4; n++)
		{
			// Value n of the table sits at byte 2 + 2n. The cast to short turns a u2 above 32767
			// negative.
			frames[n] = (short)ByteUtil.readInt(data, 2 + n * 2, 2);
		}
		
		// The PNG starts after the 2-byte count and 8 bytes per frame. With 3 frames it starts at
		// byte 26 and runs to the entry's end.
		image = Image.createImage(data, 2 + count * 8, data.length - 2 - count * 8);
	}
	
	public static final StagePool load(int resId, int state)
	{
		// resId must be below 48. The pool is read at most once until loadAll frees it.
		if (pools[resId] == null)
		{
			pools[resId] = new StagePool(resId);
		}
		touch(resId, state);
		return pools[resId];
	}
	
	public static final void touch(int resId, int state)
	{
		// State 1 is sticky: no later touch can lower it, so releaseAll and loadAll never free a
		// permanent pool.
		if (states[resId] != 1)
		{
			states[resId] = state;
		}
	}
	
	/**
	 * Every pool but the permanent ones becomes unclaimed; the loads that follow claim again what
	 * is still used.
	 */
	public static final void releaseAll()
	{
		for (int n = 0; n < states.length; n++)
		{
			if (states[n] != 1)
			{
				states[n] = 0;
			}
		}
	}
	
	/**
	 * Frees the unclaimed pools and reads the claimed ones not yet loaded.
	 */
	public static final void loadAll()
	{
		for (int n = 0; n < states.length; n++)
		{
			if (states[n] == 0)
			{
				// Only the table's reference is dropped; a later load reads the entry again.
				pools[n] = null;
			}
			else if (pools[n] == null)
			{
				pools[n] = new StagePool(n);
			}
		}
	}
	
	/**
	 * The low 14 bits of value pick the frame; 0x8000 and 0x4000 mirror the part in place, bit 31
	 * and bit 30 (the orientation) mirror it about the origin, so it is anchored at its far edge.
	 * The clip is set to the drawn rectangle and left there.
	 */
	public final void drawSprite(Graphics g, int x, int y, int value, int layer, int zero)
	{
		int f = (value & 0x3FFF) * 4;
		int w = frames[f + 2];
		int h = frames[f + 3];
		boolean mirrorX = (value & 0x8000) != 0;
		boolean mirrorY = (value & 0x4000) != 0;
		
		// A negative value has bit 31 set. Shifting by the width keeps x as the right edge: x 100
		// with w 16 draws over 84..99.
		if (value < 0)
		{
			mirrorX = !mirrorX;
			x -= w;
		}
		
		if ((value & 0x40000000) != 0)
		{
			mirrorY = !mirrorY;
			y -= h;
		}
		
		// Mirroring both ways is the same as a half turn. A vertical mirror alone is a horizontal
		// mirror plus a half turn.
		int transform = mirrorX ? (mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
				: (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		// The clip is not restored, so a caller drawing outside this rectangle afterwards must set
		// its own.
		g.setClip(x, y, w, h);
		g.drawRegion(image, frames[f], frames[f + 1], w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * UI sheet frame at (x, y) top-left; bit 15 of frame mirrors it horizontally, bit 14
	 * vertically.
	 */
	public final void drawSprite(Graphics g, int x, int y, int frame)
	{
		drawSprite(g, x, y, frame, 0, 0);
	}
}
