/**
 * A band along the bottom of the screen that the screens leave free: BaseMidlet.layers[0] is the
 * soft-key bar, with the text ids of its left and right labels (-1 for none).
 */
public class ScreenLayer {

    public int height;
    public int leftLabel = -1;
    public int rightLabel = -1;

    public ScreenLayer(int height) {
        this.height = height;
    }

    /** The change this layer makes to the screen height left above it, less a margin. */
    public int getHeightAdjust(int margin) {
        return -height - margin;
    }
}
