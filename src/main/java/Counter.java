/**
 * Builds a table of sound players from a DataReader and maps slot numbers to them, so
 * playTrack(slot) starts the player mapped to that slot at the shared volume, stopping a different
 * one first. load must run before playTrack or stopTrack, because only load creates trackIndexes
 * and tracks. currentTrack holds the index of the playing track, or -1 when none is playing.
 */
public final class Counter {
   private static final int[] lookup = new int[]{0, 1, 4, -1, -1, -1, -1, 2, -1};
   public static int volume = 0;
   private static int[] trackIndexes;
   private static InputPoller[] tracks;
   private static int currentTrack = -1;
   private static boolean isSonyEricsson = false;
   public static boolean loaded;

   public Counter() {
      String platform;
      if((platform = System.getProperty("microedition.platform")) == null) {
         return;
      }

      isSonyEricsson = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
   }

   public static void playTrack(int slot) {
      // A volume of 0 makes the call do nothing and leaves any playing track as it is.
      if(volume != 0) {
         int trackIndex = trackIndexes[slot];
         InputPoller track;
         if((track = tracks[trackIndex]) == null) {
            return;
         }

         // Playing the same track again skips the stop call and just restarts it.
         if(currentTrack >= 0 && trackIndex != currentTrack) {
            stopTrack();
         }

         track.play(volume);
         currentTrack = trackIndex;
      }
   }

   public static void stopTrack() {
      if(currentTrack >= 0) {
         if(currentTrack >= 0 || volume == 0) {
            InputPoller track;
            if((track = tracks[currentTrack]) != null) {
               track.stop();
            }

            currentTrack = -1;
         }

         currentTrack = -1;
      }
   }

   public static void load(DataReader reader) {
      // One entry for each slot a slot byte can name (0 to 127).
      trackIndexes = new int[128];
      short count;
      // Index 0 is left null and tracks fill 1 to count. A slot that was never mapped keeps
      // trackIndexes value 0, so playTrack returns at once for it without stopping the current
      // track.
      tracks = new InputPoller[(count = reader.readShort()) + 1];

      for(int i = 1; i <= count; ++i) {
         byte type = reader.readByte();
         int format = 0;
         byte[] bytes = null;
         switch(type) {
         case 1:
            format = 1;
            bytes = new byte[reader.readShort()];
            reader.readFully(bytes);
            break;
         case 2:
            format = 0;
            bytes = new byte[reader.readShort()];
            reader.readFully(bytes);
            break;
         case 4:
            bytes = new byte[reader.readShort()];
            reader.readFully(bytes);
            format = lookup[reader.readUnsignedByte()];
            break;
         default:
            break;
         }

         InputPoller track = Platform.newPlayer(format, bytes);
         tracks[i] = track;
         int slots = reader.readShort();

         while(slots-- > 0) {
            byte slot = reader.readByte();
            trackIndexes[slot] = i;
            // Every slot of a track resets the track's repeat, so its last slot decides: slots 0
            // and 1 give -1, higher slots give 1.
            track.setRepeat(slot <= 1?-1:1);
         }

         reader.readShort();
      }

      GameScreen.paused = true;
   }
}
