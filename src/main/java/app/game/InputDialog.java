/*
 * Shows a modal text, menu or text-entry dialog on a 176x205 screen and blocks the caller until a
 * key closes it, then returns a result code. show builds the dialog, publishes it as
 * GameState.activeDialog, and runs a loop that advances logic in fixed 40 ms steps through update,
 * repaints through the canvas, then drains queued keys in handleKeys. init turns the layout type
 * into pixel geometry and wraps the body text into lines. update, paint and the scroll helpers
 * share scrollOffset, repeatKey and the static timing fields. Text-entry types edit
 * GameState.input.buffer, which paintInputFields points at one of two StringBuffers.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import z.playw.commandos.Mid;

/**
 * One instance exists per show call, and it is reachable as GameState.activeDialog only while that
 * call runs.
 */
public final class InputDialog
{
    /**
     * Runs event processing and repainting in run, and supplies the full screen size that type 10
     * draws to.
     */
    public GameState canvas;
    /**
     * Chooses how content is drawn, which keys close the dialog and what result they give; for
     * example, 4 is the three-option menu and 6 is the two-field entry.
     */
    public int dialogType;
    /**
     * Picks the window rectangle computed in init and the background drawn by paintBackground.
     */
    public int layoutType;
    public char[] bodyText;
    public char[] secondaryText;
    public char[] titleText;
    /**
     * Bit set, truncated to a byte in init. Bit 0x1 or 0x10 lets the confirm keys close types 0,
     * 5, 7 and 9, and bit 0x2, 0x4 or 0x20 lets key 1 close types 0 and 7. The whole value goes to
     * GameState.drawOverlay. Types 3 and 6 rewrite it on every step from the entry length.
     */
    public int flags;
    public TextRenderer textRenderer;
    /**
     * Returned by show; it stays 0 when a key closes the dialog without setting it, as back and
     * empty-buffer deletes do.
     */
    public int result;
    /**
     * Menu cursor for type 4, kept within 0 to optionCount - 1 by the up and down keys.
     */
    private int selectedIndex;
    private byte optionCount;
    /**
     * Text of the two type-6 fields. GameState.input.buffer is pointed at one of them during
     * paint, so typing edits them in place.
     */
    public StringBuffer primaryInput;
    public StringBuffer secondaryInput;
    /**
     * True while the first type-6 field has focus.
     */
    private boolean inputPrimary;
    /**
     * Wrapped line data from textRenderer.wrap; stays unset when bodyText was null.
     */
    public short[][] lines;
    public int marginLeft;
    public int topOffset;
    public int width;
    public int height;
    public int contentTop;
    public int contentBottom;
    public int arrowWidth;
    public int arrowSize;
    public boolean scrollingDown;
    public int textLeft;
    public int textTop;
    public int textWidth;
    public int textHeight;
    public int contentHeight;
    public int inputY;
    /**
     * -1 for none, 1 for scrolling back, 2 for scrolling forward; while it is set, update keeps
     * scrolling 8 px per step.
     */
    public int repeatKey;
    public boolean scrollable;
    /**
     * While false, handleKeys throws queued keys away; type 5 starts false for its first 1000 ms.
     */
    public boolean ready;
    /**
     * Pixels scrolled from the top: from 0 up to the limit in scrollForward for most types, and
     * from 0 down to minus that limit for type 7.
     */
    public int scrollOffset;
    /**
     * Count of whole line pitches that fit in textHeight; it serves as the visible line count and
     * caps scrolling.
     */
    public int firstLine;
    /**
     * Logical clock in milliseconds, advanced by 40 in each update step rather than read from the
     * system; it is static, so it carries over between dialogs.
     */
    public static long frameTime = 0L;
    /**
     * Start of the current 2000 ms pause before auto-scroll moves the text.
     */
    public static long lastScrollTime = 0L;
    /**
     * Cleared by a state-0 key on a scrollable dialog, which stops auto-scroll until a state-1
     * event sets it again.
     */
    public static boolean repeatAllowed = true;
    /**
     * frameTime of the last auto-scroll step; it throttles those steps.
     */
    private static long lastToggleTime = 0L;
    /**
     * frameTime at which a type-5 dialog began its key lock.
     */
    private static long modeStartTime = 0L;
    /**
     * Loop flag for run; any closing action clears it.
     */
    private boolean running;

