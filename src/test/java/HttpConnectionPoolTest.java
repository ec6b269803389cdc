/*
 * Calls HttpConnectionPool's static methods against Phone's loopback Server, which records each
 * request URI and body. The second argument of sendRequest is a slot number that getContentLength,
 * readStatusAndLength, readData and cancel take again to reach the same reply.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Job 13: HttpConnectionPool against a loopback HTTP server. */
public class HttpConnectionPoolTest extends Phone {

	/**
	 * Builds a reply as readStatusAndLength reads it: a 4-byte status, a 4-byte length, then the
	 * data, so ten data bytes make 18 bytes in all.
	 */
	static byte[] reply(int status, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(status);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	@Test
	public void sendRequestPostsTheBodyAndBlobsAndReturnsTheCode() throws Exception {
		Server server = new Server(201, null, new byte[0]);
		// With a query the URI gets it after "?", and the body is the text's bytes followed by
		// both blobs.
		assertEquals(201, HttpConnectionPool.sendRequest(3, 1, server.url("/up"), "a=1", "x=y", new byte[] { 1, 2 }, new byte[] { 3 }));
		// With first argument 1 the text is preceded by its length in two bytes, so "hi" is sent
		// as 0, 2, 'h', 'i'.
		assertEquals(201, HttpConnectionPool.sendRequest(1, 1, server.url("/up"), null, "hi", new byte[] { 1 }, null));
		assertEquals("/up?a=1", server.requests.get(0));
		assertArrayEquals(new byte[] { 'x', '=', 'y', 1, 2, 3 }, server.bodies.get(0));
		assertArrayEquals(new byte[] { 0, 2, 'h', 'i', 1 }, server.bodies.get(1));
	}

	@Test
	public void replyIsReadInChunks() throws Exception {
		byte[] reply = reply(0, "0123456789".getBytes());
		Server server = new Server(200, null, reply);
		assertEquals(200, HttpConnectionPool.sendRequest(3, 2, server.url("/get"), null, null, null, null));
		// The content length covers the whole reply, header bytes included, while
		// readStatusAndLength returns only the data length of 10.
		assertEquals(reply.length, HttpConnectionPool.getContentLength(2, 0));
		assertEquals(10, HttpConnectionPool.readStatusAndLength(2, 0));
		byte[] buffer = new byte[10];
		// readData returns the running total read so far: 4, then 8, then 10 when the buffer's end
		// is reached.
		assertEquals(4, HttpConnectionPool.readData(2, buffer, 4));
		assertEquals(8, HttpConnectionPool.readData(2, buffer, 4));
		assertEquals(10, HttpConnectionPool.readData(2, buffer, 4));
		assertArrayEquals("0123456789".getBytes(), buffer);
	}

	@Test
	public void nonZeroStatusAndCancel() throws Exception {
		Server server = new Server(200, null, reply(3, new byte[0]));
		HttpConnectionPool.sendRequest(3, 2, server.url("/get"), null, null, null, null);
		// A non-zero status comes back negated: status 3 gives -3.
		assertEquals(-3, HttpConnectionPool.readStatusAndLength(2, 0));
		HttpConnectionPool.sendRequest(3, 2, server.url("/get"), null, null, null, null);
		HttpConnectionPool.cancel(2, true);
		// After cancel the read gives -20 in place of a length.
		assertEquals(-20, HttpConnectionPool.readStatusAndLength(2, 0));
	}

	@Test(timeout = 5000)
	public void fieldsArePickedFromTheReply() {
		assertEquals("x", HttpConnectionPool.parseFieldAfter("id=7|name=x|", "name="));
		assertNull(HttpConnectionPool.parseFieldAfter("id=7|", "name="));
		// parseFieldBefore returns the text between the preceding '|' and the marker.
		assertEquals("12", HttpConnectionPool.parseFieldBefore("id=7|12:ok|", ":ok"));
		// the last field needs no closing separator, and the first none before it
		assertEquals("x", HttpConnectionPool.parseFieldAfter("id=7|name=x", "name="));
		assertEquals("12", HttpConnectionPool.parseFieldBefore("id=7|12:ok", ":ok"));
		assertEquals("12", HttpConnectionPool.parseFieldBefore("12:ok", ":ok"));
	}
}
