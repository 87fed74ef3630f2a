/*
 * Builds the home options menu as a grid of icon tiles, where each OptionItem pairs a theme icon
 * and a label with a WeakRunnable that asks the hosting activity to open another screen.
 * onInitialize adds the tiles in a fixed order and includes the optional ones only when
 * ClientConfig enables them. It then pads the last row and sends each grid tap to the tapped
 * item's callback. Later, setStatus adjusts the tiles from the driver's status, and the
 * destination request tile either opens the request screen or removes an active request through
 * the API.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.DestinationRequest;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.Entities.settings.optional.Screen;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.HomeOptionsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.domain.driver.model.DriverStatus;

public class HomeOptionsView extends belroNexBaseView 
{
    /**
     * The grid and back button are looked up in onInitialize and nulled in onDestroy, so they can
     * only be used between those two calls.
     */
    GridView    mGrid;
    Button      mBackButton;
    
    /**
     * Adapter that backs the grid; tiles appear in the order they are added, filling each row
     * before the next.
     */
    private HomeOptionsAdapter   mOptions;
    /**
     * Items kept in fields are the ones that setStatus changes or onDestroy releases; tiles built
     * as local variables are reachable only through the adapter.
     */
    OptionItem           mBids;
    OptionItem           mDestinationRequest;
    OptionItem           mEarnings;
    OptionItem           mBookings;
    OptionItem           mDevices;
    OptionItem           mBase;
    OptionItem           mMessages;
    OptionItem           mZones;
    OptionItem           mMap;
    OptionItem           mAccessibility;
    
    /**
     * Mirrors the flag last passed to setStatus, meaning the driver has an active destination
     * request; it decides whether a tap on that tile removes the request or opens the request
     * screen.
     */
    private boolean      mDestinationRequestEnabled;
    
    public HomeOptionsView(Context context, belroNexActivity service) 
    {
        super(context, service);
    }

    @Override
    public void onInitialize() 
    {
        setContentView(R.layout.home_options);

        mGrid = (GridView)findViewById(R.id.home_options_grid);
        // Uses 5 columns in landscape and 3 otherwise, taken from PushedConfig; the padding step
        // below recomputes the same rule, so both must stay in step.
        mOptions = new HomeOptionsAdapter(getContext(), R.layout.home_options_row, PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE ? 5 : 3);

        // The destination request tile exists only when the allowance is positive; otherwise
        // mDestinationRequest stays null and setStatus skips it.
        if(ClientConfig.getInstance().getDestinationRequestAllowance() > 0)
        {
        	mDestinationRequest = new OptionItem(getThemeResourceId(R.attr.tmt), R.string.home_options_destination_request, new WeakRunnable<HomeOptionsView>(this) {
	            @Override
	            public void run() 
	            { 
	            	// Hands off to destinationRequest, which chooses between removing a request
	            	// and opening the request screen.
	            	mParent.get().destinationRequest();
	            }
	        });
        	
        	mOptions.add(mDestinationRequest);
        }
        
        mBookings = new OptionItem(getThemeResourceId(R.attr.bookings), R.string.home_options_bookings, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
                if(mParent.get().Service() != null) mParent.get().Service().showBookingsView(false);
            }
        });
        
        mOptions.add(mBookings);
        
        mBids = new OptionItem(getThemeResourceId(R.attr.bids), R.string.home_options_bids, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
            	// Opens the bids list and passes true as the first argument when the driver is
            	// offline.
            	if(mParent.get().Service() != null) mParent.get().Service().showBidsListView(!mParent.get().Service().isOnline(), HomeView.class, false);
            }
        });

        mOptions.add(mBids);

        OptionItem settings = new OptionItem(getThemeResourceId(R.attr.settings), R.string.home_options_settings, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
                if(mParent.get().Service() != null) mParent.get().Service().showSettingsView();
            }
        });

        mOptions.add(settings);

        mDevices = new OptionItem(getThemeResourceId(R.attr.printer), R.string.home_options_devices, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
                if(mParent.get().Service() != null) mParent.get().Service().showDevicesMenuView(false);
            }
        });

        mOptions.add(mDevices);

        // The tickets tile is added only when tickets are enabled; a tap records an analytics
        // event when analytics exists, then opens the ticket view.
        if(ClientConfig.getInstance().getEnableTickets())
        {
            OptionItem tickets = new OptionItem(getThemeResourceId(R.attr.ticket), R.string.home_options_ticket, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null)
                    {
                        if(Service().getAppAnalytics() != null) Service().getAppAnalytics().ticketOptionClickedEvent();
                        mParent.get().Service().showTicketView(true);
                    }
                }
            });

            mOptions.add(tickets);

        }

        mZones = new OptionItem(getThemeResourceId(R.attr.zones), R.string.home_options_zones, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
                if(mParent.get().Service() != null) mParent.get().Service().showZonesActivity(false, HomeView.class);
            }
        });
        
        mOptions.add(mZones);

        // Tiles guarded by ClientConfig checks, here and below, are left out entirely when
        // disabled, which shifts every later tile one place earlier in the grid.
        if(ClientConfig.getInstance().getEnableClearZones())
        {
            OptionItem clearzones = new OptionItem(getThemeResourceId(R.attr.clearzones), R.string.home_options_clear_zones, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null) mParent.get().Service().showZonesClear();
                }
            });

            mOptions.add(clearzones);
        }

        mMap = new OptionItem(getThemeResourceId(R.attr.map), R.string.home_options_map, new WeakRunnable<HomeOptionsView>(this)
        {
            @Override
            public void run()
            {
                if(mParent.get().Service() != null)
                {
                    // Like the other analytics calls here, the event is skipped when
                    // getAppAnalytics returns null, but the screen still opens.
                    if(Service().getAppAnalytics() != null) Service().getAppAnalytics().mapOptionClickedEvent();
                    mParent.get().Service().showMapView();
                }
            }
        });

        mOptions.add(mMap);

        if(ClientConfig.getInstance().hasCard())
        {
            OptionItem card = new OptionItem(getThemeResourceId(R.attr.credit), R.string.home_options_credit_card, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null)
                    {
                        mParent.get().Service().showCreditcardPaymentView();
                    }
                }
            });

            mOptions.add(card);
        }
        
        // The contact base tile depends on the optional feature being enabled for the home options
        // menu screen specifically.
        if(ClientConfig.getInstance().getOptionalFeature().isShowContactBase(Screen.HOME_OPTIONS_MENU))
        {
            mBase = new OptionItem(getThemeResourceId(R.attr.contactbase), R.string.home_options_contact_base, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run() 
                { 
                    if(mParent.get().Service() != null) mParent.get().Service().showContactBaseView(false);
                }
            });
    
            mOptions.add(mBase);
        }
        
        mMessages = new OptionItem(getThemeResourceId(R.attr.msgs), R.string.home_options_messages, new WeakRunnable<HomeOptionsView>(this) {
            @Override
            public void run() 
            { 
                if(mParent.get().Service() != null) mParent.get().Service().showMessagesView(false);
            }
        });

        mOptions.add(mMessages);

        if(ClientConfig.getInstance().getOptionalFeature().isShowHandbook())
        {
            OptionItem handbook = new OptionItem(getThemeResourceId(R.attr.manual), R.string.home_options_handbook, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null)
                    {
                        if(Service().getAppAnalytics() != null) Service().getAppAnalytics().handbookOptionClickedEvent();
                        mParent.get().Service().showHandbookView();
                    }
                }
            });

            mOptions.add(handbook);
        }  
        
        if(ClientConfig.getInstance().getOptionalFeature().isShowManual())
        {
            OptionItem manual = new OptionItem(getThemeResourceId(R.attr.manual), R.string.home_options_user_manual, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null)
                    {
                        if(Service().getAppAnalytics() != null) Service().getAppAnalytics().manualOptionClickedEvent();
                        mParent.get().Service().showUserManualView();
                    }
                }
            });

            mOptions.add(manual);
        }  
        
        if(ClientConfig.getInstance().getOptionalFeature().isEarnings())
        {
            OptionItem earnings = new OptionItem(getThemeResourceId(R.attr.manual), R.string.home_options_earnings, new WeakRunnable<HomeOptionsView>(this) {
                @Override
                public void run()
                {
                    if(mParent.get().Service() != null)
                    {
                        if(Service().getAppAnalytics() != null) Service().getAppAnalytics().earningsOptionClickedEvent();
                        mParent.get().Service().showEarningsView();
                    }
                }
            });

            mOptions.add(earnings);
        }
        
        // Pad the grid with empty items
        int columns = PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE ? 5 : 3;
        // Fills the last row with blank items so the grid has whole rows. For example, with 3
        // columns and 8 tiles, 8 % 3 = 2, so the loop runs only for i = 2 and adds one blank,
        // giving 9 tiles. A count already divisible by the column count adds nothing.
        if(mOptions.getCount() % columns > 0) for(int i = mOptions.getCount() % columns; i < columns; i ++) mOptions.add(new OptionItem(0, 0, null));
        
        mGrid.setAdapter(mOptions);
        mGrid.setOnItemClickListener(new WeakOnItemClickListener<HomeOptionsView>(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                OptionItem item = View().mOptions.getItem(position);
                // Blank padding items carry a null callback, so a tap on them does nothing.
                if((item != null) && (item.getCallback() != null)) item.getCallback().run();
            }
        });

        mBackButton = findView(R.id.home_options_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<HomeOptionsView>(this) {
            @Override
            public void onClick(View v) 
            {
                View().onBackPressed();
            }
        });        
    }
    
    /**
     * Runs when the destination request tile is tapped. If a request is active, it asks the API to
     * remove it under the default loader title and handles the reply in
     * destinationRequestRemoveResponse. Otherwise it opens the destination request screen. It does
     * nothing when Service() is null.
     */
    private void destinationRequest()
    {
    	if(Service() == null) return;
    	
    	if(Service().getAppAnalytics() != null) Service().getAppAnalytics().destinationRequestOptionClickedEvent();
    	
    	if(mDestinationRequestEnabled)
    	{
    		Service().API().removeDestinationRequest(R.string.loader_default_title, new WeakResponseRunnable<DestinationRequest, HomeOptionsView>(this) {
    			@Override
                public void run(APIResponse<DestinationRequest> event) 
                {
    				mParent.get().destinationRequestRemoveResponse(event);
                }
            });
    		
    		// Returning here stops the request screen from opening while a removal is pending.
    		return;
    	}
    	
    	Service().showDestionationRequestView();  	
    }
    
    /**
     * On success, it decrements the used allocations in ClientConfig, marks the current response
     * as having no active request, and goes back to HomeView. For example, with an allowance of 3,
     * allocations drop from 3 to 2, so setStatus can show the tile again. On failure or a null
     * event, it shows the error instead.
     */
    private void destinationRequestRemoveResponse(APIResponse<DestinationRequest> event)
    {
    	if(Service() == null) return;
    	
    	if ((event != null) && (event.succeded()))
        {
        	ClientConfig.getInstance().setDestinationRequestAllocations(ClientConfig.getInstance().getDestinationRequestAllocations() - 1);
        	Service().getCurrentResponse().setActiveDestinationRequest(false);
        	
        	Service().showPreviousView(HomeView.class, HomeOptionsView.class);
        }     
    	else
        {
        	 Service().showError(event);
        }    	
    }
    
    /**
     * Applies the driver status on the UI thread, because adapter and item changes must happen
     * there. The bids tile is disabled only while the driver is Offline.
     */
    public void setStatus(final DriverStatus status, final boolean destionationRequest)
    {
    	Service().runOnUiThread(new WeakRunnable<HomeOptionsView>(this) {
    		@Override
    		public void run()
            {
    	    	mBids.setEnabled(status != DriverStatus.Offline);
    	    	
    	    	if(mDestinationRequest != null)
    	    	{
    	    		// The tile is always removed first and re-inserted at position 0 only when
    	    		// allowed, so it never appears twice and stays first when shown.
    	    		mOptions.remove(mDestinationRequest);
    	    		
    	    		mDestinationRequestEnabled = destionationRequest;
    	    		
    	    		System.out.println(mDestinationRequestEnabled ? "================ENABLED" : "================DISABLED");
    	    		
    	    		// While a request is active, the label switches to the
    	    		// home_options_destination_request_disabled string, which matches a tap that
    	    		// removes the request.
    	    		mDestinationRequest.setText(mDestinationRequestEnabled ? R.string.home_options_destination_request_disabled : R.string.home_options_destination_request);
    	    		
    	    		// Shows the tile when the driver is not Booked and either a request is active,
    	    		// so it can be removed, or fewer allocations are used than allowed. For
    	    		// example, an allowance of 2 with 2 used and no active request hides it, while
    	    		// 1 of 2 used shows it.
    	    		if((status != DriverStatus.Booked) && ((mDestinationRequestEnabled) || (ClientConfig.getInstance().getDestinationRequestAllocations() < ClientConfig.getInstance().getDestinationRequestAllowance())))
    	    		{
    	    			mOptions.insert(mDestinationRequest, 0);
    	    		}
    	    	}
    	    	
	            // Redraws the grid for both the bids enabled state and any move of the destination
	            // request tile.
	            mOptions.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public void onDestroy()
    {
        // Clears the adapter, detaches the grid and button listeners so they no longer call into
        // this view, and releases each item held in a field before the base class is destroyed.
        if(mOptions != null) mOptions.clear();
        mOptions = null;
        
        if(mGrid != null) mGrid.setOnItemClickListener(null);
        mGrid = null;
        
        if(mBackButton != null) mBackButton.setOnClickListener(null);
        mBackButton = null;
        
        if(mBids != null) mBids.release();
        mBids = null;
        
        if(mBookings != null) mBookings.release();
        mBookings = null;
        
        if(mBase != null) mBase.release();
        mBase = null;
        
        if(mDevices != null) mDevices.release();
        mDevices = null;
        
        if(mDestinationRequest != null) mDestinationRequest.release();
        mDestinationRequest = null;

        if(mMessages != null) mMessages.release();
        mMessages = null;
        
        if(mZones != null) mZones.release();
        mZones = null;
        
        if(mMap != null) mMap.release();
        mMap = null;
        
        super.onDestroy();
    }
}
