/*
 * mcunet: builds and finds the library's frames for HXNetProtocol and HXMiniData.
 *
 * Net frame:  head(0xAA tcp, 0xAB udp) | flag length (1) | flag | data length (2, little-endian) | data
 *             | checksum (1) | end (0x55)
 * Mini frame: head(0xA5) | data length (2, little-endian) | data | checksum (1) | end (0x5A)
 * The checksum is the sum of every byte before it, from the head on, modulo 256.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NET_HEAD_TCP 0xAA
#define NET_HEAD_UDP 0xAB
#define NET_END      0x55
#define MINI_HEAD    0xA5
#define MINI_END     0x5A

typedef struct {
	int start;  /* where the frame's head byte stands */
	int hlen;   /* header length, up to the data */
	int dlen;   /* data length */
	int flen;   /* whole frame length */
} frame_at;

static unsigned char checksum(const unsigned char *b, int n)
{
	unsigned char sum = 0;
	int i;
	for (i = 0; i < n; i++)
		sum += b[i];
	return sum;
}

static int is_head(unsigned char c, int mini)
{
	return mini ? c == MINI_HEAD : (c == NET_HEAD_TCP || c == NET_HEAD_UDP);
}

/*
 * Looks in b[0..n) for the first whole frame. Returns how many bytes the caller may drop: the
 * garbage before a head byte, or that and the frame after it; *ok tells whether the frame is sound.
 */
static int find_frame(const unsigned char *b, int n, int mini, int *ok, frame_at *f)
{
	int i = 0;
	*ok = 0;
	while (i < n && !is_head(b[i], mini))
		i++;
	if (i == n)
		return n;
	if (!mini && n - i < 2)
		return i;
	f->start = i;
	f->hlen = mini ? 3 : 4 + b[i + 1];
	if (n - i < f->hlen)
		return i;
	f->dlen = b[i + f->hlen - 2] | b[i + f->hlen - 1] << 8;
	f->flen = f->hlen + f->dlen + 2;
	if (n - i < f->flen)
		return i;
	*ok = checksum(b + i, f->hlen + f->dlen) == b[i + f->hlen + f->dlen]
		&& b[i + f->flen - 1] == (mini ? MINI_END : NET_END);
	return i + f->flen;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *b, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
	return a;
}

static void set_bytes(JNIEnv *env, jobject o, const char *name, const unsigned char *b, int n)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[B");
	(*env)->SetObjectField(env, o, id, new_bytes(env, b, n));
}

static void set_field(JNIEnv *env, jobject o, const char *name, const char *sig, jint v)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID id = (*env)->GetFieldID(env, c, name, sig);
	switch (sig[0]) {
	case 'B': (*env)->SetByteField(env, o, id, (jbyte) v); break;
	case 'S': (*env)->SetShortField(env, o, id, (jshort) v); break;
	case 'Z': (*env)->SetBooleanField(env, o, id, (jboolean) v); break;
	default:  (*env)->SetIntField(env, o, id, v); break;
	}
}

/* Finds a frame and fills the fields of frame_out; a net frame also has its flag and checksum. */
static jint get_frame(JNIEnv *env, jbyteArray buf, jint buf_len, jobject out, jobject isOk, int mini)
{
	int n = buf_len, used, ok;
	unsigned char *bytes;
	frame_at f;
	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	if (n < 0)
		n = 0;
	bytes = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) bytes);
	used = find_frame(bytes, n, mini, &ok, &f);
	if (ok) {
		const unsigned char *b = bytes + f.start;
		set_field(env, out, "head", "B", b[0]);
		set_field(env, out, "parameter_len", "S", f.dlen);
		set_bytes(env, out, "parameter", b + f.hlen, f.dlen + 1);
		set_field(env, out, "end", "B", b[f.flen - 1]);
		set_bytes(env, out, "frame_head", b, f.hlen);
		set_field(env, out, "frame_len", "I", f.flen);
		if (!mini) {
			set_bytes(env, out, "flag", b + 2, f.hlen - 4);
			set_field(env, out, "checksum", "I", b[f.hlen + f.dlen]);
		}
	}
	set_field(env, isOk, "b", "Z", ok);
	free(bytes);
	return used;
}

/* Builds a frame around data; flag is NULL for a mini frame. */
static jbyteArray create_frame(JNIEnv *env, const unsigned char *flag, int flag_len, jint data_len,
		jbyteArray data, int head, int end)
{
	int hlen = flag ? 4 + flag_len : 3, flen = hlen + data_len + 2;
	unsigned char *b = malloc(flen);
	jbyteArray a;
	b[0] = (unsigned char) head;
	if (flag) {
		b[1] = (unsigned char) flag_len;
		memcpy(b + 2, flag, flag_len);
	}
	b[hlen - 2] = (unsigned char) data_len;
	b[hlen - 1] = (unsigned char) (data_len >> 8);
	if (data_len > 0)
		(*env)->GetByteArrayRegion(env, data, 0, data_len, (jbyte *) (b + hlen));
	b[hlen + data_len] = checksum(b, hlen + data_len);
	b[flen - 1] = (unsigned char) end;
	a = new_bytes(env, b, flen);
	free(b);
	return a;
}

JNIEXPORT jint JNICALL Java_zenlavo_base_HXNetProtocol_hxNetGetFrame(JNIEnv *env, jclass cls,
		jbyteArray buf, jint buf_len, jobject frame_out, jobject isOk)
{
	return get_frame(env, buf, buf_len, frame_out, isOk, 0);
}

JNIEXPORT jbyteArray JNICALL Java_zenlavo_base_HXNetProtocol_hxNetCreateFrame(JNIEnv *env, jclass cls,
		jstring flag_cpu, jint data_len, jbyteArray data, jboolean isUdp)
{
	const char *flag = flag_cpu ? (*env)->GetStringUTFChars(env, flag_cpu, NULL) : "";
	jbyteArray a = create_frame(env, (const unsigned char *) flag, strlen(flag), data_len, data,
			isUdp ? NET_HEAD_UDP : NET_HEAD_TCP, NET_END);
	if (flag_cpu)
		(*env)->ReleaseStringUTFChars(env, flag_cpu, flag);
	return a;
}

JNIEXPORT jint JNICALL Java_zenlavo_base_HXMiniData_miniDataGet(JNIEnv *env, jclass cls,
		jbyteArray buf, jint buf_len, jobject miniData_out, jobject isOk)
{
	return get_frame(env, buf, buf_len, miniData_out, isOk, 1);
}

JNIEXPORT jbyteArray JNICALL Java_zenlavo_base_HXMiniData_miniDataCreate(JNIEnv *env, jclass cls,
		jint para_len, jbyteArray para)
{
	return create_frame(env, NULL, 0, para_len, para, MINI_HEAD, MINI_END);
}
