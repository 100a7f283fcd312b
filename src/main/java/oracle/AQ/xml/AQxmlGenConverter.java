package oracle.AQ.xml;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import oracle.jdbc.util.RepConversion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/********************************************************************/
/* class AQxmlGenConverter                                          */
/* Turns the requests of an envelope into request objects, and     */
/* response objects into an envelope. The subclasses give the       */
/* envelope's namespace.                                            */
/*                                                                  */
/* The XML form follows the classes and their fields: Envelope and  */
/* Body in the envelope namespace; in the Body one element per      */
/* request or response, named after its class without "AQxml" and   */
/* starting in lower case (sendRequest, sendResponse,               */
/* streamsStartApplyRequest), and in it one element per field,      */
/* named after the field. Numbers and text are the element's text, */
/* byte arrays are hex; an object field holds the elements of its   */
/* fields; a list holds one element per item, named after the       */
/* item's class (messageList: jmsTextMessage, rawMessage,           */
/* adtMessage, ...), and a list of texts repeats the field's       */
/* element; a body node is the element's one child element. A      */
/* failed request gives a Fault in the envelope namespace.          */
/* Responses are in the namespace of the access schema.             */
/********************************************************************/
abstract class AQxmlGenConverter implements Cloneable
{
   static final String ACCESS_NS = "http://ns.oracle.com/AQ/schemas/access";

   abstract String getNamespace();

   /** Requests are read by their element names; there is no schema to load. */
   Object getSchemaObject()
   {
      return null;
   }

   AQxmlGenConverter cloneConverter() throws AQxmlException
   {
      try
      {
         return (AQxmlGenConverter) clone();
      }
      catch (CloneNotSupportedException cl_ex)
      {
         AQxmlError.throwAQEx(401, cl_ex);
      }
      return null;
   }

   /** The requests in the Body of the envelope, in their order. */
   AQxmlDocument[] toAQxmlDocuments(Document dom) throws AQxmlException
   {
      Element envelope = dom.getDocumentElement();
      Element body = null;
      Vector docs = new Vector();

      for (Node node = envelope.getFirstChild(); node != null; node = node.getNextSibling())
         if ((node instanceof Element) && "Body".equals(node.getLocalName()) &&
             getNamespace().equals(node.getNamespaceURI()))
            body = (Element) node;
      if (!"Envelope".equals(envelope.getLocalName()) || (body == null))
         AQxmlError.throwAQEx(401, "no Envelope with a Body");

      for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling())
         if (node instanceof Element)
            docs.addElement(readObject((Element) node, AQxmlClientRequest.class));

