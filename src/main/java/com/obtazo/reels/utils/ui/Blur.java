/*
 * Box-blurs a bitmap with two passes of one routine. Each pass averages along rows with a sliding
 * window and writes its output transposed, so the second pass, run on the transposed image, blurs
 * what were columns and transposes back. The four channels, alpha included, are averaged
 * separately. The Context argument is not read.
 */
package com.obtazo.reels.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

    /**
     * Returns a new bitmap: a box blur of the given radius, run across the rows and then across
     * the columns. The source is left as it is.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRowsTransposed(pixels, transposed, width, height, radius);
        // The dimensions swap because transposed holds width rows of height pixels; this pass
        // writes into pixels in the original row order.
        blurRowsTransposed(transposed, pixels, height, width, radius);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel of in (width x height) with its radius neighbours in the row, edges
     * repeated, and writes the row as a column of out (height x width).
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        // The number of pixels averaged per output pixel; radius 2 gives 5.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sums = new int[4];
            // Primes the window for x = 0 with the edge repeated. For radius 2 the indices -2..2
            // clamp to 0, 0, 0, 1, 2, so the sums hold 3 times p0 plus p1 plus p2.
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[row + clamp(i, width)], 1);
            }
            for (int x = 0; x < width; x++) {
                // Integer division truncates each average; a channel sum of 1270 over a window of
                // 5 gives 254. sums[0..3] hold alpha, red, green and blue, matching the shifts in
                // add.
                out[x * height + y] = (sums[0] / window) << 24 | (sums[1] / window) << 16
                        | (sums[2] / window) << 8 | sums[3] / window;
                // Slides the window one step: it drops the pixel at x-radius and takes in
                // x+radius+1, so that for x+1 it spans x+1-radius to x+1+radius.
                add(sums, in[row + clamp(x - radius, width)], -1);
                add(sums, in[row + clamp(x + radius + 1, width)], 1);
            }
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            // c = 0 takes bits 24 to 31 (alpha) and c = 3 takes bits 0 to 7 (blue); the mask keeps
            // 8 bits after the unsigned shift.
            sums[c] += sign * ((pixel >>> (24 - c * 8)) & 0xff);
        }
    }

    private static int clamp(int index, int size) {
        // Repeats the edge pixel for out-of-range indices; with width 10, index -2 becomes 0 and
        // index 12 becomes 9.
        return Math.max(0, Math.min(size - 1, index));
    }
}
