/*
 * Loads numbered PNG resources into a static table of 800 images, indexed by id, and releases them
 * on request. init must run first, because it allocates the table that every load and unload
 * method indexes. Ids n and 200+n are loaded and freed together by the set methods. loadByType
 * swaps in one image from ids 10 to 13. Each load goes through loadPng, which reads the file into
 * fileData and finds its PLTE chunk. When a palette number is given, it overwrites the palette
 * bytes and rewrites their CRC before decoding.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A manager for caching images commonly used together when they are loaded.
 */
public final class ImageCache {
	
	/** Array containing loaded images */
	public static Image[] images;
	
	public static byte defaultSize = 24;
	
	/** Buffer */
	public static byte[] buffer;
	/**
	 * Bytes of the PNG being loaded, shared by loadPng and readData; cleared once the image is
	 * built.
	 */
	private static byte[] fileData = null;
	/**
	 * Offset of the PLTE chunk's length field in fileData, or -1 before the chunk walk finds it.
	 */
	private static int pltePos = -1;
	/**
	 * Reused four-byte buffer for each chunk's type name during the walk.
	 */
	private static byte[] chunkType = new byte[4];
	
	public static void unloadSet21() {
		ImageCache.images[21] = null;
		ImageCache.images[23] = null;
		ImageCache.images[221] = null;
	}
	/**
	 * Only slot 21 is checked, so if 21 failed to load and is null, the next call retries all
	 * three ids.
	 */
	public static void loadSet21() {
		if (ImageCache.images[21] == null) {
			ImageCache.images[21] = loadImage(21, 0, 0);
			ImageCache.images[23] = loadImage(23, 0, 0);
			ImageCache.images[221] = loadImage(221, 0, 0);
		}
	}
	
	public static void unloadSet22() {
		ImageCache.images[22] = null;
		ImageCache.images[222] = null;
	}
	public static void loadSet22() {
		if (ImageCache.images[22] == null) {
			ImageCache.images[22] = loadImage(22, 0, 0);
			ImageCache.images[222] = loadImage(222, 0, 0);
		}
	}
	
	public static void unloadSet18() {
		ImageCache.images[18] = null;
		ImageCache.images[218] = null;
	}
	public static void loadSet18() {
		if (ImageCache.images[18] == null) {
			ImageCache.images[18] = loadImage(18, 0, 0);
			ImageCache.images[218] = loadImage(218, 0, 0);
		}
	}
	
	public static void unloadSet19() {
		ImageCache.images[19] = null;
		ImageCache.images[219] = null;
	}
	public static void loadSet19() {
		if (ImageCache.images[19] == null) {
			ImageCache.images[19] = loadImage(19, 0, 0);
			ImageCache.images[219] = loadImage(219, 0, 0);
		}
	}
	
	public static void unloadSet20() {
		ImageCache.images[20] = null;
		ImageCache.images[220] = null;
	}
	public static void loadSet20() {
		if (ImageCache.images[20] == null) {
			ImageCache.images[20] = loadImage(20, 0, 0);
			ImageCache.images[220] = loadImage(220, 0, 0);
		}
	}
	
	public static void unloadSet14() {
		ImageCache.images[14] = null;
		ImageCache.images[214] = null;
	}
	public static void loadSet14() {
		if (ImageCache.images[14] == null) {
			ImageCache.images[14] = loadImage(14, 0, 0);
			ImageCache.images[214] = loadImage(214, 0, 0);
		}
	}
	
	public static void unloadSet15() {
		ImageCache.images[15] = null;
		ImageCache.images[215] = null;
	}
	public static void loadSet15() {
		if (ImageCache.images[15] == null) {
			ImageCache.images[15] = loadImage(15, 0, 0);
			ImageCache.images[215] = loadImage(215, 0, 0);
		}
	}
	
	public static void unloadTypes() {
		ImageCache.images[10] = null;
		ImageCache.images[11] = null;
		ImageCache.images[12] = null;
		ImageCache.images[13] = null;
		System.gc();
	}
	public static void loadByType(byte type) {
		// Only one of the type images 10 to 13 is kept loaded at a time
		switch (type) {
			// Type 1 maps to image 10, 2 to 12, 3 to 11 and 4 to 13; any other value loads
			// nothing.
			case 1:
				if (ImageCache.images[10] == null) {
					unloadTypes();
					ImageCache.images[10] = loadImage(10, 0, 0);
				}
				break;
			case 2:
				if (ImageCache.images[12] == null) {
					unloadTypes();
					ImageCache.images[12] = loadImage(12, 0, 0);
				}
				break;
			case 3:
				if (ImageCache.images[11] == null) {
					unloadTypes();
					ImageCache.images[11] = loadImage(11, 0, 0);
				}
				break;
			case 4:
				if (ImageCache.images[13] == null) {
					unloadTypes();
					ImageCache.images[13] = loadImage(13, 0, 0);
				}
				break;
		}
	}
	public static boolean isValidId(int id) {
		if (id == 0 || id == 16 || 
				id == 1 || id == 17 || 
				id == 3 || 
				id == 5 || 
				id == 7 || 
				id == 14 || 
				id == 19 || 
				id == 20 || 
				id == 8 || 
				id == 15 || 
				id == 6 || 
				id == 18 || 
				id == 21 || 
				id == 22 || 
				id == 9) {
			return true;
		}
		return false;
	}
	
