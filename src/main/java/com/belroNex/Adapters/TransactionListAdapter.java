/*
 * Fills list rows from an array of Transaction objects, showing each one's trip id and amount in
 * an inflated row layout that uses the user's preferred font.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Transaction;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class TransactionListAdapter extends ArrayAdapter<Transaction> {
	
	public TransactionListAdapter(Context context, int textViewResourceId,
			Transaction[] objects) {
		super(context, textViewResourceId, objects);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row from the list is reused. Only newly inflated rows get the font applied,
		// because recycled rows already have it.
		View view = convertView;
		
		if(view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated with no parent, so it is not attached to the list here; the
			// adapter returns it for the list to add.
			view = vi.inflate(R.layout.transaction_list_row, null);
			belroNexBaseView.setFontRecursive(view, belroNexDriverPreference.getInstance(getContext()).getFont());
		}
		
		Transaction transaction = getItem(position);
		
		if(transaction != null) {
			TextView booking = (TextView)view.findViewById(R.id.transaction_list_booking);
			TextView amount = (TextView)view.findViewById(R.id.transaction_list_amount);
			
			// The null checks let a row layout that lacks either view still render.
			if(booking != null)
				booking.setText(transaction.getTripId());
			
			if(amount != null)
				amount.setText(Double.toString(transaction.getAmout()));		
		}
		
		return view;
	}

}
