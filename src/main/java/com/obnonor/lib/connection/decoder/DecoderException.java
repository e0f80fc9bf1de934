package com.obnonor.lib.connection.decoder;

/**
 * A part of an MJPEG stream could not be read.
 */
public class DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecoderException(Throwable cause) {
		super(cause);
	}
}
