/*
 * Shows a titled wheel of text labels. On OK it hands the caller the key paired with the chosen
 * label and then closes; back closes with no callback. setValues() fills the wheel and needs
 * onInitialize() to have run first, because it writes to the title and wheel views.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickerView extends belroNexBaseView {

	private TextView mTitle;
	private WheelView mPickerWheel;
	private ObjectRunnable<Object> mCallback;
	private String mValues[];
	private Object mKeys[];

	public PickerView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.picker);

		mTitle = (TextView) findView(R.id.picker_title);
		mPickerWheel = (WheelView) findView(R.id.picker_value);

		((Button) findView(R.id.picker_ok)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mCallback != null) {
					final int i = mPickerWheel.getCurrentItem();
					// Labels and keys are matched by index. With three labels and two keys and
					// index 2 chosen, no callback runs but the view still closes.
					if (i < mKeys.length) {
						mCallback.run(mKeys[i]);
					}
				}
				onBackPressed();
			}

		});

		((Button) findView(R.id.picker_back_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	public <T> void setValues(String title, String[] values, T keys[], ObjectRunnable<T> callback) {
		// The callback is cast to accept Object so keys of any type T can be stored in the untyped
		// mKeys array.
		mCallback = (ObjectRunnable<Object>) callback;
		mTitle.setText(title);
		mValues = values;
		mKeys = keys;
		final ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getContext(), mValues);
		mPickerWheel.setViewAdapter(adapter);
	}

}
