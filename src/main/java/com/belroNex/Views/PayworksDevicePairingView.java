/*
 * Runs a five-page swipe wizard that lets the user pick a Bluetooth device, bond it, and report
 * the bonded device to a listener. show() supplies the listener and the shared BluetoothDevices
 * source, and clears any earlier choice. Each page change calls the new page's show(), and the
 * third page uses this to bind its list to the source and start a search. Tapping a device stores
 * it and moves on; the fourth page's connect button starts bonding. Bond-state callbacks from the
 * source then decide whether to report success, bond again, or return to the list.
 */
package com.belroNex.Views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belroNex.Adapters.BluetoothDevicesAdapter;
import com.belroNex.Adapters.CustomPagerAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.bluetooth.BluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;
import com.belroNex.Widgets.PageIndicator;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * The wizard registers itself on the source only in pairDevice(). It unregisters after a
 * successful bond, on show() and on teardown. Most of its callbacks are empty because only
 * bond-state changes drive the flow.
 */
public class PayworksDevicePairingView extends DevicesView<BluetoothDevice> implements ViewPager.OnPageChangeListener, IBluetoothDevicesRunnable {

    /**
     * Zero-based pager index of the device-list page: step 1 is 0, step 2 is 1 and step 3 is 2.
     */
    private final static int DEVICE_SELECTOR = 2;

    private ViewPager mPager;

    /**
     * Receives the bonded device on success, or null when the user backs out before selecting a
     * device.
     */
    private IDeviceSelected<BluetoothDevice> mBluetoothDeviceSelectedListener;
    /**
     * Shared device source set by show(). Step 3 reads it directly from this field each time its
     * page is shown.
     */
    private BluetoothDevices mBluetoothDevices;

    private PageIndicator mPageIndicator;
    private ImageButton mBackButton;

    protected CustomPagerAdapter mPagerAdapter;

    /**
     * Set while an already bonded device is being unbonded. The following BOND_NONE event then
     * starts a fresh pairing instead of sending the user back to the list.
     */
    private boolean mUnpair;
    /**
     * Device tapped on step 3. It is null until a row is tapped and is reset by each show() call.
     */
    private BluetoothDevice mDevice;

    public PayworksDevicePairingView(Context context, belroNexActivity service) {
        super(context, service);
    }

    public static class PayworksDevicesStep1View extends PageView<PayworksDevicePairingView> {

        public PayworksDevicesStep1View(Context context, PayworksDevicePairingView parent) {
            super(context, parent);
        }

        @Override
        protected void onInitialize() {
            setContentView(R.layout.payworks_device_pairing_1);
        }

        @Override
        void show() {
        }

    }

    public static class PayworksDevicesStep2View extends PageView<PayworksDevicePairingView> {

        public PayworksDevicesStep2View(Context context, PayworksDevicePairingView parent) {
            super(context, parent);
        }

        @Override
        protected void onInitialize() {
            setContentView(R.layout.payworks_device_pairing_2);
        }

        @Override
        void show() {
        }

    }

    /**
     * Device-list page. It registers on the parent's source to swap the spinner and the reload
     * button while a search runs; its other source callbacks are empty.
     */
    public static class PayworksDevicesStep3View extends PageView<PayworksDevicePairingView> implements IBluetoothDevicesRunnable {

        private ProgressBar mProgress;
        private ListView mBluetoothDevicesList;
        private BluetoothDevicesAdapter mBluetoothDevicesAdapter;
        private ImageButton mRelaodButton;

        private final belroNexActivity mActivity;

        public PayworksDevicesStep3View(belroNexActivity context, PayworksDevicePairingView parent) {
            super(context, parent);
            this.mActivity = context;
        }

        @Override
        void show() {
            // Detaching from the adapter's previous source before re-adding avoids stacking
            // duplicate registrations when the page is shown again.
            if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) {
                mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
            }
            mBluetoothDevicesAdapter.setBluetoothDevices(Parent().mBluetoothDevices);
            Parent().mBluetoothDevices.addActionListener(this);

            // Each time this page becomes current, a new search starts through the adapter's
            // source.
            reload();
        }

        @Override
        protected void onInitialize() {
            setContentView(R.layout.payworks_device_pairing_3);
            mBluetoothDevicesAdapter = new BluetoothDevicesAdapter(mActivity, R.layout.payworks_devices_row);
            mBluetoothDevicesList = (ListView) findView(R.id.payworks_device_pairing_devices);
            mBluetoothDevicesList.setAdapter(mBluetoothDevicesAdapter);
            // A tapped row is cast back to a BluetoothDevice and handed to the parent, which
            // stores it and advances to step 4.
            mBluetoothDevicesList.setOnItemClickListener(new WeakOnItemClickListener<PayworksDevicesStep3View>(this) {

                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AdapterView<BluetoothDevicesAdapter> parentAsItemAdapter = (AdapterView<BluetoothDevicesAdapter>) parent;
                    BluetoothDevice objectFromList = (BluetoothDevice) parentAsItemAdapter.getItemAtPosition(position);
                    View().onDeviceSelected(objectFromList);
                }
            });

