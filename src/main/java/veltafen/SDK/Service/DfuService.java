/*
 * Firmware-update service built on the DFU library's base service, naming no notification
 * activity.
 */
package veltafen.SDK.Service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    return null;
  }
}
