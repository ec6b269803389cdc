/*
 * Launches OPPDRMWrapper in the emulator and checks the first screens: the logo, then the welcome
 * screen, Start handing over to the application's game canvas, and Exit destroying the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1, 2 and 4: launch, Start and Exit from the welcome screen. */
public class LaunchTest extends Phone {

	@Test
	public void launchShowsWelcomeWithStartAndExit() throws Exception {
		launch(false, "OPP-DRM-INTRO-TEXT: Hello");
		// Read straight after launch, before any wait, the canvas is still in its logo state.
		assertEquals(OPPDRMCanvas.OPP_DRM_LOGO, state());
		waitForState(OPPDRMCanvas.OPP_DRM_WELCOME, "Exit", "Start");
		assertEquals("Hello", OPPDRMCanvas._oppWelcomeText);
	}

	@Test
	public void startRunsTheApplication() throws Exception {
		launch(false, "OPP-DRM-TIME: 60000");
		press("Start");
		waitFor(() -> midlet.getLoadState() == 2);
		// Every image counted in totalCount has been loaded by then.
		assertEquals(AppState.totalCount, AppState.loadedCount);
		assertNotSame(get(midlet, "_drmCanvas"), current());
		// The DRM canvas gives way to AppState's canvas while its own state stays at the demo
		// period.
		assertTrue(current() instanceof javax.microedition.lcdui.game.GameCanvas);
		assertEquals(OPPDRMCanvas.OPP_DRM_DEMORUN_PERIOD, state());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		launch(false);
		press("Exit");
		waitFor(Phone::ended);
	}
}
