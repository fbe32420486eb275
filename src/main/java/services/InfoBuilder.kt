/*
 * Gathers the application, device and runtime descriptions once, when the object is built, and
 * serves them as protobuf messages. The two disable switches change only what the getters return,
 * which becomes the default, empty instance. The capture itself still happens at construction.
 * Once a switch is set, nothing shown turns it back off.
 */
package services

import android.content.Context
import android.os.Build
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.RuntimeInfo
import util.LibraryInfoProvider

/**
 * The library, application, device and runtime info that each message carries. Device and
 * application capture can be turned off, and then their info is left empty.
 */
class InfoBuilder(context: Context) {
    /**
     * Built at construction from the package manager. versionName may be null, so it becomes an
     * empty string, because protobuf setters reject null.
     */
    private val capturedApplicationInfo: ApplicationInfo = ApplicationInfo.newBuilder().apply {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        name = context.applicationInfo.loadLabel(context.packageManager).toString()
        identifier = context.packageName
        version = packageInfo.versionName.orEmpty()
    }.build()

    /**
     * Null Build fields become empty strings for the same reason. The platform text always starts
     * with "Android ".
     */
    private val capturedDeviceInfo: DeviceInfo = DeviceInfo.newBuilder()
        .setModel(Build.MODEL.orEmpty())
        .setManufacturer(Build.MANUFACTURER.orEmpty())
        .setPlatform("Android ${Build.VERSION.RELEASE}")
        .build()

    /**
     * Volatile so that a disable call on one thread is seen by getters on other threads. Both
     * flags only ever go from false to true.
     */
    @Volatile
    private var deviceCaptureDisabled = false

    @Volatile
    private var applicationCaptureDisabled = false

    private val capturedRuntimeInfo: RuntimeInfo =
        RuntimeInfo.newBuilder().setName("android").setVersion(Build.VERSION.SDK_INT.toString()).build()

    /**
     * Reads the shared library info on each call rather than caching it here.
     */
    fun libraryInfo(): LibraryInfo = LibraryInfoProvider.libraryInfo

    fun applicationInfo(): ApplicationInfo =
        if (applicationCaptureDisabled) ApplicationInfo.getDefaultInstance() else capturedApplicationInfo

    fun deviceInfo(): DeviceInfo = if (deviceCaptureDisabled) DeviceInfo.getDefaultInstance() else capturedDeviceInfo

    /**
     * Not affected by either switch; the runtime info is always returned as captured.
     */
    fun runtimeInfo(): RuntimeInfo = capturedRuntimeInfo

    fun disableDeviceCapture() {
        deviceCaptureDisabled = true
    }

    fun disableApplicationCapture() {
        applicationCaptureDisabled = true
    }

    fun interface Provider {
        fun create(): InfoBuilder
    }
}
