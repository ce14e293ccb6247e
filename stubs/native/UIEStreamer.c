/*
 * Stand-in for libUIEStreamer, the native streamer behind UIEStreamerProxy, which no registry
 * serves. It is a plain HTTP/1.0 client, not a decoder: UIEStreamerPlay fetches the first URL
 * (http://host[:port]/path) over a socket, tells the proxy it is playing (setStreamerState 2),
 * hands the body to putStreamingData in blocks and ends with an empty completed block.
 * UIEStreamerInfo reports PCM (codec 1) with the channels and rate of a WAV header, and
 * UIEStreamerGetMetadata the title and artist of a LIST/INFO chunk (INAM, IART) ahead of the data.
 * UIEStreamerStop shuts the socket down, so play returns; play ends with state 3 (terminating).
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define BLOCK 16384

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1, stopping, codec, channels, rate;
static char title[256], artist[256];

static unsigned le(const unsigned char *p, int n)
{
	unsigned v = 0;
	while (n--) v = v << 8 | p[n];
	return v;
}

/*
 * Walks the WAV chunks ahead of "data": fmt gives codec, channels and rate, LIST/INFO gives INAM
 * and IART. Returns 1 once the data chunk (or a body that is no WAV) is reached, 0 to read more.
 */
static int wav(const unsigned char *p, int n)
{
	if (n >= 12 && (memcmp(p, "RIFF", 4) || memcmp(p + 8, "WAVE", 4))) return 1;
	for (int i = 12; i + 8 <= n; ) {
		unsigned len = le(p + i + 4, 4);
		if (!memcmp(p + i, "data", 4)) return 1;
		if (!memcmp(p + i, "LIST", 4)) { i += 12; continue; }
		if (len > (unsigned) (n - i - 8)) return 0;
		pthread_mutex_lock(&lock);
		if (!memcmp(p + i, "fmt ", 4) && len >= 16 && le(p + i + 8, 2) == 1) {
			codec = 1;
			channels = le(p + i + 10, 2);
			rate = le(p + i + 12, 4);
		}
		if (!memcmp(p + i, "INAM", 4)) snprintf(title, sizeof title, "%.*s", (int) len, p + i + 8);
		if (!memcmp(p + i, "IART", 4)) snprintf(artist, sizeof artist, "%.*s", (int) len, p + i + 8);
		pthread_mutex_unlock(&lock);
		i += 8 + len + (len & 1);
	}
	return 0;
}

static int fetch(const char *url)
{
	char host[256], port[8] = "80", req[1024];
	const char *path;
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	int fd, n = 0;

	if (strncmp(url, "http://", 7) || sscanf(url + 7, "%255[^:/]", host) != 1) return -1;
	path = strchr(url + 7, '/');
	if (url[7 + strlen(host)] == ':') sscanf(url + 8 + strlen(host), "%7[0-9]", port);
	if (getaddrinfo(host, port, &hints, &ai)) return -1;
	fd = socket(ai->ai_family, ai->ai_socktype, 0);
	if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) { close(fd); fd = -1; }
	freeaddrinfo(ai);
	if (fd < 0) return -1;
	n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path ? path : "/", host);
	if (send(fd, req, n, 0) != n) { close(fd); return -1; }
	return fd;
}

static jboolean put(JNIEnv *env, jobject self, const unsigned char *p, int n, jboolean last)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "putStreamingData", "([BZ)Z");
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
	jboolean r = (*env)->CallBooleanMethod(env, self, m, a, last);
	(*env)->DeleteLocalRef(env, a);
	return r;
}

static jint setState(JNIEnv *env, jobject self, jint st)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "setStreamerState", "(I)I");
	return (*env)->CallIntMethod(env, self, m, st);
}

/* Reads the body until its end or a stop and hands it on in blocks, the WAV header first. */
static void stream(JNIEnv *env, jobject self, int fd)
{
	static unsigned char buf[BLOCK + 1];
	int n, have = 0, body = 0, parsed = 0;
	char *end;

	while ((n = recv(fd, buf + have, BLOCK - have, 0)) > 0) {
		have += n;
		if (!body) { /* skip the response header */
			buf[have] = 0;
			if (!(end = strstr((char *) buf, "\r\n\r\n"))) { if (have < BLOCK) continue; return; }
			if (strncmp((char *) buf + 9, "200", 3)) return;
			have -= end + 4 - (char *) buf;
			memmove(buf, end + 4, have);
			body = 1;
		}
		if (!parsed && !(parsed = wav(buf, have)) && have < BLOCK) continue;
		put(env, self, buf, have, JNI_FALSE);
		have = 0;
	}
	if (body && have > 0) put(env, self, buf, have, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerPlay(JNIEnv *env, jobject self, jobjectArray urls)
{
	const char *url;
	jstring s;
	int fd;

	pthread_mutex_lock(&lock);
	stopping = codec = channels = rate = 0;
	title[0] = artist[0] = 0;
	pthread_mutex_unlock(&lock);
	if (setState(env, self, 2) == 4) return 0; /* canceled before it started */

	s = (jstring) (*env)->GetObjectArrayElement(env, urls, 0);
	url = (*env)->GetStringUTFChars(env, s, NULL);
	fd = fetch(url);
	(*env)->ReleaseStringUTFChars(env, s, url);
	pthread_mutex_lock(&lock);
	sock = fd;
	if (stopping && fd >= 0) shutdown(fd, SHUT_RDWR);
	pthread_mutex_unlock(&lock);
	if (fd >= 0) stream(env, self, fd);
	put(env, self, (const unsigned char *) "", 0, JNI_TRUE);
	pthread_mutex_lock(&lock);
	sock = -1;
	pthread_mutex_unlock(&lock);
	if (fd >= 0) close(fd);
	setState(env, self, 3);
	return fd >= 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerStop(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	stopping = 1;
	if (sock >= 0) shutdown(sock, SHUT_RDWR);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jintArray JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerInfo(JNIEnv *env, jobject self)
{
	jint si[8] = { 0 };
	jintArray a = (*env)->NewIntArray(env, 8);
	pthread_mutex_lock(&lock);
	si[2] = codec;
	si[5] = channels;
	si[7] = rate;
	pthread_mutex_unlock(&lock);
	(*env)->SetIntArrayRegion(env, a, 0, 8, si);
	return a;
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
	int n = strlen(s);
	jbyteArray a;
	if (n == 0) return NULL;
	a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerGetMetadata(JNIEnv *env, jobject self)
{
	jobjectArray a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
	pthread_mutex_lock(&lock);
	(*env)->SetObjectArrayElement(env, a, 0, bytes(env, title));
	(*env)->SetObjectArrayElement(env, a, 1, bytes(env, artist));
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_UIEStreamerProxy_UIEStreamerBuildConfiguration(JNIEnv *env, jobject self)
{
	const char *conf[3] = { __DATE__, __TIME__, "stand-in" };
	jobjectArray a = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 3; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, conf[i]));
	return a;
}
