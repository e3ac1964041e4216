/*
 * Keeps a fixed-capacity stack of reusable objects. setSize allocates the backing array and fills
 * it through the subclass's instantiate, allocate pops the most recently freed object, and free
 * pushes one back. Capacity stays fixed until setSize is called again, which discards every pooled
 * object and refills the pool.
 */
package net.braririo.igo.util;

public abstract class ObjectPool<T> {
    private static final int DEFAULT_SIZE = 25;

    private T[] mContents;
    private int mCount;

    public ObjectPool() {
        this(DEFAULT_SIZE);
    }

    @SuppressWarnings("unchecked")
    public ObjectPool(int size) {
        assert(size > 0);
        setSize(size);
    }

    private void fill() {
        for (int i = 0; i < mContents.length; ++i) {
            T obj = instantiate();
            free(obj);
        }
    }

    public final void free(T object) {
        assert(mCount < mContents.length) : "Array exhausted!";
        if (mCount < mContents.length) {
            mContents[mCount] = object;
            ++mCount;
        }
    }

    public abstract T instantiate();

    @SuppressWarnings("unchecked")
    public T allocate() {
        T obj = null;
        // An empty pool yields null, and with assertions enabled the check below fails instead.
        if (mCount > 0) {
            obj = mContents[mCount - 1];
            mContents[mCount - 1] = null;
            --mCount;
        }

        assert(obj != null) : "Allocated too many objects";
        return obj;
    }

    @SuppressWarnings("unchecked")
    public void setSize(int size) {
        mContents = (T[]) new Object[size];
        mCount = 0;
        fill();
    }

    public int size() {
        return mContents.length;
    }
}
