/*
 * Stand-in for Processing's processing.core.PImage, which no registry here serves: an ARGB picture
 * held in pixels, with copy and blend as Processing's reference describes them.
 * Only the members that this app calls.
 */
package processing.core;

public class PImage {
    public int width, height;
    /** ARGB, one int a pixel, row by row; always current, so loadPixels and updatePixels do nothing. */
    public int[] pixels;

    /** Transparent. */
    public PImage(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public void loadPixels() {
    }

    public void updatePixels() {
    }

    /** Scales the source area onto the target area and overwrites it, alpha too. */
    public void copy(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        blend(src, sx, sy, sw, sh, dx, dy, dw, dh, 0);
    }

    /**
     * Scales the source area onto the target area and mixes it in with the source's alpha as the
     * factor: BLEND C = A*factor + B*(1-factor), ADD C = min(A*factor + B, 255), MULTIPLY (128)
     * C = A*B/255 weighed by factor; the alpha adds up to 255. 0 overwrites. Both clip to the target.
     */
    public void blend(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int mode) {
        for (int y = Math.max(dy, 0); y < Math.min(dy + dh, height); y++) {
            int row = (sy + (y - dy) * sh / dh) * src.width + sx;
            for (int x = Math.max(dx, 0); x < Math.min(dx + dw, width); x++) {
                int s = src.pixels[row + (x - dx) * sw / dw];
                int i = y * width + x;
                pixels[i] = mode == 0 ? s : mix(pixels[i], s, mode);
            }
        }
    }

    private static int mix(int d, int s, int mode) {
        int factor = s >>> 24;
        int out = Math.min((d >>> 24) + factor, 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int b = d >> shift & 0xFF, a = s >> shift & 0xFF, c;
            if (mode == PApplet.ADD) {
                c = Math.min(b + a * factor / 255, 255);
            } else if (mode == PApplet.MULTIPLY) {
                c = b + (b * a / 255 - b) * factor / 255;
            } else {
                c = b + (a - b) * factor / 255;
            }
            out |= c << shift;
        }
        return out;
    }

    /** One colour over the area, clipped to the image. */
    void fill(int x, int y, int w, int h, int color) {
        for (int j = Math.max(y, 0); j < Math.min(y + h, height); j++) {
            for (int i = Math.max(x, 0); i < Math.min(x + w, width); i++) {
                pixels[j * width + i] = color;
            }
        }
    }
}
