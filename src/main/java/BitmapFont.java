/*
 * Loads a set of bitmap fonts and their glyph sheets from one resource stream into static tables,
 * then draws and measures strings with them. load must run before any other call, because every
 * drawing and measuring method reads the glyphs and images arrays it fills, and screen must be set
 * before drawing. A font id packs a font index in its low five bits and a sheet variant in bits 5
 * to 7, so one font's metrics can draw from several sheets. renderText and measureWidth apply the
 * same per-character rules, and wrapText uses that measurement to split text into lines drawn one
 * call at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static String glyphsFirst;
    private static String glyphsSecond;
    private static String glyphsThird;
    private static String glyphsFourth;
    private static String glyphsFifth;
    /**
     * glyphKeys, glyphAlt and glyphIndex are parallel: the character at position k of glyphKeys is
     * drawn as glyphAlt's character k plus the accent style glyphIndex[k].
     */
    private static String glyphKeys;
    private static String glyphAlt;
    private static byte[] glyphIndex;
    /**
     * Target of every draw call; nothing in this class assigns it, so callers set it before
     * renderText.
     */
    public static Graphics screen;
    private static byte fontCount;
    /**
     * One entry per font, indexed by the low five bits of a font id.
     */
    private static BitmapFont[] glyphs;
    /**
     * Every sheet of every font in file order; a font's sheets start at its imageBase.
     */
    private static Image[] images;
    /**
     * Derived in load as ascent + offsetX - offsetY; used for vertical alignment and cell height.
     */
    private byte height;
    private byte flags;
    private byte ascent;
    private byte spacing;
    private byte padding;
    private byte spaceWidth;
    private byte offsetX;
    private byte offsetY;
    private byte imageBase;
    private byte imageCount;
    /**
     * One packed int per glyph: x in the top byte, then y, width and height; entries past
     * charMap.length() hold accent marks.
     */
    private int[] regions;
    /**
     * Vertical offset added to the pen's y for each glyph, parallel to regions.
     */
    private byte[] regionOffsets;
    /**
     * Characters in glyph order: a character's position here is its index into regions.
     */
    private String charMap;
    private static int normalFont = 0;
    /**
     * Font ids for text outside and inside '~' pairs; altToggle persists between calls, so a
     * string with an odd number of '~' leaves later calls in the other font until resetState.
     */
    private static int altFont = 0;
    private static boolean altToggle;

    /**
     * fontMode 10 reads "/f0", 11 reads "/f1", any other value "/f"; the fields are read in
     * exactly the order the file stores them.
     */
    public static void load(int fontMode) {
        String fontFile = "/f";
        if (fontMode == 10) fontFile += "0";
        else if (fontMode == 11) fontFile += "1";

        try {
            DataInputStream stream = new DataInputStream(Main.openResource(fontFile));
            fontCount = stream.readByte();
            glyphsFirst = stream.readUTF();
            glyphsSecond = stream.readUTF();
            glyphsThird = stream.readUTF();
            glyphsFourth = stream.readUTF();
            glyphsFifth = stream.readUTF();
            glyphKeys = stream.readUTF();
            glyphAlt = stream.readUTF();

            // The accent-style table's length is one unsigned byte, so it holds at most 255
            // entries.
            glyphIndex = new byte[stream.readUnsignedByte()];
            stream.readFully(glyphIndex);

            int totalImages = 0;
            glyphs = new BitmapFont[fontCount];

            for (int i = 0; i < fontCount; i++) {
                glyphs[i] = new BitmapFont();
                BitmapFont font = glyphs[i];

                font.flags = stream.readByte();
                font.ascent = stream.readByte();
                font.spacing = stream.readByte();
                font.padding = stream.readByte();
                font.spaceWidth = stream.readByte();
                font.offsetX = stream.readByte();
                font.offsetY = stream.readByte();
                font.imageBase = stream.readByte();
                // The file stores one less than the number of sheets, so a stored 0 means one
                // sheet.
                font.imageCount = (byte) (stream.readByte() + 1);
                totalImages += font.imageCount;

                // Example: ascent 12, offsetX 2 and offsetY 1 give a height of 13.
                font.height = (byte) (font.ascent + font.offsetX - font.offsetY);

                // The flag bits select which character sets this font covers
                byte flags = font.flags;
                font.charMap = new String();
                if ((flags & 1) != 0) font.charMap += glyphsFirst;
                if ((flags & 2) != 0) font.charMap += glyphsSecond;
                if ((flags & 4) != 0) font.charMap += glyphsThird;

                // Bit 8 adds glyphsFourth when bits 1 and 2 are both set and glyphsFifth when only
                // bit 1 is; without bit 1 it adds nothing.
                if ((flags & 8) != 0) {
                    if ((flags & 1) != 0 && (flags & 2) != 0) {
                        font.charMap += glyphsFourth;
                    } else if ((flags & 1) != 0 && (flags & 2) == 0) {
                        font.charMap += glyphsFifth;
                    }
                }

                // regionCount can exceed the charMap length; the extra regions are the accent
                // glyphs that renderText addresses after it.
                int regionCount = stream.readUnsignedByte();
                font.regions = new int[regionCount];
                font.regionOffsets = new byte[regionCount];

                for (int region = 0; region < font.regions.length; region++) {
                    font.regions[region] = stream.readInt();
                }

                stream.readFully(font.regionOffsets);
            }

            // Sheets are read sequentially, so each font's imageBase must match where its sheets
            // fall in this order.
            images = new Image[totalImages];

            for (int i = 0; i < totalImages; i++) {
                byte flags = stream.readByte();
                int subImages = 0;

                // Flag bit 2 announces variant sheets stored after this one; they count toward
                // totalImages because images[++i] advances the outer index.
                if ((flags & 2) != 0) {
                    subImages = stream.readByte();
                }

                int size;
                // Flag bit 8 selects a four-byte size; otherwise the size is an unsigned short, at
                // most 65535 bytes.
                if ((flags & 8) != 0) {
                    size = stream.readInt();
                } else {
                    size = stream.readUnsignedShort();
                }

                byte[] imageData = new byte[size];
                stream.readFully(imageData);
                images[i] = Image.createImage(imageData, 0, imageData.length);

                // Variants share the base image and only replace the bytes from offset 41 on
                for (int j = 0; j < subImages; j++) {
                    int extraSize = stream.readUnsignedShort();
                    // 41 + extraSize must fit in the base buffer; bytes after that keep whatever
                    // the base or an earlier variant left there.
                    stream.readFully(imageData, 41, extraSize);
                    images[++i] = Image.createImage(imageData, 0, imageData.length);
                }
            }

            stream.close();

        } catch (Exception e) {
        }
    }

    /**
     * Forwards unchanged to renderText.
     */
    public static void drawText(int fontId, String text, int x, int y, int alignment) {
        renderText(fontId, text, x, y, alignment);
    }

    /**
     * Example: fontId 0x43 draws with glyphs[3] and images[imageBase + 2].
     */
    public static void renderText(int fontId, String text, int x, int y, int alignment) {
        int fontIndex = fontId & 0x1F;
        int imageIndex = (fontId & 0xE0) >> 5;
        int textLength = text.length();

        BitmapFont font = glyphs[fontIndex];
        Image image = images[font.imageBase + imageIndex];

        int drawX = x;
        // Glyphs are placed by their top-left corner, so y moves down by both font offsets before
        // each glyph's own offset is added.
        int drawY = y + font.offsetX + font.offsetY;

        // Alignment bits match the Graphics constants: HCENTER (1) subtracts half the width, RIGHT
        // (8) all of it, and VCENTER (2) and BOTTOM (32) do the same with height; otherwise the
        // text draws from the top-left. The width is measured once with the starting font, even
        // when '~' switches font inside the text.
        if ((alignment & 1) != 0) {
            drawX = x - (measureWidth(font, text) >> 1);
        } else if ((alignment & 8) != 0) {
            drawX = x - measureWidth(font, text);
        }

        if ((alignment & 2) != 0) {
            drawY -= font.height >> 1;
        } else if ((alignment & 32) != 0) {
            drawY -= font.height;
        }

        for (int i = 0; i < textLength; i++) {
            char currentChar = text.charAt(i);

            if (currentChar == '~') {
                // '~' switches between the normal and the highlight font
                altToggle = !altToggle;

                // Later glyphs use the new font's metrics and sheet until the next '~'.
                int newFontId = altToggle ? altFont : normalFont;
                fontIndex = newFontId & 0x1F;
                imageIndex = (newFontId & 0xE0) >> 5;

                font = glyphs[fontIndex];
                image = images[font.imageBase + imageIndex];

            } else if (currentChar != '°') {

                int style = 0;

                // Space and '_' draw nothing and advance by spaceWidth.
                if (currentChar != ' ' && currentChar != '_') {
                    int charIndex = font.charMap.indexOf(currentChar);

                    // Characters missing from the font are drawn as a base glyph plus an accent
                    if (charIndex < 0 && (charIndex = glyphKeys.indexOf(currentChar)) >= 0) {
                        // If the base character is also missing, charIndex stays negative and the
                        // character neither draws nor advances.
                        style = glyphIndex[charIndex];
                        char baseChar = glyphAlt.charAt(charIndex);
                        charIndex = font.charMap.indexOf(baseChar);
                    }

                    if (charIndex >= 0) {
                        int regionData = font.regions[charIndex];

                        // The unsigned shift keeps x in 0 to 255 when the top bit is set. Example:
                        // 0x0A14080C gives x 10, y 20, width 8, height 12.
                        int rx = (regionData & 0xFF000000) >>> 24;
                        int ry = (regionData >> 16) & 0xFF;
                        int rw = (regionData >> 8) & 0xFF;
                        int rh = regionData & 0xFF;
                        byte offY = font.regionOffsets[charIndex];

                        screen.drawRegion(image, rx, ry, rw, rh, 0, drawX, drawY + offY, Graphics.TOP | Graphics.LEFT);

                        int charWidth = rw;

                        if (style > 0) {
                            // Styles 1 and 2 both become accent 0, 3 becomes 1, 4 becomes 2, and
                            // so on.
                            if (style >= 2) {
                                style--;
                            }
                            style--;

                            int accentIndex = style + font.charMap.length();
                            regionData = font.regions[accentIndex];

                            int ax = (regionData & 0xFF000000) >>> 24;
                            int ay = (regionData >> 16) & 0xFF;
                            int aw = (regionData >> 8) & 0xFF;
                            int ah = regionData & 0xFF;

                            // The accent is centred over the glyph, and its bottom edge lands on
                            // ay2 because it is drawn at ay2 - ah. Example: glyph width 8 and
                            // accent width 4 give an x offset of 2, or 3 after the nudge below.
                            int ax2 = drawX + ((charWidth - aw) >> 1);
                            int ay2 = drawY + offY + font.offsetY;

                            // Accents 0 and 2 (styles 1, 2 and 4) move one pixel right, and on 'í'
                            // also one pixel down.
                            if (style == 0 || style == 2) {
                                ax2++;
                                if (currentChar == 'í') {
                                    ay2++;
                                }
                            }

                            screen.drawRegion(image, ax, ay, aw, ah, 0, ax2, ay2 - ah, Graphics.TOP | Graphics.LEFT);
                        }

                        // Only the base glyph's width advances the pen; the accent adds none.
                        drawX += charWidth + font.spacing;
                    }
                } else {
                    drawX += font.spaceWidth;
                }
            } else {
                // '°' is followed by a character whose code is a horizontal offset
                i++;
                drawX += text.charAt(i);
            }
        }
    }

    public static int getLineHeight(int fontId) {
        return glyphs[0].height;
    }

    public static int getSpaceWidth(int fontId) {
        return glyphs[fontId & 0x1F].spaceWidth;
    }

    public static int getTextWidth(int fontId, String text) {
        BitmapFont font = glyphs[fontId & 0x1F];
        return measureWidth(font, text);
    }

    public static int getCellHeight(int fontId) {
        BitmapFont font = glyphs[fontId & 0x1F];
        // Example: height 13 with padding 3 gives a 16-pixel cell.
        return font.height + font.padding;
    }

    /**
     * Follows renderText's advance rules without drawing and uses only the given font: '~' adds
     * nothing and switches no font, accents add nothing, and every drawn glyph adds its width plus
     * spacing, the last one included. Example: glyph widths 6 and 7 with spacing 1 give 15.
     */
    private static int measureWidth(BitmapFont font, String text) {
        int totalWidth = 0;
        int textLen = text.length();

        for (int i = 0; i < textLen; i++) {
            char c = text.charAt(i);

            if (c != '~') {
                if (c == '°') {
                    i++;
                    totalWidth += text.charAt(i);
                } else if (c != ' ' && c != '_') {
                    int index = font.charMap.indexOf(c);
                    if (index < 0 && (index = glyphKeys.indexOf(c)) >= 0) {
                        char base = glyphAlt.charAt(index);
                        index = font.charMap.indexOf(base);
                    }
                    if (index >= 0) {
                        int regionData = font.regions[index];
                        totalWidth += ((regionData >> 8) & 0xFF) + font.spacing;
                    }
                } else {
                    totalWidth += font.spaceWidth;
                }
            }
        }
        return totalWidth;
    }

    /**
     * Text outside '~' then uses font 2 and text inside uses font 5, both with sheet variant 0.
     */
    public static void resetState(int color1, int color2) {
        normalFont = 2;
        altFont = 5;
        altToggle = false;
    }

    // Splits text into lines no wider than maxWidth; '|' forces a line break and
    // highlight markers ('~') are closed and reopened across line breaks.
    public static String[] wrapText(String text, int maxWidth, int fontId) {
        // Text that already fits is returned whole, without scanning.
        if (getTextWidth(fontId, text) > maxWidth) {
            Vector lines = new Vector();
            int lineStart = 0;
            int i = 0;
            // Starting at lineStart, the first line follows the lineStart == lastSpace rule until
            // its first space, as every later line does.
            int lastSpace = 0;
            boolean openTag1 = false;
            boolean closeTag1 = false;
            boolean openTag2 = false;

            // i moves forward except after an overflow, where it returns to the character after
            // the last space and rescans from there.
            while (lineStart <= i) {
                char c;
                // Past the end a virtual '|' is supplied, so the final line is flushed the same
                // way as a forced break.
                if (i < text.length()) {
                    c = text.charAt(i);
                } else {
                    c = '|';
                }

                // While no space has been seen in the current line (lineStart == lastSpace), the
                // line keeps growing past maxWidth, so a single long word is never split.
                if ((getTextWidth(fontId, text.substring(lineStart, i)) <= maxWidth) || (lineStart == lastSpace)) {
                    if (c == '|') {
                        // openTag1 means the line's '~' count so far is odd; closeTag1 means the
                        // previous line ended with an added '~', so this one starts with '~' to
                        // resume the highlight.
                        if (openTag1 && closeTag1) {
                            lines.addElement("~" + text.substring(lineStart, i));
                            openTag1 = false;
                            closeTag1 = false;
                        } else if (openTag1 && !closeTag1) {
                            lines.addElement(text.substring(lineStart, i) + "~");
                            openTag1 = false;
                            closeTag1 = true;
                        } else if (!openTag1 && closeTag1) {
                            lines.addElement("~" + text.substring(lineStart, i) + "~");
                            openTag1 = true;
                            closeTag1 = true;
                        } else {
                            lines.addElement(text.substring(lineStart, i));
                        }
                        // The end-of-text '|' stops the loop once its line is added.
                        if (i >= text.length()) break;
                        i++;
                        lineStart = i;
                        lastSpace = i;
                    } else if (c == '~') {
                        openTag1 = !openTag1;
                        i++;
                    } else if (c == ' ') {
                        lastSpace = i;
                        i++;
                        // openTag2 holds the highlight state at the last space, where an overflow
                        // break would fall.
                        openTag2 = openTag1;
                    } else {
                        i++;
                    }
                } else {
                    // On overflow the line ends at the last space, the highlight state goes back
                    // to what it was there, and the space itself is dropped.
                    openTag1 = openTag2;
                    if (openTag2 && closeTag1) {
                        lines.addElement("~" + text.substring(lineStart, lastSpace));
                        openTag1 = false;
                        closeTag1 = false;
                    } else if (openTag1 && !closeTag1) {
                        lines.addElement(text.substring(lineStart, lastSpace) + "~");
                        openTag1 = false;
                        closeTag1 = true;
                    } else if (!openTag1 && closeTag1) {
                        lines.addElement("~" + text.substring(lineStart, lastSpace) + "~");
                        openTag1 = true;
                        closeTag1 = true;
                    } else {
                        lines.addElement(text.substring(lineStart, lastSpace));
                    }
                    lastSpace++;
                    lineStart = lastSpace;
                    i = lastSpace;
                }
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } else {
            return new String[]{text};
        }
    }
}
