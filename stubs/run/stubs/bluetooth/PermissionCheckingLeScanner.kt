// Stand-in for Android 12's rule on BLE scans, which Robolectric's scanner shadow leaves out:
// startScan throws SecurityException unless the app holds BLUETOOTH_SCAN. Runs and tests that need
// the rule name it in @Config(shadows = [PermissionCheckingLeScanner::class]).
package stubs.bluetooth

import android.Manifest
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner

@Implements(BluetoothLeScanner::class)
class PermissionCheckingLeScanner : ShadowBluetoothLeScanner() {
  @Implementation
  override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
    val granted = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
    if (granted != PackageManager.PERMISSION_GRANTED) throw SecurityException("Need android.permission.BLUETOOTH_SCAN")
    super.startScan(filters, settings, callback)
  }
}
