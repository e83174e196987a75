/*
 * Stand-in for the PinnedHeaderListView library's SectionedBaseAdapter (outside code, written from
 * ShareAdapterV2, which extends it). The list shows each section as its header followed by its
 * items; a section with no items shows nothing, header included. List positions count headers, as
 * ShareAdapterV2.onItemClick counts them: section 0's header is at 0, its items at 1..n, the next
 * section's header at n + 1, and so on.
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int HEADER = 0;
	private static final int ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * The section of a list position and the item's position in it, -1 for the section's header;
	 * null past the end.
	 */
	int[] locate(int position) {
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			int count = getCountForSection(section);
			if (count == 0) {
				continue;
			}
			if (position <= count) {
				return new int[] { section, position - 1 };
			}
			position -= count + 1;
		}
		return null;
	}

	@Override
	public final int getCount() {
		int total = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			int count = getCountForSection(section);
			if (count > 0) {
				total += count + 1;
			}
		}
		return total;
	}

	@Override
	public final Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : getItem(at[0], at[1]);
	}

	@Override
	public final long getItemId(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return locate(position)[1] < 0 ? HEADER : ITEM;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return getSectionHeaderView(at[0], convertView, parent);
		}
		return getItemView(at[0], at[1], convertView, parent);
	}
}
