/*
 * Bitmap font read from a stream. read builds the table of characters it can index and loads glyph
 * records, findGlyph maps a character to glyph indices, and the measure methods sum glyph widths.
 * fillBatch lays out textured quads in a static vertex buffer shared by all fonts and hands them
 * to a FontBatch. createMetrics must run before fillBatch, because it loads the texture whose size
 * addQuad divides by. Each record in glyphs is a pair: a vertical offset, then a frame index whose
 * four metrics entries are u, v, width and height in pixels.
 */
package mojo;

public final class BitmapFont extends TextLayout2 {

	private boolean useDigits, hasAccents, useUpper, useLower;
	private String extraChars;
	private int ascent, top, descent, glyphGap, accentX, accentY;
	private short[] glyphs;
	
	private String charTable;
	private int baseCount, accentEnd;
	
	private Texture texture;
	private int textureWidth, textureHeight;
	private short[] metrics;
	
	/**
	 * Fields are read in stream order, and two values are read and not kept. spaceWidth already
	 * includes glyphGap. The table runs uppercase, lowercase, digits, extras (baseCount entries),
	 * then accented uppercase up to accentEnd, then accented lowercase.
	 */
	@Override
	public final void read(ByteReader reader) {
		reader.readAscii();
		useDigits  = reader.readBoolean();
		hasAccents = reader.readBoolean();
		useUpper   = reader.readBoolean();
		useLower   = reader.readBoolean();
		extraChars = reader.readUtf8();
		ascent     = reader.readShort();
		top        = reader.readByte();
		descent    = reader.readByte();
		glyphGap   = reader.readByte();
		spaceWidth = reader.readByte() + glyphGap;
		accentX    = reader.readByte();
		accentY    = reader.readByte();
		reader.readBoolean();
		final int glyphLen = reader.readShort();
		glyphs = new short[glyphLen * 2];
		reader.readShorts(glyphs, 0, glyphLen * 2);
		
		TextBuilder b = new TextBuilder();
		if (useUpper) {b.append(INDEXABLE_UPPER);}
		if (useLower) {b.append(INDEXABLE_LOWER);}
		if (useDigits) {b.append(INDEXABLE_DIGITS);}
		b.append(extraChars);
		baseCount = b.length;
		
		if (hasAccents) {
			if (useUpper) {b.append(INDEXABLE_U_UPPER);}
			accentEnd = b.length;
			if (useLower) {b.append(INDEXABLE_U_LOWER);}
		}
		
		charTable = b.toString();
		
		final FrameSet fs = FrameSet.find("font");
		metrics = fs.getUvTable();
	}
	
	@Override
	public final int getLineHeight() {
		return top + ascent + descent;
	}
	
	// -1: no glyph, -2: space, else the glyph index; accented chars carry
	// their accent glyph index in the upper 16 bits
	private int findGlyph(char c, boolean upcase) {
		int res = -1;
		if (c == ' ' || c == 0xa0) {
			return -2;
		}

		// Fonts with uppercase but no lowercase fold lowercase and accented letters to uppercase
		// first. The INDEXABLE_I pairs serve only here, so their results are found only as plain
		// letters or through extraChars.
		if (upcase) {
			final int i0 = INDEXABLE_LOWER.indexOf(c);
			if (i0 != -1) {
				c = INDEXABLE_UPPER.charAt(i0);
			}
			else {
				final int i1 = INDEXABLE_U_LOWER.indexOf(c);
				if (i1 != -1) {
					c = INDEXABLE_U_UPPER.charAt(i1);
				}
				else {
					final int i2 = INDEXABLE_I_LOWER.indexOf(c);
					if (i2 != -1) {
						c = INDEXABLE_I_UPPER.charAt(i2);
					}			
				}
			}
		}		

		final int i = charTable.indexOf(c);
		if (i != -1) {
			if (i < baseCount) {
				res = i;
			}
			else {
				// bits is the position among accented entries, base the unaccented letter, and the
				// accent glyph baseCount plus the ACCENT_GLYPH_REFS digit. Example, uppercase only
				// and no extras: baseCount 26, and index 26 gives bits 0, base 'E' at 4 and digit
				// 4, so 30 << 16 | 4.
				char base;
				int bits;
				if (i < accentEnd) {
					bits = i - baseCount;
					base = ACCENT_TO_RAW.charAt(bits);
				}
				else {
					bits = i - accentEnd;
					base = LOWER_ACCENT_TO_RAW.charAt(bits);
				}
				final int baseOffset = charTable.indexOf(base);
				res = (baseCount + ACCENT_GLYPH_REFS.charAt(bits) - '0') << 16 | baseOffset;
			}
		}

		return res;
	}
	
