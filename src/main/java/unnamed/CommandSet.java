package unnamed;

/**
 * This class holds shared static commands and tables. Its constructor is private, so it is never
 * instantiated.
 */
public final class CommandSet
  extends BaseCanvas
{
  // Menu commands
  public static MenuCommand addContactCommand;
  public static MenuCommand alertCommand;
  public static MenuCommand alertOffCommand;
  public static MenuCommand authorizeCommand;
  public static MenuCommand avatarCommand;
  public static MenuCommand avatarViewCommand;
  public static MenuCommand awayCommand;
  public static MenuCommand backCommand;
  public static MenuCommand blockCommand;
  public static MenuCommand busyCommand;
  public static MenuCommand chatCommand;
  public static MenuCommand closeCommand;
  public static MenuCommand connectCommand;
  public static MenuCommand contactCommand;
  public static MenuCommand contactEditCommand;
  public static MenuCommand contactInfoCommand;
  public static MenuCommand copyCommand;
  public static MenuCommand deleteAllCommand;
  public static MenuCommand deleteCommand;
  public static MenuCommand deleteGroupCommand;
  public static MenuCommand directReplyCommand;
  public static MenuCommand editCommand;
  public static MenuCommand emoticonCommand;
  /**
   * This is the only command built during class initialisation. Every other command field starts
   * null here.
   */
  public static MenuCommand statusLater = new MenuCommand("Later", 1, 1);
  public static MenuCommand fileCommand;
  public static MenuCommand groupCommand;
  public static MenuCommand headerCmd;
  public static MenuCommand historyCommand;
  public static MenuCommand ignoreCommand;
  public static MenuCommand ignoreRequestCommand;
  public static MenuCommand imageCommand;
  public static MenuCommand infoCommand;
  public static MenuCommand inputCommand;
  public static MenuCommand invisibleCommand;
  public static MenuCommand inviteCommand;
  public static MenuCommand leaveCommand;
  public static MenuCommand linkCommand;
  public static MenuCommand mailCommand;
  public static MenuCommand moreCommand;
  public static MenuCommand moveCommand;
  public static MenuCommand muteCommand;
  public static MenuCommand onlineCommand;
  public static MenuCommand openCommand;
  public static MenuCommand openLinkCommand;
  public static MenuCommand optionsCommand;
  public static MenuCommand pingCommand;
  public static MenuCommand profileCommand;
  public static MenuCommand reconnectCommand;
  public static MenuCommand renameCommand;
  public static MenuCommand renameGroupCommand;
  public static MenuCommand replyCommand;
  public static MenuCommand saveCommand;
  public static MenuCommand sendFileCommand;
  public static MenuCommand sessionCommand;
  public static MenuCommand settingsCommand;
  public static MenuCommand showNumbers;
  public static MenuCommand smileyCommand;
  public static MenuCommand statusHeaderCommand;
  public static MenuCommand tipCommand;
  public static MenuCommand unmuteCommand;
  public static MenuCommand viewCommand;
  public static MenuCommand commandAj;
  public static MenuCommand commandAk;
  public static MenuCommand commandAl;
  public static MenuCommand commandAm;
  public static MenuCommand[] colorCommands = null;
  public static MenuCommand commandAn;
  public static MenuCommand commandAo;
  public static MenuCommand commandAp;
  public static MenuCommand commandAq;
  public static MenuCommand commandAr;
  public static MenuCommand commandAs;
  public static MenuCommand commandAt;
  public static MenuCommand commandAu;
  public static MenuCommand commandAv;
  public static MenuCommand commandAw;
  public static MenuCommand commandAx;
  public static MenuCommand commandAy;
  public static MenuCommand commandAz;
  public static MenuCommand commandAA;
  public static MenuCommand commandAB;
  public static MenuCommand commandAC;
  public static MenuCommand commandAD;
  public static MenuCommand commandAE;
  public static MenuCommand commandAF;
  public static MenuCommand commandAG;
  public static MenuCommand commandAH;
  public static MenuCommand[] cameraCommands = null;
  public static MenuCommand commandAI;
  
  public static int padding = 4;
  /**
   * This is read once at class load. System.getProperty returns null for an unset property, so
   * trim() then throws and class initialisation fails.
   */
  public static final String photosDir = 
		  System.getProperty("fileconn.dir.photos").trim();
  public static String brandName = "BRANDNAME";
  /**
   * 25600 is 25 * 1024.
   */
  public static int sizeLimit = 25600;
  public static final byte[] zeroPair = { 0, 0 };
  public static final String[] textSmileys = { ":D", "}:)", ":Z", "B)", "%)", ":E", ":)", ":X", ":x", ":))", "X(", "X)", "-:", "Q)", ":G", "P)", ":O", ":{", ":B", ":,", ":|", ":p", "B|", ";-)", ":[", ":?" };
  public static final String[] asciiEmoticons = { ":-)", ")-:", ";-)", ":-P", "*JOKINGLY*", ":'(", "*KISSED*", ":-*", ":-[", "O:-)", ":-X", ":-\\", ">:o", ":-D", ":-$", "=-O", "*-)", "[:-}", "*TIRED*", ":-!", "*STOP*", "*KISSING*", "]:->", "@}->--", "@=", "*THUMBS UP*", "*DRINK*", "*IN LOVE*" };
  public static final String[] shortAsciiEmoticons = { ":-)", ";-)", "O:-)", ":-D", ":-\\", ">:O", ":'(", ":-[", "=-O", ":-P", ":-*", ":-(", ":-$", ":-X", "8-)", ":-!" };
  /**
   * The second half repeats the first with nose or case variants, so the same face appears at two
   * indices.
   */
  public static final String[] extendedAsciiEmoticons = { ":-)", ":))", ":D", ":-&", ":|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":>", ";;)", ":-O", "@-)", ";)", "X-(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":*", "#-O", "#:-S", ":-SS", ":(", ":^O", "=((", ":)", ":-))", ":-D", ":-&", ":-|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":-P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":->", ";;)", ":O", "@-)", ";-)", "X(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":-*", "#-O", "#:-S", ":-SS", ":-(", ":^O", "=((" };
  /**
   * The second half mirrors the first with nose and upper-case forms, for example "(nah)" and
   * "(NAH)". Each face therefore has two indices.
   */
  public static final String[] msnEmoticons = { ":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":'(", ":|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":[", "(nah)", "(#)", "(R)", ":-#", "8o|", "8-|", "^o)", ":-*", "+o(", "(sn)", "(tu)", "(pl)", "(||)", "(pi)", "(so)", "(au)", "(ap)", "(um)", "(ip)", "(co)", "(mp)", "(brb)", "(st)", "(h5)", "(mo)", "(bah)", ":^)", "*-)", "(li)", "<:o)", "8-)", "|-)", "('.')", ":-)", ":-D", ";-)", ":-O", ":-P", "(H)", ":-@", ":-$", ":-S", ":-(", ":'(", ":-|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":-[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)", "('.')" };
  public static final String[] yahooEmoticons = { ":)", ":D", ";)", ":P", ":-|", ":(", "+O)", ":'(", ":-S", ":O", ":-O", ":'>", "8-(", ":-/", ">.<", "X-(", ":*", ":X", "I-)", "B-)", "8-)", "):)", "X-)", "0:)", ":-)", ":-D", ";-)", ":-P", ":-|", ":-(", "+O)", ":'(", ":-S", ":O", ":-O", ":'>", "8-(", ":-/", ">.<", "X-(", ":*", ":-X", "i-)", "B-)", "8-)", "):)", "X-)", "0:)" };
  public static final String[] aimEmoticons = { ":-o", ":D", ":(", "x-(", "B-)", ":'(", "=D", ";)", ":-|", "=)", ":-D", ";^)", ";-)", ":-)", ":-/", ":P" };
  /**
   * There are nine entries, one for each of the nine rows of mimeTypes. Add a type and its size at
   * the same index. 524288 is 512*1024 and 2097152 is 2*1024*1024.
   */
  public static final int[] maxFileSizes = { 524288, 524288, 524288, 1024, 2097152, 2097152, 2097152, 1024, 1024 };
  /**
   * Each row holds the MIME type, then the file extension, then two empty strings.
   */
  public static final String[][] mimeTypes = { { "image/jpeg", ".jpg", "", "" }, { "image/gif", ".gif", "", "" }, { "image/png", ".png", "", "" }, { "text/plain", ".txt", "", "" }, { "audio/midi", ".mid", "", "" }, { "audio/x-wav", ".wav", "", "" }, { "audio/mpeg", ".mp3", "", "" }, { "text/x-vCard", ".vcf", "", "" }, { "text/x-vCalendar", ".vcs", "", "" } };
  /**
   * This table runs parallel to typeCodes, 38 entries each, so propertyNames[i] pairs with
   * typeCodes[i]. "SMS" and "IM" each appear twice. A search that stops at the first match yields
   * 67 for "SMS" and 104 for "IM", never 117 or 18.
   */
  public static final String[] propertyNames = { "Admin", "text/", "Topic", "ANGRY", "BORED", "EMAIL", "HAPPY", "OTHER", "Name", "None", "Open", "Type", "HTTP", "STCP", "SUDP", "CALL", "Mod", "SMS", "WSP", "CLI", "MMS", "PDA", "SAD", "SMS", "GM", "GR", "IM", "PR", "SC", "US", "IM", "F", "G", "N", "P", "S", "T", "U" };
  public static final int[] typeCodes = { 2, 39, 43, 91, 96, 101, 103, 113, 21, 22, 24, 45, 66, 68, 69, 97, 
    20, 67, 79, 98, 110, 114, 115, 117, 50, 13, 104, 26, 38, 47, 18, 11, 12, 23, 31, 37, 44, 46 };
  /**
   * This is a 13-entry subset, parallel to shortTypeCodes. Every pair also appears in the full
   * tables. Here "IM" maps to 18, its second occurrence there.
   */
  public static final String[] shortPropertyNames = { "Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", "N", "P", "T" };
  public static final int[] shortTypeCodes = { 2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 23, 31, 44 };
  public static final byte[] markerByte;

  static
  {
    String[] serviceNames = { "yahoo", "aol", "love", "hotmail", "msn", "passport" };
    // markerByte is final and declared without a value, so this block must assign it exactly once.
    markerByte = new byte[] { 90 };
    // Blank until labelled: callers set the label (setLabel) before a command is shown, or the
    // application's command setup replaces it with one built from the text table.
    addContactCommand = new MenuCommand("", 1, 1);
    alertCommand = new MenuCommand("", 1, 1);
    alertOffCommand = new MenuCommand("", 1, 1);
    authorizeCommand = new MenuCommand("", 1, 1);
    avatarCommand = new MenuCommand("", 1, 1);
    avatarViewCommand = new MenuCommand("", 1, 1);
    awayCommand = new MenuCommand("", 1, 1);
    backCommand = new MenuCommand("", 2, 2);
    blockCommand = new MenuCommand("", 1, 1);
    busyCommand = new MenuCommand("", 1, 1);
    chatCommand = new MenuCommand("", 1, 1);
    closeCommand = new MenuCommand("", 1, 1);
    connectCommand = new MenuCommand("", 1, 1);
    contactCommand = new MenuCommand("", 1, 1);
    contactEditCommand = new MenuCommand("", 1, 1);
    contactInfoCommand = new MenuCommand("", 1, 1);
    copyCommand = new MenuCommand("", 1, 1);
    deleteAllCommand = new MenuCommand("", 1, 1);
    deleteCommand = new MenuCommand("", 1, 1);
    deleteGroupCommand = new MenuCommand("", 1, 1);
    directReplyCommand = new MenuCommand("", 1, 1);
    editCommand = new MenuCommand("", 1, 1);
    emoticonCommand = new MenuCommand("", 1, 1);
    fileCommand = new MenuCommand("", 1, 1);
    groupCommand = new MenuCommand("", 1, 1);
    headerCmd = new MenuCommand("", 1, 1);
    historyCommand = new MenuCommand("", 1, 1);
    ignoreCommand = new MenuCommand("", 1, 1);
    ignoreRequestCommand = new MenuCommand("", 1, 1);
    imageCommand = new MenuCommand("", 1, 1);
    infoCommand = new MenuCommand("", 1, 1);
    inputCommand = new MenuCommand("", 1, 1);
    invisibleCommand = new MenuCommand("", 1, 1);
    inviteCommand = new MenuCommand("", 1, 1);
    leaveCommand = new MenuCommand("", 1, 1);
    linkCommand = new MenuCommand("", 1, 1);
    mailCommand = new MenuCommand("", 1, 1);
    moreCommand = new MenuCommand("", 1, 1);
    moveCommand = new MenuCommand("", 1, 1);
    muteCommand = new MenuCommand("", 1, 1);
    onlineCommand = new MenuCommand("", 1, 1);
    openCommand = new MenuCommand("", 1, 1);
    openLinkCommand = new MenuCommand("", 1, 1);
    optionsCommand = new MenuCommand("", 1, 1);
    pingCommand = new MenuCommand("", 1, 1);
    profileCommand = new MenuCommand("", 1, 1);
    reconnectCommand = new MenuCommand("", 1, 1);
    renameCommand = new MenuCommand("", 1, 1);
    renameGroupCommand = new MenuCommand("", 1, 1);
    replyCommand = new MenuCommand("", 1, 1);
    saveCommand = new MenuCommand("", 1, 1);
    sendFileCommand = new MenuCommand("", 1, 1);
    sessionCommand = new MenuCommand("", 1, 1);
    settingsCommand = new MenuCommand("", 1, 1);
    showNumbers = new MenuCommand("", 1, 1);
    smileyCommand = new MenuCommand("", 1, 1);
    statusHeaderCommand = new MenuCommand("", 1, 1);
    tipCommand = new MenuCommand("", 1, 1);
    unmuteCommand = new MenuCommand("", 1, 1);
    viewCommand = new MenuCommand("", 1, 1);
  }
  
  private CommandSet() {}
}
