/** Stand-in for TeamCity's server API: what campfireNotifier uses. */
package jetbrains.buildServer.serverSide;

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
