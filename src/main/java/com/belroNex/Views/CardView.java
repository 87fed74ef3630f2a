/*
 * Runs a card-payment screen in two stages: a fare stage where the amount, tip, card type and an
 * optional email or phone are entered, and a pay stage where the card number, expiry, CVV and
 * configured extra fields are entered. The extra fields are built from ClientConfig's card field
 * list, and can be grouped on one row or shown only once a parent picker value allows them. It
 * works in one of two modes. With a CreditcardPayment, it charges through the service API and
 * deletes the payment on cancel. Without one, it hands the collected card data to an
 * ObjectRunnable callback. The shared state behind both stages is mCurrentView, mFirstScreen,
 * mType and the picker selections in mValues, and onBackPressed, submit and the dialogs use it to
 * move between stages.
 */
package com.belroNex.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.CardField;
import com.belroNex.API.Entities.CardFieldValue;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.CreditcardPayment;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Widgets.CreditCardEditText;
import com.belroNex.Widgets.LengthEditTextTextWatcher;
import com.belroNex.Widgets.MinMaxInputFilter;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnFocusChangeListener;
import com.belroNex.Widgets.WeakTextWatcher;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.payment.FareSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CardView extends belroNexBaseView
{
	/**
	 * Stage identifiers for mCurrentView and mFirstScreen; show() only handles these two values,
	 * and any other value, such as -1 or 2, sends onBackPressed to its default branch, which
	 * closes the view.
	 */
	private static final int FARE_VIEW = 0;
	private static final int PAY_VIEW = 1;

	/**
	 * Must match the whole input: one to 256 local characters, an at sign, then a domain label
	 * followed by at least one dot-separated label.
	 */
	public static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	/**
	 * Must match the whole input: an optional plus-prefixed country code, an optional bracketed
	 * area code, then at least four characters that start and end with a digit and may hold
	 * digits, dashes, spaces or dots, as in "+1 (555) 123-4567".
	 */
	public static final Pattern PHONE = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");

	private PriceEditText mTotalEditText;
	private EditText mCardTypeEditText;
	private PriceEditText mTipEditText;
	private TableRow mTipRow;
	private TableRow mEmailRow;
	private TextView mTotalNumberInfoTextView;
	private CreditCardEditText mNumberEditText;
	private EditText mEmailEditText;
	private EditText mCVVEditText;
	private EditText mExpiryDateMonthText;
	private EditText mExpiryDateYearText;

	private LengthEditTextTextWatcher mCVVEditTextListener;
	private LengthEditTextTextWatcher mExpiryDateMonthTextListener;
	private LengthEditTextTextWatcher mExpiryDateYearTextListener;

	private Button mPayButton;
	private Button mBackButton;

	private TableLayout mFareContainer;
	private LinearLayout mSecureContainer;
	private TableLayout mTotalContainer;
	private LinearLayout mPayContainer;

	/**
	 * When set, the screen works in API mode: the total is editable and the charge and
	 * cancellation go through the API for this payment's ID; when null, the screen works in
	 * callback mode.
	 */
	private CreditcardPayment mPayment;
	/**
	 * Receives the card data in callback mode, or null when the user cancels there.
	 */
	private ObjectRunnable<CardPaymentResult> mCallback;
	private Type mType;

	/**
	 * Preset fare, toll, fixed tip and extras, held in hundredths of the currency unit; each use
	 * divides by 100.0, so 1250 means 12.50.
	 */
	private int mAmount;
	private int mToll;
	private int mTip;
	private int mExtras;
	private boolean mConfirmed;

	/**
	 * Stage now on screen; submit and onBackPressed branch on it.
	 */
	private int mCurrentView = FARE_VIEW;
	/**
	 * Stage the flow started on; when mCurrentView equals it, onBackPressed treats the press as a
	 * cancel rather than a step back.
	 */
	private int mFirstScreen;

	private TextView mProcessingFeeView;

	/**
	 * Extra-field value editors keyed by field name; a second field with the same name replaces
	 * the first.
	 */
	private HashMap<String, EditText> mFields = new HashMap<String, EditText>();
	/**
	 * One horizontal row per field group name, created when the first visible member of the group
	 * is added.
	 */
	private HashMap<String, LinearLayout> mGroups = new HashMap<String, LinearLayout>();
	/**
	 * Parent field name mapped to its dependent fields, each as child name to field view;
	 * showFieldPickerResult and hideCardFields toggle the visibility of these views.
	 */
	private HashMap<String, HashMap<String, LinearLayout>> mParents = new HashMap<String, HashMap<String, LinearLayout>>();
	/**
	 * Field name mapped to the key the user picked for a picker field; the editor itself shows the
	 * display text, so lookups and the JSON payload read this map instead of the editor.
	 */
	private HashMap<String, String> mValues = new HashMap<String, String>();

	/**
	 * Recomputes the displayed total on every edit of the fare box; the weak wrapper reaches this
	 * view through View().
	 */
	private WeakTextWatcher mTotalTextWatcher = new WeakTextWatcher<CardView>(this)
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			View().updateTotal();
		}
	};

	private WeakTextWatcher mTipTextWatcher = new WeakTextWatcher<CardView>(this)
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			View().updateTotal();
		}
	};

	public CardView(Context context, belroNexActivity activity)
	{
		super(context, activity);
	}

	/**
	 * Resolves the logical stage first: on the first screen of the flow a back press always
	 * cancels, on the pay stage of an API-mode flow it returns to the fare stage, and any other
	 * value closes the view.
	 */
	@Override
	public void onBackPressed()
	{
		// For example, in callback mode mFirstScreen is PAY_VIEW, so both the fare stage (0) and
		// the pay stage (1) resolve to FARE_VIEW and cancel.
		int currentView = mFirstScreen == mCurrentView ? FARE_VIEW : mCurrentView;

		switch (currentView)
		{
			case FARE_VIEW: // cancel the payment
				this.cancelPayment();
				break;
			case PAY_VIEW: // go back to the fare view
				this.show(FARE_VIEW);
				break;
			default:
				this.hideKeybord();
				super.onBackPressed();
		}
	}

	/**
	 * In API mode, deletes the server payment and closes only if the delete succeeds; in callback
	 * mode, asks for confirmation first.
	 */
	public void cancelPayment()
	{
		if (this.mPayment != null)
		{
			this.Service().API().deleteCreditcardPayment(this.mPayment.getID(),
				R.string.loader_default_title,
				new WeakResponseRunnable<CreditcardPayment, CardView>(this)
				{
					@Override
					public void run(final APIResponse<CreditcardPayment> data)
					{
						// The API response is handled on the UI thread because
						// deletePaymentResponse changes views.
						this.mParent.get().Service().runOnUiThread(new WeakRunnable<CardView>(this.mParent.get(), data)
						{
							@Override
							public void run()
							{
								this.mParent.get().deletePaymentResponse((APIResponse)this.mData);
							}
						});
					}
				});
		}
		else
		{
			new belroNexAlertDialog(this.Service()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.card_cancel_title).setMessage(R.string.card_cancel_message).setPositiveButton(R.string.card_cancel_ok_button, new WeakDialogInterfaceOnClickListener<CardView>(this)
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Setting -1 makes the next onBackPressed take its default branch and close
					// the view instead of looping back into cancelPayment.
					View().mCurrentView = -1;
					View().onBackPressed();

					if (View().mCallback != null)
						View().mCallback.run(null);
				}
			}).setNegativeButton(R.string.card_cancel_cancel_button, new WeakDialogInterfaceOnClickListener<CardView>(this)
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Declining the cancel in callback mode, before the amounts were accepted,
					// shows the confirmation dialog again so the user is not left on a fare stage
					// they cannot edit.
					if (View().mFirstScreen == PAY_VIEW && !View().mConfirmed)
						View().showPaymentConfirmation();
				}
			}).show();
		}
	}

	/**
	 * On failure the payment is kept and an error is shown; on success the payment is dropped, the
	 * view closes and the callback is told with null.
	 */
	protected void deletePaymentResponse(final APIResponse<CreditcardPayment> response)
	{
		if (response == null || !response.succeded())
		{
			Service().showError(response);
		}
		else
		{
			this.mPayment = null;
			this.mCurrentView = -1;
			this.onBackPressed();

			if (this.mCallback != null)
				this.mCallback.run(null);
		}
	}

	/**
	 * Inflates the layout, wires the editors, focus order and listeners, and finally builds the
	 * configured extra fields into the pay container.
	 */
	@Override
	public void onInitialize()
	{
		this.setContentView(R.layout.card);

		this.mFareContainer = (TableLayout)this.findViewById(R.id.card_fare_container);
		this.mSecureContainer = (LinearLayout)this.findViewById(R.id.card_secure_container);
		this.mTotalContainer = (TableLayout)this.findViewById(R.id.card_total_container);
		this.mPayContainer = (LinearLayout)this.findViewById(R.id.card_info_container);

		this.mTotalEditText = (PriceEditText)this.findViewById(R.id.card_fare);
		this.mCardTypeEditText = (EditText)this.findViewById(R.id.card_type);
		// The card type box takes no typing and no focus; a tap opens the card picker instead.
		this.mCardTypeEditText.setKeyListener(null);
		this.mCardTypeEditText.setFocusable(false);
		this.mCardTypeEditText.setFocusableInTouchMode(false);
		this.mTipEditText = (PriceEditText)this.findViewById(R.id.card_tip);

		this.mTipRow = (TableRow)this.findViewById(R.id.card_tip_row);
		this.mEmailRow = (TableRow)this.findViewById(R.id.card_email_row);

		// Hints are format strings that take the configured currency.
		this.mTotalEditText.setHint(String.format(this.getContext().getString(R.string.card_fare_placeholder), ClientConfig.getInstance().getCurrency()));
		this.mTipEditText.setHint(String.format(this.getContext().getString(R.string.card_tip_placeholder), ClientConfig.getInstance().getCurrency()));
		this.mTotalNumberInfoTextView = (TextView)this.findViewById(R.id.card_total_pay_info);

		this.mNumberEditText = (CreditCardEditText)this.findViewById(R.id.card_number);
		this.mEmailEditText = (EditText)this.findViewById(R.id.card_email);

		this.mCVVEditText = (EditText)this.findViewById(R.id.card_cvv);
		this.mExpiryDateMonthText = (EditText)this.findViewById(R.id.card_date_month);
		this.mExpiryDateYearText = (EditText)this.findViewById(R.id.card_date_year);

		// Bounds month entry with a MinMaxInputFilter built with 0 and 12.
		this.mExpiryDateMonthText.setFilters(new InputFilter[] { new MinMaxInputFilter(0, 12) });

		// Length watchers for CVV (4), month (2) and year (2); they are kept in fields so
		// onDestroy can clear and detach them.
		this.mCVVEditTextListener = new LengthEditTextTextWatcher(4, this.mCVVEditText);
		this.mExpiryDateMonthTextListener = new LengthEditTextTextWatcher(2, this.mExpiryDateMonthText);
		this.mExpiryDateYearTextListener = new LengthEditTextTextWatcher(2, this.mExpiryDateYearText);
		this.mExpiryDateMonthText.addTextChangedListener(this.mExpiryDateMonthTextListener);
		this.mExpiryDateYearText.addTextChangedListener(this.mExpiryDateYearTextListener);
		this.mCVVEditText.addTextChangedListener(this.mCVVEditTextListener);

		// Keyboard navigation order: fare, card type, tip; then number, month, year, CVV.
		this.mTotalEditText.setNextFocusDownId(R.id.card_type);
		this.mCardTypeEditText.setNextFocusUpId(R.id.card_fare);
		this.mCardTypeEditText.setNextFocusUpId(R.id.card_tip);
		this.mTipEditText.setNextFocusUpId(R.id.card_type);
		this.mNumberEditText.setNextFocusDownId(R.id.card_date_month);
		this.mExpiryDateMonthText.setNextFocusUpId(R.id.card_number);
		this.mExpiryDateMonthText.setNextFocusDownId(R.id.card_date_year);
		this.mExpiryDateYearText.setNextFocusUpId(R.id.card_date_month);
		this.mExpiryDateYearText.setNextFocusDownId(R.id.card_cvv);
		this.mCVVEditText.setNextFocusUpId(R.id.card_date_year);

		this.mProcessingFeeView = (TextView)this.findViewById(R.id.card_processing_fee);

		// The pay button drives submit, and the back button follows the same path as a hardware
		// back press.
		this.mPayButton = (Button)this.findView(R.id.card_button);
		this.mPayButton.setOnClickListener(new WeakOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().submit();
			}
		});

		this.mBackButton = (Button)this.findView(R.id.card_back_button);
		this.mBackButton.setOnClickListener(new WeakOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().onBackPressed();
			}
		});

		// Edits to the fare and tip boxes and a new card type all feed updateTotal, so the shown
		// total and fee text stay current.
		this.mTotalEditText.addTextChangedListener(this.mTotalTextWatcher);
		this.mCardTypeEditText.setOnFocusChangeListener(new WeakOnFocusChangeListener<CardView>(this)
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus)
					View().showCardPicker();
			}
		});

		this.mCardTypeEditText.setOnClickListener(new WeakOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(View view)
			{
				View().showCardPicker();
			}
		});

		this.mTipEditText.addTextChangedListener(this.mTipTextWatcher);

		this.addFields();
	}

	/**
	 * Disables the button to block repeated taps; every exit path that stops short of a request
	 * turns it back on, and the API response re-enables it after a charge.
	 */
	protected void submit()
	{
		this.mPayButton.setEnabled(false);

		if (this.mCurrentView == PAY_VIEW)
		{
			// validatePayment returns true when a field is in error, so only a clean form reaches
			// makePayment.
			if (this.validatePayment())
			{
				this.mPayButton.setEnabled(true);
			}
			else
			{
				this.makePayment(false);
			}
		}
		else if (this.mCurrentView == FARE_VIEW)
		{
			this.showPaymentConfirmation();
		}
	}

	/**
	 * Two passes over the configured fields: the first collects every visible field per group, so
	 * the second knows each group's member count and label count before it sizes the group's row.
	 */
	private void addFields()
	{
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CardField field;
		LinearLayout fieldView;

		HashMap<String, ArrayList<CardField>> groups = new HashMap<String, ArrayList<CardField>>();
		HashMap<String, Float> groupsWidth = new HashMap<String, Float>();

		int margin = 5;
		int groupImageSize = 90;

		// First pass: group membership only; ungrouped and hidden fields are skipped.
		Iterator<CardField> i = ClientConfig.getInstance().getCard().getFields().iterator();

		while (i.hasNext())
		{
			field = i.next();

			if (field.getVisible())
			{
				if (field.getGroup() != null && field.getGroup().length() > 0)
				{
					if (!groups.containsKey(field.getGroup()))
						groups.put(field.getGroup(), new ArrayList<CardField>());

					groups.get(field.getGroup()).add(field);
				}
			}
		}

		DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();

		// Screen width in dp, for example 1080 px at density 3.0 gives 360 dp.
		float fieldWidth = metrics.widthPixels / metrics.density;
		float groupWidth = fieldWidth;
		ArrayList<CardField> list;

		i = ClientConfig.getInstance().getCard().getFields().iterator();

		while (i.hasNext())
		{
			field = i.next();

			if (field.getVisible())
			{
				// Fields with a label use the labelled layout, and in a group each labelled field
				// gets an extra groupImageSize of width.
				boolean actuallyHasLabel = (field.getLabel() != null);

				if (actuallyHasLabel)
					fieldView = (LinearLayout)inflater.inflate(R.layout.card_field, null);
				else
					fieldView = (LinearLayout)inflater.inflate(R.layout.card_field_no_label, null);

				if (field.getGroup() != null && field.getGroup().length() > 0)
				{
					// The row is created when the group's first member is reached, so groups
					// appear in the pay container in the order of their first field.
					boolean newGroup = !this.mGroups.containsKey(field.getGroup());

					if (newGroup)
					{
						LinearLayout group = (LinearLayout)inflater.inflate(R.layout.card_field_group, null);

						this.mGroups.put(field.getGroup(), group);
						this.mPayContainer.addView(group);

						// Width for each member: screen width, less 90 dp per labelled member and
						// 5 dp per gap, split evenly. For two labelled members on 360 dp: (360 -
						// 180 - 5) / 2 = 87.5, and each field gets 87.5 + 90 = 177.5 dp.
						groupWidth = fieldWidth;
						list = groups.get(field.getGroup());

						Iterator<CardField> j = list.iterator();
						while (j.hasNext())
							if (j.next().getLabel() != null)
								groupWidth -= groupImageSize;

						groupWidth -= ((list.size() - 1) * margin);

						groupsWidth.put(field.getGroup(), groupWidth / list.size());
					}

					// Converts the dp width for this member to pixels; labelled members get back
					// the 90 dp taken off for them.
					groupWidth = groupsWidth.get(field.getGroup()) + (actuallyHasLabel ? groupImageSize : 0);
					int gw = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, groupWidth, this.getContext().getResources().getDisplayMetrics());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gw, LinearLayout.LayoutParams.WRAP_CONTENT);

					// Only members after the first get a 5 dp left margin, matching the gaps
					// subtracted above, so 177.5 + 5 + 177.5 fills 360 dp.
					if (!newGroup)
						params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, this.getContext().getResources().getDisplayMetrics()), 0, 0, 0);

					this.addField(this.mGroups.get(field.getGroup()), field, fieldView, params);
				}
				else
				{
					this.addField(this.mPayContainer, field, fieldView, null);
				}
			}
		}
	}

	/**
	 * Attaches one field view, applies the driver's font, fills its label and hint, and registers
	 * it in mFields, mParents and, for a field with values, the picker handling.
	 */
	private void addField(LinearLayout container, CardField field, LinearLayout fieldView, LinearLayout.LayoutParams params)
	{
		if (container != null)
		{
			if (params == null)
				container.addView(fieldView);
			else
				container.addView(fieldView, params);
		}

		belroNexBaseView.setFontRecursive(fieldView, belroNexDriverPreference.getInstance(this.Service()).getFont());

		TextView label = (TextView)fieldView.findViewById(R.id.card_field_label);

		if (label != null)
			label.setText(field.getLabel());

		EditText value = (EditText)fieldView.findViewById(R.id.card_field_value);

		if (value != null)
		{
			value.setHint(field.getPlaceholder());
			// Indexed by field name, so validation, payload building and getFieldValue can find
			// the editor later.
			this.mFields.put(field.getName(), value);
		}

		// Dependent fields start hidden and are shown only once a parent selection lists them.
		if (field.getParent() != null)
		{
			fieldView.setVisibility(View.GONE);

			if (!this.mParents.containsKey(field.getParent()))
				this.mParents.put(field.getParent(), new HashMap<String, LinearLayout>());

			this.mParents.get(field.getParent()).put(field.getName(), fieldView);
		}

		// A field with a list of values becomes a picker instead of a text entry.
		if (field.getValues().size() > 0)
			this.setPicker(value, field);
	}

	/**
	 * Blocks typing and focus on the editor, and opens the field picker on a click or a focus
	 * gain.
	 */
	private void setPicker(final EditText valueView, final CardField field)
	{
		valueView.setKeyListener(null);
		valueView.setFocusable(false);
		valueView.setFocusableInTouchMode(false);

		valueView.setOnFocusChangeListener(new WeakOnFocusChangeListener<CardView>(this)
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus)
					View().showFieldPicker(valueView, field);
			}
		});

		valueView.setOnClickListener(new WeakOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(View view)
			{
				View().showFieldPicker(valueView, field);
			}
		});
	}

	/**
	 * Opens the value picker for one field; a dependent field passes its parent's current value so
	 * the picker can offer that parent's options.
	 */
	protected void showFieldPicker(EditText view, CardField field)
	{
		this.hideKeybord();

		if (this.Service() != null)
		{
			String parents = null;

			if (field.getParent() != null)
				parents = this.getFieldValue(field.getParent());

			// The field is stored on the editor under the editor's own id so the weakly held
			// callback can recover both the editor and the field.
			view.setTag(view.getId(), field);

			this.Service().showCardFieldPickerView(field, parents, new WeakObjectRunnable<CardView, String>(this, view)
			{
				@Override
				public void run(String result)
				{
					EditText view = (EditText)this.mData;
					CardField field = (CardField)view.getTag(view.getId());
					this.mParent.get().showFieldPickerResult(result, view, field);
				}
			});
		}
	}

	/**
	 * A null result means the picker was dismissed, and nothing changes.
	 */
	protected void showFieldPickerResult(String result, EditText view, CardField field)
	{
		if (result == null)
			return;

		// Stores the picked key; the display text is looked up from the field's values hash.
		this.mValues.put(field.getName(), result);

		// For a dependent field, the display text lives under the parent's current value:
		// valuesHash(parent) gives a CardFieldValue whose own hash maps the picked key to its
		// display value.
		if (field.getParent() != null)
		{
			String parent = this.getFieldValue(field.getParent());

			if (parent != null && field.getValuesHash().containsKey(parent))
			{
				CardFieldValue value = field.getValuesHash().get(parent);

				if (value != null)
					view.setText(value.getValuesHash().get(result).getValue());
			}
		}
		else
		{
			view.setText(field.getValuesHash().get(result).getValue());
		}

		// Re-evaluates each child of this field: a child stays visible only if its values hash has
		// an entry for the key just picked.
		if (this.mParents.containsKey(field.getName()))
		{
			HashMap<String, LinearLayout> map = this.mParents.get(field.getName());
			Iterator<Entry<String, LinearLayout>> i = map.entrySet().iterator();
			Entry<String, LinearLayout> item;
			LinearLayout layout;

			while (i.hasNext())
			{
				item = i.next();
				layout = item.getValue();

				if (layout != null)
				{
					if (ClientConfig.getInstance().getCard().getFieldsHash().containsKey(item.getKey()))
					{
						CardField child = ClientConfig.getInstance().getCard().getFieldsHash().get(item.getKey());

						if (child != null && child.getValuesHash().containsKey(result))
						{
							layout.setVisibility(View.VISIBLE);
						}
						else
						{
							layout.setVisibility(View.GONE);
						}
					}
					else
					{
						layout.setVisibility(View.GONE);
					}
				}
			}
		}

		view.setError(null);
	}

	/**
	 * Picked key first, then the trimmed text of the editor, otherwise null.
	 */
	private String getFieldValue(String name)
	{
		String value = null;

		if (this.mValues.containsKey(name))
		{
			value = this.mValues.get(name);
		}
		else if (this.mFields.containsKey(name))
		{
			EditText view = this.mFields.get(name);

			if (view != null)
				value = view.getText().toString().trim();
		}

		return value;
	}

	/**
	 * Opens the card type list; the weak callback feeds the picked Type back into
	 * showCardPickerResult.
	 */
	protected void showCardPicker()
	{
		this.hideKeybord();

		if (this.Service() != null)
		{
			this.Service().showCreditCards(new WeakObjectRunnable<CardView, Type>(this)
			{
				@Override
				public void run(Type result)
				{
					this.mParent.get().showCardPickerResult(result);
				}
			});
		}
	}

	/**
	 * A null result leaves the current type; a new type changes the fee, so the total is
	 * recomputed.
	 */
	protected void showCardPickerResult(Type result)
	{
		if (result != null)
		{
			this.mType = result;
			this.mCardTypeEditText.setText(this.mType.getName());
			this.updateTotal();
			this.mCardTypeEditText.setError(null);
		}
	}

	/**
	 * Shows one stage's container; the secure note and total area stay visible on both stages.
	 */
	private void show(int view)
	{
		this.mFareContainer.setVisibility(View.GONE);
		this.mPayContainer.setVisibility(View.GONE);

		this.mBackButton.setText(this.Service().getString(R.string.card_back_button));
		this.mSecureContainer.setVisibility(View.VISIBLE);
		this.mTotalContainer.setVisibility(View.VISIBLE);

		this.mCurrentView = view;

		switch (view)
		{
			case FARE_VIEW:
				this.mFareContainer.setVisibility(View.VISIBLE);
				break;
			case PAY_VIEW:
				// The pay stage recomputes the total first, so the sum shown matches the current
				// type and tip.
				this.updateTotal();
				this.mPayContainer.setVisibility(View.VISIBLE);
				this.mNumberEditText.requestFocus();
				break;
		}
	}

	/**
	 * Total shown is fare plus tip plus fee. In API mode the fare comes from the editable box; in
	 * callback mode it comes from mAmount.
	 */
	protected void updateTotal()
	{
		double total = mAmount / 100.0;

		if (this.mPayment != null)
			total = this.mTotalEditText.getPrice();

		double tip = this.mTipEditText.getPrice();
		double fee = this.getServiceCharge(total, tip);

		total = (total + (tip + fee));

		String info = "";

		// A positive fee implies mType is set, since getServiceCharge returns 0 without a type.
		if (fee > 0)
		{
			// The percentage text is shown unless the minimum took effect. At 3 percent with a
			// 1.00 minimum, a 50.00 base gives 1.50 and shows the percentage, while a 20.00 base
			// gives 1.00 and shows the amount.
			if (this.mType.getServiceChargeType() != null && this.mType.getServiceChargeType().compareToIgnoreCase("PERCENTAGE") == 0 && this.mType.getMinServiceCharge() != fee)
				info = String.format(this.getContext().getString(R.string.card_processing_fee), this.mType.getServiceCharge());
			else
				info = String.format(this.getContext().getString(R.string.card_processing_fee_fare), String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), fee));
		}

		// Fee text and the secure notice are joined with an HTML line break.
		this.mProcessingFeeView.setText(Html.fromHtml(String.format("%1$s<BR/>%2$s", info, this.getContext().getString(R.string.card_secure))));

		String tf = String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), total);
		this.mTotalNumberInfoTextView.setText(tf);
	}

	/**
	 * Starts an API-mode flow for an existing payment: clears every input, shows the tip and email
	 * rows, unlocks the fare and opens on the fare stage. All preset amounts are reset to 0, so
	 * extras plays no part in the fee here.
	 */
	public void startPayment(CreditcardPayment payment, int extras)
	{
		this.mType = null;
		this.mPayment = payment;
		this.mCallback = null;
		this.mAmount = 0;
		this.mToll = 0;
		this.mTip = 0;
		this.mExtras = 0;
		this.mConfirmed = false;

		this.hideKeybord();

		this.mValues.clear();
		// The fare box is cleared because in API mode its value, not mAmount, is the charged
		// amount.
		this.mTotalEditText.clear();
		this.mCardTypeEditText.setText("");
		this.mTipEditText.clear();
		this.mTipRow.setVisibility(View.VISIBLE);
		this.mEmailRow.setVisibility(View.VISIBLE);
		this.mEmailEditText.setText("");
		this.mNumberEditText.setText("");
		this.mCVVEditText.setText("");
		this.mExpiryDateMonthText.setText("");
		this.mExpiryDateYearText.setText("");

		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();
		EditText value;

		while (i.hasNext())
		{
			value = i.next().getValue();

			if (value != null)
				value.setText("");
		}

		// Picker selections were cleared above, so every dependent field goes back to hidden.
		this.hideCardFields();

		this.mTotalEditText.setEnabled(true);
		this.mTotalEditText.requestFocus();

		this.mFirstScreen = FARE_VIEW;
		this.show(FARE_VIEW);
	}

	/**
	 * Starts a callback-mode flow. All amounts are in hundredths of the currency unit, so a total
	 * of 2500 shows as 25.00. The fare is locked, the tip and email rows are hidden, and the
	 * confirmation dialog opens at once.
	 */
	public void startPayment(int total, int toll, int tip, int extras, ObjectRunnable<CardPaymentResult> callback)
	{
		this.mType = null;
		this.mAmount = total;
		this.mToll = toll;
		this.mTip = tip;
		this.mExtras = extras;
		this.mCallback = callback;
		this.mPayment = null;
		this.mConfirmed = false;

		this.mValues.clear();
		this.mTotalEditText.setText(String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), total / 100.0));
		this.mCardTypeEditText.setText("");
		// Tip and email are not collected in this mode; the fee uses the preset tip instead.
		this.mTipRow.setVisibility(View.GONE);
		this.mEmailRow.setVisibility(View.GONE);
		this.mTotalEditText.setEnabled(false);
		this.mTipEditText.clear();
		this.mEmailEditText.setText("");
		this.mNumberEditText.setText("");
		this.mCVVEditText.setText("");
		this.mExpiryDateMonthText.setText("");
		this.mExpiryDateYearText.setText("");

		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();
		EditText value;

		while (i.hasNext())
		{
			value = i.next().getValue();

			if (value != null)
				value.setText("");
		}

		this.hideCardFields();
		this.updateTotal();
		// The fare stage sits under the dialog, and mFirstScreen is set after show() so that
		// cancelling the dialog makes onBackPressed treat the press as a cancel.
		this.show(FARE_VIEW);

		this.mFirstScreen = PAY_VIEW;
		this.showPaymentConfirmation();
	}

	/**
	 * Hides every dependent field view registered in mParents.
	 */
	private void hideCardFields()
	{
		Iterator<Entry<String, HashMap<String, LinearLayout>>> i = this.mParents.entrySet().iterator();
		Iterator<Entry<String, LinearLayout>> j;
		Entry<String, HashMap<String, LinearLayout>> parent;
		Entry<String, LinearLayout> item;
		LinearLayout layout;

		while (i.hasNext())
		{
			parent = i.next();
			j = parent.getValue().entrySet().iterator();

			while (j.hasNext())
			{
				item = j.next();
				layout = item.getValue();

				if (layout != null)
					layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the soft keyboard for each fixed editor and every extra field.
	 */
	private void hideKeybord()
	{
		this.Service().hideKeybord(this.mTotalEditText);
		this.Service().hideKeybord(this.mCardTypeEditText);
		this.Service().hideKeybord(this.mTipEditText);
		this.Service().hideKeybord(this.mNumberEditText);
		this.Service().hideKeybord(this.mCVVEditText);
		this.Service().hideKeybord(this.mExpiryDateMonthText);
		this.Service().hideKeybord(this.mExpiryDateYearText);
		this.Service().hideKeybord(this.mEmailEditText);

		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();
		EditText value;

		while (i.hasNext())
		{
			value = i.next().getValue();

			if (value != null)
				this.Service().hideKeybord(value);
		}
	}

	/**
	 * True when the target fully matches either the email or the phone pattern.
	 */
	public static boolean isEmailPhoneValid(String target)
	{
		if (EMAIL_ADDRESS.matcher(target).matches())
			return true;

		if (PHONE.matcher(target).matches())
			return true;

		return false;
	}

	/**
	 * Returns true when a field is in error. A card type is required. Email or phone is optional
	 * but must be valid when given. The first error gets focus, and the pay button is re-enabled
	 * because submit disabled it.
	 */
	private boolean validatePaymentConfirmation()
	{
		this.clearError();

		boolean hasError = false;
		boolean focused = false;
		String value;

		if (this.mType == null)
		{
			this.mCardTypeEditText.setError(this.Service().getString(R.string.card_type_required_error));
			this.mPayButton.setEnabled(true);
			hasError = true;
			focused = true;
		}

		value = this.mEmailEditText.getText().toString().trim();

		if (value != null && value.length() > 0 && !isEmailPhoneValid(value))
		{
			this.mEmailEditText.setError(this.Service().getString(R.string.card_email_required_error));
			this.mPayButton.setEnabled(true);

			if (!focused)
				this.mEmailEditText.requestFocus();

			hasError = true;
		}

		return hasError;
	}

	/**
	 * Shows the amount breakdown for approval. Accepting marks the flow confirmed and moves to the
	 * pay stage. Declining in callback mode goes back, which leads into the cancel prompt.
	 */
	private void showPaymentConfirmation()
	{
		this.hideKeybord();

		if (this.validatePaymentConfirmation())
			return;

		double total = mAmount / 100.0;

		if (this.mPayment != null)
			total = this.mTotalEditText.getPrice();

		double tip = this.mTipEditText.getPrice();
		double fee = this.getServiceCharge(total, tip);

		// Subtotal is fare plus tip only; the fee is added just for the highlighted final line.
		total += tip;

		String message = "";

		if (fee > 0)
		{
			String info = "";

			if (this.mType.getServiceChargeType() != null && this.mType.getServiceChargeType().compareToIgnoreCase("PERCENTAGE") == 0 && this.mType.getMinServiceCharge() != fee)
				info = String.format(this.getContext().getString(R.string.card_processing_fee), this.mType.getServiceCharge());
			else
				info = String.format(this.getContext().getString(R.string.card_processing_fee_fare), String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), fee));

			message += info + "\r\n";
		}

		message += String.format(this.getContext().getString(R.string.card_confirm_subtotal) + "\r\n", String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), total));

		// Start of the final-amount sentence; the spans below colour and enlarge from here to the
		// end.
		int pos = message.length();
		message += String.format(this.getContext().getString(R.string.card_confirm_message), String.format(this.getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), total + fee));

		SpannableString ssb = new SpannableString(message);

		// Color the text
		ssb.setSpan(new ForegroundColorSpan(Color.GREEN), pos,
			message.length(), 0);

		// Scale the text
		ssb.setSpan(new RelativeSizeSpan(1.5f), pos,
			message.length(), 0);

		new belroNexAlertDialog(this.Service()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.card_confirm_title).setMessage(ssb).setPositiveButton(R.string.card_confirm_ok_button, new WeakDialogInterfaceOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				View().mConfirmed = true;
				View().mPayButton.setEnabled(true);
				View().show(PAY_VIEW);
			}
		}).setNegativeButton(R.string.card_confirm_cancel_button, new WeakDialogInterfaceOnClickListener<CardView>(this)
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				View().mPayButton.setEnabled(true);
				View().mConfirmed = false;

				// In callback mode the fare stage is only a backdrop, so backing out goes to
				// cancelPayment, whose own decline path brings this dialog back.
				if (View().mFirstScreen == PAY_VIEW)
					View().onBackPressed();
			}
		}).show();
	}

	/**
	 * Returns the card fee in currency units. The base is the total minus the preset tip, toll and
	 * extras, and the surcharge type then adds parts back. In callback mode the tip argument is
	 * replaced by the preset tip. Example: total 30.00 with a 5.00 toll and type TOLL gives base
	 * 25 + 5 = 30, so a 3 percent charge is 0.90; with no surcharge type the base stays 25 and the
	 * fee is 0.75.
	 */
	private double getServiceCharge(double total, double tip)
	{
		// Fee
		double fixedTip = this.mTip / 100.0;
		double toll = this.mToll / 100.0;
		double extras = this.mExtras / 100.0;

		total = total - fixedTip - toll - extras;

		if (this.mPayment == null)
			tip = fixedTip;

		// Fee calc

		if (ClientConfig.getInstance().getSurchargeType() != null)
		{
			// Surcharge types are compared ignoring case; an unmatched type adds nothing to the
			// base.
			if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TIP"))
			{
				total += tip;
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TOLL"))
			{
				total += toll;
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("EXTRAS"))
			{
				total += extras;
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TIP+TOLL"))
			{
				total += (tip + toll);
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TIP+EXTRAS"))
			{
				total += (tip + extras);
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TOLL+EXTRAS"))
			{
				total += (toll + extras);
			}
			else if (ClientConfig.getInstance().getSurchargeType().equalsIgnoreCase("TIP+TOLL+EXTRAS"))
			{
				total += (tip + toll + extras);
			}
		}

		// Without a card type the fee is 0. A non-percentage charge is used as a flat amount. A
		// percentage charge is applied to the base and raised to the minimum if below it.
		double fee = 0.0;

		if (this.mType != null)
		{
			fee = this.mType.getServiceCharge();

			if (this.mType.getServiceChargeType() != null && this.mType.getServiceChargeType().compareToIgnoreCase("PERCENTAGE") == 0)
			{
				fee = Math.max(this.mType.getMinServiceCharge(), fee * total / 100.0);
			}
		}

		return fee;
	}

	/**
	 * Collects the card data and extra fields, then charges through the API in API mode or hands a
	 * CardPaymentResult to the callback in callback mode.
	 */
	private void makePayment(boolean print)
	{
		String email = this.mEmailEditText.getText().toString().trim();

		this.hideKeybord();

		String cardNumber = this.mNumberEditText.getCard();
		// Prefixes the first two digits of the current year to the two-digit year entry to form a
		// four-digit expiry year.
		String cardExpiryYear = (Integer.toString(Calendar.getInstance().get(Calendar.YEAR))).substring(0, 2) + this.mExpiryDateYearText.getText().toString().trim();
		String cardExpiryMonth = this.mExpiryDateMonthText.getText().toString().trim();

		String cvv = this.mCVVEditText.getText().toString().trim();

		// In API mode the charged amount is taken from the edited fare box and replaces mAmount.
		if (this.mPayment != null)
			this.mAmount = mMath.toInt(this.mTotalEditText.getPrice());

		int tipInt = mMath.toInt(this.mTipEditText.getPrice());

		// The fee comes from the same calculation as the displayed total, with mAmount and the tip
		// scaled back to currency units.
		double fee = this.getServiceCharge(this.mAmount / 100.0, tipInt / 100.0);

		int totalInt = this.mAmount + tipInt + mMath.toInt(fee);

		// Collect the extra card fields
		JSONObject json = new JSONObject();
		Entry<String, EditText> entry;
		EditText view;
		CardField field;
		String val1;
		// Builds the JSON extra-card payload, including only editors whose name is still a
		// configured field.
		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();

		while (i.hasNext())
		{
			entry = i.next();

			if (ClientConfig.getInstance().getCard().getFieldsHash().containsKey(entry.getKey()))
			{
				field = ClientConfig.getInstance().getCard().getFieldsHash().get(entry.getKey());

				if (field != null)
				{
					// Picker fields send the picked key from mValues, not the display text; a
					// field with nothing picked adds no entry, since JSONObject.put with a null
					// value removes the name.
					if (field.getValues().size() > 0)
					{
						try
						{
							json.put(field.getName(), this.mValues.get(field.getName()));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						view = entry.getValue();

						if (view != null)
						{
							val1 = view.getText().toString().trim();

							// Text fields are sent only when non-empty after trimming.
							if (val1 != null && val1.length() > 0)
							{
								try
								{
									json.put(field.getName(), val1);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		String cardExtra = json.toString();

		// Request
		if (this.mPayment != null)
		{
			// Charge request for the existing payment: amount, tip, email, card account ids,
			// number, expiry, CVV and the JSON extras; the print flag comes from the caller.
			this.Service().API().processPayment(
				this.mPayment.getID(),
				this.mAmount,
				false,
				FareSource.None,
				0,
				0,
				0,
				null,
				0,
				tipInt,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				null,
				false,
				0,
				0.0,
				0,
				null,
				null,
				email,
				cardNumber,
				this.mType.getAccountId(),
				this.mType.getAccountCardId(),
				null,
				cardExpiryMonth,
				cardExpiryYear,
				cvv,
				cardExtra,
				true,
				false,
				0L,
				null,
				null,
				print,
				null,
				0,
				null,
				R.string.loader_default_title,
				new WeakResponseRunnable<Payment, CardView>(this, totalInt)
				{
					@Override
					public void run(final APIResponse<Payment> response)
					{
						if (response == null || !response.succeded())
						{
							this.mParent.get().Service().showError(response);
						}
						else
						{
							// Success handling is posted to the UI thread because it changes
							// views.
							this.mParent.get().Service().runOnUiThread(new WeakRunnable<CardView>(this.mParent.get(), this.mData)
							{
								@Override
								public void run()
								{
									this.mParent.get().processPaymentResponse((Integer)this.mData);
								}
							});
						}

						// Re-enables the pay button after every response, success or failure, also
						// on the UI thread.
						this.mParent.get().Service().runOnUiThread(new WeakRunnable<CardView>(this.mParent.get())
						{
							@Override
							public void run()
							{
								this.mParent.get().mPayButton.setEnabled(true);
							}
						});
					}
				});
		}
		else
		{
			// With no callback in callback mode nothing is sent, and the pay button stays
			// disabled.
			if (this.mCallback == null)
				return;

			// Arguments follow the constructor's order, with the account card id before the
			// account id; the tip is converted from hundredths back to currency units.
			this.mCallback.run(new CardPaymentResult(this.mType.getAccountCardId(), // accountCardId
				this.mType.getAccountId(), // accountId
				tipInt / 100.0f, // tip
				cardNumber, // cardNumber
				null, // ownerName
				cardExpiryMonth, // expirationMonth
				cardExpiryYear, // expirationYear
				cvv, // cvv
				cardExtra, // cardExtra
				false, // print
				new WeakResponseRunnable<Payment, CardView>(this, totalInt)
				{
					@Override
					public void run(final APIResponse<Payment> response)
					{
						this.mParent.get().mPayButton.setEnabled(true);
						if (response == null || !response.succeded())
						{
							this.mParent.get().Service().showError(response);
						}
						else
						{
							this.mParent.get().mPayment = null;
							// Raising mCurrentView past PAY_VIEW makes onBackPressed take its
							// default branch and close the view.
							this.mParent.get().mCurrentView++;
							this.mParent.get().onBackPressed();

							this.mParent.get().Service().ensureActiveNotVisible(CardView.class, 0);
						}
					}
				}));
		}
	}

	/**
	 * Clears the payment and closes the view after a successful charge; the increment from
	 * PAY_VIEW to 2 selects onBackPressed's closing branch.
	 */
	protected void processPaymentResponse(int total)
	{
		this.mPayment = null;
		this.mCurrentView++;
		this.onBackPressed();
	}

	/**
	 * Returns true when anything is missing. Number, month, year and CVV must be non-empty, and
	 * required extra fields must have a value. The first field in error takes focus.
	 */
	private boolean validatePayment()
	{
		this.clearError();

		boolean hasError = false;
		boolean focused = false;
		String val1;
		EditText view;
		CardField field;

		// Month and year are flagged with this icon and no message text.
		Drawable indicator = this.getContext().getResources().getDrawable(R.drawable.indicator_input_error);
		indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());

		val1 = this.mNumberEditText.getCard();

		// A null number is not flagged; only an empty one is.
		if (val1 != null)
		{
			if (val1.length() == 0)
			{
				this.mNumberEditText.setError(this.Service().getString(R.string.card_number_required_error));
				this.mNumberEditText.requestFocus();
				hasError = true;
				focused = true;
			}
		}

		val1 = this.mExpiryDateMonthText.getText().toString().trim();

		if (val1 != null && val1.length() == 0)
		{
			this.mExpiryDateMonthText.setError(null, indicator);

			if (!focused)
			{
				this.mExpiryDateMonthText.requestFocus();
				focused = true;
			}

			hasError = true;
		}

		val1 = this.mExpiryDateYearText.getText().toString().trim();

		if (val1 != null && val1.length() == 0)
		{
			this.mExpiryDateYearText.setError(null, indicator);

			if (!focused)
			{
				this.mExpiryDateYearText.requestFocus();
				focused = true;
			}

			hasError = true;
		}

		val1 = this.mCVVEditText.getText().toString().trim();

		if (val1 != null && val1.length() == 0)
		{
			this.mCVVEditText.setError(this.Service().getString(R.string.card_cvv_required_error));

			if (!focused)
			{
				this.mCVVEditText.requestFocus();
				focused = true;
			}

			hasError = true;
		}

		// Validate fields
		Entry<String, EditText> entry;
		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();

		while (i.hasNext())
		{
			entry = i.next();

			if (ClientConfig.getInstance().getCard().getFieldsHash().containsKey(entry.getKey()))
			{
				field = ClientConfig.getInstance().getCard().getFieldsHash().get(entry.getKey());

				if (field != null)
				{
					view = entry.getValue();
					val1 = null;

					if (field.getValues().size() > 0)
					{
						if (this.mValues.containsKey(field.getName()))
							val1 = this.mValues.get(field.getName());
					}
					else
					{
						val1 = view.getText().toString().trim();
					}

					// A dependent field counts as required only if its values hash has an entry
					// for the parent's current value, so a hidden child never blocks payment.
					boolean required = field.getRequired();

					if (field.getParent() != null)
					{
						String parent = this.getFieldValue(field.getParent());
						required = (required && field.getValuesHash().containsKey(parent));
					}

					// Fields that are not required have any earlier error cleared.
					if (view != null && required)
					{
						if (val1 == null || val1.length() == 0)
						{
							view.setError(String.format(this.Service().getString(R.string.card_field_required_error), field.getLabel()));

							if (!focused)
							{
								view.requestFocus();
								focused = true;
							}

							hasError = true;
						}
					}
					else if (view != null)
					{
						view.setError(null);
					}
				}
			}
		}

		return hasError;
	}

	/**
	 * Removes error markers from every fixed editor and every extra field.
	 */
	private void clearError()
	{
		this.mTotalEditText.setError(null);
		this.mCardTypeEditText.setError(null);
		this.mTipEditText.setError(null);
		this.mEmailEditText.setError(null);
		this.mNumberEditText.setError(null);
		this.mCVVEditText.setError(null);
		this.mExpiryDateMonthText.setError(null);
		this.mExpiryDateYearText.setError(null);

		Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();
		EditText value;

		while (i.hasNext())
		{
			value = i.next().getValue();

			if (value != null)
				value.setError(null);
		}
	}

	/**
	 * Called when the view stops; it hides the keyboard and drops error markers but keeps the
	 * entered values.
	 */
	@Override
	public void stop()
	{
		this.hideKeybord();
		this.clearError();
	}

	/**
	 * Detaches listeners and filters and drops references to views, watchers and maps. The maps
	 * are null afterwards, so nothing else in this view may be called after it.
	 */
	@Override
	public void onDestroy()
	{
		this.mFareContainer = null;
		this.mSecureContainer = null;
		this.mTotalContainer = null;
		this.mPayContainer = null;

		// The weak watcher is cleared before it is removed from the fare box.
		if (this.mTotalTextWatcher != null)
		{
			this.mTotalTextWatcher.clear();
		}

		if (this.mTotalEditText != null)
		{
			this.mTotalEditText.removeTextChangedListener(this.mTotalTextWatcher);
			this.mTotalEditText.clear();
		}
		this.mTotalEditText = null;
		this.mTotalTextWatcher = null;

		if (this.mTipTextWatcher != null)
		{
			this.mTipTextWatcher.clear();
		}

		if (this.mTipEditText != null)
		{
			this.mTipEditText.removeTextChangedListener(this.mTipTextWatcher);
			this.mTipEditText.clear();
		}

		this.mTipEditText = null;
		this.mTipTextWatcher = null;

		this.mTipRow = null;
		this.mEmailRow = null;

		this.mTotalNumberInfoTextView = null;

		if (this.mNumberEditText != null)
		{
			this.mNumberEditText.destroy();
		}

		this.mNumberEditText = null;

		this.mEmailEditText = null;

		if (this.mCVVEditTextListener != null)
		{
			this.mCVVEditTextListener.clear();
		}

		if (this.mCVVEditText != null && this.mCVVEditTextListener != null)
			this.mCVVEditText.removeTextChangedListener(this.mCVVEditTextListener);

		this.mCVVEditText = null;
		this.mCVVEditTextListener = null;

		if (this.mExpiryDateMonthTextListener != null)
		{
			this.mExpiryDateMonthTextListener.clear();
		}

		if (this.mExpiryDateMonthText != null)
		{
			this.mExpiryDateMonthText.setFilters(new InputFilter[0]);

			if (this.mExpiryDateMonthTextListener != null)
				this.mExpiryDateMonthText.removeTextChangedListener(this.mExpiryDateMonthTextListener);
		}

		this.mExpiryDateMonthText = null;
		this.mExpiryDateMonthTextListener = null;

		if (this.mExpiryDateYearTextListener != null)
		{
			this.mExpiryDateYearTextListener.clear();
		}

		if (this.mExpiryDateYearText != null && this.mExpiryDateYearTextListener != null)
			this.mExpiryDateYearText.removeTextChangedListener(this.mExpiryDateYearTextListener);

		this.mExpiryDateYearText = null;
		this.mExpiryDateYearTextListener = null;

		this.mProcessingFeeView = null;

		if (this.mPayButton != null)
			this.mPayButton.setOnClickListener(null);

		this.mPayButton = null;

		if (this.mBackButton != null)
			this.mBackButton.setOnClickListener(null);

		this.mBackButton = null;

		if (this.mCardTypeEditText != null)
		{
			this.mCardTypeEditText.setOnFocusChangeListener(null);
			this.mCardTypeEditText.setOnClickListener(null);
		}

		this.mCardTypeEditText = null;

		this.mPayment = null;
		this.mCallback = null;
		this.mType = null;

		if (this.mFields != null)
		{
			EditText view;
			Iterator<Entry<String, EditText>> i = this.mFields.entrySet().iterator();

			while (i.hasNext())
			{
				view = i.next().getValue();

				if (view != null)
				{
					view.setOnFocusChangeListener(null);
					view.setOnClickListener(null);
				}
			}

			// Click and focus listeners are removed from each extra editor before the map is
			// emptied, since picker editors hold listeners that refer back to this view.
			this.mFields.clear();
		}

		this.mFields = null;

		if (this.mGroups != null)
			this.mGroups.clear();

		this.mGroups = null;

		if (this.mValues != null)
			this.mValues.clear();

		this.mValues = null;

		if (this.mParents != null)
		{
			Iterator<Entry<String, HashMap<String, LinearLayout>>> i = this.mParents.entrySet().iterator();

			while (i.hasNext())
				i.next().getValue().clear();

			this.mParents.clear();
		}
		this.mParents = null;

		super.onDestroy();
	}

	/**
	 * Card data handed to the callback in callback mode. ResponseCallback is the runnable the
	 * receiver calls with the payment response so this view can finish.
	 */
	public static class CardPaymentResult
	{
		public double Tip;
		public String Number;
		public String Ownername;
		public String ExpirationMonth;
		public String ExpirationYear;
		public String Cvv;
		public String CardData;
		public boolean Print;

		public int AccountId;
		public int AccountCardId;
		public ResponseRunnable<Payment> ResponseCallback;

		/**
		 * The account card id comes before the account id in the parameter list.
		 */
		public CardPaymentResult(int accountCardId, int accountId, double tip, String cardNumber, String ownerName, String expirationMonth, String expirationYear,
			String cvv, String cardExtra, boolean print, ResponseRunnable<Payment> callback)
		{
			this.Tip = tip;
			this.Number = cardNumber;
			this.AccountId = accountId;
			this.AccountCardId = accountCardId;
			this.ResponseCallback = callback;
			this.Ownername = ownerName;
			this.ExpirationMonth = expirationMonth;
			this.ExpirationYear = expirationYear;
			this.Cvv = cvv;
			this.CardData = cardExtra;
			this.Print = print;
		}

		/**
		 * Resets the tip, card details and callback; the account ids and print flag keep their
		 * values.
		 */
		public void clear()
		{
			this.Tip = 0.0;
			this.Number = null;
			this.Ownername = null;
			this.ExpirationMonth = null;
			this.ExpirationYear = null;
			this.Cvv = null;
			this.CardData = null;
			this.ResponseCallback = null;
		}

		/**
		 * Runs clear when the object is finalized, then the superclass finalizer.
		 */
		@Override
		protected void finalize() throws Throwable
		{
			this.clear();
			super.finalize();
		}
	}
}
