/*
 * Draws text with a bitmap font. One PNG strip holds all the glyphs side by side, and a text
 * resource lists which character codes the strip covers and how wide each glyph is in pixels. The
 * constructor parses that resource into per-character x offsets. stringWidth adds up the widths,
 * and drawString clips to one glyph at a time so only that slice of the strip is painted.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OPPDRMFont implements OPPDRMConstants {
	Image _image = null;
	/**
	 * Indexed by character code from 0 to 254; entries stay null for codes not listed in the
	 * ranges.
	 */
	FontCharacters[] _charLocation = null;
	int _height = 0;

	public static final String FONT_OPP_DELICIOUS = "delicious_drm_font";

	public OPPDRMFont(String fontName) {
		try {
			_image = Image.createImage("/" + fontName + ".png");
		} catch (IOException e) {
			System.out.println("font [" + fontName + "]");
			e.printStackTrace();
		}

		// The metrics always come from the FONT_OPP_DELICIOUS resource, whatever name the PNG was
		// loaded from.
		fontName = FONT_OPP_DELICIOUS;

		DataInputStream dip = new DataInputStream(getClass()
				.getResourceAsStream("/" + fontName + ".txt"));
		try {
			// The width and height bytes and the default width are read but not used
			int width = dip.read();
			int height = dip.read();
			int defaultWidth = Integer.parseInt(returnString(dip, '|'));
			_charLocation = new FontCharacters[255];
			// Each range is a single code or "begin^end", both ends inclusive, so "65^67" covers
			// A, B and C.
			Range[] ranges = new Range[Integer.parseInt(returnString(dip, '|'))];

			for (int i = 0, max = ranges.length; i < max; i++) {
				String range;
				if (i == (max - 1)) {
					range = returnString(dip, '|');
				} else {
					range = returnString(dip, ',');
				}

				if (range.indexOf('^') != -1) {
					StringBuffer begin = new StringBuffer();
					StringBuffer end = new StringBuffer();
					boolean start = true;

					for (int j = 0, maxj = range.length(); j < maxj; j++) {
						char c = range.charAt(j);
						if (c == '^')
							start = false;
						else {
							if (start)
								begin.append(c);
							else
								end.append(c);
						}
					}
					ranges[i] = new Range();
					ranges[i].begin = Integer.parseInt(begin.toString());

					ranges[i].end = Integer.parseInt(end.toString());
				} else {
					ranges[i] = new Range();
					ranges[i].begin = Integer.parseInt(range);

					ranges[i].end = Integer.parseInt(range);
				}
			}

			// Glyphs sit in the strip in range order, so each x is the running sum of the earlier
			// widths: widths 4, 5 and 6 give x values 0, 4 and 9.
			int x = 0;
			for (int i = 0, max = ranges.length; i < max; i++) {
				for (int j = ranges[i].begin; j <= ranges[i].end; j++) {
					_charLocation[j] = new FontCharacters();
					_charLocation[j].x = x;
					_charLocation[j].y = 0;
					_charLocation[j].w = Integer.parseInt(returnString(dip,
							','));
					x += _charLocation[j].w;
				}
			}

			// Line height comes from the image, not from the height byte in the resource.
			_height = _image.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dip.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads bytes up to the delimiter, which is consumed but not returned; at end of stream it
	 * returns what it has read, which may be empty.
	 */
	private String returnString(DataInputStream dip, char delimiter) {
		StringBuffer sb = new StringBuffer();
		try {
			int c;
			while ((c = dip.read()) != -1) {
				if ((char) c == delimiter) {
					break;
				}
				sb.append((char) c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Each glyph adds its width plus a one-pixel gap, and a space is measured as 'l'. With glyph
	 * widths 5 and 6, "ab" gives 13. A character with no entry throws inside the loop; the
	 * exception is caught and the width so far is returned.
	 */
	public int stringWidth(String string) {
		int length = 0;

		try {
			for (int i = 0, max = string.length(); i < max; i++) {
				if (string.charAt(i) == ' ') {
					length += _charLocation['l'].w + 1;
				}
				else {
					length += _charLocation[string.charAt(i)].w + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return length;
	}

	public void drawString(String string, int x, int y, int align, Graphics g) {
		FontCharacters clip = new FontCharacters();
		clip.x = g.getClipX();
		clip.y = g.getClipY();
		clip.w = g.getClipWidth();
		clip.h = g.getClipHeight();
		int drawX = x;

		if ((align & Graphics.HCENTER) != 0)
			drawX -= (stringWidth(string) >> 1);

		if ((align & Graphics.RIGHT) != 0)
			drawX -= stringWidth(string);

		for (int i = 0, max = string.length(); i < max; i++) {
			if (string.charAt(i) == ' ') {
				drawX += _charLocation['l'].w + 1;
			}
			else {
				// The clip is the glyph's width at font height, and the strip is drawn shifted
				// left by the glyph's x, so only that glyph shows.
				g.setClip(drawX, y, _charLocation[string.charAt(i)].w,
						getHeight());
				g.drawImage(_image, drawX - _charLocation[string.charAt(i)].x,
						y, Graphics.TOP | Graphics.LEFT);

				drawX += _charLocation[string.charAt(i)].w + 1;
			}
		}

		g.setClip(clip.x, clip.y, clip.w, clip.h);
	}
	
	public int getHeight() {
		return _height;
	}
	
	public class FontCharacters {
		public int x, y, w, h;

		public FontCharacters(int w, int h) {
			this.w = w;
			this.h = h;
		}

		public FontCharacters() {
		}
	}

	class Range {
		int begin;
		int end;
	}
}
