package app.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A bitmap font read from an .ajo file: line metrics and a table of glyphs, each a
// lineHeight-tall column of one image (a PNG after the table). Wraps and aligns text.
public final class BitmapFont {
    public int lineHeight = 10;
    public int lineGap = 2;
    private int defaultWidth = 6;
    private int spacing = 0;
    private char[] codes = new char[0];
    private short[] glyphX = new short[0];
    private short[] glyphWidth = new short[0];
    private Image image;

    public BitmapFont(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream in = new DataInputStream(bytes);
            int height = in.readShort();
            int gap = in.readShort();
            int width = in.readShort();
            int count = in.readShort();
            char[] c = new char[count];
            short[] x = new short[count];
            short[] w = new short[count];
            for (int i = 0; i < count; i++) {
                c[i] = in.readChar();
                x[i] = in.readShort();
                w[i] = in.readShort();
            }
            int start = data.length - bytes.available();
            image = Image.createImage(data, start, data.length - start);
            lineHeight = height;
            lineGap = gap;
            defaultWidth = width;
            codes = c;
            glyphX = x;
            glyphWidth = w;
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    // Extra pixels between two glyphs.
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int measure(char[] text) {
        return measure(text, 0, text.length);
    }

    // Wraps the text to the box width and places the block in the box: horizontally by
    // HCENTER (1), LEFT (4) or RIGHT (8); vertically by VCENTER (2), BOTTOM (32), else top.
    public short[][] drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        return drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    public short[][] drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        drawBlock(g, text, lines, x, y, w, h, anchor);
        return lines;
    }

    // Text at a point, broken only at '\n'; BASELINE (64) puts the bottom of the block at y.
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        if ((anchor & Graphics.BASELINE) != 0) {
            anchor |= Graphics.BOTTOM;
        }
        drawBlock(g, chars, wrap(chars, Integer.MAX_VALUE), x, y, 0, 0, anchor);
    }

    // Lines {start, end} (end excluded) that fit width: a break at each '\n', else at the
    // last space that fits; a word wider than the width is split. A final '\n' is ignored.
    public short[][] wrap(char[] text, int width) {
        int length = text.length;
        if (length > 0 && text[length - 1] == '\n') {
            length--;
        }
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int used = 0;
            int space = -1;
            int end = length;
            int next = -1;
            for (int i = start; i < length; i++) {
                char c = text[i];
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                int add = charWidth(c) + (i > start ? spacing : 0);
                if (used + add > width && i > start) {
                    if (c == ' ') {
                        end = i;
                    } else if (space > start) {
                        end = space;
                    } else {
                        end = i;
                    }
                    next = end;
                    while (next < length && text[next] == ' ') {
                        next++;
                    }
                    while (end > start && text[end - 1] == ' ') {
                        end--;
                    }
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                used += add;
            }
            lines.addElement(new short[]{(short) start, (short) end});
            if (next < 0) {
                break;
            }
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // Draws count lines from firstLine on, the first at y, each aligned in x..x+w by
    // hAnchor; line numbers outside the array are skipped.
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w,
            int hAnchor, int firstLine, int count) {
        int pitch = lineHeight + lineGap;
        for (int k = 0; k < count; k++) {
            int i = firstLine + k;
            if (i >= 0 && i < lines.length) {
                drawLine(g, text, lines[i][0], lines[i][1], x, y + k * pitch, w, hAnchor);
            }
        }
    }

    private void drawBlock(Graphics g, char[] text, short[][] lines, int x, int y, int w, int h,
            int anchor) {
        int height = lines.length * (lineHeight + lineGap) - lineGap;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - height) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        drawWrapped(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int w,
            int hAnchor) {
        if ((hAnchor & Graphics.HCENTER) != 0) {
            x += (w - measure(text, start, end)) / 2;
        } else if ((hAnchor & Graphics.RIGHT) != 0) {
            x += w - measure(text, start, end);
        }
        for (int i = start; i < end; i++) {
            int glyph = glyphOf(text[i]);
            if (glyph >= 0 && image != null) {
                g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], lineHeight, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(text[i]) + spacing;
        }
    }

    private int measure(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]) + spacing;
        }
        return end > start ? width - spacing : 0;
    }

    private int charWidth(char c) {
        if (c == '\n' || c == '\r') {
            return 0;
        }
        int glyph = glyphOf(c);
        return glyph >= 0 ? glyphWidth[glyph] : defaultWidth;
    }

    private int glyphOf(char c) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
