package net.sf.torlevia.util;

/**
 * A file outside the folders the server may touch, or one that could not be read or written.
 */
public class FileAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FileAccessException(String message) {
		super(message);
	}

	public FileAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
