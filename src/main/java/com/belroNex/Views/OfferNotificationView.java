/*
 * Shows an incoming offer in one of two layouts chosen by the preferred accept type: one large
 * accept button that carries the offer text, or a text block with separate accept and decline
 * buttons. setOffer switches to the active layout, picks a background and text colour from the
 * offer's theme or from job or offer defaults, and renders three offer lines as HTML. Accept and
 * decline disable their button, stop the activity's offer no-action handling and call the API. On
 * the UI thread they then clear the current offer and either return to the previous view or report
 * an error. onInitialize binds every widget, so it must run before setOffer or any click.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Theme;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.AutoFitButton;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.domain.offer.AcceptType;

public class OfferNotificationView extends belroNexBaseView {

	private AutoFitButton mAcceptButton;
	private Button mDeclineButton;
	private Button mButtonsAcceptButton;
	private Button mButtonsDeclineButton;
	private TextView mButtonsInfo;
	private ScrollView mAcceptButtonBox;

	private ViewGroup mBigButtonGroup;
	private ViewGroup mButtonsGroup;
	
	/**
	 * Offer last passed to setOffer; accept and declineCall send its ID, and decline reads its
	 * workflow type.
	 */
	private Offer mOffer;

	public OfferNotificationView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.offer_notification);
		
		mBigButtonGroup = (ViewGroup)findView(R.id.offer_notification_big_button_box);
		mButtonsGroup = (ViewGroup)findView(R.id.offer_notification_buttons_box);
		
		mDeclineButton = (Button) findView(R.id.offer_notification_decline_button);
		mDeclineButton.setOnClickListener(new WeakOnClickListener<OfferNotificationView>(this){
			public void onClick(View v) {
				View().decline();
			}});

		mAcceptButton = (AutoFitButton) findView(R.id.offer_notification_accept_button);
		mAcceptButtonBox = (ScrollView) findView(R.id.offer_notification_accept_button_box);
		// One-shot listener: the box height is only known after the first layout pass, so the
		// accept button's minimum height is set then.
		mAcceptButtonBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mAcceptButtonBox.getLayoutParams();
				// stretch the accept button to the box height once it is measured
				mAcceptButton.setMinHeight(mAcceptButtonBox.getMeasuredHeight());
		    	// Removing the listener means later size changes of the box do not update the
		    	// button's minimum height.
		    	mAcceptButtonBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }});
		mAcceptButton.setOnClickListener(new WeakOnClickListener<OfferNotificationView>(this){
			public void onClick(View v) {
				View().accept();
			}});

		mButtonsInfo = (TextView)findView(R.id.offer_notification_buttons_info);
		mButtonsAcceptButton = (Button) findView(R.id.offer_notification_buttons_accept_button); 
		mButtonsAcceptButton.setOnClickListener(new WeakOnClickListener<OfferNotificationView>(this){
			public void onClick(View v) {
				View().accept();
			}});
		mButtonsDeclineButton = (Button)findView(R.id.offer_notification_buttons_decline_button);
		mButtonsDeclineButton.setOnClickListener(new WeakOnClickListener<OfferNotificationView>(this){
			public void onClick(View v) {
				View().decline();
			}});
	}
	
	/**
	 * Only the accept button of the layout that the current accept-type preference selects is
	 * touched; the other layout's button keeps its state.
	 */
	private void enableAccept(boolean enabled){
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) mAcceptButton.setEnabled(enabled);
		else mButtonsAcceptButton.setEnabled(enabled);
	}
	
	private void enableDecline(boolean enabled){
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) mDeclineButton.setEnabled(enabled);
		else mButtonsDeclineButton.setEnabled(enabled);
	}
	
	/**
	 * The button stays disabled until the API callback re-enables it, which blocks repeated
	 * accepts while a request is pending.
	 */
	private void accept(){
		enableAccept(false);
		if 	(Service()!= null) {
			Service().stopOfferNoAction();
			// Sends the offer ID, a fixed 0 and the activity's booked state; the response arrives
			// off the UI thread, so the handling is posted back to it.
			Service().API().accept(mOffer.getID(), 0, Service().isBooked(), R.string.loader_default_title, new WeakResponseRunnable<Driver,OfferNotificationView>(this) {
				public void run(final APIResponse<Driver> result) {
					OfferNotificationView.this.Service().runOnUiThread(new WeakRunnable<OfferNotificationView>(mParent.get()) {
						@Override
						public void run() {
							OfferNotificationView.this.Service().clearCurrentOffer();
					        // A null or failed response shows the error and returns to the
					        // previous view. Success with at least one booking plays the "success"
					        // alert with 500 and 200 and leaves this view shown. Success with no
					        // bookings just returns to the previous view.
					        if (result == null || !result.succeded())
					        {
					        	OfferNotificationView.this.Service().showError(result);
					            OfferNotificationView.this.Service().showPreviousView(OfferNotificationView.class);
					        }
					        else
					        {
					        	if (result.getResponse() != null && result.getResponse().getBookings()!= null && result.getResponse().getBookings().length > 0){
									OfferNotificationView.this.Service().AlertManager().alert("success", 500, 200);
								} else
									OfferNotificationView.this.Service().showPreviousView(OfferNotificationView.class);
					        }
					        // Runs on every outcome, so accept is usable again whether the call
					        // failed or succeeded.
					        mParent.get().enableAccept(true);
						}});
			}});
		}
	}
	
	protected void decline(){
		if 	(Service()!= null){
			enableDecline(false);
			// The confirmation is used only for a workflow type exactly equal to "JOB"
			// (case-sensitive here, unlike setOffer) when the pushed config has non-empty job
			// decline text; any other offer declines at once.
			if ((mOffer.getWorkflow() != null)&&(mOffer.getWorkflow().getType() != null)&&(mOffer.getWorkflow().getType().equals("JOB"))&&(Service().PushedConfig().getJobDecline()!=null)&&(Service().PushedConfig().getJobDecline().length()>0)) {
				new AlertDialog.Builder(Service())
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.offer_notification_decline_title)
					.setMessage(Service().PushedConfig().getJobDecline())
					.setPositiveButton(R.string.offer_notification_decline_ok,
						new WeakDialogInterfaceOnClickListener<OfferNotificationView>(this) {
							public void onClick(DialogInterface dialog, int which) {
								View().declineCall();
							}
						}
					)
					.setNegativeButton(R.string.offer_notification_decline_cancel,
						new WeakDialogInterfaceOnClickListener<OfferNotificationView>(this) {
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling only re-enables decline; nothing is sent and
								// no-action handling was never stopped.
								View().enableDecline(true);
							}
						}
					)
					.show();
				// Returning here keeps declineCall from running until the dialog's positive button
				// is pressed.
				return;
			}
			declineCall();
		}
	}
	
	protected void declineCall() {
		if 	(Service()!= null) {
			// No-action handling is stopped before the request and restarted below only if the
			// decline fails.
			Service().stopOfferNoAction();
			Service().API().decline(mOffer.getID(), 0, R.string.loader_default_title, new WeakResponseRunnable<Driver, OfferNotificationView>(this) {
				public void run(final APIResponse<Driver> response) {
					// The response is handed to the runnable as its data and read back as mData on
					// the UI thread.
					mParent.get().Service().runOnUiThread(new WeakRunnable<OfferNotificationView>(mParent.get(),response) {
						@Override
						public void run() {
					        APIResponse<Driver> result = (APIResponse<Driver>) mData;
					        mParent.get().Service().clearCurrentOffer();
					        // On failure the offer is still cleared and the view still closes, but
					        // no-action handling restarts and the error is shown.
					        if (result == null || !result.succeded()) {
					        	OfferNotificationView.this.Service().startOfferNoAction();
					        	mParent.get().Service().showError(result);
					        }
					        // Unlike accept, decline always leaves this view, whatever the result.
					        mParent.get().Service().showPreviousView(OfferNotificationView.class);
					        mParent.get().enableDecline(true);
						}});
			}});
		}
	}
	
	public void setOffer(Offer offer) {
		// Resets group visibility and button enabled state before new content is filled in, even
		// when the activity is missing.
		enableInterface();
		if (Service() != null) Service().startAutoAdjustBrightness();

		mOffer = offer;
		// The offer is stored even without an activity, but no content is filled in then.
		if (Service() == null)
			return;
		if (mOffer!=null) {
			boolean disableDecline = false;
			Drawable background = null;
			ColorStateList textColor = null;
			String themeName = mOffer.getTheme();
			Theme theme = ClientConfig.getInstance().getTheme(themeName);
			
			if (theme!=null) {
				background = theme.getDrawable();
				textColor = theme.getTextColor();
			}
			// disableDecline is only set in this fallback branch, so a JOB offer whose theme
			// supplies a drawable keeps decline visible; for example, a theme with a non-null
			// drawable leaves disableDecline false.
			if (background == null) {
				// Unlike decline, this match ignores case, so "job" also selects the job
				// background.
				if ((mOffer.getWorkflow() != null) && (mOffer.getWorkflow().getType()!=null) && (mOffer.getWorkflow().getType().compareToIgnoreCase("JOB")==0)) {
					disableDecline = ClientConfig.getInstance().getJobOfferDeclineDisabled();
					background = getContext().getResources().getDrawable(getThemeResourceId(R.attr.job_background));
				}
				else {
					background = getContext().getResources().getDrawable(getThemeResourceId(R.attr.offer_background));
				}
			}
			if (textColor == null) textColor = getContext().getResources().getColorStateList(R.color.offer_detail_label);
			// Lines "A", "B" and "C" give "A<br/>B<br/>C", which Html.fromHtml renders as three
			// lines.
			String text = mOffer.getLine1()+"<br/>";
			text += mOffer.getLine2()+"<br/>";
			text += mOffer.getLine3();
			fillInterface(background,textColor,text,disableDecline);
		} else {
			// placeholder content shown when there is no offer
			fillInterface(getContext().getResources().getDrawable(getThemeResourceId(R.attr.job_background)),
					getContext().getResources().getColorStateList(R.color.offer_detail_label),
					"test<br/>line1<br/>line2<br/>",
					false);
		}
	}
	
	/**
	 * The accept-type preference selects the target. In the Default layout the background goes on
	 * the scroll box and the colour and text on the accept button. In the other layout the
	 * background goes on the buttons group, the colour on its accept button and the text on the
	 * info view.
	 */
	private void fillInterface(
			Drawable background,
			ColorStateList textColor,
			String text,
			boolean disableDecline
	) {
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			mDeclineButton.setVisibility(disableDecline?View.GONE:View.VISIBLE);
		
			//background
			if (background!=null) mAcceptButtonBox.setBackgroundDrawable(background);
			//text color
			if (textColor!=null) mAcceptButton.setTextColor(textColor);
			//text
			mAcceptButton.setText(text == null ? "" :  Html.fromHtml(text));
			
			mAcceptButton.invalidate();
			mAcceptButtonBox.invalidate();
		}
		else {
			mButtonsDeclineButton.setVisibility(disableDecline?View.GONE:View.VISIBLE);
			//background
			if (background!=null) mButtonsGroup.setBackgroundDrawable(background);
			//text color
			if (textColor!=null) mButtonsAcceptButton.setTextColor(textColor);
			//text
			mButtonsInfo.setText(text == null ? "" :  Html.fromHtml(text));
			
			mButtonsInfo.invalidate();
			mButtonsGroup.invalidate();
		}
	}
	
	/**
	 * Shows exactly one of the two groups, then re-enables the Default layout's accept and decline
	 * buttons regardless of the active type.
	 */
	private void enableInterface(){
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			mBigButtonGroup.setVisibility(VISIBLE);
			mButtonsGroup.setVisibility(GONE);
		}else {
			mBigButtonGroup.setVisibility(GONE);
			mButtonsGroup.setVisibility(VISIBLE);
		}
		
		mDeclineButton.setVisibility(VISIBLE);
		mDeclineButton.setEnabled(true);
		mAcceptButton.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// back press is ignored
	}

	@Override
	public int getPrioriy() {
		return 3;
	}

	/**
	 * Listeners on all four buttons are detached before their references are dropped. The info
	 * view and groups are left as they are, and the base class is torn down last.
	 */
	@Override
    public void onDestroy() {
		if (mAcceptButton != null) mAcceptButton.setOnClickListener(null);
		mAcceptButton = null;
		if (mDeclineButton != null) mDeclineButton.setOnClickListener(null);
		mDeclineButton = null;
		if (mButtonsAcceptButton != null) mButtonsAcceptButton.setOnClickListener(null);
		mButtonsAcceptButton = null;
		if (mButtonsDeclineButton != null) mButtonsDeclineButton.setOnClickListener(null);
		mButtonsDeclineButton = null;
		
		mOffer = null;
		super.onDestroy();
	}
}
