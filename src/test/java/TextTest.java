import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the DRM canvas's bitmap font and the wrapping of its texts. */
public class TextTest extends Phone {

	@Test
	public void fontAndWrapping() throws Exception {
		launch(false);
		OPPDRMFont font = (OPPDRMFont) get(OPPDRMCanvas.class, "_myFont");
		OPPDRMFont.FontCharacters[] glyphs = font._charLocation;
		// a space takes the width of 'l'
		assertEquals(glyphs['A'].w + 1 + glyphs['l'].w + 1 + glyphs['b'].w + 1, font.stringWidth("A b"));
		assertEquals(13, font.getHeight());
		OPPDRMString text = new OPPDRMString("", font, (OPPDRMCanvas) current());
		assertEquals(Arrays.asList("one two", "three"), text.getWrappedString("one two three", font.stringWidth("one twoW")));
		assertEquals(Arrays.asList("a", "~", "b c"), text.getWrappedString("a\nb c", 100));
	}
}
