/*
 * Plays one looping MIDI background track at a time from static state. playTrack loads a resource
 * chosen by index into trackNames, and stopTrack releases the current player. trackIndex remembers
 * the loaded track, so asking for it again does not restart it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private static Player backupPlayer = null;
    private static boolean musicOn = true;
    private static int trackIndex = -1;
    private static Player player = null;
    public static int volume = 3;
    private static String[] trackNames = new String[]{"/BOSS2", "/game_cg", "/game_huangshan", "/game_huoyandong", "/game_main", "/game_shanlin", "/game_xuanfengdong", "/game_yaofengdong", "/story", "/village"};

    public MusicPlayer() {
        new Vector();
    }

    public static void reset() {
    }

    /**
     * Nothing happens when music is off or the id is negative. Id 4, for example, loads
     * "/sound/game_main.mid". Any exception, including one from an id past the table, is printed
     * instead of thrown. setLoopCount(-1) makes the track repeat until it is stopped.
     */
    public static void playTrack(final int id, int unusedArg) {
        if (musicOn && id >= 0) {
            try {
                if (trackIndex == id) {
                    return;
                }

                stopTrack();
                trackIndex = id;
                String path = "/sound" + trackNames[id] + ".mid";
                InputStream is = "".getClass().getResourceAsStream(path);
                player = Manager.createPlayer(is, "audio/midi");
                player.realize();
                trackIndex = id;
                int level = volume;
                setVolume(level * 20);
                player.setLoopCount(-1);
                player.start();
                setVolume(level);
            } catch (Exception ex) {
                System.out.println("playsound=" + ex.toString());
            }
        }
    }

    public static void stopTrack() {
        trackIndex = -1;

        try {
            if (player == null) {
                return;
            }

            player.stop();
            player.close();
            player = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Needs a player to exist. The argument is multiplied by 20 for VolumeControl's 0–100 scale,
     * so 3 becomes 60.
     */
    public static void setVolume(int vol) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        control.setLevel(vol * 20);
    }

}
