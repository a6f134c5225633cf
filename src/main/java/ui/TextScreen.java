/*
 * Shows a modal text screen on a 132 by 176 area and blocks until a key ends it, then returns a
 * number. showAndWait builds the screen and stores it in MainCanvas.activeScreen so the canvas can
 * paint it. It then runs a loop that advances timed logic in 40 ms steps, repaints, sleeps and
 * drains keys. setup derives every box, text and scroll-mark coordinate from the layout number and
 * paginates the text, and paint draws from that state. The mode picks the behaviour, such as plain
 * or confirm text, a single entry, a three-entry menu, two entry fields or a timed key lock;
 * scrollOffset is shared by tick, key handling and painting.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class TextScreen {
   /**
    * Value returned by showAndWait; set by the key that ends the loop, for example 1 on confirm, 2
    * on back in mode 1, or the menu cursor in mode 4.
    */
   public int result = 0;
   public MainCanvas canvas;
   public int mode = 0;
   public int layout = 0;
   public TextRenderer font;
   public char[] text = new char[0];
   public char[] bottomText = new char[0];
   public StringBuffer inputBuffer = new StringBuffer();
   public StringBuffer altInputBuffer = new StringBuffer();
   /**
    * Line table from font.paginate; here only its length is read, as the line count, and it is
    * handed back to drawPaged.
    */
   public short[][] pages;
   public char[] caption = new char[0];
   public int originX = 0;
   public int originY = 0;
   public int width = 0;
   public int height = 0;
   public int topY = 0;
   public int bottomY = 0;
   public int scrollMarkWidth = 0;
   public int scrollMarkHeight = 0;
   /**
    * Direction of the automatic scroll in tick; it flips each time an end is reached.
    */
   public boolean scrollDown = true;
   public int textX = 0;
   public int textY = 0;
   public int textWidth = 0;
   public int textHeight = 0;
   public int contentHeight = 0;
   public int inputY = 0;
   /**
    * -1 when no scroll key is held, 1 for up, 2 for down; tick keeps scrolling 10 pixels per step
    * while it is set.
    */
   public int heldKey = -1;
   public boolean scrollable = false;
   public boolean keysEnabled = true;
   /**
    * Pixels scrolled, from 0 up to (lines - visibleLines) times the line step; in mode 7 the same
    * range is negative, from 0 down.
    */
   public int scrollOffset = 0;
   public int visibleLines = 0;
   /**
    * Bit set passed to MainCanvas.drawFrame and also read as key permissions: bit 1 or 16 lets
    * confirm close modes 0, 5, 7 and 9, and bit 2, 4 or 32 lets back close modes 0 and 7.
    */
   public int flags;
   private boolean firstFieldActive = true;
   private int cursor;
   private byte cycleLength;
   /**
    * Logical clock in milliseconds, raised by 40 per tick; the static last*Tick fields are
    * compared against it, so their values carry over from one screen to the next.
    */
   public static long tickCount = 0L;
   public static long lastScrollTick = 0L;
   private static long lastToggleTick = 0L;
   private static long lastTimeoutTick = 0L;
   private boolean running;

   private TextScreen(int mode, int layout, char[] text, char[] caption, TextRenderer font, MainCanvas canvas, int flags) {
      this.setup(mode, layout, text, new char[0], caption, font, canvas, flags);
   }

   private void setup(int mode, int layout, char[] text, char[] bottomText, char[] caption, TextRenderer font, MainCanvas canvas, int flags) {
      this.mode = mode;
      this.layout = layout;
      this.text = text;
      this.bottomText = bottomText;
      this.caption = caption;
      // The byte cast keeps only the low 8 bits, so 0x110 becomes 0x10, and values of 128 or more
      // turn negative.
      this.flags = (byte)flags;
      this.font = font;
      this.canvas = canvas;
      this.scrollable = false;
      this.keysEnabled = true;
      switch(layout) {
         case 0:
            this.originX = 0;
            this.originY = 0;
            // Layout 0 spans the full width with height 176 - 12 = 164.
            this.width = 132 - this.originX * 2;
            this.height = 176 - this.originY - 12;
            break;
         case 1:
         case 2:
            this.originX = 0;
            // Layouts 1 and 2 use a 58-pixel band starting at y 58.
            this.originY = 58;
            this.width = 132 - this.originX * 2;
            this.height = 58;
            break;
         case 3:
            this.originX = 11;
            this.originY = 2;
            this.width = 132 - (this.originX << 1);
            this.height = 164;
            break;
         case 4:
            this.originX = 5;
            this.originY = 11;
            this.width = 122;
            this.height = 154;
            break;
         default:
            break;
         case 5:
            this.originX = 0;
            this.originY = 30;
            this.width = 132;
            this.height = 176 - this.originY - 7;
            break;
         case 6:
            // Layout 6 is inset 22 pixels at the sides and 20 at top and bottom, giving 88 by 136.
            this.originX = 22;
            this.originY = 20;
            this.width = 132 - (this.originX << 1);
            this.height = 176 - (this.originY << 1);
      }

      // Worked for layout 0: topY 7, bottomY 157, textX 7, textY 7 + 5 + 7 = 19, textWidth 118 and
      // textHeight 164 - 14 - 10 - 14 = 126.
      this.topY = this.originY + 7;
      this.bottomY = this.originY + this.height - 7;
      this.scrollMarkHeight = 5;
      this.scrollMarkWidth = this.scrollMarkHeight * 2;
      this.textX = this.originX + 7;
      this.textY = this.topY + this.scrollMarkHeight + 7;
      this.textWidth = this.width - 14;
      this.textHeight = this.height - 14 - (this.scrollMarkHeight << 1) - 14;
      if(text != null) {
         this.pages = font.paginate(text, this.textWidth);
         // Lines times the line step, minus the gap after the last line; 3 lines of height 10 with
         // gap 2 give 34.
         this.contentHeight = this.pages.length * (font.lineHeight + font.lineGap) - font.lineGap;
         this.heldKey = -1;
         if(this.contentHeight > this.textHeight) {
            this.scrollable = true;
            // Text taller than the box turns on scrolling, and the auto-scroll timer restarts from
            // now.
            lastScrollTick = tickCount;
         }
      }

      // Whole lines that fit the box; 126 pixels with a 12-pixel step give 10.
      this.visibleLines = this.textHeight / (font.lineHeight + font.lineGap);
      switch(layout) {
         case 2:
            // Layout 2 centres the text together with a 16-pixel input box and an 8-pixel gap, and
            // places the box 8 pixels below the text.
            this.textY += this.textHeight - this.contentHeight - 16 - 8 >> 1;
            this.inputY = this.textY + this.contentHeight + 8;
         case 3:
         default:
            break;
         case 4:
            if(!this.scrollable) {
               // Only text that does not scroll is centred, so scrolling text starts at the top of
               // the box.
               this.textY += this.textHeight - this.contentHeight >> 1;
            }
            break;
         case 5:
            if(this.scrollable) {
               // When scrolling, the text moves up by the mark height plus padding, and the marks
               // move outward, 12 pixels up and 16 down.
               this.textY -= this.scrollMarkHeight + 7;
               this.topY -= 12;
               this.bottomY += 16;
            } else {
               // Text that does not scroll is centred in the box, then raised by the mark height
               // plus padding.
               this.textY = this.textY + (this.textHeight - this.contentHeight >> 1) - this.scrollMarkHeight - 7;
            }
      }

      switch(mode) {
         case 4:
            // three menu entries, 0 to 2, as in the other menu screens
            this.cycleLength = 3;
            break;
         case 5:
            // keys stay locked until the timeout in tick() has passed
            lastTimeoutTick = tickCount;
            this.keysEnabled = false;
         default:
      }
   }

   public final void paint(Graphics g) {
      // paintBackground narrows the clip to the text box, so it is reset to the full screen before
      // the caption, marks and frame.
      g.setClip(0, 0, 132, 176);
      this.paintBackground(g);
      this.paintText(g);
      g.setClip(0, 0, 132, 176);
      switch(this.mode) {
         case 3:
            // Mode 3 draws the input box with the live shared input buffer, then falls into the
            // default branch for the caption, marks and frame.
            g.drawRect(4, this.inputY, 123, 15);
            font.drawText(g, MainCanvas.textInput.inputBuffer.toString(), 4, this.inputY, 124, 16, 3);
         default:
            this.paintCaption(g);
            if(this.scrollable) {
               this.paintScrollMarks(g, -65536);
            }

            // Mode 2 draws no frame; for the others both dirty flags are set just before
            // drawFrame.
            if(this.mode != 2) {
               MainCanvas.dirtyFrame = true;
               MainCanvas.dirtyAll = true;
               MainCanvas.drawFrame(g, this.flags);
            }

      }
   }

   private void paintCaption(Graphics g) {
      switch(this.layout) {
         case 5:
            if(this.caption != null && !this.caption.equals("")) {
               MainCanvas.renderer.drawText(g, this.caption, 0, 5, 132, 20, 3);
            }
         default:
      }
   }

   private void paintBackground(Graphics g) {
      switch(this.layout) {
         case 0:
            // Mode 10 fills the canvas's own size, which may differ from 132 by 176, in the
            // current colour.
            if(this.mode == 10) {
               g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
               g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            } else {
               MainCanvas.drawBox(g, 0, 0, 132, 176, -16777216);
            }
            break;
         case 3:
            MainCanvas.drawBackdrop(g);
            break;
         case 4:
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            break;
         case 5:
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            break;
         case 6:
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            // Layout 6 draws images[22] a quarter of a line height below the top, then the frame
            // with flag 1.
            int offset = MainCanvas.renderer.lineHeight >> 2;
            MainCanvas.renderer.drawText(g, MainCanvas.images[22], 0, 0 + offset, 132, 176, 65);
            MainCanvas.drawFrame(g, 1);
            break;
         default:
            g.setColor(-16777216);
            g.fillRect(0, 0, 132, 176);
            MainCanvas.drawBox(g, this.originX, this.originY, this.width, this.height, -16777216);
      }

      // For layouts other than 4 and 5 the clip becomes the text box, with 2 pixels of slack above
      // and below for text drawn at textY + 2.
      if(this.layout != 5 && this.layout != 4) {
         g.setClip(0, 0, 132, 176);
         g.setClip(this.textX, this.textY - 2, this.textWidth, this.textHeight + 4);
      }
   }

   private void paintText(Graphics g) {
      if(this.caption != null && !this.caption.equals("")) {
         MainCanvas.renderer.drawText(g, this.caption, 0, 5, 132, 20, 3);
      }

      switch(this.mode) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 9:
            if(this.scrollable) {
               font.drawPaged(g, this.text, this.pages, this.textX, this.textY + -(this.scrollOffset % (font.lineHeight + font.lineGap)) + 2, this.textWidth, 1, this.scrollOffset / (font.lineHeight + font.lineGap), this.visibleLines + 1);
            } else if(this.mode == 9) {
               font.drawText(g, this.text, this.textX, this.textY + 2, this.textWidth, this.textHeight, 3);
            } else {
               font.drawPaged(g, this.text, this.pages, this.textX, this.textY + -(this.scrollOffset % (font.lineHeight + font.lineGap)) + 2, this.textWidth, 1, this.scrollOffset / (font.lineHeight + font.lineGap), this.visibleLines + 1);
            }
         // Modes 0, 1, 2, 5 and 9 fall through to this break.
         case 4:
         default:
            break;
         case 3:
            font.drawText(g, this.text, this.textX, this.textY + 2, this.textWidth, this.textHeight, 17);
            break;
         case 6:
            this.paintEntryFields(g);
            break;
         case 7:
            if(this.scrollable) {
               // In mode 7 the offset is zero or negative, so adding it lifts the whole text
               // block; the clip stops it 20 pixels above the bottom of the screen.
               g.setClip(this.textX, this.textY, this.textWidth, 176 - this.textY - 20);
               font.drawText(g, this.text, this.textX, this.textY + 2 + this.scrollOffset, this.textWidth, font.lineHeight * 110, 65);
            } else {
               font.drawText(g, this.text, this.textX, this.textY + 2, this.textWidth, this.textHeight, 65);
            }
            break;
         case 8:
            if(this.scrollable) {
               font.drawPaged(g, this.text, this.pages, this.textX, this.textY + -(this.scrollOffset % (font.lineHeight + font.lineGap)) + 2, this.textWidth, 4, this.scrollOffset / (font.lineHeight + font.lineGap), this.visibleLines + 1);
            } else {
               font.drawText(g, this.text, this.textX, this.textY + 2, this.textWidth, this.textHeight, 68);
            }
            break;
         case 10:
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            // Mode 10 draws across the full canvas width and two extra lines.
            font.drawPaged(g, this.text, this.pages, this.textX, this.textY + 7 + -(this.scrollOffset % (font.lineHeight + font.lineGap)), this.canvas.getWidth(), 1, this.scrollOffset / (font.lineHeight + font.lineGap), this.visibleLines + 2);
      }

   }

   private void paintEntryFields(Graphics g) {
      font.drawText(g, this.text, this.textX, this.textY - 29, this.textWidth, this.textHeight, 17);
      g.drawRect(4, this.inputY - 29, 123, 15);
      // While a field is active, the shared input buffer is pointed at its own buffer, so typed
      // characters land there; this routing follows the most recent paint.
      if(this.firstFieldActive) {
         MainCanvas.textInput.inputBuffer = this.inputBuffer;
      }

      font.drawText(g, this.inputBuffer.toString(), 4, this.inputY - 29, 124, 16, 3);
      font.drawText(g, this.bottomText, this.textX, this.textY + 29, this.textWidth, this.textHeight, 17);
      g.drawRect(4, this.inputY + 29, 123, 15);
      if(!this.firstFieldActive) {
         MainCanvas.textInput.inputBuffer = this.altInputBuffer;
      }

      // the second field is shown masked
      String masked = "";

      for(int i = 0; i < this.altInputBuffer.length(); ++i) {
         masked = masked + "X";
      }

      font.drawText(g, masked, 4, this.inputY + 29, 124, 16, 3);
   }

   private void paintScrollMarks(Graphics g, int color) {
      if(this.scrollable) {
         // Mode 7 draws no scroll marks.
         if(this.mode == 7) {
            return;
         }

         g.setColor(color);
         g.setClip(0, 0, 132, 176);

         for(int i = 0; i < this.scrollMarkHeight; ++i) {
            int markWidth = this.scrollMarkWidth - 2 * i;
            // Each row is 2 pixels narrower, so rows of 10, 8, 6, 4 and 2 pixels form a triangle;
            // a 10-pixel row starts at (132 - 10) / 2 = 61.
            int markX = 132 - markWidth >> 1;
            // The lower mark shows while more text lies below, and the upper mark once the offset
            // has left 0.
            if(this.scrollOffset < (this.pages.length - this.visibleLines) * (font.lineHeight + font.lineGap)) {
               g.drawLine(markX, this.bottomY - this.scrollMarkHeight + i, markX + markWidth - 1, this.bottomY - this.scrollMarkHeight + i);
            }

            if(this.scrollOffset > 0) {
               g.drawLine(markX, this.topY + this.scrollMarkHeight - i - 1, markX + markWidth - 1, this.topY + this.scrollMarkHeight - i - 1);
            }
         }
      }

   }

   public static int showAndWait(int mode, int layout, char[] text, char[] caption, TextRenderer font, MainCanvas canvas, int flags) {
      // The screen is published before runLoop so canvas painting can reach it, and it is cleared
      // once the result has been read.
      MainCanvas.activeScreen = new TextScreen(mode, layout, text, caption, font, canvas, flags);
      MainCanvas.activeScreen.runLoop();
      int result = MainCanvas.activeScreen.result;
      MainCanvas.activeScreen = null;
      System.gc();
      return result;
   }

   private void tick() {
      tickCount += 40L;
      if(this.scrollable) {
         if(this.heldKey == 1) {
            this.scrollBack(10);
         } else if(this.heldKey == 2) {
            this.scrollForward(10);
         }

         // automatic scrolling that reverses direction at either end
         if(tickCount - lastScrollTick > 10L && tickCount - lastToggleTick > 160L) {
            if(this.scrollDown) {
               if(this.scrollForward(5)) {
                  this.scrollDown = false;
                  lastScrollTick = tickCount;
               }
            } else if(this.scrollBack(5)) {
               this.scrollDown = true;
               lastScrollTick = tickCount;
            }

            lastToggleTick = tickCount;
         }
      }

      switch(this.mode) {
         case 3:
            // Mode 3 sets the frame flags from the entry length: 4 when empty, 8 for 1 or 2
            // characters, 9 for 3 or more; it then falls into the break.
            if(MainCanvas.textInput.inputBuffer.length() == 0) {
               this.flags = 4;
            } else if(MainCanvas.textInput.inputBuffer.length() < 3) {
               this.flags = 8;
            } else if(MainCanvas.textInput.inputBuffer.length() >= 3) {
               this.flags = 9;
            }
         case 4:
         default:
            break;
         case 5:
            // The mode 5 lock lifts once more than 1000 logical ms, 25 ticks, have passed since
            // setup.
            if(tickCount - lastTimeoutTick > 1000L) {
               this.keysEnabled = true;
            }
      }

   }

   private void processKeys() {
      if(MainCanvas.textInput != null && this.keysEnabled) {
         // Drains every pending character; heldKey is cleared first each time, so only the last
         // key decides whether held scrolling continues.
         while(MainCanvas.textInput.hasPending) {
            this.heldKey = -1;
            char key = MainCanvas.textInput.readChar();
            // In keyState 0 the key code is acted on; keyState 1 stops held scrolling and restarts
            // the auto-scroll timer.
            switch(MainCanvas.textInput.keyState) {
               case 0:
                  switch(key) {
                     case 0:
                     case 2:
                     case '5':
                        switch(this.mode) {
                           case 0:
                           case 5:
                           case 7:
                           case 9:
                              // These modes close with result 1 only when flag bit 1 or 16 is set.
                              if((this.flags & 1) == 1 || (this.flags & 16) == 16) {
                                 this.result = 1;
                                 this.running = false;
                              }
                              break;
                           case 1:
                           case 8:
                              this.result = 1;
                              this.running = false;
                              break;
                           case 4:
                              this.result = this.cursor;
                              this.running = false;
                              break;
                           case 6:
                              // With bit 1, the first confirm moves to the second field with a
                              // fresh buffer and the second confirm closes with result 1; without
                              // bit 1, confirm does nothing.
                              if((this.flags & 1) == 1 && this.firstFieldActive) {
                                 this.firstFieldActive = false;
                                 MainCanvas.textInput.inputBuffer = new StringBuffer();
                              } else if((this.flags & 1) == 1 && !this.firstFieldActive) {
                                 this.result = 1;
                                 this.running = false;
                              }
                        }
                        break;
                     case 1:
                        switch(this.mode) {
                           case 0:
                           case 7:
                              // Back closes modes 0 and 7 only with flag bit 2, 4 or 32, and
                              // leaves result unchanged.
                              if((this.flags & 4) != 4 && (this.flags & 2) != 2 && (this.flags & 32) != 32) {
                                 break;
                              }

                              this.running = false;
                              break;
                           case 1:
                              this.result = 2;
                              this.running = false;
                              break;
                           case 3:
                              this.deleteChar();
                              break;
                           case 4:
                              this.result = 0;
                              this.running = false;
                              break;
                           case 6:
                              this.deleteOrSwitchField(true);
                        }
                     // After its inner switch, key 1 falls through to this break.
                     case 3:
                     case 4:
                     default:
                        break;
                     case 5:
                     case '2':
                        switch(this.mode) {
                           case 4:
                              // Up wraps from 0 to cycleLength - 1, here 2.
                              --this.cursor;
                              if(this.cursor < 0) {
                                 this.cursor = this.cycleLength - 1;
                              }
                              break;
                           case 6:
                              if(!this.firstFieldActive) {
                                 this.firstFieldActive = true;
                              }
                              break;
                           default:
                              if(this.scrollable) {
                                 this.heldKey = 1;
                                 this.scrollBack(10);
                              }
                        }
                        break;
                     case 6:
                     case '8':
                        switch(this.mode) {
                           case 4:
                              // Down wraps from 2 back to 0.
                              this.cursor = (this.cursor + 1) % this.cycleLength;
                              break;
                           case 6:
                              if((this.flags & 1) == 1 && this.firstFieldActive) {
                                 this.firstFieldActive = false;
                                 MainCanvas.textInput.inputBuffer = new StringBuffer();
                              }
                              break;
                           default:
                              if(this.scrollable) {
                                 this.heldKey = 2;
                                 this.scrollForward(10);
                              }
                        }
                        break;
                     case 9:
                        switch(this.mode) {
                           case 6:
                              this.deleteChar();
                        }
                  }
                  break;
               case 1:
                  if(this.scrollable) {
                     lastScrollTick = tickCount;
                  }

                  this.heldKey = -1;
            }
         }

         // marks the pending key state as consumed
         MainCanvas.textInput.keyState = -100;
      } else if(MainCanvas.textInput != null) {
         // keys pressed during the mode-5 lock are dropped, not kept for later
         MainCanvas.textInput.reset();
      }

   }

   /**
    * Removes the last typed character; on an empty buffer the screen closes with its current
    * result.
    */
   private void deleteChar() {
      if(MainCanvas.textInput.inputBuffer.length() > 0) {
         MainCanvas.textInput.inputBuffer.deleteCharAt(MainCanvas.textInput.inputBuffer.length() - 1);
      } else {
         this.running = false;
      }

   }

   /**
    * In mode 6, back on an empty second field returns to the first field, and on an empty first
    * field it closes the screen.
    */
   private void deleteOrSwitchField(boolean clearField) {
      if(MainCanvas.textInput.inputBuffer.length() > 0) {
         MainCanvas.textInput.inputBuffer.deleteCharAt(MainCanvas.textInput.inputBuffer.length() - 1);
      } else {
         if(clearField && !this.firstFieldActive) {
            this.firstFieldActive = true;
            return;
         }

         this.running = false;
      }

   }

   /**
    * Returns true only when the offset hit the end and was clamped there; with 20 lines, 10
    * visible and a 12-pixel step the end is 120, or -120 in mode 7.
    */
   private boolean scrollForward(int amount) {
      if(this.mode == 7) {
         this.scrollOffset -= amount;
         if(-this.scrollOffset >= (this.pages.length - this.visibleLines) * (font.lineHeight + font.lineGap)) {
            this.scrollOffset = -((this.pages.length - this.visibleLines) * (font.lineHeight + font.lineGap));
            return true;
         }
      } else {
         this.scrollOffset += amount;
         if(this.scrollOffset >= (this.pages.length - this.visibleLines) * (font.lineHeight + font.lineGap)) {
            this.scrollOffset = (this.pages.length - this.visibleLines) * (font.lineHeight + font.lineGap);
            return true;
         }
      }

      return false;
   }

   /**
    * Returns true only when the offset passed 0 and was clamped back to it.
    */
   private boolean scrollBack(int amount) {
      if(this.mode == 7) {
         this.scrollOffset += amount;
         if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
            return true;
         }
      } else {
         this.scrollOffset -= amount;
         if(this.scrollOffset < 0) {
            this.scrollOffset = 0;
            return true;
         }
      }

      return false;
   }

   private void runLoop() {
      // Keys pressed before the screen opened are discarded.
      MainCanvas.textInput.reset();
      MainCanvas.startTime = System.currentTimeMillis();
      MainCanvas.frameTime = 0;
      this.running = true;

      while(this.running) {
         MainCanvas.needsRepaint = false;

         // fixed 40 ms logic steps
         for(MainCanvas.frameTime = (int)((long)MainCanvas.frameTime + MainCanvas.elapsedTime()); MainCanvas.frameTime > 40 && this.running; MainCanvas.frameTime -= 40) {
            MainCanvas.needsRepaint = true;
            this.tick();
         }

         if(MainCanvas.needsRepaint) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // Keys are handled after the repaint and sleep, so their effect shows in the next pass.
         this.processKeys();
      }

      // Clearing keys on exit keeps presses from this screen from reaching the next one.
      MainCanvas.textInput.reset();
   }
}