            mRelaodButton = (ImageButton) findView(R.id.payworks_device_pairing_devices_reload);
            mRelaodButton.setOnClickListener(new WeakOnClickListener<PayworksDevicesStep3View>(this) {

                @Override
                public void onClick(View v) {
                    View().reload();
                }

            });

            mProgress = (ProgressBar) findViewById(R.id.payworks_device_pairing_devices_progress);
        }

        private void onDeviceSelected(BluetoothDevice device) {
            Parent().selectDevice(device);
        }

        @Override
        public void deviceSearching(boolean searching) {
            // The reload button is hidden while searching, so a reload cannot be tapped while a
            // search is reported as running.
            mProgress.setVisibility(searching ? View.VISIBLE : View.GONE);
            mRelaodButton.setVisibility(searching ? View.GONE : View.VISIBLE);
        }

        private void settings() {
            mBluetoothDevicesAdapter.getBluetoothDevices().openSettings();
        }

        private void reload() {
            mBluetoothDevicesAdapter.getBluetoothDevices().reload();
        }

        @Override
        public void deviceFound(BluetoothDevice device) {
        }

        @Override
        public void deviceBoundStateChanged(BluetoothDevice device, final int previousBoundState, final int boundState) {
        }

        private void releaseBluetoothDevices() {
            // The null checks allow teardown to run before onInitialize has built the adapter or
            // before show() has given it a source.
            if (mBluetoothDevicesAdapter != null) {
                if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) {
                    mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
                }
                mBluetoothDevicesAdapter.destroy();
            }
        }

        @Override
        public void onDestroy() {
            releaseBluetoothDevices();
            if (mBluetoothDevicesAdapter != null) {
                if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) {
                    mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
                }
                mBluetoothDevicesAdapter.destroy();
            }
            mBluetoothDevicesAdapter = null;
            // The list's adapter and listeners are cleared before the reference is dropped, so the
            // list no longer calls back into this page.
            if (mBluetoothDevicesList != null) {
                mBluetoothDevicesList.setAdapter(null);
                mBluetoothDevicesList.setOnItemClickListener(null);
                mBluetoothDevicesList.setOnScrollListener(null);
            }
            mBluetoothDevicesList = null;
            super.onDestroy();
        }

        @Override
        public void deviceUIDAvailable(BluetoothDevice device, UUID deviceUUID) {
        }

        @Override
        public void deviceSelected(BluetoothDevice device) {
        }

        @Override
        public void onStateChanged(boolean state) {
        }

    }

    public static class PayworksDevicesStep4View extends PageView<PayworksDevicePairingView> {

        public PayworksDevicesStep4View(Context context, PayworksDevicePairingView parent) {
            super(context, parent);
        }

        @Override
        protected void onInitialize() {
            setContentView(R.layout.payworks_device_pairing_4);
            ((Button) findView(R.id.payworks_device_pairing_step4_connect)).setOnClickListener(new WeakOnClickListener<PayworksDevicePairingView.PayworksDevicesStep4View>(this) {
                @Override
                public void onClick(View v) {
                    View().Parent().pairDevice();
                }
            });
        }

        @Override
        void show() {
        }

    }

    public static class PayworksDevicesStep5View extends PageView<PayworksDevicePairingView> {

        PayworksDevicePairingView mParent;

        public PayworksDevicesStep5View(Context context, PayworksDevicePairingView parent) {
            super(context, parent);
        }

        @Override
        protected void onInitialize() {
            setContentView(R.layout.payworks_device_pairing_5);
        }

        @Override
        void show() {
        }

    }

    /**
     * Starts bonding the chosen device. The result arrives later through deviceBoundStateChanged,
     * which is why the wizard registers as a listener here.
     */
    private void pairDevice() {
        if (mDevice == null) {
            // This runs from step 4 (index 3), so stepping back one page lands on the device list
            // at index 2.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            Service().showError(R.string.payworks_device_pairing_step4_error);
        } else {
            mBluetoothDevices.addActionListener(this);
            // An already bonded device is unpaired first and paired again once the bond is gone
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                mUnpair = true;
                mBluetoothDevices.unpairDevice(mDevice);
            } else {
                mBluetoothDevices.pairDevice(mDevice);
            }
        }
    }

    /**
     * This runs from step 3 (index 2), so adding one moves to the connect page at index 3.
     */
    private void selectDevice(BluetoothDevice device) {
        mDevice = device;
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public void deviceFound(BluetoothDevice device) {
    }

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, final int previousBoundState, final int boundState) {
        // Only events for the chosen device count, with addresses compared ignoring case. Other
        // states, such as BOND_BONDING, pass through with no effect.
        if (mDevice != null && mDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
            if (boundState == BluetoothDevice.BOND_BONDED) {
                onDeviceSelected(mDevice);
            } else if (boundState == BluetoothDevice.BOND_NONE) {
                // Example: the user presses connect on a bonded device, so pairDevice sets mUnpair
                // and unbonds. The BOND_NONE event here clears the flag and pairs again, and the
                // later BOND_BONDED event reports the device. A BOND_NONE without the flag means
                // the bond did not form, so the user is sent back to the list to pick again.
                if (mUnpair) {
                    mUnpair = false;
                    mBluetoothDevices.pairDevice(mDevice);
                } else {
                    mPager.setCurrentItem(DEVICE_SELECTOR);
                }
            }
        }
    }

    /**
     * Reports the bonded device to the caller and stops listening to the source.
     */
    private void onDeviceSelected(BluetoothDevice mDevice) {
        if (mBluetoothDeviceSelectedListener != null) {
            mBluetoothDeviceSelectedListener.deviceSelected(mDevice);
        }
        releaseBluetoothDevices();
    }

    @Override
    public void onInitialize() {

        setContentView(R.layout.payworks_device_pairing);

        // The list order fixes the page indices used by DEVICE_SELECTOR and by the +1/-1 steps in
        // selectDevice and pairDevice. Step 3 takes the activity because its adapter is built from
        // an belroNexActivity.
        List<PageView> pages = new Vector<PageView>();
        pages.add(new PayworksDevicesStep1View(getContext(), this));
        pages.add(new PayworksDevicesStep2View(getContext(), this));
        pages.add(new PayworksDevicesStep3View(Service(), this));
        pages.add(new PayworksDevicesStep4View(getContext(), this));
        pages.add(new PayworksDevicesStep5View(getContext(), this));

        mPagerAdapter = new CustomPagerAdapter(Service(), pages);

        mPager = (ViewPager) findViewById(R.id.payworks_device_pairing_pager);
        mPager.setAdapter(mPagerAdapter);

        mPageIndicator = (PageIndicator) findViewById(R.id.payworks_device_pairing_pageindicator);
        mPageIndicator.attachViewPager(mPager);
        // Registering this view makes each page change call the new page's show(), which is how
        // step 3 starts its search.
        mPager.addOnPageChangeListener(this);

        mBackButton = (ImageButton) findView(R.id.payworks_device_pairing_pager_back);
        mBackButton.setOnClickListener(new WeakOnClickListener<PayworksDevicePairingView>(this) {

            @Override
            public void onClick(View arg0) {
                View().onBackPressed();
            }
        });

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        PageView page = mPagerAdapter.getPage(position);
        // The null guard skips positions for which the adapter returns no page.
        if (page != null) {
            page.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out before any device is chosen still replies to the listener, with null.
        if (mDevice == null && mBluetoothDeviceSelectedListener != null) {
            mBluetoothDeviceSelectedListener.deviceSelected(null);
        }
        // Clears the meter-timer disable flag before the base back handling runs.
        Service().setDisableShowMeterTimer(false);
        super.onBackPressed();
    }

    @Override
    public void show(IDeviceSelected<BluetoothDevice> listener, String title, Object bluetoothDevices) {
        // Detaches from the previous source before replacing it, so events from an earlier session
        // do not reach this wizard.
        releaseBluetoothDevices();
        mBluetoothDeviceSelectedListener = listener;
        mBluetoothDevices = (BluetoothDevices) bluetoothDevices;
        // With the choice cleared, a back press before a new selection reports null.
        mDevice = null;
    }

    @Override
    public void onDestroy() {
        if (mBackButton != null) {
            mBackButton.setOnClickListener(null);
        }
        mBackButton = null;
        releaseBluetoothDevices();
        mBluetoothDevices = null;
        mBluetoothDeviceSelectedListener = null;
        super.onDestroy();
    }

    /**
     * Only the wizard's own registration is removed here; step 3 removes its own registration in
     * its onDestroy.
     */
    private void releaseBluetoothDevices() {
        if (mBluetoothDevices != null) {
            mBluetoothDevices.removeActionListner(this);
        }
    }

    @Override
    public void onStateChanged(boolean state) {
    }

    @Override
    public int getPrioriy() {
        return 4;
    }

    @Override
    public void deviceUIDAvailable(BluetoothDevice device, UUID deviceUUID) {
    }

    @Override
    public void deviceSelected(BluetoothDevice device) {
    }

    @Override
    public void deviceSearching(boolean searching) {
    }

}
