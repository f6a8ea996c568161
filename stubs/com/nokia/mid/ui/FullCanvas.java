/*
 * Stand-in for Nokia's UI API class, which no package registry serves: an abstract Canvas that
 * puts itself in full-screen mode. Nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
