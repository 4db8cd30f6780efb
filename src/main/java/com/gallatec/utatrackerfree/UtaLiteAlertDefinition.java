/*
 * An alert definition that points alarms at the Lite receiver and service classes and gives each
 * alert a URI made from its index.
 */
package com.gallatec.utatrackerfree;

import android.net.Uri;
import android.os.Parcel;

import com.gallatec.transittracker.alerts.AlertDefinition;

public class UtaLiteAlertDefinition extends AlertDefinition {
    public static final Creator<UtaLiteAlertDefinition> CREATOR = new Creator<UtaLiteAlertDefinition>() {
        @Override
        public UtaLiteAlertDefinition createFromParcel(final Parcel source) {
            return new UtaLiteAlertDefinition(source);
        }

        @Override
        public UtaLiteAlertDefinition[] newArray(final int size) {
            return new UtaLiteAlertDefinition[size];
        }
    };

    /**
     * Leaves every field at the superclass's defaults.
     */
    public UtaLiteAlertDefinition() {}

    public UtaLiteAlertDefinition(Parcel parcel) {
        super(parcel);
    }

    @Override
    public Uri getDataUri() {
        return Uri.parse(String.format("uta_lite_alert://alert/id/%d", index));
    }

    @Override
    protected Class getReceiverClass() {
        return UtaLiteAlertReceiver.class;
    }

    @Override
    protected Class getServiceClass() {
        return UtaLiteAlertService.class;
    }
}
