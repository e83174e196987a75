/*
 * Checks the level navigation of AbstractFragmentActivity. At setup the host's initFragment adds a
 * Page for index_content. Replacing it with a deeper Page hides the first one, and replacing with
 * getPrevious() brings it back. Page counts its initData, release and refreshView calls, so going
 * back can be shown to release only the deeper page, keep the first page's view object and data,
 * and refresh it a second time.
 */
package com.jaldara.lib.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentLevelTest {

	public static class Host extends AbstractFragmentActivity {
		@Override
		public int getViewLayoutId() {
			return R.layout.act_index;
		}

		@Override
		public int getRootContentId() {
			return R.id.index_content;
		}

		@Override
		protected void initFragment() {
			add(new Page(null, R.id.index_content, this));
		}
	}

	public static class Page extends AbstractLevelFragment {
		/**
		 * Each override bumps its own counter, and the test reads the counters directly.
		 */
		int inits, releases, refreshes;

		/**
		 * Fragments need a public no-argument constructor for the framework to re-create them; the
		 * test itself uses the three-argument one.
		 */
		public Page() {
		}

		Page(AbstractLevelFragment previous, int rootId, AbstractFragmentActivity activity) {
			super(previous, rootId, activity);
		}

		@Override
		protected void initView() {
			// A new TextView on every call, so an unchanged getView() result shows initView did
			// not run again.
			view = new TextView(context);
		}

		@Override
		protected void initData() {
			inits++;
		}

		@Override
		protected void release() {
			releases++;
		}

		@Override
		protected void refreshView() {
			refreshes++;
		}
	}

	@Test
	public void replaceGoesDeeperAndBackShowsThePreviousPageAsItWas() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Page home = (Page) host.currentFragment;
		assertSame(home, host.states.get(R.id.index_content));
		// setup alone already refreshes the first page once.
		assertEquals(1, home.refreshes);
		Object homeView = home.getView();

		// detail records home as its previous page and shares its root id, which is what lets
		// getPrevious() lead back.
		Page detail = new Page(home, home.getRootId(), host);
		host.replace(detail);
		// Fragment transactions commit asynchronously, so the main looper must be idled before the
		// new state can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(detail, host.currentFragment);
		assertTrue(home.isHidden());
		assertTrue(detail.isVisible());

		host.replace(detail.getPrevious());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(home, host.currentFragment);
		assertFalse(home.isHidden());
		assertFalse(detail.isAdded());
		assertEquals(1, detail.releases);
		assertEquals(0, home.releases);
		assertEquals(1, home.inits);
		assertSame(homeView, home.getView());
		// The second refresh comes from coming back, while inits stays at 1.
		assertEquals(2, home.refreshes);
	}
}
