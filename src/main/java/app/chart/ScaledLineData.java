package app.chart;

import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;

/**
 * LineData that also carries the largest value of its data, which the sleep charts use to stretch
 * the y axis; 0 until set.
 */
public class ScaledLineData extends LineData {

    private float largestValue;

    public ScaledLineData(ArrayList sets) {
        super(sets);
    }

    public float getLargestValue() {
        return largestValue;
    }

    public void setLargestValue(float val) {
        largestValue = val;
    }

    public ScaledLineData() {
    }

}
