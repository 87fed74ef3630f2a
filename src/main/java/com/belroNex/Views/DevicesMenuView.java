/*
 * Builds a three-column grid menu of device settings. onInitialize adds an option for each device
 * or integration enabled in PushedConfig, ClientConfig or the singletons, and pads the last row
 * with blanks. A grid click runs the chosen item's callback, which opens the matching settings
 * view through Service(). Each callback passes mHideHome, which show stores and which is read at
 * click time.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belroNex.API.Constants;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Adapters.HomeOptionsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.print.IPrint;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Widgets.WeakOnItemClickListener;

public class DevicesMenuView extends belroNexBaseView {
    GridView mGrid;
    Button mBackButton;

    /**
     * Item order here is the grid order: PIM, printer, meter, rooflight, GPS, OBD, meter seal,
     * card reader.
     */
    private HomeOptionsAdapter mOptions;
    /**
     * Set by show and passed to every settings view that a callback opens, so a call to show after
     * initialisation still affects later clicks.
     */
    private boolean mHideHome;

    OptionItem mPIMSettings;
    OptionItem mPrinter;
    OptionItem mMeter;
    OptionItem mRoofLightIntegration;
    OptionItem mOBDIntegration;
    OptionItem mMeterSealing;
    OptionItem mCardReader;

    public DevicesMenuView(Context context, belroNexActivity activity) {
        super(context, activity);
    }

    @Override
    public void onInitialize() {
        this.setContentView(R.layout.home_options);

        // The last argument 3 matches the column count used by the padding step below.
        mOptions = new HomeOptionsAdapter(getContext(), R.layout.home_options_row, 3);
        mGrid = (GridView) findViewById(R.id.home_options_grid);

        // PIM
        mPIMSettings = new OptionItem(getThemeResourceId(R.attr.pim_settings), R.string.home_options_pim_settings, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                // Each callback reaches the view through the weak parent and opens its screen only
                // when Service() is non-null.
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showPIMSettingsView(mHideHome);
                }
            }
        });

        // Which options are added is decided once here from current config; later config changes
        // do not rebuild the grid.
        if (PIMManager.getInstance() != null) {
            mOptions.add(mPIMSettings);
        }

        // PRINTER
        mPrinter = new OptionItem(getThemeResourceId(R.attr.printer), R.string.home_options_printer, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showPrinterView(mHideHome);
                }
            }
        });

        // GPS settings below are added unconditionally, so the grid is never empty.
        if (shouldShowPrinter()) {
            mOptions.add(mPrinter);
        }

        // METER
        mMeter = new OptionItem(getThemeResourceId(R.attr.printer), R.string.home_options_meter_settings, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showMeterSettingsView(mHideHome);
                }
            }
        });

        // Meter settings are shown only for a configured meter whose name does not start with
        // "belroNex".
        if (PushedConfig.getInstance().getMeter() != null && !PushedConfig.getInstance().getMeter().startsWith("belroNex")) {
            mOptions.add(mMeter);
        }

        mRoofLightIntegration = new OptionItem(getThemeResourceId(R.attr.pim_settings), R.string.home_options_rooflight_settings, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showRooflightSettingsView(mHideHome);
                }
            }
        });

        if (PushedConfig.getInstance().getRoofLightProvider() != null) {
            mOptions.add(mRoofLightIntegration);
        }

        // GPS Settings.
        mOptions.add(new OptionItem(getThemeResourceId(R.attr.pim_settings), R.string.home_options_gps_settings, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showGPSSettingsView(mHideHome);
                }
            }
        }));

        mOBDIntegration = new OptionItem(getThemeResourceId(R.attr.pim_settings), R.string.home_options_obd_settings, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showOBDSettingsView(mHideHome);
                }
            }
        });

        // OBD settings appear for the OBD, average and GPS-backup distance calculators only.
        int pushedType = PushedConfig.getInstance().getDistanceCalculator();
        if (pushedType == Constants.DISTANCE_CALCULATOR_OBD || pushedType == Constants.DISTANCE_CALCULATOR_AVERAGE || pushedType == Constants.DISTANCE_CALCULATOR_GPS_BACKUP) {
            mOptions.add(mOBDIntegration);
        }

        // METER SEALING
        mMeterSealing = new OptionItem(getThemeResourceId(R.attr.pim_settings), R.string.home_options_meter_seal, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showMeterSealView(mHideHome);
                }
            }
        });

        if (ClientConfig.getInstance().getMeterSealing()) {
            mOptions.add(mMeterSealing);
        }
        
        //  CARD READER
        mCardReader = new OptionItem(getThemeResourceId(R.attr.credit), R.string.home_options_cardreader, new WeakRunnable<DevicesMenuView>(this) {
            @Override
            public void run() {
                if (mParent.get().Service() != null) {
                    mParent.get().Service().showCardReaderView(mHideHome);
                }
            }
        });

        if (ClientConfig.getInstance().getMJMEnabled()) {
            mOptions.add(mCardReader);
        }

        // If needed, pad the number of settings to align the grid.
        if ((mOptions.getCount() % 3) > 0) {
            for (int i = mOptions.getCount() % 3 ; i < 3; i++) {
                // Blank items have a null callback, so the click handler ignores taps on them.
                mOptions.add(new OptionItem(0, 0, null)); // Create a blank entry.
            }
        }

        mGrid.setAdapter(mOptions);

        mGrid.setOnItemClickListener(new WeakOnItemClickListener<DevicesMenuView>(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View() returns the menu held by the weak listener, and its adapter supplies the
                // item at the tapped position.
                DevicesMenuView menu = View();

                OptionItem item = menu.mOptions.getItem(position);

                if (item != null && item.getCallback() != null) {
                    item.getCallback().run();
                }
            }
        });

        mBackButton = (Button) findView(R.id.home_options_back_button);

        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * True when the meter manager instance also implements IPrint, or when ClientConfig enables a
     * printer.
     */
    private boolean shouldShowPrinter() {
        return (belroNexMeterManager.getInstance() != null && IPrint.class.isInstance(belroNexMeterManager.getInstance())) || ClientConfig.getInstance().getPrinter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only stores the flag; the option list built in onInitialize is left unchanged.
     */
    public void show(boolean hideHome) {
        mHideHome = hideHome;
    }
}
