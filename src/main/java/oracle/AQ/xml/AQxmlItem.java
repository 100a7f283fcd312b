/*
 * Holds a named value as a type name plus text, so that it can travel in XML. The constructor
 * derives the type from the Java class of the value and stores its string form; byte arrays are
 * stored as hex. getValue parses the text back into an object of that type.
 */
package oracle.AQ.xml;

import java.util.HexFormat;

import oracle.jdbc.util.RepConversion;

/**
 * A typed value: a JMS property, a map entry or a stream element. Types: string, boolean, byte,
 * short, char, int, long, float, double, bytes (written in hex).
 */
public class AQxmlItem
{
   String name;
   /**
    * Used when the XML of an item gives no type element.
    */
   String type = "string";
   String value;

   public AQxmlItem()
   {
   }

   public AQxmlItem(String name, Object value)
   {
      this.name = name;
      if (value instanceof byte[])
      {
         this.type = "bytes";
         this.value = RepConversion.bArray2String((byte[]) value);
      }
      else
      {
         // The type is the lower-cased simple class name, with integer and character shortened: an
         // Integer 5 gives type int and value "5", a Character gives char, a Long gives long.
         if (value != null && !(value instanceof String))
            this.type = value.getClass().getSimpleName().toLowerCase()
                        .replace("integer", "int").replace("character", "char");
         this.value = (value == null) ? null : value.toString();
      }
   }

   /** The value as an object of its type. */
   public Object getValue() throws AQxmlException
   {
      try
      {
         // A null value comes back as null, whatever the type.
         if (value == null || type.equals("string")) return value;
         if (type.equals("boolean")) return Boolean.valueOf(value.trim());
         if (type.equals("byte")) return Byte.valueOf(value.trim());
         if (type.equals("short")) return Short.valueOf(value.trim());
         // Only the first character is kept, with no trimming.
         if (type.equals("char")) return Character.valueOf(value.charAt(0));
         if (type.equals("int")) return Integer.valueOf(value.trim());
         if (type.equals("long")) return Long.valueOf(value.trim());
         if (type.equals("float")) return Float.valueOf(value.trim());
         if (type.equals("double")) return Double.valueOf(value.trim());
         if (type.equals("bytes")) return HexFormat.of().parseHex(value.trim());
      }
      catch (IllegalArgumentException ex)
      {
         // Bad numbers (NumberFormatException is an IllegalArgumentException) and bad hex both
         // become error 401, with the parse exception as the cause.
         AQxmlError.throwAQEx(401, ex);
      }
      // Reached only for a type that none of the tests above matches.
      AQxmlError.throwAQEx(401, "unknown type " + type + " of " + name);
      return null;
   }
}