    /**
     * The instance stays published as GameState.activeDialog for the whole blocking run and is
     * cleared before the result is returned.
     */
    public static int show(final int dialogType, final int layoutType, final char[] text, final char[] titleText, final TextRenderer textRenderer, final GameState canvas, final int flags) {
        GameState.activeDialog = new InputDialog(dialogType, layoutType, text, titleText, textRenderer, canvas, flags);
        GameState.activeDialog.run();
        final int result = GameState.activeDialog.result;
        GameState.activeDialog = null;
        System.gc();
        return result;
    }
    
    /**
     * Resets every field to a neutral value and lets init fill in the real settings; the second
     * text always starts empty.
     */
    private InputDialog(final int dialogType, final int layoutType, final char[] text, final char[] titleText, final TextRenderer textRenderer, final GameState canvas, final int flags) {
        this.result = 0;
        this.dialogType = 0;
        this.layoutType = 0;
        this.bodyText = new char[0];
        this.secondaryText = new char[0];
        this.primaryInput = new StringBuffer();
        this.secondaryInput = new StringBuffer();
        this.titleText = new char[0];
        this.marginLeft = 0;
        this.topOffset = 0;
        this.width = 0;
        this.height = 0;
        this.contentTop = 0;
        this.contentBottom = 0;
        this.arrowWidth = 0;
        this.arrowSize = 0;
        this.scrollingDown = true;
        this.textLeft = 0;
        this.textTop = 0;
        this.textWidth = 0;
        this.textHeight = 0;
        this.contentHeight = 0;
        this.inputY = 0;
        this.repeatKey = -1;
        this.scrollable = false;
        this.ready = true;
        this.scrollOffset = 0;
        this.firstLine = 0;
        this.inputPrimary = true;
        final int[] array = {33, 19, 35};
        this.init(dialogType, layoutType, text, new char[0], titleText, textRenderer, canvas, flags);
    }

