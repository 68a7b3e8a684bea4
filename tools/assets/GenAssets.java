/*
 * Builds every game asset in memory and writes it under OUT, keeping each file's bytes in files so
 * that the final mf manifest can list their sizes and CRC32 sums. main fixes the order of the
 * steps. The frame-adding methods run first, then each Atlas is packed and drawn, because pack
 * sets the x and y that the atlas and figure tables write. The font table reads the metrics that
 * fontGlyphs leaves in statics. Binary tables go through W, whose separate list of bits becomes a
 * bit table written ahead of the bytes. mf comes last because it checksums the other files and
 * then masks itself through Resources2.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the game's asset files into src/main/assets from the plain description below: placeholder
 * art (one solid shape each), the glyph sheet of a bitmap font drawn from DejaVu Sans Bold, short
 * WAV sounds, and the binary tables read by Resources2, FrameSet, TextLayout2, Sprite, Figure and
 * BaseNode.loadPrototypes (big-endian; formats as their read() methods take them).
 *
 * The mf table is masked through Resources2's own applyXorMask, so the compiled main classes must
 * be on the class path (target/classes after a build, or any other output directory of them). Run
 * from the project root:
 *   java -Djava.awt.headless=true -cp target/classes tools/assets/GenAssets.java
 * Sound names follow mojo.GameScreen.soundFileFor ("sound" + id + ".wav") and getTrackName
 * ("music" + track + ".wav").
 */
public class GenAssets {
	/**
	 * This is a relative path, so where the output lands depends on the working directory; write()
	 * creates any missing parent folders.
	 */
	static final File OUT = new File("src/main/assets");
	/**
	 * An absolute path that is read again on every font() call; if the file is absent, font()
	 * throws IllegalStateException.
	 */
	static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

	// ---------------------------------------------------------------- byte writer
	/** Big-endian writer. bit() appends to the shared bit table that readBit() consumes in order. */
	static class W {
		/**
		 * Holds all the bytes; data() and raw() read them out.
		 */
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		/**
		 * Flags from bit() are kept apart from the bytes and only reach output when a caller
		 * passes this list to bitTable, so a reader must take them in the same order they were
		 * added.
		 */
		final List<Boolean> bits = new ArrayList<>();
		W s8(int v) { b.write(v); return this; }
		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits, so the value is cut to 16 bits,
		 * high byte first: s16(0x12345) writes 0x23 then 0x45.
		 */
		W s16(int v) { b.write(v >> 8); b.write(v); return this; }
		/**
		 * Two s16 calls, high half first: 0x01020304 becomes the bytes 01 02 03 04.
		 */
		W s32(int v) { s16(v >> 16); return s16(v); }
		W bool(boolean v) { return s8(v ? 1 : 0); }
		/**
		 * The length counts chars and each char keeps only its low byte, so only text with code
		 * points up to 255 is written faithfully.
		 */
		W ascii(String s) { s16(s.length()); for (char c : s.toCharArray()) b.write(c); return this; }
		/**
		 * The length prefix counts UTF-8 bytes, not chars: the single ellipsis written for nls_de
		 * takes 3 bytes.
		 */
		W utf8(String s) { byte[] u = s.getBytes(StandardCharsets.UTF_8); s16(u.length); b.write(u, 0, u.length); return this; }
		/**
		 * The array helpers below all write a 16-bit count first, so an empty call such as bytes()
		 * writes only a zero short.
		 */
		W shorts(int... v) { s16(v.length); for (int x : v) s16(x); return this; }
		W ints(int... v) { s16(v.length); for (int x : v) s32(x); return this; }
		W bytes(int... v) { s16(v.length); for (int x : v) s8(x); return this; }
		W asciis(String... v) { s16(v.length); for (String x : v) ascii(x); return this; }
		W utf8s(String... v) { s16(v.length); for (String x : v) utf8(x); return this; }
		/**
		 * Writes no byte at all; the flag only lands in the bits list.
		 */
		W bit(boolean v) { bits.add(v); return this; }
		/** An optional short: a bit, then the value when present (null = absent). */
		W opt16(Integer v) { bit(v != null); return v == null ? this : s16(v); }
		/**
		 * The opt* helpers write a false bit and nothing else when the value is absent, so a
		 * reader must test the bit before it reads the value. A primitive int passed in is boxed,
		 * so its bit is always true.
		 */
		W opt32(Integer v) { bit(v != null); return v == null ? this : s32(v); }
		W opt8(Integer v) { bit(v != null); return v == null ? this : s8(v); }
		W optAscii(String v) { bit(v != null); return v == null ? this : ascii(v); }
		/** The bit table as an intArray, least significant bit first. */
		W bitTable(List<Boolean> bs) {
			// Rounds up to whole 32-bit words: 33 bits need 2 words.
			int[] words = new int[(bs.size() + 31) / 32];
			// Bit i goes into word i/32 at position i%32; bit 33, for example, sets 1<<1 in
			// words[1].
			for (int i = 0; i < bs.size(); i++) if (bs.get(i)) words[i >> 5] |= 1 << (i & 31);
			return ints(words);
		}
		/**
		 * Copies only the bytes of o. Its bits are left behind, and callers that need them append
		 * them themselves, as gameFile does.
		 */
		W raw(W o) { byte[] a = o.b.toByteArray(); b.write(a, 0, a.length); return this; }
		byte[] data() { return b.toByteArray(); }
	}

	/**
	 * Insertion order is kept for the summary. mfFile looks files up by name here, and writing the
	 * same name again replaces the earlier data.
	 */
	static final Map<String, byte[]> files = new LinkedHashMap<>();

