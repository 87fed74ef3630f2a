package com.belroNex.Views;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.belroNex.API.Entities.Booking;
import com.belroNex.Adapters.AccountFiledsAdapter;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.layout.FlowLayout;

/**
 * Screen for the booking in progress. It holds the details, instructions, payment and total
 * containers, and listens for meter and payment events.
 */
public class ActiveBookingView extends belroNexBaseView implements
		IMeterListener, belroNexPaymentRunnable {
	private EditText mAccountPINText;
	private LinearLayout mAccountPINTextBox;
	private EditText mAccountText;
	private LinearLayout mAccountTextBox;
	private Button mBackButton;
	private Button mBackTotalButton;
	private FareCalculator mCalculator;
	private Button mCancelButton;
	private TextView mCollectText;
	private LinearLayout mCollectTextBox;
	private boolean mCurrentFreeAvailability;
	private RelativeLayout mDetailsContainer;
	private TableLayout mDetailsValues;
	private DistanceCalculator mDistanceCalculator;
	private LinearLayout mETAContainer;
	private CyclicTransitionDrawable mETADrawable;
	private Handler mETAHandler;
	private EditText mETAText;
	private LinearLayout mEmailEditTextBox;
	private EditText mEmailText;
	private Button mEtaButton;
	private PriceEditText mExtrasEditText;
	private LinearLayout mExtrasEditTextBox;
	private EditText mExtrasEditorText;
	private LinearLayout mExtrasEditorTextBox;
	private PriceEditText mFareEditText;
	private LinearLayout mFareEditTextBox;
	private AccountFiledsAdapter mFieldsAddaper;
	private RecyclerView mFieldsListView;
	private Button mFreeButton;
	private Handler mGPSHandler;
	private LayoutInflater mInflater;
	private Button mInfoButton;
	private CyclicTransitionDrawable mInfoDrawable;
	private Button mInstructionsButton;
	private LinearLayout mInstructionsContainer;
	private TableLayout mInstructionsValues;
	private Button mMadeContactJobCompleteButton;
	private ActiveBookingNotificationMeterView mMeterNotifierView;
	private LinearLayout mMileageBox;
	private PriceEditText mMileageEditText;
	private ImageButton mMinusWaittimeButton;
	private Button mOptionsButton;
	private CyclicTransitionDrawable mPOBDrawable;
	private EditText mPPLEditText;
	private LinearLayout mPPLEditTextBox;
	private PanicUseCase mPanicUsecase;
	private LinearLayout mPaymentContainer;
	private Button mPaymentNextButton;
	private ImageButton mPlusWaittimeButton;
	private Button mReloadButton;
	private Button mSaveButton;
	private Button mSwitchPaymentButton;
	private PriceEditText mTipEditText;
	private LinearLayout mTipEditTextBox;
	private PriceEditText mTollEditText;
	private LinearLayout mTollEditTextBox;
	private LinearLayout mTotalContainer;
	private Button mTotalCreditcardButton;
	private Button mTotalSignatureButton;
	private TableLayout mTotalValues;
	private CheckBox mVoucherCheckbox;
	private LinearLayout mVoucherCheckboxBox;
	private EditText mVoucherText;
	private LinearLayout mVoucherTextBox;
	private EditText mWaitingEditText;
	private LinearLayout mWaitingEditTextBox;
	/**
	 * Stays null until a booking is shown. The arrived and info handlers return early while it is
	 * null.
	 */
	private Booking mBooking = null;
	/**
	 * Built with this view at construction. It is only registered with the GPS in onInitialize.
	 */
	private GPSRunnable mGPSRunnable = new GPSRunnable(this);

	@Override
	public void onInitialize() {
		// Get layout references:
		setContentView(R.layout.active_booking);
		// Posts go to the looper from getPostLooper rather than to the thread that created the
		// handler.
		mETAHandler = new Handler(getPostLooper());
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDetailsContainer = (RelativeLayout) findView(R.id.active_booking_details_container);
		mInstructionsContainer = (LinearLayout) findView(R.id.active_booking_instructions_container);
		mPaymentContainer = (LinearLayout) findView(R.id.active_booking_payment_container);
		mETAText = (EditText) findView(R.id.active_booking_details_eta_edit);
		mETAContainer = (LinearLayout) findView(R.id.active_booking_details_eta);
		mTotalContainer = (LinearLayout) findView(R.id.active_booking_total_container);
		mInstructionsValues = (TableLayout) findView(R.id.active_booking_instructions);
		mDetailsValues = (TableLayout) findView(R.id.active_booking_details);
		mTotalValues = (TableLayout) findView(R.id.active_booking_totals);
		mSwitchPaymentButton = (Button)findView(R.id.active_booking_payment_switch);
		mCollectText = (TextView)findView(R.id.active_booking_payment_collect);
		mFareEditText = (PriceEditText)findView(R.id.active_booking_payment_fare);
		mExtrasEditText = (PriceEditText)findView(R.id.active_booking_payment_extras);
		mExtrasEditorText = (EditText)findView(R.id.active_booking_payment_extras_editor);
		mTollEditText = (PriceEditText)findView(R.id.active_booking_payment_toll);
		mTipEditText = (PriceEditText)findView(R.id.active_booking_payment_tip);
		mPPLEditText = (EditText)findView(R.id.active_booking_payment_ppl);
		mWaitingEditText = (EditText)findView(R.id.active_booking_payment_waiting);
		mAccountText = (EditText)findView(R.id.active_booking_payment_account);
		mAccountPINText = (EditText)findView(R.id.active_booking_payment_account_pin);
		mVoucherText = (EditText)findView(R.id.active_booking_payment_voucher);
		mVoucherCheckbox = (CheckBox)findView(R.id.active_booking_payment_voucher_check);
		mMileageEditText = (PriceEditText)findView(R.id.active_booking_payment_mileage);
		mEmailText = (EditText)findView(R.id.active_booking_payment_email);
		initializeHints();
		// Get layout boxes & containers references
		mCollectTextBox = (LinearLayout)findView(R.id.active_booking_payment_collect_box);
		mFareEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_fare_box);
		mExtrasEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_extras_box);
		mExtrasEditorTextBox = (LinearLayout)findView(R.id.active_booking_payment_extras_editor_box);
		mTollEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_toll_box);
		mTipEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_tip_box);
		mPPLEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_ppl_box);
		mWaitingEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_waiting_box);
		mWaitingEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_waiting_box);
		mAccountTextBox = (LinearLayout)findView(R.id.active_booking_payment_account_box);
		mAccountPINTextBox = (LinearLayout)findView(R.id.active_booking_payment_account_pin_box);
		mVoucherTextBox = (LinearLayout)findView(R.id.active_booking_payment_voucher_box);
		mVoucherCheckboxBox = (LinearLayout)findView(R.id.active_booking_payment_voucher_check_box);
		mMileageBox = (LinearLayout)findView(R.id.active_booking_payment_mileage_box);
		mEmailEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_email_box);
		// Align layout boxes:
		((ViewGroup)mCollectTextBox.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A null collect box is treated like a parent that has not been measured yet.
				int layoutWidth = mCollectTextBox != null ? ((ViewGroup)mCollectTextBox.getParent()).getWidth() : 0;
				// Before the first measure the parent width is 0. Sizing then would make every box
				// zero wide, so this pass is skipped and the next one does the work.
				if (layoutWidth == 0) {
					// Called before properly initiated, ignore and wait for next try
					return;
				}
				
				// Collect and email take the full width, so each one gets a row to itself.
				if (mCollectTextBox != null) mCollectTextBox.setLayoutParams(new FlowLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Two-thirds plus one-third is .99 of the width, and the int cast rounds down, so
				// a pair never exceeds the parent. For example, at 600 px the pair is 396 + 198 =
				// 594, and three one-third boxes are also 594.
				if (mFareEditTextBox != null) mFareEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .66), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mExtrasEditTextBox != null) mExtrasEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mTollEditTextBox != null) mTollEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mTipEditTextBox != null) mTipEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mPPLEditTextBox != null) mPPLEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mWaitingEditTextBox != null) mWaitingEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mAccountTextBox != null) mAccountTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .66), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mAccountPINTextBox != null) mAccountPINTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mVoucherTextBox != null) mVoucherTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mVoucherCheckboxBox != null) mVoucherCheckboxBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mMileageBox != null) mMileageBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mEmailEditTextBox != null) mEmailEditTextBox.setLayoutParams(new FlowLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});
				
		// Attach click listeners:
		mInstructionsButton = (Button) findView(R.id.active_booking_instructions_button);
		mInstructionsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().showView((short) 0);
			}
		});
		mMadeContactJobCompleteButton = (Button) findView(R.id.active_booking_details_madecontact_button);
		mMadeContactJobCompleteButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				// With no booking there is nothing to report or finish.
				if (mBooking == null) return;
				// Log arrived clicked event:
				if (Service().getAppAnalytics() != null) {
					Service().getAppAnalytics().arrivedClickedEvent();
					Service().getAppAnalytics().reportBookingId(Integer.toString(mBooking.getRequestId()));
				}
				// With a fixed fare before POB, hand the fare to the meter
				if (isMeterFixedFareBeforePOB()) {
					belroNexMeterManager.getInstance().setFixedFare(mBooking.getPayment().getPrice());
					return;
				}
				View().finishBooking(false,true);
			};
		});
		mInfoButton = (Button) findView(R.id.active_booking_details_info_button);
		mInfoButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				if (Service().getAppAnalytics()!=null)
				{
					Service().getAppAnalytics().infoClickedEvent();
				}
				// The info event is logged before this check, so clicks are counted even when no
				// booking is loaded.
				if (mView.get().mBooking == null) return;
				mView.get().showView((short) 1);
			};
		});
		mFreeButton = (Button) findView(R.id.active_booking_details_free_button);
		mFreeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().free();
			};
		});
		// Every initialize starts with free availability off.
		mCurrentFreeAvailability = false;
		// Sets up the panic functionality.
		Button button = (Button) findView(R.id.active_booking_details_panic_button);
		// The panic button is wired by PanicUseCase and not through a click listener in this view.
		mPanicUsecase = new PanicUseCase(Service(), button);

		mOptionsButton = (Button) findView(R.id.active_booking_details_options_button);
		mOptionsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				if (Service().getAppAnalytics()!=null)
				{
					Service().getAppAnalytics().activeBookingOptionsClickedEvent();
				}
                if (mView.get().Service() == null) return;
                // mBooking is passed as it stands and may be null here.
                mView.get().Service().showActiveBookingOptionsView(mView.get().mBooking);
			};
			
		});
		mBackButton = (Button) findView(R.id.active_booking_payment_back);
		mBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().onBackPressed();
			};
		});
		mPaymentNextButton = (Button) findView(R.id.active_booking_payment_next);
		mPaymentNextButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().paymentNext(false);
			}
		});
		mTotalCreditcardButton = (Button) findView(R.id.active_booking_total_creditcard);
		mTotalCreditcardButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().proccedCashCard(false);
			}
		});
		mTotalSignatureButton = (Button) findView(R.id.active_booking_total_signature);
		mTotalSignatureButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().proccedAccount(false);
			}
		});
		mSwitchPaymentButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().switchPayment();
			}
		});
		mBackTotalButton = (Button) findView(R.id.active_booking_total_back);
		mBackTotalButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().onBackPressed();
			};
		});
		// One FareCalculator is shared by this view, the meter view and the notifier view, so all
		// three work from the same fare state.
		mCalculator = new FareCalculator(true,Service());
		mDistanceCalculator = new DistanceCalculator(Service());
		// Without a PIMManager instance this view is never registered for payment callbacks.
		if (PIMManager.getInstance() != null) PIMManager.getInstance().addPaymentListener(this);
		// The factory may have no meter view. In that case it is neither initialized nor given the
		// calculator.
		ActiveBookingMeterView meterView = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
		if (meterView!=null)
		{
			meterView.initialize();		
			meterView.setCalculator(mCalculator);
		}
		// The notifier view is created here, not taken from ViewFactory, and is given the same
		// calculator.
		mMeterNotifierView = new ActiveBookingNotificationMeterView(getContext(), Service());
		mMeterNotifierView.initialize();
		mMeterNotifierView.setCalculator(mCalculator);
		// Each drawable cycles between two theme attributes, so the flashing colours follow the
		// active theme.
		mPOBDrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_pob_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_pob_transition2))
		});
		mInfoDrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition2))
		});
		mETADrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_eta_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_eta_transition2))
		});
		mEtaButton = (Button) findView(R.id.active_booking_details_eta_button);
		mEtaButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().showETA();
			};
		});
		mSaveButton = (Button) findView(R.id.active_booking_details_eta_ok);
		mSaveButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().saveETA();
			}
		});
		mCancelButton = (Button) findView(R.id.active_booking_details_eta_cancel);
		mCancelButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().hideETA();
			}
		});
		mMinusWaittimeButton = (ImageButton) findView(R.id.active_booking_details_eta_minus);
		mMinusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				// ETA changes in steps of one in either direction. The range is left to
				// incrementETA.
				mView.get().incrementETA(-1);
			};
		});
		mPlusWaittimeButton = (ImageButton) findView(R.id.active_booking_details_eta_plus);
		mPlusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().incrementETA(+1);
			}
		});
		// GPS work is posted to the same looper as ETA work.
		mGPSHandler = new Handler(getPostLooper()); 		
		// From here GPS actions reach mGPSRunnable, and meter events reach this view.
		Service().GPS().addActionListener(mGPSRunnable);
		belroNexMeterManager.addListener(this);
		mFieldsListView = (RecyclerView) findViewById(R.id.active_booking_payment_fields);
		mFieldsAddaper = new AccountFiledsAdapter();
		// The layout manager is built with the application context rather than this view's
		// context.
		LinearLayoutManager manager = new LinearLayoutManager(Service().getApplicationContext());
		mFieldsListView.setLayoutManager(manager);
		mFieldsListView.setAdapter(mFieldsAddaper);
		mExtrasEditorText.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				View().openExtrasEditor();
			};
		});
		// Without focus, a tap does not open the keyboard for typing. The click listener above
		// opens the extras editor instead.
		mExtrasEditorText.setFocusable(false);
		mReloadButton = (Button) findViewById(R.id.active_booking_reload);
		mReloadButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().reloadBooking();
			};
		});
	}
}
