import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Reads points from a text file with one point per line and the columns split by a separator
 */
public class CSVFileReader {
	private File file = null;

	public CSVFileReader(File file) {
		this.file = file;
	}

	/**
	 * Reads the points of the file. Columns are counted from 1; lines without the columns or
	 * with text instead of numbers (e.g. a header) are skipped.
	 * @param separator separator of the columns, a blank one also takes a run of blanks
	 * @param colPkt column of the point number
	 * @param colX column of x
	 * @param colY column of y
	 * @param colZ column of z, null for 2D points
	 * @return the points or null if the file cannot be read
	 */
	public Vector<Point23> getPointsFromFile(String separator, Integer colPkt, Integer colX, Integer colY, Integer colZ) {
		Vector<Point23> points = new Vector<Point23>();
		boolean isBlank = separator.trim().isEmpty();
		// Pattern.quote makes the separator literal, so "." or "|" are not treated as regex
		// syntax. A blank separator gets "+", so "1   2.5  3.0" splits into three columns.
		String regex = Pattern.quote(separator) + (isBlank ? "+" : "");
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// The line is trimmed for blank separators, so leading blanks do not create an
				// empty first column. The limit -1 keeps trailing empty columns.
				String[] cols = (isBlank ? line.trim() : line).split(regex, -1);
				try {
					String pkt = cols[colPkt - 1].trim();
					double x = Double.parseDouble(cols[colX - 1].trim());
					double y = Double.parseDouble(cols[colY - 1].trim());
					// The name is checked after both coordinates parse, so a line with numbers but
					// no point name is skipped too.
					if (pkt.isEmpty())
						continue;
					if (colZ == null)
						points.add(new Point23(pkt, x, y));
					else
						points.add(new Point23(pkt, x, y, Double.parseDouble(cols[colZ - 1].trim())));
				} catch (RuntimeException e) {
					// Zeile ohne Punkt (leer, Kopfzeile, fehlende Spalten)
				}
			}
		} catch (IOException e) {
			System.err.println(e);
			// A read error discards any points read so far.
			return null;
		}
		return points;
	}
}