	static void write(String name, byte[] data) throws IOException {
		// Writes the file to disk and also keeps its bytes, so later steps can checksum them
		// without reading the file back.
		File f = new File(OUT, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
		files.put(name, data);
	}

	// ---------------------------------------------------------------- art
	interface Painter { void paint(Graphics2D g, int w, int h); }

	/** One frame of an atlas sheet. */
	static class Frame {
		/**
		 * x and y stay 0 until Atlas.pack places the frame.
		 */
		final int w, h; final Painter p; int x, y;
		Frame(int w, int h, Painter p) { this.w = w; this.h = h; this.p = p; }
	}

	/** A FrameSet: one sheet image (name + "0.png") packed shelf by shelf, and its frame table. */
	static class Atlas {
		/**
		 * sw and sh give the sheet size in pixels. The index that add returns is the frame number
		 * used in the tables, and it follows add order, not packing order.
		 */
		final String name; final int sw, sh; final List<Frame> frames = new ArrayList<>();
		Atlas(String name, int sw, int sh) { this.name = name; this.sw = sw; this.sh = sh; }
		int add(int w, int h, Painter p) { frames.add(new Frame(w, h, p)); return frames.size() - 1; }
		/** Shelf packing, tallest frames first, with a pixel of space around each. */
		void pack() {
			// Sorts a copy so that frames keeps its add order and the indices already handed out
			// stay valid.
			List<Frame> order = new ArrayList<>(frames);
			// Descending height. List.sort is stable, so frames of equal height keep their add
			// order.
			order.sort((a, b) -> b.h - a.h);
			// Starting at 1 leaves the one-pixel margin at the left and top edges.
			int cx = 1, cy = 1, rowH = 0;
			for (Frame f : order) {
				// Starts a new shelf when the frame plus its gap would pass the right edge. With
				// sw 256 and cx 200, a 60-wide frame gives 261, so it wraps to cx 1, below the
				// tallest frame of the row plus 1.
				if (cx + f.w + 1 > sw) { cx = 1; cy += rowH + 1; rowH = 0; }
				// Fails loudly rather than placing a frame outside the image.
				if (cy + f.h + 1 > sh) throw new IllegalStateException(name + " sheet is full");
				f.x = cx; f.y = cy; cx += f.w + 1; rowH = Math.max(rowH, f.h);
			}
		}
		void body(W w) {
			// Writes the name, a fixed 1, the sheet size and the frame count, then per frame a
			// fixed 0 and its rectangle, in add order. It must run after pack, or every x and y is
			// 0.
			w.ascii(name).s16(1).s16(sw).s16(sh).s16(frames.size());
			for (Frame f : frames) w.s16(0).s16(f.x).s16(f.y).s16(f.w).s16(f.h);
		}
		void writeSheet() throws IOException {
			BufferedImage img = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
			for (Frame f : frames) {
				// Each frame gets its own Graphics, translated to its slot and clipped to its
				// size, so a painter draws in 0..w and 0..h and cannot spill into a neighbour.
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.translate(f.x, f.y);
				g.setClip(0, 0, f.w, f.h);
				f.p.paint(g, f.w, f.h);
				g.dispose();
			}
			// The sheet is always named with a trailing 0, as in image0.png.
			writePng(name + "0.png", img);
		}
	}

	static void writePng(String name, BufferedImage img) throws IOException {
		// Encodes in memory so that write() can record the exact bytes for the mf checksums.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		write(name, b.toByteArray());
	}

	static Font font(float size) {
		try {
			return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(size);
		} catch (Exception e) {
			throw new IllegalStateException("needs " + FONT_FILE + " (apt-get install fonts-dejavu-core)", e);
		}
	}

	static void centerText(Graphics2D g, String s, int w, int h, Color c) {
		// The first try is 60% of the height, capped at 15 points.
		g.setFont(font(Math.min(h * 0.6f, 15f)));
		FontMetrics m = g.getFontMetrics();
		// Shrinks one point at a time until the text fits w minus 2 or the size drops to 7 or
		// below; at that floor, text may still be wider than the box.
		while (m.stringWidth(s) > w - 2 && g.getFont().getSize2D() > 7) { g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() - 1)); m = g.getFontMetrics(); }
		g.setColor(c);
		// Centres the line box vertically: the baseline sits at (h - height) / 2 + ascent.
		g.drawString(s, (w - m.stringWidth(s)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
	}

	/** A filled rounded box in one colour with a word on it, in black or white, whichever reads. */
	static Painter box(int rgb, String word) {
		// The corner arcs are 8 px. With a null word only the shape is drawn, which is how the
		// sprite and figure tiles get plain boxes.
		return (g, w, h) -> {
			Color c = new Color(rgb);
			g.setColor(c); g.fillRoundRect(0, 0, w, h, 8, 8);
			// Light colours get black text. The cut-off is a luma of 140.
			if (word != null) centerText(g, word, w, h, luma(rgb) > 140 ? Color.BLACK : Color.WHITE);
		};
	}
	/**
	 * Color(rgb, true) takes alpha from the top byte, so these painters need full ARGB values such
	 * as 0xFFE04040; 0xC0 gives a translucent shape. box uses Color(rgb), which is always opaque.
	 */
	static Painter disc(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb, true)); g.fillOval(0, 0, w, h); }; }
	static Painter rect(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb, true)); g.fillRect(0, 0, w, h); }; }
	/**
	 * The oval is inset by 2 px so that the 3 px stroke stays inside the clip.
	 */
	static Painter ring(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb, true)); g.setStroke(new BasicStroke(3)); g.drawOval(2, 2, w - 4, h - 4); }; }
	static Painter diamond(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb, true)); g.fillPolygon(new int[] {w / 2, w, w / 2, 0}, new int[] {0, h / 2, h, h / 2}, 4); }; }
	static Painter triangle(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb, true)); g.fillPolygon(new int[] {0, w, w / 2}, new int[] {h, h, 0}, 3); }; }
	/**
	 * Weights red, green and blue 3:6:1 over 10. For 0x3070C0: (48*3 + 112*6 + 192) / 10 = 100, so
	 * box writes white on it.
	 */
	static int luma(int rgb) { return (((rgb >> 16) & 255) * 3 + ((rgb >> 8) & 255) * 6 + (rgb & 255)) / 10; }

	static BufferedImage picture(int w, int h, int rgb, String word) {
		// An opaque RGB image, unlike the ARGB atlas sheets. The text size is h/3 capped at 28: a
		// 128-high picture gets 28, a 64-high one about 21.3.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h);
		if (word != null) {
			g.setFont(font(Math.min(h / 3f, 28f)));
			FontMetrics m = g.getFontMetrics();
			g.setColor(luma(rgb) > 140 ? Color.BLACK : Color.WHITE);
			g.drawString(word, (w - m.stringWidth(word)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
		return img;
	}

	// ---------------------------------------------------------------- sounds
	/** A short 8 kHz, 8-bit mono WAV: a tone gliding from f0 to f1 Hz with a fading envelope. */
	static byte[] wav(double seconds, double f0, double f1, boolean fade) {
		// The sample count is 8000 times the length, truncated: 0.05 s gives 400 samples.
		int n = (int) (8000 * seconds);
		W w = new W();
		byte[] pcm = new byte[n];
		double phase = 0;
		for (int i = 0; i < n; i++) {
			double t = (double) i / n;
			// Advances the phase by the current frequency, which moves linearly from f0 to f1, so
			// the glide has no jumps between samples.
			phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / 8000;
			// With fade, the envelope falls linearly from 1 to 0. Without it, the tone rises and
			// falls over 400 samples (50 ms) at each end.
			double env = fade ? (1 - t) : Math.min(1, Math.min(i, n - i) / 400.0);
			// Unsigned 8-bit PCM centred on 128; an amplitude of 60 keeps the samples between 68
			// and 188.
			pcm[i] = (byte) (128 + (int) (60 * env * Math.sin(phase)));
		}
		w.b.writeBytes("RIFF".getBytes());
		// The RIFF size is the 36 bytes of header after this field plus the data.
		le32(w, 36 + n);
		w.b.writeBytes("WAVEfmt ".getBytes());
		// A standard fmt chunk: size 16, PCM, 1 channel, 8000 Hz, 8000 bytes per second, block
		// align 1, 8 bits.
		le32(w, 16); le16(w, 1); le16(w, 1); le32(w, 8000); le32(w, 8000); le16(w, 1); le16(w, 8);
		w.b.writeBytes("data".getBytes());
		le32(w, n);
		w.b.writeBytes(pcm);
		return w.data();
	}
	/**
	 * WAV is little-endian, so these helpers reverse W's big-endian order byte by byte.
	 */
	static void le16(W w, int v) { w.s8(v); w.s8(v >> 8); }
	static void le32(W w, int v) { le16(w, v); le16(w, v >> 16); }

	// ================================================================ the description
	// ---- atlases: "image" (UI frames by fixed id), "font" (glyphs), "sprite" (map tiles), "figure"
	static final Atlas IMAGE = new Atlas("image", 256, 256);
	/**
	 * pack throws if an atlas's frames do not fit its sheet size.
	 */
	static final Atlas FONT = new Atlas("font", 256, 128);
	static final Atlas SPRITE = new Atlas("sprite", 256, 128);
	static final Atlas FIGURE = new Atlas("figure", 256, 256);

	/** UI frames fetched by GraphicsUtil.getFrame(id); the rest are numbered squares. */
	static void imageFrames() {
		// Maps each id to {width, height, painter}.
		Map<Integer, Object[]> named = new LinkedHashMap<>();
		named.put(3, new Object[] {128, 40, rect(0xC0202838)});            // HUD strip (MetricsView)
		named.put(4, new Object[] {80, 32, box(0x607080, "BACK")});
		named.put(25, new Object[] {80, 32, box(0x3070C0, "NEXT")});
		named.put(30, new Object[] {80, 32, box(0x30A040, "PLAY")});
		named.put(31, new Object[] {32, 32, box(0x3070C0, "<")});
		named.put(32, new Object[] {80, 32, box(0xC08020, "MORE")});
		named.put(33, new Object[] {32, 32, box(0x3070C0, ">")});
		named.put(36, new Object[] {80, 32, box(0x208060, "GAMES")});
		named.put(37, new Object[] {80, 32, box(0x2050A0, "LINK")});
		named.put(38, new Object[] {32, 32, box(0xE04030, "NEW")});       // news unread
		named.put(39, new Object[] {32, 32, box(0x808080, "NEWS")});      // news read
		named.put(41, new Object[] {48, 24, box(0x905030, "HIDE")});
		named.put(44, new Object[] {64, 12, rect(0xFF505860)});            // slider track
		named.put(45, new Object[] {64, 12, rect(0xFF40B0E0)});            // slider fill
		named.put(46, new Object[] {32, 32, box(0xB03030, "-")});
		named.put(47, new Object[] {32, 32, box(0x30A030, "+")});
		named.put(48, new Object[] {40, 40, box(0x4060C0, "CMDR")});      // speakers of the intro dialogue
		named.put(49, new Object[] {40, 40, box(0xC06030, "TECH")});
		named.put(50, new Object[] {40, 40, box(0x60A040, "SCOUT")});
		named.put(51, new Object[] {32, 32, box(0x404040, "LOCK")});
		named.put(52, new Object[] {24, 24, disc(0xFFFFD040)});            // charge badge
		// Adds ids 0 to 52 in order into the still-empty IMAGE atlas, so each frame index equals
		// its id. Ids without an entry get a 20x20 box showing the number.
		for (int i = 0; i <= 52; i++) {
			Object[] d = named.get(i);
			if (d != null) IMAGE.add((Integer) d[0], (Integer) d[1], (Painter) d[2]);
			else IMAGE.add(20, 20, box(0x6A5ACD, String.valueOf(i)));
		}
	}

	// ---- bitmap font: upper case, digits, punctuation and the 9 accent marks, from DejaVu Sans Bold
	static final String FONT_EXTRA = ".,:;!?'\"-+*/%()$#@&=<>^_|";
	/**
	 * Order matters: the accents must stay the last chars of the glyph list, because fontGlyphs
	 * tells them apart by position.
	 */
	static final String ACCENTS = "\u00b4`\u02c7\u02da\u00a8\u02dd\u02c6\u02dc\u02d9"; // acute grave caron ring diaeresis double-acute circumflex tilde dot
	/**
	 * In points. fontsFile writes a third of it (8) into the font body.
	 */
	static final int FONT_SIZE = 24;
	/**
	 * Filled by fontGlyphs and read by fontsFile. glyphOffsets is never set, so it stays all
	 * zeros.
	 */
	static int[] glyphFrames; static int[] glyphOffsets; static int fontAscent, fontDescent, accentDrop;

	static void fontGlyphs() {
		// The glyph frames follow this order, and fontsFile writes the glyph pairs in the same
		// order.
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + FONT_EXTRA + ACCENTS;
		// A 1x1 image, only to get a Graphics for the metrics and the render context.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = probe.createGraphics();
		Font f = font(FONT_SIZE);
		pg.setFont(f);
		FontMetrics m = pg.getFontMetrics();
		fontAscent = m.getAscent(); fontDescent = m.getDescent();
		// Accents sit on top of a glyph's line box; move them down to the capitals' top.
		accentDrop = fontAscent + f.createGlyphVector(pg.getFontRenderContext(), "H").getPixelBounds(null, 0, 0).y - 1;
		glyphFrames = new int[chars.length()]; glyphOffsets = new int[chars.length()]; // y offsets all 0
		for (int i = 0; i < chars.length(); i++) {
			String c = chars.substring(i, i + 1);
			boolean accent = i >= chars.length() - ACCENTS.length();
			// The bounds are taken with the baseline at 0,0: r.x is the left edge of the ink and
			// r.y its top, which is negative above the baseline.
			java.awt.Rectangle r = f.createGlyphVector(pg.getFontRenderContext(), c).getPixelBounds(null, 0, 0);
			// At least 2 px, so a glyph with very thin or no ink still gets a frame.
			int w = Math.max(r.width, 2), h = Math.max(r.height, 2);
			// Plain glyphs keep the full line box, so they share a baseline; accents are cut to their ink.
			int top = accent ? r.y : -fontAscent, height = accent ? h : fontAscent + fontDescent;
			// ox moves the ink to x 0. For plain glyphs, top is -ascent, so oy puts the baseline
			// at the ascent. For accents, oy puts the top of the ink at 0.
			final int ox = -r.x, oy = -top;
			// One spare column on the right. The lambda captures the font and the char and runs
			// later, when writeSheet draws the sheet.
			glyphFrames[i] = FONT.add(w + 1, height, (g, gw, gh) -> { g.setFont(f); g.setColor(Color.WHITE); g.drawString(c, ox, oy); });
		}
	}

	// ---- sprite frames and sprites (mojo.Sprite: ids 0, 46 health bar, 47 built block, 48 route dot, 49 decorations, 50 wall, 51-52 tower bases)
	static final Map<Integer, int[][]> SPRITES = new LinkedHashMap<>(); // id -> quads {x, y, frame}

	static void sprites() {
		// The frame indices come from add order: wall 0, block 1, flower 2, rock 3, dot 4.
		// spritesFile's default quad relies on frame 4 being the dot.
		int wall = SPRITE.add(60, 60, box(0x4A5260, null));
		int block = SPRITE.add(60, 60, box(0x8B5A2B, null));
		int flower = SPRITE.add(20, 20, disc(0xFFE070C0));
		int rock = SPRITE.add(20, 20, disc(0xFF9A9A90));
		int dot = SPRITE.add(8, 8, disc(0xFFFFFFFF));
		int[][] bar = new int[10][];
		// Ten health-bar steps, 4 to 40 px wide; the first three are red and the rest green, all
		// placed at (-20, -34).
		for (int i = 0; i < 10; i++) bar[i] = new int[] {-20, -34, SPRITE.add(4 + 4 * i, 5, rect(i < 3 ? 0xFFE03020 : 0xFF30D040))};
		int base1 = SPRITE.add(50, 50, box(0x303840, null));
		int base2 = SPRITE.add(50, 50, box(0x505A30, null));
		// Each quad is {x, y, frame}, an offset from the sprite origin; -30,-30 centres a 60x60
		// frame.
		SPRITES.put(0, new int[][] {{-30, -30, wall}});
		SPRITES.put(46, bar);
		SPRITES.put(47, new int[][] {{-30, -30, block}});
		SPRITES.put(48, new int[][] {{-4, -4, dot}});
		SPRITES.put(49, new int[][] {{-10, -10, flower}, {-10, -10, rock}});
		SPRITES.put(50, new int[][] {{-30, -30, wall}});
		SPRITES.put(51, new int[][] {{-25, -25, base1}});
		SPRITES.put(52, new int[][] {{-25, -25, base2}});
	}

	static byte[] spritesFile() {
		int n = 53;
		W w = new W().s16(n);
		// Writes 53 zero shorts and one more zero ahead of the entries, all as fixed values.
		for (int i = 0; i < n; i++) w.s16(0);
		w.s16(0);
		for (int i = 0; i < n; i++) {
			// Ids 0 to 52 without an entry get one quad of frame 4, the 8x8 dot, centred at (-4,
			// -4).
			int[][] quads = SPRITES.getOrDefault(i, new int[][] {{-4, -4, 4}});
			w.ascii("").s16(0).s16(quads.length);
			// Each quad is followed by three zero shorts.
			for (int[] q : quads) w.s16(q[0]).s16(q[1]).s16(q[2]).s16(0).s16(0).s16(0);
			w.s16(0).s16(0); // no point sets, no names
		}
		return w.data();
	}

	// ---- figures: id -> one part drawn from a figure frame, with a number of (identical) frames
	static final Map<Integer, int[]> FIGURES = new LinkedHashMap<>(); // id -> {figure frame, frame count}
	/**
	 * Each entry holds one figure frame index. The list order gives the outline order that
	 * figuresFile writes, 16 point values per entry.
	 */
	static final List<int[]> OUTLINED = new ArrayList<>();            // figure frames with a collision outline
	/**
	 * figuresFile writes ids 0 to 239, so an id of 240 or more in FIGURES is never written.
	 */
	static final int FIG_COUNT = 240;

	// Figure ids used by the game data below
	static final int F_CREEP_A = 1, F_CREEP_A_DIE = 2, F_CREEP_B = 3, F_CREEP_B_DIE = 4, F_ALIEN_A = 5, F_ALIEN_B = 6;
	static final int F_GUN = 10, F_GUN2 = 11, F_STORM = 12, F_PANEL_ON = 13, F_PANEL_OFF = 14, F_STORM_FIRE = 15, F_FROST = 16;
	static final int F_BULLET = 20, F_SPARK = 21, F_SHARD = 22, F_CHILL = 23, F_BOLT = 24, F_BLAST = 25;
	static final int F_SPIKES = 30, F_SPIKES_GONE = 31, F_MINE = 32, F_BOOM = 33;
	static final int F_BASE = 40, F_BASE_HIT = 41, F_SPAWN = 45, F_SPAWN_OPEN = 46, F_SPAWN_END = 47, F_SPAWN_ALT = 48;

	static void figures() {
		// The frame indices follow add order, and FIGURES and OUTLINED refer to frames by these
		// numbers.
		int red = FIGURE.add(28, 28, disc(0xFFE04040));
		int orange = FIGURE.add(30, 30, rect(0xFFF09020));
		int green = FIGURE.add(32, 32, diamond(0xFF40D060));
		int lime = FIGURE.add(32, 32, diamond(0xFFB0F040));
		int gun = FIGURE.add(40, 16, rect(0xFF3060E0));
		int gun2 = FIGURE.add(44, 20, rect(0xFF1030A0));
		int storm = FIGURE.add(36, 36, triangle(0xFF20D0E0));
		int frost = FIGURE.add(36, 36, disc(0xFFA0D8FF));
		int yellow = FIGURE.add(10, 10, disc(0xFFFFE040));
		int white = FIGURE.add(40, 40, disc(0xC0FFFFFF));
		int shard = FIGURE.add(12, 12, diamond(0xFFE0F4FF));
		int chill = FIGURE.add(60, 60, ring(0xFF80C0FF));
		int bolt = FIGURE.add(16, 16, disc(0xFFA060FF));
		int blast = FIGURE.add(90, 90, ring(0xFF60F0FF));
		int spikes = FIGURE.add(44, 44, box(0x40A040, null));
		int mine = FIGURE.add(30, 30, disc(0xFF206020));
		int boom = FIGURE.add(70, 70, disc(0xC0FF8020));
		int base = FIGURE.add(48, 48, box(0x30B050, "BASE"));
		int spawn = FIGURE.add(52, 52, ring(0xFFB02020));
		int shield = FIGURE.add(40, 40, ring(0xFF4080FF));
		int star = FIGURE.add(20, 20, diamond(0xFFFFFF60));
		int chain = FIGURE.add(20, 20, rect(0xFF909090));
		int coin = FIGURE.add(18, 18, disc(0xFFFFC000));
		int cross = FIGURE.add(40, 40, ring(0xFFFF4040));
		int panelOn = FIGURE.add(44, 44, box(0x20A0B0, "FIRE"));
		int panelOff = FIGURE.add(44, 44, box(0x405058, "WAIT"));
		int dot = FIGURE.add(10, 10, disc(0xFFFFFFFF));
		int select = FIGURE.add(64, 64, ring(0xFFFFFFFF));

		OUTLINED.add(new int[] {red}); OUTLINED.add(new int[] {orange}); OUTLINED.add(new int[] {green});
		OUTLINED.add(new int[] {yellow}); OUTLINED.add(new int[] {shard}); OUTLINED.add(new int[] {bolt});
		OUTLINED.add(new int[] {spikes}); OUTLINED.add(new int[] {mine}); OUTLINED.add(new int[] {blast});
		OUTLINED.add(new int[] {chill}); OUTLINED.add(new int[] {boom});

		// Each entry is {figure frame, frame count}. The count repeats the same picture, so an
		// animation only changes length, not looks.
		FIGURES.put(F_CREEP_A, new int[] {red, 4});       FIGURES.put(F_CREEP_A_DIE, new int[] {white, 8});
		FIGURES.put(F_CREEP_B, new int[] {orange, 4});    FIGURES.put(F_CREEP_B_DIE, new int[] {boom, 8});
		FIGURES.put(F_ALIEN_A, new int[] {green, 20});    FIGURES.put(F_ALIEN_B, new int[] {lime, 20});
		FIGURES.put(F_GUN, new int[] {gun, 12});          FIGURES.put(F_GUN2, new int[] {gun2, 12});
		FIGURES.put(F_STORM, new int[] {storm, 12});      FIGURES.put(F_STORM_FIRE, new int[] {storm, 10});
		FIGURES.put(F_PANEL_ON, new int[] {panelOn, 2});  FIGURES.put(F_PANEL_OFF, new int[] {panelOff, 2});
		FIGURES.put(F_FROST, new int[] {frost, 12});
		FIGURES.put(F_BULLET, new int[] {yellow, 1});     FIGURES.put(F_SPARK, new int[] {white, 6});
		FIGURES.put(F_SHARD, new int[] {shard, 1});       FIGURES.put(F_CHILL, new int[] {chill, 10});
		FIGURES.put(F_BOLT, new int[] {bolt, 1});         FIGURES.put(F_BLAST, new int[] {blast, 10});
		FIGURES.put(F_SPIKES, new int[] {spikes, 4});     FIGURES.put(F_SPIKES_GONE, new int[] {chain, 6});
		FIGURES.put(F_MINE, new int[] {mine, 4});         FIGURES.put(F_BOOM, new int[] {boom, 8});
		FIGURES.put(F_BASE, new int[] {base, 4});         FIGURES.put(F_BASE_HIT, new int[] {cross, 4});
		FIGURES.put(F_SPAWN, new int[] {spawn, 8});       FIGURES.put(F_SPAWN_OPEN, new int[] {spawn, 8});
		FIGURES.put(F_SPAWN_END, new int[] {cross, 8});   FIGURES.put(F_SPAWN_ALT, new int[] {spawn, 8});
		// ids the code fetches by number
		FIGURES.put(99, new int[] {shield, 1});           // shield
		FIGURES.put(103, new int[] {star, 4});            // recoil
		FIGURES.put(105, new int[] {chain, 4});           // hold
		FIGURES.put(123, new int[] {cross, 6});           // base hit
		FIGURES.put(129, new int[] {boom, 10});           // end-of-path death
		FIGURES.put(138, new int[] {coin, 8});            // collector income
		FIGURES.put(139, new int[] {star, 4});            // stun
		FIGURES.put(142, new int[] {chill, 8});           // freeze
		FIGURES.put(144, new int[] {cross, 2});           // anchor lock
		FIGURES.put(145, new int[] {star, 8});            // stun start
		FIGURES.put(147, new int[] {dot, 1});             // route mover
		FIGURES.put(154, new int[] {white, 8});           // tower built
		FIGURES.put(236, new int[] {select, 1});
		FIGURES.put(237, new int[] {select, 1});          // selection marker
	}

	static byte[] figuresFile() {
		W body = new W();
		// outline points of the outlined frames: an octagon around the frame, in frame pixels
		W points = new W();
		// Puts 8 points around each outlined frame's centre, at 0.45 of its width and height. For
		// the 28x28 red disc, k=0 gives (round(14 + 12.6), 14) = (27, 14) and k=2 gives (14, 27).
		List<Integer> pts = new ArrayList<>();
		for (int[] o : OUTLINED) {
			Frame f = FIGURE.frames.get(o[0]);
			for (int k = 0; k < 8; k++) {
				double a = Math.PI * 2 * k / 8;
				pts.add((int) Math.round(f.w / 2.0 + Math.cos(a) * f.w * 0.45));
				pts.add((int) Math.round(f.h / 2.0 + Math.sin(a) * f.h * 0.45));
			}
		}
		// All points go into one short list, so outline i starts at value 16*i.
		body.shorts(pts.stream().mapToInt(Integer::intValue).toArray());
		body.s16(OUTLINED.size());
		// Each outline writes its frame index, a zero int, a true bit and 8, which matches the 8
		// points written above.
		for (int[] o : OUTLINED) body.s16(o[0]).s32(0).bit(true).s8(8);
		int frames = 0, parts = 0;
		// Every id below FIG_COUNT counts as one frame when empty, or as its frame count when
		// defined. parts counts only the defined ids.
		for (int i = 0; i < FIG_COUNT; i++) {
			int[] fig = FIGURES.get(i);
			frames += fig == null ? 1 : fig[1];
			parts += fig == null ? 0 : 1;
		}
		body.s32(frames).s32(parts).s32(0);
		body.bytes().ints();   // no key frames
		body.s16(0);           // no tracks
		body.s16(FIG_COUNT);
		for (int i = 0; i < FIG_COUNT; i++) {
			int[] fig = FIGURES.get(i);
			// The bit is set only when a figure has more than one frame; three bytes then follow
			// with count minus 1 in the middle, so F_CREEP_A's 4 frames write 0, 3, 0.
			body.bit(fig != null && fig[1] > 1);
			if (fig != null && fig[1] > 1) body.s8(0).s8(fig[1] - 1).s8(0);
			body.bit(false);
			// An undefined id writes zero parts and nothing else.
			if (fig == null) { body.s16(0); continue; }
			Frame f = FIGURE.frames.get(fig[0]);
			body.s16(1);
			// The packed int puts half the width in the high 16 bits and half the height in the
			// low 16: a 28x28 frame gives 14 << 16 | 14.
			body.bit(false).s16(fig[0]).s32((f.w / 2) << 16 | (f.h / 2));
			body.bit(false).bit(false).bit(false).bit(false).bit(false).bit(false).bit(false);
		}
		body.s16(0).s16(0);   // no tags, no groups
		// A zero short, then the bit table of every bit gathered in body order, then the bytes. A
		// reader that takes the bits in any other order gets the wrong flags.
		return new W().s16(0).bitTable(body.bits).raw(body).data();
	}

	// ---- fonts registry: type 4 BitmapFont, type 48 TextRenderer (size, style 1 bold, family 2 serif / other sans)
	static byte[] fontsFile() {
		// Nine font slots: null ones are bitmap fonts (type 4) and the others are {size, style,
		// family} (type 48).
		int[][] sys = {null, {28, 1, 1}, null, {24, 0, 1}, {20, 0, 1}, null, {26, 1, 1}, {18, 0, 1}, {24, 1, 2}};
		W w = new W().s16(sys.length);
		// All type ids come first, then a zero short, then the bodies in the same slot order.
		for (int[] s : sys) w.s16(s == null ? 4 : 48);
		w.s16(0);
		for (int[] s : sys) {
			if (s != null) { w.s8(s[0]).s8(s[1]).s8(s[2]).s8(0); continue; }
			// Every bitmap slot writes the same body: the name "bold", four flags and the extra
			// punctuation string.
			w.ascii("bold").bool(true).bool(true).bool(true).bool(false).utf8(FONT_EXTRA);
			// Uses the metrics that fontGlyphs stored. If fontsFile ran before fontGlyphs, they
			// would be zeros and the glyph table would be empty.
			w.s16(fontAscent).s8(0).s8(fontDescent).s8(1).s8(FONT_SIZE / 3).s8(0).s8(accentDrop).bool(false);
			w.s16(glyphFrames.length);
			// One (y offset, frame) pair per glyph, in the order of fontGlyphs' chars; the offsets
			// are all 0.
			for (int i = 0; i < glyphFrames.length; i++) w.s16(glyphOffsets[i]).s16(glyphFrames[i]);
		}
		return w.data();
	}

	static byte[] atlasesFile() {
		// The array order gives the atlas index, 0 to 3, and matches the order in which main packs
		// and draws them.
		Atlas[] all = {IMAGE, FONT, SPRITE, FIGURE};
		W w = new W().s16(all.length);
		// Writes a zero short per atlas, plus one more, as fixed values ahead of the bodies.
		for (Atlas a : all) w.s16(0);
		w.s16(0);
		for (Atlas a : all) a.body(w);
		return w.data();
	}

	// ---- mf string table: image names by id (GameScreen.getString / getImageSource)
	static final String[] IMAGES = new String[80];
	/**
	 * Indices into IMAGES; mfFile writes all 80 names, with an empty string for each unset slot.
	 */
	static final int IMG_MENU = 61, IMG_LEVEL1 = 62, IMG_LEVEL2 = 63, IMG_MAP1 = 64, IMG_MAP2 = 65, IMG_CLOUDS = 66;
	static final int IMG_UPGRADE1 = 67, IMG_UPGRADE2 = 68, IMG_STAGE = 69, IMG_GAME1 = 70, IMG_GAME2 = 71, IMG_GAME3 = 72;
	static final int IMG_SKY = 73, IMG_STARS = 74, IMG_SPLASH = 77, IMG_AVATAR = 78, IMG_TITLE = 79;

	static void pictures() throws IOException {
		Object[][] pics = {
			{IMG_MENU, "menu_bg.png", 64, 64, 0x1C2A3A, null},
			{IMG_LEVEL1, "level1.png", 128, 128, 0x3C7A3C, "1"},
			{IMG_LEVEL2, "level2.png", 128, 128, 0x7A5A2C, "2"},
			{IMG_MAP1, "map1_bg.png", 64, 64, 0x2E4A2E, null},
			{IMG_MAP2, "map2_bg.png", 64, 64, 0x4A3E2A, null},
			{IMG_CLOUDS, "clouds.png", 64, 64, 0x202020, null},
			{IMG_UPGRADE1, "upgrade_frost.png", 128, 128, 0x4A90C0, "FROST"},
			{IMG_UPGRADE2, "upgrade_mine.png", 128, 128, 0x3A6A3A, "MINE"},
			{IMG_STAGE, "stage.png", 128, 128, 0x8A4A8A, "MORE"},
			{IMG_GAME1, "game1.png", 64, 64, 0xC05050, "G1"},
			{IMG_GAME2, "game2.png", 64, 64, 0x50A050, "G2"},
			{IMG_GAME3, "game3.png", 64, 64, 0x5050C0, "G3"},
			{IMG_SKY, "sky.png", 64, 64, 0x101830, null},
			{IMG_STARS, "stars.png", 64, 64, 0x000000, null},
			{IMG_SPLASH, "splash.png", 256, 128, 0xF0F0F0, "STUDIO"},
			{IMG_AVATAR, "avatar.png", 64, 64, 0xD08030, "AV"},
			{IMG_TITLE, "title.png", 256, 128, 0x203060, "MAZE DEFENSE"},
		};
		for (Object[] p : pics) {
			// Records the file name under its id so that mfFile lists it, then writes the PNG.
			IMAGES[(Integer) p[0]] = (String) p[1];
			writePng((String) p[1], picture((Integer) p[2], (Integer) p[3], (Integer) p[4], (String) p[5]));
		}
		// The close button is an ARGB image painted with box directly. It gets no IMAGES entry, so
		// mfFile does not list it.
		BufferedImage close = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = close.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		box(0xB03030, "X").paint(g, 32, 32);
		writePng("ui/close.png", close);
	}

	// ---- sounds: the music track and the effects, named as GameMain.getTrackName / GameScreen.soundFileFor give them
	static final int SND_CLICK = 0, SND_START = 1, SND_ALIEN = 2, SND_READY = 3, SND_DEATH = 4, SND_VOICE = 5, SND_INTRO = 6;

	static void sounds() throws IOException {
		// The music fades in and out at both ends, while every effect fades out.
		write("music0.wav", wav(1.0, 220, 330, false));
		double[][] s = {{0.05, 1200, 1200}, {0.3, 300, 900}, {0.2, 600, 300}, {0.3, 500, 1500}, {0.15, 400, 80}, {0.2, 250, 350}, {0.08, 900, 700}};
		// Each row is {seconds, f0, f1}, and the row index becomes the file number and the SND_
		// constant: row 4 is sound4.wav, SND_DEATH, 0.15 s gliding from 400 to 80 Hz.
		for (int i = 0; i < s.length; i++) write("sound" + i + ".wav", wav(s[i][0], s[i][1], s[i][2], true));
	}

	// ---------------------------------------------------------------- game prototypes
	static class Proto { int type; Consumer<W> body; }
	/**
	 * Slots below 251 are filled by number through put; add hands out 251 and up.
	 */
	static final Proto[] PROTOS = new Proto[400];
	static int next = 251;

	static int put(int index, int type, Consumer<W> body) {
		// Reusing a slot throws, so a fixed number cannot be overwritten by accident.
		if (PROTOS[index] != null) throw new IllegalStateException("slot " + index + " used twice");
		// Only stores the body. The lambda runs later, in gameFile's write loop, against a fresh
		// W.
		Proto p = new Proto(); p.type = type; p.body = body; PROTOS[index] = p;
		return index;
	}
	/**
	 * Returns the slot it took. Later bodies refer to a prototype through this returned number, so
	 * changing the order of add calls renumbers everything after the change.
	 */
	static int add(int type, Consumer<W> body) { return put(next++, type, body); }

	static int curve(int index, int count, int mode, int[] keys, int... values) {
		// The values are grouped per key, count of them each. Curve 8 has 4 keys, count 3 and 12
		// values: one (r, g, b) per key.
		return put(index, 3, w -> w.ints(keys).ints(values).s8(count).s8(mode));
	}
	/** Damage type: tier picks the death effect, stats[i] is the percentage when bit i of the creep's flags is set. */
	static int damageType(int index, int tier, boolean attack, int armour) {
		// Each stats pair is {flag bit, percent}; only bit 0 takes the armour argument. Brute
		// lists flag 0, so it takes 50 from DMG_BULLET and 150 from DMG_BLAST.
		return put(index, 22, w -> {
			w.opt8(tier).bit(true).bool(attack);
			int[][] stats = {{0, armour}, {5, 100}, {6, 125}, {7, 100}, {8, 200}, {9, 100}};
			w.s16(stats.length);
			for (int[] s : stats) w.s8(s[0]).s16(s[1]);
		});
	}
	static int sound(int index, int soundId) { return put(index, 46, w -> w.s16(soundId)); }
	static int text(int index, String s) { return put(index, 10, w -> w.ascii(s)); }

	/**
	 * 1.0 in 16.16 fixed point. Then 58982 is about 0.9, 78643 about 1.2, 85196 about 1.3, 98304
	 * is 1.5, 0x8000 is 0.5 and 0x4000 is 0.25.
	 */
	static final int FX16 = 65536;

	static byte[] gameFile() {
		// --- keyframe curves fetched by number (values in 16.16)
		curve(0, 1, 0, new int[] {0, 8}, 0, FX16);                                 // intro text alpha in
		// The scale goes from 2.0 to about 0.9 at key 8, then settles at 1.0 at key 13.
		curve(1, 1, 0, new int[] {0, 8, 13}, 2 * FX16, 58982, FX16);               // intro text scale in
		curve(2, 1, 0, new int[] {0, 10}, FX16, 0);                                // intro text alpha out
		curve(3, 1, 0, new int[] {0, 10}, FX16, 98304);                            // intro text scale out
		curve(4, 1, 0, new int[] {0, 8, 19}, 0, 78643, FX16);                      // pop-in scale
		curve(7, 1, 0, new int[] {0, 5, 19}, FX16, 85196, FX16);                   // creep hit pulse
		curve(8, 3, 4, new int[] {0, 150, 300, 450},                               // menu colour cycle (r, g, b)
			0x1800, 0, 0x3000, 0, 0x3000, 0x1800, 0x3000, 0x1800, 0, 0x1800, 0, 0x3000);
		curve(9, 1, 4, new int[] {0, 30, 60}, 0x8000, FX16, 0x8000);               // focus pulse
		curve(10, 1, 4, new int[] {0, 200, 400}, 0x8000, 0x18000, 0x8000);         // backdrop drift x
		curve(11, 1, 4, new int[] {0, 300, 600}, 0, 0x4000, 0);                    // backdrop drift y
		for (int i = 0; i < 6; i++) {                                              // alien dance paths (x, y)
			// For i=0 the loop radius is 30 by 55; for i=5 it is 90 by 15, both shifted into
			// 16.16.
			int rx = (30 + 12 * i) << 16, ry = (15 + 8 * (5 - i)) << 16;
			// Each path runs from the origin to (rx, ry), (0, 2ry), (-rx, ry) and back to the
			// origin: a closed loop.
			curve(13 + i, 2, 4, new int[] {0, 30, 60, 90, 120}, 0, 0, rx, ry, 0, 2 * ry, -rx, ry, 0, 0);
		}
		// --- damage types (DamageType): bit 0 of a creep's flags is armour
		final int DMG_BULLET = damageType(19, 0, true, 50);
		final int DMG_COLD = damageType(20, 1, true, 100);
		damageType(21, 0, false, 100);   // recoil drain
		damageType(22, 0, false, 100);   // hold drain
		final int DMG_BLAST = damageType(23, 1, true, 150);
		damageType(24, 0, false, 100);   // end of path
		// --- sounds (SoundEffect) fetched by number
		sound(182, SND_START); sound(183, SND_START);
		sound(184, SND_ALIEN); sound(185, SND_ALIEN);
		sound(194, SND_READY);
		for (int i = 196; i <= 201; i++) sound(i, SND_DEATH);
		for (int i = 202; i <= 210; i++) sound(i, SND_VOICE);
		sound(233, SND_INTRO);
		// The first add, so SHOT takes slot 251; every add below follows in order, ending with the
		// mission at 282.
		final int SHOT = add(46, w -> w.s16(SND_CLICK));
		// --- texts fetched by number
		put(179, 5, w -> w.utf8s("Maze Defense", "Promotion"));
		put(243, 5, w -> w.utf8s("Build towers to stop the creeps.", "Tap a tower to upgrade or sell it."));
		put(245, 5, w -> w.utf8s("Are you sure?", "Your progress in this mission will be lost."));
		text(249, "${name} is charged! Tap it to fire.");
		text(250, "${name} needs a free cell next to it.");

		// --- creeps (MovingUnit 23): name, text, hp, [regen], [base damage], flags, speed, [wobble], [scale], [start], yOffset, barOffset, walk, death
		final int CRAWLER = add(23, w -> w.ascii("Crawler").ascii("Fast and weak.").s16(30).opt32(null).opt8(1)
			.bytes().s32(80000).opt16(4).opt16(null).opt8(null).s8(0).s8(22)
			.shorts(F_CREEP_A, F_CREEP_A).shorts(F_CREEP_A_DIE, F_CREEP_A_DIE).opt16(null).bit(false));
		// Brute regenerates 200, does base damage 2, lists flag 0 (armour) and moves at 45000,
		// about 0.69.
		final int BRUTE = add(23, w -> w.ascii("Brute").ascii("Slow, armoured and tough.").s16(80).opt32(200).opt8(2)
			.bytes(0).s32(45000).opt16(null).opt16(120).opt8(null).s8(0).s8(24)
			.shorts(F_CREEP_B, F_CREEP_B).shorts(F_CREEP_B_DIE, F_CREEP_B_DIE).opt16(null).bit(false));
		// Lists flag 9 and moves at exactly 1.0. Its walk uses three figures, A, B and A, unlike
		// the creeps' two copies of one.
		final int ALIEN = add(23, w -> w.ascii("Alien").ascii("Dances in the menu.").s16(10).opt32(null).opt8(null)
			.bytes(9).s32(FX16).opt16(null).opt16(null).opt8(null).s8(0).s8(20)
			.shorts(F_ALIEN_A, F_ALIEN_B, F_ALIEN_A).shorts(F_CREEP_A_DIE).opt16(null).bit(false));

		// --- projectiles and their bursts
		// BurstSprite 29: [duration], [slow], [poison], [burn], [stun], [hit anim], growth, figure, [fade]
		final int CHILL = add(29, w -> w.opt16(60).opt16(40).opt16(null).opt16(null).opt16(null).bit(false).s16(5).s16(F_CHILL).opt16(null));
		final int BLAST = add(29, w -> w.opt16(20).opt16(null).opt16(null).opt16(null).opt16(30).bit(false).s16(10).s16(F_BLAST).opt16(null));
		// EffectSprite 28: lifetime, [burst, life, [speed]], damage type, amount, figure, [spawn fx], [spawn fig], [impact fx], [impact fig], [death fig]
		final int BULLET = add(28, w -> w.s16(30).bit(false).s16(DMG_BULLET).s32(10 * FX16).s16(F_BULLET)
			.opt16(SHOT).opt16(null).opt16(null).opt16(F_SPARK).opt16(null));
		// The true bit is followed by the burst prototype (BLAST), a life of 8 and an absent
		// speed.
		final int BOLT = add(28, w -> w.s16(60).bit(true).s16(BLAST).s16(8).opt16(null).s16(DMG_BLAST).s32(10 * FX16).s16(F_BOLT)
			.opt16(null).opt16(null).opt16(null).opt16(F_SPARK).opt16(null));
		// HomingSprite 31: the EffectSprite body, first delay, retarget interval, turn rate (degrees)
		final int SHARD = add(31, w -> w.s16(90).bit(true).s16(CHILL).s16(6).opt16(null).s16(DMG_COLD).s32(3 * FX16).s16(F_SHARD)
			.opt16(null).opt16(null).opt16(null).opt16(F_SPARK).opt16(null).s16(4).s16(3).s16(12));

		// --- towers (Unit 24) and their stages (UnitTemplate 25)
		// stage: [raw name], [name], [text], price, turn, range, [min], [max], [base sprite], idle figures,
		//        [attack: figure, [turn], [burst], [cooldown], [start], [length], delay, [repeat], hitboxes], [charge: panel on, panel off, ability figures]
		final int GUN1 = add(25, w -> w.optAscii("Gun").optAscii("Gun Tower").optAscii("Shoots the nearest creep.")
			.s16(40).s16(12).s16(20).opt16(null).opt16(null).opt16(51).shorts(F_GUN)
			.bit(true).s16(F_GUN).opt16(null).opt16(3).opt16(18).opt8(2).opt8(2).s16(4).bit(false)
			.s16(1).s8(0).s32(0).s32(0).s32(12 * FX16).s32(0).s16(BULLET)
			.bit(false));
		final int GUN2 = add(25, w -> w.optAscii("Gun II").optAscii("Heavy Gun").optAscii("Faster, longer range.")
			.s16(50).s16(15).s16(26).opt16(null).opt16(null).opt16(52).shorts(F_GUN2)
			.bit(true).s16(F_GUN2).opt16(null).opt16(4).opt16(10).opt8(2).opt8(2).s16(4).bit(false)
			.s16(1).s8(0).s32(0).s32(0).s32(14 * FX16).s32(0).s16(BULLET)
			.bit(false));
		// After the true repeat bit, this stage writes SHOT and an absent value. It has three
		// projectile entries that differ only in which 16.16 value holds plus or minus 30, each
		// firing BOLT, and it ends with a charge block of panel figures.
		final int STORM1 = add(25, w -> w.optAscii("Storm").optAscii("Storm Tower").optAscii("Charges during waves; tap it to fire.")
			.s16(70).s16(20).s16(30).opt16(null).opt16(null).opt16(51).shorts(F_STORM)
			.bit(true).s16(F_STORM_FIRE).opt16(null).opt16(1).opt16(240).opt8(2).opt8(2).s16(6).bit(true).s16(SHOT).opt16(null)
			.s16(3).s8(0).s32(0).s32(0).s32(30 * FX16).s32(0).s16(BOLT)
			.s8(0).s32(0).s32(0).s32(0).s32(30 * FX16).s16(BOLT)
			.s8(0).s32(0).s32(0).s32(-30 * FX16).s32(0).s16(BOLT)
			.bit(true).s16(F_PANEL_ON).s16(F_PANEL_OFF).shorts(F_STORM, F_STORM));
		// The one projectile entry fires the homing SHARD.
		final int FROST1 = add(25, w -> w.optAscii("Frost").optAscii("Frost Tower").optAscii("Homing shards slow creeps down.")
			.s16(60).s16(10).s16(22).opt16(null).opt16(null).opt16(51).shorts(F_FROST)
			.bit(true).s16(F_FROST).opt16(null).opt16(1).opt16(30).opt8(2).opt8(2).s16(4).bit(false)
			.s16(1).s8(0).s32(0).s32(0).s32(20 * FX16).s32(0).s16(SHARD)
			.bit(false));
		// Unit: move flags (bit indices), tech bits, kind, [type flags], [name], [label], stages
		final int GUN = add(24, w -> w.bytes().bytes().s16(0).opt8(null).optAscii("Gun Tower").optAscii("Shoots bullets.").shorts(GUN1, GUN2));
		final int STORM = add(24, w -> w.bytes(6, 7).bytes().s16(1).opt8(null).optAscii("Storm Tower").optAscii("Charges, then fires a blast.").shorts(STORM1));
		// The tech bit 1 matches the tech id of the Frost entry in the HintDialog table below.
		final int FROST = add(24, w -> w.bytes().bytes(1).s16(2).opt8(null).optAscii("Frost Tower").optAscii("Slows creeps.").shorts(FROST1));

		// --- traps (Trap 33): kind, [flags], price, tech bits, name, text, [burst, life, [speed]], damage type, damage, [hp], figures, [spawn], [exit figure]
		final int SPIKES = add(33, w -> w.s16(0).opt8(null).s16(25).bytes().ascii("Spikes").ascii("Hurts creeps walking over it.")
			.bit(false).s16(DMG_BULLET).s32(FX16).opt16(60).shorts(F_SPIKES).opt16(null).opt16(F_SPIKES_GONE));
		// The mine bursts into BLAST with a life of 0 and deals 20.0 blast damage with 1 hp. Its
		// tech bit 2 matches the HintDialog's Mine entry.
		final int MINE = add(33, w -> w.s16(1).opt8(null).s16(35).bytes(2).ascii("Mine").ascii("Blows up under the first creep.")
			.bit(true).s16(BLAST).s16(0).opt16(null).s16(DMG_BLAST).s32(20 * FX16).opt16(1).shorts(F_MINE).opt16(null).opt16(F_BOOM));

		// --- the map pieces: bases (HomeBase 35) and spawn points (StateSprite 36)
		put(142, 35, w -> w.shorts(F_BASE_HIT, F_BASE));
		put(160, 36, w -> w.s16(F_SPAWN).s16(F_SPAWN_OPEN).s16(F_SPAWN_END).s16(F_SPAWN_ALT));
		// TileTable 37: ignored sprite, rules {match 3x3 bits, mask 3x3 bits, (variant, layer) choices}: one catch-all rule
		final int TILES = add(37, w -> w.s16(50).s16(1).s8(0).s8(0).s8(0).s8(0).s8(0).s8(0).s16(1).s8(0).s8(0));

		// --- levels (Level 19) with their maps (ScoreRecord 20): 0 wall, 2 base, 3 spawn, 4/5 decoration, 6 open
		final int MAP1 = add(20, w -> map(w,
			"0000000000000000",
			"0666666666666660",
			"0636666646666660",
			"0666666666666626",
			"0666665666666660",
			"0666666666666660",
			"0000000000000000"));
		final int MAP2 = add(20, w -> map(w,
			"000000000000000000",
			"063666666666666660",
			"066666600006666660",
			"066646666666666626",
			"066666600006666660",
			"063666666666656660",
			"000000000000000000"));
		// step: offset, [speed x], [hp x], count, interval, creep, [shield], score, gold
		final int LEVEL1 = add(19, w -> {
			// Writes the picture, the map prototype, the backdrop, the optional clouds picture, a
			// flag, an RGB colour and three shorts.
			w.ascii("Green Valley").ascii("Two kinds of creeps come from the west.").s16(IMG_LEVEL1).s16(MAP1)
				.s16(IMG_MAP1).opt16(IMG_CLOUDS).bool(false).s32(0xD0F0D0).s16(10).s16(12).s16(200);
			// The true bit means three intro lines follow, each with its own byte.
			w.bit(true).s16(3).s8(0).ascii("Creeps are coming! Build towers along their path.")
				.s8(1).ascii("Blocks make their path longer.").s8(2).ascii("Protect the base!");
			// One base, which refers to the HomeBase in slot 142, then a byte.
			w.s16(1).s16(142).s8(0);
			// One spawn point: the StateSprite in slot 160, a colour and 147, the same number as
			// the route-mover figure.
			w.s16(1).s16(160).s32(0xFFFF80).s16(147);
			// The wave count; it must equal the number of wave() calls that follow.
			w.s16(3);
			// Each step is {offset, count, interval, creep, score, gold}; here 6 Crawlers, 40
			// apart, worth 10 score and 5 gold each.
			wave(w, null, 2, new int[][] {{0, 6, 40, CRAWLER, 10, 5}});
			wave(w, "Wave 2", 2, new int[][] {{0, 8, 30, CRAWLER, 10, 5}, {30, 2, 60, BRUTE, 25, 10}});
			wave(w, "Last wave", 0, new int[][] {{0, 10, 25, CRAWLER, 10, 5}, {20, 4, 50, BRUTE, 25, 10}});
		});
		final int LEVEL2 = add(19, w -> {
			w.ascii("Twin Gates").ascii("Two spawn points, one base.").s16(IMG_LEVEL2).s16(MAP2)
				.s16(IMG_MAP2).opt16(null).bool(true).s32(0xF0E0C0).s16(10).s16(16).s16(250);
			w.bit(false);
			w.s16(1).s16(142).s8(0);
			// Two spawn points, so every wave below passes two groups, in the same order as these
			// spawns.
			w.s16(2).s16(160).s32(0xFF8080).s16(147).s16(160).s32(0x80C0FF).s16(147);
			w.s16(3);
			// The second gate's group starts at offset 60.
			wave(w, null, 2, new int[][] {{0, 6, 40, CRAWLER, 10, 5}}, new int[][] {{60, 4, 40, CRAWLER, 10, 5}});
			wave(w, "Brutes", 2, new int[][] {{0, 4, 60, BRUTE, 25, 10}}, new int[][] {{0, 8, 30, CRAWLER, 10, 5}});
			wave(w, "Last wave", 0, new int[][] {{0, 12, 20, CRAWLER, 10, 5}}, new int[][] {{0, 6, 45, BRUTE, 25, 10}});
		});

		// --- the menus' data
		put(175, 17, w -> w.s16(IMG_SKY).s16(IMG_STARS).s16(4)
			.s16(ALIEN).s16(5).s16(ALIEN).s16(4).s16(CRAWLER).s16(6).s16(BRUTE).s16(3));                // AlienSwarm: backdrop, overlay, (creep, speed)
		// HintDialog 38: premium upgrades {tech id, picture, title, text, unused}
		put(235, 38, w -> w.s16(2)
			.s8(1).s16(IMG_UPGRADE1).ascii("Frost Tower").ascii("A tower whose homing shards slow creeps down.").s8(0)
			.s8(2).s16(IMG_UPGRADE2).ascii("Mine").ascii("A trap that blows up under the first creep.").s8(0));
		// LocaleTable 7: products by id {unused, name, label, [store SKU]}
		add(7, w -> w.s16(3)
			.s8(0).ascii("bundle").ascii("All upgrades").optAscii("upgrade_all")
			.s8(0).ascii("frost").ascii("Frost Tower").optAscii("upgrade_frost")
			.s8(0).ascii("mine").ascii("Mine").optAscii("upgrade_mine"));
		// LevelMenu 39: {id, picture, title, subtitle, text}
		add(39, w -> w.s16(1).s8(0).s16(IMG_STAGE).ascii("More missions").ascii("Coming soon")
			.ascii("Unlock the upgrades to get more out of every mission."));
		add(14, w -> w.asciis("Get all upgrades", "Frost Tower and Mine", "for every mission", "Buy now"));        // PurchaseScreen
		add(12, w -> w.asciis("Maze Defense", "Build a maze, hold the base.", "Placeholder art and sounds.")
			.s16(2).ascii("Website").ascii("http://www.example.com/").ascii("Help").ascii("http://www.example.com/help")); // MessageDialog (ABOUT)
		add(11, w -> w.asciis("By playing you accept the terms of service.")
			.s16(1).ascii("Terms").ascii("http://www.example.com/terms"));                                  // TermsDialog
		// Catalog 13: Play Games achievements {type, id, unused}, then leaderboards {id, key, title}
		add(13, w -> w.s16(5)
			.s8(0).ascii("achievement_three_stars").ascii("")
			.s8(2).ascii("achievement_high_score").ascii("")
			.s8(6).ascii("achievement_all_stars").ascii("")
			.s8(8).ascii("achievement_no_storm").ascii("")
			.s8(9).ascii("achievement_veteran").ascii("")
			.s16(1).s8(0).ascii("leaderboard_total_score").ascii("Total score"));
		// LevelCarousel 49: selected id, {key, picture, title, link}
		add(49, w -> w.s16(IMG_GAME2).s16(3)
			.ascii("game1").s16(IMG_GAME1).ascii("Game One").ascii("http://www.example.com/games/1")
			.ascii("game2").s16(IMG_GAME2).ascii("Game Two").ascii("http://www.example.com/games/2")
			.ascii("game3").s16(IMG_GAME3).ascii("Game Three").ascii("http://www.example.com/games/3"));
		// ResourceIndex 6: font sets per language {languages, (font, type)}; the catch-all group last
		add(6, w -> w.s16(2)
			.asciis("de").s16(7).s16(3).s8(1).s16(6).s8(2).s16(4).s8(3).s16(7).s8(4).s16(4).s8(5).s16(6).s8(6).s16(8).s8(8)
			.asciis().s16(7).s16(1).s8(1).s16(6).s8(2).s16(3).s8(3).s16(4).s8(4).s16(3).s8(5).s16(6).s8(6).s16(8).s8(8));

		// --- the mission: levels, towers, traps (MissionScreen 18)
		add(18, w -> mission(w, new int[] {LEVEL1, LEVEL2}, new int[] {GUN, STORM, FROST}, TILES, new int[] {SPIKES, MINE}));

		// --- write: count, type ids, shared bit table, bodies
		int n = next;
		W body = new W();
		W head = new W().s16(n);
		for (int i = 0; i < n; i++) {
			// An empty slot is written as a type-10 text with an empty string, which keeps later
			// slots at their numbers.
			Proto p = PROTOS[i] != null ? PROTOS[i] : filler();
			head.s16(p.type);
			W one = new W();
			// Each body writes into its own W, and its bits join the shared list in slot order.
			// The bit table written at the end therefore follows the same slot order as the bytes.
			p.body.accept(one);
			body.bits.addAll(one.bits);
			body.raw(one);
		}
		// The count and the type ids, then the shared bit table, then all bodies back to back.
		return head.bitTable(body.bits).raw(body).data();
	}

	static Proto filler() { Proto p = new Proto(); p.type = 10; p.body = w -> w.ascii(""); return p; }

	static void map(W w, String... rows) {
		// Every row must be as long as the first, or it throws.
		for (String r : rows) if (r.length() != rows[0].length()) throw new IllegalStateException("ragged map");
		// Width, height and cell count: 18 by 7 gives 126 for MAP2.
		w.s16(rows[0].length()).s16(rows.length).s16(rows.length * rows[0].length());
		// Each digit char minus '0' becomes its cell byte: '6' gives 6.
		for (String r : rows) for (char c : r.toCharArray()) w.s8(c - '0');
	}

	/** A wave (Spawner): [title lines], [label], [extra blocks], then one group per spawn point, each one route of steps. */
	static void wave(W w, String label, int blocks, int[][]... groups) {
		// The false bit means no title lines. blocks is boxed from an int, so its bit is always
		// true.
		w.bit(false).optAscii(label).opt16(blocks);
		w.s16(groups.length);
		for (int g = 0; g < groups.length; g++) {
			// The group's index g ties it to the spawn point at that position in the level,
			// followed by a fixed 1, an absent value and the step count.
			w.s8(g).s16(1).opt16(null).s16(groups[g].length);
			for (int[] s : groups[g])
				w.s16(s[0]).opt32(null).opt32(null).s16(s[1]).s16(s[2]).s16(s[3]).opt16(null).s16(s[4]).s16(s[5]);
		}
	}

	/** MissionScreen's body, as its read() documents it: levels, tower types, trap types, tile table. */
	static void mission(W w, int[] levels, int[] towers, int tiles, int[] traps) {
		// Traps are written before the tile table, which is a different order from the parameters.
		w.shorts(levels).shorts(towers).shorts(traps).s16(tiles);
	}

	// ---------------------------------------------------------------- mf, nls
	static byte[] mfFile() throws Exception {
		// The header strings come first, then the file table and then the image names.
		W body = new W().ascii("mf").ascii("Maze Defense").ascii("http://www.example.com/defense").ascii("1.0");
		String[] listed = {"atlases", "fonts", "sprites", "figures", "game", "nls", "nls_de"};
		body.s16(listed.length);
		// A name not yet written makes files.get return null, and the CRC update then throws. This
		// is why main writes mf last.
		for (String f : listed) {
			CRC32 crc = new CRC32(); crc.update(files.get(f));
			body.ascii(f).s32(files.get(f).length).s32((int) crc.getValue());
		}
		// Always 80 names, an empty string for each id that pictures() did not fill.
		body.s16(IMAGES.length);
		for (String s : IMAGES) body.ascii(s == null ? "" : s);
		// The header is 8 bytes: a magic short, the total length as a short and a zero int that is
		// later replaced by the checksum.
		byte[] data = new W().s16(0xACDC).s16(8 + body.data().length).s32(0).raw(body).data();
		// The length field is 16 bits, so a larger file cannot be described.
		if (data.length > 65535) throw new IllegalStateException("mf too large");
		// Reflection with setAccessible reaches the method whatever its access; it masks the bytes
		// from 8 to the end, leaving the header readable.
		Method mask = Class.forName("mojo.Resources2").getDeclaredMethod("applyXorMask", byte[].class, int.class, int.class);
		mask.setAccessible(true);
		mask.invoke(null, data, 8, data.length - 8);
		// The checksum covers the masked bytes, not the plain ones.
		CRC32 crc = new CRC32(); crc.update(data, 8, data.length - 8);
		int c = (int) crc.getValue();
		// Stores the CRC big-endian in bytes 4 to 7, in place of the zero.
		data[4] = (byte) (c >> 24); data[5] = (byte) (c >> 16); data[6] = (byte) (c >> 8); data[7] = (byte) c;
		return data;
	}

	public static void main(String[] args) throws Exception {
		// These fill the atlases and the statics and must run before packing: frames added after
		// pack would have no place on the sheet.
		imageFrames(); fontGlyphs(); sprites(); figures();
		// Pack before drawing and before any table is written, since both read each frame's x and
		// y.
		for (Atlas a : new Atlas[] {IMAGE, FONT, SPRITE, FIGURE}) { a.pack(); a.writeSheet(); }
		pictures();
		sounds();
		write("atlases", atlasesFile());
		write("fonts", fontsFile());
		write("sprites", spritesFile());
		write("figures", figuresFile());
		write("game", gameFile());
		// The code localises the web dialog's "Connecting"; German is the second language.
		write("nls", new W().asciis("Connecting").data());
		write("nls_de", new W().utf8s("Verbinde \u2026").data());
		write("mf", mfFile());
		long total = 0;
		for (byte[] d : files.values()) total += d.length;
		// The total counts every file that write() recorded, the PNG and WAV files included.
		System.out.println(files.size() + " files, " + total + " bytes");
	}
}
