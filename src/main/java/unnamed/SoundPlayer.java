/*
 * Plays sound held as bytes in memory through one shared MIDP media Player, with the class kept as
 * a lazily created singleton. playBytes stops any earlier player before building a new one, and
 * the player then reports its state changes to playerUpdate, which keeps the playing flag current;
 * stop releases the player and resets that flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener, Runnable
{
	private SoundPlayer()
	{
        AppContext2.getInstance().stringTable.configure(5,10);
	}
    public static SoundPlayer getInstance()
    {
    	if (instance == null)
    	{
    		instance = new SoundPlayer();
    	}
    	return instance;
    }
	public final void play(ImageAttachment attachment, Contact c)
	{
		playBytes(attachment.imageData,attachment.label);
	}
	public final void playBytes(byte[] b, String type)
	{
    	try
    	{
    		// Stopping first means at most one sound plays at a time; with null bytes, player
    		// stays null and nothing starts.
    		stop();
    		if (b != null)
    		{
    			player = Manager.createPlayer(new DataInputStream(new ByteArrayInputStream(b)),type);
    		}
    		if (player != null)
    		{
    			// Realize, then prefetch, then start follows the MMAPI state order; a loop count
    			// of 1 plays the sound once.
    			player.realize();
    			player.prefetch();
    			player.addPlayerListener(this);
    			player.setLoopCount(1);
    			player.start();
    		}
    	}
    	catch (Exception e)
    	{
    		// Any failure while creating or starting the player releases it and leaves playing
    		// true.
    		stop();
    	}
	}
	public final void playerUpdate(Player p, String s, Object data)
	{
		if (s == "stopped" || s == "endOfMedia")
		{
			playing = true;
		}
		else if (s == "started")
		{
			playing = false;
		}
	}
    public final void run()
    {
    	if (pendingRequest != null)
    	{
    		play(pendingRequest,null);
    	}
    }
	private static SoundPlayer instance = null;
	private Player player = null;
	/**
	 * False while a sound is playing, true once it has stopped or ended.
	 */
	public boolean playing = true;
	private ImageAttachment pendingRequest = null;

	/**
	 * Stops and releases the current player; playing is then true as after a normal stop.
	 */
	public final void stop()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		// Cleared even if stop or close threw, so the next playBytes starts from no player.
		player = null;
		playing = true;
	}
}
