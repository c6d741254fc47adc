/*
 * Runs the messaging client's background request loop. Tasks (Message2 objects built as
 * MsnPayloadWriter) wait in the shared tasks vector, and run() sends each one in state 2 over the
 * single HttpClient as a WBXML POST. Responses with status 200 are parsed by WbxmlParser, and
 * finished tasks move into readyTasks, which callers drain through takeNextTask. Between rounds
 * the loop queues type 33 tasks for accounts that are ready or overdue, measured against the
 * static retryDelay, while per-account ChatSession threads keep sockets alive and pass incoming
 * lines to handleIncoming. The constructor must run before getInstance or getResources return
 * anything but null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;

public final class MessengerService implements Runnable {


	/**
	 * One client is shared by every request; release(true) is called on timeout, block, error and
	 * shutdown, and release(false) after each normal send.
	 */
	private HttpClient httpClient;

	private WbxmlParser responseParser;

	/**
	 * Zero means no deadline. Otherwise the in-flight request is force-released once this time
	 * passes; openRequestStream sets it to now + 60 s.
	 */
	private long sessionDeadline;

	/**
	 * Shared by all instances and by ChatSession. A value of -1 turns the overdue check off, 0
	 * makes every account overdue, and a positive value is the idle time in ms after which an
	 * account is polled again.
	 */
	private static long retryDelay = -1;

	private boolean paused;

	public MessageConnection smsConnection;

	public boolean stopRequested = false;

	/**
	 * Tasks for these accounts are not handed to readyTasks (except type 287), and their failed
	 * requests are cancelled instead of retried.
	 */
	private Vector blockedContacts;

	public int pollInterval = 250;

	public Message2 currentTask = null;

	/**
	 * Indexes retryMinutes in bulk mode and fallbackMinutes otherwise, so switching modes resets
	 * it to 0.
	 */
	private int retryIndex = 0;

	/**
	 * In bulk mode, successive overdue rounds set retryDelay to 1, 4 and then 5 minutes, and then
	 * to -1.
	 */
	private final int[] retryMinutes = {1, 4, 5};

	/**
	 * Outside bulk mode the delay goes to 1 minute, then to 5 minutes, where it stays.
	 */
	private final int[] fallbackMinutes = {1, 5};

	private boolean bulkMode;

	/**
	 * Set when a fallback delay was applied after 30 s without a key press; the next key press
	 * within 1 s of a check restores the 30 s delay.
	 */
	private boolean retryPending = false;

	private boolean snoozeActive;

	/**
	 * An absolute time while no call is active, but during a call it holds the remaining
	 * milliseconds instead (see run).
	 */
	private long snoozeUntil;

	private boolean callActive;

	private AppContext2 accountStore;

	private static MessengerService instance;

	private MessengerManager notifier;

	public boolean connectionUnavailable = false;

	/**
	 * Holds at most one ChatSession per account, compared with equals.
	 */
	public Vector chatSessions = new Vector();

	/**
	 * FIFO of tasks whose work is done, handed out by takeNextTask.
	 */
	private Vector readyTasks;

	/**
	 * Pending tasks, also given to WbxmlParser and ResourceCache, which can add to or read it;
	 * blocks that change it in bulk lock on it.
	 */
	private Vector tasks;

	private static ResourceLoader resources;

	public MessengerService(AppContext2 accountStore) {
		this.accountStore = accountStore;
		instance = this;

		notifier = MessengerManager.getInstance();

		// resources is read only after Message2.init(), so the final log call depends on this
		// order.
		this.readyTasks = new Vector(30);
		this.tasks = new Vector(15, 1);
		this.blockedContacts = new Vector();
		this.httpClient = new HttpClient();
		this.responseParser = new WbxmlParser(this, this.tasks);
		new ResourceCache(this, this.tasks);

		Message2.init();
		resources = ResourceHolder.settings;

		// A failure to open the SMS connection is ignored and leaves smsConnection null, so no
		// MessageListener is attached.
		if (!Utils.isEmpty(AppContext2.smsAddress)) {
			try {
				this.smsConnection =
						(MessageConnection) Connector.open(AppContext2.smsAddress);
				if (this.smsConnection != null) {
					new MessageListener(this, this.smsConnection);
				}
			}
			catch (Exception e) {
			}
		}

		resources.log("PROXYSERVER");
		this.clearPaused();
	}

	public static MessengerService getInstance() {
		return instance;
	}

	private void clearPaused() {
		this.paused = false;
	}

	public final boolean addTask(Message2 task) {
		boolean added = true;
		if (task != null) {
			this.tasks.addElement(task);
		}
		else {
			added = false;
		}

		return added;
	}

	/**
	 * Before dequeuing, an expired session is released, and a request still in flight for a
	 * blocked contact is aborted by a forced release. Returns null when no task is ready.
	 */
	public final Message2 takeNextTask() {
		this.checkSessionTimeout();

		if (this.currentTask != null) {
			if (this.currentTask.type != 287) {
				if (this.blockedContacts.contains(this.currentTask.contact)) {
					this.httpClient.release(true);
				}
			}
		}

		return (Message2) popFirst(this.readyTasks);
	}

	/**
	 * Does nothing if the state is unchanged. Unpausing calls resume() on every pending task;
	 * pausing starts a 60 s session deadline.
	 */
	public final void setPaused(boolean paused) {
		if (paused != this.paused) {
			if (!paused) {
				int index = 0;

				while (index < this.tasks.size()) {
					Message2 task = (Message2) this.tasks.elementAt(index);
					task.resume();
					++index;
				}
			}
			else {
				sessionDeadline = System.currentTimeMillis() + 60000;
			}

			this.paused = paused;
		}
	}

	/**
	 * Only raises a delay that is already positive. For example, with 30000 ms set, 60 s gives
	 * 60000 ms and 10 s leaves 30000; while the delay is -1 or 0, nothing changes.
	 */
	public static final void setRetryDelay(int seconds) {
		int millis;
		if ((millis = seconds * 1000) > retryDelay && retryDelay > 0L) {
			retryDelay = (long) millis;
		}
	}

	/**
	 * Each round sends due tasks, checks accounts when online, updates the snooze, and then sleeps
	 * pollInterval ms. Ordinary exceptions only skip the rest of the round, but OutOfMemoryError
	 * ends the thread at once without the final release.
	 */
	public final void run() {
		do {
			try {
				this.processTasks();
				if (!AppContext2.offline) {
					this.checkAccountsForUpdates();
				}

				String networkState;
				if (this.snoozeActive) {
					// While a call is active snoozeUntil holds a duration, so the deadline test is
					// only valid outside a call. When the snooze ends, accounts are saved and the
					// overdue check is switched off.
					if (!this.callActive) {
						if (System.currentTimeMillis() >= this.snoozeUntil) {
							this.accountStore.saveAccounts();
							this.snoozeActive = false;
							retryDelay = -1L;
						}
					}

					// During a call the snooze deadline is kept as the remaining time
					if ((networkState = System.getProperty("com.nokia.mid.impl.isa.network_state")) != null && networkState
							.equals("incall")) {
						// Example: snoozeUntil = now + 300000 when a call starts becomes 300000.
						// If the call ends at time T, it becomes T + 300000, so time spent in the
						// call does not count. A null property leaves the state as it is.
						if (!this.callActive) {
							this.snoozeUntil -= System.currentTimeMillis();
						}
						this.callActive = true;
					}
					else if (networkState != null && !networkState.equals("incall")) {
						if (this.callActive) {
							this.callActive = false;
							this.snoozeUntil += System.currentTimeMillis();
						}
					}
				}

				try {
					Thread.sleep((long) this.pollInterval);
				}
				catch (InterruptedException e) {
				}
			}
			catch (OutOfMemoryError e) {
				return;
			}
			catch (Exception e) {
			}
		}
		while (!this.stopRequested && !App.stopped);

		if (this.httpClient != null) {
			this.httpClient.release(true);
		}
	}

	/**
	 * Only accounts with nonzero maxEntries are considered. Those with statusCode 9 or higher get
	 * a type 33 task when they are flagged ready or have been idle longer than retryDelay, and
	 * that task is sent at once through processTasks.
	 */
	private void checkAccountsForUpdates() {
		if (!this.paused) {
			int accountCount = this.accountStore.getAccountCount();
			long now = System.currentTimeMillis();
			long lastKeyTime = Utils.getLastKeyTime();
			boolean overdue = false;

			for (int index = 0; index < accountCount; ++index) {
				Contact account;
				if ((account = this.accountStore.getAccount(index)).maxEntries != 0) {
					if (account.statusCode >= 9) {
						// Reassigned for each eligible account, so the schedule step below follows
						// the value for the last such account.
						overdue = retryDelay != -1L && now > account.lastSync + retryDelay;
						if (account.ready || overdue) {
							account.ready = false;
							Message2 task;
							(task = createTaskOfType(33,
									account.maxEntries, account)).contact = account;
							this.tasks.addElement(task);
							account.lastSync = System.currentTimeMillis();
							this.processTasks();
						}
					}
					else {
						// Below statusCode 9 the idle clock keeps restarting, so an account is not
						// counted overdue the moment it reaches 9.
						account.lastSync = System.currentTimeMillis();
					}
				}
			}

			if (overdue) {
				// Example in bulk mode: three overdue rounds give 60000, 240000 and 300000 ms, and
				// the fourth sets -1, which stops overdue polling.
				if (this.bulkMode) {
					if (this.retryIndex < this.retryMinutes.length) {
						retryDelay = (long) (this.retryMinutes[this.retryIndex++] * 60000);
					}
					else {
						retryDelay = -1L;
					}
				}
				else {
					// The delay falls back to 30 s, and it moves to fallbackMinutes only if no key
					// was pressed in the last 30 s; the index stops at the last entry, so the
					// delay stays at 5 minutes.
					now = System.currentTimeMillis();
					resetRetryDelay();
					if (now - lastKeyTime > 30000L) {
						retryDelay = (long) (this.fallbackMinutes[this.retryIndex] * 60000);
						if (this.retryIndex < this.fallbackMinutes.length - 1) {
							++this.retryIndex;
						}

						this.retryPending = true;
					}
				}
			}

			// A key press within 1 s ends the slow schedule. now is fresh only if the non-bulk
			// branch ran; otherwise it is the time taken before the loop.
			if (this.retryPending && now - lastKeyTime < 1000L) {
				this.retryPending = false;
				resetRetryDelay();
				this.retryIndex = 0;
			}

			this.findPendingTask();
		}
	}

	/**
	 * Walks backwards so that removeElementAt does not skip entries. Every task of the account
	 * gets the status and leaves tasks, and only those not held back by a block reach readyTasks.
	 */
	private final void completeTasksFor(Contact account, int status) {
		synchronized (this.tasks) {
			for (int index = this.tasks.size() - 1;
					index >= 0; --index) {
				Message2 task;
				if ((task = (Message2) this.tasks.elementAt(index)).contact.equals(account)) {
					task.status = status;
					this.tasks.removeElementAt(index);
					if (!this.blockedContacts.contains(account) || task.type == 287) {
						enqueue(this.readyTasks, task);
					}
				}
			}

		}
	}

	public final void unblockContact(Contact account) {
		this.blockedContacts.removeElement(account);
	}

	/**
	 * Loops only while a retry is requested. After a failure other than
	 * ConnectionNotFoundException, the same task is resent until its attempts counter reaches 2.
	 */
	private final void sendRequest(Message2 task) {
		boolean retry;

		do {
			retry = false;

			try {
				HeaderView.getInstance().beginTransfer();
				OutputStream requestStream;
				if ((requestStream = this.openRequestStream(task)) == null) {
					// A null stream has two causes. If the writer could not send, an unfinished
					// task is handed to readyTasks; if opening the connection failed, the task
					// gets status -3 and stays pending.
					if (this.connectionUnavailable && !task.isFinished()) {
						enqueue(this.readyTasks, task);
						this.tasks.removeElement(task);
					}
					else if (!this.connectionUnavailable) {
						task.status = -3;
					}

					this.sessionDeadline = 0L;
					this.currentTask = null;
				}
				else {
					Contact contact = task.contact;
					// The whole body is read into memory first, so the status, length and cookie
					// can be read in any order afterwards.
					ByteArrayInputStream body = new ByteArrayInputStream(this.httpClient.readBody());
					int statusCode = this.httpClient.getStatusCode();
					int contentLength = this.httpClient.getContentLength();
					// The server's Set-Cookie value is kept on the contact and sent back as Cookie
					// by the next openRequestStream for it.
					contact.mainText = this.httpClient.getHeader("Set-Cookie");
					task.setResponse(statusCode, contentLength);

					if (statusCode == 200) {
						if (contentLength > 0) {
							// Parsing can change task.status, so the switch below sees the status
							// written by the response, and type 285 notifies only for 409 or 531.
							this.responseParser.parse(body);
							boolean suppressed = this.accountStore.notificationsSuppressed();
							if (!suppressed) {
								switch (task.type) {
								case 285:
									switch (task.status) {
									case 409:
									case 531:
										this.notifier.updateStatus(contact.protocol, false);
										break;
									default:
										break;
									}
									break;
								case 287:
									this.notifier.updateStatus(contact.protocol, false);
									break;
								case 1557:
									this.notifier.updateStatus(contact.protocol, true);
									break;
								default:
									break;
								}
							}
						}
						else if (task.type == 33) {
							// An empty 200 reply to a type 33 task cancels it and removes every
							// type 33 task of the same contact (compared by identity) from tasks,
							// including this one if it is still there.
							synchronized (this.tasks) {
								task.cancel();

								for (int index = this.tasks.size() - 1; index >= 0; --index) {
									Message2 other;
									if ((other = (Message2) this.tasks.elementAt(index)).type == 33 &&
											other.contact == contact) {
										this.tasks.removeElement(other);
									}
								}
							}
						}

						if (task.type != 33) {
							contact.lastSync = System.currentTimeMillis();
						}

						HeaderView.getInstance().endTransfer();
					}
					else {
						// Drain the error body before failing
						if (contentLength > 0) {
							// Example: for a 5000-byte error body, up to 1000 bytes are read at
							// once and the rest is skipped byte by byte until 4000 more have been
							// read or the stream ends. A body of 300 bytes or less is read in one
							// call.
							int chunk = contentLength;
							if (contentLength > 300) {
								chunk = 1000;
							}

							int read;
							if ((read = body.read(new byte[chunk],
									0, chunk)) < contentLength) {
								for (int skipped = 0; skipped < contentLength - read &&
										body.read() >= 0; ++skipped) {
								}
							}
						}

						throw new Exception(new StringBuffer().append("HTTP Error: ").append(statusCode)
								.toString());
					}
				}

				this.sessionDeadline = 0L;
				this.currentTask = null;
			}
			catch (ConnectionNotFoundException e) {
				this.currentTask = null;
				this.sessionDeadline = 0L;
				HeaderView.getInstance().endTransfer();
				this.completeTasksFor(task.contact, -10);
				this.httpClient.release(true);
				break;
			}
			catch (Exception e) {
				if (this.blockedContacts.contains(this.currentTask.contact)) {
					task.cancel();
					this.currentTask = null;
				}
				else {
					// The post-increment test lets attempts 0 and 1 retry, so a request is tried
					// three times in all. The third failure completes every task of the contact
					// with status -2. Each retry shows resource string 652 followed by the attempt
					// count in parentheses.
					if (this.currentTask.attempts++ < 2) {
						retry = true;
						String errorText = new StringBuffer().append(resources.getString(652)).append("(").append(task.attempts).append(")").toString();
						HeaderView.getInstance().showMessage(errorText, task.contact);
						this.sessionDeadline = 0L;
						// Status -12 is set by blockContact, and such a task is not reset for
						// another try.
						if (task.status != -12) {
							task.retry();
						}
					}
					else {
						retry = false;
						this.completeTasksFor(task.contact, -2);
						this.currentTask = null;
						this.sessionDeadline = 0L;
					}
				}

				HeaderView.getInstance().endTransfer();
				this.httpClient.release(true);
			}
		}
		while (retry);
	}

	/**
	 * Searches newest first and removes at most one type 278 task whose target's extracted name
	 * equals name. The task is dropped without going to readyTasks.
	 */
	public final boolean cancelPendingMessage(String name) {
		synchronized (this.tasks) {
			for (int index = this.tasks.size() - 1; index >= 0; --index) {
				Message2 task;
				if ((task = (Message2) this.tasks.elementAt(index)).type == 278 &&
						name.equals(Message2.extractName(task.target))) {
					this.tasks.removeElement(task);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends every task in state 2, in order. When finishTask removes the task, the index steps
	 * back so that the next element is not skipped. Exceptions end the round quietly, and the
	 * remaining tasks wait for the next run() pass.
	 */
	private final void processTasks() {
		try {
			Message2 task;
			for (int index = 0; index < this.tasks.size(); ++index) {
				if ((task = (Message2) this.tasks.elementAt(index)).state == 2) {
					this.sendRequest(task);
					this.httpClient.release(false);
					if (this.finishTask(task)) {
						--index;
					}
				}
			}

			this.drainTasks();
			HeaderView.getInstance().endTransfer();
		}
		catch (Exception e) {
		}
	}

	/**
	 * While paused the deadline is cleared, so a paused session never times out. Otherwise a
	 * passed deadline aborts any in-flight request with a forced release.
	 */
	private final void checkSessionTimeout() {
		if (this.paused) {
			this.sessionDeadline = 0L;
		}
		else {
			if (this.sessionDeadline != 0L && this.sessionDeadline <
					System.currentTimeMillis()) {
				if (this.currentTask != null) {
					this.httpClient.release(true);
				}

				this.sessionDeadline = 0L;
			}

		}
	}

	/**
	 * Every task must be an MsnPayloadWriter, because it is cast without a check. The method opens
	 * the POST, sets headers, writes service-specific keywords and the payload, and returns the
	 * stream, or null with connectionUnavailable telling the caller which failure occurred.
	 */
	private final OutputStream openRequestStream(Message2 task) throws IOException {
		boolean needsFlush = false;
		this.connectionUnavailable = false;
		MsnPayloadWriter writer;
		Contact contact = (writer = (MsnPayloadWriter) task).contact;
		writer.displayName = contact.displayName;
		if (!writer.canSend()) {
			this.connectionUnavailable = true;
			return null;
		}
		else {
			this.httpClient.account = contact.account;

			this.httpClient.body = null;
			// The 60 s deadline and currentTask are set before open(), so checkSessionTimeout and
			// blockContact can abort a request that hangs while connecting.
			this.sessionDeadline = System.currentTimeMillis() + 60000L;
			this.currentTask = writer;
			this.httpClient.open();
			if (writer.contact.mainText != null) {
				this.httpClient.setHeader("Cookie",
						writer.contact.mainText);
			}

			this.httpClient.setHeader("Content-Type", "application/vnd.wv.csp.wbxml");
			String platform = System.getProperty("microedition.platform");
			this.httpClient.setHeader("User-Agent", platform);
			this.httpClient.setHeader("accept-language", App.locale);
			this.httpClient.setHeader("Accept", "application/vnd.wv.csp.wbxml,application/vnd.wv.csp.cir,application/vnd.wv.csp.sms");
			// Device identity headers are added only for values that are non-null.
			if (AppContext2.msisdn != null) {
				this.httpClient.setHeader("x-Oz-imsi", AppContext2.imsi);
				this.httpClient.setHeader("x-Oz-msisdn",
						AppContext2.msisdn);
				this.httpClient.setHeader("x-up-calling-line-id",
						AppContext2.msisdn);
			}

			if (AppContext2.deviceModel != null) {
				this.httpClient.setHeader("x-Oz-deviceModel", AppContext2.deviceModel);
			}

			if (AppContext2.imsi != null) {
				this.httpClient.setHeader("x-Oz-imsi", AppContext2.imsi);
			}

			if (AppContext2.imei != null) {
				this.httpClient.setHeader("x-Oz-imei",
						AppContext2.imei);
			}

			OutputStream stream;
			if ((stream = this.httpClient.openStream()) == null) {
				this.httpClient.release(true);
				HeaderView.getInstance().endTransfer();
				return null;
			}
			else {
				Message2.prepareStream(stream);
				// Keywords have to be added before the payload is written. Type 1042 has no break,
				// so it also receives the keywords of types 1052 and 1053.
				switch (writer.type) {
				case 268:
					if (contact.isProtocol("aim")) {
					}
					break;
				case 278:
					if (contact.blocked && contact.minLength == 13) {
						writer.addKeyword("xmlns");
						writer.addKeyword("File-Attributes");
						writer.addKeyword("FileName");
						writer.addKeyword("FileSize");
					}
					break;
				case 281:
					if (contact.blocked && contact.isProtocol("msn")) {
						writer.addKeyword("xmlns");
						writer.addKeyword("File-Attributes");
						writer.addKeyword("FileName");
					}
					break;
				case 285:
				case 2565:
					// Type 2565 writes no keywords and no payload; only complete() runs for it,
					// and no packet is flushed.
					if (writer.type != 2565) {
						writer.addKeyword("xmlns");
						if (writer.type == 285) {
							writer.addKeyword("LastNotifiedVersion");
							if (contact.isProtocol("aim")) {
								if (contact.remember) {
									writer.addKeyword("Invisible");
								}

								if (contact.busy) {
									writer.addKeyword("ContactListMaxSize");
								}
							}
							else if (contact.isProtocol("yah")) {
								if (contact.remember) {
									writer.addKeyword("Invisible-Login");
								}
							}
							else if (contact.isProtocol("mys")) {
								if (contact.remember) {
									writer.addKeyword("Hidden");
								}

								writer.addKeyword("AuthFlags");
								if (contact.busy) {
									writer.addKeyword("ContactListMaxSize");
								}

								if (contact.hasUnread()) {
									writer.addKeyword("SingleList");
								}
							}
							else if (contact.isProtocol("msn") || contact.isProtocol("ovi") && contact.remember) {
								writer.addKeyword("Login-Presence");
							}
						}

						writer.writeFinish(contact.minLength);
						needsFlush = true;
					}
					break;
				case 1042:
					if (contact.muted) {
						writer.addKeyword("xmlns");
						writer.addKeyword("PresenceVersion");
					}

					if (contact.isProtocol("ovi")) {
						writer.addKeyword("xmlns");
						writer.addKeyword("http://www.vendor.example/PAExt1.0");
						writer.addKeyword("StatusContentReferred");
					}
				case 1052:
				case 1053:
					if (contact.isProtocol("msn")) {
						writer.addKeyword("xmlns");
						writer.addKeyword("PersonalStatus");
						writer.addKeyword("http://www.vendor.example/PAExt1.0");
					}
					break;
				case 1559:
					if (contact.isProtocol("msn")) {
						if (!Utils.isEmpty(((Message2) writer).recipient)) {
							writer.addKeyword("xmlns");
							writer.addKeyword("File-Attributes");
							writer.addKeyword("FileName");
						}

						writer.addKeyword("InviteId");
					}
					break;
				default:
					break;
				}

				// Every type except 285 and 2565 writes its built payload here, framed with the
				// contact's minLength.
				switch (writer.type) {
				case 285:
				case 2565:
					break;
				default:
					writer.writeFileTransferHeader(writer.buildPayload(), contact.minLength);
					needsFlush = true;
				}

				if (writer != null) {
					writer.complete();
				}

				if (needsFlush) {
					MsnPayloadWriter.flushPacket();
				}

				return stream;
			}
		}
	}

	/**
	 * Returns true exactly when the task left tasks, so callers step their index back. Types 272
	 * and 287, and statuses 600, 601 and 604, complete every task of the contact with that status.
	 * Any other finished task reaches readyTasks only if its requeue flag is set and its contact
	 * is not blocked.
	 */
	private final boolean finishTask(Message2 task) {
		if (!task.isFinished() && !task.isExpired()) {
			return false;
		}
		else {
			task.isExpired();
			if (task.type != 272 && task.type != 287) {
				if (task.status != 600 && task.status != 604 && task.status != 601) {
					if (task.requeue && !this.blockedContacts.contains(task.contact)) {
						enqueue(this.readyTasks, task);
					}

					this.tasks.removeElement(task);
					return true;
				}
				else {
					this.completeTasksFor(task.contact, task.status);
					return true;
				}
			}
			else {
				this.completeTasksFor(task.contact, task.status);
				return true;
			}
		}
	}

	private final void drainTasks() {
		for (int index = 0; index < this.tasks.size(); ++index) {
			if (this.finishTask((Message2) this.tasks.elementAt(index))) {
				--index;
			}
		}

	}

	/**
	 * Mode 2 always builds a writer; only mode 0 returns null. Callers set the task's contact
	 * afterwards.
	 */
	public final Message2 createTask(int type, Contact account) {
		return createTaskOfType(type, 2, account);
	}

	public static Message2 createTaskOfType(int type, int mode, Contact account) {
		MsnPayloadWriter writer = null;
		if (mode != 0) {
			writer = MsnPayloadWriter.create(type, account);
		}

		return writer;
	}

	/**
	 * The contact is added once only. An in-flight request for it is cancelled with status -12,
	 * and the HTTP client is released on another thread so the caller does not wait. Queued tasks
	 * in both vectors are cancelled and marked -12 but stay where they are.
	 */
	public final void blockContact(Contact account) {
		if (!this.blockedContacts.contains(account)) {
			this.blockedContacts.addElement(account);
		}

		if (this.currentTask != null && this.currentTask.contact == account) {
			this.currentTask.cancel();
			this.currentTask.status = -12;
			this.releaseInBackground();
		}

		Message2 task;
		int index;
		synchronized (this.tasks) {
			for (index = 0; index < this.tasks.size(); ++index) {
				task = (Message2) this.tasks.elementAt(index);
				if (account.equals(task.contact)) {
					task.cancel();
					task.status = -12;
				}
			}
		}

		synchronized (this.readyTasks) {
			for (index = 0; index < this.readyTasks.size(); ++index) {
				task = (Message2) this.readyTasks.elementAt(index);
				if (account.equals(task.contact)) {
					task.cancel();
					task.status = -12;
				}
			}

		}
	}

	/**
	 * The anonymous thread keeps a reference to this service and reaches the private client
	 * through the static accessor.
	 */
	private void releaseInBackground() {
		(new Thread() {
			private final MessengerService service;


			{
				this.service = MessengerService.this;
			}

			public final void run() {
				MessengerService.getHttpClient(this.service).release(true);
			}
		}).start();
	}

	/**
	 * Matches the contact by identity and ignores finished tasks.
	 */
	public final boolean hasActiveTask(Contact account) {
		for (int index = 0; index < this.tasks.size(); ++index) {
			Message2 task;
			if ((task = (Message2) this.tasks.elementAt(index)).contact == account) {
				if (!task.isFinished()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Queues a type 33 task for each account that has a bad header. With autoUpdate on, only the
	 * first such account in a call is refreshed.
	 */
	public final void queueAccountChecks() {
		boolean refreshed = false;

		for (int index = 0; index < this.accountStore.getAccountCount(); ++index) {
			Contact account;
			if ((account = this.accountStore.getAccount(index)) != null) {
				if (account.hasBadHeader()) {
					Message2 task;
					(task = this.createTask(33, account)).contact = account;
					this.tasks.addElement(task);
					if (AppContext2.getInstance().autoUpdate && !refreshed) {
						refreshed = true;
						this.accountStore.refreshAccount(account);
					}
				}
			}
		}

	}

	/**
	 * Example: 5 minutes sets the end to now + 300000 ms. The int product overflows only above
	 * about 35000 minutes.
	 */
	public final void snooze(int minutes) {
		this.snoozeUntil = System.currentTimeMillis() + (long) (minutes * 60000);
		this.snoozeActive = true;
	}

	/**
	 * Only the flag is cleared, and the old snoozeUntil is left in place.
	 */
	public final void unsnooze() {
		this.snoozeActive = false;
	}

	private static void resetRetryDelay() {
		retryDelay = 30000L;
	}

	public final void enterBulkMode() {
		// A delay of 0 makes any account whose lastSync is in the past overdue on every check.
		// setRetryDelay does nothing while the delay stays 0.
		retryDelay = 0L;
		this.bulkMode = true;
		this.retryIndex = 0;
	}

	public final void exitBulkMode() {
		resetRetryDelay();
		this.bulkMode = false;
		this.retryIndex = 0;
	}

	/**
	 * Resets the delay to 30 s and starts a session thread only if the account has none yet.
	 */
	public final void openChatSession(Contact account) {
		resetRetryDelay();
		ChatSession session = null;

		for (int index = 0; index < this.chatSessions.size(); ++index) {
			ChatSession candidate;
			if ((candidate = (ChatSession) this.chatSessions.elementAt(index)).contact.equals(account)) {
				session = candidate;
				break;
			}
		}

		if (session == null) {
			session = new ChatSession(account);
			this.chatSessions.addElement(session);
		}

	}

	/**
	 * Keeps one socket connection for an account on its own thread. Every line except the OK lines
	 * goes to handleIncoming, and silence is probed with PING. The thread also drives the shared
	 * retryDelay, so accounts with a live socket are polled over HTTP less often.
	 */
	private final class ChatSession implements Runnable {
		public Contact contact;

		public OutputStream output;

		public StreamConnection connection;

		public DataInputStream input;

		public boolean running;

		public int timeoutMs;

		public long nextAttempt;

		public long deadline;

		public int failures;

		public long pingDeadline;

		private final MessengerService service;

		ChatSession(Contact account) {
			this.service = MessengerService.this;
			this.contact = null;
			this.output = null;
			this.connection = null;
			this.input = null;
			this.running = true;
			this.nextAttempt = 0L;
			this.deadline = 0L;
			this.failures = 0;
			this.pingDeadline = 0L;
			this.contact = account;
			int timeoutSeconds;
			// Setting 197 is in seconds and defaults to 10, giving timeoutMs = 10000. A value of
			// zero or less gives 75 s. The thread starts at once from the constructor.
			if ((timeoutSeconds = MessengerService.getResources().getInt(197, 10)) <= 0) {
				timeoutSeconds = 75;
			}

			this.timeoutMs = timeoutSeconds * 1000;
			(new Thread(this)).start();
		}

		/**
		 * Old streams are always closed first. On failure everything opened so far is closed again
		 * and false is returned.
		 */
		private boolean connect() {
			this.close();

			try {
				this.connection =
						(StreamConnection) Connector.open(this.contact.host);
				this.input = ((InputConnection) this.connection).openDataInputStream();
				this.output = ((OutputConnection) this.connection).openOutputStream();
				this.sendHelo();
				return true;
			}
			catch (Exception e) {
				this.close();
				return false;
			}
		}

		/**
		 * Each field is set to null even if its close throws, so calling this again, or on a
		 * session that never connected, does nothing.
		 */
		public final void close() {
			if (this.input != null) {
				try {
					this.input.close();
					this.input = null;
				}
				catch (Exception e) {
					this.input = null;
				}
			}

			if (this.output != null) {
				try {
					this.output.close();
					this.output = null;
				}
				catch (Exception e) {
					this.output = null;
				}
			}

			if (this.connection != null) {
				try {
					this.connection.close();
					this.connection = null;
				}
				catch (Exception e) {
					this.connection = null;
				}
			}
		}

		private void sendHelo() throws Exception {
			// The buffer starts with a two-byte big-endian length of the identifier
			byte[] buffer;
			// Example: leading bytes 0x00 0x05 give a 5-character identifier taken from index 2,
			// decoded with the platform's default charset and sent as a CRLF-terminated HELO line.
			int length = ((buffer = this.contact.packetBuffer)[0] & 255) * 256 +
					(buffer[1] & 255);
			String identifier = new String(buffer, 2, length);
			String command = new StringBuffer().append("HELO ").append(identifier).append("\r\n").toString();
			this.output.write(command.getBytes());
			this.output.flush();
		}

		/**
		 * Wakes every second. A nonzero nextAttempt means a reconnect is due at that time.
		 * Otherwise the thread reads what is available, and deadline (silence limit), pingDeadline
		 * (time allowed for a reply to PING) and failures decide when to ping and when to drop the
		 * link.
		 */
		public final void run() {
			char[] lineBuffer = new char[100];
			int length = 0;
			this.nextAttempt = System.currentTimeMillis();

			while (!App.stopped && this.running) {
				try {
					try {
						Thread.sleep(1000L);
					}
					catch (Exception e) {
					}

					long now = System.currentTimeMillis();
					if (this.nextAttempt != 0L) {
						if (now < this.nextAttempt) {
							continue;
						}

						if (this.connect()) {
							this.pingDeadline = 0L;
							this.failures = 0;
							this.nextAttempt = 0L;
							this.deadline = System.currentTimeMillis() + (long) this.timeoutMs;
							// While connected, the shared retryDelay becomes timeoutMs + 30 s, for
							// example 40000 ms with the default 10 s. A failed connect retries
							// after 60 s and sets the delay back to 30 s.
							setBackoff((long) (this.timeoutMs + 30000));
						}
						else {
							this.nextAttempt = now + 60000L;
							resetBackoff(this.service);
						}

						this.contact.lastSync = System.currentTimeMillis();
					}

					// Reads only bytes already available and drops CR. LF ends a line, and the
					// remaining bytes stay in the stream for the next second. The buffer holds up
					// to 99 characters, after which the last slot is overwritten. A partial line
					// carries over between passes.
					int available = this.input.available();
					String line = null;
					if (available > 0) {
						for (int index = 0; index < available; ++index) {
							char ch;
							if ((ch = (char) this.input.readByte()) != '\r') {
								lineBuffer[length] = ch;
								if (lineBuffer[length] == '\n') {
									line = new String(lineBuffer,
											0, length);
									length = 0;
									break;
								}

								if (length < lineBuffer.length - 1) {
									++length;
								}
							}
						}
					}

					// Any complete line counts as proof the link is alive and clears the failure
					// counters.
					if (line != null) {
						this.deadline = System.currentTimeMillis() + (long) this.timeoutMs;
						this.pingDeadline = 0L;
						this.failures = 0;
						this.nextAttempt = 0L;
						setBackoff((long) (this.timeoutMs + 30000));
						this.contact.lastSync = System.currentTimeMillis();
						if (line.startsWith("OK")) {
							continue;
						}

						this.service.handleIncoming(line);
					}
					else {
						// After deadline passes a PING is sent and 60 s are allowed for a reply. A
						// failed write or a missed reply adds a failure and sets deadline to now,
						// so the next pass pings again. The third failure closes the socket and
						// reconnects 60 s later.
						if (this.deadline != 0L && now > this.deadline) {
							if (this.sendPing()) {
								this.deadline = 0L;
								this.pingDeadline = now + 60000L;
							}
							else {
								++this.failures;
								this.deadline = now;
								this.pingDeadline = 0L;
								resetBackoff(this.service);
								this.contact.lastSync = System.currentTimeMillis();
							}
						}

						if (this.pingDeadline != 0L && now > this.pingDeadline) {
							++this.failures;
							this.deadline = now;
						}

						if (this.failures > 2) {
							this.close();
							this.deadline = 0L;
							this.nextAttempt = now + 60000L;
						}
					}
				}
				catch (Exception e) {
					// Any I/O error, including one raised after close, schedules a reconnect 60 s
					// later.
					this.nextAttempt = System.currentTimeMillis() + 60000L;
				}
			}

			this.close();
		}

		private boolean sendPing() {
			try {
				this.output.write("PING\r\n".getBytes());
				this.output.flush();
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Only the first session for the account is removed. Its thread sees running false at its next
	 * check and exits after closing again.
	 */
	public final void closeChatSession(Contact account) {
		ChatSession session = null;

		for (int index = 0; index < this.chatSessions.size(); ++index) {
			ChatSession candidate;
			if ((candidate = (ChatSession) this.chatSessions.elementAt(index)).contact.equals(account)) {
				session = candidate;
				this.chatSessions.removeElementAt(index);
				break;
			}
		}

		if (session != null) {
			session.running = false;
			session.close();
		}

	}

	/**
	 * Returns null for a null or empty vector, and otherwise removes and returns the head.
	 */
	private static Object popFirst(Vector vector) {
		Object first = null;
		if (vector != null && vector.size() > 0) {
			first = vector.elementAt(0);
			vector.removeElement(first);
		}

		return first;
	}

	private static void enqueue(Vector vector, Object element) {
		vector.addElement(element);
	}

	private Message2 findPendingTask() {
		for (int index = 0; index < this.tasks.size(); ++index) {
			Message2 task;
			if ((task = (Message2) this.tasks.elementAt(index)).state == 2) {
				return task;
			}
		}

		return null;
	}


	/**
	 * Returns false for null and for unknown lines. Lines that begin with WVCI, in any case, and
	 * are at least 9 characters long name a service id starting at index 9. Lines that begin with
	 * WVLR, case-sensitive, bind a user id to an account. A recognised line returns true even when
	 * no account matches.
	 */
	public final boolean handleIncoming(String message) {
		String prefix = "WVCI";
		if (message == null) {
			return false;
		}
		else {
			if (!message.regionMatches(true, 0, prefix, 0, prefix.length()) || message.length() < prefix.length() + 5) {
				// Example: "WVLR UI=u1 CO=acc" binds user id "u1" to the account found for "acc";
				// the CO value runs to the end of the line.
				if (!message.startsWith("WVLR")) {
					return false;
				}

				int position;
				if ((position = message.indexOf("UI=")) != -1) {
					int end = message.indexOf(" ", position);
					String userId = message.substring(position + 3, end == -1 ? message.length() : end);
					String accountName;
					if ((position = message.indexOf("CO=")) != -1) {
						accountName = message.substring(position + 3);
						Contact account;
						if ((account = this.accountStore.findAccount(accountName)) != null) {
							this.accountStore.bindAccount(userId, account);
						}
					}
				}
			}
			else {
				// Example: "WVCI12345abc def" gives the service id "abc", which is cut at the
				// first space.
				String serviceId = message.substring(prefix.length() + 5);
				int spaceIndex;
				if ((spaceIndex = serviceId.indexOf(' ')) != -1) {
					serviceId = serviceId.substring(0, spaceIndex);
				}

				Contact account = this.accountStore.findAccount(serviceId);
				String displayName = serviceId;
				if ("yah".equals(serviceId)) {
					displayName = account != null ? account.serverName : "Yahoo";
				}

				if (account != null) {
					if (account.hasBadHeader()) {
						Message2 task;
						synchronized (this.tasks) {
							// If the newest pending task is already a type 33 task for this
							// account, it is refreshed instead of queuing a duplicate.
							if (this.tasks.size() > 0) {
								if ((task = (Message2) this.tasks.
										lastElement()).contact == account) {
									if (task.type == 33) {
										task.refresh();
										return true;
									}
								}
							}
						}

						(task = this.createTask(33, account)).contact = account;
						this.tasks.addElement(task);
						if (AppContext2.getInstance().autoUpdate) {
							this.accountStore.refreshAccount(account);
						}
					}
					else {
						// For an account without a bad header, localized string 78 is shown with
						// %U replaced by the display name and resource string 347 placed in front.
						String text = this.accountStore.getLocalizedString(78, account);
						String formatted = ResourceLoader.replaceAll(text, "%U", displayName);
						StringBuffer buffer;
						(buffer = new StringBuffer(resources.getString(347))).append(" ").append(formatted);
						Splash.getInstance().showAnimatedText(buffer.toString(), 2147483647L, 600, 0);
					}
				}
			}

			return true;
		}
	}

	public final void showNotification(String event, String detail, int code) {
		this.notifier.handleEvent(event, detail, code);
	}

	/**
	 * Checks the substrings in a fixed order and takes the first group that matches. For example,
	 * text containing both "aol" and "msn" picks "aim". Returns null when nothing matches or no
	 * account exists for the id.
	 */
	public static Contact detectAccount(String text) {
		Contact account = null;
		AppContext2 context;
		String serviceId;
		if (text.indexOf("yhoo") >= 0 || text.indexOf("yah") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "yah";
		}
		else if (text.indexOf("aol") >= 0 || text.indexOf("aim") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "aim";
		}
		else if (text.indexOf("msn") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "msn";
		}
		else if (text.indexOf("gta") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "gta";
		}
		else if (text.indexOf("mys") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "mys";
		}
		else if (text.indexOf("ovi") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "ovi";
		}
		else if (text.indexOf("facebook") >= 0) {
			context = AppContext2.getInstance();
			serviceId = "facebook";
		}
		else {
			if (text.indexOf("icq") < 0) {
				return account;
			}

			context = AppContext2.getInstance();
			serviceId = "icq";
		}

		account = context.findAccount(serviceId);
		return account;
	}

	public final void storeValue(String key, String value) {
		this.accountStore.storeAccountValue(key, value);
	}

	public final void removeAccountKey(String key) {
		this.accountStore.removeAccountKey(key);
	}

	public final void setAccountValue(String value, Contact account) {
		this.accountStore.setAccountValue(value, account);
	}

	public final String lookupValue(String key) {
		return this.accountStore.lookupValue(key);
	}

	/**
	 * The CIR transports the server offered in its ClientCapability-Response: "STCP", "WAPSMS" or
	 * "STCPWAPSMS".
	 */
	public String transports;

	/** User id -> address of the picture a contact refers to in its presence (StatusContentReferred). */
	public Hashtable statusContentUrls = new Hashtable();

	public final void setTransports(String transports) {
		this.transports = transports;
		// The chosen method is kept in the record store CIRMETHOD and applied at once.
		this.accountStore.saveCredentials(transports);
		this.accountStore.applySmsMode();
	}

	/**
	 * The TCP CIR server: first "socket://host", then "socket://host:port" replaces it (kept as the
	 * service's TCP_CIR_SERVER setting).
	 */
	public final void addServerAddress(String address, Contact account) {
		this.accountStore.setPersonalMessage(address, account);
	}

	public final void setStatusContent(String userId, String url) {
		// A Hashtable accepts no null key or value, so a null userId or url throws.
		this.statusContentUrls.put(userId, url);
	}

	public static HttpClient getHttpClient(MessengerService service) {
		return service.httpClient;
	}

	public static AppContext2 getAccountStore(MessengerService service) {
		return service.accountStore;
	}

	public static Vector getTasks(MessengerService service) {
		return service.tasks;
	}

	public static ResourceLoader getResources() {
		return resources;
	}

	/**
	 * Unlike setRetryDelay, this overwrites the delay unconditionally, including lowering it;
	 * ChatSession uses it while connected.
	 */
	public static long setBackoff(long delay) {
		retryDelay = delay;
		return delay;
	}

	/**
	 * The argument is ignored, and the delay always becomes 30 s.
	 */
	public static void resetBackoff(MessengerService service) {
		resetRetryDelay();
	}

	// Other names the controller (AppContext2) uses for the members above.

	/** Starts the account's polling session (openChatSession). */
	public final void startPolling(Contact account) {
		openChatSession(account);
	}

	/** Stops the account's polling session (closeChatSession). */
	public final void stopPolling(Contact account) {
		closeChatSession(account);
	}

	/** Back to the first retry delay (resetBackoff). */
	public final void reset() {
		resetBackoff(this);
	}

	/** The retry delay in seconds from the STCP setting (setRetryDelay). */
	public final void applySetting(int seconds) {
		setRetryDelay(seconds);
	}
}
