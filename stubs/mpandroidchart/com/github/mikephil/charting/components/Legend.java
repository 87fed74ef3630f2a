// Stand-in for MPAndroidChart's legend (com.github.mikephil.charting, not served here); EarningsView only switches it off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
