/*
 * Shows the splash layout and asks the activity to download a logo. The callback holds the view
 * weakly. When it runs, it sets the image from the activity's getLogo rather than from its own
 * Bitmap argument, and it does nothing if the view, its image view or the activity is gone.
 * onDestroy clears mLogo, so a callback that arrives later finds it null and skips the update.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakObjectRunnable;

public class SplashView extends belroNexBaseView {

    private ImageView mLogo;

    public SplashView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.splash);
        this.mLogo = (ImageView) this.findViewById(R.id.imageView1);
        this.Service().downloadLogo(new WeakObjectRunnable<SplashView, Bitmap> (this) {

            @Override
            public void run(Bitmap obj) {
                if(this.mParent != null && this.mParent.get() !=  null && this.mParent.get().mLogo != null && this.mParent.get().Service() != null)
                        this.mParent.get().mLogo.setImageBitmap(this.mParent.get().Service().getLogo());
                
            }

        });
    }



    
    @Override
    public void onDestroy() {
        this.mLogo = null;
        super.onDestroy();
    }
}
