package unnamed;

import androidx.lifecycle.LiveData;

public class ObservableLiveData<T> extends LiveData<T> {
    public ObservableLiveData() {
    }

    @Override
    public void l(T value) {
        super.l(value);
    }

    @Override
    public void n(T value) {
        super.n(value);
    }
}
