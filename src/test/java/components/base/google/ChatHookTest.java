package components.base.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import googlechat.WebhookServer;

public class ChatHookTest {

	@Test
	public void sendsMessagesAndCardsToTheWebhook() throws Exception {
		WebhookServer webhook = new WebhookServer(0);
		try {
			String url = "http://127.0.0.1:" + webhook.getPort() + "/v1/spaces/test/messages";
			ChatHook hook = new ChatHook();
			assertTrue(hook.sendHookMessage("backup done", url));
			assertTrue(hook.sendHookCard("Alert", "toner low", "Müller GmbH", "S-7", "A-9", url));
			assertTrue(hook.sendHookCardServer("Alert", "server down", "srv01", "S-8", url));
			assertEquals(3, webhook.getMessages().size());
			assertTrue(webhook.getMessages().get(0).contains("\"text\": \"backup done\""));
			String card = webhook.getMessages().get(1);
			assertTrue(card.contains("\"topLabel\": \"Händler:\""));
			assertTrue(card.contains("\"content\": \"Müller GmbH\""));
			assertTrue(card.contains("\"content\": \"A-9\""));
			assertTrue(webhook.getMessages().get(2).contains("\"content\": \"srv01\""));
			assertTrue(hook.sendHookMessage("say \"hi\" C:\\\n", url));
			assertEquals("{\"text\": \"say \\\"hi\\\" C:\\\\\\u000a\"}", webhook.getMessages().get(3));
		} finally {
			webhook.stop();
		}
	}

	@Test
	public void failedPostReturnsFalse() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertFalse(new ChatHook().sendHookMessage("lost", "http://127.0.0.1:" + port + "/v1/spaces/test/messages"));
	}
}
