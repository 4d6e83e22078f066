// Stand-in for MPAndroidChart 3.0.x (not served): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected final List<T> mValues;
    private final String mLabel;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<>() : values;
        mLabel = label;
    }

    @Override public boolean addEntry(T e) { return mValues.add(e); }
    @Override public int getEntryCount() { return mValues.size(); }
    @Override public T getEntryForIndex(int index) { return mValues.get(index); }
    @Override public String getLabel() { return mLabel; }

    /**
     * Colours, value formatters and value drawing are ignored here; MPAndroidChart uses them when
     * drawing.
     */
    public void setColor(int color) { }
    public void setColors(List<Integer> colors) { }
    public void setColors(int... colors) { }
    public void setValueFormatter(IValueFormatter formatter) { }
    public void setDrawValues(boolean enabled) { }
}
