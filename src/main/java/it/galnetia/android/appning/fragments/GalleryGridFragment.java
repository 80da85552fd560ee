/*
 * Shows one profile's photos in a grid and, on the logged-in user's own profile, lets them add a
 * photo from the camera or from a picked image. Each onResume starts an async fetch whose success
 * stores the list in listaFoto and builds a new adapter. Tapping a cell opens ImageViewerFragment
 * with the profile id, image url and image id. Adding a photo goes through a context menu and then
 * onActivityResult: a picked image is sent to a crop activity, the returned bitmap is written to
 * MediaStore, its file path is read back and uploaded, and a successful upload fetches the gallery
 * again.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.adapters.ImageListAdapter;
import it.galnetia.android.appning.models.Foto;
import it.galnetia.android.appning.tasks.GetGalleryAsyncTask;
import it.galnetia.android.appning.tasks.SetGalleryPhotoAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryGridFragment extends AbstractFragment implements
        View.OnClickListener {
    /**
     * Context menu item ids, matched in onContextItemSelected; MENU_EXIT only closes the menu.
     */
    private static final int MENU_CAM = 1;
    private static final int MENU_GALLERY = 2;
    private static final int MENU_EXIT = 3;
    /**
     * Request codes for startActivityForResult: PIC_TO_CROP marks the camera or picker answer and
     * LOAD_IMAGE_RESULTS the crop answer, and onActivityResult picks its branch by them.
     */
    private static int LOAD_IMAGE_RESULTS = 1;
    private static int PIC_TO_CROP = 665;

    private GridView gridview;
    /**
     * Last fetched photos; stored in the instance state under LISTA_FOTO, and replaced on each
     * successful fetch.
     */
    private ArrayList<Foto> listaFoto;
    private ImageListAdapter adapter;
    private ImageView imgFoto;
    private TextView txtAddFoto;
    /**
     * Profile whose gallery is shown; compared with the stored current user id to decide whether
     * adding photos is offered.
     */
    private String idProfile;
    private String LISTA_FOTO = "listaFoto";

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.gallery_grid_fragment, container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; on a first start listaFoto stays null until
        // the fetch started in onResume succeeds.
        if (savedInstanceState != null)
            listaFoto = (ArrayList<Foto>) savedInstanceState.getSerializable(LISTA_FOTO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(LISTA_FOTO, listaFoto);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initializeComponents() {

        final Bundle args = getArguments();
        // The arguments must carry PROFILE_ID, since idProfile is dereferenced a few lines below.
        idProfile = args.getString(Constants.IntentExtras.PROFILE_ID.name());

        LogManager.debug("Ricevo : " + idProfile);

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        imgFoto = (ImageView) rootView.findViewById(R.id.img_gallery);
        txtAddFoto = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.gallery_add, true);
        // The add entry shows only on the user's own gallery; onClick repeats the same check
        // before it opens the menu.
        if (idProfile.equals(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_ID))) {
            txtAddFoto.setVisibility(View.VISIBLE);
        } else
            txtAddFoto.setVisibility(View.GONE);
        setActionBar(getString(R.string.key_int_8));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items use group 0 and order 0, so they appear in the order they are added.
        menu.add(0, MENU_CAM, 0, "Camera");
        menu.add(0, MENU_GALLERY, 0, "Gallery");
        menu.add(0, MENU_EXIT, 0, "Later");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        switch (itemId) {
            case MENU_CAM:

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Both camera and gallery picks use PIC_TO_CROP; a picked image goes through the
                // crop step before upload, a camera thumbnail with no uri straight to upload.
                startActivityForResult(cameraIntent, PIC_TO_CROP);
                break;
            case MENU_GALLERY:

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                        PIC_TO_CROP);
                break;
            case MENU_EXIT:
                break;
            default:
                break;
        }

        // Handled and unhandled items alike go on to the superclass, whose return value becomes
        // the result.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onResume() {
        // The gallery is fetched on every resume rather than once in loadData, so coming back from
        // the viewer or from the camera shows the current list.
        getGallery();
        super.onResume();

    }

    @Override
    protected void bindEvents() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The adapter is the one built by the last fillGallery.
                Foto f = (Foto) adapter.getItem(position);
                Bundle mybundle = new Bundle();
                // Re-read from the arguments so the viewer gets the same id this fragment was
                // started with.
                idProfile = getArguments().getString(Constants.IntentExtras.PROFILE_ID.name());
                // The viewer reads the profile id under this literal key, and the image url and id
                // under the IntentExtras names.
                mybundle.putString("idprofile", idProfile);
                mybundle.putString(Constants.IntentExtras.IMG_URL.name(),
                        f.getImgUrl());
                mybundle.putString(Constants.IntentExtras.IMG_ID.name(), f.getId());

                callNextFragment(FragmentFactory.FragmentSet.ImageViewerFragment.newInstance(), mybundle, R.id.content_frame, true);
            }
        });
        imgFoto.setOnClickListener(this);
        txtAddFoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The photo image and the add text open the same menu; clicks on any other view go to the
        // superclass handler.
        if (v.getId() == imgFoto.getId() || v.getId() == txtAddFoto.getId()) {

            if (idProfile.equals(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_ID))) {
                // openContextMenu shows a menu only for a view registered for one, so the view is
                // registered right before it; a later click just registers it again.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
            }
        } else
            super.onClick(v);
    }

    /**
     * A new adapter is built for each fetch rather than updating the old one, so the grid shows
     * exactly the fetched list.
     */
    private void fillGallery(ArrayList<Foto> listaFoto) {

        adapter = new ImageListAdapter(ctx, listaFoto);
        gridview.setAdapter(adapter);
    }

    private void getGallery() {
        // The anonymous subclass supplies the request body and the callbacks; both outcomes send
        // empty message 0 to uiHandler before anything else.
        GetGalleryAsyncTask task = new GetGalleryAsyncTask(ctx) {

            @Override
            protected void onSuccess() {

                uiHandler.sendEmptyMessage(0);
                // The task fills list before calling onSuccess; keeping it in listaFoto lets
                // onSaveInstanceState store it.
                listaFoto = this.list;
                fillGallery(listaFoto);

            }

            @Override
            protected void onFailure(String msg) {
                uiHandler.sendEmptyMessage(0);
                Commons.showToastLongMessage(ctx, msg);
            }

            @Override
            protected JSONObject getJSon() {
                // Request body: fixed language "it", the logged-in user's email, and the profile
                // whose gallery is wanted, which may be another user's.
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences
                            .readStringPreference(ctx,
                                    Preferences.Preference.CURRENT_USER_EMAIL));
                    jobj.put(Constants.JSONParameter.ID_USER.getName(), idProfile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(GetGalleryAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

        dlg.show();
    }

    /**
     * Asks a crop activity to cut a 1:1 square from picUri, scaled to 256 by 256, and to return
     * the bitmap in the result's "data" extra; the answer arrives under LOAD_IMAGE_RESULTS.
     */
    private void performCrop(Uri picUri) {
        try {
            // call the standard crop action intent (the user device may not
            // support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, LOAD_IMAGE_RESULTS);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // Without a crop activity the picked image is dropped after this toast, and nothing is
            // uploaded.
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Commons.showToastMessage(ctx, errorMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; both branches below test RESULT_OK themselves, so a cancelled result matches
        // neither and does nothing.
        if (resultCode == Activity.RESULT_OK)
            LogManager.debug("RESULT_OK ");

        // Second leg: the cropped bitmap is written to MediaStore so a file path exists for the
        // upload. A camera sent with no output uri answers no uri to crop, only its thumbnail in
        // "data" as the crop does, so its answer takes this leg too.
        if ((requestCode == LOAD_IMAGE_RESULTS
                || requestCode == PIC_TO_CROP && null != data && data.getData() == null)
                && resultCode == Activity.RESULT_OK && null != data) {

            // Relies on the result's "data" extra; without it thePic is null.
            Bitmap thePic = data.getParcelableExtra("data");
            // insertImage returns null on failure (no bitmap, or the store refuses it): the
            // user is told and nothing is uploaded.
            String inserted = MediaStore.Images.Media.insertImage(
                    getActivity().getContentResolver(), thePic, "appning", "profile photo");
            if (inserted == null) {
                Commons.showToastMessage(ctx, getString(R.string.gallery_load_error));
                return;
            }
            // insertImage returns the new row's content uri as a string, which is queried below
            // for its file.
            Uri pickedImage = Uri.parse(inserted);

            LogManager.warn(pickedImage.toString());
            // The DATA column holds the file path of the inserted image, which the upload needs.
            String[] filePath = {MediaStore.Images.Media.DATA};
            LogManager.warn(filePath.toString());
            Cursor cursor = getActivity().getContentResolver().query(
                    pickedImage, filePath, null, null, null);
            // Reads the first row of the result for the inserted image.
            cursor.moveToFirst();
            String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
            LogManager.debug("imagePath " + imagePath);
            String imgUrlOriginal = imagePath;
            cursor.close();

            // The upload task takes a file path, which is why the bitmap makes a round trip
            // through MediaStore.
            uploadImage(imgUrlOriginal);
        } else if (requestCode == PIC_TO_CROP && resultCode == Activity.RESULT_OK && null != data) {
            // The picked content uri goes to the crop step, whose result then takes the first
            // branch above.
            Uri picUri = data.getData();
            performCrop(picUri);
        }
    }

    /**
     * Sends the file at fileName with the user's language and email; on success the gallery is
     * fetched again so the new photo shows, and on failure the server's message is toasted.
     */
    private void uploadImage(String fileName) {
        // A final copy, so the anonymous task can return it from getFileName.
        final String fileToSend = fileName;
        SetGalleryPhotoAsyncTask task = new SetGalleryPhotoAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
                Commons.showToastMessage(ctx, ctx.getString(R.string.image_upload_ok));
                getGallery();
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastMessage(ctx, msg);

            }

            @Override
            protected HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put(Constants.JSONParameter.LINGUA.getName(), "it");
                params.put(Constants.JSONParameter.EMAIL.getName(), Preferences
                        .readStringPreference(ctx,
                                Preferences.Preference.CURRENT_USER_EMAIL));
                return params;
            }

            @Override
            protected String getFileName() {
                return fileToSend;
            }
        };
        // The same executor choice as in getGallery, so the upload need not wait behind other
        // tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(SetGalleryPhotoAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

    }

}
