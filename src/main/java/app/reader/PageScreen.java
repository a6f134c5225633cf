package app.reader;

import javax.microedition.lcdui.Graphics;

public final class PageScreen {
	public int selection = 0;
	public char[] text = new char[0];
	public char[] lowerText = new char[0];
	public StringBuffer topBuffer = new StringBuffer();
	public StringBuffer bottomBuffer = new StringBuffer();
	public short[][] wrappedLines;
	public char[] footer = new char[0];
	public int layout = 0;
	public int areaX = 0;
	public int areaY = 0;
	public int areaWidth = 0;
	public int areaHeight = 0;
	public int innerTop = 0;
	public int innerBottom = 0;
	public int markWidth = 0;
	public int markSize = 0;
	public boolean forward = true;
	public int textX = 0;
	public int textY = 0;
	public int textWidth = 0;
	public int textHeight = 0;
	public int contentHeight = 0;
	public int inputY = 0;
	public int pendingKey = -1;
	public int mode = 0;
	public BitmapFont renderer;
	public GameCanvas canvas;
	public boolean scrollable = false;
	public boolean inputEnabled = true;
	public int scrollOffset = 0;
	public int visibleLines = 0;
	public int stateFlags;
	private boolean topActive = true;
	private int cursor;
	private byte cursorCount;
	public static long tickCount = 0L;
	public static long lastScrollTick = 0L;
	private static long lastToggleTick = 0L;
	private static long lastHintTick = 0L;
	private boolean running;

	private PageScreen(final int mode, final int layout, char[] text,
			final char[] footer, final BitmapFont renderer,
			final GameCanvas canvas, final int flags) {
		this.init(mode, layout, text, new char[0], footer, renderer, canvas, flags);
	}

	private void init(final int mode, final int layout, char[] text,
			final char[] lowerText, final char[] footer,
			final BitmapFont textRenderer, final GameCanvas canvas,
			final int flags) {
		this.mode = mode;
		this.layout = layout;
		this.text = text;
		this.lowerText = lowerText;
		this.footer = footer;
		this.stateFlags = (byte) flags;
		this.renderer = textRenderer;
		this.canvas = canvas;
		this.scrollable = false;
		this.inputEnabled = true;
		switch (layout) {
		case 0:
			this.areaX = 0;
			this.areaY = 0;
			this.areaWidth = 128 - this.areaX * 2;
			this.areaHeight = 128 - this.areaY - 12;
			break;
		case 1:
			this.areaX = 0;
			this.areaY = 42;
			this.areaWidth = 128 - this.areaX * 2;
			this.areaHeight = 84 - this.areaY;
			break;
		case 2:
			this.areaX = 0;
			this.areaY = 42;
			this.areaWidth = 128 - this.areaX * 2;
			this.areaHeight = 84 - this.areaY;
			break;
		case 5:
			this.areaX = 0;
			this.areaY = 30;
			this.areaWidth = 128;
			this.areaHeight = 128 - this.areaY - 7;
			break;
		case 6:
			this.areaX = 22;
			this.areaY = 20;
			this.areaWidth = 128 - this.areaX * 2;
			this.areaHeight = 128 - this.areaY * 2;
			break;
		case 3:
			this.areaX = 10;
			this.areaY = 2;
			this.areaWidth = 128 - (this.areaX << 1);
			this.areaHeight = 116;
			break;
		case 4:
			this.areaX = 5;
			this.areaY = 8;
			this.areaWidth = 118;
			this.areaHeight = 112;
			break;
		}

		this.innerTop = this.areaY + 7;
		this.innerBottom = this.areaY + this.areaHeight - 7;
		this.markWidth = (this.markSize = 5) * 2;
		this.textX = this.areaX + 7;
		this.textY = this.innerTop + this.markSize + 7;
		this.textWidth = this.areaWidth - 14;
		this.textHeight = this.areaHeight - 14 - (this.markSize << 1) - 14;
		if (text != null) {
			this.wrappedLines = textRenderer.wrap(text, this.textWidth);
			this.contentHeight = this.wrappedLines.length
					* (textRenderer.lineHeight + textRenderer.lineGap)
					- textRenderer.lineGap;
			this.pendingKey = -1;
			if (this.contentHeight > this.textHeight) {
				this.scrollable = true;
				lastScrollTick = tickCount;
			}
		}

		this.visibleLines = this.textHeight
				/ (textRenderer.lineHeight + textRenderer.lineGap);
		switch (layout) {
		case 2:
			this.textY += this.textHeight - this.contentHeight - 16 - 8 >> 1;
			this.inputY = this.textY + this.contentHeight + 8;
			break;
		case 4:
			if (!this.scrollable) {
				this.textY += this.textHeight - this.contentHeight >> 1;
			}
			break;
		case 5:
			if (this.scrollable) {
				this.textY -= this.markSize + 7;
				this.innerTop -= 9;
				this.innerBottom += 12;
			} else {
				this.textY += this.textHeight - this.contentHeight >> 1;
				this.textY -= this.markSize + 7;
			}
		}

		switch (mode) {
		case 4:
			// three menu entries, 0 to 2, as in the other menu screens
			this.cursorCount = 3;
			break;
		case 5:
			// input is ignored until the hint delay has passed
			lastHintTick = tickCount;
			this.inputEnabled = false;
			break;
		}

	}

