package com.belroNex.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belroNex.Util.ObjectRunnable;

import java.io.ByteArrayOutputStream;

/**
 * Area the user signs on with a finger. The strokes show in the given color over an optional
 * faint logo; the signature is handed out as black strokes on white, as a Bitmap or PNG bytes.
 */
public class SignatureView extends View {
    private static final float STROKE_WIDTH_DP = 3;
    private static final int LOGO_ALPHA = 40;

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLogoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mLogo;
    private ObjectRunnable<Path> mPathChanged;
    private float mLastX;
    private float mLastY;

    public SignatureView(Context context) {
        super(context);
        setupPaint();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint();
    }

    private void setupPaint() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.BLACK);
        mLogoPaint.setAlpha(LOGO_ALPHA);
    }

    /**
     * @param logo  drawn faintly in the middle behind the strokes; null for none
     * @param color color the strokes show in
     */
    public void initialize(Bitmap logo, int color) {
        mLogo = logo;
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Told, with the path, whenever a stroke ends or the signature is cleared.
     */
    public void setPathChanged(ObjectRunnable<Path> pathChanged) {
        mPathChanged = pathChanged;
    }

    public void clear() {
        mPath.reset();
        invalidate();
        onPathChanged();
    }

    private void onPathChanged() {
        if (mPathChanged != null)
            mPathChanged.run(mPath);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLogo != null) {
            // Scaled down to fit, never up, and centred.
            float scale = Math.min(1f, Math.min((float) getWidth() / mLogo.getWidth(), (float) getHeight() / mLogo.getHeight()));
            int width = (int) (mLogo.getWidth() * scale);
            int height = (int) (mLogo.getHeight() * scale);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            canvas.drawBitmap(mLogo, null, new Rect(left, top, left + width, top + height), mLogoPaint);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                onPathChanged();
                break;
            default:
                return false;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    /**
     * Smooths the stroke with a curve through the midpoint of each move.
     */
    private void lineTo(float x, float y) {
        mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
        mLastX = x;
        mLastY = y;
    }

    /**
     * The signature as large as the view, black strokes on white; null when nothing is drawn.
     */
    public Bitmap getBitmapSignature() {
        if (mPath.isEmpty() || getWidth() <= 0 || getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(mPaint);
        paint.setColor(Color.BLACK);
        canvas.drawPath(mPath, paint);
        return bitmap;
    }

    /**
     * getBitmapSignature() as PNG bytes; null when nothing is drawn.
     */
    public byte[] getSignature() {
        Bitmap bitmap = getBitmapSignature();
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        bitmap.recycle();
        return stream.toByteArray();
    }
}
