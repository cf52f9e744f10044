import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * MicroEmulator's runtime without a window, set up as org.microemu.app.Headless sets up its device;
 * this host then answers the MIDlet's getAppProperty from the shipped JAD, which a test may change,
 * and keeps the URLs that platformRequest hands on. The test runs the game's frames itself.
 */
public class Phone implements MicroEmulator {

    public final Properties jad = new Properties();
    public final Vector requests = new Vector();
    public boolean destroyed;

    public Phone() throws Exception {
        // MicroEmulator's bridge is static, so the headless device is set up once per run; each
        // Phone then takes over as the host.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--quiet" });
        }
        MIDletBridge.setMicroEmulator(this);
        // The path is relative, so the tests must run from the project root.
        FileInputStream in = new FileInputStream("src/main/jad/game.jad");
        jad.load(in);
        in.close();
    }

    /** Starts the game as the MIDlet does, but without its frame thread. */
    public GameApp start() {
        // run() is never started, so frames happen only when a test calls step.
        return new GameApp(new GameMidlet());
    }

    /** One frame with the key pressed, then one with it released. */
    public static void press(GameApp app, int keyCode) {
        // Two frames, so the press and the release each land in one frame, as step clears both
        // after reading them.
        app.keyPressed(keyCode);
        app.step(40);
        app.keyReleased(keyCode);
        app.step(40);
    }

    /** Paints a frame, as the phone would. */
    public static void paint(GameApp app) {
        // A mutable off-screen image, so paint runs with no display.
        app.paint(Image.createImage(app.screenWidth, app.screenHeight).getGraphics());
    }

    /** A private field of the game's, read as the screen would draw it. */
    public static Object field(Object o, String name) throws Exception {
        // Only the object's own class is searched, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public String getAppProperty(String key) {
        return jad.getProperty(key);
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        // true tells the MIDlet the request is served only once it exits, as GameApp's
        // platformRequest expects.
        return true;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public RecordStoreManager getRecordStoreManager() {
        return null;
    }

    public Launcher getLauncher() {
        return null;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        // 1 allows every permission asked for.
        return 1;
    }
}
