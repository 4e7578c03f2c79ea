/*
 * Each constant is a distinct single bit, from 1 up to 1 << 31, so a set of capabilities fits in
 * one int. Combine flags with | and test one with (mask & FLAG) != 0.
 */
package com.evvera.upnp.servlets;

/**
 * Bit flags describing the capabilities of the available ffmpeg.
 */
public class FFMPEGCapabilities {
	public static int FFMPEG_FOUND = 1;
	public static int FFMPEG_DISABLED = 1 << 1;
	public static int MP3_ENCODER = 1 << 2;
	public static int H264_ENCODER_LIBX264 = 1 << 3;
	public static int MP3_ID3V2_OPTION = 1 << 4;
	public static int SCALE_FILTER = 1 << 5;
	public static int VORBIS_ENCODER = 1 << 6;
	public static int MATROSKA_ENCODER = 1 << 7;
	public static int MPEGTS_ENCODER = 1 << 8;
	public static int OPUS_ENCODER = 1 << 9;
	public static int FLAC_ENCODER = 1 << 10;
	public static int AAC_ADTSTOASC_FILTER = 1 << 11;
	public static int FFPROBE_FOUND = 1 << 12;
	public static int FFMPEG_SEEKABLE_OPTION = 1 << 13;
	public static int EVVERA_VERSION = 1 << 14;
	public static int SUPPORTS_CODEC_OPTION = 1 << 15;
	public static int SUPPORTS_SOX = 1 << 16;
	public static int SUPPORTS_IGNORE_UNKNOWN_OPTION = 1 << 17;
	public static int H264_ENCODER_VIDEOTOOLBOX = 1 << 18;
	public static int H264_ENCODER_NVENC = 1 << 19;
	public static int H264_DECODER_VDA = 1 << 20;
	public static int H264_DECODER_CUVID = 1 << 21;
	public static int H264_DECODER_QSV = 1 << 22;
	public static int H264_ENCODER_QSV = 1 << 23;
	public static int HWACCEL_VDA = 1 << 24;
	public static int HWACCEL_CUVID = 1 << 25;
	public static int HWACCEL_QSV = 1 << 26;
	public static int AC3_ENCODER = 1 << 27;
	public static int EAC3_ENCODER = 1 << 28;
	public static int HWACCEL_MEDIACODEC = 1 << 29;
	public static int HWACCEL_VAAPI = 1 << 30;
	/**
	 * 1 << 31 sets the sign bit, so this value is negative (Integer.MIN_VALUE); test it with & and
	 * != 0, not with > 0. All 32 bits of an int are now taken.
	 */
	public static int H264_ENCODER_VAAPI = 1 << 31;
}
