package unnamed;

public final class AnimFrame {
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;

    public static AnimFrame[] parseFrames(String spec) {
        String[] parts = StringUtil.split(spec, ";");
        AnimFrame[] frames = new AnimFrame[parts.length];

        for(int i = 0; i < parts.length; ++i) {
            frames[i] = parseFrame(parts[i]);
        }

        return frames;
    }

    private static AnimFrame parseFrame(String spec) {
        AnimFrame frame = new AnimFrame();
        String[] parts = StringUtil.split(spec, ",");
        frame.srcX = Integer.parseInt(parts[0]);
        frame.srcY = Integer.parseInt(parts[1]);
        frame.srcWidth = Integer.parseInt(parts[2]);
        frame.srcHeight = Integer.parseInt(parts[3]);
        return frame;
    }
}
