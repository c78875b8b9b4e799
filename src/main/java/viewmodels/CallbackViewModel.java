/*
 * Turns the shared Repository client's callback-based sign-in and fetch calls into LiveData. Each
 * method creates a new PublicLiveData, starts the client call with a callback that pushes the
 * Response into it, and returns the LiveData at once. Nothing is stored in the ViewModel, so each
 * call gives a separate LiveData that observers must subscribe to.
 */
package viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import callbacks.ResultCallback;
import livedata.PublicLiveData;
import repository.Repository;
import repository.Response;

public class CallbackViewModel extends ViewModel {
    public LiveData signIn(Context context, String user, String password) {
        PublicLiveData liveData = new PublicLiveData();
        Repository.getInstance().getClient()
                .signIn(context, user, password, new ResultCallback() {
            @Override
            public void onResult(Response calculation) {
                liveData.update(calculation);
            }
        });
        // Returned before the client answers. Observers see a value only after onResult runs.
        return liveData;
    }

    public LiveData fetchDefault() {
        PublicLiveData liveData = new PublicLiveData();
        Repository.getInstance().getClient()
                .fetchDefault(new ResultCallback() {
            @Override
            public void onResult(Response calculation) {
                liveData.update(calculation);
            }
        });
        return liveData;
    }

    /**
     * Works like signIn, but passes the key to the client's keyed fetch.
     */
    public LiveData fetchByKey(Context context, String key) {
        PublicLiveData liveData = new PublicLiveData();
        Repository.getInstance().getClient()
                .fetchByKey(context, key, new ResultCallback() {
            @Override
            public void onResult(Response calculation) {
                liveData.update(calculation);
            }
        });
        return liveData;
    }
}
