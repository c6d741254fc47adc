package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ChatTranscript {
    public int padding = 2;
    public Vector entries;
    private int anchorIndex = 0;
    public int lineCount = 0;
    public long lastUpdateTime = 0L;
    public long lastSelectionTime = 0L;
    public boolean highlightEnabled = false;
    private Hashtable itemsByKey;
    public long startTime;
    public String title;
    public String currentText;
    private int width = 0;
    public int pendingCount = 0;
    public boolean isEditing = false;
    public ImageAttachment selectedItem;
    public boolean hasSelection = false;
    public boolean wasModified = false;
    public String hint = null;
    public boolean isFrozen = false;
    public boolean followTail = false;
    public boolean enabled = true;
    public int firstVisibleLine;
    public boolean needsLayout = true;
    public int cursorIndex;
    public boolean atBottom;
    private int contentHeight = 0;
    public int textWidth = 0;
    public int labelX = 0;
    public boolean addToHistory = true;
    public Vector history = new Vector<>();
    private Vector lineBatch = null;
    private int currentLineWidth;
    private int currentX;
    private boolean wrappedToNewLine;
    private String currentTag;
    private ChatLine lastSegment;

    public final void computeScrollOffset() {
        if (!needsLayout) {
            return;
        }
        int count = getEntryCount();
        int offset;
        if (count > 0) {
            int lastLine = ((ChatLine) entries.elementAt(count - 1)).line;
            int spacers = 0;
            int scanned = 0;
            // Spacer entries (type 32) within the last page take extra room
            for (int idx = count - 1; idx >= 0; idx--) {
                scanned++;
                if (((ChatLine) entries.elementAt(idx)).type == 32) {
                    spacers++;
                }
                if (scanned > ConversationItem.visibleLineCount) {
                    break;
                }
            }
            int totalLines = lastLine + spacers / 2 + spacers % 2;
            if (totalLines > ConversationItem.visibleLineCount) {
                offset = totalLines - ConversationItem.visibleLineCount + 1;
            } else {
                offset = 0;
            }
        } else {
            offset = 0;
        }
        firstVisibleLine = offset;
        needsLayout = false;
    }

    public ChatTranscript(String text) {
        title = text;
        key = peerId = text;
        currentText = text;
        width = BaseCanvas.screenWidth;
        entries = new Vector<>(15, 1);
        Resources.plainFont.stringWidth("<");
    }

    public final void setText(String text) {
        if (Utils.equalsIgnoreCase(title, currentText)) {
            currentText = text;
        }
        title = text;
        key = peerId = text;
    }

    public final ImageAttachment findItem(String key) {
        ImageAttachment item = null;
        if (itemsByKey != null && key != null) {
            item = (ImageAttachment) itemsByKey.get(key.trim());
        }
        return item;
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final int getSelectedIndex() {
        if (cursorIndex > getEntryCount() - 1) {
            return 0;
        }
        return cursorIndex;
    }

    public final int getSelectedType() {
        int type = 0;
        if (entries.size() > 0) {
            Vector list;
            int index;
            if (cursorIndex > getEntryCount() - 1) {
                list = entries;
                index = getEntryCount() - 1;
            } else {
                list = entries;
                index = cursorIndex;
            }
            type = ((ChatLine) list.elementAt(index)).type;
        }
        return type;
    }

    public final String getSelectedText() {
        Vector list = entries;
        int size = list.size();
        StringBuffer buffer = new StringBuffer();
        if (cursorIndex >= 0 && cursorIndex < size) {
            buffer.append(((ChatLine) list.elementAt(cursorIndex)).text.trim());
            // Walk back through the linked segments of the same message
            int idx = cursorIndex;
            while (idx >= 0) {
                int current = idx;
                idx = current - 1;
                if (((ChatLine) list.elementAt(current)).prev == null) {
                    break;
                }
                buffer.insert(0, ((ChatLine) list.elementAt(idx)).text.trim());
            }
            // Then forward
            int next = cursorIndex;
            while (next < size && ((ChatLine) list.elementAt(next++)).next != null) {
                buffer.append(((ChatLine) list.elementAt(next)).text.trim());
            }
        }
        return buffer.toString();
    }

    public final void scroll(int direction) {
        ConversationItem conversation = AppContext2.getInstance().chatView;
        atBottom = false;
        if (conversation == null) {
            return;
        }
        int count = getEntryCount();
        int cursorLine = 0;
        if (count > 0) {
            contentHeight = ((ChatLine) entries.elementAt(count - 1)).line;
            int spacers = 0;
            int scanned = 0;
            for (int idx = count - 1; idx >= 0; idx--) {
                scanned++;
                if (((ChatLine) entries.elementAt(idx)).type == 32) {
                    spacers++;
                }
                if (scanned > ConversationItem.visibleLineCount) {
                    break;
                }
            }
            contentHeight += spacers / 2;
            contentHeight += spacers % 2;
            if (cursorIndex > count - 1) {
                cursorIndex = count - 1;
            }
            cursorLine = ((ChatLine) entries.elementAt(cursorIndex)).line;
        }
        if (direction >= 0) {
            if (cursorLine < firstVisibleLine || cursorLine > firstVisibleLine + ConversationItem.visibleLineCount) {
                cursorIndex = 0;
            }
            if (anchorIndex < count) {
                int idx = cursorIndex;
                int start = cursorIndex;
                int line;
                do {
                    ChatLine entry = (ChatLine) entries.elementAt(idx);
                    int type = entry.type;
                    if ((line = entry.line) >= firstVisibleLine) {
                        if (type != 1 && type != 2 && cursorIndex < idx
                                && line < firstVisibleLine + ConversationItem.visibleLineCount) {
                            int groupEnd = findGroupEnd(idx);
                            anchorIndex = groupEnd;
                            cursorIndex = groupEnd;
                            if (isSameParagraph(start, groupEnd)) {
                                break;
                            }
                            return;
                        }
                        if (idx >= count - 1 && firstVisibleLine + ConversationItem.visibleLineCount > contentHeight) {
                            anchorIndex = idx;
                            atBottom = true;
                            cursorIndex = entries.size() - 1;
                            firstVisibleLine = contentHeight - ConversationItem.visibleLineCount + 1;
                            if (firstVisibleLine < 0) {
                                firstVisibleLine = 0;
                            }
                            return;
                        }
                    }
                } while (++idx < count && firstVisibleLine + ConversationItem.visibleLineCount >= line);
                if (firstVisibleLine + ConversationItem.visibleLineCount <= contentHeight) {
                    firstVisibleLine++;
                }
            }
        } else if (anchorIndex >= 0) {
            if (cursorLine < firstVisibleLine || cursorLine > firstVisibleLine + ConversationItem.visibleLineCount) {
                cursorIndex = count - 1;
            }
            int start = cursorIndex;
            int idx = cursorIndex;
            if (followTail) {
                cursorIndex = count;
            }
            int line;
            do {
                if (idx < 0) {
                    return;
                }
                ChatLine entry = (ChatLine) entries.elementAt(idx);
                int type = entry.type;
                if ((line = entry.line) <= firstVisibleLine + ConversationItem.visibleLineCount && type != 1
                        && type != 2 && cursorIndex > idx && line >= firstVisibleLine) {
                    int groupStart = findGroupStart(idx);
                    anchorIndex = groupStart;
                    cursorIndex = groupStart;
                    if (!isSameParagraph(start, groupStart) || followTail) {
                        return;
                    }
                    break;
                }
            } while (--idx >= 0 && line >= firstVisibleLine - 1);
            if (firstVisibleLine >= 1) {
                firstVisibleLine--;
            }
            if (cursorIndex > count - 1) {
                cursorIndex = count - 1;
            }
        }
    }

    private boolean isSameParagraph(int from, int to) {
        int count = getEntryCount();
        Vector list = entries;
        if (from >= 0 && from < count && to >= 0 && to < count) {
            list.elementAt(from);
            int idx = from;
            while (idx < count && ((ChatLine) list.elementAt(idx++)).next != null) {
                if (idx == to) {
                    return true;
                }
            }
            int back = from;
            while (back >= 0) {
                int current = back;
                back = current - 1;
                if (((ChatLine) list.elementAt(current)).prev == null) {
                    return false;
                }
                if (back == to) {
                    return true;
                }
            }
        }
        return false;
    }

    private int findGroupEnd(int index) {
        int result = index;
        int count = getEntryCount();
        Vector list = entries;
        ChatLine entry = (ChatLine) list.elementAt(index);
        if (index >= 0 && index < count && (entry.type & 0x1c) == entry.type) {
            int idx = index;
            ChatLine current;
            while (idx < count && (current = (ChatLine) list.elementAt(idx++)).next != null
                    && current.next.line < firstVisibleLine + ConversationItem.visibleLineCount) {
                result = idx;
            }
        }
        return result;
    }

    private int findGroupStart(int index) {
        int result = index;
        int count = getEntryCount();
        Vector list = entries;
        ChatLine entry = (ChatLine) list.elementAt(index);
        if (index >= 0 && index < count && (entry.type & 0x1c) == entry.type) {
            int idx = index;
            while (idx >= 0) {
                int current = idx;
                idx = current - 1;
                ChatLine segment = (ChatLine) list.elementAt(current);
                if (segment.prev == null || segment.prev.line < firstVisibleLine) {
                    return result;
                }
                result = idx;
            }
        }
        return result;
    }

    private void addTaggedEntry(int emoticonIndex, String name, int startX, int textLength, int x, String tag,
            int line) {
        addEntry(emoticonIndex, name, x, tag, line);
    }

    private void addEntry(int emoticonIndex, String name, int x, String tag, int line) {
        ChatLine entry = new ChatLine(emoticonIndex, name, tag, line, x);
        entries.addElement(entry);
        lineBatch.addElement(entry);
    }

    private void addLabeledEntry(String key, String tag, int kind, int line) {
        ChatLine entry = new ChatLine(key, tag, kind, line, 1, true);
        entries.addElement(entry);
    }

    public final int getItemCount() {
        int count = 0;
        if (itemsByKey != null) {
            count = itemsByKey.size();
        }
        return count;
    }

    public final int getAnchorY() {
        int line = 0;
        if (entries.size() > 0) {
            line = ((ChatLine) entries.elementAt(anchorIndex)).line;
        }
        return line;
    }

    public final void resetScrollToEnd() {
        int count = getEntryCount();
        if (count <= 0) {
            return;
        }
        int lastLine = ((ChatLine) entries.elementAt(count - 1)).line;
        int spacers = 0;
        int scanned = 0;
        for (int idx = count - 1; idx >= 0; idx--) {
            scanned++;
            if (((ChatLine) entries.elementAt(idx)).type == 32) {
                spacers++;
            }
            if (scanned > ConversationItem.visibleLineCount) {
                break;
            }
        }
        firstVisibleLine = lastLine + spacers / 2 + spacers % 2 - ConversationItem.visibleLineCount + 1;
        if (firstVisibleLine < 0) {
            firstVisibleLine = 0;
        }
        cursorIndex = count - 1;
    }

    public final void scrollDown(int amount) {
        scroll(1);
    }

    public final void scrollUp(int amount) {
        scroll(-1);
    }

    public final void reloadHistory() {
        lineCount = 0;
        entries.removeAllElements();
        for (int i = 0; i < history.size(); i++) {
            // Each record is the message text followed by a one-character direction marker
            String record = (String) history.elementAt(i);
            String text = record.substring(0, record.length() - 1);
            String direction = record.substring(record.length() - 1);
            addToHistory = false;
            appendEntry(text, direction, AppContext2.getInstance().currentAccount, null);
        }
        adjustScrollToCursor();
    }

    private void adjustScrollToCursor() {
        try {
            int count = getEntryCount();
            if (count > 0) {
                int cursorLine = ((ChatLine) entries.elementAt(cursorIndex)).line;
                int spacers = 0;
                int scanned = 0;
                for (int idx = count - 1; idx >= 0; idx--) {
                    scanned++;
                    if (((ChatLine) entries.elementAt(idx)).type == 32) {
                        spacers++;
                    }
                    if (scanned > ConversationItem.visibleLineCount) {
                        break;
                    }
                }
                int totalLines = cursorLine + spacers / 2 + spacers % 2;
                if (totalLines > ConversationItem.visibleLineCount) {
                    firstVisibleLine = totalLines - ConversationItem.visibleLineCount + 1;
                    return;
                }
                firstVisibleLine = 0;
                return;
            }
            firstVisibleLine = 0;
        } catch (Exception e) {
            firstVisibleLine = 0;
        }
    }

    public final void appendMessage(String text, String direction, Contact contact) {
        addToHistory = true;
        appendEntry(text, direction, contact, null);
    }

    private void appendEntry(String text, String direction, Contact contact, String extra) {
        try {
            String normalized = Utils.normalizeLineSeparators(text);
            if (addToHistory) {
                history.addElement(normalized + direction);
            }
            synchronized (entries) {
                boolean scrollToEnd = false;
                width = BaseCanvas.screenWidth;
                String sender = "";
                if (direction.equals("<")) {
                    sender = contact.getNickname();
                    scrollToEnd = true;
                } else if (direction.equals(">")) {
                    sender = currentText;
                }
                String shortSender = Utils.truncateWithEllipsis(sender, Resources.plainFont, AppContext2.nameWidthLimit);
                String label = shortSender + ": ";
                int labelWidth = Resources.plainFont.stringWidth(label);
                labelX = width - labelWidth;
                textWidth = width - padding;
                trimOldEntries();
                if (direction.equals(">")) {
                    if (AppContext2.getInstance().statusView != null) {
                        AppContext2.getInstance().statusView.dirty = true;
                    }
                    contact.getMessageList(false).refresh();
                }
                if (entries.size() == 0 || anchorIndex == entries.size()
                        || AppContext2.getInstance().navigator.currentTarget != AppContext2.getInstance().chatView
                        || anchorIndex >= entries.size() - 1 && followTail) {
                    scrollToEnd = true;
                }
                layoutSegments(contact, normalized, textWidth, direction, labelX);
                if (scrollToEnd) {
                    resetScrollToEnd();
                    anchorIndex = entries.size() - 1;
                }
            }
            lastUpdateTime = System.currentTimeMillis();
            // A new line: the chat offers Save to the archive (ConversationItem.updateCommands).
            wasModified = true;
        } catch (Exception e) {
        }
    }

    public final void appendMessageByKey(String text, String direction, String contactKey) {
        appendMessage(text, direction, AppContext2.getInstance().findAccount(contactKey));
        lastUpdateTime = System.currentTimeMillis();
    }

    public final void addItem(ImageAttachment item, String direction, String contactKey) {
        if (itemsByKey == null) {
            itemsByKey = new Hashtable<>(1);
        }
        itemsByKey.put(item.name, item);
        // The marker prefix tells the layout that the text is an item key
        if (direction.equals("<")) {
            appendMessage("#!?|#!?|" + item.name, "<", AppContext2.getInstance().findAccount(contactKey));
        } else {
            appendMessage("#!?|#!?|" + item.name, ">", AppContext2.getInstance().findAccount(contactKey));
        }
        scrollDown(100);
        lastUpdateTime = System.currentTimeMillis();
        resetScrollToEnd();
    }

    private void layoutSegments(Contact contact, String message, int textWidth, String tag, int labelX) {
        currentLineWidth = 0;
        currentX = 0;
        wrappedToNewLine = false;
        this.textWidth = textWidth;
        this.labelX = labelX;
        currentTag = tag;
        lineBatch = new Vector<>();
        int startLineCount = lineCount;
        Vector matches = new Vector<>();
        Vector kinds = new Vector<>();
        String source = message;
        int matchIndex = 0;
        if (!message.startsWith("#!?|#!?|")) {
            Vector urls = Utils.extractUrls(source, matches);
            for (; urls.size() > matchIndex; matchIndex++) {
                kinds.addElement("4");
            }
            Utils.resetParser();
            Utils.prepareMatches(matches = Utils.extractNumbers(source.trim(), urls));
        }
        for (; matches.size() > matchIndex; matchIndex++) {
            kinds.addElement("16");
        }
        int[] positions = new int[matches.size()];
        int[] lengths = new int[matches.size()];
        int[] types = new int[matches.size()];
        for (int i = 0; i < matches.size(); i++) {
            String match = (String) matches.elementAt(i);
            positions[i] = source.indexOf(match);
            lengths[i] = match.length();
            types[i] = Integer.parseInt((String) kinds.elementAt(i));
        }
        // Order the matches by their position in the message
        for (int i = 0; i < positions.length; i++) {
            for (int j = i + 1; j < positions.length; j++) {
                if (positions[i] > positions[j]) {
                    int position = positions[i];
                    int length = lengths[i];
                    int type = types[i];
                    positions[i] = positions[j];
                    positions[j] = position;
                    lengths[i] = lengths[j];
                    lengths[j] = length;
                    types[i] = types[j];
                    types[j] = type;
                }
            }
        }
        int count = matches.size();
        int i = 0;
        int consumed = 0;
        if (count > 0) {
            for (; i < count; i++) {
                int length = lengths[i];
                int position = positions[i];
                if (consumed < position) {
                    String gap = message.substring(consumed, position);
                    char[] chars = gap.toCharArray();
                    boolean directionMarker = (chars[0] == '\u0002' || chars[0] == '\u0001') && chars.length == 1;
                    if (!directionMarker) {
                        wrapSegment(contact, gap, 1);
                    }
                } else if (consumed > position + 1) {
                    continue;
                }
                wrapSegment(contact, message.substring(position, position + length), types[i]);
                consumed = position + length;
            }
            if (consumed < message.length()) {
                wrapSegment(contact, message.substring(consumed, message.length()), 1);
            }
        } else {
            wrapSegment(contact, message.substring(0, message.length()), 1);
        }
        if (currentLineWidth > 0) {
            lineCount++;
        }
        setLineGroup(lineBatch, lineCount - startLineCount);
        lineBatch = null;
    }

    private void wrapSegment(Contact contact, String segment, int type) {
        Font font = Resources.plainFont;
        int lineBreak = 0;
        int segmentStart = 0;
        char[] chars = segment.toCharArray();
        lastSegment = null;
        if (chars[0] == '\0') {
            chars[0] = ' ';
            segment = new String(chars);
        }
        int lastSpace = 0;
        int sideMargin = App.resources.getInt(233, 10);
        int available = this.textWidth;
        for (int pos = 0; pos < segment.length(); pos++) {
            // The first line leaves room for the sender label
            available = (wrappedToNewLine ? textWidth : labelX) - sideMargin - 3 * BaseCanvas.margin;
            int emoticonLength = matchEmoticonLength(contact, chars, pos);
            if (emoticonLength != 0) {
                if (currentLineWidth + contact.getColumns() > available) {
                    if (segmentStart != pos) {
                        addSegment(new ChatLine(segment.substring(segmentStart, pos), currentTag, lineCount, currentX, type));
                    }
                    currentX = 0;
                    segmentStart = pos;
                    lineCount++;
                    if (currentTag != null && !currentTag.equals("/")) {
                        currentTag = null;
                    }
                    wrappedToNewLine = true;
                    currentLineWidth = 0;
                    pos -= emoticonLength;
                } else {
                    if (segmentStart != pos) {
                        addSegment(new ChatLine(segment.substring(segmentStart, pos), currentTag, lineCount, currentX, type));
                        currentX += font.substringWidth(segment, segmentStart, pos - segmentStart);
                    }
                    int emoticonIndex = contact.indexOfName(new String(chars, pos, emoticonLength + 1));
                    addTaggedEntry(emoticonIndex, contact.protocolNames[emoticonIndex], currentX, chars.length, currentX,
                            currentTag, lineCount);
                    currentX += contact.getColumns();
                    segmentStart = pos + emoticonLength + 1;
                    lastSpace = pos + emoticonLength + 1;
                    currentLineWidth += contact.getColumns();
                    pos += emoticonLength;
                }
            } else if (segment.charAt(pos) != '\n' && segment.charAt(pos) != '\r') {
                if (segment.charAt(pos) == ' ') {
                    lastSpace = pos + 1;
                    currentLineWidth = currentLineWidth + font.stringWidth(" ");
                } else {
                    int charWidth = font.substringWidth(segment, pos, 1);
                    if (currentLineWidth + charWidth >= available) {
                        // Break at the last space when there is one on this line
                        if (lineBreak != lastSpace) {
                            addSegment(new ChatLine(segment.substring(segmentStart, lastSpace), currentTag, lineCount, currentX,
                                    type));
                            currentX += font.substringWidth(segment, segmentStart, lastSpace - segmentStart);
                            pos = lastSpace;
                        } else {
                            addSegment(new ChatLine(segment.substring(segmentStart, pos), currentTag, lineCount, currentX, type));
                            currentX += font.substringWidth(segment, segmentStart, pos - segmentStart);
                        }
                        currentX = 0;
                        segmentStart = pos;
                        lineCount++;
                        if (currentTag != null && !currentTag.equals("/")) {
                            currentTag = null;
                        }
                        wrappedToNewLine = true;
                        lineBreak = pos;
                        lastSpace = pos;
                        currentLineWidth = 0;
                    } else {
                        currentLineWidth = currentLineWidth + charWidth;
                    }
                }
            } else {
                if (segmentStart == pos) {
                    addSegment(new ChatLine(" ", currentTag, lineCount, currentX, 1));
                } else if (segmentStart != pos) {
                    addSegment(new ChatLine(segment.substring(segmentStart, pos), currentTag, lineCount, currentX, type));
                    currentX += font.substringWidth(segment, segmentStart, lastSpace - segmentStart);
                }
                if (1 + pos < segment.length() && segment.charAt(1 + pos) == '\n' && segment.charAt(pos) == '\r') {
                    pos++;
                }
                currentX = 0;
                segmentStart = pos + 1;
                lineCount++;
                if (currentTag != null && !currentTag.equals("/")) {
                    currentTag = null;
                }
                wrappedToNewLine = true;
                lineBreak = pos + 1;
                lastSpace = pos + 1;
                currentLineWidth = 0;
            }
        }
        if (lineBreak < segment.length()) {
            if (segment.indexOf("#!?|#!?|") != -1) {
                addLabeledEntry(segment.substring(segment.indexOf("#!?|#!?|") + "#!?|#!?|".length()), currentTag, 1,
                        lineCount);
                return;
            }
            if (segmentStart < segment.length()) {
                String rest = segment.substring(segmentStart, segment.length());
                addSegment(new ChatLine(rest, currentTag, lineCount, currentX, type));
                currentX += font.stringWidth(rest);
            }
            if (currentTag != null && !currentTag.equals("/")) {
                currentTag = null;
            }
            if (currentLineWidth + font.stringWidth(" ") >= available) {
                currentX = 0;
                currentLineWidth = 0;
                lineCount++;
                wrappedToNewLine = true;
                return;
            }
            currentLineWidth += font.stringWidth(" ");
            if (type != 1) {
                currentX += font.stringWidth(" ");
            }
        }
    }

    private void addSegment(ChatLine segment) {
        entries.addElement(segment);
        lineBatch.addElement(segment);
        if (lastSegment != null) {
            lastSegment.next = segment;
            segment.prev = lastSegment;
        }
        lastSegment = segment;
    }

    private static void setLineGroup(Vector batch, int lineSpan) {
        for (int i = 0; i < batch.size(); i++) {
            ChatLine entry = (ChatLine) batch.elementAt(i);
            entry.lineSpan = lineSpan;
        }
    }

    // Returns the extra length of an emoticon starting at pos, or 0 when none starts there
    private static int matchEmoticonLength(Contact contact, char[] chars, int pos) {
        if (chars[pos] == ':' || chars[pos] == '8' || chars[pos] == '>' || chars[pos] == ';' || chars[pos] == 'O'
                || chars[pos] == '=' || chars[pos] == '(' || chars[pos] == '@' || chars[pos] == 'B' || chars[pos] == 'X'
                || chars[pos] == '~' || chars[pos] == '3' || chars[pos] == '%' || chars[pos] == '*' || chars[pos] == 'L'
                || chars[pos] == '<' || chars[pos] == '[' || chars[pos] == '$' || chars[pos] == '0' || chars[pos] == 'b'
                || chars[pos] == '|' || chars[pos] == '^' || chars[pos] == '+' || chars[pos] == ')' || chars[pos] == ']'
                || chars[pos] == '#' || chars[pos] == '/' || chars[pos] == '}' || chars[pos] == '-' || chars[pos] == 'Q'
                || chars[pos] == 'P' || chars[pos] == 'I' || chars[pos] == 'x' || chars[pos] == 'o') {
            if (pos + 10 < chars.length && contact.indexOfName(new String(chars, pos, 11)) >= 0) {
                return 10;
            }
            if (pos + 9 < chars.length && contact.indexOfName(new String(chars, pos, 10)) >= 0) {
                return 9;
            }
            if (pos + 8 < chars.length && contact.indexOfName(new String(chars, pos, 9)) >= 0) {
                return 8;
            }
            if (pos + 7 < chars.length && contact.indexOfName(new String(chars, pos, 8)) >= 0) {
                return 7;
            }
            if (pos + 6 < chars.length && contact.indexOfName(new String(chars, pos, 7)) >= 0) {
                return 6;
            }
            if (pos + 5 < chars.length && contact.indexOfName(new String(chars, pos, 6)) >= 0) {
                return 5;
            }
            if (pos + 4 < chars.length && contact.indexOfName(new String(chars, pos, 5)) >= 0) {
                return 4;
            }
            if (pos + 3 < chars.length && contact.indexOfName(new String(chars, pos, 4)) >= 0) {
                return 3;
            }
            if (pos + 2 < chars.length && contact.indexOfName(new String(chars, pos, 3)) >= 0) {
                return 2;
            }
            if (pos + 1 < chars.length && contact.indexOfName(new String(chars, pos, 2)) >= 0) {
                return 1;
            }
        }
        return 0;
    }

    private void trimOldEntries() {
        try {
            int removedLines = 0;
            int removedEntries = 0;
            // Drop whole messages from the top until at most 100 lines remain
            while (lineCount > 100) {
                int firstLine = ((ChatLine) entries.elementAt(0)).line;
                int lineSpan = ((ChatLine) entries.elementAt(0)).lineSpan;
                entries.elementAt(0);
                new StringBuffer();
                while (0 < entries.size()) {
                    ChatLine entry = (ChatLine) entries.elementAt(0);
                    int line = entry.line;
                    String tag = entry.tag;
                    if (tag == null) {
                        tag = " ";
                    }
                    if (firstLine < line && (tag.compareTo("<") == 0 || tag.compareTo(">") == 0)) {
                        break;
                    }
                    removedEntries++;
                    entries.removeElementAt(0);
                }
                lineCount -= lineSpan;
                removedLines += lineSpan;
            }
            cursorIndex -= removedEntries;
            if (cursorIndex < 0) {
                cursorIndex = 0;
            }
            anchorIndex -= removedEntries;
            if (anchorIndex < 0) {
                anchorIndex = 0;
            }
            firstVisibleLine -= removedLines;
            if (firstVisibleLine < 0) {
                firstVisibleLine = 0;
            }
            entries.elementAt(0);
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                ChatLine entry = (ChatLine) entries.elementAt(i);
                entry.line = entry.line - removedLines;
            }
        } catch (Exception e) {
        }
    }

    public final void showItem(String direction, ImageAttachment item, Contact contact) {
        trimOldEntries();
        if (direction.equals("<")) {
            appendMessage("#!?|#!?|" + item.name, "<", contact);
        } else {
            appendMessage("#!?|#!?|" + item.name, ">", contact);
        }
        scrollDown(100);
        if (itemsByKey == null) {
            itemsByKey = new Hashtable<>(1);
        }
        itemsByKey.put(item.name, item);
        lastUpdateTime = System.currentTimeMillis();
        resetScrollToEnd();
    }

    public final void reflowHistory() {
        Vector lines = new Vector<>();
        int size = lines.size();
        String text = "";
        String direction = null;
        new StringBuffer();
        for (int i = 0; i < size; i++) {
            String line = (String) lines.elementAt(i);
            if (line.charAt(0) == '\u0002') {
                if (i != 0) {
                    appendMessage(text, direction, AppContext2.getInstance().currentAccount);
                }
                direction = "<";
                text = "";
            } else if (line.charAt(0) == '\u0001') {
                if (i != 0) {
                    appendMessage(text, direction, AppContext2.getInstance().currentAccount);
                }
                direction = ">";
                text = "";
            }
            text = text.length() > 0 ? text + " " + line.trim() : line.trim();
        }
        if (size > 0) {
            appendMessage(text, direction, AppContext2.getInstance().currentAccount);
        }
        resetScrollToEnd();
    }

    public final String getHint() {
        if (hint != null) {
            return hint;
        }
        return "";
    }

    public final int countSpaceEntries() {
        int count = 0;
        for (int i = 0; i < firstVisibleLine; i++) {
            if (((ChatLine) entries.elementAt(i)).type == 32) {
                count++;
            }
        }
        return count;
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** The contact key of the conversation (= title; set together with it). */
    public String key;

    /** The peer the conversation is with (= title; set together with it). */
    public String peerId;

    /** Set when the chat view has been opened on this conversation. */
    public boolean opened = false;

    /** A kept conversation: closing the last one then raises no failure flags (AppContext2.displayMessage). */
    public boolean pinned = false;

    /** Same as appendMessage (a "/" direction is a notice line). */
    public final void addLine(String text, String direction, Contact contact) {
        appendMessage(text, direction, contact);
    }

    /** The conversation has been seen: no unread messages are counted any more. */
    public final void resetUnread() {
        pendingCount = 0;
    }

    /** The attachment the line at index stands for (its text is the attachment key); null for other lines. */
    public final ImageAttachment getAttachment(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return findItem(((ChatLine) entries.elementAt(index)).text);
    }

    /** An own message is about to be added: the view follows the end of the transcript again. */
    public final void beginOutgoing() {
        followTail = true;
    }
}
