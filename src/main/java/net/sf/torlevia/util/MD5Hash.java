package net.sf.torlevia.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Hash {

	/** Lower-case hex MD5 of the file's bytes. */
	public String getMD5HexForFile(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			return DigestUtils.md5Hex(in);
		}
	}
}
