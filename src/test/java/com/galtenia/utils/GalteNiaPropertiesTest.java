package com.galtenia.utils;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalteNiaPropertiesTest {

	@Test
	public void galteniaServerResourcePointsAtThisMachineAndPicksTheAppDataDir() {
		GalteNiaProperties p = GalteNiaProperties.getSharedInstance(RuntimeEnvironment.getApplication());
		assertEquals("http://127.0.0.1:8780", p.SERVER_HTTP);
		assertEquals("ws://127.0.0.1:8787", GalteNiaProperties.SERVER_WS);
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(sd + "/Android/data/com.pritedex.lund/files/", p.getAppDataDir());
		assertEquals(sd + "/Android/data/com.pritedex.lund/files/databases/lund.sqlite", p.getAppDbPath());
	}
}
