/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * MIDP 2.0 Canvas that turns on full-screen mode, so the game draws on the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the key constants, such as KEY_SOFTKEY1, that Nokia's FullCanvas declares.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
