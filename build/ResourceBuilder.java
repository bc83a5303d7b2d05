/*
 * Builds every binary resource the game reads, taking text sources from the directory named by the
 * first argument and writing into the directory named by the second. main calls one producer per
 * resource, and each producer assembles its bytes in memory through a big-endian DataOutputStream
 * before write stores them under the resource's name. objects() fills OBJECT_COLOURS, which slot()
 * reads while images() runs, so objects must be built before images. levels() parses each level
 * once and feeds both its "/l" data block and its "/bd" map from that parse, so vertex indexes
 * agree between the two.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources from the readable sources in res/, in the formats the game's
 * readers parse: "/li", "/l0" and "/l1", "/f", "/i", "/vo", "/l", "/bd", "/bi" and the clips
 * "/s0" to "/s7". Art is not part of the game: images are plain single-colour placeholders
 * (tiles and glyphs take their shapes), the glyphs are drawn from a DejaVu font of Debian's
 * fonts-dejavu-core, the clips are silent.
 * Run: java build/ResourceBuilder.java res target/classes
 */
public class ResourceBuilder {
	/**
	 * font() loads this absolute path with Font.createFont, which throws if the file cannot be
	 * read; the build then stops after "li", "l0" and "l1" have already been written.
	 */
	static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
	/** The level ids that have hint rows, in the order SlotGameCanvas.menuIds lists them. */
	static final int[] MENU_IDS = {0, 36, 1, 2, 3, 27, 5, 21, 19, 6, 8, 15, 16, 28, 13, 14, 10, 22, 18, 25, 29};
	/**
	 * Every level map has this many rows: map() sizes its tile array as cols times ROWS, and
	 * whole() puts the lower bound at ROWS * 64 - 96, which is 864.
	 */
	static final int ROWS = 15;

	public static void main(String[] args) throws Exception {
		// Both arguments are required; with fewer, indexing args throws before anything is
		// written.
		Path src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		write(out, "li", languages());
		write(out, "l0", texts(src.resolve("texts_en.txt")));
		write(out, "l1", texts(src.resolve("texts_es.txt")));
		write(out, "f", font());
		// Must run before images(), because it records each object type's colour for slots 38 to
		// 77.
		write(out, "vo", objects(src.resolve("objects.txt")));
		write(out, "i", images());
		// Writes "l", "bd" and "bi" itself rather than returning bytes.
		levels(src.resolve("levels.txt"), out);
		// Eight identical silent clips, named "s0" to "s7".
		for (int id = 0; id < 8; id++) {
			write(out, "s" + id, silence());
		}
	}

	static void write(Path dir, String name, byte[] data) throws IOException {
		// Files.write with no options creates the file or truncates an existing one.
		Files.write(dir.resolve(name), data);
	}

	// ---- images -------------------------------------------------------------------------

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static BufferedImage plain(int w, int h, int rgb) {
		// TYPE_INT_RGB has no alpha channel, so every placeholder is fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** One image entry as SlotGameCanvas.decodeImage reads it: flags, length, PNG bytes. */
	static void entry(DataOutputStream out, BufferedImage img) throws IOException {
		byte[] data = png(img);
		// A PNG longer than an unsigned short can hold gets flag 8 and a four-byte length; for
		// example, 70000 bytes writes 8 then the int 70000, while 5000 bytes writes 0 then the
		// short 5000.
		if (data.length > 65535) {
			out.writeByte(8);
			out.writeInt(data.length);
		} else {
			out.writeByte(0);
			out.writeShort(data.length);
		}
		out.write(data);
	}

	static byte[] languages() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The language count comes first, then one font index byte per language, then one 240 x 28
		// image entry per language in the same order.
		out.writeByte(2);
		out.writeByte(0); // English: font "/f"
		out.writeByte(0); // Spanish: font "/f"
		entry(out, plain(240, 28, 0x2040C0));
		entry(out, plain(240, 28, 0xC02020));
		return b.toByteArray();
	}

