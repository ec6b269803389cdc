/*
 * Buys from the nag screen in each purchase mode and checks what leaves the phone: the SMS text
 * that the stub connection prints to System.out, the DLAPI request seen by Phone's Server, or the
 * WAP link reported through MicroEmulator's message listeners. buyOnNag turns ads off first, so
 * the nag and not an ad follows Start.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Jobs 7 to 10: buying by SMS, by DLAPI with the JAD's or a typed MIN, and by WAP. */
public class PurchaseTest extends Phone {

	/** Launches with ads off, starts the demo and presses Buy on the nag screen. */
	static void buyOnNag(String... jadLines) throws Exception {
		String[] lines = new String[jadLines.length + 1];
		System.arraycopy(jadLines, 0, lines, 1, jadLines.length);
		lines[0] = "OPP-DRM-AD-SUPPORT: 0";
		launch(false, lines);
		press("Start");
		waitForState(OPPDRMCanvas.OPP_DRM_NAG);
		press("Buy");
	}

	@Test
	public void smsPurchaseShowsThePurchaseTextAndExitEnds() throws Exception {
		// System.out is swapped for a buffer only while buying, and the finally block restores it
		// even when a wait times out.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			buyOnNag("OPP-OffDeck-Request: BUY GAME", "OPP-DRM-PURCHASE-TEXT: Thanks");
			waitForState(OPPDRMCanvas.OPP_DRM_PURCHASE);
		} finally {
			System.setOut(out);
		}
		// The stub SMS connection prints this line; the address is not among the JAD lines given
		// here.
		assertTrue(printed.toString().contains("SMS to sms://55555: BUY GAME"));
		assertEquals("Thanks", OPPDRMCanvas._oppPurchaseText);
		press("Exit");
		waitFor(Phone::ended);
	}

	@Test
	public void dlapiPurchaseSendsTheJadMin() throws Exception {
		Server server = new Server(200, null, "unpaid".getBytes());
		// The requested URL is the first DLAPI part, the MIN and the second part joined; the
		// server's unpaid answer still leaves the purchase screen up.
		buyOnNag("User-MIN: 5551234567", "OPP-OffDeck-DLAPI-1: " + server.url("/dlapi?min="), "OPP-OffDeck-DLAPI-2: &app=game");
		waitForState(OPPDRMCanvas.OPP_DRM_PURCHASE);
		waitFor(() -> server.requests.contains("/dlapi?min=5551234567&app=game"));
	}

	@Test
	public void typedMinIsSubmittedAtTenDigits() throws Exception {
		Server server = new Server(200, null, "unpaid".getBytes());
		// Without User-MIN the application asks for the MIN on an entry screen.
		buyOnNag("OPP-OffDeck-DLAPI-1: " + server.url("/dlapi?min="), "OPP-OffDeck-DLAPI-2: &app=game");
		waitForState(OPPDRMCanvas.OPP_DRM_USERMINENTRY);
		waitFor(() -> get(current(), "inputMIN") != null);
		OPPDRMTextInput input = (OPPDRMTextInput) get(current(), "inputMIN");
		String typed = "";
		for (char digit : "5551234567".toCharArray()) {
			// Submit stays hidden until all ten digits are in.
			assertFalse(labels().contains("Submit"));
			// key waits for the canvas to clear its last key, then presses and releases this
			// digit.
			key(digit);
			String expected = typed += digit;
			waitFor(() -> input.getValue().equals(expected));
		}
		waitFor(() -> labels().contains("Submit"));
		// LEFT removes the last digit, leaving nine and hiding Submit again.
		key(((Canvas) current()).getKeyCode(Canvas.LEFT));
		waitFor(() -> input.getLength() == 9 && !labels().contains("Submit"));
		key('8');
		press("Submit");
		waitForState(OPPDRMCanvas.OPP_DRM_PURCHASE);
		// The replacement last digit 8 reaches the server.
		waitFor(() -> server.requests.contains("/dlapi?min=5551234568&app=game"));
	}

	@Test
	public void wapPurchaseRequestsTheLinkAndEnds() throws Exception {
		List<String> messages = new ArrayList<>();
		// The WAP link is expected to reach MicroEmulator's Message listeners, and this one
		// records each text.
		Message.addListener((level, title, text, error) -> messages.add(text));
		buyOnNag("OPP-DRM-PURCHASE-MODE: 102", "Wap-Purchase-Link: http://127.0.0.1/buy");
		// The MIDlet ends after requesting the link.
		waitFor(Phone::ended);
		waitFor(() -> messages.toString().contains("http://127.0.0.1/buy"));
	}
}
