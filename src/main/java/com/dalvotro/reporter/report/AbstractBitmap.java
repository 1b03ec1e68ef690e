/*
 * Wraps an Android Bitmap so it can be loaded from a file, Base64 text, raw bytes or another Blob,
 * resized, written to a file, and passed to JDBC as a java.sql.Blob. The single field img is the
 * shared state: every decode method replaces it, and scale, toFile and the Blob reads all depend
 * on it. BitmapFactory returns null when it cannot decode its input, so a failed decode leaves img
 * null. Each Blob read goes through toByteArray, which compresses the held bitmap again as a
 * full-quality JPEG on every call.
 */
package com.dalvotro.reporter.report;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class AbstractBitmap implements java.sql.Blob {
    static int MAX_IMAGE_SIZE = 1024;

    static int MAX_THUMBNAIL_SIZE = 128;

    Bitmap img;


    public AbstractBitmap(Bitmap bmp) {
        img = bmp;
    }

    /**
     * On SQLException the stack trace is printed and img stays null, so construction succeeds but
     * the object holds no image.
     */
    public AbstractBitmap(Blob bmp) {
        try {
            img = BitmapFactory.decodeStream(bmp.getBinaryStream());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves img null, so fromImage or one of the decode methods must run before scale, toFile or
     * any Blob read.
     */
    AbstractBitmap() {


    }

    public void fromImage(Bitmap img) {
        this.img = img;
    }

    public void decodeFile(String path) throws IOException {
        img = BitmapFactory.decodeFile(path);
    }

    /**
     * The text encodes the JPEG bytes from toByteArray, so a PNG source comes back as JPEG.
     * Base64.DEFAULT wraps lines, and decodeBase64 uses the same flag to read them back.
     */
    public String encodeBase64() throws IOException {
        return Base64.encodeToString(toByteArray(), Base64.DEFAULT);
    }

    public void decodeBase64(String imageSrc) throws IOException {

        byte[] data = Base64.decode(imageSrc, Base64.DEFAULT);

        img = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void decodeData(byte[] imageData) throws IOException {

        img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }


    /**
     * Fits the longer side to size and keeps the aspect ratio. For 2000x1000 at size 128, ratio is
     * 0.5, so the result is 128x64. For 1000x2000, ratio is 2, so the result is 64x128. Filtering
     * is switched on when either side is below size, for example 2000x100 at 128.
     */
    public AbstractBitmap scale(int size) throws IOException {
        boolean filter = false;
        int currentWidth = img.getWidth();
        int currentHeight = img.getHeight();
        int targetHeight = size;
        int targetWidth = size;
        if (currentWidth < size || currentHeight < size) {
            filter = true;
        }

        float ratio = currentHeight / (float) currentWidth;
        if (ratio <= 1.0f) {
            targetHeight = Math.round(targetWidth * ratio);
        } else {
            targetWidth = Math.round(targetHeight / ratio);
        }

        Bitmap target = Bitmap.createScaledBitmap(img, targetWidth, targetHeight, filter);

        return new AbstractBitmap(target);

    }

    public void toFile(String path) throws IOException {
        File file = new File(path);
        toFile(file);
    }

    /**
     * A path ending in "png" is written as PNG and any other path as JPEG, both at quality 100.
     */
    public void toFile(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        img.compress(file.getAbsolutePath().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }


    public Bitmap getNativeImg() {
        return img;
    }

    /**
     * Gives the in-memory pixel size. Before API 12 getByteCount does not exist, so row bytes
     * times height computes the same figure.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int sizeOf(Bitmap data) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else {
            return data.getByteCount();
        }
    }


    /**
     * Encodes a fresh JPEG on each call. A flush failure is only printed, and the bytes written so
     * far are still returned.
     */
    byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        img.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * Reports the compressed JPEG length, not the bitmap's memory size, and pays for a full encode
     * to get it.
     */
    @Override
    public long length() throws SQLException {

        return toByteArray().length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each call wraps a separate fresh encoding, so streams returned by separate calls do not
     * share a position.
     */
    @Override
    public InputStream getBinaryStream() throws SQLException {

        return new ByteArrayInputStream(toByteArray());
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long position(java.sql.Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(0, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        System.arraycopy(bytes, 0, toByteArray(), (int) pos, bytes.length);
        return bytes.length;


    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void free() throws SQLException {

    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


}
