/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.tests;

public interface TestName {
}
