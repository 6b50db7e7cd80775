/*
 * Reads two MIDI resources, 0.mid and 1.mid, into byte arrays once at construction. play then
 * builds a new Player from the chosen array each time, after stopping and closing the previous
 * one, so at most one player is held.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer
{

    private byte[][] tracks;
    private PlayerListener listener;
    private Player player;
    private int loadedCount;

    public MidiPlayer()
    {
        loadedCount = 0;
        listener = new PlayerListener()
        {

            public void playerUpdate(Player player, java.lang.String event, java.lang.Object eventData)
            {
            }

        };
        if (tracks == null)
        {
            int trackCount = 2;
            tracks = new byte[trackCount][];
            // One scratch buffer serves both tracks. A file over 10000 bytes throws inside the
            // read loop, the catch swallows it, and that track stays null.
            byte[] space = new byte[10000];
            byte[] buffer;
            InputStream in = null;
            for (int i = 0; i < trackCount; i++)
            {
                try
                {
                    in = getClass().getResourceAsStream("/" + i + ".mid");
                    loadedCount++;
                    buffer = space;
                    int data, j = 0;
                    while ((data = in.read()) != -1)
                    {
                        buffer[j++] = (byte) data;
                    }
                    // Copies only the j bytes read, so each track array has the file's exact
                    // length.
                    tracks[i] = new byte[j];
                    for (int k = 0; k < j; k++)
                    {
                        tracks[i][k] = buffer[k];
                    }
                }
                catch (Exception e) { }
                finally
                {
                    try { in.close(); } catch (Exception e) { }
                }
            }
            space = null;
            System.gc();
        }
    }

    public void play(int track, int loopMode)
    {
        stop();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
            player.prefetch();
            player.addPlayerListener(listener);
            // loopMode goes straight to setLoopCount, where 1 plays once and -1 loops without end.
            player.setLoopCount(loopMode);
            player.start();
        }
        catch (Exception e) { }
    }

    public void stop()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.close();
                player = null;
            }
            catch (Exception e) { }
        }
    }

}