	/** Width, height and colour of image slots 6 to 162; unlisted slots are 8 x 8 grey. */
	static int[] slot(int i) {
		if (i >= 38 && i <= 77) {
			// Slots 38 to 77 take the colour of object types 1 to 40: slot 38 uses type 1 and slot
			// 77 uses type 40. A type absent from objects.txt leaves 0, giving a black square.
			return new int[]{40, 40, OBJECT_COLOURS[i - 37]};
		}
		switch (i) {
			case 6: return new int[]{480, 256, 0x80C0FF};
			case 7: return new int[]{256, 64, 0x40A040};
			case 8: return new int[]{480, 800, 0x182838};
			case 9: return new int[]{400, 60, 0x3060A0};
			case 10: return new int[]{40, 40, 0xF0F0F0};
			case 11: return new int[]{30, 20, 0x404040};
			case 12: return new int[]{64, 48, 0x30A030};
			case 13: return new int[]{64, 48, 0xC03030};
			case 14: return new int[]{64, 48, 0xC0A030};
			case 15: return new int[]{16, 16, 0x404040};
			case 16: return new int[]{64, 48, 0x3070C0};
			case 17: case 18: return new int[]{24, 160, 0x303030};
			case 19: case 20: case 21: return new int[]{32, 92, 0x404850};
			case 22: return new int[]{58, 58, 0x708090};
			case 23: return new int[]{58, 58, 0xF0F0A0};
			case 24: return new int[]{58, 58, 0x303030};
			case 25: return new int[]{58, 58, 0x506070};
			case 27: case 28: return new int[]{66, 66, 0xFFE040};
			case 29: case 30: case 31: case 32: case 33: case 34: case 37: return new int[]{40, 40, 0xE0E0E0};
			case 35: case 36: return new int[]{24, 48, 0xF0F0F0};
			case 78: case 79: case 80: case 81: return new int[]{24, 24, 0xFFFF40};
			case 82: case 88: return new int[]{32, 32, 0xFF4040};
			case 86: case 94: return new int[]{16, 16, 0x202020};
			case 87: return new int[]{64, 48, 0xE07020};
			case 89: case 90: case 92: return new int[]{8, 32, 0x202020};
			case 91: return new int[]{8, 32, 0x40E040};
			case 93: return new int[]{8, 32, 0x606060};
			case 129: return new int[]{40, 40, 0x40E0A0};
			case 130: return new int[]{40, 40, 0xE0C040};
			case 131: return new int[]{40, 40, 0xFFE020};
			case 139: case 140: return new int[]{48, 48, 0xF0F0F0};
			case 153: case 154: case 155: return new int[]{24, 24, 0xFF2020};
			// Four growing squares: slot 156 is 48 pixels, 157 is 64, 158 is 80 and 159 is 96.
			case 156: case 157: case 158: case 159: return new int[]{48 + 16 * (i - 156), 48 + 16 * (i - 156), 0xFFFFC0};
			case 160: case 161: case 162: return new int[]{24, 24, 0xFFFFFF};
			default:
				// Slots 120 to 128 have no case labels, so they land here; 128 is darker than the
				// rest.
				if (i >= 120 && i <= 128) {
					return new int[]{32, 32, i == 128 ? 0x203040 : 0x607080};
				}
				// Every slot not matched above, such as 26, 83 to 85 or 141 to 152, gets an 8 x 8
				// grey square.
				return new int[]{8, 8, 0x808080};
		}
	}

	static byte[] images() throws IOException {
		// Seven fixed entries come first, then 157 slot entries, 164 images in all, in the exact
		// order written.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		entry(out, plain(300, 120, 0x2040C0)); // splash 1
		entry(out, plain(300, 120, 0x203040)); // splash 2
		entry(out, plain(60, 40, 0xE0E0E0)); // logo left
		entry(out, plain(60, 40, 0xE0E0E0)); // logo right
		entry(out, plain(40, 40, 0xFF8040)); // logo middle, three frames
		entry(out, plain(40, 40, 0xFFC040));
		entry(out, plain(40, 40, 0xFFFF40));
		for (int i = 6; i < 163; i++) {
			int[] s = slot(i);
			entry(out, plain(s[0], s[1], s[2]));
		}
		return b.toByteArray();
	}

	// ---- texts --------------------------------------------------------------------------

