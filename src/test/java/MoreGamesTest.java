/*
 * Opens the more-games carousel from the menu and checks sliding between pages with wrap, the
 * language's own description key, the question asked before a link opens, and Back to the menu.
 * The press helper steps 100 frames of 40 ms after each key so the slide has settled before
 * pageIndex is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {

    private static SlideCarousel open(GameApp app) {
        // Up from Play wraps to the last entry, "More games".
        Phone.press(app, -1);
        Phone.press(app, -5);
        assertEquals(GameApp.MORE_GAMES, app.state);
        return app.moreGames;
    }

    /** Presses the key, then lets the slide settle. */
    private static int press(GameApp app, int keyCode) throws Exception {
        Phone.press(app, keyCode);
        for (int i = 0; i < 100; i++) {
            app.step(40);
        }
        Phone.paint(app);
        return ((Integer) Phone.field(app.moreGames, "pageIndex")).intValue();
    }

    @Test
    public void slidesBetweenPagesAndOpensALinkOnlyAfterTheQuestion() throws Exception {
        Phone phone = new Phone();
        // An English description for page 0 is added so the test can show that it is used before
        // the plain key.
        phone.jad.setProperty("NAMCO-AD-EN-Desc0", "Page one in English");
        GameApp app = phone.start();
        SlideCarousel pages = open(app);
        assertEquals(0, press(app, 0));
        assertEquals("the language's key comes first", "Page one in English", ((TextPager) Phone.field(pages, "textBox")).getLine(0));
        assertEquals(1, press(app, -4));
        assertEquals("next wraps", 0, press(app, -4));
        assertEquals("previous wraps", 1, press(app, -3));

        // Fire on a page asks first; the right soft key answers Back, and only a second fire after
        // asking sends page 1's URL and closes the program.
        press(app, -5);
        assertTrue("a question comes first", phone.requests.isEmpty());
        press(app, -7);
        press(app, -5);
        assertTrue("Back returns to the page", phone.requests.isEmpty());
        press(app, -5);
        assertEquals(phone.jad.getProperty("NAMCO-AD-URL1"), phone.requests.elementAt(0));
        assertTrue("the program closes", phone.destroyed);
        assertFalse(app.running);
    }

    @Test
    public void backReturnsToTheMenuOnMoreGames() throws Exception {
        GameApp app = new Phone().start();
        open(app);
        press(app, -7);
        assertEquals(GameApp.MENU, app.state);
        assertEquals(2, app.menu.cursor);
    }
}
