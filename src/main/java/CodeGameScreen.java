/*
 * A timed code-matching minigame. Each round shows a small code of 0/1 digits in the corner of the
 * play area and a keypad of on/off tiles below it, with a set number of tiles differing from the
 * code. The player toggles tiles with number keys until every tile equals its code digit. State 6
 * builds a round and enters 8, where play runs on a timer; a solve or a timeout leads to 7, which
 * shows the result for resultTime and then returns to 6, or moves to 9 after ten rounds.
 * shuffleTargets must run before layoutGrid, because the keypad mode it picks sets how many code
 * rows layoutGrid keeps clear.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class CodeGameScreen extends GameScreen {

    private Frame[] offFont;
    private Frame[] onFont;
    private Frame[] offTiles;
    private Frame[] onTiles;
    private Frame[] numberImages;
    /**
     * Raw tile bank bytes, passed to the loader as the replacement palette for the tile frames and
     * again to drawPanel whenever a tile is painted.
     */
    private byte[] offTileData;
    private byte[] onTileData;
    private final int gridSize = 10;
    /**
     * Milliseconds per round; load sets the overall time limit to ten times this, one share per
     * round.
     */
    public static long roundTime = 8000;
    public static long resultTime = 1000;
    private Random random = new Random();
    private int roundCount = 0;
    /**
     * One 0/1 value per keypad cell: 9 cells in keypad mode 0, 12 in mode 1, where index 0 is the
     * "0" key, 1 to 9 the digits, 10 "#" and 11 "*"; codeState is indexed the same way.
     */
    private int[] gridState;
    private int[] codeState;
    private int cellSize;
    private int cellStep;
    private int gridX;
    private int gridY;
    private int keypadMode;
    /**
     * How many cells start out different from the code; since each press flips one cell, this is
     * the fewest presses that can solve a round.
     */
    private int flipCount;
    /**
     * Set by a toggle so update checks for a solve only after the grid has changed.
     */
    private boolean pendingToggle = false;

    public CodeGameScreen(BaseMidlet baseMidlet, byte difficulty) {
        super(baseMidlet, difficulty);

        helpText = new StringBuffer("- ").append(((GameApp) midlet).getString(0x1C)).append(" -").append('\n').append(((GameApp) midlet).getString(0xC4)).toString();
        captionText = ((GameApp) midlet).getString(0x2F);
        titleText = ((GameApp) midlet).getString(0x1C);
        gameKind = 2;
        load();
    }

    public void unload() {
        super.unload();
        offFont = null;
        onFont = null;
        onTileData = null;
        offTileData = null;
        onTiles = null;
        offTiles = null;
    }

    public void load() {
        super.load();
        offFont = SpriteBank.loadFramesWithData(0x2401, SpriteBank.getBankBytes(0x1017));
        onFont = SpriteBank.loadFramesWithData(0x2401, SpriteBank.getBankBytes(0x1013));
        offTileData = SpriteBank.getBankBytes(0xC11);
        onTileData = SpriteBank.getBankBytes(0xC10);
        offTiles = SpriteBank.loadFramesWithData(0x1403, offTileData);
        onTiles = SpriteBank.loadFramesWithData(0x1403, onTileData);
        numberImages = SpriteBank.loadFrames(0x806);
        score = 0;
        roundTotal = 10;
        timeLimit = 10 * (int) roundTime;
        setState(0);
    }

    /**
     * The round count, read before update increments it, picks the setting, and rounds with
     * roundCount 0 to 4 get the lighter one. Difficulty 0 flips 2 then 3 cells on the nine-key
     * pad. Difficulty 2 flips 3 then 4 and switches to the twelve-key pad from the sixth round.
     * Any other value flips 3 then 4 on the twelve-key pad throughout.
     */
    public void shuffleTargets() {
        if (difficulty == 0) {
            flipCount = roundCount < 5 ? 2 : 3;
            keypadMode = 0;

        } else if (difficulty == 2) {
            flipCount = roundCount < 5 ? 3 : 4;
            keypadMode = roundCount < 5 ? 0 : 1;
        } else {
            flipCount = roundCount < 5 ? 3 : 4;
            keypadMode = 1;
        }

        gridState = new int[keypadMode == 0 ? 9 : 12];
        codeState = new int[keypadMode == 0 ? 9 : 12];

        // Mask with flipCount zeros (cells to flip) and ones for the rest, shuffled so the flipped
        // cells land at random positions.
        int[] a = new int[keypadMode == 0 ? 9 : 12];
        for (int i = 0; i < a.length; i++) {
            if (i < flipCount) {
                a[i] = 0;
            } else {
                a[i] = 1;
            }
        }

        shuffle(a, 5);
        for (int i = 0; i < codeState.length; i++) {
            // The unsigned shift keeps the value non-negative, so the remainder is 0 or 1.
            codeState[i] = (random.nextInt() >>> 1) % 2;
            if (a[i] == 0) {
                // Masked cells start as the opposite of their code digit, and the rest already
                // match.
                gridState[i] = codeState[i] == 1 ? 0 : 1;
            } else {
                gridState[i] = codeState[i];
            }
        }
    }

    public void layout(int mode) {
        super.layout(mode);
        // A keypad cell is three digit widths wide, while code digits are spaced one pixel apart.
        cellSize = numberImages[0].width * 3;
        cellStep = numberImages[0].width + 1;
        // Centres a 3-by-3 keypad in the area; the fourth row of mode 1 extends below this
        // centring.
        gridX = areaX + (areaWidth >> 1) - ((cellSize * 3) >> 1) + 1;
        gridY = areaY + (areaHeight >> 1) - ((cellSize * 3) >> 1);
    }

    public void layoutGrid() {
        // Bottom of the code preview, which has 3 or 4 rows of cellStep. For example, digit width
        // 8 gives cellStep 9, so in mode 1 codeBottom is areaY + 38, and the keypad is pushed down
        // to it if centring placed it higher.
        int codeBottom = areaY + cellStep * (keypadMode == 0 ? 3 : 4) + 2;
        if (codeBottom > gridY) {
            gridY = codeBottom;
        }
    }

    public void draw(Graphics g) {
        super.draw(g);
        switch (state) {
            case 3:
                drawBackground(g);
                drawGrid(g);
                drawOverlay(g);
                break;
            case 7:
                drawGrid(g);
                drawResult(g, resultX, resultY, lastResult);
                break;
            case 8:
                drawGrid(g);
                break;

        }
    }

    public void drawGrid(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(areaX, areaY, areaWidth, areaHeight);

        // In mode 0 the nine cells are indices 0 to 8. In mode 1 the 3-by-3 block shows indices 1
        // to 9, and the extra row adds *, 0 and # below.
        int cell = keypadMode == 0 ? 0 : 1;

        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                drawCell(g, gridState, cell, gridX + i * cellSize, gridY + j * cellSize, false);
                drawCell(g, codeState, cell, areaX + i * cellStep, areaY + j * cellStep, true);
                cell++;
            }
        }

        if (keypadMode == 1) {
            drawCell(g, gridState, 11, gridX + 0 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, gridState, 0, gridX + 1 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, gridState, 10, gridX + 2 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, codeState, 11, areaX + 0 * cellStep, areaY + 3 * cellStep, true);
            drawCell(g, codeState, 0, areaX + 1 * cellStep, areaY + 3 * cellStep, true);
            drawCell(g, codeState, 10, areaX + 2 * cellStep, areaY + 3 * cellStep, true);
        }

    }

    /**
     * With asDigit the code value is drawn as a digit image. Otherwise it draws an on or off tile,
     * inset by 2 pixels with the matching font and labelled with the key it stands for.
     */
    public void drawCell(Graphics g, int[] cells, int cell, int x, int y, boolean asDigit) {
        if (asDigit) {
            numberImages[cells[cell]].draw(g, x, y, 0);
        } else {
            if (cells[cell] == 0) {
                ((GameApp) midlet).setFont(offFont);
                midlet.drawPanel(g, offTiles, offTileData, 2, x + 2, y + 2, cellSize - 4, cellSize - 4);
            } else {
                ((GameApp) midlet).setFont(onFont);
                midlet.drawPanel(g, onTiles, onTileData, 2, x + 2, y + 2, cellSize - 4, cellSize - 4);
            }
            // Mode 0 indices are one below their key label, so index 0 shows "1".
            if (keypadMode == 0) {
                cell++;
            }
            String t = new StringBuffer().append(cell).toString();
            if (cell == 10) {
                t = "#";
            } else if (cell == 11) {
                t = "*";
            }
            ((GameApp) midlet).drawString(g, t, x + (cellSize >> 1), y + (cellSize >> 1) - (((GameApp) midlet).getFontHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }

    }

    public void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 3:
                layout(1);
                shuffleTargets();
                layoutGrid();
                break;
            case 5:
                layout(2);
                break;
            case 7:
                // Adds the time spent in the round just ended to the running total before the
                // result timer restarts the state clock.
                elapsedTotal += getStateTime();
                showResult(lastResult);
                setTimer(resultTime);
                startTimer();
                break;
            case 8:
                setTimer(roundTime);
                startTimer();
                break;
        }
    }

    public void update() {
        super.update();
        handleKeys(BaseMidlet.pressedKeys);
        switch (state) {
            case 5:
                setState(6);
                break;
            case 6:
                shuffleTargets();
                layoutGrid();
                roundCount++;
                setState(8);
                break;
            case 7:
                if (getStateTime() >= stateDuration) {

                    setState(6);
                    // roundCount is incremented when a round is built, so it reaches 10 only after
                    // the tenth round's result.
                    if (roundCount == 10) {
                        setState(9);
                    }
                }
                break;
            case 8:
                // A timeout counts as a failed round (lastResult 0).
                if (isTimeUp()) {
                    lastResult = 0;
                    setState(7);
                }

                if (pendingToggle) {
                    if (isSolved()) {
                        score++;
                        lastResult = 1;
                        setState(7);
                    }
                    pendingToggle = false;
                }
                break;
            case 12:
                midlet.closeScreen();
                break;
        }

    }

    public boolean isSolved() {

        for (int i = 0; i < codeState.length; i++) {
            if (gridState[i] != codeState[i]) {
                return false;
            }
        }
        return true;
    }

    public void handleKeys(int keys) {
        super.handleKeys(keys);

        if (keys == 0) {
            return;
        }

        int key = keyIndex(keys);
        if (key == -1) {
            return;
        }

        switch (state) {
            case 8: {

                // These two key indices are moved to 26 and 27 so that, after subtracting 16, they
                // reach cells 10 and 11.
                if (key == 3) {
                    key = 26;
                }
                if (key == 10) {
                    key = 27;
                }

                // Key 16 maps to cell 0 and so on. Mode 0 has no zero, # or * cells, so those keys
                // are ignored and the rest shift down one to match the 0-based nine-cell arrays.
                int cell = key - 16;
                if (keypadMode == 0) {
                    if (cell == 0 || cell == 10 || cell == 11) {
                        return;
                    }
                    cell--;
                }

                // Each press flips one cell, and the solve check waits for the next update.
                gridState[cell] = gridState[cell] == 0 ? 1 : 0;
                pendingToggle = true;
            }
            break;
        }
    }
}
