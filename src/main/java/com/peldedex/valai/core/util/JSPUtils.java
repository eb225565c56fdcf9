/*
 * Helpers for JSP pages: checking a user's role against a role-list string, building the request's
 * base URL, a yes/no option list, URL component encoding and quote escaping. The session overload
 * of isRoleMatch reads the role from the "__role" attribute and then uses the string overload.
 */
package com.peldedex.valai.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JSPUtils {

	
	/**
	 * A null list allows everyone. Otherwise the role passes if it appears as a whole token or the
	 * list contains "all", and in both cases "!" plus the role is absent; e.g. role "guest"
	 * against "all,!guest" passes the "all" test but fails the exclusion, so the result is false.
	 */
	public static boolean isRoleMatch(String role, String roles) {
		if (roles == null) {
			return true;
		}
		
		if (containsRole(roles, role) && !roles.contains("!" + role)) {
			return true;
		}
		
		if (containsRole(roles, "all") && !roles.contains("!" + role)) {
			return true;
		}
		
		return false;
	}
	
	private static boolean containsRole(String roles, String role) {
		// The lookarounds make the role a whole token: it may not be preceded by a word character,
		// '!', '.' or '-', or followed by a word character, '.' or '-'. So "admin" is found in
		// "user,admin" but not in "superadmin", "!admin" or "admin-ro". Pattern.quote makes regex
		// characters in the role literal.
		return Pattern.compile("(?<![\\w!.-])" + Pattern.quote(role) + "(?![\\w.-])").matcher(roles).find();
	}
	
	public static boolean isRoleMatch(HttpSession session, String roles) {
		String role = (String)session.getAttribute("__role");
		// A session without a role matches only an unrestricted (null) list.
		if (role == null) {
			return roles == null;
		}
		return isRoleMatch(role, roles);
	}
	
	
	/*
	 * Returns scheme://host:port/context for the request.
	 * The scheme is switched to https unless running on localhost.
	 */
	public static String getBaseURL(HttpServletRequest req) {
		StringBuffer url = req.getRequestURL();
		String uri = req.getRequestURI();
		String ctx = req.getContextPath();
		String base = url.substring(0, url.length() - uri.length() + ctx.length());
		
		if (base.indexOf("localhost") == -1) {
			base = base.replace("http://", "https://");
		}
		return base;
	}
	
	public static List<KeyValue> getYesNoList() {
		List<KeyValue> list = new ArrayList<>();
		list.add(new KeyValue("Yes", Boolean.TRUE));
		list.add(new KeyValue("No", Boolean.FALSE));
		
		return list;
	}
	
	public static String encodeURIComponent(String s) {
	    try {
	        // URLEncoder writes spaces as "+"; replacing them with "%20" gives the form a path or
	        // JavaScript decoder expects.
	        return URLEncoder.encode(s, "UTF-8")
	                .replaceAll("\\+", "%20");
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	        // If UTF-8 is unavailable, the input is returned unencoded.
	        return s;
	    }
	}
	
	public static String escapeQuotes(String value) {
		// Quotes become \x27 and \x22 hex escapes, so the value can sit inside a JavaScript string
		// literal of either quote style.
		return value.replace("'", "\\x27").replace("\"", "\\x22");
	}
}