	public final void render(final Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		this.drawBackground(graphics);
		this.drawText(graphics);
		graphics.setClip(0, 0, 128, 128);
		switch (this.mode) {
		case 3:
			graphics.drawRect(4, this.inputY, 119, 15);
			this.renderer.drawText(graphics,
					GameCanvas.keypad.text.toString(), 4, this.inputY, 120,
					16, 3);
			break;
		default:
			break;
		}

		this.drawFooter(graphics);
		if (this.scrollable) {
			this.drawScrollMarks(graphics, -65536);
		}

		if (this.mode != 2) {
			GameCanvas.softKeyLeft = true;
			GameCanvas.softKeyRight = true;
			GameCanvas.renderSoftKeys(graphics, this.stateFlags);
		}
	}

	private void drawFooter(final Graphics graphics) {
		switch (this.layout) {
		case 5:
			if (this.footer != null && !this.footer.equals("")) {
				GameCanvas.bigFont.drawText(graphics, this.footer, 0, 4,
						128, 20, 3);
			}
			break;
		}

	}

	private void drawBackground(final Graphics graphics) {
		switch (this.layout) {
		case 0:
			if (this.mode == 10) {
				graphics.setClip(0, 0, this.canvas.getWidth(),
						this.canvas.getHeight());
				graphics.fillRect(0, 0, this.canvas.getWidth(),
						this.canvas.getHeight());
				break;
			}
			GameCanvas.fillRect(graphics, 0, 0, 128, 128, -16777216);
			break;
		case 3:
			GameCanvas.renderBackdrop(graphics);
			break;
		case 4:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			break;
		case 5:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			break;
		case 6:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			int offset = GameCanvas.bigFont.lineHeight >> 2;
			GameCanvas.bigFont.drawText(graphics, GameCanvas.strings[22], 0,
					offset, 128, 128, 65);
			GameCanvas.renderSoftKeys(graphics, 1);
			break;
		default:
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 128, 128);
			GameCanvas.fillRect(graphics, this.areaX, this.areaY, this.areaWidth,
					this.areaHeight, -16777216);
			break;
		}

