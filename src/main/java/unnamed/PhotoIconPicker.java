/*
 * Lets the user replace a target's icon with a photo. A dialog offers camera or gallery, or goes
 * straight to the gallery when there is no camera; each choice is launched for a result, and the
 * hosting activity must pass results back into handleActivityResult. A gallery or camera image is
 * sent to a 200x200 crop whose output file is in the app's files directory, and it is also
 * test-decoded. When the crop returns, the cropped file is shown in the ImageView and saved as the
 * icon of the TargetBase in that view's tag. The imageUri field carries the file between steps:
 * first the camera output, then the crop output.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class PhotoIconPicker {

    static final String logTag = MainActivityController.class.getSimpleName();
    private ImageView imageView;
    private HbMainActivity activity;
    private Intent intent;
    /**
     * Set to the camera output by startCameraCapture, then replaced with the crop output by
     * startCropImage; case 50 of handleActivityResult reads it, so it must not change between
     * launching the crop and receiving its result.
     */
    private Uri imageUri;

    public PhotoIconPicker(HbMainActivity activity) {
        this.activity = activity;
    }

    /**
     * The view's tag should hold the TargetBase whose icon changes, because the crop result casts
     * the tag and stores the new icon on it.
     */
    public void setImageView(ImageView v) {
        this.imageView = v;
    }


    public void chooseImageSource() {

        if (AppManager.hasCamera()) {
            // Get the image from gallery or camera
            String title = activity.getString(R.string.photo_option_choose_title);
            String msg = activity.getString(R.string.photo_option_choose_msg);
            String gallery = activity.getString(R.string.gallery);
            String camera = activity.getString(R.string.camera);

            activity.confirm(title, msg, camera,
                    // Handle 'camera' option
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A false return means no temporary file could be reserved;
                            // startCameraCapture has then already shown a storage toast, and this
                            // adds the generic icon-change failure toast.
                            if (!startCameraCapture()) {
                                notifyIconChangeFailed();
                            }
                        }
                    },
                    gallery,
                    // Handle 'gallery' option.
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            pickFromGallery();
                        }
                    }
            );
        } else {
            // No camera, always choose from gallery.
            pickFromGallery();
        }
    }

    /**
     * Opens the gallery to pick an image.
     */
    public void pickFromGallery() {
        // Expect either a content URI or a file URI.
        intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);

        // Crop image.
        int size = 300;
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);


        intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        // Request code 10 routes the result to the gallery case of handleActivityResult.
        this.activity.startActivityForResult(intent, 10);
    }

    /**
     * Start CameraActivity.
     */
    public boolean startCameraCapture() {
        boolean result = true;
        File f = null;

        try {
            // Creating and then deleting a temp file reserves a unique name in the icons folder
            // without leaving a file behind. If createIconFile returns null, delete throws a
            // NullPointerException, this catch handles it, and the method returns false.
            f = createIconFile(FILES.TAG_PREFIX, ".png");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "SD card is unavailable, or is currently in use by another device.");
            Toast.makeText(this.activity, R.string.external_storage_fail, Toast.LENGTH_LONG).show();
            return false;
        }

        imageUri = Uri.fromFile(f);

        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Request code 30 routes the result to the camera case, which reads imageUri.
        activity.startActivityForResult(intent, 30);

        return result;
    }

    public Uri cachedFileUri(Uri pic) {

        // The file is named after the source URI's hash, so the same source always maps to the
        // same file in the app's private files directory and a repeat crop overwrites it; the hash
        // can be negative, giving a name such as -123.png.
        return Uri.fromFile(new File(this.activity.getFilesDir(), pic.hashCode() + ".png"));
    }



    /**
     * resultCode is checked only for the crop; the other cases judge success only from the returned
     * data or files.
     * Only a failed crop, or a gallery result with no URI, shows a toast; other failures are only
     * logged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean success = false;
        boolean isCropResult = false;

        switch (requestCode) {

            case 10: { // image picked from gallery

                // A cancelled or empty gallery result with null data skips this block, and the
                // only trace is the failure log below.
                if (data != null) {
                    Logger.info(logTag, "data from gallery is: %s", String.valueOf(data.getData()));

                    Uri selectedImage = data.getData();

                    if (data != null && selectedImage != null) {
                        success = decodeSelectedImage(selectedImage.normalizeScheme());
                    } else {
                        Logger.error(logTag, "Could not get selected image from intent");
                        notifyIconChangeFailed();
                    }
                }
            }
            break;


            case 30: { // image captured by camera

                // resultCode is not consulted, so the captured file is loaded once to prove the
                // camera wrote it; only then is it sent to the crop.
                if (verifyCameraBitmap()) {
                    success = decodeSelectedImage(imageUri.normalizeScheme());
                }
            }
            break;


            case 50: { // cropped image
                isCropResult = true;
                String picPath = imageUri.getPath();

                // A null path, a cancelled crop or an untagged view each leave success false,
                // which leads to both the failure log and the toast below.
                if (picPath != null && resultCode == Activity.RESULT_OK) {
                    imageView.setImageDrawable(FILES.loadDrawable(picPath));

                    // Change the Target icon
                    TargetBase item = (TargetBase) imageView.getTag();

                    // The cast above throws ClassCastException if the tag holds another type; a
                    // null tag updates only the view and counts as a failure.
                    if (item != null) {
                        this.activity.getActivityController().setTargetIcon(item, picPath);
                        success = true;
                    }
                }
            }
            break;

            default:
                break;
        }

        if (!success) {
            // Built only on failure; request codes other than 10, 30 and 50 have no entry and are
            // not logged.
            final HashMap<Integer, String> fail_messages = new HashMap<Integer, String>() {{
                put(30, "Failed to get photo from camera.");
                put(10, "Failed to get photo from gallery.");
                put(50, "Failed to crop photo.");
            }};

            if (fail_messages.containsKey(requestCode)) {
                Logger.error(logTag, "\n====>>>>>>>>>>>\nFAILURE:\n%s", fail_messages.get(requestCode));
            }
        }

        if (isCropResult && !success) {
            notifyIconChangeFailed();
        }
    }

    private File createIconFile(String prefix, String suffix) {

        // Places files in an icons folder at the root of external storage and creates the folder
        // if it is missing. An IOException from createTempFile is printed and the method returns
        // null, so callers must handle null.
        File outFile = Environment.getExternalStorageDirectory();
        File iconDir = new File(outFile.getPath() + "/icons/");

        if (!iconDir.exists()) {
            iconDir.mkdir();
        }

        File newFile = null;

        try {
            newFile = File.createTempFile(prefix, suffix, iconDir);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return newFile;
    }

    /**
     * Build crop intent.
     */
    private void startCropImage(Uri data) {

        // Points imageUri at the cached crop output before launching, so the crop result case
        // reads the cropped file instead of the source.
        imageUri = cachedFileUri(data);

        int size = 200;

        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(size, size, imageUri);

        cropImage.setSourceImage(data);
        cropImage.setOutputQuality(50);

        // Request code 50 routes the cropped result back to handleActivityResult.
        this.activity.startActivityForResult(cropImage.getIntent(this.activity), 50);
    }

    //=================
    // private methods
    //=================
    private void notifyIconChangeFailed() {
        if (activity != null) {
            Toast.makeText(activity, R.string.icon_change_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean decodeSelectedImage(Uri selectedImage) {

        boolean success = false;

        if (activity != null && selectedImage != null) {

            // The crop is launched before the decode check, so it starts even when the image then
            // fails to decode and this method returns false.
            startCropImage(selectedImage.normalizeScheme());

            try {
                // Any failure while opening or decoding, including a null descriptor from the
                // resolver, is logged as a warning and leaves success false.
                ParcelFileDescriptor parcelFileDescriptor =
                        activity.getContentResolver().openFileDescriptor(selectedImage, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                success = loadScaledBitmap(fileDescriptor);
                parcelFileDescriptor.close();
            } catch (FileNotFoundException e) {
                Log.w(logTag, e.toString(), e);
            } catch (IOException e) {
                Log.w(logTag, e.toString(), e);
            } catch (Exception e) {
                Log.w(logTag, e.toString(), e);
            }

        }

        return success;
    }

    private boolean verifyCameraBitmap() {

        boolean result = false;
        ContentResolver cr = this.activity.getContentResolver();
        Bitmap bmp = null;

        cr.notifyChange(imageUri, null);

        try {
            // Decodes the full image only to confirm it is readable, and finally recycles it.
            // OutOfMemoryError is caught separately because it is an Error, not an Exception, and
            // it also counts as a failure.
            bmp = MediaStore.Images.Media.getBitmap(cr, imageUri);
            result = true;
        } catch (Exception ex) {
            Logger.error(logTag, "Failed to load image from camera.\n", ex);
        } catch (OutOfMemoryError err) {
            Log.w(logTag, "Failed to load image from camera.", err);
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }

        return result;
    }

    private boolean loadScaledBitmap(FileDescriptor fileDescriptor) throws IOException {
        boolean success = false;

        if (fileDescriptor != null) {

            // Decode a scaled-down image
            int requestedWidth = 480;
            int requestedHeight = 480;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first pass reads only the dimensions into options and allocates no pixels;
                // the second pass decodes with the computed sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);
                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                // The bitmap serves only as a readability check and is recycled at once; if
                // decoding returns null, recycle throws and the catch leaves success false.
                bitmap.recycle();

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return success;
    }

    /**
     * Returns the largest power-of-two sample size that keeps both halved
     * dimensions of the image larger than the requested width and height.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int requestedWidth, int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Example with 480x480 requested: a 2000-wide, 1500-high image halves to 1000 and 750,
        // both above 480 at sample 1, so the sample doubles to 2. Then 750/2 = 375 fails the test
        // and 2 is returned, decoding about 1000x750. A 500-wide, 400-high image enters the
        // branch, but 250 is not above 480, so 1 is kept.
        int inSampleSize = 1;


        if ((height > requestedHeight) || (width > requestedWidth)) {
            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            while ((heightRatio / inSampleSize) > requestedHeight
                    && (widthRatio / inSampleSize) > requestedWidth) {

                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
