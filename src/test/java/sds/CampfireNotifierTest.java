package sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jetbrains.buildServer.notification.Notificator;
import jetbrains.buildServer.notification.NotificatorRegistry;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.serverSide.WebLinks;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class CampfireNotifierTest {
    private Notificator registered;
    private final List<UserPropertyInfo> settings = new ArrayList<>();
    private final CampfireNotifier notifier = load((notificator, userProperties) -> {
        registered = notificator;
        settings.addAll(userProperties);
    });

    /** Creates the notifier as TeamCity does: from its descriptor, in a child of the server's context. */
    static CampfireNotifier load(NotificatorRegistry registry) {
        GenericApplicationContext server = new GenericApplicationContext();
        server.registerBean(NotificatorRegistry.class, () -> registry);
        server.registerBean(WebLinks.class, () -> build -> "http://localhost:8111/viewLog.html");
        server.refresh();
        return new ClassPathXmlApplicationContext(new String[] {"META-INF/build-server-plugin-campfireNotifier.xml"}, server)
                .getBean(CampfireNotifier.class);
    }

    @Test
    public void registersItselfAndItsSettingsInOrder() {
        assertSame(notifier, registered);
        assertEquals("campfireNotifier", registered.getNotificatorType());
        assertEquals("Campfire Notifier", registered.getDisplayName());
        assertEquals(List.of("Auth Token", "Campfire Url", "Use SSL (Y or N)", "Room Id"),
                settings.stream().map(UserPropertyInfo::getName).collect(Collectors.toList()));
    }
}
