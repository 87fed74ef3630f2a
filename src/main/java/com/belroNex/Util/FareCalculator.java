/*
 * Computes a taxi fare for one booking from distance reported by an IDistanceProvider, from timers
 * that count arrived wait, POB wait, journey and idle time, and from the booking's tariff mileage
 * bands; when a hardware meter is connected and used, most figures come from its data instead.
 * Movement callbacks are queued onto a single-thread executor that calls addDistance. Timer
 * runnables tick on a private HandlerThread. Each change runs onChange, which saves state to
 * preferences, recomputes mCurrentFares, pushes pricing to the API and notifies listeners and PIM.
 * A primary calculator can own a second, non-primary one built on the booking's backup tariff,
 * forward lifecycle calls to it and later adopt its tariff and band state. Start must come before
 * StartJob, EndJob and Payment, and Stop or destroy resets the state.
 */
package com.belroNex.Util;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.TariffExtra;
import com.belroNex.API.Entities.TariffMileageBand;
import com.belroNex.API.Entities.enums.DiscountType;
import com.belroNex.API.Entities.enums.DisplayBandingPrice;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.Entities.enums.RoundingType;
import com.belroNex.API.Entities.enums.TariffType;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.pricing.CeilPriceRounding;
import com.belroNex.Util.pricing.FloorPriceRounding;
import com.belroNex.Util.pricing.IPriceRounding;
import com.belroNex.Util.pricing.RoundPriceRounding;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.meter.MeterData;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class FareCalculator implements IDistanceProviderListener
{
	private static final String TAG = "FareCalculator";

	/**
	 * Snapshot of fare figures handed to PIMManager. Each setter raises mChanged only when the new
	 * value differs from the stored one, so fillMeterData can tell whether anything new needs
	 * sending; onChange calls resetChanged once it has queued the send.
	 */
	public static class belroNexMeterData
	{
		private double Price = 0.0, ChargedMileage = 0.0, Extras = 0.0, Tolls = 0.0, Surcharge = 0.0, Mileage = 0.0;

		private int Passengers = 0, Meters = 0, ID = 0, RequestID = 0, PaymentID = 0;

		private long Waiting = 0, Start = 0, End = 0;

		private String Email, Tariff, PermId;

		/**
		 * Dirty flag shared by every setter below; it stays true until resetChanged, so several
		 * changes between two sends are reported together.
		 */
		private boolean mChanged = false;

		private double WaitingPrice;

		public double getPrice()
		{
			return Price;
		}

		public double getExtras()
		{
			return Extras;
		}

		/**
		 * Extras keyed by BookingExtra ID, so a repeated ID in the input array keeps only the last
		 * entry.
		 */
		private HashMap<Integer, BookingExtra> BookingExtras = new HashMap<Integer, BookingExtra>();

		public Collection<BookingExtra> getBookingExtras()
		{
			return BookingExtras.values();
		}

		/**
		 * Only extras with a value above zero are serialised; with no extras, or only zero-valued
		 * ones, the result is an empty array.
		 */
		public JSONArray getBookingExtrasJSON()
		{
			JSONArray array = new JSONArray();
			for (BookingExtra extra : BookingExtras.values())
				if (extra.getValue() > 0)
					array.put(extra.toJSON());
			return array;
		}

		public double getTolls()
		{
			return Tolls;
		}

		public double getSurcharge()
		{
			return Surcharge;
		}

		public int getPassengers()
		{
			return Passengers;
		}

		public long getWaiting()
		{
			return Waiting;
		}

		public double getWaitingPrice()
		{
			return WaitingPrice;
		}

		public double getMileage()
		{
			return Mileage;
		}

		public double getChargedMileage()
		{
			return ChargedMileage;
		}

		public int getMeters()
		{
			return Meters;
		}

		private PaymentType PaymentType;

		public PaymentType getPaymentType()
		{
			return PaymentType;
		}

		public int getID()
		{
			return ID;
		}

		public int getRequestID()
		{
			return RequestID;
		}

		public int getPaymentID()
		{
			return PaymentID;
		}

		public String getTariff()
		{
			return Tariff;
		}

		public long getStart()
		{
			return Start;
		}

		public long getEnd()
		{
			return End;
		}

		public String getEmail()
		{
			return Email;
		}

		public void setPrice(double value)
		{
			if (Price != value)
			{
				Price = value;
				mChanged = true;
			}
		}

		public void setExtras(double value)
		{
			if (Extras != value)
			{
				Extras = value;
				mChanged = true;
			}
		}

		public void setTolls(double value)
		{
			if (Tolls != value)
			{
				Tolls = value;
				mChanged = true;
			}
		}

		public void setSurcharge(double value)
		{
			if (Surcharge != value)
			{
				Surcharge = value;
				mChanged = true;
			}
		}

		public void setPassengers(int value)
		{
			if (Passengers != value)
			{
				Passengers = value;
				mChanged = true;
			}
		}

		public void setWaiting(long value)
		{
			if (Waiting != value)
			{
				Waiting = value;
				mChanged = true;
			}
		}

		public void setWaitingPrice(double value)
		{
			if (WaitingPrice != value)
			{
				WaitingPrice = value;
				mChanged = true;
			}
		}

		public void setMileage(double value)
		{
			if (Mileage != value)
			{
				Mileage = value;
				mChanged = true;
			}
		}

		public void setChargedMileage(double value)
		{
			if (ChargedMileage != value)
			{
				ChargedMileage = value;
				mChanged = true;
			}
		}

		public void setMeters(int value)
		{
			if (Meters != value)
			{
				Meters = value;
				mChanged = true;
			}
		}

		public void setPaymentType(PaymentType value)
		{
			if (PaymentType != value)
			{
				PaymentType = value;
				mChanged = true;
			}
		}

		public void setID(int value)
		{
			if (value != ID)
			{
				ID = value;
				mChanged = true;
			}
		}

		public void setRequestID(int value)
		{
			if (value != RequestID)
			{
				RequestID = value;
				mChanged = true;
			}
		}

		public void setPaymentID(int value)
		{
			if (value != PaymentID)
			{
				PaymentID = value;
				mChanged = true;
			}
		}

		/**
		 * A null tariff is ignored and the comparison ignores case, so switching from "Day" to
		 * "DAY" does not count as a change.
		 */
		public void setTariff(String value)
		{
			if (value != null && !value.equalsIgnoreCase(Tariff))
			{
				Tariff = value;
				mChanged = true;
			}
		}

		public void setStart(long value)
		{
			if (Start != value)
			{
				Start = value;
				mChanged = true;
			}
		}

		public void setEnd(long value)
		{
			if (End != value)
			{
				End = value;
				mChanged = true;
			}
		}

		/**
		 * Null input is ignored; the first non-null email always marks a change, later ones only
		 * when they differ ignoring case.
		 */
		public void setEmail(String value)
		{
			if (value != null && (Email == null || !value.equalsIgnoreCase(Email)))
			{
				Email = value;
				mChanged = true;
			}
		}

		public boolean hasChanged()
		{
			return mChanged;
		}

		public void resetChanged()
		{
			mChanged = false;
		}

		/**
		 * Null or empty input clears the map and marks a change only if something was stored.
		 * Otherwise the map is rebuilt only when the count differs or any ID is missing or has a
		 * different value; for example, stored {1:2.0} and input {1:2.0} leaves mChanged
		 * untouched, while input {1:2.5} replaces the contents.
		 */
		public void setExtrasDetails(BookingExtra[] value)
		{
			if (value == null || value.length == 0)
			{
				if (BookingExtras.size() != 0)
				{
					BookingExtras.clear();
					mChanged = true;
				}
			} else
			{
				boolean changed = BookingExtras.size() != value.length;
				if (!changed)
					for (BookingExtra valueExtra : value)
						if (!BookingExtras.containsKey(valueExtra.getID()) || BookingExtras.get(valueExtra.getID()).getValue() != valueExtra.getValue())
						{
							changed = true;
							break;
						}
				if (changed)
				{
					BookingExtras.clear();
					for (BookingExtra bookingExtra : value)
						BookingExtras.put(bookingExtra.getID(), bookingExtra);
					mChanged = true;
				}
			}
		}

		public String getPermId() {
			return PermId;
		}

		/**
		 * Unlike the other setters this one does not touch mChanged, so a new PermId alone does
		 * not cause a PIM send.
		 */
		public void setPermId(String id) {
			PermId = id;
		}
	}

	/**
	 * Holds the price, cost and commission of one calculation run; onChange stores it in
	 * mCurrentFares and the getters read from there.
	 */
	private class CalculatedFares
	{
		public double Price;
		public double Cost;
		public double Commission;

		/**
		 * Each value is passed through mMath.toInt and then divided by 100 before being stored.
		 */
		public CalculatedFares(double price, double cost, double commission)
		{
			Price = mMath.toInt(price) / 100.0;
			Cost = mMath.toInt(cost) / 100.0;
			Commission = mMath.toInt(commission) / 100.0;
		}
	}

	/**
	 * True for the main calculator. Only the primary drives the distance provider, the hardware
	 * meter, PIM, API events and payment, and only the primary creates a backup calculator.
	 */
	private boolean mPrimary;

	private com.belroNex.Util.Meter.belroNexMeterData mCurrentMeterData;

	private belroNexActivity mService;


	private IDistanceProvider mDistanceProvider;

	private HandlerThread mHandlerThread;
	private IPriceRounding mRounding;

	/**
	 * All three handlers share one looper thread, so wait, POB wait, journey and idle ticks run
	 * one after another on that thread, never in parallel with each other.
	 */
	private Handler mWaitTimer, mTimeTimer, mIdleTimeTimer;

	private belroNexMeterData mMeterData;

	public FareCalculator(boolean primary, belroNexActivity service)
	{
		this(primary, null, service);
	}

	/**
	 * Without an explicit provider the service's shared provider is used; the calculator registers
	 * as its listener here and unregisters in destroy. The rounding strategy is fixed at
	 * construction, so later changes to the client config's rounding type do not reach an existing
	 * calculator.
	 */
	public FareCalculator(boolean primary, IDistanceProvider distanceProvider, belroNexActivity service)
	{
		mService = service;

		mPrimary = primary;

		if (distanceProvider == null)
			mDistanceProvider = mService.getDistanceProvider();
		else
			mDistanceProvider = distanceProvider;
		mDistanceProvider.addListener(this);

		mHandlerThread = new HandlerThread("belroNexBaseViewPostDelay");
		mHandlerThread.start();
		mWaitTimer = new Handler(mHandlerThread.getLooper());
		mTimeTimer = new Handler(mHandlerThread.getLooper());
		mIdleTimeTimer = new Handler(mHandlerThread.getLooper());

		mRounding = getRoundingType();
	}

	/**
	 * Round and Floor map to their strategies; any other value falls through to ceiling rounding.
	 */
	private IPriceRounding getRoundingType()
	{
		if (ClientConfig.getInstance().getRoundingType() == RoundingType.Round)
			return new RoundPriceRounding();
		if (ClientConfig.getInstance().getRoundingType() == RoundingType.Floor)
			return new FloorPriceRounding();
		return new CeilPriceRounding();
	}

	/**
	 * Synchronized on this calculator, the same monitor onChange holds while it walks mListeners.
	 */
	public synchronized void addListener(Runnable listener)
	{
		mListeners.add(listener);
	}

	public synchronized void removeListener(Runnable listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * With the same booking ID already loaded this is a refresh: if the booking now names the
	 * backup's tariff, the backup's running counters are copied in and the backup is dropped, then
	 * booking data and arrival time are re-applied. A new booking clears everything, may create a
	 * backup, builds extra charges and restores any saved state. It returns false only for a null
	 * booking.
	 */
	public boolean Start(Booking booking)
	{
		if (booking == null)
			return false;

		if (mBooking != null && booking.getID() == mBooking.getID())
		{
			if (hasBackupCalculator() && booking.hasTariffName() && booking.getPayment().getTariff().getName().equalsIgnoreCase(mBackupCalculator.getTariff()))
			{
				loadBackup(mBackupCalculator);
				mBackupCalculator.destroy();
				mBackupCalculator = null;
			}
			setBooking(booking);
			// Arrive and pickup dates are in seconds; the later of the two, times 1000, gives the
			// arrival instant in milliseconds used for the free-wait window.
			mArrivalTime = Math.max(mBooking.getArriveDate(), mBooking.getPickupDate()) * 1000L;
			if (hasBackupCalculator())
				mBackupCalculator.Start(booking);
			return true;
		}

		clear();

		// The backup is built as non-primary, so its own Start never creates a further backup and
		// it does not drive the provider or meter.
		if (mPrimary && booking.getPayment() != null && booking.getPayment().getBackupTariff() != null)
		{
			mBackupCalculator = new FareCalculator(false, mDistanceProvider, mService);
			mBackupCalculator.Start(booking);
		}

		setBooking(booking);

		mExtraCharges = null;
		// Extra charges are set up only outside test mode, when the booking's config asks to
		// capture extras and lists at least one; each ExtraCharge gets the shared segment and
		// passenger counts.
		if (!isTestMode() && mBooking.getConfig().getCaptureExtras() && mBooking.getPayment() != null && mBooking.getConfig().getExtras() != null && mBooking.getConfig().getExtras().length > 0)
		{
			mExtraCharges = new ExtraCharge[mBooking.getConfig().getExtras().length];
			for (int i = 0; i < mBooking.getConfig().getExtras().length; i++)
				mExtraCharges[i] = new ExtraCharge(mBooking.getConfig().getExtras()[i], mBooking.getSharedSegments(), mBooking.getSharedPassengers());
			updateExtras(mExtraCharges, true);
		}

		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());

		mArrivalTime = Math.max(mBooking.getArriveDate(), mBooking.getPickupDate()) * 1000L;

		// Restores persisted counters only when the saved booking ID matches, so a state left over
		// from another booking is ignored.
		loadState();

		return checkArrival();
	}

	private boolean checkArrival()
	{
		return true;
	}

	/**
	 * Adopts the backup tariff mid-trip. The charges reached so far are stored as the last band
	 * snapshot, with mLastDistance capped at the current band's end (band end 2.0, mileage 3.5
	 * gives 2.0), so the band walk continues from them under the new tariff's band index, speed
	 * limit and allowance. Both switch flags are cleared first so the nested onChange does not
	 * switch again.
	 */
	private void switchTariff(BigDecimal price, BigDecimal cost, BigDecimal commission, double mileage)
	{
		mWillSwitchTariff = false;
		mIsSwitchTariff = false;
		if (mBackupCalculator != null)
		{
			mLastBandIdleTimePriceCharge = mIdleTimePriceCharge;
			mLastBandIdleTimeCostCharge = mIdleTimeCostCharge;
			mLastBandIdleTime = mCurrentIdleTimes;
			mLastDistance = Math.min(mTariffMileageBand.getDistanceToUnit(), mileage);
			mLastPriceCharge = price;
			mLastCostCharge = cost;
			mLastCommissionCharge = commission;

			mHasSwitchTariff = true;

			mTariff = mBackupCalculator.mTariff;
			mIsTimeTariff = mBackupCalculator.mIsTimeTariff;
			mTariffMileageBandIndex = mBackupCalculator.mTariffMileageBandIndex;
			mTariffMileageBand = mBackupCalculator.mTariffMileageBand;
			mSpeedLimit = mBackupCalculator.mSpeedLimit;
			mIdleTimeAllowance = mBackupCalculator.mIdleTimeAllowance;

			mBackupCalculator.destroy();
		}
		mBackupCalculator = null;
		onChange();
	}

	private boolean mIsSwitchTariff;
	private boolean mHasSwitchTariff;

	/**
	 * False while a time-based switch is pending, so during that period lifecycle calls are not
	 * forwarded to the backup.
	 */
	private boolean hasBackupCalculator()
	{
		return mPrimary && mBackupCalculator != null && !isSwitchTariff();
	}

	private boolean hasSwitchTariff()
	{
		return mHasSwitchTariff;
	}

	private boolean isSwitchTariff()
	{
		return mIsSwitchTariff;
	}

	/**
	 * True only after the scheduled switch runnable has fired for a time-based switch.
	 */
	private boolean willSwitchTariff()
	{
		return isSwitchTariff() && mWillSwitchTariff;
	}


	/**
	 * Copies every running counter, band snapshot and flag from another calculator so this one
	 * continues its progress. The tariff itself is not copied; Start calls setBooking right after,
	 * which sets it.
	 */
	private void loadBackup(FareCalculator calculator)
	{
		mIdleTimeStart = calculator.mIdleTimeStart;
		mIdleTime = calculator.mIdleTime;
		mLastBandIdleTime = calculator.mLastBandIdleTime;
		mLastBandIdleTimePriceCharge = calculator.mLastBandIdleTimePriceCharge;
		mLastBandIdleTimeCostCharge = calculator.mLastBandIdleTimeCostCharge;
		mIdleTimePriceCharge = calculator.mIdleTimePriceCharge;
		mIdleTimeCostCharge = calculator.mIdleTimeCostCharge;
		mLastDistance = calculator.mLastDistance;
		mLastPriceCharge = calculator.mLastPriceCharge;
		mLastCostCharge = calculator.mLastCostCharge;
		mLastCommissionCharge = calculator.mLastCommissionCharge;
		mCurrentIdleTime = calculator.mCurrentIdleTime;
		mTariffMileageBandIndex = calculator.mTariffMileageBandIndex;
		mTariffMileageBand = calculator.mTariffMileageBand;
		mDistance = calculator.mDistance;
		mChargedDistance = calculator.mChargedDistance;
		mSpeedLimit = calculator.mSpeedLimit;
		mArrivalTime = calculator.mArrivalTime;
		mTimeStarted = calculator.mTimeStarted;
		mIdelTimeStarted = calculator.mIdelTimeStarted;
		mPOBWaitStarted = calculator.mPOBWaitStarted;
		mPOBWaitTimeStart = calculator.mPOBWaitTimeStart;
		mPOBWaitTimeSession = calculator.mPOBWaitTimeSession;
		mPOBWaitTime = calculator.mPOBWaitTime;
		mWaitStarted = calculator.mWaitStarted;
		mWaitTimeStart = calculator.mWaitTimeStart;
		mWaitTimeSession = calculator.mWaitTimeSession;
		mWaitTime = calculator.mWaitTime;
		mJourneyPauseTimeSession = calculator.mJourneyPauseTimeSession;
		mJourneyPauseTime = calculator.mJourneyPauseTime;
		mExtrasComment = calculator.mExtrasComment;
		mExtras = calculator.mExtras;
		mTolls = calculator.mTolls;
		mTip = calculator.mTip;
		mSurcharge = calculator.mSurcharge;
		mPassengers = calculator.mPassengers;
		mStarted = calculator.mStarted;
		mStartCalculating = calculator.mStartCalculating;
		mIdleTimeAllowance = calculator.mIdleTimeAllowance;
		mState = calculator.mState;
	}

	private boolean hasMeterTariff()
	{
		return mTariff != null && mTariff.getMeterTariff() != null && mTariff.getMeterTariff().length() > 0;
	}

	/**
	 * Returns an empty string when the tariff has no meter tariff, so callers test hasMeterTariff
	 * first.
	 */
	private String getMeterTariff()
	{
		return mTariff != null && mTariff.getMeterTariff() != null && mTariff.getMeterTariff().length() > 0 ? mTariff.getMeterTariff() : "";
	}

	public String getTariff()
	{
		return mTariff != null ? mTariff.getName() : "";
	}

	/**
	 * Ignores bookings without payment. The primary takes the payment tariff unless a switch
	 * already happened; the backup takes the backup tariff. Idle allowance goes from seconds to
	 * milliseconds, and the speed limit is divided by 3600 before being compared with reported
	 * speed in toggleIdleTime, so 36 becomes 0.01.
	 */
	private void setBooking(Booking booking)
	{
		if (booking == null || booking.getPayment() == null)
			return;
		mBooking = booking;

		if (mPrimary)
		{
			if (!mHasSwitchTariff)
				mTariff = mBooking.getPayment().getTariff();
			if (mDistanceProvider != null && mBooking != null)
				mDistanceProvider.setStraightLineConfigs(mBooking.getConfig().getMeterStraightLineDistance(), mBooking.getConfig().getMeterStraightLineDeviation());
		} else
			mTariff = mBooking.getPayment().getBackupTariff();
		mIdleTimeAllowance = (mTariff != null ? mTariff.getIdleTimeAllowance() : 0) * 1000;
		mSpeedLimit = mTariff != null ? mTariff.getSpeedLimit() / 3600f : 0;
		mIsTimeTariff = getIsTimeTariff();

		// After POB, arrived wait is cut to whole minutes, for example 150000 ms becomes 120000
		// ms.
		if (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1)
			mWaitTime = (int) (mWaitTime / 60000) * 60000;

		mMeterData.setPaymentType(PaymentType.valueOfValue(mBooking.getCurrentPaymentType()));
		mMeterData.setID(booking.getID());
		mMeterData.setRequestID(booking.getRequestId());
		mMeterData.setPermId(booking.getPermId());
		mMeterData.setPaymentID(booking.getPayment() == null ? booking.getPaymentId() : booking.getPayment().getID());
		mMeterData.setStart(mBooking.getContactDate() * 1000L);
		if (mBooking.getUser() != null && mBooking.getUser().getEmail() != null && mBooking.getUser().getEmail().length() > 0)
			mMeterData.setEmail(mBooking.getUser().getEmail());
		if (mTariff != null)
		{
			mMeterData.setTariff(mTariff.getName());
			// Extras are raised to the tariff's minimum extra when unset or below it.
			if (mExtras == 0 || mTariff != null && mExtras < mTariff.getMinExtra())
				mExtras = mTariff.getMinExtra();
		}
		if (mStarted && mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && hasMeterTariff())
			belroNexMeterManager.getInstance().setTariff(getMeterTariff());

		// A time-based switch applies when the backup tariff has a non-zero start time.
		mIsSwitchTariff = !(mBooking == null || mBooking.getPayment() == null || mBooking.getPayment().getBackupTariff() == null || mBooking.getPayment().getBackupTariff().getStartTime() == 0);

		// Schedules one runnable per booking on the service's worker handler. The backup start
		// time is in seconds and the API clock in milliseconds; start 1000 s against a current
		// time of 900000 ms gives a delay of 100000 ms. A start time already passed schedules
		// nothing and leaves mWillSwitchTariff false.
		if (mPrimary && mIsSwitchTariff && mSwitchTariffRunnable == null)
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			long diff = mBooking.getPayment().getBackupTariff().getStartTime() * 1000L - currentTime;
			mWillSwitchTariff = false;
			if (diff > 0)
			{
				mSwitchTariffRunnable = new WeakRunnable<FareCalculator>(this)
				{
					@Override
					public void run()
					{
						mWillSwitchTariff = true;
						mParent.get().onChange();
					}
				};
				mService.getWorkeHandler().postDelayed(mSwitchTariffRunnable, diff);
			}
		}

		onChange();
	}

	public double getMinExtra()
	{
		return mTariff != null ? mTariff.getMinExtra() : 0.0;
	}

	public double getMaxExtra()
	{
		return mTariff != null ? mTariff.getMaxExtra() : 0.0;
	}

	/**
	 * Allows POB wait once the driver has come close to the pickup and then moved away from it again.
	 */
	public void wasClose(Location currentLocation, Location pickupLocation)
	{
		if (hasBackupCalculator())
			mBackupCalculator.wasClose(currentLocation, pickupLocation);

		// A missing pickup location makes POB wait available at once. Once available, the flag
		// stays set until Stop resets it.
		if (currentLocation == null || pickupLocation == null || mPOBAvailable.get())
		{
			if (pickupLocation == null)
				mPOBAvailable.set(true);
			return;
		}

		// Location.distanceTo gives metres. With thresholds of 50 and 100, a reading of 30 marks
		// the driver as close and a later reading of 120 makes POB wait available.
		float distance = pickupLocation.distanceTo(currentLocation);

		if (distance < ClientConfig.getInstance().getPOBWaitDistanceFrom() && !mPOBClose.get())
			mPOBClose.set(true);

		if (distance > ClientConfig.getInstance().getPOBWaitDistanceTo() && mPOBClose.get())
		{
			mPOBClose.set(false);
			mPOBAvailable.set(true);
		}
	}

	/**
	 * Resets counters, charges, timers and flags for a fresh booking, cancels pending wait, POB,
	 * time, idle and switch callbacks, destroys any backup and empties the segment lists. The POB
	 * proximity flags are reset by Stop, not here, and listeners are kept.
	 */
	private void clear()
	{
		mMeterData = new belroNexMeterData();
		if (mPrimary && mDistanceProvider != null)
			mDistanceProvider.clear();

		mCompleted = false;
		mMustCapture = false;
		mPayment = false;

		mDistance = 0;
		mChargedDistance = 0;

		// The old booking is taken before mBooking is nulled so its stored routes can be cleared
		// from the database.
		Booking booking = mBooking;

		if (booking != null && belroNexDatabase.getInstance() != null)
			belroNexDatabase.getInstance().clearRoutes(booking.getID());
		mBooking = null;

		mCurrentFares = null;

		mArrivalTime = 0;

		mTimeTimer.removeCallbacks(mTimeTimerRunnable);
		mWaitTimer.removeCallbacks(mWaitTimerRunnable);
		mWaitTimer.removeCallbacks(mPOBWaitTimerRunnable);
		mIdleTimeTimer.removeCallbacks(mIdleTimeTimerRunnable);

		mWaitStarted = false;
		mWaitTimeStart = 0;
		mWaitTimeSession = 0;
		mWaitTime = 0;

		mPOBWaitStarted = false;
		mPOBWaitTimeStart = 0;
		mPOBWaitTimeSession = 0;
		mPOBWaitTime = 0;

		mExtras = 0;
		mTolls = 0;
		mTip = 0;
		mSurcharge = 0;
		mPassengers = 0;

		mExtrasComment = null;

		mStartCalculating = false;
		mStarted = false;
		mIdelTimeStarted = false;
		mIdleTimeStart = 0;
		mIdleTime = 0;
		mLastBandIdleTime = 0;
		mLastBandIdleTimePriceCharge = BigDecimal.ZERO;
		mLastBandIdleTimeCostCharge = BigDecimal.ZERO;
		mIdleTimePriceCharge = BigDecimal.ZERO;
		mIdleTimeCostCharge = BigDecimal.ZERO;
		mLastDistance = 0;
		mLastPriceCharge = BigDecimal.ZERO;
		mLastCostCharge = BigDecimal.ZERO;
		mLastCommissionCharge = BigDecimal.ZERO;
		mCurrentIdleTime = 0;

		mJourneyPauseTimeSession = 0;
		mJourneyPauseTime = 0;

		mTariffMileageBand = null;
		mTariffMileageBandIndex = 0;

		mState = null;

		if (mBackupCalculator != null)
			mBackupCalculator.destroy();
		mBackupCalculator = null;

		mExtraCharges = null;
		mDetailedExtras = 0;
		mIdelTimeStopped = false;

		mCurrentMeterData = new com.belroNex.Util.Meter.belroNexMeterData();
		mDistanceOnlyMode = false;

		if (mSwitchTariffRunnable != null)
			mService.getWorkeHandler().removeCallbacks(mSwitchTariffRunnable);
		mSwitchTariffRunnable = null;
		mWillSwitchTariff = false;

		mSegments.clear();
		mSegmentsPayment.clear();
	}

	/**
	 * Does nothing without a booking; otherwise the backup is stopped first and the POB flags are
	 * cleared before the general reset.
	 */
	public void Stop()
	{
		if (mBooking == null)
			return;
		if (hasBackupCalculator())
			mBackupCalculator.Stop();
		mPOBAvailable.set(false);
		mPOBClose.set(false);
		clear();
	}

	/**
	 * Order matters: arrived wait and POB wait are stopped first so their running sessions are
	 * added to their totals, journey time starts and any journey pause is closed, and only then
	 * are the calculating flags set. mStarted lets calculatePrice run; mStartCalculating lets
	 * addDistance accumulate distance.
	 */
	public void StartJob()
	{
		if (hasBackupCalculator())
			mBackupCalculator.StartJob();

		stopWaitTime();
		stopPOBWaitTime();
		startTime();
		stopJourneyPause();

		mStarted = true;
		if (mPrimary)
			mDistanceProvider.start();
		mStartCalculating = true;

		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());

		if (mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && hasMeterTariff())
			belroNexMeterManager.getInstance().setTariff(getMeterTariff());

		// A vacant meter is moved to hired, and the extras are pushed one second later from the
		// timer thread, only if a booking is still loaded by then.
		if (mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus())
		{
			if (belroNexMeterManager.getInstance().getState() == belroNexMeterState.VACANT)
				belroNexMeterManager.getInstance().changeState(belroNexMeterState.HIRED);
			mWaitTimer.postDelayed(new WeakRunnable<FareCalculator>(this)
			{
				@Override
				public void run()
				{
					if (mBooking != null)
						belroNexMeterManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mBooking.getSegment(), getExtrasList()));
				}
			}, 1000);
		}

		onChange();

		// With no distance source, speed 0 is passed so idle counting can start even without
		// movement.
		if (!mDistanceProvider.isAvailable())
			toggleIdleTime(0);
	}

	/**
	 * Sends a meter:resume event with the current totals when event hooks are on, clears the
	 * idle-stop and POB-restart flags, restarts the provider and re-pushes extras, clears
	 * completion and payment, and then runs StartJob. mPOBRestart is cleared before StartJob so
	 * the nested stopPOBWaitTime does not call ResumeJob again.
	 */
	public void ResumeJob()
	{
		if (hasBackupCalculator())
			mBackupCalculator.ResumeJob();

		if (mPrimary && mService != null && ClientConfig.getInstance().isEventHooksEnabled())
			try
			{
				JSONObject data = new JSONObject();
				data.put("action", "meter:resume");
				data.put("price", String.valueOf(getTotalPrice()));
				data.put("cost", String.valueOf(getTotalCost()));
				data.put("mileage", String.valueOf(getMeters()));
				data.put("charged_mileage", String.valueOf(getChargedDistance()));
				if (mService != null && mService.API() != null)
					mService.API().event(data.toString(), 0, null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		mIdelTimeStopped = false;
		mPOBRestart = false;
		if (mPrimary)
		{
			mDistanceProvider.start();
			updateExtras(mExtraCharges, true);
		}
		mCompleted = false;
		mMustCapture = false;
		mPayment = false;

		StartJob();

		onChange();

		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());
		if (mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus())
			belroNexMeterManager.getInstance().changeState(belroNexMeterState.HIRED);
	}

	/**
	 * With stopDistance true the provider stops and mStartCalculating goes false, so later
	 * movement is ignored. With false, distance still accumulates but idle time is frozen through
	 * mIdelTimeStopped, which is the path startPOBWaitTime uses. Both paths stop journey and idle
	 * time, open a journey pause and save state.
	 */
	public void EndJob(boolean stopDistance)
	{
		if (hasBackupCalculator())
			mBackupCalculator.EndJob(stopDistance);

		if (mPrimary && mService != null && ClientConfig.getInstance().isEventHooksEnabled())
			try
			{
				JSONObject data = new JSONObject();
				data.put("action", "meter:pause");
				data.put("price", String.valueOf(getTotalPrice()));
				data.put("cost", String.valueOf(getTotalCost()));
				data.put("mileage", String.valueOf(getMeters()));
				data.put("charged_mileage", String.valueOf(getChargedDistance()));
				if (mService != null && mService.API() != null)
					mService.API().event(data.toString(), 0, null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		if (stopDistance)
		{
			if (mPrimary)
				mDistanceProvider.stop();
			mStartCalculating = false;
		} else
			mIdelTimeStopped = true;

		stopTime();
		stopIdleTime();
		startJourneyPause();

		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());
		if (mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus())
			belroNexMeterManager.getInstance().changeState(belroNexMeterState.PAUSED);

		saveState();
	}

	public void setCapture(boolean value)
	{
		if (hasBackupCalculator())
			mBackupCalculator.setCapture(value);
		mMustCapture = value;
	}

	public boolean isCapture()
	{
		return mMustCapture;
	}

	public void Uncompleted()
	{
		if (hasBackupCalculator())
			mBackupCalculator.Uncompleted();
		mCompleted = false;
		saveState();
	}

	/**
	 * Saving at once lets loadState replay the completed flag after a restart.
	 */
	public void Completed()
	{
		if (hasBackupCalculator())
			mBackupCalculator.Completed();
		mCompleted = true;
		saveState();
	}

	public boolean getPayment()
	{
		return mPayment;
	}

	/**
	 * A primary, non-meter calculator with a booking reports meters, charged distance and source
	 * to the payment API. On failure the error is shown and the callback gets false. On success
	 * the calculator is marked paid, and when the response asks for a reload the booking details
	 * are loaded before the callback gets true. Other cases mark payment locally and report true
	 * at once.
	 */
	public void Payment(boolean permitted, final ObjectRunnable<Boolean> callback)
	{
		if (hasBackupCalculator())
			mBackupCalculator.Payment(permitted, null);

		if (mPrimary && mService != null && ClientConfig.getInstance().isEventHooksEnabled())
			try
			{
				JSONObject data = new JSONObject();
				data.put("action", "meter:payment");
				data.put("price", String.valueOf(getTotalPrice()));
				data.put("cost", String.valueOf(getTotalCost()));
				data.put("mileage", String.valueOf(getMeters()));
				data.put("charged_mileage", String.valueOf(getChargedDistance()));
				if (mService != null && mService.API() != null)
					mService.API().event(data.toString(), 0, null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		if (mPrimary && mService != null && !isMeter() && mBooking != null)
		{
			if (mService != null && mService.API() != null)
				mService.API().payment(mBooking.getID(), getMeters(), getChargedDistance(), getMeterSource(), permitted, com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Booking, FareCalculator>(this)
				{
					@Override
					public void run(APIResponse<Booking> aPIResponse)
					{
						if (aPIResponse == null || !aPIResponse.succeded())
						{
							mService.showError(aPIResponse);
							if (callback != null)
								callback.run(false);
							return;
						}
						mParent.get().setPayment();
						if (aPIResponse.getResponse().getReload())
							mService.loadBookingsDetails(aPIResponse.getResponse(), new WeakObjectRunnable<FareCalculator, Boolean>(mParent.get()) {
								@Override
								public void run(Boolean aBoolean) {
									if (callback != null)
										callback.run(true);
								}
							});
						else
						if (callback != null)
							callback.run(true);
					}
				});
		} else
		{
			setPayment();
			if (callback != null)
				callback.run(true);
		}
	}

	/**
	 * Marks the trip paid, stamps the end time, stops distance and timers through EndJob(true),
	 * moves a controllable meter to PAYMENT, stores the booking locally and releases the meter
	 * event queue.
	 */
	private void setPayment()
	{
		mPayment = true;
		mMeterData.setEnd(System.currentTimeMillis());

		EndJob(true);
		onChange();
		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());
		if (mPrimary && isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus())
			belroNexMeterManager.getInstance().changeState(belroNexMeterState.PAYMENT);


		mService.AudioPrompt().announceComplete();

		// A hardware meter's trip identifier is copied to the booking before it is stored.
		if (mBooking != null && isMeter() && getCurrentMeterData() != null)
			mBooking.setExternalTripId(getCurrentMeterData().ExternalTripId);

		belroNexDatabase.getInstance().createBooking(mBooking);

		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("RELEASING PAYMENT");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().release();
	}

	public boolean isMoving()
	{
		return mDistanceProvider.isMoving();
	}

	/**
	 * A positive tariff increment wins; otherwise the client config value is used.
	 */
	public double getExtraIncrement()
	{
		return mTariff != null && mTariff.getExtraIncrement() > 0 ? mTariff.getExtraIncrement() : ClientConfig.getInstance().getExtraIncrement();
	}

	public boolean getCaptureExtras()
	{
		return !isTestMode() && getBooking() != null && getBooking().getConfig().getCaptureExtras();
	}

	/**
	 * Because && binds tighter than ||, this is true when the meter is neither enabled nor
	 * required, when the meter manager controls status, when en route, when before POB on a meter
	 * fixed fare, or when finishing is not disabled and the trip is after arrival or already paid.
	 */
	public boolean canChangeState()
	{
		return !isMeterEnabledOrRequired() || belroNexMeterManager.getInstance().canControlStatus() || isEnroute() || isBeforePOB() && isMeterFixedFare() || !PushedConfig.getInstance().getDisableFinish() && (isAfterArrived() || getPayment());
	}

	public boolean isMeterFixedFare()
	{
		return isMeterAvailable() && belroNexMeterManager.getInstance().supportsFixedFare() && isFixedFare();
	}

	public boolean isMeterFixedFareBeforePOB()
	{
		return isMeterFixedFare() && isBeforePOB();
	}

	public boolean isMeterHiredFixedFare()
	{
		return isMeterAvailable() && belroNexMeterManager.getInstance().supportsFixedFare() && belroNexMeterManager.getInstance().supportsHiredFixedFare() && isAfterPOB() && isFixedFare();
	}

	public boolean isMeterStreetJobFixedFare()
	{
		return isMeterAvailable() && belroNexMeterManager.getInstance().supportsFixedFare() && isAfterPOB() && isFixedFare();
	}

	public boolean isMeterFixedFareNotSupported() {
		return isFixedFare() && belroNexMeterManager.getInstance() != null && !belroNexMeterManager.getInstance().supportsFixedFare();
	}

	private boolean isFixedFare()
	{
		return mBooking != null && mBooking.getPayment() != null && mBooking.getPayment().getFixed();
	}

	/**
	 * Before POB means ARRIVED for the first pickup; any pickup order above 1 counts as after POB
	 * in isAfterPOB whatever the status.
	 */
	private boolean isBeforePOB()
	{
		return mBooking != null && BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) && mBooking.getPickupOrder() == 1;
	}

	private boolean isAfterPOB()
	{
		return mBooking != null && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1);
	}

	private boolean isAfterArrived()
	{
		return mBooking != null && BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) && mBooking.getPickupOrder() > 1;
	}

	private boolean isEnroute()
	{
		return mBooking != null && BookingStatus.ENROUTE.name().equalsIgnoreCase(mBooking.getStatus());
	}

	private boolean isMeterEnabledOrRequired()
	{
		return mBooking != null && mBooking.isMeterUsed() && isMeter() && (isMeterEnabled() || ClientConfig.getInstance().getMeterFallback() == MeterFallback.Required);
	}

	public boolean isIdleTimeStopped()
	{
		return mIdelTimeStopped;
	}

	/**
	 * Returns false only when the config leaves wait out of the total, the trip is paid, the
	 * tariff is a hackney one shown in banding increments, and the price equals the minimum price
	 * after mMath.toInt; every other case includes the wait charge.
	 */
	public boolean shouldIncludeWaitPrice()
	{
		if (!ClientConfig.getInstance().shouldIncludeWaitChargeInTotal() && mTariff != null && getPayment() && mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS && mTariff.isHackney())
		{
			double minPrice = getMinPrice();

			if (mMath.toInt(getPrice()) == mMath.toInt(minPrice))
				return false;
		}
		return true;
	}

	public boolean shouldIncludeWaitCost()
	{
		if (!ClientConfig.getInstance().shouldIncludeWaitChargeInTotal() && mTariff != null && getPayment() && mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS && mTariff.isHackney())
		{
			double minCost = getMinCost();

			if (mMath.toInt(getCost()) == mMath.toInt(minCost))
				return false;
		}
		return true;
	}

	public PaymentType getPaymentType()
	{
		if (mCurrentMeterData == null)
			return null;
		return mCurrentMeterData.PaymentType;
	}

	public com.belroNex.Util.Meter.belroNexMeterData getCurrentMeterData()
	{
		return mCurrentMeterData;
	}

	/**
	 * A null argument is replaced by an empty meter data object. This pushes pricing and announces
	 * the fare but does not run onChange, so mCurrentFares is not recomputed here.
	 */
	public void setMeteredData(com.belroNex.Util.Meter.belroNexMeterData data)
	{
		mCurrentMeterData = data == null ? new com.belroNex.Util.Meter.belroNexMeterData() : data;
		if (mService != null)
		{
			mService.AudioPrompt().announceFareIncreased(getTotalPrice());

			if (mService.API() != null)
				mService.API().updatePricing(getPrice(), getExtras(), getWaitPrice(), getTip(), getTolls());
		}
	}

	/**
	 * Runs on the executor thread. During POB wait no distance is added; if the zone's auto-POB
	 * speed is exceeded the job resumes when AutoPOB is 1, otherwise a resume prompt is posted
	 * after two seconds, limited to one per 20 seconds and checked again when it runs.
	 */
	private void addDistance(float distance, float speed, Object location)
	{
		if (mPOBWaitStarted)
		{
			if (mBooking.getData() != null && mBooking.getData().getZone() != null && speed * 3600 > mBooking.getData().getZone().getAutoPOBSpeed())
			{
				if (ClientConfig.getInstance().getAutoPOB() == 1)
					ResumeJob();
				else if (canLastResumeMessage())
					mWaitTimer.postDelayed(new WeakRunnable<FareCalculator>(this)
					{
						@Override
						public void run()
						{
							if (mParent.get().canLastResumeMessage())
							{
								mParent.get().setLastResumeMessage();
								mParent.get().mService.showNotificationMessage(new Message[]{new Message(mParent.get().mService.getString(com.belroNex.DriverMC.R.string.active_booking_resume_pob_message))});
							}
						}
					}, 2000);
			}
			return;
		}

		if (!mStartCalculating)
			return;

		boolean hasIdleTime = toggleIdleTime(speed);

		// Every metre counts toward mDistance, but while idle time is running it is kept out of
		// mChargedDistance, so a 5 m move at idle speed raises only the total distance.
		if (distance > 0)
		{
			if (!hasIdleTime)
				mChargedDistance += distance;
			mDistance += distance;
		}

		// Double-checked creation of one background thread that runs onChange; while it exists,
		// further movements only add distance, which merges bursts of updates into one recompute.
		if (mAddDistanceChangeThread == null)
		{
			synchronized (mAddDistanceChangeThreadLock)
			{
				if (mAddDistanceChangeThread == null)
				{
					mAddDistanceChangeThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							onChange();
							mAddDistanceChangeThread = null;
						}
					});
					mAddDistanceChangeThread.start();
				}
			}
		}
	}

	private Thread mAddDistanceChangeThread;
	private Object mAddDistanceChangeThreadLock = new Object();

	/**
	 * Idle time runs when a speed limit is set, the speed does not exceed it, idle is not frozen
	 * and calculating is on. With limit 0.01, speed 0.005 counts as idle and 0.02 does not; a
	 * limit of 0 turns idle time off.
	 */
	private boolean toggleIdleTime(float speed)
	{
		boolean hasIdleTime = mSpeedLimit != 0 && !(speed > mSpeedLimit) && !isIdleTimeStopped() && mStartCalculating;
		if (hasIdleTime)
			startIdleTime();
		else
			stopIdleTime();
		return hasIdleTime;
	}

	/**
	 * Movement is dropped when neither calculating nor waiting for POB, and after destroy has shut
	 * the executor down. The one-thread executor runs addDistance calls in arrival order.
	 */
	@Override
	public void onMovement(float distance, float speed, Object location)
	{
		if (!mStartCalculating && !mPOBWaitStarted)
			return;

		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated())
			return;


		mExecutorService.submit(new MovementRunnable(this, distance, speed, location));
	}

	/**
	 * Takes distance, speed and location at callback time and reaches the calculator through
	 * WeakRunnable's mParent.
	 */
	private static class MovementRunnable extends WeakRunnable<FareCalculator>
	{
		float distance;
		float speed;
		Object location;

		public MovementRunnable(FareCalculator calculator, float distance, float speed, Object location)
		{
			super(calculator);

			this.distance = distance;
			this.speed = speed;
			this.location = location;
		}

		@Override
		public void run()
		{
			mParent.get().addDistance(distance, speed, location);
		}
	}

	/**
	 * Losing the distance source is treated as standing still, so idle counting can start.
	 */
	@Override
	public void onUnavailable(int provider)
	{
		toggleIdleTime(0);
	}

	@Override
	public void onAvailable(int provider)
	{
	}

	/**
	 * A unit setting of "KM" in any letter case turns 1500 m into 1.5; any other setting uses the
	 * second factor.
	 */
	public static double toUnitDistance(double meters)
	{
		return meters * (ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0 ? 0.001 : 0.000621371192237);
	}

	/**
	 * Allows a resume prompt only after 20000 ms have passed since the last one.
	 */
	public boolean canLastResumeMessage()
	{
		return mLastResumeMessage + 20000 < System.currentTimeMillis();
	}

	public void setLastResumeMessage()
	{
		mLastResumeMessage = System.currentTimeMillis();
	}

	/**
	 * Posted one second after a changed snapshot in onChange; it hands mMeterData to PIMManager.
	 */
	private Runnable mStateChangedRunnable = new WeakRunnable<FareCalculator>(this)
	{
		@Override
		public void run()
		{
			mParent.get().sendMeterData();
		}
	};
	private CalculatedFares mCurrentFares;

	/**
	 * Records whether the meter was calculating when POB wait began, so stopping the wait resumes
	 * the job.
	 */
	boolean mPOBRestart = false;

	/**
	 * Checks run in order: payment (own flag for normal bookings, segment flag for shared), paused
	 * when not calculating after POB, hired when en route or arrived with drop-off, then arrived
	 * and POB. ARRIVED with drop-off set yields HIRED because that test comes first.
	 */
	public belroNexMeterState getState()
	{
		if (mBooking == null)
			return belroNexMeterState.VACANT;

		if (!mBooking.isShared() && mPayment || isSharedPayment())
			return belroNexMeterState.PAYMENT;

		if (!isStarted() && isAfterPOB())
			return belroNexMeterState.PAUSED;

		if (BookingStatus.ENROUTE.name().equalsIgnoreCase(mBooking.getStatus()) || BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) && mBooking.getDropOff())
			return belroNexMeterState.HIRED;
		if (BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()))
			return belroNexMeterState.ARRIVED;
		if (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()))
			return belroNexMeterState.POB;

		return belroNexMeterState.NOT_AVAILABLE;
	}

	private boolean isSharedPayment()
	{
		return mBooking != null && mBooking.isShared() && getSegmentPayment(mBooking.getSegment());
	}

	/**
	 * True when the saved state for this primary or backup slot belongs to the given booking ID; a
	 * missing or unreadable state gives false.
	 */
	public boolean hasState(int booking)
	{
		try
		{
			String result = belroNexDriverPreference.getInstance().getMeterState(mPrimary);

			if (result == null || result.length() == 0)
				return false;

			JSONObject state = new JSONObject(result);

			return state.optInt("bi") == booking;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Last JSON written, so saveState can skip writing identical state.
	 */
	private String mState;

	/**
	 * Restores fields from the short keys saveState writes. Completion and payment are replayed
	 * through Completed and Payment, so their side effects, such as EndJob from payment, run here
	 * too. Afterwards the job restarts if the booking is after POB, may start, is not waiting for
	 * POB and is unpaid, and EndJob(true) leaves it paused if it was saved not calculating. Any
	 * exception stops restoring at that point.
	 */
	private void loadState()
	{
		try
		{
			String result = belroNexDriverPreference.getInstance().getMeterState(mPrimary);

			if (result == null || result.length() == 0)
				return;

			JSONObject state = new JSONObject(result);

			if (state.optInt("bi") != mBooking.getID())
				return;

			mTariffMileageBandIndex = state.optInt("tmbi");

			mLastBandIdleTimePriceCharge = BigDecimal.valueOf(state.optDouble("lbitpc"));
			mLastBandIdleTimeCostCharge = BigDecimal.valueOf(state.optDouble("lbitcc"));

			mLastBandIdleTime = state.optLong("lbit");
			mLastPriceCharge = BigDecimal.valueOf(state.optDouble("lpc"));
			mLastCostCharge = BigDecimal.valueOf(state.optDouble("lcc"));
			mLastCommissionCharge = BigDecimal.valueOf(state.optDouble("lcoc"));

			if (state.optBoolean("c"))
				Completed();
			mMustCapture = state.optBoolean("mc");
			if (state.optBoolean("p"))
				Payment(false, null);
			mIdleTime = state.optLong("it");
			mCurrentIdleTime = state.optLong("cit");
			// Only this key has an explicit 0 fallback; the other optDouble reads yield NaN when
			// their key is absent.
			mLastDistance = state.optDouble("ld", 0);
			mDistance = (float) state.optDouble("d");
			mChargedDistance = (float) state.optDouble("cd");

			if (state.optBoolean("ts"))
				startTime();

			if (state.optBoolean("pws"))
				startPOBWaitTime();
			mPOBWaitTimeStart = state.optLong("pwts");
			mPOBWaitTimeSession = state.optLong("pwsn");
			mPOBWaitTime = state.optLong("pwt");
			if (state.optBoolean("ws"))
				startWaitTime();
			mWaitTimeStart = state.optLong("wts");
			mWaitTime = state.optLong("wtsn");
			mLastCommissionCharge = BigDecimal.valueOf(state.optDouble("wt"));
			mJourneyPauseTimeSession = state.optLong("jpts");
			mJourneyPauseTime = state.optLong("jpt");
			mExtrasComment = state.optString("ec");
			mExtras = state.optDouble("e");
			mTolls = state.optDouble("tl");
			mTip = state.optDouble("t");
			mSurcharge = state.optDouble("s");
			mPassengers = state.optInt("ps");

			mHasSwitchTariff = state.optBoolean("hst");
			// A switch saved as done is restored by adopting the backup tariff when its name
			// differs from the current one.
			if (mHasSwitchTariff && mBooking.getPayment().getBackupTariff() != null && mTariff != null && mBooking.getPayment().getBackupTariff().getName() != null && !mBooking.getPayment().getBackupTariff().getName().equalsIgnoreCase(mTariff.getName()))
				mTariff = mBooking.getPayment().getBackupTariff();

			if (mPrimary)
				mDistanceProvider.loadState(state);

			if (!isStarted() && mBooking != null && mBooking.shouldStartEnabled() && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1) && !isPOBWaitTimeStarted() && !getPayment())
				StartJob();
			onChange();
			if (!state.optBoolean("sc"))
				EndJob(true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes counters, flags and band snapshot under short keys, lets the primary's distance
	 * provider add its own data, and writes to preferences only when the JSON text differs from
	 * the last written, so idle ticks do not rewrite the same state.
	 */
	private void saveState()
	{
		try
		{
			if (mBooking == null)
				return;

			JSONObject state = new JSONObject();
			state.put("bi", mBooking.getID());
			state.put("tmbi", mTariffMileageBandIndex);
			state.put("lbitpc", mLastBandIdleTimePriceCharge);
			state.put("lbitcc", mLastBandIdleTimeCostCharge);
			state.put("lbit", mLastBandIdleTime);
			state.put("lpc", mLastPriceCharge);
			state.put("lcc", mLastCostCharge);
			state.put("lcoc", mLastCommissionCharge);
			state.put("c", mCompleted);
			state.put("mc", mMustCapture);
			state.put("p", mPayment);
			state.put("it", mIdleTime);
			state.put("cit", mCurrentIdleTime);
			state.put("ld", mLastDistance);
			state.put("d", mDistance);
			state.put("cd", mChargedDistance);
			state.put("ts", mTimeStarted);
			state.put("pws", mPOBWaitStarted);
			state.put("pwts", mPOBWaitTimeStart);
			state.put("pwsn", mPOBWaitTimeSession);
			state.put("pwt", mPOBWaitTime);
			state.put("ws", mWaitStarted);
			state.put("wts", mWaitTimeStart);
			state.put("wtsn", mWaitTime);
			state.put("wt", mLastCommissionCharge);
			state.put("jpts", mJourneyPauseTimeSession);
			state.put("jpt", mJourneyPauseTime);
			state.put("ec", mExtrasComment);
			state.put("e", mExtras);
			state.put("tl", mTolls);
			state.put("t", mTip);
			state.put("s", mSurcharge);
			state.put("ps", mPassengers);
			state.put("sc", mStartCalculating);
			state.put("hst", mHasSwitchTariff);
			if (mPrimary)
				mDistanceProvider.saveState(state);

			String result = state.toString();

			if (!result.equalsIgnoreCase(mState))
			{
				mState = result;
				belroNexDriverPreference.getInstance().setMeterState(mPrimary, result);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null until a booking with payment and a tariff is loaded and StartJob has run.
	 * Elapsed time is API time minus the contact date in milliseconds. Idle time becomes a count
	 * of rounding periods: 95000 ms with a 30 s period is 3.17, rounded by the configured mode for
	 * HACKNEYPLUS (4 under ceiling) and truncated to 3 otherwise.
	 */
	private synchronized CalculatedFares calculatePrice(boolean useCommission, boolean fullDistance)
	{
		if (mBooking == null || mBooking.getPayment() == null || mTariff == null || !mStarted)
			return null;


		if (mTariff.getType() == TariffType.HACKNEYPLUS)
		{
			double mileage = getChargedDistance();
			long time = mBooking.getContactDate() == 0 ? 0 : Math.max(mService.API().getCurrentTime() - mBooking.getContactDate() * 1000L, 0);
			mCurrentIdleTimes = mTariff.getTimeRounding() != 0 ? (long) mRounding.round((mIdleTime + mCurrentIdleTime) / (mTariff.getTimeRounding() * 1000.0)) : 0;
			return calculatePriceHackney(useCommission, mileage, time, mCurrentIdleTimes, fullDistance);
		} else
		{
			double mileage = getChargedDistance();
			long time = mBooking.getContactDate() == 0 ? 0 : Math.max(mService.API().getCurrentTime() - mBooking.getContactDate() * 1000L, 0);
			mCurrentIdleTimes = mTariff.getTimeRounding() != 0 ? (long) ((mIdleTime + mCurrentIdleTime) / (mTariff.getTimeRounding() * 1000.0)) : 0;
			return calculatePriceInternal(useCommission, mileage, time, mCurrentIdleTimes, fullDistance);
		}
	}

	private boolean mIsTimeTariff;
	private boolean mWillSwitchTariff;

	/**
	 * Walks mileage bands from the saved index, adding each band's distance charge on top of the
	 * stored snapshot, moving the index forward when mileage passes a band's end or price plus
	 * wait exceeds its maximum. It then applies minimums, vias and tariff extras, rounds only the
	 * part above the allowance, and works out commission from bands or booking charge.
	 */
	private CalculatedFares calculatePriceHackney(boolean useCommission, double mileage, long time, long idleTime, boolean fullDistance)
	{
		Booking booking = mBooking;
		Tariff tariff = mTariff;

		if (booking == null || booking.getPayment() == null || tariff == null || !mStarted)
			return null;

		BigDecimal price = BigDecimal.ZERO;
		BigDecimal cost = BigDecimal.ZERO;
		BigDecimal commission = BigDecimal.ZERO;

		// Idle periods counted since the current band began, so each band charges idle at its own
		// rate.
		long lastBandIdleTime = idleTime - mLastBandIdleTime;
		BigDecimal lastPriceCharge = mLastPriceCharge;
		BigDecimal lastCostCharge = mLastCostCharge;
		BigDecimal lastCommissionCharge = mLastCommissionCharge;

		if (tariff.getMileageBands() != null && tariff.getMileageBands().length > 0)
		{
			if (mTariffMileageBand == null)
				mTariffMileageBand = tariff.getMileageBands()[0];

			// Idle charge is this band's periods times its per-time price plus what earlier bands
			// already charged.
			mIdleTimePriceCharge = BigDecimal.valueOf(lastBandIdleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getPricePerTime())).add(mLastBandIdleTimePriceCharge);
			mIdleTimeCostCharge = BigDecimal.valueOf(lastBandIdleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getCostPerTime())).add(mLastBandIdleTimeCostCharge);

			int length = tariff.getMileageBands().length;
			for (int i = mTariffMileageBandIndex; i < length; i++)
			{
				TariffMileageBand band = tariff.getMileageBands()[i];

				// The current band starts from mLastDistance, where the snapshot ended. Bands 0–1
				// at 2.00 and 1–5 at 1.50 with mileage 2.4: index 1, mLastDistance 1.0 and
				// mLastPriceCharge 2.00 give 1.4 × 1.50 = 2.10, so 4.10 when extras are zero and
				// the band minimum is lower.
				BigDecimal distanceFrom = BigDecimal.valueOf(mTariffMileageBandIndex == i ? mLastDistance : band.getDistanceFromUnit());
				BigDecimal charged = BigDecimal.valueOf(Math.min(band.getDistanceToUnit(), mileage)).subtract(distanceFrom);
				if (charged.doubleValue() >= 0)
				{
					lastPriceCharge = lastPriceCharge.add(charged.multiply(BigDecimal.valueOf(band.getPricePerUnit())).add(BigDecimal.valueOf(band.getExtraPrice())).max(BigDecimal.valueOf(band.getMinPrice())));
					lastCostCharge = lastCostCharge.add(charged.multiply(BigDecimal.valueOf(band.getCostPerUnit())).add(BigDecimal.valueOf(band.getExtraCost())).max(BigDecimal.valueOf(band.getMinCost())));
					lastCommissionCharge = lastCommissionCharge.add(charged.multiply(BigDecimal.valueOf(band.getCommissionPerUnit())).add(BigDecimal.valueOf(band.getExtraCommission())));
				}

				// Advancing inside the loop stores a new snapshot, so the next iteration starts
				// from mLastDistance just written and later calls do not charge the finished band
				// again.
				if (band.getDistanceToUnit() < mileage || lastPriceCharge.add(BigDecimal.valueOf(getPriceWaitCharge(false))).compareTo(BigDecimal.valueOf(band.getMaxPrice())) > 0)
					if (i + 1 < length)
					{
						mTariffMileageBandIndex = i + 1;
						mTariffMileageBand = tariff.getMileageBands()[i + 1];
						mLastBandIdleTimePriceCharge = mIdleTimePriceCharge;
						mLastBandIdleTimeCostCharge = mIdleTimeCostCharge;
						mLastBandIdleTime = idleTime;
						mLastDistance = Math.min(band.getDistanceToUnit(), mileage);
						mLastPriceCharge = lastPriceCharge;
						mLastCostCharge = lastCostCharge;
						mLastCommissionCharge = lastCommissionCharge;
					}
				// A negative charged distance means the band starts beyond current mileage, so
				// later bands are not reached.
				if (charged.doubleValue() < 0)
					break;
			}
		}

		// Only once the scheduled switch has fired are the charges so far handed to switchTariff.
		if (fullDistance)
			switchTariff(lastPriceCharge, lastCostCharge, lastCommissionCharge, mileage);

		// Minimums apply for non-hackney minimum-price display, for banding-price display at
		// payment, and for fixed-fare bookings.
		if (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE && !tariff.isHackney() || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed())
		{
			lastPriceCharge = lastPriceCharge.max(BigDecimal.valueOf(tariff.getZoneMinPrice())).max(BigDecimal.valueOf(tariff.getMinPrice()));
			lastCostCharge = lastCostCharge.max(BigDecimal.valueOf(tariff.getZoneMinCost())).max(BigDecimal.valueOf(tariff.getMinCost()));
			lastCommissionCharge = lastCommissionCharge.max(BigDecimal.valueOf(tariff.getMinCommission()));
		}

		if (tariff.getViaPrice() > 0 && booking.getData().getVias() > 0)
			lastPriceCharge = lastPriceCharge.add(BigDecimal.valueOf(booking.getData().getVias()).multiply(BigDecimal.valueOf(tariff.getViaPrice())));
		if (tariff.getViaCost() > 0 && booking.getData().getVias() > 0)
			lastCostCharge = lastCostCharge.add(BigDecimal.valueOf(booking.getData().getVias()).multiply(BigDecimal.valueOf(tariff.getViaCost())));

		if (tariff.getExtraPrice() > 0)
			lastPriceCharge = lastPriceCharge.add(BigDecimal.valueOf(tariff.getExtraPrice()));
		if (tariff.getExtraCost() > 0)
			lastCostCharge = lastCostCharge.add(BigDecimal.valueOf(tariff.getExtraCost()));

		if (mTariff != null && tariff.getExtras() != null && tariff.getExtras().length > 0)
			for (TariffExtra bookingExtra : tariff.getExtras())
			{
				lastPriceCharge = lastPriceCharge.add(BigDecimal.valueOf(bookingExtra.getPrice()));
				lastCostCharge = lastCostCharge.add(BigDecimal.valueOf(bookingExtra.getCost()));
			}

		BigDecimal allowance = BigDecimal.ZERO;
		BigDecimal allowanceCost = BigDecimal.ZERO;

		BigDecimal waitCharge = BigDecimal.valueOf(getPriceWaitCharge(false));
		BigDecimal waitCost = BigDecimal.valueOf(getCostWaitCharge(false));

		BigDecimal finalLastPriceCharge = lastPriceCharge.add(waitCharge);
		BigDecimal finalLastCostCharge = lastCostCharge.add(waitCost);

		// The wait charge is added before rounding and removed after, so rounding applies to price
		// plus wait, while the allowance is kept out of rounding. Charge 6.80, wait 0.50,
		// allowance 5.00, step 0.20 with ceiling: 7.30 − 5.00 = 2.30 rounds to 2.40, plus 5.00 is
		// 7.40, minus wait is 6.90. A total below the allowance becomes the allowance and zero is
		// rounded.
		if (tariff.getRoundingAfterMinPrice())
		{
			BigDecimal bandMinPrice = tariff.getMileageBands() != null && tariff.getMileageBands().length > 0 ? BigDecimal.valueOf(tariff.getMileageBands()[0].getMinPrice()) : BigDecimal.ZERO;
			BigDecimal minPrice = BigDecimal.valueOf(getMinPrice());
			allowance = (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed() ? minPrice : BigDecimal.ZERO).max(bandMinPrice);

			if (finalLastPriceCharge.compareTo(allowance) >= 0)
				finalLastPriceCharge = finalLastPriceCharge.subtract(allowance);
			else
			{
				allowance = finalLastPriceCharge;
				finalLastPriceCharge = BigDecimal.ZERO;
			}
		}

		if (tariff.getRoundingAfterMinCost())
		{
			BigDecimal bandMinCost = tariff.getMileageBands() != null && tariff.getMileageBands().length > 0 ? BigDecimal.valueOf(tariff.getMileageBands()[0].getMinCost()) : BigDecimal.ZERO;
			BigDecimal minCost = BigDecimal.valueOf(getMinCost());
			allowanceCost = (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed() ? minCost : BigDecimal.ZERO).max(bandMinCost);

			if (finalLastCostCharge.compareTo(allowanceCost) >= 0)
				finalLastCostCharge = finalLastCostCharge.subtract(allowanceCost);
			else
			{
				allowanceCost = finalLastCostCharge;
				finalLastCostCharge = BigDecimal.ZERO;
			}
		}

		if (tariff.getRounding() > 0)
		{
			if (finalLastPriceCharge.compareTo(BigDecimal.ZERO) != 0)
				finalLastPriceCharge = BigDecimal.valueOf(mRounding.round(finalLastPriceCharge.divide(BigDecimal.valueOf(tariff.getRounding()), MathContext.DECIMAL128).doubleValue())).multiply(BigDecimal.valueOf(tariff.getRounding()));
			// Cost is not rounded for bookings with an account ID above 0 unless the tariff asks
			// for rounded cost.
			if (finalLastCostCharge.compareTo(BigDecimal.ZERO) != 0 && (!(booking.getAccount() != null && booking.getAccount().getID() > 0) || tariff.getRoundCost()))
				finalLastCostCharge = BigDecimal.valueOf(mRounding.round(finalLastCostCharge.divide(BigDecimal.valueOf(tariff.getRounding()), MathContext.DECIMAL128).doubleValue())).multiply(BigDecimal.valueOf(tariff.getRounding()));
		}

		finalLastPriceCharge = finalLastPriceCharge.add(allowance).subtract(waitCharge);
		finalLastCostCharge = finalLastCostCharge.add(allowanceCost).subtract(waitCost);

		// For hackney tariffs price is raised so price plus wait reaches the minimum: minimum
		// 5.00, wait 1.00 and price 3.00 gives 4.00.
		if (useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS || tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE && tariff.isHackney())
		{

			if (tariff.isHackney())
			{
				BigDecimal minPriceHackney = BigDecimal.valueOf(getMinPrice());
				BigDecimal priceWaitChargeHackney = BigDecimal.valueOf(getPriceWaitCharge(false));
				if (finalLastPriceCharge.add(priceWaitChargeHackney).compareTo(minPriceHackney) < 0)
					finalLastPriceCharge = minPriceHackney.subtract(priceWaitChargeHackney);
				BigDecimal minCostHackney = BigDecimal.valueOf(getMinCost());
				BigDecimal costWaitChargeHackney = BigDecimal.valueOf(getCostWaitCharge(false));
				if (finalLastCostCharge.add(costWaitChargeHackney).compareTo(minCostHackney) < 0)
					finalLastCostCharge = minCostHackney.subtract(costWaitChargeHackney);
			} else
			{
				finalLastPriceCharge = finalLastPriceCharge.max(BigDecimal.valueOf(tariff.getZoneMinPrice())).max(BigDecimal.valueOf(tariff.getMinPrice()));
				finalLastCostCharge = finalLastCostCharge.max(BigDecimal.valueOf(tariff.getZoneMinCost())).max(BigDecimal.valueOf(tariff.getMinCost()));
			}
			lastCommissionCharge = lastCommissionCharge.max(BigDecimal.valueOf(tariff.getMinCommission()));
		}

		// Booking charge is used only when band commission is zero. PERCENTAGE takes a share of
		// cost (cost 20.00 at 10 gives 2.00), ABSOLUTE takes the amount, and the minimum booking
		// charge is then applied.
		if (lastCommissionCharge.compareTo(BigDecimal.ZERO) == 0 && tariff.getBookingCharge() != 0)
		{
			if (tariff.getBookingChargeType().equalsIgnoreCase("PERCENTAGE"))
				lastCommissionCharge = finalLastCostCharge.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : finalLastCostCharge.multiply(BigDecimal.valueOf(tariff.getBookingCharge()).divide(BigDecimal.valueOf(100), MathContext.DECIMAL128));
			else if (tariff.getBookingChargeType().equalsIgnoreCase("ABSOLUTE"))
				lastCommissionCharge = BigDecimal.valueOf(tariff.getBookingCharge());
			lastCommissionCharge = lastCommissionCharge.max(BigDecimal.valueOf(tariff.getMinBookingCharge()));

		}

		// A positive maximum caps commission; zero means no cap.
		if (tariff.getMaxBookingCharge() > 0)
		{
			BigDecimal maxBookingCharge = BigDecimal.valueOf(tariff.getMaxBookingCharge());
			if (lastCommissionCharge.compareTo(maxBookingCharge) > 0)
				lastCommissionCharge = maxBookingCharge;
		}

		return new CalculatedFares(mMath.toInt(finalLastPriceCharge.doubleValue()) / 100.0, mMath.toInt(finalLastCostCharge.doubleValue()) / 100.0, mMath.toInt(lastCommissionCharge.doubleValue()) / 100.0);
	}

	/**
	 * HACKNEY tariffs use the same incremental band walk as calculatePriceHackney. Other tariffs
	 * with bands recompute from zero on every call, summing each band whose start is within the
	 * mileage. Minimums, vias and extras follow, then allowance handling, rounding and commission.
	 */
	private CalculatedFares calculatePriceInternal(boolean useCommission, double mileage, long time, long idleTime, boolean fullDistance)
	{
		Booking booking = mBooking;
		Tariff tariff = mTariff;

		if (booking == null || booking.getPayment() == null || tariff == null || !mStarted)
			return null;

		BigDecimal price, cost, commission;

		int length;

		price = BigDecimal.ZERO;
		cost = BigDecimal.ZERO;
		commission = BigDecimal.ZERO;

		if (tariff.getType() == TariffType.HACKNEY)
		{
			long lastBandIdleTime = idleTime - mLastBandIdleTime;
			price = mLastPriceCharge;
			cost = mLastCostCharge;
			commission = mLastCommissionCharge;

			BigDecimal distanceFrom;
			if (tariff.getMileageBands() != null && tariff.getMileageBands().length > 0)
			{
				if (mTariffMileageBand == null)
					mTariffMileageBand = tariff.getMileageBands()[0];

				mIdleTimePriceCharge = BigDecimal.valueOf(lastBandIdleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getPricePerTime())).add(mLastBandIdleTimePriceCharge);
				mIdleTimeCostCharge = BigDecimal.valueOf(lastBandIdleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getCostPerTime())).add(mLastBandIdleTimeCostCharge);

				length = tariff.getMileageBands().length;
				for (int i = mTariffMileageBandIndex; i < length; i++)
				{
					TariffMileageBand band = tariff.getMileageBands()[i];

					distanceFrom = BigDecimal.valueOf(mTariffMileageBandIndex == i ? mLastDistance : band.getDistanceFromUnit());
					BigDecimal charged = BigDecimal.valueOf(Math.min(band.getDistanceToUnit(), mileage)).subtract(distanceFrom);
					if (charged.doubleValue() >= 0)
					{
						// On shared bookings the first band's minimum is split across shared
						// segments, so a 6.00 minimum over 3 segments charges 2.00.
						price = price.add(charged.multiply(BigDecimal.valueOf(band.getPricePerUnit())).add(BigDecimal.valueOf(band.getExtraPrice())).max(BigDecimal.valueOf(getBandMinPrice(band, i))));
						cost = cost.add(charged.multiply(BigDecimal.valueOf(band.getCostPerUnit())).add(BigDecimal.valueOf(band.getExtraCost())).max(BigDecimal.valueOf(getBandMinCost(band, i))));
						commission = commission.add(charged.multiply(BigDecimal.valueOf(band.getCommissionPerUnit())).add(BigDecimal.valueOf(band.getExtraCommission())));
					}

					if (band.getDistanceToUnit() < mileage || price.add(BigDecimal.valueOf(getPriceWaitCharge(false))).compareTo(BigDecimal.valueOf(band.getMaxPrice())) > 0)
						if (i + 1 < length)
						{
							mTariffMileageBandIndex = i + 1;
							mTariffMileageBand = tariff.getMileageBands()[i + 1];
							mLastBandIdleTimePriceCharge = mIdleTimePriceCharge;
							mLastBandIdleTimeCostCharge = mIdleTimeCostCharge;
							mLastBandIdleTime = idleTime;
							mLastDistance = Math.min(band.getDistanceToUnit(), mileage);
							mLastPriceCharge = price;
							mLastCostCharge = cost;
							mLastCommissionCharge = commission;
						}
					if (charged.doubleValue() < 0)
						break;
				}
			}
		} else if (tariff.getMileageBands() != null && tariff.getMileageBands().length > 0)
		{
			if (mTariffMileageBand == null)
			{
				// A restored index beyond the band count is clamped to the last band.
				if (mTariffMileageBandIndex >= tariff.getMileageBands().length)
					mTariffMileageBandIndex = tariff.getMileageBands().length - 1;
				mTariffMileageBand = tariff.getMileageBands()[mTariffMileageBandIndex];
			}

			// Idle is charged at the current band's rate over all idle periods, with no carry-over
			// from earlier bands.
			mIdleTimePriceCharge = BigDecimal.valueOf(idleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getPricePerTime()));
			mIdleTimeCostCharge = BigDecimal.valueOf(idleTime).multiply(BigDecimal.valueOf(mTariffMileageBand.getCostPerTime()));

			length = tariff.getMileageBands().length;
			for (int i = 0; i < length; i++)
			{
				TariffMileageBand band = tariff.getMileageBands()[i];

				// Bands 0–2 at 1.00 and 2–10 at 0.80 with mileage 3 give 2.00 + 0.80 = 2.80,
				// before band minimums.
				if (band.getDistanceFromUnit() <= mileage)
				{
					BigDecimal charged = BigDecimal.valueOf(Math.min(band.getDistanceToUnit(), mileage)).subtract(BigDecimal.valueOf(band.getDistanceFromUnit()));

					price = price.add(charged.multiply(BigDecimal.valueOf(band.getPricePerUnit())).add(BigDecimal.valueOf(band.getExtraPrice())).max(BigDecimal.valueOf(band.getMinPrice())));
					cost = cost.add(charged.multiply(BigDecimal.valueOf(band.getCostPerUnit())).add(BigDecimal.valueOf(band.getExtraCost())).max(BigDecimal.valueOf(band.getMinCost())));
					commission = commission.add(charged.multiply(BigDecimal.valueOf(band.getCommissionPerUnit())).add(BigDecimal.valueOf(band.getExtraCommission())));
				}

				// A band becomes current once mileage reaches its start or elapsed time reaches
				// its maxTime in minutes (15 gives 900000 ms); the last matching band wins.
				if ((band.getDistanceFromUnit() <= mileage || band.getMaxTime() != 0 && time >= band.getMaxTime() * 60000) && mTariffMileageBandIndex != i)
				{
					mTariffMileageBandIndex = i;
					mTariffMileageBand = band;
					mLastBandIdleTimePriceCharge = mIdleTimePriceCharge;
					mLastBandIdleTimeCostCharge = mIdleTimeCostCharge;
					mLastBandIdleTime = idleTime;
					mLastPriceCharge = price;
					mLastCostCharge = cost;
					mLastCommissionCharge = commission;
				}
			}
		}

		if (fullDistance)
			switchTariff(price, cost, commission, mileage);

		if (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE && !tariff.isHackney() || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed())
		{
			price = price.max(BigDecimal.valueOf(tariff.getZoneMinPrice())).max(BigDecimal.valueOf(tariff.getMinPrice()));
			cost = cost.max(BigDecimal.valueOf(tariff.getZoneMinCost())).max(BigDecimal.valueOf(tariff.getMinCost()));
			commission = commission.max(BigDecimal.valueOf(tariff.getMinCommission()));
		}

		// For HACKNEY tariffs price is set to the minimum when price plus wait falls short; other
		// tariffs get the plain zone and tariff minimums.
		if (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed())
		{
			if (tariff.getType() == TariffType.HACKNEY)
			{
				BigDecimal minPrice = BigDecimal.valueOf(getMinPrice());
				if (price.add(BigDecimal.valueOf(getPriceWaitCharge(false))).compareTo(minPrice) < 0)
					price = minPrice;
				BigDecimal minCost = BigDecimal.valueOf(getMinCost());
				if (cost.add(BigDecimal.valueOf(getCostWaitCharge(false))).compareTo(minCost) < 0)
					cost = minCost;
			} else
			{
				price = price.max(BigDecimal.valueOf(tariff.getZoneMinPrice())).max(BigDecimal.valueOf(tariff.getMinPrice()));
				cost = cost.max(BigDecimal.valueOf(tariff.getZoneMinCost())).max(BigDecimal.valueOf(tariff.getMinCost()));
			}
			commission = commission.max(BigDecimal.valueOf(tariff.getMinCommission()));
		}

		if (tariff.getViaPrice() > 0 && booking.getData().getVias() > 0)
			price = price.add(BigDecimal.valueOf(booking.getData().getVias()).multiply(BigDecimal.valueOf(tariff.getViaPrice())));
		if (tariff.getViaCost() > 0 && booking.getData().getVias() > 0)
			cost = cost.add(BigDecimal.valueOf(booking.getData().getVias()).multiply(BigDecimal.valueOf(tariff.getViaCost())));

		if (tariff.getExtraPrice() > 0)
			price = price.add(BigDecimal.valueOf(tariff.getExtraPrice()));
		if (tariff.getExtraCost() > 0)
			cost = cost.add(BigDecimal.valueOf(tariff.getExtraCost()));

		if (tariff != null && tariff.getExtras() != null && tariff.getExtras().length > 0)
			for (TariffExtra bookingExtra : tariff.getExtras())
			{
				price = price.add(BigDecimal.valueOf(bookingExtra.getPrice()));
				cost = cost.add(BigDecimal.valueOf(bookingExtra.getCost()));
			}

		BigDecimal allowance = BigDecimal.ZERO;
		BigDecimal allowanceCost = BigDecimal.ZERO;

		// The allowance is the first band's minimum, raised to the tariff minimum under the same
		// display rules. If price reaches the larger one it is subtracted; otherwise if price
		// reaches the first band's minimum that is subtracted; otherwise nothing is.
		if (tariff.getRoundingAfterMinPrice())
		{
			if (tariff.getMileageBands() != null && tariff.getMileageBands().length > 0)
			{
				allowance = BigDecimal.valueOf(tariff.getMileageBands()[0].getMinPrice());
			} else
			{
				allowance = BigDecimal.ZERO;
			}

			BigDecimal minPrice = BigDecimal.valueOf(getMinPrice());

			BigDecimal minAllowance = (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed() ? minPrice : BigDecimal.ZERO).max(allowance);

			if (price.compareTo(minAllowance) >= 0)
			{
				price = price.subtract(minAllowance);
				allowance = minAllowance;
			} else if (price.compareTo(allowance) >= 0)
				price = price.subtract(allowance);
			else
				allowance = BigDecimal.ZERO;
		}

		if (tariff.getRoundingAfterMinCost())
		{
			if (tariff.getMileageBands() != null && tariff.getMileageBands().length > 0)
			{
				allowanceCost = BigDecimal.valueOf(tariff.getMileageBands()[0].getMinCost());
			} else
			{
				allowanceCost = BigDecimal.ZERO;
			}

			BigDecimal minCost = BigDecimal.valueOf(getMinCost());

			BigDecimal minAllowanceCost = (tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE || useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || booking.getPayment().getFixed() ? minCost : BigDecimal.ZERO).max(allowanceCost);

			if (cost.compareTo(minAllowanceCost) >= 0)
			{
				cost = cost.subtract(minAllowanceCost);
				allowanceCost = minAllowanceCost;
			} else if (cost.compareTo(allowanceCost) >= 0)
				cost = cost.subtract(allowanceCost);
			else
				allowanceCost = BigDecimal.ZERO;
		}

		if (tariff.getRounding() > 0)
		{
			if (price.compareTo(BigDecimal.ZERO) != 0)
				price = BigDecimal.valueOf(mRounding.round(price.divide(BigDecimal.valueOf(tariff.getRounding()), MathContext.DECIMAL128).doubleValue())).multiply(BigDecimal.valueOf(tariff.getRounding()));
			if (cost.compareTo(BigDecimal.ZERO) != 0 && (!(booking.getAccount() != null && booking.getAccount().getID() > 0) || tariff.getRoundCost()))
				cost = BigDecimal.valueOf(mRounding.round(cost.divide(BigDecimal.valueOf(tariff.getRounding()), MathContext.DECIMAL128).doubleValue())).multiply(BigDecimal.valueOf(tariff.getRounding()));
		}

		// The allowance removed before rounding is added back here.
		price = price.add(allowance);
		cost = cost.add(allowanceCost);

		// Increment-display minimums apply only when called with useCommission true, which
		// onChange passes as the payment flag.
		if (useCommission && tariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS)
		{

			if (tariff.isHackney())
			{
				BigDecimal minPrice = BigDecimal.valueOf(getMinPrice());
				if (price.add(BigDecimal.valueOf(getPriceWaitCharge(false))).compareTo(minPrice) < 0)
					price = minPrice;
				BigDecimal minCost = BigDecimal.valueOf(getMinCost());
				if (cost.add(BigDecimal.valueOf(getCostWaitCharge(false))).compareTo(minCost) < 0)
					cost = minCost;
			} else
			{
				price = price.max(BigDecimal.valueOf(tariff.getZoneMinPrice())).max(BigDecimal.valueOf(tariff.getMinPrice()));
				cost = cost.max(BigDecimal.valueOf(tariff.getZoneMinCost())).max(BigDecimal.valueOf(tariff.getMinCost()));
			}
			commission = commission.max(BigDecimal.valueOf(tariff.getMinCommission()));
		}

		if (commission.compareTo(BigDecimal.ZERO) == 0 && tariff.getBookingCharge() != 0)
		{
			if (tariff.getBookingChargeType().equalsIgnoreCase("PERCENTAGE"))
				commission = cost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : cost.multiply(BigDecimal.valueOf(tariff.getBookingCharge()).divide(BigDecimal.valueOf(100), MathContext.DECIMAL128));
			else if (tariff.getBookingChargeType().equalsIgnoreCase("ABSOLUTE"))
				commission = BigDecimal.valueOf(tariff.getBookingCharge());
			commission = commission.max(BigDecimal.valueOf(tariff.getMinBookingCharge()));
		}

		if (tariff.getMaxBookingCharge() > 0)
		{
			BigDecimal maxBookingCharge = BigDecimal.valueOf(tariff.getMaxBookingCharge());
			if (commission.compareTo(maxBookingCharge) > 0)
				commission = maxBookingCharge;
		}

		return new CalculatedFares(mMath.toInt(price.doubleValue()) / 100.0, mMath.toInt(cost.doubleValue()) / 100.0, mMath.toInt(commission.doubleValue()) / 100.0);
	}

	private double getBandMinPrice(TariffMileageBand band, int index)
	{
		return index == 0 && mBooking.isShared() && mBooking.getSharedSegments() > 0 ? band.getMinPrice() / mBooking.getSharedSegments() : band.getMinPrice();
	}

	private double getBandMinCost(TariffMileageBand band, int index)
	{
		return index == 0 && mBooking.isShared() && mBooking.getSharedSegments() > 0 ? band.getMinCost() / mBooking.getSharedSegments() : band.getMinCost();
	}

	/**
	 * Synchronized, so recomputation does not overlap between the movement thread, timers and UI
	 * calls. State is saved only while calculating or waiting for POB. A PIM send is posted one
	 * second later when the snapshot changed and the state is an active one. Listeners run on the
	 * caller's thread.
	 */
	private synchronized void onChange()
	{
		if (mStartCalculating || mPOBWaitStarted)
			saveState();

		mCurrentFares = calculatePrice(mPayment, willSwitchTariff());

		if (mService != null && mService.API() != null)
			mService.API().updatePricing(getPrice(), getExtras(), getWaitPrice(), getTip(), getTolls());

		if (mMeterData != null && PushedConfig.getInstance().getPIM() != null && fillMeterData())
		{
			mMeterData.resetChanged();
			belroNexMeterState state = getState();
			if (PIMManager.getInstance() != null && mMeterData != null && state != belroNexMeterState.NOT_AVAILABLE && state != belroNexMeterState.ARRIVED && state != belroNexMeterState.DISABLED && state != belroNexMeterState.VACANT)
				mService.getWorkeHandler().postDelayed(mStateChangedRunnable, 1000);
		}

		if (mListeners != null)
			for (Runnable runnable : mListeners)
				if (runnable != null)
					runnable.run();

		mService.AudioPrompt().announceFareIncreased(getTotalPrice());
	}

	private void sendMeterData()
	{
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().onChangeMeter(mMeterData);
	}

	/**
	 * Money values are rounded to cents with Math.round, so 7.256 becomes 7.26, and wait time goes
	 * from milliseconds to seconds. Returns whether any setter saw a new value.
	 */
	private boolean fillMeterData()
	{
		if (mMeterData == null)
			return false;
		mMeterData.setPrice(Math.round(getPrice() * 100.0) / 100.0);
		mMeterData.setExtras(Math.round(getExtras() * 100.0) / 100.0);
		if (mBooking != null)
			mMeterData.setExtrasDetails(ExtraCharge.getBookingExtras(mBooking.getSegment(), getExtrasList()));
		mMeterData.setTolls(Math.round(getTolls() * 100.0) / 100.0);
		mMeterData.setSurcharge(Math.round(getSurcharge() * 100.0) / 100.0);
		mMeterData.setPassengers(getPassengers());
		mMeterData.setWaiting(getWaitTime() / 1000);
		mMeterData.setWaitingPrice(Math.round(getWaitPrice() * 100.0) / 100.0);
		mMeterData.setMileage(Math.round(getDistance() * 100.0) / 100.0);
		mMeterData.setChargedMileage(Math.round(getChargedDistance() * 100.0) / 100.0);
		mMeterData.setMeters(getMeters());

		return mMeterData.hasChanged();
	}

	public belroNexMeterData getMeterData()
	{
		return mMeterData;
	}

	public boolean isStarted()
	{
		return mStartCalculating;
	}

	public boolean isCompleted()
	{
		return mCompleted;
	}

	public boolean isPayment()
	{
		return mPayment;
	}

	public void updateExtrasPassengers(int segment, int passengers)
	{
		if (mExtraCharges != null && mExtraCharges.length > 0)
			for (int j = 0; j < mExtraCharges.length; j++)
				mExtraCharges[j].setPassengers(segment, passengers);
	}

	/**
	 * Segment data is copied by index from the given charges into the calculator's own, then the
	 * current segment's values are summed into mDetailedExtras. The meter is updated only when the
	 * change did not come from it (meter false) and it is hired, POB, paid or paused.
	 */
	public void updateExtras(ExtraCharge[] extraCharges, boolean meter)
	{
		if (mExtraCharges == null || mExtraCharges.length <= 0 || extraCharges == null || extraCharges.length <= 0)
			return;
		for (int i = 0; i < extraCharges.length; i++)
			mExtraCharges[i].setSegmentsData(extraCharges[i].getSegmentsData());

		double detailedExtras = 0;
		if (mExtraCharges != null && mExtraCharges.length > 0)
			for (ExtraCharge bookingExtra : mExtraCharges)
				detailedExtras += bookingExtra.getValue(mBooking.getSegment());

		mDetailedExtras = detailedExtras;

		onChange();
		if (!meter && isMeterAvailable() && belroNexMeterManager.getInstance() != null && (belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED || belroNexMeterManager.getInstance().getState() == belroNexMeterState.POB || belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAYMENT || belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAUSED))
			belroNexMeterManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mBooking.getSegment(), getExtrasList()));
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mBooking.getSegment(), getExtrasList()));
	}

	private double mDetailedExtras;

	/**
	 * With a meter in use only detailed extras are counted, because the meter reports the rest
	 * itself.
	 */
	public double getDetailedExtras()
	{
		if (isMeterUsed())
			return mDetailedExtras;
		return mExtras + mDetailedExtras;
	}

	public double getExtras()
	{
		return getExtras(false);
	}

	/**
	 * With a meter in use, manual extras are the meter's extras in cents over 100 minus detailed
	 * extras, floored at 0: 550 cents with 2.00 detailed gives 3.50, or 5.50 in total.
	 */
	public double getExtras(boolean detailedOnly)
	{
		if (isMeterUsed())
		{
			double extras = (mCurrentMeterData == null ? 0 : mCurrentMeterData.Extras / 100.0f) - mDetailedExtras;
			if (extras < 0)
				extras = 0;
			return detailedOnly ? extras : extras + mDetailedExtras;
		} else
			return detailedOnly ? mExtras : mExtras + mDetailedExtras;
	}

	private double getDetailedExtrasTotal()
	{
		if (mExtraCharges == null || mExtraCharges.length == 0)
			return 0.0;
		double value = 0.0;
		for (ExtraCharge bookingExtra : mExtraCharges)
			value += bookingExtra.getTotalValue();
		return value;
	}

	public double getTotalExtras()
	{
		return getTotalExtras(false);
	}

	/**
	 * Same split as getExtras, but detailed extras are summed over all segments rather than the
	 * current one.
	 */
	public double getTotalExtras(boolean detailedOnly)
	{
		double detailedExtras = getDetailedExtrasTotal();
		if (isMeterUsed())
		{
			double extras = (mCurrentMeterData == null ? 0 : mCurrentMeterData.Extras / 100.0f) - detailedExtras;
			if (extras < 0)
				extras = 0;

			return detailedOnly ? extras : extras + detailedExtras;
		} else
			return detailedOnly ? mExtras : mExtras + detailedExtras;
	}

	/**
	 * Not forwarded to the backup calculator, unlike tip, tolls and surcharge.
	 */
	public void setExtras(double extras)
	{
		mExtras = extras;
		onChange();
	}

	private ExtraCharge[] mExtraCharges;

	public ExtraCharge[] getExtrasList()
	{
		return mExtraCharges;
	}

	private String mExtrasComment;

	public String getExtrasComment()
	{
		return mExtrasComment;
	}

	public void setExtrasComment(String comment)
	{
		mExtrasComment = comment;
	}

	private boolean mStarted = false, mStartCalculating = false;

	private boolean mCompleted = false, mMustCapture = false, mPayment = false;

	private AtomicBoolean mPOBClose = new AtomicBoolean(false);

	private AtomicBoolean mPOBAvailable = new AtomicBoolean(false);

	private boolean mPOBWaitStarted;
	private long mPOBWaitTimeStart = 0;
	private long mPOBWaitTimeSession = 0;
	private long mPOBWaitTime = 0;
	private Runnable mPOBWaitTimerRunnable = new WeakRunnable<FareCalculator>(this)
	{
		@Override
		public void run()
		{
			mParent.get().updatePOBWaitTime();
		}
	};

	/**
	 * When running, stopping goes through ResumeJob, whose StartJob ends the POB wait. Returns a
	 * message to show, or null.
	 */
	public String togglePOBWaitTime()
	{
		System.out.println("togglePOBWaitTime");
		if (mPOBWaitStarted)
		{
			ResumeJob();
			return null;
		} else
			return startPOBWaitTime();
	}

	public boolean isPOBWaitTimeStarted()
	{
		return mPOBWaitStarted;
	}

	/**
	 * Refuses while moving, or before POB wait has become available, which is also logged as an
	 * activity. A running meter is paused with EndJob(false), so distance keeps counting while
	 * idle stays frozen, and the first tick is posted one second later.
	 */
	public String startPOBWaitTime()
	{
		if (hasBackupCalculator())
			mBackupCalculator.startPOBWaitTime();

		if (isMoving())
			return mService.getString(com.belroNex.DriverMC.R.string.active_booking_meter_wait_stationary);
		if (!mPOBAvailable.get())
		{
			if (mPrimary && mService != null && mService.API() != null)
				mService.API().activity("WAIT_POB_TOO_CLOSE", 0, null);
			return mService.getString(com.belroNex.DriverMC.R.string.active_booking_meter_wait_too_close);
		}

		if (mPrimary && mService != null && mService.API() != null)
		{
			mService.API().activity("WAIT_POB", 0, null);
			mService.AlertManager().alert("wait", 500, 200);
		}

		mPOBRestart = mStartCalculating;

		if (mStartCalculating)
			EndJob(false);

		mPOBWaitStarted = true;
		saveState();
		mPOBWaitTimeStart = System.currentTimeMillis();
		mWaitTimer.postDelayed(mPOBWaitTimerRunnable, WAIT_TIME_TIMER);
		return null;
	}

	/**
	 * The pending tick is removed and run once at once with the flag already false, so the running
	 * session is added to the total before the job may resume.
	 */
	public void stopPOBWaitTime()
	{
		if (hasBackupCalculator())
			mBackupCalculator.stopPOBWaitTime();

		if (mPOBWaitStarted)
		{
			mPOBWaitStarted = false;
			mWaitTimer.removeCallbacks(mPOBWaitTimerRunnable);
			mPOBWaitTimerRunnable.run();

			if (mPOBRestart)
				ResumeJob();
			onChange();
		}
	}

	/**
	 * While running, the session is now minus start; on the final run it is added to the total and
	 * reset. Starting at 10:00:00 and stopping 95 s later adds 95000 ms. Ticks repeat every second
	 * while running.
	 */
	private void updatePOBWaitTime()
	{
		System.out.println("updatePOBWaitTime");
		long currentTime = System.currentTimeMillis();
		long difference = currentTime - mPOBWaitTimeStart;
		if (difference > 0)
			mPOBWaitTimeSession = (int) difference;
		if (!mPOBWaitStarted)
		{
			mPOBWaitTimeSession = (int) difference;
			mPOBWaitTime += mPOBWaitTimeSession;
			mPOBWaitTimeSession = 0;
		}
		onChange();
		if (mPOBWaitStarted)
			mWaitTimer.postDelayed(mPOBWaitTimerRunnable, WAIT_TIME_TIMER);
	}

	private boolean mWaitStarted;
	private long mWaitTimeStart = 0;
	private long mWaitTimeSession = 0;
	private long mWaitTime = 0;
	private Runnable mWaitTimerRunnable = new WeakRunnable<FareCalculator>(this)
	{
		@Override
		public void run()
		{
			mParent.get().updateWaitTime();
		}
	};

	public String toggleWaitTime()
	{
		System.out.println("toggleWaitTime");
		if (mWaitStarted)
		{
			stopWaitTime();
			return null;
		} else
			return startWaitTime();
	}

	public boolean isWaitTimeStarted()
	{
		return mWaitStarted;
	}

	/**
	 * The timer starts even inside the free-wait window; in that case a message with the arrival
	 * time and the window's end is returned (arrival 14:00 with 5 free minutes gives 14:00 and
	 * 14:05) and the start stays 0, so updateWaitTime begins measuring once the window ends.
	 */
	public String startWaitTime()
	{
		if (mBooking == null)
			return null;

		if (hasBackupCalculator())
			mBackupCalculator.startWaitTime();

		if (isMoving())
			return mService.getString(com.belroNex.DriverMC.R.string.active_booking_meter_wait_stationary);

		mWaitStarted = true;
		saveState();
		mWaitTimer.postDelayed(mWaitTimerRunnable, WAIT_TIME_TIMER);

		long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;

		if (mArrivalTime + mBooking.getConfig().getWaitTimeFree() * 60000 > currentTime)
			return String.format(mService.getString(com.belroNex.DriverMC.R.string.active_booking_meter_wait_start), getDate(mArrivalTime, "HH:mm"), getDate(mArrivalTime + mBooking.getConfig().getWaitTimeFree() * 60000, "HH:mm"));

		mWaitTimeStart = System.currentTimeMillis();
		return null;
	}

	/**
	 * Formats with the device's default locale and time zone.
	 */
	@NonNull
	public static String getDate(long time, String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public void stopWaitTime()
	{
		if (hasBackupCalculator())
			mBackupCalculator.stopWaitTime();

		if (mWaitStarted)
		{
			mWaitStarted = false;
			mWaitTimer.removeCallbacks(mWaitTimerRunnable);
			mWaitTimerRunnable.run();
		}
	}

	/**
	 * Inside the free window a tick only refreshes the fare. After it, measuring starts at the
	 * first tick past the window, and the final run on stop adds the session to the total.
	 */
	private void updateWaitTime()
	{
		if (mBooking == null)
			return;
		System.out.println("updateWaitTime");
		long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
		if (mArrivalTime + mBooking.getConfig().getWaitTimeFree() * 60000 > currentTime)
		{
			if (mWaitStarted)
			{
				onChange();
				mWaitTimer.postDelayed(mWaitTimerRunnable, WAIT_TIME_TIMER);
			}
			return;
		}

		if (mWaitTimeStart == 0)
			mWaitTimeStart = System.currentTimeMillis();

		long difference = System.currentTimeMillis() - mWaitTimeStart;
		if (difference > 0)
			mWaitTimeSession = (int) difference;
		if (!mWaitStarted)
		{
			mWaitTimeSession = (int) difference;
			mWaitTime += mWaitTimeSession;
			mWaitTimeSession = 0;
		}
		onChange();
		if (mWaitStarted)
			mWaitTimer.postDelayed(mWaitTimerRunnable, WAIT_TIME_TIMER);
	}

	private boolean mTimeStarted;
	private Runnable mTimeTimerRunnable = new WeakRunnable<FareCalculator>(this)
	{
		@Override
		public void run()
		{
			mParent.get().updateTime();
		}
	};

	public boolean isActiveTimeTariff()
	{
		return mIdelTimeStarted;
	}

	public boolean isTimeTariff()
	{
		return mIsTimeTariff;
	}

	/**
	 * True when any band has a non-zero per-time price or cost.
	 */
	private boolean getIsTimeTariff()
	{
		if (mTariff != null && mTariff.getMileageBands() != null)
			for (TariffMileageBand band : mTariff.getMileageBands())
				if (band.getPricePerTime() != 0 || band.getCostPerTime() != 0)
					return true;
		return false;
	}

	/**
	 * Per-time price or cost on the tariff itself makes elapsed journey time, less pauses and the
	 * time allowance, count as wait.
	 */
	public boolean isJourneyTimeTariff()
	{
		return mTariff != null && (mTariff.getPricePerTime() != 0 || mTariff.getCostPerTime() != 0);
	}

	public boolean isJourneyTimeTariffWait()
	{
		return isJourneyTimeTariff() && mBooking != null && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1);
	}

	/**
	 * Per-minute rate shown to the driver: price or cost by display type, using the tariff's
	 * per-time rate for journey-time tariffs after POB and the booking's wait rate otherwise.
	 */
	public double getWaitCharge()
	{
		if (getBooking().getConfig().getDisplayType() == DisplayType.Price)
		{
			if (isJourneyTimeTariffWait())
				return mTariff.getPricePerTime();
			if (mBooking != null && mBooking.getConfig() != null)
				return mBooking.getConfig().getWaitTimePrice();
		} else
		{
			if (isJourneyTimeTariffWait())
				return mTariff.getCostPerTime();
			if (mBooking != null && mBooking.getConfig() != null)
				return mBooking.getConfig().getWaitTimeCost();
		}
		return 0;
	}

	public double getCostWaitCharge(boolean fullDistance)
	{
		return isMeterUsed() ? 0 : getCostWaitChargeInternal(fullDistance);
	}

	/**
	 * Journey-time tariffs charge whole wait minutes at the wait cost plus whole journey minutes
	 * at the tariff's per-time cost: contact 10 minutes ago, 1 minute paused and a 120 s allowance
	 * gives 7 minutes. Otherwise wait minutes times wait cost plus idle cost, with idle left out
	 * when fullDistance is true.
	 */
	private double getCostWaitChargeInternal(boolean fullDistance)
	{
		if (isJourneyTimeTariff())
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			return ((int) Math.floor((mWaitTime + mWaitTimeSession) / 60000.0)) * mBooking.getConfig().getWaitTimeCost() + ((int) (mBooking.getContactDate() != 0 ? Math.max(currentTime - mBooking.getContactDate() * 1000L - mJourneyPauseTime -
					(mTariff != null ? mTariff.getTimeAllowance() * 1000 : 0), 0) / 60000 :
					0)) * mTariff.getCostPerTime();
		} else if (mBooking != null && mBooking.getConfig() != null)
		{
			int waitTime = getTotalWaitTime(fullDistance);
			if (waitTime < 0)
				waitTime = 0;
			return waitTime * mBooking.getConfig().getWaitTimeCost() + (fullDistance ? 0 : mIdleTimeCostCharge.doubleValue());
		} else
			return 0;
	}

	public double getPriceWaitCharge(boolean fullDistance)
	{
		return isMeterUsed() ? mCurrentMeterData.WaitingPrice / 100.0 : getPriceWaitChargeInternal(fullDistance);
	}

	private double getPriceWaitChargeInternal(boolean fullDistance)
	{
		// Fixed-fare HackneyPlus bookings carry no wait charge.
		if (isFixedFare() && mTariff != null && mTariff.isHackneyPlus())
			return 0;

		if (isJourneyTimeTariff() && mBooking != null && mBooking.getPayment() != null)
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			return ((int) Math.floor((mWaitTime + mWaitTimeSession) / 60000.0)) * mBooking.getConfig().getWaitTimePrice() + ((int) (mBooking.getContactDate() != 0 ? Math.max(currentTime - mBooking.getContactDate() * 1000L - mJourneyPauseTime -
					(mTariff != null ? mTariff.getTimeAllowance() * 1000 : 0), 0) / 60000 :
					0)) * (mTariff != null ? mTariff.getPricePerTime() : 0);
		} else if (mBooking != null && mBooking.getConfig() != null)
		{
			int waitTime = getTotalWaitTime(fullDistance);
			if (waitTime < 0)
				waitTime = 0;
			double value = waitTime * mBooking.getConfig().getWaitTimePrice() + (fullDistance ? 0 : mIdleTimePriceCharge.doubleValue());
			// Rounded to cents with the configured mode (binary noise such as 3 × 0.40 =
			// 1.2000000000000002 is cut first, so ceiling rounding does not add a cent).
			return mRounding.round(mMath.round(value / 0.01, 6)) * 0.01;
		} else
			return 0;
	}

	/**
	 * Snapshot for segment saving. Wait price and cost use the exclusion test with forData true,
	 * and an empty MeterData is returned before any fare has been calculated.
	 */
	public MeterData getData()
	{
		MeterData data = new MeterData();
		if (mCurrentFares != null)
		{
			data.setPrice(mCurrentFares.Price);
			data.setCost(mCurrentFares.Cost);
			data.setCommission(getCommissionInternal());
			data.setExtras(mExtras + mDetailedExtras);
			data.setTip(mTip);
			data.setSurcharge(mSurcharge);
			data.setWaiting(getFinalWaitTimeInternl());
			data.setArrivedWaitTime(getArrivedWaitTimeInternal());
			data.setPobWaitTime(getPOBWaitTimeInternal());
			data.setWaitingPrice(getPriceWaitChargeInternal(getExcludeAfterPOBWaittimePrice(true)));
			data.setWaitingCost(getCostWaitChargeInternal(getExcludeAfterPOBWaittimeCost(true)));
			data.setMileage((int) mDistance);
			data.setChargedMileage((int) mChargedDistance);
		}
		return data;
	}

	public int getDriverRating() {
		if (isMeterUsed())
			return belroNexMeterManager.getInstance().getData().DriverRating;
		else
			return 0;
	}

	public byte[] getSignature() {
		if (mCurrentMeterData != null)
			return mCurrentMeterData.Signature;
		else
			return null;
	}

	private ArrayList<MeterData> mSegments = new ArrayList<MeterData>();
	private ArrayList<Boolean> mSegmentsPayment = new ArrayList<Boolean>();

	/**
	 * Pads the list with nulls so any segment index can be written.
	 */
	public void saveSegment(int segment)
	{
		if (mSegments.size() <= segment)
			for (int i = mSegments.size(); i < segment + 1; i++)
				mSegments.add(null);
		mSegments.set(segment, getData());
	}

	/**
	 * Sums only saved segments, skipping null gaps, so the current segment counts only after
	 * saveSegment.
	 */
	public double getPrice(boolean allSegments)
	{
		if (allSegments)
		{
			double result = 0;
			for (MeterData meterData : mSegments)
				if (meterData != null)
					result += meterData.getPrice();
			return result;
		}
		return getPrice();
	}

	public double getCost(boolean allSegments)
	{
		if (allSegments)
		{
			double result = 0;
			for (MeterData meterData : mSegments)
				if (meterData != null)
					result += meterData.getCost();
			return result;
		}
		return getCost();
	}

	public double getCommission(boolean allSegments)
	{
		if (allSegments)
		{
			double result = 0;
			for (MeterData meterData : mSegments)
				if (meterData != null)
					result += meterData.getCommission();
			return result;
		}
		return getCommission();
	}

	public double getTip(boolean allSegments)
	{
		if (allSegments)
		{
			double result = 0;
			for (MeterData meterData : mSegments)
				if (meterData != null)
					result += meterData.getTip();
			return result;
		}
		return getTip();
	}

	public double getSurcharge(boolean allSegments)
	{
		if (allSegments)
		{
			double result = 0;
			for (MeterData meterData : mSegments)
				if (meterData != null)
					result += meterData.getSurcharge();
			return result;
		}
		return getSurcharge();
	}

	/**
	 * On shared bookings each saved segment adds the growth in waiting price since the previous
	 * saved segment, divided by the segments still sharing. With 3 shared segments, segment 0
	 * saved at 0.90 and a current total of 1.50, segment 1 gets 0.90/3 + 0.60/2 = 0.60. Without
	 * saved segments the total is divided by the segments remaining.
	 */
	public double getPriceWaitCharge(int segment, boolean fullDistance)
	{
		BigDecimal result = new BigDecimal(0.0, MathContext.UNLIMITED);
		if (mBooking == null || !mBooking.isShared())
			return getPriceWaitCharge(fullDistance);
		if (mSegments == null || mSegments.size() == 0)
			return mRounding.round(getPriceWaitCharge(fullDistance) / (mBooking.getSharedSegments() - segment) / 0.01) * 0.01;
		BigDecimal previousValue = BigDecimal.valueOf(0);
		MeterData meterData;
		for (int i = 0; i < mSegments.size(); i++)
		{
			meterData = mSegments.get(i);
			if (meterData != null)
			{
				result = result.add(BigDecimal.valueOf(meterData.getWaitingPrice()).subtract(previousValue).divide(BigDecimal.valueOf(mBooking.getSharedSegments() - i), 4, RoundingMode.HALF_UP));
				previousValue = BigDecimal.valueOf(meterData.getWaitingPrice());
			}
		}
		if (mSegments.size() <= segment)
			result = result.add(BigDecimal.valueOf(getPriceWaitCharge(fullDistance)).subtract(previousValue).divide(BigDecimal.valueOf(mBooking.getSharedSegments() - segment), 4, RoundingMode.HALF_UP));
		result.setScale(3, RoundingMode.HALF_UP);
		return mRounding.round(result.doubleValue() / 0.01) * 0.01;
	}

	/**
	 * Same split as the price version in doubles; the case without saved segments is returned
	 * unrounded.
	 */
	public double getCostWaitCharge(int segment, boolean fullDistance)
	{
		if (mBooking == null || !mBooking.isShared())
			return getCostWaitCharge(fullDistance);
		if (mSegments == null || mSegments.size() == 0)
			return getCostWaitCharge(fullDistance) / (mBooking.getSharedSegments() - segment);
		double result = 0, previousValue = 0;
		MeterData meterData;
		for (int i = 0; i < mSegments.size(); i++)
		{
			meterData = mSegments.get(i);
			if (meterData != null)
			{
				result += (meterData.getWaitingCost() - previousValue) / (mBooking.getSharedSegments() - i);
				previousValue = meterData.getWaitingCost();
			}
		}
		if (mSegments.size() <= segment)
			result += (getCostWaitCharge(fullDistance) - previousValue) / (mBooking.getSharedSegments() - segment);
		result = mRounding.round(result / 0.01) * 0.01;
		return result;
	}

	/**
	 * Pads with false, so unpaid segments read as unpaid; the primary reports the change to PIM.
	 */
	public void setSegmentPayment(int segment, boolean payment)
	{
		if (mSegmentsPayment.size() <= segment)
			for (int i = mSegmentsPayment.size(); i < segment + 1; i++)
				mSegmentsPayment.add(false);
		mSegmentsPayment.set(segment, payment);
		if (mPrimary && PushedConfig.getInstance().getPIM() != null)
			PIMManager.getInstance().onChangeState(mService.getState());
	}

	public boolean getSegmentPayment(int segment)
	{
		if (mSegmentsPayment.size() <= segment)
			return false;
		return mSegmentsPayment.get(segment);
	}

	/**
	 * Milliseconds. Outside meter and journey-time cases this is arrived wait plus POB wait beyond
	 * its free minutes plus idle. POB 7 min with 5 free adds 2 min; POB 3 min with 5 free gives −2
	 * min, which with 1 min idle is clamped to 0.
	 */
	public long getWaitTime()
	{
		if (isMeterUsed())
			return mCurrentMeterData != null ? mCurrentMeterData.Waiting : 0;

		if (isFixedFare() && mTariff != null && mTariff.isHackneyPlus())
			return 0;

		if (isJourneyTimeTariff())
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			return mWaitTime + mWaitTimeSession + (mBooking.getContactDate() != 0 ? Math.max(currentTime - mBooking.getContactDate() * 1000L - mJourneyPauseTime -
					(mTariff != null ? mTariff.getTimeAllowance() * 1000 : 0), 0) :
					0);
		}

		long pobWaitTime = mPOBWaitTime + mPOBWaitTimeSession;
		long waitTime = pobWaitTime;
		if (pobWaitTime > 0)
			waitTime = pobWaitTime - mBooking.getConfig().getPOBWaitTimeFree() * 60000;
		waitTime = Math.max(waitTime + mIdleTime + mCurrentIdleTime, 0);

		return mWaitTime + mWaitTimeSession + waitTime;
	}

	public boolean isTestMode()
	{
		return mService != null && mService.isTestMode();
	}

	/**
	 * Whole minutes. With fullDistance true POB wait is left out; POB wait of zero gets no
	 * free-time deduction.
	 */
	public int getTotalWaitTime(boolean fullDistance)
	{
		if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : (int) Math.floor(mCurrentMeterData.Waiting / 60000);

		long pobWaitTime = mPOBWaitTime + mPOBWaitTimeSession;
		long waitTime = pobWaitTime;
		if (pobWaitTime > 0)
			waitTime = pobWaitTime - mBooking.getConfig().getPOBWaitTimeFree() * 60000;
		waitTime = Math.max(waitTime, 0);

		long totalWaitTime = mWaitTime + mWaitTimeSession + (fullDistance ? 0 : waitTime);

		return (int) Math.floor(totalWaitTime / 60000.0);
	}

	public int getPOBWaitTime()
	{
		if (isMeterUsed())
			return 0;
		return getPOBWaitTimeInternal();
	}

	private int getPOBWaitTimeInternal()
	{
		if (isJourneyTimeTariff())
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			long waitTime = mBooking.getContactDate() != 0 ? Math.max(currentTime - mBooking.getContactDate() * 1000L - mJourneyPauseTime -
					(mTariff != null ? mTariff.getTimeAllowance() * 1000 : 0), 0) :
					0;
			return (int) waitTime / 60000;
		}

		long pobWaitTime = mPOBWaitTime + mPOBWaitTimeSession;
		long waitTime = pobWaitTime;
		if (pobWaitTime > 0)
			waitTime = pobWaitTime - mBooking.getConfig().getPOBWaitTimeFree() * 60000;
		waitTime = Math.max(waitTime, 0);
		int floor = (int) Math.floor(waitTime / 60000.0);
		floor += (int) Math.floor((mIdleTime + mCurrentIdleTime) / 60000.0);
		return floor;
	}

	public int getArrivedWaitTime()
	{
		if (isMeterUsed())
			return 0;
		return getArrivedWaitTimeInternal();
	}

	private int getArrivedWaitTimeInternal()
	{
		return (int) Math.floor((mWaitTime + mWaitTimeSession) / 60000.0);
	}

	public int getFinalWaitTime()
	{
		if (isMeterUsed())
			return getTotalWaitTime(false);
		return getFinalWaitTimeInternl();
	}

	private int getFinalWaitTimeInternl()
	{
		if (isFixedFare() && mTariff != null && mTariff.isHackneyPlus())
			return 0;

		if (isJourneyTimeTariff())
		{
			long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
			return (int) Math.floor((mWaitTime + mWaitTimeSession) / 60000.0) + (int) (mBooking.getContactDate() != 0 ? Math.max(currentTime - mBooking.getContactDate() * 1000L - mJourneyPauseTime -
					(mTariff != null ? mTariff.getTimeAllowance() * 1000 : 0), 0) :
					0) / 60000;
		}

		return getTotalWaitTime(false) + (int) Math.floor((mIdleTime + mCurrentIdleTime) / 60000.0);
	}

	/**
	 * Sets the arrived-wait total so the overall wait equals the given minutes: 10 minutes with 2
	 * minutes of excess POB wait, no idle and no running session stores 480000 ms.
	 */
	public void setWaitTime(int minutes)
	{
		if (hasBackupCalculator())
			mBackupCalculator.setWaitTime(minutes);

		long pobWaitTime = mPOBWaitTime + mPOBWaitTimeSession;
		long waitTime = pobWaitTime;
		if (pobWaitTime > 0)
			waitTime = pobWaitTime - mBooking.getConfig().getPOBWaitTimeFree() * 60000;
		waitTime = Math.max(waitTime + mIdleTime + mCurrentIdleTime, 0);

		mWaitTime = minutes * 60000 - (mWaitTimeSession + waitTime);

		onChange();
	}

	/**
	 * Hardware mileage times the configured meter unit when the meter is used and reports mileage;
	 * otherwise GPS metres cut to an int.
	 */
	public int getMeters()
	{
		return isMeterUsed() && mCurrentMeterData != null && mCurrentMeterData.Mileage != 0 ? (int) getHardwareMetersDistance() : (int) mDistance;
	}

	private double getHardwareMetersDistance()
	{
		if (mCurrentMeterData == null)
			return 0;
		System.out.println("HARDWARE METER MILEAGE");
		System.out.println(mCurrentMeterData.Mileage);
		System.out.println("HARDWARE METER UNIT");
		System.out.println(ClientConfig.getInstance().getMeterUnit());
		return mCurrentMeterData.Mileage * ClientConfig.getInstance().getMeterUnit();
	}

	public int getChargedMeters()
	{
		return isMeterUsed() && mCurrentMeterData.Mileage != 0 ? (int) getHardwareMetersDistance() : (int) mChargedDistance;
	}

	/**
	 * 1 when the hardware meter supplies mileage, else 0; sent with the payment call.
	 */
	public int getMeterSource()
	{
		return isMeterUsed() && mCurrentMeterData != null && mCurrentMeterData.Mileage != 0 ? 1 : 0;
	}

	/**
	 * Rounded to the tariff's mileage step with the configured mode: step 100 with ceiling turns
	 * 1234 into 1300.
	 */
	public double getRoundedMeters()
	{
		double result = (int) mDistance;
		if (isMeterUsed() && mCurrentMeterData != null && mCurrentMeterData.Mileage != 0)
			result = getHardwareMetersDistance();

		return mTariff != null && mTariff.getMileageRounding() > 0 ? mRounding.round(result / mTariff.getMileageRounding()) * mTariff.getMileageRounding() : result;
	}

	public double getRoundedChargedMeters()
	{
		double result = (int) mChargedDistance;
		if (isMeterUsed() && mCurrentMeterData != null && mCurrentMeterData.Mileage != 0)
			result = getHardwareMetersDistance();

		return mTariff != null && mTariff.getMileageRounding() > 0 ? mRounding.round(result / mTariff.getMileageRounding()) * mTariff.getMileageRounding() : result;
	}

	public double getDistance()
	{
		return toUnitDistance(getRoundedMeters());
	}

	/**
	 * The step is converted to units and rounded to three decimals before rounding the converted
	 * distance: step 100 m in KM is 0.1, so 1234 m becomes 1.234 and, with ceiling, 1.3.
	 */
	public double getChargedDistance()
	{
		double result = mChargedDistance;
		if (isMeterUsed() && mCurrentMeterData != null && mCurrentMeterData.Mileage != 0)
			result = getHardwareMetersDistance();

		if (mTariff != null && mTariff.getMileageRounding() > 0)
		{
			double rounding = mMath.round(toUnitDistance(mTariff.getMileageRounding()), 3);
			return mRounding.round(toUnitDistance(result) / rounding) * rounding;
		}

		return toUnitDistance(result);
	}

	/**
	 * Meter cost is the meter value in cents over 100 plus surcharge; fixed fares give 0 here
	 * because their cost is read in getTotalCostForDiscount.
	 */
	public double getCost()
	{
		if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : mCurrentMeterData.Meter / 100.0 + getSurcharge();
		return !isFixedFare() ? mCurrentFares == null ? 0 : mCurrentFares.Cost : 0;
	}

	/**
	 * Larger of zone and tariff minimum, passed through mMath.toInt and divided by 100, then
	 * rounded to the tariff step unless rounding happens after the minimum or the booking has an
	 * account.
	 */
	public double getMinCost()
	{
		double minCost = mMath.toInt(Math.max(mTariff.getZoneMinCost(), mTariff.getMinCost())) / 100.0;
		return mTariff.getRounding() > 0 && !mTariff.getRoundingAfterMinCost() && (mBooking != null && mBooking.getAccount() != null && mBooking.getAccount().getID() > 0) == false ? mRounding.round((float) minCost / (float) mTariff.getRounding()) * (float) mTariff.getRounding() : minCost;
	}

	/**
	 * For hackney tariffs whose config leaves wait out of the total, true when newly calculated
	 * cost plus wait is at or below the minimum under banding-price display, or increments at
	 * payment when not forData, on non-fixed bookings. True makes callers drop POB wait and idle
	 * charge. The calculatePrice call here can itself move band state forward.
	 */
	public boolean getExcludeAfterPOBWaittimeCost(boolean forData)
	{
		if (getBooking() != null && getBooking().getPayment() != null && mTariff != null && mTariff.getType() != null && mTariff.isHackney())
			if (!ClientConfig.getInstance().shouldIncludeWaitChargeInTotal())
			{
				CalculatedFares values = calculatePrice(false, false);
				if (values != null)
				{
					double costWithWait = values.Cost + getCostWaitCharge(false);
					if (mTariff != null && (mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || !forData && mPayment && mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS) && !mBooking.getPayment().getFixed())
					{
						double minCost = getMinCost();

						return costWithWait <= minCost;
					}
				}
			}
		return false;
	}

	/**
	 * Discount is skipped for fixed fares and for meter-used trips. Percentage discount is rounded
	 * cost times rate times 0.01: 20.00 at 10 gives 2.00, so 18.00 plus extras and wait.
	 */
	public double getTotalCost()
	{
		boolean fixed = isFixedFare();
		boolean skipDiscount = isMeterUsed() && !fixed || fixed;
		double result = getTotalCostForDiscount();
		if (!skipDiscount)
			result -= getDiscountCost(result);
		if (result <= 0)
			result = 0;
		boolean fullDistance = getExcludeAfterPOBWaittimeCost(false);
		return result + (getExtras() + getCostWaitCharge(fullDistance));
	}

	public double getTotalCostWithoutDiscount()
	{
		double result = getTotalCostForDiscount();
		boolean fullDistance = getExcludeAfterPOBWaittimeCost(false);
		result += getExtras() + getCostWaitCharge(fullDistance);
		if (result <= 0)
			result = 0;
		return result;
	}

	public double getTotalCostForDiscount()
	{
		boolean fixed = mBooking != null && mBooking.getPayment() != null && mBooking.getPayment().getFixed();
		if (isMeterUsed() && !fixed)
		{
			return 0;
		}
		double result = fixed ? mBooking.getPayment().getCost() : mCurrentFares == null ? 0 : mCurrentFares.Cost;
		if (result <= 0)
			result = 0;
		return result;
	}

	private double getDiscountCost(double cost)
	{
		if (mBooking == null || mBooking.getPayment().getDiscountCost() == 0)
			return 0;

		return mBooking.getPayment().getDiscountCostType() == DiscountType.ABSOLUTE ? mRounding.round(mBooking.getPayment().getDiscountCost()) : mRounding.round(cost * mBooking.getPayment().getDiscountCost()) * 0.01;
	}

	public double getCommission()
	{
		if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : mCurrentMeterData.Commission / 100.0;
		return getCommissionInternal();
	}

	private double getCommissionInternal()
	{
		return !isFixedFare() ? mCurrentFares == null ? 0 : mCurrentFares.Commission : 0;
	}

	/**
	 * Fixed price wins, then the meter reading in cents over 100, then the calculated fare.
	 */
	public double getPrice()
	{
		if (isFixedFare())
			return mBooking.getPayment().getPrice();
		else if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : mCurrentMeterData.Meter / 100.0;
		else
			return mCurrentFares == null ? 0 : mCurrentFares.Price;
	}

	/**
	 * Larger of zone and tariff minimum, rounded to the tariff step unless rounding happens after
	 * the minimum.
	 */
	public double getMinPrice()
	{
		double minPrice = Math.max(mTariff.getZoneMinPrice(), mTariff.getMinPrice());
		return mTariff.getRounding() > 0 && !mTariff.getRoundingAfterMinPrice() ? mRounding.round((float) minPrice / (float) mTariff.getRounding()) * (float) mTariff.getRounding() : minPrice;
	}

	public boolean getExcludeAfterPOBWaittimePrice(boolean forData)
	{
		if (getBooking() != null && getBooking().getPayment() != null && mTariff != null && mTariff.getType() != null && mTariff.isHackney())
			if (!ClientConfig.getInstance().shouldIncludeWaitChargeInTotal())
			{
				CalculatedFares values = calculatePrice(false, false);
				if (values != null)
				{
					double priceWithWait = values.Price + getPriceWaitCharge(false);
					if (mTariff != null && (mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_PRICE || !forData && mPayment && mTariff.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_BANDING_INCREMENTS) && !mBooking.getPayment().getFixed())
					{
						double minPrice = getMinPrice();

						return priceWithWait <= minPrice;
					}
				}
			}
		return false;
	}

	/**
	 * Split by segment on shared bookings, with POB wait and idle dropped when the exclusion test
	 * passes.
	 */
	public double getWaitPrice()
	{
		if (mBooking == null)
			return 0;
		boolean fullDistance = getExcludeAfterPOBWaittimePrice(false);
		return getPriceWaitCharge(mBooking.getSegment(), fullDistance);
	}

	/**
	 * Discount is not applied to fixed fares; the base is floored at 0 before wait and extras are
	 * added.
	 */
	public double getTotalPrice()
	{
		double result = getPriceForDiscount();
		if (!isFixedFare())
			result -= getDiscountPrice(result);
		if (result < 0)
			result = 0;
		return result + (getWaitPrice() + getExtras());
	}

	public double getTotalPriceWithoutDiscount()
	{
		double result = getPriceForDiscount();
		result += getWaitPrice() + getExtras();
		if (result < 0)
			result = 0;
		return result;
	}

	private double getPriceForDiscount()
	{
		boolean fixed = mBooking != null && mBooking.getPayment() != null && mBooking.getPayment().getFixed();
		double result = fixed ? mBooking.getPayment().getPrice() : isMeterUsed() ? mCurrentMeterData == null ? 0 : mCurrentMeterData.Meter / 100.0 : mCurrentFares == null ? 0 : mCurrentFares.Price;
		if (result < 0)
			result = 0;
		return result;
	}

	private double getDiscountPrice(double price)
	{
		if (mBooking == null || mBooking.getPayment().getDiscountPrice() == 0)
			return 0;

		return mBooking.getPayment().getDiscountPriceType() == DiscountType.ABSOLUTE ? mRounding.round(mBooking.getPayment().getDiscountPrice()) : mRounding.round(price * mBooking.getPayment().getDiscountPrice()) * 0.01;
	}


	public static final double MAX_NO_MOVEMENT_SPEED = 1;

	private List<Runnable> mListeners = new LinkedList<Runnable>();

	public Booking getBooking()
	{
		return mBooking;
	}

	/**
	 * Metering is available for meter-enabled bookings that are arrived, dropping off or past the
	 * first pickup, not completed and not awaiting capture.
	 */
	public boolean isAvailable()
	{
		return mBooking != null && mBooking.getMeterEnabled() && (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1) && !isCompleted() && !mMustCapture;
	}

	public boolean isDistanceProviderAvailable()
	{
		return mDistanceProvider.isAvailable();
	}

	/**
	 * Pauses are tracked only for journey-time tariffs; stopJourneyPause adds the paused span to
	 * mJourneyPauseTime, which is taken off chargeable journey time.
	 */
	public void startJourneyPause()
	{
		if (hasBackupCalculator())
			mBackupCalculator.startJourneyPause();

		if (!isJourneyTimeTariff())
			return;
		mJourneyPauseTimeSession = System.currentTimeMillis();
	}

	public void stopJourneyPause()
	{
		if (hasBackupCalculator())
			mBackupCalculator.stopJourneyPause();

		if (mJourneyPauseTimeSession != 0)
		{
			long jouneyPauseDifference = System.currentTimeMillis() - mJourneyPauseTimeSession;
			mJourneyPauseTime += jouneyPauseDifference;
			mJourneyPauseTimeSession = 0;
		}
	}

	private long mArrivalTime = 0;

	/**
	 * Journey-time tariffs need a tick each second because the fare grows with elapsed time; other
	 * tariffs do not start the timer.
	 */
	public void startTime()
	{
		if (hasBackupCalculator())
			mBackupCalculator.startTime();

		if (!isJourneyTimeTariff())
			return;
		mTimeStarted = true;
		saveState();
		mTimeTimer.postDelayed(mTimeTimerRunnable, TIME_TIMER);
	}

	public void stopTime()
	{
		if (hasBackupCalculator())
			mBackupCalculator.stopTime();

		if (mTimeStarted)
		{
			mTimeStarted = false;
			mTimeTimer.removeCallbacks(mTimeTimerRunnable);
			mTimeTimerRunnable.run();
		}
	}

	private void updateTime()
	{
		if (!isJourneyTimeTariff())
			return;
		onChange();
		if (mTimeStarted)
			mTimeTimer.postDelayed(mTimeTimerRunnable, TIME_TIMER);
	}

	private boolean mIdelTimeStarted;
	private long mIdleTimeStart = 0;
	private long mIdleTime = 0;
	private boolean mIdelTimeStopped;
	private Runnable mIdleTimeTimerRunnable = new WeakRunnable<FareCalculator>(this)
	{
		@Override
		public void run()
		{
			mParent.get().updateIdleTime();
		}
	};

	/**
	 * Idle does not start when frozen, before POB, when already running, or while still inside the
	 * idle allowance since contact with no distance yet: with a 60 s allowance, 40 s after contact
	 * at 0 m no idle is counted.
	 */
	private void startIdleTime()
	{
		if (mBooking == null)
			return;

		long currentTime = mService != null && mService.API() != null ? mService.API().getCurrentTime() : 0;
		if (mIdelTimeStopped || !(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1) || mIdelTimeStarted || currentTime - mBooking.getContactDate() * 1000L <= mIdleTimeAllowance && mDistance == 0)
			return;
		mIdelTimeStarted = true;
		mIdleTimeStart = System.currentTimeMillis();
		mIdleTimeTimer.postDelayed(mIdleTimeTimerRunnable, TIME_TIMER);
	}

	private void stopIdleTime()
	{
		if (mIdelTimeStarted)
		{
			mIdelTimeStarted = false;
			mIdleTimeTimer.removeCallbacks(mIdleTimeTimerRunnable);
			mIdleTimeTimerRunnable.run();
		}
	}

	/**
	 * While running, the next tick is aligned to whole seconds from the start: 2300 ms elapsed
	 * schedules the next in 700 ms. On the final run the session is added to mIdleTime.
	 */
	private void updateIdleTime()
	{
		if (mIdelTimeStarted && mIdleTimeStart == 0)
		{
			mIdelTimeStarted = true;
			mIdleTimeStart = System.currentTimeMillis();
		}
		long currentTime = System.currentTimeMillis();
		long difference = currentTime - mIdleTimeStart;

		if (difference > 0)
			mCurrentIdleTime = (int) difference;

		if (!mIdelTimeStarted)
		{
			mCurrentIdleTime = (int) difference;
			mIdleTime += mCurrentIdleTime;
			mCurrentIdleTime = 0;
		}
		if (mIdelTimeStarted)
			mIdleTimeTimer.postDelayed(mIdleTimeTimerRunnable, TIME_TIMER - difference % TIME_TIMER);
		onChange();
	}

	public static final int WAIT_TIME_TIMER = 1000;
	public static final int TIME_TIMER = 1000;

	private long mLastResumeMessage = 0;

	private FareCalculator mBackupCalculator;

	/**
	 * Band snapshot: idle periods, idle charges, distance and charges reached when the current
	 * band began, so the hackney band walk adds only new distance.
	 */
	private long mLastBandIdleTime = 0;
	private BigDecimal mLastBandIdleTimePriceCharge;
	private BigDecimal mLastBandIdleTimeCostCharge;
	private BigDecimal mIdleTimePriceCharge;
	private BigDecimal mIdleTimeCostCharge;
	private double mLastDistance = 0;
	private BigDecimal mLastPriceCharge;
	private BigDecimal mLastCostCharge;
	private BigDecimal mLastCommissionCharge;
	private long mCurrentIdleTime = 0;
	private long mCurrentIdleTimes;

	private int mTariffMileageBandIndex = 0;
	private TariffMileageBand mTariffMileageBand = null;

	private float mDistance = 0;
	private float mChargedDistance = 0;

	private double mExtras = 0;

	private double mTolls = 0;

	private double mTip = 0;

	private double mSurcharge = 0;

	private int mPassengers = 0;

	private float mSpeedLimit = 0;

	private int mIdleTimeAllowance = 0;

	/**
	 * One worker with an unbounded queue keeps movement updates in order; shutdown in destroy
	 * makes onMovement drop later updates.
	 */
	private LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private ExecutorService mExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mQueue);

	private Booking mBooking;
	private Tariff mTariff;
	private long mJourneyPauseTimeSession = 0;
	private long mJourneyPauseTime = 0;
	private boolean mDistanceOnlyMode;
	private Runnable mSwitchTariffRunnable;

	public boolean isMeter() {
		return PushedConfig.getInstance().isMeter();
	}

	public boolean isMeterEnabled() {
		return isMeterAvailable() && belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED;
	}

	/**
	 * Used only when the meter is connected and the booking does not ignore the meter type.
	 */
	public boolean isMeterUsed() {
		return isMeterEnabled() && mBooking != null && !mBooking.getConfig().getIgnoreMeterType();
	}

	public boolean isMeterAvailable()
	{
		return PushedConfig.getInstance().isMeter() && belroNexMeterManager.getInstance() != null;
	}

	public double getTip()
	{
		if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : mCurrentMeterData.Tip / 100.0;
		return mTip;
	}

	public void setTip(double tip)
	{
		mTip = tip;

		if (hasBackupCalculator())
			mBackupCalculator.setTip(tip);

		onChange();
	}

	public double getSurcharge()
	{
		if (isMeterUsed())
			return mCurrentMeterData == null ? 0 : mCurrentMeterData.Surcharge / 100.0;
		return mSurcharge;
	}

	public void setSurcharge(double surcharge)
	{
		mSurcharge = surcharge;

		if (hasBackupCalculator())
			mBackupCalculator.setSurcharge(surcharge);

		onChange();
	}

	public double getTolls()
	{
		return isMeterUsed() ? mCurrentMeterData != null ? mCurrentMeterData.Tolls / 100.0 : 0 : mTolls;
	}

	public void setTolls(double tolls)
	{
		mTolls = tolls;

		if (hasBackupCalculator())
			mBackupCalculator.setTolls(tolls);

		onChange();
	}

	/**
	 * Returns the meter's count when it is in use and positive, otherwise 1.
	 */
	public int getPassengers()
	{
		return isMeterUsed() ? mCurrentMeterData != null && mCurrentMeterData.Passengers > 0 ? mCurrentMeterData.Passengers : 1 : 1;
	}

	public void setPassengers(int passengers)
	{
		if (hasBackupCalculator())
			mBackupCalculator.setPassengers(passengers);

		mPassengers = passengers;

		onChange();
	}

	/**
	 * The primary destroys the shared provider; both unregister from it. The handler thread is
	 * quit and the executor shut down before clear resets the remaining state.
	 */
	public void destroy()
	{
		if (mDistanceProvider != null)
		{
			if (mPrimary)
				mDistanceProvider.destroy();

			mDistanceProvider.removeListener(this);
		}
		mDistanceProvider = null;

		if (mHandlerThread != null)
			mHandlerThread.quit();
		mHandlerThread = null;

		mExecutorService.shutdown();

		clear();
	}

	/**
	 * One-based number of the current mileage band.
	 */
	public int getCurrentBand()
	{
		return mTariffMileageBandIndex + 1;
	}
}
