/*
 * Lists prepaid payment programs fetched from the API and passes the one the user taps to a
 * callback, without closing the view. show() clears the list, stores the callback and requests the
 * card types. The response is moved to the UI thread and rendered, with an optional locally built
 * CardOne entry first. Back closes the view and clears the meter-timer disable flag only while the
 * meter view is active.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.PrepaidProgramsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

public class PrepaidProgramsView extends belroNexBaseView {

	private Button mBackButton;
	private ListView mProgramsList;
	private ObjectRunnable<Type> mCallback;
	/**
	 * Allows the local CardOne row to be added; the client config must also have CardOne enabled.
	 */
	private boolean mShowCardOne;

	private PrepaidProgramsAdapter mProgramsAdapter;

	public PrepaidProgramsView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	protected void onInitialize() {
		setContentView(R.layout.prepaid_programs);

		mProgramsAdapter = new PrepaidProgramsAdapter(getContext(), R.layout.mjm_programs_row);
		mProgramsList = (ListView) findView(R.id.mjm_programs_list);
		mProgramsList.setAdapter(mProgramsAdapter);
		mProgramsList.setOnItemClickListener(new WeakOnItemClickListener<PrepaidProgramsView>(this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdapterView<PrepaidProgramsAdapter> parentAsItemAdapter = (AdapterView<PrepaidProgramsAdapter>) parent;
				Type objectFromList = (Type) parentAsItemAdapter.getItemAtPosition(position);
				View().onProgramSelected(objectFromList);
			}
		});

		mBackButton = (Button) findView(R.id.mjm_programs_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<PrepaidProgramsView>(this) {

			@Override
			public void onClick(View arg0) {
				View().onBackPressed();
			}
		});
	}

	private void onProgramSelected(Type program) {
		if (mCallback != null) {
			mCallback.run(program);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (Service() != null && Service().isMeterActiveView()) {
			Service().setDisableShowMeterTimer(false);
		}
	}

	public void show(boolean showCardOne, ObjectRunnable<Type> callback) {
		// Emptying the list before the request keeps entries from an earlier show() off screen
		// while the new list loads.
		mProgramsAdapter.clear();
		mProgramsAdapter.notifyDataSetChanged();
		mCallback = callback;
		mShowCardOne = showCardOne;
		Service().API().creditCardTypes("mjm_", R.string.loader_default_message, new WeakResponseRunnable<Type[], PrepaidProgramsView>(this) {

			@Override
			public void run(APIResponse<Type[]> response) {
				// A failed or null response is passed to showError as it is and nothing is
				// rendered, so the list stays empty.
				if (response != null && response.succeded()) {
					mParent.get().renderList(response.getResponse());
				} else {
					PrepaidProgramsView.this.Service().showError(response);
				}
			}
		});
	}

	private void renderList(Type types[]) {
		// Adapter changes go through runOnUiThread, so they run on the UI thread whichever thread
		// delivers the response.
		Service().runOnUiThread(new WeakRunnable<PrepaidProgramsView>(this, types) {

			@Override
			public void run() {
				mParent.get().renderListInternal((Type[]) mData);
			}
		});
	}

	private void renderListInternal(Type types[]) {
		// Clearing again here stops a second response from appending duplicates. Example:
		// showCardOne is true, CardOne is enabled, and the API returns two types, which gives
		// three rows with CardOne at position 0.
		mProgramsAdapter.clear();

		if (mShowCardOne) {
			if (ClientConfig.getInstance().isCardOneEnabled()) {
				// The CardOne entry is built locally, not fetched. Its account reference is the
				// CARDONE payment type value, so the callback can tell it apart from API types.
				Type cardOne = new Type();
				cardOne.setName(Service().getString(R.string.active_booking_payment_type_selector_cardone));
				cardOne.setAccountRef(PaymentType.CARDONE.getValue());
				mProgramsAdapter.add(cardOne);
			}
		}

		// A null types array still leaves the CardOne row, if it was added.
		if (types != null) {
			for (Type type : types) {
				mProgramsAdapter.add(type);
			}
		}
		mProgramsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		if (mBackButton != null) {
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		if (mProgramsList != null) {
			mProgramsList.setOnItemClickListener(null);
		}
		mProgramsList = null;
		super.onDestroy();
	}

	@Override
	public int getPrioriy() {
		return 3;
	}
}
