package viewmodel;

import androidx.lifecycle.p0_2;

/** Stand-in for AndroidX ViewModelProvider.NewInstanceFactory: makes a model with its no-argument constructor. */
public class ViewModelFactory {
    public p0_2 create(Class modelClass) {
        try {
            return (p0_2) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
