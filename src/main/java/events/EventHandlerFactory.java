/*
 * Builds an EventHandler from the account name, source class, key provider and PersonFragment
 * passed to create.
 */
package events;

public interface EventHandlerFactory {
  EventHandler create(
      String accountName,
      Class sourceClass,
      DatabaseKeyProvider databaseKeyProvider,
      PersonFragment personFragment);
}
