/*
 * Draws a text label and the current percentage centred over the progress bar. The four-argument
 * constructor shortens long labels to about 15 display units, ending them with "...". initialize
 * creates the shared Paint, the bounds Rect and the fixed layout params that every draw reuses.
 * setText and onDraw synchronize on the view and call notifyAll, so threads waiting on its monitor
 * wake when the label changes or is drawn.
 */
package tk.elrirex.imageanalysistoolset.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import unnamed.AppUtils;

public class LabeledProgressBar extends ProgressBar {

    public Paint paint;
    public Rect textBounds;
    public String text = " ";

    public LinearLayout.LayoutParams layoutParams;

    public LabeledProgressBar(Context context) {
        super(context);

        initialize();
    }

    public LabeledProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * The attrs argument is not passed on; super receives null, so only defStyleAttr and the label
     * affect setup.
     */
    public LabeledProgressBar(Context context, AttributeSet attrs, int defStyleAttr, String t) {
        super(context, null, defStyleAttr);
        // Shorten long labels, preferably at a word boundary
        if(AppUtils.displayLength(t) > 15) {
            // Finds the last space at or before index 12, where the word-by-word search starts.
            int lastSpaceIndex = t.lastIndexOf(' ', 12);
            if(lastSpaceIndex != -1) {
                // Adds one word at a time until the prefix up to the next space, plus "...", would
                // reach 15 display units. The label is then cut at the last space that still
                // fitted.
                while (true) {
                    int nextSpaceIndex = t.indexOf(' ', lastSpaceIndex + 1);
                    if(nextSpaceIndex == -1) {
                        nextSpaceIndex = t.length();
                    }
                    if(AppUtils.displayLength(t.substring(0, nextSpaceIndex) + "...") >= 15) {
                        t = t.substring(0, lastSpaceIndex) + "...";
                        break;
                    }
                    lastSpaceIndex = nextSpaceIndex;
                }
            }else{
                // No space within the first 13 characters, so the label is cut hard after 12
                // display units, a whole character at a time.
                int end = 0;
                while (AppUtils.displayLength(t.substring(0, t.offsetByCodePoints(end, 1))) <= 12) {
                    end = t.offsetByCodePoints(end, 1);
                }
                t = t.substring(0, end) + "...";
            }
        }
        this.text = t;
        initialize();
    }

    public void initialize() {
        paint = new Paint();
        paint.setColor(Color.BLACK);

        textBounds = new Rect();

        // Full width and 110 px high; applied again on every draw.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 110);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The label is followed by the percentage, for example "Loading [40%]".
        String currentText = text + " [" + getProgress() + "%]";

        paint.setTextSize(30);
        paint.getTextBounds(currentText, 0, currentText.length(), textBounds);

        // Subtracting the bounds' centre from the view's centre centres the text; it is then
        // raised a further 28 px.
        canvas.drawText(currentText,
                getWidth() / 2 - textBounds.centerX(),
                getHeight() / 2 - textBounds.centerY() - 28,
                paint);

        setMinimumWidth(90);
        setLayoutParams(layoutParams);
        // notifyAll is legal here only because the method is synchronized; without holding the
        // monitor it throws IllegalMonitorStateException.
        notifyAll();
    }

    public synchronized void setText(String text) {
        this.text = text;

        // In order for the text to be redrawn
        invalidate();
        notifyAll();
    }

    public void setTextColor(int color) {
        paint.setColor(color);

        // In order for the text to be redrawn
        invalidate();
    }
}
