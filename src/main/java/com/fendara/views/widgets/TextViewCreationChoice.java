/*
 * A TextView that paints its glyphs with a bitmap shader and switches between a pressed and a
 * normal shader, with a matching background resource, as touches go down, lift, or leave the
 * parent's area. The shaders are built from drawable resource ids passed to
 * setDrawableShaderResourceClicked and setDrawableShaderResourceNotClicked. Those ids are kept so
 * that bitmaps recycled in onDetachedFromWindow can be rebuilt in onAttachedToWindow. A confirmed
 * single tap goes to the parent view's click handling instead of being handled here.
 */
package com.fendara.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class TextViewCreationChoice extends TextView {
    private GestureDetector gestureDetector;

    private Shader shaderNotClicked;
    private Shader shaderClicked;
    private Bitmap bitmapClicked;
    private Bitmap bitmapNotClicked;
    /**
     * Resource ids kept so onAttachedToWindow can decode the shader bitmaps again after detach has
     * recycled them.
     */
    private int imgShaderResourceClicked;
    private int imgShaderResourceNotClicked;

    /**
     * Background resource ids for the two states. They are applied only together with a shader
     * swap, so they have no effect until the matching shader exists.
     */
    private int bgNotClicked;
    private int bgClicked;

    /**
     * Every constructor ends in initView, so the gesture detector exists before the first touch
     * event reaches onTouchEvent.
     */
    @SuppressLint("NewApi")
    public TextViewCreationChoice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    public TextViewCreationChoice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public TextViewCreationChoice(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public TextViewCreationChoice(Context context) {
        super(context);

        initView();
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report a non-positive value (a ColorDrawable reports
        // -1), which createBitmap rejects. Such a dimension becomes 1, so a plain colour turns
        // into a 1x1 bitmap.
        width = width > 0 ? width : 1;
        height = height > 0 ? height : 1;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, otherwise the drawable draws into its default empty
        // bounds and the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    // Private Methods /////////////////////////////////////////////////////////

    private void initView() {
        // set the GestureDetector
        gestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
    }

    // Override Methods ////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // check for gestureDetector
        if(gestureDetector.onTouchEvent(event)) {
            // When the detector reports the event as consumed, neither the look swap nor
            // TextView's own handling runs for it.
            return true;
        }

        // These are the parent's bounds in its own parent's coordinates, used only to get the
        // parent's size and offset.
        int left = ((View) this.getParent()).getLeft();
        int right = ((View) this.getParent()).getRight();
        int top = ((View) this.getParent()).getTop();
        int bottom = ((View) this.getParent()).getBottom();

        int action = MotionEventCompat.getActionMasked(event);

        Rect rect = new Rect(left, top, right, bottom);

        // Shifting the touch by the parent's left and top makes this test equal 0 <= x < parent
        // width and 0 <= y < parent height in this view's coordinates. For example, a parent
        // spanning 10..110 and x = -5 gives 5, which is outside, so the normal look comes back.
        if(!rect.contains((int)event.getX() + left, (int)event.getY() + top)) {
            // Comparing against the current shader avoids resetting the background and redrawing
            // on every event while the look is already normal.
            if(shaderNotClicked != null && getPaint().getShader() != shaderNotClicked) {
                setBackgroundResource(bgNotClicked);
                getPaint().setShader(shaderNotClicked);

                invalidate();
            }

            return super.onTouchEvent(event);
        }

        // Only DOWN and UP change the look; MOVE and other actions keep whatever state is current.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(shaderClicked != null && getPaint().getShader() != shaderClicked) {
                    setBackgroundResource(bgClicked);
                    getPaint().setShader(shaderClicked);

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if(shaderNotClicked != null && getPaint().getShader() != shaderNotClicked) {
                    setBackgroundResource(bgNotClicked);
                    getPaint().setShader(shaderNotClicked);

                    invalidate();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    // Public Methods //////////////////////////////////////////////////////////

    public void setDrawableShaderResourceClicked(int imgShaderResourceClicked) {
        this.imgShaderResourceClicked = imgShaderResourceClicked;
        // decodeResource yields null for resources that are not bitmap files, such as XML
        // drawables, hence the fallback that renders the drawable instead.
        bitmapClicked = BitmapFactory.decodeResource(getResources(), imgShaderResourceClicked);
        if(bitmapClicked == null) {
            Drawable drawable = getResources().getDrawable(imgShaderResourceClicked);
            if(drawable != null) {
                bitmapClicked = drawableToBitmap(drawable);
            }
        }
        if(bitmapClicked != null) {
            // CLAMP repeats the edge pixels wherever the text extends past the bitmap. The pressed
            // shader is only installed on the next ACTION_DOWN, not here.
            shaderClicked = new BitmapShader(bitmapClicked, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }
    public void setDrawableShaderResourceNotClicked(int imgShaderResourceNotClicked) {
        this.imgShaderResourceNotClicked = imgShaderResourceNotClicked;
        bitmapNotClicked = BitmapFactory.decodeResource(getResources(), imgShaderResourceNotClicked);
        if(bitmapNotClicked == null) {
            Drawable drawable = getResources().getDrawable(imgShaderResourceNotClicked);
            if(drawable != null) {
                bitmapNotClicked = drawableToBitmap(drawable);
            }
        }
        if(bitmapNotClicked != null) {
            shaderNotClicked = new BitmapShader(bitmapNotClicked, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        // Unlike the pressed variant, this installs the shader at once, so the text shows the
        // normal look immediately. If no bitmap could be made, the previous shader is installed,
        // which is null when none was ever set.
        getPaint().setShader(shaderNotClicked);

        invalidate();
    }

    public void setBackgroundNotClicked(int bgNotClicked) {
        this.bgNotClicked = bgNotClicked;
    }

    public void setBackgroundClicked(int bgClicked) {
        this.bgClicked = bgClicked;
    }

    /**
     * The bitmaps recycled at detach are decoded again, so a re-attached view draws its shaders.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bitmapClicked != null && bitmapClicked.isRecycled()) {
            setDrawableShaderResourceClicked(imgShaderResourceClicked);
        }
        if (bitmapNotClicked != null && bitmapNotClicked.isRecycled()) {
            // Rebuilding the normal shader also reinstalls it on the paint, so a view detached
            // while pressed comes back in the normal look.
            setDrawableShaderResourceNotClicked(imgShaderResourceNotClicked);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The shaders still refer to these bitmaps; onAttachedToWindow decodes them again.
        if(bitmapClicked != null) {
            bitmapClicked.recycle();
        }

        if(bitmapNotClicked != null) {
            bitmapNotClicked.recycle();
        }

        super.onDetachedFromWindow();
    }

    // Inner Classes ///////////////////////////////////////////////////////////

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fires only after the detector rules out a double tap, then hands the click to whatever
         * listener the parent has.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ((View) TextViewCreationChoice.this.getParent()).callOnClick();

            return true;
        }
    }
}
