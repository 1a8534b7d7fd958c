package ro.velrelor.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * Receiver gol de device administrator, folosit pentru modul kiosk.
 */
public class KioskAdmin extends DeviceAdminReceiver {}
