import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base sprite class.
 */
public final class Sprite {
	
	/** The image */
	private Image image;
	/**
	 * Sliced sprites draw a region of a shared sheet image, starting at srcX, srcY, and are
	 * skipped by align().
	 */
	private boolean sliced = false;
	
	private int srcX;
	private int srcY;
	
	public int width, height;
	
	/** Offset X position */
	private int offsetX;
	/** Offset Y position */
	private int offsetY;
	
	private int transform;
	
	/**
	 * Three palettes of ten RGB entries each.
	 */
	private static short[][][] palettes;
	/**
	 * Entry k recolors palette [k][0] into palette [k][1] entry by entry. The target therefore
	 * needs at least as many entries as the source.
	 */
	private static byte[][] paletteMap;
	
	static {
		palettes = new short[][][] {
			// Palette 0
			new short[][] {
				{200, 168, 112},
				{216, 184, 128},
				{232, 200, 144},
				{240, 216, 168},
				{120, 88, 64},
				{128, 104, 72},
				{152, 128, 80},
				{176, 152, 96},
				{200, 184, 120},
				{232, 224, 160}
			},
			// Palette 1
			new short[][] {
				{64, 136, 16},
				{80, 152, 24},
				{96, 168, 32},
				{128, 184, 40},
				{80, 64, 88},
				{96, 72, 80},
				{112, 80, 64},
				{144, 112, 48},
				{168, 128, 56},
				{192, 152, 64}
			},
			// Palette 2
			new short[][] {
				{96, 64, 104},
				{104, 80, 96},
				{120, 88, 80},
				{136, 104, 64},
				{64, 56, 80},
				{80, 72, 80},
				{104, 96, 88},
				{120, 128, 96},
				{152, 160, 112},
				{184, 192, 144}
			}
		};
		
		// Pairs of (source palette, target palette)
		paletteMap = new byte[][] {
			new byte[] {0, 1},
			new byte[] {0, 2}
		};
	}
	
	/**
	 * Creates a sliced sprite from an image in a sprite sheet.
	 * 
	 * @param source source sprite sheet
	 * @param x X index
	 * @param y Y index
	 */
	public Sprite(Sprite source, int x, int y, int width, int height) {
		this.image = source.image;
		this.width = width;
		this.height = height;
		// Origins add up for slices of slices. Column 2, row 1 of 16x16 cells gives srcX 32 and
		// srcY 16.
		this.srcX = x * width + source.srcX;
		this.srcY = y * height + source.srcY;
		this.sliced = true;
	}
	
	/**
	 * Creates a copy of a sprite with the given transform.
	 * 
	 * @param source sprite to copy
	 * @param transform transform type
	 */
	public Sprite(Sprite source, int transform) {
		// Shares the image; only the transform differs.
		this.image = source.image;
		this.width = source.width;
		this.height = source.height;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.srcX = source.srcX;
		this.srcY = source.srcY;
		this.sliced = source.sliced;
		this.transform = transform;
	}
	
	/**
	 * Creates a sprite from the supplied image name.
	 * 
	 * @param name filename (without .png)
	 */
	private Sprite(String name) {
		if (this.image == null) {
			this.image = loadImage(name);
		}
		// If loading failed, image is null and this line throws, which load() turns into a null
		// sprite.
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}
	private Sprite(String name, int palette) {
		if (this.image == null) {
			if (palette != -2) {
				this.image = loadImageRecolored(name, palette);
			} else {
				this.image = loadImage(name);
			}
		}
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}
	
	/**
	 * Returns null instead of throwing when the image cannot be loaded. Palette -2 loads without
	 * recoloring.
	 */
	public static Sprite loadRecolored(String name, int palette) {
		Sprite sprite = null;
		try {
			sprite = new Sprite(name, palette);
		} catch (Exception e) {
			
		}
		return sprite;
	}
	
	/**
	 * Creates a sprite from the supplied image name.
	 * 
	 * @param name image name without extension (.PNG is assumed)
	 * @return sprite or null if failed to load
	 */
	public static Sprite load(String name) {
		Sprite sprite = null;
		try {
			sprite = new Sprite(name);
		} catch (Exception e) {
			
		}
		return sprite;
	}
	
