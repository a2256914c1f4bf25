/*
 * Lets the user crop a captured photo to a square and writes the result back to the same file.
 * onCreate loads the intent extras into the @PIArg fields, then inflates the layout through
 * PowerInflater, with which the @PIView fields and @PIMethod setup methods are declared. The
 * starting bitmap comes from the shared TakePhotoCache, looked up by the photo path. Done takes a
 * screen-wide square from the frame's drawing cache, overwrites the file as JPEG and returns
 * RESULT_OK with the cropped bitmap cached. Delete clears the cache and returns RESULT_CANCELED.
 */
package com.jallafen.android.common.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.views.AdjustableImageView;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdjustPhotoActivity extends FragmentActivity {

    @PIView
    private AdjustableImageView photo;

    @PIView
    private FrameLayout useThisPhoto;

    @PIView
    private LinearLayout takePhotoFrame;

    @PIView
    private TypefacedEditText captionInput;

    /**
     * Path of the photo file, read from the "photo" extra; it is passed to the cache lookup and is
     * also the file overwritten on Done.
     */
    @PIArg(argName = "photo")
    private String photoPath;

    /**
     * Decides whether the caption input is shown; starts false.
     */
    @PIArg
    private boolean isProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are loaded before inflation, so photoPath and isProgress are already set when the
        // setup methods read them.
        Bundler.loadBundle(this, getIntent().getExtras());
        setContentView(PowerInflater.inflate(this, this, R.layout.activity_adjust_photo));
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.adjust_photo));
    }

    @PIMethod
    private void setupPhoto(AdjustableImageView photo){
        // The image can be zoomed up to 4x and never below the base scale of 1.
        photo.setMaxZoom(4f);
        photo.setMinScale(1f);
        // With no path the cache lookup is skipped and the view gets no bitmap.
        if(StringUtils.stringNotNullOrEmpty(photoPath)) {
            photo.setImageBitmap(TakePhotoCache.getSharedInstance().getBitMap(photoPath));
        }
    }

    @PIMethod(id = R.id.takePhotoFrame)
    private void setupTakePhotoFrame(LinearLayout frame){
        // Makes the frame a square as wide as the screen, matching the width-by-width crop in
        // onMenuItemClickDone.
        frame.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
    }

    @PIMethod
    private void setupCaptionInput(TypefacedEditText input){
        // The caption input's visibility follows isProgress.
        ViewUtils.setViewVisibilityWithCondition(isProgress, input);
    }

    @PIMenuMethod
    private void onMenuItemClickDelete(){
        // Clears the shared bitmap so the caller finds nothing cached after a cancel.
        TakePhotoCache.getSharedInstance().setBitMap(null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @PIMenuMethod
    private void onMenuItemClickDone(){
        useThisPhoto.setDrawingCacheEnabled(true);
        useThisPhoto.buildDrawingCache();

        // Crops a square with screen-width sides, starting at the frame's top. For example, on a
        // 1080 px wide screen with the frame at y=200 it takes x 0 to 1079 and y 200 to 1279 of
        // the drawing cache, which must be at least that tall.
        Bitmap bitmap = Bitmap.createBitmap(useThisPhoto.getDrawingCache(), 0, takePhotoFrame.getTop(),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().widthPixels);

        // The old file is deleted and recreated before the JPEG bytes, compressed at quality 100,
        // are written into it.
        File photoFile = new File(photoPath);
        photoFile.delete();
        try {
            photoFile.createNewFile();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            FileOutputStream fo = new FileOutputStream(photoFile);
            try {
                fo.write(bytes.toByteArray());
                fo.flush();
            } finally {
                // Closing in finally releases the stream even when write or flush throws; that
                // IOException still reaches the catch below.
                fo.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // the photo could not be written, so the caller gets none
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Reached only after a successful write, so a caller that gets RESULT_OK can read both the
        // file and the cached bitmap.
        TakePhotoCache.getSharedInstance().setBitMap(bitmap);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        menu.clear();
        menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.delete, 0, getString(R.string.delete_photo)).setIcon(R.drawable.ic_delete_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // The Done and Delete items are added before click binding, so PowerMenu sees both of
        // them.
        PowerMenu.setOnMenuItemClicks(this, this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view references once the activity is destroyed.
        PowerInflater.nullOutViews(this);
    }
}
