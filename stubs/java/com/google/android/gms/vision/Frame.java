/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * One camera image handed to a detector, with its size, format, id, time and rotation.
 */
public class Frame {

    private ByteBuffer imageData;
    private int width;
    private int height;
    private int format;
    private int id;
    private long timestampMillis;
    private int rotation;

    private Frame() {
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * @param format an {@link android.graphics.ImageFormat} constant (NV21 from the camera preview)
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.timestampMillis = timestampMillis;
            return this;
        }

        /** @param rotation 0..3: the image is rotated by that many quarter turns */
        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            // Play Services Vision throws IllegalStateException here when no image data was set;
            // this stub does not check.
            return frame;
        }
    }
}
