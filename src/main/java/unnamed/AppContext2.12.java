package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * Command handling for the account picker, login, contact list, add-contact, alias and move
 * screens. Each handle method returns true only for a command it leaves unhandled, and false once
 * it has acted on one.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    private static ListItem2 defaultStore;
    private ItemMenuScreen chatMenu;
    private ImageListMenu commandQueue;
    private ItemMenuScreen addScreen;
    public boolean busy = false;
    public String pendingText = null;
    public String pendingLabel = null;
    private TextBox messageBox;
    private ItemMenuScreen alertForm;
    public GridPickerCanvas baseScreen;
    public static ArrowBar appLabels;
    public CheckableItem autoLogin;
    public boolean alertsEnabled = true;
    public CheckableItem cancelIcon;
    public CheckableItem bannerItem;
    private ItemMenuScreen mainMenu;
    private ItemMenuScreen backScreen;
    private ItemMenuScreen accountMenu;
    private static ListItem2 bigFont;
    private static ListItem2 fontCache;
    private CheckableItem alertItem;
    public MenuCommand lastCommand;
    private InputField inputField2;
    private InputField bannerPanel;
    private ImageListMenu contactList;
    private InputField chatScreen;
    public ImageListMenu accountList;
    private ImageListMenu backAction;
    private ListItem2 defaultField;
    private InputField customInput = null;
    public ContactListScreen chatList;
    public ContactGroups contactStore;
    public AppContext navigator;
    public ResourceLoader stringTable;
    public ConversationStore activeSession;
    public ConversationItem chatView;
    private HeaderView notifier;
    public Splash alertManager;
    public Contact currentAccount;
    public MessengerService chatStore;
    public MessageDispatcher messageSender;
    private Vector accounts2;
    private Vector contacts;
    public Vector contactItems = null;
    public boolean needsRefresh = true;
    public AppContext2 self = this;
    private CommandMenu alertBox;
    private ItemMenuScreen accountForm;
    private InputField aboutDetail;
    private ItemMenuScreen aboutForm;
    private InputField aboutField;
    private InputField aliasInput;
    private InputField avatarField = null;
    public String currentLabel = null;
    public boolean allowAutoSave;
    public boolean forceReconnect = false;
    public Object currentTarget;
    private boolean archiveLoaded;
    private boolean closing2 = false;
    private ContactEntry accountInfo;

    /**
     * Account picker. Select and cancel toggle the highlighted row, done finishes the screen, and
     * ok stores which accounts are checked. Any other command returns true. Every path that does
     * not return early ends by resetting the soft key to match the highlighted row.
     */
    private boolean handleListCommand(Command command) {
        boolean passOn = false;
        if (command == DialogCommands.runTestCommand) {
            boolean[] aflag = baseScreen.checkStates;
            // A checked row on a screen that is not expanded gets the cancel command labelled with
            // string 622. Any other row gets the select command labelled with string 617.
            if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
                DialogCommands.cancelCommand.setLabel(stringTable.getValue(622));
                baseScreen.setCommand(self, DialogCommands.cancelCommand);
            } else {
                DialogCommands.selectCommand.setLabel(stringTable.getValue(617));
                baseScreen.setCommand(self, DialogCommands.selectCommand);
            }
        } else if (command == DialogCommands.testCommand) {
            int selected = baseScreen.getSelectedIndex();
            boolean[] aflag = baseScreen.checkStates;
            Contact contact = null;
            if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
                DialogCommands.cancelCommand.setLabel(stringTable.getValue(622));
                baseScreen.setCommand(self, DialogCommands.cancelCommand);
            } else {
                DialogCommands.selectCommand.setLabel(stringTable.getValue(617));
                baseScreen.setCommand(self, DialogCommands.selectCommand);
            }
            // an unchecked account whose status is not 1 is checked again with a notice
            if (!aflag[selected]) {
                // checkStates may index past accounts2. Such a row leaves contact null and is left
                // as it is.
                if (selected < accounts2.size()) {
                    contact = (Contact) accounts2.elementAt(selected);
                }
                if (contact != null && contact.status != 1) {
                    alertManager.showAnimatedText(stringTable.getValue(345), 3000L, 200, 0);
                    baseScreen.setChecked(selected, true);
                }
            }
        } else if (command != DialogCommands.okCommand && command != DialogCommands.selectCommand
                && command != DialogCommands.cancelCommand) {
            if (command == DialogCommands.doneCommand) {
                baseScreen.finish();
                return false;
            }
            passOn = true;
        } else {
            if (command == DialogCommands.selectCommand || command == DialogCommands.cancelCommand) {
                baseScreen.toggleCurrent();
                return false;
            }
            boolean[] aflag = baseScreen.checkStates;
            // at least one account has to stay checked
            for (int iflag = 0; iflag < aflag.length && !aflag[iflag]; iflag++) {
                if (iflag == aflag.length - 1) {
                    alertManager.showAnimatedText(stringTable.getValue(340), 3000L, 200, 0);
                    ((ListScreen) baseScreen).cursor = 0;
                    return false;
                }
            }

            // contacts is rebuilt from nothing in accounts2 order, so afterwards it holds exactly
            // the checked accounts.
            contacts.removeAllElements();

            int itemCount = accounts2.size();
            for (int i = 0; i < itemCount; i++) {
                Contact c = (Contact) accounts2.elementAt(i);
                // checkStates must have at least accounts2.size() entries, because both are read
                // with the same index.
                c.loaded = aflag[i];
                if (c.loaded) {
                    contacts.addElement(c);
                }
                // The flag is written for every account, checked or not, so an unchecked account
                // is stored as "0". Its key is countMessages(c) plus 51.
                stringTable.setKeyAt(countMessages(c) + 51, c.loaded ? "1" : "0");
            }

            // The first-launch flag is cleared only when at least one account counts for login.
            // saveAll below runs either way.
            if (getLoginAccountCount() > 0) {
                refreshAccounts(false);
                stringTable.setText("IS_CLIENT_LAUNCHED_FIRST_TIME", "0");
                selectContact();
            }
            stringTable.saveAll();
        }
        boolean[] aflag = baseScreen.checkStates;
        if (!baseScreen.expanded && aflag[baseScreen.getSelectedIndex()]) {
            DialogCommands.cancelCommand.setLabel(stringTable.getValue(622));
            baseScreen.setCommand(self, DialogCommands.cancelCommand);
        } else {
            DialogCommands.selectCommand.setLabel(stringTable.getValue(617));
            baseScreen.setCommand(self, DialogCommands.selectCommand);
        }
        return passOn;
    }

    private boolean handleLoginCommand(Command command) {
        // When forceReconnect is set, login and resume skip this branch. They then fall through to
        // the return true below, so they are passed on unhandled.
        if (command != CommandSet.loginCommand && command != CommandSet.resumeCommand || forceReconnect) {
            if (command != DialogCommands.nextCommand && command != DialogCommands.backCommand) {
                if (command == DialogCommands.clearCommand) {
                    MenuCommand.clearInput();
                } else {
                    if (command != CommandSet.confirmCommand) {
                        return true;
                    }
                    showConfirmAlert();
                }
            } else {
                // Back and next open the account menu if any saved name of the account is
                // non-blank. Otherwise they open the main menu over the picker.
                String[] params = currentAccount.names;
                for (int pi = 0; pi < params.length; pi++) {
                    if (params[pi] != null && params[pi].trim().length() > 0) {
                        showAccountMenu(currentAccount, false);
                        return false;
                    }
                }

                buildMainMenu();
                navigator.pushScreen(baseScreen);
            }
        } else {
            if (command == CommandSet.loginCommand && currentAccount.selectedIndex != 1038) {
                currentAccount.selectedIndex = 1002;
            }
            appLabels.active = true;

            String loginName = "";
            loginName = bannerPanel.getText().trim();

            // Both rejection alerts below start with string 347. A login attempt appends string
            // 85, and a resume appends string 363.
            StringBuffer stringbuffer = new StringBuffer(stringTable
                    .getValue(347));
            if (command == CommandSet.loginCommand) {
                stringbuffer.append(" ").append(getLocalizedString(85,
                        currentAccount));
            } else {
                stringbuffer.append(" ").append(stringTable.getValue(363));
            }

            // On msn, ovi and gta a non-empty login needs an '@' that is neither first nor last.
            // "a@b" passes, while "ab", "@b" and "a@" are rejected. An empty login skips this
            // check and is rejected by the emptiness test further down.
            if ((currentAccount.isProtocol("msn")
                    || currentAccount.isProtocol("ovi") || currentAccount
                    .isProtocol("gta"))
                    && !Utils.isEmpty(loginName)
                    && (loginName.trim().indexOf("@") <= 0 || (loginName.trim()
                    .indexOf("@") == loginName.trim().length() - 1))) {

                alertManager.showText(stringbuffer.toString(), 0x7fffffffL, 200);
                return false;
            }
            String password = "";
            password = inputField2.getText();

            // The credentials are stored on the account before the emptiness and duplicate checks.
            // A rejected attempt therefore still leaves them in currentAccount.
            currentAccount.loginName = loginName;
            currentAccount.password = password;
            currentAccount.savedLoginName = loginName;
            currentAccount.savedPassword = password;
            // Only msn, gta and ovi get serverInfo set here. Other protocols keep their current
            // value.
            if (currentAccount.isProtocol("msn")) {
                currentAccount.serverInfo = fontCache.getValue();
            } else if (currentAccount.isProtocol("gta")) {
                currentAccount.serverInfo = bigFont.getValue();
            } else if (currentAccount.isProtocol("ovi")) {
                currentAccount.serverInfo = getLocalizedString(71, currentAccount);
            }

            // An empty login always fails. An empty password fails a login, and fails a resume
            // only when autoLogin is checked. A failure also unchecks cancelIcon and turns
            // savePassword off.
            if (Utils.isEmpty(loginName)
                    || (Utils.isEmpty(password)
                    && (command != CommandSet.resumeCommand || (command == CommandSet.resumeCommand
                    && autoLogin.checked)))) {
                stringbuffer = stringbuffer
                        .append("");
                String alertStr = stringbuffer.toString();

                alertManager.showText(alertStr, 0x7fffffffL, 200);
                cancelIcon.checked = false;
                currentAccount.savePassword = false;
                return false;
            }
            if (currentAccount.isDuplicateLogin(loginName)) {
                alertManager.showAnimatedText(stringTable.getValue(344),
                        0x7fffffffL, 1056, 0);
                return false;
            }
            // a different login drops the cached profile
            if (!currentAccount.userId
                    .equals(loginName)) {
                currentAccount.displayName = null;
                currentAccount.statusMessage = null;
                currentAccount.profileInfo = null;
                currentAccount.avatarData = null;
                // The stored profile record, keyed by protocol plus "myprofile", is overwritten
                // with null together with the cached fields. userId must not be null for the
                // comparison above.
                saveRecordBytes(currentAccount.protocol + "myprofile",
                        (byte[]) null);
            }

            if (currentAccount.isProtocol("msn")) {
                currentAccount.secondaryServer = defaultStore
                        .getValue();
                String oldAccount = currentAccount.userId;
                String newAccount = appendDomainIfMissing(loginName);
                // The session is kept only when userId equals the domain-completed login both as
                // stored and with its own domain appended, and the account is logged in. In every
                // other case the session is cleared, and the account is validated after the screen
                // change or send.
                if (!Utils.areEqual(appendDomainIfMissing(oldAccount),
                        newAccount)
                        || !Utils
                        .areEqual(oldAccount, newAccount)
                        || !currentAccount.loggedIn) {

                    clearSession();
                    if (command == CommandSet.resumeCommand) {

                        pushIndex(1);

                        navigator.pushScreen(backAction);
                    } else {
                        trySend();
                    }
                    validateAccount(currentAccount);

                } else {
                    if (command == CommandSet.resumeCommand) {

                        pushIndex(1);

                        navigator.pushScreen(backAction);

                    } else {
                        trySend();
                    }

                }
            } else {
                if (command == CommandSet.resumeCommand) {
                    // On aim and icq a resume starts with savedStatus when cancelIcon is checked,
                    // and with -1 otherwise.
                    if (currentAccount.isProtocol("aim")
                            || currentAccount.isProtocol("icq")) {
                        currentAccount.initialStatus = cancelIcon.checked ? currentAccount.savedStatus
                                : -1;
                    }

                    pushIndex(1);

                    navigator.pushScreen(backAction);

                } else {
                    trySend();
                }
            }
        }
        return false;
    }

    /**
     * Contact-list commands. This returns true only from the custom status branch at the end, when
     * the command is not one of the account's custom statuses.
     */
    private boolean handleBack(Command command) {
        if (command == DialogCommands.backCommand) {
            // With a bad header, the account is marked with status 2 while chatStore has an active
            // task for it, and the message is delivered otherwise. Without a bad header the chat
            // is closed.
            chatStore.blockContact(currentAccount);
            if (currentAccount.hasBadHeader()) {
                if (chatStore.hasActiveTask(currentAccount))
                    currentAccount.setStatusCode((byte) 2);
                else
                    deliverMessage(currentAccount);
            } else {
                closeChat(currentAccount);
            }
            currentAccount.requested = false;
            if (alertsEnabled) {
                Settings.localeTag = Settings.appTitle;
            }
            return false;
        }
        // There is no return here, so this command continues into the selection lookup and the
        // final default branch below.
        if (command == CommandSet.closeChatCommand) {
            chatStore.blockContact(currentAccount);
            closeChat(currentAccount);
        }
        if (command == CommandSet.resetAlertCommand) {
            resetAlert();
            return false;
        }
        // The selection is resolved once for all branches below. entry is set only for a
        // ContactEntry row. name is its path, or the row itself when the row is a String, and null
        // otherwise. The branches that call entry methods need a contact row selected.
        int index = chatList.getSelectedIndex();
        Object customElement;
        String name;
        ContactEntry entry = null;
        customElement = contactStore.getItem(index);
        name = null;
        if (ContactGroups.isEntry(customElement)) {
            name = (entry = (ContactEntry) customElement).path;
        } else if (customElement instanceof String) {
            name = (String) customElement;
        }

        if (command == CommandSet.callCommand) {
            Vector vector;
            String displayName = null;
            String key = null;
            currentTarget = navigator.currentScreen;
            index = chatList.getSelectedIndex();
            customElement = contactStore.getItem(index);
            if (ContactGroups.isEntry(customElement)) {
                accountInfo = (ContactEntry) customElement;
                displayName = accountInfo.getDisplayName();
                key = accountInfo.path;
            }

            vector = LinkStore.current().getEntryAttributes(key);
            String displayName1 = LinkStore.getInstance().getValueFor(key);

            LinkStore.getInstance();
            // While LinkStore.isUnique is set, notice 559 is shown instead of calling. The flag is
            // cleared at the same time, so the next call goes ahead.
            if (LinkStore.isUnique) {
                String message = stringTable
                        .getValue(559);
                //replace %U with user name
                message = ResourceLoader.replaceAll(message, "%U", displayName1);
                alertManager.showAnimatedText(message, 0x7fffffffL,
                        1039, 1);
                LinkStore.getInstance();
                LinkStore.isUnique = false;
                return false;
            }


            // One attribute is dialled directly, and several open a choice list. An empty list
            // shows string 360. A null list shows string 558 with the contact's display name.
            if (vector != null) {
                int i = vector.size();
                if (i > 0) {
                    if (i == 1) {
                        Object obj1 = vector.elementAt(0);
                        dialPhone(obj1.toString());
                    } else {
                        accountList = null;
                        showChoiceList(vector, displayName1);
                    }
                } else {
                    alertManager.showAnimatedText(stringTable
                            .getValue(360), 0x7fffffffL,
                            1038, 0);
                }
            } else {
                String alertBoxText = stringTable
                        .getValue(558);
                //replace %U with user name
                alertBoxText = ResourceLoader.replaceAll(alertBoxText, "%U", displayName);
                alertManager.showAnimatedText(alertBoxText, 0x7fffffffL, 1035, 1);
            }

        } else if (command == CommandSet.chatCommand) {
            if (name == null) {
                showIdForm();
            } else {
                boolean allowChat = true;
                if (currentAccount.isProtocol("msn")) {
                    // no chat with oneself on MSN
                    String ownName = appendDomainIfMissing(currentAccount.loginName);
                    if (ownName.equals(name) || entry.blocked) {
                        allowChat = false;
                    }
                }
                if (allowChat) {
                    onCommand(CommandSet.chatCommand, name);
                }
            }
        } else if (command == CommandSet.addContactCommand) {

            showIdForm();

        } else if (command == CommandSet.contactActionCommand) {
            onCommand(CommandSet.contactActionCommand, name);
            lastCommand = CommandSet.contactActionCommand;
        } else if (command == CommandSet.contactOptionCommand) {
            onCommand(CommandSet.contactOptionCommand, name);
            lastCommand = CommandSet.contactOptionCommand;
        } else if (command == CommandSet.openChatCommand) {
            archiveLoaded = false;
            showChatForm(entry.getDisplayName(), true);
            currentLabel = name;
        } else if (command == CommandSet.refreshCommand
                || command == CommandSet.refreshAllCommand) {
            chatList.resetGroups();
            chatList.rebuild();

        } else if (command == CommandSet.toggleGroupCommand) {
            chatList.toggleGroup();

        } else if (command == CommandSet.status12Command) {
            // statusMessage is null when status 12 is sent, whatever it held before.
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = null;
            messageSender.sendStatus(12, currentAccount);
        } else if (command == CommandSet.status10Command) {
            String status = CommandSet.status10Command.label;
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            messageSender.sendStatus(10, currentAccount);

        } else if (command == CommandSet.status11Command) {
            int defaultStatus = 0;

            // The status code is set locally before sending. Every protocol ends up sending an
            // empty text, because statusMessage is reset to "" and that text is set after the yah
            // and gta override.
            currentAccount.setStatusCode((byte) 11);
            needsRefresh = true;
            OutgoingMessage statusMsg = messageSender
                    .buildStatusMessage(11, currentAccount);
            if (currentAccount.isProtocol("yah")
                    || currentAccount.isProtocol("gta")) {
                statusMsg.setText("", false);
            }
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = "";
            statusMsg.setText(currentAccount.statusMessage, false);
            messageSender.send(statusMsg);
        } else if (command == CommandSet.status13Command) {
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            messageSender.sendStatus(13, currentAccount);

        } else if (command == CommandSet.status9Command) {
            int defaultStatus = 0;

            currentAccount.setStatusCode((byte) 9);
            needsRefresh = true;
            OutgoingMessage statusMsg = messageSender
                    .buildStatusMessage(9, currentAccount);
            if (currentAccount.isProtocol("yah")
                    || currentAccount.isProtocol("gta")) {
                statusMsg.setText("", false);
            }
            if (currentAccount.statusMessage == null) {
                currentAccount.statusMessage = "";
            }
            currentAccount.statusMessage = "";
            statusMsg.setText(currentAccount.statusMessage, false);
            messageSender.send(statusMsg);
        } else if (command == CommandSet.addCommand) {

            // When the add label equals localized string 61, the setting is saved with no contact
            // name.
            if (CommandSet.addCommand.label.equals(getLocalizedString(61,
                    currentAccount))) {
                saveSetting(null, null);
            } else {
                saveSetting(name, null);
            }

        } else if (command == CommandSet.removeContactCommand) {
            // The contact list stops taking input while the confirmation is shown. The
            // confirmation offers remove, relabelled with string 600, and back.
            alertManager.clearCommands();
            chatList.inputEnabled = false;
            String nickname = entry.getDisplayName();
            String alertBoxTitle = ResourceLoader.replaceAll(stringTable.getValue(549), "%U", nickname);
            CommandSet.removeContactCommand.setLabel(stringTable.getValue(600));
            alertManager.setCommands(CommandSet.removeContactCommand, DialogCommands.backCommand);

            alertManager.showAnimatedText(alertBoxTitle, 0x7fffffffL, 1005, 1);
        } else if (command == CommandSet.removeGroupCommand) {

            String groupName = contactStore.getName(chatList.getSelectedIndex());

            String alertBoxTitle = ResourceLoader.replaceAll(stringTable.getValue(549), "%U", groupName);
            CommandSet.removeGroupCommand.setLabel(stringTable.getValue(600));
            alertManager.setCommands(CommandSet.removeGroupCommand, DialogCommands.backCommand);

            alertManager.showAnimatedText(alertBoxTitle, 0x7fffffffL, 1006, 1);
        } else if (command == CommandSet.moreCommand) {
            buildMoreMenu();
        } else if (command == CommandSet.addNicknameCommand) {

            boolean allowChat = true;
            if (currentAccount.isProtocol("msn")) {
                // no chat with oneself on MSN
                String ownName = appendDomainIfMissing(currentAccount.loginName);
                if (ownName.equals(name)) {
                    allowChat = false;
                }
            }
            if (allowChat) {
                String nickname = entry.getDisplayName();
                alertManager.reset();
                String content = getLocalizedString(41, currentAccount);
                content = ResourceLoader.replaceAll(content, "%U", nickname);
                alertManager.showTextWithData(content, 0x7fffffffL, 1008, 1, name);
            }
        } else if (command == CommandSet.clearNicknameCommand) {

            String nickname = entry.getDisplayName();
            alertManager.reset();
            String content = stringTable.getValue(562);
            content = ResourceLoader.replaceAll(content, "%U", nickname);
            alertManager.showTextWithData(content, 0x7fffffffL, 1009, 1, name);

        } else if (command == CommandSet.resendPendingCommand) {

            // requestCount is raised after each resend request is sent.
            currentAccount.resendRequested = true;
            currentAccount.requestText = "";
            messageSender.resendRequest(currentAccount);
            currentAccount.requestCount++;
        } else if (command == CommandSet.resendSentCommand) {

            currentAccount.resendRequested = true;
            currentAccount.requestText = "";

            // The conversation id is the name at the list cursor, not at getSelectedIndex.
            String convId = contactStore.getName(((ListScreen) chatList).cursor);
            messageSender.resendRequest(currentAccount, convId);
            currentAccount.requestCount++;
        } else if (command == CommandSet.acceptCommand || command == CommandSet.approveCommand) {
            // A String row is a pending request. Its queued message is discarded, the row leaves
            // the pending group, and the map is set to null once empty, so null means nothing is
            // pending.
            if (customElement instanceof String) {
                if (currentAccount.pendingMessages != null) {

                    String convKey = stripTitlePrefix(name);

                    OutgoingMessage saveMsg = (OutgoingMessage) currentAccount.pendingMessages
                            .get(convKey);
                    messageSender.discard(saveMsg);

                    contactStore.removeFromGroup(ContactGroups.pendingGroup, name);
                    currentAccount.pendingMessages.remove(convKey);
                    if (currentAccount.pendingMessages.size() < 1) {
                        currentAccount.pendingMessages = null;
                    }
                }
                return false;
            }
            // Accepting a contact row opens the chat and stamps acceptedAt. lookupEntry must find
            // the entry.
            onCommand(CommandSet.chatCommand, name);
            ContactEntry acceptResult;

            acceptResult = currentAccount
                    .getGroups(false).lookupEntry(name);
            acceptResult.acceptedAt = System
                    .currentTimeMillis();
            currentAccount.getPresence()
                    .changed = true;
        } else if (command == CommandSet.closeConversationCommand) {
            Conversation contactHistory;

            contactHistory = activeSession.find(name);

            if (contactHistory == null)
                return false;

            activeSession.close(contactHistory);
            activeSession.remove(name);
            if (chatView != null)
                chatView.imageCache = null;

            ((ListScreen) chatList).cursor = contactStore.entryCount;
            if (chatList.topIndex > ((ListScreen) chatList).cursor)
                chatList.topIndex = ((ListScreen) chatList).cursor;
            chatList.refresh(false);
            // On ovi the closed conversation's entry must still exist, because its unread flag is
            // cleared.
            if (currentAccount.isProtocol("ovi")) {
                ContactGroups co = currentAccount
                        .getGroups(false);
                ContactEntry ce = co.getEntry(name);
                ce.hasUnread = false;
            }
        } else if (command == CommandSet.closeAllConversationsCommand) {

            activeSession.clear();
            ((ListScreen) chatList).cursor = 0;
            chatList.topIndex = 0;
            chatList.scrollBar.reset();
            chatList.refresh(true);
            if (chatView != null)
                chatView.imageCache = null;
        } else if (command == CommandSet.contactInfoCommand) {

            // For an entry in a reserved group, the copy found by its path is shown instead when
            // one exists.
            if (entry != null) {
                ContactEntry altEntry;
                if (ContactGroups.isReservedGroup(entry.group.name)
                        && (altEntry = contactStore.findEntry(entry.path)) != null) {
                    entry = altEntry;
                }
                Vector addrList = buildContactRow(entry);

                Vector mobileNumber = LinkStore.getInstance().getEntryAttributes(name);
                /**
                 * Close the other open alertbox before showing this alertbox
                 */
                if (alertBox != null)
                    alertBox.dismiss();

                // placeholder request for the contact while its details are fetched
                currentAccount.requestText = "";
                OutgoingMessage temporaryMsg = buildScreen(1042);
                temporaryMsg.setRecipients((Vector) null, name);
                temporaryMsg.temporary = true;
                messageSender.send(temporaryMsg);

                showContactDetails(entry, addrList, mobileNumber);
            }

        } else if (command == CommandSet.nicknameFormCommand) {
            buildNicknameForm();
        } else if (command == CommandSet.accountFormCommand) {
            buildAccountForm();
        } else if (command == CommandSet.profileCommand) {
            showProfileScreen();
        } else if (command == CommandSet.avatarCommand) {
            buildAvatarScreen();
        } else if (command == DialogCommands.nextCommand) {

            // The main menu is rebuilt only when allowAutoSave is set. The navigator returns to
            // the root either way.
            if (allowAutoSave) {
                buildMainMenu();
            }
            navigator.clearToRoot();
        } else {
            /**
             * default case for custom status list on the main menu
             */
            if (currentAccount.customStatuses == null || (!(currentAccount.protocol.equals("yah")
                    || currentAccount.protocol.equals("mys")
                    || currentAccount.protocol.equals("gta")))) {
                return true;
            }
            int commandMatched = 0;
            int statusCode;

            // The loop only records whether some label matches column 0. The row used below comes
            // from the alert box selection, not from this loop.
            for (int i = 0; i < currentAccount.customStatuses.length; i++) {
                if (command.getLabel().equals(currentAccount.customStatuses[i][0])) {
                    commandMatched = 1;
                }
            }
            if (commandMatched == 0) {
                return true;
            }

            // alertBox must be non-null. The selection minus customStatusOffset must be a valid
            // row of customStatuses.
            int index2 = alertBox.selectedIndex
                    - currentAccount.customStatusOffset;

            // Column 1 must hold a decimal integer, or parseInt throws NumberFormatException.
            statusCode = Integer
                    .parseInt(currentAccount.customStatuses[index2][1]);
            OutgoingMessage statusMsg;

            statusMsg = messageSender.buildStatusMessage(statusCode, currentAccount);
            statusMsg.setText(currentAccount.customStatuses[index2][0], false);

            currentAccount.statusMessage =
                    currentAccount.customStatuses[index2][0];
            messageSender.send(statusMsg);

            currentAccount.setStatusCode((byte) statusCode);
            needsRefresh = true;

            // the chosen status moves to the front of the list
            String[][] status = currentAccount.customStatuses;
            currentAccount.customStatuses = null;
            // The new array has CommandSet.padding rows. With padding 5, rows A B C D E and index2
            // 2, the result is C A B D E. Row 0 is C, rows 1-2 copy A B, and rows 3-4 copy D E, a
            // length of 5 - 2 - 1 = 2. The old array must not be longer than padding. Rows moved
            // by arraycopy are shared with the old array, not copied.
            currentAccount.customStatuses = new String[CommandSet.padding][2];

            currentAccount.customStatuses[0][0] = status[index2][0];
            currentAccount.customStatuses[0][1] = status[index2][1];
            System
                    .arraycopy(status, 0,
                            currentAccount.customStatuses, 1, index2);
            if (index2 + 1 < CommandSet.padding) {
                System.arraycopy(status, index2 + 1,
                        currentAccount.customStatuses,
                        index2 + 1, status.length - index2 - 1);
            }
            return false;
        }

        return false;
    }

    /**
     * Add contact. add and addAnother validate and send, and clear wipes the fields. This form's
     * own back command returns false. Any other command releases the form and returns true.
     */
    private boolean handleAddCommand(Command command) {
        if (command == CommandSet.addCommand || command == CommandSet.addAnotherCommand) {

            String convId = null;
            // gta always uses the account's default group. A reserved group name is also replaced
            // by the default group below.
            String containerName = customInput != null ? customInput.getText() : defaultField.getValue();
            if (currentAccount.isProtocol("gta")) {
                containerName = currentAccount.defaultGroup;
            }
            // The id is lowercased and trimmed. The alias falls back to that id when there is no
            // alias field.
            convId = chatScreen.getText().toLowerCase();
            String finalConvId = convId.trim();
            String alias = finalConvId;
            if (aliasInput != null) {
                alias = aliasInput.getText();
            }
            boolean canProceed = true;
            // Each failed check shows alert 346 on its own, so one bad input can raise the alert
            // more than once.
            if (ContactGroups.isReservedGroup(containerName)) {
                containerName = currentAccount.defaultGroup;
            }
            if (Utils.isEmpty(finalConvId)) {
                canProceed = false;
                alertManager.showText(stringTable.getValue(346), 0x7fffffffL, 200);
            }

            if (!currentAccount.hasSingleGroup()) {
                if (Utils.isEmpty(containerName)
                        || Utils.isEmpty(containerName.trim())) {
                    canProceed = false;
                    alertManager.showText(stringTable
                            .getValue(346), 0x7fffffffL,
                            200);
                }
            } else {
                // On a single-group account the typed group is ignored. The first known group is
                // used, or the default group when none is known.
                Vector v_1 = contactStore.getGroupNames();
                if (v_1 != null && v_1.size() != 0) {
                    containerName = (String) v_1.elementAt(0);
                } else {
                    containerName = currentAccount.defaultGroup;
                }
            }
            if ((currentAccount.isProtocol("gta")
                    || (currentAccount.isProtocol("ovi"))
                    || (currentAccount.isProtocol("msn")))
                    && ((finalConvId.indexOf("@") <= 0) || (finalConvId
                    .indexOf("@") == finalConvId.length() - 1))) {
                canProceed = false;
                alertManager.showText(stringTable
                        .getValue(346), 0x7fffffffL, 200);

            }
            if (canProceed == true) {

                String requestedEntry = finalConvId;
                if (currentAccount.isProtocol("msn")) {
                    requestedEntry = appendDomainIfMissing(finalConvId);
                }
                String shownEntry = requestedEntry;
                // Duplicates are matched by group and by the id as sent, which on msn has the
                // domain appended. The alert shows string 88 with that id.
                if (contactStore.findInGroup(containerName, requestedEntry) != null) {
                    String msgFormat = getLocalizedString(88, currentAccount);
                    String msg = ResourceLoader.replaceAll(msgFormat, "%U", shownEntry);
                    alertManager.showText(msg, 0x7fffffffL, 200);
                } else {
                    // A missing group on a multi-group account is created first, so its request is
                    // sent before the add request.
                    if (contactStore.getGroup(containerName) == null
                            && !currentAccount.hasSingleGroup()) {
                        OutgoingMessage tempMsg = buildScreen(1032);
                        tempMsg.setGroup(containerName, containerName);
                        messageSender.send(tempMsg);
                        currentAccount.requestCount++;
                    }

                    // The form is left and released before the add request is sent. gta keeps
                    // customInput.
                    navigator.goBack();
                    releaseAlertBox();

                    if (!(currentAccount.isProtocol("gta"))) {
                        customInput = null;
                    }
                    chatScreen = null;
                    if (backScreen != null) {
                        backScreen = null;
                    }

                    OutgoingMessage addEntryMsg;

                    // On mys an id containing '@' sends only request 299. The local store is not
                    // updated and no contact is set.
                    if (currentAccount.isProtocol("mys")
                            && finalConvId.indexOf("@") > 0) {
                        addEntryMsg = buildScreen(299);
                    } else {
                        contactStore
                                .addEntry(containerName, requestedEntry, alias, 0);
                        currentAccount.getGroups(true);
                        addEntryMsg = buildScreen(1046);
                        addEntryMsg.setContact(containerName, alias, requestedEntry, (byte) 2);
                    }
                    messageSender.send(addEntryMsg);
                    currentAccount.requestCount++;
                }
            }
            return false;
        } else if (command == DialogCommands.clearCommand) {
            backScreen.clearFields();
            return false;
        } else if (command == backScreen.backCommand) {
            return false;
        } else {
            releaseAlertBox();
            if (!(currentAccount.isProtocol("gta"))) {
                customInput = null;
            }
            chatScreen = null;
            if (backScreen != null) {
                backScreen = null;
            }
        }
        return true;
    }

    /**
     * Alias form. ok sends the current status again carrying the new name, and a blank alias falls
     * back to loginName. Any command then closes the form, and this always returns false.
     */
    private boolean handleNameCommand(Command command) {
        if (command == DialogCommands.okCommand) {
            OutgoingMessage menu = messageSender
                    .buildStatusMessage(currentAccount.status,
                            currentAccount);
            String alias = aboutDetail.getText().trim();
            alias = Utils.isEmpty(alias) ? currentAccount.loginName : alias;
            menu.setName(alias);

            messageSender.send(menu);

            currentAccount.requestCount++;
        }

        navigator.goBack();

        accountForm = null;
        aboutDetail = null;
        return false;
    }

    /**
     * Move form. ok requires the selected row to be a ContactEntry. A blank name falls back to its
     * contact id, and a task of type 7 is sent with the group named at that index. Any command
     * then closes the form, and this always returns false.
     */
    private boolean handleMoveCommand(Command command) {

        if (command == DialogCommands.okCommand) {
            notifier.setDisplayName(stringTable
                    .getValue(651), currentAccount);
            int i = chatList.getSelectedIndex();
            String category = contactStore.getName(i);
            ContactEntry ce = (ContactEntry) contactStore.getItem(i);

            String category2 = aboutField.getText().trim();
            if (Utils.isEmpty(category2)) {
                category2 = ce.getContactId();
            }
            OutgoingMessage accMsg;

            accMsg = MessengerService.createTaskOfType(
                    1046,
                    currentAccount.connection, currentAccount);
            accMsg.setContact(category, category2, ce
                    .getContactId(), (byte) 7);
            messageSender.send(accMsg);

            currentAccount.requestCount++;
        }
        navigator.goBack();
        aboutForm = null;
        aboutField = null;
        return false;
    }

}
