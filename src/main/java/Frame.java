import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a frame table: a region of an image with the offset it is drawn at.
 * The ten fields of setData are the ones SpriteBank.loadFramesWithData decodes:
 * offset x, y; region x, y, width, height; box x, y, width, height.
 */
public class Frame {

    public Image image;
    public short[] data;
    public int width;
    public int height;

    public Frame(Image image) {
        this.image = image;
    }

    public void setData(short[] fields) {
        data = new short[fields.length];
        System.arraycopy(fields, 0, data, 0, fields.length);
        width = data[4];
        height = data[5];
    }

    /** Draws the frame with its offset from (x, y); transform is a Sprite transform, 0 for none. */
    public void draw(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, data[2], data[3], width, height, transform, x + data[0], y + data[1], Graphics.TOP | Graphics.LEFT);
    }
}
