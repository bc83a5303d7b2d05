/*
 * Loads one map of 64-pixel square tiles from a shared resource, keeps the tile sheets it needs in
 * a cache shared across maps, and draws the part around a target point. setViewport must run
 * first, because it sets the static view size, visible tile counts and centring margins that draw
 * and clampCamera read. The constructor reads the map record, hands the rest of the stream to the
 * GameScreen through readLevel, then loads only when a sheet is missing or its version changed.
 * draw and getTileValue decode a cell the same way: a byte index plus optional packed high bits
 * select a tile definition whose bit fields name sheets, frames, transforms and an optional
 * clipped overlay.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private static Graphics screen;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Tiles drawn per row and per column: the drawn area divided by 64.
     */
    private static byte visibleCols;
    private static byte visibleRows;
    private static short startCol;
    private static short startRow;
    private static int offsetX;
    private static int offsetY;
    public int targetX;
    public int targetY;
    /**
     * Distance from the view's left and top edges to the target, which keeps the target centred.
     */
    private static int marginX;
    private static int marginY;
    private static int viewportW;
    private static int viewportH;
    private int cameraX;
    private int cameraY;
    private short mapCols;
    private short mapRows;
    private short pixelWidth;
    private short pixelHeight;
    /**
     * Sheet cache indexed by global image id, shared by every map; loadedVersions records which
     * version each slot holds.
     */
    private static Image[] tileImages;
    /**
     * One packed int per tile definition; the bit fields are decoded in draw.
     */
    private int[] tileDefs;
    /**
     * Global image ids this map uses, in local slot order; tile definitions name local slots, not
     * ids.
     */
    private byte[] imageIds;
    private byte[] imageVersions;
    /**
     * Per-definition code returned by getTileValue.
     */
    private byte[] tileCodes;
    private static byte[] loadedVersions;
    private byte layerBits;
    /**
     * Low eight bits of each cell's definition index, row-major; layerData supplies high bits when
     * layerBits is non-zero.
     */
    private byte[] tileIndices;
    private byte[] layerData;
    private byte layerShift;
    private byte layerMask;
    private GameScreen listener;

    /**
     * The viewport width is 480 and the drawn width 576 (9 columns) whatever w is. Example: h 320
     * gives 320 / 64 + 1 = 6 rows, 384 pixels; h 300 gives 5 + 1 extra, also 6 rows.
     */
    public static void setViewport(int w, int h) {
        viewportW = 480;
        viewportH = h;
        int vh = h;
        int tileTotal = vh / 64 + 1;
        byte extra = 0;
        if (vh % 64 != 0) {
            extra = 1;
        }
        // The shift binds more loosely than +, so this is (tileTotal + extra) * 64.
        int paddedH = tileTotal + extra << 6;
        viewWidth = 576;
        viewHeight = paddedH;
        visibleCols = (byte) (viewWidth / 64);
        visibleRows = (byte) (viewHeight / 64);
        marginX = 240;
        marginY = h >> 1;
    }

    public TileMap(GameScreen screen, int mapIndex) {
        this.listener = screen;

        try {
            DataInputStream stream = new DataInputStream(Main.openResource("/bd"));
            byte count = stream.readByte();

            // The first byte sizes the cache, which is created once and reused by later maps.
            if (tileImages == null) {
                tileImages = new Image[count];
                loadedVersions = new byte[count];
            }

            // Each earlier map record starts with its length as an unsigned short, so it is
            // skipped without parsing.
            for (int i = 0; i < mapIndex; i++) {
                int size = stream.readUnsignedShort();
                stream.skipBytes(size);
            }

            // Skips this record's own length.
            stream.skipBytes(2);
            readMap(stream);

            try {
                stream.close();
            } catch (Exception e) {
            }

            // Release cached images that this map does not use
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    boolean needReload = true;
                    for (int j = 0; j < imageIds.length; j++) {
                        if (imageIds[j] == i) {
                            needReload = false;
                        }
                    }
                    if (needReload) {
                        tileImages[i] = null;
                    }
                }
            }

            // One missing sheet, or one cached at another version, makes every sheet of this map
            // load again from "/bi".
            boolean loadImages = false;
            for (int i = 0; i < imageIds.length; i++) {
                byte id = imageIds[i];
                if (tileImages[id] == null || loadedVersions[id] != imageVersions[i]) {
                    loadImages = true;
                    break;
                }
            }

            if (loadImages) {
                DataInputStream imgStream = new DataInputStream(Main.openResource("/bi"));
                int loadIndex = 0;

                // The image file is walked slot by slot while loadIndex steps through imageIds, so
                // imageIds must be strictly ascending; a repeated or smaller id never matches, and
                // skipping goes on until a read fails.
                for (int i = 0; loadIndex < imageIds.length; i++) {
                    byte id = imageIds[loadIndex];

                    if (id != i) {
                        SlotGameCanvas.skipImage(imgStream, 1);
                    } else {
                        tileImages[id] = SlotGameCanvas.loadImage(imgStream, imageVersions[loadIndex], true);
                        loadedVersions[id] = imageVersions[loadIndex];
                        loadIndex++;
                    }
                }

                try {
                    imgStream.close();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }
    }

    private void readMap(DataInputStream stream) {
        try {
            // Value 1 gives each cell one extra index bit, 8 cells per byte (shift 3, mask 1);
            // value 3 uses shift 2 and mask 2.
            layerBits = (byte) (stream.readByte() & 3);

            if (layerBits == 1) {
                layerShift = 3;
                layerMask = 1;
            } else if (layerBits == 3) {
                layerShift = 2;
                layerMask = 2;
            }

            byte imageCount = stream.readByte();
            imageIds = new byte[imageCount];
            imageVersions = new byte[imageCount];
            stream.readFully(imageIds);
            stream.readFully(imageVersions);

            short tileCount = stream.readShort();
            tileDefs = new int[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileDefs[i] = stream.readInt();
            }

            tileCodes = new byte[tileCount];
            stream.readFully(tileCodes);

            mapCols = stream.readShort();
            mapRows = stream.readShort();

            int totalTiles = mapCols * mapRows;
            tileIndices = new byte[totalTiles];
            stream.readFully(tileIndices);

            // Extra high bits of the tile indices, packed several tiles per byte
            if (layerBits != 0) {
                // Rounds up: 100 cells with shift 3 need 13 bytes, because 12 bytes cover only 96.
                int layerSize = totalTiles >> layerShift;
                if (layerSize << layerShift < totalTiles) {
                    layerSize++;
                }
                layerData = new byte[layerSize];
                stream.readFully(layerData);
            }

            // 64 pixels per tile, stored in a short.
            pixelWidth = (short) (mapCols << 6);
            pixelHeight = (short) (mapRows << 6);

            try {
                DataInputStream in = stream;
                // Vertex.vertices is replaced with this map's points; an exception here is caught,
                // and reading goes on with the byte skip below.
                int polyCount = in.readUnsignedByte();
                Vertex.vertices = new Vertex[polyCount];

                for (int p = 0; p < polyCount; p++) {
                    short x = in.readShort();
                    // Subtracting 32768 from a short clears its top bit: 0x8005 becomes 5.
                    if ((x & 0x8000) != 0) {
                        x -= 32768;
                    }

                    short y = in.readShort();
                    boolean hasExtra = false;

                    // The top bit of the second value marks trailing data that is skipped
                    if ((y & 0x8000) != 0) {
                        hasExtra = true;
                        y -= 32768;
                    }

                    Vertex poly;
                    if (hasExtra) {
                        // The trailing bytes are read only to advance the stream; the vertex is
                        // built from x and y alone.
                        int extraCount = in.readUnsignedByte();
                        byte[] extra = new byte[extraCount];
                        in.readFully(extra);
                        poly = new Vertex(x, y);
                    } else {
                        poly = new Vertex(x, y);
                    }

                    Vertex.vertices[p] = poly;
                }
            } catch (Exception e) {
            }

            // One byte is skipped, then the GameScreen reads the rest of the record from the same
            // stream.
            stream.skipBytes(1);
            listener.readLevel(stream, this);
            stream.close();

        } catch (Exception e) {
        }
    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Keeps the viewport inside the map. Example: pixelWidth 1280 and targetX 1200 give 960,
     * pulled back to 800. On a map smaller than the viewport the second clamp wins and the result
     * is negative.
     */
    public final void clampCamera() {
        cameraX = targetX - marginX;
        cameraY = targetY - marginY;

        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX + viewportW > pixelWidth) {
            cameraX = pixelWidth - viewportW;
        }
        if (cameraY + viewportH > pixelHeight) {
            cameraY = pixelHeight - viewportH;
        }
    }

    public final void draw(Graphics g) {
        screen = g;

        // The first visible tile is the one under the target minus the centring margin, clamped so
        // that the visible block stays inside the map.
        startCol = (short) ((targetX - marginX) / 64);
        startRow = (short) ((targetY - marginY) / 64);

        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;

        if (startCol + visibleCols > mapCols) {
            startCol = (short) (mapCols - visibleCols);
        }
        if (startRow + visibleRows > mapRows) {
            startRow = (short) (mapRows - visibleRows);
        }

        // Sub-tile scroll, kept between -64 and 0 away from the map's far edge. Example: targetX
        // 500 and marginX 240 give startCol 4 and offsetX 256 - 260 = -4.
        offsetX = (startCol << 6) - (targetX - marginX);
        offsetY = (startRow << 6) - (targetY - marginY);

        if (offsetX > 0) offsetX = 0;
        if (offsetX < -64 && startCol + visibleCols < mapCols) {
            offsetX = -64;
        }
        if (offsetY > 0) offsetY = 0;
        if (offsetY < -64 && startRow + visibleRows < mapRows) {
            offsetY = -64;
        }

        int px = offsetX;
        int py = offsetY;
        int startPx = px;

        for (int row = startRow; row < startRow + visibleRows; row++) {
            for (int col = startCol; col < startCol + visibleCols; col++) {
                int idx = row * mapCols + col;
                int def = tileIndices[idx] & 0xFF;
                if (layerBits != 0) {
                    int layer = idx >> layerShift;
                    int shift = idx - (layer << layerShift);
                    // Precedence makes this ((byte & (layerMask << shift)) >> shift) << 8. Example
                    // with shift 3: cell 13 reads bit 5 of layerData[1], and a set bit adds 256 to
                    // the index.
                    def += ((layerData[layer] & 0xFF) & layerMask << shift) >> shift << 8;
                }

                // Index 255, with no layer bits, is an empty cell: nothing is drawn, but the
                // column still advances.
                if (def == 255) {
                    px += 64;
                    if (px >= viewWidth) {
                        px = 0;
                    }
                } else {
                    // Bit fields: 0-7 frame, whose source x is frame * 64; 8-11 local sheet slot;
                    // 12-13 base transform; 14-15 overlay transform; 16-23 overlay frame, 0
                    // meaning none; 24-27 overlay sheet slot; 28-31 clip shape.
                    int tileDef = tileDefs[def];
                    int imgIdx = tileDef & 0xFF;
                    byte imgId = imageIds[(tileDef & 0xF00) >> 8];

                    int type = (tileDef >> 16) & 0xFF;
                    // Transform values 0 to 3 are the Sprite constants TRANS_NONE,
                    // TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180.
                    screen.drawRegion(tileImages[imgId], imgIdx << 6, 0, 64, 64, (tileDef & 0x3000) >> 12, px, py, Graphics.TOP | Graphics.LEFT);

                    imgIdx = type;

                    // Optional overlay tile, clipped to the part of the cell given by the top bits
                    if (imgIdx > 0) {
                        byte overlayImgId = imageIds[(tileDef & 0xF000000) >> 24];
                        int shape = (tileDef & 0xF0000000) >>> 28;

                        // Shapes 1 to 4 keep the right, left, bottom or top half; 5 to 8 keep the
                        // top-right, bottom-right, bottom-left or top-left quarter; 0 and values
                        // above 8 leave the clip as it is.
                        switch (shape) {
                            case 0:
                                break;
                            case 1:
                                screen.setClip(px + 32, py, 32, 64);
                                break;
                            case 2:
                                screen.setClip(px, py, 32, 64);
                                break;
                            case 3:
                                screen.setClip(px, py + 32, 64, 32);
                                break;
                            case 4:
                                screen.setClip(px, py, 64, 32);
                                break;
                            case 5:
                                screen.setClip(px + 32, py, 32, 32);
                                break;
                            case 6:
                                screen.setClip(px + 32, py + 32, 32, 32);
                                break;
                            case 7:
                                screen.setClip(px, py + 32, 32, 32);
                                break;
                            case 8:
                                screen.setClip(px, py, 32, 32);
                                break;
                        }

                        screen.drawRegion(tileImages[overlayImgId], imgIdx << 6, 0, 64, 64, (tileDef & 0xC000) >> 14, px, py, Graphics.TOP | Graphics.LEFT);

                        if (shape > 0) {
                            // Restoring the clip to the whole drawn area keeps later cells from
                            // being cut.
                            screen.setClip(0, 0, viewWidth, viewHeight);
                        }
                    }

                    px += 64;
                    if (px >= viewWidth) {
                        px = 0;
                    }
                }
            }

            py += 64;
            if (py >= viewHeight) {
                py = 0;
            }
            px = startPx;
        }
    }

    /**
     * Decodes the cell as draw does and returns its definition's code, with 255 giving 0; col and
     * row must lie inside the map.
     */
    public final int getTileValue(int col, int row) {
        int idx = row * this.mapCols + col;
        int value = tileIndices[idx] & 0xFF;

        if (layerBits != 0) {
            int layer = idx >> layerShift;
            int bitPos = idx - (layer << layerShift);
            value += ((layerData[layer] & 0xFF) & layerMask << bitPos) >> bitPos << 8;
        }

        if (value == 255) {
            return 0;
        }

        return tileCodes[value];
    }

    public final int getMapCols() {
        return this.mapCols;
    }

    public final int getMapRows() {
        return this.mapRows;
    }
}
