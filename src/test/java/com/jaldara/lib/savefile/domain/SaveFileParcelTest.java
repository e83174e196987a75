package com.jaldara.lib.savefile.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFileParcelTest {

	@Test
	public void everyFieldSurvivesTheParcel() {
		SaveFile sf = new SaveFile();
		sf.setId("9");
		sf.setTitle("t");
		sf.setPackageName("com.game");
		sf.setSize(123456789012L);
		sf.setDateTimeMillis(42L);
		sf.setUid(5);
		sf.setVersionCode(3);
		sf.setMd5("abc");
		sf.setBaiduUrl("http://pan.baidu.com/s/1");
		sf.setType(2);
		sf.setIconCachePath("/icon");
		Parcel parcel = Parcel.obtain();
		sf.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		SaveFile back = SaveFile.CREATOR.createFromParcel(parcel);
		assertEquals(sf, back);
		assertEquals("9", back.getId());
		assertEquals("t", back.getTitle());
		assertEquals("com.game", back.getPackageName());
		assertEquals(123456789012L, back.getSize());
		assertEquals(42L, back.getDateTimeMillis());
		assertEquals(5, back.getUid());
		assertEquals(3, back.getVersionCode());
		assertEquals("http://pan.baidu.com/s/1", back.getDriveUrl());
		assertEquals(2, back.getType());
		assertEquals("/icon", back.getIconCachePath());
		assertNull(back.getDownloadPath());
	}
}
