package com.belroNex.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.IFontRunnable;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Util.WeakRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements the base functionality of all views.
 * 
 */
public abstract class belroNexBaseView extends FrameLayout {

    protected int mTheme = 0;

    /**
     * Indicates if the view has been initialized.
     */
    protected boolean mInitilized = false;

    private boolean mPopup;

    protected WeakReference<belroNexActivity> mService;

    /**
     * Thread whose looper is used to post runnables.
     */
    private HandlerThread mHandlerThread;

    /**
     * Helper for the font listener.
     */
    protected FontRunnable mFontRunnable;

    /**
     * The actual view representing this component.
     */
    private View mActualView;

    private AtomicBoolean mOnBack = new AtomicBoolean(false);

    /**
     * Main constructor of the belroNexBaseView.
     * 
     * @param context
     * @param service
     */
    public belroNexBaseView(Context context, belroNexActivity service) {
        super(context);

        // Views start hidden, so adding one to the activity in initialize does not display it.
        this.setVisibility(View.GONE);

        mFontRunnable = new FontRunnable(this);

        mService = new WeakReference<belroNexActivity>(service);
    }

    /**
     * Provides a Looper for asynchronous invocations.
     * 
     * @return
     */
    public Looper getPostLooper() {

        // Each view gets one background thread, started lazily; getLooper waits until that
        // thread's looper is ready. A call after onDestroy starts a new thread.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("belroNexBaseViewPostDelay");
            mHandlerThread.start();
        }

        return mHandlerThread.getLooper();
    }

    public belroNexActivity Service() {
        if (mService == null)
            return null;

        return this.mService.get();
    }

    /**
     * Initialize the component.
     */
    public void initialize() {
        if (!mInitilized) {

            // The theme is read before onInitialize so subclasses can resolve themed resources
            // there. The view is added to the activity only after its layout is built.
            mTheme = ThemeManager.getInstance().getTheme(Service());

            this.setForegroundGravity(Gravity.TOP);
            this.onInitialize();

            mInitilized = true;

            Service().addView(this);

            ThemeManager.getInstance().addFontListener(mFontRunnable);
        }
    }

    /**
     * To be implemented by the child class.
     */
    protected abstract void onInitialize();

    /**
     * Called when a new font size is applied.
     * 
     * @param addFontSize
     */
    private void updateFont(int addFontSize) {

        setFontRecursive(this, addFontSize);
    }

    /**
     * Adds addFontSize pixels to the current size of every TextView under view, Buttons included.
     * Repeated calls add up: 20 px text given 3 twice ends at 26 px. A negative value shrinks the
     * text.
     */
    public static void setFontRecursive(View view, int addFontSize) {

        if (view instanceof TextView)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ((TextView) view).getTextSize() + addFontSize);

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)

                setFontRecursive(((ViewGroup) view).getChildAt(i), addFontSize);
        }
    }

    protected void setContentView(int layoutId) {

        // With attachToRoot true, inflate returns this view itself. So mActualView is this frame,
        // and the font pass below also reaches anything already added to it.
        mActualView = LayoutInflater.from(getContext()).inflate(layoutId, this, true);

        if (belroNexDriverPreference.getInstance(Service()).getFont() > 0) {
            int fontSize = belroNexDriverPreference.getInstance(Service()).getFont();

            setFontRecursive(mActualView, fontSize);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {

        View result = mActualView.findViewById(id);

        return (T) (result == null ? this.findViewById(id) : result);
    }

    public void onBackPressed() {
        System.out.println("SET BACK====================================");
        // Repeat presses are ignored until the flag is reset. That happens 1000 ms after
        // showPreviousView runs its callback, or when the view comes to front. Without an activity
        // the flag stays set until front.
        if(mOnBack.compareAndSet(false, true)){
            if (Service() != null)
                Service().showPreviousView(this.getClass(),
                    new WeakRunnable<belroNexBaseView>(this) {

                        @Override
                        public void run() {
                            System.out.println("START BACK============================");
                    // The reset is posted on this view's background thread, not on the UI thread.
                    new Handler(belroNexBaseView.this.getPostLooper()).postDelayed(new WeakRunnable<belroNexBaseView>(mParent.get()) {
                        
                        @Override
                        public void run() {
                            System.out.println("RESET BACK============================");
                            mParent.get().mOnBack.set(false);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Method called by the activity when the options menu is being created.
     * 
     * @param menu
     * @param inflater
     * @return
     */
    public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        return true;
    }

    /**
     * Method called by the underline activity whenever an optionMenuItem has been selected.
     * 
     * @param item
     * @return
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    public MenuInflater getMenuInflater() {
        if (this.Service() != null)
            return this.Service().getMenuInflater();

        return null;
    }

    protected void openOptionsMenu() {
        if (this.Service() != null)
            this.Service().openOptionsMenu();
    }

    /**
     * Returns the priority of the view.
     * 
     * @return
     */
    public int getPrioriy() {
        return 0;
    }

    /**
     * Sets the popup flag of the view.
     * 
     * @param popup
     */
    public void setPopup(boolean popup) {
        this.mPopup = popup;
    }

    /**
     * Returns the popup flag of the view.
     * 
     * @return
     */
    public boolean isPopup() {
        return this.mPopup;
    }

    /**
     * Indicates that the current view is moving to front.
     */
    public void front() {
        // Coming to front re-enables back handling even if a reset is still pending.
        this.mOnBack.set(false);
    }

    /**
     * Indicates that the actual view is moving to back.
     */
    public void back() {

    }

    /**
     * Indicates if the current view allows another views on top.
     * 
     * @return
     */
    public boolean allowPopup() {
        return false;
    }

    /**
     * Stops the view.
     */
    public void stop() {

    }

    protected int getThemeResourceId(int id) {

        TypedArray a =
                getContext().obtainStyledAttributes(
                        mTheme,
                        new int[] { id });

        int resource = a.getResourceId(0, 0);

        a.recycle();

        return resource;
    }

    /**
     * Weak so ThemeManager's listener list does not keep the view alive.
     */
    private static class FontRunnable implements IFontRunnable {

        WeakReference<belroNexBaseView> mView;

        public FontRunnable(belroNexBaseView view) {
            this.mView = new WeakReference<belroNexBaseView>(view);
        }

        @Override
        public void fontChanged(int addFontSize) {
            belroNexBaseView view = this.mView.get();

            if (view != null)
                view.updateFont(addFontSize);
        }
    }

    /**
     * Removes all the registered event listeners.
     */
    public void onDestroy() {

        // quit drops any pending posts, including a queued back-flag reset. Handlers built on
        // getPostLooper stop delivering after this.
        if (mHandlerThread != null)
            mHandlerThread.quit();

        mHandlerThread = null;

        if (mFontRunnable != null)
            ThemeManager.getInstance().removeFontListner(mFontRunnable);

        mFontRunnable = null;

        if (mService != null)
            mService.clear();

        // After this, Service() returns null.
        mService = null;

        this.removeAllViews();

        mActualView = null;
    }
}
