/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

public interface SBuildType {
    SProject getProject();

    String getName();
}
