package dalvavan.player;

final class MediaElement extends DisplayElement {

  private RemoteObject _sound;

  @Override
  protected void prepareArgs(
      Player elementIterator,
      Player cpl,
      Application containingApp,
      byte type, short argmask, EventElement eventList,
      int x, int y) {
    if ((argmask & 1) != 0) {
      char[] url = Player.parseURL(containingApp.getURL(), cpl.popString());
      // The sound only plays when its content could be prepared.
      if ((this._sound = cpl.prepareContent(url, null, true)) != null) {
        cpl.playSound(_sound);
      }
    }
  }

  // DisplayElement - unwind the raw data from prepareArgs()
  @Override
  protected void unprepareArgs(Player player, byte type) {
    // The sound is cleared so that a repeated unprepare does nothing.
    if (_sound != null) {
      player.stopSound(_sound);
      player.unprepareContent(_sound, null);
      _sound = null;
    }
  }
}
