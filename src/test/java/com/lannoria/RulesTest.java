/*
 * Checks the building blocks that the flows rely on, without any game screen. These are parameter
 * signing and URL encoding, the text helpers, the ad XML parser, and a request that fails against
 * the local PlatformServer. Each test builds its input in place and compares it with fixed
 * expected values. Only the last test needs the server running.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.ad.AdXmlParser;
import com.lannoria.stub.PlatformServer;
import com.lannoria.thirdparty.pay.PurchaseHelper;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: signing, encoding, parsing and the failure of a request. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void signAndQueryKeepTheOrderAndEncodeValues() {
		NetworkParameters params = new NetworkParameters();
		params.add("username", "bob");
		params.add("pnum", 2);
		params.add("note", "金币 & more");
		// buildSign keeps the order in which parameters were added and leaves values raw.
		// encodeUrl percent-encodes the values as UTF-8, with a space written as + and & as %26.
		assertEquals("username=bob&pnum=2&note=金币 & more", params.buildSign());
		assertEquals("username=bob&pnum=2&note=%E9%87%91%E5%B8%81+%26+more", NetworkHelper.encodeUrl(params));
		// This is the well-known MD5 of abc, written as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseHelper.md5("abc"));
	}

	@Test
	public void textHelpers() throws Exception {
		// Half-width letters, digits, spaces and commas become their full-width forms, and the
		// Chinese character is left as it is.
		assertEquals("ａ　１，点", BaseHelper.toDBC("a 1,点"));
		// Text that is not JSON gives null rather than throwing.
		assertNull(BaseHelper.string2JSON("not json"));
		assertEquals("2200123456", BaseHelper.parserXmlByTag("<mmiap><channel>2200123456</channel></mmiap>", "channel"));
		// Each dotted part is padded to three digits (192, 168, 001, 005) and the parts are joined
		// without dots.
		assertEquals("192168001005", PurchaseHelper.buildUniIp("192.168.1.5"));
	}

	@Test
	public void adXmlGivesEntriesWithTheirActions() throws Exception {
		String xml = "<ads><entry id=\"4\" type=\"exit\"><title>T</title><logo>http://h/p.png</logo>"
				+ "<action name=\"看\" type=\"browser\" uri=\"http://h/a\"/></entry><entry id=\"5\" type=\"popup\"/></ads>";
		List<AdXmlParser.Entry> entries = new AdXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, entries.size());
		assertEquals(4, entries.get(0).id);
		assertEquals("exit", entries.get(0).type);
		assertEquals("http://h/p.png", entries.get(0).logo);
		assertEquals("browser", entries.get(0).actions.get(0).type);
		assertEquals("http://h/a", entries.get(0).actions.get(0).uri);
		// An entry with no action elements gives an empty list, not null.
		assertEquals(0, entries.get(1).actions.size());
	}

	@Test
	public void aFailedRequestReachesOnError() throws Exception {
		// start returns at once when the server is already running, so calling it again in other
		// tests does no harm.
		PlatformServer.start();
		CompletableFuture<String> result = new CompletableFuture<String>();
		AsyncZenRunner.request(PlatformServer.BASE + "/no/such/address", new NetworkParameters(), "GET",
				new RequestListener() {
					@Override
					public void onComplete(String response) {
						result.complete("complete " + response);
					}

					@Override
					public void onError(ZenException e) {
						result.complete("error " + e.getErrorMessage());
					}
				});
		// The server has no case for this path and answers 404, which must reach onError as HTTP
		// 404. The 10-second bound keeps the test from hanging if no callback ever comes.
		assertEquals("error HTTP 404", result.get(10, TimeUnit.SECONDS));
	}
}
