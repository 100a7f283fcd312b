/*
 * Holds a message's header as package-visible fields. Fields set by the sender have getter and
 * setter pairs. Fields filled in on receipt (enqueue time, delivery count, redelivered, state)
 * have only setters. The message id is set only through the constructor.
 */
package oracle.AQ.xml;

import java.util.Date;

/**
 * The header of a message. Sent: correlation, priority (lower is dequeued first), delay and
 * expiration in seconds (-1 never), exception queue, sender and recipients. Received besides:
 * message id, enqueue time, delivery count, redelivered flag and state.
 */
public class AQxmlMessageHeader
{
   byte[]       messageId;
   String       correlationID;
   /**
    * A header built with no arguments has priority 1, delay 0 and expiration -1 unless a setter
    * changes them.
    */
   int          priority = 1;
   int          delay = 0;
   int          expiration = -1;
   String       exceptionQueue;
   AQxmlAgent   senderId;
   AQxmlAgent[] recipientList;
   Date         enqueueTime;
   int          deliveryCount;
   boolean      redelivered;
   int          state;

   public AQxmlMessageHeader()
   {
   }

   /**
    * The header keeps the caller's array, not a copy, so later changes to those bytes show here.
    */
   public AQxmlMessageHeader(byte[] messageId)
   {
      this.messageId = messageId;
   }

   public String getCorrelationID()
   {
      return correlationID;
   }

   public void setCorrelationID(String correlationID)
   {
      this.correlationID = correlationID;
   }

   public int getPriority()
   {
      return priority;
   }

   public void setPriority(int priority)
   {
      this.priority = priority;
   }

   public int getDelay()
   {
      return delay;
   }

   public void setDelay(int delay)
   {
      this.delay = delay;
   }

   public int getExpiration()
   {
      return expiration;
   }

   public void setExpiration(int expiration)
   {
      this.expiration = expiration;
   }

   public String getExceptionQueue()
   {
      return exceptionQueue;
   }

   public void setExceptionQueue(String exceptionQueue)
   {
      this.exceptionQueue = exceptionQueue;
   }

   public AQxmlAgent getSenderId()
   {
      return senderId;
   }

   public void setSenderId(AQxmlAgent senderId)
   {
      this.senderId = senderId;
   }

   /**
    * There is no matching setter here. The array itself is returned, so a caller that changes an
    * element changes this header.
    */
   public AQxmlAgent[] getRecipientList()
   {
      return recipientList;
   }

   public void setEnqueueTime(Date enqueueTime)
   {
      this.enqueueTime = enqueueTime;
   }

   public void setDeliveryCount(int deliveryCount)
   {
      this.deliveryCount = deliveryCount;
   }

   public void setRedelivered(boolean redelivered)
   {
      this.redelivered = redelivered;
   }

   public void setState(int state)
   {
      this.state = state;
   }
}
