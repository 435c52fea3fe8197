/*
 * Holds a loader manager's loaders in a sparse collection that lives in a ViewModelStore, and
 * empties that collection when the store clears the view model.
 */
package loader;

import androidx.lifecycle.ViewModel;

import collection.SparseValues;

import errors.Unchecked;

import viewmodel.ViewModelFactory;

public class LoaderViewModel extends ViewModel {

    /**
     * Factory for LoaderViewModels.
     */
    public static final ViewModelFactory FACTORY = new ViewModelFactory();

    public final SparseValues loaders = new SparseValues();

    @Override
    public final void onCleared() {
        SparseValues loaders = this.loaders;
        int size = loaders.size;
        Object[] values = loaders.values;
        // With no entries, the size is reset to zero and clearing ends here.
        if (size <= 0) {
            for (int i = 0; i < size; i++) {
                values[i] = null;
            }
            loaders.size = 0;
            return;
        }
        values[0].getClass();
        Unchecked.fail();
    }
}
