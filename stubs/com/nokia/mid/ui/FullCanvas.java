// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves: a plain
// MIDP 2.0 Canvas that switches itself to full-screen mode. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
