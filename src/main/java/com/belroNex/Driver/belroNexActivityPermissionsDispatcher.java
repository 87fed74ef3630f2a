package com.belroNex.Driver;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import wei.mark.standout.StandOutWindow;

/**
 * Dispatches permission-sensitive actions to methods in {@link belroNexActivity}.
 * <p>
 * The results of permission requests and of settings screens are passed back through
 * {@link #onRequestPermissionsResult(belroNexActivity, int, int[])} and
 * {@link #onActivityResult(belroNexActivity, int)}.
 */
final class belroNexActivityPermissionsDispatcher {

  /**
   * Request codes must be distinct. Codes 1 and 3 come back through onActivityResult from settings
   * screens; the others come back through onRequestPermissionsResult.
   */
  private static final int REQUEST_INITIALIZEINTERNAL = 1;

  private static final int REQUEST_SHOWFLOATINGINTERNAL = 3;

  private static final int REQUEST_STORAGEINITINTERNAL = 6;

  private static final int REQUEST_STARTGPSINTERNAL = 4;

  private static final int REQUEST_STARTSERVICEINTERNAL = 5;

  private static final int REQUEST_SENDSMSINTERNAL = 2;

  private static final int REQUEST_CHECKBLUETOOTHPERMISIONSINTERNAL = 0;

  /**
   * WRITE_SETTINGS and SYSTEM_ALERT_WINDOW are granted on system settings screens, not through the
   * runtime dialog. They are checked with Settings.System.canWrite and Settings.canDrawOverlays as
   * well.
   */
  private static final String[] PERMISSION_INITIALIZEINTERNAL = new String[] {"android.permission.WRITE_SETTINGS"};

  private static final String[] PERMISSION_SHOWFLOATINGINTERNAL = new String[] {"android.permission.SYSTEM_ALERT_WINDOW"};

