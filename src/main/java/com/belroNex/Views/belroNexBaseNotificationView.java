/*
 * Base for notification panels that sit on a FrameLayout and are added to or removed from the
 * owning activity. show runs initialize once and then hands the panel to the activity; initialize
 * looks up the theme, sets full-width wrap-height layout params, calls the subclass's onInitialize
 * and registers for font changes. hide asks the activity to remove the panel. The activity is held
 * weakly, and onDestroy unregisters the font listener and drops the content.
 */
package com.belroNex.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.IFontRunnable;
import com.belroNex.Util.ThemeManager;

import java.lang.ref.WeakReference;

/**
 * This class implements the base functionality of all notifications.
 * 
 */
public abstract class belroNexBaseNotificationView extends FrameLayout {

    protected WeakReference<belroNexActivity> mService;

    private int mTheme = 0;

    private FontRunnable mFontRunnable;

    private View mActualView;

    /**
     * indicates if the component has been initialized.
     */
    private boolean mInitilized = false;

    /**
     * Main constructor of the belroNexBaseNotificationView.
     * 
     * @param context
     * @param service
     */
    public belroNexBaseNotificationView(Context context, belroNexActivity service) {
        super(context);

        mFontRunnable = new FontRunnable(this);

        // Held weakly; Service returns null once the activity is collected or onDestroy has run,
        // so show and hide must not be called after that.
        mService = new WeakReference<belroNexActivity>(service);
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

            mTheme = ThemeManager.getInstance().getTheme(Service());

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            this.onInitialize();

            mInitilized = true;

            // Registered only after the layout exists, so font changes act on the inflated views;
            // onDestroy removes it.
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
    private void updateFont(Integer addFontSize) {

        belroNexBaseView.setFontRecursive(this, addFontSize);
    }

    public void hide() {
        Service().removeNotification(this);
    }

    /**
     * This method should be invoked in order to show
     * the notification.
     */
    public void show() {
        this.initialize();
        Service().addNotification(this);
    }

    protected void setContentView(int layoutId) {

        // With attachToRoot true, inflate adds the layout's views to this frame and returns the
        // frame itself, so mActualView is this view.
        mActualView = LayoutInflater.from(getContext()).inflate(layoutId, this, true);

        // A positive font preference is added in pixels to every TextView's current size: 14 px
        // text with a preference of 4 becomes 18 px. Zero or less leaves sizes as inflated.
        if (belroNexDriverPreference.getInstance(Service()).getFont() > 0) {
            int fontSize = belroNexDriverPreference.getInstance(Service()).getFont();

            belroNexBaseView.setFontRecursive(mActualView, fontSize);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {

        View result = mActualView.findViewById(id);

        // The cast is unchecked, so a T that does not match the found view fails with
        // ClassCastException at the caller's assignment; null is returned when no view has the id.
        return (T) (result == null ? this.findViewById(id) : result);
    }

    protected int getThemeResourceId(int id) {

        TypedArray a =
                getContext().obtainStyledAttributes(
                        mTheme,
                        new int[] { id });

        // Resolves the attribute against the theme id stored by initialize; 0 means the theme does
        // not define it.
        int resource = a.getResourceId(0, 0);

        a.recycle();

        return resource;
    }

    /**
     * Refers to its panel weakly, so the ThemeManager registration does not keep a destroyed panel
     * reachable; font changes are skipped once the panel is collected.
     */
    private static class FontRunnable implements IFontRunnable {

        WeakReference<belroNexBaseNotificationView> mView;

        public FontRunnable(belroNexBaseNotificationView view) {
            this.mView = new WeakReference<belroNexBaseNotificationView>(view);
        }

        @Override
        public void fontChanged(int addFontSize) {
            belroNexBaseNotificationView view = this.mView.get();

            if (view != null)
                view.updateFont(addFontSize);
        }
    }

    /**
     * Removes all the registered event listeners.
     */
    public void onDestroy() {

        if (mFontRunnable != null)
            ThemeManager.getInstance().removeFontListner(mFontRunnable);

        mFontRunnable = null;

        if (mService != null)
            mService.clear();

        mService = null;

        this.removeAllViews();

        mActualView = null;
    }

    public boolean fillsSpace() {
        return false;
    }
}
