import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite that can also act as a bouncing text popup or a timed effect. update() is
 * meant to run once per 50 ms tick, since it advances timer by 50 on each call.
 */
public class Actor {

	/** Actor type */
	public byte type;
	/** Frame array */
	public Sprite[] frames;
	/** The sequence of frame indices for the actor */
	public byte[] sequence;
	/** The current index within the sequence */
	public int sequenceIndex;
	/** Alternative sequences */
	public byte[][] altSequences;
	
	/** Frame size */
	public int cellWidth, cellHeight;
	/** Offset X position */
	public short offsetX;
	/** Offset Y position */
	public short offsetY;
	/** Whether the sprite is visible or not */
	public boolean visible;
	
	/**
	 * For timed and hidden actors this counts updates. For bounce actors it is the vertical
	 * velocity added to accum on each update.
	 */
	public short counter;
	public short accum;
	
	/**
	 * -1 means loop forever or, for text and bounce actors, still settling. 0 holds the current
	 * frame. Values above 0 count the remaining loops of the sequence.
	 */
	public int phase;
	
	/**
	 * In milliseconds, advanced by 50 per update.
	 */
	public int timer;
	
	/**
	 * Milliseconds between frame advances. 0 advances on every update.
	 */
	public short frameDelay;
	
	/** Bounce X direction */
	public byte bounceX;
	/** Bounce Y direction */
	public byte bounceY;
	
	public boolean active;
	
	public boolean stopAtEnd;
	
	/**
	 * The actor jitters when drawn while this is above 0. update() counts it down to -1, which
	 * means off.
	 */
	public byte shakeTicks;
	
	private String text;
	private byte font;
	/**
	 * Per-character vertical offset and velocity for text actors. A negative offset is above the
	 * baseline.
	 */
	private byte[] charY, charVelocity;
	
	/** Current value, target value and maximum value */
	public int[] healthBar; 
	
	/**
	 * Leaves frames, sequence, text, counter and timer untouched.
	 */
	public final void reset() {
		this.sequenceIndex = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.visible = true;
		this.type = Actor.TYPE_FRAMES;
		this.phase = -1;
		this.active = true;
		
		this.shakeTicks = -1;
	}
	
	/**
	 * alt and palette are not used here. -2 loads the images without recoloring.
	 */
	private Actor(String name, String alt, byte palette) {
		this.reset();
		this.load(name, null, -2);
	}
	
	/**
	 * Initializes an actor and loads image and SP data from file.
	 * 
	 * @param name filename for the characters PNG and SP file
	 */
	public Actor(String name) {
		this(name, null, (byte) -2);
	}
	
	/** 
	 * Creates an animated sprite from an array of images.
	 * All images are assumed to have the same dimensions.
	 * 
	 * @param frames image array
	 */
	public Actor(Sprite[] frames) {
		
		this.reset();
		
		this.frames = frames;
		
		int length = this.frames.length;
		this.sequence = new byte[length];
		// Identity sequence: step i shows frame i.
		for (byte i = 0; i < length; i++) {
			this.sequence[i] = i;
		}
		
		// Use first frame to get sprite dimensions
		this.cellWidth = this.frames[0].width;
		this.cellHeight = this.frames[0].height;
	}
	
	/**
	 * Initializes an actor without frames using the given cell dimensions.
	 * 
	 * @param width cell width
	 * @param height cell height
	 */
	public Actor(int width, int height) {
		this.reset();
		this.cellWidth = width;
		this.cellHeight = height;
	}
	
	/**
	 * Copy an actor's shared properties over.
	 * 
	 * @param otherActor actor to copy
	 */
	public Actor(Actor otherActor) {
		
		this.reset();
		
		// The arrays are shared with the other actor, not copied. Type, phase and active come from
		// reset() instead.
		this.frames = otherActor.frames;
		this.sequence = otherActor.sequence;
		this.sequenceIndex = otherActor.sequenceIndex;
		this.offsetX = otherActor.offsetX;
		this.offsetY = otherActor.offsetY;
		this.accum = otherActor.accum;
		this.visible = otherActor.visible;
		this.cellWidth = otherActor.cellWidth;
		this.cellHeight = otherActor.cellHeight;
		this.frameDelay = otherActor.frameDelay;
		this.altSequences = otherActor.altSequences;
	}
	
