package dalvavan.library.audio;

/**
 * Reasons sent with each state change. The 1xx values go with STOP and the 2xx values with PAUSE;
 * 0 means no reason (cleared by play, or a normal end).
 */
public interface IStopReason
{
    int         STOP_REASON_NONE = 0;
    int         STOP_REASON_USER = 101;
    int         STOP_REASON_AUDIO_FOCUS_LOSS = 102;
    int         STOP_REASON_PHONE_RINGING = 103;
    int         STOP_REASON_ERROR = 104;

    int         PAUSE_REASON_USER = 200;
    int         PAUSE_REASON_AUDIO_FOCUS_LOSS_TRANSIENT = 201;
    int         PAUSE_REASON_PHONE_RINGING = 202;
}
