/*
 * Checks that AnnotationViewParser fills the ViewInject fields of a ViewInjectable with views it
 * finds by id through findView, then applies each annotation's text resource, visibility and click
 * method. The fixture gives each screen a LinearLayout holding TextViews with ids 1 to 3. Calling
 * parse with a superclass name also binds the fields declared in that superclass. Calling it
 * without one leaves those fields null.
 */
package com.jaldara.lib.view.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldara.lib.R;
import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationViewParserTest {

	static class BaseScreen {
		@ViewInject(id = 1, textId = R.string.mzw_error_net)
		TextView title;
		int backClicks;

		void clickBack(View v) {
			backClicks++;
		}
	}

	static class Screen extends BaseScreen implements ViewInjectable {
		@ViewInject(id = 2, visible = View.GONE)
		View hidden;
		@ViewInject(id = 3, clickMethod = "clickBack")
		View back;
		View root;

		@Override
		public View findView(int id) {
			// Lookup goes through root, so screen() has to set root before parse runs, or this
			// dereferences null.
			return root.findViewById(id);
		}
	}

	private static Screen screen(Context context) {
		Screen screen = new Screen();
		LinearLayout root = new LinearLayout(context);
		for (int id = 1; id <= 3; id++) {
			TextView v = new TextView(context);
			v.setId(id);
			root.addView(v);
		}
		screen.root = root;
		return screen;
	}

	@Test
	public void fieldsGetTheirViewTextVisibilityAndClickMethod() {
		Context context = RuntimeEnvironment.getApplication();
		Screen screen = screen(context);
		// Naming "BaseScreen" brings the superclass's title field into the binding along with
		// Screen's own fields.
		new AnnotationViewParser().parse(screen, "BaseScreen");
		assertSame(screen.root.findViewById(1), screen.title);
		assertEquals(context.getString(R.string.mzw_error_net), screen.title.getText().toString());
		assertEquals(View.GONE, screen.hidden.getVisibility());
		assertEquals(View.VISIBLE, screen.back.getVisibility());
		// The click reaches clickBack, declared in BaseScreen, which moves backClicks from 0 to 1.
		screen.back.performClick();
		assertEquals(1, screen.backClicks);

		// without a class name only the target's own class is bound
		Screen own = screen(context);
		new AnnotationViewParser().parse(own);
		// Only back is checked here because it is declared on Screen itself, while title sits in
		// BaseScreen.
		assertSame(own.root.findViewById(3), own.back);
		assertNull(own.title);
	}
}
