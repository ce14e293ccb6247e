/*
 * State codes and display names. Every code is positive, so a transition result above zero names a
 * state and -1 means refusal.
 */
package dalvavan.library.audio;

public interface IState
{

    int         PLAY_STATE = 100;
    public String       PLAY_STATE_STRING = "PLAY";

    int         PAUSE_STATE = 200;
    String              PAUSE_STATE_STRING = "PAUSE";

    int         STOP_STATE = 300;
    String              STOP_STATE_STRING = "STOP";

    int         READY_STATE = 400;
    String              READY_STATE_STRING = "READY";

    int         INITIALIZING_STATE = 110;
    String              INITIALIZING_STATE_STRING = "INITIALIZING";

    int                 DISABLED_STATE = 500;
    String              DISABLED_STATE_STRING = "DISABLED";
}
