// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper,
// not served here). No UI: it decodes the source image (ContentResolver, EXIF rotation applied),
// takes the centred crop with the requested aspect ratio, scales it down to fit the requested size
// (never up), writes it in the requested format to a file in the cache dir and finishes at once with
// RESULT_OK and that file's Uri, or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
// Like the library, an OVAL crop shape gives a rectangular image too.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent result = new Intent();
        try {
            Uri out = crop((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    Bitmap.CompressFormat.valueOf(in.getStringExtra(CropImage.EXTRA_FORMAT)),
                    in.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0), in.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0),
                    in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            result.putExtra(CropImage.EXTRA_RESULT_URI, out);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, Bitmap.CompressFormat format, int reqW, int reqH, int aspectX, int aspectY)
            throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = open(source)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Failed to decode image: " + source);
        }
        // Decode at a power-of-two sample that still keeps the crop at least the requested size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (reqW > 0 && reqH > 0) {
            while (bounds.outWidth / (opts.inSampleSize * 2) >= reqW && bounds.outHeight / (opts.inSampleSize * 2) >= reqH) {
                opts.inSampleSize *= 2;
            }
        }
        Bitmap bitmap;
        try (InputStream is = open(source)) {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + source);
        }
        bitmap = rotate(bitmap, source);

        // Centre crop to the aspect ratio (whole image when none was set).
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect rect = new Rect(0, 0, w, h);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                int cw = (int) ((long) h * aspectX / aspectY);
                rect.set((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
            } else {
                int ch = (int) ((long) w * aspectY / aspectX);
                rect.set(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
            }
        }
        // Scale down to fit inside the requested size, keeping the ratio.
        float scale = 1f;
        if (reqW > 0 && reqH > 0) {
            scale = Math.min(1f, Math.min(reqW / (float) rect.width(), reqH / (float) rect.height()));
        }
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), m, true);

        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = File.createTempFile("cropped", ext, getCacheDir());
        try (OutputStream os = new FileOutputStream(file)) {
            if (!cropped.compress(format, 90, os)) {
                throw new IOException("Failed to write cropped image");
            }
        }
        return Uri.fromFile(file);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("Cannot open " + uri);
        }
        return is;
    }

    /** Applies the EXIF orientation of camera pictures; other images are returned unchanged. */
    private Bitmap rotate(Bitmap bitmap, Uri source) {
        int degrees = 0;
        try (InputStream is = open(source)) {
            int o = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            // no readable EXIF: keep as decoded
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
