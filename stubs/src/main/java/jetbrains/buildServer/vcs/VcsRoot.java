/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.vcs;

public interface VcsRoot {
}
