/*
 * Checks the payment and crop channel calls end to end. pay drives the payment screen and opens
 * the status screen that it leads to. crop opens ImageCropfile, runs the cropper's screen on the
 * request ImageCropfile made, and feeds its result back as Android would.
 */
package com.valterex.sanskriti

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.TextView
import com.billdesk.sdk.PaymentActivity
import com.theartofdev.edmodo.cropper.CropActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.valterex.sanskriti.kalyan_matrimony.ImageCropfile
import com.valterex.sanskriti.kalyan_matrimony.TransactionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaymentAndCropTest : FlutterSide() {

    private fun pay(): TransactionStatus {
        call("payment", "order 42")
        val sdk = next(main, PaymentActivity::class.java)
        // The payment screen reports from onCreate, and the test expects it to be finishing by
        // then.
        assertTrue(sdk.isFinishing)
        return next(sdk, TransactionStatus::class.java)
    }

    private fun statusText(screen: TransactionStatus) = screen.findViewById<TextView>(R.id.status_text).text.toString()

    @Test
    fun paymentStatusIsShownAndReported() {
        // PaymentActivity.answer starts as unpaid, so the first payment shows the failure text.
        val unpaid = pay()
        assertEquals("Payment Transaction is Failed. Please try again later!", statusText(unpaid))

        PaymentActivity.answer = "success"
        val paid = pay()
        assertEquals("Payment Transaction is Completed Successfully.", statusText(paid))
        paid.findViewById<TextView>(R.id.button).performClick()
        // Tapping the button on a paid status reports success to the Flutter side.
        assertEquals("message" to "success", calls.last())
        assertTrue(paid.isFinishing)

        PaymentActivity.answer = "Please Try AGAIN"
        // Any other answer is expected on screen in lower case.
        assertEquals("please try again", statusText(pay()))
    }

    private fun openCrop(file: File): Pair<ImageCropfile, Intent> {
        call("crop", Uri.fromFile(file).toString())
        val cropfile = next(main, ImageCropfile::class.java)
        val started = shadowOf(cropfile).nextStartedActivityForResult
        // The cropper's start uses this code when it starts its screen for a result.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode)
        return cropfile to started.intent
    }

    /** Crops on the cropper's screen and hands its result back to ImageCropfile. */
    private fun crop(file: File): ImageCropfile {
        val (cropfile, request) = openCrop(file)
        val screen = Robolectric.buildActivity(CropActivity::class.java, request).setup().get()
        // An unreadable image makes the cropper finish in onCreate with its error code, so there
        // is nothing to tap.
        if (!screen.isFinishing) tap(screen, "Crop")
        // Passes back whatever result code and intent the cropper screen set.
        shadowOf(cropfile).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return cropfile
    }

    @Test
    fun cropSendsASquareImageAndCancelSendsTheOriginal() {
        val file = File(main.cacheDir, "wide.png")
        // This is a 60 by 30 PNG. With a 1:1 ratio the cropper cuts min(60, 30×1/1) = 30 wide and
        // 30 high, starting at x = 15, y = 0.
        file.outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertTrue(crop(file).isFinishing)
        assertEquals("cropimage", calls.last().first)
        val cropped = File(Uri.parse(calls.last().second as String).path!!).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(30, cropped.width)
        assertEquals(30, cropped.height)

        val (cancelled, request) = openCrop(file)
        // Cancel returns no intent, so getActivityResult gives null, and the original URI is
        // expected back under back.
        shadowOf(cancelled).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("back" to Uri.fromFile(file).toString(), calls.last())
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun unreadableImageLeavesTheCropScreenOpen() {
        val file = File(main.cacheDir, "notes.txt")
        file.writeText("not an image")
        assertFalse(crop(file).isFinishing)
        // No channel call is made on error, and ImageCropfile stays open.
        assertTrue(calls.isEmpty())
    }
}
