/*
 * Runs the MIDlet end to end. start() finds a free port and runs stubs/ApiStub.java on it as a
 * separate JVM. It then writes a JAD whose Server-URL names that port and launches almeDor through
 * MicroEmulator's Headless runner. All tests share that one MIDlet and the one stub process; they
 * read the MIDlet's private fields by reflection and press commands by calling commandAction with
 * the current screen. Screen changes and worker threads are awaited by polling in waitFor.
 * Requests are checked against the stub's log lines, which a daemon thread copies into requests.
 * The stub is paused with kill -STOP to hold a request open, and launch() wraps the emulator so
 * that platformRequest URLs are recorded.
 */
package almedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.DataRecord;
import unnamed.ResourceStrings;
import unnamed.SpinnerCanvas;
import unnamed.SplashCanvas;
import unnamed.StatusUpdateThread;
import unnamed.StringUtil;
import unnamed.TweetView;
import unnamed.TwitterFetcher;

/**
 * The MIDlet's jobs, run as a user reaches them: almeDor started in MicroEmulator without a
 * window, against the stand-in API server of stubs/, its screens driven through commandAction
 * with the commands they carry.
 */
public class AlmeDorTest {
    private static final String JAD = "target/test-almedor.jad";
    /**
     * Found by binding a ServerSocket to port 0 and closing it; the stub is given that number, and
     * a restarted stub reuses it.
     */
    private static int port;
    private static Process stub;
    /**
     * The stub's reader thread fills it while tests read it, so it is a synchronized list, and any
     * walk over it locks it, as lastRequest does.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Written by the proxy that launch() installs, in call order.
     */
    private static final List<String> platformRequests = new ArrayList<String>();
    private static almeDor midlet;
    /**
     * Caught while launch waits, before the splash gives way to the menu.
     */
    private static Displayable firstScreen;
    private static long splashMillis;

    @BeforeClass
    public static void start() throws Exception {
        // Closing the socket frees the port for the stub.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // startStub returns only once the stub has reported that it is listening.
        startStub();
        try (FileWriter jad = new FileWriter(JAD)) {
            jad.write("MIDlet-Name: almeDor\nMIDlet-Vendor: almedor\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: almeDor, , almedor.almeDor\nServer-URL: http://localhost:" + port + "\n");
        }
        // Clears the emulator's directory under the user home before the first launch only; later
        // launches keep what is saved there, which the exit test depends on.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        long started = System.currentTimeMillis();
        launch();
        // Spans the whole launch: the splash, then the main menu, then both workers waiting.
        splashMillis = System.currentTimeMillis() - started;
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
    }

