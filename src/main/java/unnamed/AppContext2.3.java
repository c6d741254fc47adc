package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Central command handler for the messenger UI. While an alert is showing, processCommand acts on
 * it according to alertManager.state. Otherwise onCommand sends the command to a per-screen
 * handler on commandDispatcher, chosen by screen id.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    public boolean busy = false;
    public Contact currentContact = null;
    public String statusText = null;
    public String pendingText = null;
    public boolean active = true;
    public int selectedIndex = 0;
    public static App app;

    private ItemMenuScreen mainMenu;
    private ItemMenuScreen addScreen;
    private ItemMenuScreen chatMenu;

    public static String[] accountNames = null;

    private TextBox inputBox;
    private ImageListMenu commandQueue;
    private ItemMenuScreen alertForm;
    private InputField dialog;
    private ImageListMenu contactList;
    private CommandMenu accounts;
    private MessagePanel connection;
    public ImageListMenu contactsList;
    public ImageListMenu accountList;
    public int selectedIndex2 = 0;
    private GridPickerCanvas chatList2;
    private CheckableItem headerCanvas;
    private InputField alertDialog;
    private InputField errorScreen;
    private ItemMenuScreen backScreen;
    private ItemMenuScreen accountMenu;
    private CheckableItem alertItem;
    public MessagePanel activeConnection;
    public MenuCommand lastCommand;
    public CheckableItem autoLogin;
    public CheckableItem bannerItem;
    private InputField bannerPanel;
    private ImageListMenu backAction;
    public ContactListScreen chatList;
    public ContactGroups contactStore;
    private Thread workerThread;
    public AppContext navigator;
    public ResourceLoader stringTable;
    public ConversationStore activeSession;
    public TextField inputField;
    public ConversationItem chatView;
    private HeaderView notifier;
    public Splash alertManager;
    private MessagePanel pendingView;
    private InputField avatarPanel;
    private ItemMenuScreen avatarScreen;
    private byte[] cachedIcon;
    public Contact currentAccount;
    public MessageDispatcher messageSender;
    public boolean pushRegistered = false;
    public static boolean autoConnect = true;
    public static boolean pendingDelete = false;
    public boolean needsRefresh = true;
    private CommandMenu alertBox;
    private ItemMenuScreen accountForm;
    private InputField aboutDetail;
    private ItemMenuScreen aboutForm;
    private InputField aliasInput;
    public Messenger messenger;
    private InputField addressItem = null;
    private SearchScreen searchScreen = null;
    public boolean dirty = false;
    public boolean allowAutoSave;
    private AppContext2 commandDispatcher;
    private boolean configured;
    private Vector eventQueue;
    private String lastLoginName;
    public Object currentTarget;
    public ItemMenuScreen cacheForm;
    private CheckableItem appIcon;
    private CheckableItem closeButton;
    private CheckableItem friendToggleC;
    private CheckableItem alertCheck;
    public Vector accountList2 = new Vector<>();
    public String[][] archiveEntries;
    private boolean archiveLoaded;
    private int lastIndex = -1;
    private boolean closing2 = false;
    public ItemMenuScreen backTarget;
    public Vector historyList;
    private ContactEntry accountInfo;
    public boolean closing = false;


    /**
     * Returns 1 when the command was handled and a repaint is wanted, 0 when no repaint is wanted,
     * and 2 when alertManager.state is not one of the states below. onCommand ignores the return
     * value. Cases that show a follow-up alert return 0 straight away, so the colour reset at the
     * end does not touch the new alert.
     */
    public final int processCommand(Command command, Object data) {

        // Leave a dispatcher screen unless the alert is waiting for a message choice
        if (navigator.activeSession instanceof Dispatcher
                && this.alertManager.state != 1047) {
            navigator.goBack();
        }

        // The app gets the command first. Chat list scrolling is stopped even when the app handled
        // the command.
        boolean handled = AppContext2.app.handleCommand(command);

        if (chatList != null && navigator.activeSession == chatList) {
            chatList.stopScrolling();
            chatList.scrollStopped = true;
        }

        if (handled) {
            return 1;
        }

        if (App.resources.getIntByKey("APP_SETUP_DONE", 10) == 1) {
            String currentTitle = this.stringTable.getValue(451);
            if (currentAccount != null && currentTitle == currentAccount.title) {
                notifier.setDisplayName(currentAccount.getNickname(), currentAccount);
            }
        }

        // Handle the command for the alert that is showing
        boolean repaint = true;

        switch (this.alertManager.state) {

            case 200:
                if (alertBox != null) {
                    alertBox.dismiss();
                }
                this.alertManager.stop();
                break;

            // Sends the accept or deny reply before writing the matching note into the requester's
            // transcript. Only an accepted request marks the transcript updated and refreshes
            // chatView. This case returns early after its own colour reset.
            case 1002: {
                String requester = (String) Splash.getInstance().data;
                boolean accepted = true;
                int textId;
                if (command == CommandSet.denyCommand) {
                    accepted = false;
                    textId = 419;
                } else {
                    textId = 416;
                }
                String notice = this.stringTable.getValue(textId);
                messageSender.replyToRequest(accepted, requester);
                ChatTranscript transcript;
                if ((transcript = this.activeSession.getConversation(requester)) != null) {
                    transcript.addLine(notice, "/", this.activeSession.localUser);
                    if (accepted) {
                        transcript.updated = true;
                        if (chatView != null) {
                            chatView.refresh();
                        }
                    }
                }
                this.alertManager.clearCommands();
                this.alertManager.resetColors();
                return 1;
            }

            // Deny only marks the message as not waiting. Accept adds a placeholder entry, sends a
            // type-1046 task and waits for it, then increments the sender's retryCount. Both paths
            // remove the pending message and set active again.
            case 1004: {
                Message2 pendingMsg = (Message2) Splash.getInstance().data;
                String display = Message2.buildKey(pendingMsg.messageKey);

                if (command == CommandSet.denyCommand) {
                    messageSender.setWaiting(false, display, pendingMsg.sender);
                }
                else {
                    Contact sender = pendingMsg.sender;
                    messageSender.setWaiting(true, display, sender);

                    ContactGroups messages = sender.getMessageList(false);
                    String headerName = messages.getHeader();
                    if (headerName == null) {
                        headerName = sender.note;
                    }

                    // Add a placeholder to the UI
                    messages.addMessage(headerName, display, display, 0);
                    messages.flush();

                    Message2 sendMessage = MessengerService.createTaskOfType(1046, sender.maxEntries, sender);
                    sendMessage.setPayload(headerName, display, display, (byte) 2);

                    // Give it to the dispatcher
                    messageSender.sendAndWait(sendMessage);

                    sender.retryCount++;
                }

                this.alertManager.clearCommands();
                messageSender.removePendingMessage(pendingMsg);
                this.active = true;
                break;
            }

            // On confirm, the selected name and key are saved. For "msn" and "gta" accounts, when
            // the group for the key is not marked selected, storing waits for the 1022 prompt,
            // which carries pendingText as its data. In every other case the pair is stored right
            // away.
            case 1005:
                if (command == CommandSet.confirmCommand) {
                    this.statusText = this.contactStore.getNameAt(chatList.selectedIndex());
                    this.pendingText = this.contactStore.getKeyAt(chatList.selectedIndex());
                    boolean onList = !this.contactStore.getGroupByName(this.pendingText).selected;
                    if (onList) {
                        if (currentAccount.isProtocol("msn") ||
                                currentAccount.isProtocol("gta")) {
                            this.alertManager.resetColors();
                            // An Integer.MAX_VALUE timeout keeps the prompt up until a command is
                            // chosen. State 1022 then finishes the store.
                            this.alertManager.showTextWithData(ResourceLoader.replaceAll(this.stringTable.getValue(543), "%U", this.pendingText), Integer.MAX_VALUE, 1022, 1, this.pendingText);
                            return 0;
                        }
                    }

                    this.storeValue(this.pendingText, this.statusText);
                }
                this.alertManager.clearCommands();
                repaint = true;
                break;

            case 1006:

                if ( command == CommandSet.settingsCommand) {
                    this.openSettings();
                }
                this.alertManager.clearCommands();
                repaint = true;
                break;

            case 1008: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            case 1009: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.secondOption);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Like 1008, except that a Yes also stops the alert.
            case 1010: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                    this.alertManager.stop();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Yes or OK exits. Any other command resets pushRegistered and retries sending to the
            // contact held as the alert's data.
            case 1011: {
                if (command == Resources.yesCommand || command == Resources.okCommand) {
                    messenger.destroyApp(true);
                }
                else {
                    pushRegistered = false;
                    Contact c1 = (Contact) this.alertManager.data;
                    messageSender.trySend(c1);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Chains a second image alert with state 1013 instead of ending. 1013 then records "0"
            // under WHERE_TO_FIND_CLIENT, whatever command closed it.
            case 1012:
                this.alertManager.stop();
                this.alertManager.showImageText(
                        this.stringTable.getImageOrLoad("/wheretofind2", false),
                        null, Integer.MAX_VALUE, 1013, 0);
                return 0;

            case 1013:
                this.stringTable.setText("WHERE_TO_FIND_CLIENT", "0");
                break;

            case 1014:
                if (alertBox != null) {
                    alertBox.dismiss();
                }
                this.alertManager.stop();
                notifier.layout();
                break;

            // Second step of 1005. Yes applies the option and then stores, and No only stores. Any
            // other command leaves statusText and pendingText unstored.
            case 1022: {
                if (command == Resources.yesCommand) {
                    this.applyOption((String) this.alertManager.data, CommandSet.firstOption);
                    this.storeValue(this.pendingText, this.statusText);
                }
                else if (command == Resources.noCommand) {
                    this.storeValue(this.pendingText, this.statusText);
                }

                this.alertManager.clearCommands();
                repaint = true;
                break;
            }
            // Yes drops the add screen and its alert box. Any other command returns to addScreen.
            case 1023: {
                if (command == Resources.yesCommand) {
                    this.clearFormRefs();
                    navigator.goBack();
                    if (addScreen != null) {
                        addScreen = null;
                    }
                    this.releaseAlertBox();
                }
                else {
                    navigator.returnTo(addScreen);
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }

            case 1025: {
                messenger.destroyApp(true);

                repaint = true;
                break;
            }
            // Yes persists through MessengerManager and returns without a repaint flag. Other
            // commands fall through to the final colour reset.
            case 1026: {
                if (command == Resources.yesCommand) {

                    this.alertManager.stop();
                    this.alertManager.clearCommands();
                    MessengerManager.getInstance().persist();
                    return 0;
                }
                break;
            }
            case 1030: {
                if (command == Resources.yesCommand) {
                    this.deleteArchiveRecord();
                    navigator.goBack();

                    contactList.clearAll();

                    this.showContactList();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }
            // Deleting an account entry blanks the names, values and statusTexts slots at the
            // selected index instead of removing them, so the other indices stay valid.
            // updateAccountView runs whatever command was chosen.
            case 1031: {
                if (command == CommandSet.confirmCommand) {
                    // Confirmed deletion
                    String text = backAction.getSelectedItemText();

                    int index = indexOfAccountName(text, currentAccount);

                    String[] nameArray = currentAccount.names;
                    String[] valueArray = currentAccount.values;
                    currentAccount.userId = "";
                    currentAccount.password = "";
                    nameArray[index] = "";
                    valueArray[index] = "";
                    currentAccount.isCurrent = false;
                    currentAccount.requested = false;

                    boolean wasActiveAccount = false;
                    // The account is marked offline and currentIndex set to -1 only when the
                    // deleted entry was the active one.
                    if (currentAccount.activeIndex == currentAccount.currentIndex) {
                        wasActiveAccount = true;
                    }
                    if ( wasActiveAccount == true) {
                        currentAccount.online = false;
                        currentAccount.currentIndex = -1;
                    }

                    String[] statusText = currentAccount.statusTexts;
                    currentAccount.presence = "";
                    statusText[index] = "";
                    currentAccount.lastMessage = "";
                    currentAccount.clearReadFlag(index);
                    isOnline(currentAccount);
                }
                updateAccountView(currentAccount, false);
                this.alertManager.clearCommands();
                repaint = true;
                break;
            }

            // Clears the stored _CLIENT_ID before opening Settings.userAgent and ending the MIDlet
            // with notifyDestroyed. If userAgent is null, only the alert stops. Any other command
            // calls destroyApp.
            case 1033: {
                if (command == CommandSet.updateCommand) {
                    try {
                        this.alertManager.stop();
                        if (Settings.userAgent != null) {
                            this.stringTable.setText("_CLIENT_ID", null);
                            ((MIDlet) messenger).platformRequest(Settings.userAgent);
                            ((MIDlet) messenger).notifyDestroyed();
                        }
                    }
                    catch (Exception ex) {
                    }
                } else {
                    messenger.destroyApp(true);
                }

                repaint = true;
                break;
            }

            // OK with exactly one queued entry dials it directly. Two or more show a choice list,
            // with accountList dropped so the list is rebuilt. An empty or null queue does
            // nothing.
            case 1034: {
                if (command == Resources.okCommand && this.eventQueue != null) {
                    if (this.eventQueue.size() > 0) {
                        if (this.eventQueue.size() == 1) {
                            String phone = this.eventQueue.elementAt(0).toString();
                            this.dialPhone(phone);
                        }
                        else {
                            this.accountList = null;
                            this.showChoiceList(this.eventQueue, this.lastLoginName);
                        }
                    }
                }

                repaint = true;
                break;
            }
            case 1035: {
                if (command == Resources.yesCommand) {
                    this.contactsList = null;
                    this.buildContactsList();
                    return 0;
                }
                break;
            }

            // On Yes, the selected vCard entry is re-filed in LinkStore under accountInfo.path,
            // with the link under its footer removed first. Its entries become eventQueue, and the
            // 1034 prompt then acts on them.
            case 1036: {
                if (command == Resources.yesCommand) {
                    Resources.selectCommand.setLabel(this.stringTable.getValue(617));
                    String key = accountInfo.path;
                    int i_2 = this.contactsList.getSelectedIndex();
                    vCardData item = (vCardData) this.accountList2.elementAt(i_2);
                    String semiLabel = item.footer;
                    LinkStore.getInstance().removeLink(semiLabel);

                    LinkStore.getInstance().putEntry(key, item);
                    this.eventQueue = item.entries;

                    if (currentTarget == backTarget) {
                        Vector contactRow = this.buildContactRow(accountInfo);
                        this.showContactDetails(accountInfo, contactRow, this.eventQueue);
                    }
                    else {
                        navigator.pushTarget(currentTarget);
                    }

                    this.lastLoginName = item.getDisplayText();
                    String val_2 = ResourceLoader.replaceAll(this.stringTable.getValue(442), "%U", this.lastLoginName);
                    this.alertManager.showPrompt(val_2, Integer.MAX_VALUE, 1034, 0);
                    return 0;
                }
                break;
            }
            // An empty key is used when accountInfo is null. The details are shown again with no
            // entries because historyList was just dropped.
            case 1037: {
                if (command == Resources.yesCommand) {
                    String key = this.accountInfo != null ? this.accountInfo.path : "";
                    LinkStore.getInstance().removeByLabel(key);
                    LinkStore.getInstance().saveRecords();
                    this.historyList = null;
                    Vector list = this.buildContactRow(accountInfo);
                    this.showContactDetails(accountInfo, list, null);
                }

                break;
            }
            // Same removal as 1037, but here the contacts list is rebuilt instead of the details
            // view.
            case 1039: {
                if (command == Resources.yesCommand) {
                    String key = this.accountInfo != null ? this.accountInfo.path : "";
                    LinkStore.getInstance().removeByLabel(key);
                    LinkStore.getInstance().saveRecords();
                    this.historyList = null;
                    this.contactsList = null;
                    this.buildContactsList();
                    return 0;
                }

                break;
            }
            // Removes the selected conversation, then syncs the list's itemCount to the store size
            // and clamps the cursor so it does not point past the new count.
            case 1041: {
                if (command == Resources.yesCommand) {
                    int selected = chatList.selectedIndex();
                    ContactEntry entry = (ContactEntry) this.contactStore.getContactAt(selected);
                    String val_1 = entry.path;
                    ChatTranscript deleted = this.activeSession.getConversation(val_1);

                    this.activeSession.removeConversation(val_1);
                    this.activeSession.deactivate(deleted);
                    ((Screen2) chatList).itemCount =
                            this.contactStore.size;

                    if (chatList.cursor > ((Screen2) chatList).itemCount) {
                        chatList.cursor = ((Screen2) chatList).itemCount;
                    }
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }


            case 1047: {
                Message2 task = (Message2) Splash.getInstance().data;
                Contact contact = task.sender;

                this.alertManager.resetColors();
                // The first choice passes the task to handleDeclined. It asks for no repaint
                // unless the sender's protocol is "yah" or "msn".
                if (command == CommandSet.primaryChoice) {
                    messageSender.handleDeclined(task);
                    if (!contact.isProtocol("yah") && !contact.isProtocol("msn")) {
                        repaint = false;
                    } else {
                        repaint = true;
                    }
                } else if (command == CommandSet.secondaryChoice) {
                    // The early goBack at the top of processCommand is skipped for state 1047, so
                    // this choice leaves the dispatcher screen itself. The other choice stays on
                    // it.
                    if (navigator.activeSession instanceof Dispatcher) {
                        navigator.goBack();
                    }

                    // The task is kept in the contact's attributes under its built key, and the
                    // same key goes into the status title. The pending message is removed only
                    // after both are done.
                    String key2 = Message2.buildKey(task.messageKey);
                    if (contact.attributes == null) {
                        contact.attributes = new Hashtable<>();
                    }

                    contact.attributes.put(key2, task);
                    this.postStatus(key2, contact);
                    messageSender.removePendingMessage(task);
                    repaint = true;
                    this.active = true;
                }

                break;
            }

            // When the active session is activeConnection, the link comes from the "ovi" account's
            // string instead of the current account's. Failures from platformRequest are ignored.
            case 1049: {
                if (command == CommandSet.openLinkCommand) {
                    try {
                        String browserUrl = this.getLocalizedString(90, currentAccount);
                        if (navigator.activeSession == activeConnection) {
                            browserUrl = this.getLocalizedString(90, this.findAccount("ovi"));
                        }
                        ((MIDlet) messenger).platformRequest(browserUrl);
                    } catch (Exception ex) {
                    }
                }
                break;
            }
            // Commands are cleared and the alert stopped before the branch runs, and the case
            // always returns 0. When no archive is loaded, the record is deleted directly from the
            // store. When one is loaded, the contact list is cleared and shown again after the
            // archive command instead.
            case 1057: {
                this.alertManager.clearCommands();
                this.alertManager.stop();
                if (command == CommandSet.deleteCommand) {

                    if (!archiveLoaded) {
                        RecordStore store = null;

                        try {
                            store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
                            // Column 1 of the archive entry holds the record id as decimal text.
                            // lastIndex goes back to -1 only after a successful delete. A failed
                            // parse or delete is swallowed.
                            int id = Integer.parseInt(this.archiveEntries[this.lastIndex][1]);
                            store.deleteRecord(id);
                            this.lastIndex = -1;
                        }
                        catch (Exception e) {

                        }
                        finally {
                            try {
                                // store is still null if opening failed. The resulting exception
                                // is swallowed here like any close failure.
                                store.closeRecordStore();
                            }
                            catch (Exception e) {
                            }
                        }
                    }


                    // closing2 is true only for the length of this onCommand call.
                    this.closing2 = true;
                    this.onCommand(CommandSet.archiveCommand, alertForm);
                    this.closing2 = false;

                    if (archiveLoaded) {
                        navigator.goBack();
                        contactList.clearAll();
                        this.showContactList();
                    }

                    this.archiveLoaded = false;
                }
                return 0;
            }
            // The primary choice resends the saved last status once and stamps its entry with the
            // current time. lastStatus is then cleared so it is not sent again.
            case 1058: {
                repaint = true;
                if (command == CommandSet.primaryChoice) {
                    navigator.goBack();
                    if (currentAccount.lastStatus != null) {
                        this.onCommand(CommandSet.sendCommand, currentAccount.lastStatus);
                        ContactEntry entry = currentAccount.getMessageList(false).findEntry(currentAccount.lastStatus);
                        entry.timestamp = System.currentTimeMillis();
                        currentAccount.lastStatus = null;
                    }
                }
                else {
                    if (this.connection != null && navigator.activeSession == this.connection) {
                        this.connection.setHeaderImages(this.stringTable.getImage(this.accountImagePath("/im_header")),
                                contactList.getSelectedItemText(),
                                this.stringTable.getImage("/" + currentAccount.protocol + "/status_newim"));
                    } else if (this.contactList != null && navigator.activeSession == this.contactList) {
                        this.refreshHeader();
                    }

                    Dispatcher.repaintInstance();
                }
                this.alertManager.clearCommands();

                repaint = true;
                break;
            }

            // Saves cachedIcon under savePath as the entered name plus ".jpg". Result code 3 also
            // closes the pending view and opens the chat, with %U in the message replaced by the
            // file name. Follow-up messages use state 200, whose handler dismisses alertBox.
            case 1063:
                this.alertManager.clearCommands();
                if (command == CommandSet.saveCommand) {
                    String ix = avatarPanel.getText() + ".jpg";
                    String path = CommandSet.savePath + ix;
                    byte ermsg = Utils.writeFile(cachedIcon, path, true);
                    String result = this.getLabel(ermsg);
                    if (result != null) {
                        if (ermsg == 3) {
                            this.pendingView = null;
                            this.releaseLoginForm();
                            navigator.openChat(this.chatView);
                            this.alertManager.showText(ResourceLoader.replaceAll(result, "%U", ix),
                                    Integer.MAX_VALUE, 200);
                        } else {
                            this.alertManager.showText(result, Integer.MAX_VALUE, 200);
                        }
                    }

                    repaint = false;
                    break;
                }

                repaint = true;
                break;

            case 1064:
                if (command == Resources.okCommand) {
                    navigator.goBack();
                    searchScreen.cancel();
                    this.searchScreen = null;
                }
                break;

            // An unknown alert state skips the repaint logic and returns 2, but it still resets
            // colours when no alert is active.
            default:
                if (!Splash.isActive()) {
                    this.alertManager.resetColors();
                }
                return 2;
        }

        // Colours are reset only when no alert is showing any more, so an alert opened inside a
        // case keeps its colours.
        if (!Splash.isActive()) {
            this.alertManager.resetColors();
        }

        return repaint ? 1 : 0;
    }

    /**
     * Stores the status title as the localized string 470 followed by " - " and the key.
     * stripTitlePrefix undoes this.
     */
    private void postStatus(String key, Contact contact) {
        String bubbleTitle = this.stringTable.getValue(470) + " - " + key;
        contact.getMessageList(false).put(ContactGroups.statusKey, bubbleTitle);
    }

    // Removes the localized status prefix that postStatus puts in front of a key
    private String stripTitlePrefix(String title) {
        String basePrefix = this.stringTable.getValue(470) + " - ";
        return title.substring(basePrefix.length());
    }

    // ─── Create the two message choice commands from their labels ─────────────

    public final void initCommands() {
        String commandLabel = this.stringTable.getValue(624);

        CommandSet.primaryChoice = new MenuCommand(commandLabel, 1, 12);
        commandLabel = this.stringTable.getValue(606);
        CommandSet.secondaryChoice = new MenuCommand(commandLabel, 1, 12);
    }

    // ─── Show the option screen for an incoming message task ──────────────────

    public final void showMessageMenu(String convTitle, Message2 task) {

        if (this.cacheForm == null) {
            this.cacheForm = new ItemMenuScreen(this, 1003);
            this.cacheForm.setMode(1);
            this.cacheForm.setTarget(task, 0);

            Contact contact = task.sender;

            // Retrieve menu item labels
            String yahooLabel = this.getLocalizedString(102, contact);
            String msnLabel = this.getLocalizedString(104, contact);
            String friendLabel = this.getLocalizedString(74, contact);
            String removeLabel = this.getLocalizedString(39, contact);
            String blockLabel = this.getLocalizedString(36, contact);
            String pendingLabel = this.getLocalizedString(35, contact);

            // Fall back to empty string if convTitle is null
            String effectiveTitle = "";
            if (convTitle != null) {
                effectiveTitle = convTitle;
            }

            // Set the header image and text

            Image headerImg = this.stringTable.getImage(
                    "/" + contact.protocol + "/im_header");
            String addText = this.stringTable.getValue(571);
            this.cacheForm.setHeader(headerImg, addText);

            // Set the radio-button images
            this.cacheForm.layoutMode = 1;
            CheckableItem.setArrowImages(
                    this.stringTable.getImage("/imgRadioNotSel"),
                    this.stringTable.getImage("/imgRadioSel"));

            String friendText = ResourceLoader.replaceAll(friendLabel, "%U", effectiveTitle);

            ListItem friendItem = new ListItem(-1, 0, friendText);
            this.cacheForm.addItem(friendItem);

            if (removeLabel != null) {
                ListItem entry2 = new ListItem(-1, 0, removeLabel);
                this.cacheForm.addItem(entry2);
            }

            this.appIcon = new CheckableItem(6, blockLabel);
            this.closeButton = new CheckableItem(6, pendingLabel);

            // The extra toggles exist only while the title is not in a group yet
            ContactGroups ct = contact.getMessageList(false);
            boolean inContactList = ct.findGroup(effectiveTitle) != null;

            if (!inContactList) {
                this.friendToggleC = new CheckableItem(4, msnLabel);
                if (contact.isProtocol("yah")) {
                    this.alertCheck = new CheckableItem(4, yahooLabel);
                }
            }

            this.cacheForm.addItem(this.appIcon);

            // For "yah", friendToggleC goes before closeButton and alertCheck after it, both
            // narrowed to width 20. Other protocols get friendToggleC after closeButton.
            if (contact.isProtocol("yah") && !inContactList) {
                this.cacheForm.addItem(this.friendToggleC);
            }

            this.cacheForm.addItem(this.closeButton);

            if (!inContactList) {
                if (contact.isProtocol("yah")) {
                    this.cacheForm.addItem(this.alertCheck);
                    this.alertCheck.setWidth(20);
                    this.friendToggleC.setWidth(20);
                    this.alertCheck.checked = false;
                } else {
                    this.cacheForm.addItem(this.friendToggleC);
                }
                // Defaults: friendToggleC and appIcon checked, alertCheck and closeButton
                // unchecked.
                this.friendToggleC.checked = true;
            }

            this.appIcon.checked = true;
            this.closeButton.checked = false;

            this.cacheForm.setSelection(this.cacheForm.items, -1);

            // Build command bar
            this.cacheForm.addCommand(Resources.okCommand);
            this.cacheForm.addCommand(Resources.backCommand);
            this.cacheForm.listener = this;


            this.cacheForm.listener = this;
            navigator.pushTarget(this.cacheForm);
        }
    }

    // ─── Tear down the option screen ──────────────────────────────────────────

    private void closeMenu() {
        this.cacheForm.removeCommand(Resources.okCommand);
        this.cacheForm.clear();
        this.appIcon = null;
        this.closeButton = null;
        this.friendToggleC = null;
        this.alertCheck = null;
        this.cacheForm = null;
        this.active = true;
    }

    /**
     * Acts only when the input field's last character is a newline. A lone newline clears the
     * field and shows alert 1014 for 3000 ms. Otherwise the text is sent.
     */
    public final void onItem(Item item) {
        String inputText;
        if ((item == this.inputField) &&
                ((inputText = this.inputField.getString()).length() != 0)) {
            char lastChar;
            if ((lastChar = inputText.charAt(inputText.length() - 1)) == '\n' && inputText.length() == 1) {
                this.inputField.setString("");
                this.alertManager.showText(stringTable.getValue(362), 3000, 1014);
                return;
            }
            if (lastChar == '\n') {
                handleOk(CommandSet.sendCommand);
            }
        }
    }

    /**
     * A null target means the current screen, except for the global command. If it is still null
     * afterwards, generic dispatch always runs.
     */
    public final void onCommand(Command cmd, Object commandable) {
        try {
            if (commandable == null && cmd != CommandSet.globalCommand) {
                commandable = Dispatcher.getScreen();
            }

            int canvasId = 0;

            if (commandable instanceof Screen2) {
                canvasId = ((Screen2) commandable).screenId;
            } else {
                canvasId = this.screenId(commandable);
            }

            // Info and exit/quit are handled before the alert check, so they work even while an
            // alert is showing.
            if (cmd == Resources.infoCommand) {
                this.commandDispatcher.handleAction(canvasId);
                return;
            }
            if (cmd == Resources.exitCommand || cmd == CommandSet.quitCommand) {
                // While closing, exit persists state instead of destroying the app.
                if (this.closing) {
                    this.alertManager.stop();
                    this.alertManager.clearCommands();
                    MessengerManager.getInstance().persist();
                } else {
                    this.messenger.destroyApp(true);
                }
                return;
            }

            // While an alert is active, the command belongs to it and per-screen routing is
            // skipped.
            if (Splash.isActive()) {
                this.processCommand(cmd, commandable);
                return;
            }

            if (pendingDelete) {
                this.disableSlowPolling();
            }

            boolean success = false;

            // Each per-screen handler decides whether the generic dispatchCommand still runs.
            // Unlisted screen ids always dispatch.
            switch (canvasId) {
                case 1002:
                    success = this.commandDispatcher.handleLoginCommand(cmd);
                    break;
                case 1003:
                    success = this.commandDispatcher.onSaveCommand(cmd);
                    break;
                case 1004:
                    success = this.commandDispatcher.handleAddCommand(cmd);
                    break;
                case 1005:
                    success = this.commandDispatcher.saveStatus(cmd);
                    break;
                case 1006:
                    success = this.commandDispatcher.handleStatusCommand(cmd);
                    break;
                case 1007:
                    success = this.commandDispatcher.handleDeleteCommand(cmd);
                    break;
                case 1009:
                    success = this.commandDispatcher.handleListCommand(cmd);
                    break;
                case 1014:
                    success = this.commandDispatcher.onEmoticonCommand(cmd);
                    break;
                case 1015:
                    success = this.commandDispatcher.handleRefresh(cmd);
                    break;
                case 1016:
                    success = this.commandDispatcher.handleCancel(cmd);
                    break;
                case 1017:
                    success = this.commandDispatcher.handleAvatarCommand(cmd);
                    break;
                case 1018:
                    success = this.commandDispatcher.handleProfileCommand(cmd);
                    break;
                case 1021:
                    success = this.commandDispatcher.handleOk(cmd);
                    break;
                case 1022:
                    success = this.commandDispatcher.handleBack(cmd);
                    break;
                case 1023:
                    success = this.commandDispatcher.onComposeCommand(cmd);
                    break;
                case 1024:
                    success = this.commandDispatcher.onPasswordCommand(cmd);
                    break;
                case 1026:
                    success = this.commandDispatcher.handleSearchCommand(cmd);
                    break;
                case 1031:
                    success = this.commandDispatcher.handleNameCommand(cmd);
                    break;
                case 1034:
                    success = this.commandDispatcher.onNameEntered(cmd);
                    break;
                case 1035:
                    success = this.commandDispatcher.closeContactsScreen();
                    break;
                case 1036:
                    success = this.commandDispatcher.onListCommand(cmd);
                    break;
                case 1038:
                    success = this.commandDispatcher.handleSend(cmd);
                    break;
                // The about screen is shown before the settings handler runs.
                case 1039:
                    this.showAbout();
                    success = this.commandDispatcher.handleSettings(cmd);
                    break;
                case 1042:
                    success = this.commandDispatcher.handleGalleryCommand(cmd);
                    break;
                case 1043:
                    success = this.commandDispatcher.handleCloseCommand(cmd);
                    break;
                case 1044:
                    success = this.commandDispatcher.handleMoveCommand(cmd);
                    break;
                case 1046:
                    success = this.commandDispatcher.onMidletCommand(cmd);
                    break;
                case 1053:
                    success = this.commandDispatcher.handleTransferCommand(cmd);
                    break;
                case 1056:
                    success = this.commandDispatcher.handleAboutCommand(cmd);
                    break;
                case 1057:
                    success = this.commandDispatcher.onNoticeCommand(cmd);
                    break;
                case 1058:
                    success = this.commandDispatcher.onMenuCommand(cmd);
                    break;
                case 1059:
                    success = this.commandDispatcher.handleHelp(cmd);
                    break;
                case 1061:
                    success = this.commandDispatcher.onBackCommand(cmd);
                    break;
                case 1063:
                    success = this.commandDispatcher.handleSendCommand(cmd);
                    break;
                case 1065:
                    success = this.commandDispatcher.onUploadCommand(cmd);
                    break;
                case 1067:
                    success = this.commandDispatcher.onColorCommand(cmd);
                    break;

                default:
                    success = true;
                    break;
            }

            if (commandable == null) {
                success = true;
            }

            if (success) {
                this.commandDispatcher.dispatchCommand(cmd, canvasId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
