/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer;

public interface Build {
}
