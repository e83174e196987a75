/*
 * Parses fixed XML and JSON response texts through DataParser.DataParserFactory and XMLWorker,
 * checking the total count and the typed rows. The factory picks a parser by content type, with
 * the XML parser for any other or a null type. Malformed XML must surface as ConvertException.
 */
package com.jaldara.lib.network.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.xml.XMLWorker;
import com.jaldara.lib.xml.exception.ConvertException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

	/**
	 * Fields without accessors, one of them an array, show that XMLWorker fills fields directly
	 * and builds arrays from repeated item children.
	 */
	public static class Tagged {
		String name;
		String[] tags;
	}

	@Test
	public void xmlResponseGivesCountAndTypedRows() throws Exception {
		// The count attribute of the element named by the third argument gives the total; each
		// saveFile element becomes a row, its number texts are converted and the unknown child is
		// ignored.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><savefiles count=\"12\"/>"
				+ "<saveFile><title>第一关</title><versionCode>7</versionCode><size>2048</size></saveFile>"
				+ "<saveFile><title>第二关</title><unknown>x</unknown></saveFile></root>";
		ResponseResult<SaveFile> result = DataParser.DataParserFactory.getParser(DataParser.TYPE_XML)
				.parse(xml, SaveFile.class, "savefiles");
		assertEquals(12, result.getTotal());
		assertEquals(2, result.getRows().size());
		SaveFile first = result.getRows().get(0);
		assertEquals("第一关", first.getTitle());
		assertEquals(7, first.getVersionCode());
		assertEquals(2048, first.getSize());
		assertEquals("第二关", result.getRows().get(1).getTitle());
	}

	@Test
	public void jsonResponseGivesRowsOfTheRowClass() throws Exception {
		// In JSON the total and the rows come from the "total" and "rows" keys, so no element name
		// is passed.
		String json = "{\"total\":3,\"rows\":[{\"title\":\"a\",\"versionCode\":2},{\"title\":\"b\"}]}";
		ResponseResult<SaveFile> result = DataParser.DataParserFactory.getParser(DataParser.TYPE_JSON)
				.parse(json, SaveFile.class, null);
		assertEquals(3, result.getTotal());
		SaveFile first = result.getRows().get(0);
		assertEquals("a", first.getTitle());
		assertEquals(2, first.getVersionCode());
		assertEquals("b", result.getRows().get(1).getTitle());
	}

	@Test
	public void parserPickedByContentTypeWithXmlByDefault() {
		assertTrue(DataParser.DataParserFactory.getParser(DataParser.TYPE_JSON) instanceof JSONDataParser);
		assertTrue(DataParser.DataParserFactory.getParser("text/html") instanceof XmlDataParser);
		assertTrue(DataParser.DataParserFactory.getParser(null) instanceof XmlDataParser);
	}

	@Test
	public void xmlArraysAndMissingCount() throws Exception {
		// The empty list element has no count, so the total is 0; the newlines between items must
		// not become array entries.
		String xml = "<root><list/><tagged><name>n</name><tags>\n<item>x</item>\n<item>y</item>\n</tags></tagged>"
				+ "<tagged><tags><item>z</item></tags></tagged></root>";
		Object[] res = XMLWorker.readBeanList(xml, Tagged.class, "list");
		// readBeanList returns the count first and the list of rows second.
		assertEquals(0, res[0]);
		@SuppressWarnings("unchecked")
		List<Tagged> rows = (List<Tagged>) res[1];
		assertEquals("n", rows.get(0).name);
		assertArrayEquals(new String[] { "x", "y" }, rows.get(0).tags);
		assertArrayEquals(new String[] { "z" }, rows.get(1).tags);
	}

	@Test(expected = ConvertException.class)
	public void brokenXmlIsAConvertException() throws Exception {
		// The unclosed title element must make parsing fail.
		new XmlDataParser().parse("<root><saveFile><title>x</root>", SaveFile.class, "count");
	}
}
