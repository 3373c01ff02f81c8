/*
 * Posts chat messages to a webhook URL as JSON bodies: either a plain text message or a card with
 * a header and labelled key-value widgets. Every caller-supplied value goes through escape before
 * it is spliced into the hand-built JSON text. Each public method then opens a fresh
 * HTTPSConnection, posts with a UTF-8 JSON content type, reads the status and closes the
 * connection. The methods share no state, so one instance can be reused, and each reports success
 * as a boolean instead of throwing.
 */
package components.base.google;

import components.base.error.ErrorHandler;
import components.base.net.HTTPSConnection;

public class ChatHook {

	/* escapes a value for a JSON string: quote, backslash and control characters */
	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null argument into the four characters null, so a missing value
		// is sent as that text instead of failing.
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				// Each control character becomes a backslash, the letter u and four hex digits (a
				// newline, 0x0A, gives 000a). Characters at or above 0x20, non-ASCII letters
				// included, pass through unchanged and rely on the UTF-8 charset of the request.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean sendHookMessage(String msg, String hookurl) {
		boolean result = false;
		// The message becomes the single field text, so msg Hi "you" is sent as {"text": "Hi
		// \"you\""}.
		String content = "{\"text\": \"" + escape(msg) + "\"}";
		try {
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(hookurl, content, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int resp = https.getResponse();
			https.close();
			// Only status 200 counts as success; any other status, other 2xx codes included,
			// returns false without logging anything.
			if (resp == 200) {
				result = true;
			}
		} catch (Exception e) {
			// Failures while connecting or posting are handed to ErrorHandler, and the method
			// returns false.
			ErrorHandler.handleException(e);
		}
		return result;
	}

	public boolean sendHookCard(String title, String msg, String handler, String serverid, String agentid,
			String hookurl) {
		boolean result = false;
		// The card has one header, with title as its title and msg as its subtitle. One section
		// follows whose widgets each show a fixed label above an escaped value: handler, serverid
		// and agentid, in that order.
		String content = "{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + escape(title) + "\",\r\n" + 
				"\t        \"subtitle\": \"" + escape(msg) + "\",\r\n" + 
				"\t      },\r\n" +
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"Händler:\",\r\n" + 
				"\t                  \"content\": \"" + escape(handler) + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + escape(serverid) + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" +
				"                 {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"AgentId:\",\r\n" + 
				"\t                  \"content\": \"" + escape(agentid) + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" +
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}";
		try {
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(hookurl, content, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int resp = https.getResponse();
			https.close();
			if (resp == 200) {
				result = true;
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return result;
	}

	public boolean sendHookCardServer(String title, String msg, String servername, String serverid,
			String hookurl) {
		boolean result = false;
		// The card layout matches sendHookCard but has only two widgets, and servername is shown
		// under the same first label that sendHookCard uses for handler.
		String content = "{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + escape(title) + "\",\r\n" + 
				"\t        \"subtitle\": \"" + escape(msg) + "\",\r\n" + 
				"\t      },\r\n" +
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"Händler:\",\r\n" + 
				"\t                  \"content\": \"" + escape(servername) + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + escape(serverid) + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" +
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}";
		try {
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(hookurl, content, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int resp = https.getResponse();
			https.close();
			if (resp == 200) {
				result = true;
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return result;
	}

}
