/*
 * Stand-in for the native library "ffmpegutils" that com.avos.minute.util.VideoEngine loads.
 * It does no video work: crop copies the source file to the destination, so the caller can go
 * on to merge the parts. Returns 0 on success, -1 when a file cannot be read or written.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_avos_minute_util_VideoEngine_crop(JNIEnv *env, jobject self,
		jstring src, jstring dest, jint x, jint y, jint size)
{
	const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
	const char *destPath = (*env)->GetStringUTFChars(env, dest, NULL);
	int result = -1;
	FILE *in = fopen(srcPath, "rb");
	if (in != NULL) {
		FILE *out = fopen(destPath, "wb");
		if (out != NULL) {
			char buf[8192];
			size_t n;
			result = 0;
			while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
				if (fwrite(buf, 1, n, out) != n) {
					result = -1;
					break;
				}
			}
			if (fclose(out) != 0) {
				result = -1;
			}
		}
		fclose(in);
	}
	(*env)->ReleaseStringUTFChars(env, src, srcPath);
	(*env)->ReleaseStringUTFChars(env, dest, destPath);
	return result;
}
