package app.net;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Base of the app's API callbacks: a failed call reaches onResponse with a null response, which
 * every subclass checks, so progress dialogs close on network errors too.
 */
public abstract class ApiCallback<T> implements Callback<T> {
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // The Throwable is dropped; subclasses see only a null response.
        onResponse(call, null);
    }
}
