/*
 * Checks three utility rules against literal inputs. The SAX handler turns a server's XML reply
 * into a list of maps, one for each element, in the order the elements start. Util.getReason reads
 * the force-quit reason from either an attribute or element text. DESedeUtil encrypts and decrypts
 * a password under a key made from a session string.
 */
package com.gardevik.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.SaxParse;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the login and force-quit jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void aServerReplyBecomesOneMapPerElementWithItsAttributesAndText() throws Exception {
		MyDefaultHandler handler = new MyDefaultHandler();
		SaxParse.newInstance().parse("<response success=\"True\"><inputData provider=\"P\" sessionID=\"s1\">"
				+ "<inputs><input id=\"username\" value=\"\"/></inputs></inputData><errorMessage>错误</errorMessage></response>", handler);
		List<Map<String, String>> nodes = handler.getNodeList();
		assertEquals("True", nodes.get(0).get("success"));
		assertEquals("response", nodes.get(0).get("response"));
		assertEquals("s1", nodes.get(1).get("sessionID"));
		// Index 3 is the input element because inputData is 1 and inputs is 2, so nested elements
		// are counted in the order they start.
		assertEquals("username", nodes.get(3).get("id"));
		assertEquals("错误", nodes.get(nodes.size() - 1).get("errorMessage"));
	}

	@Test
	public void theForceQuitReasonIsTheNumberTheServerGives() {
		assertEquals("2", Util.getReason("<forcequit><item reason=\"2\"/></forcequit>"));
		assertEquals("1", Util.getReason("<forcequit><reason>1</reason></forcequit>"));
		// A reply with no reason, or one that is not XML at all, yields "0" instead of an
		// exception.
		assertEquals("0", Util.getReason("<forcequit/>"));
		assertEquals("0", Util.getReason("not xml"));
	}

	@Test
	public void passwordsRoundTripUnderTheKeyDerivedFromTheSession() {
		String key = DESedeUtil.toBase64("session-42", 5);
		String cipher = DESedeUtil.encryptMode(key, "口令123");
		assertNotEquals("口令123", cipher);
		assertEquals("口令123", DESedeUtil.decryptMode(key, cipher));
		assertNotEquals("口令123", DESedeUtil.decryptMode(DESedeUtil.toBase64("session-43", 5), cipher));
		assertEquals("口令123", DESedeUtil.decryptMode(null, DESedeUtil.encryptMode(null, "口令123")));
	}
}
