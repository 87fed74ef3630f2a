/*
 * Displays an array of transactions in a list with a back button. onInitialize must run before
 * setTransactions, because it inflates the layout and binds the list that setTransactions fills
 * through an adapter.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.Entities.Transaction;
import com.belroNex.Adapters.TransactionListAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class TransactionsView extends belroNexBaseView
{	
	/* Controls */
	private ListView mTransactionsView;
	private Button mBackButton;
	
	public TransactionsView(Context context, belroNexActivity parent)
	{
		super(context, parent);
	}
	
	@Override
	public void onInitialize()
	{
		setContentView(R.layout.transactions);
		
		mTransactionsView = (ListView) findView(R.id.transactions_list);
		
		mBackButton = (Button) findView(R.id.transactions_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The on-screen button goes through the same back handler as the system back key.
                onBackPressed();
            }
        });
		
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void setTransactions(Transaction[] transactions)
	{
		// A null array leaves any list already shown unchanged.
		if(transactions != null)
		{
			TransactionListAdapter adapter = new TransactionListAdapter(getContext(), R.layout.transaction_list_row, transactions);
			mTransactionsView.setAdapter(adapter);
		}
	}
	
}
