/*
 * Polls a wireless message connection on its own thread, which the constructor starts. It reads
 * each text or binary payload and, if the service detects an account in it, sets that account's
 * lastSync to 0. When messages are shown, a body with the invite prefix queues a task or shows a
 * localized notice, and a body with the login prefix binds a user id to an account. Any other body
 * is shown as animated text. Any exception queues account checks and the loop goes on until
 * stopped is set.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Message listener - receives incoming messages and triggers account refreshes
 */
public final class MessageListener implements Runnable {

	public Thread thread;
	public MessageConnection connection;
	/**
	 * Checked only at the top of each pass, so a thread blocked in receive keeps waiting until a
	 * message arrives or receive throws.
	 */
	public boolean stopped;
	private byte mode;
	private final MessengerService service;

	public MessageListener(MessengerService service, MessageConnection connection) {
		this.service = service;
		this.thread = new Thread(this);
		this.mode = 1;
		this.connection = connection;
		// Fields are assigned before start, because run may begin before the constructor returns.
		this.thread.start();
	}

	public final void run() {
		while (!this.stopped) {
			Message message;
			try {
				Message received;
				if ((received = this.connection.receive()) != null) {
					String text = "";
					if (received instanceof TextMessage) {
						text = ((TextMessage) received).getPayloadText();
					}
					else if (received instanceof BinaryMessage) {
						text = new String(((BinaryMessage) received).getPayloadData());
					}

					if (!Utils.isEmpty(text)) {
						Contact account;
						if ((account = MessengerService.detectAccount(text)) != null) {
							account.lastSync = 0L;
						}
					}
				}

				// The pause follows every receive, even one that returned null.
				Thread.sleep(2000L);

				if (!AppContext2.getInstance().showMessages) {
					continue;
				}

				if (this.connection == null) {
					continue;
				}

				message = received;
			}
			catch (IOException e) {

				// Every failure skips the display steps for this pass.
				this.service.queueAccountChecks();
				continue;
			}
			catch (SecurityException e) {
				this.service.queueAccountChecks();
				continue;
			}
			catch (Exception e) {
				this.service.queueAccountChecks();
				continue;
			}


			if (message == null) {
				continue;
			}

			String body;
			if (message instanceof TextMessage) {
				body = ((TextMessage) message).getPayloadText();
			}
			else {
				if (!(message instanceof BinaryMessage)) {
					continue;
				}

				body = new String(((BinaryMessage) message).getPayloadData());
			}

			if (body != null) {
				String invitePrefix = "WVCI";
				String loginPrefix = "WVLR";
				// The match ignores case, unlike the case-sensitive login-prefix check below.
				if (body.regionMatches(true, 0, invitePrefix, 0, invitePrefix.length())) {
					if (body.length() < 9) {
						continue;
					}
					// For "WVCI 1234 yah", substring(9) is " yah", which trims to "yah".
					String accountName = body.substring(9).trim();
					Contact account = MessengerService.getAccountStore(this.service).findAccount(accountName);
					String displayName = accountName;
					if ("yah".equals(accountName)) {
						displayName = "Yahoo";
					}

					if (account != null) {
						// A task of type 33 is queued instead of the notice, and no text is shown.
						if (account.hasBadHeader()) {
							Message2 task;
							(task = this.service.createTask(33, account)).contact = account;
							MessengerService.getTasks(this.service).addElement(task);
							if (AppContext2.getInstance().autoUpdate) {
								MessengerService.getAccountStore(this.service).refreshAccount(account);
							}
							continue;
						}

						String text = MessengerService.getAccountStore(this.service).getLocalizedString(78, account);
						body = ResourceLoader.replaceAll(text, "%U", displayName);
						Splash.getInstance().showAnimatedText(body, 3000L, 600, 0);
					}
				}
				else {
					int position;
					if (!body.startsWith(loginPrefix)) {
						Splash.getInstance().showAnimatedText(body, 3000L, 200, 0);
					}
					else if ((position = body.indexOf("UI=")) != -1) {
						// The id runs to the next space or the body's end; "WVLR UI=abc CO=yah"
						// gives uid "abc" and account name "yah", taken untrimmed to the end.
						int end = body.indexOf(" ", position);
						String uid = body.substring(position + 3,
								end == -1 ? body.length() : end);
						if ((position = body.indexOf("CO=")) != -1) {
							String accountName = body.substring(position + 3);
							Contact account;
							if ((account = MessengerService.getAccountStore(this.service).findAccount(accountName)) != null) {
								MessengerService.getAccountStore(this.service).bindAccount(uid, account);
							}
						}
					}
				}
			}
		}

	}
}
