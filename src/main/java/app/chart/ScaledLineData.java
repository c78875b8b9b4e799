package app.chart;

import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;

/**
 * LineData that also carries a smoothness value, which is 0 until set.
 */
public class ScaledLineData extends LineData {

    private float smoothness;

    public ScaledLineData(ArrayList sets) {
        super(sets);
    }

    public float getSmoothness() {
        return smoothness;
    }

    public void setSmoothness(float val) {
        smoothness = val;
    }

    public ScaledLineData() {
    }

}