	static Properties props(Path file) throws IOException {
		Properties p = new Properties();
		// Reading through a UTF-8 Reader lets the Spanish file hold accented letters directly,
		// since Properties.load on a raw stream would read it as ISO-8859-1.
		try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** A counted list of strings with the checksum SlotGameCanvas.readStringArray checks. */
	static void strings(DataOutputStream out, List<String> list) throws IOException {
		// Layout: a short count, each string in modified UTF-8, then a short checksum.
		out.writeShort(list.size());
		// The checksum adds each string's first char and wraps at 16 bits; empty strings add
		// nothing. For example, "Go" and "" give 'G', which is 71.
		short sum = 0;
		for (String s : list) {
			out.writeUTF(s);
			if (s.length() > 0) {
				sum = (short) (sum + s.charAt(0));
			}
		}
		out.writeShort(sum);
	}

	static byte[] texts(Path file) throws IOException {
		Properties p = props(file);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// "title", "about" and every "name.N" key must exist: a missing key yields null, and
		// writeUTF(null) throws.
		out.writeUTF(p.getProperty("title"));
		out.writeUTF(p.getProperty("about"));
		List<String> table = new ArrayList<>();
		// Always exactly 75 entries; a missing "t.N" key becomes an empty string.
		for (int i = 0; i < 75; i++) {
			table.add(p.getProperty("t." + i, ""));
		}
		strings(out, table);
		List<String> names = new ArrayList<>();
		for (int i = 1; i <= 36; i++) {
			names.add(p.getProperty("name." + i));
		}
		strings(out, names);
		// One hint list per entry of MENU_IDS, in that order. Rows are read from 0 up to the first
		// missing index, so hint.5.0 and hint.5.1 without hint.5.2 give two rows, and any hint.5.3
		// is ignored. An id with no rows writes count 0 and checksum 0.
		for (int id : MENU_IDS) {
			List<String> rows = new ArrayList<>();
			for (int r = 0; p.getProperty("hint." + id + "." + r) != null; r++) {
				rows.add(p.getProperty("hint." + id + "." + r));
			}
			strings(out, rows);
		}
		return b.toByteArray();
	}

	// ---- font ---------------------------------------------------------------------------

	static final String SET1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static final String SET2 = "abcdefghijklmnopqrstuvwxyz";
	static final String SET3 = "0123456789.,:;!?'\"()-+/%&*#<>=¿¡@$[]";
	/**
	 * ACCENTED and BASES pair by position, for example á with a and Ñ with N, and STYLES follows
	 * the same order; all three hold 13 entries.
	 */
	static final String ACCENTED = "áéíóúÁÉÍÓÚñÑü";
	static final String BASES = "aeiouAEIOUnNu";
	/** Accent style per accented letter: 1 acute, 3 tilde, 4 diaeresis (drawn accents 0, 1, 2). */
	static final byte[] STYLES = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 4};
	/**
	 * These three accent glyphs are laid out after SET3 on every sheet, so each sheet has 26 + 26
	 * + 36 + 3 = 91 regions.
	 */
	static final String ACCENTS = "\u00b4\u02dc\u00a8";

	/** One font size: where each glyph and accent lies on its sheet. */
	static final class Sheet {
		/**
		 * Each region packs x << 24 | top << 16 | width << 8 | height, one byte per field.
		 */
		int[] regions;
		byte[] offsets;
		int lineHeight;
		int space;
		int height;
		Font font;
		int[] cx, cy;
	}

	static Sheet layout(Font font) {
		// The one-pixel image only supplies a Graphics2D from which FontMetrics can be obtained.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = probe.createGraphics();
		FontMetrics fm = g.getFontMetrics(font);
		String all = SET1 + SET2 + SET3 + ACCENTS;
		Sheet s = new Sheet();
		s.font = font;
		s.lineHeight = fm.getAscent() + fm.getDescent();
		s.space = fm.charWidth(' ');
		s.regions = new int[all.length()];
		s.offsets = new byte[all.length()];
		s.cx = new int[all.length()];
		s.cy = new int[all.length()];
		int x = 0, y = 0;
		for (int i = 0; i < all.length(); i++) {
			// A width of at least 1 gives even zero-width characters a cell of their own.
			int w = Math.max(1, fm.charWidth(all.charAt(i)));
			// Cells wrap to a new line when they would pass x 255, keeping the sheet 256 wide: at
			// x 240 a glyph 20 wide moves to (0, y + lineHeight).
			if (x + w > 255) {
				x = 0;
				y += s.lineHeight;
			}
			s.cx[i] = x;
			s.cy[i] = y;
			// Leaves a one-pixel gap between neighbouring cells.
			x += w + 1;
		}
		// Counts the last line as well, so render() allocates enough rows.
		s.height = y + s.lineHeight;
		// The ink rows of each glyph give its region and its offset from the line's top.
		BufferedImage ink = render(s, 0xFFFFFF);
		for (int i = 0; i < all.length(); i++) {
			int w = Math.max(1, fm.charWidth(all.charAt(i)));
			int top = -1, bottom = 0;
			for (int row = 0; row < s.lineHeight; row++) {
				for (int col = 0; col < w; col++) {
					// The glyphs are drawn in white, and only pixels with alpha above 40 count as
					// ink.
					if ((ink.getRGB(s.cx[i] + col, s.cy[i] + row) >>> 24) > 40) {
						if (top < 0) {
							top = row;
						}
						bottom = row;
					}
				}
			}
			// A glyph with no ink gets a one-row region at its cell's top with offset 0.
			if (top < 0) {
				top = 0;
				bottom = 0;
			}
			// Example: cx 10, cy 27, top 5, bottom 20, width 14 gives 10 << 24 | 32 << 16 | 14 <<
			// 8 | 16.
			s.regions[i] = s.cx[i] << 24 | (s.cy[i] + top) << 16 | w << 8 | (bottom - top + 1);
			s.offsets[i] = (byte) top;
		}
		g.dispose();
		return s;
	}

