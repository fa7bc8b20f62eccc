/*
 * A phone client for a status-update web service, built as a MIDlet. It loads saved credentials
 * from a record store, shows a splash screen, and then a main menu. From there, every screen's
 * commands come through the single commandAction dispatcher, which tells screens apart by
 * comparing the source Displayable with the stored screen fields. Each fetch method stores
 * returnScreen, shows the shared spinner, and hands one TwitterFetcher a URL plus an operation
 * code. Posts go through one StatusUpdateThread in the same way. dataReceived switches on those
 * same codes to fill tweetVector or userVector and build the matching list, whose row indices line
 * up with the vector, while onUpdateResult ends a post.
 */
package almedor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DataRecord;
import unnamed.RegexMatcher;
import unnamed.ResourceStrings;
import unnamed.SpinnerCanvas;
import unnamed.SplashCanvas;
import unnamed.StatusUpdateThread;
import unnamed.StringUtil;
import unnamed.TweetView;
import unnamed.TwitterFetcher;

public class almeDor
    extends MIDlet
    implements CommandListener
{
    /**
     * Text of the extra last row that timeline lists get; selecting a row is tested against this
     * text to mean "fetch more" instead of "open a tweet".
     */
    private static final String moreTweetsLabel = ResourceStrings.getString("MORE_TWEETS");
    private static final String errorTitle = ResourceStrings.getString("ERROR");
    private static final String credentialsErrorText = ResourceStrings.getString("A_ERR_1");
    private static final String updateErrorText = ResourceStrings.getString("A_ERR_2");
    private static final String networkErrorText = ResourceStrings.getString("A_ERR_3");
    private static final String exitLabel = ResourceStrings.getString("EXIT");
    private static final String backLabel = ResourceStrings.getString("BACK");
    private static final String loginLabel = ResourceStrings.getString("LOGIN");
    private static final String cancelLabel = ResourceStrings.getString("CANCEL");
    private static final String selectLabel = ResourceStrings.getString("SELECT");
    private static final String updateLabel = ResourceStrings.getString("UPDATE");
    private static final String refreshLabel = ResourceStrings.getString("REFRESH");
    private static final String followingLabel = ResourceStrings.getString("FOLLOWING");
    private static final String followersLabel = ResourceStrings.getString("FOLLOWERS");
    private static final String updatesLabel = ResourceStrings.getString("UPDATES");
    private static final String favoritesLabel = ResourceStrings.getString("FAVORITES");
    private static final String replyToLabel = ResourceStrings.getString("REPLY_TO");
    private static final String viewUrlLabel = ResourceStrings.getString("VIEW_URL");
    /**
     * Commands are single shared instances because commandAction recognises them by reference; the
     * last argument is the menu priority.
     */
    private static final Command exitCommand = new Command(exitLabel, Command.EXIT, 1);
    private static final Command backCommand = new Command(backLabel, Command.BACK, 1);
    private static final Command loginCommand = new Command(loginLabel, Command.OK, 2);
    private static final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
    private static final Command selectCommand = new Command(selectLabel, Command.SCREEN, 2);
    private static final Command updateCommand = new Command(updateLabel, Command.OK, 2);
    private static final Command refreshCommand = new Command(refreshLabel, Command.OK, 3);
    private static final Command followingCommand = new Command(followingLabel, Command.OK, 4);
    private static final Command followersCommand = new Command(followersLabel, Command.OK, 4);
    private static final Command updatesCommand = new Command(updatesLabel, Command.OK, 4);
    private static final Command favoritesCommand = new Command(favoritesLabel, Command.OK, 4);
    private static final String mainMenuTitle = ResourceStrings.getString("MAIN_MENU");
    private static final String helpMenuTitle = ResourceStrings.getString("HELP_MENU");
    private static final String usernameLabel = ResourceStrings.getString("USERNAME");
    private static final String passwordLabel = ResourceStrings.getString("PASSWORD");
    private static final String rememberLoginLabel = ResourceStrings.getString("REMEMBER_LOGIN");
    private static final String rememberChoicesLabel = ResourceStrings.getString("REMEMBER_CHOICES");
    private static final String helpForm1Text = ResourceStrings.getString("HELP_FORM1");
    private static final String helpForm2Text = ResourceStrings.getString("HELP_FORM2");
    private static final String helpForm3Text = ResourceStrings.getString("HELP_FORM3");
    /**
     * Assigned in startApp; showAlert is static and uses it, so it must be set before any alert.
     */
    public static Display display;
    /**
     * Index chosen in the remember choice; 0 means the username and password are filled in on the
     * next start and the password is saved, any other index saves the password empty.
     */
    public static int rememberIndex;
    public static String username;
    public static String password;
    public static String authToken;
    private TweetView tweetDetailView;
    private SplashCanvas splashCanvas;
    private Form loginForm;
    private Form helpForm;
    private List mainMenuList;
    private List helpList;
    private List timelineList;
    private List followersList;
    private List userTweetsList;
    private List userTimelineList;
    private List favoritesList;
    private TextBox tweetTextBox;
    private TwitterFetcher dataLoader;
    private StatusUpdateThread statusSender;
    private SpinnerCanvas loadingScreen;
    private TextField passwordField;
    private TextField usernameField;
    private ChoiceGroup rememberChoice;
    /**
     * Holds the last tweet result of any tweet list, so its indices match only the list that was
     * filled most recently.
     */
    private Vector tweetVector; 
    /**
     * Holds the last followers or friends result; its indices match the rows of followersList.
     */
    private Vector userVector; 
    /**
     * Last chosen record; the refresh of a user's tweets reuses its screen name.
     */
    private DataRecord selectedTweet;
    /**
     * Screen to go back to after a cancel, a failed request or Back on the tweet detail view; each
     * fetch and post method sets it before showing the spinner.
     */
    private Displayable returnScreen;
    /**
     * The newest home timeline list, set in getTimelineList; posting and the followers list return
     * here.
     */
    private Displayable timelineScreen;
    private Command replyCommand;
    private Command userCommand;
    private Command viewUrlCommand;
    /**
     * Page size for both the home and the user's own timeline: starts at 25, grows by 25 with each
     * "more" and is capped at 200.
     */
    private int tweetCount = 25;
    /**
     * URL found in the tweet shown last, or null; used by the View URL command.
     */
    private String foundUrl;
    /**
     * Base address that every request path is appended to.
     */
    private String serverUrl;

    public almeDor() {
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // Must run before the login form is built, because the username and password fields are
        // prefilled from the values loaded here.
        loadSettings();
        // The JAD's Server-URL points the requests at another server than the service's own.
        serverUrl = getAppProperty("Server-URL");
        if(serverUrl == null) {
            serverUrl = "https://twitter.com";
        }
        System.out.println("rememberIndex = "+rememberIndex);
        System.out.println("username = "+username);
        System.out.println("password = ***");
        splashCanvas = new SplashCanvas(this);
        display.setCurrent(splashCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Dispatches first on which screen sent the command, then on the command. List.SELECT_COMMAND
     * is checked as well as selectCommand so both the implicit select and the set select command
     * act the same.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenuList) {
            // The user is making a choice from the main menu.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // The indices follow the order of the "-"-separated items in the main menu string;
                // any other index does nothing.
                switch(mainMenuList.getSelectedIndex()) {
                case(0): {
                    // Display the login form.
                    display.setCurrent(getLoginForm());
                    break;
                }
                case(1): {
                    // Display the help list.
                    display.setCurrent(getHelpList());
                    break;
                }
                }
            } else {
                // Exit is the only other command added to this list, so anything that is not a
                // select ends the application.
                exitApp(); // Exit button pressed
            }
        } else if (displayable == helpList) {
            // The user is choosing from the help menu.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                switch(helpList.getSelectedIndex()) {
                case(0): {
                    // Show the first help screen.
                    display.setCurrent(getHelpForm(helpForm1Text));
                    break;
                }
                case(1): {
                    // Show the second help screen.
                    display.setCurrent(getHelpForm(helpForm2Text));
                    break;
                }
                case(2): {
                    // Show the third help screen.
                    display.setCurrent(getHelpForm(helpForm3Text));
                    break;
                }
                }
            } else {
                // Assume that the user has pressed the "BACK" button.
                display.setCurrent(getMainMenuList());
            }
        } else if(displayable == timelineList) {
            // The user is making a choice from the timeline.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // Show the tweet detail screen.
                int index = timelineList.getSelectedIndex();
                // The "more" row sits at index tweetVector.size(), one past the last tweet, so it
                // has to be checked before elementAt or that call would be out of range.
                if(timelineList.getString(index).equals(moreTweetsLabel)) {
                    // Fetch more items
                    tweetCount += 25;
                    if(tweetCount > 200) {
                        tweetCount = 200;
                    }
                    fetchTimeline(displayable);
                } else {
                    // dataReceived built the rows in vector order, so the row index is also the
                    // tweet's index.
                    selectedTweet = (DataRecord)tweetVector.elementAt(index);
                    returnScreen = displayable;
                    // true adds the reply and user commands, plus View URL when the tweet holds a
                    // link.
                    display.setCurrent(showTweet(selectedTweet, true));
                    displayable = null;
                }
            } else if(command == updateCommand) {
                display.setCurrent(getTweetTextBox());
            } else if(command == refreshCommand) {
                fetchTimeline(displayable);
            } else if(command == followingCommand) {
                fetchFriends(displayable);
            } else if(command == followersCommand) {
                fetchFollowers(displayable);
            } else if(command == updatesCommand) {
                fetchUserTimeline(displayable);
            } else if(command == favoritesCommand) {
                fetchFavorites(displayable);
            } else {
                // return to the main menu.
                display.setCurrent(getMainMenuList());
            }
        } else if(displayable == userTimelineList) {
            // The user is making a choice from the user's timeline.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // Show the tweet detail screen.
                int index = userTimelineList.getSelectedIndex();
                // Same "more" row test as the home timeline, since case 4 of dataReceived also
                // appends that row.
                if(userTimelineList.getString(index).equals(moreTweetsLabel)) {
                    // Fetch more items
                    tweetCount += 25;
                    // Shares the same counter and 200 cap as the home timeline.
                    if(tweetCount > 200) {
                        tweetCount = 200;
                    }
                    fetchUserTimeline(displayable);
                } else {
                    selectedTweet = (DataRecord)tweetVector.elementAt(index);
                    returnScreen = displayable;
                    // false shows only Back on the detail view for tweets from this list.
                    display.setCurrent(showTweet(selectedTweet, false));
                    displayable = null;
                }
            } else if(command == refreshCommand) {
                fetchUserTimeline(displayable);
            } else {
                // Return to the timeline.
                fetchTimeline(displayable);
            }
        } else if(displayable == followersList) {
            // The user is making a choice from the followers/friends list
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // Show the selected user's tweets.
                int index = followersList.getSelectedIndex();
                // The list shows each user's name, but the request below uses the screen name of
                // the same record.
                selectedTweet = (DataRecord)userVector.elementAt(index);
                // A user record's screen name is the name used in the request path.
                fetchUserTweets(displayable, selectedTweet.getScreenName());
            } else {
                // Return to the timeline.
                display.setCurrent(timelineScreen);
            }
        } else if(displayable == userTweetsList) {
            // The user is making a choice from a user's tweets
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // Show the tweet detail screen.
                int index = userTweetsList.getSelectedIndex();
                // tweetVector was last filled by operation 3, so indices match this list; this
                // list has no "more" row.
                selectedTweet = (DataRecord)tweetVector.elementAt(index);
                returnScreen = displayable;
                display.setCurrent(showTweet(selectedTweet, false));
            } else if(command == refreshCommand) {
                // selectedTweet is a tweet by this same user, or the user record that opened the
                // list, so its screen name names this user.
                fetchUserTweets(displayable, selectedTweet.getScreenName());
            } else {
                // Return to the timeline.
                fetchTimeline(displayable);
            }
        } else if(displayable == favoritesList) {
            // The user is making a choice from the favorite tweets list
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                // Show the tweet detail screen.
                int index = favoritesList.getSelectedIndex();
                // Favorites rows also have no "more" row, so every index maps to a tweet.
                selectedTweet = (DataRecord)tweetVector.elementAt(index);
                returnScreen = displayable;
                display.setCurrent(showTweet(selectedTweet, false));
            } else {
                // Assume the user has pressed the "BACK" button.
                // Return to the timeline.
                fetchTimeline(displayable);
            }
        } else if(displayable == loginForm) {
            // Credentials are read from the form and kept in the static fields, which saveSettings
            // writes on exit.
            if(command == loginCommand) {
                username = usernameField.getString();
                password = passwordField.getString();
                rememberIndex = rememberChoice.getSelectedIndex();
                // Either field left empty shows a 3-second warning and then returns to the login
                // form.
                if(username.equals("") || password.equals("")) {
                    showAlert(errorTitle, credentialsErrorText, AlertType.WARNING, 3000, displayable);
                } else {
                    // Login and display the timeline.
                    authToken = buildAuthToken();
                    fetchTimeline(displayable);
                }
            } else {
                // The remember choice is taken even on Back, so saveSettings keeps it without a
                // login.
                rememberIndex = rememberChoice.getSelectedIndex();
                display.setCurrent(getMainMenuList());
            }
        } else if(displayable == helpForm) {
            // Return to the help list.
            display.setCurrent(getHelpList());
        } else if(displayable == loadingScreen) {
            // Cancel drops the pending connection, of a post or a fetch, and goes back to the
            // screen it was started from, which every fetch method stores before showing the
            // spinner.
            if(StatusUpdateThread.active) {
                // The static flag tells whether the post thread is busy; if so the post is
                // cancelled, else the fetcher's connection is closed.
                statusSender.cancel();
            } else {
                dataLoader.closeConnection();
            }
            display.setCurrent(returnScreen);
        } else if(displayable == tweetDetailView) {
            if(command == replyCommand) {
                // Taken from the view rather than the field, because the view holds the tweet it
                // is showing.
                selectedTweet = tweetDetailView.getTweet();
                // Starts the reply text with "@" and the author's screen name, for example "@ann".
                getTweetTextBox().setString("@"+selectedTweet.getScreenName());
                display.setCurrent(getTweetTextBox());
            } else if(command == userCommand) {
                selectedTweet = tweetDetailView.getTweet();
                fetchUserTweets(displayable, selectedTweet.getScreenName());
            } else if(command == viewUrlCommand) {
                try {
                    // foundUrl is the link that extractUrl found when this tweet was shown; a
                    // ConnectionNotFoundException is only printed.
                    platformRequest(foundUrl);
                } catch (ConnectionNotFoundException e) {
                    System.out.println(e.getMessage());
                }
            } else {
                display.setCurrent(returnScreen);
            }
        } else if(displayable == tweetTextBox) {
            if(command == updateCommand) {
                // The box is emptied before posting so it starts blank next time, while the text
                // is still sent.
                String s = tweetTextBox.getString();
                tweetTextBox.delete(0, s.length());
                postUpdate(displayable, s);
            } else if(command == backCommand) {
                // Back from the text box skips the network and shows the stored timeline screen.
                display.setCurrent(timelineScreen);
            }
        }
    }

    // Builds the encoded "username:password" credentials.
    private String buildAuthToken() {
        // With username "ann" and password "pw" the string encoded is "ann:pw".
        StringBuffer buf = new StringBuffer();
        buf.append(username);
        buf.append(':');
        buf.append(password);
        return StringUtil.encodeBase64(buf.toString());
    }

    private boolean extractUrl(String target) {
        boolean result = false;
        RegexMatcher matcher = new RegexMatcher("\\bhttp://[^\\s]+");
        if(matcher.matches(target)) {
            System.out.println("Matched the regular expression.");
            foundUrl = matcher.group(0);
            System.out.println(foundUrl);
            result = true;
        } else {
            foundUrl = null;
        }
        return result;
    }

    /**
     * Turns a worker result into a list screen, by the code the fetch method passed: 1 is the home
     * timeline, 2 users, 3 one user's tweets, 4 the user's own timeline, 5 favorites and -1 a
     * failed request.
     */
    public void dataReceived(Object result, int operation) {
        System.out.println("dataReceived called: operation = "+operation);
        Enumeration e = null;
        DataRecord item = null;
        String[] arr = null;
        switch(operation) {
        case(1): {
            tweetVector = (Vector)result;
            e = tweetVector.elements();
            // One slot more than the result for the "more" row; an empty result still gives a list
            // with only that row.
            arr = new String[tweetVector.size()+1];
            int i=0;
            while(e.hasMoreElements()) {
                item = (DataRecord)e.nextElement();
                arr[i] = item.getScreenName()+": "+item.getText();
                i++;
            }
            // After the loop i equals the vector size, which is the extra last slot.
            arr[i] = moreTweetsLabel;
            // Show the data
            display.setCurrent(getTimelineList(arr));
            break;
        }
        case(2): {
            userVector = (Vector)result;
            e = userVector.elements();
            // User lists have no "more" row, so the array is exactly as long as the result.
            arr = new String[userVector.size()];
            int i=0;
            while(e.hasMoreElements()) {
                item = (DataRecord)e.nextElement();
                arr[i] = item.getUserName();
                i++;
            }
            // Show the data
            display.setCurrent(getFollowersList(arr));
            break;
        }
        case(3): {
            tweetVector = (Vector)result;
            e = tweetVector.elements();
            // One user's tweets get no "more" row, unlike codes 1 and 4.
            arr = new String[tweetVector.size()];
            int i=0;
            while(e.hasMoreElements()) {
                item = (DataRecord)e.nextElement();
                arr[i] = item.getScreenName()+": "+item.getText();
                i++;
            }
            // Show the data
            display.setCurrent(getUserTweetsList(arr));
            break;
        }
        case(4): {
            tweetVector = (Vector)result;
            e = tweetVector.elements();
            // Same layout as code 1: tweets first, then the "more" row in the last slot.
            arr = new String[tweetVector.size()+1];
            int i=0;
            while(e.hasMoreElements()) {
                item = (DataRecord)e.nextElement();
                arr[i] = item.getScreenName()+": "+item.getText();
                i++;
            }
            arr[i] = moreTweetsLabel;
            // Show the data
            display.setCurrent(getUserTimelineList(arr));
            break;
        }
        case(5): {
            tweetVector = (Vector)result;
            e = tweetVector.elements();
            arr = new String[tweetVector.size()];
            int i=0;
            while(e.hasMoreElements()) {
                item = (DataRecord)e.nextElement();
                arr[i] = item.getScreenName()+": "+item.getText();
                i++;
            }
            // Show the data
            display.setCurrent(getFavoritesList(arr));
            break;
        }
        case(-1): {
            // After 3 seconds the alert gives way to the screen the failed fetch was started from.
            showAlert(errorTitle, networkErrorText, AlertType.ERROR, 3000, returnScreen);
            break;
        }
        }
    }

    /**
     * Shows the main menu and starts both workers, which share the one spinner screen. The splash
     * reference is dropped and a collection is requested so its memory can be freed.
     */
    public final void startWorkers() {
        display.setCurrent(getMainMenuList());
        dataLoader = new TwitterFetcher(this, getLoadingScreen());
        dataLoader.start(); 
        statusSender = new StatusUpdateThread(this, getLoadingScreen());
        statusSender.start(); 
        splashCanvas = null;
        System.gc();
    }
    
    /**
     * Made once and then reused, so removeCommand in showTweet can find the same instance.
     */
    private Command getReplyCommand() {
        if(replyCommand == null) {
            replyCommand = new Command(replyToLabel, Command.OK, 3);
        }
        return replyCommand;
    }

    /**
     * Makes a new command labelled with the screen name on every call and keeps it in userCommand,
     * so showTweet can remove the one for the previous tweet.
     */
    private Command makeUserCommand(String username) {
        userCommand = new Command(username, Command.OK, 4);
        return userCommand;
    }

    private Command getViewUrlCommand() {
        if(viewUrlCommand == null) {
            viewUrlCommand = new Command(viewUrlLabel, Command.OK, 5);
        }
        return viewUrlCommand;
    }

    /**
     * The choices are the "-"-separated parts of the remember choices string, and the first one
     * starts selected.
     */
    private ChoiceGroup getRememberChoice() {
        if(rememberChoice == null) {
            // controls for the login page
            rememberChoice = new ChoiceGroup(rememberLoginLabel,
                    ChoiceGroup.EXCLUSIVE,
                    StringUtil.split(rememberChoicesLabel, "-", 1),
                    null);
            rememberChoice.setSelectedIndex(0,true);
        }
        return rememberChoice;
    }
    
    /**
     * One form serves all help pages; later calls clear it and append the new text.
     */
    private Form getHelpForm(String details) {
        if(helpForm == null) {
            helpForm = new Form("almeDor");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(details);
        } else {
            helpForm.deleteAll();
            helpForm.append(details);
        }
        return helpForm;
    }

    /**
     * Built once, so the fields keep what was typed and the prefilled values from the first build.
     */
    private Form getLoginForm() {
        if(loginForm == null) {
            loginForm = new Form("almeDor");
            loginForm.addCommand(backCommand);
            loginForm.addCommand(loginCommand);
            loginForm.setCommandListener(this);
            loginForm.append(getUsernameField());
            loginForm.append(getPasswordField());
            loginForm.append(getRememberChoice());
        }
        return loginForm;
    }

    /**
     * Created on first use and refilled on later calls, so the same instance stays the one
     * commandAction compares against.
     */
    private List getFavoritesList(String arr[]) {
        if(favoritesList == null) {
            favoritesList = new List("almeDor", List.IMPLICIT, arr, null);
            favoritesList.addCommand(backCommand);
            favoritesList.setSelectCommand(selectCommand);
            favoritesList.setCommandListener(this);
            favoritesList.setFitPolicy(Choice.TEXT_WRAP_ON);
        } else {
            favoritesList.deleteAll();
            for(int i = 0; i < arr.length; i++) {
                favoritesList.append(arr[i], null);
            }
        }
        return favoritesList;
    }

    /**
     * A new list is made on every call and stored in the field, so the identity check in
     * commandAction always matches the newest one.
     */
    private List getFollowersList(String arr[]) {
        // Create the list on demand
        followersList = new List("almeDor", List.IMPLICIT, arr, null);
        followersList.addCommand(backCommand);
        followersList.setSelectCommand(selectCommand);
        followersList.setCommandListener(this);
        followersList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        return followersList;
    }

    private List getHelpList() {
        if(helpList == null) {
            // Create the help list on the first use.
            helpList = new List("almeDor", List.IMPLICIT, StringUtil.split(helpMenuTitle, "-", 1), null);
            helpList.addCommand(backCommand);
            helpList.setSelectCommand(selectCommand);
            helpList.setCommandListener(this);
            helpList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return helpList;
    }

    private List getMainMenuList() {
        if(mainMenuList == null) {
            // Create the main menu list on the first use.
            mainMenuList = new List("almeDor", List.IMPLICIT, StringUtil.split(mainMenuTitle, "-", 1), null);
            mainMenuList.addCommand(exitCommand);
            mainMenuList.setSelectCommand(selectCommand);
            mainMenuList.setCommandListener(this);
            mainMenuList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return mainMenuList;
    }

    /**
     * Built once with Back, select and Refresh, then refilled with the new rows, including the
     * "more" row.
     */
    private List getUserTimelineList(String arr[]) {
        if(userTimelineList == null) {
            // Create the list on demand
            userTimelineList = new List("almeDor", List.IMPLICIT, arr, null);
            userTimelineList.addCommand(backCommand);
            userTimelineList.setSelectCommand(selectCommand);
            userTimelineList.addCommand(refreshCommand);
            userTimelineList.setCommandListener(this);
            userTimelineList.setFitPolicy(Choice.TEXT_WRAP_ON);
        } else {
            userTimelineList.deleteAll();
            for(int i = 0; i < arr.length; i++) {
                userTimelineList.append(arr[i], null);
            }
        }
        return userTimelineList;
    }

    private List getTimelineList(String arr[]) {
        // Create the list on demand
        timelineList = new List("almeDor", List.IMPLICIT, arr, null);
        timelineList.addCommand(backCommand);
        timelineList.setSelectCommand(selectCommand);
        timelineList.addCommand(updateCommand);
        timelineList.addCommand(refreshCommand);
        timelineList.addCommand(followingCommand);
        timelineList.addCommand(followersCommand);
        timelineList.addCommand(updatesCommand);
        timelineList.addCommand(favoritesCommand);
        timelineList.setCommandListener(this);
        timelineList.setFitPolicy(Choice.TEXT_WRAP_ON);
        timelineScreen = timelineList;
        return timelineList;
    }

    /**
     * Built once, then refilled; Refresh here depends on selectedTweet still naming the user.
     */
    private List getUserTweetsList(String arr[]) {
        if(userTweetsList == null) {
            // Create the user tweets list on first use
            userTweetsList = new List("almeDor", List.IMPLICIT, arr, null);
            userTweetsList.addCommand(backCommand);
            userTweetsList.setSelectCommand(selectCommand);
            userTweetsList.addCommand(refreshCommand);
            userTweetsList.setCommandListener(this);
            userTweetsList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        } else {
            userTweetsList.deleteAll();
            // Add the items to the list
            for(int i = 0; i < arr.length; i++) {
                userTweetsList.append(arr[i], null);
            }
        }
        return userTweetsList;
    }

    private TextBox getTweetTextBox() {
        if(tweetTextBox == null) {
            // The text is limited to 140 characters by the box itself.
            tweetTextBox = new TextBox("almeDor", null, 140, TextField.ANY);
            tweetTextBox.addCommand(backCommand);
            tweetTextBox.addCommand(updateCommand);
            tweetTextBox.setCommandListener(this);
        }
        return tweetTextBox;
    }

    private TextField getPasswordField() {
        if(passwordField == null) {
            // Index 0 of the remember choice means the stored credentials are filled in; with the
            // other choice the password is not stored at all.
            if(rememberIndex == 0) {
                // password comes from loadSettings, so an earlier session's saved password appears
                // here.
                passwordField = new TextField(passwordLabel, password, 50, TextField.PASSWORD);
            } else {
                passwordField = new TextField(passwordLabel, null, 50, TextField.PASSWORD);
            }
        }
        return passwordField;
    }

    private TextField getUsernameField() {
        if(usernameField == null) {
            // Same rule as the password field: only remember index 0 prefills the username.
            if(rememberIndex == 0) {
                usernameField = new TextField(usernameLabel, username, 50, TextField.ANY);
            } else {
                usernameField = new TextField(usernameLabel, null, 50, TextField.ANY);
            }
        }
        return usernameField;
    }
    
    /**
     * Shows one tweet in the single detail view, built on first use and reused later. Callers set
     * selectedTweet to the same record as item first, and the URL check reads its text. The reply,
     * user and View URL commands are added only when showReplyCommand is true.
     */
    private TweetView showTweet(DataRecord item, boolean showReplyCommand) {
        // Runs first so foundUrl is current before it is passed to the view.
        boolean haveUrl = extractUrl(selectedTweet.getText());
        if(tweetDetailView == null) {
            tweetDetailView = new TweetView(this,
                    selectedTweet,
                    display.getColor(Display.COLOR_FOREGROUND),
                    display.getColor(Display.COLOR_BACKGROUND),
                    display.getColor(Display.COLOR_BORDER),
                    foundUrl);
            if(showReplyCommand) {
                tweetDetailView.addCommand(getReplyCommand());
                // The screen name names the user here, in the reply prefix and in the user tweets
                // request.
                tweetDetailView.addCommand(makeUserCommand(item.getScreenName()));
                if(haveUrl) {
                    tweetDetailView.addCommand(getViewUrlCommand());
                }
            }
            tweetDetailView.addCommand(backCommand);
            tweetDetailView.setCommandListener(this);
        } else {
            // The single detail view is reused, so the previous tweet's commands come off before
            // new ones go on. removeCommand(null) throws in MicroEmulator, so the reply and View
            // URL commands are made here if they were never made, and userCommand is checked.
            tweetDetailView.removeCommand(getReplyCommand());
            if(userCommand != null) {
                tweetDetailView.removeCommand(userCommand);
            }
            tweetDetailView.removeCommand(getViewUrlCommand());
            if(showReplyCommand) {
                tweetDetailView.addCommand(getReplyCommand());
                tweetDetailView.addCommand(makeUserCommand(item.getScreenName()));
                if(haveUrl) {
                    tweetDetailView.addCommand(getViewUrlCommand());
                }
            }
            tweetDetailView.setTweet(item);
            tweetDetailView.setUrl(foundUrl);
        }
        return tweetDetailView;
    }

    /**
     * One spinner serves every fetch and post; its only command is Cancel, handled in
     * commandAction.
     */
    private SpinnerCanvas getLoadingScreen() {
        if(loadingScreen == null) {
            loadingScreen = new SpinnerCanvas(display.getColor(Display.COLOR_FOREGROUND),
                                              display.getColor(Display.COLOR_BACKGROUND));
            loadingScreen.addCommand(cancelCommand);
            loadingScreen.setCommandListener(this);
        }
        return loadingScreen;
    }
    
    /**
     * Uses code 2, the same as fetchFriends, so both fill followersList through the same branch of
     * dataReceived.
     */
    private void fetchFollowers(Displayable returnScreen) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        // The true argument goes with every request in this class.
        dataLoader.setRequest(serverUrl+"/statuses/followers.xml", true, 2);
        dataLoader.requestFetch();
    }

    private void fetchFriends(Displayable returnScreen) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        dataLoader.setRequest(serverUrl+"/statuses/friends.xml", true, 2);
        dataLoader.requestFetch();
    }

    /**
     * Reads the remember index, username and password from records 1, 2 and 3, which saveSettings
     * writes in that order. An empty store or a store error leaves index 0 and empty strings. For
     * example, records "1", "ann" and "" give rememberIndex 1, username "ann" and an empty
     * password.
     */
    private void loadSettings() {
        RecordStore rs = null;
        byte[] buffer = null;
        try {
            rs = RecordStore.openRecordStore("almedor", true);
            String[] recs = new String[rs.getNumRecords()];
            if(rs.getNumRecords() == 0) {
                // Nothing has been saved yet!
                rememberIndex = 0;
                username = "";
                password = "";
            } else {
                for(int i=0; i < recs.length; i++) {
                    // Record IDs start at 1, so array slot i is read from record i + 1.
                    buffer = new byte[rs.getRecordSize(i + 1)];
                    rs.getRecord(i + 1, buffer, 0);
                    recs[i] = new String(buffer);
                }
                rememberIndex = StringUtil.parseIntSafe(recs[0]);
                username = recs[1];
                password = recs[2];
            }
        } catch (RecordStoreException rsex) {
            System.out.println(rsex.getMessage());
            rememberIndex = 0;
            username = "";
            password = "";
        } finally {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rsex) {
                    System.err.println(rsex.getMessage());
                }
                rs = null;
            }
        }
    }

    private void fetchTimeline(Displayable returnScreen) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        // With tweetCount at 50 the path ends in "/statuses/friends_timeline.xml?count=50", and
        // the result comes back as code 1.
        dataLoader.setRequest(serverUrl+"/statuses/friends_timeline.xml?count="+tweetCount, true, 1);
        dataLoader.requestFetch();
    }

    private void fetchFavorites(Displayable returnScreen) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        // Favorites use code 5 and have no count, so there is no "more" row.
        dataLoader.setRequest(serverUrl+"/favorites.xml", true, 5);
        dataLoader.requestFetch();
    }

    private void fetchUserTimeline(Displayable returnScreen) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        StringBuffer sb = new StringBuffer();
        // Own timeline uses the same tweetCount as the home timeline and comes back as code 4.
        sb.append(serverUrl+"/statuses/user_timeline.xml?count=");
        sb.append(tweetCount);
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        dataLoader.setRequest(sb.toString(), true, 4);
        dataLoader.requestFetch();
    }

    private void fetchUserTweets(Displayable returnScreen, String username) {
        if(dataLoader == null) {
            // Start fetching data.
            dataLoader = new TwitterFetcher(this, getLoadingScreen());
            dataLoader.start(); 
        }
        StringBuffer sb = new StringBuffer();
        // The screen name goes straight into the path: "ann" gives
        // "/statuses/user_timeline/ann.xml", and the result comes back as code 3.
        sb.append(serverUrl+"/statuses/user_timeline/");
        sb.append(username);
        sb.append(".xml");
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        dataLoader.setRequest(sb.toString(), true, 3);
        dataLoader.requestFetch();
    }

    /**
     * Stops both workers, saves the settings and only then tells the platform the MIDlet is done.
     */
    public void exitApp() {
        if(dataLoader != null) {
            dataLoader.shutdown();
            dataLoader = null;
        }
        if(statusSender != null) {
            statusSender.shutdown();
            statusSender = null;
        }
        saveSettings();
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * Writes the remember index, username and password as text records; a store error is only
     * printed.
     */
    private void saveSettings() {
        RecordStore rs = null;
        byte[] tmpbuffer = null;
        int i=1;
        try {
            // The store is created if it is missing, so the first save finds zero records.
            rs = RecordStore.openRecordStore("almedor", true);
            // The first save must add the three records in this order so they get IDs 1, 2 and 3,
            // the positions loadSettings reads. Later saves overwrite those IDs in place. The
            // password is kept only when the first remember choice was taken, else saved empty.
            if(rs.getNumRecords() == 0) {
                // It's the first time to save to this record store
                // so we'll add one record each for the
                // remember choice, username and password
                tmpbuffer = Integer.toString(rememberIndex).getBytes();
                rs.addRecord(tmpbuffer, 0, tmpbuffer.length);
                tmpbuffer = username.getBytes();
                rs.addRecord(tmpbuffer, 0, tmpbuffer.length);
                tmpbuffer = (rememberIndex == 0 ? password : "").getBytes();
                rs.addRecord(tmpbuffer, 0, tmpbuffer.length);
            } else {
                tmpbuffer = Integer.toString(rememberIndex).getBytes();
                // i starts at 1 and is pre-incremented, so the writes go to records 1, 2 and 3.
                rs.setRecord(i, tmpbuffer, 0, tmpbuffer.length);
                tmpbuffer = username.getBytes();
                rs.setRecord(++i, tmpbuffer, 0, tmpbuffer.length);
                tmpbuffer = (rememberIndex == 0 ? password : "").getBytes();
                rs.setRecord(++i, tmpbuffer, 0, tmpbuffer.length);
            }
        } catch (RecordStoreException rsex) {
            System.err.println(rsex.getMessage());
        } finally {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rsex) {
                    System.err.println(rsex.getMessage());
                }
                rs = null;
            }
        }
    }

    /**
     * Static so it needs only display. The alert stays for timeout milliseconds, then nextScreen
     * is shown.
     */
    public static void showAlert(String title, String text,
                                 AlertType alertLevel, int timeout,
                                 Displayable nextScreen) {
        Alert alert = new Alert(title, text, null, alertLevel);
        alert.setTimeout(timeout);
        display.setCurrent(alert, nextScreen);
    }

    /**
     * Sends a status text through the post worker, made here if startWorkers has not run.
     * returnScreen is the text box, so a failed post returns there with the text already cleared.
     */
    private void postUpdate(Displayable returnScreen, String status) {
        if(statusSender == null) {
            statusSender = new StatusUpdateThread(this, getLoadingScreen());
            statusSender.start(); 
        }
        this.returnScreen = returnScreen;
        // Display a loading screen to indicate progress
        display.setCurrent(getLoadingScreen());
        // The text is passed as typed, and the result comes back through onUpdateResult.
        statusSender.configure(serverUrl+"/statuses/update.xml", status);
        statusSender.go();
    }

    /**
     * A failed post shows a 5-second error alert and then returnScreen; a successful one shows the
     * stored timeline without refetching it.
     */
    public void onUpdateResult(boolean updateSuccess) {
        if(!updateSuccess) {
            System.out.println("Error updating timeline.");
            showAlert(errorTitle, updateErrorText, AlertType.ERROR, 5000, returnScreen);
        } else {
            display.setCurrent(timelineScreen);
        }
    }
}