      AQxmlDocument[] ret_docs = new AQxmlDocument[docs.size()];
      docs.copyInto(ret_docs);
      return ret_docs;
   }

   /** The responses as the Body of an envelope, the root of resp_doc. */
   void toDOMDocument(AQxmlDocument[] docs, Document resp_doc) throws AQxmlException
   {
      Element envelope = resp_doc.createElementNS(getNamespace(), "Envelope");
      Element body = resp_doc.createElementNS(getNamespace(), "Body");
      Element resp = null;

      resp_doc.appendChild(envelope);
      envelope.appendChild(body);
      for (int i = 0; i < docs.length; i++)
      {
         if (docs[i] == null)
            continue;
         if (docs[i] instanceof AQxmlFault)
            resp = resp_doc.createElementNS(getNamespace(), "Fault");
         else
            resp = resp_doc.createElementNS(ACCESS_NS, elementName(docs[i].getClass()));
         body.appendChild(resp);
         writeFields(docs[i], resp);
      }
   }

   static String elementName(Class cls)
   {
      String name = cls.getSimpleName();
      if (name.startsWith("AQxml"))
         name = name.substring(5);
      return Character.toLowerCase(name.charAt(0)) + name.substring(1);
   }

   /** An object of the class that the element names, which must be a kind of base. */
   Object readObject(Element elem, Class base) throws AQxmlException
   {
      String name = elem.getLocalName();
      String cls_name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      Class cls = null;

      try
      {
         cls = Class.forName("oracle.AQ.xml.AQxml" + cls_name);
      }
      catch (ClassNotFoundException cl_ex)
      {
         try
         {
            cls = Class.forName("oracle.AQ.xml." + cls_name);
         }
         catch (ClassNotFoundException cl_ex2)
         {
         }
      }
      if ((cls == null) || !base.isAssignableFrom(cls) ||
          Modifier.isAbstract(cls.getModifiers()))
         AQxmlError.throwAQEx(401, "unknown element " + name);
      return readFields(newObject(cls), elem);
   }

   static Object newObject(Class cls) throws AQxmlException
   {
      try
      {
         return cls.getConstructor().newInstance();
      }
      catch (ReflectiveOperationException refl_ex)
      {
         AQxmlError.throwAQEx(401, refl_ex);
      }
      return null;
   }

   /** Sets the fields of obj that the child elements name. */
   Object readFields(Object obj, Element elem) throws AQxmlException
   {
      for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (!(node instanceof Element))
            continue;
         Field field = null;
         for (Class cls = obj.getClass(); (field == null) && (cls != null);
              cls = cls.getSuperclass())
         {
            try
            {
               field = cls.getDeclaredField(node.getLocalName());
               if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0)
                  field = null;
            }
            catch (NoSuchFieldException fld_ex)
            {
            }
         }
         if (field == null)
            AQxmlError.throwAQEx(401, "unknown element " + node.getLocalName() +
                                      " in " + elem.getLocalName());
         try
         {
            field.set(obj, readValue(field, (Element) node));
         }
         catch (IllegalAccessException acc_ex)
         {
            AQxmlError.throwAQEx(401, acc_ex);
         }
      }
      return obj;
   }

   Object readValue(Field field, Element elem) throws AQxmlException
   {
      Class type = field.getType();
      String text = elem.getTextContent();
      Vector items = new Vector();

      try
      {
         if (type == String.class)
            return text;
         if (type == int.class)
            return Integer.valueOf(text.trim());
         if ((type == boolean.class) || (type == Boolean.class))
            return Boolean.valueOf(text.trim());
         if (type == byte[].class)
            return HexFormat.of().parseHex(text.trim());
      }
      catch (IllegalArgumentException arg_ex)
      {
         AQxmlError.throwAQEx(401, "invalid value of " + field.getName() + ": " + text);
      }
      for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (!(node instanceof Element))
            continue;
         if (type == Node.class)
            return node;
         if (type == Vector.class)
            items.addElement(readObject((Element) node, (Class)
               ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]));
         else if (type.isArray())
            items.addElement(readFields(newObject(type.getComponentType()), (Element) node));
      }
      if (type == Vector.class)
         return items;
      if (type.isArray())
         return items.toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
      if (type == Node.class)
         AQxmlError.throwAQEx(401, "no body element in " + elem.getLocalName());
      return readFields(newObject(type), elem);
   }

   /** Appends one element per field of obj that has a value. */
   void writeFields(Object obj, Element elem) throws AQxmlException
   {
      Vector classes = new Vector();

      for (Class cls = obj.getClass(); cls != Object.class; cls = cls.getSuperclass())
         classes.insertElementAt(cls, 0);
      for (int i = 0; i < classes.size(); i++)
      {
         Field[] fields = ((Class) classes.elementAt(i)).getDeclaredFields();
         for (int j = 0; j < fields.length; j++)
         {
            Object value = null;
            if ((fields[j].getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0)
               continue;
            try
            {
               value = fields[j].get(obj);
            }
            catch (IllegalAccessException acc_ex)
            {
               AQxmlError.throwAQEx(401, acc_ex);
            }
            if (value instanceof Vector)
            {
               Element list = null;
               for (int k = 0; k < ((Vector) value).size(); k++)
               {
                  Object item = ((Vector) value).elementAt(k);
                  if (item instanceof String)
                     writeValue(elem, fields[j].getName(), item);
                  else
                  {
                     if (list == null)
                        list = appendElement(elem, fields[j].getName());
                     writeFields(item, appendElement(list, elementName(item.getClass())));
                  }
               }
            }
            else if (value != null)
               writeValue(elem, fields[j].getName(), value);
         }
      }
   }

   void writeValue(Element parent, String name, Object value) throws AQxmlException
   {
      Element elem = appendElement(parent, name);
      Document doc = elem.getOwnerDocument();

      if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean))
         elem.appendChild(doc.createTextNode(value.toString()));
      else if (value instanceof byte[])
         elem.appendChild(doc.createTextNode(RepConversion.bArray2String((byte[]) value)));
      else if (value instanceof Date)
         elem.appendChild(doc.createTextNode(((Date) value).toInstant().toString()));
      else if (value instanceof Node)
         elem.appendChild((((Node) value).getOwnerDocument() == doc) ? (Node) value
                          : doc.importNode((Node) value, true));
      else
         writeFields(value, elem);
   }

   static Element appendElement(Element parent, String name)
   {
      Element elem = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
      parent.appendChild(elem);
      return elem;
   }
}
