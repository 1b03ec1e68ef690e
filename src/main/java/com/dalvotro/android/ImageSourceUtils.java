package com.dalvotro.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dalvotro.main.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gets an image from the camera or the gallery for a fragment. The activities are started through
 * the fragment, so the result arrives in the fragment's own onActivityResult, which then hands it
 * to onActivityResult here.
 */
public class ImageSourceUtils {

    /** Longer side, in px, that decodeAndScaleBitmap subsamples down to. */
    static final int MAX_IMAGE_SIZE = 1024;

    public enum StorageOption {
        /** A folder under the shared public Pictures directory. */
        DEFAULT_PUBLIC
    }

    public interface ImageChooserListener {
        /** savedImage is the public file the camera wrote, or null. */
        void onResult(Bitmap image, File savedImage);

        void onError(String message);
    }

    public static class PermissionNotFoundException extends Exception {
        public PermissionNotFoundException(String message) {
            super(message);
        }
    }

    public static class SDCardNotFoundException extends Exception {
        public SDCardNotFoundException(String message) {
            super(message);
        }
    }

    private final Fragment fragment;
    /** Set by saveImageTo, used by the next openCamera only. */
    private File saveFile;
    /** The camera's EXTRA_OUTPUT file, until the result is handled. */
    private File cameraFile;
    /** True if cameraFile came from saveImageTo and is kept; else it is a temporary file. */
    private boolean keepCameraFile;

    /**
     * Only keeps the fragment; getActivity() is read later, when the fragment is attached.
     */
    public ImageSourceUtils(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Makes the next openCamera save the photo as folderName/fileName (".jpg" added if there is no
     * extension). DEFAULT_PUBLIC, the only option, puts the folder in the public Pictures directory.
     */
    public void saveImageTo(StorageOption option, String folderName, String fileName)
            throws PermissionNotFoundException, SDCardNotFoundException {
        checkExternalStorage();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        dir.mkdirs();
        if (FileUtils.extension(fileName).length() == 0) {
            fileName += ".jpg";
        }
        saveFile = new File(dir, fileName);
    }

    /**
     * Starts the camera. Without a preceding saveImageTo the photo goes to a temporary file in the
     * app's external cache, which is deleted once it has been loaded.
     */
    public void openCamera(int requestCode) throws PermissionNotFoundException, SDCardNotFoundException {
        checkExternalStorage();
        keepCameraFile = saveFile != null;
        cameraFile = saveFile;
        saveFile = null;
        if (cameraFile == null) {
            File cache = fragment.getActivity().getExternalCacheDir();
            if (cache == null) {
                throw new SDCardNotFoundException("External cache directory is not available");
            }
            cameraFile = new File(cache, "camera.jpg");
            cameraFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        fragment.startActivityForResult(intent, requestCode);
    }

    public void openGallery(int requestCode) {
        cameraFile = null;
        keepCameraFile = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the chosen image, from data.getData() or else from the camera's output file, and
     * passes it to the listener. Call it only for RESULT_OK.
     */
    public void onActivityResult(Activity activity, Intent data, ImageChooserListener listener) {
        File file = cameraFile;
        boolean keep = keepCameraFile;
        cameraFile = null;

        Uri uri = data == null ? null : data.getData();
        if (uri == null && file != null) {
            uri = Uri.fromFile(file);
        }
        if (uri == null) {
            listener.onError("No image was returned");
            return;
        }
        File saved = null;
        if (keep && file.exists()) {
            saved = file;
            // Lets the gallery list the new public picture.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
        }
        try {
            Bitmap image = decodeAndScaleBitmap(activity, uri);
            if (image == null) {
                listener.onError("The image could not be decoded: " + uri);
            } else {
                listener.onResult(image, saved);
            }
        } catch (FileNotFoundException e) {
            listener.onError(e.getMessage());
        } finally {
            if (file != null && !keep) {
                file.delete();
            }
        }
    }

    public class DialogImageChooser {
        private final int requestCode;

        public DialogImageChooser(int requestCode) {
            this.requestCode = requestCode;
        }

        /**
         * Offers Camera or Gallery and starts the chosen one with this chooser's request code.
         */
        public void show() {
            final Activity activity = fragment.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Image source");
            builder.setItems(new CharSequence[] {"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (which == 0) {
                            openCamera(requestCode);
                        } else {
                            openGallery(requestCode);
                        }
                    } catch (Exception e) {
                        MessageDialog.showErrorMessage(activity, e.getMessage(), "Image source failed");
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Returns a new bitmap rotated clockwise by degrees.
     */
    public static Bitmap rotateImage(Bitmap src, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return transform(src, matrix);
    }

    /**
     * Returns a new mirrored bitmap. Mode 1 mirrors horizontally (left and right swap); any other
     * value flips vertically (top and bottom swap).
     */
    public static Bitmap flip(Bitmap src, int mode) {
        Matrix matrix = new Matrix();
        if (mode == 1) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            matrix.preScale(1.0f, -1.0f);
        }
        return transform(src, matrix);
    }

    /**
     * The longer side becomes size, the aspect ratio is kept.
     */
    public static Bitmap createScaledImage(Bitmap src, int size) {
        return BitmapUtils.fit(src, size);
    }

    /**
     * Decodes the image at uri, subsampled by a power of two so that its longer side is at most
     * about MAX_IMAGE_SIZE. Returns null if the data is not an image.
     */
    public static Bitmap decodeAndScaleBitmap(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapUtils.decode(context, uri, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longer / sample > MAX_IMAGE_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapUtils.decode(context, uri, options);
    }

    /**
     * createBitmap returns src itself for an identity transform (e.g. 0 degrees) of an immutable
     * bitmap; callers recycle src, so a copy is made then.
     */
    private static Bitmap transform(Bitmap src, Matrix matrix) {
        Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (result == src) {
            result = src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        return result;
    }

    private void checkExternalStorage() throws PermissionNotFoundException, SDCardNotFoundException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new SDCardNotFoundException("External storage is not mounted");
        }
        if (fragment.getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new PermissionNotFoundException(Manifest.permission.WRITE_EXTERNAL_STORAGE + " is not granted");
        }
    }
}
