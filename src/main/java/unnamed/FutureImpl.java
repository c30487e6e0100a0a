package unnamed;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The future CameraProvider.getInstance returns: forwards to the future it wraps.
 */
public final class FutureImpl<V> extends ForwardingListenableFuture<V> {
    public final ListenableFuture<V> delegate;

    FutureImpl(ListenableFuture<V> delegate) {
        this.delegate = delegate;
    }

    @Override
    protected ListenableFuture<V> delegate() {
        return delegate;
    }
}
