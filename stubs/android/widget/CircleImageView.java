// Stand-in: outside round network image view, written from its callers: a Volley NetworkImageView
// drawn inside a circle filled with a fill colour and ringed with a border colour.
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class CircleImageView extends NetworkImageView {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(0);
        borderPaint.setColor(0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setBorderColorResource(int colorRes) {
        borderPaint.setColor(getContext().getResources().getColor(colorRes));
        invalidate();
    }

    public void setFillColorResource(int colorRes) {
        fillPaint.setColor(getContext().getResources().getColor(colorRes));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - borderPaint.getStrokeWidth() / 2;
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        super.onDraw(canvas);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
