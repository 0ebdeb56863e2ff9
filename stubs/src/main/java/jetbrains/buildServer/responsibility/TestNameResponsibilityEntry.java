/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.responsibility;

public interface TestNameResponsibilityEntry {
}
