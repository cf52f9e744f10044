import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class CodeGameScreen extends GameScreen {

    private Frame[] offImages;
    private Frame[] onImages;
    private Frame[] offTiles;
    private Frame[] onTiles;
    private Frame[] numberImages;
    private byte[] offTileData;
    private byte[] onTileData;
    private final int gridSize = 10;
    public static long timeShort = 8000;
    public static long timeLong = 1000;
    private Random random = new Random();
    private int roundCount = 0;
    private int[] targetState;
    private int[] currentState;
    private int cellSize;
    private int cellStep;
    private int gridX;
    private int gridY;
    private int sequenceMode;
    private int litCount;
    private boolean pendingToggle = false;

    public CodeGameScreen(BaseMidlet baseMidlet, byte frameId) {
        super(baseMidlet, frameId);

        helpText = new StringBuffer("- ").append(((GameApp) midlet).getString(0x1C)).append(" -").append('\n').append(((GameApp) midlet).getString(0xC4)).toString();
        captionText = ((GameApp) midlet).getString(0x2F);
        titleText = ((GameApp) midlet).getString(0x1C);
        gameKind = 2;
        load();
    }

    public void unload() {
        super.unload();
        offImages = null;
        onImages = null;
        onTileData = null;
        offTileData = null;
        onTiles = null;
        offTiles = null;
    }

    public void load() {
        super.load();
        offImages = SpriteBank.loadFramesWithData(0x2401, SpriteBank.getBankBytes(0x1017));
        onImages = SpriteBank.loadFramesWithData(0x2401, SpriteBank.getBankBytes(0x1013));
        offTileData = SpriteBank.getBankBytes(0xC11);
        onTileData = SpriteBank.getBankBytes(0xC10);
        offTiles = SpriteBank.loadFramesWithData(0x1403, offTileData);
        onTiles = SpriteBank.loadFramesWithData(0x1403, onTileData);
        numberImages = SpriteBank.loadFrames(0x806);
        score = 0;
        roundTotal = 10;
        timeLimit = 10 * (int) timeShort;
        setState(0);
    }

    public void shuffleTargets() {
        if (difficulty == 0) {
            litCount = roundCount < 5 ? 2 : 3;
            sequenceMode = 0;

        } else if (difficulty == 2) {
            litCount = roundCount < 5 ? 3 : 4;
            sequenceMode = roundCount < 5 ? 0 : 1;
        } else {
            litCount = roundCount < 5 ? 3 : 4;
            sequenceMode = 1;
        }

        targetState = new int[sequenceMode == 0 ? 9 : 12];
        currentState = new int[sequenceMode == 0 ? 9 : 12];

        int[] a = new int[sequenceMode == 0 ? 9 : 12];
        for (int i = 0, j = 0; i < a.length; i++) {
            if (j < litCount) {
                a[i] = 0;
            } else {
                a[i] = 1;
            }
            j++;
        }

        shuffle(a, 5);
        for (int i = 0; i < currentState.length; i++) {
            currentState[i] = (random.nextInt() >>> 1) % 2;
            if (a[i] == 0) {
                targetState[i] = currentState[i] == 1 ? 0 : 1;
            } else {
                targetState[i] = currentState[i];
            }
        }
    }

    public void layout(int dir) {
        super.layout(dir);
        cellSize = numberImages[0].width * 3 + 0;
        cellStep = numberImages[0].width + 1;
        gridX = areaX + (areaWidth >> 1) - ((cellSize * 3) >> 1) + 1;
        gridY = areaY + (areaHeight >> 1) - ((cellSize * 3) >> 1);
    }

    public void layoutGrid() {
        int grid2y = areaY + cellStep * (sequenceMode == 0 ? 3 : 4) + 2;
        if (grid2y > gridY) {
            gridY = grid2y;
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

        int grid = sequenceMode == 0 ? 0 : 1;

        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                drawCell(g, targetState, grid, gridX + i * cellSize, gridY + j * cellSize, false);
                drawCell(g, currentState, grid, areaX + i * cellStep, areaY + j * cellStep, true);
                grid++;
            }
        }

        if (sequenceMode == 1) {
            drawCell(g, targetState, 11, gridX + 0 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, targetState, 0, gridX + 1 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, targetState, 10, gridX + 2 * cellSize, gridY + 3 * cellSize, false);
            drawCell(g, currentState, 11, areaX + 0 * cellStep, areaY + 3 * cellStep, true);
            drawCell(g, currentState, 0, areaX + 1 * cellStep, areaY + 3 * cellStep, true);
            drawCell(g, currentState, 10, areaX + 2 * cellStep, areaY + 3 * cellStep, true);
        }

    }

    public void drawCell(Graphics g, int[] state, int nodeIdx, int x, int y, boolean isNode) {
        if (isNode) {
            numberImages[state[nodeIdx]].draw(g, x, y, 0);
        } else {
            if (state[nodeIdx] == 0) {
                ((GameApp) midlet).setFont(offImages);
                midlet.drawPanel(g, offTiles, offTileData, 2, x + 2, y + 2, cellSize - 4, cellSize - 4);
            } else {
                ((GameApp) midlet).setFont(onImages);
                midlet.drawPanel(g, onTiles, onTileData, 2, x + 2, y + 2, cellSize - 4, cellSize - 4);
            }
            if (sequenceMode == 0) {
                nodeIdx++;
            }
            String t = new StringBuffer().append(nodeIdx).toString();
            if (nodeIdx == 10) {
                t = "#";
            } else if (nodeIdx == 11) {
                t = "*";
            }
            ((GameApp) midlet).drawString(g, t, x + (cellSize >> 1), y + (cellSize >> 1) - (((GameApp) midlet).getFontHeight() >> 1), 17);
        }

    }

    public void setState(int frame) {
        super.setState(frame);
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
                elapsedTotal += getStateTime();
                showResult(lastResult);
                setTimer(timeLong);
                startTimer();
                break;
            case 8:
                setTimer(timeShort);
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
                    if (roundCount == 10) {
                        setState(9);
                    }
                }
                break;
            case 8:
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

        for (int i = 0; i < currentState.length; i++) {
            if (targetState[i] != currentState[i]) {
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

                if (key == 3) {
                    key = 26;
                }
                if (key == 10) {
                    key = 27;
                }

                int nodeIdx = key - 16;
                if (sequenceMode == 0) {
                    if (nodeIdx == 0 || nodeIdx == 10 || nodeIdx == 11) {
                        return;
                    }
                    nodeIdx--;
                }

                targetState[nodeIdx] = targetState[nodeIdx] == 0 ? 1 : 0;
                pendingToggle = true;
            }
            break;
        }
    }
}
