/*
 * Parses an animation spec of semicolon-separated frames, each made of four comma-separated
 * integers: image index, x offset, y offset and duration. For example, "0,2,3,100;1,0,0,50" gives
 * two frames.
 */
package unnamed;

public final class AnimFrame {
    public int imageIndex;
    public int offsetX;
    public int offsetY;
    public int duration;

    public static AnimFrame[] parseFrames(String spec) {
        String[] parts = StringUtil.split(spec, ";");
        AnimFrame[] frames = new AnimFrame[parts.length];

        for(int i = 0; i < parts.length; ++i) {
            frames[i] = parseFrame(parts[i]);
        }

        return frames;
    }

    /**
     * Throws if a frame has fewer than four fields or a field that is not a number.
     */
    private static AnimFrame parseFrame(String spec) {
        AnimFrame frame = new AnimFrame();
        String[] parts = StringUtil.split(spec, ",");
        frame.imageIndex = Integer.parseInt(parts[0]);
        frame.offsetX = Integer.parseInt(parts[1]);
        frame.offsetY = Integer.parseInt(parts[2]);
        frame.duration = Integer.parseInt(parts[3]);
        return frame;
    }
}
