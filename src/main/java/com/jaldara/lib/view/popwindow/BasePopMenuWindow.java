/*
 * Builds a popup menu whose content is a ViewGroup from the subclass, filled with one
 * subclass-made child view per list item and separated by 1dp divider views. The constructor sets
 * up the window, then calls preContentView for the container and preChildView for each item. Both
 * hooks therefore run inside the superclass constructor, before any subclass field initializers. A
 * click on a child reports its position and the item stored in its tag to the registered
 * OnItemClickListener. notifyDateSetChanged clears the container and rebuilds the children from
 * the current list.
 */
package com.jaldara.lib.view.popwindow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jaldara.lib.R;
import com.jaldara.lib.common.utils.UIUtil;

import java.util.List;

public abstract class BasePopMenuWindow<T> extends PopupWindow {

	private static final int DEFULT_LINE_BG = R.color.line_bg;
	
	/**
	 * The default width is 90 density-independent pixels, computed once when the class is
	 * initialized; for example, at density 2.0 it is 180 px.
	 */
	private static final int DEFAULTWIDTH = (int) (UIUtil.getInstance().getDensity() * 90);

	protected List<T> lists = null;

	private OnItemClickListener<T> itemListener;
	
	private int lineBg = DEFULT_LINE_BG;
	
	protected int width = DEFAULTWIDTH;
	
	protected Activity mContext = null;

	protected ViewGroup views;

	public BasePopMenuWindow(Activity context, List<T> lists) {
		// Passing -1 keeps DEFAULTWIDTH and DEFULT_LINE_BG, and the animation style becomes
		// R.style.popupAnimation.
		this(context, lists, -1,-1);
	}

	public BasePopMenuWindow(Activity context,List<T> lists, int width,int lineBg) {
		this(context, lists, width, lineBg, R.style.popupAnimation);
	}


	/**
	 * A value of -1 for width, lineBg or animstyle keeps the default.
	 */
	public BasePopMenuWindow(Activity context, List<T> lists, int width,int lineBg,int animstyle) {
		super(context);
		// -1 means "keep the default", so passing ViewGroup.LayoutParams.MATCH_PARENT (also -1)
		// leaves the default width in place.
		if(width != -1 ){
			this.width = width;
		}
		if(lineBg != -1){
			this.lineBg = lineBg;
		}

		mContext = context;

		this.setBackgroundDrawable(mContext.getResources().getDrawable(
				android.R.color.transparent));

		// With -1 the window keeps its default animation style.
		if(animstyle != -1){
			this.setAnimationStyle(animstyle);
		}

		update();
		this.setWidth(this.width);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		// lists must be non-null and set before setAdapter runs, because setAdapter calls size()
		// on it.
		this.lists = lists;
		// The container is created once here; setOnKeyListener and notifyDateSetChanged reuse it.
		views = preContentView();
		// Lets the content view take key events set through setOnKeyListener.
		views.setFocusableInTouchMode(true);
		this.setContentView(views);
		setAdapter();
	}

	/**
	 * Adds a child view for each item, with a divider between items.
	 */
	private void setAdapter() {

		// An item whose preChildView returns null is skipped and gets no divider.
		for (int i = 0; i < lists.size(); i++) {

			View view = preChildView(lists.get(i), i);
			if (view != null) {
				// The tag carries the item, so a click reports the data the view was built from.
				view.setTag(lists.get(i));
				// The anonymous listener needs an effectively final copy of the loop index.
				final int j = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so setItemListener works whether it
						// is called before or after the views are built.
						if (itemListener != null) {
							itemListener.onItemClick(v, j, (T) v.getTag());
						}
					}
				});
				views.addView(view);
				// No divider follows the last index; if the last item's view is null, the item
				// before it still gets a trailing divider.
				if(i != lists.size()-1){
					views.addView(getDividerView());
				}
			}
		}

	}


	private View getDividerView(){
		View v = new View(mContext);
		// lineBg is tried as a resource id first; if that throws, the same int is used as a color
		// value.
		try{
			v.setBackgroundResource(lineBg);
		}catch (Exception e) {
			v.setBackgroundColor(lineBg);
		}
		// The divider height is 1dp, for example 3 px at density 3.0 after truncation to int.
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(UIUtil.getInstance().getDensity() * 1)));
		return v;
	}
	/**
	 * @return the itemListener
	 */
	public OnItemClickListener<T> getItemListener() {
		return itemListener;
	}
	

	/**
	 * @param listener
	 *            the itemListener to set
	 */
	public void setItemListener(OnItemClickListener<T> listener) {
		this.itemListener = listener;
	}

	public int getLineBg() {
		return lineBg;
	}

	/**
	 * Only affects dividers built later, such as after notifyDateSetChanged.
	 */
	public void setLineBg(int lineBg) {
		this.lineBg = lineBg;
	}

	/**
	 * @param listener
	 *            the key listener for the content view
	 */
	protected void setOnKeyListener(View.OnKeyListener listener) {
		views.setOnKeyListener(listener);
	}

	protected abstract ViewGroup preContentView();

	protected abstract View preChildView(T data, int position);

	/**
	 * Rebuilds from the lists field as it is now, so it picks up changes to that list object.
	 */
	public void notifyDateSetChanged() {
		views.removeAllViews();
		setAdapter();
	}

	public static interface OnItemClickListener<T> {
		void onItemClick(View item, int postion, T data);
	}
}
