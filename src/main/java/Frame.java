import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet: frames (rectangles of one image), animations, a font, or tiles.
 *
 * .mfa format (every number a little-endian signed short), written by tools/assets/Gen.java:
 *   frameCount, then per frame: x, y, w, h (a rectangle of the image), ax, ay (the point of the rectangle
 *       that is drawn at the x, y given to drawFrame; characters: 6, 15 = 5 px above the feet, centred)
 *   animCount, then per animation: n, then n pairs: frame, ms (how long that frame shows)
 *   charCount, then per character (fonts only): code (0..255), frame. A glyph is drawn from its top-left
 *       corner; its width is the frame's width; lineHeight becomes the tallest glyph.
 * In tile mode (drawTile) the frames are not used: tile t is cell t of the image cut in w x h cells, row-major.
 * Nothing here throws on a bad index, a missing image or a null Graphics: it draws nothing.
 */
public class Frame {
	public Image image;
	public int spacing;
	public static int lineHeight = 10;

	private static final int[] TRANSFORMS = { 0, 2, 1, 3 }; // flip bits 1 = mirror, 2 = upside down -> Sprite.TRANS_*
	private short[] rects; // 6 per frame: x, y, w, h, ax, ay
	private short[][] anims; // per animation: frame, ms, frame, ms ...
	private short[] glyphs; // char code -> frame + 1 (0: none)
	private long[] started; // per animation: when its self-running play began (0: not running)
	private boolean tileMode;
	private boolean sharedImage;
	private int pos;

	public void setTileMode(boolean on) {
		tileMode = on;
	}

	public void setSharedImage(boolean on) {
		sharedImage = on; // the image belongs to another Frame
	}

	private short readShort(byte[] data) {
		pos += 2;
		return (short) (data[pos - 2] & 255 | data[pos - 1] << 8);
	}

	public void loadData(byte[] data) {
		if (data == null)
			return;
		pos = 0;
		try {
			rects = new short[readShort(data) * 6];
			for (int i = 0; i < rects.length; i++)
				rects[i] = readShort(data);
			anims = new short[readShort(data)][];
			started = new long[anims.length];
			for (int a = 0; a < anims.length; a++) {
				anims[a] = new short[readShort(data) * 2];
				for (int i = 0; i < anims[a].length; i++)
					anims[a][i] = readShort(data);
			}
			int n = readShort(data);
			if (n > 0) {
				glyphs = new short[256];
				lineHeight = 0;
			}
			for (int i = 0; i < n; i++) {
				int code = readShort(data), f = readShort(data);
				if (code >= 0 && code < 256 && f >= 0 && f * 6 < rects.length) {
					glyphs[code] = (short) (f + 1);
					lineHeight = Math.max(lineHeight, rects[f * 6 + 3]);
				}
			}
		} catch (RuntimeException e) {
			// truncated data: keep what was read
		}
	}

	public void drawFrame(int frame, Graphics g, int x, int y) {
		drawFrame(frame, g, x, y, 0);
	}

	/** flags: 1 mirrors left-right, 2 upside down (the anchor point flips with the picture). */
	public void drawFrame(int frame, Graphics g, int x, int y, int flags) {
		if (g == null || image == null || rects == null || frame < 0 || frame * 6 >= rects.length)
			return;
		int i = frame * 6, w = rects[i + 2], h = rects[i + 3];
		if (w <= 0 || h <= 0)
			return;
		x -= (flags & 1) != 0 ? w - rects[i + 4] : rects[i + 4];
		y -= (flags & 2) != 0 ? h - rects[i + 5] : rects[i + 5];
		try {
			g.drawRegion(image, rects[i], rects[i + 1], w, h, TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
		} catch (RuntimeException e) {
			// rectangle outside the image
		}
	}

	public int animLength(int anim) {
		if (anims == null || anim < 0 || anim >= anims.length || anims[anim] == null)
			return 0;
		return anims[anim].length / 2;
	}

	public int frameDuration(int anim, int frame) {
		if (frame < 0 || frame >= animLength(anim))
			return 0;
		return anims[anim][frame * 2 + 1];
	}

	private int totalTime(int anim) {
		int t = 0;
		for (int i = animLength(anim) - 1; i >= 0; i--)
			t += frameDuration(anim, i);
		return t;
	}

	/** Frame -1: the animation runs by itself on this Frame's clock, looping. */
	public void drawAnimation(int anim, int frame, Graphics g, int x, int y) {
		int n = animLength(anim);
		if (n == 0)
			return;
		if (frame == -1) {
			long now = System.currentTimeMillis();
			if (started[anim] == 0)
				started[anim] = now;
			int total = totalTime(anim);
			int t = total > 0 ? (int) ((now - started[anim]) % total) : 0;
			for (frame = 0; frame < n - 1 && (t -= frameDuration(anim, frame)) >= 0; frame++)
				;
		}
		if (frame >= 0 && frame < n)
			drawFrame(anims[anim][frame * 2], g, x, y, 0);
	}

	/** True once the self-running animation has played through; it then starts again from its first frame. */
	public boolean isFinished(int anim) {
		if (animLength(anim) == 0 || started[anim] == 0
				|| System.currentTimeMillis() - started[anim] < totalTime(anim))
			return false;
		started[anim] = 0;
		return true;
	}

	private int glyph(char c) {
		int f = glyphs != null && c < 256 ? glyphs[c] - 1 : -1;
		if (f < 0 && c > ' ' && c != '?')
			return glyph('?');
		return f;
	}

	public int charWidth(char c) {
		int f = glyph(c);
		return f < 0 ? 0 : rects[f * 6 + 2];
	}

	/** Draws s (anchor: Graphics LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM) and returns its width; a null g only measures. */
	public int drawText(String s, Graphics g, int x, int y, int anchor) {
		if (s == null)
			return 0;
		int w = 0, n = s.length();
		for (int i = 0; i < n; i++)
			w += charWidth(s.charAt(i)) + (i > 0 ? spacing : 0);
		if (g == null || image == null)
			return w;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight / 2;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			drawFrame(glyph(c), g, x, y, 0);
			x += charWidth(c) + spacing;
		}
		return w;
	}

	/** Tile t of the image cut in w x h cells (row-major); flip bits 1 = mirror, 2 = upside down. */
	public void drawTile(short tile, Graphics g, int x, int y, byte flip, int w, int h) {
		if (g == null || image == null || tile < 0 || w <= 0 || h <= 0)
			return;
		int cols = image.getWidth() / w;
		if (cols == 0 || (tile / cols + 1) * h > image.getHeight())
			return;
		g.drawRegion(image, tile % cols * w, tile / cols * h, w, h, TRANSFORMS[flip & 3], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
