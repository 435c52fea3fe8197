package loader;

/** Stand-in for AndroidX LoaderManager, the base of LoaderManagerImpl. */
public abstract class BaseLoaderManager {
}
