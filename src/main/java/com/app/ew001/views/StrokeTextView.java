/*
 * A text view that draws an outlined copy of its text beneath its normal text, giving the glyphs a
 * border. It keeps a second TextView painted in stroke style with width 4 and the border_text
 * color. It mirrors this view's text, layout params, measurement and bounds onto that copy. onDraw
 * paints the copy first and then the normal fill on top.
 */
package com.app.ew001.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bitaxon.app.ew001.wizard.freebuds.R;

public class StrokeTextView extends AppCompatTextView {
    private TextView textView = null;

    public StrokeTextView( Context context) {
        super(context);
        // The copy is built from the same context and attributes, so it shares the text size and
        // style.
        textView = new TextView(context);
        initStroke();
    }

    public StrokeTextView( Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context, attrs);
        initStroke();
    }

    public StrokeTextView( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textView = new TextView(context, attrs, defStyle);
        initStroke();
    }

    public void initStroke(){
        TextPaint paint = textView.getPaint();
        paint.setStrokeWidth(4f);
        paint.setStyle(Paint.Style.STROKE);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.border_text));
        // Gravity is copied once here, so later gravity changes are not mirrored.
        textView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline goes first, so the fill drawn next covers the inner half of the stroke.
        textView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout( changed, left, top, right, bottom);
        textView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence textViewText = textView.getText();
        // The text is synced during measure. When it changed, postInvalidate schedules a redraw so
        // the outline matches.
        if (textViewText == null || !textViewText.equals(getText())) {
            textView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The copy is measured with the same specs, so both views get the same size.
        textView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        textView.setLayoutParams(params);
    }
}