	/**
	 * Allocates the image array and loads the base images.
	 * 
	 * @param mode unused
	 */
	public static void init(int mode) {
		// The table is sized past the highest id used, 609. Pass 0 must come before pass 1, since
		// pass 1 copies references out of slots that pass 0 fills.
		ImageCache.images = new Image[800];
		// Load images
		for (int j = 0; j < 2; j++) {
		if (j == 0) {
			ImageCache.images[0] = loadImage(0, 0, 0);
			ImageCache.images[16] = loadImage(16, 0, 0);
			ImageCache.images[1] = loadImage(1, 0, 0);
			ImageCache.images[17] = loadImage(17, 0, 0);
			ImageCache.images[2] = loadImage(2, 0, 0);
			ImageCache.images[3] = loadImage(3, 0, 0);
			
			ImageCache.images[4] = loadImage(4, 0, 0);
			ImageCache.images[5] = loadImage(5, 0, 0);
			
			ImageCache.images[6] = loadImage(6, 0, 0);
			ImageCache.images[7] = loadImage(7, 0, 0);
			ImageCache.images[8] = loadImage(8, 0, 0);
			
			ImageCache.images[9] = loadImage(9, 0, 0);
			
			ImageCache.images[200] = loadImage(200, 0, 0);
			ImageCache.images[216] = loadImage(216, 0, 0);
			ImageCache.images[201] = loadImage(201, 0, 0);
			ImageCache.images[217] = loadImage(217, 0, 0);
			
			ImageCache.images[203] = loadImage(203, 0, 0);
			ImageCache.images[205] = loadImage(205, 0, 0);
			ImageCache.images[206] = loadImage(206, 0, 0);
			ImageCache.images[207] = loadImage(207, 0, 0);
			ImageCache.images[208] = loadImage(208, 0, 0);
			ImageCache.images[209] = loadImage(209, 0, 0);
		} else {
			
			// Second set, reusing the first set's images where they are shared
			ImageCache.images[400] = images[0];
			ImageCache.images[401] = loadImage(401, 0, 0);
			ImageCache.images[402] = loadImage(402, 0, 0);
			
			ImageCache.images[403] = images[3];
			
			ImageCache.images[404] = images[4];
			ImageCache.images[405] = images[5];
			
			ImageCache.images[407] = images[7];
			ImageCache.images[408] = images[8];
			
			ImageCache.images[409] = loadImage(409, 0, 0);
			
			ImageCache.images[600] = images[200]; 
			ImageCache.images[601] = loadImage(601, 0, 0);
			
			ImageCache.images[603] = images[203];
			ImageCache.images[605] = images[205];
			
			ImageCache.images[607] = images[207];
			ImageCache.images[608] = images[208];
			ImageCache.images[609] = loadImage(609, 0, 0);
		}
		}
	}
	
	/**
	 * Replaces the PLTE chunk's data in place: writing starts at pltePos + 8, past the length and
	 * type fields, and takes as many bytes as the chunk's length field gives. A stream shorter
	 * than that makes readByte throw. The old chunk CRC is left as it was, so loadPng calls
	 * Sprite.fixChunkCrc afterwards.
	 */
	private final static void readData(DataInputStream in) throws IOException {
		int start = ImageCache.pltePos + 8;
		int len = DisplayManager.readInt(ImageCache.fileData, pltePos);
		
		for (int j = 0; j < len; j++) {
			ImageCache.fileData[start + j] = in.readByte();
		}
		in.close();
	}
	
	/**
	 * Loads the numbered PNG image. The last two parameters are unused.
	 * 
	 * @param id image number
	 * @return Image or null if image failed to load
	 */
	private static Image loadImage(int id, int palette, int p) {
		// The id becomes the file name; id 21 reads "21.png".
		return ImageCache.loadPng(id + ".png", 0);
	}
	
	private static Image loadPng(String name, int palette) {
		// Any failure, such as a missing file or a bad chunk walk, is swallowed and null is
		// returned.
		try {
			System.gc();
			
			ImageCache.fileData = DisplayManager.readFile(name);
			ImageCache.pltePos = -1;
			
			byte[] type = ImageCache.chunkType;
			// Offset 8 skips the PNG signature, so the walk starts at the first chunk.
			int offset = 8;

			// Walk the chunks until the PLTE chunk is found
			while (true) {
				// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. For a
				// 13-byte IHDR, offset goes 8 → 16 → 29 → 33, the start of the next chunk. A file
				// with no PLTE chunk walks past the array end and throws.
				int chunkSize = DisplayManager.readInt(ImageCache.fileData, offset);
				System.arraycopy(ImageCache.fileData, offset + 4, type, 0, 4);
				offset += 8;
				if (type[0] == 'P' && type[1] == 'L' && type[2] == 'T' && type[3] == 'E' && ImageCache.pltePos == -1) {
					ImageCache.pltePos = offset - 8;
					break;
				}
				offset += chunkSize;
				offset += 4;
			}
			
			// A nonzero palette id loads "<palette>.pl" as replacement palette bytes.
			if (palette != 0) {
				ImageCache.readData(DisplayManager.openResource(palette + ".pl"));
				Sprite.fixChunkCrc(ImageCache.fileData);
			}
			
			Image image = Image.createImage(ImageCache.fileData, 0, ImageCache.fileData.length);
			// Clean up
			ImageCache.fileData = null;
			System.gc();
			return image;
		} catch (Exception e) {
			
		}
		return null;
	}
}
