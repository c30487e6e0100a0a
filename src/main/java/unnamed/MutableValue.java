package unnamed;

import androidx.lifecycle.MutableLiveData;

/**
 * A value that lifecycle owners observe (MutableLiveData).
 */
public class MutableValue<T> extends MutableLiveData<T> {
}
