// Stand-in: video widget of the player fork, which no registry serves. It reads the camera
// stand-in's stream (stubs/camera) and draws nothing itself.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import player.MediaOptions;
import player.OnCompletionListener;
import player.OnErrorListener;
import player.OnPreparedListener;
import player.OnReceivedOriginalDataListener;
import player.OnRecordVideoListener;
import player.OnTookPictureListener;

/**
 * Plays the stream at the video path's host and port over plain TCP. Wire format: each frame is
 * a 4-byte big-endian length followed by that many JPEG bytes. Only the main thread opens and
 * closes connections; a closed connection's queued callbacks are dropped.
 */
public class IjkVideoView extends FrameLayout {
    /** The I/O error code passed to OnErrorListener. */
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String path;
    private MediaOptions options;
    private volatile boolean outputOriginalVideo;
    private volatile Connection connection;

    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private volatile OnReceivedOriginalDataListener dataListener;
    private OnCompletionListener completionListener;
    private OnTookPictureListener tookPictureListener;
    private OnRecordVideoListener recordVideoListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** No effect: the stand-in renders nothing. */
    public void setRender(int render) {
    }

    /** No effect: the stand-in renders nothing. */
    public void setAspectRatio(int aspectRatio) {
    }

    public void setOptions(MediaOptions options) {
        this.options = options;
    }

    public void setOutputOriginalVideo(boolean output) {
        this.outputOriginalVideo = output;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        this.preparedListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        this.errorListener = l;
    }

    public void setOnReceivedOriginalDataListener(OnReceivedOriginalDataListener l) {
        this.dataListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        this.completionListener = l;
    }

    public void setOnTookPictureListener(OnTookPictureListener l) {
        this.tookPictureListener = l;
    }

    public void setOnRecordVideoListener(OnRecordVideoListener l) {
        this.recordVideoListener = l;
    }

    /** Only the URL's host and port are used. Any open connection is closed. */
    public void setVideoPath(String path) {
        closeConnection();
        this.path = path;
    }

    /** Opens the connection on a background thread unless one is already open. */
    public void start() {
        Connection c = connection;
        if (path == null || (c != null && c.isAlive()))
            return;
        connection = new Connection(path);
        connection.start();
    }

    public boolean isPlaying() {
        Connection c = connection;
        return c != null && c.connected;
    }

    public void stopPlayback() {
        closeConnection();
    }

    /** clearTargetState has no further effect: the stand-in keeps no target state. */
    public void release(boolean clearTargetState) {
        closeConnection();
    }

    /** Nothing to do: the stand-in never plays in the background. */
    public void stopBackgroundPlay() {
    }

    private void closeConnection() {
        Connection c = connection;
        connection = null;
        if (c != null)
            c.close();
    }

    private class Connection extends Thread {
        private final String url;
        private volatile boolean closed;
        private volatile boolean connected;
        private Socket socket;

        Connection(String url) {
            super("IjkVideoView-reader");
            this.url = url;
        }

        /** Closing the socket ends a blocked connect or read without any callback. */
        synchronized void close() {
            closed = true;
            connected = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            Socket s = new Socket();
            synchronized (this) {
                if (closed)
                    return;
                socket = s;
            }
            try {
                URI uri = URI.create(url);
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                connected = !closed;
                postIfCurrent(() -> {
                    if (preparedListener != null)
                        preparedListener.onPrepared(IjkVideoView.this);
                });
                while (true) {
                    int length;
                    try {
                        length = in.readInt();
                    } catch (EOFException e) {
                        // The stream ended between frames.
                        postIfCurrent(() -> {
                            if (completionListener != null)
                                completionListener.onCompletion(IjkVideoView.this);
                        });
                        return;
                    }
                    if (length < 0 || length > MAX_FRAME_BYTES)
                        throw new IOException("bad frame length " + length);
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    OnReceivedOriginalDataListener l = dataListener;
                    if (outputOriginalVideo && l != null && !closed)
                        // The wire format carries no metadata, so the other values are 0.
                        l.onReceivedOriginalData(IjkVideoView.this, frame, 0, 0, 0, 0);
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a URL without host or port.
                postIfCurrent(() -> {
                    if (errorListener != null)
                        errorListener.onError(IjkVideoView.this, MEDIA_ERROR_IO, 0);
                });
            } finally {
                connected = false;
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Runs r on the main thread if this is still the view's connection by then. */
        private void postIfCurrent(Runnable r) {
            if (closed)
                return;
            mainHandler.post(() -> {
                if (connection == Connection.this && !closed)
                    r.run();
            });
        }
    }
}
