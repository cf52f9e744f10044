/*
 * Builds the game on BaseMidlet. The constructor reads the texts, sets the font, makes the
 * soft-key bar, loads the panel frames and the more-games carousel, then loads and builds the menu
 * and enters MENU. Each frame, update switches on state: menu input either opens a screen through
 * changeState or steps back one level of the menu path, name entry passes keys to the multi-tap
 * field, and the game and carousel states hand the frame to their own objects. paint clears to
 * white, draws the current state, then draws the soft-key labels in the bottom bar.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program: its texts and fonts, the menu (DataTable on the menu data of bank 1) and the screens the
 * menu opens: the code game, name entry and the "more games" pages.
 */
public class GameApp extends BaseMidlet {

    /** Screens, as changeState and switchScreen take them. */
    public static final byte EXIT = 3, MENU = 9, GAME = 10, NAME = 11, MORE_GAMES = 12;

    /**
     * Menu entry ids: update opens NAME for NAME_ENTRY, MORE_GAMES for MORE_GAMES_ENTRY and GAME
     * for any other chosen entry, and showPath seeks MAIN_MENU's header when the path is at its
     * root.
     */
    private static final int MAIN_MENU = 1, NAME_ENTRY = 201, MORE_GAMES_ENTRY = 203;
    /**
     * Passed to MultiTapField as the name's maximum length; NameEntryTest shows typing stopping at
     * eight characters.
     */
    private static final int NAME_LENGTH = 8;

    /** The bytes DataTable reads with readByte, from dataOffset on. */
    public static byte[] dataBuffer;
    /**
     * readByte reads at this index and then moves it on by one, so successive calls read
     * consecutive bytes.
     */
    public static int dataOffset;

    public DataTable menu;
    public GameScreen screen;
    public MultiTapField nameField;
    public String playerName = "";
    /**
     * One of the byte screen constants; update and paint switch on it, and any other value draws
     * only the soft-key bar.
     */
    public byte state;

    /**
     * Maps the id, as a decimal string, to its text; getText looks it up with String.valueOf, so
     * an id in the file such as "011" would never be found by getText(11).
     */
    private Hashtable texts = new Hashtable();
    private Frame[] font;
    /**
     * Used for measuring and drawing whenever font is null.
     */
    private Font systemFont = Font.getDefaultFont();

    public GameApp(MIDlet midlet) {
        super(midlet);
        loadTexts();
        // Must come before the bar is made, because the bar's height is the current font height
        // plus 4 pixels.
        selectFont(4);
        layers = new ScreenLayer[] { new ScreenLayer(getFontHeight() + 4) };
        boxPalette = SpriteBank.getBankBytes(0xC11);
        boxFrames = SpriteBank.loadFramesWithData(0x1403, boxPalette);
        SlideCarousel carousel = new SlideCarousel(this);
        // The carousel is kept only when loadPages returns true; otherwise moreGames stays null,
        // and MenuTest shows that the menu then has no "More games" entry.
        if (carousel.loadPages()) {
            moreGames = carousel;
        }
        menu = new DataTable();
        menu.app = this;
        menu.mode = 3;
        // Both tables must be loaded before buildObjects; changeState(MENU) then runs initLists
        // and showPath on the built menu.
        menu.load(1, 0x400, 0);
        menu.load(0, 0x401, 0);
        menu.buildObjects();
        changeState(MENU);
    }

    public static byte readByte() {
        return dataBuffer[dataOffset++];
    }

