package com.belroNex.domain.meter;

import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingConfig;
import com.belroNex.Util.FareCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the payment capture values for each segment, one PaymentCaptureData per segment index,
 * plus the total segment count. Overall getters follow one of two rules. Fare, toll, tip, extras
 * and passengers are summed across segments. Voucher, voucher received, account, waiting, mileage,
 * email and account fields come from the latest segment that has data.
 */
public class PaymentCapture{
	/**
	 * Index i holds segment i. The list only grows, through getSegment, and entries are never
	 * removed.
	 */
	private List<PaymentCaptureData> mSegmentsData = new ArrayList();
	/**
	 * Total number of segments, set by setBooking. While it is 0, segments have not started and
	 * every overall getter reads segment 0 alone.
	 */
	private int mSegments;
	
	public PaymentCapture() {
	}
	
	/**
	 * mSegments is overwritten on every call, so the latest call sets the divisor used by the
	 * per-segment spreading getters. It also creates the entry for segment if it does not exist
	 * yet.
	 */
	public void setBooking(BookingConfig bookingConfig, Account userAccount, String vehicleType, String defaultAccount, boolean loadSettings, FareCalculator fareCalculator, int segments, int segment) {
		mSegments = segments;
		getSegment(segment).setBooking(bookingConfig, userAccount, vehicleType, defaultAccount, loadSettings, fareCalculator);
	}
	
	/**
	 * Any caller going through here grows the list: setters, getCurrent*, isCapture* and
	 * mustCapture. After that, has*() and the summing getters also see the empty placeholder
	 * entries.
	 */
	private PaymentCaptureData getSegment(int index) {
		ensureSegmentsData(index);
		return mSegmentsData.get(index);
	}
	
	/**
	 * Pads with empty entries until index is valid. For example, size 1 and index 3 adds three
	 * entries, giving size 4. A negative index adds nothing, and the get that follows throws.
	 */
	private void ensureSegmentsData(int index) {
		if (mSegmentsData.size() <= index) {
			for (int i = mSegmentsData.size(); i < index + 1; i++){
				mSegmentsData.add(new PaymentCaptureData());
			}
		}
	}
	
