/*
 * Collects strings into groups: add(a, b) puts a and b together, merging the groups either already
 * belongs to, and add(a) gives an unseen a its own group; a null a is ignored.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.List;

public class Grouper {

	public List<List<String>> groups = new ArrayList<>();

	public void add(String a, String b) {
		if (a == null) {
			return;
		}
		if (b == null) {
			List<String> ga = getGroup(a);
			if (ga == null) {
				groups.add(makeList(a));
			}
			return;
		}
		// Both lookups remove their group, and the merged or extended one is appended, so a
		// changed group moves to the end and getGroup(int) indices shift. If a and b already share
		// a group, the second lookup finds nothing and that group is re-added unchanged.
		List<String> ga = getGroup(a, true);
		List<String> gb = getGroup(b, true);
		if (ga == null && gb == null) {
			groups.add(makeList(a, b));
		} else if (gb == null) { /* ga is not null */
			if (ga.indexOf(b) == -1) {
				ga.add(b);
			}
			groups.add(ga);
		} else if (ga == null) { /* gb is not null */
			if (gb.indexOf(a) == -1) {
				gb.add(a);
			}
			groups.add(gb);
		} else { /* both ga and gb are not null */
			ga.addAll(gb);
			groups.add(ga);
		}
	}


	public static List<String> makeList(String a) {
		return makeList(a, null);
	}

	public static List<String> makeList(String a, String b) {
		List<String> list = new ArrayList<>();
		list.add(a);
		if (b != null) {
			list.add(b);
		}
		return list;
	}

	private List<String> getGroup(String a) {
		return getGroup(a, false);
	}

	private List<String> getGroup(String a, boolean remove) {
		if (a == null) {
			return null;
		}
		List<String> ar = null;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).indexOf(a) != -1) {
				ar = groups.get(i);
				if (remove) {
					groups.remove(i);
				}
				return ar;
			}
		}
		return null;
	}

	public void add(String a) {
		add(a, null);
	}

	public List<String> getGroup(int index) {
		return groups.get(index);
	}

	public int getGroupsCount() {
		return groups.size();
	}
}
