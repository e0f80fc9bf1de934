/*
 * Stands in for the product's native FFmpeg bridge, libffmpeg.so: the native methods of
 * com.obnonor.sixffmpeg.H264RawStreamDecoder (H.264/H.265 access units to Bitmaps),
 * com.obnonor.ffmpeg.FfmpegAudioDecoder (AAC to 16 kHz mono PCM) and com.obnonor.ffmpeg.FfmpegDecoder
 * (media files), over the system's libavformat, libavcodec, libswscale and libswresample.
 * Bitmaps are filled through Bitmap.setPixels, so it works on a plain JVM (Robolectric) too.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* ---- shared helpers ---- */

/* The object a java.lang.ref.WeakReference holds, or NULL. */
static jobject weak_get(JNIEnv *env, jobject ref)
{
	jmethodID get;

	if (ref == NULL)
		return NULL;
	get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ref), "get", "()Ljava/lang/Object;");
	return (*env)->CallObjectMethod(env, ref, get);
}

/* buffer.allocateBitmap(w, h) of a FfmpegDecoderBuffer. */
static jobject allocate_bitmap(JNIEnv *env, jobject buffer, int w, int h)
{
	jmethodID allocate = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer),
			"allocateBitmap", "(II)Ljava/lang/Object;");

	return (*env)->CallObjectMethod(env, buffer, allocate, w, h);
}

/* Draws frame, scaled to w x h, into bitmap with Bitmap.setPixels; returns bitmap or NULL. */
static jobject fill_bitmap(JNIEnv *env, jobject bitmap, AVFrame *frame, int w, int h,
		struct SwsContext **sws)
{
	uint8_t *dst[4] = { NULL };
	int dst_stride[4] = { w * 4 };
	jintArray pixels;
	jint *px;
	jmethodID set_pixels;

