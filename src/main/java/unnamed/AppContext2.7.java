package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

// Builds and updates the settings, login and ID screens and stores the per-protocol account settings.
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {
    public boolean initialized = false;
    public Contact currentContact = null;
    public String statusText = null;
    public String pendingText = null;
    public boolean active = true;
    public int selectedIndex = 0;
    public static App app;
    private Flags accountScreen;
    private Flags settingsScreen;
    private Flags chatMenu;
    public static String[] accountNames = null;
    private TextBox inputBox;
    private ContentView aboutView;
    private Flags mainMenu;
    private InputField mobileField;
    private ContentView helpView;
    private Toolbar toolbar;
    private MessagePanel connection;
    public Vector contactItems = null;
    /**
     * Forty percent of the screen height, multiplied before dividing so the fraction is not lost.
     * A 320-pixel screen gives 128.
     */
    public static final int PANEL_HEIGHT = Screen2.screenHeight * 40 / 100;
    public int selectedIndex2 = 0;
    private GridPickerCanvas chatGrid;
    private CheckableItem oviItem;
    private InputField aliasInput;
    private InputField nameInput;
    private CheckableItem signatureItem;
    private CheckableItem rosterItem;
    private Flags contactScreen;
    private TextBox noteBox;
    public GridPickerCanvas chatList2;
    public static ArrowBar appLabels;
    public boolean alertsEnabled = true;
    private Flags detailScreen;
    private CheckableItem alertItem;
    public MessagePanel activeConnection;
    public MenuCommand lastCommand;
    private InputField inputField2;
    public CheckableItem autoLogin;
    public CheckableItem cancelIcon;
    public CheckableItem bannerItem;
    private String[] contactNames = null;
    private static ListItem2 fontCache;
    private static ListItem2 bigFont;
    private String[] groupNames = null;
    private static ListItem2 oviDomainChoice;
    private String[] errorTexts = null;
    private static ListItem2 defaultStore;
    private InputField bannerPanel;
    public static int activeSlot = 0;
    /**
     * Per-slot domain choices, shared by all contacts of a protocol and indexed 0 to activeSlot -
     * 1. Each array must hold at least activeSlot bytes before settings are loaded or saved.
     */
    private static byte[] msnDomainIndexes;
    private static byte[] gtaDomainIndexes;
    private static byte[] oviDomainIndexes;
    private InputField chatScreen;
    public AppContext navigator;
    public ResourceLoader stringTable;
    private HeaderView notifier;
    private InputField searchField;
    private Flags searchScreen;
    public Contact currentAccount;
    private boolean dataLoaded = false;
    private Vector contacts;
    private Vector accounts2;
    public static boolean oviEnabled = false;
    public static boolean showSignature = true;
    public static boolean showRoster = false;
    private InputField statusField;
    private InputField messageField;
    private InputField searchInput;
    public Messenger messenger;
    private InputField avatarField = null;
    private InputField addressItem = null;
    private boolean avatarLoaded = false;
    public boolean dirty = false;
    public boolean blocked;
    private ListItem closeCommand;
    public boolean autoCommit = false;

    private void showSettingsForm() {
        ListItem spacer = new ListItem(15, 0, "");
        // The form is built once and reused. Later calls only reset the focus and push it again.
        if (settingsScreen == null) {
            settingsScreen = new Flags(this, 1006);
            settingsScreen.parentScreen = settingsParent;
            settingsScreen.setTitles(App.labels.getText(306, 16), App.labels.getText(306, 16));
            settingsScreen.listener = this;
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                getContactAt(i).protocol.equals("tspeed");
            }
            // The ovi option appears only when an "ovi" account exists. "%0U" in its label is
            // replaced by that account's screen name.
            if (findAccountByName("ovi") != null) {
                oviItem = new CheckableItem(4, ResourceLoader.replaceToken(stringTable.getValue(336), "%0U", findAccountByName("ovi").screenName));
                oviItem.checked = oviEnabled;
            }
            signatureItem = new CheckableItem(4, stringTable.getValue(337));
            signatureItem.checked = showSignature;
            rosterItem = new CheckableItem(4, stringTable.getValue(338));
            rosterItem.checked = showRoster;
            alertItem = new CheckableItem(4, stringTable.getValue(335));
            alertItem.setSelection(alertsEnabled ? 1 : 0);
            settingsScreen.append(new InputField(stringTable.getValue(638), 12));
            settingsScreen.append(signatureItem);
            settingsScreen.append(rosterItem);
            settingsScreen.append(spacer);
            settingsScreen.append(new InputField(stringTable.getValue(639), 12));
            settingsScreen.append(alertItem);
            if (oviItem != null) {
                settingsScreen.append(oviItem);
            }
            settingsScreen.addCommand(CommandSet.SAVE);
            settingsScreen.addCommand(Resources.nextCommand);
            settingsScreen.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(573));
            // Once the form is built, the messenger replaces this object as its listener.
            settingsScreen.listener = messenger;
        }
        settingsScreen.setFocus(settingsScreen.focusedItem, -1);
        navigator.pushTarget(settingsScreen);
    }

    private void buildChatForm(Flags flags, Contact contact, boolean flag) {
        flags.clearItems();
        String string = getLocalizedString(105, contact);
        // CommandSet.ACTION is shared and its label may be changed again at the end of this
        // method, so every form using it shows the last label set.
        CommandSet.ACTION.setLabel(string);
        String string2 = getLocalizedString(100, contact);
        if (bannerPanel == null) {
            bannerPanel = new InputField(getLocalizedString(4, contact), 2, Resources.plainFont, Resources.boldFont);
            inputField2 = new InputField(stringTable.getValue(640), 3, Resources.plainFont, Resources.boldFont);
            ((BaseItem) inputField2).needsRepaint = true;
            ((BaseItem) inputField2).autoScroll = true;
            autoLogin = new CheckableItem(4, string2);
            autoLogin.font = Resources.plainFont;
            cancelIcon = new CheckableItem(4, getLocalizedString(103, contact));
            cancelIcon.font = Resources.plainFont;
            bannerItem = new CheckableItem(4, getLocalizedString(101, contact));
            bannerItem.font = Resources.plainFont;
        } else {
            bannerPanel.clear();
            inputField2.clear();
            bannerItem.reset();
        }
        autoLogin.setText(string2);
        String str2 = contact.userId;
        int i = contact.readFlags[contact.activeIndex];
        if (!flag && i != 0) {
            bannerPanel = new InputField(getLocalizedString(4, contact), 2, Resources.plainFont, Resources.boldFont);
            if (currentAccount.isProtocol("icq")) {
                bannerPanel.modeIndex = 3;
            }
        } else {
            bannerPanel = new InputField(getLocalizedString(4, contact), 16, Resources.plainFont, Resources.boldFont);
        }
        bannerPanel.maxLength = 512;
        ((BaseItem) bannerPanel).autoScroll = true;
        ((BaseItem) bannerPanel).needsRepaint = true;
        String str3 = contact.password;
        boolean z = contact.secure;
        boolean z2 = false;
        // The password is kept when this is the current account's active entry or the contact is
        // secure. Otherwise the form shows an empty password.
        if (currentAccount.currentIndex == currentAccount.activeIndex) {
            z2 = true;
        }
        cancelIcon.setText(getLocalizedString(103, contact));
        bannerItem.setText(getLocalizedString(101, contact));
        if (!z2 && !z) {
            str3 = "";
        }
        // The remember check cannot stay set without both a user ID and a password.
        if ((z2 && (str2 == null || str2.length() == 0)) || str3 == null || str3.length() == 0) {
            z2 = false;
        }
        String localizedString = getLocalizedString(4, contact);
        if (contact.isProtocol("gta")) {
            selectGtaDomain(flags, str2);
            str2 = appendDomain(str2);
        } else if (contact.isProtocol("msn")) {
            selectMsnDomain(flags, str2);
            str2 = appendDomainIfMissing(str2);
            if (defaultStore == null) {
                defaultStore = new ListItem2(stringTable.getValue(105));
                // The option count is the account string at index 2, parsed as decimal. Four
                // entries are always filled, so a count below four throws. defaultStore is static,
                // so the list is built once and reused for every msn contact.
                errorTexts = new String[Integer.parseInt(getAccountString(2, contact), 10)];
                errorTexts[0] = getLocalizedString(67, contact);
                errorTexts[1] = getLocalizedString(66, contact);
                errorTexts[2] = getLocalizedString(65, contact);
                errorTexts[3] = getLocalizedString(64, contact);
                defaultStore.setOptions(errorTexts);
            }
            // Selects the first option that matches the current account's login ID. With no match,
            // the previous selection is kept.
            for (int i2 = 0; i2 < errorTexts.length; i2++) {
                if (Utils.matchesText(currentAccount.loginId, errorTexts[i2])) {
                    defaultStore.selectedIndex = i2;
                    break;
                }
            }
        }
        if (closeCommand == null) {
            closeCommand = new ListItem(8, 4, string);
        }
        closeCommand.setText(string);
        closeCommand.layout = 2;
        closeCommand.setImages(null, null);
        closeCommand.handler = this;
        flags.append(bannerPanel);
        flags.append(inputField2);
        if (!flag) {
            flags.append(closeCommand);
        }
        if (contact.isProtocol("msn")) {
            flags.append(defaultStore);
        } else if (contact.supportsInvisible) {
            flags.append(bannerItem);
        }
        flags.append(autoLogin);
        flags.append(cancelIcon);
        closeCommand.handler = this;
        closeCommand.command = CommandSet.ACTION;
        if (contact.isProtocol("icq")) {
            bannerPanel.setInputMode(1);
        } else if (flag) {
            bannerPanel.setConstraints(16);
        } else {
            bannerPanel.setConstraints(2);
        }
        if (contact.userId != null) {
            if (contact.isProtocol("msn")) {
                if (Utils.isEmpty(str2)) {
                    fontCache.selectedIndex = 0;
                    bannerPanel.setText(fontCache.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("gta")) {
                if (Utils.isEmpty(str2)) {
                    bigFont.selectedIndex = 0;
                    bannerPanel.setText(bigFont.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("ovi")) {
                if (Utils.isEmpty(str2)) {
                    bannerPanel.setText(getLocalizedString(71, contact));
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else {
                bannerPanel.setText(str2);
            }
        }
        if (str3 != null) {
            inputField2.setText(str3);
        }
        // A read flag of -1 refills the ID from the stored user ID, adding the domain suffix for
        // msn and gta. The password is kept only when the contact is secure.
        if (contact.readFlags[contact.activeIndex] == -1) {
            str2 = contact.userId;
            if (contact.isProtocol("msn")) {
                str2 = appendDomainIfMissing(str2);
                if (Utils.isEmpty(str2)) {
                    fontCache.selectedIndex = 0;
                    bannerPanel.setText(fontCache.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("gta")) {
                str2 = appendDomain(str2);
                if (Utils.isEmpty(str2)) {
                    bigFont.selectedIndex = 0;
                    bannerPanel.setText(bigFont.getSelectedText());
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                }
            } else if (contact.isProtocol("ovi")) {
                if (Utils.isEmpty(str2)) {
                    bannerPanel.setText(getLocalizedString(71, contact));
                    bannerPanel.setSelection(0);
                } else {
                    bannerPanel.setText(str2);
                    if (str2.equals(getLocalizedString(71, contact))) {
                        bannerPanel.setSelection(0);
                    }
                }
            } else {
                bannerPanel.setText(str2);
            }
            if (z) {
                inputField2.setText(str3);
            } else {
                inputField2.setText("");
                z2 = false;
            }
        }
        if (contact.isProtocol("gta")) {
            String selectedText = bigFont.getSelectedText();
            if (selectedText.equals(stringTable.getValue(481))) {
                ((BaseItem) bannerPanel).setLabel(stringTable.getValue(649));
            } else {
                ((BaseItem) bannerPanel).setLabel(getLocalizedString(4, currentAccount));
            }
        } else {
            ((BaseItem) bannerPanel).setLabel(localizedString);
        }
        autoLogin.checked = z || z2;
        cancelIcon.checked = z2;
        // passwordChanged is a one-shot flag. It turns off password saving and the matching check
        // box once, then clears itself.
        if (contact.passwordChanged) {
            contact.savePassword = false;
            cancelIcon.checked = false;
            contact.passwordChanged = false;
        }
        bannerItem.checked = contact.invisible;
        if (contact.readFlags[contact.activeIndex] != -1) {
            updateDomainSelection(contact);
            bannerPanel.setConstraints(16);
        }
        flags.listener = messenger;
        // With an ID but no password, focus goes to the password field. For msn, gta and ovi, an
        // ID starting with "@" has no user part yet, so focus stays on the ID field.
        if (Utils.isEmpty(str3) && !Utils.isEmpty(str2)) {
            if (!contact.isProtocol("msn") && !contact.isProtocol("gta") && !contact.isProtocol("ovi")) {
                flags.setFocus(inputField2);
                return;
            }
            if (str2.startsWith("@")) {
                return;
            }
            flags.setFocus(inputField2);
            accountScreen.setCommandHandler(this, (MenuCommand) null);
        } else {
            // With a password filled in and flag false, focus moves to the action item and its
            // label switches to string 18. When flag is true, focus is not moved.
            if (flag || Utils.isEmpty(str3)) {
                return;
            }
            flags.setFocus(closeCommand);
            CommandSet.ACTION.setLabel(getLocalizedString(18, contact));
            flags.setCommandHandler(this, CommandSet.ACTION);
        }
    }

    /**
     * Returns an empty string until the msn option list has been built.
     */
    public final String getLastOption() {
        if (errorTexts != null) {
            return errorTexts[errorTexts.length - 1];
        }
        return "";
    }

    public final boolean isDefaultOption() {
        if (errorTexts != null && currentAccount != null) {
            // Only the first option counts as the default.
            if (currentAccount.loginId.equals(errorTexts[0])) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only enabled contacts are listed. If none is enabled, the first contact is listed anyway,
     * which requires contacts to be non-empty. With more than one contact the main menu is built;
     * with exactly one, that account becomes current and is opened when z is true.
     */
    private void refreshAccounts(boolean z) {
        accounts2.removeAllElements();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.enabled) {
                accounts2.addElement(contact);
            }
        }
        if (accounts2.size() == 0) {
            accounts2.addElement(contacts.elementAt(0));
        }
        this.dataLoaded = contacts.size() > 1;
        appLabels = this.messenger.arrowBar;
        appLabels = buildListItems(accounts2, appLabels);
        if (this.dataLoaded) {
            buildMainMenu();
            return;
        }
        this.currentAccount = getLoginAccount(0);
        if (z) {
            openContact(this.currentAccount);
        }
    }

    private void showIdForm() {
        // The form and ID field are built once, so the ID field's mode index follows the account
        // current at that time. The label, text and input mode are reset on every call.
        if (chatMenu == null) {
            chatMenu = new Flags(this, 1007);
            chatMenu.setArrowBar((ArrowBar) null, (Messenger) null);
            chatMenu.listener = this;
            if (currentAccount.isProtocol("icq")) {
                chatScreen = new InputField("Enter ID ", 2, Resources.plainFont, Resources.boldFont);
                chatScreen.modeIndex = 3;
            } else {
                chatScreen = new InputField("Enter ID ", 2, Resources.plainFont, Resources.boldFont);
            }
            chatScreen.maxLength = 512;
            CommandSet.SUBMIT.setLabel(stringTable.getValue(618));
            chatMenu.addCommand(CommandSet.SUBMIT);
            chatMenu.addCommand(Resources.nextCommand, 1);
            if (currentAccount.isProtocol("msn") || currentAccount.isProtocol("gta")) {
                Resources.selectCommand.setLabel(stringTable.getValue(617));
                chatMenu.setCommandHandler(this, Resources.selectCommand);
            } else {
                chatMenu.setCommandHandler(this, (MenuCommand) null);
            }
        }
        ((BaseItem) chatScreen).autoScroll = true;
        chatMenu.clearItems();
        String str = getLocalizedString(4, currentAccount);
        if (currentAccount.isProtocol("gta")) {
            selectGtaDomain(chatMenu, null);
        } else if (currentAccount.isProtocol("msn")) {
            selectMsnDomain(chatMenu, null);
        } else if (currentAccount.isProtocol("ovi")) {
            selectOviDomain(chatMenu, null);
        }
        ((BaseItem) chatScreen).setLabel(str);
        chatMenu.append(chatScreen);
        chatMenu.setHeader(this.stringTable.getImage(buildResourcePath("/im_header")), getLocalizedString(28, currentAccount));
        chatMenu.displayMode = 1;
        if (currentAccount.isProtocol("icq")) {
            chatScreen.setInputMode(1);
        } else {
            chatScreen.setConstraints(2);
        }
        // For msn, gta and ovi, the field starts with the first domain option and its selection
        // set to 0.
        if (currentAccount.isProtocol("msn")) {
            fontCache.selectedIndex = 0;
            chatScreen.setText(fontCache.getSelectedText());
            chatScreen.setSelection(0);
        } else if (currentAccount.isProtocol("gta")) {
            bigFont.selectedIndex = 0;
            chatScreen.setText(bigFont.getSelectedText());
            chatScreen.setSelection(0);
        } else if (currentAccount.isProtocol("ovi")) {
            oviDomainChoice.selectedIndex = 0;
            chatScreen.setText(oviDomainChoice.getSelectedText());
            chatScreen.setSelection(0);
        } else {
            chatScreen.setText("");
        }
        if (chatMenu.focusedItem instanceof InputField) {
            chatMenu.addCommand(CommandSet.SUBMIT);
        }
        this.navigator.pushTarget(chatMenu);
    }

    /**
     * Always flushes the resource loader. When z is true, it also shows an error alert and blocks
     * the calling thread for ten seconds, ignoring interruption.
     */
    private void setBusy(boolean z) {
        ResourceLoader.flush();
        if (z) {
            Alert alert = new Alert("Error!", "Settings store failed", null, AlertType.ERROR);
            this.navigator.show(alert);
            try {
                Thread.sleep(10000L);
            } catch (Exception e) {
            }
        }
    }

    private void ensureThemeResources(Contact contact) {
        // A missing resource or failed load ends the method silently. Entries stored before the
        // failure stay cached.
        try {
            String str = contact.protocol;
            // Per-protocol resources are cached in the string table under keys built from the
            // protocol, so each is loaded at most once per protocol.
            if (this.stringTable.getObject(new StringBuffer().append("bltheme").append(str).toString()) == null) {
                String stringBuffer = new StringBuffer().append("/").append(str).append("/bg_default").toString();
                ImageAttachment imageAttachment = new ImageAttachment(0, this.stringTable.loadBytes(stringBuffer), 0, 16711680);
                this.stringTable.putObject(new StringBuffer().append("bltheme").append(str).toString(), imageAttachment);
                this.stringTable.putObject(new StringBuffer().append("bltheme").append(str).toString(), imageAttachment);
            }
            // The "/imsend" key guards both sounds, so "/imrcv" is loaded only in the same pass as
            // "/imsend".
            if (this.stringTable.getObject(new StringBuffer().append("/imsend").append(str).toString()) == null) {
                ImageAttachment imageAttachment = new ImageAttachment(null, null, null,
                        this.stringTable.loadBytes(new StringBuffer().append("/").append(str).append("/imsend").toString()), "audio/midi");
                this.stringTable.putObject(new StringBuffer().append("/imsend").append(str).toString(), imageAttachment);
                // The receive sound's MIME type defaults to key 198. It is replaced only for the
                // audio types "mp3", "mid" and "wav".
                String mimeType = this.stringTable.getKey(198);
                byte[] loadBytes2 = this.stringTable.loadBytes(new StringBuffer().append("/").append(str).append("/imrcv").toString());
                if (ResourceLoader.audioType != null) {
                    if (ResourceLoader.audioType.equals("mp3")) {
                        mimeType = "audio/mpeg";
                    } else if (ResourceLoader.audioType.equals("mid")) {
                        mimeType = "audio/midi";
                    } else if (ResourceLoader.audioType.equals("wav")) {
                        mimeType = "audio/x-wav";
                    }
                }
                ImageAttachment imageAttachment2 = new ImageAttachment(null, null, null, loadBytes2, mimeType);
                this.stringTable.putObject(new StringBuffer().append("/imrcv").append(str).toString(), imageAttachment2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Table slot 1 + contactIndex(contact) holds a decimal base offset for that contact's strings,
     * and index is added to it. With a base of "200", index 4 reads slot 204. A non-numeric base
     * throws NumberFormatException.
     */
    public final String getLocalizedString(int index, Contact contact) {
        int idx = 1 + contactIndex(contact);
        int parseInt = Integer.parseInt(stringTable.getValue(idx), 10);
        return stringTable.getValue(index + parseInt);
    }

    public final String getAccountString(int index, Contact contact) {
        // Key slots are offset by countMessages(contact), in the same way getLocalizedString
        // offsets values.
        return stringTable.getKey(countMessages(contact) + index);
    }

    public static final ResourceLoader getResources() {
        AppContext2 instance = getInstance();
        ResourceLoader resources = instance.stringTable;
        return resources;
    }

    /**
     * Strips a leading "wv:" in any letter case, so "WV:user1" becomes "user1". Null and other
     * strings are returned unchanged.
     */
    public static final String escapeText(String str) {
        if (str != null) {
            if (str.regionMatches(true, 0, "wv:", 0, 3)) {
                str = str.substring(3);
            }
        }
        return str;
    }

    private void loadAccountSettings(Contact contact) {
        RecordStore recordStore = null;
        String stringBuffer = new StringBuffer().append("settings").append(contact.protocol).toString();
        try {
            // The store name is "settings" plus the protocol and it holds a single record. A store
            // with no record is deleted and rewritten from the contact's current values through
            // isOnline. The read order below must therefore stay the exact mirror of the write
            // order there.
            if ((recordStore = RecordStore.openRecordStore(stringBuffer, true)).getNumRecords() < 1) {
                recordStore.closeRecordStore();
                recordStore = null;
                RecordStore.deleteRecordStore(stringBuffer);
                isOnline(contact);
                return;
            }
            byte[] record = recordStore.getRecord(1);
            RecordDataStream stream = new RecordDataStream();
            stream.setData(record);
            contact.loggedIn = stream.readByte() == 1;
            contact.requested = false;
            // Each of the activeSlot entries is read as a domain index byte, name, entry value,
            // status text, extra, secure byte and remember byte. Adding or reordering a field here
            // without the same change in isOnline shifts every later read.
            for (int i = 0; i < activeSlot; i++) {
                byte domainIndex = stream.readByte();
                String trim = stream.readString().trim();
                String trim2 = stream.readString().trim();
                String readString = stream.readString();
                String trim3 = stream.readString().trim();
                boolean z = stream.readByte() == 1;
                boolean z2 = stream.readByte() == 1;
                if (trim == null) {
                    trim = "";
                }
                if (trim2 == null) {
                    trim2 = "";
                }
                if (contact.isProtocol("msn")) {
                    msnDomainIndexes[i] = domainIndex;
                } else if (contact.isProtocol("gta")) {
                    gtaDomainIndexes[i] = domainIndex;
                } else if (contact.isProtocol("ovi")) {
                    oviDomainIndexes[i] = domainIndex;
                }
                contact.addEntryWithLabel(trim, trim2, readString, trim3, z, i, z2);
                contact.fillEntry(i);
            }
            // The current index is stored before the active index. Both are signed bytes, so -1
            // survives the round trip and means no current entry.
            byte b2 = stream.readByte();
            byte b = stream.readByte();
            contact.nickname = stream.readString().trim();
            if (b2 > -1) {
                contact.currentIndex = b2;
                if (!contact.requested) {
                    contact.requested = true;
                }
            }
            contact.activeIndex = b;
            contact.loadEntry();
            contact.displayHandle = contact.userId;
            // format marker, always written as 1
            stream.readByte();
            contact.supportsMessages = stream.readByte() != 0;
            byte readByte = stream.readByte();
            contact.replacePacket(stream.readLengthPrefixed());
            if (contact.hasBadHeader()) {
                contact.type = 1;
            }
            // Status codes of 9 and above are restored only together with a bad header. For ovi
            // the same test decides whether the extra profile strings are present.
            if (contact.hasBadHeader() && readByte >= 9) {
                contact.setStatusCode(readByte);
                contact.subState = readByte;
                contact.type = 1;
                contact.lastSync = System.currentTimeMillis();
            } else if (!contact.hasBadHeader() && b2 > -1) {
                contact.activeIndex = b2;
                contact.updateDisplay();
            }
            contact.proxy = stream.readString().trim();
            // The first profile string has the form "userId:greeting". The profile fields are
            // applied only when the part before the first ':' equals the contact's user ID. A
            // string with no ':' makes substring throw, and the outer catch absorbs it.
            if (contact.isProtocol("ovi") && contact.hasBadHeader() && contact.statusCode >= 9) {
                String trim4 = stream.readString().trim();
                if (trim4 != null) {
                    if (contact.userId.equals(trim4.substring(0, trim4.indexOf(58)))) {
                        contact.greeting = trim4.substring(trim4.indexOf(58) + 1, trim4.length());
                        contact.awayMessage = stream.readString().trim();
                        contact.realName = stream.readString().trim();
                        contact.groupName = stream.readString().trim();
                        contact.email = stream.readString().trim();
                        contact.phone = stream.readString().trim();
                    }
                } else {
                    contact.greeting = "";
                    contact.awayMessage = "";
                    contact.realName = "";
                    contact.groupName = "";
                    contact.email = "";
                    contact.phone = "";
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            // The profile picture lives in a separate record named with the protocol plus
            // "myprofile". If its bytes cannot be decoded, the icon stays as it was.
            if (contact.ignored) {
                contact.keyMap = loadBytes(new StringBuffer().append(contact.protocol).append("myprofile").toString());
                if (contact.keyMap != null) {
                    try {
                        contact.iconImage = Image.createImage(contact.keyMap, 0, contact.keyMap.length);
                        if (contact.isProtocol("ovi") && notifier != null) {
                            this.notifier.setAvatar(contact.iconImage);
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure stops loading at that point and keeps the fields already set on the
            // contact. The only cleanup is closing the store.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Serialises the contact's settings into record 1 of "settings" plus the protocol. Returns
     * false when the save reports a non-positive record id. The field order must match
     * loadAccountSettings.
     */
    public static final boolean isOnline(Contact contact) {
        boolean z = true;
        try {
            int i = -1;
            RecordDataStream recordDataStream = new RecordDataStream();
            recordDataStream.reset();
            recordDataStream.write(contact.loggedIn ? (byte) 1 : (byte) 0);
            String[] names = contact.names;
            String[] statusTexts = contact.statusTexts;
            String[] extras = contact.extras;
            boolean[] secureFlags = contact.secureFlags;
            boolean[] rememberFlags = contact.rememberFlags;
            for (int i2 = 0; i2 < activeSlot; i2++) {
                String name = names[i2];
                String statusText = statusTexts[i2];
                String entryValue = contact.getEntryValue(i2);
                String extra = extras[i2];
                boolean secure = secureFlags[i2];
                boolean remember = rememberFlags[i2];
                if (contact.isProtocol("msn")) {
                    recordDataStream.write(msnDomainIndexes[i2]);
                } else if (contact.isProtocol("gta")) {
                    recordDataStream.write(gtaDomainIndexes[i2]);
                } else if (contact.isProtocol("ovi")) {
                    recordDataStream.write(oviDomainIndexes[i2]);
                } else {
                    // Protocols without a domain list still write a placeholder byte, so every
                    // entry has the same layout.
                    recordDataStream.write((byte) 0);
                }
                recordDataStream.write(name);
                recordDataStream.write(entryValue);
                recordDataStream.write(statusText);
                recordDataStream.write(extra);
                recordDataStream.write((byte) (secure ? 1 : 0));
                recordDataStream.write((byte) (remember ? 1 : 0));
            }
            // The byte cast keeps only values from -128 to 127; an index outside that range would
            // not read back unchanged.
            recordDataStream.write((byte) contact.currentIndex);
            recordDataStream.write((byte) contact.activeIndex);
            recordDataStream.write(contact.nickname);
            // This marker byte is read and skipped by loadAccountSettings.
            recordDataStream.write((byte) 1);
            recordDataStream.write((byte) (contact.supportsMessages ? 1 : 0));
            recordDataStream.write(contact.statusCode);
            recordDataStream.writeLengthPrefixed(contact.packetBuffer);
            recordDataStream.write(contact.proxy);
            // This condition must match the reader's test, or these six strings are dropped or
            // misread.
            if (contact.isProtocol("ovi") && contact.hasBadHeader() && contact.statusCode >= 9) {
                recordDataStream.write(contact.userId + ":" + contact.greeting);
                recordDataStream.write(contact.awayMessage);
                recordDataStream.write(contact.realName);
                recordDataStream.write(contact.groupName);
                recordDataStream.write(contact.email);
                recordDataStream.write(contact.phone);
            }
            String stringBuffer = new StringBuffer().append("settings").append(contact.protocol).toString();
            int size = recordDataStream.size();
            try {
                i = RecordDataStream.saveRecord(stringBuffer, 1, recordDataStream.toByteArray(), size);
            } catch (Exception e) {
            }
            if (i <= 0) {
                z = false;
            }
        } catch (Exception e2) {
        }
        return z;
    }

    private boolean storeOnlineFlag(Contact contact) {
        // A contact's enabled flag is kept as "1" or "0" at key slot 51 past that contact's
        // countMessages offset.
        int countMessages = 51 + countMessages(contact);
        return this.stringTable.setKeyAt(countMessages, contact.enabled ? "1" : "0");
    }
}
