/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no
 * package registry serves. It is a plain MIDP Canvas that uses the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
