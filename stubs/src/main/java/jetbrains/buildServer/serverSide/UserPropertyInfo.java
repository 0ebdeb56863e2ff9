/** Stand-in for TeamCity's server API, which no registry serves: only what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

/** A setting that users fill in on their notifier profile: its key and the label they see. */
public class UserPropertyInfo {
    private final String key;
    private final String name;

    public UserPropertyInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
