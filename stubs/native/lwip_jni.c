/*
 * Stand-in for lwip_jni, the native TCP/IP stack that MicroServer loads and that no registry
 * serves. It is a pass-through, not a TCP/IP stack: bytes fed in by tcpipInput come out of
 * tcpipRead, and bytes written by tcpipWrite come out of tcpipOutput. tcpipReleaseWait (and
 * tcpipStop) wake every blocked reader with -1; tcpipInit and tcpipRestart empty both queues.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *data; int len, cap; } queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static queue in, out;
static int released;

static void put(JNIEnv *env, queue *q, jbyteArray a, jint n)
{
	if (a == NULL || n <= 0) return;
	pthread_mutex_lock(&lock);
	if (q->len + n > q->cap) {
		q->cap = (q->len + n) * 2;
		q->data = realloc(q->data, q->cap);
	}
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) q->data + q->len);
	q->len += n;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

static jint take(JNIEnv *env, queue *q, jbyteArray a, jint n)
{
	pthread_mutex_lock(&lock);
	while (q->len == 0 && !released) pthread_cond_wait(&changed, &lock);
	if (q->len == 0) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (n > q->len) n = q->len;
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) q->data);
	memmove(q->data, q->data + n, q->len - n);
	q->len -= n;
	pthread_mutex_unlock(&lock);
	return n;
}

static jint reset(int release)
{
	pthread_mutex_lock(&lock);
	if (release) released = 1; else in.len = out.len = released = 0;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return 0;
}

#define FN(name) JNICALL Java_com_dalvavan_microserver_MicroServer_##name
JNIEXPORT jint FN(tcpipInit)(JNIEnv *env, jobject self) { return reset(0); }
JNIEXPORT jint FN(tcpipRestart)(JNIEnv *env, jobject self) { return reset(0); }
JNIEXPORT jint FN(tcpipReleaseWait)(JNIEnv *env, jobject self) { return reset(1); }
JNIEXPORT jint FN(tcpipStop)(JNIEnv *env, jobject self) { return reset(1); }
JNIEXPORT jint FN(tcpipInput)(JNIEnv *env, jobject self, jbyteArray a, jint n) { put(env, &in, a, n); return n; }
JNIEXPORT jint FN(tcpipWrite)(JNIEnv *env, jobject self, jbyteArray a, jint n) { put(env, &out, a, n); return n; }
JNIEXPORT jint FN(tcpipRead)(JNIEnv *env, jobject self, jbyteArray a, jint n) { return take(env, &in, a, n); }
JNIEXPORT jint FN(tcpipOutput)(JNIEnv *env, jobject self, jbyteArray a, jint n) { return take(env, &out, a, n); }
