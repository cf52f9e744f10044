/*
 * A multi-tap text field for phone keypads: repeated presses of one key within the timeout cycle
 * through that key's characters, and a press of another key or a pause commits the pending
 * character. baseText holds the committed text and displayText holds that text plus the pending
 * character. onKey updates both, deleteChar removes the last shown character, and paint draws the
 * field in a box with optional masking and a blinking cursor.
 */
import javax.microedition.lcdui.Graphics;

public class MultiTapField {
    private char[] keyChars;
    private String baseText;
    public String displayText;
    private long lastKeyTime, prevKeyTime;
    private int keyStart, cycleLength, prevKeyStart;
    public boolean enabled;
    private int cycleIndex;
    private BaseMidlet owner;
    /**
     * 0 shows the text as typed; 1 masks it with 'x'.
     */
    private int displayMode;
    /**
     * -1 when no character is pending, 0 while one is being cycled.
     */
    private int action;
    private int maxLength;
    /**
     * Milliseconds; used for the repeat window, the masking delay and the cursor blink period.
     */
    private int timeout;
    private boolean full;

    public MultiTapField(BaseMidlet baseMidlet, int maxLength, int displayMode, String defaultStr) {
        this.owner = baseMidlet;
        this.maxLength = maxLength;
        this.displayMode = displayMode;

        baseText = defaultStr;
        displayText = defaultStr;

        lastKeyTime = 0;
        keyStart = 0;
        cycleIndex = 0;
        action = -1; // no letter waiting to be kept, also when the field opens on a name
        full = false;
        enabled = true;

        timeout = 700;
        // letters per key 0..9, then the letters of each key in turn
        keyChars = "\2\5\4\4\4\4\4\5\4\5 0.,?!1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9".toCharArray();
        cycleLength = 0;
        prevKeyStart = 0;
    }

    public void onKey(int keys) {
        if (!full && enabled) {
            int keyIndex = FlagMask.lowestBit(keys);
            if (keyIndex == -1) {
                return;
            }
            cycleLength = keyChars[keyIndex];

            // Characters follow the ten counts, so a key's start is 10 plus the counts of all
            // lower keys; key 2 starts at 10 + 2 + 5 = 17.
            int start = 10;
            for (int i = 0; i < keyIndex; i++) {
                start += keyChars[i];
            }

            prevKeyTime = lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            prevKeyStart = keyStart;
            keyStart = start;
            // The same key again within the window, with a character pending, advances to that
            // key's next character, wrapping after the last one, and replaces the pending
            // character.
            if (lastKeyTime - prevKeyTime <= timeout && prevKeyStart == keyStart && action != -1) {
                if (cycleIndex == cycleLength - 1) {
                    cycleIndex = 0;
                } else {
                    cycleIndex++;
                }
                displayText = new StringBuffer(String.valueOf(baseText)).append(keyChars[keyStart + cycleIndex]).toString();
            } else {
                // Otherwise the pending character, taken from the previous key's start, is
                // committed before the new key's first character is appended.
                if (displayText.length() > 0 && action != -1) {
                    baseText = new StringBuffer(String.valueOf(baseText)).append(keyChars[prevKeyStart + cycleIndex]).toString();
                }
                // Once the committed text reaches maxLength, the field stops taking keys until
                // deleteChar clears the flag.
                if (baseText.length() > maxLength - 1) {
                    full = true;
                    return;
                } else {
                    cycleIndex = 0;
                    displayText = new StringBuffer(String.valueOf(displayText)).append(keyChars[keyStart + cycleIndex]).toString();
                    action = 0;
                }
            }
        }
    }

    private String buildDisplay(boolean withCursor) {
        String buffer = "";
        long timeDifference = System.currentTimeMillis() - lastKeyTime;
        switch (displayMode) {
            case 0:
                buffer = displayText;
                break;
            case 1:
                if (timeDifference > timeout) // mask every char
                {
                    for (int i = 0; i < displayText.length(); i++) {
                        buffer = new StringBuffer(String.valueOf(buffer)).append('x').toString();
                    }
                } else {
                    // While typing is recent, the last character stays readable and the rest are
                    // masked.
                    for (int i = 0; i < displayText.length() - 1; i++) {
                        buffer = new StringBuffer(String.valueOf(buffer)).append('x').toString();
                    }
                    if (displayText.length() - 1 >= 0) {
                        buffer = new StringBuffer(String.valueOf(buffer)).append(displayText.substring(displayText.length() - 1, displayText.length())).toString();
                    }
                }
                break;
        }
        if (!enabled) // keyboard disabled
        {
            return buffer;
        }
        if (withCursor && timeDifference > timeout) {
            // The cursor shows only when idle and blinks during the second half of each timeout
            // period, for example 351 to 699 ms into each 700 ms.
            return System.currentTimeMillis() % timeout > (timeout >> 1) ? new StringBuffer(String.valueOf(buffer)).append('_').toString() : buffer;
        } else {
            return buffer;
        }
    }

    public void setText(String text) {
        baseText = text;
        displayText = baseText;
    }

    public void deleteChar() {
        full = false;
        action = -1; // delete

        if (displayText.length() > 0) {
            // Removes the last shown character, which may be the pending one, and makes the rest
            // committed.
            baseText = displayText.substring(0, displayText.length() - 1);
            displayText = baseText;
        }
    }

    public void paint(Graphics g, int y) {
        // The box is 20 pixels narrower than the screen and centred, with a quarter of the font
        // height above and below the text. The text is centred by its width without the cursor, so
        // the blink does not shift it.
        int pad = ((GameApp) owner).getFontHeight() >> 2;
        int w = owner.screenWidth - 20;
        int x = (owner.screenWidth - w) >> 1;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y - pad, w, ((GameApp) owner).getFontHeight() + (pad << 1));
        owner.drawPanel(g, owner.boxFrames, owner.boxPalette, 2, x, y - pad, w, ((GameApp) owner).getFontHeight() + (pad << 1));

        ((GameApp) owner).drawString(g, buildDisplay(true), x + (w >> 1) - (((GameApp) owner).stringWidth(buildDisplay(false)) >> 1), y, Graphics.TOP | Graphics.LEFT);
    }
}
