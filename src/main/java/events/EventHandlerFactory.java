/*
 * Builds an EventHandler from the account name, source class, encoding and transformer passed to
 * create.
 */
package events;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;

public interface EventHandlerFactory {
  EventHandler create(
      String accountName,
      Class sourceClass,
      Encoding encoding,
      Transformer transformer);
}
