import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract screen: the scene and every dialog extend it.
 * Holds the canvas reference, the screen size and the string table helpers.
 */
public abstract class BaseScreen {

	/** The one canvas, set by DisplayManager. */
	public static DisplayManager canvas;

	/** Screen size, set by DisplayManager's constructor. */
	public static int screenWidth, screenHeight, centerX, centerY;

	/** String table, loaded from text.txt by DisplayManager. */
	public static String[] strings;

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/** Text number id, "" if absent. */
	public static String text(int id) {
		if (strings == null || id < 0 || id >= strings.length || strings[id] == null)
			return "";
		return strings[id];
	}

	/** Text id with {0} replaced by a. */
	public static String format(int id, String a) {
		return format(id, new String[] { a });
	}

	/** Text id with {0}, {1}, ... replaced by the arguments. */
	public static String format(int id, String[] args) {
		String s = text(id);
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '{') {
				int end = s.indexOf('}', i);
				if (end > i + 1) {
					int n = -1;
					try {
						n = Integer.parseInt(s.substring(i + 1, end));
					} catch (NumberFormatException e) {
					}
					if (n >= 0) {
						if (n < args.length && args[n] != null)
							sb.append(args[n]);
						i = end + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Breaks s into rows no wider than width: at line breaks, otherwise at the
	 * row's last space, or at any character in text without spaces (CJK).
	 * Returns at least one row ("" for an empty text).
	 */
	public static String[] wrapText(String s, int width, Font font) {
		Vector rows = new Vector();
		StringBuffer row = new StringBuffer();
		int rowWidth = 0;
		int len = s == null ? 0 : s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				rows.addElement(row.toString());
				row.setLength(0);
				rowWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (rowWidth + w > width && row.length() > 0) {
				if (c == ' ') {
					rows.addElement(row.toString());
					row.setLength(0);
					rowWidth = 0;
					continue;
				}
				// words with spaces move whole to the next row; CJK text breaks anywhere
				String text = row.toString();
				int space = text.lastIndexOf(' ');
				String rest = "";
				if (space > 0) {
					rest = text.substring(space + 1);
					text = text.substring(0, space);
				}
				rows.addElement(text);
				row.setLength(0);
				row.append(rest);
				rowWidth = font.stringWidth(rest);
			}
			row.append(c);
			rowWidth += w;
		}
		if (row.length() > 0 || rows.size() == 0)
			rows.addElement(row.toString());
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}
}
