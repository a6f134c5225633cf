package app.reader;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the player's unit and the vehicles: position, size, state and animation bookkeeping.
 * The anchor (getX, getY) is a unit's feet, at the bottom centre of its body.
 */
public abstract class Entity {
    // Position in fixed point with 10 fraction bits.
    public int fixedX;
    public int fixedY;
    // Body size, feet box and hearing zone, in pixels.
    public int width;
    public int height;
    public int boxWidth;
    public int boxHeight;
    public int zoneWidth;
    public int zoneHeight;
    public byte state;
    // When the current state began; also the clock of the animation.
    public long stateTime;
    public int animation;
    // 0 = play the animation, 1 = draw one frame, 2 = draw the last frame.
    public byte drawMode;
    public boolean looping;
    // Set by draw when a non-looping animation has ended.
    public boolean animationDone;
    public int frameResult;
    public boolean active;
    // Link in the UnitPool list.
    public Entity next;

    public abstract void update(long now, boolean flag);

    public abstract void draw(Graphics g, long now, int camX, int camY, boolean flag);

    public int getX() {
        return fixedX >> 10;
    }

    public int getY() {
        return fixedY >> 10;
    }

    public int getCenterX() {
        return getX();
    }

    public int getCenterY() {
        return getY();
    }

    public void setX(int x) {
        fixedX = x << 10;
    }

    public void setY(int y) {
        fixedY = y << 10;
    }

    public void setState(byte s, long now) {
        state = s;
        stateTime = now;
        animationDone = false;
    }

    public void setAnimation(byte mode, int anim, boolean loop) {
        drawMode = mode;
        animation = anim;
        looping = loop;
    }

    // Clears the animation bookkeeping; state is left as it is.
    public void resetState() {
        animationDone = false;
        drawMode = 0;
        frameResult = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return getBoundLeft();
    }

    public int getTop() {
        return getBoundTop();
    }

    public int getRight() {
        return getX() + (getWidth() >> 1);
    }

    public int getBottom() {
        return getY();
    }

    // The body box from width and height, for subclasses that draw a box of another size.
    public int getBoundLeft() {
        return getX() - (getWidth() >> 1);
    }

    public int getBoundTop() {
        return getY() - getHeight();
    }

    // The feet box: centred on x, ending at the feet.
    public int boxX() {
        return boxXAt(getX());
    }

    public int boxY() {
        return boxYAt(getY());
    }

    public int boxXAt(int x) {
        return x - (boxWidth >> 1);
    }

    public int boxYAt(int y) {
        return y - boxHeight;
    }

    // The hearing zone, centred on the anchor.
    public int zoneX() {
        return getX() - (zoneWidth >> 1);
    }

    public int zoneY() {
        return getY() - (zoneHeight >> 1);
    }
}
