/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.notification;

import java.util.List;

import jetbrains.buildServer.serverSide.UserPropertyInfo;

/** Where a notificator registers itself and the settings that users fill in for it. */
public interface NotificatorRegistry {
    void register(Notificator notificator, List<UserPropertyInfo> userProperties);
}
