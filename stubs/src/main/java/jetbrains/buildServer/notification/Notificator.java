/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.notification;

import java.util.Collection;
import java.util.Set;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.TestNameResponsibilityEntry;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.STest;
import jetbrains.buildServer.serverSide.mute.MuteInfo;
import jetbrains.buildServer.tests.TestName;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.vcs.VcsRoot;

public interface Notificator {
    void notifyBuildStarted(SRunningBuild build, Set<SUser> users);

    void notifyBuildSuccessful(SRunningBuild build, Set<SUser> users);

    void notifyBuildFailed(SRunningBuild build, Set<SUser> users);

    void notifyBuildFailedToStart(SRunningBuild build, Set<SUser> users);

    void notifyBuildFailing(SRunningBuild build, Set<SUser> users);

    void notifyBuildProbablyHanging(SRunningBuild build, Set<SUser> users);

    void notifyLabelingFailed(Build build, VcsRoot root, Throwable error, Set<SUser> users);

    void notifyResponsibleChanged(SBuildType buildType, Set<SUser> users);

    void notifyResponsibleChanged(TestNameResponsibilityEntry oldEntry, TestNameResponsibilityEntry newEntry, SProject project, Set<SUser> users);

    void notifyResponsibleChanged(Collection<TestName> testNames, ResponsibilityEntry entry, SProject project, Set<SUser> users);

    void notifyResponsibleAssigned(SBuildType buildType, Set<SUser> users);

    void notifyResponsibleAssigned(TestNameResponsibilityEntry oldEntry, TestNameResponsibilityEntry newEntry, SProject project, Set<SUser> users);

    void notifyResponsibleAssigned(Collection<TestName> testNames, ResponsibilityEntry entry, SProject project, Set<SUser> users);

    void notifyTestsMuted(Collection<STest> tests, MuteInfo muteInfo, Set<SUser> users);

    void notifyTestsUnmuted(Collection<STest> tests, MuteInfo muteInfo, Set<SUser> users);

    String getNotificatorType();

    String getDisplayName();
}
