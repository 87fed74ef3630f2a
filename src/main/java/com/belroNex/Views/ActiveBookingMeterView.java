/*
 * Runs the meter panel for an active booking. It shows wait time, distance, charge and extras
 * taken from a FareCalculator, lets the driver edit wait time and extras, and reacts to state
 * changes reported by belroNexMeterManager. Each calculator notification reaches
 * CalculatorRunnable, which queues renderMeter on a single-thread executor. renderMeter fills the
 * shared mRenderMeter holder and posts updateMeter to the UI thread. onInitialize must run first
 * to bind views and register the meter listener, and setCalculator must supply a calculator before
 * the rendering and button methods are used. onDestroy undoes these registrations.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.HideValues;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.booking.model.BookingStatus;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives meter callbacks as an IMeterListener. Through ICompleteButtonEnable, other views can
 * enable or disable the made-contact/complete button shown here.
 */
public class ActiveBookingMeterView extends belroNexBaseView implements IMeterListener, ActiveBookingView.ICompleteButtonEnable {
	/**
	 * Holds the view only weakly. It is registered with the GPS in front() and removed in back()
	 * and onDestroy(); each location it receives is handed to mGPSHandler.
	 */
	private GPSRunnable mGPSRunnable = new GPSRunnable(this);
	/**
	 * Created in onInitialize on getPostLooper(), so location processing runs on that looper
	 * rather than on the GPS callback thread. It is set to null in onDestroy.
	 */
	private Handler mGPSHandler;

	/**
	 * A single worker thread runs renderMeter calls from scheduleRenderMeter one after another.
	 * Once onDestroy shuts it down, scheduleRenderMeter stops submitting work.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	
	private FareCalculator mCalculator;
	/**
	 * Added to the calculator in setCalculator and removed in setCalculator and onDestroy; every
	 * run() schedules a meter render.
	 */
	private CalculatorRunnable mCalculatorListener = new CalculatorRunnable(this);

	private LinearLayout mDetailsView;
	private LinearLayout mDetailsBoxView;
	private LinearLayout mWaittimeEditorView;
	private LinearLayout mExtrasEditorView;
	
	private TextView mDistanceTextView;
	private TextView mDistanceLabelTextView;
	private TextView mWaitTimeLableTextView;
	private TextView mWaitTimeTextView;
	private ImageView mWaitTimeImageView;
	private TextView mChargeTextView;
	private TextView mChargeLabelTextView;
	private TextView mWaitTimeEditorChanrgeTextView;
	private TextView mExtrasTextView;
	private ImageView mExtrasImageView;
	
	private EditText mWaittimeEdit;
	private PriceEditText mExtrasEdit;
	private EditText mExtrasCommentEdit;
	
	private LinearLayout mDetailsVButtonsView;
	private LinearLayout mEditorButtonsView;
	
	private TableLayout mDetailsValues;
	private LayoutInflater mInflater;
	private ScrollView mDetailsValuesBox;
	private Button mMadeContactJobCompleteButton;
	
	/**
	 * Last meter state passed to stateChanged. The next call reads it as the previous state, for
	 * example to detect a VACANT to HIRED transition.
	 */
	private belroNexMeterState mState;
	
	/**
	 * Resource id of the panel last chosen by showView. save() branches on it to decide whether
	 * wait time or extras are being stored.
	 */
	private int mCurrentView;
	
	private Button mFreeButton;
	private Button mDetailsButton;
	private Button mPauseButton;
	private Button mOptionsButton;
	private ImageButton mMinusWaittimeButton;
	private ImageButton mPlusWaittimeButton;
	private Button mSaveButton;
	private Button mCancelButton;
	private ImageButton mMinusEstrasButton;
	private ImageButton mPlusEstrasButton;
	
	private PanicUseCase mPanicUsecase;
	
