/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.users;

public interface SUser {
    String getPropertyValue(NotificatorPropertyKey key);
}
