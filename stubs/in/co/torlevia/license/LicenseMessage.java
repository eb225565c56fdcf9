/*
 * Stand-in for the licence module, which cannot be had here. It holds no key and no cipher:
 * encrypt always refuses, and its callers then keep the plain run key.
 */
package in.co.torlevia.license;

public class LicenseMessage {

	public byte[] encrypt(String message) throws Exception {
		throw new UnsupportedOperationException("The licence module is not available");
	}
}
