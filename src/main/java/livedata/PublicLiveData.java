/*
 * LiveData whose update method exposes setValue to outside callers.
 */
package livedata;

import androidx.lifecycle.LiveData;

public class PublicLiveData extends LiveData {

    public void update(Object value) {
        setValue(value);
    }

}
