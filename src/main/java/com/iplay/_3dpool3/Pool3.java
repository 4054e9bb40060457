package com.iplay._3dpool3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PoolCanvas;

/**
 * The MIDlet: the host creates it, and it shows the one PoolCanvas, whose thread runs the game.
 */
public class Pool3 extends MIDlet {
    /**
     * Set when the host creates the MIDlet. PoolCanvas stops updating screen 6 while it is null.
     */
    public static Pool3 instance;
    private PoolCanvas canvas;

    public Pool3() {
        instance = this;
    }

    /**
     * Also called when the host resumes the MIDlet, so the canvas is made only once.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new PoolCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        // This runs on every start, including a resume after pauseApp, which stops nothing itself.
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        PoolCanvas.stopThread();
    }

    /**
     * PoolCanvas calls this after it has painted the black exit frame of screen 9.
     */
    public void exit() {
        // The thread is stopped first, because the host does not call destroyApp after
        // notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
