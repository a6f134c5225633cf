/*
 * Shows a modal text panel on a 320x240 screen and returns a result code when the panel closes.
 * open() builds the panel, makes it Game.activePanel and blocks in runLoop until a key handler
 * clears running. setup turns style into a layout rectangle and wraps the text to decide whether
 * scrolling is needed. paint picks a backdrop, text path, input fields, title and scroll marks
 * from mode and style. runLoop alternates fixed 40 ms update steps (auto-scroll, soft-key masks,
 * the mode-5 delay) with repaints and handleInput. The static timing fields outlive a single
 * panel, so timing state carries from one panel into the next.
 */
package app.screen;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import z.playw.commandos.Mid;

/**
 * One instance exists per open() call; mode selects key handling and the text drawing path, style
 * selects layout and backdrop.
 */
public final class TextPanel {
    /**
     * Stays 0 unless a handler sets it: 1 on confirm, 2 on back in mode 1, or the selected entry
     * in mode 4.
     */
    public int result;
    public Game canvas;
    public int mode;
    public int style;
    public TextLayout textRenderer;
    public char[] text;
    /**
     * Label drawn above the second field in mode 6; the constructor always passes an empty array
     * to setup.
     */
    public char[] answerText;
    /**
     * Mode 6 field buffers; whichever one has focus is installed as Game.input.textBuffer on each
     * paint.
     */
    public StringBuffer inputBuffer;
    public StringBuffer secondInputBuffer;
    /**
     * One entry per wrapped line from textRenderer.wrap; the scroll limits and line indexes are
     * derived from its length.
     */
    public short[][] wrappedLines;
    public char[] title;
    public int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * Y positions that place the upper and lower scroll marks; style 5 moves them outward when
     * scrolling.
     */
    public int textTop;
    public int textBottom;
    public int scrollMarkWidth;
    public int scrollMarkSize;
    public boolean scrollDownward;
    /**
     * Text rectangle inside the panel, 2 px in from the sides and below the room kept for the
     * upper scroll mark.
     */
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int totalTextHeight;
    /**
     * Top of the input box; only style 2 computes it, so for other styles it stays 0.
     */
    public int inputY;
    /**
     * -1 means no held key, 1 means scroll back and 2 means scroll forward; update repeats the
     * move each step until release.
     */
    public int pendingRepeat;
    public boolean scrollable;
    public boolean ready;
    /**
     * Pixel offset into the text; it runs from 0 upward, but mode 7 scrolls into negative values.
     */
    public int scrollOffset;
    public int visibleLineCount;
    /**
     * Bit mask that selects the soft keys drawn and gates handleInput; bits 0x1 and 0x10 allow
     * confirm, bits 0x2, 0x4 and 0x20 allow back.
     */
    public int allowedKeys;
    private boolean usingFirstInput;
    private int selectedIndex;
    private byte optionCount;
    /**
     * Simulated clock, advanced 40 ms per update step rather than read from the system clock.
     */
    public static long elapsedTime;
    /**
     * Time of the last key release or auto-scroll reversal; auto-scroll waits 2000 ms after it.
     */
    public static long lastScrollTime;
    /**
     * Cleared while a key is down on a scrollable panel and set on release, so auto-scroll never
     * fights a held key.
     */
    public static boolean repeatAllowed;
    private static long lastRepeatTime;
    /**
     * Time mode 5 opened; ready turns true once elapsedTime is more than 1000 ms past it.
     */
    private static long nextCheckTime;
    private boolean running;

