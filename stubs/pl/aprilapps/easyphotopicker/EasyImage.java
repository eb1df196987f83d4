/*
 * Opens a gallery chooser or the camera and remembers the caller's type in shared preferences. On
 * the result, it copies the picked image into a cache file that it hands to the callback.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for EasyImage, a camera and gallery picker (not served). It opens the camera or a
 * chooser with the gallery through Intents and, in handleActivityResult, copies the returned
 * image into a file of its own, which it hands to the callback.
 */
public class EasyImage {
    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    static final int REQ_PICK_CHOOSER = 0x1B6C;
    static final int REQ_TAKE_PICTURE = 0x1B6D;
    private static final String PREFS = "easyimage";
    private static final String KEY_FOLDER = "folder_name";
    private static final String KEY_TYPE = "type";

    public static class Configuration {
        private final SharedPreferences prefs;

        Configuration(Context context) {
            prefs = prefs(context);
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs.edit().putString(KEY_FOLDER, folderName).apply();
            return this;
        }

        /**
         * Ignored here; the library lets the gallery return several images when this is set.
         */
        public Configuration setAllowMultiplePickInGallery(boolean allowMultiple) {
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Intent chooser(Context context, String title, int type) {
        prefs(context).edit().putInt(KEY_TYPE, type).apply();
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        return chooser;
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        activity.startActivityForResult(chooser(activity, chooserTitle, type), REQ_PICK_CHOOSER);
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        fragment.startActivityForResult(chooser(fragment.getContext(), chooserTitle, type), REQ_PICK_CHOOSER);
    }

    public static void openCamera(Fragment fragment, int type) {
        prefs(fragment.getContext()).edit().putInt(KEY_TYPE, type).apply();
        // No EXTRA_OUTPUT is given, so the camera returns only the small thumbnail bitmap that is
        // read later from the data extra.
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_TAKE_PICTURE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_CHOOSER && requestCode != REQ_TAKE_PICTURE) return;
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        Uri uri = data == null ? null : data.getData();
        ImageSource source = uri != null ? ImageSource.GALLERY : ImageSource.CAMERA;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File folder = new File(activity.getCacheDir(), prefs(activity).getString(KEY_FOLDER, "EasyImage"));
            if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("Cannot create " + folder);
            File file = new File(folder, "img_" + System.currentTimeMillis() + ".jpg");
            if (uri != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else {
                Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                if (bitmap == null) throw new IllegalStateException("The camera returned no picture");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            callbacks.onImagesPicked(Collections.singletonList(file), source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }
}
