package com.example.gpsmapcamera

import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

// MainActivity against the update server stand-in (stubs/updates), which these tests serve on
// the address the README's test command builds into BuildConfig.UPDATE_CONFIG_URL.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.AnsweringGeocoder::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    private var updateAnswer = CountDownLatch(0)

    @After
    fun stopServer() {
        server?.stop(0)
        AnsweringGeocoder.addresses = emptyList()
    }

    @Test
    fun requiredUpdateIsDownloadedAndHandedToTheInstaller() {
        serveUpdates()
        updateAnswer = CountDownLatch(1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(string(R.string.status_checking_update), activity.text(R.id.statusText))
        assertFalse(activity.findViewById<View>(R.id.captureButton).isEnabled)
        updateAnswer.countDown()

        val updateDialog = awaitDialog(string(R.string.update_required_title, "1.2"))
        assertTrue(updateDialog.message().startsWith("Version 1.2 keeps"))
        assertFalse(activity.findViewById<View>(R.id.captureButton).isEnabled)
        updateDialog.click(BUTTON_POSITIVE)
        assertEquals(string(R.string.status_downloading_update), activity.text(R.id.statusText))

        awaitDialog(string(R.string.install_update_title)).click(BUTTON_POSITIVE)
        awaitDialog(string(R.string.unknown_apps_title)).click(BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // Back from the settings without the right: the unknown-apps dialog again, and no resume dialog on top
        controller.pause()
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        controller.resume()
        awaitDialog(string(R.string.unknown_apps_title)).click(BUTTON_POSITIVE)
        shadowOf(activity).nextStartedActivity

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.example.gpsmapcamera.fileprovider/updates/gpsmapcamera-1.2.apk", installer.dataString)
        assertEquals(File("stubs/updates/gpsmapcamera-1.2.apk").readText(), File(app.cacheDir, "updates/gpsmapcamera-1.2.apk").readText())

        controller.pause().resume()
        assertEquals(string(R.string.resume_install_message), awaitDialog(string(R.string.install_update_title)).message())
    }

    @Test
    fun startupGoesOnWithoutServerOrWithAnOptionalUpdate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitDialog(string(R.string.permission_dialog_title))
        assertTrue(activity.findViewById<View>(R.id.captureButton).isEnabled)

        serveUpdates("update.json" to File("stubs/updates/update.json").readText().replace("true", "false"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitDialog(string(R.string.permission_dialog_title))
    }

    @Test
    fun failedDownloadShowsTheUpdateDialogAgainAndExitCloses() {
        serveUpdates("gpsmapcamera-1.2.apk" to null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = string(R.string.update_required_title, "1.2")
        val firstDialog = awaitDialog(title)
        firstDialog.click(BUTTON_POSITIVE)

        await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"))
        val againDialog = awaitDialog(title)
        assertTrue(againDialog !== firstDialog)
        againDialog.click(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedAccessStartsCameraAndGpsAndCaptureWaitsForBoth() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitDialog(string(R.string.permission_dialog_title))
        activity.findViewById<View>(R.id.captureButton).performClick()
        assertEquals(string(R.string.toast_camera_not_ready), ShadowToast.getTextOfLatestToast())

        answerAccessRequest(activity, granted = true)
        assertEquals(string(R.string.status_permissions_granted), activity.text(R.id.statusText))
        idle()
        assertEquals(string(R.string.status_camera_ready), activity.text(R.id.statusText))
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        activity.findViewById<View>(R.id.captureButton).performClick()
        assertEquals(string(R.string.toast_waiting_gps), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedAccessOffersTheAppSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerAccessRequest(activity, granted = false)
        assertEquals(string(R.string.status_camera_location_required), activity.text(R.id.statusText))
        awaitDialog(string(R.string.permission_needed_title)).click(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun settingsPromptsFollowGrantedAccess() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerAccessRequest(activity, granted = true)
        awaitDialog(string(R.string.battery_dialog_title)).click(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        awaitDialog(string(R.string.background_data_dialog_title)).click(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Already exempt from battery optimisation: straight to the background-data dialog
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitDialog(string(R.string.background_data_dialog_title))
    }

    @Test
    fun gpsFixesMoveTheSatelliteMapUntilPaused() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        answerAccessRequest(activity, granted = true)
        simulateFix(14.583, 120.979)
        assertEquals("14.583000, 120.979000 ±5 m", activity.text(R.id.locationText))
        assertEquals(string(R.string.status_gps_locked), activity.text(R.id.statusText))
        val mapView = activity.findViewById<MapView>(R.id.mapView)
        assertEquals(14.583, mapView.overlays.filterIsInstance<Marker>().single().position.latitude, 1e-5)
        assertEquals(14.583, mapView.mapCenter.latitude, 1e-5)
        assertEquals(120.979, mapView.mapCenter.longitude, 1e-5)
        assertEquals(18.5, mapView.zoomLevelDouble, 1e-9)
        assertTrue(mapView.tileProvider.tileSource === ArcGisTileSources.WORLD_IMAGERY)

        controller.pause()
        simulateFix(15.0, 121.0)
        assertEquals("14.583000, 120.979000 ±5 m", activity.text(R.id.locationText))
        controller.resume()
        simulateFix(15.0, 121.0)
        assertEquals("15.000000, 121.000000 ±5 m", activity.text(R.id.locationText))
    }

    @Test
    fun captureSavesAStampedPhotoThatTheGalleryOpens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerAccessRequest(activity, granted = true)
        activity.findViewById<View>(R.id.galleryButton).performClick()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, chosenIntent(activity).data)
        simulateFix(14.583, 120.979)
        val resolver = shadowOf(activity.contentResolver)
        val savedUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        val savedJpeg = ByteArrayOutputStream()
        resolver.registerOutputStream(savedUri, savedJpeg)

        activity.findViewById<View>(R.id.captureButton).performClick()
        await { activity.text(R.id.statusText) == string(R.string.status_saved) }
        assertEquals(string(R.string.toast_saved, savedUri.toString()), ShadowToast.getTextOfLatestToast())
        @Suppress("DEPRECATION")
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/YakiCameraGps/", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val photo = BitmapFactory.decodeByteArray(savedJpeg.toByteArray(), 0, savedJpeg.size())
        assertEquals(1280 to 960, photo.width to photo.height)
        val panel = photo.getPixel(photo.width - 4, photo.height - 4)
        assertTrue(Color.luminance(panel) < Color.luminance(photo.getPixel(photo.width - 4, 4)) / 2)

        activity.findViewById<View>(R.id.galleryButton).performClick()
        assertEquals(savedUri, chosenIntent(activity).data)
    }

    @Test
    fun addressLinesComeFromTheGeocoderAndNoneWithoutAnAnswer() {
        val location = Location(LocationManager.GPS_PROVIDER)
        assertNull(resolveExactLocationOverlay(app, location))
        AnsweringGeocoder.addresses = listOf(Address(java.util.Locale.US).apply {
            locality = "Manila"
            adminArea = "Metro Manila"
            countryName = "Philippines"
            setAddressLine(0, "Rizal Park, Ermita, Manila")
        })
        assertEquals(
            listOf("Manila, Metro Manila, Philippines", "Rizal Park, Ermita, Manila"),
            resolveExactLocationOverlay(app, location)!!.toDisplayLines()
        )
    }

    @Test
    fun tileSourcesAddressTilesByZoomRowAndColumn() {
        val tile = MapTileIndex.getTileIndex(12, 3421, 1901)
        val services = "https://server.arcgisonline.com/ArcGIS/rest/services"
        assertEquals("$services/World_Imagery/MapServer/tile/12/1901/3421", ArcGisTileSources.WORLD_IMAGERY.getTileURLString(tile))
        assertEquals(
            "$services/Reference/World_Boundaries_and_Places/MapServer/tile/12/1901/3421",
            ArcGisTileSources.WORLD_BOUNDARIES_AND_PLACES.getTileURLString(tile)
        )
    }

    // Answers address lookups with what a test sets, as a phone's geocoder would
    @Implements(Geocoder::class)
    class AnsweringGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = addresses.take(maxResults)

        companion object {
            var addresses: List<Address> = emptyList()

            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }

    // Serves stubs/updates, with some files replaced or (null) missing
    private fun serveUpdates(vararg replaced: Pair<String, String?>) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8099), 0).apply {
            createContext("/") { exchange ->
                updateAnswer.await()
                val name = exchange.requestURI.path.removePrefix("/")
                val served = File("stubs/updates", name).takeIf { it.isFile }?.readText()
                val body = (if (replaced.any { it.first == name }) replaced.toMap()[name] else served)?.toByteArray()
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    private fun answerAccessRequest(activity: MainActivity, granted: Boolean) {
        awaitDialog(string(R.string.permission_dialog_title)).click(BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun awaitDialog(title: String): AlertDialog {
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.title() == title } != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun chosenIntent(activity: Activity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    private fun locationManager() = app.getSystemService(LocationManager::class.java)

    private fun simulateFix(latitude: Double, longitude: Double) {
        shadowOf(locationManager()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        idle()
    }
}