		if (this.layout != 5 && this.layout != 4) {
			graphics.setClip(0, 0, 128, 128);
			graphics.setClip(this.textX, this.textY - 2, this.textWidth,
					this.textHeight + 4);
		}

	}

	private void drawText(final Graphics graphics) {
		if (this.footer != null && !this.footer.equals("")) {
			GameCanvas.bigFont.drawText(graphics, this.footer, 0, 4, 128,
					20, 3);
		}

		switch (this.mode) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 9:
			if (this.scrollable) {
				this.renderer.drawWrapped(
						graphics,
						this.text,
						this.wrappedLines,
						this.textX,
						this.textY - this.scrollOffset
								% (this.renderer.lineHeight + this.renderer.lineGap)
								+ 2,
						this.textWidth,
						1,
						this.scrollOffset
								/ (this.renderer.lineHeight + this.renderer.lineGap),
						this.visibleLines + 1);
			} else if (this.mode == 9) {
				this.renderer.drawText(graphics, this.text, this.textX,
						this.textY + 2, this.textWidth, this.textHeight, 3);
			} else {
				this.renderer.drawWrapped(
						graphics,
						this.text,
						this.wrappedLines,
						this.textX,
						this.textY - this.scrollOffset
								% (this.renderer.lineHeight + this.renderer.lineGap)
								+ 2,
						this.textWidth,
						1,
						this.scrollOffset
								/ (this.renderer.lineHeight + this.renderer.lineGap),
						this.visibleLines + 1);
			}
			break;
		case 3:
			this.renderer.drawText(graphics, this.text, this.textX,
					this.textY + 2, this.textWidth, this.textHeight, 17);
			break;
		case 6:
			this.drawInputs(graphics);
			break;
		case 7:
			if (this.scrollable) {
				graphics.setClip(this.textX, this.textY, this.textWidth, 128
						- this.textY - 20);
				this.renderer.drawText(graphics, this.text, this.textX, this.textY
						+ 2 + this.scrollOffset, this.textWidth,
						this.renderer.lineHeight * 110, 65);

			} else {
				this.renderer.drawText(graphics, this.text, this.textX,
						this.textY + 2, this.textWidth, this.textHeight, 65);
			}
			break;
		case 8:
			if (this.scrollable) {
				this.renderer.drawWrapped(
						graphics,
						this.text,
						this.wrappedLines,
						this.textX,
						this.textY - this.scrollOffset
								% (this.renderer.lineHeight + this.renderer.lineGap)
								+ 2,
						this.textWidth,
						4,
						this.scrollOffset
								/ (this.renderer.lineHeight + this.renderer.lineGap),
						this.visibleLines + 1);
			} else {
				this.renderer.drawText(graphics, this.text, this.textX,
						this.textY + 2, this.textWidth, this.textHeight, 68);
			}
			break;
		case 10:
			graphics.setClip(0, 0, this.canvas.getWidth(),
					this.canvas.getHeight());
			this.renderer.drawWrapped(
					graphics,
					this.text,
					this.wrappedLines,
					this.textX,
					this.textY
							+ 7
							- this.scrollOffset
							% (this.renderer.lineHeight + this.renderer.lineGap),
					this.canvas.getWidth(), 1,
					this.scrollOffset
							/ (this.renderer.lineHeight + this.renderer.lineGap),
					this.visibleLines + 2);
		}

	}

	private void drawInputs(final Graphics graphics) {
		this.renderer.drawText(graphics, this.text, this.textX,
				this.textY - 21, this.textWidth, this.textHeight, 17);
		graphics.drawRect(4, this.inputY - 21, 119, 15);
		if (this.topActive) {
			GameCanvas.keypad.text = this.topBuffer;
		}

		this.renderer.drawText(graphics, this.topBuffer.toString(), 4,
				this.inputY - 21, 120, 16, 3);
		this.renderer.drawText(graphics, this.lowerText, this.textX,
				this.textY + 21, this.textWidth, this.textHeight, 17);
		graphics.drawRect(4, this.inputY + 21, 119, 15);
		if (!this.topActive) {
			GameCanvas.keypad.text = this.bottomBuffer;
		}

		// the second field is shown masked
		String masked = "";

		for (int i = 0; i < this.bottomBuffer.length(); ++i) {
			masked += "X";
		}

		this.renderer.drawText(graphics, masked, 4, this.inputY + 21, 120, 16,
				3);
	}

	private void drawScrollMarks(final Graphics graphics, final int color) {
		if (this.scrollable) {
			if (this.mode == 7) {
				return;
			}

			graphics.setColor(color);
			graphics.setClip(0, 0, 128, 128);

			for (int i = 0; i < this.markSize; ++i) {
				int width = this.markWidth - 2 * i;
				int x = 128 - width >> 1;
				if (this.scrollOffset < (this.wrappedLines.length - this.visibleLines)
						* (this.renderer.lineHeight + this.renderer.lineGap)) {
					graphics.drawLine(x, this.innerBottom - this.markSize
							+ i, x + width - 1, this.innerBottom
							- this.markSize + i);
				}

				if (this.scrollOffset > 0) {
					graphics.drawLine(x, this.innerTop + this.markSize
							- i - 1, x + width - 1, this.innerTop
							+ this.markSize - i - 1);
				}
			}
		}

	}

	public static int showPage(final int mode, final int layout,
			final char[] text, final char[] footer, final BitmapFont renderer,
			final GameCanvas canvas, final int flags) {
		GameCanvas.overlay = new PageScreen(mode, layout, text, footer, renderer, canvas,
				flags);
		GameCanvas.overlay.runLoop();
		int result = GameCanvas.overlay.selection;

		GameCanvas.overlay = null;
		System.gc();
		return result;
	}

	private void update() {
		tickCount += 40L;
		if (this.scrollable) {
			if (this.pendingKey == 1) {
				this.scrollBack(10);
			} else if (this.pendingKey == 2) {
				this.scrollForward(10);
			}

			if (tickCount - lastScrollTick > 10L
					&& tickCount - lastToggleTick > 160L) {
				if (this.forward) {
					if (this.scrollForward(5)) {
						this.forward = false;
						lastScrollTick = tickCount;
					}
				} else if (this.scrollBack(5)) {
					this.forward = true;
					lastScrollTick = tickCount;
				}

				lastToggleTick = tickCount;
			}
		}

		switch (this.mode) {
		case 3:
			if (GameCanvas.keypad.text.length() == 0) {
				this.stateFlags = 4;
			} else if (GameCanvas.keypad.text.length() < 3) {
				this.stateFlags = 8;
			} else if (GameCanvas.keypad.text.length() >= 3) {
				this.stateFlags = 9;
			}

			break;
		case 5:
			if (tickCount - lastHintTick > 1000L) {
				this.inputEnabled = true;
			}
		}

	}

	private void handleInput() {
		if (GameCanvas.keypad != null && this.inputEnabled) {
			while (GameCanvas.keypad.hasChar) {
				this.pendingKey = -1;
				char key = GameCanvas.keypad.readChar();
				switch (GameCanvas.keypad.kind) {
				case 1:
					if (this.scrollable) {
						lastScrollTick = tickCount;
					}

					this.pendingKey = -1;
					break;
				case 0:
					keys: switch (key) {
					case '\u0000':
					case '\u0002':
					case '5':
						confirm: switch (this.mode) {
						case 0:
						case 5:
						case 7:
						case 9:
							if ((this.stateFlags & 1) != 1
									&& (this.stateFlags & 16) != 16) {
								break keys;
							}

							this.selection = 1;
							break confirm;
						case 1:
						case 8:
							this.selection = 1;
							break;
						case 4:
							this.selection = this.cursor;
							break;
						case 6:
							if ((this.stateFlags & 1) == 1 && this.topActive) {
								this.topActive = false;
								GameCanvas.keypad.text = new StringBuffer();
							} else if ((this.stateFlags & 1) == 1
									&& !this.topActive) {
								this.selection = 1;
								break confirm;
							}

							break keys;
						default:
							break keys;
						}

						this.running = false;
						break;
					case '\u0001':
						switch (this.mode) {
						case 0:
						case 7:
							if ((this.stateFlags & 4) != 4
									&& (this.stateFlags & 2) != 2
									&& (this.stateFlags & 32) != 32) {
								break keys;
							}
							this.running = false;
							break keys;
						case 1:
							this.selection = 2;
							this.running = false;
							break keys;
						case 3:
							this.deleteChar();
							break keys;
						case 4:
							this.selection = 0;
							this.running = false;
							break keys;
						case 6:
							this.backspaceOrSwap(true);
							break keys;
						default:
							break keys;
						}
					case '\u0005':
					case '2':
						switch (this.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 5:
						case 7:
						case 8:
						case 9:
						default:
							if (this.scrollable) {
								this.pendingKey = 1;
								this.scrollBack(10);
							}
							break keys;
						case 4:
							--this.cursor;
							if (this.cursor < 0) {
								this.cursor = this.cursorCount - 1;
							}
							break keys;
						case 6:
							if (!this.topActive) {
								this.topActive = true;
							}
							break keys;
						}
					case '\u0006':
					case '8':
						switch (this.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 5:
						case 7:
						case 8:
						case 9:
						default:
							if (this.scrollable) {
								this.pendingKey = 2;
								this.scrollForward(10);
							}
							break keys;
						case 4:
							this.cursor = (this.cursor + 1) % this.cursorCount;
							break keys;
						case 6:
							if ((this.stateFlags & 1) == 1 && this.topActive) {
								this.topActive = false;
								GameCanvas.keypad.text = new StringBuffer();
							}

							break keys;
						}
					case '\t':
						switch (this.mode) {
						case 6:
							this.deleteChar();
							break keys;
						default:
							break keys;
						}
					default:
						break keys;
					}

					break;
				}
			}

			GameCanvas.keypad.kind = -100;
		} else if (GameCanvas.keypad != null) {
			// keys pressed during the mode-5 lock are dropped, not kept for later
			GameCanvas.keypad.resetRead();
		}
	}

	private void deleteChar() {
		if (GameCanvas.keypad.text.length() > 0) {
			GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text
					.length() - 1);
		} else {
			this.running = false;
		}

	}

	private void backspaceOrSwap(final boolean allowSwap) {
		if (GameCanvas.keypad.text.length() > 0) {
			GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text
					.length() - 1);
		} else if (allowSwap && !this.topActive) {
			this.topActive = true;
		} else {
			this.running = false;
		}

	}

	private boolean scrollForward(final int step) {
		if (this.mode == 7) {
			this.scrollOffset -= step;
			if (-this.scrollOffset >= (this.wrappedLines.length - this.visibleLines)
					* (this.renderer.lineHeight + this.renderer.lineGap)) {
				this.scrollOffset = -((this.wrappedLines.length - this.visibleLines) * (this.renderer.lineHeight + this.renderer.lineGap));

				return true;
			}
		} else {
			this.scrollOffset += step;
			if (this.scrollOffset >= (this.wrappedLines.length - this.visibleLines)
					* (this.renderer.lineHeight + this.renderer.lineGap)) {
				this.scrollOffset = (this.wrappedLines.length - this.visibleLines)
						* (this.renderer.lineHeight + this.renderer.lineGap);
				return true;
			}
		}

		return false;
	}

	private boolean scrollBack(final int step) {
		if (this.mode == 7) {
			this.scrollOffset += step;
			if (this.scrollOffset > 0) {
				this.scrollOffset = 0;
				return true;
			}
		} else {
			this.scrollOffset -= step;
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
				return true;
			}
		}

		return false;
	}

	private void runLoop() {
		GameCanvas.keypad.resetRead();
		GameCanvas.lastFrameTime = System.currentTimeMillis();
		GameCanvas.frameAccumulator = 0;
		this.running = true;
		while (this.running) {
			GameCanvas.frameDirty = false;
			// run one update per 40 ms of elapsed time
			for (GameCanvas.frameAccumulator = (int) (GameCanvas.frameAccumulator + GameCanvas
					.measureFrameDelta()); GameCanvas.frameAccumulator > 40 && this.running; GameCanvas.frameAccumulator -= 40) {
				GameCanvas.frameDirty = true;
				this.update();
			}

			if (GameCanvas.frameDirty) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.handleInput();
		}

		GameCanvas.keypad.resetRead();
	}
}
