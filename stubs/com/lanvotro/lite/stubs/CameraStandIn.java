/*
 * STAND-IN for the device camera under Robolectric (tests only), not the real camera: see below.
 */
package com.lanvotro.lite.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device camera (android.hardware.Camera) under Robolectric: a shadow whose
 * preview hands the app one frame drawn from an image file (e.g. a PNG of a barcode), as an NV21
 * preview frame of the camera's preview size, on the main looper. Use it with
 * {@code @Config(shadows = [CameraStandIn::class])} and set {@link #frameFile}.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    /** The image the next preview shows; null: the preview gives no frame. */
    public static volatile File frameFile;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        File file = frameFile;
        if (callback == null || file == null) return;
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = nv21(file, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> invokePreviewCallback(frame));
    }

    /** The image, scaled into a white width x height frame: its grey levels, then neutral colour. */
    private static byte[] nv21(File file, int width, int height) {
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
        g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        byte[] frame = new byte[width * height * 3 / 2];
        System.arraycopy(((DataBufferByte) grey.getRaster().getDataBuffer()).getData(), 0, frame, 0, width * height);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
