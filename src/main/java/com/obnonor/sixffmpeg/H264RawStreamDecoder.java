/*
 * Wraps a single native H.264 decoder shared by the whole process. The constructor opens it for a
 * video type, decodeImage passes encoded bytes in and gets back a Bitmap or null, and flush and
 * close forward to native code. Construction and close() both lock the class, so opening and
 * taking ownership can't interleave with another instance's close.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import com.obnonor.ffmpeg.FfmpegDecoderBuffer;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

import java.lang.ref.WeakReference;

public class H264RawStreamDecoder implements FfmpegDecoderBuffer {

    // Load the FFmpeg libraries and the native decoder.
    static {
        // Runs once, when the class is first initialised, so the native methods can be linked
        // before any call; a missing library makes loading throw UnsatisfiedLinkError.
        System.loadLibrary("avutil-52");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swresample-0");
        System.loadLibrary("swscale-2");
        System.loadLibrary("ffmpeg");
    }

    /**
     * The native decoder is one for all instances; it belongs to the instance that opened it
     * last, and only that one's close() closes it.
     */
    private static boolean isOpen = false;
    private static H264RawStreamDecoder sOwner = null;

    native private static boolean openDecoder(int ucVideoType);
    native private static Bitmap decodeNal( byte[] array, int length);
    native private static void flushDecoder();
    native private static void closeDecoder();

    public H264RawStreamDecoder(int ucVideoType){
        synchronized (H264RawStreamDecoder.class) {
        this.nativeSetListener(new WeakReference<Object>(this));
        // On failure the previous owner, if any, keeps ownership, so this instance's close() does
        // nothing.
        if (openDecoder( ucVideoType )) {
            H264RawStreamDecoder.isOpen = true;
            sOwner = this;
        } else {
            LogUtil.e("Unable to Open Decoder");
        }
        }
    }

    public Bitmap decodeImage(byte[] array, int length){
        return decodeNal(array, length);
    }

    public Bitmap decodeImage(byte[] source, int length, int ratio) {
        // The decoded frame goes through ImageUtil as bytes and back with the given ratio; a null
        // decode skips this and returns null.
        Bitmap bitmap = decodeImage(source, length);
        if( bitmap != null ){
            byte[] data = ImageUtil.Bitmap2Bytes(bitmap);
            return ImageUtil.Bytes2Bitmap( data,  ratio,  false);
        }
        return null;
    }

    public void flush(){
        flushDecoder();
    }

    public void close(){
        synchronized (H264RawStreamDecoder.class) {
        if (sOwner != this)
            return;
        closeDecoder();
        H264RawStreamDecoder.isOpen = false;
        sOwner = null;
        }
    }

    @Override
    public Object allocateBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    private native void nativeSetListener(Object listener);

}