    /**
     * Derives all geometry from layoutType. For layout 0, width is 176 and height 178, so textTop
     * is 9, textWidth 172 and textHeight 178 - 18 = 160. The 18 covers the 2 px borders, the two 5
     * px arrow rows and 4 px of gaps.
     */
    private void init(final int dialogType, final int layoutType, final char[] bodyText, final char[] secondaryText, final char[] titleText, final TextRenderer textRenderer, final GameState canvas, final int flags) {
        this.dialogType = dialogType;
        this.layoutType = layoutType;
        this.bodyText = bodyText;
        this.secondaryText = secondaryText;
        this.titleText = titleText;
        // Only the low eight bits of flags are kept.
        this.flags = (byte)flags;
        this.textRenderer = textRenderer;
        this.canvas = canvas;
        this.scrollable = false;
        this.ready = true;
        // An unknown layout type keeps the zero margins and size set by the constructor.
        switch (layoutType) {
            case 0: {
                this.marginLeft = 0;
                this.topOffset = 0;
                this.width = 176 - this.marginLeft * 2;
                this.height = 205 - this.topOffset - 27;
                break;
            }
            case 1:
            case 2: {
                this.marginLeft = 0;
                this.topOffset = 68;
                this.width = 176 - this.marginLeft * 2;
                this.height = 68;
                break;
            }
            case 3: {
                this.marginLeft = 14;
                this.topOffset = 9;
                this.width = 176 - (this.marginLeft << 1);
                this.height = 167;
                break;
            }
            case 4: {
                this.marginLeft = 7;
                this.topOffset = 12;
                this.width = 162;
                this.height = 181;
                break;
            }
            case 5: {
                this.marginLeft = 0;
                // Layout 5 fits between the header and footer images, so both images must be
                // loaded before this runs.
                this.topOffset = GameState.headerImage.getHeight();
                this.width = 176;
                this.height = 205 - GameState.headerImage.getHeight() - GameState.footerImage.getHeight();
                break;
            }
            case 6: {
                this.marginLeft = 8;
                this.topOffset = 0;
                this.width = 176 - (this.marginLeft << 1);
                this.height = 205 - (this.topOffset << 1);
                break;
            }
            default: {
                break;
            }
        }
        // contentTop and contentBottom are the arrow anchor rows, 2 px inside the window.
        this.contentTop = this.topOffset + 2;
        this.contentBottom = this.topOffset + this.height - 2;
        this.arrowSize = 5;
        this.arrowWidth = this.arrowSize * 2;
        this.textLeft = this.marginLeft + 2;
        // Text starts below the 2 px border, a 5 px arrow row and a 2 px gap.
        this.textTop = this.contentTop + this.arrowSize + 2;
        this.textWidth = this.width - 4;
        this.textHeight = this.height - 4 - (this.arrowSize << 1) - 4;
        if (bodyText != null) {
            this.lines = textRenderer.wrap(bodyText, this.textWidth);
            // Spacing falls only between lines: 3 lines with lineHeight 12 and lineSpacing 2 give
            // 3 * 14 - 2 = 40 px.
            this.contentHeight = this.lines.length * (textRenderer.lineHeight + textRenderer.lineSpacing) - textRenderer.lineSpacing;
            this.repeatKey = -1;
            if (this.contentHeight > this.textHeight) {
                this.scrollable = true;
                // Starts the 2000 ms pause so that auto-scroll does not begin at once.
                InputDialog.lastScrollTime = InputDialog.frameTime;
            }
        }
        // With textHeight 160 and a 14 px pitch, 11 lines fit; a partial line is not counted.
        this.firstLine = this.textHeight / (textRenderer.lineHeight + textRenderer.lineSpacing);
        switch (layoutType) {
            case 5: {
                // Scrollable layout-5 text moves back up to contentTop, and the arrow rows move 14
                // px up and 19 px down, outside the text.
                if (this.scrollable) {
                    this.textTop -= this.arrowSize + 2;
                    this.contentTop -= 14;
                    this.contentBottom += 19;
                }
                else {
                    // Centres short text with half the free height, minus the 7 px arrow allowance
                    // already added to textTop.
                    this.textTop = this.textTop + (this.textHeight - this.contentHeight >> 1) - this.arrowSize - 2;
                }
                break;
            }
            case 2: {
                // Centres the text together with a 16 px input box and an 8 px gap, then places
                // that box at inputY just below the text.
                this.textTop += this.textHeight - this.contentHeight - 16 - 8 >> 1;
                this.inputY = this.textTop + this.contentHeight + 8;
                break;
            }
            case 4: {
                // Layout 4 centres text only when it fits; scrollable text stays at the top.
                if (!this.scrollable) {
                    this.textTop += this.textHeight - this.contentHeight >> 1;
                    break;
                }
                break;
            }
        }
        switch (dialogType) {
            case 4: {
                // the three menu options that handleKeys knows: 0, 1 and 2
                this.optionCount = 3;
                break;
            }
            case 5: {
                // Type 5 ignores keys until update has seen 1000 ms of frameTime pass.
                InputDialog.modeStartTime = InputDialog.frameTime;
                this.ready = false;
                break;
            }
        }
    }
    