    /**
     * Resets every field, then hands the arguments to setup, which overwrites mode, style, text
     * and title again.
     */
    private TextPanel(final int mode, final int style, final char[] text, final char[] title, final TextLayout textRenderer, final Game canvas, final int allowedKeys) {
        this.result = 0;
        this.mode = 0;
        this.style = 0;
        this.text = new char[0];
        this.answerText = new char[0];
        this.inputBuffer = new StringBuffer();
        this.secondInputBuffer = new StringBuffer();
        this.title = new char[0];
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.textTop = 0;
        this.textBottom = 0;
        this.scrollMarkWidth = 0;
        this.scrollMarkSize = 0;
        this.scrollDownward = true;
        this.contentX = 0;
        this.contentY = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.totalTextHeight = 0;
        this.inputY = 0;
        this.pendingRepeat = -1;
        this.scrollable = false;
        this.ready = true;
        this.scrollOffset = 0;
        this.visibleLineCount = 0;
        this.usingFirstInput = true;
        final int[] codes = { 33, 19, 35 };
        this.setup(mode, style, text, new char[0], title, textRenderer, canvas, allowedKeys);
    }

    /**
     * Lays out the panel and wraps the text; textRenderer must be non-null even when text is null,
     * because visibleLineCount reads its metrics.
     */
    private void setup(final int mode, final int style, final char[] text, final char[] answerText, final char[] title, final TextLayout textRenderer, final Game canvas, final int keys) {
        this.mode = mode;
        this.style = style;
        this.text = text;
        this.answerText = answerText;
        this.title = title;
        // The byte cast keeps only the low 8 bits, sign-extended, so masks above 0x7F come out
        // negative.
        this.allowedKeys = (byte)keys;
        this.textRenderer = textRenderer;
        this.canvas = canvas;
        this.scrollable = false;
        this.ready = true;
        switch (style) {
            case 0: {
                // The chained assignment zeroes both origins first, so height is 240 - 0 - 35 =
                // 205.
                this.height = 240 - (this.originX = (this.originY = 0)) * 2 - 35;
                this.width = 320 - this.originX * 2;
                break;
            }
            case 3: {
                this.originY = Game.headerImage.getHeight() - 2;
                this.originX = 26;
                this.width = 320 - (this.originX << 1);
                this.height = 106;
                break;
            }
            case 4: {
                this.originX = 13;
                this.originY = 15;
                this.width = 294;
                this.height = 210;
                break;
            }
            case 2:
            case 1: {
                this.originY = 80;
                this.height = 80;
                this.width = 320 - (this.originX = 0) * 2;
                break;
            }
            case 5: {
                this.width = 320;
                this.originY = Game.frameSprite.partHeight(0) + Game.frameSprite.partHeight(10);
                this.height = 240 - Game.frameSprite.partHeight(0) - Game.frameSprite.partHeight(16);
                this.originX = 0;
                break;
            }
            case 6: {
                // The height is computed while originY still holds the 0 set by the constructor,
                // so it is 240; the origins are then set to (25, 0) and the width to 320 - 50 =
                // 270.
                this.height = 240 - this.originY;
                this.width = 320 - (this.originX = 25 + (this.originY = 0)) * 2;
                break;
            }
        }
        // Derived rectangle: with style 1 (originY 80, height 80), textTop is 82, textBottom 158,
        // contentY 89, contentHeight 80 - 18 = 62 and contentWidth 316.
        this.textTop = this.originY + 2;
        this.textBottom = this.originY + this.height - 2;
        this.scrollMarkWidth = (this.scrollMarkSize = 5) * 2;
        this.contentX = this.originX + 2;
        this.contentY = this.textTop + this.scrollMarkSize + 2;
        this.contentWidth = this.width - 4;
        this.contentHeight = this.height - 4 - (this.scrollMarkSize << 1) - 4;
        if (text != null) {
            this.wrappedLines = textRenderer.wrap(text, this.contentWidth);
            // The last line gets no spacing below it: 5 lines with lineHeight 12 and lineSpacing 2
            // give 5*14 - 2 = 68, which exceeds 62 and turns scrolling on.
            this.totalTextHeight = this.wrappedLines.length * (textRenderer.lineHeight + textRenderer.lineSpacing) - textRenderer.lineSpacing;
            this.pendingRepeat = -1;
            if (this.totalTextHeight > this.contentHeight) {
                this.scrollable = true;
                // Restarts the 2000 ms wait before auto-scroll moves this panel's text.
                lastScrollTime = elapsedTime;
            }
        }
        // Whole lines that fit; in the example above 62 / 14 = 4.
        this.visibleLineCount = this.contentHeight / (textRenderer.lineHeight + textRenderer.lineSpacing);
        switch (style) {
            case 4: {
                if (!this.scrollable) {
                    // Centers short text vertically; the subtraction binds before the shift, so
                    // this adds (contentHeight - totalTextHeight) / 2.
                    this.contentY += this.contentHeight - this.totalTextHeight >> 1;
                    break;
                }
                break;
            }
            case 2: {
                // Centers the text plus a 16 px input box 8 px below it: with contentHeight 62 and
                // totalTextHeight 20 this adds 9, and inputY becomes contentY + 28.
                this.contentY += this.contentHeight - this.totalTextHeight - 16 - 8 >> 1;
                this.inputY = this.contentY + this.totalTextHeight + 8;
                break;
            }
            case 5: {
                // Scrolling text starts 7 px higher, and the scroll marks move 38 px up and 22 px
                // down, outside the frame parts.
                if (this.scrollable) {
                    this.contentY -= this.scrollMarkSize + 2;
                    this.textTop -= 38;
                    this.textBottom += 22;
                }
                else {
                    this.contentY += this.contentHeight - this.totalTextHeight >> 1;
                    this.contentY -= this.scrollMarkSize + 2;
                }
                // These 22 single-step decrements raise contentY by 22 px in both branches.
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                --this.contentY;
                break;
            }
        }
        switch (mode) {
            // In the menu mode the up and down keys cycle selectedIndex modulo optionCount.
            case 4: {
                // the three entries that the key handler knows: 0, 1 and 2
                this.optionCount = 3;
                break;
            }
            case 5: {
                // input is blocked for a short time after the panel opens
                nextCheckTime = elapsedTime;
                this.ready = false;
                break;
            }
        }
    }

