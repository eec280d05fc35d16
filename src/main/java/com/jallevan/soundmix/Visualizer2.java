/*
 * Spins a stack of eighteen image layers about the view's centre, each at its own rate. On the
 * first draw, onDraw decodes the drawables, scales them, gives each a random start angle and
 * speed, and keeps them in vals with a shared Matrix. Every draw advances each layer's angle by
 * its speed and paints the layers in list order, so later layers cover earlier ones. Nothing here
 * calls invalidate, so a layer only moves when the view is redrawn.
 */
package com.jallevan.soundmix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class Visualizer2 extends View {

    private static final int cnt = 50;
    private Paint paint;
    private int height;
    private int width;
    private Matrix matrix;
    private ArrayList<Circle> vals = new ArrayList<>();
    private boolean isReady = false;

    public Visualizer2(Context context) {
        super(context);
        paint = new Paint();
        init(null, 0);
    }

    public Visualizer2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init(attrs, 0);
    }

    public Visualizer2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

    }

    /**
     * One layer: its scaled bitmap, the degrees added per draw, and its current angle in degrees.
     */
    private class Circle {
        Bitmap bitmap;
        float speed = 0;
        float angle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady) {
            isReady = true;
            // height is also taken from the width, so both halves are equal and every layer is
            // scaled to a square the size of the view's width.
            width = getWidth() / 2;
            height = getWidth() / 2;
            paint.setColor(Color.parseColor("#85df11"));
            paint.setAntiAlias(true);
            int[] resIds = new int[]{
                    R.drawable.logo_01,
                    R.drawable.logo_02,
                    R.drawable.logo_03,
                    R.drawable.logo_04,
                    R.drawable.logo_05,
                    R.drawable.logo_06,
                    R.drawable.logo_07,
                    R.drawable.logo_08,
                    R.drawable.logo_09,
                    R.drawable.logo_10,
                    R.drawable.logo_11,
                    R.drawable.logo_12,
                    R.drawable.logo_13,
                    R.drawable.logo_14,
                    R.drawable.logo_15,
                    R.drawable.logo_16,
                    R.drawable.logo_17,
                    R.drawable.logo_18
            };
            Random lRandom = new Random();

            for (int i = 0; i < resIds.length; i++) {
                Circle c = new Circle();
                c.angle = lRandom.nextInt(360);
                // Speed falls in [-25, 25) degrees per draw; negative values spin the other way.
                c.speed = 50 * lRandom.nextFloat() - 25;
                c.bitmap = BitmapFactory.decodeResource(getResources(), resIds[i]);
                c.bitmap = Bitmap.createScaledBitmap(c.bitmap, width * 2, height * 2, false);
                // the last two layers stay still
                if (i >= resIds.length - 2) {
                    c.speed = 0;
                    c.angle = 0;
                }
                vals.add(c);
            }
            matrix = new Matrix();
        }
        if (!isInEditMode()) {
            for (int i = 0; i < vals.size(); i++) {
                matrix.reset();
                Circle c = vals.get(i);
                c.angle += vals.get(i).speed;
                // Wraps the angle back into range after one step. For example, 350 plus speed 20
                // gives 370, which is stored as 10.
                if (vals.get(i).angle > 360) {
                    vals.get(i).angle -= 360;
                }
                if (vals.get(i).angle < 0) {
                    vals.get(i).angle += 360;
                }
                // Moving the centre (width, height) to the origin, rotating, then moving back
                // turns the bitmap about its centre instead of its top-left corner.
                matrix.postTranslate(-width, -height);
                matrix.postRotate(vals.get(i).angle);
                matrix.postTranslate(width, height);
                canvas.drawBitmap(vals.get(i).bitmap, matrix, paint);
            }
        }
    }

}
