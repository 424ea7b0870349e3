/*
 * Starts the game by creating one GameScreen on the first startApp and showing it. A later
 * startApp shows the same screen again. exit() runs destroyApp and then tells the platform the
 * MIDlet has ended.
 */
package game;

import game.screens.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts it, it shows the one game screen, and exit() ends it.
 */
public class GameMain extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp can run again after pauseApp, so the check keeps the existing screen and the
        // game state it holds.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
