/*
 * Builds a grid menu of accessibility options, currently just the audio prompts entry, shown
 * inside the active booking flow. onInitialize creates the adapter, the audio prompts item and the
 * click handling once. show() is then called each time the menu appears and decides whether that
 * entry is present and which icon it carries. Choosing the entry returns to the active booking
 * screen and toggles audio prompting in the hosting activity.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belroNex.Adapters.HomeOptionsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Widgets.WeakOnItemClickListener;

public class AccessibilityMenuView extends belroNexBaseView {

    private HomeOptionsAdapter mOptions;

    GridView mGrid;
    Button mBackButton;

    OptionItem mAudioPromptsCommands;

    private boolean mHideHome;

    public AccessibilityMenuView(Context c, belroNexActivity service) {
        super(c, service);
    }

    @Override public void onInitialize() {

        setContentView(R.layout.home_options);

        mOptions = new HomeOptionsAdapter(getContext(), R.layout.home_options_row, 3);
        mGrid = (GridView) findViewById(R.id.home_options_grid);

        // The callback holds this view only through a WeakRunnable, so it checks Service() before
        // use. It first returns to the meter variant of the booking view when a meter is
        // available, otherwise to the plain booking view, and only then flips audio prompting.
        mAudioPromptsCommands = new OptionItem(getThemeResourceId(R.attr.audio_prompts), R.string.home_options_audio_prompts_settings,
                new WeakRunnable<AccessibilityMenuView>(this) {
                    @Override public void run() {
                        if (mParent.get().Service() != null) {
                            mParent.get().Service().showPreviousView(mParent.get().Service().isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class, AccessibilityMenuView.class);
                            mParent.get().Service().toggleAudioPropmting();
                        }
                    }
                });

        // Pads a partly filled last row with blank items that have no image, text or callback. For
        // example, with 4 items the remainder is 1 and the loop runs once (i = 1), adding one
        // blank.
        if (mOptions.getCount() % 3 > 0) {
            for (int i = mOptions.getCount() % 3; i < 2; i++) {
                mOptions.add(new OptionItem(0, 0, null));
            }
        }
        mGrid.setAdapter(mOptions);

        // Blank padding items have a null callback, so tapping them does nothing.
        mGrid.setOnItemClickListener(new WeakOnItemClickListener<AccessibilityMenuView>(this) {
            @Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                OptionItem item = View().mOptions.getItem(position);
                if (item != null && item.getCallback() != null) {
                    item.getCallback().run();
                }
            }
        });

        mBackButton = (Button) findView(R.id.home_options_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void show(boolean hideHome) {

        mHideHome = hideHome;

        // Removing first keeps repeated show() calls from adding the entry twice.
        mOptions.remove(mAudioPromptsCommands);

        // The entry is offered only during an active request that is not in payment. Its icon
        // shows the current prompt state each time the menu opens.
        if (Service().getActiveRequest() != null && !Service().isPayment()) {
            mAudioPromptsCommands.setImage(getThemeResourceId((Service().isAudioPromptEnabled() ? R.attr.audio_prompts_enabled : R.attr.audio_prompts)));
            mOptions.add(mAudioPromptsCommands);
        }
    }
}
