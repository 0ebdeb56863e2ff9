/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.users;

/** Names one user setting of a notificator type. */
public record NotificatorPropertyKey(String notificatorType, String key) {
}