    /**
     * Fixed-step loop. elapsed carries leftover milliseconds across iterations: 95 ms gives two
     * updates and leaves 15, and exactly 40 gives none. Keys are handled after painting, and input
     * is reset at both ends so presses do not leak into or out of the dialog.
     */
    private void run() {
        GameState.input.reset();
        GameState.frameStart = System.currentTimeMillis();
        GameState.elapsed = 0;
        this.running = true;
        while (this.running) {
            GameState.needsRepaint = false;
            // fixed 40 ms logic steps; repaint only when at least one step ran
            for (GameState.elapsed = (int)(GameState.elapsed + GameState.elapsedTime()); GameState.elapsed > 40 && this.running; GameState.elapsed -= 40) {
                GameState.needsRepaint = true;
                this.update();
            }
            this.canvas.processEvents();
            if (GameState.needsRepaint) {
                this.canvas.repaint();
                // serviceRepaints makes the pending paint finish before keys are read.
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.handleKeys();
        }
        GameState.input.reset();
    }
    
    /**
     * One 40 ms step: held-key scrolling, auto-scroll, the type-5 unlock and the flag bits of the
     * entry types.
     */
    private void update() {
        InputDialog.frameTime += 40L;
        GameState.tick();
        if (this.scrollable) {
            // A held key scrolls 8 px per step, which is 200 px per second.
            if (this.repeatKey == 1) {
                this.scrollBack(8);
            }
            else if (this.repeatKey == 2) {
                this.scrollForward(8);
            }
            // Auto-scroll waits 2000 ms after the last pause start, then moves 2 px each time more
            // than 80 ms have passed since the last auto step. With 40 ms steps, that is every
            // third step, or 120 ms.
            if (InputDialog.frameTime - InputDialog.lastScrollTime > 2000L && InputDialog.repeatAllowed && InputDialog.frameTime - InputDialog.lastToggleTime > 80L) {
                if (this.scrollingDown) {
                    // On reaching either end the direction flips and lastScrollTime restarts the
                    // 2000 ms pause, so the text rests at each end.
                    if (this.scrollForward(2)) {
                        this.scrollingDown = false;
                        InputDialog.lastScrollTime = InputDialog.frameTime;
                    }
                }
                else if (this.scrollBack(2)) {
                    this.scrollingDown = true;
                    InputDialog.lastScrollTime = InputDialog.frameTime;
                }
                InputDialog.lastToggleTime = InputDialog.frameTime;
            }
        }
        switch (this.dialogType) {
            case 5: {
                // After 1000 ms of frameTime, type 5 starts accepting keys.
                if (InputDialog.frameTime - InputDialog.modeStartTime > 1000L) {
                    this.ready = true;
                    break;
                }
                break;
            }
            case 3: {
                // Flags follow the entry length: an empty entry gives 4, one or two characters
                // give 8, and three or more give 9, the only one of these values with bit 0x1 set.
                if (GameState.input.buffer.length() == 0) {
                    this.flags = 4;
                    break;
                }
                if (GameState.input.buffer.length() < 3) {
                    this.flags = 8;
                    break;
                }
                if (GameState.input.buffer.length() >= 3) {
                    this.flags = 9;
                    break;
                }
                break;
            }
            case 6: {
                // The first field needs 2 characters and the second needs 4 before the value 9,
                // with bit 0x1, is set. A 3-character second field gives 8, so the confirm key
                // does nothing yet.
                final int n = this.inputPrimary ? 2 : 4;
                if (GameState.input.buffer.length() == 0) {
                    this.flags = 4;
                    break;
                }
                if (GameState.input.buffer.length() < n) {
                    this.flags = 8;
                    break;
                }
                if (GameState.input.buffer.length() < n) {
                    break;
                }
                this.flags = 9;
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws in layers: background, content, the type-3 entry box, title, arrows, then the overlay.
     * The clip is reset after the content because paintBackground narrows it to the text area.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 205);
        this.paintBackground(graphics);
        this.paintContent(graphics);
        graphics.setClip(0, 0, 176, 205);
        
        switch (this.dialogType) {
            case 3: {
                graphics.drawRect(4, this.inputY, 167, 15);
                // Shows the live edit buffer inside a 167x15 box at inputY.
                this.textRenderer.drawString(graphics, GameState.input.buffer.toString(), 4, this.inputY, 168, 16, 3);
                break;
            }

        }
        this.paintTitle(graphics);
        if (this.scrollable) {
            this.paintScrollArrows(graphics, -65536);
        }
        // Type 2 gets no overlay; every other type marks the header and footer dirty and then
        // draws the overlay with the current flags.
        if (this.dialogType != 2) {
            GameState.dirtyHeader = true;
            GameState.dirtyFooter = true;
            GameState.drawOverlay(graphics, this.flags);
        }
    }
    
    /**
     * Only layout 5 draws anything here: the backdrop, then the title on top of it, after the
     * content.
     */
    private void paintTitle(final Graphics graphics) {
        switch (this.layoutType) {
            case 5: {
                GameState.drawBackdrop(graphics);
                if (this.titleText != null && !this.titleText.equals("")) {
                    GameState.imageRenderer.drawText(graphics, this.titleText, 0, 6, 176, 33, 3);
                    break;
                }
                break;
            }
        }
    }
    
    private void paintBackground(final Graphics graphics) {
        switch (this.layoutType) {
            case 0: {
                // Type 10 covers the canvas's own size rather than 176x205, using whatever colour
                // graphics already holds.
                if (this.dialogType == 10) {
                    graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                    graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                    break;
                }
                GameState.fillRect(graphics, 0, 0, 176, 205, -16777216);
                break;
            }
            case 3: {
                GameState.drawDialogBackground(graphics);
                break;
            }
            case 6: {
                graphics.setColor(16777198);
                graphics.fillRect(0, 0, 176, 205);
                final int n = GameState.imageRenderer.lineHeight >> 2;
                // Draws frames[24] a quarter of a line height below the top, then overlay state 1.
                GameState.imageRenderer.drawText(graphics, GameState.frames[24], 0, 0 + n, 176, 205, 65);
                GameState.drawOverlay(graphics, 1);
                break;
            }

            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 205);
                break;
        }
        // Later content is clipped to the text area, extended 2 px above and below; layouts 4 and
        // 5 stay unclipped.
        if (this.layoutType != 5 && this.layoutType != 4) {
            graphics.setClip(0, 0, 176, 205);
            graphics.setClip(this.textLeft, this.textTop - 2, this.textWidth, this.textHeight + 4);
        }
    }
    
    private void paintContent(final Graphics graphics) {
        // The title is drawn near the top for every layout that has a non-null title.
        if (this.titleText != null && !this.titleText.equals("")) {
            GameState.imageRenderer.drawText(graphics, this.titleText, 0, 6, 176, 33, 3);
        }
        switch (this.dialogType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 9: {
                if (this.scrollable) {
                    this.textRenderer.drawLines(graphics, this.bodyText, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.textWidth, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.firstLine + 1);
                    break;
                }
                // Unscrolled type 9 is laid out by drawText with alignment 3 instead of the
                // wrapped lines.
                if (this.dialogType == 9) {
                    this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop + 2, this.textWidth, this.textHeight, 3);
                    break;
                }
                this.textRenderer.drawLines(graphics, this.bodyText, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.textWidth, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.firstLine + 1);
                break;
            }
            case 3: {
                // Type 3 shows its prompt text with alignment 17; the entry box is drawn later, in
                // paint.
                this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop + 2, this.textWidth, this.textHeight, 17);
                break;
            }
            case 6: {
                this.paintInputFields(graphics);
                break;
            }
            case 8: {
                if (this.scrollable) {
                    // Type 8 uses alignment 4 when scrolled and 68 when the text fits.
                    this.textRenderer.drawLines(graphics, this.bodyText, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing) + 2, this.textWidth, 4, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.firstLine + 1);
                    break;
                }
                this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop + 2, this.textWidth, this.textHeight, 68);
                break;
            }
            case 10: {
                graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                // Type 10 uses the full canvas width and draws one more line than the other types.
                this.textRenderer.drawLines(graphics, this.bodyText, this.lines, this.textLeft, this.textTop + 2 - this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.canvas.getWidth(), 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.firstLine + 2);
                break;
            }
            case 7: {
                if (this.scrollable) {
                    // Type 7 shifts the whole text by its negative scrollOffset and clips between
                    // three quarters of the header height and half the footer height from the
                    // bottom; it passes 110 line heights as the height.
                    graphics.setClip(0, GameState.headerImage.getHeight() * 3 >> 2, 176, 205 - (GameState.footerImage.getHeight() >> 1) - (GameState.headerImage.getHeight() * 3 >> 2));
                    this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop + 2 + this.scrollOffset, this.textWidth, this.textRenderer.lineHeight * 110, 65);
                    break;
                }
                this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop + 2, this.textWidth, this.textHeight, 65);
                break;
            }
        }
    }
    
    /**
     * Draws two labelled boxes, 34 px above and below inputY. Each paint points
     * GameState.input.buffer at the focused field. After handleKeys moves focus with a fresh
     * buffer, typing reaches the field only from the next paint on.
     */
    private void paintInputFields(final Graphics graphics) {
        this.textRenderer.drawText(graphics, this.bodyText, this.textLeft, this.textTop - 34, this.textWidth, this.textHeight, 17);
        graphics.drawRect(4, this.inputY - 34, 167, 15);
        if (this.inputPrimary) {
            GameState.input.buffer = this.primaryInput;
        }
        this.textRenderer.drawString(graphics, this.primaryInput.toString(), 4, this.inputY - 34, 168, 16, 3);
        this.textRenderer.drawText(graphics, this.secondaryText, this.textLeft, this.textTop + 34, this.textWidth, this.textHeight, 17);
        graphics.drawRect(4, this.inputY + 34, 167, 15);
        if (!this.inputPrimary) {
            GameState.input.buffer = this.secondaryInput;
        }
        // the second field is shown masked
        String masked = "";
        // One X per character, so only the length of the second field is visible.
        for (int i = 0; i < this.secondaryInput.length(); ++i) {
            masked += "X";
        }
        this.textRenderer.drawString(graphics, masked, 4, this.inputY + 34, 168, 16, 3);
    }
    
    /**
     * Draws an arrow toward each end that the text can still scroll to.
     */
    private void paintScrollArrows(final Graphics graphics, final int n) {
        if (this.scrollable) {
            if (this.dialogType != 7) {
                graphics.setColor(n);
                graphics.setClip(0, 0, 176, 205);
                for (int i = 0; i < this.arrowSize; ++i) {
                    // Rows narrow by 2 px, from 10 px down to 2 px wide, and are centred on the
                    // 176 px screen; row 0 spans x 83 to 92.
                    final int n3 = this.arrowWidth - 2 * i;
                    final int n4 = 176 - n3 >> 1;
                    // Bottom arrow: rows step down as they narrow, so it points down; it shows
                    // until scrollOffset reaches the limit.
                    if (this.scrollOffset < (this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                        graphics.drawLine(n4, this.contentBottom - this.arrowSize + i, n4 + n3 - 1, this.contentBottom - this.arrowSize + i);
                    }
                    if (this.scrollOffset > 0) {
                        // Top arrow: rows step up as they narrow, so it points up; it shows once
                        // the text has scrolled at all.
                        graphics.drawLine(n4, this.contentTop + this.arrowSize - i - 1, n4 + n3 - 1, this.contentTop + this.arrowSize - i - 1);
                    }
                }
            }
            else {
                // Type 7 uses the arrows sprite instead: frame 4 at x 88 - 2w and frame 3 at x 88,
                // where w is the width of frame 3.
                final int n2 = 88 - (GameState.arrows.width(3) << 1);
                // Type 7 offsets are negative, so the offset is negated before it is compared with
                // the limit.
                if (-this.scrollOffset < (this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                    GameState.arrows.draw(graphics, 4, InputDialog.frameTime, n2, this.contentBottom + 6, 0, true);
                }
                if (this.scrollOffset < 0) {
                    GameState.arrows.draw(graphics, 3, InputDialog.frameTime, n2 + (GameState.arrows.width(3) << 1), this.contentBottom + 6, 0, true);
                }
            }
        }
    }
    
    /**
     * Drains every queued character while ready. The action depends on keyState (0 or 1) and on
     * dialogType. keyState is then set to -100, so the last state is not acted on again.
     */
    private void handleKeys() {
        if (GameState.input != null && this.ready) {
            while (GameState.input.hasNext) {
                this.repeatKey = -1;
                final char key = GameState.input.nextChar();
                switch (GameState.input.keyState) {
                    case 0: {
                        // Any state-0 key on a scrollable dialog stops auto-scroll until a state-1
                        // event.
                        if (this.scrollable) {
                            InputDialog.repeatAllowed = false;
                        }
                        switch (key) {
                            // Keys 0, 2 and 53 confirm.
                            case 0:
                            case 2:
                            case 53: {
                                switch (this.dialogType) {
                                    case 0:
                                    case 5:
                                    case 7:
                                    case 9: {
                                        // These types close with result 1 only when flag bit 0x1
                                        // or 0x10 is set.
                                        if ((this.flags & 0x1) == 0x1 || (this.flags & 0x10) == 0x10) {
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
                                        // Menu: option 0 or 2 closes the dialog and returns its
                                        // index; option 1 toggles sound, starting or stopping
                                        // GameState.music, and keeps the menu open.
                                        switch (this.selectedIndex) {
                                            case 0:
                                            case 2: {
                                                this.result = this.selectedIndex;
                                                this.running = false;
                                                break;
                                            }
                                            case 1: {
                                                Mid.soundEnabled = !Mid.soundEnabled;
                                                if (Mid.soundEnabled) {
                                                    SoundPlayer.getInstance().play(GameState.music);
                                                    break;
                                                }
                                                SoundPlayer.getInstance().stop();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 6: {
                                        // With bit 0x1 set, confirming the first field moves focus
                                        // to the second with an empty buffer, and confirming the
                                        // second closes the dialog with result 1.
                                        if ((this.flags & 0x1) == 0x1 && this.inputPrimary) {
                                            this.inputPrimary = false;
                                            GameState.input.buffer = new StringBuffer();
                                            break;
                                        }
                                        if ((this.flags & 0x1) == 0x1 && !this.inputPrimary) {
                                            this.result = 1;
                                            this.running = false;
                                            break;
                                        }

                                        break;
                                    }
                                }
                                break;
                            }
                            // Key 1 backs out; the result stays 0 unless a case below sets it.
                            case 1: {
                                switch (this.dialogType) {
                                    case 0:
                                    case 7: {
                                        // Types 0 and 7 close only when bit 0x4, 0x2 or 0x20
                                        // allows it.
                                        if ((this.flags & 0x4) == 0x4 || (this.flags & 0x2) == 0x2 || (this.flags & 0x20) == 32) {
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
                                    case 3: {
                                        this.backspace();
                                        break;
                                    }
                                    case 4: {
                                        this.result = 0;
                                        this.running = false;
                                        break;
                                    }
                                    case 6: {
                                        // Deletes a character, returns from the second field to
                                        // the first, or closes the dialog, as deleteOrSwitch
                                        // decides.
                                        this.deleteOrSwitch(true);
                                        break;
                                    }
                                }
                                break;
                            }
                            // Keys 5 and 50 move up or scroll back; repeatKey 1 lets update keep
                            // scrolling until a later key or a state-1 event clears it.
                            case 5:
                            case 50: {
                                switch (this.dialogType) {
                                    case 4: {
                                        --this.selectedIndex;
                                        if (this.selectedIndex < 0) {
                                            // Moving up from 0 wraps to the last option, 2.
                                            this.selectedIndex = this.optionCount - 1;
                                            break;
                                        }
                                        break;
                                    }

                                    case 6: {
                                        if (!this.inputPrimary) {
                                            this.inputPrimary = true;
                                            break;
                                        }
                                        break;
                                    }

                                    default: {
                                        if (this.scrollable) {
                                            this.repeatKey = 1;
                                            this.scrollBack(8);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6:
                            case 56: {
                                switch (this.dialogType) {
                                    case 4: {
                                        // Moving down wraps: from 2 back to 0.
                                        this.selectedIndex = (this.selectedIndex + 1) % this.optionCount;
                                        break;
                                    }

                                    case 6: {
                                        // Focus moves forward only once the first field has
                                        // reached its length, the same check the confirm key
                                        // makes.
                                        if ((this.flags & 0x1) == 0x1 && this.inputPrimary) {
                                            this.inputPrimary = false;
                                            GameState.input.buffer = new StringBuffer();
                                            break;
                                        }
                                        break;
                                    }

                                    default: {
                                        if (this.scrollable) {
                                            // repeatKey 2 keeps scrolling forward in update while
                                            // no other key arrives.
                                            this.repeatKey = 2;
                                            this.scrollForward(8);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Key 9 deletes the last character in the entry types.
                            case 9: {
                                switch (this.dialogType) {
                                    case 3:
                                    case 6: {
                                        this.backspace();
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
                            // State 1 re-enables auto-scroll and restarts its 2000 ms pause, and
                            // held scrolling stops.
                            InputDialog.lastScrollTime = InputDialog.frameTime;
                            InputDialog.repeatAllowed = true;
                        }
                        this.repeatKey = -1;
                        break;
                    }

                }
            }
            GameState.input.keyState = -100;
        } else if (GameState.input != null) {
            // keys pressed during the type-5 lock are dropped, not kept for later
            GameState.input.reset();
        }
    }
    
    /**
     * Deleting from an empty buffer closes the dialog and leaves the result unchanged, which is 0
     * unless set earlier.
     */
    private void backspace() {
        if (GameState.input.buffer.length() > 0) {
            GameState.input.buffer.deleteCharAt(GameState.input.buffer.length() - 1);
        }
        else {
            this.running = false;
        }
    }
    
    /**
     * On an empty buffer with b true, the second field hands focus back to the first; otherwise an
     * empty buffer closes the dialog. Focus moves here without rebinding the buffer, so typing
     * reaches the first field only after the next paint.
     */
    private void deleteOrSwitch(final boolean b) {
        if (GameState.input.buffer.length() > 0) {
            GameState.input.buffer.deleteCharAt(GameState.input.buffer.length() - 1);
        }
        else if (b && !this.inputPrimary) {
            this.inputPrimary = true;
        }
        else {
            this.running = false;
        }
    }
    
    /**
     * The limit is (lines.length - firstLine) * pitch: 20 lines, 11 visible and a 14 px pitch give
     * 126 px. Type 7 moves negative and the others positive. True means this call reached the
     * limit and was clamped there, which update uses to reverse auto-scroll.
     */
    private boolean scrollForward(final int n) {
        if (this.dialogType == 7) {
            this.scrollOffset -= n;
            if (-this.scrollOffset >= (this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                this.scrollOffset = -((this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing));
                return true;
            }
        }
        else {
            this.scrollOffset += n;
            if (this.scrollOffset >= (this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)) {
                this.scrollOffset = (this.lines.length - this.firstLine) * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Mirror of scrollForward that clamps at 0. It returns true only when a step overshoots 0, so
     * landing exactly on 0 takes one more call before the direction flips.
     */
    private boolean scrollBack(final int n) {
        if (this.dialogType == 7) {
            this.scrollOffset += n;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
                return true;
            }
        }
        else {
            this.scrollOffset -= n;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                return true;
            }
        }
        return false;
    }
}
