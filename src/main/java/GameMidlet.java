/*
 * Runs the game as a MIDlet. The first start shows a new GameCanvas. A pause saves the current
 * screen and pauses it if it is a GameCanvas, and a later start shows that saved canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private boolean started = false;
    static boolean soundEnabled = true;
    private Displayable currentDisplayable;    
    private static GameMidlet theMidlet;

    public GameMidlet() {
		theMidlet = this;
    }

    protected void startApp() {
		// On resume, only a saved GameCanvas is shown again; any other saved screen is left as it
		// is.
		if ( started ) {
			if (currentDisplayable!=null && currentDisplayable instanceof GameCanvas) Display.getDisplay(this).setCurrent(currentDisplayable);
		} else {
	    	started = true;
			Display.getDisplay(this).setCurrent( new GameCanvas(this) );
		}
    }

    public void pauseApp() {
		currentDisplayable = Display.getDisplay(this).getCurrent();
		if (currentDisplayable!=null && currentDisplayable instanceof GameCanvas) ((GameCanvas)currentDisplayable).pauseGame();
	}

    public void destroyApp(boolean unconditional) {
    	if (currentDisplayable!=null) currentDisplayable = null;
		this.notifyDestroyed();
	}
}
