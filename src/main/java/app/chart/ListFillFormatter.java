/*
 * Supplies FilledLineRenderer with the entries of another line data set, which become the lower
 * edge of a fill.
 */
package app.chart;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class ListFillFormatter implements IFillFormatter {

    private ILineDataSet dataSet;

    public ListFillFormatter(ILineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Casts to LineDataSet; returns null when built with a null data set.
     */
    public List getValues() {
        if (dataSet != null) {
            return ((LineDataSet) dataSet).getValues();
        } else {
            return null;
        }
    }

    /**
     * FilledLineRenderer's linear fill never reads this 0; it uses getValues.
     */
    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        return 0;
    }

}
