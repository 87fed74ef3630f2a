// Stand-in for MPAndroidChart's chart description (com.github.mikephil.charting, not served here); EarningsView only switches it off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
