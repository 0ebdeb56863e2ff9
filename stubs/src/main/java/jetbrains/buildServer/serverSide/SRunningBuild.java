/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

public interface SRunningBuild {
    SBuildType getBuildType();

    String getBuildNumber();

    String getBuildDescription();

    ShortStatistics getShortStatistics();
}
