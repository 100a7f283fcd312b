package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a serialised object, resolving its classes through the given class loader.
 */
class AQjmsObjectInputStream extends ObjectInputStream
{
  private ClassLoader loader;

  AQjmsObjectInputStream(InputStream in, ClassLoader loader) throws IOException
  {
    super(in);
    this.loader = loader;
  }

  protected Class<?> resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException
  {
    try
    {
      return Class.forName(desc.getName(), false, loader);
    }
    catch (ClassNotFoundException ex)
    {
      // primitive types and classes only the default loader knows
      return super.resolveClass(desc);
    }
  }
}
