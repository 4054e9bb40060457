package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Two banks of players: the music on the menu side and the effects (hitcue, pocket, select,
 * cheer) while a game is drawn, so play(0) is the music in the menus and the cue strike in a game.
 */
public final class SoundManager {
    private static Pool3 midlet;
    private static Player[] effects;
    private static Player[] music;
    private static Player current;
    private static boolean ready;
    private static boolean muted;
    /**
     * 1 while the game scene is drawn (its paint sets it), 0 on the menu side.
     */
    public static int drawMode;

    public SoundManager(Pool3 poolArg) {
        midlet = poolArg;
    }

    /**
     * Ready only when every player could be made; on a machine with no audio device none can.
     */
    public static void load(String[] effectNames, int effectCount, String[] musicNames, int musicCount) {
        try {
            effects = create(effectNames, effectCount);
            music = create(musicNames, musicCount);
            // ready becomes true only after both banks are made. Any failure, Throwable included,
            // leaves all sound off.
            ready = true;
        } catch (Throwable ex) {
            ready = false;
        }
    }

    private static Player[] create(String[] names, int count) throws Exception {
        Player[] players = new Player[count];
        for (int i = 0; i < count; i++) {
            players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + names[i] + ".wav"), "audio/x-wav");
            // Realizing and prefetching at load time lets start begin without loading then.
            players[i].realize();
            players[i].prefetch();
        }
        return players;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Stops whatever plays, then starts sound id of the bank that drawMode names.
     */
    public static void play(int id, boolean loop) {
        if (!ready || muted) {
            return;
        }
        // The bank is chosen at each call, so the same id plays different sounds in the menus and
        // in a game.
        Player[] bank = drawMode == 1 ? effects : music;
        if (id < 0 || id >= bank.length) {
            return;
        }
        // Only one sound plays at a time. Playback failures are ignored, so sound never stops the
        // game.
        try {
            pause();
            current = bank[id];
            current.setMediaTime(0);
            // A loop count of -1 repeats until stopped; 1 plays once.
            current.setLoopCount(loop ? -1 : 1);
            current.start();
        } catch (Throwable ex) {
        }
    }

    public static void pause() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable ex) {
            }
        }
    }

    public static void setMuted(boolean mute) {
        muted = mute;
        // Unmuting starts nothing; sound returns with the next play call.
        if (mute) {
            pause();
        }
    }
}
