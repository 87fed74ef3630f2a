/*
 * Displays one tariff: its start price, then either a single distance and time rate or a list of
 * mileage bands. onInitialize finds the widgets and creates the bands adapter. show stores the
 * tariff and calls updateUI, which hides both the single-rate container and the bands list and
 * then reveals only the one that the tariff's isSingleRate chooses. Prices are formatted with the
 * currency_format string and the currency symbol from ClientConfig.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.TariffMileageBand;
import com.belroNex.Adapters.TariffBandsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

public class TariffView extends belroNexBaseView {

    private Button mHomeButton;
    private TextView mTimeFareText;
    private ListView mBandsListView;
    private TariffBandsAdapter mBandsAddaper;
    private TextView mStartPriceText;
    private Tariff mTariff;
    private TextView mDistanceFareText;
    private ViewGroup mSingleRateContainer;
    private TextView mDistanceFareLabelText;  
    private boolean mHideHome;

    public TariffView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    protected void onInitialize() {
        setContentView(R.layout.tariff);

        this.mStartPriceText = (TextView) this
                .findViewById(R.id.tariff_start_price);
        this.mTimeFareText = (TextView) this
                .findViewById(R.id.tariff_time_fare);
        this.mDistanceFareText = (TextView) this
                .findViewById(R.id.tariff_distance_fare);
        this.mDistanceFareLabelText = (TextView) this
                .findViewById(R.id.tariff_distance_fare_label);
        this.mSingleRateContainer = (ViewGroup) this.findViewById(R.id.tariff_single_rate_container);
        this.mBandsListView = (ListView) this.findViewById(R.id.tariff_bands);

        // One adapter is created here and reused; UpdateBandsUI refills it for each tariff shown.
        mBandsAddaper = new TariffBandsAdapter(getContext(), R.layout.tariff_band);
        this.mBandsListView.setAdapter(mBandsAddaper);

        Button backButton = (Button) this.findView(R.id.tariff_back_button);
         backButton.setOnClickListener(new WeakOnClickListener<TariffView>(this) {
    
             public void onClick(View v) {
                View().onBackPressed();
             }
         });

        this.mHomeButton = (Button) this.findView(R.id.tariff_home_button);
        this.mHomeButton.setOnClickListener(new WeakOnClickListener<TariffView>(this) {

            public void onClick(View v) {
                View().Service().showPreviousView(HomeView.class, MeterSealView.class);
            }
        });

    }

    /**
     * t must be non-null, since updateUI reads it without a check, and onInitialize must already
     * have run.
     */
    public void show(Tariff t, boolean hideHome) {
        
        this.mTariff = t;
        this.mHideHome = hideHome;

        this.mHomeButton.setVisibility(hideHome ? GONE : VISIBLE);

        
        updateUI();

    }

    private void updateUI() {

        UpdateStartPrice();
        
        // Both parts are hidden first, so switching between a banded tariff and a single-rate one,
        // in either direction, leaves only the matching part visible.
        this.mSingleRateContainer.setVisibility(GONE);
        this.mBandsListView.setVisibility(GONE);
        
        if(this.mTariff.isSingleRate())
            UpdateSingleRateUI();
        else
            UpdateBandsUI();
    }



    private void UpdateBandsUI() {
        // Clearing first keeps the bands of a previously shown tariff out of the list; the adapter
        // is also handed the whole tariff.
        this.mBandsAddaper.clear();
        this.mBandsAddaper.setTariff(this.mTariff);

        for (TariffMileageBand band : this.mTariff.getMileageBands()) {
            this.mBandsAddaper.add(band);
        }

        // The list is refreshed once, after every band has been added.
        this.mBandsAddaper.notifyDataSetChanged();

        this.mBandsListView.setVisibility(VISIBLE);
    }

    private void UpdateSingleRateUI() {
        
        this.mSingleRateContainer.setVisibility(VISIBLE);
        
        // The label's format takes the distance units from ClientConfig, so its text follows the
        // client's unit setting.
        this.mDistanceFareLabelText.setText(String.format(Service().getString(R.string.tariff_distance_fare), ClientConfig.getInstance().getDistanceUnits()));
        
        // currency_format receives the symbol first and the rate second.
        this.mDistanceFareText.setText(String.format(Service().getString(R.string.currency_format), ClientConfig
                .getInstance().getCurrencySymbol(), mTariff.getDistanceRate()));
        
        this.mTimeFareText.setText(String.format(
                this.Service().getString(R.string.currency_format), ClientConfig
                        .getInstance().getCurrencySymbol(), mTariff.getTimeRate()));
        
    }

    private void UpdateStartPrice() {
        // The start price shows in both modes, which is why updateUI calls this before choosing
        // one.
        double startPrice = this.mTariff.getStartPrice();

        this.mStartPriceText.setText(String.format(this.Service().getString(
                R.string.currency_format), ClientConfig
                .getInstance().getCurrencySymbol(), startPrice));

    }

}
