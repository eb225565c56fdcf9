package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File helpers. Its class loader also finds the resources shipped with the main code
 * (BuildUtils.copyFileFromJar).
 */
public class FileUtils {

	/** Copies src and everything under it to dest, replacing files that exist there. */
	public static void copyDir(File src, File dest) throws IOException {
		Path from = src.toPath();
		Path to = dest.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