	/**
	 * The size is checked first, so a segment not yet reached gives false and is not created.
	 */
	public boolean isCardPaymentCapture(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).isCardPaymentCapture();
	}
	
	// Fare
	public boolean hasFare(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getFare().hasData();
	}
	
	public boolean hasFare() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getFare().hasData())
				return true;
		
		return false;
	}
	
	/**
	 * Reads only this segment's own value, with no summing or spreading. It creates the entry if
	 * it is missing, so the result can be the value of an empty entry.
	 */
	public Double getCurrentFare(int segment) {
		return getSegment(segment).getFare().getData();
	}
	
	/**
	 * Sums each segment's own fare and skips segments that have no fare data.
	 */
	public Double getFare() {
		Double fare = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return fare;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getFare().getData();//always from first segment
		
		 for (int i = 0; i < mSegmentsData.size(); i++) {//sum all segments fares
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getFare().hasData())
				fare += segmentData.getFare().getData();
		 }
		
		 return fare; 
	}

	/**
	 * Fare attributed to segments 0 to segment. Each segment's fare is spread evenly over itself
	 * and every later segment, and only that share is counted. With mSegments 3, segment 0 fare 30
	 * and segment 1 fare 20, getFare(1) gives 30/3 + 20/2 = 20, and getFare(0) gives 10. The
	 * division is on doubles, so results can be fractional.
	 */
	public Double getFare(int segment) {
		Double fare = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return fare;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getFare().getData();//always from first segment
		
		// Segments past the end of the list have no data yet. The loop therefore stops at the list
		// size even when segment is larger.
		int segmentsToCheck = Math.min(segment + 1, mSegmentsData.size());
		 for (int i = 0; i < segmentsToCheck; i++) {//sum all segments fares up to specific segment
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			// mSegments - i counts segment i and all segments after it. The share is meaningful
			// only while i is below mSegments.
			if (segmentData.getFare().hasData())
				fare += segmentData.getFare().getData() / (mSegments - i);//divided by the segments remaining from this one
		 }
		
		 return fare; 
	}
	
	public void setFare(int segment, Double fare) {
		getSegment(segment).getFare().setData(fare);
	}
	
	//VoucherReceived
	public boolean hasVoucherReceived(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getVoucherReceived().hasData();
	}
	
	public boolean hasVoucherReceived() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getVoucherReceived().hasData())
				return true;
		
		return false;
	}
	
	public Boolean getCurrentVoucherReceived(int segment) {
		return getSegment(segment).getVoucherReceived().getData();
	}
	
	/**
	 * The latest value wins. The highest index with data is returned, and false is returned if no
	 * segment has data.
	 */
	public Boolean getVoucherReceived() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return false;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getVoucherReceived().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getVoucherReceived().hasData())
				return segmentData.getVoucherReceived().getData();
		 }
		
		 return false;
	}
	
	public Boolean getVoucherReceived(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return false;
		
		// Only an empty list is guarded here. segment must be below the current list size, or get
		// throws IndexOutOfBoundsException. The same rule applies to getVoucher(int),
		// getAccount(int), getWaiting(int), getPassengers(int) and getMileage(int).
		return mSegmentsData.get(segment).getVoucherReceived().getData();
	}
	
	public void setVoucherReceived(int segment, Boolean VoucherReceived) {
		getSegment(segment).getVoucherReceived().setData(VoucherReceived);
	}
	
	//Voucher
	public boolean hasVoucher(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getVoucher().hasData();
	}
	
	public boolean hasVoucher() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getVoucher().hasData())
				return true;
		
		return false;
	}
	
	public String getCurrentVoucher(int segment) {
		return getSegment(segment).getVoucher().getData();
	}
	
	/**
	 * Returns the voucher from the highest segment that has one. It returns null if the list is
	 * empty or no segment has a voucher.
	 */
	public String getVoucher() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getVoucher().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getVoucher().hasData())
				return segmentData.getVoucher().getData();
		 }
		
		 return null;
	}
	
	public String getVoucher(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		return mSegmentsData.get(segment).getVoucher().getData();
	}
	
	public void setVoucher(int segment, String Voucher) {
		getSegment(segment).getVoucher().setData(Voucher);
	}
	
	//Account
	public boolean hasAccount(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getAccount().hasData();
	}
	
	public boolean hasAccount() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getAccount().hasData())
				return true;
		
		return false;
	}
	
	public String getCurrentAccount(int segment) {
		return getSegment(segment).getAccount().getData();
	}
	
	public String getAccount() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getAccount().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getAccount().hasData())
				return segmentData.getAccount().getData();
		 }
		
		 return null;
	}
	
	public String getAccount(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		return mSegmentsData.get(segment).getAccount().getData();
	}
	
	public void setAccount(int segment, String Account) {
		getSegment(segment).getAccount().setData(Account);
	}
	
	//Toll
	public boolean hasToll(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getToll().hasData();
	}
	
	public boolean hasToll() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getToll().hasData())
				return true;
		
		return false;
	}
	
	public Double getCurrentToll(int segment) {
		return getSegment(segment).getToll().getData();
	}
	
	public Double getToll() {
		Double toll = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return toll;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getToll().getData();//always from first segment
		
		 for (int i = 0; i < mSegmentsData.size(); i++) {//sum all segments tolls
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getToll().hasData())
				toll += segmentData.getToll().getData();
		 }
		
		 return toll; 
	}
	
	/**
	 * Uses the same spreading as getFare(int). Each segment's toll is divided by the number of
	 * segments from it to the last one.
	 */
	public Double getToll(int segment) {
		Double toll = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return toll;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getToll().getData();//always from first segment
		
		int segmentsToCheck = Math.min(segment + 1, mSegmentsData.size());
		 for (int i = 0; i < segmentsToCheck; i++) {//sum all segments tolls up to specific segment
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getToll().hasData())
				toll += segmentData.getToll().getData() / (mSegments - i);//divided by the segments remaining from this one
		 }
		
		 return toll; 
	}
	
	public void setToll(int segment, Double toll) {
		getSegment(segment).getToll().setData(toll);
	}
	
	//Tip
	public boolean hasTip(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getTip().hasData();
	}
	
	public boolean hasTip() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getTip().hasData())
				return true;
		
		return false;
	}
	
	public Double getCurrentTip(int segment) {
		return getSegment(segment).getTip().getData();
	}
	
	/**
	 * Tips are added across all segments, not taken from the latest one.
	 */
	public Double getTip() {
		Double tip = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return tip;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getTip().getData();//always from first segment
		
		 for (int i = 0; i < mSegmentsData.size(); i++) {//sum all segments tips
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getTip().hasData())
				tip += segmentData.getTip().getData();
		 }
		
		 return tip; 
	}
	
	/**
	 * Uses the same spreading as getFare(int), applied to tips.
	 */
	public Double getTip(int segment) {
		Double tip = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return tip;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getTip().getData();//always from first segment
		
		int segmentsToCheck = Math.min(segment + 1, mSegmentsData.size());
		 for (int i = 0; i < segmentsToCheck; i++) {//sum all segments tips up to specific segment
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getTip().hasData())
				tip += segmentData.getTip().getData() / (mSegments - i);//divided by the segments remaining from this one
		 }
		
		 return tip; 
	}
	
	public void setTip(int segment, Double tip) {
		getSegment(segment).getTip().setData(tip);
	}
	
	/**
	 * Writes the tip field's default, not its captured data.
	 */
	public void setDefaultTip(int segment, Double tip) {
		getSegment(segment).getTip().setDefault(tip);
	}
	
	//Waiting
	public boolean hasWaiting(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getWaiting().hasData();
	}
	
	public boolean hasWaiting() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getWaiting().hasData())
				return true;
		
		return false;
	}
	
	public Integer getCurrentWaiting(int segment) {
		return getSegment(segment).getWaiting().getData();
	}
	
	/**
	 * An empty list gives 0 here, but getWaiting(int) gives null in the same case.
	 */
	public Integer getWaiting() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return 0;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getWaiting().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getWaiting().hasData())
				return segmentData.getWaiting().getData();
		 }
		
		 return 0;
	}
	
	public Integer getWaiting(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		return mSegmentsData.get(segment).getWaiting().getData();
	}
	
	public void setWaiting(int segment, Integer Waiting) {
		getSegment(segment).getWaiting().setData(Waiting);
	}
	
	//Passengers
	public boolean hasPassengers(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getPassengers().hasData();
	}
	
	public boolean hasPassengers() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getPassengers().hasData())
				return true;
		
		return false;
	}
	
	public Integer getCurrentPassengers(int segment) {
		return getSegment(segment).getPassengers().getData();
	}

	/**
	 * Passenger counts are added across segments. For example, 2 in segment 0 and 3 in segment 1
	 * give 5.
	 */
	public Integer getPassengers() {
		Integer passengers = 0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return passengers;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getPassengers().getData();//always from first segment
		
		 for (int i = 0; i < mSegmentsData.size(); i++) {//sum all segments passengers
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getPassengers().hasData())
				passengers += segmentData.getPassengers().getData();
		 }
		
		 return passengers; 
	}
	
	/**
	 * An empty list gives 0, not null.
	 */
	public Integer getPassengers(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return 0;
		
		return mSegmentsData.get(segment).getPassengers().getData();
	}
	
	public void setPassengers(int segment, Integer Passengers) {
		getSegment(segment).getPassengers().setData(Passengers);
	}
	
	//Extras
	public boolean hasExtras(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getExtras().hasData();
	}
	
	public boolean hasExtras() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getExtras().hasData())
				return true;
		
		return false;
	}
	
	public Double getCurrentExtras(int segment) {
		return getSegment(segment).getExtras().getData();
	}
	
	public Double getExtras() {
		Double extras = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return extras;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getExtras().getData();//always from first segment
		
		 for (int i = 0; i < mSegmentsData.size(); i++) {//sum all segments extras
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getExtras().hasData())
				extras += segmentData.getExtras().getData();
		 }
		
		 return extras; 
	}
	
	/**
	 * Uses the same spreading as getFare(int), applied to extras.
	 */
	public Double getExtras(int segment) {
		Double extras = 0.0;
		
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return extras;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getExtras().getData();//always from first segment
		
		int segmentsToCheck = Math.min(segment + 1, mSegmentsData.size());
		 for (int i = 0; i < segmentsToCheck; i++) {//sum all segments extras up to specific segment
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getExtras().hasData())
				extras += segmentData.getExtras().getData() / (mSegments - i);//divided by the segments remaining from this one
		 }
		
		 return extras; 
	}
	
	public void setExtras(int segment, Double Extras) {
		getSegment(segment).getExtras().setData(Extras);
	}
	
	//Mileage
	public boolean hasMileage(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getMileage().hasData();
	}
	
	public boolean hasMileage() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getMileage().hasData())
				return true;
		
		return false;
	}
	
	public Double getCurrentMileage(int segment) {
		return getSegment(segment).getMileage().getData();
	}
	
	/**
	 * An empty list gives null here, but getMileage(int) gives 0.0 in the same case.
	 */
	public Double getMileage() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getMileage().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getMileage().hasData())
				return segmentData.getMileage().getData();
		 }
		
		 return null;
	}
	
	public Double getMileage(int segment) {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return 0.0;
		
		return mSegmentsData.get(segment).getMileage().getData();
	}
	
	public void setMileage(int segment, Double Mileage) {
		getSegment(segment).getMileage().setData(Mileage);
	}
	
	//Email
	public boolean hasEmail(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getEmail().hasData();
	}
	
	public boolean hasEmail() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getEmail().hasData())
				return true;
		
		return false;
	}
	
	public String getCurrentEmail(int segment) {
		return getSegment(segment).getEmail().getData();
	}
	
	public String getEmail() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getEmail().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getEmail().hasData())
				return segmentData.getEmail().getData();
		 }
		
		 return null;
	}
	
	public String getEmail(int segment) {
		// Any segment not yet reached gives null instead of throwing.
		if (mSegmentsData.size() <= segment)//we didnt reach this segment yet 
			return null;
		
		return mSegmentsData.get(segment).getEmail().getData();
	}
	
	public void setEmail(int segment, String Email) {
		getSegment(segment).getEmail().setData(Email);
	}
	
	//AccountFields
	public boolean hasAccountFields(int segment) {
		return (mSegmentsData.size() > segment) && mSegmentsData.get(segment).getAccountFields().hasData();
	}
	
	public boolean hasAccountFields() {
		for (PaymentCaptureData segmentData : mSegmentsData) 
			if (segmentData.getAccountFields().hasData())
				return true;
		
		return false;
	}
	
	public AccountField getCurrentAccountFields(int segment) {
		return getSegment(segment).getAccountFields().getData();
	}
	
	/**
	 * Returns the account fields from the highest segment that has them. It returns null if the
	 * list is empty or no segment has data.
	 */
	public AccountField getAccountFields() {
		if (mSegmentsData.size() == 0)//we didnt reach first segment yet 
			return null;
		
		if (mSegments == 0)//before segments started 
			return mSegmentsData.get(0).getAccountFields().getData();//always from first segment
		
		 for (int i = mSegmentsData.size() - 1; i >= 0; i--) {//latest to first segment with data
			PaymentCaptureData segmentData = mSegmentsData.get(i);
			if (segmentData.getAccountFields().hasData())
				return segmentData.getAccountFields().getData();
		 }
		
		 return null;
	}
	
	/**
	 * Any segment not yet reached gives null instead of throwing.
	 */
	public AccountField getAccountFields(int segment) {
		if (mSegmentsData.size() <= segment)//we didnt reach this segment yet 
			return null;
		
		return mSegmentsData.get(segment).getAccountFields().getData();
	}
	
	public void setAccountFields(int segment, AccountField AccountFields) {
		getSegment(segment).getAccountFields().setData(AccountFields);
	}
	
	/**
	 * Each isCapture* call goes through getSegment. Asking about a later segment therefore adds
	 * entries, which changes what has*() and the summing getters see.
	 */
	public boolean isCaptureFare(int segment) {
		return getSegment(segment).getFare().isCapture();	
	}
	
	public boolean isCaptureVoucherReceived(int segment) {
		return getSegment(segment).getVoucherReceived().isCapture();	
	}
	
	public boolean isCaptureVoucher(int segment) {
		return getSegment(segment).getVoucher().isCapture();	
	}
	
	public boolean isCaptureAccount(int segment) {
		return getSegment(segment).getAccount().isCapture();	
	}
	
	public boolean isCaptureToll(int segment) {
		return getSegment(segment).getToll().isCapture();	
	}
	
	public boolean isCaptureTip(int segment) {
		return getSegment(segment).getTip().isCapture();	
	}
	
	public boolean isCaptureWaiting(int segment) {
		return getSegment(segment).getWaiting().isCapture();	
	}
	
	public boolean isCapturePassengers(int segment) {
		return getSegment(segment).getPassengers().isCapture();	
	}
	
	public boolean isCaptureExtras(int segment) {
		return getSegment(segment).getExtras().isCapture();	
	}
	
	public boolean isCaptureMileage(int segment) {
		return getSegment(segment).getMileage().isCapture();	
	}
	
	public boolean isCaptureEmail(int segment) {
		return getSegment(segment).getEmail().isCapture();	
	}
	
	public boolean isCaptureAccountFields(int segment) {
		return getSegment(segment).getAccountFields().isCapture();	
	}
	
	/**
	 * Creates the segment entry when it is missing, the same as the isCapture* methods do.
	 */
	public boolean mustCapture(int segment) {
		return getSegment(segment).mustCapture();
	}
}
