/*
 * Plays sound effects through the MMAPI. load reads sound resources into slots 1..count and maps
 * up to four event ids onto those slots. playEvent turns event plus eventOffset into a slot,
 * builds or reuses a Player for it, sets the volume and starts it, first stopping any other slot
 * that is playing. setOption turns sound off or picks one of three volume levels, and
 * getVolumeLevel reports that choice back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
    public static final byte[] volumeLevels =
            {33, 66, 100};

    private static final String[] mimeSubtypes =
            {"midi", "x-wav", "mpeg", "basic",
                    "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    private static int volume = 100;
    public static boolean enabled = true;
    public static int eventOffset;
    private static int[] eventSlots;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    private static int[] volumeCache;
    private static int currentSlot =
            -1;
    public static int currentEvent = -1;

    /**
     * The inverse of setOption: volume 100 gives 3, 66 gives 2, 33 gives 1, and disabled sound
     * gives 0.
     */
    public static int getVolumeLevel() {
        if (!enabled)
            return 0;

        for (int i = 0; i < volumeLevels.length; i++)
            if (volume <= volumeLevels[i])
                return i + 1;

        return 0;
    }

    /**
     * 0 disables sound and stops the current player. 1 to 3 enable it at volumeLevels[state - 1],
     * which is applied at once to a slot that is playing.
     */
    public static void setOption(int state) {
        DebugLog.logMessage(state >= 0
                && state <= 3, new StringBuffer().append("illegal sound option ").append(state).toString());
        if (state == 0) {
            if (enabled) {
                enabled = false;
                stopCurrent();
            }
            return;
        }
        enabled = true;
        volume = volumeLevels[state - 1];
        if (currentSlot >= 0)
            applyVolume(currentSlot, volume);
    }

    public static void playEvent(int event) {
        // currentEvent is recorded even while sound is off.
        currentEvent = event;
        if (!enabled)
            return;
        int idx = event + eventOffset;
        DebugLog.checkNot(soundData == null || (idx < 0 || idx >= 4));
        // Unmapped events read slot 0, whose data is always null, so they play nothing.
        int newSlot = eventSlots[idx];
        if (soundData[newSlot] == null)
            return;
        if (currentSlot >= 0 && newSlot != currentSlot)
            stopCurrent();
        Player pl = createPlayer(newSlot);
        if (pl == null) {
            // A slot whose player cannot be built or started has its data dropped, so later events
            // for that slot return early.
            soundData[newSlot] = null;
            return;
        }
        try {
            Thread.sleep(80L);
        } catch (Exception exception) {
        }
        applyVolume(newSlot, volume);
        try {
            pl.prefetch();
        } catch (Exception exception1) {
        }
        try {
            pl.start();
        } catch (Exception exception2) {
            releasePlayer(newSlot);
            soundData[newSlot] = null;
            return;
        }
        currentSlot = newSlot;
        try {
            Thread.sleep(80L);
        } catch (Exception exception3) {
        }
    }

    private static Player createPlayer(int slot) {
        // Players stay cached per slot until releasePlayer. stopCurrent releases fully, so
        // replaying after a stop rebuilds the player.
        if (players[slot] != null)
            return players[slot];
        Player pl = null;
        byte[] data = (byte[]) soundData[slot];
        // The last byte of each resource indexes mimeSubtypes and is kept out of the stream.
        // Example: 1001 bytes ending in 0 play the first 1000 bytes as audio/midi.
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length - 1);
        try {
            String mime = new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString();
            pl = Manager.createPlayer(bais, mime);
            pl.realize();
            // In the MMAPI a loop count of -1 plays indefinitely; load gives -1 to every slot
            // mapped to an event.
            pl.setLoopCount(loopCounts[slot]);
            players[slot] = pl;
            applyVolume(slot, volume);
        } catch (Exception exception) {
            if (pl != null)
                try {
                    pl.close();
                } catch (Exception exception1) {
                }
            pl = null;
        }
        return pl;
    }

    public static final void stopCurrent() {
        if (currentSlot >= 0) {
            releasePlayer(currentSlot);
            currentSlot = -1;
            try {
                Thread.sleep(80L);
            } catch (Exception exception) {
            }
        }
    }

    private static void releasePlayer(int i) {
        Player p = players[i];
        if (p == null)
            return;
        try {
            p.stop();
        } catch (Exception exception) {
        }
        try {
            p.deallocate();
        } catch (Exception exception1) {
        }
        try {
            p.close();
        } catch (Exception exception2) {
        }
        players[i] = null;
        // -1 forces applyVolume to set the level on the next player built for this slot.
        volumeCache[i] = -1;
    }

    private static void applyVolume(int slot, int v) {
        if (volumeCache[slot] != v) {
            volumeCache[slot] = v;
            VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(v);
        }
    }

    public void playerUpdate(Player p, String s, Object obj) {
    }

    /**
     * Each entry has a type byte, a size, size + 1 data bytes, and a count of event ids that each
     * map that event to the entry. A trailing short follows and is read and discarded. Slot 0 is
     * never filled.
     */
    public static void load(DataInputStream dis) throws IOException {
        eventSlots = new int[4];
        short count = dis.readShort();
        soundData = new Object[count + 1];
        loopCounts = new int[count + 1];
        volumeCache = new int[count + 1];
        players = new Player[count + 1];
        for (int n = 1; n <= count; n++) {
            short size = 0;
            byte entryType = dis.readByte();
            DebugLog.logMessage(entryType == 4, "illegal entryType");
            size = dis.readShort();
            byte[] buffer = new byte[size + 1];
            dis.readFully(buffer);
            soundData[n] = buffer;
            loopCounts[n] = 1;
            volumeCache[n] = -1;
            for (int count2 = dis.readShort(); count2-- > 0; ) {
                byte eventId = dis.readByte();
                DebugLog.logMessage(eventId >= 0 && eventId < 4, new StringBuffer().append("illegal eventId = ").append(eventId).toString());
                eventSlots[eventId] = n;
                // Any eventId that gets past the eventSlots store is 0..3, so this always yields
                // -1.
                int loopCount = (eventId >= 0 && eventId <= 3) ? -1 : 1;
                loopCounts[n] = loopCount;
            }

            dis.readShort();
        }

    }
}
