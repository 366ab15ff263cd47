/*
 * Creates the single GameCanvas at start-up, puts it in menu mode on screen 7 and shows it. On
 * destroy, it cancels the canvas refresh before telling the platform the MIDlet is finished. The
 * game is held in a static field, and state values and key codes are kept here as shared
 * constants.
 */
package obtatra;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The primary MIDlet class.
 */
public class Main extends MIDlet implements CommandListener {

    public static int STATE_PLAYING = 0;
    public static int STATE_MENU = 1;
  
    public static GameCanvas game;
    Display display = Display.getDisplay(this);

    public static int STATE_DRIVING = 99;
    
    public Main() {
        game = new GameCanvas(this);
        game.currentScreen = 7;
        game.canvasMode = STATE_MENU;
        display.setCurrent(game);
    }

    public void commandAction(Command c, Displayable d) {
    }

    public void destroyApp(boolean cond) {
        game.cancelRefresh();
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
    
    public interface Key {
        int KEY_NONE    = 0;
        int KEY_START   = 1;//start
        int KEY_DOWN    = 2;
        int KEY_RIGHT   = 3;
        int KEY_LEFT    = 4;
        int KEY_FIRE    = 5;
        int KEY_UP      = 6;
        int KEY_PAUSE   = 8;
        int KEY_MENU    = 9;
        /**
         * Codes 7 and 10 are not assigned.
         */
        int KEY_SPECIAL = 11;
    }

}
