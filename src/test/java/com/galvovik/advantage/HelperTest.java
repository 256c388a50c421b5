package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/** How the SDK reads what the ad page sends and builds the JavaScript it answers with. */
public class HelperTest {

	private final Helper helper = new Helper(null);

	@Test
	public void commandUrls() {
		// The url value is percent-encoded, so its own ? and = stay inside it; modal has no = and
		// still becomes a key.
		String url = "mraid://expand?url=http%3A%2F%2Fa.example%2Fx%3Fy%3D1&modal";
		assertEquals("mraid", Helper.getProtocol(url));
		assertEquals("expand", Helper.getCommand(url));
		HashMap<String, String> params = Helper.getParameters(url);
		assertEquals("http://a.example/x?y=1", params.get("url"));
		// A key without = maps to the empty string, not to null.
		assertEquals("", params.get("modal"));
		assertEquals(2, params.size());

		assertEquals("close", Helper.getCommand("advantage://close"));
		assertTrue(Helper.getParameters("advantage://close").isEmpty());
		// a malformed escape is kept as sent
		assertEquals("%E0%A", Helper.getParameters("mraid://open?url=%E0%A").get("url"));
		// Each of these gives null: no input, no scheme, an empty protocol, or an empty command
		// with or without parameters.
		for (String malformed : new String[] {null, "close", "://close", "mraid://", "mraid://?url=x"}) {
			assertNull(malformed, Helper.getCommand(malformed));
		}
		assertNull(Helper.getProtocol("://close"));
	}

	@Test
	public void propertiesAndOptions() throws Exception {
		// Keys and values are split on & and = before decoding, so x%26y=a%3Db yields key x&y and
		// value a=b.
		HashMap<String, String> properties = helper.getHashMapFromPropertiesString("width=320&height=50&customClosePosition=top%20right&x%26y=a%3Db");
		assertEquals("320", properties.get("width"));
		assertEquals("top right", properties.get("customClosePosition"));
		assertEquals("a=b", properties.get("x&y"));
		assertEquals(4, properties.size());
		assertTrue(helper.getHashMapFromPropertiesString(null).isEmpty());

		// Numbers come back as strings: interval 1 becomes "1".
		assertEquals("1", helper.convertToOptionsList("{\"interval\":1,\"unit\":\"ms\"}").get("interval"));
		// null, the empty string and the JavaScript literal undefined all mean no options.
		for (String none : new String[] {null, "", "undefined"}) {
			assertTrue(helper.convertToOptionsList(none).isEmpty());
		}
	}

	@Test
	public void callbacks() {
		// The JSON is passed through as is and the command name in single quotes, all wrapped in
		// try/catch so a throwing callback stops only that script.
		assertEquals("try{onVersion({\"version\":\"1.0\"},'getVersion')}catch(e){}",
				helper.createCallbackOnSuccess("onVersion", "getVersion", "{\"version\":\"1.0\"}"));
		// An error payload is a JSON object with code and message, and the quotes inside the
		// message are escaped.
		assertEquals("try{onFail({\"code\":\"ErrorCodeX\",\"message\":\"No \\\"gyro\\\".\"},'getGyroscope')}catch(e){}",
				helper.createCallbackOnError("onFail", "getGyroscope", "ErrorCodeX", "No \"gyro\"."));
		// Without a callback name no script is made, and the methods return an empty string rather
		// than null.
		for (String none : new String[] {null, "", "undefined"}) {
			assertEquals("", helper.createCallbackOnSuccess(none, "getVersion", "{}"));
			assertEquals("", helper.createCallbackOnError(none, "getGyroscope", "ErrorCodeX", "No gyroscope."));
		}
	}
}
