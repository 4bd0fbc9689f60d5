// Stand-in for the WebRTC library: an NV21 frame buffer (width*height luma bytes, then interleaved
// V/U at half resolution). The release callback runs when the last reference is released.
package org.webrtc;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private int refCount = 1;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void release() {
        synchronized (this) {
            if (--refCount != 0) {
                return;
            }
        }
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }

    /** A copy scaled (nearest pixel) to the given even size. */
    NV21Buffer scale(int toWidth, int toHeight) {
        byte[] out = new byte[toWidth * toHeight * 3 / 2];
        for (int y = 0; y < toHeight; y++) {
            int sy = y * height / toHeight;
            for (int x = 0; x < toWidth; x++) {
                out[y * toWidth + x] = data[sy * width + x * width / toWidth];
            }
        }
        for (int y = 0; y < toHeight / 2; y++) {
            int sy = y * height / toHeight;
            for (int x = 0; x < toWidth / 2; x++) {
                int from = width * height + sy * width + 2 * (x * width / toWidth);
                int to = toWidth * toHeight + y * toWidth + 2 * x;
                out[to] = data[from];
                out[to + 1] = data[from + 1];
            }
        }
        return new NV21Buffer(out, toWidth, toHeight, null);
    }
}
