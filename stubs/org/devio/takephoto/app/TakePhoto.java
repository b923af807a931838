/**
 * Stand-in for TakePhoto (org.devio.takephoto), not served here: takes a picture with the
 * camera app (MediaStore.ACTION_IMAGE_CAPTURE) or picks one with the system picker
 * (ACTION_GET_CONTENT), then crops it to the output size and writes it to the output Uri.
 * withOwnCrop crops in the app (centre crop and scale with android.graphics); otherwise the
 * "com.android.camera.action.CROP" activity is asked. Capture writes through the app's
 * FileProvider (authority <package>.provider).
 */
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TException;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhoto {
    private static final int REQUEST_CAPTURE = 0x3101, REQUEST_PICK = 0x3102, REQUEST_CROP = 0x3103;
    private final TakePhotoFragment fragment;
    private TakePhotoOptions takePhotoOptions;
    private CropOptions cropOptions;
    private Uri outPutUri, captureUri;

    TakePhoto(TakePhotoFragment fragment) {
        this.fragment = fragment;
    }

    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Context context = fragment.requireContext();
        File out = new File(outPutUri.getPath());
        captureUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                new File(out.getParentFile(), "capture_" + out.getName()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_CAPTURE);
    }

    public void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK);
    }

    public void onCrop(Uri imageUri, Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        // This in-app crop cuts the centre region to the output ratio with no screen for the user,
        // unlike the library, which opens its own crop activity where the user chooses the area.
        if (options.isWithOwnCrop()) {
            try {
                cropInApp(imageUri);
                fragment.takeSuccess(new TResult(new TImage(outPutUri.getPath())));
            } catch (TException e) {
                fragment.takeFail(null, e.getMessage());
            }
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(imageUri, "image/*")
                .putExtra("crop", "true")
                .putExtra("aspectX", options.getOutputX()).putExtra("aspectY", options.getOutputY())
                .putExtra("outputX", options.getOutputX()).putExtra("outputY", options.getOutputY())
                .putExtra("scale", true).putExtra("return-data", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, outPutUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CROP);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK && requestCode != REQUEST_CROP) return;
        if (resultCode != Activity.RESULT_OK) {
            fragment.takeCancel();
        } else if (requestCode == REQUEST_CAPTURE) {
            onCrop(captureUri, outPutUri, cropOptions);
        } else if (requestCode == REQUEST_PICK) {
            if (data == null || data.getData() == null) fragment.takeFail(null, "没有获取到图片");
            else onCrop(data.getData(), outPutUri, cropOptions);
        } else {
            fragment.takeSuccess(new TResult(new TImage(outPutUri.getPath())));
        }
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fragment.takeFail(null, "没有可用的应用");
        }
    }

    /** Centre crop to the output aspect, turned upright if asked, scaled to the output size. */
    private void cropInApp(Uri imageUri) throws TException {
        int outX = cropOptions.getOutputX(), outY = cropOptions.getOutputY();
        if (outX <= 0 || outY <= 0) throw new TException("裁剪尺寸无效");
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(imageUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new TException("无法读取图片");
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.min(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= Math.max(outX, outY)) {
                decode.inSampleSize *= 2;
            }
            Bitmap src;
            try (InputStream in = open(imageUri)) {
                src = BitmapFactory.decodeStream(in, null, decode);
            }
            if (src == null) throw new TException("无法读取图片");
            Matrix rotate = new Matrix();
            if (takePhotoOptions != null && takePhotoOptions.isCorrectImage()) {
                try (InputStream in = open(imageUri)) {
                    int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotate.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                }
            }
            Bitmap upright = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotate, true);
            int w = upright.getWidth(), h = upright.getHeight();
            int cropW = w, cropH = (int) ((long) w * outY / outX);
            if (cropH > h) {
                cropH = h;
                cropW = (int) ((long) h * outX / outY);
            }
            Bitmap cropped = Bitmap.createBitmap(upright, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, outX, outY, true);
            try (OutputStream out = "file".equals(outPutUri.getScheme()) ? new FileOutputStream(outPutUri.getPath())
                    : fragment.requireContext().getContentResolver().openOutputStream(outPutUri)) {
                if (out == null || !scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new TException("图片保存失败");
            }
        } catch (IOException | SecurityException e) {
            throw new TException("裁剪失败：" + e.getMessage());
        }
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : fragment.requireContext().getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("无法打开 " + uri);
        return in;
    }
}
