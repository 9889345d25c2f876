package unnamed;

import game.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The tile grid of the current map, read from map.bin. A tile byte holds the tile type in its low 6
 * bits; bit 0x80 turns a slope the other way.
 *
 * map.bin: byte (ignored); short mapCount; (mapCount+1) x int offsets from the start of the file;
 * per map (index = scene): short width, short height (pixels, multiples of 16);
 * (width/16)*(height/16) tile bytes, row by row; short colorCount; colorCount x int RGB, the
 * colour of each tile type.
 */
public class DataLoader {
	/** The whole map.bin, kept between scene loads. */
	public static byte[] cachedData;
	public static Frame[] frameTable;
	public static byte[] tiles;
	public static int columns;
	public static int rows;
	/** The tile byte of the cell tileAt read last. */
	public static int lastFlags;
	private static DataLoader instance;
	/** Colour of each tile type of the loaded map. */
	int[] tileColors;

	public static DataLoader getInstance() {
		if (instance == null) {
			instance = new DataLoader();
		}
		return instance;
	}

	public void load(int sceneType, String name) {
		try {
			if (cachedData == null) {
				InputStream stream = GameUtil.openDataStream(name);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = stream.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
				stream.close();
				cachedData = bytes.toByteArray();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cachedData));
			in.readByte();
			int mapCount = in.readShort();
			int[] offsets = new int[mapCount + 1];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = in.readInt();
			}
			in = new DataInputStream(new ByteArrayInputStream(cachedData, offsets[sceneType], offsets[sceneType + 1] - offsets[sceneType]));
			columns = in.readShort() >> 4;
			rows = in.readShort() >> 4;
			tiles = new byte[columns * rows];
			in.readFully(tiles);
			tileColors = new int[in.readShort()];
			for (int i = 0; i < tileColors.length; ++i) {
				tileColors[i] = in.readInt();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tile type at a 16-pixel cell. Columns outside the map are walls (10), rows outside it are
	 * empty (0).
	 */
	public static int tileAt(int col, int row) {
		if (col < 0 || col >= columns) {
			lastFlags = 10;
			return 10;
		}
		if (row < 0 || row >= rows) {
			lastFlags = 0;
			return 0;
		}
		return (lastFlags = tiles[row * columns + col]) & 0x3f;
	}
}
