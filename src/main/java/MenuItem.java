import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a MenuList, or a soft key. Kinds: -1 empty soft key, 0 entry (a text id or a
 * ready string), 1 text line, 2 wrapped lines, 3 image, 4 selector, 5 image with a text,
 * 6 separator line.
 */
public final class MenuItem {
	/** Labels of the music volume: 0 is off, then 1 to 4. */
	public static String[] sharedLabels = {"", "1", "2", "3", "4"};

	public int height, width, paddingX;
	public byte kind;
	public int selectedFlag;
	public int anchor = 3;
	public int action;
	public byte value;
	/** The screen the item leads to, if any. */
	public MenuList target;

	private int textId = -1;
	private String text;
	private String[] lines;
	private Image image;
	private String[] labels;
	private int colour;
	private int font = 2;
	private boolean enabled = true;

	public MenuItem(byte kind, Object data) {
		this.kind = kind;
		switch (kind) {
			case 0:
				if (data instanceof Integer) {
					textId = ((Integer) data).intValue();
					text = SlotGameCanvas.getText(textId);
				} else {
					text = (String) data;
				}
				break;
			case 1:
				text = (String) data;
				break;
			case 2:
				lines = (String[]) data;
				break;
			case 3:
			case 5:
				image = (Image) data;
				break;
			case 4:
				if (data instanceof int[]) {
					int[] ids = (int[]) data;
					labels = new String[ids.length];
					for (int i = 0; i < ids.length; i++) {
						labels[i] = SlotGameCanvas.getText(ids[i]);
					}
				} else {
					labels = (String[]) data;
				}
				break;
			case 6:
				// Kind 6 needs an Integer colour; kind 0 needs an Integer or a String.
				colour = ((Integer) data).intValue();
				break;
			default:
				break;
		}
		measure();
	}

	private void measure() {
		// Pictures and empty soft keys take no font height.
		int cell = kind == 3 || kind < 0 ? 0 : BitmapFont.getCellHeight(font);
		switch (kind) {
			case 0:
			case 4:
				width = BitmapFont.getTextWidth(font, label());
				// Entries and selectors get 24 pixels beyond the font cell.
				height = cell + 24;
				break;
			case 1:
				width = BitmapFont.getTextWidth(font, text);
				height = cell;
				break;
			case 2:
				// Wrapped lines, picture rows and separators span a fixed 430 pixels.
				width = 430;
				height = cell * lines.length;
				break;
			case 3:
				width = image == null ? 0 : image.getWidth();
				height = image == null ? 0 : image.getHeight();
				break;
			case 5:
				width = 430;
				height = Math.max(image == null ? 0 : image.getHeight(), cell) + 4;
				break;
			case 6:
				width = 430;
				height = 12;
				break;
			default:
				break;
		}
		// Half the width, for centring.
		paddingX = width >> 1;
	}

	private String label() {
		if (kind == 4) {
			// A value outside the labels shows the first label; an empty list shows nothing.
			String shown = labels.length == 0 ? "" : labels[value < 0 || value >= labels.length ? 0 : value];
			return (text == null ? "" : text + ": ") + "< " + shown + " >";
		}
		return text == null ? "" : text;
	}

	/** Rows that take part in focus and scrolling; empty soft keys and separators do not. */
	public boolean isSelectable() {
		// Kind -1, the empty soft key, falls below 0.
		return kind >= 0 && kind != 6;
	}

	/** Entries, pictures (the language flags) and selectors that are not greyed out. */
	public boolean canActivate() {
		return (kind == 0 || kind == 3 || kind == 4) && enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** false greys the entry out so that it can't be chosen. */
	public void setChecked(boolean on) {
		enabled = on;
	}

	/** Whether this entry is the one of text id. */
	public boolean hasAction(int id) {
		return textId == id;
	}

	public void setText(String text) {
		this.text = text;
		measure();
	}

	public void setStyle(int fontId) {
		font = fontId;
		measure();
	}

	/** 14 steps a selector forward, 12 back, wrapping round. */
	public void handleKey(int key) {
		// Other kinds and empty selectors ignore keys.
		if (kind != 4 || labels.length == 0) {
			return;
		}
		if (key == 14) {
			value = (byte) ((value + 1) % labels.length);
		} else if (key == 12) {
			// Adding the length first keeps the result non-negative: with 5 labels, 0 steps back
			// to 4.
			value = (byte) ((value + labels.length - 1) % labels.length);
		}
		// The label changes, so the width must be measured again.
		measure();
	}

	public void reset() {
		selectedFlag = 0;
	}

	/** Draws a soft key at the corner point (x, y). */
	public void paint(Graphics g, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	/** Draws a row centred on x from y down, inside the clip (lx, ty)-(rx, by). */
	public void paint(Graphics g, int x, int y, int align, int lx, int ty, int rx, int by) {
		// Only rows wholly outside the clip are skipped; a partly visible row is drawn in full.
		if (y > by || y + height < ty) {
			return;
		}
		// Font 5 marks the selected row, and font 33 below greys out a disabled entry.
		int f = selectedFlag != 0 ? 5 : font;
		int mid = y + (height >> 1);
		switch (kind) {
			case 0:
			case 4:
				BitmapFont.drawText(enabled ? f : 33, label(), x, mid, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1:
				if (anchor == 0) {
					// 215 is half the 430 row width, so the text starts at the row's left edge.
					BitmapFont.drawText(f, text, x - 215, y, Graphics.TOP | Graphics.LEFT);
				} else {
					BitmapFont.drawText(f, text, x, y, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				for (int i = 0; i < lines.length; i++) {
					BitmapFont.drawText(f, lines[i], x, y + i * BitmapFont.getCellHeight(f), Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 3:
				if (image != null) {
					g.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 5:
				if (image != null) {
					g.drawImage(image, x - (width >> 1), mid, Graphics.VCENTER | Graphics.LEFT);
				}
				// The picture sits at the left edge and the text is right-aligned at the right
				// edge.
				BitmapFont.drawText(f, text == null ? "" : text, x + (width >> 1), mid, Graphics.VCENTER | Graphics.RIGHT);
				break;
			case 6:
				g.setColor(colour);
				g.drawLine(x - (width >> 1), mid, x + (width >> 1), mid);
				break;
			default:
				break;
		}
	}
}
