/*
 * Loads layered sprite animations from an indexed resource into a static 45-slot cache and draws a
 * single step of a sequence part by part through a StagePool renderer. load parses per-frame part
 * lists and per-sequence data, then loads the renderer by the resource id it read. Slot use lives
 * in the parallel states and resIds arrays: markUnused resets every slot not at state 1, load or
 * touch mark the slots still wanted, and releaseUnused frees each cached slot left at 0, so the
 * three must be called in that order.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	/**
	 * Renderer resource id, read as one byte; load and touch forward it to StagePool.
	 */
	private short resId;
	private short frameCount;
	public short sequenceCount;
	
	private short[] partCounts;
	private short[] stepCounts;
	
	/**
	 * Indexed [frame][part]: each frame is a list of sprites drawn at signed byte offsets from the
	 * draw origin.
	 */
	private short[][] partSprites;
	/**
	 * Indexed [sequence][step]; each entry is a frame index into the part arrays, in 0..255.
	 */
	private short[][] frameParts;
	
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	public byte[] frameKinds;
	public byte[] frameFlags;
	public byte[] frameX;
	public byte[] frameY;
	public byte[] attackLeft;
	public byte[] attackTop;
	public byte[] attackRight;
	public byte[] attackBottom;
	
	public short clipLeft;
	public short clipTop;
	public short clipRight;
	public short clipBottom;
	/**
	 * State 1 is never reset by markUnused or overwritten by touch; releaseUnused frees slots left
	 * at 0.
	 */
	private static int[] states = new int[45];
	private static int[] resIds = new int[45];
	private StagePool renderer;
	private static Animation[] cache = new Animation[45];
	private Animation(){};
	
	public final short getStepCount(int index)
	{
		return stepCounts[index];
	}
	
	/**
	 * For example orientation 0x80000003 picks sequence 3 and mirrors it horizontally, so a part
	 * at x offset 5 lands at left - 5.
	 */
	public final void draw(Graphics g, int left, int top, int orientation, 
	int frameIndex, int layer) 
	{
		short packedFrameIndex = 0;
		short partCount = 0;
		// the two top bits of orientation mirror the parts horizontally and vertically
		int flipXMask 			= orientation & 0x80000000;
		int flipYMask			= orientation & 0x40000000;
		// These lookups sit outside the try block, so a bad sequence or step throws to the caller,
		// while errors in the part loop are only printed.
		packedFrameIndex = frameParts[orientation & 0x0000FFFF & 0xFFFF]
		[frameIndex];
		
		partCount = partCounts[packedFrameIndex];
		try
		{
			for (int n = 0; n < partCount; n++)
			{
				int spriteTransform 	= partSprites[packedFrameIndex][n];
				int partX				= partOffsetX[packedFrameIndex][n];
				
				if (flipXMask!= 0)
				{
					partX = -partX;
				}
				
				int partY				= partOffsetY[packedFrameIndex][n];
				
				if (flipYMask!= 0) 
				{
					partY = -partY;
				}
				
				// Only the low 24 bits of the stored sprite value are kept, and the flip bits are
				// passed on to drawSprite.
				renderer.drawSprite(g, partX + left, partY + top,
				spriteTransform & 0x00FFFFFF | flipXMask | flipYMask, layer, 0);
			}
		}
		catch(Exception e)
		{
			System.out.println("Exceptiion: Animation draw error " + e);
		}
	}
	
	public static final void markUnused()
	{
		for ( int n = 0; n < states.length; n++)
		{
			if (states[n] != 1)
			{
				states[n] = 0;
				resIds[n] = -1;
			}
		}
	}
	
	public static final void releaseUnused()
	{
		for (int n = 0; n < states.length; n++)
		{
			if (states[n] == 0 && cache[n] != null)
			{
				cache[n].release();
				cache[n] = null;
			}
		}
	}
	
	public static final boolean isState(int index, int state)
	{
		if (states[index] == state)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The partSprites loop also clears the offset rows, relying on all three having frameCount
	 * rows as load builds them.
	 */
	public final void release()
	{
		frameKinds = null;
		frameFlags = null;
		frameX = null;
		frameY = null;
		attackLeft = null;
		attackTop = null;
		attackRight = null;
		attackBottom = null;
		
		for (int i = 0; i < frameParts.length; i++)
		{
			frameParts[i] = null;
		}
		
		frameParts =  null;
		
		for (int i = 0; i < partSprites.length; i++)
		{
			partSprites[i] = null;
			partOffsetX[i] = null;
			partOffsetY[i] = null;
		}
		
		partSprites = null;
		partOffsetX = null;
		partOffsetY = null;
		partCounts  = null;
		stepCounts = null;
		renderer = null;
	}
	
	public static final Animation get(int index)
	{
		return cache[index];
	}
	
	/**
	 * Needs a loaded slot, as it reads cache[index].resId; the renderer resource is touched with
	 * newValue even when the slot state stays 1.
	 */
	public static final void touch(int index, int newValue)
	{
		if (states[index] != 1)
		{
			states[index] = newValue;
		}
		
		resIds[index] = cache[index].resId;
		StagePool.touch( resIds[index], newValue);
	}
	
	/**
	 * Fields are read in a fixed order: one skipped byte, the renderer id, the frames with their
	 * parts, the sequences, then four clip shorts. Any exception is printed and null returned.
	 */
	public static final Animation load(int index, int newValue)
	{
		if (cache[index] != null)
		{
			touch(index, newValue);
			return cache[index];
		}
		Animation anim = new Animation();
		
		try 
		{
			InputStream is;
			// the first byte of the resource is skipped
			ByteUtil.readByte( is = ByteUtil.openResource("/res/a.bin", index));
			anim.resId = (short)ByteUtil.readByte(is);
			resIds[index] = anim.resId;
			anim.frameCount = ByteUtil.readShort(is);
			anim.partCounts = new short[anim.frameCount];
			anim.partSprites = new short[anim.frameCount][];
			anim.partOffsetX = new byte[anim.frameCount][];
			anim.partOffsetY = new byte[anim.frameCount][];
			
			for(int frameIdx = 0; frameIdx < anim.frameCount; frameIdx++)
			{
				anim.partCounts[frameIdx] = ByteUtil.readShort(is);
				anim.partSprites[frameIdx] = new short[anim.partCounts[frameIdx]];
				anim.partOffsetX[frameIdx] = new byte[anim.partCounts[frameIdx]];
				anim.partOffsetY[frameIdx] = new byte[anim.partCounts[frameIdx]];
				
				for (int partIdx = 0; partIdx < anim.partCounts[frameIdx]; partIdx++)
				{
					anim.partSprites[frameIdx][partIdx] = ByteUtil.readShort(is);
					anim.partOffsetX[frameIdx][partIdx] = (byte)ByteUtil.readByte(is); 
					anim.partOffsetY[frameIdx][partIdx] = (byte)ByteUtil.readByte(is);
				}
			}
			
			anim.sequenceCount = ByteUtil.readShort(is);
			anim.frameKinds 	= new byte[anim.sequenceCount];
			anim.frameFlags 	= new byte[anim.sequenceCount];
			anim.frameX 		= new byte[anim.sequenceCount];
			anim.frameY 		= new byte[anim.sequenceCount];
			anim.attackLeft		= new byte[anim.sequenceCount];
			anim.attackTop		= new byte[anim.sequenceCount];
			anim.attackRight	= new byte[anim.sequenceCount];
			anim.attackBottom	= new byte[anim.sequenceCount];
			anim.stepCounts		= new short[anim.sequenceCount];
			anim.frameParts		= new short[anim.sequenceCount][];
			
			for (int seqIdx = 0; seqIdx < anim.sequenceCount; seqIdx++)
			{
				anim.frameKinds[seqIdx] = (byte)ByteUtil.readByte(is);
				anim.frameFlags[seqIdx] = (byte)ByteUtil.readByte(is);
				anim.frameX[seqIdx] = (byte)ByteUtil.readByte(is);
				anim.frameY[seqIdx] = (byte)ByteUtil.readByte(is);
				
				byte hasClip;
				// With a flag byte of 0 or less no box bytes are read, so the flag must match the
				// data or every later field shifts.
				if((hasClip = (byte)ByteUtil.readByte(is))> 0)
				{
					anim.attackLeft[seqIdx] = (byte)ByteUtil.readByte(is);
					anim.attackTop[seqIdx] = (byte)ByteUtil.readByte(is);
					anim.attackRight[seqIdx] = (byte)ByteUtil.readByte(is);
					anim.attackBottom[seqIdx] = (byte)ByteUtil.readByte(is);
				}
				else
				{
					anim.attackLeft[seqIdx] = 0;
					anim.attackTop[seqIdx] = 0;
					anim.attackRight[seqIdx] = 0;
					anim.attackBottom[seqIdx] = 0;
				}
				
				// The so-called duration is also the step count of the sequence, and it sizes the
				// frameParts row. getStepCount therefore returns the number of steps, not a
				// time.
				anim.stepCounts[seqIdx] = ByteUtil.readShort(is);
				anim.frameParts[seqIdx] = new short[anim.stepCounts[seqIdx]];
				
				for (int stepIdx = 0; stepIdx < anim.stepCounts[seqIdx]; stepIdx++)
				{
					anim.frameParts[seqIdx][stepIdx] = (short)ByteUtil.readByte(is);
					
					// A negative byte is mapped into 0..255, e.g. -56 becomes 200.
					if (anim.frameParts[seqIdx][stepIdx] < 0)
					{
						anim.frameParts[seqIdx][stepIdx] += 256;
					}
				}
			}
			
			anim.clipLeft 	= ByteUtil.readShort(is);
			anim.clipTop 	= ByteUtil.readShort(is);
			anim.clipRight	= ByteUtil.readShort(is);
			anim.clipBottom = ByteUtil.readShort(is);
			cache[index] 	= anim;
			is.close();
			anim.renderer = StagePool.load(anim.resId, newValue);
			Animation.states[index] = newValue;
			resIds[index] = anim.resId;
			return anim;
		}
		catch (Exception e) 
		{
			System.out.println("Exception: when load animation: " + e);
			return null;
		}
	}
}
