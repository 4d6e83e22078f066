// Stand-in for MPAndroidChart 3.0.x (not served): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    boolean addEntry(T e);
    int getEntryCount();
    T getEntryForIndex(int index);
    String getLabel();
}
