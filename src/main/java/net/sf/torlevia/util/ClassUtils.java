package net.sf.torlevia.util;

/**
 * Where the Java classes that scripts may call are found: the folder of their sources under each
 * script root and the text file listing the exposed classes.
 */
public class ClassUtils {
	private static String exposedJavaClassesTxtFile = "exposed_classes.txt";
	private static String javaDirName = "java";
	private static String[] scriptRoots = new String[0];

	public static void setExposedJavaClassesTxtFile(String fileName) {
		exposedJavaClassesTxtFile = fileName;
	}

	public static void setJavaDirName(String dirName) {
		javaDirName = dirName;
	}

	public static void setScriptRoots(String[] roots) {
		scriptRoots = roots;
	}
}