	/**
	 * Sets current frame of actor.
	 * 
	 * @param i frame number (index)
	 */
	public final void setFrame(int i) {
		// Steps past the end of the sequence are ignored.
		if (i < this.sequence.length) {
			this.sequenceIndex = (byte) i;
		}
	}
	
	/**
	 * Advance the frame by one step.
	 */
	public void nextFrame() {
		++this.sequenceIndex;
		if (this.sequenceIndex >= this.sequence.length) {
			this.sequenceIndex = 0;
		}
	}
	
	/**
	 * Sets the actors animation sequence.
	 * 
	 * @param sequence array of frame indices
	 */
	public final void setSequence(byte[] sequence) {
		// Restarts at the first step with a full frame delay.
		this.sequence = sequence;
		this.sequenceIndex = 0;
		this.timer = 0;
	}
	
	/**
	 * Set position of actor.
	 * 
	 * @param x X position
	 * @param y Y position
	 */
	public final void setPosition(int x, int y) {
		this.offsetX = (short) x;
		this.offsetY = (short) y;
	}
	
	/**
	 * Loads sprite dimensions, frame array and frame sequence from a SP file.
	 * 
	 * @param name name of SP file without extension
	 */
	private final void load(String name, String altPath, int palette) {
		// SP layout: image count, cell width and cell height. Then, per frame, an image index and
		// a transform. Then an alignment byte and an alternate sequence count. If that count is
		// nonzero, a delay byte follows, then each sequence as a length and its steps. Last come
		// per-frame x, y offsets.
		InputStream spFile = null;
		try {
			// Read sequence and frame metadata
			if (altPath == null) altPath = name;
			spFile = DisplayManager.openResource(altPath + ".sp");
			// Get count of images
			byte imageCount = (byte) spFile.read();

			// Read frame dimensions
			this.cellWidth = spFile.read();
			this.cellHeight = spFile.read();

			// Initialize sprite array
			this.frames = new Sprite[imageCount];
			Sprite[] images = new Sprite[imageCount];
			
			try {
				// Try a sprite sheet
				Sprite sheet = Sprite.loadRecolored(name, palette);
				// Slices are taken row by row. A 64x32 sheet with 16x16 cells gives 4 columns, 2
				// rows and 8 images.
				int columns = sheet.width / this.cellWidth;
				int rows = sheet.height / this.cellHeight;
				int offset = 0;
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++) {
						images[offset] = new Sprite(sheet, x, y, this.cellWidth, this.cellHeight);
						offset++;
					}
				}
			} catch (Exception e) {
				// Try a set of single images
				try {
					for (int i = 0; i < imageCount; i++) {
						// Names are zero-padded to two digits, such as name_07 and name_12.
						StringBuffer str = new StringBuffer(name);
						str.append('_');
						if (i < 10) {
							str.append('0');
						}
						str.append(i);
						if (palette == -2)
							images[i] = Sprite.load(str.toString());
						else
							images[i] = Sprite.loadRecolored(str.toString(), palette);
					}
				} catch (Exception e2) {
					// No images, stop trying
				}
			}
			
			// Process sequence and frames
			for (int i = 0; i < imageCount; i++) {
				// Frame source image
				int imageIndex = spFile.read();
				// Transformation type
				int transform = spFile.read();
				// Frames may reuse one image with a different transform.
				this.frames[i] = new Sprite(images[imageIndex], transform);
			}
			
			int alignment;
			// 0 means no alignment. Other values are Graphics anchor bits.
			if ((alignment = spFile.read()) > 0) {
				for (int i = 0; i < imageCount; i++) {
					this.frames[i].align(alignment, this.cellWidth, this.cellHeight);
				}
			}
			
			int alternateSequences = 0;
			if ((alternateSequences = spFile.read()) > 0) {
				this.altSequences = new byte[alternateSequences][];
				// The delay byte is in 50 ms units to match the update tick, so 3 gives 150 ms.
				this.frameDelay = (short) (spFile.read() * 50);
				int sequenceLen;
				for (int i = 0; i < alternateSequences; i++) {
					sequenceLen = spFile.read();
					this.altSequences[i] = new byte[sequenceLen];
					for (int j = 0; j < sequenceLen; j++) {
						this.altSequences[i][j] = (byte) spFile.read();
					}
				}
			}
			
