/*
 * Static entry point that builds providers and runs account requests, each starting from
 * a.a(context) and an e built from its result. createProvider rejects the UNKNOWN provider mode
 * and otherwise returns a DefaultProvider; getOrCreateSharedProvider stores the first one in
 * MposHelper and returns that on later calls. Login and password-reset calls go through an account
 * processor from ProviderHelper and relay its success or failure callbacks to the caller's
 * listener, adding the username.
 */
package io.mpos;

import android.content.Context;

import io.mpos.a.a.a.a;
import io.mpos.a.a.b.e;
import io.mpos.a.g.a.f;
import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public abstract class Mpos {

    /**
     * Matches BuildConfig.VERSION_NAME; getVersion returns this constant.
     */
    private static final String SDK_VERSION = "2.21.0";

    /**
     * Empties the MposHelper slot, so the next getOrCreateSharedProvider call builds a new
     * provider.
     */
    public static void clearSharedProvider() {
        MposHelper.clearSharedProvider();
    }

    public static Provider createProvider(Context context, ProviderOptions options) {
        Context applicationContext = a.a(context);
        e deviceHardwareDependencies = new e(applicationContext);

        // Logged before the mode check, so even an UNKNOWN request writes this line.
        Log.i("mPOS", "+++++++++ mPOS version=" + getVersion() + " (" + BuildConfig.VERSION_CODE + ")" + "  debug build=" + BuildConfig.DEBUG_BUILD + " +++++++++");

        // Every mode except UNKNOWN gets the same DefaultProvider type.
        switch (options.getProviderMode()) {

            case UNKNOWN:
                throw new IllegalArgumentException("providerMode must not be UNKNOWN");

            default:
                return new DefaultProvider(deviceHardwareDependencies, options);
        }
    }

    public static TransactionProvider createTransactionProvider(Context context, ProviderMode providerMode, String transactionToken, String transactionIdentifier) {
        // All TransactionAction values are allowed, and no UNKNOWN check is made here, unlike
        // createProvider.
        ProviderOptions options = getProviderOptionsFactory().createProviderOptions(providerMode, transactionToken, transactionIdentifier, EnumSet.allOf(TransactionAction.class));
        Context applicationContext = a.a(context);
        e dependencies = new e(applicationContext);
        return new DefaultTransactionProvider(dependencies, options);
    }

    public static Provider getOrCreateSharedProvider(Context context, ProviderOptions options) {
        // Not synchronized, so concurrent first calls may each create a provider and the last set
        // wins; when one exists, options are ignored.
        if (getSharedProvider() == null) {
            // The context is passed through a.a here and again inside createProvider.
            setSharedProvider(createProvider(a.a(context), options));
        } else {
            Log.i("MPOS", "Reusing old instance.");
        }
        return getSharedProvider();
    }

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return MposHelper.getProviderOptionsFactory();
    }

    public static Provider getSharedProvider() {
        return MposHelper.getSharedProvider();
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    public static void loginWithApplication(Context context, ProviderMode providerMode, String applicationIdentifier, final String username, String transactionIdentifier, final LoginListener listener) {
        Context applicationContext = a.a(context);
        e dependencies = new e(applicationContext);
        // username is final so the anonymous callback can pass it back; success adds the
        // transaction token and merchant identifier from the processor.
        ProviderHelper.createAccountProcessor(dependencies.getDeviceInformation(), dependencies.getAssetsLoader(), providerMode)
                .a(applicationIdentifier, username, transactionIdentifier, new io.mpos.a.g.a.e() {
            @Override
            public void success(String transactionToken, String merchantIdentifier) {
                listener.onLoginSuccessful(username, transactionToken, merchantIdentifier);
            }

            @Override
            public void failure(MposError error) {
                listener.onLoginFailure(username, error);
            }
        });

    }

    /**
     * Requests a password reset for the given username.
     *
     * @param context            used to create the SDK components
     * @param providerMode       the mode in which the SDK should operate
     * @param applicationId      the application identifier
     * @param targetUsername     the user's username
     * @param listener           the listener that handles the callbacks
     */

    public static void requestPasswordResetForApplication(Context context, ProviderMode providerMode, String applicationId, String targetUsername, final PasswordResetRequestListener listener) {
        Context applicationContext = a.a(context);
        e dependencies = new e(applicationContext);
        // Final copy of the target name so the anonymous callback below can report which user the
        // result is for.
        final String username = targetUsername;
        ProviderHelper.createAccountProcessor(dependencies.getDeviceInformation(), dependencies.getAssetsLoader(), providerMode)
                .a(applicationId, targetUsername, new f() {
            @Override
            public void failure(MposError error) {
                listener.onPasswordResetRequestFailure(username, error);
            }

            @Override
            public void success() {
                listener.onPasswordResetRequestSuccessful(username);
            }
        });
    }

    /**
     * Replaces whatever MposHelper holds, so the next getOrCreateSharedProvider reuses this one
     * instead of creating.
     */
    public static void setSharedProvider(Provider provider) {
        MposHelper.setSharedProvider(provider);
    }
}
