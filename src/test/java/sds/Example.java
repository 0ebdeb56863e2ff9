/*
 * Plays TeamCity's part around the notifier, for both the tests and a command-line run. load wires
 * a parent Spring context that holds the registry and link maker, and then loads the plugin
 * descriptor. The registry's callback receives the settings during that load, so load must run
 * before user can pair values with those settings. build and stats return fixed answers through
 * anonymous implementations.
 */
package sds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import jetbrains.buildServer.notification.NotificatorRegistry;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.ShortStatistics;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.serverSide.WebLinks;
import jetbrains.buildServer.users.NotificatorPropertyKey;
import jetbrains.buildServer.users.SUser;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Does TeamCity's part in a run: loads the plugin, asks for one user's settings on standard input and
 * sends one build event. Arguments: event project configuration number [description | failed newFailed passed]
 */
public class Example {

    /** Makes the results link of a build, as TeamCity's WebLinks does. */
    static final WebLinks LINKS = build -> "http://localhost:8111/viewLog.html?buildTypeId="
            + build.getBuildType().getName() + "&buildNumber=" + build.getBuildNumber();

    /**
     * Example: "failed Web CI 42 3 1 10" has 7 arguments and gives stats(3, 1, 10) with no
     * description, while "successful Web CI 42 fixed" has 5 and gives description "fixed". Any
     * other count gives neither, and fewer than 4 arguments throw.
     */
    public static void main(String[] args) {
        List<UserPropertyInfo> settings = new ArrayList<>();
        // The callback ignores the notificator and keeps only the settings, which are filled
        // before the loop below reads them.
        CampfireNotifier notifier = load((notificator, userProperties) -> settings.addAll(userProperties));
        Scanner in = new Scanner(System.in);
        List<String> values = new ArrayList<>();
        for (UserPropertyInfo setting : settings) {
            System.out.print(setting.getName() + ": ");
            // Reads one line per setting, in registration order; a blank line gives an empty
            // string, not null.
            values.add(in.nextLine());
        }
        Set<SUser> users = Set.of(user(notifier, settings, values));
        SRunningBuild build = build(args[1], args[2], args[3], args.length == 5 ? args[4] : null, args.length == 7
                ? stats(Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6])) : null);
        switch (args[0]) {
            case "successful": notifier.notifyBuildSuccessful(build, users); break;
            case "failed": notifier.notifyBuildFailed(build, users); break;
            case "started": notifier.notifyBuildStarted(build, users); break;
            // An unknown event sends nothing, though the plugin has already been loaded.
            default: System.out.println("unknown event " + args[0] + ": successful, failed or started");
        }
    }

    /** Creates the notifier as TeamCity does: from its descriptor, in a child of the server's context. */
    static CampfireNotifier load(NotificatorRegistry registry) {
        GenericApplicationContext server = new GenericApplicationContext();
        server.registerBean(NotificatorRegistry.class, () -> registry);
        server.registerBean(WebLinks.class, () -> LINKS);
        // The parent must be refreshed before the child context can take beans from it.
        server.refresh();
        // getBean by type fails unless the descriptor defines exactly one CampfireNotifier.
        return new ClassPathXmlApplicationContext(new String[] {"META-INF/build-server-plugin-campfireNotifier.xml"}, server)
                .getBean(CampfireNotifier.class);
    }

    /** A user who gave the values for the notifier's settings, in the order they were registered. */
    static SUser user(CampfireNotifier notifier, List<UserPropertyInfo> settings, List<String> values) {
        Map<NotificatorPropertyKey, String> properties = new HashMap<>();
        for (int i = 0; i < settings.size(); i++) {
            // Each key pairs the notifier's type with the setting's key, which is how the notifier
            // will look values up. If there are fewer values than settings, this throws; extra
            // values are ignored.
            properties.put(new NotificatorPropertyKey(notifier.getNotificatorType(), settings.get(i).getKey()), values.get(i));
        }
        // The method reference implements getPropertyValue; an unknown key gives null, and a null
        // value given here is kept as null.
        return properties::get;
    }

    /**
     * Null description and stats pass through unchanged, as the tests use them.
     */
    static SRunningBuild build(String project, String configuration, String number, String description, ShortStatistics stats) {
        SProject sProject = () -> project;
        SBuildType type = new SBuildType() {
            public SProject getProject() { return sProject; }
            public String getName() { return configuration; }
        };
        return new SRunningBuild() {
            public SBuildType getBuildType() { return type; }
            public String getBuildNumber() { return number; }
            public String getBuildDescription() { return description; }
            public ShortStatistics getShortStatistics() { return stats; }
        };
    }

    static ShortStatistics stats(int failed, int newFailed, int passed) {
        return new ShortStatistics() {
            // The new failures are counted apart from the failed total, so stats(3, 1, 10) means 3
            // failed, 1 of them new, and 10 passed.
            public int getNewFailedCount() { return newFailed; }
            public int getFailedTestCount() { return failed; }
            public int getPassedTestCount() { return passed; }
        };
    }
}
