import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/** Writes every image, .mfa, /bin.png and .mid of src/main/resources: java tools/assets/Gen.java (from the repo root). */
public class Gen {
	static final String OUT = "src/main/resources/";
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
	static final Color SKIN = new Color(235, 195, 160), DARK = new Color(20, 16, 24);

	/** One .mfa: frames {x, y, w, h, ax, ay}, animations {frame, ms, ...}, font table {code, frame}. */
	static class Mfa {
		ArrayList<int[]> frames = new ArrayList<>(), anims = new ArrayList<>(), chars = new ArrayList<>();
		int frame(int x, int y, int w, int h, int ax, int ay) { frames.add(new int[] { x, y, w, h, ax, ay }); return frames.size() - 1; }
		void anim(int... fms) { anims.add(fms); }
		void write(String name) throws IOException {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// Layout: the frame count, then six shorts a frame; the animation count, then a pair
			// count and the pairs per animation; the character count, then (code, frame) pairs.
			sh(o, frames.size());
			for (int[] f : frames) for (int v : f) sh(o, v);
			sh(o, anims.size());
			// The count is a.length / 2, so each anim call needs an even number of values. With an
			// odd count, one value is written that the count does not cover.
			for (int[] a : anims) { sh(o, a.length / 2); for (int v : a) sh(o, v); }
			sh(o, chars.size());
			for (int[] c : chars) { sh(o, c[0]); sh(o, c[1]); }
			save(name, o.toByteArray());
		}
	}

	/**
	 * Keeps only the low 16 bits, low byte first. A negative anchor such as -5 is stored as FB FF,
	 * so the fields must be read as signed shorts.
	 */
	static void sh(ByteArrayOutputStream o, int v) { o.write(v & 255); o.write(v >> 8 & 255); }

