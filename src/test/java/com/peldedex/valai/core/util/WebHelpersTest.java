/*
 * Checks the JSP and servlet helpers against Spring mock objects for the request, response,
 * session and part. It covers role matching against a comma-separated list, base URL building, URI
 * and quote escaping, multipart detection, file upload and download, and flattening of parameter
 * maps. Saved files go into a JUnit temporary folder.
 */
package com.peldedex.valai.core.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

public class WebHelpersTest {

	/**
	 * A fresh folder is made for each test method and removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jspHelpers() {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("__role", "admin");
		// The session variant takes the role from the __role attribute.
		assertTrue(JSPUtils.isRoleMatch(session, "admin,user"));
		// A null list matches any role, "all" matches, and a "!admin" entry excludes that role
		// even alongside "all".
		assertTrue(JSPUtils.isRoleMatch(session, null));
		assertTrue(JSPUtils.isRoleMatch(session, "all"));
		assertFalse(JSPUtils.isRoleMatch(session, "all,!admin"));
		assertFalse(JSPUtils.isRoleMatch("guest", "admin,user"));
		// a role or "all" only counts as a whole word
		assertFalse(JSPUtils.isRoleMatch("admin", "superadmin,user"));
		assertFalse(JSPUtils.isRoleMatch("guest", "install"));

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/projects/list");
		req.setContextPath("/app");
		req.setServerName("tfc.example.test");
		req.setServerPort(8080);
		// A host other than localhost gets https, and localhost gets http; the port and the
		// context path are kept in both cases.
		assertEquals("https://tfc.example.test:8080/app", JSPUtils.getBaseURL(req));
		req.setServerName("localhost");
		assertEquals("http://localhost:8080/app", JSPUtils.getBaseURL(req));

		// The space becomes %20, and the non-ASCII é is encoded as its two UTF-8 bytes.
		assertEquals("a%20b%2Bc%26d%3D%C3%A9", JSPUtils.encodeURIComponent("a b+c&d=\u00e9"));
		// Quotes become \x27 and \x22 escapes.
		assertEquals("it\\x27s \\x22x\\x22", JSPUtils.escapeQuotes("it's \"x\""));
	}

	@Test
	public void uploadDownloadAndParameterHelpers() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		// With no content type at all, the request is not multipart; the match ignores case and
		// the parameters after the semicolon.
		assertFalse(Utils.isMultipartFormDataRequest(req));
		req.setContentType("application/json");
		assertFalse(Utils.isMultipartFormDataRequest(req));
		req.setContentType("Multipart/Form-Data; boundary=xyz");
		assertTrue(Utils.isMultipartFormDataRequest(req));

		// 3000 bytes whose values wrap every 256, so truncation or reordering would show in the
		// comparisons.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		MockPart part = new MockPart("file", "dir/sub/report.csv", data);
		// The directory parts of the submitted file name are dropped.
		assertEquals("report.csv", Utils.getFileName(part));
		File saved = new File(tmp.getRoot(), Utils.getFileName(part));
		// The existing content must be replaced, not appended to, for the byte comparison below to
		// pass.
		Files.write(saved.toPath(), "old longer content to be replaced".getBytes(StandardCharsets.UTF_8));
		Utils.saveFilePart(part, saved.getPath());
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

		MockHttpServletResponse resp = new MockHttpServletResponse();
		Utils.writeFileToResponse(saved.getPath(), resp);
		assertArrayEquals(data, resp.getContentAsByteArray());

		req.addParameter("pName", "shop", "other");
		req.addParameter("id", "7");
		Map<String, String[]> params = new java.util.HashMap<>(req.getParameterMap());
		// An entry with no values is left out and a multi-valued entry keeps its first value,
		// which leaves two entries.
		params.put("empty", new String[0]);
		Map<String, String> map = Utils.getParameterMap(params);
		assertEquals(2, map.size());
		assertEquals("shop", map.get("pName"));
		assertEquals("7", map.get("id"));
	}
}
