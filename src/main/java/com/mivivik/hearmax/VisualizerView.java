package com.mivivik.hearmax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform bytes that the Visualizer captured while listening as one line across the
 * view. Each byte is an unsigned 8-bit sample, 128 being silence in the middle of the view.
 */
public class VisualizerView extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private final Paint mPaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(2f);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }

    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }

        if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
            mPoints = new float[(mBytes.length - 1) * 4];
        }

        // Segment i joins sample i to sample i + 1.
        for (int i = 0; i < mBytes.length - 1; i++) {
            mPoints[i * 4] = getWidth() * i / (float) (mBytes.length - 1);
            mPoints[i * 4 + 1] = getHeight() / 2f + ((mBytes[i] & 0xff) - 128) * (getHeight() / 2f) / 128;
            mPoints[i * 4 + 2] = getWidth() * (i + 1) / (float) (mBytes.length - 1);
            mPoints[i * 4 + 3] = getHeight() / 2f + ((mBytes[i + 1] & 0xff) - 128) * (getHeight() / 2f) / 128;
        }
        canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
    }
}
