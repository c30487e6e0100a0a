/*
 * Lays out RecyclerView children in wrapping lines, like a flow layout. Each layout pass scraps
 * all views and then attaches and measures every adapter position, not only the visible ones. Each
 * view is wrapped in a FlowItem carrying its size, margins and LayoutParams options. The layout
 * state is set to the RecyclerView's exact content size. AppUtils.fillLines, measureLines and
 * arrangeLines then split the items into lines and give each line and item its offsets, and every
 * view is placed at padding plus line offset plus item offset. lines, items and layoutState are
 * fields that are rebuilt on every pass.
 */
package tk.elrirex.imageanalysistoolset.adapter.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.FlowConfig;
import unnamed.FlowItem;
import unnamed.FlowLine;
import unnamed.Styleable;

public class FlowLayoutManager extends RecyclerView.LayoutManager {

    public final List<FlowLine> lines   = new ArrayList<>();
    public final List<FlowItem> items   = new ArrayList<>();
    public final FlowConfig layoutState = new FlowConfig();

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Other params are turned into this class's by generateLayoutParams(lp).
        return lp instanceof LayoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        // Inflated children get this class's LayoutParams; onLayoutChildren casts each child's
        // params to that type.
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All attached views are scrapped first, so adding every position again below does not
        // attach a view twice.
        detachAndScrapAttachedViews(recycler);

        final int itemCount = getItemCount();
        items.clear();
        lines.clear();

        for (int i = 0; i < itemCount; i++) {
            final View view = recycler.getViewForPosition(i);
            addView(view);
            // Measured with no space marked as used, which gives each view's natural size for line
            // filling.
            measureChildWithMargins(view, 0, 0);

            final LayoutParams lp = (LayoutParams) view.getLayoutParams();
            final FlowItem item = new FlowItem(layoutState, view);
            item.width  = view.getMeasuredWidth();
            item.height  = view.getMeasuredHeight();
            item.newLine    = lp.forceNewLine;
            item.gravity      = lp.gravity;
            item.weight     = lp.weight;
            item.leftMargin  = lp.leftMargin;
            item.topMargin   = lp.topMargin;
            item.rightMargin = lp.rightMargin;
            item.bottomMargin = lp.bottomMargin;
            items.add(item);
        }

        // The content area is the RecyclerView size minus padding on each side.
        layoutState.maxWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        layoutState.maxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        layoutState.widthMode = View.MeasureSpec.EXACTLY;
        layoutState.heightMode = View.MeasureSpec.EXACTLY;
        layoutState.fixedSize = true;

        AppUtils.fillLines(items, lines, layoutState);
        AppUtils.measureLines(lines);

        final int lineCount = lines.size();
        int maxWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            maxWidth = Math.max(maxWidth, lines.get(i).length);
        }

        final FlowLine lastLine = lines.get(lines.size() - 1);
        // The content height is the last line's top plus its thickness; for example, top 200 and
        // thickness 50 give 250.
        final int totalHeight = lastLine.top + lastLine.thickness;

        final int parentWidth  = AppUtils.resolveSize(layoutState.getMaxLengthMode(), layoutState.getMaxLength(), maxWidth);
        // For orientation 0, lines stack vertically, so the height mode and limit apply; for any
        // other orientation the width values are used.
        final int parentHeight = AppUtils.resolveSize(layoutState.orientation == 0 ? layoutState.heightMode : layoutState.widthMode,
                layoutState.orientation == 0 ? layoutState.maxHeight : layoutState.maxWidth, totalHeight);

        AppUtils.arrangeLines(lines, parentWidth, parentHeight, layoutState);

        for (int i = 0; i < lineCount; i++) {
            final FlowLine line = lines.get(i);
            final int size = line.items.size();
            for (int j = 0; j < size; j++) {
                final FlowItem item = line.items.get(j);
                final View view = item.view;
                // Measured again at exactly the size its line gave it.
                view.measure(View.MeasureSpec.makeMeasureSpec(item.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(item.height, View.MeasureSpec.EXACTLY));
                // The view's bounds add padding, line offset and item offset. For example,
                // paddingLeft 8, line.left 0, item.left 120 and width 60 give left 128 and right
                // 188.
                layoutDecorated(view,
                        getPaddingLeft() + line.left + item.left,
                        getPaddingTop() + line.top + item.top,
                        getPaddingLeft() + line.left + item.left + item.width,
                        getPaddingTop() + line.top + item.top + item.height);
            }
        }
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        @ViewDebug.ExportedProperty(mapping = {
                @ViewDebug.IntToString(from = Gravity.NO_GRAVITY,       to = "NONE"),
                @ViewDebug.IntToString(from = Gravity.TOP,              to = "TOP"),
                @ViewDebug.IntToString(from = Gravity.BOTTOM,           to = "BOTTOM"),
                @ViewDebug.IntToString(from = Gravity.START,            to = "START"),
                @ViewDebug.IntToString(from = Gravity.END,              to = "END"),
                @ViewDebug.IntToString(from = Gravity.CENTER_VERTICAL,  to = "CENTER_VERTICAL"),
                @ViewDebug.IntToString(from = Gravity.FILL_VERTICAL,    to = "FILL_VERTICAL"),
                @ViewDebug.IntToString(from = Gravity.CENTER_HORIZONTAL, to = "CENTER_HORIZONTAL"),
                @ViewDebug.IntToString(from = Gravity.FILL_HORIZONTAL,  to = "FILL_HORIZONTAL"),
                @ViewDebug.IntToString(from = Gravity.CENTER,           to = "CENTER"),
                @ViewDebug.IntToString(from = Gravity.FILL,             to = "FILL")
        })
        public boolean forceNewLine = false;

        /**
         * Defaults when no attribute is set: no gravity, and a weight of -1.
         */
        public int gravity = Gravity.NO_GRAVITY;
        public float weight = -1;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Styleable indices 0, 1 and 2 hold gravity, forceNewLine and weight, in that order.
            final TypedArray a = context.obtainStyledAttributes(attrs, Styleable.FlowLayout_LayoutParams);
            try {
                forceNewLine = a.getBoolean(1, false);
                //noinspection ResourceType
                gravity = a.getInt(0, Gravity.NO_GRAVITY);
                weight = a.getFloat(2, -1);
            } finally {
                // Recycled in finally, so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        /**
         * Copies only the base parameters; forceNewLine, gravity and weight keep their defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }
    }
}
