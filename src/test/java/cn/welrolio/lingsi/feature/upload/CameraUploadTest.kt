package cn.welrolio.lingsi.feature.upload

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import cn.welrolio.lingsi.AppScreenTestBase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** The upload page's 拍照: the photo that the camera app saves is uploaded, also when the activity was recreated meanwhile. */
@RunWith(RobolectricTestRunner::class)
class CameraUploadTest : AppScreenTestBase() {
    @Test
    fun aPhotoTakenWhileTheActivityIsRecreatedIsUploaded() {
        container.settings.privacyAccepted.set(true)
        runBlocking { container.session.applyLogin("a@b.c_tok", "a@b.c") }
        val scenario = launch()
        settleUntil { shows("拍照") }
        click("拍照")
        var asked: IntentForResult? = null
        scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult }
        // The camera app writes the photo where the app asked (a file of the app's staging folder).
        val output = asked!!.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(File(container.app.cacheDir, "staging"), output.lastPathSegment!!).writeText("jpeg")
        // The camera app is in front while the device turns.
        scenario.recreate()
        scenario.onActivity { it.activityResultRegistry.dispatchResult(asked!!.requestCode, Activity.RESULT_OK, null) }
        settleUntil { calls("POST /img/upload") == 1 }
    }
}
