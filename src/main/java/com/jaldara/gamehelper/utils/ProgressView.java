/*
 * Draws a circular progress ring in three passes. A grey full circle goes down first, then a green
 * closed wedge whose sweep is the progress angle, then a background-coloured disc 5 pixels smaller
 * that hides the wedge's centre. Only a thin green arc stays visible over the grey band. The sweep
 * angle is num / fMax * 360, so setfMax has to be called before setProgress. setProgress also asks
 * for a redraw, while setProgressNoInvalidate only stores the angle.
 */
package com.jaldara.gamehelper.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;

public class ProgressView extends View {

    /**
     * Current sweep angle in degrees, not the raw progress value; onDraw reads it directly.
     */
    private float fArcNum;
    private float fMax;
    private Paint mPaint;
    private int mBgColor;
    private int mGreenColor;
    private int mGreyColor;
    private static final int mBgColorResource = R.color.mzw_public_white;
    private static final int mGreenColorResource = R.color.green;
    private static final int mGreyResource = R.color.grey;
    /**
     * Ring thickness in pixels: the inner disc's radius is half the width minus this value.
     */
    private static final int OUTTER = 5;

    public ProgressView(Context context) {
        super(context);
        initResource(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResource(context);
    }

    private void initResource(Context context) {
        mPaint = new Paint();
        mPaint.setTypeface(
                Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
        mPaint.setAntiAlias(true);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBgColor = context.getResources().getColor(mBgColorResource);
        mGreenColor = context.getResources().getColor(mGreenColorResource);
        mGreyColor = context.getResources().getColor(mGreyResource);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mGreyColor);
        // The radius is taken from the width alone, for this disc and for the inner one.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mPaint);// 最底层
        mPaint.setColor(mGreenColor);
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());// 扇形圆的外切矩形
        // Start angle 0 is the 3 o'clock position and positive sweeps run clockwise; passing true
        // for useCenter closes the arc into a wedge.
        canvas.drawArc(rect, 0, fArcNum, true, mPaint);// 绘封闭弧度（扇形）
        mPaint.setColor(mBgColor);
        // Drawn last so it covers the wedge's centre; drawing it before the wedge would show a
        // filled pie instead of a ring.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - OUTTER, mPaint);// 最小圆
    }

    public void setProgress(float num) {
        // Example: fMax 200 and num 50 give 50 / 200 * 360 = 90 degrees. While fMax is 0 this
        // float division gives Infinity or NaN rather than throwing.
        fArcNum = num / fMax * 360;
        // postInvalidate may be called off the UI thread; it schedules onDraw rather than drawing
        // now.
        postInvalidate();
    }

    public void setProgressNoInvalidate(float num) {
        fArcNum = num / fMax * 360;
    }

    public float getfArcNum() {
        return fArcNum;
    }

    public void setfArcNum(float fArcNum) {
        // Takes an angle in degrees directly and bypasses fMax; no redraw is requested.
        this.fArcNum = fArcNum;
    }

    public float getfMax() {
        return fMax;
    }

    public void setfMax(float fMax) {
        this.fMax = fMax;
    }
}
