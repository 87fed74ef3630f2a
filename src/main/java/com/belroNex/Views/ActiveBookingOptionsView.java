/*
 * Presents the grid of actions a driver can take during an active booking, such as no-show, map,
 * back to base, breaks and navigation, and runs the matching request or screen when a tile is
 * tapped. onInitialize builds the tiles once from client and pushed configuration flags, and each
 * tile holds a weakly referenced callback that the grid's click listener runs. setBooking must
 * follow onInitialize, because it removes and re-inserts the booking-dependent tiles and starts a
 * countdown that hides back to base when the return window closes. Most actions call the API,
 * switch to the UI thread through Service().runOnUiThread to show a dialog, and then return to the
 * meter view when a meter is available or to the plain active booking view otherwise. stop and
 * onDestroy cancel the countdown, and onDestroy also detaches listeners and releases tiles.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.Entities.settings.optional.Screen;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.ActiveBookingOptionsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * This displays the available active booking options view
 */
public class ActiveBookingOptionsView extends belroNexBaseView
{
  /**
   * Grid that shows the option tiles; front keeps its column count equal to the adapter's.
   */
  GridView mGrid;
  Button mBackButton;
  /**
   * Holds the tiles in display order: the add calls in onInitialize set the base order, and
   * setBooking inserts the booking-dependent tiles at fixed positions.
   */
  private ActiveBookingOptionsAdapter mOptions;

  /**
   * Booking the actions apply to, set by setBooking and set to null by clear and onDestroy; most
   * actions return early when it is null.
   */
  private Booking mBooking;

  /**
   * These tiles are kept as fields so setBooking can remove and re-insert them for each booking;
   * mPrepaid stays null when MJM is off at start, so setBooking never inserts it.
   */
  private OptionItem mPrepaid;
  private OptionItem mDevices;
  private OptionItem mNavigationItem;
  private OptionItem mDestinationItem;
  private OptionItem mBackToBaseItem;
  private OptionItem mAccessibility;
  /**
   * Countdown that removes the back-to-base tile once the return window ends; at most one exists,
   * because setBooking cancels the old one first.
   */
  private BackToBaseCountDownTimer mReturnJobTimer;

  public ActiveBookingOptionsView(Context context, belroNexActivity svc)
  {
    super(context, svc);
  }

