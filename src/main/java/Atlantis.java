/*
 * Runs the MIDlet lifecycle for the game. The first startApp records free memory, reads the name,
 * version and build timestamp from the application properties, and starts the game through
 * GameCanvas.startGame. Later startApp calls resume the canvas through showNotify, and pauseApp
 * calls hideNotify. destroyApp stops sound, releases media, then closes and clears the 4 music and
 * 10 effect streams and players before collecting garbage. The class also listens to those players
 * and marks the current music as ended.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Atlantis extends MIDlet implements PlayerListener {
	/**
	 * Set once, on the first startApp. It tells a first launch apart from a resume, and it is the
	 * listener removed from each player in destroyApp.
	 */
	public static Atlantis		sInstance	  = null;
	public static final Runtime sRuntime	  = Runtime.getRuntime();
	public static String		sAppName	  = "";
	public static String		sAppVersion	  = "";
	public static String		sAppDate	  = "";
	public static int			sStartMem	  = 0;
	public static final String	sMIDletName	  = "MIDlet-Name";
	public static final String	sMIDletVersion = "MIDlet-Version";
	public static final String	sBuildTimeStamp = "Build-TimeStamp";
	// Values expected for an "off" setting of this property.
	public static final String	OFF_PROPERTY  = "OFF";
	public static final String	N_PROPERTY	  = "N";

	public final String getSAppDate() {
		return sAppDate;
	}

	public final void startApp() throws MIDletStateChangeException {
		if (sInstance == null) {
			// freeMemory returns a long. The cast keeps only the int range.
			sStartMem = (int) sRuntime.freeMemory();
			sInstance = this;
			sAppName  = getAppProperty(sMIDletName);
			sAppVersion = getAppProperty(sMIDletVersion);
			sAppDate = getAppProperty(sBuildTimeStamp);
			GameCanvas.startGame();
		} else if (GameCanvas.instance != null) {
			GameCanvas.instance.showNotify();
		}
	}

	public final void pauseApp() {
		if (GameCanvas.instance != null) {
			GameCanvas.instance.hideNotify();
		}
	}

	public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		GameUtil.stopSounds();
		GameScene.inProgress = false;
		GameUtil.setSoundEnabled(true);
		GameUtil.releaseMedia();
		
		// One try covers both loops. An exception from any entry ends both loops at that point and
		// is discarded, so collectGarbage still runs.
		try {
			for (int i = 0; i < 4; ++i) {
				GameUtil.sourceStreams[i].close();
				GameUtil.sourceStreams[i] = null;
				GameUtil.musicPlayers[i].removePlayerListener(sInstance);
				GameUtil.musicPlayers[i].close();
				GameUtil.musicPlayers[i] = null;
			}
			for (int i = 0; i < 10; ++i) {
				GameUtil.sfxStreams[i].close();
				GameUtil.sfxStreams[i] = null;
				GameUtil.sfxPlayers[i].removePlayerListener(sInstance);
				GameUtil.sfxPlayers[i].close();
				GameUtil.sfxPlayers[i] = null;
			}
		} catch (final Exception e) {
		}

		GameCanvas.collectGarbage();
	}
	/**
	 * The comparison is case-sensitive. "OFF" and "N" give false, while "off", "no" or any other
	 * present value gives true.
	 */
	public final boolean getProperty(String property) { // True unless the property is missing, "OFF" or "N"
	    String value = getAppProperty(property);
	    if (value == null || value.equals(OFF_PROPERTY) || value.equals(N_PROPERTY))
	        return false;
	    else
	        return true;
	}
	/**
	 * Events are compared by reference with the PlayerListener constants. Only the player held in
	 * GameUtil.musicPlayer affects musicEndTick.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (player == GameUtil.musicPlayer && (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED))
			GameUtil.musicEndTick = Integer.MAX_VALUE;
	}

	public static final int getMem() {
		return -1;
	}

}
