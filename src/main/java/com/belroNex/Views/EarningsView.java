/*
 * Shows an earnings report for a chosen period as a bar chart per item plus accepted and rejected
 * totals in a pie chart and text fields. Picking a spinner row maps its index to a period key,
 * loadReport asks the API for that period, and a successful response replaces mCurrentEarning
 * before setData redraws everything on the UI thread. Both charts are configured once in
 * onInitialize, which must run before show or setData, and an empty Earning lets the screen draw
 * zero totals before any response arrives.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Earning;
import com.belroNex.API.Entities.EarningItem;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.chart.BarItem;
import com.belroNex.View.chart.CustomBarChartRenderer;
import com.belroNex.View.chart.CustomMarkerView;
import com.belroNex.View.chart.CustomValueFormatter;
import com.belroNex.View.chart.CustomXAxisRenderer;
import com.belroNex.Widgets.WeakOnClickListener;

import java.util.ArrayList;

public class EarningsView extends belroNexBaseView implements OnChartValueSelectedListener {
    /**
     * Duration in milliseconds passed to animateY on both charts after each data change.
     */
    private static final int ANIMATION = 1000;

    /**
     * Period keys sent to the earnings API; setReport maps spinner indexes 0 to 3 onto these in
     * this order.
     */
    private static final String TODAY = "today";
    private static final String LAST_WEEK = "lastweek";
    private static final String LAST_MONTH = "lastmonth";
    private static final String LAST_YEAR = "lastyear";

    private Spinner mReportSpinner;

    private BarChart mBarChart;
    private PieChart mPieChart;

    private TextView mAcceptedTotalView;
    private TextView mAcceptedTotalJobsView;
    private TextView mRejectedTotalView;
    private TextView mRejectedTotalJobsView;
    private TextView mHoursView;
    private TextView mIntervalTextView;
    private Button mBackButton;
    private Button mHomeButton;
    /**
     * Report being displayed; replaced only by a successful API response and read by setData,
     * setBarChartData and setPieData.
     */
    private Earning mCurrentEarning;

    public EarningsView(Context context, belroNexActivity service) {
        super(context, service);
    }

    /**
     * The charts must be set up before setData, because the runnable it posts writes straight into
     * mBarChart and mPieChart.
     */
    protected void onInitialize() {
        setContentView(R.layout.earnings);

        mReportSpinner = (Spinner) findViewById(R.id.earnings_report_type);
        mReportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including a reselection through show, loads its period through
                // setReport.
                setReport(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Label order must stay in step with the index checks in setReport, since the selected
        // position alone picks the period key.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Service(), R.layout.earnings_report_item, new String[] {
                Service().getString(R.string.earnings_item_today),
                Service().getString(R.string.earnings_item_lastweek),
                Service().getString(R.string.earnings_item_current_month),
                Service().getString(R.string.earnings_item_lastyear)
        });
        adapter.setDropDownViewResource(R.layout.earnings_report_dropdown);

        mReportSpinner.setAdapter(adapter);
        mReportSpinner.setPrompt("Select report");

        mAcceptedTotalView = (TextView) findViewById(R.id.earnings_totals_accepted_value);
        mAcceptedTotalJobsView = (TextView) findViewById(R.id.earnings_totals_accepted_jobs);

        mRejectedTotalView = (TextView) findViewById(R.id.earnings_totals_rejected_value);
        mRejectedTotalJobsView = (TextView) findViewById(R.id.earnings_totals_rejected_jobs);

        mHoursView = (TextView) findViewById(R.id.earnings_worked_hours);

        mIntervalTextView = (TextView) findViewById(R.id.earnings_bar_legend);

        mBackButton = (Button) findView(R.id.earnings_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<EarningsView>(this) {
            @Override
            public void onClick(View v) {
                View().onBackPressed();
            }
        });

        mHomeButton = (Button) findView(R.id.earnings_home_button);
        mHomeButton.setOnClickListener(new WeakOnClickListener<EarningsView>(this) {
            @Override
            public void onClick(View v) {
                View().Service().showPreviousView(HomeView.class, EarningsView.class);
            }
        });

        TextView currency = (TextView) findViewById(R.id.earnings_bar_right_legend);
        // The right-hand legend shows the configured currency symbol, matching the currency used
        // for the totals.
        currency.setText(ClientConfig.getInstance().getCurrencySymbol());

        setBarChart();
        setPie();
        // A zero Earning with null items gives setData zero hours, an empty interval and empty
        // charts until a report loads.
        mCurrentEarning = new Earning(0, null);
        setData();
    }

    /**
     * Positions outside 0 to 3 are ignored, leaving the current report on screen.
     */
    private void setReport(int position) {
        if (position == 0)
            setToday();
        else if (position == 1)
            setLastWeek();
        else if (position == 2)
            setLastMonth();
        else if (position == 3)
            setLast12Months();
    }

    public void show() {
        // Selecting the position that is already selected raises no selection event, so today's
        // report is loaded directly; otherwise moving the spinner to 0 triggers the listener,
        // which loads it.
        if (mReportSpinner.getSelectedItemPosition() == 0)
            setToday();
        else
            mReportSpinner.setSelection(0);
    }

    private void setToday() {
        loadReport(TODAY);
    }

    /**
     * The argument is any period key, not only today's. On success the response becomes the
     * current earning and the screen is redrawn; on failure, including a null response, the
     * response is passed to showError and the old data stays.
     */
    private void loadReport(String today) {
        Service().API().earnings(today, R.string.loader_default_message, new WeakResponseRunnable<Earning, EarningsView>(this) {
            @Override
            public void run(APIResponse<Earning> response) {
                if (response != null && response.succeded()) {
                    mParent.get().mCurrentEarning = response.getResponse();
                    mParent.get().setData();
                } else
                    mParent.get().Service().showError(response);

            }
        });
    }

    private void setLastWeek() {
        loadReport(LAST_WEEK);
    }

    private void setLastMonth() {
        loadReport(LAST_MONTH);
    }

    private void setLast12Months() {
        loadReport(LAST_YEAR);
    }

    private void setBarChart() {
        mBarChart = (BarChart) findViewById(R.id.earnings_bar);
        mBarChart.setOnChartValueSelectedListener(this);

        mBarChart.getDescription().setEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        mBarChart.setMaxVisibleValueCount(40);
        mBarChart.setPinchZoom(false);
        mBarChart.setDoubleTapToZoomEnabled(false);
        mBarChart.setDrawGridBackground(false);
        mBarChart.setDrawBorders(false);
        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawValueAboveBar(false);
        mBarChart.setHighlightFullBarEnabled(true);

        // The right axis is hidden; the variable is then reused for the left axis, which carries
        // the white value labels and grid lines from zero upward.
        YAxis leftAxis = mBarChart.getAxisRight();
        leftAxis.setEnabled(false);

        leftAxis = mBarChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setTextSize(15);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGridColor(Color.WHITE);
        leftAxis.setGridLineWidth(1f);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(15);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.WHITE);

        mBarChart.getLegend().setEnabled(false);

        // Custom renderers replace the defaults for both the x-axis labels and the bars.
        mBarChart.setXAxisRenderer(new CustomXAxisRenderer(mBarChart.getViewPortHandler(), mBarChart.getXAxis(), mBarChart.getTransformer(YAxis.AxisDependency.LEFT)));
        mBarChart.setRenderer(new CustomBarChartRenderer(mBarChart, mBarChart.getAnimator(), mBarChart.getViewPortHandler()));

        float xCircleSize = 20f;
        // Extra space of xCircleSize below the plot area, kept clear for the x-axis drawing of the
        // custom renderer.
        mBarChart.setExtraBottomOffset(xCircleSize);

        mBarChart.setFitBars(true);

        // Tapping a bar shows this marker, since the chart has full-bar highlighting enabled.
        CustomMarkerView mv = new CustomMarkerView (Service());
        mv.setChartView(mBarChart);
        mBarChart.setMarker(mv);
    }

    private void setPie() {
        mPieChart = (PieChart) findViewById(R.id.earnings_totals_chart);

        mPieChart.setUsePercentValues(false);

        mPieChart.getDescription().setEnabled(false);
        mPieChart.setDragDecelerationFrictionCoef(0.95f);

        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColor(Color.TRANSPARENT);

        mPieChart.setTransparentCircleColor(Color.TRANSPARENT);
        mPieChart.setTransparentCircleAlpha(0);

        // Equal hole and transparent-circle radii, with both circles transparent, leave a plain
        // ring.
        mPieChart.setHoleRadius(40f);
        mPieChart.setTransparentCircleRadius(40f);

        mPieChart.setDrawCenterText(false);

        mPieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mPieChart.setRotationEnabled(true);
        mPieChart.setHighlightPerTapEnabled(true);

        mPieChart.setOnChartValueSelectedListener(this);

        mPieChart.getLegend().setEnabled(false);
        mPieChart.setDrawEntryLabels(false);
    }

    private void setData() {
        // Posting to the UI thread lets the API callback call this whatever thread it runs on.
        Service().runOnUiThread(new WeakRunnable<EarningsView>(this) {
            @Override
            public void run() {
                mHoursView.setText(String.format(Service().getString(R.string.earnings_worked_hours), mCurrentEarning.getHours()));
                // A null interval clears the legend instead of showing stale text.
                mIntervalTextView.setText(mCurrentEarning.getInterval() == null ? "" : mCurrentEarning.getInterval());

                setBarChartData();
                setPieData();
            }
        });
    }

    /**
     * Each item gives two bars at the same x, its index: the colored set holds the larger of
     * accepted and rejected, the uncolored set the smaller, and BarItem.Accepted records which
     * value each bar holds. For accepted 30 and rejected 50, the colored bar is 50 with Accepted
     * false and the uncolored bar 30 with Accepted true. Equal values put accepted in the colored
     * set.
     */
    private void setBarChartData() {
        int count = 0;
        if (mCurrentEarning.getItems() != null)
            count = mCurrentEarning.getItems().length;

        ArrayList<BarEntry> coloredValues = new ArrayList<BarEntry>();
        ArrayList<BarEntry> uncoloredValues = new ArrayList<BarEntry>();

        for (int i = 0 ; i < count ; i ++) {
            EarningItem item = mCurrentEarning.getItems()[i];
            // Skipping a null item keeps the remaining bars at their own indexes, so its x slot
            // stays empty.
            if (item == null)
                continue;

            BarItem coloredItem = new BarItem();
            coloredItem.Item = item;

            BarItem uncoloredItem = new BarItem();
            uncoloredItem.Item = item;

            double colored;
            double uncolored;
            // A missing accepted or rejected part counts as zero.
            double acceptedValue = item.getAccepted() == null ? 0 : item.getAccepted().getValue();
            double rejectedValue = item.getRejected() == null ? 0 : item.getRejected().getValue();
            if (acceptedValue < rejectedValue) {

                coloredItem.Accepted = false;
                uncoloredItem.Accepted = true;
                colored = rejectedValue;
                uncolored = acceptedValue;
            } else {
                coloredItem.Accepted = true;
                uncoloredItem.Accepted = false;
                colored = acceptedValue;
                uncolored = rejectedValue;
            }

            coloredValues.add(new BarEntry(i, (float) colored, coloredItem));
            uncoloredValues.add(new BarEntry(i, (float) uncolored, uncoloredItem));
        }

        BarDataSet coloredBarDataSet = new BarDataSet(coloredValues, "Max trips");
        coloredBarDataSet.setDrawIcons(false);
        coloredBarDataSet.setColors(new int[] {ColorTemplate.rgb("#00aeed"), ColorTemplate.rgb("#ffa727")});

        BarDataSet uncoloredBarDataSet = new BarDataSet(uncoloredValues, "Min trips");
        uncoloredBarDataSet.setDrawIcons(false);
        uncoloredBarDataSet.setColors(new int[] {ColorTemplate.rgb("#00aeed"), ColorTemplate.rgb("#ffa727")});

        BarData data = new BarData(coloredBarDataSet, uncoloredBarDataSet);
        data.setValueTextColor(Color.WHITE);
        data.setDrawValues(false);
        // Items above 11 get wider bars, 0.8 against 0.5, so dense reports fill the axis.
        data.setBarWidth(count > 11 ? 0.8f : 0.5f);

        // Apply data to the chart
        mBarChart.setData(data);

        // The formatter receives the item array, which may be null, to turn x indexes into labels.
        CustomValueFormatter xAxisFormatter = new CustomValueFormatter(mCurrentEarning.getItems());
        mBarChart.getXAxis().setValueFormatter(xAxisFormatter);
        // At most 12 x labels are requested; 31 items still ask for 12, while 5 items ask for 5.
        int labels = count > 12 ? 12 : count;
        mBarChart.getXAxis().setLabelCount(labels);
        mBarChart.animateY(ANIMATION);
        mBarChart.invalidate();
    }

    /**
     * Sums values and job counts over non-null items, with a missing part counting as zero; the
     * compound assignment narrows each double value to float. The sums fill the four total text
     * fields and become the two pie slices.
     */
    private void setPieData() {
        int count = 0;
        if (mCurrentEarning.getItems() != null)
            count = mCurrentEarning.getItems().length;
        float accepted = 0;
        int acceptedJobs = 0;
        float rejected = 0;
        int rejectedJobs = 0;

        for (int i = 0 ; i < count ; i ++) {
            EarningItem item = mCurrentEarning.getItems()[i];
            if (item == null)
                continue;

            accepted += item.getAccepted() == null ? 0 : item.getAccepted().getValue();
            acceptedJobs += item.getAccepted() == null ? 0 : item.getAccepted().getJobs();

            rejected += item.getRejected() == null ? 0 : item.getRejected().getValue();
            rejectedJobs += item.getRejected() == null ? 0 : item.getRejected().getJobs();
        }

        mAcceptedTotalView.setText(String.format(getContext().getString(R.string.currency_format),
                ClientConfig.getInstance().getCurrencySymbol(), accepted));

        mAcceptedTotalJobsView.setText(String.format(Service().getString(R.string.earnings_jobs), acceptedJobs));
        mRejectedTotalView.setText(String.format(getContext().getString(R.string.currency_format),
                ClientConfig.getInstance().getCurrencySymbol(), rejected));

        mRejectedTotalJobsView.setText(String.format(Service().getString(R.string.earnings_jobs), rejectedJobs));

        ArrayList<PieEntry> entries = new ArrayList<>();

        // Accepted is the first slice and rejected the second, matching the order of the two
        // colors added below.
        entries.add(new PieEntry(accepted));
        entries.add(new PieEntry(rejected));

        PieDataSet dataSet = new PieDataSet(entries, Service().getString(R.string.earnings));

        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(ColorTemplate.rgb("#00aeed"));
        colors.add(ColorTemplate.rgb("#ffa727"));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);

        mPieChart.setData(data);

        // undo all highlights
        mPieChart.highlightValues(null);

        // Rotates the whole view by the rejected share of half a turn: accepted 75 and rejected 25
        // give 25 / 100 * 180 = 45 degrees. A zero total uses 0 so the division never yields NaN.
        float rotation = (rejected + accepted) == 0 ? 0 : ((rejected / (rejected + accepted)) * 180);

        // This is View.setRotation on the whole chart, separate from the chart's own rotation
        // angle set to 0 in setPie.
        mPieChart.setRotation(rotation);
        mPieChart.animateY(ANIMATION, Easing.EaseInOutQuad);
        mPieChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Both charts report selections here; pie entries return at once.
        if (!(e instanceof BarEntry))
            return;
        BarEntry entry = (BarEntry) e;
    }

    @Override
    public void onNothingSelected() {

    }
}
