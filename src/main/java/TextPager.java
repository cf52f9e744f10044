/*
 * Wraps a string into lines that fit a width and shows them a window at a time, with up and down
 * arrows when more lines exist than fit, plus a typewriter mode that reveals text over successive
 * paints. The constructor does all layout once: it selects the font, splits the text with
 * splitLines, and derives the height, visible line count, vertical offset and a per-line x offset
 * from the alignment. paint and paintRevealed then draw from firstLine onward, and scroll moves
 * firstLine within bounds. The font must be selected before splitting or measuring, since widths
 * come from the current font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextPager {
    private BaseMidlet owner;
    public Frame[] font;
    public int x, y, width, height;
    public int revealedChars;
    public int visibleLines = 0;
    public int firstLine = 0;
    public String[] lines;
    public int[] lineX;
    public int topOffset = 0;
    public int lineHeight = 0;
    private boolean scrollable = false;

    public TextPager(BaseMidlet baseMidlet, Frame[] frames, String string, int x, int y, int width, int height, int alignment) {
        this(baseMidlet, frames, string, x, y, width, height, alignment, true);
    }

    public TextPager(BaseMidlet baseMidlet, Frame[] frames, String string, int x, int y, int width, int height, int alignment, boolean parseNewLines) {
        this.owner = baseMidlet;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        revealedChars = 0; // typewriter progress
        font = frames;
        // Space kept clear for an arrow at top and bottom, nonzero only when scrolling.
        int topPadding = 0;
        if (font != null) {
            ((GameApp) owner).setFont(font);
        } else {
            ((GameApp) owner).selectFont(4);
        }
        lines = splitLines(baseMidlet, frames, width, string, parseNewLines);
        lineHeight = ((GameApp) owner).getFontHeight();
        // A zero height means fit to the text: each line gets one pixel of spacing, and a single
        // line gets an extra line's worth of room. For example, three lines of height 10 give 33.
        if (height == 0) {
            int delta = 0;
            if (lines.length == 1) {
                delta = lineHeight + 1;
                visibleLines++;
            }
            height = lines.length * (lineHeight + 1) + delta;
            this.height = height;
        }
        if (lines.length * lineHeight > height) {
            scrollable = true;
            if (owner.arrowFrames == null) {
                owner.arrowFrames = SpriteBank.loadFrames(0x1402);
            }
            topPadding += owner.arrowFrames[0].height;
            visibleLines = (height - (topPadding << 1)) / lineHeight;
        } else {
            visibleLines = lines.length;
        }
        // The vertical offset is applied to every drawn line: VCENTER centres the visible block in
        // the height, BOTTOM places it above y, and TOP moves it below the top arrow's space.
        if ((alignment & Graphics.VCENTER) != 0) {
            topOffset = (height >> 1) - ((visibleLines * lineHeight) >> 1);
        } else if ((alignment & Graphics.BOTTOM) != 0) {
            topOffset = -(visibleLines * lineHeight + topPadding);
        } else if ((alignment & Graphics.TOP) != 0) {
            topOffset += topPadding;
        }
        lineX = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Lines keep x offset 0, i.e. left aligned, when neither HCENTER nor RIGHT is set.
            if ((alignment & Graphics.HCENTER) != 0) {
                lineX[i] = (width - ((GameApp) owner).stringWidth(lines[i])) >> 1;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                lineX[i] = (width - ((GameApp) owner).stringWidth(lines[i]));
            }
        }
    }

    public void paint(Graphics g) {
        if (font != null) {
            ((GameApp) owner).setFont(font);
        } else {
            ((GameApp) owner).selectFont(4);
        }
        if (firstLine > 0) {
            owner.drawUpArrow(g, x + (width >> 1), y);
        }
        // A down arrow shows while lines remain below the window.
        if (firstLine + visibleLines < lines.length) {
            owner.drawDownArrow(g, x + (width >> 1), y + height);
        }
        for (int i = firstLine; i < visibleLines + firstLine; i++) {
            ((GameApp) owner).drawString(g, lines[i], x + lineX[i], y + topOffset + (i - firstLine) * lineHeight, 0);
        }
    }

    /** Draws the text revealed up to the current progress and advances the progress by one step. */
    public void paintRevealed(Graphics g, int charDelayPeriod) {
        if (font != null) {
            ((GameApp) owner).setFont(font);
        } else {
            ((GameApp) owner).selectFont(4);
        }
        if (firstLine > 0) {
            owner.drawUpArrow(g, x + (width >> 1), y);
        }
        if (firstLine + visibleLines < lines.length) {
            owner.drawDownArrow(g, x + (width >> 1), y + height);
        }
        int line = 0;
        // revealedChars / charDelayPeriod is the count of lines fully shown, and the remainder is
        // the fraction of the next one. For example, period 10 and progress 25 show two whole
        // lines and 20 * 5 / 10 - 1 = 9 characters of a 20-character third line.
        for (line = firstLine; line < firstLine + (revealedChars / charDelayPeriod); line++) {
            ((GameApp) owner).drawString(g, lines[line], x + lineX[line], y + topOffset + (line - firstLine) * lineHeight, 0);
        }
        if (line < lines.length) {
            int shownChars = lines[line].length() * ((revealedChars % charDelayPeriod)) / charDelayPeriod - 1;
            String st = "";
            if (shownChars > 0) {
                st = lines[line].substring(0, shownChars);
            }
            ((GameApp) owner).drawString(g, st, x + lineX[line], y + topOffset + (line - firstLine) * lineHeight, 0);
            // Progress stops growing once every visible line is complete.
            if (revealedChars / charDelayPeriod < visibleLines) {
                revealedChars++;
            }
        }
    }

    public int getHeight() {
        // One pixel of spacing per line, plus both arrows when scrolling.
        return (scrollable ? visibleLines * (lineHeight + 1) + (owner.arrowFrames[0].height << 1) : visibleLines * (lineHeight + 1));
    }

    public String getLine(int index) {
        return lines[index];
    }

    public int getLineCount() {
        return lines.length;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void scroll(int direction) {
        if (scrollable) {
            // Bits in 0x401 move the window up one line and bits in 0x10002 move it down one,
            // never past the first or last line.
            if ((direction & 0x401) != 0 && firstLine > 0) {
                firstLine--;
            }
            if ((direction & 0x10002) != 0 && firstLine + visibleLines < lines.length) {
                firstLine++;
            }
        }
    }

    public void setFont(Frame[] frames) {
        font = frames;
    }

    /**
     * Splits the string into a set of real physical lines (to determine how many lines will result to draw).
     */
    public static String[] splitLines(BaseMidlet baseMidlet, Frame[] frames, int maxWidth, String string, boolean parseNewLines) {
        if (frames != null) {
            ((GameApp) baseMidlet).setFont(frames);
        } else {
            ((GameApp) baseMidlet).selectFont(4);
        }
        Vector resultVector = new Vector();
        int width = 0;
        int lineStart = 0, lastSpace = 0;
        for (int i = 0; i < string.length(); i++) {
            // A space is a break point unless it is the last character or comes right before ?, !
            // or :, which keeps that mark on the line of the word before it. An '@' after the line
            // start is a break point too.
            if ((string.charAt(i) == ' ' && i < string.length() - 1 && string.charAt(i + 1) != '?' && string.charAt(i + 1) != '!' && string.charAt(i + 1) != ':') || (string.charAt(i) == '@' && i > lineStart)) {
                lastSpace = i;
            }
            // accumulate line width
            width += ((GameApp) baseMidlet).charWidth(string.charAt(i));
            // split line if newline char is found
            if (string.charAt(i) == '\n' || (!parseNewLines && string.charAt(i) == '_')) {
                width = maxWidth + 1;// force split
                lastSpace = i;
            }
            if (width > maxWidth) {
                // A cut needs a break point inside the current line; until one appears, the line
                // keeps growing past maxWidth. A break point at index 0 is never used.
                if (lineStart <= lastSpace && lastSpace != 0) {
                    int lineEnd = 0;
                    // At an '@' the line ends before it, and lastSpace steps back one so the next
                    // line begins with the '@' itself. At a space, the next line starts after the
                    // space.
                    if (string.charAt(lastSpace) == '@') {
                        lineEnd = lastSpace--;
                    } else {
                        lineEnd = lastSpace;
                    }
                    String line = string.substring(lineStart, lineEnd);
                    // Strips a trailing carriage return, such as one before a newline.
                    if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                        line = line.substring(0, line.length() - 1);
                    }
                    resultVector.addElement(line);
                    lineStart = lastSpace;
                    width = 0;
                    lineStart++; // ignore space/first char of splitted line
                    // Rescans from the new line start, so its width is measured afresh.
                    i = lineStart - 1;
                }
            }
        }
        // Whatever follows the last cut, possibly empty, becomes the final line.
        resultVector.addElement(string.substring(lineStart, string.length()));
        String[] result = new String[resultVector.size()];
        for (int i = 0; i < resultVector.size(); i++) {
            result[i] = ((String) resultVector.elementAt(i));
        }
        return result;
    }
}
