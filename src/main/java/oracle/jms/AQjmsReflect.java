package oracle.jms;

/**
 * Access to the class loaders of the running threads.
 */
class AQjmsReflect
{
  static final AQjmsReflect threadReflect = new AQjmsReflect();

  /**
   * The context class loader of the current thread; may be null
   */
  ClassLoader getThreadContextClassLoader()
  {
    return Thread.currentThread().getContextClassLoader();
  }
}
