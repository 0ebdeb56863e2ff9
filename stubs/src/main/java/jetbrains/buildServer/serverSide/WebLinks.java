/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

/** Makes links to the TeamCity web pages. */
public interface WebLinks {
    String getViewResultsUrl(SRunningBuild build);
}
