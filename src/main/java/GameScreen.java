/*
 * Keeps the shared state of one mini-game screen and runs its opening and closing states, with
 * play states 5 to 8 given only the caption and score line here. update moves state 0 to 3, where
 * setState builds a TextPager over the help text, and handleKeys pages it until play starts.
 * Entering state 9 builds a second pager holding the title, score out of roundTotal and elapsed
 * time. layout sets the play area and the centre point kept in resultX and resultY, and showResult
 * must run before drawResult, which draws the text it picked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The base of a mini-game screen: its states, timer, play area, instructions, round results and final score.
 * States it runs itself: 0 start, 3 title and instructions (select starts play, 5), 9 final score
 * (a key leaves), 12 leave; Back leaves at any state.
 */
public class GameScreen {

    private static final int TEXT_RIGHT = 48, TEXT_WRONG = 49;

    public BaseMidlet midlet;
    public String helpText;
    public String captionText;
    public String titleText;
    public int gameKind;
    public int score;
    public int roundTotal;
    public int timeLimit;
    public int difficulty;
    public int state;
    public int areaX, areaY, areaWidth, areaHeight;
    public int resultX, resultY;
    public int lastResult;
    public long elapsedTotal;
    public long stateDuration;

    private long timerStart;
    private TextPager pager;
    private String resultText;
    private Random random = new Random();

    public GameScreen(BaseMidlet midlet, byte difficulty) {
        this.midlet = midlet;
        this.difficulty = difficulty;
    }

    public void load() {
        BaseMidlet.keyLayout = gameKind;
    }

    public void unload() {
        pager = null;
    }

    /**
     * The view is the screen height less the bottom layer's height, since getHeightAdjust with no
     * margin returns minus that height.
     */
    private int viewHeight() {
        return midlet.screenHeight + midlet.layers[0].getHeightAdjust(0);
    }

    /** Lays the play area out: mode 1 over the whole view, 2 below the caption line. */
    public void layout(int mode) {
        ((GameApp) midlet).selectFont(4);
        areaX = 0;
        // Mode 2 skips the font height plus two pixels, room for the caption drawn at y 1; any
        // other mode starts the area at the top.
        areaY = mode == 2 ? ((GameApp) midlet).getFontHeight() + 2 : 0;
        areaWidth = midlet.screenWidth;
        areaHeight = viewHeight() - areaY;
        // Centre of the play area, e.g. a width of 176 gives resultX 88.
        resultX = areaX + (areaWidth >> 1);
        resultY = areaY + (areaHeight >> 1);
    }

    public void setState(int newState) {
        state = newState;
        if (state == 3) {
            pager = new TextPager(midlet, null, helpText, 12, 12, midlet.screenWidth - 24, viewHeight() - 24, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 9) {
            // Milliseconds become seconds with one decimal: 12345 gives 12 and 123 % 10 = 3, so
            // "12.3 s".
            String time = elapsedTotal / 1000 + "." + elapsedTotal / 100 % 10 + " s";
            pager = new TextPager(midlet, null, titleText + "\n" + score + " / " + roundTotal + "\n" + time, 0, 0, midlet.screenWidth, viewHeight(), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void update() {
        if (state == 0) {
            setState(3);
        }
    }

    public void handleKeys(int keys) {
        // The leave test runs before paging, so in state 9 any nonzero key leaves, whatever bits
        // it has.
        if ((keys & 0x1000A0) != 0 || (state == 9 && keys != 0)) {
            setState(12);
        } else if (state == 3) {
            pager.scroll(keys);
            if ((keys & 0x2050) != 0) {
                setState(5);
            }
        }
    }

    /** The flag number of the key pressed: 16..25 for '0'..'9', 10 for '*', 3 for '#', else -1. */
    public int keyIndex(int keys) {
        int digit = FlagMask.lowestBit(keys);
        if (digit >= 0) {
            return 16 + digit;
        }
        return (keys & 0x40000) != 0 ? 10 : (keys & 0x80000) != 0 ? 3 : -1;
    }

    public void draw(Graphics g) {
        GameApp app = (GameApp) midlet;
        app.selectFont(4);
        if (state >= 5 && state < 9) {
            app.drawString(g, captionText, 2, 1, Graphics.TOP | Graphics.LEFT);
            app.drawString(g, score + " / " + roundTotal, midlet.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        } else if (state == 9) {
            pager.paint(g);
        }
    }

    public void drawBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
    }

    /** The instructions, in a panel over the play area, revealed a line at a time. */
    public void drawOverlay(Graphics g) {
        // The panel is the pager's bounds grown by 6 pixels on each side, hence 12 added to width
        // and height.
        midlet.drawPanel(g, midlet.boxFrames, midlet.boxPalette, 2, pager.x - 6, pager.y - 6, pager.width + 12, pager.height + 12);
        pager.paintRevealed(g, 4);
    }

    public void showResult(int result) {
        resultText = ((GameApp) midlet).getString(result == 1 ? TEXT_RIGHT : TEXT_WRONG);
    }

    public void drawResult(Graphics g, int x, int y, int result) {
        GameApp app = (GameApp) midlet;
        app.selectFont(4);
        // The box pads the text by 6 pixels left and right and 4 above and below; the text is
        // drawn 4 pixels under the box top.
        int w = app.stringWidth(resultText) + 12;
        int h = app.getFontHeight() + 8;
        g.setColor(result == 1 ? 0x80FF80 : 0xFF8080);
        g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
        app.drawString(g, resultText, x, y - (h >> 1) + 4, Graphics.TOP | Graphics.HCENTER);
    }

    public void setTimer(long duration) {
        stateDuration = duration;
    }

    public void startTimer() {
        timerStart = System.currentTimeMillis();
    }

    public long getStateTime() {
        return System.currentTimeMillis() - timerStart;
    }

    /**
     * True once stateDuration milliseconds have passed since the last startTimer; a duration of 0
     * is true at once.
     */
    public boolean isTimeUp() {
        return getStateTime() >= stateDuration;
    }

    /** Shuffles the array the given number of times over. */
    public void shuffle(int[] a, int times) {
        for (int n = 0; n < times; n++) {
            for (int i = a.length - 1; i > 0; i--) {
                // The unsigned shift clears the sign bit so the remainder lies in 0..i, making
                // each pass a Fisher-Yates shuffle; times of 0 leaves the array as it was.
                int j = (random.nextInt() >>> 1) % (i + 1);
                int t = a[i];
                a[i] = a[j];
                a[j] = t;
            }
        }
    }
}
