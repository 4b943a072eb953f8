/*
 * Runs a camera screen that shows a live back-camera preview beside a satellite map of the
 * device's position, and saves each photo combined with a map snapshot and location text to the
 * gallery. Startup first reads a remote update config. A newer required version keeps the user
 * inside download and install dialogs; otherwise continueStartupFlow requests camera and location
 * access, then starts CameraX and fused location updates. Each fix flows through
 * updateCurrentLocation into currentLocation, the marker and the label, and a capture needs both
 * imageCapture and currentLocation. Boolean flags keep onResume and the permission callback from
 * starting work or showing dialogs twice.
 */
package com.example.gpsmapcamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import java.io.File
import java.util.concurrent.Executor

/**
 * All state lives on the main thread; the lateinit views are bound in onCreate before any other
 * method reads them.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var previewView: PreviewView
    private lateinit var captureButton: FloatingActionButton
    private lateinit var galleryButton: MaterialButton
    private lateinit var statusText: TextView
    private lateinit var locationText: TextView
    private lateinit var mapView: MapView

    /**
     * Stays null until the camera provider listener builds the use case, and
     * capturePhotoWithMapOverlay refuses to shoot while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private var locationMarker: Marker? = null
    private var labelTilesOverlay: TilesOverlay? = null
    /**
     * Latest fix, or null before the first one; a capture is refused until it is set.
     */
    private var currentLocation: Location? = null
    private var labelTileProvider: MapTileProviderBasic? = null
    /**
     * Set once continueStartupFlow runs, so onResume does not start camera or location while the
     * update check is still pending.
     */
    private var startupContinued = false
    /**
     * Prevents rebinding the camera on every onResume; it goes back to false only when binding
     * throws.
     */
    private var cameraStarted = false
    /**
     * Limits the battery and background-data dialogs to one showing per activity instance.
     */
    private var systemDialogsShown = false
    /**
     * Ensures the permission intro dialog is offered at most once.
     */
    private var askedForAccess = false
    /**
     * Stops onResume from stacking a resume-install dialog over an update dialog that is already
     * on screen.
     */
    private var updateDialogVisible = false
    /**
     * Downloaded APK kept so that returning from settings, or resuming the activity, can offer
     * installation again.
     */
    private var pendingUpdateFile: File? = null
    /**
     * URI of the last photo saved this session; the gallery button tries it before querying
     * MediaStore.
     */
    private var lastSavedImageUri: Uri? = null

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    private val uiExecutor: Executor by lazy {
        ContextCompat.getMainExecutor(this)
    }

    /**
     * Asks for high-accuracy fixes about every 4 s, accepting them as often as every 2 s when they
     * arrive sooner.
     */
    private val locationRequest: LocationRequest by lazy {
        LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4_000L)
            .setMinUpdateIntervalMillis(2_000L)
            .build()
    }

    /**
     * Forwards only the newest location of each delivered batch.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let(::updateCurrentLocation)
        }
    }

    /**
     * A permission counts as granted if this result grants it or it is already held, and location
     * accepts either fine or coarse. On denial the user is sent to app settings instead of being
     * prompted again.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val cameraGranted =
            result[Manifest.permission.CAMERA] == true || hasPermission(Manifest.permission.CAMERA)
        val locationGranted =
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

        if (cameraGranted && locationGranted) {
            statusText.text = getString(R.string.status_permissions_granted)
            startCameraIfPossible()
            startLocationUpdatesIfPossible()
            maybeShowSystemSettingsDialogs()
        } else {
            statusText.text = getString(R.string.status_camera_location_required)
            showAppSettingsDialog()
        }
    }

    /**
     * Runs when the user comes back from the unknown-sources screen. It does nothing if no APK is
     * pending; otherwise it re-checks the install permission and either installs or reopens the
     * dialog, looping until access is given or the user exits.
     */
    private val unknownAppsSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val apkFile = pendingUpdateFile ?: return@registerForActivityResult
        if (AppUpdateManager.canRequestPackageInstalls(this)) {
            launchApkInstaller(apkFile)
        } else {
            toast(getString(R.string.toast_install_permission_required))
            showUnknownAppsDialog(apkFile)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The osmdroid configuration is loaded before setContentView inflates the MapView. The
        // package name is used as the user agent for tile requests.
        Configuration.getInstance().load(
            applicationContext,
            getSharedPreferences("osmdroid", MODE_PRIVATE)
        )
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)

        previewView = findViewById(R.id.previewView)
        captureButton = findViewById(R.id.captureButton)
        galleryButton = findViewById(R.id.galleryButton)
        statusText = findViewById(R.id.statusText)
        locationText = findViewById(R.id.locationText)
        mapView = findViewById(R.id.mapView)

        setupMap()

        captureButton.setOnClickListener { capturePhotoWithMapOverlay() }
        galleryButton.setOnClickListener { openSavedPhotos() }

        // Camera and location stay idle until this check finishes and calls continueStartupFlow.
        checkForStartupUpdate()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // A pending update takes precedence. Otherwise camera and location restart only after
        // startup has continued and permissions are held, which covers permissions granted from
        // the settings screen.
        when {
            pendingUpdateFile != null && !updateDialogVisible -> showResumeInstallDialog()
            startupContinued && hasCorePermissions() -> {
                startCameraIfPossible()
                startLocationUpdatesIfPossible()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // Updates stop on pause and are requested again in onResume; any exception here is
        // swallowed so pausing cannot fail.
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        mapView.onDetach()
        super.onDestroy()
    }

    /**
     * The capture button stays disabled during the check. A failed fetch becomes null through
     * getOrNull, so startup continues. Only a required version with a higher code blocks the app.
     * Example: installed 5, remote 6 with required true shows the dialog; remote 6 with required
     * false, or remote 5, continues normally.
     */
    private fun checkForStartupUpdate() {
        statusText.text = getString(R.string.status_checking_update)
        captureButton.isEnabled = false
        lifecycleScope.launch {
            val updateInfo = runCatching {
                AppUpdateManager.fetchRemoteUpdateInfo(BuildConfig.UPDATE_CONFIG_URL)
            }.getOrNull()

            val currentVersionCode = AppUpdateManager.getInstalledVersionCode(this@MainActivity)
            if (updateInfo != null && updateInfo.versionCode > currentVersionCode && updateInfo.required) {
                showRequiredUpdateDialog(updateInfo)
            } else {
                continueStartupFlow()
            }
        }
    }

    private fun continueStartupFlow() {
        // Guard so permission and camera start-up run at most once per activity instance.
        if (startupContinued) return
        startupContinued = true
        captureButton.isEnabled = true
        // With camera and location already held, everything starts immediately; otherwise the
        // intro dialog explains the request before the system prompt.
        when {
            hasCorePermissions() -> {
                startCameraIfPossible()
                startLocationUpdatesIfPossible()
                maybeShowSystemSettingsDialogs()
            }
            !askedForAccess -> {
                askedForAccess = true
                showPermissionIntroDialog()
            }
        }
    }

    /**
     * The dialog is not cancelable, so the only ways out are updating or finishAffinity. The
     * dismiss listener also clears updateDialogVisible because a button press dismisses the
     * dialog.
     */
    private fun showRequiredUpdateDialog(updateInfo: RemoteUpdateInfo) {
        updateDialogVisible = true
        statusText.text = getString(R.string.status_update_required, updateInfo.versionName)
        captureButton.isEnabled = false

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_required_title, updateInfo.versionName))
            .setMessage(updateInfo.message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_now_button) { _, _ ->
                updateDialogVisible = false
                downloadAndInstallUpdate(updateInfo)
            }
            .setNegativeButton(R.string.exit_app_button) { _, _ ->
                updateDialogVisible = false
                finishAffinity()
            }
            .setOnDismissListener {
                updateDialogVisible = false
            }
            .show()
    }

    /**
     * On success the file is stored in pendingUpdateFile before prompting, so a later resume can
     * offer it again. On failure the error is shown and the required dialog reopens, letting the
     * user retry or exit.
     */
    private fun downloadAndInstallUpdate(updateInfo: RemoteUpdateInfo) {
        statusText.text = getString(R.string.status_downloading_update)
        captureButton.isEnabled = false

        lifecycleScope.launch {
            runCatching {
                AppUpdateManager.downloadApk(this@MainActivity, updateInfo.apkUrl, updateInfo.fileName)
            }.onSuccess { apkFile ->
                pendingUpdateFile = apkFile
                promptInstallDownloadedApk(apkFile, updateInfo)
            }.onFailure { throwable ->
                statusText.text = getString(R.string.status_update_download_failed)
                toast(
                    getString(
                        R.string.toast_update_download_failed,
                        throwable.localizedMessage ?: getString(R.string.unknown_error)
                    )
                )
                showRequiredUpdateDialog(updateInfo)
            }
        }
    }

    /**
     * The install permission is checked at click time, because it may have changed since the
     * download began.
     */
    private fun promptInstallDownloadedApk(apkFile: File, updateInfo: RemoteUpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle(R.string.install_update_title)
            .setMessage(getString(R.string.install_update_message, updateInfo.versionName))
            .setCancelable(false)
            .setPositiveButton(R.string.install_button) { _, _ ->
                if (AppUpdateManager.canRequestPackageInstalls(this)) {
                    launchApkInstaller(apkFile)
                } else {
                    showUnknownAppsDialog(apkFile)
                }
            }
            .setNegativeButton(R.string.exit_app_button) { _, _ ->
                finishAffinity()
            }
            .show()
    }

    /**
     * Records the file so the settings launcher callback knows what to install when the user
     * returns.
     */
    private fun showUnknownAppsDialog(apkFile: File) {
        pendingUpdateFile = apkFile
        updateDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle(R.string.unknown_apps_title)
            .setMessage(R.string.unknown_apps_message)
            .setCancelable(false)
            .setPositiveButton(R.string.open_settings_button) { _, _ ->
                updateDialogVisible = false
                // Launched through the result launcher so that returning from settings triggers
                // the permission re-check.
                unknownAppsSettingsLauncher.launch(AppUpdateManager.createUnknownAppsSettingsIntent(this))
            }
            .setNegativeButton(R.string.exit_app_button) { _, _ ->
                finishAffinity()
            }
            .show()
    }

    /**
     * Failures from starting the installer are caught and shown. pendingUpdateFile is left set, so
     * the next onResume offers installation again.
     */
    private fun launchApkInstaller(apkFile: File) {
        statusText.text = getString(R.string.status_launching_installer)
        runCatching {
            startActivity(AppUpdateManager.createInstallIntent(this, apkFile))
        }.onFailure { throwable ->
            statusText.text = getString(R.string.status_update_install_failed)
            toast(
                getString(
                    R.string.toast_update_install_failed,
                    throwable.localizedMessage ?: getString(R.string.unknown_error)
                )
            )
        }
    }

    /**
     * Returns silently when no APK is pending. It uses the same permission branch as the first
     * install prompt.
     */
    private fun showResumeInstallDialog() {
        val apkFile = pendingUpdateFile ?: return
        updateDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle(R.string.install_update_title)
            .setMessage(R.string.resume_install_message)
            .setCancelable(false)
            .setPositiveButton(R.string.install_button) { _, _ ->
                updateDialogVisible = false
                if (AppUpdateManager.canRequestPackageInstalls(this)) {
                    launchApkInstaller(apkFile)
                } else {
                    showUnknownAppsDialog(apkFile)
                }
            }
            .setNegativeButton(R.string.exit_app_button) { _, _ ->
                updateDialogVisible = false
                finishAffinity()
            }
            .setOnDismissListener {
                updateDialogVisible = false
            }
            .show()
    }

    /**
     * Satellite imagery is the base layer, with zoom limited to 3–19 and touch and zoom controls
     * off. The map starts at zoom 18 on a fixed center until the first fix moves it.
     */
    private fun setupMap() {
        mapView.setTileSource(ArcGisTileSources.WORLD_IMAGERY)
        mapView.setMultiTouchControls(false)
        mapView.setBuiltInZoomControls(false)
        mapView.setTilesScaledToDpi(true)
        mapView.setUseDataConnection(true)
        mapView.minZoomLevel = 3.0
        mapView.maxZoomLevel = 19.0
        mapView.controller.setZoom(18.0)
        mapView.controller.setCenter(GeoPoint(14.5995, 120.9842))

        // Place and boundary labels drawn over the satellite imagery
        labelTileProvider = MapTileProviderBasic(
            applicationContext,
            ArcGisTileSources.WORLD_BOUNDARIES_AND_PLACES
        )
        // A transparent loading background keeps label tiles that have not loaded yet from
        // covering the imagery.
        labelTilesOverlay = TilesOverlay(labelTileProvider, this).apply {
            setLoadingBackgroundColor(Color.TRANSPARENT)
        }
        // Labels are added before the marker, so the marker is drawn above them.
        labelTilesOverlay?.let(mapView.overlays::add)

        locationMarker = Marker(mapView).apply {
            // Anchoring at bottom center puts the pin's tip on the coordinate.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = getString(R.string.marker_title)
        }
        mapView.overlays.add(locationMarker)
    }

    /**
     * Cancel leaves the app without permissions. Because askedForAccess and startupContinued are
     * already set, this dialog is not shown again for this activity instance.
     */
    private fun showPermissionIntroDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_dialog_title)
            .setMessage(R.string.permission_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.continue_button) { _, _ ->
                permissionLauncher.launch(requiredPermissions().toTypedArray())
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    /**
     * The background-data dialog is chained through the battery dialog's completion callback, so
     * the two never appear together.
     */
    private fun maybeShowSystemSettingsDialogs() {
        if (systemDialogsShown) return
        systemDialogsShown = true

        maybeShowBatteryDialog {
            maybeShowBackgroundDataDialog()
        }
    }

    /**
     * Skipped when the app is already exempt. Opening settings, choosing later, and cancelling
     * through back or an outside tap all call onComplete.
     */
    private fun maybeShowBatteryDialog(onComplete: () -> Unit) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            onComplete()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.battery_dialog_title)
            .setMessage(R.string.battery_dialog_message)
            .setPositiveButton(R.string.open_settings_button) { _, _ ->
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(intent)
                onComplete()
            }
            .setNegativeButton(R.string.later_button) { _, _ ->
                onComplete()
            }
            .setOnCancelListener {
                onComplete()
            }
            .show()
    }

    /**
     * Reached only from the battery dialog's completion callback.
     */
    private fun maybeShowBackgroundDataDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.background_data_dialog_title)
            .setMessage(R.string.background_data_dialog_message)
            .setPositiveButton(R.string.open_settings_button) { _, _ ->
                val intent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
                // Fall back to the app details screen if the data settings screen is unavailable
                runCatching { startActivity(intent) }.onFailure {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:$packageName"))
                    )
                }
            }
            .setNegativeButton(R.string.later_button, null)
            .show()
    }

    /**
     * After granting permissions in app info, returning to the activity starts camera and location
     * through onResume, because startupContinued is already true.
     */
    private fun showAppSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_needed_title)
            .setMessage(R.string.permission_needed_message)
            .setPositiveButton(R.string.open_app_info_button) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    /**
     * Returns when the camera permission is missing or the camera is already bound.
     */
    private fun startCameraIfPossible() {
        if (!hasPermission(Manifest.permission.CAMERA)) return
        if (cameraStarted) return

        // The listener runs on the main executor, so view reads and status updates happen on the
        // UI thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // Preview and capture both take the display rotation at the moment they are built.
            val previewUseCase = Preview.Builder()
                .setTargetRotation(previewView.display.rotation)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            imageCapture = ImageCapture.Builder()
                .setTargetRotation(previewView.display.rotation)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            try {
                // Clearing earlier bindings first avoids binding the same use cases twice. Binding
                // to this activity's lifecycle lets CameraX start and stop with it.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase,
                    imageCapture
                )
                cameraStarted = true
                statusText.text = getString(R.string.status_camera_ready)
            } catch (error: Exception) {
                cameraStarted = false
                statusText.text = getString(
                    R.string.status_camera_failed,
                    error.localizedMessage ?: getString(R.string.unknown_error)
                )
            }
        }, uiExecutor)
    }

    /**
     * The lint warning is suppressed because hasLocationPermission is checked first.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdatesIfPossible() {
        if (!hasLocationPermission()) return

        // Shows the cached last location, if one exists, before the first fresh update arrives.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            location?.let(::updateCurrentLocation)
        }

        try {
            // Callbacks run on the main looper, so updateCurrentLocation can touch views directly.
            // A SecurityException from a permission revoked after the check only updates the
            // status.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, mainLooper)
        } catch (_: SecurityException) {
            statusText.text = getString(R.string.status_location_missing)
        }
    }

    /**
     * Called for both the cached location and live updates; it stores the fix for captures.
     * Accuracy is truncated to whole meters, so 7.9 becomes 7. Every fix re-centers the map and
     * resets zoom to 18.5.
     */
    private fun updateCurrentLocation(location: Location) {
        currentLocation = location
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        locationText.text = getString(
            R.string.location_format,
            location.latitude,
            location.longitude,
            location.accuracy.toInt()
        )
        statusText.text = getString(R.string.status_gps_locked)
        locationMarker?.position = geoPoint
        mapView.controller.animateTo(geoPoint)
        mapView.controller.setZoom(18.5)
        mapView.invalidate()
    }

    /**
     * Checks the camera first, then the fix. The location taken at click time is the one stamped
     * on the photo, even if a newer fix arrives before saving.
     */
    private fun capturePhotoWithMapOverlay() {
        val imageCapture = this.imageCapture ?: run {
            toast(getString(R.string.toast_camera_not_ready))
            return
        }

        val location = currentLocation ?: run {
            toast(getString(R.string.toast_waiting_gps))
            return
        }

        statusText.text = getString(R.string.status_capturing)
        val tempFile = File(cacheDir, "capture_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(tempFile).build()
        // Rotation is refreshed on each shot so the JPEG follows the current display orientation.
        imageCapture.targetRotation = previewView.display.rotation

        imageCapture.takePicture(
            outputOptions,
            uiExecutor,
            object : ImageCapture.OnImageSavedCallback {
                // Runs on uiExecutor, the main thread, which is where the map view must be drawn.
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    val mapBitmap = captureMapSnapshot(location)
                    finishProcessingPhoto(tempFile, mapBitmap, location)
                }

                override fun onError(exception: ImageCaptureException) {
                    statusText.text = getString(R.string.status_capture_failed)
                    toast(
                        getString(
                            R.string.toast_capture_failed,
                            exception.message ?: getString(R.string.unknown_error)
                        )
                    )
                }
            }
        )
    }

    /**
     * Returns null when the map has no size yet or drawing throws, and finishProcessingPhoto then
     * builds a fallback. With scale 3, a 400×300 view draws into a 1200×900 bitmap, because the
     * scaled canvas lets the view draw in its own coordinates at triple density. The map is
     * re-centered on the photo's location before drawing.
     */
    private fun captureMapSnapshot(location: Location): Bitmap? {
        if (mapView.width <= 0 || mapView.height <= 0) return null

        return runCatching {
            // Render the map at a higher resolution for a sharper overlay
            val scale = 3
            val bitmap = Bitmap.createBitmap(
                mapView.width * scale,
                mapView.height * scale,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.scale(scale.toFloat(), scale.toFloat())
            locationMarker?.position = GeoPoint(location.latitude, location.longitude)
            mapView.controller.setCenter(GeoPoint(location.latitude, location.longitude))
            mapView.draw(canvas)
            bitmap
        }.getOrNull()
    }

    /**
     * Composition and saving run on the IO dispatcher, and UI updates switch back to Main. A null
     * exact-location result just adds no extra lines. Both bitmaps are recycled after saving, and
     * finally deletes the temp JPEG whatever the outcome.
     */
    private fun finishProcessingPhoto(tempFile: File, mapBitmap: Bitmap?, location: Location) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val mapSnapshot = mapBitmap ?: createFallbackMapBitmap(location)
                val exactLocation = resolveExactLocationOverlay(this@MainActivity, location)
                val finalBitmap = composePhotoWithMapOverlay(
                    tempFile,
                    mapSnapshot,
                    location,
                    exactLocation?.toDisplayLines() ?: emptyList()
                )
                val savedUri = saveBitmapToGallery(this@MainActivity, finalBitmap)

                finalBitmap.recycle()
                mapSnapshot.recycle()

                withContext(Dispatchers.Main) {
                    lastSavedImageUri = savedUri
                    statusText.text = getString(R.string.status_saved)
                    toast(getString(R.string.toast_saved, savedUri.toString()))
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    statusText.text = getString(R.string.status_save_failed)
                    toast(
                        getString(
                            R.string.toast_save_failed,
                            error.localizedMessage ?: getString(R.string.unknown_error)
                        )
                    )
                }
            } finally {
                tempFile.delete()
            }
        }
    }

    /**
     * Storage permission depends on the SDK level: READ_MEDIA_IMAGES from 33,
     * READ_EXTERNAL_STORAGE below it, and WRITE_EXTERNAL_STORAGE only on 28 or lower.
     */
    private fun requiredPermissions(): List<String> {
        return buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.distinct()
    }

    /**
     * Core access is the camera plus either location permission.
     */
    private fun hasCorePermissions(): Boolean {
        return hasPermission(Manifest.permission.CAMERA) && hasLocationPermission()
    }

    private fun hasLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Prefers this session's saved URI, then the newest matching MediaStore row, and finally the
     * whole image collection. The read grant lets the chosen viewer open the content URI, and a
     * failure to start any viewer becomes a toast.
     */
    private fun openSavedPhotos() {
        val targetUri = lastSavedImageUri ?: findMostRecentSavedImageUri()
        val viewIntent = if (targetUri != null) {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(targetUri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }

        runCatching {
            startActivity(Intent.createChooser(viewIntent, getString(R.string.open_gallery_button)))
        }.onFailure { throwable ->
            toast(
                getString(
                    R.string.toast_gallery_open_failed,
                    throwable.localizedMessage ?: getString(R.string.unknown_error)
                )
            )
        }
    }

    /**
     * On Q and later the query matches RELATIVE_PATH exactly, including the trailing slash; older
     * versions match the DATA file path with LIKE. Sorting by DATE_ADDED descending makes the
     * first row the newest. Only _ID is projected, so column 0 is read.
     */
    private fun findMostRecentSavedImageUri(): Uri? {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val relativePath = "${Environment.DIRECTORY_PICTURES}/YakiCameraGps/"
        val selection: String
        val selectionArgs: Array<String>

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = "${MediaStore.Images.Media.RELATIVE_PATH} = ?"
            selectionArgs = arrayOf(relativePath)
        } else {
            selection = "${MediaStore.Images.Media.DATA} LIKE ?"
            selectionArgs = arrayOf("%/Pictures/YakiCameraGps/%")
        }

        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(0)
                return ContentUris.withAppendedId(collection, id)
            }
        }
        // Reached when the query returns null or no rows match; use closes the cursor in both
        // cases.
        return null
    }

    /**
     * Every message uses the long duration.
     */
    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
