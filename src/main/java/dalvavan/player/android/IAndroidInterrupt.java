/*
 * Callback for lifecycle interruptions, passed as a short code: ONPAUSE (0) or ONRESUME (1).
 */
package dalvavan.player.android;

public interface IAndroidInterrupt {
  short ONPAUSE = 0;
  short ONRESUME = 1;

  void onEvent(short event); 
}