	static void save(String name, byte[] b) throws IOException {
		// Every output except a .png must be at most 5119 bytes. bin.png passes unchecked because
		// of its name.
		if (b.length > 5119 && !name.endsWith(".png")) throw new IOException(name + " is " + b.length + " bytes");
		try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(b); }
	}

	static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	static Graphics2D gfx(BufferedImage i) {
		Graphics2D g = i.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	static void png(BufferedImage i, String name) throws IOException { ImageIO.write(i, "png", new File(OUT + name)); }

	static Color rgb(int r, int g, int b) { return new Color(r, g, b); }

	/**
	 * A pct above 100 brightens. new Color throws IllegalArgumentException once a component passes
	 * 255; the gargoyle robe at 120 gives 168, 162, 138.
	 */
	static Color shade(Color c, int pct) { return new Color(c.getRed() * pct / 100, c.getGreen() * pct / 100, c.getBlue() * pct / 100); }

	static Font font(String file, float size) throws Exception {
		return Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file)).deriveFont(size);
	}

	/** Centred text with a dark shadow. */
	static void text(Graphics2D g, String s, Font f, Color c, int cx, int cy) {
		g.setFont(f);
		FontMetrics m = g.getFontMetrics();
		// The baseline sits (ascent - descent) / 2 below cy, which centres the glyph body on cy.
		int x = cx - m.stringWidth(s) / 2, y = cy + (m.getAscent() - m.getDescent()) / 2;
		g.setColor(DARK);
		g.drawString(s, x + 1, y + 1);
		g.setColor(c);
		g.drawString(s, x, y);
	}

	/** A flat shape filling (x, y, w, h): rect, frame, oval, ring, up, down, left, right, x, plus. */
	static void shape(Graphics2D g, String k, int x, int y, int w, int h, Color c) {
		g.setColor(c);
		switch (k) {
		case "rect": g.fillRect(x, y, w, h); break;
		// drawRect and drawOval cover w + 1 pixels, hence the - 1 to stay inside the box.
		case "frame": g.drawRect(x, y, w - 1, h - 1); break;
		case "oval": g.fillOval(x, y, w, h); break;
		case "ring": g.drawOval(x, y, w - 1, h - 1); break;
		case "up": g.fillPolygon(new int[] { x, x + w / 2, x + w }, new int[] { y + h, y, y + h }, 3); break;
		case "down": g.fillPolygon(new int[] { x, x + w / 2, x + w }, new int[] { y, y + h, y }, 3); break;
		case "left": g.fillPolygon(new int[] { x + w, x, x + w }, new int[] { y, y + h / 2, y + h }, 3); break;
		case "right": g.fillPolygon(new int[] { x, x + w, x }, new int[] { y, y + h / 2, y + h }, 3); break;
		// Two lines per diagonal make each stroke two pixels wide.
		case "x": g.drawLine(x, y, x + w - 1, y + h - 1); g.drawLine(x + 1, y, x + w - 1, y + h - 2); g.drawLine(x + w - 1, y, x, y + h - 1); g.drawLine(x + w - 2, y, x, y + h - 2); break;
		// Each bar is a third of the size, at least one pixel; for w = 3 the upright is column x +
		// 1.
		case "plus": g.fillRect(x + w / 2 - w / 6, y, Math.max(1, w / 3), h); g.fillRect(x, y + h / 2 - h / 6, w, Math.max(1, h / 3)); break;
		}
	}

	// characters: name, robe colour, hair colour (the .mfa name; the image is chosen where the strip is placed)
	static final Object[][] CHARS = {
		{ "h0", rgb(190, 30, 30), rgb(30, 20, 15) }, { "hermione1", rgb(140, 70, 210), rgb(120, 70, 30) },
		{ "ron0", rgb(245, 150, 20), rgb(220, 80, 20) }, { "neville1", rgb(60, 160, 60), rgb(90, 60, 30) },
		{ "ginny1", rgb(230, 80, 170), rgb(210, 60, 20) }, { "death", rgb(50, 50, 60), rgb(200, 200, 210) },
		{ "bellatrix", rgb(110, 20, 70), rgb(15, 10, 15) }, { "s0", rgb(150, 200, 230), rgb(100, 130, 160) },
		{ "gargoyle", rgb(140, 135, 115), rgb(100, 95, 80) }, { "cho_luna", rgb(30, 170, 160), rgb(240, 220, 120) },
		{ "umbridge", rgb(255, 170, 200), rgb(180, 120, 60) }, { "snape", rgb(25, 70, 55), rgb(10, 10, 10) },
		{ "dumbledore", rgb(230, 230, 240), rgb(190, 190, 200) }, { "voldemort", rgb(120, 140, 30), rgb(225, 225, 205) },
		{ "sirius", rgb(130, 80, 40), rgb(30, 20, 15) }, { "lucius", rgb(210, 200, 110), rgb(250, 245, 200) } };

	/**
	 * Returns null for an unknown name, which then fails with a NullPointerException in the
	 * caller.
	 */
	static Object[] ch(String name) { for (Object[] c : CHARS) if (c[0].equals(name)) return c; return null; }

	/** One 12x20 body: facing 0 right, 1 left, 2 up, 3 down; step 0/1 = the two walking frames. */
	static void body(Graphics2D g, int x, int y, Color robe, Color hair, int facing, int step) {
		// Any robe equal to the gargoyle's robe colour gets the lighter, robe-tinted skin.
		Color skin = robe.equals(ch("gargoyle")[1]) ? shade(robe, 120) : SKIN;
		// The legs ignore b, so on step 1 the body rises while the feet stay on the ground line at
		// y + 20.
		int b = step; // step 1 bobs the body up by a pixel
		shape(g, "rect", x + 2, y + 7 - b, 8, 10, robe); // robe
		shape(g, "frame", x + 2, y + 7 - b, 8, 10, shade(robe, 55));
		shape(g, "rect", x + 3, y + 1 - b, 6, 6, skin); // head
		shape(g, "rect", x + 3, y + 1 - b, 6, facing == 2 ? 6 : 2, hair);
		g.setColor(DARK);
		if (facing == 0) g.fillRect(x + 7, y + 4 - b, 1, 1);
		if (facing == 1) g.fillRect(x + 4, y + 4 - b, 1, 1);
		if (facing == 3) { g.fillRect(x + 4, y + 4 - b, 1, 1); g.fillRect(x + 7, y + 4 - b, 1, 1); }
		int side = facing == 0 ? 2 : facing == 1 ? -2 : 0; // arm shows the facing sideways
		shape(g, "rect", x + 5 + side, y + 9 - b, 2, 5, shade(robe, 75));
		Color leg = shade(robe, 45);
		if (step == 0) { shape(g, "rect", x + 3, y + 17, 2, 3, leg); shape(g, "rect", x + 7, y + 17, 2, 3, leg); }
		else if (facing < 2) { shape(g, "rect", x + 2, y + 16, 2, 4, leg); shape(g, "rect", x + 8, y + 16, 2, 4, leg); } // stride
		else { shape(g, "rect", x + 3, y + 16, 2, 4, leg); shape(g, "rect", x + 7, y + 16, 2, 2, leg); } // a leg lifted
	}

	/** Eight frames (facing * 2 + step) in a 96x20 strip at (ox, oy), 32 animations: anim a = facing a & 3. */
	static void character(BufferedImage im, int ox, int oy, String name) throws IOException {
		Object[] c = ch(name);
		Graphics2D g = gfx(im);
		Mfa m = new Mfa();
		for (int f = 0; f < 8; f++) {
			// f >> 1 is the facing and f & 1 the step, so frame 5 is facing 2 (up), step 1.
			body(g, ox + f * 12, oy, (Color) c[1], (Color) c[2], f >> 1, f & 1);
			m.frame(ox + f * 12, oy, 12, 20, 6, 15); // the point drawn at (x, y): 6 from the left, 15 from the top
		}
		// Animation 5 plays frames 2 and 3 (facing left), 150 ms each.
		for (int a = 0; a < 32; a++) m.anim((a & 3) * 2, 150, (a & 3) * 2 + 1, 150);
		// The frame coordinates are those of the sheet passed in, so this .mfa only fits the image
		// the strip is drawn on.
		m.write(name + ".mfa");
	}

	public static void main(String[] args) throws Exception {
		// Set before the first AWT call, so fonts and images work without a display.
		System.setProperty("java.awt.headless", "true");
		new File(OUT).mkdirs();
		fonts();
		sheets();
		sprites();
		small();
		bin();
		music();
	}

	static final String MARKS = "^_"; // text markup (page break, hint line): no picture

	static void fonts() throws Exception {
		Font f = font("DejaVuSans.ttf", 9f);
		BufferedImage probe = img(1, 1);
		FontMetrics fm = gfx(probe).getFontMetrics(f);
		int lh = 10, base = 8, w = 128, x = 0, y = 0;
		Mfa m = new Mfa();
		// Indexed by character code; 127 slots cover codes up to 126.
		int[][] pos = new int[127][];
		// Every code 32..126 gets a frame and a table entry; the marks get zero-width frames.
		for (int c = 32; c < 127; c++) {
			int cw = MARKS.indexOf(c) >= 0 ? 0 : fm.charWidth(c) + 1; // +1: the shadow column (spacing -1 overlaps it with the next glyph)
			// A glyph that would pass the 128-pixel width starts a new row 10 pixels down.
			if (x + cw > w) { x = 0; y += lh; }
			pos[c] = new int[] { x, y };
			m.chars.add(new int[] { c, m.frame(x, y, cw, lh, 0, 0) });
			x += cw;
		}
		Color[] cols = { rgb(255, 232, 120), rgb(190, 190, 200) };
		for (int k = 0; k < 2; k++) {
			BufferedImage im = img(w, y + lh);
			Graphics2D g = gfx(im);
			g.setFont(f);
			g.setClip(0, 0, w, y + lh);
			// Starts at 33: the space has a frame but nothing to draw.
			for (int c = 33; c < 127; c++) {
				if (MARKS.indexOf(c) >= 0)
					continue;
				String s = String.valueOf((char) c);
				// Clipping to the glyph's cell keeps its shadow or overhang out of the
				// neighbouring cell.
				g.setClip(pos[c][0], pos[c][1], fm.charWidth(c) + 1, lh);
				g.setColor(DARK);
				g.drawString(s, pos[c][0] + 1, pos[c][1] + base + 1);
				g.setColor(cols[k]);
				g.drawString(s, pos[c][0], pos[c][1] + base);
			}
			png(im, "font" + (k + 1) + ".png");
		}
		// One table serves font1.png and font2.png, which share the layout.
		m.write("font.mfa");
	}

	static void sheets() throws Exception {
		String[][] groups = { { "h0", "h0", "hermione1", "ron0", "neville1", "ginny1" }, { "death", "death", "bellatrix" },
			{ "s0", "s0" }, { "cho_luna", "cho_luna" }, { "profs", "umbridge", "snape", "dumbledore", "voldemort", "sirius", "lucius" } };
		for (String[] gr : groups) {
			// gr[0] names the png and the rest are stacked 20 pixels apart, so "h0" is both the
			// sheet name and its first strip.
			BufferedImage im = img(96, 20 * (gr.length - 1));
			for (int i = 1; i < gr.length; i++) character(im, 0, 20 * (i - 1), gr[i]);
			png(im, gr[0] + ".png");
		}
		// faces: speaker order (string 30 + n): 0 Harry .. 14 Death Eater, 18x18, anchor top-left
		String[] who = { "h0", "hermione1", "ron0", "neville1", "ginny1", "cho_luna", "cho_luna", "snape", "umbridge", "dumbledore", "voldemort", "sirius", "lucius", "bellatrix", "death" };
		BufferedImage im = img(18 * 5, 18 * 3);
		Graphics2D g = gfx(im);
		Mfa m = new Mfa();
		for (int i = 0; i < who.length; i++) {
			int x = i % 5 * 18, y = i / 5 * 18;
			// Entries 5 and 6 share the cho_luna robe; 6 gets dark hair so that the two faces
			// differ.
			Color robe = (Color) ch(who[i])[1], hair = i == 6 ? DARK : (Color) ch(who[i])[2];
			shape(g, "rect", x, y, 18, 18, robe);
			shape(g, "frame", x, y, 18, 18, shade(robe, 50));
			shape(g, "rect", x + 4, y + 4, 10, 11, SKIN);
			shape(g, "rect", x + 3, y + 2, 12, 4, hair);
			shape(g, "rect", x + 6, y + 9, 1, 2, DARK);
			shape(g, "rect", x + 11, y + 9, 1, 2, DARK);
			m.frame(x, y, 18, 18, 0, 0);
		}
		png(im, "faces.png");
		m.write("faces.mfa");
		// owl: 0/1 flapping, 2/3 flapping with a letter (the health pickup, animation 4), 16x12 centred
		im = img(64, 12);
		g = gfx(im);
		m = new Mfa();
		for (int i = 0; i < 4; i++) {
			int x = i * 16;
			shape(g, "oval", x + 5, 2, 6, 10, rgb(150, 110, 70));
			shape(g, (i & 1) == 0 ? "up" : "down", x, (i & 1) == 0 ? 0 : 4, 5, 6, rgb(120, 85, 50));
			shape(g, (i & 1) == 0 ? "up" : "down", x + 11, (i & 1) == 0 ? 0 : 4, 5, 6, rgb(120, 85, 50));
			shape(g, "rect", x + 7, 4, 1, 1, DARK);
			shape(g, "rect", x + 9, 4, 1, 1, DARK);
			if (i > 1) shape(g, "rect", x + 5, 8, 6, 4, Color.WHITE);
			m.frame(x, 0, 16, 12, 8, 6);
		}
		// Animations 0 to 3 are the same flap, so that the letter flap is animation 4.
		for (int a = 0; a < 4; a++) m.anim(0, 120, 1, 120);
		m.anim(2, 200, 3, 200);
		png(im, "owl.png");
		m.write("owl.mfa");
		// ingredients 0..10 (16x16 centred), 11 cauldron (40x28 centred), 12..14 bubbles (animation 0, runs once)
		im = img(176 + 40 + 90, 28);
		g = gfx(im);
		m = new Mfa();
		String[] kinds = { "oval", "rect", "up", "down", "plus", "oval", "rect", "up", "down", "plus", "oval" };
		int[] hues = { 0xd03030, 0x30a040, 0x3060d0, 0xe0c020, 0xa040c0, 0xe07020, 0x20b0b0, 0x906030, 0xf0f0f0, 0xe060a0, 0x60e060 };
		for (int i = 0; i < 11; i++) {
			shape(g, kinds[i], i * 16 + 2, 2, 12, 12, new Color(hues[i]));
			shape(g, "ring", i * 16 + 1, 1, 14, 14, shade(new Color(hues[i]), 50));
			m.frame(i * 16, 0, 16, 16, 8, 8);
		}
		shape(g, "oval", 176, 4, 40, 24, rgb(60, 60, 70));
		shape(g, "rect", 176, 4, 40, 5, rgb(90, 90, 100));
		shape(g, "rect", 180, 5, 32, 3, rgb(80, 200, 90));
		m.frame(176, 0, 40, 28, 20, 14);
		for (int i = 0; i < 3; i++) {
			int x = 216 + i * 30;
			for (int j = 0; j <= i; j++) shape(g, "oval", x + 4 + j * 9, 8 - j * 3, 6 + j, 6 + j, rgb(120, 230, 120));
			// The anchor at 24 lies below the 16-high frame, so the bubbles draw above the point.
			m.frame(x, 0, 30, 16, 15, 24);
		}
		m.anim(12, 120, 13, 120, 14, 160);
		png(im, "ingred.png");
		m.write("ingred.mfa");
		// logo by language (en, fr, it, de, es): 120x26, anchor top-centre
		String[] sub = { "Order of the Phoenix", "l'Ordre du Ph\u00e9nix", "l'Ordine della Fenice", "Orden des Ph\u00f6nix", "la Orden del F\u00e9nix" };
		im = img(120, 26 * 5);
		g = gfx(im);
		m = new Mfa();
		Font big = font("DejaVuSerif-Bold.ttf", 13f), small = font("DejaVuSans.ttf", 8f);
		for (int i = 0; i < 5; i++) {
			shape(g, "rect", 0, i * 26, 120, 26, rgb(110, 20, 25));
			shape(g, "frame", 0, i * 26, 120, 26, rgb(220, 180, 60));
			text(g, "Harry Potter", big, rgb(240, 200, 70), 60, i * 26 + 9);
			text(g, sub[i], small, rgb(230, 230, 230), 60, i * 26 + 20);
			m.frame(0, i * 26, 120, 26, 60, 0);
		}
		png(im, "hp.png");
		m.write("hp.mfa");
		// door: one 12x12 tile, anchor at its centre (Crane kind 15 draws it at the door tile's centre); frames 0
		// closed (as tile 5) .. 3 open (floor: the leaf has slid aside); animation 0 opening, 1 the open doorway
		// (kind 15 plays it after the tiles swap, then draws no more)
		im = img(48, 12);
		g = gfx(im);
		m = new Mfa();
		for (int i = 0; i < 4; i++) {
			shape(g, "rect", i * 12, 0, 12, 12, rgb(0x78, 0x6e, 0x5f));
			if (i < 3) {
				// The leaf narrows by 4 pixels a frame: 12, 8, 4, and none in frame 3.
				shape(g, "rect", i * 12, 0, 12 - i * 4, 12, rgb(0x82, 0x50, 0x1e));
				shape(g, "frame", i * 12, 0, 12 - i * 4, 12, rgb(78, 48, 18));
			}
			m.frame(i * 12, 0, 12, 12, 6, 6);
		}
		m.anim(0, 120, 1, 120, 2, 120, 3, 120);
		m.anim(3, 240);
		png(im, "door.png");
		m.write("door.mfa");
	}

	static void sprites() throws Exception {
		Color cyan = rgb(80, 220, 255);
		Object[][] ds = new Object[48][];
		for (int i = 0; i < 48; i++) {
			// w, h, ax, ay, shape, colour (spare frames: a grey 4x4 square)
			ds[i] = switch (i) {
			// An anchor x past the width puts the frame left of the point; a negative one, as in
			// frame 1, puts it right.
			case 0 -> new Object[] { 9, 6, 14, 3, "up", rgb(240, 220, 120) }; // page back: left of the point
			case 1 -> new Object[] { 9, 6, -5, 3, "down", rgb(240, 220, 120) }; // page on: right of the point
			case 2 -> new Object[] { 0, 0, 0, 0, "rect", Color.BLACK }; // empty (blinks)
			case 5 -> new Object[] { 41, 5, 1, 1, "frame", rgb(210, 180, 90) }; // HUD bar frame
			case 8 -> new Object[] { 8, 8, 0, 0, "rect", rgb(240, 160, 40) }; // item icon
			case 19 -> new Object[] { 7, 7, 3, 3, "oval", rgb(60, 210, 90) }; // cover icon
			case 21 -> new Object[] { 4, 4, 0, 0, "frame", rgb(150, 50, 60) }; // empty heart
			case 22 -> new Object[] { 4, 4, 0, 0, "rect", rgb(240, 50, 70) }; // full heart
			case 23 -> new Object[] { 18, 18, 9, 9, "oval", rgb(30, 40, 90) }; // bubble
			case 24 -> new Object[] { 8, 8, 4, 4, "oval", rgb(250, 220, 80) }; // bubble: near
			case 25 -> new Object[] { 12, 12, 6, 6, "oval", rgb(90, 250, 110) }; // bubble: close hit
			case 26 -> new Object[] { 10, 10, 5, 5, "x", rgb(250, 50, 50) }; // bubble: miss
			case 27 -> new Object[] { 3, 3, 1, 1, "plus", Color.WHITE }; // aim marker
			case 28 -> new Object[] { 5, 5, 2, 2, "plus", rgb(255, 250, 180) };
			case 29 -> new Object[] { 7, 7, 3, 3, "right", cyan }; // kind-11 icons by facing
			case 30 -> new Object[] { 7, 7, 3, 3, "left", cyan };
			case 31 -> new Object[] { 7, 7, 3, 3, "up", cyan };
			case 32 -> new Object[] { 7, 7, 3, 3, "down", cyan };
			case 34 -> new Object[] { 8, 8, 4, 4, "oval", rgb(230, 140, 40) }; // ground item, itemTemplates[0]
			case 35 -> new Object[] { 8, 8, 4, 4, "rect", rgb(170, 80, 220) }; // ground item, itemTemplates[1]
			case 36 -> new Object[] { 6, 6, 3, 3, "oval", rgb(255, 80, 60) }; // spells
			case 37 -> new Object[] { 8, 8, 4, 4, "oval", rgb(255, 160, 120) };
			case 38 -> new Object[] { 6, 6, 3, 3, "oval", rgb(80, 140, 255) };
			case 39 -> new Object[] { 8, 8, 4, 4, "oval", rgb(170, 210, 255) };
			case 40 -> new Object[] { 10, 10, 5, 5, "oval", rgb(255, 150, 30) }; // explosion
			case 41 -> new Object[] { 16, 16, 8, 8, "oval", rgb(255, 230, 80) };
			case 42 -> new Object[] { 20, 6, 10, 3, "rect", rgb(70, 60, 70) }; // mount
			case 43 -> new Object[] { 20, 8, 10, 4, "oval", rgb(70, 60, 70) };
			case 44 -> new Object[] { 8, 8, 4, 4, "plus", rgb(250, 60, 80) }; // health pickup
			case 45 -> new Object[] { 6, 8, 3, 4, "rect", rgb(240, 200, 60) }; // key pickup
			case 46 -> new Object[] { 12, 4, 6, 2, "oval", rgb(25, 25, 30) }; // shadow
			case 47 -> new Object[] { 3, 3, 1, 1, "plus", rgb(255, 255, 220) }; // spark
			default -> new Object[] { 4, 4, 2, 2, "rect", rgb(128, 128, 128) };
			};
		}
		int[][] at = new int[48][];
		int x = 0, y = 0, rowH = 0;
		for (int i = 0; i < 48; i++) { // pack the frames in rows, 2 px apart
			int w = (Integer) ds[i][0], h = (Integer) ds[i][1];
			// A frame that would pass 96 pixels starts a new row below the tallest frame so far.
			if (x + w > 96) { x = 0; y += rowH + 2; rowH = 0; }
			at[i] = new int[] { x, y };
			x += w + 2;
			rowH = Math.max(rowH, h);
		}
		y += rowH + 2;
		// The extra 20 rows hold the gargoyle strip drawn at y.
		BufferedImage im = img(96, y + 20);
		Graphics2D g = gfx(im);
		Mfa m = new Mfa();
		for (int i = 0; i < 48; i++) {
			Object[] d = ds[i];
			int w = (Integer) d[0], h = (Integer) d[1];
			// A zero-sized frame such as 2 still gets an entry, but nothing is drawn.
			if (w > 0) shape(g, (String) d[4], at[i][0], at[i][1], w, h, (Color) d[5]);
			m.frame(at[i][0], at[i][1], w, h, (Integer) d[2], (Integer) d[3]);
		}
		m.anim(27, 100, 28, 100); // 0 aim marker
		// Each icon alternates with the empty frame 2, so it blinks.
		for (int a = 0; a < 4; a++) m.anim(29 + a, 300, 2, 150); // 1..4 icons by facing (4: kind 13)
		m.anim(36, 80, 37, 80); // 5 red spell
		m.anim(38, 80, 39, 80); // 6 blue spell
		m.anim(40, 100, 41, 150); // 7 explosion
		m.anim(42, 150, 43, 150); // 8 mount
		m.anim(44, 300, 2, 100); // 9 health pickup
		m.anim(45, 300, 2, 100); // 10 key pickup
		m.anim(47, 100, 2, 100); // 11 spark
		m.write("sprites.mfa");
		// The png is saved after this, so it includes the strip.
		character(im, 0, y, "gargoyle");
		png(im, "sprites.png");
	}

	static void small() throws Exception {
		// tileset: 12x12 tiles, 8 a row (see README.md)
		int[] tiles = { 0x786e5f, 0x463c37, -1, 0x877d69, 0x2850aa, 0x82501e, 0x3c3732, 0x8c1e28,
			0x468c3c, 0x966e3c, 0xaaaaa0, 0x0a0a0f, 0x643c1e, 0x5a321e, 0x96c8dc, 0xc8a028 };
		BufferedImage im = img(96, 24);
		Graphics2D g = gfx(im);
		for (int t = 0; t < 16; t++) {
			int x = t % 8 * 12, y = t / 8 * 12;
			// Tile 2 has no colour in the table and is drawn as a ringed green disc instead.
			if (t == 2) { shape(g, "oval", x, y, 12, 12, rgb(40, 120, 40)); shape(g, "ring", x, y, 12, 12, rgb(20, 70, 20)); continue; }
			shape(g, "rect", x, y, 12, 12, new Color(tiles[t]));
			if (t == 1 || t == 5 || t == 12 || t == 13) shape(g, "frame", x, y, 12, 12, shade(new Color(tiles[t]), 60));
		}
		png(im, "tileset.png");
		// An .mfa with no frames: three zero counts, six bytes.
		new Mfa().write("tileset.mfa");
		// splash backdrop 142x176: plain, as menus and texts are drawn over all of it
		im = img(142, 176);
		g = gfx(im);
		shape(g, "rect", 0, 0, 142, 176, rgb(22, 26, 58));
		png(im, "splash.png");
		// start-up logos
		String[][] logos = { { "ealogo.png", "PUBLISHER" }, { "wb.png", "STUDIO" } };
		Color[] back = { rgb(30, 70, 160), rgb(130, 100, 40) };
		for (int i = 0; i < 2; i++) {
			im = img(100, 40);
			g = gfx(im);
			shape(g, "rect", 0, 0, 100, 40, back[i]);
			shape(g, "frame", 0, 0, 100, 40, Color.WHITE);
			text(g, logos[i][1], font("DejaVuSans-Bold.ttf", 12f), Color.WHITE, 50, 20);
			png(im, logos[i][0]);
		}
		// aiming bubbles, drawn centred over sprites frame 23
		String[] circ = { "circle.png", "circleImg.png" };
		Color[] ring = { rgb(255, 220, 80), rgb(150, 190, 255) };
		for (int i = 0; i < 2; i++) {
			im = img(18, 18);
			g = gfx(im);
			shape(g, "ring", 0, 0, 18, 18, ring[i]);
			shape(g, "ring", 1, 1, 16, 16, i == 0 ? ring[i] : shade(ring[i], 60));
			png(im, circ[i]);
		}
	}

	/** /bin.png: 18 aiming paths at 756..2276, (x, y, time/10) signed bytes in half pixels (the spline halves them). */
	static void bin() throws IOException {
		// lens are byte counts, each a multiple of 3. They sum to 1521, which fills 756..2276
		// exactly. The 0 entry gives a path with no points.
		int[] lens = { 51, 36, 48, 72, 129, 120, 87, 114, 117, 141, 0, 141, 39, 72, 36, 72, 111, 48, 87 };
		byte[] b = new byte[2277];
		// The file starts with the PNG signature; bytes 8..755 stay zero.
		byte[] sig = { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 };
		System.arraycopy(sig, 0, b, 0, 8);
		int[][] bubble = { { 0, -42 }, { 0, 42 }, { -42, 0 }, { 42, 0 } };
		int p = 756;
		// The fixed seed gives the same paths on every run.
		Random r = new Random(1234);
		for (int s = 0; s < lens.length; s++) {
			int n = lens[s] / 3, first = -1, last = -1, seen = 0;
			boolean wasBubble = false;
			for (int k = 0; k < n; k++) {
				// t is 20..60.
				int x, y, t = 20 + r.nextInt(41), rem = n - k;
				// After a bubble point, one time in three (or always when it is the last point)
				// comes a passing point. So two passing points never follow each other, and a path
				// always starts on a bubble.
				if (wasBubble && (rem == 1 || r.nextInt(3) == 0)) {
					if (r.nextBoolean()) { x = r.nextInt(9) - 4; y = r.nextInt(9) - 4; } // through the centre
					else { x = r.nextBoolean() ? 40 : -40; y = r.nextBoolean() ? 40 : -40; } // round the outside
					wasBubble = false;
				} else {
					int q;
					// q is a bubble other than the previous one. It is also not the path's first
					// bubble when it is the last point. Until all four have been visited, only an
					// unvisited one is taken.
					do q = r.nextInt(4); while (q == last || (rem == 1 && q == first) || (seen != 15 && (seen >> q & 1) != 0));
					seen |= 1 << q; // the first four visits take every bubble
					if (first < 0) first = q;
					last = q;
					// Bubble points land within 4 of ±42, so every coordinate stays in -46..46 and
					// fits a signed byte.
					x = bubble[q][0] + r.nextInt(9) - 4;
					y = bubble[q][1] + r.nextInt(9) - 4;
					wasBubble = true;
				}
				b[p++] = (byte) x;
				b[p++] = (byte) y;
				b[p++] = (byte) t;
			}
		}
		// Any change to lens must keep the total landing exactly on 2277.
		if (p != 2277) throw new IOException("bin.png ends at " + p);
		save("bin.png", b);
	}

	/** Standard MIDI file, format 0: a program and (note, ticks) pairs at 96 ticks a beat; note 0 is a rest. */
	static void midi(String name, int program, int... notes) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Delta 0, then tempo 07 A1 20 = 500000 microseconds a beat (120 beats a minute), then a
		// program change on channel 0.
		t.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0, (byte) 0xc0, (byte) program }, 0, 10);
		int rest = 0;
		for (int i = 0; i < notes.length; i += 2) {
			// Rests add up into the delta before the next note-on, so MIDI note 0 itself can never
			// be played.
			if (notes[i] == 0) { rest += notes[i + 1]; continue; }
			vlq(t, rest);
			t.write(0x90); t.write(notes[i]); t.write(96);
			vlq(t, notes[i + 1]);
			t.write(0x80); t.write(notes[i]); t.write(64);
			rest = 0;
		}
		// A trailing rest becomes the delay before the end-of-track event.
		vlq(t, rest);
		t.write(0xff); t.write(0x2f); t.write(0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("MThd".getBytes(), 0, 4);
		// Header length 6, format 0, one track, 96 ticks a beat.
		o.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 10);
		o.write("MTrk".getBytes(), 0, 4);
		int n = t.size();
		// Track length, big-endian.
		o.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }, 0, 4);
		o.write(t.toByteArray(), 0, n);
		save(name, o.toByteArray());
	}

	static void vlq(ByteArrayOutputStream o, int v) {
		// At most three bytes, so values must stay below 2097152. For example, 192 is written as
		// 81 40, and 96 as the single byte 60.
		if (v >= 128) { if (v >= 16384) o.write(v >> 14 & 127 | 128); o.write(v >> 7 & 127 | 128); }
		o.write(v & 127);
	}

	static void music() throws IOException {
		midi("mainmenu.mid", 11, 64, 96, 67, 48, 71, 48, 76, 144, 74, 48, 71, 96, 67, 96, 69, 48, 71, 48, 72, 96, 71, 96, 64, 192, 0, 96);
		midi("victory.mid", 56, 60, 48, 64, 48, 67, 48, 72, 144, 67, 48, 72, 192);
		midi("defeat.mid", 32, 55, 96, 54, 96, 53, 96, 52, 288);
		midi("good.mid", 9, 76, 48, 83, 144);
	}
}
