/*
 * Displays a fixed array of zones handed in by the caller, with a back button as its only control;
 * nothing is loaded or refreshed here.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.Entities.Zone;
import com.belroNex.Adapters.ZoneListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class ZonesListView extends belroNexBaseView {
	
	private ListView mZonesView;
	private Button mBackButton;

	public ZonesListView(Context context, belroNexActivity service) {
		super(context, service);
	}

    @Override
    public void onInitialize() {
        setContentView(R.layout.zone_list);
        
        mZonesView = (ListView) findView(R.id.zone_list);
        
        mBackButton = (Button) findView(R.id.zone_list_back_button);
                
        mBackButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v){
        		onBackPressed();
        	}
        });
    }
	
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Builds a new adapter over the given array on each call; a null array or a missing activity
     * leaves the current list unchanged. mZonesView is set in onInitialize, so the view must be
     * initialized first.
     */
    public void setZones(Zone[] zones){
    	if(Service() != null && zones != null){
    		ZoneListAdapter adapter = new ZoneListAdapter(this.getContext(), R.layout.zone_list_row, zones);
    		mZonesView.setAdapter(adapter);
    	}
    }
}
