import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs OPPDRMWrapper in MicroEmulator (headless, memory record stores) with a test JAD, and
 * drives it as a user would: soft-key commands, keys, and what the display shows.
 */
public class Phone {
	static Common emulator = (Common) get(new Headless(), "emulator");
	static OPPDRMWrapper midlet;

	/** Launches the MIDlet with these JAD lines ("Name: value"); keepStores keeps the record stores. */
	static void launch(boolean keepStores, String... jadLines) throws Exception {
		File jad = File.createTempFile("test", ".jad");
		jad.deleteOnExit();
		try (PrintWriter out = new PrintWriter(jad)) {
			out.println("MIDlet-1: Test,,OPPDRMWrapper");
			if (!Arrays.toString(jadLines).contains("OPP-DRM-TIME")) out.println("OPP-DRM-TIME: 300");
			for (String line : jadLines) out.println(line);
		}
		List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--propertiesjad", jad.getPath(), "OPPDRMWrapper"));
		emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (!keepStores) emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		AppState.display = null;
		AppState.loaded = false;
		emulator.initMIDlet(true);
		midlet = (OPPDRMWrapper) MIDletBridge.getCurrentMIDlet();
	}

	/** Empties the record stores and gives this one the record that its writer writes. */
	static void store(String name, Record writer) throws Exception {
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writer.write(new DataOutputStream(bytes));
		emulator.getRecordStoreManager().openRecordStore(name, true).addRecord(bytes.toByteArray(), 0, bytes.size());
	}

	interface Record {
		void write(DataOutputStream out) throws Exception;
	}

	/** The first record of a record store. */
	static byte[] record(String store) throws Exception {
		return emulator.getRecordStoreManager().openRecordStore(store, false).enumerateRecords(null, null, false).nextRecord();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** The DRM canvas's screen state. */
	static int state() {
		return (Integer) get(get(midlet, "_drmCanvas"), "drmState");
	}

	/** Waits for the DRM canvas's state and, if given, for it to show with these soft keys. */
	static void waitForState(int state, String... labels) {
		waitFor(() -> get(midlet, "_drmCanvas") != null && state() == state
				&& (labels.length == 0 || labels().equals(Arrays.asList(labels))));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The soft keys of the DRM canvas while it shows, sorted; copied, as the canvas changes them as it paints. */
	static List<String> labels() {
		List<String> labels = new ArrayList<>();
		if (display() != null && display().getCurrentUI() != null && current() == get(midlet, "_drmCanvas"))
			for (Object ui : new ArrayList<>(display().getCurrentUI().getCommandsUI())) labels.add(((CommandUI) ui).getCommand().getLabel());
		Collections.sort(labels);
		return labels;
	}

	/** Presses the soft key with this label on the current screen. */
	static void press(String label) {
		waitFor(() -> labels().contains(label));
		for (Object ui : new ArrayList<>(display().getCurrentUI().getCommandsUI())) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) display().commandAction(command, current());
		}
	}

	/** Presses a key once the canvas has handled the last one (it keeps one key at a time). */
	static void key(int keyCode) {
		waitFor(() -> (Integer) get(current(), "_keyPressed") == -999);
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static boolean ended() {
		return (Boolean) get(midlet, "destroyed");
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A field of the object (or, given a class, a static field) or of its superclasses, whatever its access. */
	static Object get(Object target, String name) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A loopback HTTP server that keeps each request's URI and body and gives this answer. */
	static class Server {
		final List<String> requests = new Vector<>();
		final List<byte[]> bodies = new Vector<>();
		final HttpServer http;
		int delay = 0;

		Server(int code, String header, byte[] body) throws Exception {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", exchange -> {
				requests.add(exchange.getRequestURI().toString());
				bodies.add(exchange.getRequestBody().readAllBytes());
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				if (header != null) exchange.getResponseHeaders().add("X-MRC-LicenseCode", header);
				exchange.sendResponseHeaders(code, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			http.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}
	}
}