	/**
	 * Positions a sprite inside its frame cell. For mirrored sprites, left and right (or top and
	 * bottom) are swapped, so the flipped image lands on the opposite side.
	 */
	public final void align(int alignment, int frameWidth, int frameHeight) {
		if (sliced) return;
		
		// Find horizontal and vertical shift
		int vAlignment = alignment & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
		alignment &= Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;
		
		if (transform == Sprite.TRANS_MIRROR_H) {
			if ((alignment & Graphics.LEFT) != 0) {
				alignment = Graphics.RIGHT;
			} else if ((alignment & Graphics.RIGHT) != 0) {
				alignment = Graphics.LEFT;
			}
		} else if (transform == Sprite.TRANS_MIRROR_V) {
			if ((vAlignment & Graphics.TOP) != 0) {
				vAlignment = Graphics.BOTTOM;
			} else if ((vAlignment & Graphics.BOTTOM) != 0) {
				vAlignment = Graphics.TOP;
			}
		}
		
		alignment |= vAlignment;
		
		if ((alignment & Graphics.RIGHT) != 0) {
			// A frame 32 wide, a sprite 20 wide and offset 0 give offsetX 12. An existing offset
			// becomes the margin from the right edge.
			this.offsetX = frameWidth - this.offsetX - this.width;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			// With the same sizes, centering gives (32 - 20) >> 1 = 6.
			this.offsetX = (frameWidth - this.width) >> 1;
		}
		
		if ((alignment & Graphics.BOTTOM) != 0) {
			this.offsetY = frameHeight - this.height;
		} else if ((alignment & Graphics.VCENTER) != 0) {
			this.offsetY = (frameHeight - this.height) >> 1;
		}
	}
	
	public final void move(int x, int y) {
		this.offsetX += x;
		this.offsetY += y;
	}
	
