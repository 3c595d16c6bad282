import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the language files (*.lng) of a directory
 */
public class LangFileFilter implements FileFilter {
	public boolean accept(File f) {
		// The match is case-sensitive, so "x.LNG" is rejected. Directories whose names end in .lng
		// pass as well.
		return f.getName().endsWith(".lng");
	}
}