	/**
	 * glyphGap goes only between glyphs: a space adds spaceWidth and resets it, and unknown
	 * characters add nothing. Accented characters count their base glyph alone. Example: widths 5
	 * and 6 with gap 1 give 12.
	 */
	@Override
	public final int measureChars(char[] text, int s, int len) {
		if (len == 0) {
			return 0;
		}
		final int spaceWidth = this.spaceWidth;
		final int glyphGap = this.glyphGap;
		final short[] metrics = this.metrics;
		final boolean upcase = useUpper && !useLower;
		
		int result = 0;
		for (int i=0, gap=0; i < len; i++) {
			final int g = findGlyph(text[s + i], upcase);
			if (g == -1) {
				continue;
			}
			if (g == -2) {
				result += spaceWidth;
				gap = 0;
			}
			else {
				final int fi = 4 * glyphs[(g & 0xFFFF) * 2 + 1];
				result += gap + metrics[fi + 2];
				gap = glyphGap;
			}
		}
		return result;
	}

	@Override
	public final int getWidth(String text) {
		return getSubstringWidth(text, 0, text.length());
	}
	
	@Override
	public final int getSubstringWidth(String text, int s, int len) {
		if (len == 0) {
			return 0;
		}
		final int spaceWidth = this.spaceWidth;
		final int glyphGap = this.glyphGap;
		final short[] metrics = this.metrics;
		final boolean upcase = useUpper && !useLower;
		
		int result = 0;
		for (int i=0, gap=0; i < len; i++) {
			final int g = findGlyph(text.charAt(s + i), upcase);
			if (g == -1) {
				continue;
			}
			if (g == -2) {
				result += spaceWidth;
				gap = 0;
			}
			else {
				final int fi = 4 * glyphs[(g & 0xFFFF) * 2 + 1];
				result += gap + metrics[fi + 2];
				gap = glyphGap;
			}
		}
		return result;
	}

	/**
	 * y starts at top and grows by ascent + descent per newline, and height adds a final ascent,
	 * so two lines give top + 2*ascent + descent. The Rect is shared and overwritten by the next
	 * call.
	 */
	@Override
	public final Rect measureLines(char[] text, int s, int len) {
		int width = 0, y = top;
		final int end = s + len;
		
		int ls = s;
		for (int i=ls; i < end; i++) {
			if (text[i] == '\n') {
				y += ascent + descent;
				width = Math.max(width, measureChars(text, ls, i - ls));
				ls = i + 1;
			}
		}
		width = Math.max(width, measureChars(text, ls, end - ls));
		final Rect rect = sharedMetrics;
		rect.width = width;
		rect.height = y + ascent;
		return rect;
	}
	
	/**
	 * The first glyph record's frame supplies the texture for every quad, and its size is kept for
	 * addQuad.
	 */
	@Override
	public final TextAppender createMetrics() {
		if (texture == null) {
			final FrameSet fs = FrameSet.find("font");
			texture = fs.getFrameByIndex(glyphs[1]).texture;
			textureWidth  = texture.width;
			textureHeight = texture.height;
		}
		
		final FontBatch tm = new FontBatch();
		tm.setOwner(this);
		return tm;
	}

