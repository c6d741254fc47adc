package unnamed;

/**
 * This class holds shared static commands and tables. Its constructor is private, so it is never
 * instantiated.
 */
public final class CommandSet
  extends BaseCanvas
{
  // Menu commands
  public static MenuCommand commandA;
  public static MenuCommand commandB;
  public static MenuCommand commandC;
  public static MenuCommand commandD;
  public static MenuCommand commandE;
  public static MenuCommand commandF;
  public static MenuCommand commandG;
  public static MenuCommand commandH;
  public static MenuCommand commandI;
  public static MenuCommand commandJ;
  public static MenuCommand commandK;
  public static MenuCommand commandL;
  public static MenuCommand commandM;
  public static MenuCommand commandN;
  public static MenuCommand commandO;
  public static MenuCommand commandP;
  public static MenuCommand commandQ;
  public static MenuCommand commandR;
  public static MenuCommand commandS;
  public static MenuCommand commandT;
  public static MenuCommand commandU;
  public static MenuCommand commandV;
  public static MenuCommand commandW;
  /**
   * This is the only command built during class initialisation. Every other command field starts
   * null here.
   */
  public static MenuCommand statusLater = new MenuCommand("Later", 1, 1);
  public static MenuCommand commandY;
  public static MenuCommand commandZ;
  public static MenuCommand commandUpperA;
  public static MenuCommand commandUpperB;
  public static MenuCommand commandUpperC;
  public static MenuCommand commandUpperD;
  public static MenuCommand commandUpperE;
  public static MenuCommand commandUpperF;
  public static MenuCommand commandUpperG;
  public static MenuCommand commandUpperH;
  public static MenuCommand commandUpperI;
  public static MenuCommand commandUpperJ;
  public static MenuCommand commandUpperK;
  public static MenuCommand commandUpperL;
  public static MenuCommand commandUpperM;
  public static MenuCommand commandUpperN;
  public static MenuCommand commandUpperO;
  public static MenuCommand commandUpperP;
  public static MenuCommand commandUpperQ;
  public static MenuCommand commandUpperR;
  public static MenuCommand commandUpperS;
  public static MenuCommand commandUpperT;
  public static MenuCommand commandUpperU;
  public static MenuCommand commandUpperV;
  public static MenuCommand commandUpperW;
  public static MenuCommand commandUpperX;
  public static MenuCommand commandUpperY;
  public static MenuCommand commandUpperZ;
  public static MenuCommand commandAa;
  public static MenuCommand commandAb;
  public static MenuCommand commandAc;
  public static MenuCommand commandAd;
  public static MenuCommand commandAe;
  public static MenuCommand commandAf;
  public static MenuCommand commandAg;
  public static MenuCommand commandAh;
  public static MenuCommand commandAi;
  public static MenuCommand commandAj;
  public static MenuCommand commandAk;
  public static MenuCommand commandAl;
  public static MenuCommand commandAm;
  public static MenuCommand[] commandArrayA = null;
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
  public static MenuCommand[] commandArrayB = null;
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
  }
  
  private CommandSet() {}
}