	if (bitmap == NULL || (*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
		return NULL;
	/* AV_PIX_FMT_RGB32 is 0xAARRGGBB in a native-endian int, as Android colours are. */
	*sws = sws_getCachedContext(*sws, frame->width, frame->height, frame->format, w, h,
			AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (*sws == NULL || (pixels = (*env)->NewIntArray(env, w * h)) == NULL)
		return NULL;
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	dst[0] = (uint8_t *) px;
	sws_scale(*sws, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height,
			dst, dst_stride);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	set_pixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels",
			"([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, set_pixels, pixels, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
	return (*env)->ExceptionCheck(env) ? NULL : bitmap;
}

/* frame as signed 16-bit interleaved PCM in out_layout at out_rate, as a new byte[], or NULL. */
static jbyteArray to_pcm(JNIEnv *env, SwrContext **swr, AVFrame *frame,
		AVChannelLayout *out_layout, int out_rate)
{
	AVChannelLayout in = frame->ch_layout;
	jbyteArray pcm = NULL;
	uint8_t *out;
	int max, n, bytes;

	if (*swr == NULL) {
		if (in.order == AV_CHANNEL_ORDER_UNSPEC)
			av_channel_layout_default(&in, in.nb_channels);
		if (swr_alloc_set_opts2(swr, out_layout, AV_SAMPLE_FMT_S16, out_rate, &in,
				frame->format, frame->sample_rate, 0, NULL) < 0 || swr_init(*swr) < 0) {
			swr_free(swr);
			return NULL;
		}
	}
	max = swr_get_out_samples(*swr, frame->nb_samples);
	if (max <= 0 || (out = av_malloc(max * out_layout->nb_channels * 2)) == NULL)
		return NULL;
	n = swr_convert(*swr, &out, max, (const uint8_t **) frame->extended_data, frame->nb_samples);
	bytes = n * out_layout->nb_channels * 2;
	if (n > 0 && (pcm = (*env)->NewByteArray(env, bytes)) != NULL)
		(*env)->SetByteArrayRegion(env, pcm, 0, bytes, (const jbyte *) out);
	av_free(out);
	return pcm;
}

/* A decoder for codec, or NULL; par (may be NULL) gives the stream's parameters. */
static AVCodecContext *open_codec(enum AVCodecID id, const AVCodecParameters *par, int low_delay)
{
	const AVCodec *codec = avcodec_find_decoder(id);
	AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;

	if (ctx == NULL || (par && avcodec_parameters_to_context(ctx, par) < 0))
		goto fail;
	if (low_delay) {
		/* each access unit gives its picture at once */
		ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		ctx->thread_count = 1;
	}
	if (avcodec_open2(ctx, codec, NULL) == 0)
		return ctx;
fail:
	avcodec_free_context(&ctx);
	return NULL;
}

/* Puts data[0..length) into pkt; 0 on success. */
static int fill_packet(JNIEnv *env, AVPacket *pkt, jbyteArray data, jint length)
{
	if (length <= 0 || av_new_packet(pkt, length) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) pkt->data);
	if ((*env)->ExceptionCheck(env)) {
		av_packet_unref(pkt);
		return -1;
	}
	return 0;
}

/* ---- H264RawStreamDecoder: one decoder for the process (its natives are static) ---- */

static pthread_mutex_t video_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject video_listener;	/* WeakReference to the H264RawStreamDecoder */
static AVCodecContext *video_ctx;
static AVPacket *video_pkt;
static AVFrame *video_frame;
static struct SwsContext *video_sws;

static void close_video(void)
{
	avcodec_free_context(&video_ctx);
	av_packet_free(&video_pkt);
	av_frame_free(&video_frame);
	sws_freeContext(video_sws);
	video_sws = NULL;
}

JNIEXPORT void JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_nativeSetListener(
		JNIEnv *env, jobject thiz, jobject listener)
{
	pthread_mutex_lock(&video_lock);
	if (video_listener)
		(*env)->DeleteGlobalRef(env, video_listener);
	video_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	pthread_mutex_unlock(&video_lock);
}

/* ucVideoType 3 is H.264, 4 is H.265. */
JNIEXPORT jboolean JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_openDecoder(
		JNIEnv *env, jclass cls, jint type)
{
	jboolean ok;

	pthread_mutex_lock(&video_lock);
	close_video();
	if (type == 3 || type == 4)
		video_ctx = open_codec(type == 3 ? AV_CODEC_ID_H264 : AV_CODEC_ID_HEVC, NULL, 1);
	if (video_ctx) {
		video_pkt = av_packet_alloc();
		video_frame = av_frame_alloc();
	}
	ok = video_ctx != NULL;
	pthread_mutex_unlock(&video_lock);
	return ok;
}

/* One access unit (Annex-B) in; the picture it completes as a Bitmap, or null. */
JNIEXPORT jobject JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_decodeNal(
		JNIEnv *env, jclass cls, jbyteArray array, jint length)
{
	jobject bitmap = NULL, decoder;

	pthread_mutex_lock(&video_lock);
	if (video_ctx && fill_packet(env, video_pkt, array, length) == 0) {
		if (avcodec_send_packet(video_ctx, video_pkt) == 0) {
			while (avcodec_receive_frame(video_ctx, video_frame) == 0) {
				decoder = weak_get(env, video_listener);
				if (decoder)
					bitmap = fill_bitmap(env, allocate_bitmap(env, decoder, video_frame->width,
							video_frame->height), video_frame, video_frame->width,
							video_frame->height, &video_sws);
				av_frame_unref(video_frame);
				if ((*env)->ExceptionCheck(env))
					break;
			}
		}
		av_packet_unref(video_pkt);
	}
	pthread_mutex_unlock(&video_lock);
	return bitmap;
}

JNIEXPORT void JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_flushDecoder(
		JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&video_lock);
	if (video_ctx)
		avcodec_flush_buffers(video_ctx);
	pthread_mutex_unlock(&video_lock);
}

JNIEXPORT void JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_closeDecoder(
		JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&video_lock);
	close_video();
	pthread_mutex_unlock(&video_lock);
}

/* ---- FfmpegAudioDecoder: AAC (ADTS frames) to signed 16-bit mono 16 kHz PCM ---- */

static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject audio_listener;	/* WeakReference to the FfmpegAudioDecoder */
static AVCodecContext *audio_ctx;
static AVPacket *audio_pkt;
static AVFrame *audio_frame;
static SwrContext *audio_swr;

