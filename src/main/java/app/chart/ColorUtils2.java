/*
 * Static colour helpers for the charts, working on packed ARGB ints from android.graphics.Color,
 * plus two MPAndroidChart value formatters for labels.
 */
package app.chart;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public abstract class ColorUtils2 {

    public static String colorDeepOrange = "#ff5722";
    public static String colorGreen = "#4caf50";
    public static String colorDeepPurple = "#7e57c2";
    public static String colorPurple = "#ab47bc";
    public static String colorPink = "#ec407a";
    public static String colorIndigo = "#7986cb";

    /**
     * Scales the colour's existing alpha rather than replacing it, and leaves RGB unchanged: an
     * opaque colour (alpha 255) with fraction 0.5 gives round(127.5) = 128.
     */
    public static int withAlpha(int color, float alphaFraction) {
        int alpha = Math.round(Color.alpha(color) * alphaFraction);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2 in each RGB channel, and alpha is dropped;
     * red 255 and 0 at ratio 0.25 gives 63.75, rounded to 64 and written as 40 in lower-case hex.
     */
    public static String blendColors(int color1, int color2, double ratio) {
        final double inverseRatio = 1 - ratio;
        double r1 = Color.red(color1) * ratio;
        double g1 = Color.green(color1) * ratio;
        double b1 = Color.blue(color1) * ratio;
        double r2 = Color.red(color2) * inverseRatio;
        double g2 = Color.green(color2) * inverseRatio;
        double b2 = Color.blue(color2) * inverseRatio;
        double r = r1 + r2;
        double g = g1 + g2;
        double b = b1 + b2;
        return String.format("#%02x%02x%02x", (int) Math.round(r), (int) Math.round(g), (int) Math.round(b));
    }

    /**
     * Masks off the alpha byte and prints the remaining 24 bits as six upper-case hex digits, so
     * 0x804CAF50 gives #4CAF50.
     */
    public static String toHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Interpolates hue, saturation and value separately in straight lines, so hue does not take
     * the short way round: hues 350 and 10 at t 0.5 give 180. A t above 1 or below 0 is pulled
     * just inside the range, and alpha is interpolated and then truncated.
     */
    public static int interpolateColor(int c1, int c2, float t) {
        if (t > 1) t = 0.999f;
        if (t < 0) t = 0.001f;
        float h1[] = new float[3];
        float h2[] = new float[3];
        float hm[] = new float[3];
        Color.colorToHSV(c1, h1);
        Color.colorToHSV(c2, h2);
        for (int i = 0; i < 3; i++) {
            hm[i] = lerp(h1[i], h2[i], t);
        }

        float alpha = lerp(Color.alpha(c1), Color.alpha(c2), t);

        return Color.HSVToColor((int) alpha, hm);
    }



    /**
     * Rounds to a whole number with digit grouping from the default locale, so 1234567.4 becomes
     * 1,234,567 in an English locale.
     */
    public static class ThousandsFormatter extends ValueFormatter {

        private DecimalFormat mFormat;

        public ThousandsFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value) {
            return mFormat.format(value);
        }
    }

    /**
     * Math.round on a float rounds halves up, so 12.5 gives 13%.
     */
    public static class RoundedPercentFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return Math.round(value) + "%";
        }
    }
}
