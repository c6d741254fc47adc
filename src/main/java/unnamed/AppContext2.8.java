package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {
  public boolean busy = false;
  public String pendingText = null;

  private ItemMenuScreen mainMenu;
  private ItemMenuScreen addScreen;
  private ItemMenuScreen chatMenu;

  public static String[] accountNames = null;
  public static String lastError = null;
  private TextBox inputBox;
  private ItemMenuScreen alertForm;
  private ImageListMenu contactList;
  private MessagePanel connection;
  private CheckableItem avatarView;
  private CheckableItem footerCanvas;
  private ItemMenuScreen backScreen;
  private TextBox messageBox;
  public static ArrowBar appLabels;
  public boolean alertsEnabled = true;
  private ItemMenuScreen accountMenu;
  private CheckableItem activeDialog;
  private CheckableItem alertItem;

  public byte[] avatarBytes;
  private InputField inputField2;
  public CheckableItem autoLogin;
  public CheckableItem cancelIcon;
  public CheckableItem bannerItem;
  private String[] contactNames = null;
  private static ListItem2 fontCache;
  private static ListItem2 bigFont;
  private String[] groupNames = null;
  private static ListItem2 oviDomainChoice;

  private String[] hintTexts = null;
  private InputField bannerPanel;
  private static byte[] msnDomainIndexes;
  private static byte[] gtaDomainIndexes;
  private static byte[] oviDomainIndexes;
  private InputField chatScreen;
  public ContactListScreen chatList;
  public ContactGroups contactStore;
  public AppContext navigator;
  public ResourceLoader stringTable;
  public ConversationStore activeSession;
  public Splash alertManager;
  private InputField avatarPanel;
  private ItemMenuScreen avatarScreen;
  public Contact currentAccount;
  private CommandMenu alertBox;
  private InputField aboutDetail;
  public Messenger messenger;
  private ItemMenuScreen backForm = null;
  private InputField avatarField = null;
  private boolean avatarLoaded = false;
  public boolean dirty = false;
  public boolean allowAutoSave;
  private String pendingName;
  private boolean configured;
  private String lastLoginName;
  public ItemMenuScreen cacheForm;
  private CheckableItem appIcon;
  private CheckableItem closeButton;
  private CheckableItem friendToggleC;
  private CheckableItem alertCheck;
  private ListItem logBuffer = null;
  private ListItem closeCommand;
  public ItemMenuScreen backTarget;

  private static String findLocaleCode(String value) {
    // The first row whose second column contains the value wins. If no row matches, row 0's code
    // is returned. An empty value always matches row 0.
    String code = CommandSet.mimeTypes[0][0];
    for (int i = 0; i < CommandSet.mimeTypes.length; i++) {
      if (CommandSet.mimeTypes[i][1].indexOf(value) != -1) {
        code = CommandSet.mimeTypes[i][0];
        break;
      }
    }
    return code;
  }

  private final String selectMsnDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // The list item is static and built once, so its items come from groupNames as they were on
    // the first call. Later changes to groupNames do not reach it.
    if (bigFont == null) {
      bigFont = new ListItem2(getLocalizedString(73, currentAccount));
      bigFont.setItems(groupNames);
    }
    if (menu != null) {
      int commandType = menu.commandCode;
      // The list is added when the active account's read flag is -1 or when the menu was not
      // opened with command 1002.
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addListItem(bigFont);
      }
    }
    // On empty text the previous selection is kept and the text is returned unchanged.
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      // The last entry is left out of the match because it is the custom-address choice and serves
      // as the fallback index. Every remaining entry is tested, and once a suffix is cut off the
      // shorter text is what later entries are matched against. With entries {"@x", "@y", custom},
      // "joe@y" returns "joe" with index 1, while "joe@z" keeps its text and gets index 2.
      for (int index = 0; index < groupNames.length - 1; index++) {
        if (text != null && text.endsWith(groupNames[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          bigFont.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        bigFont.selectedIndex = groupNames.length - 1;
      }
    }
    return text;
  }

  private final String selectOviDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // Same rules as selectMsnDomain, but using hintTexts and a separately cached static list.
    if (oviDomainChoice == null) {
      oviDomainChoice = new ListItem2(getLocalizedString(73, currentAccount));
      oviDomainChoice.setItems(hintTexts);
    }
    if (menu != null) {
      int commandType = menu.commandCode;
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addListItem(oviDomainChoice);
      }
    }
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      for (int index = 0; index < hintTexts.length - 1; index++) {
        if (text != null && text.endsWith(hintTexts[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          oviDomainChoice.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        oviDomainChoice.selectedIndex = hintTexts.length - 1;
      }
    }
    return text;
  }

  private final String selectGtaDomain(ItemMenuScreen menu, String text) {
    ListItem2.setArrowIcon(stringTable.getImage("/downarrow"));
    // Same rules as selectMsnDomain, but using contactNames. This creates the fontCache list that
    // appendDomainIfMissing and trimAddress read.
    if (fontCache == null) {
      fontCache = new ListItem2(getLocalizedString(73, currentAccount));
      fontCache.setItems(contactNames);
    }
    if (menu != null) {
      int commandType = menu.commandCode;
      if (currentAccount.readFlags[currentAccount.activeIndex] == -1 || commandType != 1002) {
        menu.addListItem(fontCache);
      }
    }
    if (!Utils.isEmpty(text)) {
      int matched = 0;
      for (int index = 0; index < contactNames.length - 1; index++) {
        if (text != null && text.endsWith(contactNames[index])) {
          text = text.substring(0, text.lastIndexOf('@'));
          fontCache.selectedIndex = index;
          matched = 1;
        }
      }
      if (matched == 0) {
        fontCache.selectedIndex = contactNames.length - 1;
      }
    }
    return text;
  }

  private static String appendDomain(String value) {
    // bigFont must already exist, since it is only built in selectMsnDomain. The suffix is skipped
    // when the text already has an '@' or when the selection equals resource 481. For example,
    // "joe" with "@x" selected becomes "joe@x".
    if (!Utils.isEmpty(value) && value.indexOf("@") < 0 && bigFont.getSelectedValue().compareTo(getResources().getValue(481)) != 0) {
      value = new StringBuffer().append(value).append(bigFont.getSelectedValue()).toString();
    }
    return value;
  }

  public final String appendDomainIfMissing(String value) {
    // fontCache must already exist, since it is only built in selectGtaDomain. The same rules as
    // appendDomain apply.
    if (!Utils.isEmpty(value) && value.indexOf("@") < 0 && fontCache.getSelectedValue().compareTo(getResources().getValue(481)) != 0) {
      value = new StringBuffer().append(value).append(fontCache.getSelectedValue()).toString();
    }
    return value;
  }

  private void showTextInput(String title) {
    if (activeSession.current != null) {
      String alias = contactStore.getAlias(activeSession.current.key);
      Object placeholder = null;
      ContactEntry entry = alias != null ? contactStore.findEntryByNameAndKey(alias, activeSession.current.key) : contactStore.findEntryByKey(activeSession.current.key);
      // For an MSN contact marked selected, message 92 is shown with no time limit instead of
      // opening the box. Any pending lastError is discarded.
      if (currentAccount.protocol.equals("msn") && entry.selected) {
        String message = getLocalizedString(92, currentAccount);
        alertManager.showText(message, 2147483647L, 200);
        lastError = null;
        return;
      }
    }
    if (messageBox == null) {
      // The box is created once with room for 256 characters and no input constraints, then reused
      // with its title and text reset.
      messageBox = new TextBox(title, "", 256, 0);
      ((Displayable) messageBox).addCommand(Resources.nextCommand);
      // The clear command is offered only when notify is set and the smiley image is not 1 pixel
      // in either dimension.
      if (currentAccount.notify && currentAccount.smileyScreenImage.getHeight() != 1 && currentAccount.smileyScreenImage.getWidth() != 1) {
        ((Displayable) messageBox).addCommand(CommandSet.clearCommand);
      }
      if (currentAccount != null) {
        CommandSet.sendCommand.setLabel(stringTable.getValue(618));
      }
      // lastError pre-fills only the next box opened and is then cleared.
      if (lastError != null) {
        messageBox.setString(lastError);
        lastError = null;
      }
    } else {
      if (currentAccount.notify) {
        if (currentAccount.smileyScreenImage.getHeight() != 1 && currentAccount.smileyScreenImage.getWidth() != 1) {
          ((Displayable) messageBox).removeCommand(CommandSet.clearCommand);
          ((Displayable) messageBox).addCommand(CommandSet.clearCommand);
        }
      } else {
        ((Displayable) messageBox).removeCommand(CommandSet.clearCommand);
      }
      if (lastError != null) {
        messageBox.setString(lastError);
        lastError = null;
      } else {
        messageBox.setString("");
      }
      messageBox.setTitle(title);
    }
    // sendCommand is shared and static, so its label is set again on every open.
    CommandSet.sendCommand.setLabel(stringTable.getValue(618));
    ((Displayable) messageBox).addCommand(CommandSet.sendCommand);
    ((Displayable) messageBox).setCommandListener(Dispatcher.getInstance());
    navigator.pushTarget(messageBox);
  }

  public final void refreshContactList(Contact account) {
    if (account == currentAccount) {
      chatList.setAccount(contactStore.getByIndex(chatList.getSelectedIndex()));
      chatList.markDirty();
    }
  }

  public final Image getStatusIcon(ContactEntry entry, Contact account) {
    Object placeholder = null;
    boolean isMsn = account.isProtocol("msn");
    String iconName;
    // A null entry, like type 0, shows the offline icon.
    if (entry != null) {
      if (entry.selected && isMsn) {
        if (entry.type != 0) {
          iconName = "/block_online";
        } else {
          String blockedAlias;
          if ((blockedAlias = contactStore.getAlias(entry.path)) != null) {
            iconName = "/status_blocked";
          } else {
            iconName = "/status_offline";
          }
        }
      } else if (entry.selected) {
        iconName = "/status_blocked";
      } else if (entry.type == 2) {
        iconName = "/status_away";
      } else if (entry.type == 9) {
        iconName = "/status_busy";
      } else if (entry.type != 0) {
        iconName = entry.type == 6 ? "/status_idle" : entry.state == 4 && !isMsn ? "/status_mob" : "/status_online";
      } else {
        iconName = "/status_offline";
      }
    } else {
      iconName = "/status_offline";
    }
    String iconSuffix = iconName;
    StringBuffer buffer;
    (buffer = new StringBuffer()).append("/").append(account.protocol).append(iconSuffix);
    return stringTable.getImageOrLoad(buffer.toString(), false);
  }

  private static void openUrl(String url) {
    try {
      int index = 0;
      String rest;
      StringBuffer builder;
      String prefix;
      if (url.startsWith("www.")) {
        rest = url;
        builder = new StringBuffer();
        prefix = "http://";
        url = builder.append(prefix).append(rest).toString();
      } else if (!url.startsWith("http://www.")) {
        rest = url;
        if (url.startsWith("http://")) {
          rest = url.substring(url.indexOf("http://") + 7);
        }
        builder = new StringBuffer();
        prefix = "http://www.";
        url = builder.append(prefix).append(rest).toString();
      }
      App.getMidlet().platformRequest(url);
      return;
    } catch (Throwable error) {
      return;
    }
  }

  public final void setPersonalMessage(String host, Contact account) {
    account.host = host;
    stringTable.setKeyAt(countMessages(account) + 23, host);
  }

  public final void saveCredentials(String name) {
    // The name is kept in memory before writing, so it still applies for this session if the save
    // fails. Write errors are ignored.
    this.pendingName = name;
    try {
      RecordDataStream stream;
      (stream = new RecordDataStream()).reset();
      // Record 1 of "CIRMETHOD" holds the name string and then one byte, 1 or 0, for configured.
      // loadCredentials reads the fields back in this same order.
      stream.writeString(name);
      stream.writeByte((byte) (configured ? 1 : 0));
      int size = stream.size();
      String recordName = "CIRMETHOD";
      RecordDataStream.saveRecord("CIRMETHOD", 1, stream.toByteArray(), size);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  private void loadCredentials() {
    try {
      // With createIfNecessary false, a missing store throws, and pendingName and configured then
      // keep their earlier values.
      RecordStore store = RecordStore.openRecordStore("CIRMETHOD", false);
      RecordDataStream stream;
      (stream = new RecordDataStream()).setData(store.getRecord(1));
      pendingName = stream.readString();
      configured = stream.readByte() == 1;
      store.closeRecordStore();
    } catch (Exception ex) {
    }
    // Falls back to "WAPSMS" when nothing was stored or the read failed.
    if (pendingName == null) {
      pendingName = "WAPSMS";
    }
  }

  private void retryLogin() {
    // The flag is set before saving, so the stored record carries configured = 1.
    configured = true;
    saveCredentials(pendingName);
  }

  private Vector buildContactRow(ContactEntry entry) {
    // Consumers read this row by position. The order is option 0, option 1, title, detail, an
    // empty cell, path, state text, and then either the group name followed by every attribute, or
    // one empty cell. A row with no attributes has 8 cells, and one with 2 attributes has 10.
    // Missing values show as " - ".
    Vector row = new Vector();
    String path = entry.path;
    // Title and detail are cut with an ellipsis to twice the canvas size in width.
    int columnWidth = BaseCanvas.canvasSize * 2;
    Vector row1;
    String secondLabel;
    if (entry.options == null) {
      row.addElement(" - ");
      row1 = row;
      secondLabel = " - ";
    } else {
      row.addElement(entry.options[0] == "" ? " - " : entry.options[0]);
      String secondOption = entry.options[1] == "" ? " - " : entry.options[1];
      row1 = row;
      secondLabel = secondOption;
    }
    row1.addElement(secondLabel);
    Vector row2;
    String titleText;
    if (Utils.isEmpty(entry.title)) {
      row2 = row;
      titleText = " - ";
    } else {
      String wrappedTitle = Utils.truncateWithEllipsis(entry.title, Resources.plainFont, columnWidth);
      row2 = row;
      titleText = wrappedTitle;
    }
    row2.addElement(titleText);
    Vector row3;
    String detailText;
    // Detail is shown only for MSN accounts. Other protocols always get " - ".
    if (currentAccount.protocol.equals("msn")) {
      if (entry.detail != null) {
        String wrappedDetail = Utils.truncateWithEllipsis(entry.detail, Resources.plainFont, columnWidth);
        row3 = row;
        detailText = wrappedDetail;
      } else {
        row3 = row;
        detailText = " - ";
      }
    } else {
      row3 = row;
      detailText = " - ";
    }
    row3.addElement(detailText);
    row.addElement("");
    row.addElement(path);
    Vector row4;
    String stateText;
    // Types 1, 2, 6 and 9 count as present and get text 392, or text 427 when state is 4. All
    // other types get " - ".
    if (entry.type != 1 && entry.type != 2 && entry.type != 6 && entry.type != 9) {
      row4 = row;
      stateText = " - ";
    } else {
      String statusText = stringTable.getValue(392);
      if (entry.state == 4) {
        statusText = stringTable.getValue(427);
      }
      row4 = row;
      stateText = statusText;
    }
    row4.addElement(stateText);
    LinkStore links;
    Vector attributes = (links = LinkStore.reinit()).getEntryAttributes(path);
    String groupName = links.getValueFor(path);
    if (attributes != null) {
      row.addElement(groupName);
      for (int i = 0; i < attributes.size(); i++) {
        row.addElement(attributes.elementAt(i).toString());
      }
    } else {
      row.addElement("");
    }
    return row;
  }

  public final int getTypeIndex() {
    return contactIndex(currentAccount);
  }

  private void updateDomainSelection(Contact account) {
    ((BaseItem) bannerPanel).alignment = 4;
    account.updateDisplay();
    if (mainMenu != null) {
      // An account with no user id loses its saved password and both remember flags.
      if (Utils.isEmpty(account.userId)) {
        account.secure = false;
        account.isCurrent = false;
        account.password = "";
      }
      CheckableItem item;
      boolean isChecked;
      if (account.currentIndex == account.activeIndex) {
        item = cancelIcon;
        isChecked = true;
      } else {
        item = cancelIcon;
        isChecked = false;
      }
      item.checked = isChecked;
      inputField2.clearText();
      // The password is refilled only when one is stored and it is marked secure or current.
      if (account.password != "" && account.password.length() >= 1 && (account.secure || account.isCurrent)) {
        inputField2.appendText(account.password);
      }
      if (account.userId.length() == 0) {
        Contact target;
        ListItem2 domainList;
        if (account.isProtocol("msn")) {
          // Per-protocol tables map activeIndex to a default domain index, and each one must have
          // an entry for it. The domain lists must already have been built. Protocols other than
          // msn, gta and ovi return without setting a domain.
          byte index = msnDomainIndexes[account.activeIndex];
          fontCache.selectedIndex = index;
          target = account;
          domainList = fontCache;
        } else if (account.isProtocol("gta")) {
          byte index = gtaDomainIndexes[account.activeIndex];
          bigFont.selectedIndex = index;
          target = account;
          domainList = bigFont;
        } else {
          if (!account.isProtocol("ovi")) {
            return;
          }
          byte index = oviDomainIndexes[account.activeIndex];
          oviDomainChoice.selectedIndex = index;
          target = account;
          domainList = oviDomainChoice;
        }
        target.domain = domainList.getSelectedValue();
      }
    }
  }

  public final void onItemAction(BaseItem item, int action) {
    Object current = navigator.currentTarget;
    // For msn, ovi and gta on actions 3 or 4, the address fields are disabled and the cursor is
    // reset before any other handling.
    if ((currentAccount.isProtocol("msn") || currentAccount.isProtocol("ovi") || currentAccount.isProtocol("gta")) && (action == 4 || action == 3)) {
      if (item == bannerPanel || item == chatScreen) {
        item.enabled = false;
      }
      if (bannerPanel != null) {
        bannerPanel.setCursor(0);
      }
    }
    if (item == closeCommand && action == 5) {
      dispatchCommand(CommandSet.mainMenuCommand, mainMenu);
      return;
    }
    if (item == logBuffer && action == 5) {
      dispatchCommand(CommandSet.okCommand, backScreen);
      return;
    }
    if (avatarScreen != null && item == this.avatarPanel && current == avatarScreen && action == 5) {
      dispatchCommand(CommandSet.cancelCommand, avatarScreen);
      return;
    }
    if (accountMenu != null && current == accountMenu) {
      if (item.kind == 4) {
        int flag;
        // A checked box turns alerts off, uses Settings.localeTag as the client id and stores
        // NOTIFY_NEW_VERSION as "0".
        if ((flag = activeDialog.checked ? 1 : 0) != 0) {
          alertsEnabled = false;
          Settings.appTitle = Settings.localeTag;
          stringTable.setText("_CLIENT_ID", Settings.appTitle);
          stringTable.setText("NOTIFY_NEW_VERSION", "0");
          return;
        }
        alertsEnabled = true;
        // The property key is the upper-cased protocol plus "_CLIENT_ID", e.g. "MSN_CLIENT_ID".
        Settings.appTitle = ((MIDlet) messenger)
            .getAppProperty(new StringBuffer().append(currentAccount.protocol.toUpperCase()).append("_CLIENT_ID")
                .toString());
        stringTable.setText("_CLIENT_ID", Settings.appTitle);
        stringTable.setText("NOTIFY_NEW_VERSION", "1");
        return;
      }
    } else if (mainMenu != null && current == mainMenu) {
      int count = 0;
      if (item.kind == 4 && action == 5) {
        boolean autoChecked = this.autoLogin.checked;
        boolean cancelChecked = cancelIcon.checked;
        boolean bannerChecked = bannerItem.checked;
        if (item != bannerItem && ((CheckableItem) item).checked && !autoChecked && item == this.autoLogin) {
          inputField2.clearText();
          currentAccount.setCredentials(currentAccount.userId, inputField2.getText(), cancelChecked, autoChecked, bannerChecked);
        }
        // For MSN, checking any box shows text 452. When cancelIcon is checked it shows text 384
        // instead, prefixed by 452 only if autoLogin was not already checked.
        if (((CheckableItem) item).checked && currentAccount.isProtocol("msn")) {
          Splash splash;
          String message;
          if (cancelChecked) {
            this.alertManager.resetColors();
            String prefix = "";
            if (!autoChecked) {
              prefix = new StringBuffer().append(stringTable.getValue(452)).append("\\n").toString();
            }
            String text = new StringBuffer().append(prefix).append(stringTable.getValue(384)).toString();
            splash = this.alertManager;
            message = text;
          } else {
            this.alertManager.resetColors();
            splash = this.alertManager;
            message = stringTable.getValue(452);
          }
          splash.showText(message, 2147483647L, 0);
        }
        CheckableItem toggle;
        boolean value;
        // Checking cancelIcon forces autoLogin on, and unchecking autoLogin forces cancelIcon off.
        if (item == cancelIcon && cancelIcon.checked) {
          toggle = this.autoLogin;
          value = true;
          toggle.checked = value;
        } else if (item == this.autoLogin && !this.autoLogin.checked) {
          cancelChecked = false;
          toggle = cancelIcon;
          value = false;
          toggle.checked = value;
        }
        // The flags are stored from values read before the toggles above. The one exception is
        // that unchecking autoLogin also stores cancelIcon as off.
        currentAccount.secure = autoChecked;
        currentAccount.isCurrent = cancelChecked;
        currentAccount.remember = bannerChecked;
        return;
      }
      if (item == fontCache) {
        Object placeholder = null;
        String selectedText;
        // An index below the last applies a listed domain to the field. The last index keeps the
        // typed text and prepares a custom address unless the action is 3.
        if (((ListItem2) item).selectedIndex < contactNames.length - 1) {
          selectedText = trimAddress(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            prepareCustomAddress(bannerPanel);
          }
        }
        // If the address matches the stored user id and the password is saved, the password is
        // filled back in.
        if (selectedText.equals(currentAccount.userId)) {
          if (currentAccount.secure) {
            inputField2.appendText(currentAccount.password);
            return;
          }
        } else if (action == 5) {
          return;
        }
      } else if (item == bigFont) {
        Object placeholder = null;
        String selectedText;
        if (((ListItem2) item).selectedIndex < groupNames.length - 1) {
          selectedText = applyGtaDomain(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            prepareCustomAddress(bannerPanel);
          }
        }
        if (selectedText.equals(currentAccount.userId) && currentAccount.secure) {
          inputField2.appendText(currentAccount.password);
        }
        if (action == 5) {
          String selected;
          // Resource 481 is the entry that appendDomain treats as "append nothing". It switches
          // the hint to text 649 instead of localized text 4.
          if ((selected = ((ListItem2) item).getSelectedValue()).equals(stringTable.getValue(481))) {
            ((BaseItem) bannerPanel).setText(stringTable.getValue(649));
            return;
          }
          ((BaseItem) bannerPanel).setText(getLocalizedString(4, currentAccount));
          return;
        }
      } else if (item == oviDomainChoice) {
        Object placeholder = null;
        String selectedText;
        if (((ListItem2) item).selectedIndex < hintTexts.length - 1) {
          selectedText = applyOviDomain(bannerPanel);
        } else {
          selectedText = bannerPanel.getText().trim();
          if (action != 3) {
            prepareCustomAddress(bannerPanel);
          }
        }
        if (selectedText.equals(currentAccount.userId)) {
          if (currentAccount.secure) {
            inputField2.appendText(currentAccount.password);
            return;
          }
        } else if (action == 5) {
          return;
        }
      } else if (item == bannerPanel && !currentAccount.isProtocol("ovi")) {
        cycleMsnDomain(bannerPanel);
        return;
      }
    } else if (current != chatMenu && current != backScreen) {
      if (cacheForm != null && current == cacheForm) {
        // Item 0 of cacheForm must be an AccountItem.
        Contact account = ((AccountItem) cacheForm.getItem(0)).account;
        if (action == 5) {
          if (account.isProtocol("yah")) {
            CheckableItem toggleTarget;
            boolean value;
            // For "yah", appIcon and closeButton are exclusive and one of them is always on, so
            // unchecking either one checks the other. friendToggleC is cleared whenever appIcon is
            // off, and alertCheck whenever closeButton is off.
            if ((CheckableItem) item == appIcon) {
              if (appIcon.checked) {
                closeButton.checked = false;
                if (this.alertCheck != null && this.alertCheck.checked) {
                  toggleTarget = this.alertCheck;
                  value = false;
                  toggleTarget.checked = value;
                }
              } else {
                toggleTarget = closeButton;
                value = true;
                toggleTarget.checked = value;
              }
            } else if ((CheckableItem) item == closeButton) {
              if (closeButton.checked) {
                appIcon.checked = false;
                if (friendToggleC != null && friendToggleC.checked) {
                  toggleTarget = friendToggleC;
                  value = false;
                  toggleTarget.checked = value;
                }
              } else {
                toggleTarget = appIcon;
                value = true;
                toggleTarget.checked = value;
              }
            }
            if (!appIcon.checked && friendToggleC != null) {
              friendToggleC.checked = false;
            }
            if (!closeButton.checked && this.alertCheck != null) {
              this.alertCheck.checked = false;
              return;
            }
          } else if (account.isProtocol("msn")) {
            // For MSN, appIcon and closeButton are opposites, and friendToggleC follows appIcon
            // when present.
            if (item == appIcon) {
              if (appIcon.checked) {
                closeButton.checked = false;
                if (friendToggleC != null) {
                  friendToggleC.checked = true;
                  return;
                }
              } else {
                closeButton.checked = true;
                if (friendToggleC != null) {
                  friendToggleC.checked = false;
                  return;
                }
              }
            } else if (item == closeButton) {
              if (closeButton.checked) {
                if (friendToggleC != null) {
                  friendToggleC.checked = false;
                }
                appIcon.checked = false;
                return;
              }
              if (friendToggleC != null) {
                friendToggleC.checked = true;
              }
              appIcon.checked = true;
              return;
            }
          }
        }
      } else if (backForm != null && current == backForm) {
        // Kind 9 rebuilds the full command set. The extra command is added only once an avatar has
        // been loaded.
        if (item.kind != 9) {
          if (backForm.content instanceof InputField) {
            alertBox = CommandMenu.getInstance();
            alertBox.listener = this;
            backForm.setLeftCommand(Resources.helpCommand);
            alertBox.addCommand(CommandSet.cancelCommand);
            return;
          }
          alertBox = null;
          backForm.clearItems();
          backForm.addCommand(CommandSet.cancelCommand);
          backForm.addCommand(Resources.backCommand);
          return;
        }
        backForm.clearItems();
        alertBox = CommandMenu.getInstance();
        alertBox.listener = this;
        backForm.setLeftCommand(Resources.helpCommand);
        backForm.addCommand(Resources.backCommand);
        alertBox.addCommand(CommandSet.cancelCommand);
        alertBox.addCommand(CommandSet.selectCommand);
        alertBox.addSubCommand(CommandSet.subSelectCommand, CommandSet.selectCommand);
        alertBox.addSubCommand(CommandSet.subBackCommand, CommandSet.selectCommand);
        if (avatarLoaded) {
          alertBox.addCommand(CommandSet.extraCommand);
          return;
        }
      } else if (backTarget != null && current == backTarget) {
        if (item.kind == 17) {
          // The screen completes without a command when no action is pending or nothing is
          // selected. Otherwise it offers the target command, and action 5 dials the text.
          if (!item.actionPending) {
            backTarget.complete(this, null);
            return;
          }
          String text;
          if ((text = getSelectedText()) == null) {
            backTarget.complete(this, null);
            return;
          }
          CommandSet.targetCommand.setLabel(stringTable.getValue(590));
          backTarget.complete(this, CommandSet.targetCommand);
          if (action == 5) {
            dialPhone(text);
            return;
          }
        }
      } else if (current == alertForm && action == 5) {
        dispatchCommand(CommandSet.cancelCommand, navigator.currentTarget);
      }
    } else {
      int placeholderCount = 0;
      // The menu command is cleared only when the content is not an input field. chatMenu then
      // gets save inserted as its first command.
      if (!(((ItemMenuScreen) current).content instanceof InputField)) {
        ((BaseCanvas) current).setMenuCommand((MenuCommand) null);
        if (current == chatMenu) {
          chatMenu.insertCommand(CommandSet.saveCommand, 0);
        }
      }
      if (currentAccount.isProtocol("msn")) {
        handleMsnItem(item, action);
        return;
      }
      if (currentAccount.isProtocol("gta")) {
        handleGtaItem(item, action);
        String selected;
        // As on the main menu, resource 481 switches the hint to text 649.
        if ((selected = bigFont.getSelectedValue()).equals(stringTable.getValue(481))) {
          ((BaseItem) chatScreen).setText(stringTable.getValue(649));
          return;
        }
        ((BaseItem) chatScreen).setText(getLocalizedString(4, currentAccount));
        return;
      }
      if (currentAccount.isProtocol("ovi")) {
        handleOviItem(item, action);
        return;
      }
    }
  }

  // Replaces the domain part of the field's text with the selected MSN domain and puts the cursor at '@'.
  private static String trimAddress(BaseItem item) {
    String text;
    int atIndex;
    // For example, "joe@old" with "@new" selected gives "joe@new", "joe" gives "joe@new", and
    // empty text gives just "@new".
    String result = !Utils.isEmpty(text = ((InputField) item).getText())
        ? (atIndex = text.indexOf('@')) >= 0
        ? new StringBuffer().append(text.substring(0, atIndex)).append(fontCache.getSelectedValue()).toString()
        : new StringBuffer().append(text).append(fontCache.getSelectedValue()).toString() : fontCache.getSelectedValue();
    ((InputField) item).appendText(result);
    if (result != null) {
      ((InputField) item).setCursor(result.indexOf(64));
    }
    return result;
  }

}
