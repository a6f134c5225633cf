package app.reader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tileset: the tile image (tile n is the n-th cell of a grid of tile-sized cells, row by row)
 * and, from graphicSet<X>.nfo, the behaviour code of each tile.
 */
public final class AnimatedTileset {
    private Image image;
    private int tileWidth;
    private int tileHeight;
    private int perRow;
    private byte[] codes;

    public AnimatedTileset(String png, int tw, int th) {
        image = ResourceLoader.loadImage(png);
        tileWidth = tw;
        tileHeight = th;
        perRow = Math.max(1, image.getWidth() / tw);
    }

    // u8 tile count N, then N behaviour codes (0 free, 2 wall, 7 mine).
    public static void loadInfo(String nfo, AnimatedTileset set) {
        byte[] data = ResourceLoader.getInstance().readBytes(nfo);
        if (data == null) {
            throw new RuntimeException("missing " + nfo);
        }
        set.codes = new byte[data[0] & 0xFF];
        System.arraycopy(data, 1, set.codes, 0, set.codes.length);
    }

    public byte code(int index) {
        return codes[index];
    }

    public void drawTile(Graphics g, int index, int x, int y) {
        g.drawRegion(image, index % perRow * tileWidth, index / perRow * tileHeight,
                tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
