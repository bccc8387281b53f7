/*
 * Turns one camera capture into shared form data. onCreate fires the system image-capture intent
 * once. onActivityResult converts the returned thumbnail to JPEG bytes in FormulaireSettings and
 * closes the activity.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Started with the extra CAMERA=LAUNCH: asks the device's camera for a picture and hands it back
 * as JPEG bytes through FormulaireSettings.setImageBlob, with RESULT_OK.
 */
public class ActivityCameraLauncher extends Activity {
    static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The savedInstanceState check keeps a recreated activity from opening the camera a second
        // time; the pending capture still arrives in onActivityResult.
        if (savedInstanceState == null && "LAUNCH".equals(getIntent().getStringExtra("CAMERA"))) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
            } catch (Exception e) {
                System.out.println("ActivityCameraLauncher " + e);
                finish();
            }
        } else if (savedInstanceState == null) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or missing extras gives null here, so no bytes are stored and the
        // caller sees RESULT_CANCELED.
        Bitmap photo = (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                ? (Bitmap) data.getExtras().get("data") : null;
        if (photo != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The thumbnail is re-encoded at quality 90 before it reaches setImageBlob.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            FormulaireSettings.setImageBlob(bos.toByteArray());
            setResult(RESULT_OK);
        }
        finish();
    }
}
