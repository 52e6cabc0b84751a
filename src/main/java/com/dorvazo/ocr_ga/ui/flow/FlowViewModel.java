/*
 * Holds one string in a LiveData, set once in the constructor and exposed read-only to observers
 * through getText.
 */
package com.dorvazo.ocr_ga.ui.flow;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FlowViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FlowViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
