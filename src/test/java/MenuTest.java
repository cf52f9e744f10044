/*
 * Drives the main menu with real key codes on a headless phone: moving the cursor with wrap,
 * opening Play and going back, hiding "More games" when the first ad page is absent from the JAD,
 * the flag bits each key layout gives, and reading a shipped frame table with its image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    private static Object[] labels(GameApp app) {
        return app.menu.getCurrentObjects();
    }

    @Test
    public void movesWrapsOpensPlayAndGoesBack() throws Exception {
        GameApp app = new Phone().start();
        Phone.paint(app);
        assertArrayEquals(new Object[] { "Play", "Name", "More games" }, labels(app));
        // -2 moves down, '2' moves up and '8' moves down; two ups from entry 1 wrap to the last
        // entry, and one down from there wraps to the first.
        Phone.press(app, -2);
        assertEquals(1, app.menu.cursor);
        Phone.press(app, Canvas.KEY_NUM2);
        Phone.press(app, Canvas.KEY_NUM2);
        assertEquals("up wraps to the last entry", 2, app.menu.cursor);
        Phone.press(app, Canvas.KEY_NUM8);
        assertEquals("down wraps to the first entry", 0, app.menu.cursor);
        // The left soft key opens the entry under the cursor, as fire does.
        Phone.press(app, -6);
        assertArrayEquals(new Object[] { "Easy", "Normal", "Hard" }, labels(app));
        Phone.press(app, -2);
        Phone.paint(app);
        // The right soft key goes back to the parent list, with the cursor on the entry that was
        // opened.
        Phone.press(app, -7);
        assertArrayEquals(new Object[] { "Play", "Name", "More games" }, labels(app));
        assertEquals("Back lands on the entry that was opened", 0, app.menu.cursor);
        Phone.press(app, -7);
        assertEquals("Back on the main menu stays there", 0, app.menu.count);
    }

    @Test
    public void moreGamesIsHiddenWithoutAdPages() throws Exception {
        Phone phone = new Phone();
        // With the first page's image and description keys removed, the carousel does not load and
        // the menu has only two entries.
        phone.jad.remove("NAMCO-AD-Img0");
        phone.jad.remove("NAMCO-AD-Desc0");
        GameApp app = phone.start();
        assertArrayEquals(new Object[] { "Play", "Name" }, labels(app));
        Phone.press(app, Canvas.KEY_NUM2);
        assertEquals(1, app.menu.cursor);
    }

    /**
     * The key is released after the frame without another step, so the next step still picks up
     * the release.
     */
    private static int flags(GameApp app, int layout, int keyCode) {
        BaseMidlet.keyLayout = layout;
        app.keyPressed(keyCode);
        app.step(0);
        app.keyReleased(keyCode);
        return BaseMidlet.pressedKeys;
    }

    @Test
    public void keysGiveTheFlagsOfTheirLayout() throws Exception {
        GameApp app = new Phone().start();
        assertEquals(0x400, flags(app, 0, Canvas.KEY_NUM2));
        assertEquals(0x1, flags(app, 0, -1));
        assertEquals(0x10, flags(app, 0, -5));
        assertEquals(0x40, flags(app, 0, -6));
        assertEquals(0x100000, flags(app, 0, -7));
        assertEquals(0, flags(app, 0, Canvas.KEY_STAR));
        assertEquals(0x100, flags(app, 1, Canvas.KEY_NUM0));
        assertEquals(0, flags(app, 1, Canvas.KEY_STAR));
        assertEquals(0x40000, flags(app, 2, Canvas.KEY_STAR));
        assertEquals(0x80000, flags(app, 2, Canvas.KEY_POUND));
        assertEquals(0x1, flags(app, 2, -1));
        assertEquals(0x200, flags(app, 3, Canvas.KEY_NUM1));
        assertEquals(0, flags(app, 3, Canvas.KEY_NUM0));

        // After the extra step, computeFlags with source 1 leaves out the released right soft key
        // but gives 0x400 for a released '2'.
        flags(app, 0, -7);
        app.step(0);
        assertEquals("released keys leave the soft keys out", 0, FlagMask.computeFlags(app, (byte) 1));
        flags(app, 0, Canvas.KEY_NUM2);
        app.step(0);
        assertEquals(0x400, FlagMask.computeFlags(app, (byte) 1));
        BaseMidlet.keyLayout = 0;
    }

    @Test
    public void readsAShippedFrameTableAndItsImage() throws Exception {
        new Phone();
        // Both 7x4 arrow frames share one image 14 pixels wide; frame 1 takes its region from x =
        // 7 and is drawn at the offset (-3, -4).
        Frame[] arrows = SpriteBank.loadFrames(0x1402);
        assertEquals(2, arrows.length);
        assertNotNull(arrows[1].image);
        assertEquals(14, arrows[1].image.getWidth());
        assertEquals(7, arrows[1].width);
        assertEquals(4, arrows[1].height);
        assertArrayEquals(new short[] { -3, -4, 7, 0, 7, 4, 0, 0, 0, 0 }, arrows[1].data);
    }
}
