/*
 * Lists archived bookings page by page. reset clears the list and requests the first page, and
 * show asks the API for bookings sorted by pickup date, newest first, starting at mStartIndex.
 * bookingArchiveResponse then appends each page on the UI thread and advances the index. Scroll
 * events go through load, which requests the next page only when no request is pending, more data
 * may exist, and the list is scrolled to its last loaded row. Tapping a row opens that booking's
 * detail view.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.BookingArchivesAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakOnScrollListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class BookingArchivesView extends belroNexBaseView {
	
	private ListView mBookingsView;
	private BookingArchivesAdapter mBookingsAdapter;
	private Button mHomeButton;
	private Button mBackButton;
	/**
	 * Offset of the next page, equal to the number of rows loaded so far.
	 */
	private int mStartIndex = 0;
	/**
	 * The first page asks for 100 rows; after any successful response, later pages ask for 20.
	 */
	private int mLimit = 100;
	/**
	 * Set only after a non-empty page, so that scrolling may fetch more.
	 */
	private AtomicBoolean mMore;
	/**
	 * Prevents a second request while one is in flight.
	 */
	private AtomicBoolean mLoadingData = new AtomicBoolean();

	public BookingArchivesView(Context context, belroNexActivity service) {
		super(context, service);
		mMore = new AtomicBoolean(false);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.bookingarchives);
	
		mBookingsAdapter = new BookingArchivesAdapter(getContext(), R.layout.bookingarchives_row);
		mBookingsView = (ListView)findView(R.id.bookingarchives_list);
		mBookingsView.setAdapter(mBookingsAdapter);
		// A row with no booking, or a missing activity, is ignored.
		mBookingsView.setOnItemClickListener(new WeakOnItemClickListener<BookingArchivesView>(this) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Get booking from list
				BookingArchive booking = View().mBookingsAdapter.getItem(index);
				if (View().Service() != null && booking != null) {
					View().Service().showBookingArchiveView(booking);
				}
			}
		});
		mBookingsView.setOnScrollListener(new WeakOnScrollListener<BookingArchivesView>(this) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback; load decides whether a fetch is due.
				View().load(firstVisibleItem, visibleItemCount);
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
		mBackButton = (Button)findView(R.id.bookingarchives_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<BookingArchivesView>(this) {
			@Override
			public void onClick(View view) {
				View().onBackPressed();
			}});
		mHomeButton = (Button)findView(R.id.bookingarchives_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<BookingArchivesView>(this) {
			@Override
			public void onClick(View view) {
				View().Service().showPreviousView(HomeView.class, BookingArchivesView.class);
			}});
	}
	
	/**
	 * Fetches only when the bottom of the loaded rows is visible. With 100 rows loaded, first
	 * visible item 90 and 10 visible items sum to 100, which equals mStartIndex, so the next page
	 * is requested on the UI thread.
	 */
	protected void load(int firstVisibleItem, int visibleItemCount) {
		if (mLoadingData.get() == false && mMore.get() == true) {
			if (firstVisibleItem + visibleItemCount == mStartIndex) {
				mLoadingData.set(true);
				Service().runOnUiThread(new WeakRunnable<BookingArchivesView>(this) {
					@Override
					public void run() {
						mParent.get().show();
					}});
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Restores first-page state and fetches at once. mMore starts false, so scroll events are
	 * ignored until the first page arrives.
	 */
	public void reset(boolean hidehomebutton){
		mHomeButton.setVisibility(hidehomebutton ? View.GONE : View.VISIBLE);
		mStartIndex = 0;
		mLimit = 100;
		mMore.set(false);
		mLoadingData.set(false);
		mBookingsAdapter.clear();
		show();
	}
	
	private void show() {
		Service().API().bookingArchives("", "pickup_date;desc", mLimit, mStartIndex, 1, 
				R.string.loader_default_title,
				new WeakResponseRunnable<BookingArchive[], BookingArchivesView>(this) {
					@Override
					public void run(APIResponse<BookingArchive[]> response) {
						// The API callback hops onto the UI thread before the response is handed
						// on, because the adapter is updated there.
						mParent.get().Service().runOnUiThread(new WeakRunnable<BookingArchivesView>(mParent.get(), response) {
							@Override
							public void run() {
								final APIResponse<BookingArchive[]> result = (APIResponse<BookingArchive[]>)mData;
								mParent.get().bookingArchiveResponse(result);
							}
						});
					}});
	}
	
	/**
	 * On success, mMore is cleared and the page size drops to 20. A non-empty page advances the
	 * index by its length, appends rows, and re-enables paging. An empty page leaves mMore false
	 * and mLoadingData as it was, so no further loads fire until reset. A failed or null response
	 * is shown as an error without changing the paging state.
	 */
	protected void bookingArchiveResponse(APIResponse<BookingArchive[]> response) {
		if (response != null && response.succeded() == true) {
			mMore.set(false);
			mLimit = 20;
			if (response != null && response.getResponse() != null && response.getResponse().length > 0) {
				mStartIndex += response.getResponse().length;
				for(BookingArchive booking : response.getResponse()) {
					mBookingsAdapter.add(booking);
				}
				mBookingsAdapter.notifyDataSetChanged();
				mMore.set(true);
				mLoadingData.set(false);
			} else {
				mBookingsAdapter.notifyDataSetChanged();
			}
		} else {
			Service().showError(response);
		}
	}
	
	/**
	 * Detaches the button, item and scroll listeners and the adapter, then drops the paging flags,
	 * before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (mHomeButton != null) {
			mHomeButton.setOnClickListener(null);
		}
		mHomeButton = null;
		if(mBackButton != null) {
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		
		if (mBookingsAdapter != null) {
			mBookingsAdapter.clear();
		}
		mBookingsAdapter = null;
		if (mBookingsView != null) {
			mBookingsView.setAdapter(null);
			mBookingsView.setOnItemClickListener(null);
			mBookingsView.setOnScrollListener(null);
		}
		mBookingsView = null;
		mLoadingData = null;
		mMore = null;
		
		super.onDestroy();
	}	
}
