package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public final class AppContext2
        implements Runnable, ItemListener, ResourceHolder, ItemHandler {

    public boolean loggedIn = false;
    public Contact pendingContact = null;
    public String pendingName = null;
    public String pendingText = null;
    public boolean active = true;
    public int messageHeight = 0;
    public static App app;
    private ItemMenuScreen mainMenu;
    private ItemMenuScreen addScreen;
    private ItemMenuScreen chatMenu;
    public static String[] statusNames = null;
    private TextBox inputBox;
    private InputField dialog;
    public Vector contactItems = null;
    public int selectedIndex2 = 0;
    private ViewPanel infoPanel;

    // Extra profile fields shown for "ovi" accounts
    private InputField greetingInput;
    private InputField awayMessageInput;
    private InputField realNameInput;
    private InputField groupNameInput;
    private InputField emailInput;
    private InputField phoneInput;

    private ItemMenuScreen backScreen;
    private TextBox messageBox;
    public static ArrowBar arrowBar;
    private ViewPanel statusPanel;
    public byte[] avatarBytes;
    private InputField inputField2;
    public ViewPanel viewPanel;
    private String[] domainNames = null; // MSN domains
    private static ListItem2 fonts; // MSN domain choice
    private static ListItem2 fonts1; // GTA domain choice
    private String[] groups = null; // GTA domains
    private static ListItem2 oviDomainChoice;
    private String[] oviDomainNames = null;
    private InputField bannerPanel;
    private BackAction backAction;
    /**
     * Each map is indexed by an account's activeIndex and yields an index into the matching
     * domain-name array.
     */
    private static byte[] msnDomainMap;
    private static byte[] gtaDomainMap;
    private static byte[] oviDomainMap;
    private InputField chatScreen;
    private ListItem2 defaultField;
    private InputField customInput = null;
    private static AppContext2 instance = null;
    public ContactListScreen chatList;
    public ContactGroups contactStore;
    public Navigator navigator;
    public ResourceLoader stringTable;
    private Notifier notifier;
    public Splash alertManager;
    private ItemMenuScreen settingsScreen;
    public Contact currentContact;
    public MessageDispatcher messageSender;
    private boolean dataLoaded = false;
    private Vector contacts;
    public boolean needsRefresh = true;
    private CommandMenu alertBox;
    private ItemMenuScreen aboutForm;
    private InputField aboutField;
    private InputField aliasInput;
    private ItemMenuScreen backForm = null;
    private InputField avatarField = null;
    private InputField addressItem = null;
    private boolean avatarLoaded = false;
    private ListItem avatarGallery = null;
    private CameraView searchScreen = null;
    public boolean dirty = false;
    private Image cachedImage = null;
    private byte[] cachedBytes = null;
    public boolean allowWrite;
    private boolean notDisplayed;
    private String messagePrefix;
    public static String patchVersion = null;
    private ListItem logBuffer = null;

    private void showImageData(byte[] data, String title) {
        this.showImage(data, title, (MenuCommand) null);
    }

    // Picks the file extension from the image header bytes.
    private static void decodeImage(byte[] data) {
        int i = 0;
        patchVersion = ".jpg";

        // Only the first five bytes are scanned: i runs 0, 1, 2 and each test reads data[i..i+2],
        // so data must hold at least five bytes. The two tests match the ASCII letters G, I, F and
        // P, N, G; with no match the default ".jpg" stays in the static field.
        while (i + 2 < 5) {
            if ((data[i] & 255) == 71 && (data[i + 1] & 255) == 73 && (data[i + 2] & 255) == 70) {
                patchVersion = ".gif";
                break;
            }

            if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 78 && (data[i + 2] & 255) == 71) {
                patchVersion = ".png";
                break;
            }

            ++i;
        }

    }

    private void saveSetting(String address, String account) {
        String val1 = null;
        String val2 = null;
        int needsRefresh = 0;
        int mode = 0;

        if (this.currentContact.isProtocol("msn")) {
            mode = 1;
            account = null;
        }

        Vector names = this.contactStore.getNames();
        if (!Utils.isEmpty(account)) {
            val1 = account;
        } else if (names.size() > 0) {
            val1 = mode == 1 ? this.currentContact.note : (String) names.elementAt(0);
        }

        // With no address given and the contact list in front, the address and account come from
        // the selected row. A stored alias for that path replaces the account and clears the
        // address.
        if (this.navigator.currentTarget == this.chatList && address == null) {
            Object target = this.contactStore.getEntryAt(this.chatList.getSelectedIndex());
            if (mode == 0 && target instanceof EntryTable && !ContactGroups.isBlank(((EntryTable) target).name)) {
                val1 = ((EntryTable) target).name;
            }

            boolean isContact = ContactGroups.isContact(target);
            ContactEntry targetEntry = null;
            if (isContact) {
                targetEntry = (ContactEntry) target;
                address = targetEntry.path;
            }

            if (targetEntry != null && mode == 0) {
                String note = this.contactStore.findAlias(targetEntry.path);
                if (note != null) {
                    address = "";
                    val1 = note;
                }
            } else if (targetEntry != null && mode == 1 && this.currentContact.isProtocol("msn")) {
                address = "";
            }
        }

        // The screen and its fields are built only once and then reused. Whether customInput or
        // defaultField exists depends on the protocol of the contact at that first build.
        if (this.backScreen == null) {
            this.backScreen = new ItemMenuScreen(this, 1004);
            this.backScreen.attach((ArrowBar) null, (Messenger) null);
            this.backScreen.owner = this;
            this.backScreen.owner = this;
            this.backScreen.setListener(this, null);
            this.backScreen.addCommand(Resources.nextCommand, 1);
            if (mode == 1) {
                this.customInput = new InputField(this.stringTable.getValue(634), 16, Resources.plainFont, Resources.boldFont);
            } else {
                this.defaultField = new ListItem2(this.stringTable.getValue(634));
                int idx = 0;
                Vector displayNames;
                String[] data;
                if ((displayNames = this.contactStore.getDisplayNames()).size() > 0) {
                    data = new String[displayNames.size()];

                    for (int i = 0; i < displayNames.size(); ++i) {
                        data[i] = (String) displayNames.elementAt(i);
                        // names and displayNames are matched by index here, so names must be at
                        // least as long as displayNames. val1 must be non-null whenever
                        // displayNames is non-empty.
                        if (val1.equals((String) names.elementAt(i))) {
                            idx = i;
                        }
                    }
                } else {
                    data = new String[1];
                    data[0] = this.currentContact.note;
                }

                this.defaultField.setItems(data);
                this.defaultField.selectedIndex = idx;
                ListItem2.setArrowIcon(this.stringTable.getImage("/downarrow"));
            }

            this.chatScreen = new InputField(this.getLocalizedString(16, this.currentContact), 2, Resources.plainFont, Resources.boldFont);

            if (this.currentContact.isProtocol("icq")) {
                this.chatScreen.modeIndex = 3;
            }

            this.chatScreen.maxLength = 512;
            this.aliasInput = new InputField(null, 2, Resources.plainFont, Resources.boldFont);
            this.backScreen.owner = this;
        }

        this.backScreen.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(34, this.currentContact));
        this.backScreen.layoutMode = 1;
        this.backScreen.clearItems();
        // Without unread items, the account field is shown (except for gta) and an empty account
        // falls back to the contact's note. The screen is then refreshed at the end.
        if (!this.currentContact.hasUnread()) {
            if (!this.currentContact.isProtocol("gta")) {
                this.backScreen.add(mode == 1 ? this.customInput : this.defaultField);
            }

            if (Utils.isEmpty(val1)) {
                val1 = this.currentContact.note;
            }

            needsRefresh = 1;
        }
        String prompt = this.getLocalizedString(4, this.currentContact);
        if (this.currentContact.isProtocol("msn")) {
            this.addMsnDomainField(this.backScreen, address);
        } else if (this.currentContact.isProtocol("gta")) {
            this.addGtaDomainField(this.backScreen, address);
        } else if (this.currentContact.isProtocol("ovi")) {
            this.addOviDomainField(this.backScreen, address);
        }

        ((MenuItem) this.chatScreen).setText(prompt);
        this.backScreen.add(this.chatScreen);
        // The alias field is shown only for contacts marked deleted.
        if (this.currentContact.deleted) {
            ((MenuItem) this.aliasInput).setText(this.getLocalizedString(15, this.currentContact));
            this.backScreen.add(this.aliasInput);
        }

        if (this.currentContact.isProtocol("aim") || this.currentContact.isProtocol("icq") || this.currentContact.isProtocol("mys")) {
            // For aim, icq and mys, the msn-only custom field is hidden when maxEntries is 0 or
            // there are unread items. mode is 1 only for msn, so this branch does nothing for
            // those protocols.
            if (this.currentContact.maxEntries == 0 || this.currentContact.hasUnread()) {
                if (mode == 1) {
                    this.customInput.setVisible(false);
                }
            }
        }
        if (!this.currentContact.isProtocol("gta")) {
            EntryTable entry;
            if ((entry = this.contactStore.findTable(val1)) != null) {
                val2 = entry.getName();
            } else if (val1 != null) {
                val2 = val1;
            }

            if (val2 != null && mode == 1) {
                this.customInput.appendText(val2);
            }
        }
        this.chatScreen.appendText(address);
        ((MenuItem) this.chatScreen).autoScroll = true;
        if (this.currentContact.isProtocol("msn")) {
            // With no address typed, the first domain choice is appended and the cursor is put at
            // 0, so the user types the name in front of the domain.
            if (Utils.isEmpty(address)) {
                fonts.selectedIndex = 0;
                this.chatScreen.appendText(fonts.getText());
                this.chatScreen.setCursor(0);
            }
        } else if (this.currentContact.isProtocol("gta")) {
            if (Utils.isEmpty(address)) {
                fonts1.selectedIndex = 0;
                this.chatScreen.appendText(fonts1.getText());
                this.chatScreen.setCursor(0);
            }
        } else if (this.currentContact.isProtocol("ovi")) {
            if (Utils.isEmpty(address)) {
                oviDomainChoice.selectedIndex = 0;
                this.chatScreen.appendText(oviDomainChoice.getText());
                this.chatScreen.setCursor(0);
            }
        } else if (Utils.isEmpty(address)) {
            this.chatScreen.appendText("");
            this.chatScreen.setCursor(0);
        } else {
            // The cursor goes to the end of the address with its domain stripped, which leaves any
            // domain suffix after the cursor.
            this.chatScreen.setCursor(this.stripDomain(address, this.currentContact).length());
        }

        if (this.currentContact.isProtocol("icq")) {
            this.chatScreen.applyInputType(1);
            this.chatScreen.appendText(address);
        } else {
            this.chatScreen.setMode(2);
        }

        if (needsRefresh == 1) {
            this.backScreen.refresh();
        }

        if (this.aliasInput != null && !Utils.isEmpty(address)) {
            this.backScreen.refresh();
        }

        if (this.backScreen.focusItem instanceof InputField) {
            this.alertBox = CommandMenu.getInstance();
        }

        // The log item is created once and then re-added with the same settings on every call.
        if (this.logBuffer == null) {
            this.logBuffer = new ListItem(8, 4, this.stringTable.getValue(332));
        }

        this.logBuffer.needsLayout = false;
        this.logBuffer.highlightState = 2;
        this.logBuffer.setImages(null, null);
        this.logBuffer.listener = this;
        this.logBuffer.command = CommandSet.viewCommand;
        this.backScreen.add(this.logBuffer);
        this.navigator.pushTarget(this.backScreen);
    }

    // True when less than 110 KB remain free in the archive store.
    public static boolean hasArchiveSpace() {
        boolean lowSpace = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("IMT_ARCHIVE", true);
            // 112640 is 110 × 1024. If opening or querying the store throws, the method reports
            // false, as if space were plentiful. Opening with create set to true makes the store
            // on first use.
            if (store.getSizeAvailable() < 112640) {
                lowSpace = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return lowSpace;
    }

    private void openSettings() {
        String name;
        // A blank name at the selected row sends nothing and leaves the retry count unchanged.
        if (ContactGroups.isBlank(name = this.contactStore.getNameAt(this.chatList.getSelectedIndex()))) {
            return;
        }

        Message2 request;
        (request = this.buildScreen(1037)).setRecipient(name);
        this.messageSender.sendAndWait(request);
        ++this.currentContact.retryCount;
    }

    private void processCommand(String name, Command command) {
        this.processCommandFor(name, command, this.currentContact);
    }

    private void processCommandFor(String name, Command command, Contact contact) {
        Message2 request = this.buildScreen(1542);
        // Only the send command marks the recipient true. For yah and gta accounts it also stops
        // the splash and opens the chat, either from the list or directly.
        if (command == CommandSet.sendCommand) {
            request.addRecipient(name, true);
            if (contact.protocol.equals("yah") || contact.protocol.equals("gta")) {
                this.alertManager.stop();
                if (this.navigator.currentTarget == this.chatList) {
                    this.onCommand(CommandSet.openCommand, this.navigator.currentTarget);
                } else {
                    this.displayMessage(name, contact);
                }
            }
        } else {
            request.addRecipient(name, false);
        }

        // Each request sent bumps the contact's retry count after the wait returns.
        this.messageSender.sendAndWait(request);
        ++contact.retryCount;
    }

    private void storeValue(String group, String name) {
        // If either argument is null, both are replaced from the selected row, so a single
        // non-null argument is ignored.
        if (group == null || name == null) {
            name = this.contactStore.getNameAt(this.chatList.getSelectedIndex());
            group = this.contactStore.getKeyAt(this.chatList.getSelectedIndex());
        }

        ContactEntry entry;
        Vector members;
        // A group of plain type moves all its members. Otherwise only the single name is moved.
        if ((entry = this.contactStore.findEntry(group)) != null && entry.isPlainType()) {
            members = this.contactStore.getMembers(group);
        } else {
            (members = new Vector()).addElement(name);
        }

        Object selected = this.contactStore.getEntryAt(this.chatList.getSelectedIndex());
        String label = null;
        if (selected != null && selected instanceof ContactEntry) {
            label = ((ContactEntry) selected).path;
        } else if (selected != null && selected instanceof String) {
            label = (String) selected;
        }

        // The link for the selected row is removed and saved even when the early return below
        // follows.
        LinkStore.getInstance().removeByLabel(label);
        LinkStore.getInstance().saveRecords();
        if (members == null) {
            return;
        }

        Message2 request = this.buildScreen(1046);
        Vector groupList;
        (groupList = new Vector(1, 1)).addElement(group);
        request.setRecipients(members, groupList);
        this.messageSender.sendAndWait(request);
        ++this.currentContact.retryCount;

        // Local group membership is updated after the request has been sent and waited on.
        for (int i = 0; i < members.size(); ++i) {
            this.contactStore.setGroup((String) members.elementAt(i), group);
        }

        this.chatList.selectPrevious();
        this.currentContact.getMessageList(true);
    }

    private boolean canLeaveChat() {
        Object target = this.navigator.currentTarget;
        // Switching accounts happens only when there is more than one contact, App is not yet
        // initialized, data has loaded, and the chat list, main menu or back action is in front.
        // It returns false because the switch takes the place of leaving.
        if (this.contacts != null && !App.initialized && this.contacts.size() > 1 && (target == this.chatList || target == this.mainMenu || target == this.backAction) && this.dataLoaded) {
            this.needsRefresh = true;
            if (target == this.mainMenu) {
                // These copies run before openContact replaces currentContact, so the user id and
                // password typed on the main menu are kept on the old account.
                this.currentContact.userId = this.bannerPanel.getText();
                this.currentContact.password = this.inputField2.getText();
            }

            this.openContact(this.findAccountByType(arrowBar.getCurrentEntry().index));
            return false;
        }
        return true;
    }

    private boolean canNavigateBack() {
        return this.alwaysAllow();
    }

    public final boolean canProceed(int type) {
        boolean result = false;
        // Types outside 1 to 4 fall through and return false.
        switch (type) {
            case 1:
                result = this.canLeaveChat();
                break;
            case 2:
                result = this.confirmChatExit();
                break;
            case 3:
                result = this.canNavigateBack();
                break;
            case 4:
                result = this.alwaysAllow();
        }

        return result;
    }

    private boolean alwaysAllow() {
        return true;
    }

    private boolean confirmChatExit() {
        Object target = this.navigator.currentTarget;
        // Same rule as canLeaveChat. Keep the two in step if either changes.
        if (this.contacts != null && !App.initialized && this.contacts.size() > 1 && (target == this.chatList || target == this.mainMenu || target == this.backAction) && this.dataLoaded) {
            this.needsRefresh = true;
            if (target == this.mainMenu) {
                this.currentContact.userId = this.bannerPanel.getText();
                this.currentContact.password = this.inputField2.getText();
            }

            ChatEntry entry;
            this.openContact(this.findAccountByType((entry = arrowBar.getCurrentEntry()).index));
            return false;
        }
        return true;
    }

    public static AppContext2 getInstance() {
        return instance;
    }

    public final int contactIndex(Contact contact) {
        return this.contacts.indexOf(contact);
    }

    public final int findContactIndex(Contact contact) {
        return this.contacts.indexOf(contact);
    }

    public final int countMessages(Contact contact) {
        // The key is the contact's list position plus one, e.g. index 2 reads entry 3. A contact
        // not in the list (index -1) reads entry 0.
        return this.stringTable.getIntWithRadix(1 + this.contactIndex(contact), 10);
    }

    public final void openContact(Contact contact) {
        if (Splash.isActive()) {
            this.alertManager.stop();
        }

        this.currentContact = contact;
        this.needsRefresh = true;
        this.notifier.setContact(this.currentContact);
        this.disconnectContact(this.currentContact);
        // Status codes 3 and 4, or a bad header, skip connecting. The domain is refreshed from the
        // domain maps and the current entry is reopened instead.
        if (!this.currentContact.hasBadHeader() && this.currentContact.statusCode != 3 && this.currentContact.statusCode != 4) {
            // The visible flag is consumed here. It is cleared before the chat screen is shown, so
            // the next open connects.
            if (this.currentContact.visible) {
                this.currentContact.visible = false;
                this.showChatScreen(false, false);
            } else {
                this.connect(this.currentContact, this.currentContact.loginStatus);
            }
        } else {
            byte index;
            if (this.currentContact.isProtocol("msn")) {
                // The map byte at the account's active index picks the domain name, e.g.
                // activeIndex 2 with msnDomainMap[2] == 1 gives domainNames[1]. Protocols other
                // than msn, gta and ovi keep their current domain.
                index = msnDomainMap[this.currentContact.activeIndex];
                this.currentContact.domain = this.domainNames[index];
            } else if (this.currentContact.isProtocol("gta")) {
                index = gtaDomainMap[this.currentContact.activeIndex];
                this.currentContact.domain = this.groups[index];
            } else if (this.currentContact.isProtocol("ovi")) {
                index = oviDomainMap[this.currentContact.activeIndex];
                this.currentContact.domain = this.oviDomainNames[index];
            }

            this.reopenCurrent();
            this.chatList.setAccount(this.currentContact);
        }

        this.notifier.setContactName(this.currentContact.getNickname(), this.currentContact);
    }

    public final void refreshIfActive() {
        if (this.mainMenu != null && this.navigator.currentTarget == this.mainMenu) {
            this.paintChat((Graphics) null, false);
            Dispatcher.repaintInstance();
        }

    }

    private boolean updateAvatarFlags() {
        boolean changed = false;
        if (this.dataLoaded) {
            int count = arrowBar.count;

            for (int i = 0; i < count; ++i) {
                ChatEntry entry = arrowBar.getLabel(i);
                Contact account;
                if ((account = this.findAccountByType(entry.index)) != null && entry != null) {
                    // "*" marks accounts with status 9 or higher and a live connection. The return
                    // value is true only when some label actually changed, which is what triggers
                    // a repaint in paintChat.
                    if (account.statusCode >= 9 && account.getConnection().isConnected()) {
                        if (entry.label == null || entry.label.length() == 0) {
                            entry.label = "*";
                            changed = true;
                        }
                    } else if (entry.label != null && entry.label.length() != 0) {
                        changed = true;
                        entry.label = "";
                    }
                }
            }
        }

        return changed;
    }

    private String buildResourcePath(String name) {
        return "/" + this.currentContact.protocol + name;
    }

    public final int getPendingCount() {
        int count = 0;
        if (this.notifier != null) {
            // Both sources are optional. A null notifier or arrow bar contributes 0.
            count = 0 + this.notifier.unreadCount;
        }

        if (arrowBar != null) {
            count += arrowBar.unreadCount;
        }

        return count;
    }

    public final void paintChat(Graphics graphics, boolean forceRepaint) {
        if (arrowBar != null) {
            // A null graphics still updates the avatar flags but paints nothing.
            if (this.updateAvatarFlags() && graphics != null) {
                arrowBar.paint(graphics);
            }

            if (forceRepaint && graphics != null) {
                arrowBar.paint(graphics);
            }
        }

    }

    private void showProfileScreen() {
        if (this.aboutForm == null) {
            this.aboutForm = new ItemMenuScreen(1053);
            this.aboutForm.owner = this;
            this.aboutForm.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(30, this.currentContact));
            this.aboutForm.layoutMode = 1;
            this.aboutForm.addCommand(Resources.nextCommand, 1);
            this.aboutForm.addCommand(Resources.okCommand, 0);
            this.aboutForm.setListener(this, null);
        } else {
            this.aboutForm.clearItems();
        }

        if (this.aboutField == null) {
            this.aboutField = new InputField(this.getLocalizedString(8, this.currentContact), 2, Resources.plainFont, Resources.boldFont);
            ((MenuItem) this.aboutField).autoScroll = true;
            // The field is prefilled from the selected row only when it is first created. Later
            // calls keep whatever text it already holds.
            int index = this.chatList.getSelectedIndex();
            Object entry = this.contactStore.getEntryAt(index);
            if (ContactGroups.isContact(entry)) {
                ContactEntry contactEntry = (ContactEntry) entry;
                this.aboutField.appendText(contactEntry.getDisplayName());
            }
        }

        this.aboutForm.add(this.aboutField);
        if (this.aboutForm.focusItem instanceof InputField) {
            this.aboutForm.addCommand(Resources.okCommand);
        }

        this.navigator.pushTarget(this.aboutForm);
    }

    private void buildAvatarScreen() {
        // Cached image data is dropped and the dirty flag is set each time the avatar screen is
        // rebuilt.
        this.dirty = true;
        this.cachedImage = null;
        this.cachedBytes = null;
        this.backForm = new ItemMenuScreen(this, 1056);
        this.backForm.owner = this;
        this.backForm.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")), this.getLocalizedString(31, this.currentContact));
        this.backForm.layoutMode = 1;
        CommandSet.profileCommand.setLabel(this.stringTable.getValue(528));
        this.alertBox = CommandMenu.getInstance();
        this.backForm.setMenuCommand(Resources.helpCommand);
        this.alertBox.addCommand(CommandSet.profileCommand);
        this.backForm.addCommand(Resources.backCommand, 1);
        this.backForm.setListener(this, null);
        // For ovi the nickname field is added last, after the profile fields. Other protocols add
        // it first.
        if (this.currentContact.isProtocol("ovi")) {
            this.avatarField = new InputField(this.getLocalizedString(4, this.currentContact), 16, Resources.plainFont, Resources.boldFont);
        } else {
            this.avatarField = new InputField(this.getLocalizedString(13, this.currentContact), 2, Resources.plainFont, Resources.boldFont);
            this.backForm.add(this.avatarField);
        }

        ((MenuItem) this.avatarField).autoScroll = true;
        this.avatarField.appendText(this.currentContact.getNickname());
        this.addressItem = new InputField(this.getLocalizedString(10, this.currentContact), 2, Resources.plainFont, Resources.boldFont);
        ((MenuItem) this.addressItem).autoScroll = true;
        this.backForm.add(this.addressItem);
        this.addressItem.appendText(this.currentContact.proxy);
        InputField caption;
        ((MenuItem) (caption = new InputField(this.getLocalizedString(14, this.currentContact), 12, Resources.plainFont, Resources.boldFont))).alignment = 4;
        this.backForm.add(caption);
        this.avatarGallery = new ListItem(9, 1, "");
        this.backForm.add(this.avatarGallery);
        CommandSet.avatarCommand = new MenuCommand(this.stringTable.getValue(540), 1, 20);
        if (this.currentContact.isProtocol("ovi")) {
            this.backForm.add(new InputField(this.stringTable.getValue(636), 12, Resources.plainFont, Resources.boldFont));
            this.greetingInput = new InputField(this.stringTable.getValue(645), 2, Resources.plainFont, Resources.boldFont);
            this.awayMessageInput = new InputField(this.stringTable.getValue(646), 2, Resources.plainFont, Resources.boldFont);
            this.realNameInput = new InputField(this.stringTable.getValue(647), 1, Resources.plainFont, Resources.boldFont);
            this.groupNameInput = new InputField(this.stringTable.getValue(644), 2, Resources.plainFont, Resources.boldFont);
            this.emailInput = new InputField(this.stringTable.getValue(643), 2, Resources.plainFont, Resources.boldFont);
            this.phoneInput = new InputField(this.stringTable.getValue(642), 2, Resources.plainFont, Resources.boldFont);
            this.backForm.add(this.greetingInput);
            if (!Utils.isEmpty(this.currentContact.greeting)) {
                this.greetingInput.appendText(this.currentContact.greeting);
            }

            this.backForm.add(this.awayMessageInput);
            if (!Utils.isEmpty(this.currentContact.awayMessage)) {
                this.awayMessageInput.appendText(this.currentContact.awayMessage);
            }

            this.backForm.add(this.realNameInput);
            if (!Utils.isEmpty(this.currentContact.realName)) {
                this.realNameInput.appendText(this.currentContact.realName);
            }

            this.backForm.add(this.groupNameInput);
            if (!Utils.isEmpty(this.currentContact.groupName)) {
                this.groupNameInput.appendText(this.currentContact.groupName);
            }

            this.backForm.add(this.phoneInput);
            if (!Utils.isEmpty(this.currentContact.phone)) {
                this.phoneInput.appendText(this.currentContact.phone);
            }

            this.backForm.add(this.emailInput);
            if (!Utils.isEmpty(this.currentContact.email)) {
                this.emailInput.appendText(this.currentContact.email);
            }

            this.backForm.add(this.avatarField);
        }

        this.navigator.pushTarget(this.backForm);
        // A null keyMap means no stored avatar, so the protocol's default image is shown and
        // avatarLoaded stays false.
        if (this.currentContact.keyMap == null) {
            this.currentContact.iconImage = this.currentContact.isProtocol("ovi") ? this.stringTable.getImage("/" + this.currentContact.protocol + "/avatar") : this.stringTable.getImage(this.buildResourcePath("/galleryimg"));
            this.avatarLoaded = false;
        } else {
            try {
                Image image = Image.createImage(this.currentContact.keyMap, 0, this.currentContact.keyMap.length);
                // Only the width is checked against the limit read from the string table, and the
                // image is scaled to a square of that size. Decode failures fall back to the
                // default avatar.
                int maxSize = this.stringTable.getIntWithRadix(245, 10);
                if (image.getWidth() > maxSize) {
                    image = Utils.scaleImage(image, maxSize, maxSize);
                }

                this.avatarLoaded = true;
                this.currentContact.iconImage = image;
            } catch (Exception e) {
                this.currentContact.iconImage = this.currentContact.isProtocol("ovi") ? this.stringTable.getImage("/" + this.currentContact.protocol + "/avatar") : this.stringTable.getImage(this.buildResourcePath("/galleryimg"));
            }
        }

        this.avatarGallery.setImage(this.currentContact.iconImage);
        this.avatarGallery.setFocused(true);
    }

    private void releaseAvatarScreen() {
        this.avatarBytes = null;
        this.avatarGallery = null;
        this.dirty = false;
        CommandSet.avatarCommand = null;
        this.avatarField = null;
        this.addressItem = null;
        // Clearing backForm tells removeContact not to touch the avatar screen's fields.
        this.backForm = null;
    }

    public final void removeContact(Contact contact) {
        // The profile bytes are saved under the protocol name plus "myprofile" whether or not the
        // avatar screen is open.
        this.saveRecordBytes(contact.protocol + "myprofile", contact.keyMap);
        // backForm is non-null only between buildAvatarScreen and releaseAvatarScreen, and
        // avatarGallery and addressItem are set in that same window.
        if (this.backForm != null) {
            this.avatarGallery.setImage(contact.iconImage);
            this.avatarLoaded = true;
            this.addressItem.appendText(contact.proxy);
            this.backForm.refreshPending = true;
        }

    }

    private void showSearch() {
        this.searchScreen = new CameraView(CameraView.MODE_VIDEO, 1057);
        this.searchScreen.setTitle(this.stringTable.getImage(this.buildResourcePath("/im_header")));
        this.searchScreen.setCommand((MenuCommand) null, Resources.nextCommand);
        this.searchScreen.setListener(this, CommandSet.searchCommand);
        this.searchScreen.owner = this;
        // The camera screen is pushed only when it reports no error. Otherwise the localized error
        // text is shown instead.
        if (this.searchScreen.errorMessage == null) {
            this.navigator.pushTarget(this.searchScreen);
        } else {
            String text = this.stringTable.getValue(341);
            // 2147483647L is Integer.MAX_VALUE as a long, used as the display time for the error
            // text.
            this.alertManager.showAnimatedText(text, 2147483647L, 1064, 0);
        }

    }

    public static void saveContactImages(Contact contact, ConversationStore conversations) {
        // With no conversations, nothing is opened or written.
        if (conversations == null) {
            return;
        }

        String storeName = contact.protocol + "contact_img_store";
        ContactGroups contactGroups = contact.getMessageList(false);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordDataStream stream = new RecordDataStream();
            Enumeration keys = conversations.getConversationKeys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ContactEntry entry;
                // Only entries with image data are written. Each record holds the key, the current
                // label, and the image bytes as a string, in that order.
                if ((entry = contactGroups.getEntry(key)).imageData != null) {
                    stream.reset();
                    stream.writeString(key);
                    stream.writeString(entry.currentLabel);
                    stream.writeString(new String(entry.imageData));
                    int size = stream.size();
                    // Record id -1 is passed, so each entry is stored as a new record.
                    RecordDataStream.saveRecord(storeName, -1, stream.toByteArray(), size);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

}