	static BufferedImage render(Sheet s, int rgb) {
		// Every colour is rendered from the same Sheet, so each colour's image matches the regions
		// that layout() measured.
		BufferedImage img = new BufferedImage(256, s.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// With antialiasing off, glyph pixels are either fully coloured or clear, so the ink scan
		// and the game see the same shapes.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(s.font);
		g.setColor(new Color(rgb));
		FontMetrics fm = g.getFontMetrics();
		String all = SET1 + SET2 + SET3 + ACCENTS;
		for (int i = 0; i < all.length(); i++) {
			// drawString takes a baseline, so the ascent is added to place each glyph's top at its
			// cell's top.
			g.drawString(String.valueOf(all.charAt(i)), s.cx[i], s.cy[i] + fm.getAscent());
		}
		g.dispose();
		return img;
	}

	/** The font table BitmapFont.load reads: fonts 0 to 5; font 1 has a second colour. */
	static byte[] font() throws Exception {
		Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE));
		Sheet big = layout(base.deriveFont(24f));
		Sheet small = layout(base.deriveFont(20f));
		// Font 0 uses the 24-point sheet; fonts 1 to 5 share one 20-point layout and differ only
		// in colour.
		Sheet[] sheets = {big, small, small, small, small, small};
		int[][] colours = {{0xFFFFE0}, {0x202020, 0x808080}, {0xFFFFFF}, {0xFFFFFF}, {0xFFFFFF}, {0xFFD040}};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Header: the font count, three character sets, two empty sets, the accent pairs and the
		// accent styles.
		out.writeByte(6);
		out.writeUTF(SET1);
		out.writeUTF(SET2);
		out.writeUTF(SET3);
		out.writeUTF("");
		out.writeUTF("");
		out.writeUTF(ACCENTED);
		out.writeUTF(BASES);
		out.writeByte(STYLES.length);
		out.write(STYLES);
		// imageBase is the index of each font's first image in the list written after the table.
		// It runs 0, 1, 3, 4, 5, 6, because font 1 owns two images, giving seven images in all.
		int imageBase = 0;
		for (int f = 0; f < sheets.length; f++) {
			Sheet s = sheets[f];
			out.writeByte(7); // sets one, two and three
			out.writeByte(s.lineHeight); // ascent: the whole line
			out.writeByte(1); // spacing
			out.writeByte(4); // padding
			out.writeByte(s.space);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(imageBase);
			// Stores the number of extra colours: 0 for every font except font 1, which stores 1.
			out.writeByte(colours[f].length - 1);
			imageBase += colours[f].length;
			out.writeByte(s.regions.length);
			for (int r : s.regions) {
				out.writeInt(r);
			}
			out.write(s.offsets);
		}
		// Images are written in the same font and colour order that imageBase counted.
		for (int f = 0; f < sheets.length; f++) {
			for (int c : colours[f]) {
				entry(out, render(sheets[f], c));
			}
		}
		return b.toByteArray();
	}

	// ---- objects ------------------------------------------------------------------------

	static final int[] OBJECT_COLOURS = new int[41];

	/** Outline points in 2-pixel units from a shape spec: box W H, circle R, poly x,y ... */
	static int[][] outline(String[] w, int at) {
		// Example: "box 40 24" gives corners at (±10, ±6).
		switch (w[at]) {
			case "box": {
				int hw = Integer.parseInt(w[at + 1]) / 4, hh = Integer.parseInt(w[at + 2]) / 4;
				return new int[][]{{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
			}
			case "circle": {
				// The circle becomes 8 points at 45-degree steps. "circle 20" gives r 10, with the
				// second point at (7, 7).
				int r = Integer.parseInt(w[at + 1]) / 2;
				int[][] p = new int[8][];
				for (int i = 0; i < 8; i++) {
					p[i] = new int[]{(int) Math.round(r * Math.cos(i * Math.PI / 4)), (int) Math.round(r * Math.sin(i * Math.PI / 4))};
				}
				return p;
			}
			default: {
				List<int[]> p = new ArrayList<>();
				// Polygon points are "x,y" tokens read up to the first token without a comma; each
				// is halved with truncation, so "-7,5" becomes (-3, 2).
				for (int i = at + 1; i < w.length && w[i].contains(","); i++) {
					String[] xy = w[i].split(",");
					p.add(new int[]{Integer.parseInt(xy[0]) / 2, Integer.parseInt(xy[1]) / 2});
				}
				return p.toArray(new int[0][]);
			}
		}
	}

	/** GameScreen.readPoints: a marker byte, a count and the points. */
	static void points(DataOutputStream out, int[][] p) throws IOException {
		// Each coordinate is written as one byte, so only its low 8 bits survive; points must stay
		// between -128 and 127.
		out.writeByte(0);
		out.writeByte(p.length);
		for (int[] q : p) {
			out.writeByte(q[0]);
			out.writeByte(q[1]);
		}
	}

	/** GameScreen.readShape: one filled polygon, or a disc for a round outline. */
	static void drawing(DataOutputStream out, int[][] p, boolean round, int colour) throws IOException {
		// The two leading bytes are written identically for both kinds, before the kind byte.
		out.writeByte(0);
		out.writeByte(1);
		if (round) {
			out.writeByte(1);
			out.writeInt(0xFF000000 | colour);
			out.writeByte(0);
			out.writeByte(0);
			// The disc has its centre at 0, 0. For a circle outline the first point is (r, 0), so
			// the radius byte is r / 2: "circle 20" gives 5.
			out.writeByte(Math.abs(p[0][0]) / 2);
			out.writeShort(0);
			out.writeShort(360);
			return;
		}
		// A polygon writes its edge count, its first point, then each later point followed by an
		// opaque colour. An empty outline throws on p[0].
		out.writeByte(0);
		out.writeByte(p.length - 1);
		out.writeByte(p[0][0]);
		out.writeByte(p[0][1]);
		for (int i = 1; i < p.length; i++) {
			out.writeByte(p[i][0]);
			out.writeByte(p[i][1]);
			out.writeInt(0xFF000000 | colour);
		}
	}

	static List<String[]> lines(Path file) throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			// Lines are trimmed, blank and "#" lines are dropped, and the rest are split on runs
			// of whitespace.
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				list.add(line.split("\\s+"));
			}
		}
		return list;
	}

	static byte[] objects(Path file) throws IOException {
		// "anchor" and "part" lines are set apart; every other line is a type line starting with
		// its numeric id. Type line: id, flag letters, a short value, two byte values, hex colour,
		// then the shape.
		List<String[]> types = new ArrayList<>(), anchors = new ArrayList<>(), parts = new ArrayList<>();
		for (String[] w : lines(file)) {
			(w[0].equals("anchor") ? anchors : w[0].equals("part") ? parts : types).add(w);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Each list's count is a single byte.
		out.writeByte(types.size());
		for (String[] w : types) {
			int flags = 0;
			for (char c : w[1].toCharArray()) {
				// Letters A, B, F, C, T, R and X map to bits 0 to 6 and unknown letters are
				// ignored; "FR" gives 4 | 32, which is 36. Bit 32 selects the disc drawing below.
				flags |= "ABFCTRX".indexOf(c) >= 0 ? 1 << "ABFCTRX".indexOf(c) : 0;
			}
			int colour = Integer.parseInt(w[5], 16);
			// The id indexes a 41-entry array, so ids must lie between 0 and 40.
			OBJECT_COLOURS[Integer.parseInt(w[0])] = colour;
			int[][] p = outline(w, 6);
			out.writeByte(flags);
			out.writeShort(Integer.parseInt(w[2]));
			out.writeByte(Integer.parseInt(w[3]));
			out.writeByte(Integer.parseInt(w[4]));
			out.writeInt(colour);
			points(out, p);
			drawing(out, p, (flags & 32) != 0, colour);
		}
		out.writeByte(anchors.size());
		for (String[] w : anchors) {
			out.writeByte(Integer.parseInt(w[1]));
			// Starting outline at the id token makes it an unknown shape word, so the anchor's
			// points are the "x,y" pairs that follow it.
			points(out, outline(w, 1));
		}
		out.writeByte(parts.size());
		for (String[] w : parts) {
			out.writeByte(Integer.parseInt(w[1]));
			// Part line: id, "1" for round, hex colour, shape, and optionally "|" followed by
			// "x,y" pairs.
			boolean round = w[2].equals("1");
			out.writeBoolean(round);
			int[][] p = outline(w, 4);
			points(out, p);
			drawing(out, p, round, Integer.parseInt(w[3], 16));
			// outline() at the bar reads the pairs after "|"; the part's own polygon also stops at
			// "|" because it has no comma. Without a bar, two zero points are written.
			int bar = java.util.Arrays.asList(w).indexOf("|");
			points(out, bar < 0 ? new int[][]{{0, 0}, {0, 0}} : outline(w, bar));
		}
		return b.toByteArray();
	}

	// ---- levels -------------------------------------------------------------------------

	/** Tile definitions: 0 to 21 the terrain blocks of GameScreen.loadLevel, 22 plain earth. */
	static final int EARTH = 22;

	static void levels(Path file, Path out) throws IOException {
		ByteArrayOutputStream l = new ByteArrayOutputStream(), bd = new ByteArrayOutputStream();
		DataOutputStream lo = new DataOutputStream(l), bo = new DataOutputStream(bd);
		// "/bd" opens with a single byte 1 before the per-level records.
		bo.writeByte(1);
		List<List<String[]>> blocks = new ArrayList<>();
		for (String[] w : lines(file)) {
			if (w[0].equals("level")) {
				blocks.add(new ArrayList<>());
			}
			// Each "level" line starts a new block and every line joins the latest block, so the
			// file must begin with a "level" line or this throws.
			blocks.get(blocks.size() - 1).add(w);
		}
		for (List<String[]> block : blocks) {
			Level level = new Level(block);
			byte[] a = level.data();
			// Both "/l" and "/bd" prefix each level's bytes with a short length, in file order.
			lo.writeShort(a.length);
			lo.write(a);
			byte[] m = level.map();
			bo.writeShort(m.length);
			bo.write(m);
		}
		write(out, "l", l.toByteArray());
		write(out, "bd", bd.toByteArray());
		ByteArrayOutputStream bi = new ByteArrayOutputStream();
		// "bi" holds a single image entry: the tile strip.
		entry(new DataOutputStream(bi), tiles());
		write(out, "bi", bi.toByteArray());
	}

	/** The block outlines of GameScreen.loadLevel in 16ths of half a tile. */
	static final int[][][] BLOCKS = new int[23][][];
	static {
		// Coordinates are in units where 16 is half a tile; tiles() doubles them into 64-pixel
		// cells.
		int[][] square = {{-16, -16}, {16, -16}, {16, 16}, {-16, 16}};
		for (int i = 0; i <= 9; i++) {
			BLOCKS[i] = square;
		}
		BLOCKS[10] = new int[][]{{-16, 16}, {16, -16}, {16, 16}};
		BLOCKS[11] = new int[][]{{-16, -16}, {16, -16}, {-16, 16}};
		BLOCKS[12] = new int[][]{{-16, -16}, {16, -16}, {16, 16}};
		BLOCKS[13] = new int[][]{{-16, -16}, {16, 16}, {-16, 16}};
		BLOCKS[14] = new int[][]{{-16, 16}, {16, 0}, {16, 16}};
		BLOCKS[15] = new int[][]{{-16, 0}, {16, -16}, {16, 16}, {-16, 16}};
		BLOCKS[16] = new int[][]{{-16, -16}, {16, -16}, {16, 0}, {-16, 16}};
		BLOCKS[17] = new int[][]{{-16, -16}, {16, -16}, {-16, 0}};
		BLOCKS[18] = new int[][]{{-16, -16}, {16, -16}, {16, 0}};
		BLOCKS[19] = new int[][]{{-16, -16}, {16, -16}, {16, 16}, {-16, 0}};
		BLOCKS[20] = new int[][]{{-16, -16}, {16, 0}, {16, 16}, {-16, 16}};
		BLOCKS[21] = new int[][]{{-16, 0}, {16, 16}, {-16, 16}};
		BLOCKS[EARTH] = square;
	}

	/** The tile strip: each block's outline filled in one colour on a clear cell. */
	static BufferedImage tiles() {
		// The strip is 23 cells of 64 pixels, 1472 wide; ARGB leaves everything outside the
		// polygons clear.
		BufferedImage img = new BufferedImage(64 * BLOCKS.length, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < BLOCKS.length; i++) {
			// Earth is a darker brown than the terrain blocks.
			g.setColor(new Color(i == EARTH ? 0x6B4A2B : 0x8B5A2B));
			int[] xs = new int[BLOCKS[i].length], ys = new int[BLOCKS[i].length];
			for (int k = 0; k < xs.length; k++) {
				// Example: block 10's point (-16, 16) lands at x 10 * 64 + 32 - 32 = 640 and y 64.
				xs[k] = i * 64 + 32 + BLOCKS[i][k][0] * 2;
				ys[k] = 32 + BLOCKS[i][k][1] * 2;
			}
			g.fillPolygon(xs, ys, xs.length);
		}
		g.dispose();
		return img;
	}

	static final class Level {
		/**
		 * Defaults: 20 columns and ground at row 13. effect and pathMode at -1 mean none; effect
		 * is written as a byte, so -1 appears as 255.
		 */
		int cols = 20, ground = 13, sky, look, effect = -1, pathMode = -1;
		int[] goals = new int[9];
		int[] bounds = new int[4];
		/**
		 * A shared point pool: bounds, pairs and path hold indexes into it, written as single
		 * bytes, while map() writes the points themselves.
		 */
		List<int[]> vertices = new ArrayList<>();
		List<int[]> actors = new ArrayList<>();
		List<int[]> pairs = new ArrayList<>();
		List<int[]> stock = new ArrayList<>();
		List<Integer> path = new ArrayList<>();
		List<String[]> terrain = new ArrayList<>();
		int heroX, heroY, heroKind;

		Level(List<String[]> block) {
			// The first pass reads settings, since the start line needs cols for its right edge.
			// The second pass then creates vertices in the order the start, actor and beam lines
			// appear.
			for (String[] w : block) {
				switch (w[0]) {
					case "cols": cols = Integer.parseInt(w[1]); break;
					case "ground": ground = Integer.parseInt(w[1]); break;
					case "look": sky = Integer.parseInt(w[1]); look = Integer.parseInt(w[2]); break;
					case "effect": effect = Integer.parseInt(w[1]); break;
					// "ball" gives kind 8; any other word gives 0.
					case "hero": heroKind = w[1].equals("ball") ? 8 : 0; break;
					case "goals":
						for (int i = 0; i < 9; i++) {
							goals[i] = Integer.parseInt(w[i + 1]);
						}
						break;
					case "stock":
						for (int i = 1; i < w.length; i++) {
							// Stock entries are "type:count" tokens.
							String[] tc = w[i].split(":");
							stock.add(new int[]{Integer.parseInt(tc[0]), Integer.parseInt(tc[1])});
						}
						break;
					case "platform": case "ramp": terrain.add(w); break;
					default: break;
				}
			}
			// With 20 columns the right bound is 20 * 64 - 96, which is 1184.
			int right = cols * 64 - 96;
			for (String[] w : block) {
				int[] n = new int[w.length];
				for (int i = 1; i < w.length; i++) {
					// Tokens that are not integers read as 0, so n stays aligned with w; n[0] is
					// always 0.
					n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
				}
				if (w[0].equals("start")) {
					switch (w[1]) {
						case "lift":
							// A lift uses four vertices at the lift's height, spanning x 96 to
							// right. It adds actor kind 6 at the lift, and the hero's y is 176
							// further down.
							bounds = new int[]{vertex(96, n[3]), vertex(right, n[3]), vertex(96, n[3]), vertex(right, n[3])};
							actors.add(new int[]{6, 1, n[2], n[3], 0, 1});
							hero(n[2], n[3] + 176);
							break;
						case "swing":
							// Swing bounds are a 320-pixel square around the pivot (n[2], n[3])
							// and a 192-pixel square around the seat (n[4], n[5]). The pair adds
							// two more vertices, seat then pivot.
							bounds = new int[]{vertex(n[2] - 160, n[3] - 160), vertex(n[2] + 160, n[3] + 160),
									vertex(n[4] - 96, n[5] - 96), vertex(n[4] + 96, n[5] + 96)};
							pairs.add(new int[]{0, vertex(n[4], n[5]), 33, vertex(n[2], n[3]), 1, 1});
							hero(n[4], n[5]);
							break;
						case "path":
							// Path jump points are "x,y" tokens from the fifth token on, each
							// shifted by 128 in y like the hero.
							whole(right);
							hero(n[2], n[3] + 128);
							pathMode = 0;
							for (int i = 4; i < w.length; i++) {
								String[] xy = w[i].split(",");
								path.add(vertex(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) + 128));
							}
							break;
						default:
							whole(right);
							hero(n[2], n[3] + 128);
							break;
					}
				} else if (w[0].equals("actor")) {
					List<String> opt = java.util.Arrays.asList(w);
					// "actor type x y" with optional words: "free" makes the second field 0,
					// otherwise 1. The last field is 1 for "focus", 2 for "locked" and 0
					// otherwise, and focus wins if both appear.
					actors.add(new int[]{n[1], opt.contains("free") ? 0 : 1, n[2], n[3], 0,
							opt.contains("focus") ? 1 : opt.contains("locked") ? 2 : 0});
				} else if (w[0].equals("beam")) {
					// A beam stores its two end vertices with 3 between them.
					pairs.add(new int[]{0, vertex(n[1], n[2]), 3, vertex(n[3], n[4]), 0, 1});
				}
			}
		}

		void whole(int right) {
			// Both pairs span (96, 96) to (right, 864).
			bounds = new int[]{vertex(96, 96), vertex(right, ROWS * 64 - 96), vertex(96, 96), vertex(right, ROWS * 64 - 96)};
		}

		void hero(int x, int y) {
			heroX = x;
			heroY = y;
		}

		int vertex(int x, int y) {
			// There is no merging: each call appends a new point even for equal coordinates, and
			// returns its index.
			vertices.add(new int[]{x, y});
			return vertices.size() - 1;
		}

		/** The level block of "/l" as GameScreen.loadLevelData reads it. */
		byte[] data() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			// Record layout: four bound indexes, sky, look, ground, goals 0 to 2 as ints, goals 3
			// to 7 as bytes, goal 8 as an int, effect, stock, pairs, then path.
			for (int v : bounds) {
				out.writeByte(v);
			}
			out.writeByte(sky);
			out.writeByte(look);
			out.writeByte(ground);
			out.writeInt(goals[0]);
			out.writeInt(goals[1]);
			out.writeInt(goals[2]);
			for (int i = 3; i < 8; i++) {
				out.writeByte(goals[i]);
			}
			out.writeInt(goals[8]);
			out.writeByte(effect);
			out.writeShort(stock.size());
			for (int[] s : stock) {
				out.writeByte(s[0]);
				out.writeByte(s[1]);
				// Each stock item carries a trailing zero byte.
				out.writeByte(0);
			}
			out.writeShort(pairs.size());
			for (int[] p : pairs) {
				// Each pair's six values are single bytes, vertex indexes included.
				for (int v : p) {
					out.writeByte(v);
				}
			}
			// The path count is 1 only when the start line was "path", otherwise 0.
			out.writeShort(pathMode >= 0 ? 1 : 0);
			if (pathMode >= 0) {
				out.writeByte(pathMode);
				out.writeShort(0);
				out.writeShort(path.size());
				for (int v : path) {
					out.writeByte(v);
				}
			}
			return b.toByteArray();
		}

		/** The map record of "/bd" as TileMap and GameScreen.readLevel read it. */
		byte[] map() throws IOException {
			byte[] tiles = new byte[cols * ROWS];
			// The loop below overwrites every cell, so 255, meaning empty, survives only where it
			// assigns 255.
			java.util.Arrays.fill(tiles, (byte) 255);
			for (int row = 0; row < ROWS; row++) {
				for (int col = 0; col < cols; col++) {
					// With 20 columns and ground 13: row 14 is earth, row 13 is block 0, and above
					// the ground column 0 is block 3, column 19 is block 4 and the rest are empty.
					int t = row > ground ? EARTH : row == ground ? 0 : col == 0 ? 3 : col == cols - 1 ? 4 : 255;
					tiles[row * cols + col] = (byte) t;
				}
			}
			for (String[] w : terrain) {
				int col = Integer.parseInt(w[1]), row = Integer.parseInt(w[2]);
				if (w[0].equals("ramp")) {
					// "ramp col row up" places block 10; any other direction word places block 13.
					tiles[row * cols + col] = (byte) (w[3].equals("up") ? 10 : 13);
				} else {
					int len = Integer.parseInt(w[3]);
					for (int i = 0; i < len; i++) {
						// "platform col row len": a length of 1 gives block 9; longer runs give 6,
						// then 7s, then 8, so a length of 3 gives 6, 7, 8.
						tiles[row * cols + col + i] = (byte) (len == 1 ? 9 : i == 0 ? 6 : i == len - 1 ? 8 : 7);
					}
				}
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeByte(0); // no extra tile bits
			out.writeByte(1); // one tile image: id 0, version 0
			out.writeByte(0);
			out.writeByte(0);
			// There are 23 tile definitions, ids 0 to 22 as ints. Then one byte per tile follows:
			// the image index plus one for blocks, 0 for earth.
			out.writeShort(BLOCKS.length);
			for (int i = 0; i < BLOCKS.length; i++) {
				out.writeInt(i);
			}
			for (int i = 0; i < BLOCKS.length; i++) {
				out.writeByte(i == EARTH ? 0 : i + 1);
			}
			out.writeShort(cols);
			out.writeShort(ROWS);
			out.write(tiles);
			// The vertex count is one byte, followed by each point as two shorts.
			out.writeByte(vertices.size());
			for (int[] v : vertices) {
				out.writeShort(v[0]);
				out.writeShort(v[1]);
			}
			out.writeByte(0); // separator
			// The count includes the hero, whose record is written first; each record is kind,
			// mode, x, y, a zero byte and a flag.
			out.writeByte(actors.size() + 1);
			out.writeByte(0); // the hero's marker
			out.writeByte(0);
			out.writeShort(heroX);
			out.writeShort(heroY);
			out.writeByte(heroKind);
			out.writeByte(0);
			for (int[] a : actors) {
				out.writeByte(a[0]);
				out.writeByte(a[1]);
				out.writeShort(a[2]);
				out.writeShort(a[3]);
				out.writeByte(a[4]);
				out.writeByte(a[5]);
			}
			return b.toByteArray();
		}
	}

	// ---- sounds -------------------------------------------------------------------------

	/** A tenth of a second of silence: 8 kHz, 8 bits, mono WAV. */
	static byte[] silence() throws IOException {
		// 800 samples at 8000 per second last 0.1 seconds.
		int n = 800;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBytes("RIFF");
		// WAV fields are little-endian while DataOutputStream writes big-endian, hence
		// reverseBytes. The RIFF size 36 + 800 = 836 is the 844-byte file minus its first 8 bytes.
		out.writeInt(Integer.reverseBytes(36 + n));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		// Format 1 is uncompressed PCM, followed by one channel.
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		// The byte rate is 8000 samples times one byte each; the block align is 1 and there are 8
		// bits per sample.
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++) {
			// 8-bit PCM samples are unsigned with 128 as the midpoint, so every sample is silence.
			out.writeByte(128);
		}
		return b.toByteArray();
	}
}
