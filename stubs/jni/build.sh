#!/bin/sh
# Builds the JNI stand-in for the native FFmpeg bridge (ffmpeg_shim.c) into the folder given as $1:
# libffmpeg.so, plus the FFmpeg library names that the Java code loads before it (avutil-52,
# avcodec-55, avformat-55, swresample-0, swscale-2) as symlinks to the system's libraries.
# Needs gcc, pkg-config, a JDK (javac on PATH) and libavcodec/libavformat/libswscale/libswresample-dev.
set -e
out="$1"
src="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
libs="libavformat libavcodec libswscale libswresample libavutil"
gcc -shared -fPIC -O2 -o "$out/libffmpeg.so" "$src/ffmpeg_shim.c" \
	-I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags $libs) $(pkg-config --libs $libs) -lpthread
for lib in avutil-52 avcodec-55 avformat-55 swresample-0 swscale-2; do
	name="lib${lib%-*}"
	ln -sf "$(readlink -f "$(pkg-config --variable=libdir "$name")/$name.so")" "$out/$name-${lib##*-}.so"
done
