/*
 * Static helpers around a shared ResourceLoader. playAudio fetches account-specific sound bytes
 * through the loader and picks a MIME type from the extension that loader found. The other methods
 * build a timestamp, read the platform name, and percent-encode or decode text. setSettings stores
 * the loader and getSettings only hands it back; apart from that, the methods touch no shared
 * state except ResourceLoader.audioType.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public final class Settings
{
    public static String appTitle;
    public static String appVendor;
    public static String lastError = null;
    public static String userAgent;
    public static String localeTag;
    private static ResourceLoader settings;

    private Settings()
    {
    }

    public static void setSettings(ResourceLoader loader)
    {
        settings = loader;
    }

    public static ResourceLoader getSettings()
    {
        return settings;
    }

    public static void playAudio(String account, String soundName)
    {

        // audioType is cleared first because loadBytes sets it only when it reaches an audio
        // extension; a record-store hit, an explicit extension or an image hit would otherwise
        // leave the type from an earlier call.
        ResourceLoader.audioType = null;
        byte[] b = null;
        // The path is "/" + account + soundName with no separator; null or empty bytes play
        // nothing.
        if ((b = AppContext.getInstance().stringTable.loadBytes(new StringBuffer().append("/").append(account).append(soundName).toString())) != null)
        {
            if ((b.length != 0))
            {
                AppContext.getInstance().findAccountByName(account);

                String mimeType = "audio/midi";

                // For no type, mimeType keeps its initial value.
                if (ResourceLoader.audioType != null)
                {
                    // Unrecognised types also keep "audio/midi".
                    if (ResourceLoader.audioType.equals("amr"))
                    {
                        mimeType = "audio/amr";
                    }
                    else if (ResourceLoader.audioType.equals("3gp"))
                    {
                        mimeType = "audio/3gpp";
                    }
                    else if (ResourceLoader.audioType.equals("mp3"))
                    {
                        mimeType = "audio/mpeg";
                    }
                    else if (ResourceLoader.audioType.equals("mid"))
                    {
                        mimeType = "audio/midi";
                    }
                    else if (ResourceLoader.audioType.equals("wav"))
                    {
                        mimeType = "audio/x-wav";
                    }
                }
                SoundPlayer.getInstance().playBytes(b, mimeType);
            }
        }
    }

    /**
     * Builds "Mon-DD-YYYY_HH:MM:SS" from the default Calendar. The month is a name from the table,
     * indexed directly because Calendar.MONTH counts from 0. Day, hour, minute and second are
     * padded to two digits (hour 9 becomes "09"); the year is not padded.
     */
    public static String currentDateStamp()
    {
        String day = "";
        String month = "";
        String year = "";
        String hour = "";
        String minute = "";
        String second = "";
        String[] months =
        {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        Calendar currentTime = Calendar.getInstance();
        day = new StringBuffer().append("").append(currentTime.get(Calendar.DAY_OF_MONTH)).toString();
        month = new StringBuffer().append("").append(months[currentTime.get(Calendar.MONTH)]).toString();
        year = new StringBuffer().append("").append(currentTime.get(Calendar.YEAR)).toString();
        hour = new StringBuffer().append("").append(currentTime.get(Calendar.HOUR_OF_DAY)).toString();
        minute = new StringBuffer().append("").append(currentTime.get(Calendar.MINUTE)).toString();
        second = new StringBuffer().append("").append(currentTime.get(Calendar.SECOND)).toString();


        if (day.trim().length() == 1)
        {
            day = padTwo(day);
        }

        if (hour.trim().length() == 1)
        {
            hour = padTwo(hour);
        }
        if (minute.trim().length() == 1)
        {
            minute = padTwo(minute);
        }
        if (second.trim().length() == 1)
        {
            second = padTwo(second);
        }




        StringBuffer ts_b = new StringBuffer();
        ts_b.append(month);
        ts_b.append("-");
        ts_b.append(day);
        ts_b.append("-");
        ts_b.append(year);
        ts_b.append("_");
        ts_b.append(hour);
        ts_b.append(":");
        ts_b.append(minute);
        ts_b.append(":");
        ts_b.append(second);
        return ts_b.toString();
    }

    private static String padTwo(String time)
    {
        StringBuffer padded_b = new StringBuffer();
        padded_b.append("0");
        padded_b.append(time);
        return padded_b.toString();
    }

    /**
     * Returns the text from index 5 up to the first '/' of the microedition.platform property,
     * trimmed; for example "abcdeX100/2.0" gives "X100". It returns null when the value has no
     * '/'.
     */
    public static String getPlatformName()
    {

        String platformID = null;
        String platform = System.getProperty("microedition.platform");
        int slash = -1;
        boolean slashFound = false;
        if ((slash = platform.indexOf("/")) != -1)
        {
            slashFound = true;
        }
        if (slashFound)
        {
            platformID = platform.substring(5, slash).trim();
        }
        return platformID;
    }

    /**
     * Percent-encodes the UTF-8 bytes of input.
     */
    public static String urlEncode(String input)
    {
        byte[] out = null;
        try
        {
            out = input.getBytes("UTF-8");
        }
        catch (Exception ue)
        {
        }
        return encodeBytes(out);
    }

    private static String encodeBytes(byte[] input)
    {
        ByteArrayOutputStream baos = null;
        byte[] retVal = null;
        try
        {
            baos = new ByteArrayOutputStream();
            for (int i = 0; i < input.length; i++)
            {
                byte b = input[i];
                if ((b == 47) || (b == 64) || (b == 43) || (b == 32) || (b == 9))
                {
                    baos.write(37);
                    baos.write(hexByte(input[i]).getBytes());
                }
                else
                {
                    baos.write(b);
                }
            }
            retVal = baos.toByteArray();
            baos.reset();
            // This pass builds the returned text: digits, ASCII letters and '_', '-', '.', '*' are
            // kept, and every other byte becomes '%' plus two lowercase hex digits, so "a b/é"
            // gives "a%20b%2f%c3%a9".
            for (int i = 0; i < input.length; i++)
            {
                byte b = input[i];
                boolean OK = ((b >= 48) && (b <= 57)) || ((b >= 65) && (b <= 90)) || ((b >= 97) && (b <= 122)) || (b == 95) || (b == 45) || (b == 46) || (b == 42);
                if ((OK == false))
                {
                    baos.write(37);
                    baos.write(hexByte(input[i]).getBytes());
                }
                else
                {
                    baos.write(b);
                }
            }
            retVal = baos.toByteArray();
        }
        catch (Exception enc)
        {
        }

        String retStr = null;
        retStr = new String(retVal);
        return retStr;
    }

    /**
     * Produces two lowercase hex digits for a byte: 87 is 'a' minus 10 and 48 is '0'. Masking
     * before the shift keeps a negative byte's sign bits out, so (byte) 0xC3 gives "c3".
     */
    private static String hexByte(byte b)
    {
        StringBuffer buf = new StringBuffer();
        char c;
        c = (char) ((b & 0xf0) >> 4);
        buf.append((char) (c > 9 ? c + 87 : c + 48));
        c = (char) (b & 0xf);
        buf.append((char) (c > 9 ? c + 87 : c + 48));
        return buf.toString();
    }

    /**
     * Decodes %XX escapes to bytes and builds the text with the platform's default charset. Empty
     * input, or an escape that isn't hex, throws inside and gives null.
     */
    public static String urlDecode(String input)
    {
        byte[] b = null;
        String retStr = null;
        try
        {
            b = decodeBytes(input);
            retStr = new String(b);
        }
        catch (Exception ud)
        {
        }
        return retStr;
    }

    private static byte[] decodeBytes(String input)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        char[] cDamp = null;
        do
        {
            if ((input.charAt(i) == '%'))
            {
                // An escape needs two more characters, so a trailing '%' or '%X' is copied as is.
                // Every other character is written as its low 8 bits, and '+' stays '+'.
                if (((i + 2) < input.length()))
                {
                    cDamp = new char[2];
                    cDamp[0] = input.charAt(i + 1);
                    cDamp[1] = input.charAt(i + 2);
                    byte[] bArr = hexToBytes(new String(cDamp));
                    baos.write(bArr, 0, bArr.length);
                    i += 2;
                }
                else
                {
                    baos.write(input.charAt(i));
                }
            }
            else
            {
                baos.write(input.charAt(i));
            }
        }
        while (++i < input.length());
        return baos.toByteArray();
    }

    /**
     * Parses pairs of hex digits into bytes: "c3" gives (byte) 195, which is -61. An odd last
     * digit is ignored.
     */
    private static byte[] hexToBytes(String hexStr)
    {
        int len = hexStr.length();
        byte[] retVal = new byte[len / 2];
        for (int i = 0; i < retVal.length; i++)
        {
            retVal[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, (i * 2) + 2), 16);
        }
        return retVal;
    }
}