	/**
	 * Uses measureChars' spacing, writing four vertices per quad into sharedVertices; vi counts
	 * vertices, so update gets vi / 4 quads.
	 */
	final void fillBatch(FontBatch tbf, char[] text, int s, int len, int align) {
		final boolean upcase = useUpper && !useLower;
		final short[] metrics = this.metrics;
		final int textEnd = s + len;
		
		int x0=0, y=top, maxX=0, minX=0, gap =0;
		final int spaceWidth = this.spaceWidth;
		final int glyphGap = this.glyphGap;
		final int vertOffset = ascent;
		
		int offX = 0, defWidth = 0;
		// Align bit 0x10 centers each line within the widest line, applied when the measured
		// height exceeds ascent.
		if ((align & 0x10) != 0) {
			final Rect m = measureLines(text, s, len);
			if (m.height > vertOffset) {
				defWidth = m.width;
				int first = findLineEnd(text, s, textEnd) - s; 
				offX = (defWidth - measureChars(text, s, first)) / 2;
				x0 = offX;
				maxX = offX;
				minX = offX;
			}
		}
		
		// Four vertices per character, doubled when accents may add a second quad, rounded up to a
		// multiple of 128; the buffer only grows. Example: 20 characters with accents need 160,
		// allocated as 256.
		if (len << (hasAccents? 1 : 0) << 2 > sharedBufferCapacity) {
			if (sharedVertices == null) {
				sharedVertices = new BufferData();
			}
			else {
				sharedVertices.release();
			}
			
			int bufSize = len << (hasAccents? 1 : 0) << 2;
			bufSize += 0x7F;
			bufSize &= ~0x7F;
			sharedVertices.allocate(bufSize, 2);
			sharedBufferCapacity = bufSize;
		}
		final BufferData texGrid = sharedVertices;
		int vi = 0;
		
		for (int i=0; i < len; i++, s++) {
			final char c = text[s];
			if (c == '\n') {
				gap = 0;
				x0 = 0;
				y += ascent + descent;
				// Centering starts the next line at half its shortfall from the widest line; minX
				// keeps the leftmost start for renderedWidth.
				if (defWidth != 0) {
					final int firstLen = findLineEnd(text, s + 1, textEnd) - s - 1;
					x0=(defWidth - measureChars(text, s + 1, firstLen)) / 2;
				}
				minX = Math.min(minX, x0); 
				continue;
			}
			
			int g = findGlyph(c, upcase);
			if (g == -1) {
				continue;
			}
			if (g == -2) {
				gap = 0;
				x0 += spaceWidth;
				continue;
			}
			
			x0 += gap;
			int u, v, w, h;
			
			// Accented results have a nonzero upper half, so they always take the else branch.
			if (g < baseCount) {
				final int offsetY = glyphs[g * 2 + 0];
				final int fi = 4 * glyphs[g * 2 + 1];
				u = metrics[fi + 0];
				v = metrics[fi + 1];
				w = metrics[fi + 2];
				h = metrics[fi + 3];
				addQuad(texGrid, vi, x0 << 16, (y + offsetY) << 16, u, v, w, h);
				x0 += w;
				maxX = Math.max(maxX, x0);
				vi += 4;
			}
			else {
				final int offsetY = glyphs[(g & 0xFFFF) * 2 + 0];
				final int fi = 4 * glyphs[(g & 0xFFFF) * 2 + 1];
				u = metrics[fi + 0];
				v = metrics[fi + 1];
				w = metrics[fi + 2];
				h = metrics[fi + 3];
				addQuad(texGrid, vi, x0 << 16, (y + offsetY) << 16, u, v, w, h);

				// accent quad, centered above the base glyph
				final int ja = glyphs[(g >> 16) * 2 + 1];
				u = metrics[4 * ja + 0];
				v = metrics[4 * ja + 1];
				int w0 = w;
				w = metrics[4 * ja + 2];
				h = metrics[4 * ja + 3];
				final int vx = (x0 + accentX) << 16;
				// (w0 - w) << 15 is half the width difference in 16.16: base width 8 and accent 4
				// shift it 2 pixels; the accent's bottom ends at y + offsetY + accentY - 1.
				final int vx1 = vx + ((w0 - w) << 15);
				final int vy = (y + offsetY + accentY - h - 1) << 16;
				addQuad(texGrid, vi + 4, vx1, vy, u, v, w, h);
				x0 += w0;
				maxX = Math.max(maxX, x0);
				vi += 8;
			}
			
			gap = glyphGap;
		}

		final int renderedWidth = maxX - minX;
		final int dh = renderedWidth > 0? y + vertOffset : 0;
		tbf.update(texture, renderedWidth, dh, texGrid, vi / 4);
	}
	
	
	/**
	 * Coordinates are 16.16; u and v are shifted before dividing by the texture size, so u 64 on a
	 * 256-wide texture gives 16384, a quarter.
	 */
	private void addQuad(BufferData b, int i, int x, int y, int u1, int v1, int w, int h) {
		//x, y, u, v, ...
		int x0 = x, y0 = y, x1 = x + (w << 16), y1 = y + (h << 16);
		u1 <<= 16;
		v1 <<= 16;
		int u2 = u1 + (w << 16), v2 = v1 + (h << 16);
		
		b.addQuadPT(i, x0, y0, x1, y1, u1/textureWidth, v1/textureHeight, u2/textureWidth, v2/textureHeight);
	}

	
	/**
	 * Refilled by every fillBatch call, which uploads its contents through update before
	 * returning.
	 */
	private static int sharedBufferCapacity;
	private static BufferData sharedVertices;
	
	private static final String INDEXABLE_DIGITS = "0123456789";
	private static final String INDEXABLE_UPPER  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String INDEXABLE_LOWER  = "abcdefghijklmnopqrstuvwxyz";
	private static final String INDEXABLE_U_LOWER
			= "\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb";
	private static final String INDEXABLE_U_UPPER 
			= "\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db";
	private static final String INDEXABLE_I_LOWER = "\u00e7\u0105\u0119\u0142\u015f\u0131";
	private static final String INDEXABLE_I_UPPER = "\u00c7\u0104\u0118\u0141\u015eI";
	/**
	 * ACCENT_TO_RAW and LOWER_ACCENT_TO_RAW give the base letter for the same position in
	 * INDEXABLE_U_UPPER and INDEXABLE_U_LOWER.
	 */
	private static final String ACCENT_TO_RAW
			= "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU";
	private static final String LOWER_ACCENT_TO_RAW
			= "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou";
	// per accented char: index of its accent glyph, counted from the end of the base characters
	private static final String ACCENT_GLYPH_REFS
			= "477444200000111116666522220203272210000084776";
}
