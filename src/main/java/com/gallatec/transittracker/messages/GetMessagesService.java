/*
 * Downloads the current messages and swaps them into the subclass's content provider as one batch:
 * a delete followed by one insert per message. It then broadcasts inside the app that the stored
 * messages changed. The subclass supplies the authority, the card store whose URI receives the
 * inserts, and the delete operation.
 */
package com.gallatec.transittracker.messages;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.MessagesResponse;

import java.util.ArrayList;

import app.history.CardStore;
import app.model.MessageRecord;
import retrofit2.Response;

/**
 * Fetches the agency's messages and replaces the stored ones in one batch. A failed fetch leaves
 * the stored messages as they were.
 */
public abstract class GetMessagesService extends IntentService {
    public static final String EXTRA_MESSAGE_CHANNELS =
            "com.gallatec.transittracker.messages.GetMessagesService.EXTRA_MESSAGE_CHANNELS";
    /** Sent after the stored messages change; MessagesUpdatedReceiver relays it on the bus. */
    public static final String ACTION_MESSAGES_UPDATED =
            "com.gallatec.transittracker.messages.GetMessagesService.ACTION_MESSAGES_UPDATED";

    public GetMessagesService() {
        super("GetMessagesService");
    }

    protected abstract String getAuthority();

    protected abstract CardStore createCardStore();

    protected abstract ContentProviderOperation getDeleteOperation();

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // execute() blocks, which IntentService allows because onHandleIntent runs off the
            // main thread; a network error throws and is caught below.
            Response<MessagesResponse> response = Api.getMessages(this).execute();
            // Retrofit gives a null body for a non-success HTTP status. Either that or a body that
            // reports failure stops here, before anything is deleted.
            if (response.body() == null || !response.body().isSuccess()) {
                return;
            }
            CardStore store = createCardStore();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The delete is placed first in the batch so it runs before the inserts of the fresh
            // messages.
            operations.add(getDeleteOperation());
            for (MessageRecord message : response.body().getMessages()) {
                operations.add(ContentProviderOperation.newInsert(store.getBasicUri())
                        .withValues(message.getValues()).build());
            }
            getContentResolver().applyBatch(getAuthority(), operations);
            // setPackage limits delivery to this app's own receivers.
            sendBroadcast(new Intent(ACTION_MESSAGES_UPDATED).setPackage(getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
