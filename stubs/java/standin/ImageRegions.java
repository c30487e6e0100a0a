package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the one plain piece of image analysis behind the detector stand-ins (ML Kit, Mobile
 * Vision, the Cloud Vision server). No served package can label, detect or recognise here, so they
 * answer from this: the foreground regions of an image (pixels unlike the corner colour, joined
 * into boxes) and its dominant colours. Pixels are ARGB ints, row by row.
 */
public final class ImageRegions {
    /** How far a channel may stray from the background before the pixel is foreground. */
    private static final int THRESHOLD = 48;
    /** Regions smaller than this share of the sampled grid are noise. */
    private static final float MIN_SHARE = 0.005f;

    private ImageRegions() {
    }

    /** A foreground region: its box in pixels, mean colour, colour name and share of the image. */
    public static final class Region {
        public final int left, top, right, bottom;
        public final int color;
        public final String name;
        public final float share;

        Region(int left, int top, int right, int bottom, int color, float share) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.color = color;
            this.name = colorName(color);
            this.share = share;
        }
    }

    /** A dominant colour and the share of pixels near it. */
    public static final class DominantColor {
        public final int color;
        public final float share;

        DominantColor(int color, float share) {
            this.color = color;
            this.share = share;
        }
    }

    /** The background colour: the one most of the four corners agree on. */
    public static int background(int[] argb, int width, int height) {
        int[] corners = {argb[0], argb[width - 1], argb[(height - 1) * width], argb[height * width - 1]};
        int best = corners[0];
        int bestVotes = 0;
        for (int c : corners) {
            int votes = 0;
            for (int d : corners) {
                if (near(c, d)) {
                    votes++;
                }
            }
            if (votes > bestVotes) {
                best = c;
                bestVotes = votes;
            }
        }
        return best;
    }

    /** Foreground regions, largest first. */
    public static List<Region> regions(int[] argb, int width, int height) {
        int step = Math.max(1, Math.max(width, height) / 200);
        int gw = (width + step - 1) / step;
        int gh = (height + step - 1) / step;
        int bg = background(argb, width, height);
        boolean[] fg = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                fg[gy * gw + gx] = !near(argb[gy * step * width + gx * step], bg);
            }
        }
        List<Region> regions = new ArrayList<>();
        boolean[] seen = new boolean[fg.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start] || seen[start]) {
                continue;
            }
            int minX = gw, minY = gh, maxX = -1, maxY = -1, count = 0;
            long r = 0, g = 0, b = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                int x = cell % gw, y = cell / gw;
                int pixel = argb[y * step * width + x * step];
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
                count++;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? cell - 1 : -1, x < gw - 1 ? cell + 1 : -1, y > 0 ? cell - gw : -1, y < gh - 1 ? cell + gw : -1};
                for (int n : next) {
                    if (n >= 0 && fg[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            float share = count / (float) fg.length;
            if (share >= MIN_SHARE) {
                int mean = 0xff000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                regions.add(new Region(minX * step, minY * step, Math.min(width, (maxX + 1) * step),
                        Math.min(height, (maxY + 1) * step), mean, share));
            }
        }
        regions.sort((a, c) -> Float.compare(c.share, a.share));
        return regions;
    }

    /** The most common colours (each channel quantised to 16 levels), at most max of them. */
    public static List<DominantColor> dominantColors(int[] argb, int max) {
        Map<Integer, long[]> bins = new HashMap<>();
        for (int pixel : argb) {
            int key = (pixel >> 20 & 0xf) << 8 | (pixel >> 12 & 0xf) << 4 | (pixel >> 4 & 0xf);
            long[] sum = bins.computeIfAbsent(key, k -> new long[4]);
            sum[0] += (pixel >> 16) & 0xff;
            sum[1] += (pixel >> 8) & 0xff;
            sum[2] += pixel & 0xff;
            sum[3]++;
        }
        List<long[]> sorted = new ArrayList<>(bins.values());
        sorted.sort((a, b) -> Long.compare(b[3], a[3]));
        List<DominantColor> colors = new ArrayList<>();
        for (long[] sum : sorted.subList(0, Math.min(max, sorted.size()))) {
            int mean = 0xff000000 | (int) (sum[0] / sum[3]) << 16 | (int) (sum[1] / sum[3]) << 8 | (int) (sum[2] / sum[3]);
            colors.add(new DominantColor(mean, sum[3] / (float) argb.length));
        }
        return colors;
    }

    /** A plain English name for a colour: a grey level, or a hue. */
    public static String colorName(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float value = max / 255f;
        float saturation = max == 0 ? 0 : (max - min) / (float) max;
        if (saturation < 0.2f || value < 0.15f) {
            return value < 0.2f ? "black" : value > 0.85f ? "white" : "gray";
        }
        float hue;
        if (max == r) {
            hue = 60 * (((g - b) / (float) (max - min) + 6) % 6);
        } else if (max == g) {
            hue = 60 * ((b - r) / (float) (max - min) + 2);
        } else {
            hue = 60 * ((r - g) / (float) (max - min) + 4);
        }
        if (hue < 15 || hue >= 345) {
            return value < 0.5f ? "brown" : "red";
        } else if (hue < 45) {
            return value < 0.6f ? "brown" : "orange";
        } else if (hue < 70) {
            return "yellow";
        } else if (hue < 160) {
            return "green";
        } else if (hue < 200) {
            return "cyan";
        } else if (hue < 260) {
            return "blue";
        } else if (hue < 300) {
            return "purple";
        }
        return "pink";
    }

    private static boolean near(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) <= THRESHOLD
                && Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) <= THRESHOLD
                && Math.abs((a & 0xff) - (b & 0xff)) <= THRESHOLD;
    }
}
