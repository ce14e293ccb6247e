/*
 * Stand-in for libUIEStreamer, the native streamer that UIEStreamerProxy loads when its class is
 * initialised (the audio library, and so MicroServer.start, need it). This first part has only
 * UIEStreamerBuildConfiguration, which reports this stand-in's own build: date, time and option.
 * The streaming natives (UIEStreamerPlay, Info, Stop, GetMetadata) belong to the audio streaming
 * work and are not here yet; calling one throws UnsatisfiedLinkError.
 */
#include <jni.h>

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerBuildConfiguration(JNIEnv *env, jobject self)
{
	const char *conf[] = { __DATE__, __TIME__, "stand-in" };
	jobjectArray a = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 3; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, conf[i]));
	return a;
}
