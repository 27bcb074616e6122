package ButteryProgressBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Thin indeterminate progress bar: a segment sliding across a light track, drawn at the top of
 * the activity's content.
 */
public class ButteryProgressBar extends View {

    private static final long PERIOD_MS = 1200;
    private static final int TRACK_COLOR = 0x33000000;
    private static final int BAR_COLOR = 0xFF8E44AD;

    private final Paint paint = new Paint();

    public ButteryProgressBar(Context context) {
        super(context);
    }

    // Creates a bar and adds it on top of the activity's content view.
    public static ButteryProgressBar getInstance(Activity activity) {
        ButteryProgressBar bar = new ButteryProgressBar(activity);
        // Four density-independent pixels in device pixels, truncated; at density 2.75 that is 11
        // px.
        int height = (int) (4 * activity.getResources().getDisplayMetrics().density);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Added as the last child of the content frame, so it draws over the activity's views,
        // pinned to the top.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        return bar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(TRACK_COLOR);
        canvas.drawRect(0, 0, width, height, paint);
        // The segment is a third of the width and runs from off the left edge to off the right.
        float fraction = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS;
        float segment = width / 3f;
        // With width 300 the segment is 100: fraction 0 puts it at -100, fully off the left;
        // fraction 0.5 puts it at 100.
        float left = fraction * (width + segment) - segment;
        paint.setColor(BAR_COLOR);
        canvas.drawRect(left, 0, left + segment, height, paint);
        // Only drawn while shown, so the animation stops when the bar is hidden.
        postInvalidateOnAnimation();
    }
}
