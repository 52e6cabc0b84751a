/*
 * Holds a text LiveData field and exposes it to HistoryFragment through a read-only getter.
 */
package com.dorvazo.ocr_ga.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HistoryViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public LiveData<String> getText() {
        return mText;
    }
}
