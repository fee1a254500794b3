/*
 * Double-checked lazy initialization: after the first call, a volatile read serves every call
 * without locking, and only the first caller to get inside the lock runs the initializer.
 */
package unnamed;

/**
 * A value computed once, on the first get(), by initializer; get() is synchronized on lock. value
 * holds UninitializedValue.INSTANCE until then, and the initializer is dropped after its run.
 */
public final class LazyHolder {
    public Task initializer;
    public volatile Object value;
    public Object lock;

    public Object get() {
        Object result = this.value;
        if (result != UninitializedValue.INSTANCE) {
            return result;
        }
        synchronized (this.lock) {
            // Read again under the lock, because another thread may have stored the value between
            // the first check and taking the lock; value must start as UninitializedValue.INSTANCE
            // or the initializer never runs.
            result = this.value;
            if (result == UninitializedValue.INSTANCE) {
                result = this.initializer.execute();
                this.value = result;
                this.initializer = null;
            }
            return result;
        }
    }
}
