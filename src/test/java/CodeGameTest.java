/*
 * Plays the code game through the real menu and key path on a headless phone. Each press runs one
 * frame with the key down and one with it released, and playTo steps frames until the screen
 * reaches a given state. The tests read the private grid and code arrays by reflection and shorten
 * the static round and result times, which are restored after each test. They also check keyIndex,
 * frames loaded with a swapped palette, and TextPager's line breaking and scrolling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class CodeGameTest {

    @After
    public void restoreTimes() {
        // The times are static, so a test that sets them to 0 would otherwise change every test
        // that runs after it.
        CodeGameScreen.roundTime = 8000;
        CodeGameScreen.resultTime = 1000;
    }

    /**
     * Fire opens Play on the main menu, entry presses of -2 move down the difficulty list, and a
     * second fire opens that entry: 0 is Easy and 2 is Hard.
     */
    private static CodeGameScreen open(GameApp app, int entry) {
        Phone.press(app, -5);
        for (int i = 0; i < entry; i++) {
            Phone.press(app, -2);
        }
        Phone.press(app, -5);
        return (CodeGameScreen) app.screen;
    }

    private static void playTo(GameApp app, GameScreen game, int state) {
        // The cap of 1000 frames makes an unreachable state fail the assertion instead of looping
        // forever.
        for (int i = 0; i < 1000 && game.state != state; i++) {
            app.step(40);
            Phone.paint(app);
        }
        assertEquals(state, game.state);
    }

    @Test
    public void playsFromTheMenuToTheEndAndBack() throws Exception {
        GameApp app = new Phone().start();
        CodeGameScreen game = open(app, 0);
        playTo(app, game, 3);
        assertEquals(2, BaseMidlet.keyLayout);
        // In state 3 the screen is on key layout 2; pressing 5 here moves it on to state 8, where
        // the grid and code are set.
        Phone.press(app, Canvas.KEY_NUM5);
        playTo(app, game, 8);

        int[] grid = (int[]) Phone.field(game, "gridState");
        int[] code = (int[]) Phone.field(game, "codeState");
        assertEquals("Easy starts on the 3x3 grid", 9, grid.length);
        // With both times at 0, a matching grid ends the round and shows its result within the
        // same press, so the assertions right after the loop can hold.
        CodeGameScreen.resultTime = 0;
        CodeGameScreen.roundTime = 0;
        int[] before = (int[]) grid.clone();
        Phone.press(app, Canvas.KEY_NUM0);
        assertArrayEquals("0 is not on a 3x3 grid", before, grid);
        // Digit key 1 + i toggles cell i of the 3x3 grid, so pressing each key whose cell differs
        // from the code makes the grid match.
        for (int i = 0; i < 9; i++) {
            if (grid[i] != code[i]) {
                Phone.press(app, Canvas.KEY_NUM1 + i);
            }
        }
        assertEquals(1, game.lastResult);
        assertEquals(1, game.score);
        Phone.paint(app);

        // With roundTime now 0, the next round runs out at once and counts as wrong; in state 9
        // key 1 returns to the menu.
        playTo(app, game, 8);
        playTo(app, game, 7);
        assertEquals("a round that runs out counts wrong", 0, game.lastResult);
        playTo(app, game, 9);
        assertEquals(1, game.score);
        Phone.press(app, Canvas.KEY_NUM1);
        assertEquals(GameApp.MENU, app.state);
        assertArrayEquals(new Object[] { "Easy", "Normal", "Hard" }, app.menu.getCurrentObjects());
        assertEquals(0, app.menu.cursor);
        assertEquals(0, BaseMidlet.keyLayout);
    }

    @Test
    public void hardStartsOnTheKeypadGridAndBackLeaves() throws Exception {
        GameApp app = new Phone().start();
        GameScreen game = open(app, 2);
        assertEquals(1, game.difficulty);
        playTo(app, game, 3);
        // The left soft key starts the Hard round, as 5 did on Easy.
        Phone.press(app, -6);
        playTo(app, game, 8);
        int[] grid = (int[]) Phone.field(game, "gridState");
        assertEquals(12, grid.length);
        // On the 12-cell grid '*' toggles cell 11 and '#' cell 10, each flipping between 0 and 1.
        int star = grid[11], pound = grid[10];
        Phone.press(app, Canvas.KEY_STAR);
        Phone.press(app, Canvas.KEY_POUND);
        assertEquals(1 - star, grid[11]);
        assertEquals(1 - pound, grid[10]);
        // The right soft key leaves the game at once, and closeScreen restores the menu with its
        // cursor on Hard.
        Phone.press(app, -7);
        assertEquals(GameApp.MENU, app.state);
        assertEquals("the menu comes back on Hard", 2, app.menu.cursor);
    }

    @Test
    public void keyIndexNamesTheKeyPressed() {
        // keyIndex needs no app, so the screen is made with null.
        GameScreen game = new GameScreen(null, (byte) 0);
        // keyIndex gives BaseMidlet's key number from flag bits: bit 8 ('0' in layout 1) gives 16,
        // bit 13 gives 21 even with 0x10 set, and bits 18 and 19 give '*' and '#'; the soft key
        // and up bits give -1.
        assertEquals(16, game.keyIndex(0x100));
        assertEquals(21, game.keyIndex(0x2000 | 0x10));
        assertEquals(10, game.keyIndex(0x40000));
        assertEquals(3, game.keyIndex(0x80000));
        assertEquals(-1, game.keyIndex(0x100000 | 0x1));
    }

    @Test
    public void paletteSwapGivesADecodableImageAndLeavesTheBank() throws Exception {
        new Phone();
        SpriteBank.selectBank(0x1403);
        // The bank is copied first so the later check can show that loading with a palette leaves
        // the bank's bytes unchanged.
        byte[] bank = (byte[]) SpriteBank.bankData.clone();
        byte[] lit = SpriteBank.getBankBytes(0xC10);
        byte[] palette = (byte[]) lit.clone();
        Frame[] tiles = SpriteBank.loadFramesWithData(0x1403, palette);
        assertNotNull("MicroEmulator decodes the patched PNG", tiles);
        int[] pixel = new int[1];
        tiles[0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFCC6600, pixel[0]);
        // The palette array passed in comes back equal to the bank's bytes.
        assertArrayEquals(lit, palette);
        SpriteBank.selectBank(0x1403);
        assertArrayEquals(bank, SpriteBank.bankData);
    }

    @Test
    public void textPagerBreaksLinesAndScrolls() throws Exception {
        GameApp app = new Phone().start();
        Frame[] font = SpriteBank.loadFrames(0x2401); // 6 pixels a character
        // At 60 pixels (ten characters) '\n' breaks a line when the last argument is true, and '_'
        // breaks one when it is false.
        assertArrayEquals(new String[] { "ab", "cd" }, TextPager.splitLines(app, font, 60, "ab\ncd", true));
        assertArrayEquals(new String[] { "ab", "cd" }, TextPager.splitLines(app, font, 60, "ab_cd", false));
        assertArrayEquals(new String[] { "ab_cd" }, TextPager.splitLines(app, font, 60, "ab_cd", true));
        // At 30 pixels (five characters) the text breaks after "ab", and "abcd@efghijk" shows that
        // a word wider than the line is kept whole on a line of its own.
        assertArrayEquals(new String[] { "ab", "cd ?x" }, TextPager.splitLines(app, font, 30, "ab cd ?x", true));
        assertEquals("abcd", TextPager.splitLines(app, font, 30, "abcd@efgh", true)[0]);
        assertArrayEquals(new String[] { "abcd", "@efghijk" }, TextPager.splitLines(app, font, 30, "abcd@efghijk", true));

        TextPager pager = new TextPager(app, font, "a\nb\nc\nd\ne\nf", 0, 0, 60, 30, 0);
        assertEquals(2, pager.visibleLines);
        for (int i = 0; i < 6; i++) {
            pager.scroll(0x10000);
        }
        assertEquals("scrolls down to the last lines", 4, pager.firstLine);
        pager.scroll(0x400);
        assertEquals(3, pager.firstLine);
    }
}
