/*
 * Logs in, then for each label and screen pair clicks the tab indicator whose title text equals
 * the label. It then checks that the main activity's current child activity has the expected class
 * and that its window is on screen.
 */
package com.gardevik.im.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gardevik.im.AppTest;

import org.junit.Test;

/**
 * 主界面的四个标签页各自打开其界面
 */
public class MainTabsTest extends AppTest {

	@Test
	public void theFourTabsOpenTheirScreens() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		// Each row pairs a tab label resource id, cast back to Integer below, with the activity
		// class that tab must host; if no title matches, nothing is clicked and the class check
		// fails.
		Object[][] tabs = { { R.string.tab_conversation, ConversationActivity.class },
				{ R.string.tab_group, StaffActivity.class }, { R.string.tab_shortcut, OfficeActivity.class },
				{ R.string.tab_more, MoreActivity.class } };
		TabWidget widget = main.getTabWidget();
		for (Object[] tab : tabs) {
			for (int i = 0; i < widget.getTabCount(); i++) {
				View indicator = widget.getChildTabViewAt(i);
				if (main.getString((Integer) tab[0])
						.equals(((TextView) indicator.findViewById(android.R.id.title)).getText().toString())) {
					indicator.performClick();
				}
			}
			Activity screen = main.getCurrentActivity();
			assertEquals(tab[1], screen.getClass());
			// 标签页的界面显示在主界面里
			assertTrue(screen.getClass().getSimpleName(), screen.getWindow().getDecorView().isShown());
		}
	}
}
