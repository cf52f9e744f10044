import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it creates the game and shows it. */
public class GameMidlet extends MIDlet {

    private GameApp app;

    protected void startApp() {
        if (app == null) {
            app = new GameApp(this);
            Display.getDisplay(this).setCurrent(app);
            new Thread(app).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            app.running = false;
        }
    }
}
