package com.pritedex.locator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pritedex.locator.db.Content;

@RunWith(RobolectricTestRunner.class)
public class ConfigWrapperTest {

	@Test
	public void settingInDatabaseWinsOverStringResource() {
		ConfigWrapper config = Content.app().getConfigWrapper();
		// Nothing in the table: the string resource of the same name (1) decides.
		assertTrue(config.includeYoutubeChannel());
		assertEquals(20, config.maxLocationsAR());

		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'include_youtube', '0')",
				"INSERT INTO setting (id, setting, value) VALUES ('2', 'ar_max_qty_location', '3')");
		assertFalse(config.includeYoutubeChannel());
		assertEquals(3, config.maxLocationsAR());

		// Each setting has its own row: the menu bar on start follows its own, not the three-button start's.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('3', 'include_three_button_start', '1')",
				"INSERT INTO setting (id, setting, value) VALUES ('4', 'include_menubar_on_start', '0')");
		assertTrue(config.includeThreeButtonStart());
		assertFalse(config.includeMenubarOnStart());
	}
}
