/*
 * Shows one photo full screen with zoom and lets the photo's owner delete it or make it their
 * profile picture. The arguments give the image url, image id and profile id. initializeComponents
 * shows the controls when the profile id matches the stored current user id, read both as a string
 * and as an int. It also sets up the shared image loader, which loadData uses to download and show
 * the image. Delete asks for confirmation, calls the delete task and goes back to the grid.
 * Set-as-profile copies the loader's disc-cached file to internal storage, uploads it and, on
 * success, stores the url as the profile photo link.
 */
package it.galnetia.android.appning.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.SetDeletePhoto;
import it.galnetia.android.appning.tasks.SetProfilePhotoAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.FileUtils;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.widgets.TouchImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerFragment extends AbstractFragment implements
        View.OnClickListener {

    /**
     * Zoomable view, its zoom capped at 4 in initializeComponents.
     */
    private TouchImageView tivFoto;
    /**
     * Server url of the shown image; it is used to display it and as the key of its disc-cache
     * file in uploadImage.
     */
    private String urlFoto;
    private String idImage;
    private String idProfile;
    /**
     * Latest delete confirmation, rebuilt on each deleteCheck.
     */
    private AlertDialog alert;
    /**
     * Row holding the delete and set-profile controls, visible only to the owner.
     */
    private TableRow controlSurface;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.gallery_image_fragment, container, false);

        ((ImageView) view.findViewById(R.id.img_delete_photo)).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.img_set_profile_picture)).setOnClickListener(this);

        controlSurface = (TableRow) view.findViewById(R.id.controll_surface);

        return view;
    }

    @Override
    protected void initializeComponents() {
        final Bundle args = getArguments();
        urlFoto = args.getString(Constants.IntentExtras.IMG_URL.name());
        idImage = args.getString(Constants.IntentExtras.IMG_ID.name());
        // The grid puts the profile id under this literal key.
        idProfile = args.getString("idprofile");

        // Hidden first, so the row stays hidden unless one of the checks below matches.
        controlSurface.setVisibility(View.GONE);
        // The current user id is checked as a string and, below, as an int; each check has its own
        // try, so an exception in one, such as on a null idProfile, does not skip the other, and
        // it just leaves the row as it is.
        try {
            if (idProfile.equalsIgnoreCase(Preferences.readStringPreference(
                    ctx, Preferences.Preference.CURRENT_USER_ID, "")))
                controlSurface.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        try {
            // The default -1 becomes "-1", so a missing int id matches only a profile id of "-1".
            if (idProfile.equalsIgnoreCase(String.valueOf(Preferences.readIntPreference(
                    ctx, Preferences.Preference.CURRENT_USER_ID, -1))))
                controlSurface.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        tivFoto = (TouchImageView) rootView.findViewById(R.id.gallery_image);
        tivFoto.setMaxZoom(4f);
        tivFoto.buildDrawingCache();

        // Three low-priority loader threads, a 1.5 MB memory cache keeping one size per image, and
        // disc-cache files named by the MD5 of the url.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                ctx)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        imageLoader.init(config);

        // Caching on disc is what lets uploadImage find the downloaded file by its url;
        // IN_SAMPLE_INT shrinks large images by an integer factor while decoding.
        options = new DisplayImageOptions.Builder().cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    protected void loadData() {

        // Failure, completion and cancel each send empty message 0 to uiHandler; a start only
        // logs.
        imageLoader.displayImage(urlFoto, tivFoto, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        LogManager.warn("1-" + imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        LogManager.error("Fail", failReason.getCause());
                        Commons.showToastMessage(ctx,
                                getString(R.string.gallery_load_error));
                        uiHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                        uiHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Commons.showToastMessage(ctx,
                                getString(R.string.gallery_load_error));
                        uiHandler.sendEmptyMessage(0);
                    }
                });

        dlg.show();
    }

    @Override
    protected void bindEvents() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_set_profile_picture:
                setAsProfileImage();
                break;
            case R.id.img_delete_photo:
                deleteCheck();
                break;
            default:
                break;
        }

        // The superclass still gets every click after it is handled here.
        super.onClick(v);
    }

    private void deleteCheck() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.check_delete));
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.elimina_caption));
        builder.setPositiveButton(getString(R.string.elimina_caption),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteImage();
                    }
                });

        // With no listener, Cancel only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel_caption), null);

        alert = builder.create();
        if (alert != null) {
            if (!alert.isShowing()) {
                alert.show();
            }
        }
    }

    private void setAsProfileImage() {
        // Passes the image's server url; uploadImage turns it into a local file.
        uploadImage(urlFoto);

    }

    private void deleteImage() {
        // Started with plain execute(), unlike the uploads, so from Honeycomb on it runs on the
        // serial executor.
        new SetDeletePhoto(ctx) {

            @Override
            protected void onSuccess() {
                // Goes back to the grid, whose onResume reloads the list without the deleted
                // photo; a viewer that the user has already left has nothing to go back from.
                if (isAdded())
                    getActivity().onBackPressed();
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastLongMessage(ctx, "Failed to delete picture");
            }

            @Override
            protected JSONObject getJSon() {
                // Body keys are literal strings: email (empty when unset), id_foto and lingua set
                // to "it".
                JSONObject jsobj = new JSONObject();

                try {
                    jsobj.put("email", Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL, ""));
                    jsobj.put("id_foto", idImage);
                    jsobj.put("lingua", "it");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsobj;
            }

        }.execute();
    }

    private void uploadImage(String fileName) {
        String fileToUpload;
        if (fileName.toLowerCase(Locale.ITALIAN).startsWith("http")) {

            String newFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            int qMark = newFileName.lastIndexOf("?");
            // qMark > 0 leaves a name that starts with "?" uncut, for example "?x" has qMark 0.
            if (qMark > 0)
                newFileName = newFileName.substring(0, qMark);

            // The cache file is looked up by the full url, query included.
            File f = imageLoader.getDiscCache().get(fileName);
            FileUtils.saveFileToInternalStorage(this.ctx, f, newFileName);
            LogManager.debug("e l'ho salvato in  " + this.ctx.getFilesDir() + "/" + newFileName);
            fileToUpload = this.ctx.getFilesDir() + "/" + newFileName;


        } else
            fileToUpload = fileName;
        final String fileToSend = fileToUpload;
        SetProfilePhotoAsyncTask task = new SetProfilePhotoAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
                // The saved link is the server url, not the local copy.
                Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_LINK_FOTO_PROFILO, urlFoto);
                Commons.showToastMessage(ctx,
                        ctx.getString(R.string.image_upload_ok));
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastMessage(ctx, msg);

            }

            @Override
            protected HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put(Constants.JSONParameter.LINGUA.getName(), "it");
                params.put(Constants.JSONParameter.EMAIL.getName(),
                        Preferences.readStringPreference(ctx,
                                Preferences.Preference.CURRENT_USER_EMAIL));
                return params;
            }

            @Override
            protected String getFileName() {
                return fileToSend;
            }
        };
        // The same executor choice as the grid's upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(SetProfilePhotoAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

    }
}