  /**
   * Column count starts at 5 in landscape and 3 otherwise; front recalculates it each time the
   * view comes forward.
   */
  public void onInitialize() {
    setContentView(R.layout.active_booking_options);
    mGrid = (GridView) findViewById(R.id.active_booking_options_grid);
    mOptions = new ActiveBookingOptionsAdapter(getContext(), R.layout.home_options_row, (PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE) ? 5 : 3);
    if(ClientConfig.getInstance().getMJMEnabled()){
      // Created but not added here; setBooking decides whether and where the prepaid tile appears.
      mPrepaid = new OptionItem(getThemeResourceId(R.attr.prepaid), R.string.active_booking_options_prepaid_button, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().showPrepaid(); } });
    }
    // Each callback holds this view only weakly and reads it through mParent.get() when it runs,
    // so a tile does not keep a destroyed view alive.
    mDevices = new OptionItem(getThemeResourceId(R.attr.printer), R.string.home_options_devices, new WeakRunnable<ActiveBookingOptionsView>(this) {
      public void run() {
        if(mParent.get().Service() != null){
          mParent.get().Service().showDevicesMenuView(true);
        }
      }
    });
    // Devices is the first tile added, so it begins at position 0 until setBooking inserts tiles
    // ahead of it.
    mOptions.add(mDevices);

    // Created but not added; setBooking adds it only when the booking's config allows a
    // destination change.
    mDestinationItem = new OptionItem(getThemeResourceId(R.attr.edit), R.string.active_booking_options_destination, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().destinationUpdate(); } });
    // a no-show setting of 2 hides the no-show option
    if (ClientConfig.getInstance().getJobNoshowDisabled() != 2) {
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.noshow), R.string.active_booking_options_noshow, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().noshow(); } }));
    }
    if (!ClientConfig.getInstance().getOptionalFeature().isShowMapDisabled()) {
    	mOptions.add(new OptionItem(getThemeResourceId(R.attr.map), R.string.active_booking_options_map, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().map(); } }));
    }
    if (ClientConfig.getInstance().getOptionalFeature().isShowContactBase(Screen.ACTIVE_BOOKING)) {
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.contactbase), R.string.active_booking_options_contact_base, new WeakRunnable<ActiveBookingOptionsView>(this) {
        public void run() {
          if(mParent.get().Service() != null){
            mParent.get().Service().showContactBaseView(true);
          }
        }
      }));
    }
    // Added now so it shows before a booking is set; setBooking removes it and puts it back only
    // while the return window is still open.
    mBackToBaseItem = new OptionItem(getThemeResourceId(R.attr.returnjob), R.string.active_booking_options_back_to_base, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().backToBase(); } });
    mOptions.add(mBackToBaseItem);

    // Not added here; setBooking appends it at the end when pushed config requires navigation.
    mNavigationItem = new OptionItem(getThemeResourceId(R.attr.navigate), R.string.active_booking_options_navigation_button, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().navigate(); } });

    if (!ClientConfig.getInstance().getJobBookingsDisabled()) {
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.bookings), R.string.active_booking_options_bookings, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { if(mParent.get().Service() != null){ mParent.get().Service().showBookingsView(true); } } }));
    }
    if(!ClientConfig.getInstance().getJobBidsDisabled())
    {
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.bids), R.string.active_booking_options_bids, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() {

                                                                                                                                        if(mParent.get().Service() != null){
                                                                                                                                          // The meter timer is reset before leaving this
                                                                                                                                          // screen; the first argument is the negation of
                                                                                                                                          // allowBids, and the class picks the screen to come
                                                                                                                                          // back to.
                                                                                                                                          mParent.get().Service().resetActiveMeterTimer();
                                                                                                                                          mParent.get().Service().showBidsListView(!mParent.get().Service().allowBids(), mParent.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, false);
                                                                                                                                        }
                                                                                                                                      } }));
    }
    if (!ClientConfig.getInstance().getJobZonesDisabled()) {
    	mOptions.add(new OptionItem(getThemeResourceId(R.attr.zones), R.string.active_booking_options_zones, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() {
                                                                                                                            if(mParent.get().Service() != null){
                                                                                                                              mParent.get().Service().resetActiveMeterTimer();
                                                                                                                              // Same flow as bids: reset the meter timer, then
                                                                                                                              // open zones, returning to the meter view or the
                                                                                                                              // active booking view.
                                                                                                                              mParent.get().Service().showZonesActivity(!mParent.get().Service().allowBids(), mParent.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class);
                                                                                                                            }
                                                                                                                          } }));
    }
    if(!ClientConfig.getInstance().getJobMessagesDisabled())
    {
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.msgs), R.string.active_booking_options_messages, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { if(mParent.get().Service() != null){ mParent.get().Service().showMessagesView(true); } } }));
    }
    if (!ClientConfig.getInstance().getJobLongBreakDisabled()) {
      // Long and short breaks share one flow through showOffline and differ only in the offline
      // reason sent.
      mOptions.add(new OptionItem(getThemeResourceId(R.attr.breakoption), R.string.active_booking_options_engaged_button, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().showOffline(DriverStatusOfflineReason.LongBreak);
                                                                                                                                                                                       } }));
    }
    if (!ClientConfig.getInstance().getJobShortBreakDisabled()) {
	mOptions.add(new OptionItem(getThemeResourceId(R.attr.breakoption), R.string.active_booking_options_stepout_button, new WeakRunnable<ActiveBookingOptionsView>(this) { public void run() { mParent.get().showOffline(DriverStatusOfflineReason.ShortBreak);
	}
	}));
    }
    mAccessibility = new OptionItem(getThemeResourceId(R.attr.accessibility), R.string.home_options_accessibility, new WeakRunnable<ActiveBookingOptionsView>(this) {
      public void run() {
        if(mParent.get().Service() != null){
          mParent.get().Service().showAccessibilityMenuView(true);
        }
      }
    });
    // Accessibility is offered only when audio prompts are enabled.
    if(ClientConfig.getInstance().getOptionalFeature().isShowAudioPrompts())
    {
      mOptions.add(mAccessibility);
    }
    mGrid.setAdapter(mOptions);
    // Tiles are looked up by position at click time, so tiles that setBooking inserted later still
    // map to the right callback; a tile without a callback is ignored.
    mGrid.setOnItemClickListener(new WeakOnItemClickListener<ActiveBookingOptionsView>(this)
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        OptionItem item = mView.get().mOptions.getItem(position);
        if(item != null && item.getCallback() != null)
        {
          item.getCallback().run();
        }
      }
    });
    // Back simply runs the normal back behaviour of the view.
    mBackButton = (Button)findView(R.id.active_booking_options_back_button);
    mBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingOptionsView>(this)
    {
      public void onClick(View v) {
        mView.get().onBackPressed();
      }
    });
  }
  
  private void showPrepaid() {
    Service().showPrepaid(true, false, false);
  }

  /**
   * When pushed config requires an engaged destination, the driver first picks zone, area and ETA,
   * and a null zone or area is sent as 0; otherwise 0, 0, 0 goes straight to offline. With no
   * Service nothing happens.
   */
  protected void showOffline(DriverStatusOfflineReason reason) {
    if (Service() != null) {
      if (Service().PushedConfig().getRequireEngagedDestination()) {
        if (Service() != null) {
          Service().showDestionationUpdateView(false, new DestionationUpdate<ActiveBookingOptionsView>(this) { public void run(Zone zone, Area area, int eta) { mParent.get().offline(reason, zone == null ? 0 : zone.getID(), area == null ? 0 : area.getID(), eta); } }, null, 2, true);
        }
      } else {
        offline(reason, 0, 0, 0);
      }
    }
  }

  /**
   * Fetches fresh navigation data for the current booking; only a successful, non-null response
   * moves on to navigateResponse on the UI thread, and a failure shows nothing.
   */
  protected void navigate()
  {
    if (mBooking != null) {
      Service().API().getBookingNavigation(mBooking.getID(), R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingOptionsView>(this) {
        public void run(APIResponse<Booking> result) {
          if ((result != null) && (result.succeded()) && (result.getResponse() != null)) {
            Service().runOnUiThread(new WeakRunnable<ActiveBookingOptionsView>(mParent.get(), result.getResponse()) {
              public void run() {
                mParent.get().navigateResponse((Booking)mData);
              }
            });
          }
        }
      });
    }
  }

  /**
   * Picks the navigation URI in priority order: a sat-nav source of 2 shows an error dialog and
   * launches nothing, then an explicit URI, then a query, and last the coordinates stored in
   * mBooking.
   */
  protected void navigateResponse(Booking booking) {
    if (mBooking == null) {
      return;
    }
    String uri = null;
    // sat-nav source 2 means there is no destination to navigate to
    if ((booking.getConfig() != null) && (booking.getConfig().getSatNavSource() == 2)) {
      new AlertDialog.Builder(Service())
      .setIcon(17301543)
      .setTitle(R.string.active_booking_options_satnav_nodestination_error_title)
      .setMessage(R.string.active_booking_options_satnav_nodestination_error_message)
      .setPositiveButton(R.string.active_booking_options_outside_ok, null)
      .show();
    }
    else if ((booking.getConfig() != null) && (booking.getConfig().getSatNavUri() != null) && (booking.getConfig().getSatNavUri().length() > 0))
      uri = booking.getConfig().getSatNavUri();
    else if ((booking.getConfig() != null) && (booking.getConfig().getSatNavQuery() != null) && (booking.getConfig().getSatNavQuery().length() > 0))
      uri = "google.navigation:q=" + booking.getConfig().getSatNavQuery();
    else {
      // Both ends start at the pickup coordinates; while the status is ENROUTE the target stays
      // the pickup, otherwise it becomes the drop-off when booking data exists. Example: ENROUTE
      // at 51.5, -0.1 gives q=51.5,-0.1.
      String source = mBooking.getLatitude() + "," + mBooking.getLongitude();
      String destination = source;
      if ((!BookingStatus.ENROUTE.name().equalsIgnoreCase(mBooking.getStatus())) && (mBooking.getData() != null)) {
        destination = mBooking.getData().getDestinationLatitude() + "," + mBooking.getData().getDestinationLongitude();
      }
      uri = "google.navigation:q=" + destination;
    }
    if (uri != null) {
      try {
        // Started with FLAG_ACTIVITY_NEW_TASK so the navigation app runs in its own task; any
        // launch failure, including no app handling the URI, is only printed and the driver stays
        // here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Service().startActivity(intent);
      } catch (UnsatisfiedLinkError e) {
        e.printStackTrace();
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Shows a penalty confirmation whose message is the job-cancel text from pushed config; the
   * booking is captured as mData when the dialog is built, so the request uses that booking even
   * if setBooking runs later.
   */
  protected void backToBase() {
    if(Service() != null){
      new AlertDialog.Builder(Service())
      .setIcon(17301543)
      .setTitle(R.string.active_booking_options_back_to_base_penalty_title)
      .setMessage(PushedConfig.getInstance().getJobCancel())
      .setPositiveButton(R.string.active_booking_options_back_to_base_penalty_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(this, mBooking)
      {
        public void onClick(DialogInterface dialog, int button)
        {
          Booking booking = (Booking)mData;
          if(booking != null){
            // The tile is disabled while the request runs and enabled again in the response,
            // whatever the outcome; Cancel also re-enables it.
            mBackToBaseItem.setEnabled(false);
            mView.get().Service().API().backtobase(booking.getID(), booking.getCallLogs(mView.get().getContext()), null, 0, new WeakResponseRunnable<Booking, ActiveBookingOptionsView>(mView.get(), booking)
            {
              public void run(APIResponse<Booking> result)
              {
                Booking booking = (Booking)mData;
                mBackToBaseItem.setEnabled(true);
                // On success the canceled ID is recorded and the active screen for that booking is
                // closed, using -1 when no booking is held; on failure the error is shown and the
                // previous screen returns.
                if(result != null && result.succeded()){
                  if(booking != null){
                    mParent.get().Service().setLastCanceledBookingId(booking.getID());
                  }
                  mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingOptionsView>(mParent.get(), booking){ public void run(){
                                                                                                                            Booking booking = (Booking)mData;
                                                                                                                            mParent.get().Service().ensureActiveNotVisible(ActiveBookingOptionsView.class, booking != null? booking.getID(): -1);
                  } });
                }
                else{
                  mParent.get().Service().showError(result);
                  mParent.get().Service().showPreviousView(mParent.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, ActiveBookingOptionsView.class);
                }
              }
            });
          }
        }
      }).setNegativeButton(R.string.active_booking_options_back_to_base_penalty_cancel, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(this){public void onClick(DialogInterface dialog, int button){ mBackToBaseItem.setEnabled(true); } }).show();
    }
  }

  /**
   * The destination is used only when its latitude is not 0.0; the first flag is true when the
   * destination type is not ADDRESS, the second when the status is ARRIVED or DROPPINGOFF.
   * Otherwise only the pickup point is shown. route is null when routes are disabled.
   */
  private void showMap(List<GeoPoint> route) {
    if (mBooking == null) {
      return;
    }
    if ((mBooking.getData() != null) && (mBooking.getData().getDestinationLatitude() != 0.0D)) {
      Service().showMapView(true, mBooking.getLatitude(), mBooking.getLongitude(), mBooking.getData().getDestinationLatitude(), mBooking.getData().getDestinationLongitude(), !mBooking.getData().getDestinationType().equalsIgnoreCase("ADDRESS"), (BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus())) || (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus())), route);
    }
    else
      Service().showMapView(true, mBooking.getLatitude(), mBooking.getLongitude(), 0.0D, 0.0D, false, false, route);
  }

  /**
   * A toast warns when the booking's address ID is 0, but the map still opens. With routes
   * enabled, booking data is fetched first, and only a successful response opens the map.
   */
  protected void map()
  {
    if (Service() != null) {
      if ((mBooking.getData() != null) && (mBooking.getData().getAddressId() == 0)) {
        Toast.makeText(Service(), R.string.active_booking_map_address_not_available, Toast.LENGTH_LONG).show();
      }

      if (!ClientConfig.getInstance().getDisableRoute()) {
        Service().API().getBookingData(mBooking.getID(), 4, R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingOptionsView>(this){
          public void run(APIResponse<Booking> result) {
            // Stays empty when the response carries no route, so the map then opens without a
            // route line.
            final List<GeoPoint> route = new ArrayList<GeoPoint>();
            if ((result != null) && (result.succeded()) && (result.getResponse() != null)) {
              Booking booking = result.getResponse();
              if ((booking.getRoute() != null) && (booking.getRoute().getPoints() != null)) {
                for (GPSPoint point : booking.getRoute().getPoints()) {
                  route.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
              }

              mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingOptionsView>(mParent.get(), route) { public void run() {
                                                                                                                          mParent.get().showMap((List<GeoPoint>)mData);
              } });
            }
          } } );
      }
      else
        showMap(null);
    }
  }

  /**
   * Any value that reaches here other than 0 (2 hides the tile) confirms once and sends the
   * no-show with no comment.
   */
  protected void noshow() {
    if (Service() != null) {
      // a no-show setting of 0 asks for a comment before reporting the no-show
      if (ClientConfig.getInstance().getJobNoshowDisabled() == 0) {
        new AlertDialog.Builder(Service()).setIcon(17301543)
        .setTitle(R.string.active_booking_options_noshow_confirm_title)
        .setMessage(R.string.active_booking_options_noshow_confirm_message)
        .setPositiveButton(R.string.active_booking_options_noshow_confirm_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(this) {public void onClick(DialogInterface dialog, int button) { mView.get().Service().showGeneralCommentView(true, new CommentRunnable<ActiveBookingOptionsView>(mView.get()) { public void setComment(String comment) { mParent.get().nowShowCall(comment); } }); } })
        .setNegativeButton(R.string.active_booking_options_noshow_confirm_cancel, null).show();
      }
      else {
        new AlertDialog.Builder(Service())
        .setIcon(17301543)
        .setTitle(R.string.active_booking_options_noshow_confirm_title)
        .setMessage(R.string.active_booking_options_noshow_confirm_message)
        .setPositiveButton(R.string.active_booking_options_noshow_confirm_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(this){
          public void onClick(DialogInterface dialog, int button)
          {
            mView.get().nowShowCall(null);
          }
        }).setNegativeButton(R.string.active_booking_options_noshow_confirm_cancel, null)
        .show();
      }
    }
  }

  /**
   * Sends the no-show with the booking's call logs and optional comment. Success shows a dialog
   * whose OK resumes the meter when available before returning; failure shows the error and
   * returns at once.
   */
  protected void nowShowCall(final String comment) {
    if(mBooking == null){
      return;
    }
    Service().API().noshow(mBooking.getID(), mBooking.getCallLogs(getContext()), comment, R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingOptionsView>(this){
      public void run(APIResponse<Booking> result) {
        if ((result != null) && (result.succeded()))
          mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingOptionsView>(mParent.get()) {
            public void run() {
              new AlertDialog.Builder(mParent.get().Service()).setIcon(17301543)
              .setTitle(R.string.active_booking_options_noshow_title)
              .setMessage(R.string.active_booking_options_noshow_message)
              .setPositiveButton(R.string.active_booking_options_noshow_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(mParent.get()) {
                public void onClick(DialogInterface dialog, int button) 
                {
                  if(View().Service().isMeterAvailable())
                  {
                    View().Service().resumeMeter();
                  }
                  View().Service().showPreviousView(View().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, ActiveBookingOptionsView.class);
                }
              }).show();
            }
          });
        else {
          mParent.get().Service().showError(result);
          mParent.get().Service().showPreviousView(mParent.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, ActiveBookingOptionsView.class);
        }
      }
    });
  }

  /**
   * The picker's zone and area become IDs, 0 when null; the tile is disabled while the destination
   * request runs and re-enabled when the response arrives.
   */
  protected void destinationUpdate()
  {
    if(Service() != null && mBooking != null){
      Service().showDestionationUpdateView(true, new DestionationUpdate<ActiveBookingOptionsView>(this)
      {
        public void run(Zone zone, Area area, int eta)
        {
          mDestinationItem.setEnabled(false);
          mParent.get().Service().API().destination(mParent.get().mBooking.getID(), (zone == null) ? 0 : zone.getID(), (area == null) ? 0 : area.getID(), 0, new WeakResponseRunnable<Booking, ActiveBookingOptionsView>(mParent.get())
          {
            public void run(APIResponse<Booking> response)
            {
              mDestinationItem.setEnabled(true);
              mParent.get().destinationUpdateResponse(response);
            }
          });
        }
      }, null, 2, true);
    }
  }

  /**
   * On success the stored booking is refreshed and the previous screen is shown only after that
   * refresh completes; on failure the error is shown and this view stays.
   */
  protected void destinationUpdateResponse(APIResponse<Booking> response){
    if(response != null && response.succeded()){
      Service().updateBooking(mBooking, new WeakRunnable<ActiveBookingOptionsView>(this)
      {
        public void run()
        {
          mParent.get().Service().showPreviousView(mParent.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, ActiveBookingOptionsView.class);
        }
      });
    }
    else{
      Service().showError(response);
    }
  }

  /**
   * Sends the offline request with the given reason and destination; success updates the home
   * screen with the returned driver, then a dialog whose OK returns to the previous screen.
   */
  private void offline(DriverStatusOfflineReason reason, int zone_id, int area_id, int eta)
  {
    Service().API().offline(reason, zone_id, area_id, eta, true, R.string.loader_default_title, new WeakResponseRunnable<Driver, ActiveBookingOptionsView>(this) {
      public void run(APIResponse<Driver> result) {
        if ((result != null) && (result.succeded())) {
          Service().updateHome(result.getResponse());

          mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingOptionsView>(mParent.get()) {
            public void run() {
              new AlertDialog.Builder(mParent.get().Service()).setIcon(17301543)
              .setTitle(R.string.offline_message_title)
              .setMessage(R.string.offline_booking_message_message)
              .setPositiveButton(R.string.offline_message_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingOptionsView>(mParent.get()){ public void onClick(DialogInterface dialog, int button) { mView.get().Service().showPreviousView(mView.get().Service().isMeterAvailable()? ActiveBookingMeterView.class: ActiveBookingView.class, ActiveBookingOptionsView.class); } }).show();
            }
          });
        }
        else
          Service().showError(result);
      }
    });
  }

  /**
   * Rebuilds the booking-dependent tiles. Example: with MJM, destination change and an open return
   * window, [Devices, Noshow, …] becomes [Destination, BackToBase, Devices, Prepaid, Noshow, …],
   * and navigation goes last when required.
   */
  public void setBooking(Booking booking)
  {
    mBooking = booking;

    mOptions.remove(mPrepaid);
    if(isMJMJobOrMJMEnabled() && mPrepaid != null){
      // Prepaid goes at position 1, right after the first tile.
      mOptions.insert(mPrepaid, 1);
    }
    mOptions.remove(mNavigationItem);
    if(PushedConfig.getInstance().getRequireNavigation()){
      mOptions.add(mNavigationItem);
    }
    // Start position for the destination and back-to-base tiles: 0 normally, 1 when the PIM
    // provider name matches the one checked, case-insensitively, which keeps the first tile in
    // front.
    int index = 0;
    if(PIMManager.getInstance() != null){
      String provider = PIMManager.getInstance().getProvider();
      if(provider.equalsIgnoreCase("Clover"))
        index = 1;
    }
    mOptions.remove(mDestinationItem);
    if(mBooking != null){
      if(mBooking.getConfig().getChangeDestination()){
        // The post-increment puts back to base directly after the destination tile when that tile
        // is shown.
        mOptions.insert(mDestinationItem, index ++);
      }
    }
    mOptions.remove(mBackToBaseItem);
    if(mBooking != null && !PushedConfig.getInstance().getJobCancelDisabled()){
      long job_time = ClientConfig.getInstance().getJobReturnJobTime();
      long client_time = Service().API().getCurrentTime();
      long booking_time = mBooking.getBookedDate() * 1000l;
      // Remaining window in ms: return-job time and booked date are in seconds, current time in
      // ms. Example: 300 s window, booked 120 s ago gives 300000 − 120000 = 180000 ms; booked 400
      // s ago gives a negative value, so the tile stays hidden.
      long ms = (job_time * 1000l) - (client_time - booking_time);
      if(ms > 0){
        mOptions.insert(mBackToBaseItem, index);
        // The old countdown is cancelled and cleared first, so a timer from an earlier booking
        // cannot remove the tile early.
        if(mReturnJobTimer != null){
          mReturnJobTimer.cancel();
          mReturnJobTimer.clear();
          mReturnJobTimer = null;
        }
        // Ticks every second, but only onFinish does anything.
        mReturnJobTimer = new BackToBaseCountDownTimer(this,  ms, 1000);
        mReturnJobTimer.start();
      }
    }
  }
  
  /**
   * With no booking, or a booking that is not a prepaid-card account, the global MJM flag decides;
   * a prepaid-card account uses the booking's own MJM flag.
   */
  private boolean isMJMJobOrMJMEnabled(){
    if(mBooking == null)
      return ClientConfig.getInstance().getMJMEnabled();
    
    if(!mBooking.isPrepaidCardAccount())
      return ClientConfig.getInstance().getMJMEnabled();
    
    return mBooking.isMJMAccount();
  }

  /**
   * Only drops the booking; the tiles and any running countdown stay as they are.
   */
  public void clear()
  {
    mBooking = null;
  }
  
  /**
   * Cancels the countdown so it cannot fire while the view is stopped, then runs the base stop.
   */
  public void stop(){
    if(mReturnJobTimer != null){
      mReturnJobTimer.cancel();
      mReturnJobTimer.clear();
      mReturnJobTimer = null;
    }
    super.stop();
  }

  /**
   * Detaches the listeners and releases the tiles and timer before the base teardown.
   */
  public void onDestroy()
  {
    if(mOptions != null){
      mOptions.clear();
    }
    mOptions = null;
    if(mGrid != null){
      mGrid.setOnItemClickListener(null);
    }
    mGrid = null;
    if(mBackButton != null){
      mBackButton.setOnClickListener(null);
    }
    mBackButton = null;
    mBooking = null;
    if(mDestinationItem != null){
      mDestinationItem.release();
    }
    mDestinationItem = null;
    if(mNavigationItem != null){
      mNavigationItem.release();
    }
    mNavigationItem = null;
    if(mBackToBaseItem != null){
      mBackToBaseItem.release();
    }
    mBackToBaseItem = null;
    
    if(mReturnJobTimer != null){
      mReturnJobTimer.cancel();
      mReturnJobTimer.clear();
      mReturnJobTimer = null;
    }
    
    super.onDestroy();
  }

  public void front() {
    super.front();
    // Five columns only when not in portrait and no notification is visible, otherwise three; both
    // the grid and the adapter get the same count so the layout stays consistent.
    int numc = PushedConfig.getInstance().getOrientation() != Orientation.PORTRAIT && !Service().isNotificationVisible() ?  5 : 3;
    mGrid.setNumColumns(numc);
    mOptions.setColumns(numc);
  }

  /**
   * Holds the view weakly so a pending countdown does not keep a destroyed view alive; clear drops
   * that reference.
   */
  static class BackToBaseCountDownTimer extends CountDownTimer {
    WeakReference<ActiveBookingOptionsView> mView;

    public BackToBaseCountDownTimer(ActiveBookingOptionsView view, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      mView = new WeakReference<ActiveBookingOptionsView>(view);
    }

    public void onTick(long millisUntilFinished) {

    }

    /**
     * When the window ends, the back-to-base tile is removed and the grid is told to redraw.
     */
    public void onFinish() {
      mView.get().mOptions.remove(mView.get().mBackToBaseItem);
      mView.get().mOptions.notifyDataSetChanged();
    }
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }
    /**
     * Called after cancel by the view, and again from finalize, to drop the weak reference.
     */
    public void clear(){
      if(mView != null){
        mView.clear();
      }
      mView = null;
    }
  }
}
