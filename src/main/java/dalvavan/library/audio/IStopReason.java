package dalvavan.library.audio;

/**
 * Reasons sent with each state change. The 1xx values go with STOP and the 2xx values with PAUSE;
 * 0 means no reason (cleared by play, or a normal end).
 */
public interface IStopReason
{
}
