/*
 * Crops a picture for the Flutter side: onCreate reads the "urlimage" extra, keeps it in
 * urlimagestr and opens the cropper on it straight away, and onActivityResult reports the outcome
 * over MainActivity.channel. A finished crop is sent as "cropimage" with the new URI. A cancel
 * that returns no intent is sent as "back" with the original string, so the caller gets back what
 * it passed in.
 */
package com.valterex.sanskriti.kalyan_matrimony

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.valterex.sanskriti.MainActivity
import com.valterex.sanskriti.R
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

class ImageCropfile : AppCompatActivity() {

    val logTag: String = "AppDebug"
    val cropRequestCode: Int = 1234
    var urlimagestr: String? = null

    fun startCrop(uri:Uri){

        // The crop is square (1:1) with guidelines shown, and the cropper answers through
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
        .setAspectRatio(1,1)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
                .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // Read before checking resultCode because both the success URI and the error come from
            // it. It is null when the crop was cancelled and returned no intent.
            var cropResult: CropImage.ActivityResult? = CropImage.getActivityResult(result)

            if (resultCode == RESULT_OK) {
                this.finish()

                // The channel call is null-safe, so when channel is unset the activity still
                // closes but nothing reaches Flutter.
                MainActivity.channel?.invokeMethod("cropimage", cropResult?.uri.toString())


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e(logTag, "Crop error: ${cropResult?.error}")


            } else if ( (result == null) && (resultCode == RESULT_CANCELED)) {
                this.finish()

                MainActivity.channel?.invokeMethod("back", urlimagestr.toString())

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cropping)

        Log.i("","to profile pic ====== "+intent.getStringExtra("urlimage"))

        // Kept in a field so the cancel branch can hand the same string back to Flutter.
        urlimagestr = intent.getStringExtra("urlimage")

        var uri = Uri.parse(urlimagestr)

        startCrop(uri)

    }

}
