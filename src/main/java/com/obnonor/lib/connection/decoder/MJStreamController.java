package com.obnonor.lib.connection.decoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Cuts a multipart/x-mixed-replace body into its parts:
 * "--boundary", header lines, an empty line, then the JPEG. A part with a Content-Length header is
 * read by that length; one without is read up to the next boundary line.
 */
public class MJStreamController {

	private InputStream mStream;
	private String mBoundaryPrefix;
	// The first boundary line seen, e.g. "--myboundary"
	private String mBoundary = null;
	// True when the boundary line of the next part has already been read
	private boolean mAtHeaders = false;

	public MJStreamController(InputStream is, String boundaryPrefix) {
		mStream = new BufferedInputStream(is);
		mBoundaryPrefix = boundaryPrefix;
	}

	/**
	 * Returns the body of the next part, or null when the stream ends before a whole part.
	 */
	public byte[] getMJSequence() throws DecoderException {
		try {
			String line;
			if (!mAtHeaders) {
				do {
					line = readLine();
					if (line == null) {
						return null;
					}
				} while (!line.startsWith(mBoundaryPrefix));
				if (mBoundary == null) {
					mBoundary = line;
				}
			}
			mAtHeaders = false;

			int length = -1;
			while ((line = readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			if (line == null) {
				return null;
			}
			return length >= 0 ? readBytes(length) : readUntilBoundary();
		} catch (IOException e) {
			throw new DecoderException(e);
		} catch (NumberFormatException e) {
			throw new DecoderException(e);
		}
	}

	public void closeMJStream() {
		try {
			mStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One line without its line end, or null at the end of the stream.
	 */
	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = mStream.read()) != -1 && c != '\n') {
			sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString().trim();
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] data = new byte[length];
		int n = 0;
		while (n < length) {
			int r = mStream.read(data, n, length - n);
			if (r < 0) {
				return null;
			}
			n += r;
		}
		return data;
	}

	/**
	 * Reads up to the line end before the next boundary line and reads that line too.
	 */
	private byte[] readUntilBoundary() throws IOException {
		byte[] delimiter = ("\n" + mBoundary).getBytes("ISO-8859-1");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int matched = 0;
		int c;
		while ((c = mStream.read()) != -1) {
			body.write(c);
			// '\n' appears only at the start of the delimiter, so a mismatch restarts there.
			if (c == delimiter[matched]) {
				matched++;
			} else {
				matched = c == '\n' ? 1 : 0;
			}
			if (matched == delimiter.length) {
				readLine();
				mAtHeaders = true;
				byte[] all = body.toByteArray();
				int end = all.length - delimiter.length;
				if (end > 0 && all[end - 1] == '\r') {
					end--;
				}
				return Arrays.copyOf(all, end);
			}
		}
		return null;
	}
}
