package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The worker between the controller (AppContext2) and MessengerService: it turns the controller's
 * calls into request tasks, and takes the finished tasks out of MessengerService.readyTasks and
 * applies them to the accounts, the contact lists and the conversations.
 */
public final class MessageDispatcher implements Runnable {
    /** While set, finished tasks stay in MessengerService until the controller is back. */
    public boolean paused;
    /** Chat title -> length-prefixed InviteID of a file or picture this user offered there. */
    public Hashtable pendingTransfers = new Hashtable();

    /** Key (user id or chat title) -> server task waiting for the user's answer (auth request, invite). */
    private static final Hashtable pending = new Hashtable();
    /** Account -> the status (9..13) to take once the login sequence is through. */
    private static final Hashtable loginStatus = new Hashtable();

    private final AppContext2 controller;
    private final MessengerService service;
    /** Tasks queued with sendAndWait whose outcome is reported to the user. */
    private final Vector watched = new Vector();

    public MessageDispatcher(AppContext2 controller, MessengerService service) {
        this.controller = controller;
        this.service = service;
    }

    public final void run() {
        // The loop checks both stop flags only between passes, so after either is set at most one
        // drain and one 250 ms sleep still happen.
        while (!this.service.stopRequested && !App.stopped) {
            try {
                // While paused, no task is taken, so finished tasks collect in the service instead
                // of being dropped.
                if (!this.paused) {
                    Message2 task;
                    while ((task = this.service.takeNextTask()) != null) {
                        this.handleResult(task);
                    }
                }
                Thread.sleep(250L);
            } catch (OutOfMemoryError e) {
                return;
            } catch (Exception e) {
            }
        }
    }

    // --- session bookkeeping ---

    /** Forgets the account's SessionID, so it has to log in again. */
    public static void resetSession(Contact account) {
        account.setPacket(CommandSet.zeroPair, 2);
        account.loggedIn = false;
    }

