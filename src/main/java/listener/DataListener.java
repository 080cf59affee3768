package listener;

/**
 * Stream events that StreamManager hands to its listeners.
 */
public interface DataListener {
    /** The camera's stream is prepared; called on the main thread. */
    void onConnected();

    /** One video frame of the stream, on the player's thread. */
    void onFrame(byte[] frame);

    /** One control packet from the camera's UDP channel, on its receive thread. */
    void onControl(byte[] packet);

    /** The stream and its UDP channel were released. */
    void onDisconnected();
}
