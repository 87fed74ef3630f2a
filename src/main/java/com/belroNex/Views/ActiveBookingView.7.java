package com.belroNex.Views;
import android.content.DialogInterface;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.booking.model.BookingStatus;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
	private long mAutoArriveTimestamp;
	private FareCalculator mCalculator;
	belroNexActivity.ShowBookingForm mData;
	private DistanceCalculator mDistanceCalculator;
	private ActiveBookingNotificationMeterView mMeterNotifierView;
	private Booking mBooking = null;
	private String mComment = null;

    /**
     * Handles the made-contact reply. The meter events queue is released and the complete button
     * re-enabled on success and on failure, so neither stays blocked after an error.
     */
    private void madecontactResponse(APIResponse<Booking> response)
    {
        // Captured once so every step below works on the booking that was active when the reply
        // arrived, even if mBooking changes meanwhile.
        final Booking mOldBooking = mBooking;
        if (response != null && response.succeded() && response.getResponse() != null)
        {
            // Keeps an arrived location that is already set; the GPS fix is used only when none
            // was recorded.
            if (Service().getActiveRequest().getArrivedLocation() == null)
            {
                Service().getActiveRequest().setArrivedLocation(Service().GPS().getLastLocation());
            }
            
            if (mOldBooking != null)
            {
                mAutoArriveTimestamp = 0;
                mOldBooking.setStatus(response.getResponse().getStatus());
                mOldBooking.setContactDate(response.getResponse().getContactDate());
                mOldBooking.setArriveDate(response.getResponse().getArriveDate());
                mOldBooking.setPickupOrder(response.getResponse().getPickupOrder());
                
                if(mCalculator != null 
            			&& mCalculator.isMeter()
            			&& mCalculator.getCurrentMeterData() != null)
            	{
                	// Copied before createBooking so the stored booking keeps the meter's external
                	// trip id.
                	response.getResponse().setExternalTripId(mCalculator.getCurrentMeterData().ExternalTripId);
            	}
                
                belroNexDatabase.getInstance().createBooking(response.getResponse());
                if (mOldBooking.shouldStartEnabled() && mCalculator != null)
                {
                	mCalculator.Start(mOldBooking);
                	
                	// StartJob runs only if Start left the calculator stopped and the booking is
                	// dropping off or is not the first pickup (pickup order above 1).
                	if(!mCalculator.isStarted() && 
                			( BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mOldBooking.getStatus())||  mOldBooking.getPickupOrder() > 1))
                	{
                		mCalculator.StartJob();
                	}
                }
                
                if(mOldBooking != null && mOldBooking.getMeterEnabled() && mCalculator != null)
                {
                	// Extras go to the meter only in HIRED, POB, PAYMENT or PAUSED state and only
                	// when the extras list has at least one entry.
                	if(mCalculator != null 
	                			&&
                				mCalculator.isMeterAvailable() 
                					&& 
                				belroNexMeterManager.getInstance() != null 
                					&& 
                				(belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED
                					|| 
                				 belroNexMeterManager.getInstance().getState() == belroNexMeterState.POB
                				 		||
                				 belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAYMENT
                				 		||
                				 belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAUSED)
	                 	&& mCalculator.getExtrasList() != null
	                 	&& mCalculator.getExtrasList().length > 0)
                	{
                		belroNexMeterManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mOldBooking.getSegment(), mCalculator.getExtrasList()));
                	}
                	
                	// PIM is told about extras whatever the meter state or list length.
                	if(PIMManager.getInstance() != null)
                	{
                		PIMManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mOldBooking.getSegment(), mCalculator.getExtrasList()));
                	}
                	
                	showMeterNotifier(false);
                	
                	Service().showActiveBookingMeterView();
                }
                else if (mDistanceCalculator != null)
                {
                	mDistanceCalculator.Start(mOldBooking);
                }
            }
            
            populateDetails();
        }
        else
        {
            Service().showError(response);
        }

        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        System.out.println("RELEASING MADE CONTACT");
        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        // Runs on both paths so meter events queued behind made contact are not held.
        if(MeterEventsQueue.getInstance() != null)
            MeterEventsQueue.getInstance().release();
        
        enableCompleteButton(true);
        
        // Shared bookings print or offer a receipt, resume the job without capture and return to
        // the previous view unless the meter view is already showing.
        if(mOldBooking != null && mOldBooking.isShared())
        {
        	print(false, mOldBooking, null);
        	
        	if (mCalculator != null)
        	{
        		mCalculator.setCapture(false);
        		mCalculator.ResumeJob();
        	}
        	
        	showMeterNotifier(false);
        	
			showView((short) 0);
    		
    		if (Service() != null && !Service().isMeterActiveView())
    		{
    			Service().setDisableShowMeterTimer(false);
    			Service().showPreviousView(com.belroNex.Views.ActiveBookingMeterView.class, com.belroNex.Views.ActiveBookingView.class);
    		}
        }
    }
    
    // skipPrompt prints straight away; otherwise the driver is asked unless auto receipts are on
    private void print(final boolean skipPrompt, final Booking mOldBooking, final Runnable onReceiptPrintComplete)
    {
    	// Nothing is printed without a booking, service or printer, or for a prepaid booking, but
    	// the callback still runs so the caller's next step is not lost.
    	if (mOldBooking == null || Service() == null || !Service().hasPrinter() || mOldBooking.getPaymentPrepaid())
    	{
    		if (onReceiptPrintComplete != null)
    		{
    			onReceiptPrintComplete.run();
    		}
    		
    		return;
    	}
    	
    	if (skipPrompt || ClientConfig.getInstance().getAutoReceipt())
    	{
    		// The callback runs right after the print call; it is not tied to the receipt
    		// finishing.
    		Service().printReceipt(mOldBooking.getID());
 
    		if (onReceiptPrintComplete != null)
    		{
    			onReceiptPrintComplete.run();
    		}
    	}
    	else
    	{
    		new belroNexAlertDialog(Service()).setCancelable(false)
    			.setIcon(android.R.drawable.ic_dialog_info)
    			.setTitle(com.belroNex.DriverMC.R.string.active_booking_print_title)
    			.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_print_YES, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, onReceiptPrintComplete)
    			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
			    		View().Service().printReceipt(mOldBooking.getID());
			    		
			    		// mData holds onReceiptPrintComplete, so both buttons continue the flow
			    		// after the driver chooses.
			    		Runnable mData = (Runnable) this.mData;
				
						if (mData != null)
						{
							mData.run();
						}
					}
    			})
    			.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_print_NO, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, onReceiptPrintComplete)
    			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Runnable mData = (Runnable) this.mData;
							
						if (mData != null)
						{
							mData.run();
						}
					}
    			})
    			.show();
    	}
    }
    
    /**
     * Runs on the UI thread. The notifier shows only when the calculator is available and hide is
     * false; otherwise it is hidden.
     */
    public void showMeterNotifier(final boolean hide)
    {
    	Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this)
    	{
			@Override
			public void run()
			{
				if (mMeterNotifierView != null )
				{
					if (mCalculator.isAvailable() && !hide)
					{
						mMeterNotifierView.showView();
						mMeterNotifierView.show();
					}
					else
					{
						mMeterNotifierView.hide();
					}
				}
				
				// In landscape the same show or hide is applied on the meter view.
				if(PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE)
				{
					ActiveBookingMeterView meterView = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
					if(meterView != null)
					{
						if (mCalculator.isAvailable() && !hide)
						{
							meterView.showNotification(mMeterNotifierView);
						}
						else
						{
							meterView.hideNotification(mMeterNotifierView);
						}
					}
				}
			}
    	});
    }

    /**
     * Sends arrived and handles the reply on the UI thread. The complete button is re-enabled
     * whether the call succeeds or fails.
     */
    protected void arrived(final boolean bypassRules)
    {
    	if (mBooking != null && Service() != null)
    	{
    		Service().API().arrived(mBooking.getID(), mAutoArriveTimestamp, mBooking.getCallLogs(getContext()), bypassRules,
    			com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingView>(this)
    		{
    			@Override
    			public void run(final APIResponse<Booking> response)
    			{
    				mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
    				{
    					@SuppressWarnings("unchecked")
    					@Override
    					public void run()
    					{
    						final APIResponse<Booking> arrivedResponse = (APIResponse<Booking>) mData;
    						if (arrivedResponse != null && arrivedResponse.succeded())
    						{
    							// Unlike made contact, a successful arrived always overwrites the
    							// arrived location with the latest GPS fix.
    							ActiveBookingView.this.Service().getActiveRequest().setArrivedLocation(ActiveBookingView.this.Service().GPS().getLastLocation());
    							
    							if (arrivedResponse.getResponse() != null)
    							{
    								ActiveBookingView.this.mAutoArriveTimestamp = 0;
    								mParent.get().mBooking.setStatus(arrivedResponse.getResponse().getStatus());
    								mParent.get().mBooking.setArriveDate(arrivedResponse.getResponse().getArriveDate());
    								
    								if (ActiveBookingView.this.mCalculator != null
    										&& ActiveBookingView.this.mCalculator.isMeter()
    										&& ActiveBookingView.this.mCalculator.getCurrentMeterData() != null)
    								{
    									arrivedResponse.getResponse().setExternalTripId(ActiveBookingView.this.mCalculator.getCurrentMeterData().ExternalTripId);
    								}
    								
    								belroNexDatabase.getInstance().createBooking(arrivedResponse.getResponse());
    								
    								if (mParent.get().mBooking != null
    										&& mParent.get().mBooking.shouldStartEnabled()
    										&& mParent.get().mCalculator != null)
    								{
    									mParent.get().mCalculator.Start(mParent.get().mBooking);
    									// Waiting time is stopped once the calculator has been
    									// started for this booking.
    									mParent.get().mCalculator.stopPOBWaitTime();
    								}
    								
    								if (arrivedResponse.getResponse().getSms() != null)
    								{
    									arrivedResponse.getResponse().getSms().send(ActiveBookingView.this.mService.get());
    								}
    								
    								mParent.get().populateDetails();
    								mParent.get().stopETASound();
    								mParent.get().showMeterNotifier(false);
    								
    								if (mParent.get().mCalculator != null && mParent.get().mCalculator.isAvailable())
    								{
    									mParent.get().Service().showActiveBookingMeterView();
    								}
    								
    								// With an enabled meter already in HIRED state, made contact
    								// is sent at once and its reply releases the queue. Otherwise
    								// the queue is released here.
    								if (mParent.get().mCalculator != null
    										&& mParent.get().mCalculator.isMeter()
    										&& mParent.get().mCalculator.isMeterEnabled()
    										&& belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED)
    								{
    									ActiveBookingView.this.madecontact(bypassRules);
    								}
    								else if (MeterEventsQueue.getInstance() != null)
    								{
    									System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    									System.out.println("RELEASING ARRIVED");
    									System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    									MeterEventsQueue.getInstance().release();
    								}
    							}
    						}
    						else
    						{
    							mParent.get().Service().showError(arrivedResponse);
    						}
    						
    						ActiveBookingView.this.enableCompleteButton(true);
    					}
    				});
    			}
    		});
    	}
    }

    /**
     * Card entry path: no signature or SMS number, no auto-complete, and CardView as the source
     * view.
     */
    private void processPayment(String Account1, double Account1Payment, double tip, double rate, String extras, int extrasType, int waittime, String Account2, String Account2CVV, String Expiry, String Address, String Postcode, long id, boolean manual, boolean fullSettle, int paymentType, ResponseRunnable<Payment> callback)
    {
    	processPayment(null, Account1, Account1Payment, tip, rate, extras, extrasType, waittime, Account2, Account2CVV, Expiry, Address, Postcode, id, manual, fullSettle, false, paymentType, null, callback, CardView.class);
    }
    
    /**
     * For invoice payments whose config asks for a payment comment, the driver confirms first. OK
     * opens the comment view and then pays with GeneralCommentView as the source. Cancel pays with
     * no comment. Every other payment goes straight on.
     */
    private <E extends belroNexBaseView> void processPayment(byte[] signature, String Account1, double Account1Payment, double tip, double rate, String extras, int extrasType, int waittime, String Account2, String Account2CVV, String Expiry, String Address, String Postcode, long id, boolean manual, boolean fullSettle, boolean autoComplete, int paymentType, String smsNumber, ResponseRunnable<Payment> callback, Class<E> from )
    {
    	hideKeybord();
    	// All arguments are bundled so the dialog listeners can pass them on later.
    	final PaymentCall pending = new PaymentCall(signature, Account1, Account1Payment, tip, rate, extras, extrasType, waittime, Account2, Account2CVV, Expiry, Address, Postcode, id, manual, fullSettle, autoComplete, paymentType, smsNumber, callback, from);

        final Booking booking = mBooking;
        if (booking != null && booking.getConfig().getPaymentComment() && booking.isInvoicePayment())
        {
        	final WeakDialogInterfaceOnClickListener onOkClickListener = new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, pending)
        	{		
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					mView.get().Service().showGeneralCommentView(true, true, new CommentRunnable<ActiveBookingView>(mView.get(), mData)
					{
						@Override
						public void setComment(String comment)
						{
							final PaymentCall mData = (PaymentCall) this.mData;
							mParent.get().mComment = comment;
							mData.from = GeneralCommentView.class;
				            mParent.get().processPaymentCall(mData);
						}
					});
				}
			};
								
        	final WeakDialogInterfaceOnClickListener onCancelClickListener = new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, pending)
        	{			
        		@Override
        		public void onClick(DialogInterface dialog, int which)
        		{
        			final PaymentCall mData = (PaymentCall) this.mData;
					
					mView.get().mComment = null;
        			mView.get().processPaymentCall(mData);
        		}
        	};
			
			// The confirm dialog is built on the UI thread.
			Service().runOnUiThread(new Runnable()
			{					
				@Override
				public void run()
				{
					new belroNexAlertDialog(Service()).setCancelable(false)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_title)
				        .setMessage(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_message)
						.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_ok, onOkClickListener)
						.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_cancel, onCancelClickListener)
						.show();
				}
			});
        }
        else
        {
        	// Cleared so a comment from an earlier payment is not sent with this one.
        	mComment = null;
            processPaymentCall(pending);
        }
    }
    
	private <E extends belroNexBaseView> void processPaymentCall(final PaymentCall call)
	{
		// Run the payment only once pending transactions have been dealt with
		ensureTransactions(new WeakRunnable<ActiveBookingView>(this, call)
		{
			@Override
			public void run()
			{
				final PaymentCall mData = (PaymentCall) this.mData;
				ActiveBookingView.this.processPaymentCallInternal(mData);
			}		
		});
	}
    
    private <E extends belroNexBaseView> void processCashPayment(boolean manual)
    {
    	hideKeybord();
        // Calls processPaymentCall directly, so cash payments never get the invoice comment
        // prompt.
        processPaymentCall(new PaymentCall(null, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, 0, false, manual, false, 0, null, null, null));
    }
    
    public void processSMSPayment(final String smsNumber, ResponseRunnable<Payment> callback)
    {
    	hideKeybord();
    	// The SMS payment has no source view and a booking id of 0.
    	processPayment(null, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, 0, false, false, false, 0, smsNumber, callback, null);
    }
    

    private <E extends belroNexBaseView> void processPayment(byte[] signature, long id, boolean manual, Class<E> from)
    {
    	processPayment(signature, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, id, false, manual, false, 0, null, null, from);
    }
    
    private <E extends belroNexBaseView> void processPayment(byte[] signature, boolean manual, Class<E> from)
    {
        // The signature payment passes a booking id of 0.
        processPayment(signature, 0, manual, from);
    }
}
