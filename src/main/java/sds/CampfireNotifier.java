/*
 * Posts build results from the build server to a chat room over HTTP, one XML request per line of
 * text. The constructor registers this notificator and declares four per-user settings: auth
 * token, URL, SSL flag and room id. Each notify callback builds a list of text lines and passes it
 * to doNotifications once per user. doNotifications reads that user's settings and hands each line
 * to postMessage. Only the success and failure callbacks add any lines, so the other callbacks
 * post nothing.
 */
package sds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.notification.Notificator;
import jetbrains.buildServer.notification.NotificatorRegistry;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.TestNameResponsibilityEntry;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.STest;
import jetbrains.buildServer.serverSide.ShortStatistics;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.serverSide.WebLinks;
import jetbrains.buildServer.serverSide.mute.MuteInfo;
import jetbrains.buildServer.tests.TestName;
import jetbrains.buildServer.users.NotificatorPropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.vcs.VcsRoot;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CampfireNotifier implements Notificator  {

    /**
     * Type id of this notificator, also used as the namespace of every NotificatorPropertyKey, so
     * the settings registered in the constructor are the ones read back in doNotifications.
     */
    private static final String TYPE = "campfireNotifier";
    private static final String TYPE_NAME = "Campfire Notifier";
    private static final String CAMPFIRE_ROOM_NUMBER = "campfireRoomNumber";
    private static final String CAMPFIRE_AUTH_TOKEN = "campfireAuthToken";
    private static final String CAMPFIRE_URL = "campfireUrl";
    private static final String CAMPFIRE_USE_SSL = "campfireUseSsl";

    /**
     * Set once in the constructor and read only by notifyBuildFailed, to add a link to the build's
     * results.
     */
    WebLinks webLinks;

    /**
     * Registers this instance together with the four user settings; the second argument of each
     * UserPropertyInfo is the label a user sees when filling in the value.
     */
    public CampfireNotifier(NotificatorRegistry notificatorRegistry, WebLinks webLinks) throws IOException {

        ArrayList<UserPropertyInfo> userProps = new ArrayList<UserPropertyInfo>();
        userProps.add(new UserPropertyInfo(CAMPFIRE_AUTH_TOKEN, "Auth Token"));
        userProps.add(new UserPropertyInfo(CAMPFIRE_URL, "Campfire Url"));
        userProps.add(new UserPropertyInfo(CAMPFIRE_USE_SSL, "Use SSL (Y or N)"));
        userProps.add(new UserPropertyInfo(CAMPFIRE_ROOM_NUMBER, "Room Id"));
        notificatorRegistry.register(this, userProps);
        this.webLinks = webLinks;
    }

    /**
     * Reads the four settings once per user and builds the auth scope and credentials once, then
     * posts the messages in list order. postMessage's result is ignored, so a failed post does not
     * stop the later lines.
     */
    public void doNotifications(SUser user, ArrayList<String> messages) {

        String authToken = user.getPropertyValue(new NotificatorPropertyKey(TYPE, CAMPFIRE_AUTH_TOKEN));
        String url = user.getPropertyValue(new NotificatorPropertyKey(TYPE, CAMPFIRE_URL));
        // Only "y" in any case, with surrounding spaces ignored, turns SSL on. "yes" or "N" both
        // give port 80, as does a setting the user never filled in.
        Boolean useSsl = String.valueOf(user.getPropertyValue(new NotificatorPropertyKey(TYPE, CAMPFIRE_USE_SSL))).trim().equalsIgnoreCase("y");
        String roomNumber = user.getPropertyValue(new NotificatorPropertyKey(TYPE, CAMPFIRE_ROOM_NUMBER));
        AuthScope myScope = new AuthScope(url.replaceAll("http(s)?://", ""), (useSsl) ? 443 : 80);
        // The auth token goes in as the user name, with a fixed password of "X".
        UsernamePasswordCredentials myCredentials = new UsernamePasswordCredentials(authToken, "X");

        for (String message : messages) {
            postMessage(roomNumber, message, myScope, myCredentials, url);
        }
    }

    /**
     * Returns false only when an IOException is thrown. The HTTP status is just printed, so an
     * error reply from the server still returns true.
     */
    public Boolean postMessage(String roomNumber, String message, AuthScope myScope, UsernamePasswordCredentials myCredentials, String myUrl) {

        try {
            // A new client is built for every message, so no connection or auth state carries over
            // between posts. It is shut down once the answer is read.
            DefaultHttpClient client = new DefaultHttpClient();
            client.getCredentialsProvider().setCredentials(myScope, myCredentials);
            // For room 42 the request goes to myUrl + "/room/42/speak.xml"; myUrl is used as
            // given, so a trailing slash in it yields a double slash.
            HttpPost post = new HttpPost(myUrl + "/room/" + roomNumber + "/speak.xml");
            // The body is encoded as UTF-8, matching the charset declared in the Content-Type
            // header set below.
            StringEntity postBody = new StringEntity("<message><type>TextMessage</type><body>" + escapeXml(message) + "</body></message>", "UTF-8");
            post.setEntity(postBody);
            post.setHeader("Content-Type", "application/xml; charset=UTF-8");
            HttpResponse response = client.execute(post);
            // Both the status line and the response body go only to standard output; nothing is
            // parsed from them.
            System.out.println(response.getStatusLine());
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                // InputStreamReader here uses the platform default charset, not the UTF-8 used for
                // the request.
                BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    System.out.println(inputLine);
                }
            }
            client.getConnectionManager().shutdown();

        } catch(IOException e) {
            // The exception is printed and false is returned, which doNotifications discards.
            System.out.println(e);
            return false;
        }

        return true;
    }

    // Escapes text so it can be placed inside an XML element
    private static String escapeXml(String text) {
        // A null message passes through unchanged, and the string concatenation in postMessage
        // then puts the text "null" into the body.
        if (text == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&" in entities added later would be escaped
        // again, turning "<" into "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Builds one shared list for all users: a header line, plus the description with a period
     * appended when it is non-empty. For project "Core", build "Tests" and number "17" the header
     * is ":+1: Build Core::Tests #17 successful.".
     */
    public void notifyBuildSuccessful(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();
        SBuildType sbt = sRunningBuild.getBuildType();
        SProject proj = sbt.getProject();
        String projectName = proj.getName();
        String buildName   = sbt.getName();
        String buildNumber = sRunningBuild.getBuildNumber();
        String buildDescription = sRunningBuild.getBuildDescription();


        String line1 = ":+1: Build " + projectName + "::" + buildName + " #" + buildNumber + " successful.";
        messages.add(line1);

        // If there is a build description, write it out
        if (buildDescription != null && buildDescription.length() > 0) {
            messages.add(buildDescription + ".");
        }

        for (SUser user : sUsers) {
            doNotifications(user, messages);
        }
    }

    /**
     * Builds up to three lines in this order: the header, the results link, then the test counts.
     */
    public void notifyBuildFailed(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();
        SBuildType sbt = sRunningBuild.getBuildType();
        SProject proj = sbt.getProject();
        String projectName = proj.getName();
        String buildName   = sbt.getName();
        String buildNumber = sRunningBuild.getBuildNumber();
        ShortStatistics stats = sRunningBuild.getShortStatistics();
        String line2 = "";

    if (stats != null) {
            int newfailed = stats.getNewFailedCount();
        int totalfailed = stats.getFailedTestCount();
        int passed = stats.getPassedTestCount();

        // Test counts are reported only when at least one test passed or failed; with zero of
        // each, line2 stays empty and is skipped below. For 3 failed (1 new) and 20 passed it
        // reads "Test Results:  3 failed (1 new failures), 20 passed.".
        if (passed + totalfailed > 0) {
          line2 = "Test Results:  " + totalfailed + " failed (" + newfailed + " new failures), " + passed + " passed.";
        }
    }

    // Computed after the counts but added to the list before them.
    String line3 = webLinks.getViewResultsUrl(sRunningBuild);

    String line1 = ":warning:";


        // Unlike the success header there is no space after the prefix and no word "Build", and
        // two trailing spaces remain: ":warning:Core::Tests #17 failed.  ".
        line1 = line1+ projectName + "::" + buildName + " #" + buildNumber + " failed.  ";
        messages.add(line1);

        if (line3.length() > 0) messages.add(line3);
        if (line2.length() > 0) messages.add(line2);

        for (SUser user : sUsers) {
            doNotifications(user, messages);
        }
    }

    /**
     * Must stay equal to the key namespace used in doNotifications, since both come from TYPE.
     */
    public String getNotificatorType() {
        return TYPE;
    }

    public String getDisplayName() {
        return TYPE_NAME;
    }

    /**
     * Like every callback below, this one passes an empty list, so doNotifications still reads
     * each user's settings but its loop posts nothing.
     */
    public void notifyBuildFailedToStart(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyBuildFailing(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyBuildProbablyHanging(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyBuildStarted(SRunningBuild sRunningBuild, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyLabelingFailed(Build build, VcsRoot vcsRoot, Throwable error, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    /**
     * The three notifyResponsibleAssigned overloads differ only in what was assigned (a build
     * type, one test name entry, or a group of test names); none of those arguments is used.
     */
    public void notifyResponsibleAssigned(SBuildType buildType, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyResponsibleAssigned(TestNameResponsibilityEntry oldEntry, TestNameResponsibilityEntry newEntry, SProject project, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyResponsibleAssigned(Collection<TestName> testNames, ResponsibilityEntry entry, SProject project, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    /**
     * The three notifyResponsibleChanged overloads mirror the assigned ones and likewise ignore
     * their arguments.
     */
    public void notifyResponsibleChanged(SBuildType buildType, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyResponsibleChanged(TestNameResponsibilityEntry oldEntry, TestNameResponsibilityEntry newEntry, SProject project, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    public void notifyResponsibleChanged(Collection<TestName> testNames, ResponsibilityEntry entry, SProject project, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    /**
     * The muted tests and mute info are ignored; no message is built.
     */
    public void notifyTestsMuted(Collection<STest> tests, MuteInfo muteInfo, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }

    /**
     * The unmuted tests and mute info are likewise ignored, so nothing is posted.
     */
    public void notifyTestsUnmuted(Collection<STest> tests, MuteInfo muteInfo, Set<SUser> sUsers) {
        ArrayList<String> messages = new ArrayList<String>();

        for (SUser user : sUsers) {
          doNotifications(user, messages);
      }
    }
}
