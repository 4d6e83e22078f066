// Stand-in for MPAndroidChart 3.0.x (not served): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
