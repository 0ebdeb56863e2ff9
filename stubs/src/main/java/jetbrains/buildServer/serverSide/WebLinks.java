/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

/**
 * An interface here, so a lambda serves; TeamCity's WebLinks is a class.
 */
public interface WebLinks {
    String getViewResultsUrl(SRunningBuild build);
}