	/**
	 * One shared animation instance that is placed into mWaitTimeImageView while a wait timer runs
	 * and removed when it stops.
	 */
	private AnimationDrawable mWaitAnimation;
	public ActiveBookingMeterView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	/**
	 * Moves the details box and both button rows into the notification view. The scroll box gets
	 * height 0 with weight 0.75, so it takes three quarters of the spare vertical space instead of
	 * its own height.
	 */
	public void showNotification(ActiveBookingNotificationMeterView view) {
		view.addTopView(mDetailsBoxView);
		view.addBottomView(mDetailsVButtonsView);
		view.addBottomView(mEditorButtonsView);
		
		if (mDetailsValuesBox != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.75f);
			mDetailsValuesBox.setLayoutParams(params);
			mDetailsValuesBox.postInvalidate();
		}
	}
	
	/**
	 * Takes back the three views that showNotification handed to the notification view.
	 */
	public void hideNotification(ActiveBookingNotificationMeterView view) {
		view.removeTopView(mDetailsBoxView);
		view.removeBottomView(mDetailsVButtonsView);
		view.removeBottomView(mEditorButtonsView);
	}
	
	private void freeClick() {
		Service().free();
	}
	
	/**
	 * Posted by showMeter and cancelled by front(), resetShowTimer and onDestroy. It reaches the
	 * view only through the weak parent reference.
	 */
	Runnable mShowRunnable = new WeakRunnable<ActiveBookingMeterView>(this) {
		@Override
		public void run() {
			mParent.get().showMeterRunnable();
		}
	};
	
	/**
	 * Inflates the layout, binds every child view and wires the click listeners; each listener
	 * reaches this view through mView.get(). It also creates the GPS handler and registers with
	 * the meter manager, which onDestroy later undoes.
	 */
	@Override
	public void onInitialize() {
		setContentView(R.layout.active_booking_meter);
		
		// The wait drawable is cast to AnimationDrawable, so that resource must be an animation
		// list, or the cast throws ClassCastException.
		mWaitAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.wait);
		
		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mDetailsView = (LinearLayout)findView(R.id.active_booking_meter_details);
		
		mDetailsBoxView = (LinearLayout)findView(R.id.active_booking_meter_details_box);
		mWaittimeEditorView = (LinearLayout)findView(R.id.active_booking_meter_wait_editor);
		mExtrasEditorView = (LinearLayout)findView(R.id.active_booking_meter_extras_editor);
		mDetailsVButtonsView = (LinearLayout)findView(R.id.active_booking_meter_top_buttons);
		mEditorButtonsView = (LinearLayout)findView(R.id.active_booking_meter_editor_top_buttons);
		
		mWaitTimeEditorChanrgeTextView = (TextView)findView(R.id.active_booking_meter_wait_editor_charge);
		mWaittimeEdit = (EditText)findView(R.id.active_booking_meter_wait_editor_text);
		mExtrasEdit = (PriceEditText)findView(R.id.active_booking_meter_extras_editor_text);
		mExtrasCommentEdit = (EditText)findView(R.id.active_booking_meter_extras_editor_comment);
		
		mDistanceTextView = (TextView)findView(R.id.active_booking_meter_distance);
		mDistanceLabelTextView = (TextView)findView(R.id.active_booking_meter_distance_label);
		mWaitTimeLableTextView = (TextView)findView(R.id.active_booking_meter_wait_label);
		// The wait label, the wait value and the wait icon all open the same wait-time handling.
		mWaitTimeLableTextView.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showWaitTimeEditor();
			}
		});
		mWaitTimeTextView = (TextView)findView(R.id.active_booking_meter_wait);
		mWaitTimeTextView.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showWaitTimeEditor();
			}
		});
		mWaitTimeImageView = (ImageView) findView(R.id.active_booking_meter_wait_edit);
		mWaitTimeImageView.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showWaitTimeEditor();
			}
		});
		mChargeTextView = (TextView)findView(R.id.active_booking_meter_charge);
		mChargeLabelTextView = (TextView)findView(R.id.active_booking_meter_charge_label);
		mExtrasTextView = (TextView)findView(R.id.active_booking_meter_extras);
		mExtrasTextView.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showExtrasEditor();
			}
		});
		mExtrasImageView = (ImageView) findView(R.id.active_booking_meter_extras_edit);
		mExtrasImageView.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showExtrasEditor();
			}
		});
		
		mDetailsValues = (TableLayout)findView(R.id.active_booking_meter_details_list);
		mDetailsValuesBox = (ScrollView)findView(R.id.active_booking_meter_details_list_box);
		
		mMadeContactJobCompleteButton = (Button)findView(R.id.active_booking_meter_madecontact_button);
		mMadeContactJobCompleteButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				// While the fare is fixed before POB, the button sends the booking's payment price
				// to the meter as a fixed fare. Otherwise it asks the service to finish the
				// booking with this view passed as the third argument.
				if (isMeterFixedFareBeforePOB())
					belroNexMeterManager.getInstance().setFixedFare(mCalculator.getBooking().getPayment().getPrice());
				else if (mView.get().Service() != null)
					mView.get().Service().
						finishBooking(false, true, mView.get());
			}
		});
		
		mDetailsButton = (Button)findView(R.id.active_booking_meter_details_button);
		mDetailsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				View().showDetailsScreen();
			}
		});
		
		mPauseButton = (Button)findView(R.id.active_booking_meter_pause_button);
		mPauseButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().pause();
			}
		});
		
		// The panic button gets no listener here; PanicUseCase receives the service and the button
		// and owns its handling, including teardown in onDestroy.
		Button panicButton = (Button)findView(R.id.active_booking_meter_panic_button);
		mPanicUsecase = new PanicUseCase(Service(), panicButton);
		
		mFreeButton = (Button)findView(R.id.active_booking_meter_free_button);
		mFreeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().freeClick();
			}
		});
		
		mOptionsButton = (Button)findView(R.id.active_booking_meter_options_button);
		mOptionsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				if (mView.get().Service() != null)
					mView.get().Service().showActiveBookingOptionsView(mCalculator.getBooking());
			}
		});
		
		mSaveButton = (Button)findView(R.id.active_booking_meter_editor_save);
		mSaveButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().save();
			}
		});
		
		mCancelButton = (Button)findView(R.id.active_booking_meter_editor_cancel);
		// Cancel discards the editor contents, returns to the details panel and hides the soft
		// keyboard for all three edit fields.
		mCancelButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().showView(R.id.active_booking_meter_details);
				mView.get().hideKeybord();
			}
		});
		
		mMinusWaittimeButton = (ImageButton)findView(R.id.active_booking_meter_wait_editor_minus);
		mMinusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				// Each tap changes the field by one; incrementWaittime never lets it go below
				// zero.
				mView.get().incrementWaittime(-1);
			}
		});
		mPlusWaittimeButton = (ImageButton)findView(R.id.active_booking_meter_wait_editor_plus);
		mPlusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().incrementWaittime(1);
			}
		});
		
		mMinusEstrasButton = (ImageButton)findView(R.id.active_booking_meter_extras_editor_minus);
		mMinusEstrasButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().incrementExtras(-1);
			}
		});
		mPlusEstrasButton = (ImageButton)findView(R.id.active_booking_meter_extras_editor_plus);
		mPlusEstrasButton.setOnClickListener(new WeakOnClickListener<ActiveBookingMeterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().incrementExtras(1);
			}
		});
		// Registration with the meter manager comes last, after all views it may touch are bound;
		// onDestroy removes it first.
		mGPSHandler = new Handler(getPostLooper());
		belroNexMeterManager.addListener(this);
	}

	/**
	 * Hides the top buttons while the service shows the booking form, then schedules an automatic
	 * return to the meter. The configured timer is in seconds and is multiplied by 1000 for
	 * milliseconds, so 30 becomes 30000 ms.
	 */
	private void showDetailsScreen() {
		if (Service() != null) {
			mDetailsVButtonsView.setVisibility(View.GONE);
			Service().showBookingFormDetails();
		}
		
		showMeter(ClientConfig.getInstance().getDetailsReturnActiveTimer() * 1000);
	}
	
	/**
	 * Both fixed-fare checks answer false when no calculator is set, so callers need no null
	 * check.
	 */
	private boolean isMeterFixedFare() {
		if (mCalculator != null && mCalculator.isMeterFixedFare())
			return true;
		return false;
	}
	
	private boolean isMeterFixedFareBeforePOB() {
		if (mCalculator != null && mCalculator.isMeterFixedFareBeforePOB())
			return true;
		return false;
	}
	
	/**
	 * True only when the calculator is a meter with metering enabled and the booking status equals
	 * DROPPINGOFF, compared without regard to case.
	 */
	protected boolean canGoVacant() {
		if (mCalculator!= null && mCalculator.isMeter() && mCalculator.isMeterEnabled()) {
			if (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Delegates to the calculator's canChangeState; false with no calculator.
	 */
	protected boolean getMadeContactEnabled() {
		if (mCalculator != null && mCalculator.canChangeState())
			return true;
		return false;
	}
	
	@Override
	public void enableCompleteButton(boolean bValue) {
		setCompleteButton();
		mMadeContactJobCompleteButton.setEnabled(bValue);
	}
	
	/**
	 * Flipped by renderMeter: it alternates on each render while any wait is active and falls back
	 * to false otherwise.
	 */
	private boolean waitTime = false; 
	
	/**
	 * Toggles a wait timer in one of two cases. After POB (DROPPINGOFF, or a pickup order above 1)
	 * and before payment, it toggles the POB wait unless the tariff is time-based. At the first
	 * pickup in ARRIVED, it toggles the pre-pickup wait. An error string from the calculator shows
	 * a dialog; otherwise the icon animation and pause label follow the new timer state.
	 */
	protected void startWaittime() {
		if (mCalculator != null) {
			if (mCalculator.getBooking() != null && 
					(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()) ||
					mCalculator.getBooking().getPickupOrder() > 1) && !mCalculator.getPayment()) {
				if (!mCalculator.isTimeTariff())
				{
					String error = mCalculator.togglePOBWaitTime();
					
					if (error != null && error.length() > 0) {
						new belroNexAlertDialog(Service())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.active_booking_meter_error)
						.setMessage(error)
						.setPositiveButton(R.string.active_booking_meter_error_ok, null)
						.show();
					} else if (mCalculator.isPOBWaitTimeStarted())	{
						setPauseText(true);
						mWaitTimeImageView.setImageDrawable(mWaitAnimation);
						mWaitAnimation.start();
					} else {
						setPauseText(false);
						mWaitAnimation.stop();
						mWaitTimeImageView.setImageDrawable(null);
					}
				}
			} else if (mCalculator.getBooking() != null && 
					BookingStatus.ARRIVED.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()) && 
					mCalculator.getBooking().getPickupOrder() <= 1) {
				// The started flag is read before toggling so a real change can be detected. The
				// view returns to details only when the toggle flipped it, so after an error the
				// current panel stays.
				boolean start = mCalculator.isWaitTimeStarted();
				
				String error = mCalculator.toggleWaitTime();
					
				if (error != null && error.length() > 0) {
					new belroNexAlertDialog(Service())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.active_booking_meter_error)
					.setMessage(error)
					.setPositiveButton(R.string.active_booking_meter_error_ok, null)
					.show();
				}
				
				if (start != mCalculator.isWaitTimeStarted())
					showView(R.id.active_booking_meter_details);
				
				if (mCalculator.isWaitTimeStarted()) {
					mWaitTimeImageView.setImageDrawable(mWaitAnimation);
					mWaitAnimation.start();
				} else {
					mWaitAnimation.stop();
					mWaitTimeImageView.setImageDrawable(null);
				} 
			}
		}
	}
	
	/**
	 * In test mode the same button shows the distance-and-time or distance labels instead of start
	 * and pause; true picks the first label in either pair.
	 */
	private int getPausedText(boolean start) {
		if (mCalculator != null && mCalculator.isTestMode())
			return start ? R.string.active_booking_meter_details_button_distance_time : R.string.active_booking_meter_details_button_distance;
		else 
			return start ? R.string.active_booking_meter_start_button : R.string.active_booking_meter_pause_button;
	}
	
	private void setPauseText(boolean start) {
		mPauseButton.setText(getPausedText(start));
	}
	
	private void hideKeybord() {
		Service().hideKeybord(mWaittimeEdit);
		Service().hideKeybord(mExtrasEdit);
		Service().hideKeybord(mExtrasCommentEdit);
	}
	
	/**
	 * Stores the open editor's value. Wait time defaults to 1 when the field is empty. When the
	 * editor is accepted, the view goes back to details; a rejected value or a missing required
	 * comment returns early and leaves the editor open.
	 */
	protected void save() {
		hideKeybord();
		
		if (mCurrentView == R.id.active_booking_meter_wait_editor) {
			int wait = 1;
			
			String text = mWaittimeEdit.getText().toString().trim();
			
			if (text != null && text.length() != 0)
				wait = Integer.parseInt(text);
			
			// This cap applies only when the capture-wait setting is 2: with a final wait time of
			// 5, entering 7 shows the overflow dialog and nothing is stored.
			if (wait > mCalculator.getFinalWaitTime() && mCalculator.getBooking().getConfig().getCaptureWait() == 2) {
				new belroNexAlertDialog(Service())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.active_booking_meter_error)
				.setMessage(R.string.active_booking_meter_wait_editor_overflow)
				.setPositiveButton(R.string.active_booking_meter_error_ok, null)
				.show();
				
				return;
			}
				
			mCalculator.setWaitTime(wait);
		} else if (mCurrentView == R.id.active_booking_meter_extras_editor) {
			String comment = mExtrasCommentEdit.getText().toString().trim();
			
			// A required comment that is empty after trimming puts an error on the comment field,
			// and nothing is saved.
			if (mCalculator.getBooking().getConfig().getExtrasCommentRequired()) {
				if (comment == null || comment.length() <= 0) {
					mExtrasCommentEdit.setError(Service().getString(R.string.active_booking_meter_extras_comment_required));
					return;
				}
			}
			
			double extras = mExtrasEdit.getPrice();
			
			mCalculator.setExtras(extras);
			mCalculator.setExtrasComment(comment);
			
			// Clears the comment field and its error after a successful save, so the next editor
			// session starts empty.
			clean();
		}
		
		showView(R.id.active_booking_meter_details);
	}

	/**
	 * Acts only when the calculator is not started. It stops the animation and resumes the job,
	 * and clears the wait icon only under capture-wait setting 2, where the icon shows the
	 * animation instead of an edit glyph.
	 */
	public void resumeMeter()
	{
		if (mCalculator != null && !mCalculator.isStarted())
		{
			mWaitAnimation.stop();
			
			if (mCalculator.getBooking().getConfig().getCaptureWait() == 2)
				mWaitTimeImageView.setImageDrawable(null);
			setPauseText(false);
			mCalculator.ResumeJob();
		}
	}
	
	/**
	 * Toggles the job after POB (DROPPINGOFF or a pickup order above 1). A running job whose idle
	 * time is not stopped is ended with EndJob(false); any other state is resumed, and the label
	 * changes to match.
	 */
	protected void pause() {
		if (mCalculator != null && mCalculator.getBooking() != null && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()) ||
				mCalculator.getBooking().getPickupOrder() > 1))
		{
			if (mCalculator.isStarted() && !mCalculator.isIdleTimeStopped())
			{
				setPauseText(false);
				mCalculator.EndJob(false);
			}
			else
			{
				mWaitAnimation.stop();
				
				if (mCalculator.getBooking().getConfig().getCaptureWait() == 2)
					mWaitTimeImageView.setImageDrawable(null);
				setPauseText(true);
				mCalculator.ResumeJob();
			}
		}
	}
	
	
	/**
	 * Opens the extras editor only when the booking config captures extras.
	 */
	protected void showExtrasEditor() {
		if (mCalculator != null && mCalculator.getBooking() != null && 
				mCalculator.getBooking().getConfig().getCaptureExtras()) {
			showView(R.id.active_booking_meter_extras_editor);
		}
	}
	
	/**
	 * Does nothing while the journey-time tariff wait applies. Capture-wait setting 2 toggles the
	 * timer directly, any other non-zero setting opens the editor, and 0 does nothing.
	 */
	protected void showWaitTimeEditor() {
		if (mCalculator != null && mCalculator.getBooking() != null && !mCalculator.isJourneyTimeTariffWait()) {
			if (mCalculator.getBooking().getConfig().getCaptureWait() == 2)
				startWaittime();
			else if (mCalculator.getBooking().getConfig().getCaptureWait() != 0)
				showView(R.id.active_booking_meter_wait_editor);
		}
	}
	
	/**
	 * Skips everything without booking data. A reason value of 4 selects the undo label and the
	 * undo background. A disabled button always gets the common bottom background.
	 */
	public void freeButton(boolean enabled) {
		if (mCalculator == null || mCalculator.getBooking() == null || mCalculator.getBooking().getData() == null)
			return;
		
		mFreeButton.setEnabled(enabled);
		mFreeButton.setText(mCalculator.getBooking().getData().getReason() == 4 ? R.string.active_booking_meter_undo_free_button : R.string.active_booking_meter_free_button);
		Drawable background = getContext().getResources().getDrawable(getThemeResourceId(enabled ? 
					(mCalculator.getBooking().getData().getReason() == 4 ? R.attr.active_booking_details_undo_free_button: 
						R.attr.active_booking_details_free_button) : R.attr.button_common_bottom_background));
		// setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			mFreeButton.setBackground(background);
		else
			mFreeButton.setBackgroundDrawable(background);
	}
	
	/**
	 * Treats an empty field as 0, adds the offset and clamps at zero: "0" with -1 stays "0", and
	 * "3" with +1 becomes "4".
	 */
	protected void incrementWaittime(int offset) {
		String text = mWaittimeEdit.getText().toString().trim();
		
		int wait = 0;
		
		if (text != null && text.length() != 0)
			wait = Integer.parseInt(text);
		
		wait += offset;
		
		if (wait < 0)
			wait = 0;
		
		mWaittimeEdit.setText(String.valueOf(wait));
	}
	
	/**
	 * Unparsable text is logged and counts as 0. The value moves by the calculator's increment, is
	 * raised to the minimum extra when below it or below zero, and a step past a non-zero maximum
	 * leaves the field unchanged. Example: "2.00", increment 0.50, offset -1 gives 1.50, or 2.00
	 * if the minimum is 2.00.
	 */
	protected void incrementExtras(int offset) {
		String text = mExtrasEdit.getText().toString().trim();
		
		double extras = 0;
		
		try {
			if (text != null && text.length() != 0)
				extras = Double.parseDouble(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		extras += (mCalculator.getExtraIncrement() * offset);
		
		if (extras < 0 || (mCalculator != null && extras < mCalculator.getMinExtra()))
			extras = mCalculator.getMinExtra();
		
		if (mCalculator.getMaxExtra() != 0.0 && (extras > mCalculator.getMaxExtra()))
			return;
		
		mExtrasEdit.setText(String.format("%1$.2f", extras));
	}
	
	/**
	 * Renders off the UI thread, and only while the service is active and the executor is still
	 * accepting work; after shutdown the call is ignored.
	 */
	public void scheduleRenderMeter() {
		if (Service().isActive() && mExecutorService != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()) {
			mExecutorService.submit(new Runnable() {
				
				@Override
				public void run() {
					ActiveBookingMeterView.this.renderMeter();
				}
			});
		}
	}
	
	/**
	 * A label resource is looked up only when its value is non-null; for a null value an empty
	 * label is passed on instead, and the value cell is hidden by the next overload.
	 */
	private void addDetailsRowDouble(TableLayout table, int label1ID, CharSequence text1, int label2ID, CharSequence text2) {
		String label1String = ""; 
		if (text1 != null)
			label1String = getContext().getString(label1ID);
		
		String label2String = "";
		if (text2 != null)
			label2String = getContext().getString(label2ID);
		
		addDetailsRowDouble(table, label1String, text1, label2String, text2);
	}
	
	/**
	 * Inflates a two-pair row. Each cell shows its text when the text is non-null and is otherwise
	 * GONE. The user's font preference is applied after the row is added to the table.
	 */
	private void addDetailsRowDouble(TableLayout table, CharSequence label1, CharSequence text1, CharSequence label2, CharSequence text2) {
		View view = mInflater.inflate(R.layout.active_booking_details_row_double, null);
		
		TextView label1TextView = (TextView)view.findViewById(R.id.active_booking_details_row_double_label1);
		if (label1 != null && label1TextView != null)
			label1TextView.setText(label1);
		else
			label1TextView.setVisibility(View.GONE);
		
		TextView text1TextView = (TextView)view.findViewById(R.id.active_booking_details_row_double_value1);
		if (text1 != null && text1TextView != null)
			text1TextView.setText(text1);
		else
			text1TextView.setVisibility(View.GONE);
		
		TextView label2TextView = (TextView)view.findViewById(R.id.active_booking_details_row_double_label2);
		if (label2 != null && label2TextView != null)
			label2TextView.setText(label2);
		else
			label2TextView.setVisibility(View.GONE);
		
		TextView text2TextView = (TextView)view.findViewById(R.id.active_booking_details_row_double_value2);
		if (text2 != null && text2TextView != null)
			text2TextView.setText(text2);
		else
			text2TextView.setVisibility(View.GONE);
		
		table.addView(view);
		
		setFontRecursive(view, belroNexDriverPreference.getInstance(Service()).getFont());
	}
	
	private void addDetailsRow(TableLayout table, int labelID, CharSequence text) {
		addDetailsRow(table, getContext().getString(labelID), text);
	}
	
	/**
	 * Values passed as SpannableString get LinkMovementMethod so links inside them respond to
	 * taps; plain text keeps the default behaviour.
	 */
	private void addDetailsRow(TableLayout table, CharSequence label, CharSequence text) {
		View view = mInflater.inflate(R.layout.active_booking_details_row, null);
		
		TextView labelTextView = (TextView)view.findViewById(R.id.active_booking_details_row_label);
		if (labelTextView != null)
			labelTextView.setText(label);
		
		TextView textTextView = (TextView)view.findViewById(R.id.active_booking_details_row_value);
		if (textTextView != null) {
			textTextView.setText(text);
			if (text instanceof SpannableString)
				textTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		table.addView(view);
		
		setFontRecursive(view, belroNexDriverPreference.getInstance(Service()).getFont());
	}
	
	/**
	 * Removes the listener from the previous calculator before attaching to the new one, so the
	 * old calculator can no longer trigger renders of this view.
	 */
	public void setCalculator(FareCalculator calculator) {
		if (mCalculator != null)
			mCalculator.removeListener(mCalculatorListener);
		
		mCalculator = calculator;
		
		mCalculator.addListener(mCalculatorListener);
		
		if (mCalculator != null && mCalculator.getBooking() != null)
			return;
	}
	
	/**
	 * Rebuilds the buttons and the details table from the current booking. level controls when the
	 * destination may be shown.
	 */
	public void setBooking() {
		HideValues level = ClientConfig.getInstance().getBooking().getHideDestination();
		
		Booking booking = mCalculator.getBooking();
		if (mCalculator == null || booking == null)
			return;
		
		
		// The extras icon follows the calculator's capture flag and the wait icon any non-zero
		// capture-wait setting. Setting 2 shows the running animation while either wait timer
		// runs; other settings show the themed edit icon.
		mExtrasImageView.setVisibility(mCalculator.getCaptureExtras() ? View.VISIBLE : View.INVISIBLE);
		mWaitTimeImageView.setVisibility(booking.getConfig().getCaptureWait() != 0 ? View.VISIBLE : View.INVISIBLE);
		if (booking.getConfig().getCaptureWait() == 2) 
			mWaitTimeImageView.setImageDrawable(mCalculator.isWaitTimeStarted() || mCalculator.isPOBWaitTimeStarted() ? mWaitAnimation : null);
		else
			mWaitTimeImageView.setImageResource(getThemeResourceId(R.attr.edit));
		// Only the DROPPINGOFF status shows the free button; INVISIBLE keeps its layout space.
		mFreeButton.setVisibility(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(booking.getStatus()) ? View.VISIBLE : View.INVISIBLE);
		// Pause is enabled for non-meter or meter-disabled calculators, or when the meter manager
		// reports it can control status.
		mPauseButton.setEnabled(!mCalculator.isMeter() || !mCalculator.isMeterEnabled() || (mCalculator.isMeter() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus()));
		
		enableCompleteButton(getMadeContactEnabled());
		setCompleteButton();
		
		// The table is cleared first, so calling setBooking again replaces the rows instead of
		// adding to them.
		mDetailsValues.removeAllViews();
		
		String name = "";
		if (booking.getUser() != null && booking.getUser().getName() != null)
			name = booking.getUser().getName();
		
		// The client column appears only when the account has a name; otherwise the name gets a
		// full-width row.
		if (booking.getAccount() != null && booking.getAccount().getName() != null)
			addDetailsRowDouble(mDetailsValues, R.string.active_booking_details_name, name, R.string.active_booking_details_client, booking.getAccount().getName());
		else
			addDetailsRow(mDetailsValues, R.string.active_booking_details_name, name);
			
		
		// ENROUTE and ARRIVED show the pickup address. Other statuses show the destination when
		// HideValues is none, or when it is until_pob and the booking is past POB.
		if ((BookingStatus.ENROUTE.name().equalsIgnoreCase(booking.getStatus()) || BookingStatus.ARRIVED.name().equalsIgnoreCase(booking.getStatus())) && 
				booking.getData() != null && booking.getData().getAddress() != null)
			addDetailsRow(mDetailsValues, R.string.active_booking_details_pickup, booking.getData().getAddress());
		else if (booking.getData() != null && booking.getData().getDestination() != null && 
					(level == HideValues.none || (level == HideValues.until_pob && booking.isAfterPOB())))
			addDetailsRow(mDetailsValues, R.string.active_booking_details_destination, booking.getData().getDestination());
		
		// The pause button appears only after POB. Its label shows start unless the job is running
		// with idle time not stopped.
		if (mCalculator != null && booking != null && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(booking.getStatus()) ||
				booking.getPickupOrder() > 1)) {
			mPauseButton.setVisibility(View.VISIBLE);
			setPauseText(mCalculator != null && mCalculator.isStarted() && !mCalculator.isIdleTimeStopped() ? false: true);
		} else
			mPauseButton.setVisibility(View.INVISIBLE);
		
		mDetailsButton.setVisibility(!mCalculator.isTestMode() ? View.VISIBLE : View.INVISIBLE);
		
		// One second later, the meter manager's state is replayed through stateChanged when all of
		// these hold: the state is VACANT or PAYMENT and differs from the calculator's state, the
		// booking is past POB, the manager cannot control status, and the fare is not fixed. The
		// view then catches up with the meter's current state.
		postDelayed(new WeakRunnable<ActiveBookingMeterView>(this) {
			@Override
			public void run() {
				if (mCalculator == null)
					return;
				
				if (mCalculator.getBooking() == null)
					return;
				
				if (mCalculator.isMeterAvailable() && mCalculator.getState() != belroNexMeterManager.getInstance().getState() &&
					(belroNexMeterManager.getInstance().getState() == belroNexMeterState.VACANT || belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAYMENT) && 
					mCalculator.getBooking() != null && mCalculator.getBooking().isAfterPOB() && !belroNexMeterManager.getInstance().canControlStatus()
					&& !isMeterFixedFare())
					stateChanged(belroNexMeterManager.getInstance().getState());
			}
		}, 1000);
	}	
	
	/**
	 * ENROUTE gives the arrived label on the common background. ARRIVED gives the drop-off or
	 * made-contact label depending on getDropOff. Any other status gives stop before payment and
	 * made-contact once payment has started, on the green background.
	 */
	private void setCompleteButton() {
		if (mCalculator != null && mCalculator.getBooking() != null && (BookingStatus.ENROUTE.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()))) {
			mMadeContactJobCompleteButton.setText(Service().getString(R.string.active_booking_details_arrived_button));
			
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_top_background));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_text)));
			mMadeContactJobCompleteButton.invalidate();
		} else if (mCalculator != null && mCalculator.getBooking() != null && (BookingStatus.ARRIVED.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()))) {
			mMadeContactJobCompleteButton.setText(Service().getString( mCalculator.getBooking().getDropOff() ? R.string.active_booking_details_dropoff_button : R.string.active_booking_details_madecontact_button));
			
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.active_booking_pob_transition1));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.active_booking_text)));
			mMadeContactJobCompleteButton.invalidate();
		} else {
			mMadeContactJobCompleteButton.setText(Service().getString(
				mCalculator != null && !mCalculator.getPayment() ? R.string.active_booking_meter_stop_button: R.string.active_booking_meter_madecontact_button));
			
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_green_background));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_green_text)));
			mMadeContactJobCompleteButton.invalidate();
		}
		
		showDetails();
	}
	
	/**
	 * The whole details panel is hidden when a meter manager exists and either it does not support
	 * extras or the calculator does not capture extras. For meter calculators each field becomes
	 * INVISIBLE, which keeps its space in the layout.
	 */
	private void showDetails() {
		if (mCalculator == null)
			return;
		
		mDetailsView.setVisibility((belroNexMeterManager.getInstance() != null && (!belroNexMeterManager.getInstance().supportsExtras() || !mCalculator.getCaptureExtras())) ? View.GONE : View.VISIBLE);	
		
		mDistanceTextView.setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mDistanceLabelTextView .setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mWaitTimeTextView.setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mWaitTimeLableTextView .setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mWaitTimeImageView.setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mChargeTextView.setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
		mChargeLabelTextView .setVisibility(mCalculator.isMeter() ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * The delay is in milliseconds; each call posts another instance, and resetShowTimer removes
	 * pending ones first.
	 */
	public void showMeter(int delay) {
		postDelayed(mShowRunnable, delay);
	}
	
	/**
	 * Shows the meter view when the calculator is available and the timer is not disabled. While
	 * the timer is disabled it reposts itself after the configured interval, so it keeps checking.
	 * Otherwise nothing further is scheduled.
	 */
	protected void showMeterRunnable() {
		if (mCalculator != null && mCalculator.isAvailable() && Service() != null && !Service().getDisableShowMeterTimer())
			Service().showActiveBookingMeterView();
		else if (Service() != null && Service().getDisableShowMeterTimer()) {
			postDelayed(mShowRunnable, ClientConfig.getInstance().getDetailsReturnActiveTimer() * 1000);
		}
	}
	
	@Override
	public void front() {
		Service().GPS().addActionListener(mGPSRunnable);
		
		removeCallbacks(mShowRunnable);
		
		super.front();
	}
	
	@Override
	public void back() {
		if (mGPSRunnable != null)
			Service().GPS().removeActionListner(mGPSRunnable);
		
		if (!Service().getDisableShowMeterTimer())
			showMeter(ClientConfig.getInstance().getDetailsReturnActiveTimer() * 1000);
		
		super.back();
	}
	
	/**
	 * Left empty, so the back key has no effect on this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}

	public void showView() {
		showView(R.id.active_booking_meter_details);
	}
	
	/**
	 * Renders the meter on the calling thread, hides all five panels, then shows the one
	 * requested. Without a calculator or booking everything stays hidden.
	 */
	private void showView(int view) {
		renderMeter();
		
		mCurrentView = view;
		
		mDetailsView.setVisibility(View.GONE);
		mWaittimeEditorView.setVisibility(View.GONE);
		mExtrasEditorView.setVisibility(View.GONE);
		mDetailsVButtonsView.setVisibility(View.GONE);
		mEditorButtonsView.setVisibility(View.GONE);

		if (mCalculator == null)
			return;

		final Booking booking = mCalculator.getBooking();

		if (booking == null)
			return;

		String payment = booking.getCurrentPaymentType();
	    if (payment != null && payment.compareToIgnoreCase(PaymentType.CARD.getValue()) == 0);
		
		// With a predefined extras list in the config, the service's extras screen is opened and
		// its result comes back through updateExtras. Otherwise the inline editor is filled with
		// the current extras, formatted to two decimals, and the comment field is shown only when
		// a comment is required.
		if (view == R.id.active_booking_meter_extras_editor) {
			if (mCalculator == null || booking == null)
				return;
			
			if (booking.getConfig().getCaptureExtras()) {
				if (booking.getConfig().getExtras() != null && booking.getConfig().getExtras().length > 0)
					Service().showExtrasView(mCalculator.getExtras(true), mCalculator.getExtrasList(), mCalculator.getBooking().getSegment(), new WeakObjectRunnable<ActiveBookingMeterView, ExtraCharge[]>(this) {
						@Override
						public void run(ExtraCharge[] parameter) {
							mParent.get().updateExtras(parameter);
						}
					});
				else {
					mExtrasEditorView.setVisibility(View.VISIBLE);
					mEditorButtonsView.setVisibility(View.VISIBLE);
					
					mExtrasCommentEdit.setVisibility(booking.getConfig().getExtrasCommentRequired() ? View.VISIBLE : View.GONE);
					mExtrasCommentEdit.setText(mCalculator.getExtrasComment());
					
					mExtrasEdit.setText(String.format("%1$.2f", mCalculator.getExtras()));
				}
			}
		} else if (view == R.id.active_booking_meter_wait_editor) {
			mWaittimeEditorView.setVisibility(View.VISIBLE);
			mEditorButtonsView.setVisibility(View.VISIBLE);
			
			mWaittimeEdit.setText(String.valueOf(mCalculator.getFinalWaitTime()));
			mWaitTimeEditorChanrgeTextView.setText(String.format(Service().getString(R.string.active_booking_meter_wait_editor_charge), String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), mCalculator.getWaitCharge())));
		} else {
			mWaitTimeLableTextView.setText(mCalculator.isJourneyTimeTariffWait() ? R.string.active_booking_meter_time : R.string.active_booking_meter_wait);
			
			setBooking();
			showDetails();
			
			mDetailsVButtonsView.setVisibility(View.VISIBLE);
			
			if (mCalculator != null && booking != null && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(booking.getStatus()))) {
				setPauseText(mCalculator != null && mCalculator.isStarted() && !mCalculator.isIdleTimeStopped() ? false: true);
			}
		}
	}
	
	/**
	 * A null array leaves the calculator's extras unchanged, but the view still returns to details
	 * and the inline field is reset to the calculator's total.
	 */
	private void updateExtras(ExtraCharge[] extras) {
		if (extras != null)
			mCalculator.updateExtras(extras, false);
		
		showView(R.id.active_booking_meter_details);
		mExtrasEdit.setText(String.format("%1$.2f", mCalculator.getExtras()));
	}
	
	/**
	 * Expects mCalculator to be set. It is synchronized with updateMeter on the same monitor, so
	 * the UI thread never reads mRenderMeter while it is only partly filled. Charge and extras
	 * start as "0.00" and the animation command as 0 on every render.
	 */
	private synchronized void renderMeter() {
		mRenderMeter.ChargeText = "0.00";
		mRenderMeter.ExtrasText = "0.00";
		mRenderMeter.WaitTimeStop = 0;
		
		// Any wait applies while a POB or pickup wait timer runs, a journey-time tariff job is
		// started, or an active-time tariff is in force.
		boolean hasWait = mCalculator.isPOBWaitTimeStarted() || mCalculator.isWaitTimeStarted() || (mCalculator.isJourneyTimeTariff() && mCalculator.isStarted()) || mCalculator.isActiveTimeTariff();
		
		// While hasWait is true, the flag alternates on each render (false to true to false);
		// while hasWait is false, it is reset to false.
		waitTime = hasWait && !waitTime;
		
		// The wait time is kept in milliseconds; 125000 ms becomes 125 s, which DateUtils formats
		// as "02:05".
		String time = DateUtils.formatElapsedTime((int)(mCalculator.getWaitTime() / 1000));
		mRenderMeter.WaitTimeText = String.format(Service().getString(R.string.active_booking_meter_arrival_wait), time);
		
		// Actual mileage, or no booking at all, shows the raw distance; any other mileage type
		// shows the charged distance.
		boolean actiaveMileage = mCalculator.getBooking() == null || mCalculator.getBooking().getConfig().getDisplayMileageType() == DisplayMileageType.ACTUAL;
		mRenderMeter.DistanceText = String.format("%1$.2f", actiaveMileage ? mCalculator.getDistance() : mCalculator.getChargedDistance());
		
		// The charge is hidden until payment only for the MileageAndPriceOnComplete display type.
		// The Cost display type shows cost and other types show price, each for the booking's
		// segment and leaving out the wait charge when the config says so.
		if (mCalculator.getBooking() != null && mCalculator.getBooking().getConfig() != null &&
				(mCalculator.getBooking().getConfig().getDisplayType() != DisplayType.MileageAndPriceOnComplete ||
				mCalculator.getPayment()))
		{
			mRenderMeter.ChargeText = String.format("%1$.2f", mCalculator.getBooking() != null && mCalculator.getBooking().getConfig().getDisplayType() == DisplayType.Cost ?
					mCalculator.getCostWaitCharge(mCalculator.getBooking().getSegment(), mCalculator.getBooking().getConfig().getExcludeWaitTimeCharge()) : 
						mCalculator.getPriceWaitCharge(mCalculator.getBooking().getSegment(), mCalculator.getBooking().getConfig().getExcludeWaitTimeCharge()));
			mRenderMeter.ExtrasText = String.format("%1$.2f", mCalculator.getExtras());
		}
		
		// WaitTimeStop tells updateMeter what to do: 0 leaves the animation as is, 1 stops it and
		// clears the icon, 2 shows and starts it.
		boolean waittime = false;
		
		if (mCalculator != null) {
			// Under a journey-time tariff with no pickup wait, a running animation is only
			// stopped.
			if (mCalculator.isJourneyTimeTariff() && !mCalculator.isWaitTimeStarted()) {
				if (mWaitAnimation.isRunning())
					mRenderMeter.WaitTimeStop = 1;
			} else if (mCalculator.isStarted() || !mCalculator.isIdleTimeStopped()) {
				// While a job runs, the animation is (re)started when a wait applies but it is
				// stopped or no longer the icon's drawable, and stopped when no wait applies. Only
				// a POB wait switches the button to the start label.
				if (hasWait && (!mWaitAnimation.isRunning() || mWaitAnimation != mWaitTimeImageView.getDrawable())) {
					waittime = mCalculator.isPOBWaitTimeStarted();
					mRenderMeter.WaitTimeStop = 2;
				} else if (!hasWait && mWaitAnimation.isRunning())
					mRenderMeter.WaitTimeStop = 1;
			} else {
				// A job that is not running shows the start label, and its animation stops once
				// idle time is stopped.
				if (mCalculator.isIdleTimeStopped() && mWaitAnimation.isRunning())
					mRenderMeter.WaitTimeStop = 1;
				
				waittime = true;
			}
		}
		
		mRenderMeter.PauseRes =  getPausedText(waittime);
		
		// View changes must happen on the main thread, and renderMeter usually runs on the
		// executor thread.
		Service().runOnUiThread(new WeakRunnable<ActiveBookingMeterView>(this) {
			@Override
			public void run() {
				ActiveBookingMeterView.this.updateMeter();
				ActiveBookingMeterView.this.setCompleteButton();
			}
		});
	}

	private RenderMeter mRenderMeter = new RenderMeter();
	
	/**
	 * Hands values from renderMeter to updateMeter across threads. meterRunningData also writes
	 * ExtrasText between renders.
	 */
	private class RenderMeter {
		String WaitTimeText;
		String ChargeText;
		String ExtrasText;
		String DistanceText;
		int PauseRes;
		int WaitTimeStop;
	}
	
	/**
	 * Each view is null-checked because onDestroy nulls them while an update posted earlier may
	 * still run.
	 */
	private synchronized void updateMeter() {
		if (mRenderMeter == null)
			return;
		
		if (mWaitTimeTextView != null)
			mWaitTimeTextView.setText(mRenderMeter.WaitTimeText);
		
		if (mExtrasTextView != null)
			mExtrasTextView.setText(mRenderMeter.ExtrasText);
		
		if (mDistanceTextView != null)
			mDistanceTextView.setText(mRenderMeter.DistanceText);
		
		if (mChargeTextView != null)
			mChargeTextView.setText(mRenderMeter.ChargeText);
		
		if (mPauseButton != null)
			mPauseButton.setText(mRenderMeter.PauseRes);
		
		if (mRenderMeter.WaitTimeStop == 1) {
			if (mWaitAnimation != null)
				mWaitAnimation.stop();
			
			if (mWaitTimeImageView != null)
				mWaitTimeImageView.setImageDrawable(null);
		} else if (mRenderMeter.WaitTimeStop == 2) {
			if (mWaitTimeImageView != null)
				mWaitTimeImageView.setImageDrawable(mWaitAnimation);
			
			if (mWaitAnimation != null)
				mWaitAnimation.start();
		}
	}
	
	@Override
	public void stop() {
		// Clears the extras comment and its error before the base view stops.
		clean();
		
		super.stop();
	}
	
	private void clean() {
		mExtrasCommentEdit.setError(null);
		mExtrasCommentEdit.setText("");
	}
	
	/**
	 * Restarts the full countdown: with a timer of 20 the meter returns 20000 ms after this call,
	 * however much of the previous delay had passed.
	 */
	public void resetShowTimer() {
		removeCallbacks(mShowRunnable);
		showMeter(ClientConfig.getInstance().getDetailsReturnActiveTimer() * 1000);
	}

	/**
	 * Unregisters from the meter manager first so no meter callback reaches a half-torn view. It
	 * then stops the executor, cancels the show runnable, detaches and clears the GPS and
	 * calculator listeners, and drops listeners and view references before the base view is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		belroNexMeterManager.removeListener(this);
		
		mGPSHandler = null;
		
		if (mExecutorService != null)
			mExecutorService.shutdownNow();
		
		if (mShowRunnable != null)
			removeCallbacks(mShowRunnable);
		mShowRunnable = null;
		
		if (mGPSRunnable != null) {
			Service().GPS().removeActionListner(mGPSRunnable);
			mGPSRunnable.clear();
		}
		mGPSRunnable = null;
		
		if (mCalculator != null)
		{
			mCalculator.removeListener(mCalculatorListener);
			mCalculatorListener.clear();
		}
		
		mCalculatorListener = null;
		
		mCalculator = null;
		
		mDistanceTextView = null;
		
		if (mWaitTimeTextView != null)
			mWaitTimeTextView.setOnClickListener(null);
		if (mWaitTimeLableTextView != null)
			mWaitTimeLableTextView.setOnClickListener(null);
		
		mWaitTimeTextView = null;
		
		if (mWaitTimeImageView != null)
			mWaitTimeImageView.setOnClickListener(null);
		mWaitTimeImageView = null;
		
		mChargeTextView = null;
		
		if (mExtrasTextView != null)
			mExtrasTextView.setOnClickListener(null);
		mExtrasTextView = null;
		
		if (mExtrasImageView != null)
			mExtrasImageView.setOnClickListener(null);
		mExtrasImageView = null;
		
		mDetailsView = null;
		mWaittimeEditorView = null;
		mExtrasEditorView = null;
		
		mWaitTimeEditorChanrgeTextView = null;
		mWaittimeEdit = null;
		mExtrasEdit = null;
		mExtrasCommentEdit = null;
		mDetailsVButtonsView = null;
		mEditorButtonsView = null;
		mDetailsValues = null;
		mInflater = null;
		
		if (mMadeContactJobCompleteButton != null)
			mMadeContactJobCompleteButton.setOnClickListener(null);
		mMadeContactJobCompleteButton = null;
		
		if (mFreeButton != null)
			mFreeButton.setOnClickListener(null);
		mFreeButton = null;
		
		if (mDetailsButton != null)
			mDetailsButton.setOnClickListener(null);
		mDetailsButton = null;
		
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(null);
		mPauseButton = null;
		
		if (mPanicUsecase != null)
			mPanicUsecase.onDestroy();
		mPanicUsecase = null;
		
		if (mOptionsButton != null)
			mOptionsButton.setOnClickListener(null);
		mOptionsButton = null;
		
		if (mSaveButton != null)
			mSaveButton.setOnClickListener(null);
		mSaveButton = null;
		
		if (mCancelButton != null)
			mCancelButton.setOnClickListener(null);
		mCancelButton = null;
		
		if (mMinusWaittimeButton != null)
			mMinusWaittimeButton.setOnClickListener(null);
		mMinusWaittimeButton = null;
		
		if (mPlusWaittimeButton != null)
			mPlusWaittimeButton.setOnClickListener(null);
		mPlusWaittimeButton = null;
		
		if (mMinusEstrasButton != null)
			mMinusEstrasButton.setOnClickListener(null);
		mMinusEstrasButton = null;
		
		if (mPlusEstrasButton != null)
			mPlusEstrasButton.setOnClickListener(null);
		mPlusEstrasButton = null;
		
		super.onDestroy();
	}

	@Override
	public void statusChanged(belroNexMeterConnectionStatus status) {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingMeterView>(this) {
			@Override
			public void run() {
				mParent.get().enableCompleteButton(mParent.get().getMadeContactEnabled());
			}
		});
	}

	@Override
	public void meterRunningData(belroNexMeterData data) {
		if (mCalculator == null)
			return;
		
		belroNexMeterState state = belroNexMeterManager.getInstance().getState();
		if (state == belroNexMeterState.HIRED || state == belroNexMeterState.PAUSED || state == belroNexMeterState.PAYMENT)
			mCalculator.setMeteredData(belroNexMeterManager.getInstance().getData());
		
		if (mRenderMeter != null && (state == belroNexMeterState.HIRED || state == belroNexMeterState.PAYMENT)) {
			final String extras = String.format("%1$.2f", mCalculator.getExtras());
			if (!extras.equalsIgnoreCase(mRenderMeter.ExtrasText)) {
				mRenderMeter.ExtrasText = extras;
				
				Service().runOnUiThread(new WeakRunnable<ActiveBookingMeterView>(this) {
					@Override
					public void run() {
						ActiveBookingMeterView.this.mExtrasTextView.setText(ActiveBookingMeterView.this.mRenderMeter.ExtrasText);
					}
				});
			}
		}
	}

	@Override
	public void panic(PanicType type) {
	}

	@Override
	public void error(belroNexMeterError error) {
	}
	

	@Override
	public void stateChanged(belroNexMeterState state) {
		belroNexMeterState old = mState;
		
		mState = state;
		
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("stateChanged START " + state.name());
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		
		// A calculator whose meter is unavailable or unused ignores meter states entirely. With no
		// calculator, the state is ignored as well.
		if (mCalculator == null || !mCalculator.isMeterAvailable() || !mCalculator.isMeterUsed()) {
			return;
		}
		
		// With a booking, the states are checked in order and only the first matching branch runs;
		// the PAYMENT release at the end runs after it, unless a branch returned early.
		if (mCalculator.getBooking() != null) {
			if (state == belroNexMeterState.HIRED || state == belroNexMeterState.PAUSED || state == belroNexMeterState.PAYMENT)
				mCalculator.setMeteredData(belroNexMeterManager.getInstance().getData());
			
			// The meter going HIRED before POB (ENROUTE or ARRIVED) is treated as the driver
			// making contact.
			if (state == belroNexMeterState.HIRED && 
					(BookingStatus.ENROUTE.name().equalsIgnoreCase(mCalculator.getBooking().getStatus()) ||
					BookingStatus.ARRIVED.name().equalsIgnoreCase(mCalculator.getBooking().getStatus())))
				Service().madecontact(ClientConfig.getInstance().willMeterBypassRules());
			else if (ClientConfig.getInstance().getForcePaymentSelector() && state == belroNexMeterState.HIRED) {
				// With the payment selector forced, a VACANT to HIRED change during payment with
				// no last-fare request starts payment on the UI thread. Any other HIRED under that
				// setting re-shows the meter, marks the calculator uncompleted and releases the
				// meter event queue.
				if (old == belroNexMeterState.VACANT && !belroNexMeterManager.getInstance().isRequestLastFare() && mCalculator.getPayment())
					Service().runOnUiThread(new WeakRunnable<ActiveBookingMeterView>(this) {
						@Override
						public void run() {
							ActiveBookingMeterView.this.Service().makePayment(ClientConfig.getInstance().willMeterBypassRules());
						}
					});
				else {
					Service().showActiveBookingMeterView();
					if (mCalculator != null)
						mCalculator.Uncompleted();
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					System.out.println("RELEASING HIRED");
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					if (MeterEventsQueue.getInstance() != null) {
						MeterEventsQueue.getInstance().release();
					}
				}
			} else if ((state == belroNexMeterState.HIRED && !mCalculator.isStarted()) || state == belroNexMeterState.PAUSED)
				Service().runOnUiThread(new WeakRunnable<ActiveBookingMeterView>(this) {
					@Override
					public void run() {
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						System.out.println("RELEASING RUNNING PAUSED");
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						if (MeterEventsQueue.getInstance() != null) {
							MeterEventsQueue.getInstance().release();
						}
						mParent.get().pause();
						ActiveBookingMeterView.this.enableCompleteButton(ActiveBookingMeterView.this.getMadeContactEnabled());
					}
				});
			else if ((state == belroNexMeterState.PAYMENT && !mCalculator.getPayment()) || 
					(state == belroNexMeterState.VACANT && (mCalculator.getPayment() 
							||BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mCalculator.getBooking().getStatus())))) {
				// A meter that controls status and reports VACANT goes straight to payment,
				// skipping the finish logic below.
				if (state == belroNexMeterState.VACANT && belroNexMeterManager.getInstance().canControlStatus()) {
					Service().makePayment(ClientConfig.getInstance().willMeterBypassRules());
					return;
				}
				
				// When this pushed-config flag is set, the queue is released, then the booking is
				// finished before payment or the payment selector is ensured during payment; the
				// early return skips the final PAYMENT release, which already happened here.
				if (PushedConfig.getInstance().isVerifone()) {
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					System.out.println("RELEASING VERIFONE IGNORE");
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					if (MeterEventsQueue.getInstance() != null) {
						MeterEventsQueue.getInstance().release();
					}
					if (!mCalculator.getPayment()) {
						Service().finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false, this);
					} else
						Service().ensurePaymentTypeSelector(ClientConfig.getInstance().willMeterBypassRules());
					return;
				}
				
				// Finishes at once unless the state is VACANT, the calculator is not yet in
				// payment and the booking is DROPPINGOFF. In that case payment is started first,
				// and the booking is finished only if ensurePaymentTypeSelector returns false.
				if (mCalculator.getPayment() || state != belroNexMeterState.VACANT || !BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mCalculator.getBooking().getStatus())) {
					Service().finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false, this);
				} else {
					mCalculator.Payment(true, new WeakObjectRunnable<ActiveBookingMeterView, Boolean>(this) {
						@Override
						public void run(Boolean parameter) {
							if (!Service().ensurePaymentTypeSelector(ClientConfig.getInstance().willMeterBypassRules())) {
								Service().finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false, mParent.get());
							}
						}
					});
				}
			} else if (state == belroNexMeterState.VACANT && mCalculator.getBooking().isAfterPOB())
				Service().completeMeteredJob(belroNexMeterManager.getInstance().getData());
			else if (state == belroNexMeterState.PAYMENT && ClientConfig.getInstance().getForcePaymentSelector())
				Service().ensurePaymentTypeSelector(ClientConfig.getInstance().willMeterBypassRules());
			
			// Every PAYMENT state that reaches this point releases the meter event queue,
			// whichever branch ran above.
			if (state == belroNexMeterState.PAYMENT) {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING PAYMENT");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				if (MeterEventsQueue.getInstance() != null) {
					MeterEventsQueue.getInstance().release();
				}
			}
				
		} else if (state == belroNexMeterState.HIRED)
			Service().finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false, this);
		
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("stateChanged END");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
	}
	
	public FareCalculator getFareCalculator() {
		return mCalculator;
	}
	
	@Override
	public int getPrioriy() {
		return 2;
	}
	
	@Override
	public void meterPayment(belroNexMeterData data) {
	}
	
	/**
	 * Forwards GPS fixes to the service through the view's handler while holding the view only
	 * weakly; raw-location and availability callbacks are ignored.
	 */
	static class GPSRunnable implements IGPSRunnable {
		private WeakReference<ActiveBookingMeterView> mView;
		
		public GPSRunnable(ActiveBookingMeterView view) {
			mView = new WeakReference<ActiveBookingMeterView>(view);
		}
		
		@Override
		protected void finalize() throws Throwable {
			clear();
			
			super.finalize();
		}
		
		/**
		 * Drops the view reference; onDestroy calls it, and finalize calls it as well.
		 */
		public void clear() {
			if (mView != null)
				mView.clear();
			mView = null;
		}
		
		@Override
		public void locationChanged(final Location loc) {
			if (mView.get() != null)
				mView.get().mGPSHandler.post(new WeakRunnable<ActiveBookingMeterView>(mView.get(), loc) {
					@Override
					public void run() {
						mParent.get().Service().processLocation((Location)mData);
					}
				});
		}

		@Override
		public void rawLocationChanged(Location loc) {
		}

		@Override
		public void onAvailable() {
		}

		@Override
		public void onUnavailable() {
		}
	}
	
	/**
	 * The calculator listener: every notification schedules a background render of the meter
	 * through the weakly held view.
	 */
	static class CalculatorRunnable implements Runnable {
		WeakReference<ActiveBookingMeterView> mParent;
		
		public CalculatorRunnable(ActiveBookingMeterView view) {
			mParent = new WeakReference<ActiveBookingMeterView>(view);
		}
		
		@Override
		public void run() {
			mParent.get().scheduleRenderMeter();
		}
		
		@Override
		protected void finalize() throws Throwable {
			clear();
			
			super.finalize();
		}
		
		public void clear() {
			if (mParent != null) {
				mParent.clear();
			}
			mParent = null;
		}
	}
}
