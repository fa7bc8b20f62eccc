package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import almedor.almeDor;

/**
 * Worker thread that waits for requestFetch, then fetches and parses one response and passes the
 * records to twitter.dataReceived.
 */
public class TwitterFetcher extends Thread {
	private static final String sendRequestLabel = ResourceStrings.getString("SEND_REQ");
	private static final String readRespLabel = ResourceStrings.getString("READ_RESP");
	public static boolean busy;
	private boolean running;
	private almeDor twitter;
	private SpinnerCanvas canvas;
	private HttpConnection http;
	private InputStream ins;
	private InputStreamReader insReader;
	private EventReader er;
	private ParseEvent event;
	private boolean useAuth;
	private String url;
	private Vector tweets;
	private String currentName;
	private boolean createdAtSet;
	private boolean aborted;

	private int mode;

	public TwitterFetcher(almeDor twitter, SpinnerCanvas canvas) {
		this.twitter = twitter;
		this.canvas = canvas;
		this.running = true;
		this.busy = false;
		this.aborted = false;
		createdAtSet = false;
	}

	/**
	 * HTTP Basic scheme, with almeDor.authToken appended as stored.
	 */
	private String buildAuthHeader() {
		StringBuffer header = new StringBuffer();
		header.append("Basic ");
		header.append(almeDor.authToken);
		return header.toString();
	}

	public void closeConnection() {
		try {
			this.busy = false;
			this.aborted = true;
			if (insReader != null) {
				insReader.close();
				insReader = null;
			}
			if (ins != null) {
				ins.close();
				ins = null;
			}
			if (http != null) {
				http.close();
				http = null;
			}
		} catch (IOException e) {
		}
	}

	public synchronized void requestFetch() {
		this.busy = true;
		notify();
	}

	/**
	 * Returns true only for a 200 response whose event loop finished; any exception leaves it
	 * false.
	 */
	private boolean fetch() {
		if (url == null)
			return false;

		// A new vector per fetch, so the one handed to dataReceived is never refilled.
		tweets = new Vector(20);
		DataRecord rec = null;
		int nestedLevel = 0;
		boolean status = false;
		try {
			canvas.setText(sendRequestLabel);
			http = (HttpConnection) Connector.open(url);
			if (useAuth)
				http.setRequestProperty("Authorization", buildAuthHeader());
			if (http.getResponseCode() == HttpConnection.HTTP_OK) {
				ins = http.openInputStream();
				insReader = new InputStreamReader(ins);
				er = new ReaderTokenizer(insReader);
				canvas.setText(readRespLabel);
				recordLoop: while ((event = er.nextEvent()) != null) {
					if (event.getType() == ReaderTokenizer.END_DOCUMENT)
						break;
					if (event.getType() == ReaderTokenizer.START_TAG) {
						// Value events below are matched against the most recently opened element.
						currentName = event.getData();
						if (currentName.equals("status")) {
							// In mode 2 records are built from the user entries.
							if (mode == 2) {
								nestedLevel = 0;
								continue recordLoop;
							}
							rec = new DataRecord();
							createdAtSet = false;
						} else if (currentName.equals("user")) {
							// This means that the user section starts
							if (mode == 2) {
								rec = new DataRecord();
								createdAtSet = false;
							}
							nestedLevel = 1;
						}
					} else if (event.getType() == ReaderTokenizer.TEXT) {
						if (currentName.equals("created_at")) {
							// Only the first created_at per record is kept, so one in a later
							// nested user element does not overwrite it.
							if (!createdAtSet) {
								rec.setCreatedAt(event.getText());
								createdAtSet = true;
							}
						} else if (currentName.equals("id")) {
							int i = StringUtil.parseIntSafe(event.getText());
							// Inside a user element id is the user's, otherwise the status's.
							if (nestedLevel == 1)
								rec.setUserId(i);
							else
								rec.setId(i);
						} else if (currentName.equals("text")) {
							rec.setText(event.getText());
						} else if (currentName.equals("name")) {
							rec.setUserName(event.getText());
						} else if (currentName.equals("screen_name")) {
							rec.setScreenName(event.getText());
						} else if (currentName.equals("profile_image_url")) {
							rec.setProfileImageUrl(event.getText());
						}
					} else if (event.getType() == ReaderTokenizer.END_TAG) {
						if (event.getData().equals("status")) {
							if (mode != 2)
								tweets.addElement(rec);
						} else if (event.getData().equals("user")) {
							if (mode == 2)
								tweets.addElement(rec);
							nestedLevel = 0;
						}
					}
				}
				status = true;
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			status = false;
		} catch (Throwable e) {
		} finally {
			// After shutdown, closeConnection has already closed and cleared the streams, so cleanup
			// is skipped; clearing aborted lets the next fetch close normally.
			if (aborted) {
				aborted = false;
				return status;
			}
			try {
				if (insReader != null) {
					insReader.close();
					insReader = null;
				}
				if (ins != null) {
					ins.close();
					ins = null;
				}
				if (http != null) {
					http.close();
					http = null;
				}
			} catch (IOException e) {
			}
		}
		return status;
	}

	/**
	 * wait releases the monitor, so requestFetch and shutdown can enter and notify. A request made
	 * before the first wait has set busy, and is fetched without waiting.
	 */
	public synchronized void run() {
		while (running) {
			try {
				System.out.println("Waiting.");
				if (!busy)
					wait();
			} catch (InterruptedException e) {
			}
			if (!running)
				break;
			boolean status = fetch();
			if (status)
				twitter.dataReceived(tweets, mode);
			else
				twitter.dataReceived(null, -1);
			busy = false;
			System.gc();
		}
	}

	/**
	 * Call before requestFetch; the worker reads these fields when it wakes.
	 */
	public void setRequest(String url, boolean useAuth, int mode) {
		System.out.println(url);
		this.url = url;
		this.useAuth = useAuth;
		this.mode = mode;
	}

	/**
	 * Not synchronized until the notify, since run() holds the monitor through a fetch: the
	 * connection of a fetch under way is closed first, so the fetch ends and frees the monitor.
	 */
	public void shutdown() {
		if (busy) {
			closeConnection(); // Close HTTP connection and set aborted to
								// true.
		}
		this.running = false;
		this.busy = false;
		synchronized (this) {
			notify();
		}
	}

}
