/*
 * Measures like a ViewPager but, unless its height is fixed, uses the first child's measured
 * height, capped by the parent's limit.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager の高さを最初の子ビューの高さに合わせて調整するカスタムViewPager。
 */
public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the first child is measured again, with the pager's own specs, so other pages don't
        // change the height.
        View child = getChildAt(0);
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = 0;

        // 高さが固定指定でなければ子ビューの高さに合わせる
        if (heightMode != MeasureSpec.EXACTLY) {
            if (child != null) {
                height = child.getMeasuredHeight();
            }
            // AT_MOST caps the child's height: a 620 px child under a 500 px limit gives 500.
            // UNSPECIFIED keeps 620, and with no child the height is 0.
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        } else {
            height = heightSize;
        }

        // The width stays as measured by super.
        setMeasuredDimension(getMeasuredWidth(), height);
    }

}