static void close_audio(void)
{
	avcodec_free_context(&audio_ctx);
	av_packet_free(&audio_pkt);
	av_frame_free(&audio_frame);
	swr_free(&audio_swr);
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_nativeSetListener(
		JNIEnv *env, jobject thiz, jobject listener)
{
	pthread_mutex_lock(&audio_lock);
	if (audio_listener)
		(*env)->DeleteGlobalRef(env, audio_listener);
	audio_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	pthread_mutex_unlock(&audio_lock);
}

/* codec_id 0, the only one the Java side asks for, is AAC. */
JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_createAudioDeocder(
		JNIEnv *env, jclass cls, jint codec_id)
{
	jboolean ok;

	pthread_mutex_lock(&audio_lock);
	close_audio();
	if (codec_id == 0)
		audio_ctx = open_codec(AV_CODEC_ID_AAC, NULL, 0);
	if (audio_ctx) {
		audio_pkt = av_packet_alloc();
		audio_frame = av_frame_alloc();
	}
	ok = audio_ctx != NULL;
	pthread_mutex_unlock(&audio_lock);
	return ok;
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_decodeAudioBuffer(
		JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	static AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
	jmethodID on_pcm;
	jbyteArray pcm;
	jobject decoder;

	pthread_mutex_lock(&audio_lock);
	if (audio_ctx && fill_packet(env, audio_pkt, data, length) == 0) {
		if (avcodec_send_packet(audio_ctx, audio_pkt) == 0) {
			while (avcodec_receive_frame(audio_ctx, audio_frame) == 0) {
				pcm = to_pcm(env, &audio_swr, audio_frame, &mono, 16000);
				decoder = pcm ? weak_get(env, audio_listener) : NULL;
				if (decoder && !(*env)->ExceptionCheck(env)) {
					on_pcm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, decoder),
							"onHuntAudioDecodePcm", "([BI)V");
					(*env)->CallVoidMethod(env, decoder, on_pcm, pcm,
							(*env)->GetArrayLength(env, pcm));
				}
				if (pcm)
					(*env)->DeleteLocalRef(env, pcm);
				av_frame_unref(audio_frame);
				if ((*env)->ExceptionCheck(env))
					break;
			}
		}
		av_packet_unref(audio_pkt);
	}
	pthread_mutex_unlock(&audio_lock);
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_destoryAudioDeocder(
		JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&audio_lock);
	close_audio();
	pthread_mutex_unlock(&audio_lock);
}

/*
 * ---- FfmpegDecoder: one media file (the Java side serialises the calls) ----
 * nativeDecodeFrame decodes the next picture (1) or block of sound (2), or says the file has
 * ended (-1); nativeGetPts, nativeGetImage and nativeGetPcm then read that frame.
 */

