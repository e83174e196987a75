/*
 * Stand-in for the PinnedHeaderListView library's PinnedHeaderListView (outside code, written from
 * ShareFragmentV2, which finds it in its layout and gives it a ShareAdapterV2): a ListView over a
 * SectionedBaseAdapter that keeps the header of the section at the top pinned there while the
 * section scrolls under it; the next section's header pushes it up. Clicks reach the item click
 * listener as in any ListView, with the list position, headers counted.
 */
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	private View header;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		SectionedBaseAdapter adapter = (SectionedBaseAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		if (adapter == null || getChildCount() == 0 || first >= adapter.getCount()) {
			return;
		}
		int section = adapter.locate(first)[0];
		header = adapter.getSectionHeaderView(section, header, this);
		// a header inflated without a parent has no layout params; a laid-out text view needs them
		if (header.getLayoutParams() == null) {
			header.setLayoutParams(generateDefaultLayoutParams());
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = header.getMeasuredHeight();
		header.layout(0, 0, width, height);
		// the next section's header, once it reaches the pinned one, pushes it up
		int top = getPaddingTop();
		for (int i = 1; i < getChildCount(); i++) {
			int[] at = adapter.locate(first + i);
			if (at != null && at[1] < 0) {
				top = Math.min(top, getChildAt(i).getTop() - height);
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		header.draw(canvas);
		canvas.restore();
	}
}
