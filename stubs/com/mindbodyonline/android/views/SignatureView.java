/*
 * Stand-in: the SDK's signature pad (outside SDK, not available): it draws the strokes the
 * finger makes and reports the first touch of a new signature.
 */
package com.mindbodyonline.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mindbodyonline.contracts.interfaces.TaskCallback;

public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean signed;
    private TaskCallback<MotionEvent> signatureStartedCallback;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setSignatureStartedCallback(TaskCallback<MotionEvent> callback) {
        this.signatureStartedCallback = callback;
    }

    public boolean hasSignature() {
        return signed;
    }

    public void clearSignature() {
        path.reset();
        signed = false;
        invalidate();
    }

    /** The pixel format the signature is drawn in. */
    public Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                if (!signed) {
                    signed = true;
                    if (signatureStartedCallback != null) {
                        signatureStartedCallback.onTaskComplete(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
