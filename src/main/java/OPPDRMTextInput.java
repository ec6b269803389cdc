/*
 * A single-line text field drawn as a box with a blinking cursor and fed by phone keypad codes.
 * keyPressed appends, replaces or deletes characters in the buffer. draw shows the tail of the
 * text that fits and also expires a pending multi-tap key after three seconds, so that timeout
 * depends on draw being called regularly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OPPDRMTextInput implements OPPDRMConstants {

	private int _style = 0;
	private long _lastBlink = 0;
	/**
	 * -999 means no multi-tap key is pending; otherwise the field holds the digit last pressed,
	 * and _position indexes its next option.
	 */
	int _keyPressed = -999;
	int _position = 0;
	long _lastTouched = 0;

	int _width = 30;
	int _initialWidth = 30;
	int _styleWidth = 30;

	OPPDRMFont _myFont = null;
	OPPDRMCanvas _myCanvas = null;

	int _height = 0;
	int _max = 99;
	StringBuffer _text = new StringBuffer();

	boolean _blink = false;
	boolean _selected = false;

	String[][] _charactersNumeric = { new String[]{"0"}, new String[]{"1"}, new String[]{"2"}, new String[]{"3"}, new String[]{"4"}, new String[]{"5"}, new String[]{"6"}, new String[]{"7"}, new String[]{"8"}, new String[]{"9"}, new String[]{""}, new String[]{""} };
	String[][] _charactersAlpha = null;
	String[][] _charactersAlphaNumeric = null;
	String[][] _characters = null;

	public OPPDRMTextInput(String text, OPPDRMFont font, int max, OPPDRMCanvas screen) {
		_myFont = font;
		_myCanvas = screen;
		// Every instance is numeric, so _characters is the digit table and the alpha tables stay
		// unset.
		initTextControl(text, STYLE_NUMERIC, max);
	}

	private void initTextControl(String text, int style, int max) {
		_text = new StringBuffer(text);
		_style = style;

		if ((_style & STYLE_ALPHA) != 0)
			_characters = _charactersAlpha;
		else if ((_style & STYLE_ALPHA_NUMERIC) != 0)
			_characters = _charactersAlphaNumeric;
		else if ((_style & STYLE_NUMERIC) != 0)
			_characters = _charactersNumeric;

		// The box is ten 'A's wide, gaps included: a 7-pixel 'A' measures 8, giving 80.
		_width = _myFont.stringWidth("A") * 10;
		_height = _myFont.getHeight() + 5;
		_max = max;
	}

	public int draw(Graphics g, int x, int y) {
		synchronized (_text) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, _width+2, _height);
			g.setColor(0x333333);
			g.drawRoundRect(x, y, _width+2, _height, 5, 5);
			g.drawRoundRect(x - 1, y, (_width+2)+2, _height, 5, 5);

			x += 3;

			// Get the shown text here
			StringBuffer text = new StringBuffer();
			// When the text is too wide, characters are taken from the end while the suffix plus a
			// 3-pixel margin still fits, then reversed, so the latest input stays visible.
			if (_myFont.stringWidth(_text.toString()) + 3 > _width) {
				for (int i = _text.length() - 1; i >= 0; i--) {
					if (_myFont.stringWidth(_text.toString().substring(i)) + 3 < _width)
						text.append(_text.charAt(i));
					else {
						text.reverse();
						break;
					}
				}
			} else {
				text.append(_text);
			}

			// The blink phase flips at most every 500 ms, and only when draw runs.
			if ((_lastBlink + 500) < System.currentTimeMillis()) {
				_lastBlink = System.currentTimeMillis();
				_blink = !_blink;
			}

			if (_blink) {
				g.setColor(0x000000);
				// With a pending multi-tap key the cursor is a block over the last character;
				// otherwise it is a 5-pixel bar after the text.
				if (_keyPressed != -999) {
					g.fillRect(x + _myFont.stringWidth(text.toString().substring(0, text.length() -1)), y + 1, _myFont.stringWidth(text.toString().substring(text.length() -1)), _myFont.getHeight() - 1);
				} else {
					g.fillRect(x + _myFont.stringWidth(text.toString()), y + 3, 5, _myFont.getHeight() - 1);
				}
			}

			if (_keyPressed != -999) {
				if ((_lastTouched + 3000) < System.currentTimeMillis()) {
					_keyPressed = -999;
					_lastTouched = 0;
					_position = 0;
				}
			}

			g.setColor(0x000000);
			_myFont.drawString(text.toString(), x, y += 3, Graphics.TOP | Graphics.LEFT, g);
		}

		// y was moved down 3 for the text, so the result is the original y plus 3 plus the box
		// height.
		return y + _height;
	}

	public boolean keyPressed(int keyCode) {
		
		System.out.println("Just got "+keyCode+" here in TextCtl");
		
		// KEY_NUM0 to KEY_NUM9 are the characters '0' to '9'; subtracting KEY_NUM0 gives the index.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			keyCode -= Canvas.KEY_NUM0;
			// Pressing the pending key again replaces the last character with that key's next
			// option, wrapping _position to 0. Any other digit appends its first option, but only
			// while the text is shorter than _max.
			if (_keyPressed == keyCode && _characters[keyCode].length != 1) {
				_text.deleteCharAt(_text.length() - 1);
				_text.append(_characters[keyCode][_position++]);
				if (_position >= _characters[keyCode].length)
					_position = 0;

				_lastTouched = System.currentTimeMillis();

			} else {
				if (_text.length() < _max) {
					_position = 0;
					_keyPressed = keyCode;
					_text.append(_characters[keyCode][_position++]);
					_lastTouched = System.currentTimeMillis();

					if (_position >= _characters[keyCode].length)
						_position = 0;
				}
			}

			// Numeric style clears the pending state after every key, so each press adds a new
			// character.
			if ((_style & STYLE_NUMERIC) != 0) {
				_keyPressed = -999;
				_lastTouched = 0;
				_position = 0;
			}
		} else {
			keyCode = _myCanvas.getGameAction(keyCode);
			// LEFT or BACK deletes the last character and clears any pending key; other keys
			// change nothing, yet true is still returned.
			if(keyCode==Canvas.LEFT || keyCode==OPPDRMCanvas.BACK){
				if (_text.length() > 0) {
					_text.deleteCharAt(_text.length() - 1);
					_keyPressed = -999;
					_lastTouched = 0;
					_position = 0;
				}
			}
		}

		return true;
	}

	public String getValue() {
		return (_text.toString());
	}

	public int getLength() {
		return (_text.length());
	}
}
