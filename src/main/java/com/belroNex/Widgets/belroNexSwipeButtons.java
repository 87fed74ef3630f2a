/*
 * Draws a horizontal row of three square cells (cancel, swipe and ok), sized from the view height,
 * and turns a drag into a choice. A touch-down records the start point. Each move measures the
 * distance from that point for a red circle drawn there and highlights the cancel or ok cell under
 * the finger, and lifting inside one of those cells reports the choice through OnOptionSelected.
 * Lifting or cancelling always restores the normal tint and clears the stored coordinates.
 */
package com.belroNex.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belroNex.DriverMC.R;

public class belroNexSwipeButtons extends View {
	/**
	 * okTintColor and cancelTintColor record that a cell was last tinted selectedColor, so leaving
	 * both cells restores only those.
	 */
	int tintColor,selectedColor,okTintColor,cancelTintColor;

	Drawable okDrawable,cancelDrawable,swipeDrawable;
	Rect cancelRect,swipeRect,okRect;

	Paint linePaint;
	Paint cirlcePaint;

	/**
	 * Touch-down (X1,Y1) and latest move (X2,Y2) coordinates; all zero means no drag, and radius
	 * is the distance between them.
	 */
	float lineX1 = 0,lineX2 = 0,lineY1 = 0,lineY2 = 0,radius = 0;

	public belroNexSwipeButtons(Context context) {
		super(context);
		init(context, null);
	}

	public belroNexSwipeButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public belroNexSwipeButtons(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public belroNexSwipeButtons(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public interface OnOptionSelected{
		/**
		 * Exactly one flag is true: ok for a release in the ok cell, cancel for a release in the
		 * cancel cell.
		 */
		void optionSelected(boolean ok,boolean cancel);
	}

	OnOptionSelected onOptionSelected;

	public OnOptionSelected getOnOptionSelected() {
		return onOptionSelected;
	}

	public void setOnOptionSelected(OnOptionSelected onOptionSelected) {
		this.onOptionSelected = onOptionSelected;
	}

	private void init(Context context, AttributeSet attrs){
		// The three drawables must be set in XML, since setTintForDrawable below dereferences each
		// one; both colours default to white.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.belroNexSwipeButtons, 0, 0);
		tintColor = ta.getColor(R.styleable.belroNexSwipeButtons_buttonTintColor, Color.WHITE);
		selectedColor = ta.getColor(R.styleable.belroNexSwipeButtons_buttonSelectedTint, Color.WHITE);
		okDrawable = ta.getDrawable(R.styleable.belroNexSwipeButtons_ok);
		cancelDrawable = ta.getDrawable(R.styleable.belroNexSwipeButtons_cancel);
		swipeDrawable = ta.getDrawable(R.styleable.belroNexSwipeButtons_swipe);
		ta.recycle();
		setTintForDrawable(okDrawable,tintColor);
		setTintForDrawable(cancelDrawable,tintColor);
		setTintForDrawable(swipeDrawable,tintColor);
		setBackgroundResource(0);

		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(10);
		linePaint.setStyle(Paint.Style.STROKE);

		cirlcePaint = new Paint();
		cirlcePaint.setColor(Color.RED);
		cirlcePaint.setAntiAlias(true);
		cirlcePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private void setTintForDrawable(Drawable drawable, int tintColor) {
		// mutate() keeps the tint from reaching other drawables loaded from the same resource;
		// SRC_ATOP paints the colour only over the drawable's own opaque pixels.
		Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintMode(wrapped,PorterDuff.Mode.SRC_ATOP);
		DrawableCompat.setTint(wrapped, tintColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each cell's side equals the view height, and the cells are rebuilt on every draw.
		// For example, height 100 gives cancel 0–100, swipe 100–200 and ok 200–300 along x.
		cancelRect = new Rect(0,0,getHeight(), getHeight());
		swipeRect = new Rect(getHeight(),0,getHeight()+getHeight(), getHeight());
		okRect = new Rect(getHeight() * 2,0,getHeight() * 2 + getHeight(), getHeight());

		if (okDrawable!=null) okDrawable.setBounds(okRect);
		if (cancelDrawable!=null) cancelDrawable.setBounds(cancelRect);
		if (swipeDrawable!=null) swipeDrawable.setBounds(swipeRect);

		// Swipe is drawn last and the circle after all drawables, so the circle sits on top.
		if (cancelDrawable!=null) cancelDrawable.draw(canvas);
		if (okDrawable!=null) okDrawable.draw(canvas);
		if (swipeDrawable!=null) swipeDrawable.draw(canvas);

		// The circle needs a move after the touch-down; a coordinate of exactly 0 also hides it.
		if ((lineX1 != 0) && (lineX2 != 0) && (lineY1 != 0)	&& (lineY2 != 0)) {
			canvas.drawCircle(lineX1, lineY1, radius, cirlcePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Returning true on ACTION_DOWN is what lets the view receive the following move and up
		// events.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lineX1 = x;
			lineY1 = y;
			return true;
		}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			lineX2 = x;
			lineY2 = y;

			float xDiff = Math.abs(lineX2 - lineX1);
			float yDiff = Math.abs(lineY2 - lineY1);

			// For example, a down at (10,10) and a move to (40,50) give a radius of 50.
			radius = (float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));

			// cancelRect and okRect come from the last onDraw, so hits follow the current height.
			if (cancelRect.contains((int)x, (int)y)){
				setTintForDrawable(cancelDrawable,selectedColor);
				cancelTintColor = selectedColor;
			}else if (okRect.contains((int)x, (int)y)){
				setTintForDrawable(okDrawable,selectedColor);
				okTintColor = selectedColor;
			}else{
				if (okTintColor == selectedColor) setTintForDrawable(okDrawable,tintColor);
				if (cancelTintColor == selectedColor) setTintForDrawable(cancelDrawable,tintColor);
			}
			invalidate();

			return true;
		}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// ACTION_CANCEL and a release outside the ok and cancel cells, such as over the swipe
			// cell, report nothing.
			if (onOptionSelected!=null && event.getAction() == MotionEvent.ACTION_UP) {
				if (cancelRect.contains((int)x, (int)y)){
					onOptionSelected.optionSelected(false,true);
				}else if (okRect.contains((int)x, (int)y)){
					onOptionSelected.optionSelected(true,false);
				}
			}
			setTintForDrawable(okDrawable,tintColor);
			setTintForDrawable(cancelDrawable,tintColor);
			setTintForDrawable(swipeDrawable,tintColor);

			lineX1 = 0;
			lineY1 = 0;

			lineX2 = 0;
			lineY2 = 0;

			invalidate();

			return true;
		}

		return super.onTouchEvent(event);
	}
}
