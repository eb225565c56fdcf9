package in.co.torlevia.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.util.Utils;

/**
 * Names of the functions defined in the custom-functions scripts of flowchart projects, per file.
 */
public class Metadata {
	private static final Pattern FUNCTION = Pattern.compile("function\\s+([A-Za-z_$][\\w$]*)\\s*\\(");
	private static final Map<String, List<String>> functionsByFile = new ConcurrentHashMap<String, List<String>>();

	/** Reads the script again and records the functions it defines; an unreadable file has none. */
	public static void parse(String filePath) {
		String path = Utils.makePathOSIndependent(filePath);
		String content = Utils.readFileAsString(filePath);
		if (content == null) {
			functionsByFile.remove(path);
			return;
		}
		List<String> names = new ArrayList<String>();
		Matcher m = FUNCTION.matcher(content);
		while (m.find()) {
			names.add(m.group(1));
		}
		functionsByFile.put(path, names);
	}
}