    private static void startStub() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the stub source file with the test's own Java, passing the port and the data file;
        // stderr is merged so that a failure shows up in the first line.
        stub = new ProcessBuilder(java, "stubs/ApiStub.java", "" + port, "stubs/data.txt").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line = out.readLine();
        // The first line must be the readiness message; anything else fails here with that line as
        // the message.
        assertTrue(line, line.startsWith("ApiStub listening"));
        // Every later line is one request, and reading goes on until the stream closes when the
        // process ends.
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) {
                    requests.add(l);
                }
            } catch (Exception e) {
            }
        });
        // A daemon, so it never holds the JVM open; each new stub gets a reader of its own.
        reader.setDaemon(true);
        reader.start();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so leaves are simply deleted.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet as the emulator does and waits through the splash to the main menu. */
    private static void launch() throws Exception {
        // The test asks for no Display of its own: one asked for while the MIDlet asks for its
        // own may be another, which never shows anything.
        final Display old = midlet == null ? null : almeDor.display;
        // Reset so that the wait below catches this run's first screen and not the last run's.
        firstScreen = null;
        // Headless runs on its own daemon thread so the test goes on beside it.
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "file",
                "--appclassloader", "system", "almedor.almeDor", "--propertiesjad", JAD }));
        emulator.setDaemon(true);
        emulator.start();
        // The MIDlet counts as started once it is an almeDor with a Display other than the
        // previous launch's and something is shown; that first screen is kept.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof almeDor && almeDor.display != old && almeDor.display != null
                && (firstScreen = almeDor.display.getCurrent()) != null);
        midlet = (almeDor) MIDletBridge.getCurrentMIDlet();
        // The main menu comes after the splash.
        waitFor(() -> almeDor.display.getCurrent() == field("mainMenuList"));
        // The menu shows before startWorkers makes the workers, and a fetch asked for before then
        // makes a fetcher that startWorkers replaces; no user can log in that quickly, the test can.
        waitFor(() -> waiting("dataLoader") && waiting("statusSender"));
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // Each call goes to the real emulator unchanged; platformRequest calls have their URL
        // recorded first.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                    }
                    return method.invoke(real, args);
                }));
    }

    private static boolean waiting(String worker) {
        Thread thread = (Thread) field(worker);
        // A worker not yet made, busy, or in a timed wait does not count.
        return thread != null && thread.getState() == Thread.State.WAITING;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, then fails with 'timed out'.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            // Walks up from the runtime class until some class declares the name. Past Object, c
            // is null, and the NullPointerException that follows becomes an AssertionError.
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(String name) {
        return field(midlet, name);
    }

    /** Sets the MIDlet's fields of those names to null, as on its first use. */
    private static void clear(String... names) throws Exception {
        for (String name : names) {
            // Only fields declared on almeDor itself are found.
            Field f = almeDor.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(midlet, null);
        }
    }

    /** The screen shown once the screen changes asked for so far have been made. */
    private static Displayable current() {
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // callSerially queues a task behind the screen changes already asked for, and the latch
        // opens when that task runs. getCurrent then returns the screen those changes set; after 5
        // seconds the screen is read anyway.
        almeDor.display.callSerially(shown::countDown);
        try {
            shown.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return almeDor.display.getCurrent();
    }

    private static String text(String key) {
        return ResourceStrings.getString(key);
    }

    /** The command of the current screen with that label, or null. */
    private static Command command(String label) {
        Vector<?> commands;
        try {
            java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            commands = (Vector<?>) getCommands.invoke(current());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The first command whose label equals label exactly is returned.
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    private static void press(String label) {
        Command c = command(label);
        assertNotNull(label + " on " + current(), c);
        // The MIDlet's listener is called directly, with the screen current once pending changes
        // are made.
        midlet.commandAction(c, current());
    }

    /** Chooses a row of the current list, as the select key does. */
    private static void choose(int row) {
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(row, true);
        // The list's own select command, read from its selCommand field, is what commandAction
        // receives for a choice.
        midlet.commandAction((Command) field(current(), "selCommand"), current());
    }

    private static List<String> rows() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /** The row of the current list that starts with start; the tests' posts come on top. */
    private static int row(String start) {
        // The current screen must be a List, or the cast fails.
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError(start + " not in " + rows);
    }

    /** Waits for the fetch or post under way to end on a list. */
    private static void awaitList() throws InterruptedException {
        waitFor(() -> current() instanceof javax.microedition.lcdui.List);
    }

    private static void toMainMenu() throws Exception {
        // Sets the menu directly, bypassing whatever screen an earlier test left.
        almeDor.display.setCurrent((Displayable) field("mainMenuList"));
    }

    private static Form loginForm(String user, String password) throws Exception {
        toMainMenu();
        // Row 0 of the main menu opens the login form: item 0 is the user, item 1 the password,
        // item 2 a choice group.
        choose(0);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        return form;
    }

    private static void login() throws Exception {
        // Credentials the stub accepts, since the timeline must follow.
        loginForm("alice", "wonderland");
        press(text("LOGIN"));
        awaitList();
        assertEquals(field("timelineList"), current());
    }

    private static void awaitAlert(String key, Displayable next) throws InterruptedException {
        waitFor(() -> current() instanceof Alert);
        // The alert must show the resource text of key, and the wait lasts until the alert gives
        // way to next.
        assertEquals(text(key), ((Alert) current()).getString());
        waitFor(() -> current() == next);
    }

    private static void signalStub(String signal) throws Exception {
        // Signals the stub's process through the system kill command: -STOP freezes it so open
        // requests get no answer, and -CONT lets it go on.
        new ProcessBuilder("kill", signal, "" + stub.pid()).start().waitFor();
    }

    /**
     * Presses label with the stub held until the loading screen is current, as a network's delay
     * would: a request that failed at once would show its alert before the loading screen that
     * MicroEmulator queues, and that screen would cover it. Then the stub answers, or is ended.
     */
    private static void pressWhileLoading(String label, boolean serverDown) throws Exception {
        signalStub("-STOP");
        try {
            press(label);
            waitFor(() -> current() == field("loadingScreen"));
        } finally {
            if (serverDown) {
                // waitFor after destroyForcibly makes sure the process is gone, so the request
                // fails against a closed port; the caller must then start the stub again.
                stub.destroyForcibly();
                stub.waitFor();
            } else {
                signalStub("-CONT");
            }
        }
    }

    /** The last request but the avatars, whose downloads run beside the screens. */
    private static String lastRequest() {
        synchronized (requests) {
            // Walks back from the newest line; a log holding only avatar lines would run past the
            // start and throw.
            int i = requests.size() - 1;
            while (requests.get(i).startsWith("GET /avatar/")) {
                i--;
            }
            return requests.get(i);
        }
    }

    @Test
    public void startShowsSplashThenMainMenuAndStartsWorkers() {
        assertTrue(firstScreen instanceof SplashCanvas);
        // The launch, splash included, must have lasted at least 2.5 seconds.
        assertTrue("splash for " + splashMillis, splashMillis >= 2500);
        // Tests run in no fixed order, so the menu is shown directly first.
        almeDor.display.setCurrent((Displayable) field("mainMenuList"));
        assertEquals(java.util.Arrays.asList("Login", "Help"), rows());
        assertTrue(((Thread) field("dataLoader")).isAlive());
        assertTrue(((Thread) field("statusSender")).isAlive());
    }

    @Test
    public void helpListsThreePagesEachWithItsText() throws Exception {
        toMainMenu();
        // Row 1 of the main menu opens the help list.
        choose(1);
        Displayable help = current();
        assertEquals(3, rows().size());
        for (int i = 0; i < 3; i++) {
            choose(i);
            // Page i shows the resource text HELP_FORM1 to HELP_FORM3 as its first item.
            assertEquals(text("HELP_FORM" + (i + 1)), ((StringItem) ((Form) current()).get(0)).getText());
            press(text("BACK"));
            assertEquals(help, current());
        }
        press(text("BACK"));
        assertEquals(field("mainMenuList"), current());
    }

    @Test
    public void loginWarnsOfAnEmptyFieldThenFetchesTheTimeline() throws Exception {
        Form form = loginForm("alice", "");
        // The choice group's two entries decide whether the login is kept, as the exit test shows.
        assertEquals(2, ((ChoiceGroup) form.get(2)).size());
        press(text("LOGIN"));
        // An empty password raises A_ERR_1, and the alert returns to the same form.
        awaitAlert("A_ERR_1", form);
        loginForm("alice", "wonderland");
        press(text("LOGIN"));
        awaitList();
        // authToken is the static token the MIDlet builds from the credentials, and it must equal
        // this fixed string.
        assertEquals("YWeuA1B4g79gUNEjoXYqRA==", almeDor.authToken);
        assertTrue(lastRequest().startsWith("GET /statuses/friends_timeline.xml"));

        // A fetch or a post asked for before its worker first waits is made all the same. The
        // MIDlet's own workers are let finish first: the busy and active flags are shared.
        waitFor(() -> waiting("dataLoader") && waiting("statusSender"));
        SpinnerCanvas spinner = (SpinnerCanvas) field("loadingScreen");
        // A second fetcher gets its request before start(), so the request is pending before its
        // thread first waits.
        TwitterFetcher fetcher = new TwitterFetcher(midlet, spinner);
        fetcher.setRequest("http://localhost:" + port + "/statuses/followers.xml", true, 2);
        fetcher.requestFetch();
        fetcher.start();
        // The followers list appearing proves that the early request was made.
        waitFor(() -> current() == field("followersList"));
        // Shut down so that only the MIDlet's own workers remain.
        fetcher.shutdown();
        StatusUpdateThread sender = new StatusUpdateThread(midlet, spinner);
        sender.configure("http://localhost:" + port + "/statuses/update.xml", "early");
        // The same for a post: go() before start().
        sender.go();
        sender.start();
        waitFor(() -> lastRequest().equals("POST /statuses/update.xml") && current() == field("timelineList"));
        sender.shutdown();
    }

    @Test
    public void timelineShowsNewestFirstAndAsksForMoreUpTo200() throws Exception {
        login();
        List<String> rows = rows();
        // Newest first: each expected neighbour sits one row below the one before it.
        assertEquals(row("alice: Tea with the Hatter at six."), row("carol: Rehearsal at eight, see http://example.com/r?day=wed") - 1);
        assertEquals(row("carol: Rehearsal"), row("bob: Can we fix it? Yes we can.") - 1);
        assertEquals(text("MORE_TWEETS"), rows.get(rows.size() - 1));
        // Each pick of the last row asks for 25 more, capped at 200: 50 and 75 up to 200 are asked
        // for as they are, and 225 asks again for 200.
        for (int count = 50; count <= 225; count += 25) {
            choose(rows().size() - 1);
            awaitList();
            assertEquals("GET /statuses/friends_timeline.xml?count=" + Math.min(count, 200), lastRequest());
        }
    }

    @Test
    public void tweetDetailShowsAvatarNameDateAndText() throws Exception {
        login();
        Displayable timeline = current();
        // The first detail shows a tweet without a link; the next removes the View URL command,
        // never made. Bob's avatar is still on its way when carol's is asked for.
        clear("tweetDetailView", "viewUrlCommand");
        // Pausing the stub keeps the first avatar download open.
        signalStub("-STOP");
        try {
            choose(row("bob: Can we fix it?"));
            press(text("BACK"));
            choose(row("carol: Rehearsal"));
            // Carol's download waits its turn; bob's keeps the view's connection meanwhile.
            waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && e.getValue().length > 0 && e.getValue()[0].getMethodName().equals("run")
                    && e.getValue()[0].getClassName().equals(TweetView.class.getName())));
            // The view's connection field still names the first avatar.
            assertTrue(((javax.microedition.io.HttpConnection) field(current(), "connection")).getURL().endsWith("/bob.png"));
        } finally {
            signalStub("-CONT");
        }
        TweetView view = (TweetView) current();
        // Carol's avatar, drawn by the stub on a background of her own, comes last.
        int carol = java.awt.Color.getHSBColor((3 * 0.29f) % 1f, 0.5f, 0.9f).getRGB();
        int[] corner = new int[1];
        // Polls the avatar's top-left pixel until it has that colour, so the later download's
        // image is the one kept.
        waitFor(() -> {
            javax.microedition.lcdui.Image avatar = (javax.microedition.lcdui.Image) field(view, "avatar");
            if (avatar != null) {
                avatar.getRGB(corner, 0, 1, 0, 0, 1, 1);
            }
            return avatar != null && corner[0] == carol;
        });
        assertEquals("Carol Singer", ((String[]) field(view, "titleLines"))[0]);
        // The first date line keeps the start of the created-at text and leaves out its zone
        // offset and year.
        assertEquals("Wed Dec 16 02:10:59 ", ((String[]) field(view, "dateLines"))[0]);
        // The body is wrapped over several lines, so they are joined with spaces.
        assertEquals("Rehearsal at eight, see http://example.com/r?day=wed", String.join(" ", (String[]) field(view, "bodyLines")));
        press(text("BACK"));
        assertEquals(timeline, current());
    }

    @Test
    public void replyAndAuthorCommands() throws Exception {
        login();
        choose(row("carol: Rehearsal"));
        press(text("REPLY_TO"));
        // Reply opens a TextBox holding '@' and the author's screen name.
        assertEquals("@carol", ((TextBox) current()).getString());
        press(text("BACK"));
        choose(row("carol: Rehearsal"));
        // The author's command is labelled with the screen name and opens that user's timeline.
        press("carol");
        awaitList();
        assertEquals("GET /statuses/user_timeline/carol.xml", lastRequest());
        for (String row : rows()) {
            assertTrue(row, row.startsWith("carol: "));
        }
    }

    @Test
    public void viewUrlHandsTheLinkToThePlatform() throws Exception {
        login();
        choose(row("carol: Rehearsal"));
        press(text("VIEW_URL"));
        // The link reached the platform through the recording proxy.
        assertEquals("http://example.com/r?day=wed", platformRequests.get(platformRequests.size() - 1));
        press(text("BACK"));
        choose(row("bob: Can we fix it?"));
        // A tweet without a link offers no View URL command.
        assertNull(command(text("VIEW_URL")));
    }

    @Test
    public void postAnUpdateShowsAfterRefreshAndAFailureWarns() throws Exception {
        login();
        Displayable timeline = current();
        press(text("UPDATE"));
        TextBox box = (TextBox) current();
        assertEquals(140, box.getMaxSize());
        // '&' and '%' check that the text survives the post and the refetch unchanged.
        box.setString("Off to the races & back, 100% sure!");
        press(text("UPDATE"));
        waitFor(() -> current() == timeline);
        press(text("REFRESH"));
        waitFor(() -> current() != timeline && current() instanceof javax.microedition.lcdui.List);
        // The new post is the top row.
        assertEquals("alice: Off to the races & back, 100% sure!", rows().get(0));

        String token = almeDor.authToken;
        // The stub refuses this token, so the post fails; the saved token is put back below for
        // later tests.
        almeDor.authToken = "bm6oe2Z7Oo0yfUcjmie=";
        press(text("UPDATE"));
        ((TextBox) current()).setString("never posted");
        // The stub is held until the loading screen shows, so that screen does not cover the
        // failure alert.
        pressWhileLoading(text("UPDATE"), false);
        // The update TextBox is the same object each time, so the alert returns to the box from
        // the first update.
        awaitAlert("A_ERR_2", box);
        almeDor.authToken = token;
    }

    @Test
    public void followingAndFollowersListPeopleAndTheirTweets() throws Exception {
        login();
        Displayable timeline = current();
        press(text("FOLLOWING"));
        awaitList();
        assertEquals(java.util.Arrays.asList("Bob Builder", "Carol Singer"), rows());
        choose(0);
        // Picking a person shows that person's tweets in userTweetsList.
        waitFor(() -> current() == field("userTweetsList"));
        assertTrue(rows().get(0).startsWith("bob: "));
        press(text("REFRESH"));
        waitFor(() -> current() == field("userTweetsList"));
        assertEquals("GET /statuses/user_timeline/bob.xml", lastRequest());
        press(text("BACK"));
        waitFor(() -> current() == field("timelineList"));

        press(text("FOLLOWERS"));
        awaitList();
        assertEquals(java.util.Arrays.asList("Bob Builder", "Carol Singer"), rows());
        assertEquals("GET /statuses/followers.xml", lastRequest());
        press(text("BACK"));
        assertEquals(field("timelineList"), current());
    }

    @Test
    public void ownUpdatesListTheUsersTimeline() throws Exception {
        login();
        press(text("UPDATES"));
        waitFor(() -> current() == field("userTimelineList"));
        List<String> rows = rows();
        // The last row asks for more and is removed before the authors are checked.
        assertEquals(text("MORE_TWEETS"), rows.remove(rows.size() - 1));
        for (String row : rows) {
            assertTrue(row, row.startsWith("alice: "));
        }
        press(text("REFRESH"));
        waitFor(() -> current() == field("userTimelineList"));
        assertTrue(lastRequest().startsWith("GET /statuses/user_timeline.xml?count="));
        press(text("BACK"));
        waitFor(() -> current() == field("timelineList"));
    }

    @Test
    public void favoritesOpenTheirDetail() throws Exception {
        login();
        press(text("FAVORITES"));
        waitFor(() -> current() == field("favoritesList"));
        // The texts keep '&' and '<' as plain chars.
        assertEquals(java.util.Arrays.asList("bob: Can we fix it? Yes we can.",
                "carol: New song up at http://example.com/songs/1 & it's <loud>"), rows());
        choose(0);
        // Choosing a favorite opens its detail, holding the chosen record.
        assertEquals("bob", ((TweetView) current()).getTweet().getScreenName());
        press(text("BACK"));
        assertEquals(field("favoritesList"), current());
        press(text("BACK"));
        waitFor(() -> current() == field("timelineList"));
    }

    @Test
    public void loadingScreenShowsProgressAndCancelDropsAFetchOrAPost() throws Exception {
        login();
        SpinnerCanvas spinner = (SpinnerCanvas) field("loadingScreen");
        // READ_RESP is the text left over from the login's fetch.
        assertEquals(text("READ_RESP"), field(spinner, "text"));
        Displayable timeline = current();
        signalStub("-STOP");
        try {
            press(text("REFRESH"));
            assertEquals(spinner, current());
            // While the stub is paused the spinner stays at SEND_REQ, and its moving angle shows
            // it is redrawn over time.
            waitFor(() -> text("SEND_REQ").equals(field(spinner, "text")));
            int angle = (Integer) field(spinner, "angle");
            waitFor(() -> (Integer) field(spinner, "angle") != angle);
            // Cancel drops the open connection: the worker is done while the server still sleeps.
            Thread fetcher = (Thread) field("dataLoader");
            // The worker's http field being set means its connection is open.
            waitFor(() -> field(fetcher, "http") != null);
            press(text("CANCEL"));
            // Cancel returns the worker to waiting although the stub has not answered.
            waitFor(() -> fetcher.getState() == Thread.State.WAITING);
            waitFor(() -> current() == timeline);

            press(text("UPDATE"));
            Displayable box = current();
            ((TextBox) box).setString("cancelled");
            press(text("UPDATE"));
            Thread sender = (Thread) field("statusSender");
            // outputStream being set means the post has begun sending.
            waitFor(() -> current() == spinner && field(sender, "outputStream") != null);
            press(text("CANCEL"));
            waitFor(() -> sender.getState() == Thread.State.WAITING);
            waitFor(() -> current() == box);
        } finally {
            signalStub("-CONT");
        }
    }

    @Test
    public void failedFetchesAlertAndReturn() throws Exception {
        Form form = loginForm("alice", "wrong");
        // A wrong password ends in A_ERR_3 and a return to the form.
        pressWhileLoading(text("LOGIN"), false);
        awaitAlert("A_ERR_3", form);

        login();
        Displayable timeline = current();
        try {
            // With the stub killed once the loading screen is up, the followers fetch fails with
            // the same A_ERR_3 and returns to the timeline.
            pressWhileLoading(text("FOLLOWERS"), true);
            awaitAlert("A_ERR_3", timeline);
        } finally {
            // A new stub on the same port serves the tests that follow.
            startStub();
        }
    }

    @Test
    public void exitSavesTheLoginAndTheNextStartFillsItIn() throws Exception {
        // remember 0 picks the first choice entry, which keeps the login; 1 picks the second,
        // which must clear it. In the second pass the form comes up filled from the first pass, is
        // filled again, and after the exit and restart is empty.
        for (int remember = 0; remember < 2; remember++) {
            Form form = loginForm("bob", "builder");
            ((ChoiceGroup) form.get(2)).setSelectedIndex(remember, true);
            press(text("LOGIN"));
            awaitList();
            toMainMenu();
            Thread worker = (Thread) field("dataLoader");
            press(text("EXIT"));
            // Exit must end the fetch worker within 5 seconds.
            worker.join(5000);
            assertFalse(worker.isAlive());
            // The new launch reads whatever the exit saved.
            launch();
            choose(0);
            form = (Form) current();
            assertEquals(remember == 0 ? "bob" : "", ((TextField) form.get(0)).getString());
            assertEquals(remember == 0 ? "builder" : "", ((TextField) form.get(1)).getString());
            // Without the remember choice the password is not stored.
            assertEquals(remember == 0 ? "builder" : "", almeDor.password);
        }
        // An exit during a fetch or a post drops its connection and does not wait for the server.
        for (String worker : new String[] { "dataLoader", "statusSender" }) {
            login();
            Thread thread = (Thread) field(worker);
            signalStub("-STOP");
            try {
                if (worker.equals("dataLoader")) {
                    press(text("REFRESH"));
                    // Waits until the fetch's connection is open before exiting.
                    waitFor(() -> field(thread, "http") != null);
                } else {
                    press(text("UPDATE"));
                    ((TextBox) current()).setString("exit");
                    press(text("UPDATE"));
                    waitFor(() -> field(thread, "outputStream") != null);
                }
                // exitApp runs on its own thread, so a hang shows up as a thread still alive after
                // 5 seconds rather than a stuck test.
                Thread exit = new Thread(midlet::exitApp);
                exit.start();
                exit.join(5000);
                assertFalse(worker, exit.isAlive());
                thread.join(5000);
                assertFalse(worker, thread.isAlive());
            } finally {
                signalStub("-CONT");
            }
            // A new launch leaves a running MIDlet for the next pass and for later tests.
            launch();
        }
    }

    @Test
    public void fetchedRecordsHoldEachFieldUnderTheNameTheScreensRead() throws Exception {
        login();
        DataRecord song = null;
        // The last status whose text starts with 'New song' is kept.
        for (Object o : (Vector<?>) field("tweetVector")) {
            if (((DataRecord) o).getText().startsWith("New song")) {
                song = (DataRecord) o;
            }
        }
        assertCarols(song, "New song up at http://example.com/songs/1 & it's <loud>",
                "Mon Dec 14 11:40:00 +0000 2026");

        press(text("FOLLOWING"));
        awaitList();
        Vector<?> users = (Vector<?>) field("userVector");
        assertEquals(2, users.size());
        // The second user record carries that user's latest status in the same fields a status
        // uses.
        assertCarols((DataRecord) users.get(1), "Rehearsal at eight, see http://example.com/r?day=wed",
                "Wed Dec 16 02:10:59 +0000 2026");
    }

    /** A record of carol's: a status of hers, or her user entry with her latest status. */
    private static void assertCarols(DataRecord record, String text, String createdAt) {
        assertEquals("carol", record.getScreenName());
        assertEquals("Carol Singer", record.getUserName());
        assertEquals(text, record.getText());
        assertEquals(createdAt, record.getCreatedAt());
        // The avatar URL is built on the stub's port.
        assertEquals("http://localhost:" + port + "/avatar/carol.png", record.getProfileImageUrl());
        assertEquals(3, record.getUserId());
    }

    @Test
    public void wrapTextBreaksAtLineBreaksAndCutsAWordWiderThanTheLine() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // At a width of 200 only the newline breaks the text.
        String[] lines = StringUtil.wrapText("one two\nthree", font, 200, 200);
        assertEquals(java.util.Arrays.asList("one two", "three"), java.util.Arrays.asList(lines));
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        // The line is as wide as ten letters, so the 52-letter word must be cut.
        int width = font.stringWidth("abcdefghij");
        lines = StringUtil.wrapText(word, font, width, width);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line + " wider than " + width, font.stringWidth(line) <= width);
        }
        // Joining the pieces gives the word back, so nothing is added or lost at the cuts.
        assertEquals(word, String.join("", lines));
    }
}
