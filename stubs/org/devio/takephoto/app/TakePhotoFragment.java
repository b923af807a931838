/**
 * Stand-in for TakePhoto (org.devio.takephoto), not served here: a Fragment that owns a
 * TakePhoto, hands it its activity results and receives the outcome in takeSuccess,
 * takeFail or takeCancel.
 */
package org.devio.takephoto.app;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import org.devio.takephoto.model.TResult;

public class TakePhotoFragment extends Fragment {
    private TakePhoto takePhoto;

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) takePhoto = new TakePhoto(this);
        return takePhoto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
    }

    public void takeSuccess(TResult result) {
        Log.i("TakePhoto", "takeSuccess: " + result.getImage().getOriginalPath());
    }

    public void takeFail(TResult result, String msg) {
        Log.i("TakePhoto", "takeFail: " + msg);
    }

    public void takeCancel() {
        Log.i("TakePhoto", "takeCancel");
    }
}
