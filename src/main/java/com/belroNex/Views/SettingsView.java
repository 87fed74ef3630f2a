/*
 * Builds the driver settings screen: automatic brightness, manual brightness level, day or night
 * theme, app flipping, font size, offer button mode, app version and a GPS reset. onInitialize
 * reads the initial control states from belroNexDriverPreference. The brightness bar is set only
 * in show, which must follow onInitialize. Changes pass straight to the activity (brightness,
 * orientation) or to ThemeManager (theme, font), so they take effect while the screen is open.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Widgets.WeakOnItemSelectedListener;
import com.belroNex.domain.offer.AcceptType;

/**
 * Settings screen. Each control writes its value to belroNexDriverPreference as soon as it changes
 * and applies it immediately. Nothing is saved as a batch on leaving.
 */
public class SettingsView extends belroNexBaseView implements
        SeekBar.OnSeekBarChangeListener {

    private Button mBackButton;
    private SeekBar mBrightnessLevel;
    private CheckBox mAutoBrightness;
    private RadioGroup mTheme;
    private CheckBox mFlipAppCheck;
    private CheckBox mTransition;
    private Spinner mOfferButtonMode;

    public SettingsView(Context context, belroNexActivity service) {
        super(context, service);

    }

    public void onInitialize() {
        setContentView(R.layout.settings);
        mAutoBrightness = (CheckBox) this
                .findViewById(R.id.settings_brightness_auto_adjust);
        mAutoBrightness.setChecked(belroNexDriverPreference.getInstance(
                getContext()).getAutoAdjustBrightness());
        mAutoBrightness
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        belroNexDriverPreference.getInstance(getContext())
                                .setAutoAdjustBrightness(isChecked);
                        // The activity is told to start or stop automatic adjustment in step with
                        // the stored flag.
                        Service().startAutoAdjustBrightness(isChecked);
                    }
                });

        mFlipAppCheck = (CheckBox) this
        .findViewById(R.id.settings_flip_app);
        mFlipAppCheck.setChecked(belroNexDriverPreference.getInstance(
                getContext()).getFlipApp());
        mFlipAppCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        belroNexDriverPreference.getInstance(getContext())
                                .setFlipApp(isChecked);
                        // The activity's current orientation is passed back to setOrientation, so
                        // the new flip flag is applied on the same orientation.
                        Service().setOrientation(
                                Service().getOrientation());
                    }
                });
        
        int theme = belroNexDriverPreference.getInstance(this.Service()).getTheme();

        mTheme = (RadioGroup) this.findViewById(R.id.settings_theme);
        
        // A non-zero forced theme from the pushed config hides the theme choice, though the radio
        // group below is still checked and given a listener.
        if(PushedConfig.getInstance().getForceTheme() != 0)
            ((ViewGroup)this.findViewById(R.id.settings_theme_box)).setVisibility(View.GONE);
        
        // Stored theme DAY selects day, and any other value selects night. The check is made before
        // the listener is attached, so it does not trigger a theme change.
        mTheme.check(theme == ThemeManager.DAY ? R.id.settings_theme_day
                : R.id.settings_theme_night);
        mTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The new theme is the opposite of the stored one and is not read from checkedId:
                // a stored DAY gives NIGHT, and any other stored value gives DAY. This works only
                // while the radio buttons and the stored theme stay in step.
                int theme = belroNexDriverPreference.getInstance(SettingsView.this.Service()).getTheme() == ThemeManager.DAY ? ThemeManager.NIGHT : ThemeManager.DAY;
                ThemeManager.getInstance().changeToTheme(SettingsView.this.Service(), theme);
            }
        });

        
        mBrightnessLevel = (SeekBar) this
                .findViewById(R.id.settings_brightness_level);
        // The bar's starting value comes from show, not from here.
        mBrightnessLevel.setOnSeekBarChangeListener(this);

        mBackButton = (Button) findView(R.id.settings_back_button);
        mBackButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button homeButton = (Button) findView(R.id.settings_home_button);
        homeButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                Service().showPreviousView(HomeView.class, SettingsView.class);
            }
        });

        final ImageButton fontsMinus = (ImageButton) findView(R.id.settings_font_minus);
        fontsMinus.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                // setFont takes a step of -1 or +1. Afterwards the minus button stays enabled only
                // while the stored font value is above 0. Example: stepping from 1 to 0 disables
                // it.
                ThemeManager.getInstance().setFont(Service(), -1);
                fontsMinus.setEnabled(belroNexDriverPreference.getInstance(
                        SettingsView.this.Service()).getFont() > 0);
            }
        });

        final ImageButton fontsPlus = (ImageButton) findView(R.id.settings_font_plus);
        // Sets the minus button's first state by the same above-zero rule; the plus button is
        // never disabled on this screen.
        fontsMinus.setEnabled(belroNexDriverPreference.getInstance(
                SettingsView.this.Service()).getFont() > 0);
        fontsPlus.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                ThemeManager.getInstance().setFont(Service(), 1);
                fontsMinus.setEnabled(belroNexDriverPreference.getInstance(
                        SettingsView.this.Service()).getFont() > 0);
            }
        });

        TextView version = (TextView) findView(R.id.settings_app_version);
        // The version string resource is formatted with the API's version string and its version
        // code, in that order.
        version.setText(String.format(this.Service().getString(
                R.string.settings_version), this.Service().API()
                .getStringVersion(), this.Service().API()
                .getStringVersionCode()));
        Button clear = (Button) findView(R.id.settings_clear_gps);
        clear.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                Service().GPS().rest();

            }
        });
        
        mOfferButtonMode = (Spinner)findViewById(R.id.settings_offer_button_mode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Service(), R.array.offer_button_modes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOfferButtonMode.setAdapter(adapter);
        // Spinner positions map to AcceptType by ordinal, so the entries of offer_button_modes
        // must come in the same order as the enum constants. Example: a stored ordinal of 2
        // selects the third entry.
        mOfferButtonMode.setSelection(belroNexDriverPreference.getInstance().getOfferAcceptType().ordinal());
        mOfferButtonMode.setOnItemSelectedListener(new WeakOnItemSelectedListener<SettingsView>(this) {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                    int pos, long id) {
                // The selected position is turned back into an AcceptType by index; a position
                // past the enum's length would throw ArrayIndexOutOfBoundsException.
                belroNexDriverPreference.getInstance().setOfferAcceptType(AcceptType.values()[pos]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {               
            }});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the stored value differs from the bar's current one, setting the progress fires
     * onProgressChanged, which writes the same brightness back and applies it.
     */
    public void show() {
        mBrightnessLevel.setProgress(belroNexDriverPreference.getInstance(
                getContext()).getBrightness());
    }

    // ISeekBarChangeListener - Brightness Controller

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        // fromUser is ignored, so a change set from show is stored and applied just like a drag.
        belroNexDriverPreference.getInstance(getContext()).setBrightness(
                progress);

        // Brightness is applied at every step of a drag, not only when the touch ends; the two
        // tracking callbacks below do nothing.
        if (Service() != null)
            Service().adjustBrightness(progress);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
