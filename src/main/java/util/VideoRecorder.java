/*
 * Saves the camera's JPEG frames either as single photo files or as Motion-JPEG AVI files. A photo
 * is armed with setOutputPath and startCapture, and the next writeVideoFrame takes it. A video is
 * opened by startRecording, grown by writeFrame and finished by stopRecording. The header is first
 * written with empty fields, the chunks are appended at position, and the sizes and timing are
 * patched in only once recording stops. setRotation affects both paths through prepareFrame.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.log.Logger;

/**
 * Saves the camera's JPEG frames as photos and as Motion-JPEG AVI videos.
 * <p>
 * writeVideoFrame and writeFrame run on the player's reader thread, the other calls on the UI
 * thread. The flags are volatile so the UI checks never wait for a write; the photo state and the
 * open video file are changed under the object's lock.
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    // Sizes of the fixed AVI header written by writeAviHeader; see there for the layout.
    private static final int HEADER_SIZE = 224;
    /**
     * 'movi' follows the LIST id and size at 212 and 216, so the first chunk, at 224, gets idx1
     * offset 4.
     */
    private static final int MOVI_FOURCC_OFFSET = 220;
    /**
     * The main header flag tells readers an idx1 index exists; every index entry is marked a key
     * frame, as each JPEG stands alone.
     */
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    private final Context context;
    /**
     * Null means writeVideoFrame makes a name from the current time.
     */
    private String outputPath;
    private volatile boolean videoOn;
    private volatile boolean busy;
    private volatile boolean rotation;
    private volatile boolean signalActive;

    // State of the open video; all of it is guarded by the lock.
    private volatile boolean recording;
    private RandomAccessFile videoFile;
    private File videoPath;
    private int videoWidth;
    private int videoHeight;
    /**
     * File offset where the next chunk goes; it starts at HEADER_SIZE and always ends on an even
     * offset.
     */
    private long position;
    private int frameCount;
    /**
     * The largest frame in bytes, without its 8-byte chunk header.
     */
    private int maxFrameSize;
    /**
     * nanoTime is used so that changes to the wall clock do not alter the measured duration.
     */
    private long startNanos;
    /**
     * Index entries of 16 bytes each, kept in memory until stopRecording writes them after the
     * last chunk.
     */
    private ByteArrayOutputStream index;

    public VideoRecorder(Context context) {
        this.context = context;
    }

    /** The file the next photo is saved to. It is used once; after that a new name is made. */
    public synchronized void setOutputPath(String path) {
        this.outputPath = path;
    }

    /** Arms a photo: the next frame given to writeVideoFrame is saved. */
    public synchronized void startCapture() {
        this.videoOn = true;
    }

    /** True while a photo is being written. */
    public boolean isBusy() {
        return this.busy;
    }

    /** True while a photo is armed. */
    public boolean isVideoOn() {
        return this.videoOn;
    }

    /** Saves the frame as a JPEG file if a photo is armed, then disarms. */
    public void writeVideoFrame(byte[] jpeg) {
        String path;
        synchronized (this) {
            // The flags are tested and cleared under the lock, so two frames that arrive together
            // give only one photo.
            if (!this.videoOn || jpeg == null || jpeg.length == 0) {
                return;
            }
            this.videoOn = false;
            this.busy = true;
            path = this.outputPath;
            // Cleared so that a later photo without its own setOutputPath gets a fresh name.
            this.outputPath = null;
        }
        // The file is written outside the lock so recording and the UI checks go on meanwhile.
        try {
            if (path == null) {
                path = AppUtils.getStoragePath(this.context) + File.separator
                        + AppUtils.createFileName();
            }
            byte[] data = prepareFrame(jpeg);
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            Logger.info(TAG, "photo saved: " + path);
        } catch (IOException e) {
            Logger.error(TAG, "photo failed: " + e);
        } finally {
            // Cleared even when the write failed, so isBusy never stays stuck.
            this.busy = false;
        }
    }

    /**
     * Opens a new file VID_yyyyMMdd_HHmmss.avi in the storage folder. Does nothing while already
     * recording; if the file cannot be opened, recording stays off.
     */
    public synchronized void startRecording(int width, int height) {
        if (this.recording) {
            return;
        }
        String folder = AppUtils.getStoragePath(this.context);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, "VID_" + stamp + ".avi");
        // A name already taken gets a counter, so VID_x.avi is followed by VID_x_1.avi and then
        // VID_x_2.avi.
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, "VID_" + stamp + "_" + n + ".avi");
        }
        try {
            this.videoFile = new RandomAccessFile(file, "rw");
            this.videoFile.setLength(0);
            this.videoWidth = width;
            this.videoHeight = height;
            this.frameCount = 0;
            this.maxFrameSize = 0;
            this.index = new ByteArrayOutputStream();
            writeAviHeader();
            // Chunks start right after the fixed header.
            this.position = HEADER_SIZE;
            this.videoPath = file;
            this.startNanos = System.nanoTime();
            // Set last, so writeFrame sees recording only once the file and its state are ready.
            this.recording = true;
            Logger.info(TAG, "recording to " + file);
        } catch (IOException e) {
            Logger.error(TAG, "cannot open video: " + e);
            // On failure the half-opened file is closed and removed, leaving no empty video
            // behind.
            closeQuietly();
            file.delete();
        }
    }

    /** Appends the frame to the open video. */
    public void writeFrame(byte[] jpeg) {
        // A quick check without the lock skips the slow prepareFrame when not recording.
        if (!this.recording || jpeg == null || jpeg.length == 0) {
            return;
        }
        // Turning the frame is slow, so it is done before taking the lock.
        byte[] data = prepareFrame(jpeg);
        synchronized (this) {
            // Checked again under the lock, since stopRecording may have closed the file
            // meanwhile.
            if (!this.recording) {
                return;
            }
            // Chunks are padded to even length; a 1001-byte frame gets one zero byte, so its chunk
            // is 1010 bytes while its size field says 1001.
            int padded = data.length + (data.length & 1);
            try {
                byte[] chunk = new byte[8 + padded];
                putFourCc(chunk, 0, "00dc");
                putInt(chunk, 4, data.length);
                System.arraycopy(data, 0, chunk, 8, data.length);
                this.videoFile.seek(this.position);
                this.videoFile.write(chunk);

                byte[] entry = new byte[16];
                putFourCc(entry, 0, "00dc");
                putInt(entry, 4, AVIIF_KEYFRAME);
                // idx1 offsets count from the 'movi' fourcc.
                putInt(entry, 8, (int) (this.position - MOVI_FOURCC_OFFSET));
                putInt(entry, 12, data.length);
                this.index.write(entry, 0, entry.length);

                // A failed write leaves position and the counts as they were, so the next frame is
                // written over the same place.
                this.position += chunk.length;
                this.frameCount++;
                this.maxFrameSize = Math.max(this.maxFrameSize, data.length);
            } catch (IOException e) {
                Logger.error(TAG, "frame write failed: " + e);
            }
        }
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Writes the index, fills in the header and closes the file.
     */
    public synchronized void stopRecording() {
        if (!this.recording) {
            return;
        }
        // Cleared first, so a writeFrame waiting for the lock returns once it gets it.
        this.recording = false;
        // The duration runs from start to stop, not from the first frame to the last.
        long elapsedMicros = (System.nanoTime() - this.startNanos) / 1000L;
        try {
            byte[] entries = this.index.toByteArray();
            byte[] idx = new byte[8 + entries.length];
            putFourCc(idx, 0, "idx1");
            putInt(idx, 4, entries.length);
            System.arraycopy(entries, 0, idx, 8, entries.length);
            this.videoFile.seek(this.position);
            this.videoFile.write(idx);
            long end = this.position + idx.length;
            // Cuts off anything beyond the index, such as a chunk that was only partly written.
            this.videoFile.setLength(end);
            patchAviHeader(end, elapsedMicros);
            Logger.info(TAG, "video saved: " + this.videoPath + ", frames " + this.frameCount);
        } catch (IOException e) {
            Logger.error(TAG, "video close failed: " + e);
        } finally {
            closeQuietly();
            // Dropped so the index memory is freed; startRecording makes a new one.
            this.index = null;
        }
    }

    /** True turns saved photos and video frames half a turn. */
    public void setRotation(boolean rotation) {
        this.rotation = rotation;
    }

    /** Stored only: the signal that comes with control byte 7 changes nothing here. */
    public void setSignalActive(boolean active) {
        this.signalActive = active;
    }

    /**
     * Returns the frame as it is to be saved: unchanged, or when rotation is on turned 180
     * degrees and compressed again. A frame that does not decode is kept as it came.
     */
    private byte[] prepareFrame(byte[] jpeg) {
        if (!this.rotation) {
            return jpeg;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null) {
            return jpeg;
        }
        Bitmap turned = StreamController.rotate(frame, 180);
        // The initial capacity is only a guess at the output size; the stream grows when it needs
        // to.
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + 1024);
        // Quality 90 is used, since the turned frame has to be compressed again.
        boolean ok = turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        turned.recycle();
        return ok ? out.toByteArray() : jpeg;
    }

    /**
     * Writes the 224-byte header with the sizes, frame count and rate left at zero:
     * <pre>
     *   0 RIFF size 'AVI '
     *  12 LIST size 'hdrl'
     *  24   'avih' 56  main header (frame time 32, max rate 36, flags 44, frames 48,
     *                  streams 56, buffer 60, width 64, height 68)
     *  88   LIST size 'strl'
     * 100     'strh' 56  'vids' 'MJPG' (scale 128, rate 132, length 140, buffer 144,
     *                    frame rectangle 156)
     * 164     'strf' 40  BITMAPINFOHEADER
     * 212 LIST size 'movi', then the '00dc' chunks from 224
     * </pre>
     * patchAviHeader fills in the rest at stopRecording; idx1 follows the last chunk.
     */
    private void writeAviHeader() throws IOException {
        byte[] h = new byte[HEADER_SIZE];
        putFourCc(h, 0, "RIFF");
        putFourCc(h, 8, "AVI ");
        putFourCc(h, 12, "LIST");
        // The hdrl list covers bytes 20 to 212, which gives 192.
        putInt(h, 16, 192);
        putFourCc(h, 20, "hdrl");

        putFourCc(h, 24, "avih");
        // The main header takes 56 bytes, from 32 to 88.
        putInt(h, 28, 56);
        putInt(h, 44, AVIF_HASINDEX);
        // One stream: video only.
        putInt(h, 56, 1);
        putInt(h, 64, this.videoWidth);
        putInt(h, 68, this.videoHeight);

        putFourCc(h, 88, "LIST");
        // The strl list covers bytes 96 to 212, which gives 116.
        putInt(h, 92, 116);
        putFourCc(h, 96, "strl");

        putFourCc(h, 100, "strh");
        putInt(h, 104, 56);
        putFourCc(h, 108, "vids");
        putFourCc(h, 112, "MJPG");
        // The stream header's quality field; -1 asks for the default.
        putInt(h, 148, -1);
        // The right and bottom edges of the frame rectangle; left and top stay 0.
        putShort(h, 160, this.videoWidth);
        putShort(h, 162, this.videoHeight);

        putFourCc(h, 164, "strf");
        putInt(h, 168, 40);
        // The BITMAPINFOHEADER's own size of 40, followed by width and height.
        putInt(h, 172, 40);
        putInt(h, 176, this.videoWidth);
        putInt(h, 180, this.videoHeight);
        // One plane and 24 bits per pixel.
        putShort(h, 184, 1);
        putShort(h, 186, 24);
        putFourCc(h, 188, "MJPG");
        // The uncompressed image size; 640 x 480 gives 921600.
        putInt(h, 192, this.videoWidth * this.videoHeight * 3);

        putFourCc(h, 212, "LIST");
        // The movi list size, at 216, stays 0 until patchAviHeader.
        putFourCc(h, 220, "movi");
        this.videoFile.seek(0);
        this.videoFile.write(h);
    }

    /**
     * Fills in the sizes and the timing. The rate is frames per the recording's real duration,
     * kept exact as scale microseconds per frame at a rate of 1000000.
     */
    private void patchAviHeader(long fileLength, long elapsedMicros) throws IOException {
        // 300 frames in 10 s gives 10000000 / 300 = 33333 us per frame, about 30 fps at rate
        // 1000000. With no frames the divisor is 1, and the value is never below 1.
        int microsPerFrame = (int) Math.max(1L, elapsedMicros / Math.max(1, this.frameCount));
        long moviBytes = this.position - HEADER_SIZE;
        // For 6000000 bytes in 10 s this gives 600000 bytes per second; the max guards against a
        // zero duration.
        long bytesPerSecond = moviBytes * 1000000L / Math.max(1L, elapsedMicros);

        // The RIFF size leaves out the 8 bytes of 'RIFF' and the size field itself.
        writeIntAt(4, fileLength - 8);
        writeIntAt(32, microsPerFrame);
        // Clamped so that the cast in writeIntAt cannot wrap to a negative value.
        writeIntAt(36, Math.min(bytesPerSecond, Integer.MAX_VALUE));
        writeIntAt(48, this.frameCount);
        // The suggested buffer holds the largest chunk with its 8-byte header.
        writeIntAt(60, this.maxFrameSize + 8);
        writeIntAt(128, microsPerFrame);
        writeIntAt(132, 1000000);
        writeIntAt(140, this.frameCount);
        writeIntAt(144, this.maxFrameSize + 8);
        // The movi size counts the 'movi' fourcc and every chunk.
        writeIntAt(216, 4 + moviBytes);
    }

    private void writeIntAt(long offset, long value) throws IOException {
        byte[] b = new byte[4];
        // Only the low 32 bits of value are written.
        putInt(b, 0, (int) value);
        this.videoFile.seek(offset);
        this.videoFile.write(b);
    }

    private void closeQuietly() {
        if (this.videoFile != null) {
            try {
                this.videoFile.close();
            } catch (IOException e) {
                Logger.error(TAG, "close failed: " + e);
            }
            this.videoFile = null;
        }
    }

    // AVI is little-endian.
    private static void putInt(byte[] b, int offset, int value) {
        // The low byte comes first, so 0x12345678 is written as 78 56 34 12.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    private static void putFourCc(byte[] b, int offset, String fourCc) {
        for (int i = 0; i < 4; i++) {
            // Each char is cast to one byte, so the ASCII letters of a fourcc are written
            // unchanged.
            b[offset + i] = (byte) fourCc.charAt(i);
        }
    }
}
