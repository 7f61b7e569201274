/*
 * A FrameLayout that keeps its children in a box of 3:2 width to height, using the full height and
 * centring the box horizontally. onMeasure and onLayout both derive the same side gap, gap =
 * (width − height × 480/320) / 2, so measured and laid-out sizes agree; at 1280×720 the box is
 * 1080 wide with a 100-pixel gap on each side.
 */
package jp.co.drabenix.vegefru;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class FixedAspectLayout extends FrameLayout {

    public FixedAspectLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// Children are measured in the box that onLayout gives them.
    	int gap = (int) (getMeasuredWidth() - (float) getMeasuredHeight() / 320.0f * 480.0f) / 2;
    	measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - 2 * gap, MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float width = (float) getHeight() / 320.0f * 480.0f;
            int gap = (int) (getWidth() - width) / 2;
            
            debug.TRACE("onLayout size: left=%d, top=%d, right=%d, bottom=%d", getLeft()+gap, getTop(), getRight()-gap, getBottom());
        	// Every child that is not GONE gets the same full-height box.
        	int count = getChildCount();
        	for(int i=0;i<count;i++){
        		View child = getChildAt(i);
		    	if(child.getVisibility() != GONE)
        		child.layout(getLeft() + gap, getTop(), getRight() - gap, getBottom());
        	}

        	invalidate();
    }
}