			for (int i = 0; i < imageCount; i++) {
				byte x = (byte) spFile.read();
				byte y = (byte) spFile.read();
				// 0xFF in either coordinate ends the offset list early. So does end of file, since
				// read() then returns -1.
				if (x == -1 || y == -1) break;
				// Offsets are applied after align(), so they add to the aligned position.
				this.frames[i].move(x, y);
			}
			
			spFile.close();
			// The first alternate sequence, if any, becomes the active one.
			if (this.altSequences != null) {
				this.sequence = this.altSequences[0];
			} else {
				this.sequence = new byte[imageCount];
				for (byte i = 0; i < imageCount; i++) {
					this.sequence[i] = i;
				}
			}
		} catch (Exception e) {
			try {
				if (spFile != null) spFile.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Draws the frame at given position.
	 * 
	 * @param g Graphics object
	 * @param f frame index
	 * @param xpos X position
	 * @param ypos Y position
	 */
	public final void drawFrame(Graphics g, int f, int xpos, int ypos, int flags) {
		if (!this.visible) return;
		int drawX = this.offsetX + xpos;
		int drawY = this.offsetY + ypos;
		// f indexes frames directly, not the sequence.
		this.frames[f].drawWithFlags(g, drawX, drawY, flags);
	}

	/**
	 * Draw the actor's frame centered at given position.
	 * 
	 * @param g Graphics object
	 * @param xpos base X position
	 * @param ypos base Y position
	 */
	public final void drawAt(Graphics g, int xpos, int ypos, int alignment) {
		// The alignment argument is not used. The frame is always centered on the point.
		this.drawFrame(g, this.sequence[this.sequenceIndex], xpos, ypos, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Draws frame at it's current position.
	 * 
	 * @param g Graphics object
	 * @param xpos base X position
	 * @param ypos base Y position
	 */
	public void draw(Graphics g, int xpos, int ypos) {
		if (!this.visible) return;
		
		int drawX, drawY;
		drawX = this.offsetX + xpos;
		drawY = this.offsetY + ypos;
		// Hidden actors still update but never draw.
		if (this.type == Actor.TYPE_HIDDEN) {
			return;
		}
		if (this.text != null) {
			// Draw text
			int len = this.text.length();
			// Text starts half the cell width left of the position, so it is centered on it.
			int charX = drawX - (this.cellWidth >> 1);
			for (int i = 0; i < len; i++) {
				DisplayManager.drawSmallText(g, this.text.substring(i, i + 1), charX, drawY + this.charY[i], this.font, Graphics.BOTTOM | Graphics.LEFT);
				// Each character overlaps the next by 2 pixels.
				charX += DisplayManager.fontWidth(this.font, 1) - 2;
			}
			
			// Draw health bar if applicable
			if (this.healthBar != null) {
				// Interpolate value
				this.healthBar[0] = BattleScene.stepToward(this.healthBar[0], this.healthBar[1], false);
				// Draw background
				g.setColor(DisplayManager.barBackgroundColor);
				// The bar is 16 by 2 pixels, centered horizontally on the position. Drawing also
				// steps it toward its target, so it moves on each draw as well as on each update.
				g.fillRect(drawX - 8, drawY, 16, 2);
				
				// A zero maximum draws only the background.
				if (this.healthBar[2] == 0)
					return;
				// For 30 of 120 the fill is 16*30/120 = 4 pixels. Any nonzero value that rounds to
				// 0 still shows 1 pixel.
				int subWidth = (16 * this.healthBar[0] / this.healthBar[2]); 
				if (this.healthBar[0] > 0 && subWidth == 0) {
					subWidth = 1;
				}
				// Draw health
				g.setColor(DisplayManager.barColor);
				g.fillRect(drawX - 8, drawY, subWidth, 2);
			}
			return;
		}
		if (this.shakeTicks > 0) {
			drawX += DisplayManager.randomRange(-4, 5);
			drawY += DisplayManager.randomRange(-1, 2);
		}
		byte frame = this.sequence[this.sequenceIndex];
		this.frames[frame].draw(g, drawX, drawY);
	}
	
	/**
	 * Builds a text popup whose characters fall and bounce into place. For "ABC" with pace 2,
	 * charY is -2, -1, 0 and the velocities are 4, 3, 2, so the first character starts highest and
	 * falls fastest.
	 */
	public static Actor create(String text, int pace, byte font) {
		int width = DisplayManager.textWidth(font, text);
		int height = DisplayManager.fontHeight(font);
		Actor a = new Actor(width, height);
		a.font = font;
		a.text = text;
		a.charY = new byte[text.length()];
		a.charVelocity = new byte[text.length()];
		
		for (int i = 0; i < a.charVelocity.length; i++) {
			a.charY[a.charVelocity.length - 1 - i] = (byte) -i;
			a.charVelocity[a.charVelocity.length - 1 - i] = (byte) (pace + i);
		}
		
		a.bounceX = -1;
		a.type = Actor.TYPE_TEXT;
		return a;
	}
	
	/**
	 * Update the actors current frame depending on it's animation speed and phase. 
	 */
	public void update() {
		// Inactive actors neither count time nor move.
		if (!this.active) return;
		// Update counters
		this.timer += 50;
		
		if (this.shakeTicks >= 0) {
			this.shakeTicks--;
		}
		
		switch (this.type) {
			case TYPE_HIDDEN:
			case TYPE_TIMED:
				// Deactivate after 16 updates
				this.counter++;
				if (this.counter >= 16) {
					this.active = false;
				}
				return;
			case TYPE_TEXT:
				// Check phase
				if (this.phase == -1) {
					if (this.healthBar != null) {
						this.healthBar[0] = BattleScene.stepToward(this.healthBar[0], this.healthBar[1], false);
					}
					int i;
					boolean done = true;
					for (i = 0; i < this.charY.length; i++) {
						// A positive velocity moves a character down toward the baseline at 0.
						this.charY[i] += this.charVelocity[i];
						if (this.charY[i] >= 0) {
							this.charY[i] = 0;
							// Landing reverses and halves the velocity. Integer division
							// truncates, so 5 bounces back at -2, and a velocity of 1 stops.
							this.charVelocity[i] = (byte) -(this.charVelocity[i] / 2);
							if (this.charVelocity[i] != 0) {
								done = false;
							}
						} else {
							// Gravity: velocity grows by 1 per update while the character is in
							// the air.
							this.charVelocity[i]++;
							done = false;
						}
					}
					if (!done) return;
					// Once every character rests, the popup stays for 400 ms and then deactivates.
					this.phase = 1;
					this.timer = 0;
					return;
				}
				
				if (this.timer >= 400) {
					this.active = false;	
					return;
				}
				return;
			case TYPE_BOUNCE:
				// Check phase
				if (this.phase == -1) {
					// Moves sideways by bounceX each update. accum is the vertical displacement,
					// negative while in the air. offsetY is not changed here.
					this.setPosition(this.offsetX + this.bounceX, this.offsetY);
					this.accum += this.counter;
					if (this.accum >= 0) {
						this.accum = 0;
						// Same bounce rule as text: reverse and halve, settling once the velocity
						// reaches 0.
						this.counter = (short) (-this.counter / 2);
						if (this.counter == 0) {
							this.phase = 1;
							this.timer = 0;
							return;
						}
					} else {
						this.counter++;
						return;
					}
				} else if (this.timer >= 400) {
					this.active = false;
					return;
				}
				return;
			default:
				// Drifts by bounceX and bounceY on every update.
				this.setPosition(this.offsetX + this.bounceX, this.offsetY + this.bounceY);
				this.accum += this.counter;
				if (this.phase != 0) {
					if (this.timer >= this.frameDelay) {
						this.nextFrame();
						// Each wrap to step 0 uses up one loop. When the last loop ends, the actor
						// parks on its final step and, if stopAtEnd is set, deactivates.
						if (this.type == TYPE_FRAMES && this.sequenceIndex == 0 && this.phase > 0) {
							--this.phase;
							if (this.phase <= 0) {
								this.setFrame(this.sequence.length - 1);
								if (this.stopAtEnd) this.active = false;
							}
						}
						this.timer = 0;
					}
				}
		}
	}
	
	/**
	 * Type codes stored in the byte type field and matched by update() and draw().
	 */
	public static final int TYPE_FRAMES = 0;
	public static final int TYPE_HIDDEN = 1;
	public static final int TYPE_TIMED = 10;
	public static final int TYPE_TEXT = 5;
	public static final int TYPE_BOUNCE = 6;
}
