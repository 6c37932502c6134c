package unnamed;

/**
 * The level's tile grid, row-major, one id per cell: 0 empty, 1/4/6/10 solid, 2 one-way (ladder
 * top), 3 ladder, 5 grabbable ledge. Left, right and below the map count as solid, above it as
 * empty.
 */
public final class TileMap
{
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	int cols;
	int rows;
	byte[] tiles;

	public TileMap(int cols, int rows, byte[] tiles)
	{
		this.cols = cols;
		this.rows = rows;
		this.tiles = tiles;
	}

	/**
	 * Tile id at a point in pixels.
	 */
	public final int tileAt(int x, int y)
	{
		// This is checked before the bounds, so a point above the map is empty even left or right
		// of it.
		if (y < 0)
		{
			return 0;
		}
		if (x < 0 || x >= cols * tileWidth || y >= rows * tileHeight)
		{
			return 1;
		}
		// Integer division picks the cell: (40, 20) with 16 px tiles is row 1, column 2.
		return tiles[y / tileHeight * cols + x / tileWidth];
	}

	/**
	 * The whole map stays loaded, so there is nothing to rebuild after a teleport.
	 */
	public final void reset()
	{
	}
}
