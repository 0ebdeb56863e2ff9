/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.notification;

import java.util.List;

import jetbrains.buildServer.serverSide.UserPropertyInfo;

public interface NotificatorRegistry {
    void register(Notificator notificator, List<UserPropertyInfo> userProperties);
}
