/*
 * Starts a sound when the element is prepared and stops and releases it when unprepared; the URL
 * argument is first resolved against the containing application's URL.
 */
package dalvavan.player;

final class MediaElement extends DisplayElement {

  private RemoteObject _sound;

  @Override
  protected void prepareArgs(
      Player elementIterator,
      Player player,
      Application containingApp,
      byte type, short argMask, EventElement eventList,
      int x, int y) {
    if ((argMask & 1) != 0) {
      char[] url = Player.parseURL(containingApp.getURL(), player.popString());
      if ((this._sound = player.prepareContent(url, null, true)) != null) {
        player.playSound(_sound);
      }
    }
  }

  // DisplayElement - unwind the raw data from prepareArgs()
  @Override
  protected void unprepareArgs(Player player, byte type) {
    // Clearing the field makes a repeated unprepare do nothing.
    if (_sound != null) {
      player.stopSound(_sound);
      player.unprepareContent(_sound, null);
      _sound = null;
    }
  }
}
