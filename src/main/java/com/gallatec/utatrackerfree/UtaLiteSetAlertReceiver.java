/*
 * Lets the shared set-alert receiver read and write alerts through UtaLiteAlertDao.
 */
package com.gallatec.utatrackerfree;

import android.content.Context;

import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.SetAlertReceiver;

import utalite.UtaLiteAlertDao;

public class UtaLiteSetAlertReceiver extends SetAlertReceiver {
    @Override
    protected AlertDao getAlertStore(final Context context) {
        return new UtaLiteAlertDao(context);
    }
}
