/*
 * Lays both children out at the layout's full size and moves only the second one: when collapsed,
 * its top sits panelHeight above the bottom edge and the rest hangs below. setPanelState switches
 * the state, requests layout and a redraw, then reports the jump to the listener with a slide
 * offset of exactly 0 or 1, since no animation runs. Shading is applied in drawChild right after
 * child 0, so the panel, drawn after it, stays unshaded.
 */
package com.fendara.views.widgets.slidingUpLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two children: the main content, and a panel over it that shows its top panelHeight pixels at
 * the bottom when collapsed and covers the whole layout when expanded. The panel moves by
 * setPanelState only; while it covers the content, the content is shaded with the covered fade
 * colour.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private PanelSlideListener panelSlideListener;
    private int panelHeight;
    private int coveredFadeColor;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default strip is 68 density-independent pixels, converted to pixels for this screen.
        panelHeight = (int) (68 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setPanelState(PanelState state) {
        // Setting the current state again returns here, so the listener is not called twice.
        if (state == panelState) {
            return;
        }
        panelState = state;
        requestLayout();
        invalidate();
        // The panel is the second child; with fewer than two children this is null, and the
        // listener receives null.
        View panel = getChildAt(1);
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, state == PanelState.EXPANDED ? 1f : 0f);
            if (state == PanelState.EXPANDED) {
                panelSlideListener.onPanelExpanded(panel);
            } else {
                panelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    /**
     * Dragging is not offered: the panel only moves through setPanelState, so touch stays off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The layout takes the sizes of both specs whatever their mode, and each child is measured
        // at exactly that size.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // With height 1000 and panelHeight 136, the collapsed panel spans 864 to 1864, so 136
            // pixels show; when expanded, it spans 0 to 1000.
            int top = (i == 1 && panelState == PanelState.COLLAPSED) ? height - panelHeight : 0;
            getChildAt(i).layout(0, top, r - l, top + height);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && panelState == PanelState.EXPANDED && Color.alpha(coveredFadeColor) > 0) {
            canvas.drawColor(coveredFadeColor);
        }
        return result;
    }
}
