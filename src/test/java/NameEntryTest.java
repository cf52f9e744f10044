/*
 * Opens name entry from the menu's second entry and types with multi-tap on key layout 1, checking
 * how letters are committed, deleting, keeping the name with the left soft key, the length limit,
 * and leaving with Back on an empty field.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NameEntryTest {

    private static String typed(GameApp app) {
        return app.nameField.displayText;
    }

    @Test
    public void typesByMultiTapDeletesKeepsAndStopsAtTheMaximum() throws Exception {
        GameApp app = new Phone().start();
        Phone.press(app, -2);
        Phone.press(app, -5);
        assertEquals(GameApp.NAME, app.state);
        assertEquals(1, BaseMidlet.keyLayout);
        // Pressing '2' twice gives 'b', a different key commits the current letter, and an 800 ms
        // pause commits one too.
        Phone.press(app, Canvas.KEY_NUM2);
        Phone.press(app, Canvas.KEY_NUM2);
        assertEquals("b", typed(app));
        Phone.press(app, Canvas.KEY_NUM3);
        assertEquals("another key keeps the letter", "bd", typed(app));
        Thread.sleep(800);
        Phone.press(app, Canvas.KEY_NUM3);
        assertEquals("a pause keeps the letter", "bdd", typed(app));
        Phone.paint(app);
        // The right soft key deletes the last character, and the same key pressed after a delete
        // starts a new letter.
        Phone.press(app, -7);
        assertEquals("bd", typed(app));
        Phone.press(app, Canvas.KEY_NUM3);
        assertEquals("a key pressed again after a delete starts a new letter", "bdd", typed(app));
        Phone.press(app, Canvas.KEY_NUM2);
        Phone.press(app, Canvas.KEY_NUM2);
        assertEquals("bddb", typed(app));
        Phone.press(app, -7);
        Phone.press(app, -7);
        // The left soft key keeps "bd" and returns to the menu on the Name entry.
        Phone.press(app, -6);
        assertEquals(GameApp.MENU, app.state);
        assertEquals(1, app.menu.cursor);
        Phone.press(app, -5);
        assertEquals("the name kept shows again", "bd", typed(app));
        Phone.press(app, Canvas.KEY_NUM9);
        assertEquals("bdw", typed(app));
        // Alternating '4' and '5' commits a letter on every press until the name reaches eight
        // characters.
        for (int i = 0; i < 10; i++) {
            Phone.press(app, Canvas.KEY_NUM4 + i % 2);
        }
        assertEquals("typing stops at the maximum length", "bdwgjgjg", typed(app));
        for (int i = 0; i < 9; i++) {
            Phone.press(app, -7);
        }
        assertEquals("Back on an empty name returns to the menu", GameApp.MENU, app.state);
    }
}
