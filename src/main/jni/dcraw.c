/*
 * libDCRaw.so: the natives of com.elrelia.dcraw.DCRawDecoder over LibRaw's C API. The result of
 * the last decode (LibRaw's handle, its 8-bit image or its embedded JPEG) is kept for the getters
 * that follow until releaseMemory() or the next decode; DCRawDecoder's lock serialises the calls.
 */
#include <jni.h>
#include <stdio.h>
#include <libraw/libraw.h>

static libraw_data_t *raw;
static libraw_processed_image_t *image;
static libraw_processed_image_t *thumb;

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_elrelia_dcraw_DCRawDecoder_##name
#define LOG(...) do { if (detailedLog) { fprintf(stderr, "DCRaw: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static void release(void) {
	if (image) libraw_dcraw_clear_mem(image);
	if (thumb) libraw_dcraw_clear_mem(thumb);
	if (raw) libraw_close(raw);
	image = thumb = NULL;
	raw = NULL;
}

/* Frees the last result and opens fileName into a new handle; non-zero when it is not raw. */
static int openFile(JNIEnv *env, jstring fileName) {
	release();
	raw = libraw_init(0);
	if (!raw) return LIBRAW_UNSUFFICIENT_MEMORY;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	int error = libraw_open_file(raw, path);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return error;
}

/* Opens, unpacks and processes a raw file at the given interpolation quality. */
static int process(JNIEnv *env, jstring fileName, jboolean detailedLog, int quality, int half) {
	int error = openFile(env, fileName);
	LOG("open: %s", libraw_strerror(error));
	if (!error) {
		raw->params.user_qual = quality;
		raw->params.half_size = half;
		error = libraw_unpack(raw);
		LOG("unpack: %s", libraw_strerror(error));
	}
	if (!error) {
		error = libraw_dcraw_process(raw);
		LOG("process %dx%d, quality %d: %s", raw->sizes.iwidth, raw->sizes.iheight, quality, libraw_strerror(error));
	}
	return error;
}

NATIVE(void, releaseMemory)(JNIEnv *env, jclass cls) {
	release();
}

/* LibRaw decodes in memory, so it needs no cache file. */
NATIVE(void, setCacheFile)(JNIEnv *env, jclass cls, jstring path) {
}

NATIVE(jint, decodeBoundsNative)(JNIEnv *env, jclass cls, jstring src) {
	return openFile(env, src);
}

NATIVE(jint, getWidth)(JNIEnv *env, jclass cls) {
	return !raw ? 0 : raw->image ? raw->sizes.iwidth : raw->sizes.width;
}

NATIVE(jint, getHeight)(JNIEnv *env, jclass cls) {
	return !raw ? 0 : raw->image ? raw->sizes.iheight : raw->sizes.height;
}

NATIVE(jint, getOrientation)(JNIEnv *env, jclass cls) {
	return raw ? raw->sizes.flip : 0;
}

NATIVE(jint, decodeThumb)(JNIEnv *env, jclass cls, jstring fileName) {
	int error = openFile(env, fileName);
	if (!error) error = libraw_unpack_thumb(raw);
	if (!error) thumb = libraw_dcraw_make_mem_thumb(raw, &error);
	if (!error && thumb->type != LIBRAW_IMAGE_JPEG) error = LIBRAW_UNSUPPORTED_THUMBNAIL;
	return error;
}

NATIVE(jbyteArray, getJpgBytes)(JNIEnv *env, jclass cls) {
	if (!thumb) return NULL;
	jbyteArray bytes = (*env)->NewByteArray(env, thumb->data_size);
	if (bytes) (*env)->SetByteArrayRegion(env, bytes, 0, thumb->data_size, (jbyte *) thumb->data);
	return bytes;
}

NATIVE(jint, decodeSimplePreview)(JNIEnv *env, jclass cls, jstring fileName, jboolean detailedLog, jint quality) {
	int error = process(env, fileName, detailedLog, quality, 0);
	if (!error) {
		image = libraw_dcraw_make_mem_image(raw, &error);
		LOG("8-bit image: %s", libraw_strerror(error));
	}
	return error;
}

NATIVE(jint, getBitmapWidth)(JNIEnv *env, jclass cls) {
	return image ? image->width : 0;
}

NATIVE(jint, getBitmapHeight)(JNIEnv *env, jclass cls) {
	return image ? image->height : 0;
}

/* Copies the 8-bit image into the bitmap, taking the nearest pixel when the bitmap is smaller. */
NATIVE(void, writeToBitmap)(JNIEnv *env, jclass cls, jobject bitmap) {
	if (!image || image->colors != 3 || image->bits != 8) return;
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, width * height);
	if (!pixels) return;
	jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			const unsigned char *p = image->data + 3 * ((long) y * image->height / height * image->width + (long) x * image->width / width);
			out[y * width + x] = 0xFF000000 | p[0] << 16 | p[1] << 8 | p[2];
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, out, 0);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
}

/* Four shorts a pixel: red, green, blue, green, as DCRawDecoder's getPixels* helpers unpack them. */
NATIVE(jshortArray, getPixels16)(JNIEnv *env, jclass cls) {
	if (!raw || !raw->image) return NULL;
	long count = (long) raw->sizes.iwidth * raw->sizes.iheight;
	jshortArray pixels = (*env)->NewShortArray(env, 4 * count);
	if (!pixels) return NULL;
	jshort *out = (*env)->GetShortArrayElements(env, pixels, NULL);
	for (long i = 0; i < count; i++) {
		out[4 * i] = raw->image[i][0];
		out[4 * i + 1] = out[4 * i + 3] = raw->image[i][1];
		out[4 * i + 2] = raw->image[i][2];
	}
	(*env)->ReleaseShortArrayElements(env, pixels, out, 0);
	return pixels;
}

static jfloatArray floats(JNIEnv *env, const float *values, int count) {
	if (!values) return NULL;
	jfloatArray array = (*env)->NewFloatArray(env, count);
	if (array) (*env)->SetFloatArrayRegion(env, array, 0, count, values);
	return array;
}

NATIVE(jfloatArray, getRgbCam)(JNIEnv *env, jclass cls) {
	return floats(env, raw ? &raw->color.rgb_cam[0][0] : NULL, 12);
}

NATIVE(jfloatArray, getWBMultiplier)(JNIEnv *env, jclass cls) {
	return floats(env, raw ? raw->color.cam_mul : NULL, 4);
}

NATIVE(jfloatArray, getDaylightMultiplier)(JNIEnv *env, jclass cls) {
	return floats(env, raw ? raw->color.pre_mul : NULL, 4);
}

NATIVE(jdoubleArray, getCamRgb)(JNIEnv *env, jclass cls) {
	if (!raw) return NULL;
	jdouble values[12];
	for (int i = 0; i < 12; i++) values[i] = raw->color.cam_xyz[i / 3][i % 3];
	jdoubleArray array = (*env)->NewDoubleArray(env, 12);
	if (array) (*env)->SetDoubleArrayRegion(env, array, 0, 12, values);
	return array;
}

NATIVE(jint, decodeTiff)(JNIEnv *env, jclass cls, jstring src, jstring tiff, jboolean detailedLog, jint n, jint quality) {
	int error = process(env, src, detailedLog, quality, n > 1);
	if (!error) {
		raw->params.output_tiff = 1;
		const char *path = (*env)->GetStringUTFChars(env, tiff, NULL);
		error = libraw_dcraw_ppm_tiff_writer(raw, path);
		LOG("TIFF %s: %s", path, libraw_strerror(error));
		(*env)->ReleaseStringUTFChars(env, tiff, path);
	}
	return error;
}