static AVFormatContext *file_fmt;
static AVCodecContext *file_dec[2];	/* [0] video, [1] audio */
static int file_stream[2];
static AVPacket *file_pkt;
static AVFrame *file_frame;
static int file_frame_type, file_eof;
static double file_pts, file_seek;
static struct SwsContext *file_sws;
static SwrContext *file_swr;
static AVChannelLayout file_layout;
static char file_codec[32];
static int file_width, file_height, file_rate, file_channels, file_bitrate;
static double file_duration;

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeClose(JNIEnv *env, jclass cls)
{
	avcodec_free_context(&file_dec[0]);
	avcodec_free_context(&file_dec[1]);
	avformat_close_input(&file_fmt);
	av_packet_free(&file_pkt);
	av_frame_free(&file_frame);
	sws_freeContext(file_sws);
	file_sws = NULL;
	swr_free(&file_swr);
	file_frame_type = 0;
	file_codec[0] = 0;
	file_width = file_height = file_rate = file_channels = file_bitrate = 0;
	file_duration = 0;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeOpen(
		JNIEnv *env, jclass cls, jstring path)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int i;

	Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeClose(env, cls);
	if (avformat_open_input(&file_fmt, name, NULL, NULL) == 0
			&& avformat_find_stream_info(file_fmt, NULL) < 0)
		avformat_close_input(&file_fmt);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (file_fmt == NULL)
		return JNI_FALSE;
	for (i = 0; i < 2; i++) {
		file_stream[i] = av_find_best_stream(file_fmt,
				i == 0 ? AVMEDIA_TYPE_VIDEO : AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
		if (file_stream[i] >= 0) {
			AVCodecParameters *par = file_fmt->streams[file_stream[i]]->codecpar;
			file_dec[i] = open_codec(par->codec_id, par, 0);
		}
	}
	if (file_dec[0]) {
		file_width = file_dec[0]->width;
		file_height = file_dec[0]->height;
	}
	if (file_dec[1]) {
		file_rate = file_dec[1]->sample_rate;
		file_channels = file_dec[1]->ch_layout.nb_channels > 1 ? 2 : 1;
		av_channel_layout_default(&file_layout, file_channels);
	}
	if (file_dec[0] || file_dec[1])
		snprintf(file_codec, sizeof(file_codec), "%s", (file_dec[0] ? file_dec[0] : file_dec[1])->codec->name);
	file_bitrate = file_fmt->bit_rate;
	file_duration = file_fmt->duration == AV_NOPTS_VALUE ? 0 : file_fmt->duration / (double) AV_TIME_BASE;
	file_pkt = av_packet_alloc();
	file_frame = av_frame_alloc();
	file_eof = 0;
	file_seek = 0;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeDecodeFrame(JNIEnv *env, jclass cls)
{
	int i;

	file_frame_type = 0;
	if (file_fmt == NULL)
		return -1;
	av_frame_unref(file_frame);
	for (;;) {
		for (i = 0; i < 2; i++) {
			while (file_dec[i] && avcodec_receive_frame(file_dec[i], file_frame) == 0) {
				int64_t ts = file_frame->best_effort_timestamp;

				file_pts = ts == AV_NOPTS_VALUE ? 0
						: ts * av_q2d(file_fmt->streams[file_stream[i]]->time_base);
				if (file_pts + 0.001 >= file_seek)
					return file_frame_type = i + 1;
				/* decoded from the key frame before a seek target, but not shown */
				av_frame_unref(file_frame);
			}
		}
		if (file_eof)
			return -1;
		if (av_read_frame(file_fmt, file_pkt) < 0) {
			/* drain the decoders, then report the end */
			file_eof = 1;
			for (i = 0; i < 2; i++)
				if (file_dec[i])
					avcodec_send_packet(file_dec[i], NULL);
			continue;
		}
		for (i = 0; i < 2; i++)
			if (file_dec[i] && file_pkt->stream_index == file_stream[i])
				avcodec_send_packet(file_dec[i], file_pkt);
		av_packet_unref(file_pkt);
	}
}

JNIEXPORT jdouble JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetPts(JNIEnv *env, jclass cls)
{
	return file_pts;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetImage(
		JNIEnv *env, jclass cls, jobject bitmap, jint width, jint height)
{
	return file_frame_type == 1
			&& fill_bitmap(env, bitmap, file_frame, width, height, &file_sws) != NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetPcm(JNIEnv *env, jclass cls)
{
	return file_frame_type == 2 ? to_pcm(env, &file_swr, file_frame, &file_layout, file_rate) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeSeek(
		JNIEnv *env, jclass cls, jint seconds)
{
	int i;

	if (file_fmt == NULL || av_seek_frame(file_fmt, -1, (int64_t) seconds * AV_TIME_BASE,
			AVSEEK_FLAG_BACKWARD) < 0)
		return JNI_FALSE;
	for (i = 0; i < 2; i++)
		if (file_dec[i])
			avcodec_flush_buffers(file_dec[i]);
	av_frame_unref(file_frame);
	file_frame_type = 0;
	file_eof = 0;
	file_seek = seconds;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetCodec(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, file_codec);
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetBitRate(JNIEnv *env, jclass cls)
{
	return file_bitrate;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetSampleRate(JNIEnv *env, jclass cls)
{
	return file_rate;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetChannels(JNIEnv *env, jclass cls)
{
	return file_channels;
}

JNIEXPORT jdouble JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetDuration(JNIEnv *env, jclass cls)
{
	return file_duration;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetWidth(JNIEnv *env, jclass cls)
{
	return file_width;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetHeight(JNIEnv *env, jclass cls)
{
	return file_height;
}
