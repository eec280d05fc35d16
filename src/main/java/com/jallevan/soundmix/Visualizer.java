/*
 * Draws the most recent audio samples as vertical bars mirrored around the view's middle line. A
 * caller passes a sample buffer and a position to setPoint, which picks up to cnt loud samples and
 * asks for a redraw. onDraw then turns each picked sample into one bar, and clear empties the
 * picks.
 */
package com.jallevan.soundmix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class Visualizer extends View {

    private static final int cnt = 50;
    private Paint paint;
    private int height;
    private int barWidth;
    private ArrayList<Byte> vals = new ArrayList<Byte>();
    private boolean isReady = false;

    public Visualizer(Context context) {
        super(context);
        paint = new Paint();
        init(null, 0);
    }

    public Visualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init(attrs, 0);
    }

    public Visualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are read once, on the first draw, and kept afterwards.
        if (!isReady) {
            isReady = true;
            barWidth = getWidth() / cnt;
            height = getHeight() / 2;
            paint.setColor(Color.parseColor("#85df11"));
        }
        if (!isInEditMode()) {
            for (int i = 0; i < vals.size(); i++) {
                // Half-height scales the sample's magnitude against 128. With height 100 and
                // sample 64, tmp is 50, so the bar runs from 50 to 150; sample -128 reaches the
                // top edge.
                int tmp = (int) (height - (Math.abs(vals.get(i)) * height / 128f));
                if (tmp < 0) {
                    tmp = 0;
                }
                canvas.drawRect(barWidth * i + 1, tmp, barWidth * (i + 1) - 2, height * 2 - tmp, paint);
            }
        }
    }

    /**
     * Needs start >= cnt; otherwise it returns with the list emptied but no redraw requested.
     */
    public void setPoint(byte[] val, int start) {
        vals.clear();
        if (start - cnt >= 0) {
            int skip = cnt;
            // walk backwards from start, skipping near-silent samples
            for (int i = 0; i < skip && start - i >= 0; i++) {
                if (Math.abs(val[start - i]) < 5) {
                    // Raising the limit for each quiet sample keeps the loop going until cnt loud
                    // samples are taken or index 0 is passed.
                    skip++;
                    continue;
                }
                vals.add(val[start - i]);
            }
        } else {
            return;
        }
        invalidate();
    }

    public void clear() {
        vals.clear();
        invalidate();
    }
}