    /**
     * Resets the clip to the full screen after paintText because paintBackdrop narrows it to the
     * text area; the input box, title, scroll marks and soft keys then draw outside that area.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        this.paintBackdrop(graphics);
        this.paintText(graphics);
        graphics.setClip(0, 0, 320, 240);
        switch (this.mode) {
            case 3: {
                graphics.drawRect(4, this.inputY, 311, 15);
                // The box shows the live input buffer, so typed text appears without copying it
                // into the panel.
                this.textRenderer.drawString(graphics, Game.input.textBuffer.toString(), 4, this.inputY, 312, 16, 3);
                break;
            }
        }
        this.paintTitle(graphics);
        if (this.scrollable) {
            this.paintScrollMarks(graphics, -65536);
        }
        // Mode 2 draws no soft keys; for other modes update may change allowedKeys between frames,
        // which changes the keys shown.
        if (this.mode != 2) {
            Game.showLeftSoftKey = true;
            Game.showRightSoftKey = true;
            Game.drawSoftKeys(graphics, this.allowedKeys);
        }
    }

    /**
     * Only style 5 draws anything here: the top and bottom frame parts, a black strip under the
     * lower part, and the title on top of them.
     */
    private void paintTitle(final Graphics graphics) {
        switch (this.style) {
            case 5: {
                graphics.setColor(0);
                Game.frameSprite.drawPart(graphics, 0, 0, 218, 0);
                Game.frameSprite.drawPart(graphics, 10, 0, 218, 0);
                graphics.fillRect(0, 240 - (Game.frameSprite.partHeight(16) >> 1), 320, 240);
                Game.frameSprite.drawPart(graphics, 16, 0, 240, 0);
                if (this.title != null && !this.title.equals("")) {
                    Game.titleFont.drawText(graphics, this.title, 0, 6, 320, 48, 3);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws the backdrop for the style and then, except in styles 4 and 5, clips to the content
     * rectangle widened by 2 px above and below, so scrolled lines are cut at its edges.
     */
    private void paintBackdrop(final Graphics graphics) {
        switch (this.style) {
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                break;
            }
            case 6: {
                graphics.drawImage(Game.backgroundImage, 0, 0, 20);
                // Centers the logo horizontally; anchor 20 is the MIDP TOP|LEFT combination.
                graphics.drawImage(Game.logoImage, 320 - Game.logoImage.getWidth() >> 1, 0, 20);
                // Centers one title line vertically within the logo's height.
                final int titleY = Game.logoImage.getHeight() - Game.titleFont.lineHeight >> 1;
                Game.titleFont.drawText(graphics, Game.texts[24], 0, titleY, 320, 240, 65);
                Game.drawSoftKeys(graphics, 1);
                break;
            }
            case 3: {
                Game.drawPanelBackground(graphics);
                break;
            }
            case 4: {
                Game.drawMenuBackground(graphics);
                Game.drawBanner(graphics, 0, 160, 0, Game.bannerFrame);
                break;
            }
            case 0: {
                if (this.mode == 10) {
                    // full-screen panel: clears the whole display with the current color
                    graphics.setClip(0, 0, ((Displayable)this.canvas).getWidth(), ((Displayable)this.canvas).getHeight());
                    graphics.fillRect(0, 0, ((Displayable)this.canvas).getWidth(), ((Displayable)this.canvas).getHeight());
                    break;
                }
                Game.fillArea(graphics, 0, 0, 320, 240, -16777216);
                break;
            }
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                break;
            }
        }
        if (this.style != 5) {
            if (this.style != 4) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setClip(this.contentX, this.contentY - 2, this.contentWidth, this.contentHeight + 4);
            }
        }
    }

    private void paintText(final Graphics graphics) {
        if (this.title != null && !this.title.equals("")) {
            Game.titleFont.drawText(graphics, this.title, 0, 6, 320, 48, 3);
        }
        switch (this.mode) {
            case 8: {
                if (this.scrollable) {
                    this.textRenderer.drawLines(graphics, this.text, this.wrappedLines, this.contentX, this.contentY - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.contentWidth, 4, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLineCount + 1);
                    break;
                }
                this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY + 2, this.contentWidth, this.contentHeight, 68);
                break;
            }
            case 0:
            case 1:
            case 2:
            case 5:
            case 9: {
                if (!this.scrollable) {
                    if (this.mode == 9) {
                        this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY + 2, this.contentWidth, this.contentHeight, 3);
                        break;
                    }
                    this.textRenderer.drawLines(graphics, this.text, this.wrappedLines, this.contentX, this.contentY - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.contentWidth, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLineCount + 1);
                    break;
                }
                else {
                    this.textRenderer.drawLines(graphics, this.text, this.wrappedLines, this.contentX, this.contentY - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.contentWidth, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLineCount + 1);
                    break;
                }
            }
            case 10: {
                // Mode 10 spans the whole canvas, so it widens the clip and line width to the
                // canvas size and draws two extra lines.
                graphics.setClip(0, 0, ((Displayable)this.canvas).getWidth(), ((Displayable)this.canvas).getHeight());
                this.textRenderer.drawLines(graphics, this.text, this.wrappedLines, this.contentX, this.contentY + 2 - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), ((Displayable)this.canvas).getWidth(), 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLineCount + 2);
                break;
            }
            case 7: {
                if (this.scrollable) {
                    // Mode 7 moves the whole text block by the non-positive scrollOffset; the tall
                    // layout height (110 lines) keeps all lines laid out while the clip hides
                    // those outside the area.
                    this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY + 2 + this.scrollOffset, this.contentWidth, this.textRenderer.lineHeight * 110, 65);
                    break;
                }
                this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY + 2, this.contentWidth, this.contentHeight, 65);
                break;
            }
            case 3: {
                this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY + 2, this.contentWidth, this.contentHeight, 17);
                break;
            }
            case 6: {
                this.paintInputFields(graphics);
                break;
            }
        }
    }

    /**
     * Draws two label and box pairs, 40 px above and 40 px below the shared anchors contentY and
     * inputY.
     */
    private void paintInputFields(final Graphics graphics) {
        this.textRenderer.drawText(graphics, this.text, this.contentX, this.contentY - 40, this.contentWidth, this.contentHeight, 17);
        graphics.drawRect(4, this.inputY - 40, 311, 15);
        if (this.usingFirstInput) {
            // Routes typing to the focused field; because this runs on every paint, the fresh
            // buffer that confirm installs is replaced here by secondInputBuffer.
            Game.input.textBuffer = this.inputBuffer;
        }
        this.textRenderer.drawString(graphics, this.inputBuffer.toString(), 4, this.inputY - 40, 312, 16, 3);
        this.textRenderer.drawText(graphics, this.answerText, this.contentX, this.contentY + 40, this.contentWidth, this.contentHeight, 17);
        graphics.drawRect(4, this.inputY + 40, 311, 15);
        if (!this.usingFirstInput) {
            Game.input.textBuffer = this.secondInputBuffer;
        }
        // the second field is masked
        String s = "";
        for (int i = 0; i < this.secondInputBuffer.length(); ++i) {
            s += "X";
        }
        this.textRenderer.drawString(graphics, s, 4, this.inputY + 40, 312, 16, 3);
    }

    /**
     * Mode 7 shows animated arrows below the text; other modes draw two small triangles centered
     * on the screen.
     */
    private void paintScrollMarks(final Graphics graphics, final int color) {
        if (this.scrollable) {
            if (this.mode == 7) {
                final int arrowX = 160 - (Game.arrowSprite.frameWidth(3) << 1);
                // The down arrow shows until the offset reaches the same limit that scrollBy
                // clamps to in mode 7.
                if (-this.scrollOffset < (this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) - 22) {
                    Game.arrowSprite.drawAnimated(graphics, 4, TextPanel.elapsedTime, arrowX, this.textBottom + 12, 0, true);
                }
                if (this.scrollOffset < 0) {
                    final int secondArrowX = arrowX + (Game.arrowSprite.frameWidth(3) << 1);
                    Game.arrowSprite.drawAnimated(graphics, 3, TextPanel.elapsedTime, secondArrowX, this.textBottom + 12, 0, true);
                }
                return;
            }
            graphics.setColor(color);
            graphics.setClip(0, 0, 320, 240);
            // Each triangle is five rows 10, 8, 6, 4 and 2 px wide, centered at (320 - width) >>
            // 1; the first row spans x 155 to 164.
            for (int i = 0; i < this.scrollMarkSize; ++i) {
                final int lineWidth = this.scrollMarkWidth - 2 * i;
                final int lineX = 320 - lineWidth >> 1;
                // The lower triangle narrows downward and shows while text remains below; the
                // upper one narrows upward and shows once scrollOffset is above 0.
                if (this.scrollOffset < (this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                    graphics.drawLine(lineX, this.textBottom - this.scrollMarkSize + i, lineX + lineWidth - 1, this.textBottom - this.scrollMarkSize + i);
                }
                if (this.scrollOffset > 0) {
                    graphics.drawLine(lineX, this.textTop + this.scrollMarkSize - i - 1, lineX + lineWidth - 1, this.textTop + this.scrollMarkSize - i - 1);
                }
            }
        }
    }

    // Shows a panel until it is closed and returns the chosen result
    public static int open(final int mode, final int style, final char[] text, final char[] title, final TextLayout textRenderer, final Game canvas, final int allowedKeys) {
        Game.activePanel = new TextPanel(mode, style, text, title, textRenderer, canvas, allowedKeys);
        Game.activePanel.runLoop();
        // Reads the result before activePanel is cleared, so code that reads Game.activePanel sees
        // null after the panel closes.
        final int result = Game.activePanel.result;
        Game.activePanel = null;
        System.gc();
        return result;
    }

    /**
     * Runs once per 40 ms step of runLoop and never closes the panel; it moves the text and
     * updates allowedKeys and ready.
     */
    private void update() {
        TextPanel.elapsedTime += 40L;
        Game.tickAnimations();
        if (this.scrollable) {
            // A held key scrolls 8 px per step, which is 200 px per second of simulated time.
            if (this.pendingRepeat == 1) {
                this.scrollBack(8);
            }
            else if (this.pendingRepeat == 2) {
                this.scrollBy(8);
            }
            // automatic scrolling back and forth while no key is held
            if (TextPanel.elapsedTime - TextPanel.lastScrollTime > 2000L && TextPanel.repeatAllowed && TextPanel.elapsedTime - TextPanel.lastRepeatTime > 80L) {
                // scrollBy and scrollBack return true on reaching an end; the direction then flips
                // and lastScrollTime restarts, so the text rests 2000 ms at each end. With 40 ms
                // steps the more-than-80 ms gap lets a 2 px move happen every third step.
                if (this.scrollDownward) {
                    if (this.scrollBy(2)) {
                        this.scrollDownward = false;
                        TextPanel.lastScrollTime = TextPanel.elapsedTime;
                    }
                }
                else if (this.scrollBack(2)) {
                    this.scrollDownward = true;
                    TextPanel.lastScrollTime = TextPanel.elapsedTime;
                }
                TextPanel.lastRepeatTime = TextPanel.elapsedTime;
            }
        }
        switch (this.mode) {
            case 3: {
                // Soft keys track the typed length: mask 4 when empty, 8 for one or two characters
                // and 9 from three on, and bit 0x1 in 9 is what enables confirm.
                if (Game.input.textBuffer.length() == 0) {
                    this.allowedKeys = 4;
                    break;
                }
                if (Game.input.textBuffer.length() < 3) {
                    this.allowedKeys = 8;
                    break;
                }
                if (Game.input.textBuffer.length() >= 3) {
                    this.allowedKeys = 9;
                    break;
                }
                break;
            }
            case 5: {
                // The step count is strict: after 25 steps the difference is exactly 1000 and
                // input stays locked, and the 26th step (1040) unlocks it.
                if (TextPanel.elapsedTime - TextPanel.nextCheckTime > 1000L) {
                    this.ready = true;
                    break;
                }
                break;
            }
            case 6: {
                // The first field needs 2 characters before confirm is offered, the second needs
                // 4.
                final int minLength = this.usingFirstInput ? 2 : 4;
                if (Game.input.textBuffer.length() == 0) {
                    this.allowedKeys = 4;
                    break;
                }
                if (Game.input.textBuffer.length() < minLength) {
                    this.allowedKeys = 8;
                    break;
                }
                if (Game.input.textBuffer.length() < minLength) {
                    break;
                }
                this.allowedKeys = 9;
                break;
            }
        }
    }

    /**
     * Drains every queued key event when ready; event type 0 is handled as a press and 1 as a
     * release, and any event first cancels the held-key repeat.
     */
    private void handleInput() {
        if (Game.input != null && this.ready) {
            while (Game.input.hasEvents) {
                this.pendingRepeat = -1;
                final char key = Game.input.nextKey();
                switch (Game.input.eventType) {
                    case 0: {
                        if (this.scrollable) {
                            TextPanel.repeatAllowed = false;
                        }
                        switch (key) {
                            case 0:
                            case 2:
                            // First key group, the confirm keys.
                            case 53: {
                                switch (this.mode) {
                                    case 0:
                                    case 5:
                                    case 7:
                                    case 9: {
                                        // These modes close only if allowedKeys offers confirm, so
                                        // a panel opened without bit 0x1 or 0x10 ignores this
                                        // group.
                                        if ((this.allowedKeys & 0x1) == 0x1 || (this.allowedKeys & 0x10) == 0x10) {
                                            this.result = 1;
                                            this.running = false;
                                            break;
                                        }
                                        break;
                                    }
                                    case 1:
                                    case 8: {
                                        this.result = 1;
                                        this.running = false;
                                        break;
                                    }
                                    case 4: {
                                        switch (this.selectedIndex) {
                                            case 0:
                                            case 2: {
                                                this.result = this.selectedIndex;
                                                this.running = false;
                                                break;
                                            }
                                            // The middle entry toggles music and keeps the panel
                                            // open; playback restarts with Game.currentTrack.
                                            case 1: {
                                                Mid.musicEnabled = !Mid.musicEnabled;
                                                if (Mid.musicEnabled) {
                                                    MusicManager.getInstance().play(Game.currentTrack);
                                                    break;
                                                }
                                                MusicManager.getInstance().stop();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 6: {
                                        // The first confirm moves focus to the second field with a
                                        // fresh buffer. The second confirm closes the panel with
                                        // result 1.
                                        if ((this.allowedKeys & 0x1) == 0x1 && this.usingFirstInput) {
                                            this.usingFirstInput = false;
                                            Game.input.textBuffer = new StringBuffer();
                                            break;
                                        }
                                        if ((this.allowedKeys & 0x1) == 0x1 && !this.usingFirstInput) {
                                            this.result = 1;
                                            this.running = false;
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Second key group, the back keys; in modes 0 and 7 they close with
                            // result left at 0, but only when a back bit is set.
                            case 1: {
                                switch (this.mode) {
                                    case 0:
                                    case 7: {
                                        if ((this.allowedKeys & 0x4) == 0x4 || (this.allowedKeys & 0x2) == 0x2 || (this.allowedKeys & 0x20) == 0x20) {
                                            this.running = false;
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        this.result = 2;
                                        this.running = false;
                                        break;
                                    }
                                    case 6: {
                                        this.backspace(true);
                                        break;
                                    }
                                    case 4: {
                                        this.result = 0;
                                        this.running = false;
                                        break;
                                    }
                                    case 3: {
                                        this.deleteChar();
                                        break;
                                    }
                                }
                                break;
                            }
                            // Third key group: moves the menu selection down with wrap-around,
                            // from 2 back to 0, or scrolls forward and arms the repeat.
                            case 6:
                            case 56: {
                                switch (this.mode) {
                                    case 4: {
                                        this.selectedIndex = (this.selectedIndex + 1) % this.optionCount;
                                        break;
                                    }
                                    case 6: {
                                        // Down moves focus to the second field only when the first
                                        // field is long enough to confirm.
                                        if ((this.allowedKeys & 0x1) == 0x1 && this.usingFirstInput) {
                                            this.usingFirstInput = false;
                                            Game.input.textBuffer = new StringBuffer();
                                            break;
                                        }
                                        break;
                                    }
                                    default: {
                                        if (this.scrollable) {
                                            this.pendingRepeat = 2;
                                            this.scrollBy(8);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Fourth key group: moves the selection up, wrapping from 0 to
                            // optionCount - 1, or scrolls back.
                            case 5:
                            case 50: {
                                switch (this.mode) {
                                    case 4: {
                                        this.selectedIndex += -1;
                                        if (this.selectedIndex < 0) {
                                            this.selectedIndex = this.optionCount - 1;
                                            break;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        // Up only returns focus; the first field's buffer is
                                        // reinstalled by the next paint.
                                        if (!this.usingFirstInput) {
                                            this.usingFirstInput = true;
                                            break;
                                        }
                                        break;
                                    }
                                    default: {
                                        if (this.scrollable) {
                                            this.pendingRepeat = 1;
                                            this.scrollBack(8);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // In text-entry modes this key deletes a character and closes the
                            // panel when the buffer is already empty.
                            case 9: {
                                switch (this.mode) {
                                    case 3:
                                    case 6: {
                                        this.deleteChar();
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (this.scrollable) {
                            TextPanel.lastScrollTime = TextPanel.elapsedTime;
                            TextPanel.repeatAllowed = true;
                        }
                        this.pendingRepeat = -1;
                        break;
                    }
                }
            }
            // Sets eventType to a value that neither case handles, once the queue is drained.
            Game.input.eventType = -100;
        } else if (Game.input != null) {
            // keys pressed during the mode-5 lock are dropped, not kept for later
            Game.input.clear();
        }
    }

    /**
     * Removes the last typed character; on an empty buffer it closes the panel, and result stays
     * at its current value, 0 unless set.
     */
    private void deleteChar() {
        if (Game.input.textBuffer.length() > 0) {
            Game.input.textBuffer.deleteCharAt(Game.input.textBuffer.length() - 1);
        }
        else {
            this.running = false;
        }
    }

    /**
     * Like deleteChar, but when allowFieldSwitch is set an empty second field returns focus to the
     * first instead of closing.
     */
    private void backspace(final boolean allowFieldSwitch) {
        if (Game.input.textBuffer.length() > 0) {
            Game.input.textBuffer.deleteCharAt(Game.input.textBuffer.length() - 1);
        }
        else if (allowFieldSwitch && !this.usingFirstInput) {
            this.usingFirstInput = true;
        }
        else {
            this.running = false;
        }
    }

    /**
     * Moves forward by amount and clamps at the last scroll position, returning true only when
     * clamped. The limit is (wrapped lines - visibleLineCount) * step: 10 lines, 4 visible and
     * step 14 give 84. Mode 7 moves negative with the limit reduced by 22, giving -62.
     */
    private boolean scrollBy(final int amount) {
        if (this.mode == 7) {
            this.scrollOffset -= amount;
            if (-this.scrollOffset >= (this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) - 22) {
                this.scrollOffset = -((this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) - 22);
                return true;
            }
        }
        else {
            this.scrollOffset += amount;
            if (this.scrollOffset >= (this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                this.scrollOffset = (this.wrappedLines.length - this.visibleLineCount) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves back toward 0 and clamps there, returning true only when clamped; mode 7 approaches 0
     * from below.
     */
    private boolean scrollBack(final int amount) {
        if (this.mode == 7) {
            this.scrollOffset += amount;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
                return true;
            }
        }
        else {
            this.scrollOffset -= amount;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                return true;
            }
        }
        return false;
    }

    // Fixed-step loop: updates every 40 ms of accumulated time, repaints after an update
    private void runLoop() {
        Game.input.clear();
        Game.lastFrameTime = System.currentTimeMillis();
        Game.frameAccumulator = 0;
        this.running = true;
        while (this.running) {
            Game.needsRepaint = false;
            // Adds the time that Game.elapsedFrameTime reports; the inner loop then runs one
            // update per whole 40 ms, so 130 ms gives three updates and leaves 10.
            Game.frameAccumulator = (int)(Game.frameAccumulator + Game.elapsedFrameTime());
            // The comparison is strict, so exactly 40 ms of backlog waits for the next pass.
            while (Game.frameAccumulator > 40 && this.running) {
                Game.needsRepaint = true;
                this.update();
                Game.frameAccumulator -= 40;
            }
            // Repaints only when at least one update ran, then waits in serviceRepaints until the
            // frame is drawn.
            this.canvas.processPendingEvents();
            if (Game.needsRepaint) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Keys are read after the sleep; a close here ends the loop on the next check.
            this.handleInput();
        }
        // Clears queued keys on the way out, as on entry, so no key press carries over between the
        // panel and the caller.
        Game.input.clear();
    }

    static {
        // Class-wide timing defaults; repeatAllowed starts true so auto-scroll can start before
        // any key is pressed.
        TextPanel.elapsedTime = 0L;
        TextPanel.lastScrollTime = 0L;
        TextPanel.repeatAllowed = true;
        TextPanel.lastRepeatTime = 0L;
        TextPanel.nextCheckTime = 0L;
    }
}
