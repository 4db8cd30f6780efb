/*
 * A message-fetch service that targets the Lite content provider authority, uses a
 * UtaLiteCardStore and supplies the delete step.
 */
package com.gallatec.utatrackerfree;

import android.content.ContentProviderOperation;

import com.gallatec.transittracker.messages.GetMessagesService;
import com.gallatec.utatrackerfree.provider.UtaLiteProvider;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaLiteGetMessagesService extends GetMessagesService {
    @Override
    protected String getAuthority() {
        return "com.gallatec.utatrackerfree.provider.uta_lite";
    }

    @Override
    protected CardStore createCardStore() {
        return new UtaLiteCardStore();
    }

    @Override
    protected ContentProviderOperation getDeleteOperation() {
        // The delete has no selection, so it targets every row under MESSAGES_URI.
        return ContentProviderOperation.newDelete(UtaLiteProvider.MESSAGES_URI).build();
    }
}
