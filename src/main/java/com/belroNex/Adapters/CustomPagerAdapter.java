/*
 * Hands a fixed list of prebuilt page views to a ViewPager and initialises each page when the
 * pager asks for its position. The page view itself serves as the item key. The constructor keeps
 * the caller's list rather than a copy, so the count follows that list.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.belroNex.Views.PageView;

import java.util.List;

import org.acra.ACRA;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;

    final List<PageView> mPages;
    
    public PageView getPage(int position) {
    	return mPages.get(position);
    }
    
    public CustomPagerAdapter(Context context, List<PageView> pages) {
        mContext = context;
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

	//Initializes the page before adding it; failures are reported and the page is still added.
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

    	 PageView mPage = getPage(position);
         try {
 			// initialize runs every time the pager instantiates this position, including after an
 			// earlier destroyItem for it.
 			mPage.initialize();
         }
         catch (Exception e) {
 			e.printStackTrace();
 			ACRA.getErrorReporter().handleException(e);
         }

         collection.addView(mPage);
         return mPage;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page itself as the key, so an identity check is enough.
        return view == object;
    }

}
