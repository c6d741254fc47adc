package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public final class AppContext2
    implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    public boolean busy = false;
    private boolean messageFailed = false;
    public Contact currentContact = null;
    public String statusText = null;
    public String pendingText = null;
    public boolean active = true;
    public int selectedIndex = 0;
    private Flags mainMenu;
    private Flags addScreen;
    private Flags chatMenu;
    public static String lastError = null;
    private ImageListMenu commandQueue;
    private Flags alertForm;
    private ImageListMenu contactList;
    private CommandMenu accounts;
    private PhotoPanel connection;
    public Vector contactItems = null;
    private GridPickerCanvas chatList2;
    private CheckableItem headerCanvas;
    private InputField errorScreen;
    private Flags backScreen;
    public GridPickerCanvas baseScreen;
    public static ArrowBar appLabels;
    private Flags accountMenu;
    private CheckableItem activeDialog;
    private CheckableItem alertItem;
    public CheckableItem autoLogin;
    public CheckableItem cancelIcon;
    public CheckableItem bannerItem;
    private String[] contactNames = null;
    private static ListItem2 bigFont;
    private String[] groupNames = null;
    public byte[] avatarData = null;
    private String[] errorTexts = null;
    private static ListItem2 defaultStore;
    private InputField bannerPanel;
    private ImageListMenu backAction;
    public static int activeSlot = 0;
    public ContactListScreen chatList;
    public ContactGroups contactStore;
    private Thread workerThread;
    public AppContext navigator;
    public ResourceLoader stringTable;
    public ConversationStore activeSession;
    public Form mainForm;
    public ConversationItem chatView;
    private HeaderView notifier;
    public Splash alertManager;
    private InputField avatarPanel;
    private Flags avatarScreen;
    private byte[] cachedIcon;
    public Contact currentAccount;
    public MessageDispatcher messageSender;
    private Vector contacts;
    private Vector accounts2;
    private CommandMenu alertBox;
    private Flags helpForm;
    private Flags accountForm;
    private InputField aboutDetail;
    private Flags aboutForm;
    private InputField aliasInput;
    public Messenger messenger;
    private Flags backForm = null;
    private InputField avatarField = null;
    private InputField addressItem = null;
    private boolean avatarLoaded = false;
    public boolean dirty = false;
    public boolean allowAutoSave;
    public Object currentTarget;
    public Flags cacheForm;
    private CheckableItem closeButton;
    private CheckableItem friendToggleC;
    private CheckableItem alertCheck;
    public boolean flushed = false;
    public String[][] archiveEntries;
    private boolean closing2 = false;
    public Flags backTarget;
    public Vector historyList;
    public Image avatarImage;
    private ContactEntry accountInfo;
    private Flags menuMore;
    public AppContext2 self = this;
    public boolean closing = false;

    /**
     * Builds the screen with id 1063 and pushes it; handleAction case 1063 adds the OK command to
     * it only while its focused item is an InputField.
     */
    private void buildMoreMenu() {
        menuMore = new Flags(this, 1063);
        menuMore.owner = this;
        menuMore.setHeader(stringTable.getImage(buildResourcePath(
            "/im_header")), stringTable.getValue(566));
        menuMore.titleMode = 1;
        menuMore.setListener(this, null);
        menuMore.addCommand(Resources.okCommand);
        menuMore.addCommandAt(Resources.backCommand, 1);
        menuMore.setLayoutMode(1);
        // The field must be inserted before the next two lines, which read it back from position 0
        // and cast it to InputField and FormItem.
        menuMore.insertItem(
            new InputField(stringTable.getValue(629), 2, Resources.plainFont,
                           Resources.boldFont), 0);
        menuMore.setFocusItem((InputField) menuMore.getItemAt(0));
        ((FormItem) menuMore.getItemAt(0)).autoScroll = true;
        navigator.pushTarget(menuMore);
    }

    /**
     * Index 0 is "Online"; 1 and 5 are "Busy"; 2, 4 and 6 are "Away"; 3 and any other index are
     * "Offline".
     */
    public final String statusLabel(String status, Contact account) {
        int index = findStatusIndex(status, account);
        switch (index) {
            case 0:
                return "Online";
            case 1:
            case 5:
                return "Busy";
            case 2:
            case 4:
            case 6:
                return "Away";
            case 3:
                return "Offline";
            default:
                return "Offline";
        }
    }

    /**
     * Returns the position of status among the account's status texts, ignoring case. If nothing
     * matches it returns 0, so statusLabel shows "Online".
     */
    private int findStatusIndex(String status, Contact account) {
        // The count comes from account string 2, read as decimal. It must be at least 4, or
        // storing errorTexts[3] throws; entries past index 3 stay null.
        int count = Integer.parseInt(getAccountString(2, account), 10);
        errorTexts = new String[count];
        errorTexts[0] = getLocalizedString(67, account);
        errorTexts[1] = getLocalizedString(66, account);
        errorTexts[2] = getLocalizedString(65, account);
        errorTexts[3] = getLocalizedString(64, account);

        for (int i = 0; i < count; i++) {
            if (Utils.equalsIgnoreCase(status, errorTexts[i]))
                return i;
        }
        return 0;
    }

    /**
     * Replaces whatever commands the alert manager had with confirm and back before showing the
     * alert with id 1049.
     */
    private void showConfirmAlert() {
        alertManager.clearCommands();
        alertManager.setCommands(CommandSet.confirmCommand,
                                 Resources.backCommand);
        alertManager.showAnimatedText(stringTable.getValue(561), 2147483647L,
                                      1049, 1);
    }

    /**
     * The login screen is built only once. Later calls push the same instance until
     * releaseLoginForm clears it.
     */
    private void setupScreens() {
        if (avatarScreen == null) {
            avatarScreen = new Flags(this, 1065);
            avatarScreen.owner = this;
            avatarScreen.owner = this;
            avatarScreen.setHeader(stringTable.getImage(buildResourcePath(
                "/im_header")), stringTable.getValue(580));
            avatarScreen.titleMode = 1;
            avatarScreen.setListener(this, CommandSet.closeCommand);
            avatarPanel = new InputField(stringTable.getValue(631), 2,
                                         Resources.plainFont,
                                         Resources.boldFont);
            avatarScreen.setFocusItem(avatarPanel);
            avatarScreen.addCommandAt(Resources.backCommand, 1);
        }
        navigator.pushTarget(avatarScreen);
    }

    /**
     * Dropping all three references makes the next setupScreens call build a new screen; System.gc
     * only asks the VM to collect.
     */
    private void releaseLoginForm() {
        if (avatarScreen != null)
            avatarScreen = null;
        avatarPanel = null;
        cachedIcon = null;
        System.gc();
    }

    /**
     * Indices 0 and 4 give the same string. Any index outside 0 to 4 gives null.
     */
    private String getLabel(int index) {
        String label = null;
        switch (index) {
            case 0:
                label = stringTable.getValue(369);
                break;

            case 1:
                label = stringTable.getValue(359);
                break;

            case 2:
                label = stringTable.getValue(545);
                break;

            case 3:
                label = stringTable.getValue(443);
                break;

            case 4:
                label = stringTable.getValue(369);
                break;
        }
        return label;
    }

    /**
     * Rebuilds the protocol grid from contacts. Null accounts, and accounts whose icon file is
     * missing or empty, get no entry, so the grid can hold fewer entries than contacts.size().
     */
    private void rebuildMenu() {
        int count = contacts.size();
        Contact account = null;
        String path = null;
        // The scroll limit is saved before the clear and put back after it, so the rebuilt grid
        // keeps the same limit.
        int limit = ((BaseCanvas) baseScreen).scrollLimit;
        baseScreen.clearAll();
        baseScreen.clearLayout();
        ((BaseCanvas) baseScreen).scrollLimit = limit;
        byte[] iconData = null;
        for (int i = 0; i < count; i++)
            if ((account = (Contact) contacts.elementAt(i)) != null) {
                // Icon path from the protocol, e.g. protocol "msn" gives "/msn/menuicon", or
                // "/msn/menuicon_LandScape" in landscape. The path is also used as the entry key.
                if (BaseCanvas.landscape)
                    path = (new StringBuffer()).append("/")
                            .append(account.protocol).append("/menuicon_LandScape")
                            .toString();
                else
                    path = (new StringBuffer()).append("/")
                            .append(account.protocol).append("/menuicon")
                            .toString();
                if ((iconData = stringTable.loadBytes(path)) != null && iconData.length > 0) {
                    baseScreen.addEntryWithKey(account, null, iconData, path);
                }
            }

        // Column and row counts come from string-table keys 221/222 in landscape and 219/220 in
        // portrait, read as decimal.
        if (BaseCanvas.landscape) {
            int columns = stringTable.getIntWithRadix(221, 10);
            int rows = stringTable.getIntWithRadix(222, 10);
            baseScreen.setGrid(columns, rows);
            baseScreen.overlayImage = stringTable.getImage(
                "/MenuSelection_LandScape");
        } else {
            int columns = stringTable.getIntWithRadix(219, 10);
            int rows = stringTable.getIntWithRadix(220, 10);
            baseScreen.setGrid(columns, rows);
            baseScreen.overlayImage = stringTable.getImage(
                "/MenuSelection");
        }
    }

    /**
     * Call after an orientation or screen size change. It rebuilds the grid and resizes the label
     * bar and the chat view.
     */
    public final void commitChanges() {
        rebuildMenu();
        // In landscape the label bar gets (screenWidth, screenHeight); in portrait the two values
        // are passed the other way round.
        if (AppContext2.appLabels != null)
            if (BaseCanvas.landscape)
                AppContext2.appLabels.setSize(BaseCanvas.screenWidth,
                                              BaseCanvas.screenHeight);
            else
                AppContext2.appLabels.setSize(BaseCanvas.screenHeight,
                                              BaseCanvas.screenWidth);
        if (chatView != null) {
            // Chat row height comes from key 125, or from key 223 in landscape. The same height
            // goes to the field, setItemHeight and the preferred size.
            chatView.itemWidth = Resources.screenState - chatView.padding;
            int height = stringTable.getIntWithRadix(125, 10);
            if (BaseCanvas.landscape)
                height = stringTable.getIntWithRadix(223, 10);
            chatView.itemHeight = height;
            chatView.setItemHeight(height);
            ((Item) (chatView)).setPreferredSize(chatView.itemWidth, height);
            chatView.refresh();
        }
    }

    /**
     * Resets the shared command menu before each action. Only cases 1038 and 1009 leave the switch
     * with break and reach showImHeaderIfAny; every other case returns first.
     */
    private void handleAction(int action) {
        alertBox = CommandMenu.getInstance();
        alertBox.clear();
        alertBox.headerCommand = null;
        alertBox.footerHeight = notifier.topY + notifier.rowHeight;
        alertBox.updateGeometry();
        switch (action) {
            case 1004:
                // The form command goes in at position 0 only while the form's focused item is an
                // InputField; the same rule holds for 1031, 1007, 1034, 1005, 1053 and 1063.
                if (backScreen.item instanceof InputField)
                    backScreen.addCommandAt(CommandSet.toggleCommand, 0);
                return;

            case 1031:
                if (accountForm.item instanceof InputField)
                    accountForm.addCommandAt(Resources.okCommand, 0);
                return;

            case 1007:
                if (chatMenu.item instanceof InputField)
                    chatMenu.addCommandAt(CommandSet.editCommand, 0);
                return;

            case 1034:
                if (alertForm.item instanceof InputField)
                    alertForm.addCommandAt(CommandSet.closeCommand, 0);
                return;

            case 1005:
                if (helpForm.item instanceof InputField)
                    helpForm.addCommandAt(Resources.okCommand, 0);
                return;

            case 1053:
                if (aboutForm.item instanceof InputField)
                    aboutForm.addCommandAt(Resources.okCommand, 0);
                return;

            case 1056:
                // The group commands appear only when the focused item is of kind 9. Sub-command Z
                // and command W also need avatarLoaded.
                if (((FormItem) backForm.item).kind == 9) {
                    alertBox.addCommand(CommandSet.groupCommand);
                    alertBox.addSubCommand(CommandSet.groupCommandX,
                                           CommandSet.groupCommand);
                    alertBox.addSubCommand(CommandSet.groupCommandY,
                                           CommandSet.groupCommand);
                    if (avatarLoaded) {
                        alertBox.addSubCommand(CommandSet.groupCommandZ,
                                               CommandSet.groupCommand);
                        alertBox.addCommand(CommandSet.groupCommandW);
                    }
                }
                alertBox.addCommand(CommandSet.closeCommand);
                return;

            case 1038:
                Resources.selectCommand.setLabel(stringTable.getValue(529));
                alertBox.addCommand(Resources.selectCommand);
                // A selected row whose text equals string 469 gets no move up/down commands;
                // handleSend treats that row as the new-account entry.
                if (!backAction.getSelectedItemText().equals(stringTable.getValue(469))) {
                    alertBox.addCommand(CommandSet.moveUpCommand);
                    alertBox.addCommand(CommandSet.moveDownCommand);
                }
                addMenuItems(alertBox);
                break;

            case 1022:
                chatList.activateSelected();
                return;

            case 1021:
                chatView.attachToForm(mainForm);
                return;

            case 1036:
                accounts.clear();
                if (archiveEntries.length > 0) {
                    accounts.addCommand(CommandSet.addContactCommand);
                    accounts.addCommand(CommandSet.removeCommandItem);
                    accounts.addCommand(CommandSet.renameCommand);
                }
                return;

            case 1002:
                CommandSet.actionCommand.setLabel(getLocalizedString(47,
                    currentAccount));
                alertBox.addCommand(CommandSet.actionCommand);
                addMenuItems(alertBox);
                // The sub-action is removed first and added back only if some account reports a
                // bad header. The loop returns on the first match, so the menu never holds it
                // twice.
                alertBox.removeSubCommand(CommandSet.subAction,
                                          Resources.quitCommand);
                for (int i = 0; i < accounts2.size(); i++) {
                    if (((Contact) accounts2.elementAt(i)).hasBadHeader()) {
                        alertBox.addSubCommand(CommandSet.subAction,
                                               Resources.quitCommand);
                        return;
                    }
                }
                return;

            case 1009:
                boolean[] checked = baseScreen.checkStates;
                // checkStates is indexed by the selected index, so it must have an entry for every
                // grid position.
                if (!baseScreen.expanded && checked[baseScreen.getSelectedIndex()]) {
                    Resources.cancelCommand
                        .setLabel(stringTable.getValue(538));
                    alertBox.addCommand(Resources.cancelCommand);
                } else {
                    Resources.selectCommand.setLabel(stringTable
                        .getValue(529));
                    alertBox.addCommand(Resources.selectCommand);
                }
                addMenuItems(alertBox);
                break;

            case 1063:
                if (menuMore.item instanceof InputField)
                    menuMore.addCommandAt(Resources.okCommand, 0);
                return;

            case 1058:
                // The clear-history command is added whenever historyList exists, even when it is
                // empty.
                if (historyList != null) {
                    if (historyList.size() > 0) {
                        CommandSet.historyCommand
                            .setLabel(stringTable.getValue(491));
                        alertBox.addCommand(CommandSet.historyCommand);
                    }
                    // contactItems holds exactly the history sub-entries added here. onMenuCommand
                    // finds a chosen entry by matching the same object against this vector.
                    if (contactItems == null)
                        contactItems = new Vector();
                    else
                        contactItems.removeAllElements();
                    int count = historyList.size();
                    for (int i = 0; i < count; i++) {
                        MenuCommand entry;
                        entry = new MenuCommand(historyList.elementAt(i)
                            .toString(), 1, 7);
                        // The label is set inside the loop, so whenever the history command is
                        // shown its final label is string 590, not 491.
                        CommandSet.historyCommand.setLabel(stringTable
                            .getValue(590));
                        alertBox.addSubCommand(entry, CommandSet.historyCommand);
                        contactItems.addElement(entry);
                    }

                    alertBox.addCommand(CommandSet.historyClearCommand);
                }
                return;

            default:
                return;
        }
        showImHeaderIfAny();
    }

    private boolean onMidletCommand(Command command) {
        // The MIDlet is destroyed only after platformRequest returns without throwing. Any
        // exception leaves the MIDlet running.
        if (command == CommandSet.platformLinkCommand) {
            try {
                if (Settings.userAgent != null) {
                    ((MIDlet) messenger).platformRequest(Settings.userAgent);
                    ((MIDlet) messenger).notifyDestroyed();
                }
            } catch (Exception exception) {
            }
        } else if (command == CommandSet.statusLater) {
            navigator.popScreen();
            releaseAlertBox();
            activeDialog = null;
            accountMenu = null;
        }
        // currentContact is cleared for every command that reaches this method.
        currentContact = null;
        return false;
    }

    private boolean onSaveCommand(Command command) {
        Contact account;
        ContactGroups groups;
        Message2 request;
        // Item 0 of cacheForm must be the pending Message2; its target is normalized before any
        // group lookup.
        Message2 pending = (Message2) cacheForm.getItemAt(0);
        String target = Message2.normalize(pending.target);
        account = pending.contact;
        if (command == Resources.okCommand) {
            groups = account.getMessageList(false);
            boolean known = groups.findGroup(target) != null;
            boolean addToList = false;
            boolean accepted = closeButton.checked;
            if (friendToggleC != null)
                addToList = friendToggleC.checked;
            if (accepted) {
                // A Yahoo connect is sent only for an accepted sender who is not yet in a group
                // and when alertCheck is checked. It goes out before setWaiting, while the MSN
                // connect below goes out after the add request.
                if (!known && account.isProtocol("yah") && alertCheck.checked)
                    processCommandFor(target, CommandSet.connectCommand, account);
            }
            messageSender.setWaiting(!accepted, target, account);
            if (!known && addToList) {
                String group = null;
                // MSN always files new contacts under account.note. Other protocols use the
                // default group and fall back to note when it is null.
                if (account.isProtocol("msn"))
                    group = account.note;
                else
                    group = groups.defaultGroup();
                if (group == null)
                    group = account.note;
                groups.addMember(group, target, target, 0);
                // An accepted new contact is marked selected before the groups are saved, so the
                // saved state includes the flag.
                if (accepted) {
                    ContactEntry entry;
                    entry = groups.getEntry(group, target);
                    entry.selected = true;
                }
                groups.save();
                request = buildScreen(1046);
                request.contact = account;
                request.configure(group, target, target, (byte) 2);
                messageSender.sendAndWait(request);
            }
            if (accepted && account.isProtocol("msn"))
                processCommandFor(target, CommandSet.connectCommand, account);
        }
        // A Yahoo account whose message failed keeps this screen open. messageFailed is reset
        // further down, so this applies to one command only.
        if (!account.isProtocol("yah") || !messageFailed)
            navigator.popScreen();
        if (command == Resources.backCommand) {
            ((BaseCanvas) chatList).scrollLimit = contactStore.defaultLimit;
            // After back, the first visible row is clamped so it never exceeds the restored scroll
            // limit.
            if (chatList.firstVisibleRow > ((BaseCanvas) chatList).scrollLimit)
                chatList.firstVisibleRow = ((BaseCanvas) chatList).scrollLimit;
        }
        messageFailed = false;
        if (navigator.currentTarget instanceof Dispatcher)
            navigator.popScreen();
        closeMenu();
        messageSender.removePendingMessage(pending);
        if (backTarget != null && navigator.currentTarget == backTarget)
            setBannerColors();
        active = true;
        return false;
    }

    private boolean onMenuCommand(Command command) {
        if (command == Resources.nextCommand) {
            String label = stringTable.getValue(609);
            Resources.helpCommand.setLabel(label);
            navigator.popScreen();
        } else if (command == CommandSet.historyClearCommand) {
            alertManager.showAnimatedText(stringTable.getValue(546),
                                          2147483647L, 1037, 1);
        } else if (command == CommandSet.historyCommand) {
            String path = null;
            currentTarget = navigator.currentTarget;
            // With no history list, the path comes from accountInfo and may be null. A unique link
            // shows alert 1039 once and clears isUnique, so the next call shows alert 1035
            // instead.
            if (historyList == null) {
                if (accountInfo != null)
                    path = accountInfo.path;
                LinkStore.open().setPath(path);
                if (LinkStore.getInstance().isUnique) {
                    String value = LinkStore.getInstance().getValueFor(path);
                    String text = stringTable.getValue(559);
                    alertManager.showAnimatedText(ResourceLoader.replaceAll(
                        text, "%U", value), 2147483647L, 1039, 1);
                    LinkStore.getInstance().isUnique = false;
                    return false;
                } else {
                    String name = accountInfo != null ? accountInfo.getDisplayName() :
                        "";
                    String text = stringTable.getValue(558);
                    alertManager.showAnimatedText(ResourceLoader.replaceAll(
                        text, "%U", name), 2147483647L, 1035, 1);
                    return false;
                }
            } else {
                path = getSelectedText();
                if (path == null) {
                    alertManager.showAnimatedText(
                        stringTable.getValue(360), 2147483647L, 1038, 0);
                } else {
                    dialPhone(path);
                }
                return false;
            }
        } else if (command == CommandSet.photoCommand) {
            PhotoPanel photoPanel = new PhotoPanel(1061);
            photoPanel.setTitle(stringTable.getImage(buildResourcePath(
                "/im_header")));
            photoPanel.addCommandAt(Resources.nextCommand, 1);
            Image image = avatarImage;
            int maxSize = Resources.getScreenState();
            // Only images wider than the screen state are scaled, to a square of maxSize by
            // maxSize.
            if (image.getWidth() > maxSize)
                image = Utils.scaleImage(avatarImage, maxSize, maxSize);
            photoPanel.setImage(image, 2, true);
            photoPanel.setListener(self, null);
            photoPanel.owner = self;
            navigator.pushTarget(photoPanel);
        } else {
            MenuCommand entry = null;
            // contactItems is filled by action 1058 and must not be null when an unmatched command
            // reaches this loop.
            for (int i = 0; i < contactItems.size(); i++) {
                entry = (MenuCommand) contactItems.elementAt(i);
                if (command == entry) {
                    String label = entry.label;
                    try {
                        dialPhone(label);
                    } catch (Exception exception) {
                    }
                    return false;
                }
            }
        }
        return false;
    }

    private boolean onBackCommand(Command command) {
        if (command == Resources.nextCommand)
            navigator.popScreen();
        return false;
    }

    /**
     * Returns true only for commands it does not handle, so the caller can pass them on.
     */
    private boolean handleSend(Command command) {
        // Up/down on the new-account row relabels select with string 617. Every other case sets
        // the listener to the action command labelled with localized string 18.
        if (backAction.getSelectedItemText().equals(stringTable.getValue(469))
                && (command == ImageListMenu.DOWN_EVENT || command ==
            ImageListMenu.UP_EVENT)) {
            Resources.selectCommand.setLabel(stringTable.getValue(617));
            backAction.setListener(self, Resources.selectCommand);
        } else {
            CommandSet.actionCommand.setLabel(getLocalizedString(18,
                currentAccount));
            backAction.setListener(self, CommandSet.actionCommand);
        }
        if (command == Resources.selectCommand ||
            command == CommandSet.actionCommand) {
            if (backAction.getSelectedItemText().equals(stringTable.getValue(469))) {
                // set up a new, empty account in the first free slot
                currentAccount.selectedIndex = 1002;
                currentAccount.changed = false;
                currentAccount.lastMessage = "";
                currentAccount.pendingText = "";
                if (autoLogin != null)
                    autoLogin.checked = false;
                if (cancelIcon != null)
                    cancelIcon.checked = false;
                currentAccount.isCurrent = false;
                currentAccount.requested = false;
                // The slot found by name is replaced by the first empty name slot. If none is
                // empty it stays as found.
                int slot = indexOfAccountName(backAction.getSelectedItemText(),
                                              currentAccount);
                String names[] = currentAccount.names;
                for (int i = 0; i < names.length; i++)
                    if (names[i] == null || names[i].length() == 0) {
                        slot = i;
                        break;
                    }
                currentAccount.userId = "";
                currentAccount.password = "";
                currentAccount.presence = "";
                currentAccount.activeIndex = slot;
                currentAccount.remember = false;
                boolean secureFlags[] = currentAccount.secureFlags;
                // secure is taken from secureFlags only when the chosen slot is below activeSlot.
                for (int i = 0; i < activeSlot; i++) {
                    if (i == slot)
                        currentAccount.secure = secureFlags[slot];
                }

                // The presence picker is reset to its first value, and that value becomes the new
                // account's presence.
                if (defaultStore != null) {
                    defaultStore.index = 0;
                    currentAccount.presence = defaultStore
                        .currentValue();
                }
                showChatScreen(false, false);
                return false;
            }
            currentAccount.selectedIndex = 1038;
            int slot = indexOfAccountName(backAction.getSelectedItemText(),
                                          currentAccount);
            String names[] = currentAccount.names;
            String values[] = currentAccount.values;
            String statusTexts[] = currentAccount.statusTexts;
            boolean secureFlags[] = currentAccount.secureFlags;
            boolean rememberFlags[] = currentAccount.rememberFlags;
            currentAccount.activeIndex = slot;
            // Switching to a different handle drops the cached profile and saves null under the
            // protocol plus "myprofile", e.g. "msnmyprofile".
            if (!currentAccount.displayHandle.equals(names[slot])) {
                currentAccount.nickname = null;
                currentAccount.proxy = null;
                currentAccount.iconImage = null;
                currentAccount.keyMap = null;
                saveRecordBytes((new StringBuffer()).append(
                                                    currentAccount.protocol)
                                                    .append("myprofile")
                                                    .toString(), (byte[]) null);
            }
            currentAccount.userId = names[slot];
            currentAccount.password = values[slot];
            currentAccount.presence = statusTexts[slot];
            currentAccount.secure = secureFlags[slot];
            currentAccount.remember = rememberFlags[slot];
            currentAccount.changed = true;
            showChatScreen(false, false);
            // Auto-login: AIM and ICQ log in when the slot is the current one and has a password.
            // Other protocols need the slot's secure flag and a non-empty name and password. The
            // two conditions exclude each other, so at most one login is sent.
            if ((currentAccount.isProtocol("aim") || currentAccount
                                                     .isProtocol("icq"))
                && currentAccount.currentIndex == slot && values[slot] != null &&
                    values[slot].length() > 0)
                onCommand(CommandSet.actionCommand, mainMenu);
            if (!currentAccount.isProtocol("aim") && !currentAccount.isProtocol("icq") && currentAccount.secureFlags[slot] && names[slot] != null && names[slot].length() > 0 && values[slot] != null && values[slot].length() > 0)
                onCommand(CommandSet.actionCommand, mainMenu);
        } else if (command == CommandSet.moveUpCommand) {
            // Move up loads the slot like a selection but does not set changed, and it passes true
            // as the second showChatScreen flag.
            int slot = indexOfAccountName(backAction.getSelectedItemText(),
                                          currentAccount);
            String names[] = currentAccount.names;
            String values[] = currentAccount.values;
            String statusTexts[] = currentAccount.statusTexts;
            boolean secureFlags[] = currentAccount.secureFlags;
            boolean rememberFlags[] = currentAccount.rememberFlags;
            currentAccount.activeIndex = slot;
            currentAccount.userId = names[slot];
            currentAccount.password = values[slot];
            currentAccount.presence = statusTexts[slot];
            currentAccount.secure = secureFlags[slot];
            currentAccount.remember = rememberFlags[slot];
            showChatScreen(false, true);
        } else if (command == CommandSet.moveDownCommand) {
            // The delete confirmation, with the account name put in for %U, is never shown for the
            // new-account row.
            if (!backAction.getSelectedItemText().equals(stringTable.getValue(469))) {
                alertManager.clearCommands();
                String text = ResourceLoader.replaceAll(stringTable.getValue(548),
                                                        "%U", backAction.getSelectedItemText());
                CommandSet.linkCommand.setLabel(stringTable
                    .getValue(600));
                alertManager.setCommands(CommandSet.linkCommand,
                                         Resources.backCommand);
                alertManager.showAnimatedText(text, 2147483647L, 1031, 1);
            }
        } else if (command == Resources.nextCommand) {
            leaveAccountList();
            navigator.pushTarget(baseScreen);
        } else if (command == CommandSet.pollCommand) {
            showConfirmAlert();
        } else {
            return true;
        }
        return false;
    }
}
