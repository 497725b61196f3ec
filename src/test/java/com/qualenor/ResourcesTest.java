/*
 * Reads every resource pinned in public.xml and checks three things: R holds the same id for it,
 * the id resolves back to the same type and name, and each pinned layout inflates. Afterwards it
 * checks a few values the code reads as integers through getInteger.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build: every resource the code names has R.java's id, and every layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void pinnedResourcesResolveAndLayoutsInflate() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Resources r = a.getResources();
		String pins = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		// Matches only entries whose attributes come in the order type, name, id.
		Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(pins);
		int layouts = 0;
		while (m.find()) {
			String type = m.group(1), name = m.group(2);
			// Parsed as a long and then narrowed, because Integer.parseInt would throw on an id
			// with its top bit set.
			int id = (int) Long.parseLong(m.group(3), 16);
			assertEquals(id, R.class.getClassLoader().loadClass("com.qualenor.R$" + type).getField(name).getInt(null));
			assertEquals(type + "/" + name, r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id));
			if (type.equals("layout")) {
				assertNotNull(name, LayoutInflater.from(a).inflate(id, null));
				layouts++;
			}
		}
		// The layout count catches layout entries dropped from public.xml.
		assertEquals(34, layouts);
		assertEquals(10000, r.getInteger(R.attr.HttpTimeout));
		assertTrue(r.getInteger(R.style.StringSize_small) > 0 && r.getInteger(R.style.String_lineS_small) >= 0);
		// The touch rectangle must be larger than the touch tolerance.
		assertTrue(r.getInteger(R.attr.TouchRect) > r.getInteger(R.attr.TOUCH_TOLERANCE));
	}
}
