// An actor with a creature template, health, sprite sets and an animation.
public class Sprite extends Actor {
	/**
	 * Creature template: getBounds reads the hit box offsets from entries 2 to 5, reset takes
	 * starting health from entry 0, and render draws sheet frame entry 6 when frames is null.
	 */
	public short[] params;
	public int hp;
	public Frame[] frames;
	public short spawnX;
	public short spawnY;
	public byte spawnDir;
	/**
	 * Chooses which entry of frames playAnim and render use.
	 */
	public int animIndex;
	public int currentAnim = -1;
	public int animFrame;
	public int animTime;
	public boolean animDone;
	public boolean showIcon;
	public byte mode;

	/**
	 * The spawn place and facing are kept so that reset can put the sprite back.
	 */
	public Sprite(int x, int y, int dir, int kind) {
		this.tileX = x;
		this.tileY = y;
		this.dir = (byte) dir;
		this.kind = kind;
		this.spawnX = (short) x;
		this.spawnY = (short) y;
		this.spawnDir = (byte) dir;
	}

	public void setAnim(int anim) {
		currentAnim = anim;
		animFrame = 0;
		animTime = 0;
		animDone = false;
	}

	public void playAnim(int anim, int elapsed) {
		playAnim(anim, elapsed, true);
	}

	// advances the current frame by the sheet's timings; a loop starts again, otherwise it stays on its last frame
	public void playAnim(int anim, int elapsed, boolean loop) {
		// A new animation starts at frame 0, and the time passed in this call is dropped.
		if (anim != currentAnim) {
			setAnim(anim);
			return;
		}
		Frame sheet = frames == null ? null : frames[animIndex];
		int length = sheet == null ? 0 : sheet.animLength(anim);
		// With no sheet or an empty animation, it counts as done at once.
		if (length == 0) {
			animDone = true;
			return;
		}
		animTime += elapsed;
		int time;
		// One call can pass several frames: with 100 ms frames and 250 ms elapsed, it moves two
		// frames on and keeps 50 ms.
		while ((time = sheet.frameDuration(anim, animFrame)) <= animTime && (loop || !animDone)) {
			animTime -= time;
			if (animFrame < length - 1)
				animFrame++;
			else {
				animDone = true;
				if (loop)
					animFrame = 0;
			}
			// A zero-length frame would make this loop run forever.
			if (time <= 0)
				break;
		}
	}

	public boolean isAnimDone() {
		return animDone;
	}

	public int animOffset() {
		return dir;
	}

	public byte directionTo(int dx, int dy) {
		if (dx == 0 && dy == 0)
			return dir;
		// On a tie the horizontal axis wins, so (3, -3) gives 0.
		if (Math.abs(dx) >= Math.abs(dy))
			return (byte) (dx > 0 ? 0 : 1);
		return (byte) (dy < 0 ? 2 : 3);
	}

	public Hud getBounds() {
		return new Hud(tileX + params[2], tileY + params[3], tileX + params[4], tileY + params[5]);
	}

	public void render() {
		int x = tileX - GameCanvas.camX;
		int y = tileY - GameCanvas.camY;
		GameCanvas.screenGraphics.setClip(0, 0, 132, 176);
		if (frames != null)
			frames[animIndex].drawAnimation(currentAnim, animFrame, GameCanvas.screenGraphics, x, y);
		else if (params != null)
			GameCanvas.spriteSheet.drawFrame(params[6], GameCanvas.screenGraphics, x, y);
	}

	public void reset() {
		tileX = spawnX;
		tileY = spawnY;
		dir = spawnDir;
		state = mode;
		if (params != null)
			hp = params[0];
		// The next playAnim then always restarts its animation.
		currentAnim = -1;
	}
}
