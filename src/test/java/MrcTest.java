/*
 * Exercises the online licence check through LicenseManager, either as OPPDRMWrapper creates it at
 * launch from the OPP-MRC-ENABLE, MRC-VerifyUrl and QPassId JAD lines or as built directly.
 * Phone's Server plays the licence server, answering with a code in the X-MRC-LicenseCode header
 * or in the body. The cases read the resulting licence state, the first byte stored in "oppmrc"
 * and whether the DRM canvas was created.
 */
import static org.junit.Assert.*;

import opp.mrc.LicenseManager;
import opp.mrc.MissingMRCPropertyException;

import org.junit.Test;

/** Jobs 11 and 12: the online licence check, as OPPDRMWrapper runs it, and its branches. */
public class MrcTest extends Phone {

	/**
	 * Puts the three required MRC lines first and the caller's lines after them, then returns the
	 * manager that the MIDlet built.
	 */
	static LicenseManager check(boolean keepStores, String url, String... jadLines) throws Exception {
		String[] lines = new String[jadLines.length + 3];
		System.arraycopy(jadLines, 0, lines, 3, jadLines.length);
		lines[0] = "OPP-MRC-ENABLE: 1";
		lines[1] = "MRC-VerifyUrl: " + url;
		lines[2] = "QPassId: game7";
		launch(keepStores, lines);
		return (LicenseManager) get(midlet, "_licenseManager");
	}

	@Test
	public void refusalStartsTheDemoAndIsStored() throws Exception {
		Server server = new Server(200, "901", "".getBytes());
		LicenseManager licence = check(false, server.url("/verify"));
		waitForState(OPPDRMCanvas.OPP_DRM_WELCOME, "Exit", "Start");
		// The request carries the QPassId as appId, fixed apiVer and sp values, and a numeric rnd.
		assertTrue(server.requests.get(0).matches("/verify\\?appId=game7&apiVer=1\\.1\\.0&sp=BB&rnd=\\d+"));
		assertEquals(LicenseManager.LICENSE_CANCELLED, licence.getLicenseState());
		assertEquals("Invalid License", get(get(licence, "checker"), "message"));
		// The refused state is also stored as the first byte of the oppmrc record.
		assertEquals(LicenseManager.LICENSE_CANCELLED, record("oppmrc")[0]);
	}

	@Test
	public void missingPropertyShowsNothing() throws Exception {
		// Each of the two launches leaves out one required property, and no manager is created
		// either way.
		launch(false, "OPP-MRC-ENABLE: 1", "QPassId: game7");
		assertNull(get(midlet, "_licenseManager"));
		launch(false, "OPP-MRC-ENABLE: 1", "MRC-VerifyUrl: http://127.0.0.1:1/verify");
		assertNull(get(midlet, "_licenseManager"));
		assertNull(get(midlet, "_drmCanvas"));
		try {
			new LicenseManager(midlet, false);
			fail();
		} catch (MissingMRCPropertyException e) {
			// The exception message names the missing property.
			assertEquals("QPassId", e.getMessage());
		}
	}

	@Test
	public void noAnswerLeavesTheLicenceUnvalidatedAndStartsTheDemo() throws Exception {
		// Nothing is expected to listen on loopback port 1, so no answer arrives.
		LicenseManager licence = check(false, "http://127.0.0.1:1/verify");
		waitForState(OPPDRMCanvas.OPP_DRM_WELCOME);
		assertEquals(LicenseManager.LICENSE_UN_VALIDATED, licence.getLicenseState());
	}

	@Test
	public void codeInTheBodyIsRead() throws Exception {
		// The code 903 is read from the body despite the space before it and the newline after it.
		LicenseManager licence = check(false, new Server(200, null, " 903\n".getBytes()).url("/verify"));
		assertEquals(LicenseManager.LICENSE_CANCELLED, licence.getLicenseState());
		assertNotNull(get(midlet, "_drmCanvas"));
	}

	@Test
	public void alwaysVerifyChecksAgainWithinTheCourtesyTime() throws Exception {
		// a licence stored as valid a moment ago: within the courtesy time no request is due
		store("oppmrc", out -> {
			out.writeByte(LicenseManager.LICENSE_VALID);
			out.writeLong(System.currentTimeMillis());
			out.writeLong(System.currentTimeMillis());
		});
		Server server = new Server(200, "902", "".getBytes());
		// Despite the fresh valid record, MRC-AlwaysVerify makes the check send exactly one
		// request.
		LicenseManager licence = check(true, server.url("/verify"), "MRC-AlwaysVerify: true");
		assertEquals(1, server.requests.size());
		assertEquals(LicenseManager.LICENSE_CANCELLED, licence.getLicenseState());
		assertNotNull(get(midlet, "_drmCanvas"));
	}

	@Test
	public void courtesyTimeAndCancel() throws Exception {
		Server server = new Server(200, "901", "".getBytes());
		server.delay = 1000;
		launch(false, "MRC-VerifyUrl: " + server.url("/verify"), "QPassId: game7");
		LicenseManager licence = new LicenseManager(midlet, false);
		// A negative courtesy time is stored as 0.
		licence.setCourtesyTime(-5);
		assertEquals(0, LicenseManager.courtesyTime);
		// validateLicense returns true at once, while the server's one-second delay keeps the
		// request pending.
		assertTrue(licence.validateLicense(false));
		waitFor(() -> server.requests.size() == 1);
		// Cancelling mid-request clears the worker, marks the manager done and leaves the licence
		// unvalidated, which isLicenseValid still accepts.
		licence.cancelAll(true);
		assertNull(get(get(licence, "checker"), "worker"));
		assertEquals(LicenseManager.STATE_DONE, licence.getStatus());
		assertEquals(LicenseManager.LICENSE_UN_VALIDATED, licence.getLicenseState());
		assertTrue(licence.isLicenseValid());
	}
}
