/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

public interface ShortStatistics {
    int getNewFailedCount();

    int getFailedTestCount();

    int getPassedTestCount();
}
