// Stand-in for the image cropper library, which is not served: a small working replacement with
// the members ImageCropfile calls. Its screen shows the image and crops it for real.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** Null when the crop screen returned no intent, as on cancel. */
    fun getActivityResult(data: Intent?) =
            data?.let { ActivityResult(it.getParcelableExtra("uri"), it.getSerializableExtra("error") as Exception?) }

    class ActivityResult(val uri: Uri?, val error: Exception?)

    class ActivityBuilder(private val uri: Uri) {
        private var aspectX = 1
        private var aspectY = 1

        /** The crop screen draws no guidelines. */
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setAspectRatio(x: Int, y: Int) = apply { aspectX = x; aspectY = y }

        /** A rectangle is the only shape the crop screen cuts. */
        fun setCropShape(shape: CropImageView.CropShape) = this

        fun start(activity: Activity) {
            val intent = Intent(activity, CropActivity::class.java).setData(uri)
            intent.putExtra("aspectX", aspectX).putExtra("aspectY", aspectY)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}

/** Names the options that ImageCropfile passes. */
class CropImageView {
    enum class Guidelines { ON }
    enum class CropShape { RECTANGLE }
}

/**
 * Shows the image and a Crop button, which cuts the largest centred area of the aspect ratio,
 * writes it to the cache folder and returns its URI. An unreadable image returns the error.
 */
class CropActivity : Activity() {
    private lateinit var image: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            image = contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Not an image: " + intent.data)
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra("error", e))
            finish()
            return
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(Button(this).apply { text = "Crop"; setOnClickListener { crop() } })
        layout.addView(ImageView(this).apply { setImageBitmap(image) })
        setContentView(layout)
    }

    private fun crop() {
        val aspectX = intent.getIntExtra("aspectX", 1)
        val aspectY = intent.getIntExtra("aspectY", 1)
        // Always the centred area; the library lets the user move and resize the crop window.
        val width = minOf(image.width, image.height * aspectX / aspectY)
        val height = width * aspectY / aspectX
        val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
        val file = File(cacheDir, "cropped_" + System.currentTimeMillis() + ".png")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().putExtra("uri", Uri.fromFile(file)))
        finish()
    }
}
