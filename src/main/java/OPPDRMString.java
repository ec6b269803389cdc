/*
 * Lays out and draws a block of text with a bitmap font. The text is word-wrapped once to the
 * canvas width and cached, then each line is drawn below the one before.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class OPPDRMString implements OPPDRMConstants {
	Vector myWrappedStrings = new Vector();
	String myFullString;
	OPPDRMFont myFont;
	OPPDRMCanvas myCanvas;
	
	public OPPDRMString(String text, OPPDRMFont font, OPPDRMCanvas screen) {
		myFullString = text;
		myFont = font;
		myCanvas = screen;
	}
	
	public int draw(Graphics g, int x, int y, int alignment) {
		int yPos = y;
		
		if (myWrappedStrings.size() == 0) {
			// Wrapping happens only on the first draw, using the width to the right of x; later
			// calls reuse it even if x or the canvas width changes.
			myWrappedStrings = this.getWrappedString(myFullString, myCanvas.getWidth() - x);
		}
		
		for (int i = 0, max = myWrappedStrings.size(); i < max; i++) {
			if (((String)myWrappedStrings.elementAt(i)).trim() != "~") {
				// y advances before each line is drawn, so the first line lands one line below y
				// and the return value is the last line's y.
				yPos += myFont.getHeight() + LINE_SPACING;
				
				if (alignment == ALIGN_LEFT) {
					myFont.drawString((String)myWrappedStrings.elementAt(i), x, yPos, Graphics.LEFT, g);
				} else if (alignment == ALIGN_CENTER) {
					myFont.drawString((String)myWrappedStrings.elementAt(i), myCanvas.getWidth() >> 1, yPos, Graphics.HCENTER, g);
				} else if (alignment == ALIGN_RIGHT) {
					myFont.drawString((String)myWrappedStrings.elementAt(i), myCanvas.getWidth() - 3, yPos, Graphics.RIGHT, g);
				}
			}
		}
		
		return yPos;
	}
	
	public Vector getWrappedString(String text, int width) {
		Vector strings = new Vector();
		
		int i = 0;
		int lastI = 0, lastSpace = -1;
		for (i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				lastSpace = i;
			}
			
			if (text.charAt(i) == '\r' || text.charAt(i) == '\n') {
				strings.addElement(text.substring(lastI, i));
				strings.addElement("~");
				lastI = i + 1;
			} else {
				// Breaks once the line plus a 'W' would be wider than width. It breaks at the last
				// space in the line, dropping that space and rescanning from just after it, or
				// mid-word when the line has no space.
				if (myFont.stringWidth(text.substring(lastI, i) + "W") > width) {
					if (lastSpace < lastI) {
						strings.addElement(text.substring(lastI, i));
					} else {
						strings.addElement(text.substring(lastI, lastSpace));
					}
					
					if (lastSpace < lastI) {
						lastI = i;
					} else {
						lastI = lastSpace + 1;
						i = lastSpace;
					}
				}
			}
		}
		
		// The remainder is always added, so the result has at least one entry, which may be empty.
		strings.addElement(text.substring(lastI, text.length()));
		
		return strings;
	}
}
