// Stand-in for the Nokia UI API's FullCanvas (a device API that no registry serves): a plain
// MIDP Canvas, which MicroEmulator shows full screen through setFullScreenMode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
