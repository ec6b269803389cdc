/*
 * Keeps a static pool of five HTTP connection slots as parallel arrays of connections, output
 * streams and input streams. sendRequest picks a slot from a rolling counter, records it in
 * slotMap under the caller's thread id, POSTs the body and leaves the response stream open.
 * readStatusAndLength or getContentLength then sets the shared offset, remaining and contentLength
 * fields, and readData drains the body in chunks and closes the slot when it is done. Those read
 * fields and the cancelled flag are single statics, so they hold the state of one transfer at a
 * time.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnectionPool {
	static int poolSize = 5;
	public static HttpConnection[] connections = new HttpConnection[poolSize];
	public static DataOutputStream[] outputStreams = new DataOutputStream[poolSize];
	public static DataInputStream[] inputStreams = new DataInputStream[poolSize];
	/**
	 * Indexed by threadId % poolSize and holds the slot last given to that thread id; every read
	 * method finds its slot through it.
	 */
	public static int[] slotMap = new int[poolSize];
	public static int requestCounter = 0;
	
	/**
	 * Polled between steps and cleared at the start of each sendRequest.
	 */
	public static boolean cancelled = false;

	// HTTP response code on success
	// -1 Failed to open resource
	// -2 Failed to open output stream
	// -3 Failed to write to the output stream
	// -4 Failed to open input stream
	// -9 Failed to connect to the server
	// -20 Cancelled

	public static final int sendRequest(int method, int threadId, String url, String headers, String request, byte[] blob1, byte[] blob2) {
		// Moved forward before each step, so the catch block returns the code of the step that
		// threw.
		int errorCode = -1;
		// Zero makes closeSlot use requestCounter % poolSize, which is the previous request's
		// slot, because the counter has not been incremented yet.
		closeSlot(0);
		cancelled = false;
		requestCounter++;
		// Slots rotate with the counter, so a counter of 7 gives slot 2.
		int slotId = requestCounter % poolSize;
		slotMap[threadId % poolSize] = slotId;
		if (headers == null) {
			headers = "";
		}
		try {
			// Open connection
			connections[slotId] = (HttpConnection) Connector.open(url + "?" + headers);
			// Set connection properties
			connections[slotId].setRequestMethod(HttpConnection.POST);
			connections[slotId].setRequestProperty("User-Agent", "Flirt/1.0");
			int length = 0;
			if (request != null) {
				// Method 3 writes each char as one byte, so its length is the char count.
				if (method == 3) {
					length = request.length();
				} else {
					// writeUTF: a 2-byte length, then 1 byte for 0x01-0x7F, 3 above 0x7FF, else 2
					length = 2;
					for (int i = 0; i < request.length(); i++) {
						char c = request.charAt(i);
						// For "aé€", 'a' counts 1, 'é' (0xE9) counts 2 and '€' (0x20AC) counts 3,
						// plus the 2-byte prefix, for a total of 8; char 0 counts 2.
						length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
					}
				}
			}
			if (blob1 != null && blob1.length != 0) {
				length += blob1.length;
			}
			if (blob2 != null && blob2.length != 0) {
				length += blob2.length;
			}
			// The declared length must equal the bytes written below.
			connections[slotId].setRequestProperty("Content-Length", Integer.toString(length));
			if (method == 3) {
				connections[slotId].setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			} else {
				connections[slotId].setRequestProperty("Content-Type", "text/plain");
			}
			// A cancelled request returns without closing its slot; the next sendRequest or
			// releaseSlot closes it.
			if (cancelled) {
				return -20;
			}
			// Open output stream
			errorCode = -2;
			outputStreams[slotId] = connections[slotId].openDataOutputStream();
			// Send data
			errorCode = -3;
			if (cancelled) {
				return -20;
			}
			if (request != null) {
				if (method == 3) {
					for (int i = 0; i < request.length(); i++) {
						// write(int) keeps only the low byte of each char.
						outputStreams[slotId].write(request.charAt(i));
					}
				} else {
					outputStreams[slotId].writeUTF(request);
				}
			}
			if (blob1 != null && blob1.length != 0) {
				outputStreams[slotId].write(blob1, 0, blob1.length);
			}
			if (cancelled) {
				return -20;
			}
			if (blob2 != null && blob2.length != 0) {
				outputStreams[slotId].write(blob2, 0, blob2.length);
			}
			if (cancelled) {
				return -20;
			}
			// The body is finished before getResponseCode is asked for.
			outputStreams[slotId].close();
			outputStreams[slotId] = null;
			// Get response code
			errorCode = -9;
			int responseCode = connections[slotId].getResponseCode();
			if (cancelled) {
				return -20;
			}
			// Open input stream for the caller
			errorCode = -4;
			inputStreams[slotId] = connections[slotId].openDataInputStream();
			if (cancelled) {
				return -20;
			}
			// The input stream stays open for the read methods.
			return responseCode;
		} catch (Exception e) {
		}
		closeSlot(slotId);
		return errorCode;
	}

	private static final void closeSlot(int slotId) {
		// A zero id means the slot of the latest request.
		if (slotId == 0) {
			slotId = requestCounter % poolSize;
		}
		try {
			if (outputStreams[slotId] != null) {
				outputStreams[slotId].close();
			}
		} catch (Exception e) {
		}
		try {
			if (inputStreams[slotId] != null) {
				inputStreams[slotId].close();
			}
		} catch (Exception e) {
		}
		try {
			if (connections[slotId] != null) {
				connections[slotId].close();
			}
		} catch (Exception e) {
		}
		connections[slotId] = null;
		outputStreams[slotId] = null;
		inputStreams[slotId] = null;
	}

	public static final void releaseSlot(int slotId) {
		if (slotId != 0) {
			// A nonzero id is a thread id and is resolved through slotMap.
			slotId = slotMap[slotId % poolSize];
		}
		closeSlot(slotId);
	}

	public static final void cancel(int slotId, boolean killNetInput) {
		// Only raises the flag; the running transfer notices it at its next check.
		cancelled = true;
	}

	public static int remaining, offset, contentLength;

	/**
	 * Reads the status code and the content length from the stream
	 * 
	 * @param slotId
	 * @return -1 Error in transmission -20 Cancelled negated status on a
	 *         non-zero status Positive Content Length (bytes)
	 */
	public static int readStatusAndLength(int slotId, int offsetTemp) {
		slotId = slotMap[slotId % poolSize];
		if (cancelled) {
			return -20;
		}
		int status;
		try {
			if (inputStreams[slotId] != null) {
				// When there is no stream, offset is left unchanged and readInt throws, which
				// gives -1.
				offset = offsetTemp;
			}
			status = inputStreams[slotId].readInt();
			contentLength = inputStreams[slotId].readInt();
			if (contentLength < 0) {
				// A negative length forces status 2, so the method returns -2.
				status = 2;
			}
		} catch (Exception e) {
			closeSlot(slotId);
			return -1;
		}
		if (cancelled) {
			return -20;
		}
		if (status != 0) {
			closeSlot(slotId);
			// A status of 5 returns -5, with the slot closed.
			return -status;
		}
		remaining = contentLength;
		return contentLength;
	}

	public static int getContentLength(int slotId, int offsetTemp) {
		slotId = slotMap[slotId % poolSize];
		if (cancelled) {
			return -20;
		}
		try {
			if (connections[slotId] != null) {
				offset = offsetTemp;
			}
			contentLength = (int) connections[slotId].getLength();
			// getLength is -1 when the length is unknown, and that case also returns -1.
			if (contentLength <= 0) {
				return -1;
			}
			remaining = contentLength;
			return contentLength;
		} catch (Exception e) {
		}
		closeSlot(slotId);
		return -1;
	}

	public static int readData(int slotId, byte[] buffer, int readSize) {
		slotId = slotMap[slotId % poolSize];
		int totalRead = 0;
		int readLength = 0;
		// Fills buffer from the shared offset until readSize bytes are read or the body ends. With
		// contentLength 600 and readSize 256, successive calls return 256, 512 and then 600, and
		// the last call closes the slot.
		while (remaining > 0) {
			try {
				if (cancelled) {
					return -20;
				}
				readLength = inputStreams[slotId].read(buffer, offset, remaining < readSize ? remaining : readSize);
			} catch (Exception e) {
				closeSlot(slotId);
				readLength = -1;
			}
			if (readLength == -1) {
				return -1;
			}
			offset += readLength;
			remaining -= readLength;
			totalRead += readLength;
			if (totalRead >= readSize || remaining == 0) {
				break;
			}
		}
		if (remaining == 0) {
			closeSlot(slotId);
			return contentLength;
		}
		return contentLength - remaining;
	}

	public static String parseFieldAfter(String source, String search) {
		if (search == null || source == null) {
			return null;
		}
		int pos = source.indexOf(search);
		if (pos < 0) {
			return null;
		}
		pos += search.length();
		// Takes the text after the first match, up to the next '|' or the end, so "a=1|b=2" with
		// "b=" gives "2".
		int end = source.indexOf('|', pos);
		return source.substring(pos, end < 0 ? source.length() : end);
	}

	public static String parseFieldBefore(String source, String search) {
		if (source == null || search == null) {
			return null;
		}
		int pos = source.indexOf(search);
		if (pos < 0) {
			return null;
		}
		int last = -1;
		int pos2 = source.indexOf('|');
		// Find the last '|' separator before the match
		while (pos2 >= 0 && pos2 < pos) {
			last = pos2;
			pos2 = source.indexOf('|', last + 1);
		}
		return source.substring(last + 1, pos);
	}

}
