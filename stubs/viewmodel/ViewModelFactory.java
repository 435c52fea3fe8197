package viewmodel;

import androidx.lifecycle.ViewModel;

/** Stand-in for AndroidX ViewModelProvider.NewInstanceFactory: makes a model with its no-argument constructor. */
public class ViewModelFactory {
    public ViewModel create(Class modelClass) {
        try {
            return (ViewModel) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