  private static final String[] PERMISSION_STORAGEINITINTERNAL = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_STARTGPSINTERNAL = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};

  private static final String[] PERMISSION_STARTSERVICEINTERNAL = new String[] {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG"};

  private static final String[] PERMISSION_SENDSMSINTERNAL = new String[] {"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS"};

  private static final String[] PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL = new String[] {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};

  /**
   * Each pending request keeps the arguments of the call that asked for permission, so grant() can
   * run that call later. Only one is kept per action: a second request before the result replaces
   * the first. The GPS, service and settings actions keep none, because their internal methods
   * take no arguments.
   */
  private static GrantableRequest PENDING_SHOWFLOATINGINTERNAL;

  private static GrantableRequest PENDING_STORAGEINITINTERNAL;

  private static GrantableRequest PENDING_SENDSMSINTERNAL;

  private static GrantableRequest PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL;

  private belroNexActivityPermissionsDispatcher() {
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   */
  static void initializeInternalWithPermissionCheck(belroNexActivity target) {
      if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_INITIALIZEINTERNAL)) {
          // The settings-level grant is consulted before asking, so a user who already enabled it
          // is not sent to the screen again.
          if (Settings.System.canWrite(target)) {
              target.initializeInternal();
          } else {
              // The rationale request's proceed() opens the same settings screen as the else
              // branch.
              if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITIALIZEINTERNAL)) {
                  target.showRationaleForSettings(new belroNexActivityInitializeInternalPermissionRequest(target));
              } else {
                  // The screen is opened for this package. Its result is handled in
                  // onActivityResult under REQUEST_INITIALIZEINTERNAL.
                  target.startActivityForResult(new Intent(
                          android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
                          .parse("package:" + target.getPackageName())),
                          REQUEST_INITIALIZEINTERNAL);
              }
          }
      } else {
          target.initializeInternal();
      }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param cls the original parameter of the enclosing method.
   * @param id the original parameter of the enclosing method.
   */
  static void showFloatingInternalWithPermissionCheck(belroNexActivity target, Class<? extends StandOutWindow> cls, int id) {
      if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWFLOATINGINTERNAL)) {
          if (Settings.canDrawOverlays(target)) {
              target.showFloatingInternal(cls, id);
          } else {
              // Stored before either branch so that onActivityResult can run showFloatingInternal
              // with the same cls and id once overlays are allowed.
              PENDING_SHOWFLOATINGINTERNAL = new belroNexActivityShowFloatingInternalPermissionRequest(target, cls, id);
              if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFLOATINGINTERNAL)) {
                  target.showRationaleForSystemAlert(PENDING_SHOWFLOATINGINTERNAL);
              } else {
                  target.startActivityForResult(new Intent(
                          android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                          .parse("package:" + target.getPackageName())),
                          REQUEST_SHOWFLOATINGINTERNAL);
              }
          }
      } else {
          target.showFloatingInternal(cls, id);
      }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param callback the original parameter of the enclosing method.
   */
  static void storageInitInternalWithPermissionCheck(belroNexActivity target,
      final Runnable callback) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGEINITINTERNAL)) {
      target.storageInitInternal(callback);
    } else {
      // Stored before asking so that grant() can later pass the same callback. On denial
      // storageInitInternal is not called here or in the result handler.
      PENDING_STORAGEINITINTERNAL = new belroNexActivityStorageInitInternalPermissionRequest(target, callback);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGEINITINTERNAL)) {
          target.showRationaleForStorage(PENDING_STORAGEINITINTERNAL);
      } else {
          ActivityCompat.requestPermissions(target, PERMISSION_STORAGEINITINTERNAL, REQUEST_STORAGEINITINTERNAL);
      }
    }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   */
  static void startGPSInternalWithPermissionCheck(belroNexActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGPSINTERNAL)) {
      target.startGPSInternal();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGPSINTERNAL)) {
          // No pending object is kept. On grant, onRequestPermissionsResult calls startGPSInternal
          // directly.
          target.showRationaleForCamera(new belroNexActivityStartGPSInternalPermissionRequest(target));
      } else {
          // Both location permissions must be granted before the result handler starts GPS.
          ActivityCompat.requestPermissions(target, PERMISSION_STARTGPSINTERNAL, REQUEST_STARTGPSINTERNAL);
      }
    }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   */
  static void startServiceInternalWithPermissionCheck(belroNexActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSERVICEINTERNAL)) {
      target.startServiceInternal();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTSERVICEINTERNAL)) {
          target.showRationaleForPHONE(new belroNexActivityStartServiceInternalPermissionRequest(target));
      } else {
          ActivityCompat.requestPermissions(target, PERMISSION_STARTSERVICEINTERNAL, REQUEST_STARTSERVICEINTERNAL);
      }
    }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param smsClass the original parameter of the enclosing method.
   * @param sms the original parameter of the enclosing method.
   */
  static void sendSMSInternalWithPermissionCheck(belroNexActivity target, String smsClass,
      String sms) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SENDSMSINTERNAL)) {
      target.sendSMSInternal(smsClass, sms);
    } else {
      // Stored before asking so that grant() sends the same smsClass and sms. Nothing is sent on
      // denial.
      PENDING_SENDSMSINTERNAL = new belroNexActivitySendSMSInternalPermissionRequest(target, smsClass, sms);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SENDSMSINTERNAL)) {
          target.showRationaleForSMS(PENDING_SENDSMSINTERNAL);
      } else {
          ActivityCompat.requestPermissions(target, PERMISSION_SENDSMSINTERNAL, REQUEST_SENDSMSINTERNAL);
      }
    }
  }

  /**
   * Invokes the internal version of the method after it has checked required runtime permissions.
   * <p>
   * If the required permissions are not available, the method requests the missing permissions from the user.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param success the original parameter of the enclosing method.
   */
  static void checkBluetoothPermisionsInternalWithPermissionCheck(belroNexActivity target,
      final Runnable success) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL)) {
      target.checkBluetoothPermisionsInternal(success);
    } else {
      // Stored before asking so that grant() can pass the same success runnable.
      PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL = new belroNexActivityCheckBluetoothPermisionsInternalPermissionRequest(target, success);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL)) {
          target.showRationaleForBluetooth(PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL);
      } else {
          ActivityCompat.requestPermissions(target, PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL, REQUEST_CHECKBLUETOOTHPERMISIONSINTERNAL);
      }
    }
  }

  /**
   * Calls the method in {@link belroNexActivity} 
   * depending on the result of the runtime permission request.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param requestCode the request code that was passed when the runtime permission was requested.
   * @param grantResults the grant results of the permission request
   */
  static void onRequestPermissionsResult(belroNexActivity target, int requestCode,
      int[] grantResults) {
    // After a denial, shouldShowRequestPermissionRationale is checked again. A false answer at
    // this point means the user chose not to be asked again, so the never-ask message is shown
    // instead of the denied one.
    switch (requestCode) {
      case REQUEST_CHECKBLUETOOTHPERMISIONSINTERNAL:
        // Every permission in the group must be granted; a partial grant is handled as a denial.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          // Null if no request with this code was stored; the grant is then dropped.
          if (PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL != null) {
             PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL.grant();
          } 
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL)) {
              target.showNeverAskForBluetooth();
          } else {
              target.showDeniedForBluetooth();
          }
        }
        // Cleared on both outcomes so a later result cannot replay an old request.
        PENDING_CHECKBLUETOOTHPERMISIONSINTERNAL = null;
        break;
      // Runs startGPSInternal directly, since this action keeps no pending request.
      case REQUEST_STARTGPSINTERNAL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startGPSInternal();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGPSINTERNAL)) {
              target.showNeverAskForLocation();
          } else {
              target.showDeniedForLocation();
          }
        }
        break;
      case REQUEST_STARTSERVICEINTERNAL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startServiceInternal();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTSERVICEINTERNAL)) {
              target.showNeverAskForPHONE();
          } else {
              target.showDeniedForPHONE();
          }
        }
        break;
      case REQUEST_SENDSMSINTERNAL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_SENDSMSINTERNAL != null) {
             PENDING_SENDSMSINTERNAL.grant();
          } 
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SENDSMSINTERNAL)) {
              target.showNeverAskForSms();
          } else {
              target.showDeniedForSms();
          }
        }
        PENDING_SENDSMSINTERNAL = null;
        break;
      case REQUEST_STORAGEINITINTERNAL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_STORAGEINITINTERNAL != null) {
             PENDING_STORAGEINITINTERNAL.grant();
          } 
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGEINITINTERNAL)) {
              target.showNeverAskForStorage();
          } else {
              target.showDeniedForStorage();
          }
        }
        PENDING_STORAGEINITINTERNAL = null;
        break;
      default:
        break;
    }
  }

  /**
   * Calls the method in {@link belroNexActivity} 
   * depending on the result of a settings screen started for result.
   *
   * @param target the target {@link belroNexActivity} instance to invoke the method on
   * @param requestCode the request code passed in as a parameter to the Activity for result call.
   */
  static void onActivityResult(belroNexActivity target, int requestCode) {
    // Settings screens return no grant results, so the state is read again from the system.
    switch (requestCode) {
      case REQUEST_INITIALIZEINTERNAL:
        // Either check is enough, the same test that was made before the screen was opened.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITIALIZEINTERNAL) || Settings.System.canWrite(target)) {
            target.initializeInternal();
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITIALIZEINTERNAL)) {
                target.showNeverAskForSettings();
            } else {
                target.showDeniedForSettings();
            }
        }
        break;
      case REQUEST_SHOWFLOATINGINTERNAL:
        // Either check is enough, the same test that was made before the overlay screen was
        // opened.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWFLOATINGINTERNAL) || Settings.canDrawOverlays(target)) {
            if (PENDING_SHOWFLOATINGINTERNAL != null) {
               PENDING_SHOWFLOATINGINTERNAL.grant();
            } 
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFLOATINGINTERNAL)) {
                target.showNeverAskForSystemAlert();
            } else {
                target.showDeniedForSystemAlert();
            }
        }
        // Cleared on both outcomes so a later return from the screen cannot replay an old request.
        PENDING_SHOWFLOATINGINTERNAL = null;
        break;
      default:
        break;
    }
  }

  /**
   * Pending requests hold the activity weakly so that the static PENDING fields do not keep a
   * destroyed activity alive. Every callback does nothing once the activity has been collected.
   */
  private static final class belroNexActivityCheckBluetoothPermisionsInternalPermissionRequest implements GrantableRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private final Runnable runnable;

    private belroNexActivityCheckBluetoothPermisionsInternalPermissionRequest(belroNexActivity target,
        Runnable runnable) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
      this.runnable = runnable;
    }

    /**
     * Called after the rationale is accepted. It shows the system dialog, whose result comes back
     * to onRequestPermissionsResult.
     */
    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKBLUETOOTHPERMISIONSINTERNAL, REQUEST_CHECKBLUETOOTHPERMISIONSINTERNAL);
    }

    /**
     * A declined rationale is shown as a plain denial, not as never-ask.
     */
    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForBluetooth();
    }

    /**
     * Runs the action with the success runnable captured when it was requested.
     */
    @Override
    public void grant() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.checkBluetoothPermisionsInternal(runnable);
    }
  }

  private static final class belroNexActivitySendSMSInternalPermissionRequest implements GrantableRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private final String smsClass;

    private final String sms;

    private 
    belroNexActivitySendSMSInternalPermissionRequest(belroNexActivity target,
        String smsClass, String sms) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
      this.smsClass = smsClass;
      this.sms = sms;
    }

    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_SENDSMSINTERNAL, REQUEST_SENDSMSINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForSms();
    }

    /**
     * Sends with the smsClass and sms captured when the send was requested.
     */
    @Override
    public void grant() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.sendSMSInternal(smsClass, sms);
    }
  }

  /**
   * Only proceed and cancel are needed: on grant, the result handler calls startServiceInternal
   * itself.
   */
  private static final class belroNexActivityStartServiceInternalPermissionRequest implements PermissionRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private belroNexActivityStartServiceInternalPermissionRequest(belroNexActivity target) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
    }

    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_STARTSERVICEINTERNAL, REQUEST_STARTSERVICEINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForPHONE();
    }
  }

  /**
   * Only proceed and cancel are needed: on grant, the result handler calls startGPSInternal
   * itself.
   */
  private static final class belroNexActivityStartGPSInternalPermissionRequest implements PermissionRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private belroNexActivityStartGPSInternalPermissionRequest(belroNexActivity target) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
    }

    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_STARTGPSINTERNAL, REQUEST_STARTGPSINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForLocation();
    }
  }

  private static final class belroNexActivityStorageInitInternalPermissionRequest implements GrantableRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private final Runnable callback;

    private 
    belroNexActivityStorageInitInternalPermissionRequest(belroNexActivity target,
        Runnable callback) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
      this.callback = callback;
    }

    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_STORAGEINITINTERNAL, REQUEST_STORAGEINITINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForStorage();
    }

    /**
     * Runs storage initialisation with the callback captured when it was requested.
     */
    @Override
    public void grant() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.storageInitInternal(callback);
    }
  }

  private static final class belroNexActivityShowFloatingInternalPermissionRequest implements GrantableRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private final Class<? extends StandOutWindow> cls;

    private final int id;

    private 
    belroNexActivityShowFloatingInternalPermissionRequest(belroNexActivity target,
        Class<? extends StandOutWindow> cls, int id) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
      this.cls = cls;
      this.id = id;
    }

    /**
     * Opens the overlay settings screen instead of the runtime dialog, so the outcome arrives
     * through onActivityResult.
     */
    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.startActivityForResult(new Intent(
              android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
              .parse("package:" + target.getPackageName())),
              REQUEST_SHOWFLOATINGINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForSystemAlert();
    }

    /**
     * Shows the window with the cls and id captured when it was requested.
     */
    @Override
    public void grant() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showFloatingInternal(cls, id);
    }
  }

  /**
   * No grant() is needed: onActivityResult calls initializeInternal itself.
   */
  private static final class belroNexActivityInitializeInternalPermissionRequest implements PermissionRequest {
    private final WeakReference<belroNexActivity> weakTarget;

    private belroNexActivityInitializeInternalPermissionRequest(belroNexActivity target) {
      this.weakTarget = new WeakReference<belroNexActivity>(target);
    }

    /**
     * Opens the write-settings screen, so the outcome arrives through onActivityResult, not
     * onRequestPermissionsResult.
     */
    @Override
    public void proceed() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.startActivityForResult(new Intent(
              android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
              .parse("package:" + target.getPackageName())),
              REQUEST_INITIALIZEINTERNAL);
    }

    @Override
    public void cancel() {
      belroNexActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForSettings();
    }
  }
}
