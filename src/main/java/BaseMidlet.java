import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's Canvas: screen size, the frame loop, key states turned into flags once a frame,
 * the soft-key bar, panels and arrows, and what the menu keeps between screens.
 *
 * Key flag numbers (FlagMask): the game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; the key code less 32
 * for '#' 3, '*' 10 and '0'..'9' 16..25; the navigation keys again as up 30, down 31, fire 34;
 * left soft key 27, right soft key 4, clear 15.
 */
public abstract class BaseMidlet extends Canvas implements Runnable {

    /** Flags (FlagMask.computeFlags, source 0) of the keys pressed since the last frame. */
    public static int pressedKeys;
    /** The same flags, as the screens that read key events take them. */
    public static int keyEvents;
    /** Milliseconds since the last frame. */
    public static int frameDelta;
    /** The layout FlagMask turns keys into flags with: 0 menu, 1 digits, a game screen's gameKind. */
    public static int keyLayout;

    /**
     * Set once from getWidth/getHeight after full-screen mode is on; nothing here reads them again
     * on a size change.
     */
    public int screenWidth;
    public int screenHeight;
    /** The text font; null for the phone's own. */
    public Frame[] defaultFont;
    public ScreenLayer[] layers;
    public Frame[] boxFrames;
    public byte[] boxPalette;
    public Frame[] arrowFrames;

    public SlideCarousel moreGames;
    public Object extraFeature;
    public boolean hasSavedMenu;
    public boolean menuSaveDisabled;
    public int[] savedMenuIds;
    public int[] savedMenuKinds;
    public int[] savedMenuValues;
    public int savedMenuCount;

    public boolean running = true;
    protected MIDlet midlet;

    /**
     * Written by keyPressed/keyReleased on the event thread and read by step on the frame thread,
     * always under the object's lock.
     */
    private long keysDown, keysUp, keysHeld;
    /**
     * The copy one frame works from; isKeyDown, isKeyReleased and isKeyHeld read these, never the
     * live fields.
     */
    private long frameDown, frameUp, frameHeld;

    public BaseMidlet(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public abstract void changeState(byte state);

    public abstract void closeScreen();

    protected abstract void update();

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // The delta covers the frame's work as well as the sleep, so frames run at most about
            // 25 a second.
            step((int) (now - last));
            last = now;
            repaint();
            // Paints this frame before sleeping, so repaints do not pile up behind later updates.
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: takes the key events since the last one, turns them into flags and updates the game. */
    public void step(int delta) {
        frameDelta = delta;
        // Copy and clear in one lock, so a key event that comes in between is kept for the next
        // frame and not lost.
        synchronized (this) {
            frameDown = keysDown;
            frameUp = keysUp;
            frameHeld = keysHeld;
            // Held is not cleared; it stays set until keyReleased clears it.
            keysDown = 0;
            keysUp = 0;
        }
        pressedKeys = FlagMask.computeFlags(this, (byte) 0);
        keyEvents = pressedKeys;
        update();
    }

    protected synchronized void keyPressed(int keyCode) {
        long bits = keyBits(keyCode);
        keysDown |= bits;
        keysHeld |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        long bits = keyBits(keyCode);
        keysUp |= bits;
        keysHeld &= ~bits;
    }

    private long keyBits(int keyCode) {
        int action = getGameAction(keyCode);
        long bits;
        // Key code less 32 gives '#' 35 to 3, '*' 42 to 10, '0'..'9' 48..57 to 16..25.
        if (keyCode == KEY_POUND || keyCode == KEY_STAR || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            bits = 1L << (keyCode - 32);
        } else if (action == UP) {
            // The navigation keys get their own bits as well as their game-action bit, so they can
            // be told from a digit the phone maps to the same action.
            bits = 1L << 30;
        } else if (action == DOWN) {
            bits = 1L << 31;
        } else if (action == FIRE) {
            // Bit 34 is past an int, so every mask here has to be a long (1L).
            bits = 1L << 34;
        } else {
            // -6, -7 and -8 give left soft key 27, right soft key 4 and clear 15.
            bits = keyCode == -6 ? 1L << 27 : keyCode == -7 ? 1L << 4 : keyCode == -8 ? 1L << 15 : 0;
        }
        // Only UP through FIRE (1..8) add their action bit; a digit the phone maps to an action
        // gets both bits.
        return action > 0 && action <= FIRE ? bits | 1L << action : bits;
    }

    public boolean isKeyDown(byte flag) {
        return (frameDown >> flag & 1) != 0;
    }

    public boolean isKeyReleased(byte flag) {
        return (frameUp >> flag & 1) != 0;
    }

    public boolean isKeyHeld(byte flag) {
        return (frameHeld >> flag & 1) != 0;
    }

    public String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    /** Sets the text ids of the soft-key labels, -1 for none. */
    public void setSoftKeys(int left, int right) {
        // Needs layers set; the bar is always layers[0].
        layers[0].leftLabel = left;
        layers[0].rightLabel = right;
    }

    /**
     * Draws a box of the frames (corners 0-3: top left, top right, bottom left, bottom right; edges 4-7:
     * top, bottom, left, right), its inside filled with colour n of the palette bytes.
     */
    public void drawPanel(Graphics g, Frame[] frames, byte[] palette, int n, int x, int y, int w, int h) {
        // Every piece is taken as a t by t square, t being the width of the top-left corner.
        int t = frames[0].width;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Intersects with the caller's clip so edge tiles past the box are cut; the old clip is
        // put back at the end.
        g.clipRect(x, y, w, h);
        // Three bytes a colour, masked since bytes are signed: colour 2 reads palette bytes 6, 7
        // and 8.
        g.setColor((palette[n * 3] & 0xFF) << 16 | (palette[n * 3 + 1] & 0xFF) << 8 | palette[n * 3 + 2] & 0xFF);
        g.fillRect(x, y, w, h);
        for (int i = x + t; i < x + w - t; i += t) {
            frames[4].draw(g, i, y, 0);
            frames[5].draw(g, i, y + h - t, 0);
        }
        for (int j = y + t; j < y + h - t; j += t) {
            frames[6].draw(g, x, j, 0);
            frames[7].draw(g, x + w - t, j, 0);
        }
        // Corners go last, over any edge tile that ran into them.
        frames[0].draw(g, x, y, 0);
        frames[1].draw(g, x + w - t, y, 0);
        frames[2].draw(g, x, y + h - t, 0);
        frames[3].draw(g, x + w - t, y + h - t, 0);
        g.setClip(cx, cy, cw, ch);
    }

    public void drawUpArrow(Graphics g, int x, int y) {
        arrowFrames[0].draw(g, x, y, 0);
    }

    public void drawDownArrow(Graphics g, int x, int y) {
        arrowFrames[1].draw(g, x, y, 0);
    }
}
