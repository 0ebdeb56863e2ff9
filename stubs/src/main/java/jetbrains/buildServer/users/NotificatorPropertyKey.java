/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.users;

public record NotificatorPropertyKey(String notificatorType, String key) {
}
