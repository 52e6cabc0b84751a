// Small replacement for the Biscuit image compression library (com.seek.biscuit), written from the app's callers.
package com.seek.biscuit;

/** Result of {@link Biscuit#asyncCompress()}; both methods are called on the main thread. */
public interface CompressListener {
    void onSuccess(String compressedPath);

    void onError(CompressException e);
}
