import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
		// a word wider than the line breaks mid-word and loses nothing
		assertEquals(Arrays.asList("abcd", "efgh"), text.getWrappedString("abcdefgh", font.stringWidth("abcW")));
		// each glyph of every range, single codes and range ends too, sits after the ones before it
		Object[] loaded = (Object[]) get(fontWith("\t\r6|2|65^66,97|5,6,7,"), "_charLocation");
		assertEquals(Arrays.asList(0, 5, 11), Arrays.asList(get(loaded['A'], "x"), get(loaded['B'], "x"), get(loaded['a'], "x")));
	}

	/** The DRM font read from these metrics in place of its resource's. */
	static Object fontWith(String metrics) throws Exception {
		ClassLoader loader = new ClassLoader(OPPDRMFont.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("OPPDRMFont")) return super.loadClass(name, resolve);
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) return loaded;
				try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
					byte[] code = in.readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return name.endsWith(".txt") ? new ByteArrayInputStream(metrics.getBytes()) : super.getResourceAsStream(name);
			}
		};
		return loader.loadClass("OPPDRMFont").getConstructor(String.class).newInstance(OPPDRMFont.FONT_OPP_DELICIOUS);
	}
}
