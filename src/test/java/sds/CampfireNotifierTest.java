/*
 * Exercises CampfireNotifier end to end against the Campfire stub server, which records the texts
 * posted to each room. Each test builds a notifier through Example.load, sends one build event for
 * users whose settings name a room, and then compares that room's texts. The server is shared by
 * all tests, so its rooms are emptied before each one.
 */
package sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import campfire.Campfire;
import jetbrains.buildServer.notification.Notificator;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.users.SUser;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampfireNotifierTest {
    /**
     * Static so that one server, bound once to port 80, serves every test; binding the same port a
     * second time in the run would fail.
     */
    private static Campfire campfire;
    private Notificator registered;
    private final List<UserPropertyInfo> settings = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so each test gets its own notifier, and the
     * registry callback fills a fresh settings list while the Spring context loads.
     */
    private final CampfireNotifier notifier = Example.load((notificator, userProperties) -> {
        registered = notificator;
        settings.addAll(userProperties);
    });

    /** On port 80, where the plugin scopes its credentials when SSL is off. */
    @BeforeClass
    public static void startCampfire() throws IOException {
        campfire = new Campfire(80, "token");
    }

    @Before
    public void emptyRooms() {
        campfire.rooms.clear();
    }

    private SUser user(String useSsl, String room) {
        // Values follow the registration order checked below: token, Campfire URL, Use SSL, room.
        // The URL names no port, which for HTTP means port 80.
        return Example.user(notifier, settings, Arrays.asList("token", "http://localhost", useSsl, room));
    }

    private List<String> room(String id) {
        // A room that got no post has no entry, so it reads as an empty list rather than null.
        return campfire.rooms.getOrDefault(id, List.of());
    }

    @Test
    public void registersItselfAndItsSettingsInOrder() {
        assertSame(notifier, registered);
        assertEquals("campfireNotifier", registered.getNotificatorType());
        assertEquals("Campfire Notifier", registered.getDisplayName());
        // The order matters because Example.user pairs each value with the setting at the same
        // index.
        assertEquals(List.of("Auth Token", "Campfire Url", "Use SSL (Y or N)", "Room Id"),
                settings.stream().map(UserPropertyInfo::getName).collect(Collectors.toList()));
    }

    @Test
    public void postsASuccessfulBuildToEachUsersRoom() {
        // The stub server takes the text from parsed XML, so the exact match shows that the markup
        // characters and non-ASCII letters arrive intact. Use SSL values of N, n and null all post
        // on port 80.
        notifier.notifyBuildSuccessful(Example.build("Web", "CI", "42", "a < b & c > d \u0141\u00f3d\u017a", null),
                Set.of(user("N", "1"), user("n", "2"), user(null, "4")));
        List<String> messages = List.of(":+1: Build Web::CI #42 successful.", "a < b & c > d \u0141\u00f3d\u017a.");
        assertEquals(messages, room("1"));
        assertEquals(messages, room("2"));
        assertEquals(messages, room("4"));

        // An empty description adds no second message.
        notifier.notifyBuildSuccessful(Example.build("Web", "CI", "43", "", null), Set.of(user("N", "3")));
        assertEquals(List.of(":+1: Build Web::CI #43 successful."), room("3"));
    }

    @Test
    public void postsAFailedBuildWithItsLinkAndTestResults() {
        notifier.notifyBuildFailed(Example.build("Web", "CI", "42", null, Example.stats(3, 1, 10)), Set.of(user("N", "1")));
        String link = "http://localhost:8111/viewLog.html?buildTypeId=CI&buildNumber=42";
        assertEquals(List.of(":warning:Web::CI #42 failed.  ", link, "Test Results:  3 failed (1 new failures), 10 passed."), room("1"));

        // When all counts are zero, no Test Results line is posted.
        notifier.notifyBuildFailed(Example.build("Web", "CI", "42", null, Example.stats(0, 0, 0)), Set.of(user("N", "2")));
        assertEquals(List.of(":warning:Web::CI #42 failed.  ", link), room("2"));
    }

    @Test
    public void postsNothingWhenABuildStarts() {
        notifier.notifyBuildStarted(Example.build("Web", "CI", "42", "", null), Set.of(user("N", "1")));
        assertTrue(campfire.rooms.isEmpty());
    }

    @Test
    public void sendsCredentialsToPort443OnlyWhenUseSslIsY() {
        // With " Y ", credentials are offered only for port 443, so the port-80 server answers 401
        // and room 1 stays empty; "yes" is not taken as Y.
        notifier.notifyBuildSuccessful(Example.build("Web", "CI", "42", "", null), Set.of(user(" Y ", "1"), user("yes", "2")));
        assertEquals(List.of(), room("1"));
        assertEquals(List.of(":+1: Build Web::CI #42 successful."), room("2"));
    }

    @Test
    public void postMessageFailsOnlyWhenNoCampfireAnswers() {
        AuthScope scope = new AuthScope("localhost", 80);
        // A 401 for wrong credentials still returns true; only port 1, where no server is
        // expected, returns false.
        assertTrue(notifier.postMessage("1", "hi", scope, new UsernamePasswordCredentials("wrong", "X"), "http://localhost"));
        assertTrue(campfire.rooms.isEmpty());
        assertFalse(notifier.postMessage("1", "hi", scope, new UsernamePasswordCredentials("token", "X"), "http://localhost:1"));
    }
}