    /** Drops the authorisation requests and invitations of the account that still wait for the user. */
    public static void clearPendingFor(Contact account) {
        synchronized (pending) {
            // Keys are collected first and removed after the enumeration, so the table does not
            // change under the running Enumeration.
            Vector keys = new Vector();
            for (Enumeration e = pending.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                // Identity match: only tasks of this very account object are dropped.
                if (((Message2) pending.get(key)).contact == account) {
                    keys.addElement(key);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                pending.remove(keys.elementAt(i));
            }
        }
    }

    /** The conversation has been seen: its unread count is cleared. */
    public static void markChatRead(String key, Contact account) {
        ChatTranscript transcript = account.getConnection().getConversation(key);
        // A conversation that does not exist is left alone.
        if (transcript != null) {
            transcript.pendingCount = 0;
        }
    }

    /** The chat no longer waits for an answer to an invitation. */
    public final void detachChat(ChatTranscript transcript) {
        if (transcript != null && transcript.title != null) {
            pending.remove(transcript.title);
            this.pendingTransfers.remove(transcript.title);
        }
    }

    public final Message2 getPending(String key) {
        return (Message2) pending.get(key);
    }

    public final void removePending(String key) {
        pending.remove(key);
    }

    public final void removePendingMessage(Message2 message) {
        synchronized (pending) {
            for (Enumeration e = pending.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                // Only the first entry holding this message is removed; returning at once keeps
                // the enumeration from going on after the table changed.
                if (pending.get(key) == message) {
                    pending.remove(key);
                    return;
                }
            }
        }
    }

    // --- queueing ---

    /** Queues a request whose outcome nobody waits for. */
    public final void send(Message2 message) {
        if (message == null) {
            return;
        }
        // A request sent this way is never put in watched, so its failure is never shown to the
        // user.
        message.requeue = false;
        this.service.addTask(message);
    }

    /** Queues a request; a failure is reported to the user when the reply comes. */
    public final void sendAndWait(Message2 message) {
        if (message == null) {
            return;
        }
        message.requeue = true;
        // It goes into watched before it is queued, so the worker thread already finds it there if
        // the reply comes back at once.
        this.watched.addElement(message);
        this.service.addTask(message);
    }

    /** The message was not sent after all: it is taken out of the queue. */
    public final void discard(Message2 message) {
        if (message != null) {
            // Cancelling and removing it from watched and pending together means nothing reports
            // or waits for it afterwards.
            message.cancel();
            this.watched.removeElement(message);
            removePendingMessage(message);
        }
    }

    public final void sendRequest(int type, Contact account) {
        this.sendAndWait(MessengerService.createTaskOfType(type, account.maxEntries, account));
    }

    /** Queues the request unless one of that type is already waiting for the account. */
    public final void sendOnce(int type, Contact account) {
        Vector tasks = MessengerService.getTasks(this.service);
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Message2 task = (Message2) tasks.elementAt(i);
                // Only unfinished tasks of the same type and the same account object count; a
                // finished one does not stop a new request.
                if (task.type == type && task.contact == account && !task.isFinished()) {
                    return;
                }
            }
        }
        this.sendRequest(type, account);
    }

    /** Cancels the queued requests of the account with the given protocol key that have not gone out. */
    public final void cancelTimedRequest(String protocol) {
        Vector tasks = MessengerService.getTasks(this.service);
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Message2 task = (Message2) tasks.elementAt(i);
                // Only tasks still in STATE_QUEUED are cancelled; those already sent are not
                // touched.
                if (task.contact != null && task.contact.isProtocol(protocol) && task.state == Message2.STATE_QUEUED) {
                    task.cancel();
                }
            }
        }
    }

    /** Sends the account's queued requests again, e.g. after the user agreed to go online. */
    public final void trySend(Contact account) {
        this.service.unblockContact(account);
        // An account with a bad header is only unblocked; nothing is queued for it.
        if (!account.hasBadHeader()) {
            this.queueLogin(account);
        }
    }

    // --- login ---

    /**
     * Logs the account in as user with password; the rest of the sequence (capabilities,
     * services, lists, presence) follows the replies.
     */
    public final void beginLogin(String user, byte password[], Contact account) {
        this.service.unblockContact(account);
        // The old session and the account's unanswered requests and invitations are dropped before
        // a new login goes out.
        resetSession(account);
        clearPendingFor(account);
        MsnPayloadWriter login = (MsnPayloadWriter) MessengerService.createTaskOfType(285, account.maxEntries, account);
        login.contactAddress = user;
        login.password = Message2.decodeText(password, password.length).toCharArray();
        login.clientId = account.clientId;
        login.clientInfo = account.protocol;
        login.authScheme = account.maxLength;
        // The clear-text login is one step; the digest logins first ask for the server's nonce.
        login.stage = login.authScheme == 0 ? 1 : 2;
        if (account.isProtocol("msn") && !Utils.isEmpty(account.secondaryServer)) {
            // The msn form's presence picker (handleLoginCommand) is the presence to log in with.
            account.presence = account.secondaryServer;
        }
        login.presenceStatus = account.presence;
        login.presenceLabel = account.presence;
        // A status chosen earlier (by sendStatus or queueLogin) is kept; 9 is only the default,
        // and listsReply publishes it once the lists arrive.
        if (loginStatus.get(account) == null) {
            loginStatus.put(account, new Integer(9));
        }
        // Code 2 marks a login in progress; handleResult does not lower it to 1 when unsent tasks
        // come back.
        account.setStatusCode((byte) 2);
        this.sendAndWait(login);
    }

    /**
     * An account that still has its session: fetches the lists and presence again and publishes
     * the user's status.
     */
    public final void queueLogin(Contact account) {
        // A connected account keeps its current status code as the target; an unconnected one gets
        // 9.
        if (loginStatus.get(account) == null) {
            loginStatus.put(account, new Integer(account.isConnected() ? account.statusCode : 9));
        }
        // The 1040 reply fetches each list, and each list then asks for its members' presence.
        this.sendRequest(1040, account);
        this.sendRequest(1547, account);
        this.service.exitBulkMode();
    }

    // --- presence ---

    /**
     * The UpdatePresence request for status 9 online, 10 away, 11 busy, 12 invisible or 13 idle.
     */
    public final Message2 buildStatusMessage(int status, Contact account) {
        Message2 message = MessengerService.createTaskOfType(1052, account.maxEntries, account);
        // Any status other than 10, 11 and 13 takes the default presence state, so 9 and 12 send
        // the same value and differ only in acceptFlag.
        switch (status) {
        case 10:
        case 13:
            message.presenceState = 0x70;
            break;
        case 11:
            message.presenceState = 0x64;
            break;
        default:
            message.presenceState = 0x5f;
            break;
        }
        // acceptFlag false sends OnlineStatus T; invisible sends F.
        message.acceptFlag = status == 12;
        // The account's status message goes along (the callers set it, or clear it to null for
        // invisible); a caller may replace it with setText.
        message.setText(account.statusMessage, false);
        return message;
    }

    public final void sendStatus(int status, Contact account) {
        // Stored even when the account is not connected, so listsReply publishes it after the next
        // login.
        loginStatus.put(account, new Integer(status));
        Message2 message = this.buildStatusMessage(status, account);
        // A signed-in account shows the new status at once; otherwise it is taken at the next login.
        if (account.isConnected()) {
            account.setStatusCode((byte) status);
        }
        this.sendAndWait(message);
    }

    /** Answers an authorisation request: accept lets userId see the user's presence. */
    public final void setWaiting(boolean accept, String userId, Contact account) {
        Message2 answer = MessengerService.createTaskOfType(1050, account.maxEntries, account);
        answer.subjectAddress = userId;
        answer.blocked = accept;
        this.send(answer);
        // Removed by userId whether or not an entry was waiting.
        pending.remove(userId);
    }

    /**
     * Asks again for the presence of the contacts that have not authorised the user yet: of every
     * list (they are fetched and subscribed again), or of one contact.
     */
    public final void resendRequest(Contact account) {
        this.sendRequest(1040, account);
    }

    public final void resendRequest(Contact account, String userId) {
        Message2 subscribe = MessengerService.createTaskOfType(1053, account.maxEntries, account);
        subscribe.contactAddress = userId;
        this.sendAndWait(subscribe);
    }

    // --- messages and invitations ---

    public final void sendMessage(String text, String from, String to, Contact account, boolean file) {
        this.sendChatMessage(text, from, to, account, file);
    }

    /** A text message from the user (from) to the contact to. */
    public final void sendChatMessage(String text, String from, String to, Contact account, boolean file) {
        Message2 message = MessengerService.createTaskOfType(1559, account.maxEntries, account);
        message.sender = from;
        message.recipient = to;
        message.contentType = "text/plain";
        message.contentEncoding = 22;
        message.messageText = text;
        message.messageBytes = Message2.encodeText(text);
        // The first two bytes of encodeText's output are its length prefix; contentLength counts
        // only the text bytes after them.
        message.contentLength = message.messageBytes.length - 2;
        this.sendAndWait(message);
    }

    /**
     * A picture or file: an Invite-Request announces it (msn), then SendMessage carries it as
     * Base64.
     */
    public final void sendImage(byte data[], String from, String to, String contentType, Contact account, String fileName, String inviteId) {
        Message2 message = MessengerService.createTaskOfType(1559, account.maxEntries, account);
        message.sender = from;
        message.recipient = to;
        message.contentType = contentType;
        message.contentEncoding = 7;
        message.fileName = fileName;
        message.messageBytes = Base64.encode(data);
        // The length counts the Base64 bytes, with no prefix: every 3 bytes of data become 4.
        message.contentLength = message.messageBytes.length;
        message.inviteId = inviteId;
        if (inviteId != null) {
            // The entry stays per recipient until the chat is detached or the invite is declined
            // (result 279).
            this.pendingTransfers.put(to, Message2.encodeText(inviteId));
        }
        this.sendAndWait(message);
    }

    /** Answers an invitation from requester. */
    public final void replyToRequest(boolean accept, String requester) {
        // A second answer, or one to an unknown requester, finds nothing and sends nothing.
        Message2 invite = (Message2) pending.remove(requester);
        if (invite == null) {
            return;
        }
        // The answer goes out through the invite's own account.
        Message2 answer = MessengerService.createTaskOfType(282, invite.contact.maxEntries, invite.contact);
        answer.inviteIdBytes = Message2.encodeText(invite.inviteId);
        answer.acceptInvite = accept;
        answer.contactAddress = invite.contactAddress;
        answer.recipient = invite.recipient;
        answer.groupAddress = invite.groupAddress;
        this.send(answer);
    }

    /** The user turned the invitation down: it is answered with a refusal. */
    public final void handleDeclined(Message2 invite) {
        // The invite is put back only so replyToRequest finds it; replyToRequest removes it again
        // at once.
        String key = invite.contactAddress != null ? Message2.stripAddress(invite.contactAddress) : invite.target;
        if (key != null) {
            pending.put(key, invite);
            this.replyToRequest(false, key);
        }
    }

    // --- results ---

    private void handleResult(Message2 task) {
        // It is removed before any early return, so a task never stays in watched once its result
        // is taken; reported tells whether its failure may be shown.
        boolean reported = this.watched.removeElement(task);
        Contact account = task.contact;
        // A task without an account, or with status -12, has no effect and is never reported.
        if (account == null || task.status == -12) {
            return;
        }
        if (!task.isFinished() && task.status == 0) {
            // It could not go out: the account has no session (any more).
            if (account.statusCode != 2 && !account.hasBadHeader()) {
                account.setStatusCode((byte) 1);
            }
            return;
        }
        // 600, 601 and 604 mean the session is gone (the test server answers a poll for an unknown
        // session with 604); every 272 result and every 287 result reaching this point count the
        // same.
        if (task.status == 600 || task.status == 601 || task.status == 604 || task.type == 272
                || (task.type == 287 && task.status != -12)) {
            this.loggedOut(account);
            return;
        }
        switch (task.type) {
        case 285:
            this.loginReply(task, account);
            return;
        case 268:
            if (task.status == 0 && this.service.transports != null && this.service.transports.indexOf("STCP") >= 0
                    && account.host != null && account.host.lastIndexOf(':') > "socket://".length()) {
                this.service.openChatSession(account);
            }
            return;
        case 1040:
            this.listsReply(task, account);
            return;
        case 1046:
            this.listReply(task, account);
            return;
        case 1037:
            // A deleted group (AppContext2.openSettings) leaves the account's contact list.
            if (task.status == 0) {
                account.getMessageList(false).removeGroup(task.targetAddress);
                return;
            }
            // A failed delete falls through to the failure report.
            break;
        case 1042:
        case 1051:
            this.presenceReply(task, account);
            return;
        case 1557:
        case 1552:
        case 1556:
            this.newMessage(task, account);
            return;
        case 1049:
        case 281:
            // A request or invitation without a contactAddress is dropped without a prompt.
            if (task.contactAddress != null) {
                task.target = Message2.stripAddress(task.contactAddress);
                task.messageKey = task.target;
                // A newer request from the same sender replaces the older one under the same key.
                pending.put(task.target, task);
                if (task.type == 1049) {
                    // The user decides on the authorisation request: accept, add, block.
                    this.controller.showMessageMenu(task.target, task);
                } else {
                    // An invitation: the user accepts or declines it (alert 1002).
                    this.controller.showInvitation(task.target);
                }
            }
            return;
        case 279:
            // A declined transfer forgets the invite id kept for that chat.
            if (!task.acceptInvite && task.contactAddress != null) {
                this.pendingTransfers.remove(Message2.stripAddress(task.contactAddress));
            }
            return;
        case 1052:
            // A saved profile (AppContext2.handleProfileCommand): the account keeps the name it now
            // shows to others; the profile screen shows it and the account settings store it.
            if (task.profileUpdate && task.status == 0 && task.nickname != null) {
                account.nickname = task.nickname;
            }
            // A failed 1052 falls through to the failure report.
            break;
        default:
            break;
        }
        // Only tasks queued with sendAndWait that failed with a real status are reported.
        if (reported && task.status != 0 && task.status != -12) {
            this.reportFailure(task, account);
        }
    }

    private void loginReply(Message2 task, Contact account) {
        if (task.status != 0) {
            account.setStatusCode((byte) 1);
            account.loggedIn = false;
            // The next time the service is opened it shows the login form, not the stored login.
            account.visible = true;
            this.reportFailure(task, account);
            // Back to the login form (openContact, as visible is set).
            this.controller.openContact(account);
            if (task.status == 490) {
                // The server offers a newer version (read into UpgradeInfo / Settings): the notice,
                // over the login form, where its Later goes back.
                this.controller.showStartupNotices();
            } else {
                // The form's own failure text (AppContext2.handleLoginCommand).
                this.controller.alertManager.showText(this.controller.stringTable.getValue(347) + " "
                        + this.controller.getLocalizedString(85, account), 0x7fffffffL, 200);
            }
            return;
        }
        if (task.stage == 2) {
            // The nonce came back: the second step sends the digest.
            task.stage = 1;
            // The stage is set first, so the next reply of this same task takes the success path
            // below; the task is then reset and queued again.
            task.nextPacket();
            task.retry();
            // sendAndWait puts the task back into watched, which handleResult emptied.
            this.sendAndWait(task);
            return;
        }
        account.loggedIn = true;
        account.setStatusCode((byte) 3);
        if (!Utils.isEmpty(account.loginName)) {
            // A login from the form goes into its saved-login slot (and the settings store).
            AppContext2.markRead(account);
        }
        // After a successful login, 268 (which may open the chat session) and 302 go out, then the
        // lists and presence through queueLogin.
        this.sendRequest(268, account);
        this.sendRequest(302, account);
        this.queueLogin(account);
    }

    /** The ids of the account's contact lists: each list is fetched with its members. */
    private void listsReply(Message2 task, Contact account) {
        if (task.status != 0) {
            this.reportFailure(task, account);
            return;
        }
        // The default list is the account's note (kept in the text table; the msn add form's group).
        if (!Utils.isEmpty(account.defaultGroup)) {
            account.updateNote(account.defaultGroup);
        }
        // Each list id gets one 1046 fetch; with no ids nothing is fetched, but the status is
        // still published.
        for (int i = 0; i < task.aliases.size(); i++) {
            Message2 fetch = MessengerService.createTaskOfType(1046, account.maxEntries, account);
            fetch.targetAddress = (String) task.aliases.elementAt(i);
            this.sendAndWait(fetch);
        }
        Integer status = (Integer) loginStatus.get(account);
        int wanted = status == null ? 9 : status.intValue();
        // The status goes out to the server before the local status code changes.
        this.sendAndWait(this.buildStatusMessage(wanted, account));
        account.setStatusCode((byte) wanted);
        // The settings record keeps the session with its status, so the next start resumes it
        // (loadAccountSettings restores the session packet with a status of 9 or more).
        AppContext2.isOnline(account);
    }

    /** One contact list with its members: they go into the account's groups, then their presence is asked for. */
    private void listReply(Message2 task, Contact account) {
        // Only a plain list reply is applied: one with a list id, no single contact and no list of
        // ids. Other 1046 replies only report a failure.
        if (task.targetAddress == null || task.contactAddress != null || task.targetAddresses != null) {
            if (task.status != 0) {
                this.reportFailure(task, account);
            }
            return;
        }
        ContactGroups groups = account.getMessageList(false);
        String name = task.listIdText;
        if (Utils.isEmpty(name)) {
            name = Message2.stripAddress(task.targetAddress);
            int slash = name.indexOf('/');
            int at = name.indexOf('@');
            // For a stripped "lists/Work@host", slash is 5 and '@' is 10, giving "Work". Without a
            // '/', the name starts at 0; with no '@', or an '@' before the '/', it runs to the
            // end.
            name = name.substring(slash + 1, at > slash ? at : name.length());
        }
        // Groups are keyed by the list id the requests name (add, remove, delete); the list's
        // display name is what the contact list shows.
        EntryTable group = groups.addGroup(task.targetAddress);
        group.setAlias(name);
        for (int i = 0; i < task.contactNames.size(); i++) {
            String userId = Message2.stripAddress((String) task.contactNames.elementAt(i));
            String nick = i < task.contactIds.size() ? (String) task.contactIds.elementAt(i) : "";
            // Members already in the group keep their entry and name; a missing or empty nick
            // falls back to the user id.
            if (group.getEntry(userId) == null) {
                group.addEntry(userId, Utils.isEmpty(nick) ? userId : nick, -1);
            }
        }
        Message2 presence = MessengerService.createTaskOfType(1042, account.maxEntries, account);
        presence.groupAddress = task.targetAddress;
        // The presence reply is applied, but a failure of it is not reported.
        this.service.addTask(presence);
        Message2 subscribe = MessengerService.createTaskOfType(1053, account.maxEntries, account);
        subscribe.groupAddress = task.targetAddress;
        this.send(subscribe);
    }

    private void presenceReply(Message2 task, Contact account) {
        ContactGroups groups = account.getMessageList(false);
        for (int i = 0; i < task.contactEntries.size(); i++) {
            groups.updatePresence((ContactEntry) task.contactEntries.elementAt(i));
        }
    }

    private void newMessage(Message2 task, Contact account) {
        // Results 415 and 410, and messages without a sender, add nothing.
        if (task.sender == null || task.status == 415 || task.status == 410) {
            return;
        }
        String from = Message2.stripAddress(task.sender);
        ConversationStore conversations = account.getConnection();
        // An attachment wins over text; a message with neither adds nothing.
        if (task.attachment != null) {
            conversations.addImage(from, task.attachment, account);
        } else if (task.messageText != null) {
            conversations.addMessage(from, task.messageText, true);
        }
    }

    private void loggedOut(Contact account) {
        // The account is blocked after its session and chat session end; only trySend or
        // beginLogin unblock it.
        resetSession(account);
        account.setStatusCode((byte) 1);
        this.service.closeChatSession(account);
        this.service.blockContact(account);
        // The session is over: the service's lists and chats are closed and its login shown again.
        this.controller.closeChat(account);
    }

    private void reportFailure(Message2 task, Contact account) {
        String text = task.resultDescription;
        if (Utils.isEmpty(text)) {
            // A failure without a description shows its numeric status, such as "409".
            text = String.valueOf(task.status);
        }
        HeaderView.getInstance().showMessage(text, account);
    }
}
