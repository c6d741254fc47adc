package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds one entry's path, title, link, type, image and labels. Fields are public and set directly.
 */
public final class ContactEntry
{
	public EntryTable parent = null;
	public String[] options = null;
	public String title;
	public String href;
    public String path;
    public int type;
    public boolean selected;
    public int state;
    public long timestamp = 0;
    public boolean hidden = false;
    public byte[] imageData = null;
	public String label;
    public String detail;
    public String currentLabel = "";
    public String previousLabel = "";
	public Image image = null;
    /** Status text shown after the name (EntryTable.updateEntry statusText). */
    public String nickname;
    /** Presence state is one of the active ones (ContactEntry.isActive(state)); kept by EntryTable. */
    public boolean online = false;
    /** Personal status message (msn). */
    public String statusMessage;
    /** Status line of a presence card (StatusText), applied as nickname by ContactGroups.updatePresence. */
    public String displayName;
    /** 4 for a mobile device, 7 for another client type (presence ClientInfo). */
    public int deviceType;
    /** Group names the server gave for this contact (setGroups). */
    public String[] groups;
    public int rank;
    /** Server-side id given with updateEntry. */
    public String status;
    /** Kept in its state by EntryTable.setEntryLocked. */
    public boolean locked = false;
    public boolean groupChat = false;
    public boolean animated = false;
    /** Bit 1: the contact is ignored (see isMarked). */
    public int flags = 0;
    
    public ContactEntry(EntryTable p, String pa, String t, int ty, String h)
	{
    	this(p,pa,t,ty,0,h);
	} 
    
    public ContactEntry(EntryTable p, String pa, String t, int ty, long ts, String h)
    {
    	// The path is escaped here but not in setPath. New entries start in state 7, and the
    	// five-argument form uses timestamp 0.
    	parent = p; path = AppContext2.escapeText(pa); title = t; type = ty; state = 7;
    	timestamp = ts; href = h;
    }    
    /**
     * Types 0, 3 and 5 have labels in getLabelFor but are not supported.
     */
    public final static boolean isActive(int i)
    {
    	switch (i)
    	{
    	case 1:
    	case 2:
    	case 4:
    	case 6:
    	case 9:
    		return true;
    	}
    	return false;
    }
    
    public final void setImageData(byte[] b)
    {
    	imageData = b;
    	if (imageData == null)
    	{
    		image = null;
    	}
    	else
    	{
			// Throws if the bytes are not a decodable image, with imageData already replaced.
			image = Image.createImage(imageData,0,imageData.length);
    	}
    }
    
    public final boolean hasChanged()
    {
    	// Both labels start empty, so a cleared entry reports no change.
    	if (currentLabel.equals(previousLabel))
    	{
    		return false;
    	}
    	return true;
    }
    
    public final void clearData()
    {
    	imageData = null;
    	currentLabel = "";
    	previousLabel = "";
    }
    
    public final void setOptions(String[] o)
	{
		if (options == null)
		{
			options = new String[2];
		}
		// The given array replaces options, so null leaves options null.
		options = o;
		
	}
    
    public final boolean isPlainType()
    {
    	if (type == 0)
		{
			return true;
		}
    	return false;
    }
    
	public final String getLabelFor(Contact c)
	{
		String strM = null;
		AppContext2 p = AppContext2.getInstance();
		switch (type)
		{
		case 0:
			strM = p.getLocalizedString(21,c);
			break;
		case 1:
			strM = p.getLocalizedString(20,c);
			break;
		case 2:
			strM = p.getLocalizedString(27,c);
			break;
		case 3:
			strM = p.getLocalizedString(23,c);
			break;
		case 4:
			strM = p.getLocalizedString(22,c);
			break;
		case 5:
			strM = p.getLocalizedString(26,c);
			break;
		case 6:
			strM = p.getLocalizedString(24,c);
			break;
		case 9:
			strM = p.getLocalizedString(25,c);
			break;
		}
		// Types without a case, such as 7, give null.
		return strM;
	}
	
	public final String getValidPath()
	{
		if (!Utils.isEmpty(path))
		{
			return path;
		}
		return null;
	}
	
	/**
	 * Falls back from title to href to path, and gives null when all are empty.
	 */
	public final String getDisplayName()
	{
		if (!Utils.isEmpty(title))
		{
			return title;
		}
		if (!Utils.isEmpty(href))
		{
			return href;
		}
		if (!Utils.isEmpty(path))
		{
			return path;
		}
		return null;
	}
	
	public final void setGroups(String[] g)
	{
		groups = g;
	}
	
	/**
	 * True while the ignore bit of these flags is clear, i.e. the contact can still be marked as
	 * ignored.
	 */
	public final static boolean isMarked(int f)
	{
		return (f & 1) == 0;
	}
	
	/**
	 * A conversation entry or one in no group: the contact is not on the list.
	 */
	public final boolean isTemporary()
	{
		return parent == null || ContactGroups.REQUEST_GROUP.equals(parent.name);
	}
	
	public final boolean needsAvatar()
	{
		return image == null;
	}
	
	public final void setPath(String p)
	{
		if (p != null)
		{
			path = p;
		}
	}

	/** The name shown for the entry; the account does not change it (= getDisplayName()). */
	public final String getDisplayName(Contact c)
	{
		return getDisplayName();
	}

	/** The tab label of the entry (= getDisplayName()). */
	public final String getLabel()
	{
		return getDisplayName();
	}

	// Other names the controller (AppContext2) uses for the members above.

	/** The contact's id (path). */
	public final String getContactId()
	{
		return path;
	}

	/** Same as clearData. */
	public final void reset()
	{
		clearData();
	}

	/** The contact's name as the chat form shows it (= getDisplayName()). */
	public final String getName()
	{
		return getDisplayName();
	}

	/** ConversationItem's name for hasChanged(): the contact announced a new picture. */
	public final boolean hasAlert()
	{
		return hasChanged();
	}

	/** Asks the server for the contact's details, which bring the new picture (ovi). */
	public final void requestAvatar()
	{
		AppContext2.getInstance().notifyContact(this);
	}

	/** Same as setOptions: the two parts of the contact's full name. */
	public final void setFullName(String[] name)
	{
		setOptions(name);
	}

	/** Set when an incoming message arrives while this entry is the controller's status view (ChatTranscript). */
	public boolean dirty = false;

	/** Cleared when the contact's conversation is closed (ovi). */
	public boolean hasUnread = false;

	/** A blocked entry (getStatusIcon draws selected entries as blocked); ContactListScreen's name. */
	public final boolean isBlocked()
	{
		return selected;
	}

	/** The contact is typing a message to us (HeaderView shows the tip animation then). */
	public boolean typing = false;
}
