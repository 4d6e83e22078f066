// Stand-in for the colorpicker view (not served): keeps a colour; touching the hue strip picks a fully saturated colour.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLACK;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Top half: the hue strip; bottom half: the current colour. */
    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() / 2f;
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), h, paint);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(0, h, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) return false;
        // The touch sets only the hue, with saturation and value fixed at 1, so only fully
        // saturated colours can be picked; the library's view also has a saturation-value square.
        float hue = 360f * Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        if (listener != null) listener.onColorChanged(color);
        return true;
    }
}
