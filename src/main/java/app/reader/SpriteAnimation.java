package app.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite sheet read from an .ajo file: frames (rectangles of one image, each with a pivot)
// and animations (lists of frame and duration in ms). The image is a PNG after the tables.
public final class SpriteAnimation {
    private short[][] frames = new short[0][];  // x, y, width, height, pivotX, pivotY
    private short[][] anims = new short[0][];   // frame, duration, frame, duration, ...
    private int[] totals = new int[0];          // total duration of each animation
    private Image image;

    // time and loop are not used: every step carries its own duration and every timed
    // draw says whether it loops.
    public SpriteAnimation(byte[] data, int offset, int time, boolean loop) {
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream in = new DataInputStream(bytes);
            short[][] f = new short[in.readShort()][];
            for (int i = 0; i < f.length; i++) {
                f[i] = new short[6];
                for (int k = 0; k < 6; k++) {
                    f[i][k] = in.readShort();
                }
            }
            short[][] a = new short[in.readShort()][];
            int[] t = new int[a.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = new short[in.readShort() * 2];
                for (int k = 0; k < a[i].length; k++) {
                    a[i][k] = in.readShort();
                }
                for (int k = 1; k < a[i].length; k += 2) {
                    t[i] += a[i][k];
                }
            }
            int start = data.length - bytes.available();
            image = Image.createImage(data, start, data.length - start);
            frames = f;
            anims = a;
            totals = t;
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    // The first step of an animation.
    public void draw(Graphics g, int anim, int x, int y, int transform) {
        if (anim >= 0 && anim < anims.length && anims[anim].length > 0) {
            drawFrame(g, anims[anim][0], x, y, transform);
        }
    }

    // The step shown at time ms after the start; -1 once a non-looping animation has ended
    // (its last step is still drawn).
    public int draw(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
        if (anim < 0 || anim >= anims.length) {
            return loop ? 0 : -1;
        }
        int total = totals[anim];
        if (!loop && time >= total) {
            drawLastFrame(g, anim, x, y, transform);
            return -1;
        }
        if (loop && total > 0) {
            time %= total;
            if (time < 0) {
                time += total;
            }
        }
        short[] steps = anims[anim];
        int step = 0;
        while (step + 2 < steps.length && time >= steps[step + 1]) {
            time -= steps[step + 1];
            step += 2;
        }
        if (steps.length > 0) {
            drawFrame(g, steps[step], x, y, transform);
        }
        return step >> 1;
    }

    // One frame with its pivot at (x, y); transform 2 (Sprite.TRANS_MIRROR) mirrors it.
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        if (image == null || frame < 0 || frame >= frames.length) {
            return;
        }
        short[] f = frames[frame];
        int left = x - (transform == Sprite.TRANS_MIRROR ? f[2] - f[4] : f[4]);
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, left, y - f[5],
                Graphics.TOP | Graphics.LEFT);
    }

    // The last step of an animation.
    public void drawLastFrame(Graphics g, int anim, int x, int y, int transform) {
        if (anim >= 0 && anim < anims.length && anims[anim].length > 0) {
            drawFrame(g, anims[anim][anims[anim].length - 2], x, y, transform);
        }
    }

    // True once one run of the animation has played (whether or not it is drawn looping).
    public boolean isFinished(int anim, long time) {
        return anim < 0 || anim >= anims.length || time >= totals[anim];
    }

    public int getAnimWidth(int anim) {
        return animSize(anim, 2);
    }

    public int getAnimHeight(int anim) {
        return animSize(anim, 3);
    }

    public int getFrameWidth(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][2] : 0;
    }

    public int getFrameHeight(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][3] : 0;
    }

    // The largest width (field 2) or height (field 3) among the frames of an animation.
    private int animSize(int anim, int field) {
        int size = 0;
        if (anim >= 0 && anim < anims.length) {
            for (int k = 0; k < anims[anim].length; k += 2) {
                int f = anims[anim][k];
                if (f >= 0 && f < frames.length && frames[f][field] > size) {
                    size = frames[f][field];
                }
            }
        }
        return size;
    }
}
