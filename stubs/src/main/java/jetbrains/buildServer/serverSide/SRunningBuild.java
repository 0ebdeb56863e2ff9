/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

public interface SRunningBuild {
    SBuildType getBuildType();

    String getBuildNumber();

    String getBuildDescription();

    ShortStatistics getShortStatistics();
}
