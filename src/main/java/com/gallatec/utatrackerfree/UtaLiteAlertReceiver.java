/*
 * Routes alert broadcasts to the Lite alert service.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.alerts.AlertReceiver;

public class UtaLiteAlertReceiver extends AlertReceiver {
    @Override
    protected Class getServiceClass() {
        return UtaLiteAlertService.class;
    }
}
