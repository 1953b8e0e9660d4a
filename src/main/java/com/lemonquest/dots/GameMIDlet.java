package com.lemonquest.dots;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DotsCanvas;

public final class GameMIDlet extends MIDlet implements Runnable
{
    public boolean running;
    private DotsCanvas canvas;

    protected void startApp() {
        // startApp also runs on each resume, so only the first call builds the canvas and starts
        // the game thread.
        if(!running) {
            running = true;
            canvas = new DotsCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    public void run() {
        canvas.gameLoop();
        // Leaving gameLoop ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }

    // called by the canvas when the phone hides or shows it: a match in play is covered
    public void pauseApp() {
        if(canvas != null && canvas.screen == 4) {
            canvas.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }
}