	/**
	 * Draws the sprite at the specified position.
	 * 
	 * @param g graphics object
	 * @param x destination X
	 * @param y destination Y
	 */
	public final void draw(Graphics g, int x, int y) {
		this.drawWithFlags(g, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawWithFlags(Graphics g, int x, int y, int flags) {
		if (this.image == null) return;		
		
		if (this.transform == Sprite.TRANS_MIRROR_H || this.transform == Sprite.TRANS_MIRROR_V) {
			// TRANS_MIRROR_ROT180 is a vertical flip.
			g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height,
					this.transform == Sprite.TRANS_MIRROR_H ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
							: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x + this.offsetX, y + this.offsetY, flags);
			return;
		}
		if (this.sliced) {
			// Translate x and y to top-left
			if ((flags & Graphics.RIGHT) != 0) {
				x -= this.width;
			} else if ((flags & Graphics.HCENTER) != 0) {
				x -= this.width >> 1;
			}
			if ((flags & Graphics.BOTTOM) != 0) {
				y -= this.height;
			} else if ((flags & Graphics.VCENTER) != 0) {
				y -= this.height >> 1;
			}
			// Store old clip
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();
			// Set up drawing area
			x += this.offsetX;
			y += this.offsetY;
			// clipRect intersects with the current clip to limit drawing to this cell. The old
			// clip is restored afterwards so later draws are not clipped.
			g.clipRect(x, y, this.width, this.height);
			g.drawImage(this.image, x - this.srcX, y - this.srcY, 0);
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		} else {
			g.drawImage(this.image, x + this.offsetX, y + this.offsetY, flags);
		}
	}
	
	public static void fixChunkCrc(byte[] data) {
		// -2 with fixCrcOnly leaves the colors untouched and only recomputes the CRC.
		Sprite.processPng(data, -2, true);
	}
	
	/**
	 * Recolors the palette of a PNG in a byte array and rewrites the PLTE chunk CRC.
	 * -1 is grayscale and 0 and higher selects a palette mapping. 
	 */
	private static void processPng(byte[] data, int palette, boolean fixCrcOnly) {
		try {
			// Fetch index of PLTE chunk
			int pltePos = 0;
			// The CRC-32 starts with all bits set and covers the chunk type plus its data, as PNG
			// requires.
			int crc = -1;
			for (int i = 0; i < data.length - 3; i++) {
				// Uses the first "PLTE" byte sequence found in the data.
				if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
					pltePos = i;
					break;
				}
			}
			// Add PLTE to CRC32
			for (int i = 0; i < 4; i++) {
				crc = Sprite.crcUpdate(data[pltePos + i], crc);
			}
			// Fetch size of PLTE chunk
			int pltLength = ((data[pltePos - 4] & 0xFF) << 24) | ((data[pltePos - 3] & 0xFF) << 16) | 
										((data[pltePos - 2] & 0xFF) << 8) | (data[pltePos - 1] & 0xFF);
			int pltOffset;
			// Re-color palette using the palette mapping or a grayscale filter
			for (pltOffset = 0; pltOffset < pltLength; pltOffset += 3) {
				if (!fixCrcOnly) {
					int r = data[pltePos + 4 + pltOffset] & 0xFF;
					int g = data[pltePos + 4 + pltOffset + 1] & 0xFF;
					int b = data[pltePos + 4 + pltOffset + 2] & 0xFF;
					if (palette != -1) {
						short[][] mapFrom = palettes[paletteMap[palette][0]];
						short[][] mapTo = palettes[paletteMap[palette][1]];
						for (int i = 0; i < mapFrom.length; i++) {
							// Only exact color matches change. Other entries keep their color.
							if (mapFrom[i][0] == r && mapFrom[i][1] == g && mapFrom[i][2] == b) {
								data[pltePos + 4 + pltOffset] = (byte) mapTo[i][0];
								data[pltePos + 4 + pltOffset + 1] = (byte) mapTo[i][1];
								data[pltePos + 4 + pltOffset + 2] = (byte) mapTo[i][2];
								break;
							}
						}
					} else {
						// Grayscale by plain average: (200, 168, 112) becomes 160.
						int avg = (r + g + b) / 3;
						data[pltePos + 4 + pltOffset] = (byte) avg;
						data[pltePos + 4 + pltOffset + 1] = (byte) avg;
						data[pltePos + 4 + pltOffset + 2] = (byte) avg;
					}
				}
				// Calculate CRC
				crc = Sprite.crcUpdate(data[pltePos + 4 + pltOffset], crc);
				crc = Sprite.crcUpdate(data[pltePos + 4 + pltOffset + 1], crc);
				crc = Sprite.crcUpdate(data[pltePos + 4 + pltOffset + 2], crc);
			}
			// Re-write CRC32
			crc = ~crc;
			data[pltePos + 4 + pltLength] = (byte) (crc >> 24);
			data[pltePos + 4 + pltLength + 1] = (byte) (crc >> 16);
			data[pltePos + 4 + pltLength + 2] = (byte) (crc >> 8);
			data[pltePos + 4 + pltLength + 3] = (byte) crc;
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Updates the CRC32 sum as specified in the PNG specification.
	 */
	private static int crcUpdate(byte data, int crc) {
		// Bitwise, table-free form using the reflected polynomial 0xEDB88320.
		int c = crc ^ (data & 0xFF);
		
		for (int i = 0; i < 8; i++) {
			if ((c & 1) != 0) {
				c = 0xEDB88320 ^ (c >>> 1);
			} else {
				c = c >>> 1;
			}
		}
		
		return c;
	}
	
	/**
	 * Loads from the packed data if present, otherwise from the jar resource.
	 */
	private static Image loadImage(String name) {
		Image image = null;
		try {
			byte[] bytes = null;
			// Packed data takes precedence over the jar resource.
			if ((bytes = DisplayManager.findPackedData(name + ".png")) == null) {
				image = Image.createImage("/" + name + ".png");
			} else {
				image = Image.createImage(bytes, 0, bytes.length);
			}
		} catch (Exception e) {

		}
		return image;
	}
	
	/**
	 * Loads image and re-colors using given palette.
	 */
	private static Image loadImageRecolored(String name, int palette) {
		byte[] data = null;
		try {
			// Read file
			data = DisplayManager.findPackedData(name + ".png");
			if (data == null) {
				data = DisplayManager.readFile(name + ".png");
			}

			// Recolors a copy, leaving the looked-up bytes unchanged.
			byte[] recolored = new byte[data.length];
			System.arraycopy(data, 0, recolored, 0, data.length);

			Sprite.processPng(recolored, palette, false);

			data = recolored;
		} catch (Exception e) {
			return null;
		}
		// Decoding failures here are not caught and reach the caller.
		return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * Transform codes read straight from the SP file. 0 means none.
	 */
	public static final int TRANS_MIRROR_H = 1;
	public static final int TRANS_MIRROR_V = 2;
}
