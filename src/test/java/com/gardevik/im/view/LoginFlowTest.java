package com.gardevik.im.view;

import static org.junit.Assert.assertNotNull;

import com.gardevik.im.AppTest;

import org.junit.Test;

public class LoginFlowTest extends AppTest {
	@Test
	public void logsInAndOpensTheMainTabs() throws Exception {
		MainTabActivity main = logIn("zhangwei", "123456");
		assertNotNull(main);
	}
}
