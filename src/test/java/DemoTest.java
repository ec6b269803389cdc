/*
 * Drives the demo flow through Phone's emulator helpers: each case launches with JAD lines,
 * presses Start and waits for the DRM canvas to reach a screen state with a given set of soft
 * keys, resuming the application between interruptions. The limit cases also read or pre-write the
 * first record of the "oppdrm" store, written as a boolean, a byte and a long, whose byte 0
 * becomes 1 once the demo expires.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Jobs 3, 5 and 6: the timed interruptions, and the run and day limits kept in "oppdrm". */
public class DemoTest extends Phone {

	/**
	 * Presses Resume, then waits until the game canvas shows and AppState has a thread again,
	 * since pause clears that field and resume sets it.
	 */
	static void resume() {
		press("Resume");
		waitFor(() -> current() instanceof GameCanvas && get(AppState.class, "thread") != null);
	}

	@Test
	public void adAndNagAlternateAndResumeReturnsToTheApplication() throws Exception {
		launch(false, "OPP-DRM-AD-TEXT: Ad");
		press("Start");
		waitForState(OPPDRMCanvas.OPP_DRM_AD1, "Resume");
		// The ad screen has stopped the application loop, so AppState's thread is null.
		assertNull(get(AppState.class, "thread"));
		resume();
		waitForState(OPPDRMCanvas.OPP_DRM_NAG, "Buy", "Resume");
		resume();
		waitForState(OPPDRMCanvas.OPP_DRM_AD1);
	}

	@Test
	public void withoutAdsOnlyTheNagShows() throws Exception {
		launch(false, "OPP-DRM-AD-SUPPORT: 0");
		press("Start");
		waitForState(OPPDRMCanvas.OPP_DRM_NAG);
		resume();
		waitForState(OPPDRMCanvas.OPP_DRM_NAG);
	}

	@Test
	public void maxRunsExpireTheDemoForTheNextLaunchToo() throws Exception {
		// Mode 501 with a run limit of 2; ads are off, so only the nag interrupts.
		String[] jad = { "OPP-DRM-MODE: 501", "OPP-DRM-MAX-RUN-MODE-LIMIT: 2", "OPP-DRM-AD-SUPPORT: 0" };
		launch(false, jad);
		press("Start");
		waitForState(OPPDRMCanvas.OPP_DRM_NAG, "Buy", "Resume");
		// After the first demo run, byte 0 is still 0 and byte 1 is 1.
		assertArrayEquals(new byte[] { 0, 1 }, Arrays.copyOf(record("oppdrm"), 2));
		resume();
		waitForState(OPPDRMCanvas.OPP_DRM_DEMORUN_EXPIRED, "Buy", "Exit");
		assertEquals(1, record("oppdrm")[0]);
		// keepStores true reuses the record stores, so the stored expiry shows at once on the next
		// launch, with no Start pressed.
		launch(true, jad);
		waitForState(OPPDRMCanvas.OPP_DRM_DEMORUN_EXPIRED, "Buy", "Exit");
	}

	@Test
	public void maxDaysStoresTheFirstLaunchAndNagsOnce() throws Exception {
		long before = System.currentTimeMillis();
		launch(false, "OPP-DRM-MODE: 502", "OPP-DRM-MAX-DAYS-MODE-NAG-TIME: 300", "OPP-DRM-AD-SUPPORT: 0");
		// Bytes 2 to 9 hold a long, read big-endian as DataOutputStream writes it, and it must
		// fall between the times before and after launch.
		long started = java.nio.ByteBuffer.wrap(record("oppdrm"), 2, 8).getLong();
		assertTrue(started >= before && started <= System.currentTimeMillis());
		press("Start");
		waitForState(OPPDRMCanvas.OPP_DRM_NAG);
		resume();
		// Waits for the DRM canvas's own thread to end before reading its state.
		waitFor(() -> !((Thread) get(get(midlet, "_drmCanvas"), "_thread")).isAlive());
		assertEquals(OPPDRMCanvas.OPP_DRM_DEMORUN_PERIOD, state());
	}

	@Test
	public void maxDaysPastTheLimitExpiresAtLaunch() throws Exception {
		store("oppdrm", out -> {
			out.writeBoolean(false);
			out.writeByte(0);
			// Three days before now, past the two-day limit given at launch.
			out.writeLong(System.currentTimeMillis() - 3 * 86400000L);
		});
		launch(true, "OPP-DRM-MODE: 502", "OPP-DRM-MAX-DAYS-MODE-LIMIT: 2");
		waitForState(OPPDRMCanvas.OPP_DRM_DEMORUN_EXPIRED, "Buy", "Exit");
		assertEquals(1, record("oppdrm")[0]);
	}
}