    /** Reads the text table: a line a text, its id, a tab, then the text. */
    private void loadTexts() {
        // Any exception ends the read silently and keeps the texts stored so far, so getText
        // returns null for ids that were never reached.
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                // A text is stored only when its '\n' is read: characters after the last newline
                // are dropped, and a '\r' before the newline stays part of the text.
                if (c != '\n') {
                    line.append((char) c);
                } else {
                    String s = line.toString();
                    // The key is everything before the first tab and the text everything after it;
                    // a line with no tab makes substring(0, -1) throw, which stops the load.
                    texts.put(s.substring(0, s.indexOf('\t')), s.substring(s.indexOf('\t') + 1));
                    line.setLength(0);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public String getText(int id) {
        return (String) texts.get(String.valueOf(id));
    }

    public String getString(int id) {
        return getText(id);
    }

    /** Draws with a bitmap font from the banks (a frame a character from ' ' on), or the text font for null. */
    public void setFont(Frame[] frames) {
        font = frames;
    }

    /** Selects one of the program's fonts: each id the screens use names the text font, defaultFont. */
    public void selectFont(int id) {
        setFont(defaultFont);
    }

    private Frame glyph(char c) {
        // Characters below ' ' or beyond the table fall back to frame 0; for example 'A' (65)
        // gives index 33, and '\n' (10) gives -22, so frame 0.
        return font[c - ' ' >= 0 && c - ' ' < font.length ? c - ' ' : 0];
    }

    public int getFontHeight() {
        // A bitmap font's line height is taken from frame 0 alone.
        return font == null ? systemFont.getHeight() : font[0].height;
    }

    public int charWidth(char c) {
        return font == null ? systemFont.charWidth(c) : glyph(c).width;
    }

    public int stringWidth(String s) {
        if (font == null) {
            return systemFont.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += glyph(s.charAt(i)).width;
        }
        return w;
    }

    /** Draws a string; anchor 0 is TOP | LEFT, and the phone's font draws in black. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (font == null) {
            g.setColor(0);
            g.setFont(systemFont);
            g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            return;
        }
        // Only the horizontal anchor bits move x, with half widths rounded down (a width of 13
        // shifts by 6); vertical bits are ignored, so y is always the glyphs' top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            Frame f = glyph(s.charAt(i));
            f.draw(g, x, y, 0);
            x += f.width;
        }
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public void changeState(byte newState) {
        state = newState;
        // Every state starts in the menu layout; only the NAME case below sets another one.
        keyLayout = 0;
        switch (state) {
        case EXIT:
            // running is cleared before notifyDestroyed, so run() leaves its loop after the
            // current frame.
            running = false;
            midlet.notifyDestroyed();
            break;
        case MENU:
            menu.initLists();
            showPath();
            break;
        case GAME:
            setSoftKeys(1, 0);
            // The chosen entry's arg becomes the screen's byte argument; CodeGameTest shows the
            // third entry giving difficulty 1, so arg is not the cursor index.
            screen = new CodeGameScreen(this, (byte) menu.arg);
            break;
        case NAME:
            keyLayout = 1;
            setSoftKeys(1, 2);
            // Starting the field with playerName makes a kept name show again when the entry is
            // reopened.
            nameField = new MultiTapField(this, NAME_LENGTH, 0, playerName);
            break;
        case MORE_GAMES:
            // Reached only through MORE_GAMES_ENTRY, which MenuTest shows missing from the menu
            // when the carousel did not load.
            moreGames.init();
            break;
        }
    }

    /** Shows the menu at the end of its path: the header of the last entry opened, its cursor on that entry. */
    private void showPath() {
        // ids[count] is the entry at the top of the path; 0 means none is open, so the main menu
        // header is used, otherwise that entry's header is found from its id and kind.
        int id = menu.ids[menu.count];
        if (id == 0) {
            menu.seekHeader(MAIN_MENU);
        } else {
            menu.setHeader(id, menu.findOffset(id, menu.kinds[menu.count]));
        }
    }

    public void switchScreen(int newState) {
        changeState((byte) newState);
    }

    public void closeScreen() {
        // The screen is unloaded and dropped before the state changes, and changeState(MENU) then
        // restores the menu at its path, with the cursor on the entry that was opened.
        screen.unload();
        screen = null;
        changeState(MENU);
    }

    /** Hands the URL to the phone, which may open it only once the program has closed. */
    public void platformRequest(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    protected void update() {
        switch (state) {
        case MENU:
            menu.handleInput(pressedKeys);
            // Bit 1 of menu.flags opens a screen; the break skips the back and soft-key handling
            // for that frame.
            if ((menu.flags & 1) != 0) {
                changeState(menu.id == NAME_ENTRY ? NAME : menu.id == MORE_GAMES_ENTRY ? MORE_GAMES : GAME);
                break;
            }
            // Bit 0x10 steps back one level, but only below the main menu, so Back on the main
            // menu does nothing.
            if ((menu.flags & 0x10) != 0 && menu.count > 0) {
                menu.count--;
                showPath();
            }
            // The right label (text 0) shows only when there is a level to go back to; -1 hides
            // it.
            setSoftKeys(1, menu.count > 0 ? 0 : -1);
            break;
        case GAME:
            screen.update();
            break;
        case NAME:
            // 0x50 holds the fire and left soft key bits of layout 0 in MenuTest; in NameEntryTest
            // the left soft key here keeps the typed text as playerName.
            if ((pressedKeys & 0x50) != 0) {
                playerName = nameField.displayText;
                changeState(MENU);
            } else if ((pressedKeys & 0x1000A0) == 0) {
                nameField.onKey(pressedKeys);
            } else if (nameField.displayText.length() > 0) {
                nameField.deleteChar();
            } else {
                changeState(MENU);
            }
            break;
        case MORE_GAMES:
            moreGames.update();
            break;
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        selectFont(4);
        int h = getFontHeight() + 4;
        switch (state) {
        case MENU:
            Object[] labels = menu.getCurrentObjects();
            // The rows are centred vertically: with a height of 320 and three labels 20 pixels
            // high, y is (320 - 60) / 2 = 130, and each label sits 2 pixels below its row's top.
            int y = (screenHeight - labels.length * h) >> 1;
            g.setColor(0xFFCC00);
            g.fillRect(0, y + menu.cursor * h, screenWidth, h);
            for (int i = 0; i < labels.length; i++) {
                drawString(g, (String) labels[i], screenWidth >> 1, y + i * h + 2, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case GAME:
            screen.draw(g);
            break;
        case NAME:
            // Text 11 goes two rows above the middle, and the field is painted at the middle.
            drawString(g, getText(11), screenWidth >> 1, (screenHeight >> 1) - h * 2, Graphics.TOP | Graphics.HCENTER);
            nameField.paint(g, screenHeight >> 1);
            break;
        case MORE_GAMES:
            moreGames.paint(g);
            break;
        }
        // The font is reset because the state's drawing may have changed it through setFont.
        selectFont(4);
        ScreenLayer bar = layers[0];
        // Labels sit 2 pixels in from their side and 2 pixels below the bar's top edge.
        if (bar.leftLabel >= 0) {
            drawString(g, getText(bar.leftLabel), 2, screenHeight - bar.height + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (bar.rightLabel >= 0) {
            drawString(g, getText(bar.rightLabel), screenWidth - 2, screenHeight - bar.height + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
