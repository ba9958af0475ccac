/*
 * Fakes the snapshot and recording natives of DemoRenderer as a Robolectric shadow, encoding
 * clock-driven gradient JPEGs with ImageIO and packing them into a hand-built MP4 box tree. The
 * start and stop calls share the static recording path and start time under the class lock. The
 * start already writes a file with at least one frame. The stop rewrites the same path with whole
 * elapsed seconds times two frames, so 3.9 s gives 6, then clears the path so a second stop
 * returns -1. The single chunk offset in stco is ftyp's length plus mdat's 8-byte header, which
 * holds only because mdat directly follows ftyp.
 */
package com.selsalin.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.selsalin.avapi.support.DemoRenderer;

/**
 * Stand-in for the native half of DemoRenderer (the ffmpeg/SDL video player is not in the project):
 * a Robolectric shadow of its native methods. There is no stream to decode, so the frames it shows
 * are drawn from the clock. nativeSaveIMG writes the frame as a JPEG file at the path the app passes;
 * nativeStartRecordingVideo / nativeStopRecordingVideo write an MP4 file (JPEG frames, 2 per second of
 * recording) at the path given to the start. Each returns 0 on success, -1 otherwise (the stop also
 * -1 when nothing was recording). The player natives are accepted.
 */
@Implements(DemoRenderer.class)
public class ShadowDemoRenderer {
	static final int WIDTH = 160;
	static final int HEIGHT = 120;
	static final int FPS = 2;

	private static String recordingPath = null;
	private static long recordingStart = 0;

	@Implementation
	protected static synchronized int nativeSaveIMG(String path) {
		try {
			write(path, frame(System.currentTimeMillis() / 1000));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized int nativeStartRecordingVideo(String path) {
		recordingPath = path;
		recordingStart = System.currentTimeMillis();
		return writeRecording() ? 0 : -1;
	}

	@Implementation
	protected static synchronized int nativeStopRecordingVideo(boolean unused) {
		if (recordingPath == null) {
			return -1;
		}
		boolean ok = writeRecording();
		recordingPath = null;
		return ok ? 0 : -1;
	}

	private static boolean writeRecording() {
		long seconds = (System.currentTimeMillis() - recordingStart) / 1000;
		int count = (int) Math.max(1, seconds * FPS);
		try {
			List<byte[]> frames = new ArrayList<byte[]>();
			for (int i = 0; i < count; i++) {
				frames.add(frame(recordingStart / 1000 * FPS + i));
			}
			write(recordingPath, mp4(frames));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** One JPEG frame: a gradient whose shade moves with n. */
	static byte[] frame(long n) throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int v = (int) ((x + y + n * 16) & 0xff);
				img.setRGB(x, y, (v << 16) | (v << 8) | (255 - v));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void write(String path, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			out.write(data);
		}
	}

	/**
	 * ISO base media file: ftyp, mdat with the frames, moov with one video track whose samples are
	 * the JPEG frames ('mp4v' sample entry, objectTypeIndication 0x6C = JPEG).
	 */
	static byte[] mp4(List<byte[]> frames) throws IOException {
		byte[] ftyp = box("ftyp", "isom".getBytes("US-ASCII"), i32(0x200), "isommp41".getBytes("US-ASCII"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			data.write(f);
		}
		byte[] mdat = box("mdat", data.toByteArray());
		int n = frames.size();
		int durationMs = n * 1000 / FPS;
		int[] identity = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };

		byte[] mvhd = full("mvhd", 0, 0, i32(0), i32(0), i32(1000), i32(durationMs), i32(0x10000), i16(0x100), new byte[10],
				ints(identity), new byte[24], i32(2));
		byte[] tkhd = full("tkhd", 0, 3, i32(0), i32(0), i32(1), i32(0), i32(durationMs), new byte[8], i16(0), i16(0), i16(0),
				i16(0), ints(identity), i32(WIDTH << 16), i32(HEIGHT << 16));
		byte[] mdhd = full("mdhd", 0, 0, i32(0), i32(0), i32(FPS), i32(n), i16(0x55c4), i16(0));
		byte[] hdlr = full("hdlr", 0, 0, i32(0), "vide".getBytes("US-ASCII"), new byte[12], "VideoHandler\0".getBytes("US-ASCII"));
		byte[] vmhd = full("vmhd", 0, 1, new byte[8]);
		byte[] dinf = box("dinf", full("dref", 0, 0, i32(1), full("url ", 0, 1)));

		byte[] decoderConfig = descriptor(0x04, new byte[] { 0x6c, 0x11, 0, 0, 0 }, i32(0), i32(0));
		byte[] esds = full("esds", 0, 0, descriptor(0x03, i16(1), new byte[] { 0 }, decoderConfig, descriptor(0x06, new byte[] { 2 })));
		byte[] mp4v = box("mp4v", new byte[6], i16(1), new byte[16], i16(WIDTH), i16(HEIGHT), i32(0x480000), i32(0x480000),
				i32(0), i16(1), new byte[32], i16(0x18), i16(-1), esds);
		byte[] stsd = full("stsd", 0, 0, i32(1), mp4v);
		byte[] stts = full("stts", 0, 0, i32(1), i32(n), i32(1));
		byte[] stsc = full("stsc", 0, 0, i32(1), i32(1), i32(n), i32(1));
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			sizes.write(i32(f.length));
		}
		byte[] stsz = full("stsz", 0, 0, i32(0), i32(n), sizes.toByteArray());
		byte[] stco = full("stco", 0, 0, i32(1), i32(ftyp.length + 8));
		byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);
		byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl))));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ftyp);
		out.write(mdat);
		out.write(moov);
		return out.toByteArray();
	}

	private static byte[] box(String type, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.write(p);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.size() + 8);
		d.writeBytes(type);
		body.writeTo(d);
		return out.toByteArray();
	}

	private static byte[] full(String type, int version, int flags, byte[]... parts) throws IOException {
		byte[][] all = new byte[parts.length + 1][];
		all[0] = i32((version << 24) | flags);
		System.arraycopy(parts, 0, all, 1, parts.length);
		return box(type, all);
	}

	private static byte[] descriptor(int tag, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.write(p);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		out.write(body.size());
		body.writeTo(out);
		return out.toByteArray();
	}

	private static byte[] i32(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] i16(int v) {
		return new byte[] { (byte) (v >>> 8), (byte) v };
	}

	private static byte[] ints(int[] vs) {
		byte[] b = new byte[vs.length * 4];
		for (int i = 0; i < vs.length; i++) {
			System.arraycopy(i32(vs[i]), 0, b, i * 4, 4);
		}
		return b;
	}

	// ------------------------------------------------------------------ player natives, accepted

	@Implementation
	protected void nativeInitJavaCallbacks() {
	}

	@Implementation
	protected void nativeInitSelsalinSignaling() {
	}

	@Implementation
	protected void nativeDone() {
	}

	@Implementation
	protected static int nativeQuitSDL() {
		return 0;
	}

	@Implementation
	protected void nativeResize(int w, int h) {
	}

	@Implementation
	protected int nativeVideoPlayerMain(String ip, int udpVideoPort) {
		return 0;
	}

	@Implementation
	protected int nativeVideoPlayerShow() {
		return 0;
	}

	@Implementation
	protected int nativePlayerExit() {
		return 0;
	}
}
