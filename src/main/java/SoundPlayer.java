/*
 * Loads MIDI resources into MMAPI Players kept in fixed slots and plays one at a time. init must
 * size the arrays for at least as many load calls before any load. load appends at count, turns
 * the bytes into a realized, prefetched Player and then drops the bytes. play and stop act on the
 * slot in current, and enabled gates only play.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
   private static boolean enabled = true;
   private static Player[] players;
   private static int current = 0;
   private static int count = 0;
   private static String[] names;
   private static int[] flags;
   private static int[] loops;
   private static byte[][] data;

   public static final void init(int count) {
      players = new Player[count];
      names = new String[count];
      flags = new int[count];
      loops = new int[count];
      data = new byte[count][0];
   }

   public static final void load(String name, int kind, int loopCount) {
      name = name + ".mid";
      names[count] = name;
      flags[count] = 0;
      loops[count] = loopCount;
      data[count] = Resources.readBytes(name);
      players[count] = createPlayer(count, 0, loopCount);
      data[count] = null;
      ++count;
   }

   /**
    * load always passes type 0, so the audio/midi branch is used. Any exception closes the partly
    * built player and leaves the slot null, and play skips null slots.
    */
   private static Player createPlayer(int slot, int type, int loops) {
      Player p = null;
      InputStream in = new ByteArrayInputStream(data[slot]);

      try {
         if (type != 0 && type != 1) {
            if (type == 2) {
               p = Manager.createPlayer(in, "audio/sp-midi");
            } else if (type == 3) {
               p = Manager.createPlayer(in, "audio/x-wav");
            } else if (type == 10) {
               p = Manager.createPlayer(in, "audio/mp3");
            } else if (type == 4) {
               p = Manager.createPlayer(in, "audio/amr");
            }
         } else {
            p = Manager.createPlayer(in, "audio/midi");
         }

         if (p != null) {
            p.realize();
            p.setLoopCount(loops);
            p.prefetch();
         }
      } catch (Exception e) {
         if (p != null) {
            p.close();
         }
         p = null;
      }

      try {
         in.close();
      } catch (Exception e) {
      }

      return p;
   }

   public static final void play(int index) {
      if (enabled && players != null) {
         // A request for the index already started does nothing. Otherwise the current player is
         // stopped before the bounds and null checks, so an invalid index still silences the
         // sound. Failures from start are ignored.
         if (index != current || players[index] == null || players[index].getState() != Player.STARTED) {
            stop();
            if (index < 0 || index >= players.length || players[index] == null) {
               return;
            }

            try {
               current = index;
               players[index].start();
            } catch (Exception e) {
            }

         }
      }
   }

   public static final void stop() {
      if (players != null && players.length > 0) {
         if (current >= 0 && players[current] != null) {
            try {
               players[current].stop();
            } catch (Exception e) {
            }

         }
      }
   }

   public static final void setEnabled(boolean flag) {
      enabled = flag;
   }

   public static final boolean isEnabled() {
      return enabled;
   }
}
