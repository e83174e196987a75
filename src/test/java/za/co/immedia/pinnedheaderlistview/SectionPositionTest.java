package za.co.immedia.pinnedheaderlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class SectionPositionTest {

	/** Sections of 2, 0 and 1 items: the empty one shows no header. */
	private final SectionedBaseAdapter adapter = new SectionedBaseAdapter() {
		private final int[] counts = { 2, 0, 1 };

		public Object getItem(int section, int position) {
			return section + ":" + position;
		}

		public long getItemId(int section, int position) {
			return position;
		}

		public int getSectionCount() {
			return counts.length;
		}

		public int getCountForSection(int section) {
			return counts[section];
		}

		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			return null;
		}

		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			return null;
		}
	};

	@Test
	public void positionsCountOneHeaderPerNonEmptySection() {
		assertEquals(5, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertEquals("0:0", adapter.getItem(1));
		assertEquals("0:1", adapter.getItem(2));
		assertNull(adapter.getItem(3));
		assertEquals("2:0", adapter.getItem(4));
		assertEquals(-1, adapter.getItemId(3));
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(1, adapter.getItemViewType(4));
		assertEquals(2, adapter.locate(3)[0]);
	}
}
