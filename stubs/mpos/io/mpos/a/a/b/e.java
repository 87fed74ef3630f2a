// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.a.a.b;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.mpos.BuildConfig;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.a.f.LocalizationToolbox;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.util.Locale;

/**
 * What the SDK needs from the Android device. Listener calls are posted to the main thread.
 */
public class e implements PlatformToolkit {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LocalizationToolbox mLocalizationToolbox = new LocalizationToolbox();

    private final DeviceInformation mDeviceInformation = new DeviceInformation() {
        @Override
        public boolean isFileCacheRequired() {
            return true;
        }

        @Override
        public File getCacheDirectory() {
            return mContext.getCacheDir();
        }

        @Override
        public String getDeviceIdentifier() {
            return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @Override
        public String getDeviceName() {
            return Build.MODEL;
        }

        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public String getManufacturer() {
            return Build.MANUFACTURER;
        }

        @Override
        public OperatingSystem getOperatingSystem() {
            return OperatingSystem.ANDROID;
        }

        @Override
        public SdkInformation getSdkInformation() {
            return mSdkInformation;
        }

        @Override
        public String getVersion() {
            return Build.VERSION.RELEASE;
        }
    };

    private final SdkInformation mSdkInformation = new SdkInformation() {
    };

    private final EventDispatcher mEventDispatcher = new EventDispatcher() {
        @Override
        public void fire(Runnable runnable) {
            mMainHandler.post(runnable);
        }
    };

    private final MposLogger mLogger = new MposLogger() {
    };

    private final AssetsLoader mAssetsLoader = new AssetsLoader() {
    };

    public e(Context context) {
        mContext = context;
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    @Override
    public MposLogger getLogger() {
        return mLogger;
    }

    @Override
    public boolean isDebugBuild() {
        return BuildConfig.DEBUG_BUILD;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    @Override
    public AssetsLoader getAssetsLoader() {
        return mAssetsLoader;
    }

    /**
     * The reader is simulated, so a new accessory needs nothing but its parameters.
     */
    @Override
    public Accessory createAccessory(AccessoryParameters accessoryParameters) {
        return new Accessory(accessoryParameters);
    }
}
