import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An animated figure with several animations: a unit's figure, the walker on the world map
 * and the one-shot battle effects. Loaded from name.sp and name.png; each .sp sequence is one animation.
 */
public class Effect extends Actor {

	/** Loaded figures by name */
	public static Hashtable cache = new Hashtable();
	/** Left-facing (mirrored) frames by name */
	public static Hashtable mirroredCache = new Hashtable();

	/** Draw the frame with its bottom centre at the position instead of its top-left corner */
	public boolean anchored;
	/** Facing: 0 right, 1 left */
	public byte facing;

	/**
	 * Shared with every Effect of the same name through mirroredCache, so these frames must not be
	 * changed.
	 */
	private Sprite[] mirrored;
	/** The figure's own frame delay */
	private short defaultDelay;

	/**
	 * Creates a figure, loading it on first use.
	 * 
	 * @param name figure name (name.sp, name.png)
	 * @param palette 0 for the original colours
	 */
	public Effect(String name, byte palette) {
		// The figure is looked up or loaded before the Actor copy is made.
		super(Effect.load(name));
		this.mirrored = (Sprite[]) Effect.mirroredCache.get(name);
		// Kept so that setAction can restore the figure's speed after the delay has been changed.
		this.defaultDelay = this.frameDelay;
	}

	/**
	 * On the first use of a name, a mirrored copy of every frame is built once and both are
	 * cached. Later calls return the same Actor.
	 */
	private static Actor load(String name) {
		Actor figure = (Actor) Effect.cache.get(name);
		if (figure == null) {
			figure = new Actor(name);
			Sprite[] mirrored = new Sprite[figure.frames.length];
			for (int i = 0; i < mirrored.length; i++) {
				mirrored[i] = new Sprite(figure.frames[i], Sprite.TRANS_MIRROR_H);
			}
			Effect.cache.put(name, figure);
			Effect.mirroredCache.put(name, mirrored);
		}
		return figure;
	}

	/**
	 * Creates a one-shot effect that plays animation kind of figure "99" once and ends itself.
	 * 
	 * @param x X position
	 * @param y Y position
	 * @param kind effect kind
	 */
	public static Effect create(int x, int y, byte kind) {
		Effect effect = new Effect("99", (byte) 0);
		effect.setPosition(x, y);
		effect.setAnimation(kind);
		effect.phase = 1;
		effect.stopAtEnd = true;
		return effect;
	}

	/**
	 * Drops a unit's hit and critical effects.
	 */
	public static void detach(Unit unit) {
		unit.hitEffect = null;
		unit.critEffect = null;
	}

	/**
	 * Selects an animation; below 0 keeps the current one.
	 */
	public final void setAnimation(int i) {
		if (i >= 0) {
			// i must be below altSequences.length.
			this.setSequence(this.altSequences[i]);
		}
	}

	/**
	 * Returns the animation of an action id (0 stand, 1 walk, 2 hurt, 3 attack, 4 critical, 23/24 staff),
	 * or -1 if the figure lacks it.
	 */
	public final byte lookupAnimation(int action) {
		// Actions past the last animation give -1, which setAnimation ignores, so the current
		// animation keeps playing.
		return (byte) (action < this.altSequences.length ? action : -1);
	}

	/**
	 * Starts looping the animation of an action at the figure's own speed.
	 */
	public final void setAction(Unit unit, byte action, boolean restart) {
		this.setAnimation(this.lookupAnimation(action));
		this.phase = -1;
		this.frameDelay = this.defaultDelay;
	}

	/**
	 * Returns the hit animation for a weapon's hit effect type (1 to 4).
	 */
	public final int animationFor(byte effectType, boolean critical) {
		// Normal hits use animations 1 to 4 and critical hits 5 to 8. For example, type 2 critical
		// gives 6.
		return critical ? effectType + 4 : effectType;
	}

	public final byte currentFrame() {
		return (byte) this.sequenceIndex;
	}

	public final int frameCount() {
		return this.sequence.length;
	}

	/**
	 * Draws the current frame at its position, mirrored when facing left.
	 */
	public void draw(Graphics g, int xpos, int ypos) {
		if (!this.visible) return;
		int drawX = this.offsetX + xpos;
		int drawY = this.offsetY + ypos;
		if (this.shakeTicks > 0) {
			// Shaking moves the frame by -4 to 4 px across and -1 to 1 px down.
			drawX += DisplayManager.randomRange(-4, 5);
			drawY += DisplayManager.randomRange(-1, 2);
		}
		// Any facing other than 1 draws the frames unmirrored.
		Sprite[] frames = this.facing == 1 ? this.mirrored : this.frames;
		frames[this.sequence[this.sequenceIndex]].drawWithFlags(g, drawX, drawY,
				this.anchored ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
	}
}
