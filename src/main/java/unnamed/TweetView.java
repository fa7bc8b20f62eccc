package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import almedor.almeDor;

/**
 * Canvas showing one tweet: avatar box at top left, name and date beside it, body text below.
 * run() downloads the avatar on a separate thread.
 */
public class TweetView extends Canvas implements Runnable
{
    private almeDor twitter;

    private DataRecord tweet;

    private Image avatar;

    private HttpConnection connection;

    private DataInputStream input;

    private ByteArrayOutputStream buffer;

    private byte[] data;

    private Font plainFont;

    private Font boldFont;

    private int textColor;

    private int backgroundColor;

    private int borderColor;

    private boolean noAvatar;

    private int width;

    private int height;

    private int lineHeight;

    private int bodyWidth;

    private int avatarX;

    private int avatarY;

    private int headerX;

    private int headerY;

    private int bodyX;

    private int bodyY;

    private int headerWidth;

    private String[] bodyLines;

    private String[] titleLines;

    private String[] dateLines;

    private int userId;

    private int separatorIndex;

    private String url;

    public TweetView(almeDor twitter, DataRecord tweet, int textColor, int backgroundColor,
            int borderColor, String url)
    {
        this.twitter = twitter;

        this.tweet = tweet;

        this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        this.textColor = textColor;

        this.backgroundColor = backgroundColor;

        this.borderColor = borderColor;

        this.url = url;

        // initLayout must run first because formatText wraps text to bodyWidth and headerWidth.
        initLayout();

        formatText();
    }

    /**
     * Calculate dimensions and positions.
     */
    private void initLayout()
    {
        System.out.println("Assign Dimensions");
        this.width = getWidth();

        this.height = getHeight();

        this.lineHeight = plainFont.getHeight();

        // The body wraps 20 pixels narrower than the canvas, e.g. 220 on a 240-wide screen.
        this.bodyWidth = width - 20;

        this.avatarX = 2;

        this.avatarY = 2;

        // Starts right of the 48-pixel avatar box at x=2, leaving a 4-pixel gap: 2+48+4=54.
        this.headerX = 54;

        this.headerY = 2;

        this.bodyX = 2;

        // Default body top: avatar bottom (2+48=50) plus 8 pixels.
        this.bodyY = 58;

        this.headerWidth = width - headerX;
    }

    public DataRecord getTweet()
    {
        return tweet;
    }

    /**
     * Wrap body and header text.
     */
    public void formatText()
    {
        // Kept so setTweet can skip the avatar download when the user is unchanged.
        this.userId = tweet.getUserId();

        // The date must contain '+': without it indexOf returns -1 and the substring below throws.
        this.separatorIndex = tweet.getCreatedAt().indexOf('+');

        // body
        bodyLines = StringUtil.wrapText(tweet.getText(), plainFont, bodyWidth, bodyWidth);

        // title
        titleLines = StringUtil.wrapText(tweet.getUserName(), boldFont, headerWidth, headerWidth);

        // date, up to the separator
        dateLines = StringUtil.wrapText(tweet.getCreatedAt().substring(0, separatorIndex), plainFont,
                headerWidth, headerWidth);

        // Every call starts a new download thread; they share the connection, input and buffer
        // fields, so run() lets one download at a time use them, each for the tweet shown then.
        new Thread(this).start();
    }

    public void paint(Graphics g)
    {
        g.setColor(backgroundColor);

        g.fillRect(0, 0, width, height);

        // The header must be drawn before the body, because drawBody reads the headerY that
        // drawHeader leaves behind.
        drawAvatar(g);

        drawHeader(g);

        drawBody(g);
    }

    /**
     * Draw border and avatar.
     * @param g the graphics context
     */
    private void drawAvatar(Graphics g)
    {
        if (avatar != null)
        {
            g.drawImage(avatar, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // draw border
            g.setColor(borderColor);

            g.drawRect(avatarX, avatarY, 48, 48);
        }
    }

    private void drawBody(Graphics g)
    {
        // only draw if there's something to draw
        if (bodyLines != null)
        {
            // reset at max
            this.bodyY = 58;

            // position 4 pixels below header text
            if (headerY >= bodyY)
            {
                // When the title and date run past 58, the body starts 4 pixels under their last
                // line.
                bodyY = headerY + 4;
            }

            g.setColor(textColor);

            g.setFont(plainFont);

            for (int i = 0; i < bodyLines.length; i++)
            {
                g.drawString(bodyLines[i], bodyX, bodyY, Graphics.TOP | Graphics.LEFT);

                bodyY += lineHeight;
            }
        }
    }

    private void drawHeader(Graphics g)
    {
        if (tweet != null)
        {
            // reset header y
            this.headerY = 2;

            g.setColor(textColor);

            g.setFont(boldFont);

            // draw title

            for (int i = 0; i < titleLines.length; i++)
            {
                g.drawString(titleLines[i], headerX, headerY, Graphics.TOP | Graphics.LEFT);

                // headerY ends one line below the last header line, and drawBody relies on that
                // value.
                headerY += lineHeight;
            }

            g.setFont(plainFont);

            // draw date

            for (int i = 0; i < dateLines.length; i++)
            {
                g.drawString(dateLines[i], headerX, headerY, Graphics.TOP | Graphics.LEFT);

                headerY += lineHeight;
            }
        }
    }

    /**
     * Asynchronously download the tweet avatar. Synchronized, so that downloads started by
     * formatText and setTweet take their turns on the shared fields.
     */
    public synchronized void run()
    {
        try
        {
            // create connection and open connection
            connection = (HttpConnection) Connector.open(tweet.getProfileImageUrl());

            // Any response other than 200 clears the avatar and repaints the 48x48 area so the
            // border shows.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                int length;

                // the chunklength is set to 1k...this is the amount of
                // data accepted from the inputstream each time.
                int chunkLength = 1024;

                int bytesRead = 0;

                int offset = 0;

                byte[] chunk = new byte[chunkLength];

                // open the inputstream
                input = connection.openDataInputStream();

                // init buffer
                if (buffer == null)
                {
                    // The buffer is kept across downloads and reset in finally, so each download
                    // starts empty.
                    buffer = new ByteArrayOutputStream(chunkLength);
                }

                // read until no more bytes can be read
                while ((bytesRead = input.read(chunk)) != -1)
                {
                    // write bytes to temporary buffer
                    buffer.write(chunk, offset, bytesRead);
                }
                // collect the buffered bytes
                data = buffer.toByteArray();
                length = data.length;
                // If the bytes do not decode as an image, the exception is swallowed: avatar keeps
                // its previous value and nothing is repainted.
                try
                {
                    // create the image from the image data
                    avatar = Image.createImage(data, 0, length);
                    noAvatar = false;
                    // redraw avatar area
                    repaint(avatarX, this.avatarY, 48, 48);
                }
                catch (IllegalArgumentException e)
                {
                }
            }
            else
            {
                avatar = null;
                noAvatar = true;
                // redraw avatar area
                repaint(avatarX, this.avatarY, 48, 48);
            }
        }
        catch (IOException e)
        {
            // On I/O failure the avatar is cleared but no repaint is requested.
            avatar = null;
        }
        finally
        {
            // all streams and connections must be released
            try
            {
                // Closes the stream and connection and nulls the fields so the next run opens
                // fresh ones.
                if (buffer != null)
                {
                    buffer.reset();
                }
                if (input != null)
                {
                    input.close();

                    input = null;
                }
                if (connection != null)
                {
                    connection.close();

                    connection = null;
                }
                data = null;
            }
            catch (IOException e)
            {
            }
        }

        System.out.println("Run Finished.");
    }

    public void setTweet(DataRecord tweet)
    {
        this.tweet = tweet;
        // Same rule as in formatText: the date must contain '+'.
        this.separatorIndex = tweet.getCreatedAt().indexOf('+');
        this.bodyLines = StringUtil.wrapText(tweet.getText(), plainFont, bodyWidth, bodyWidth);

        this.titleLines = StringUtil.wrapText(tweet.getUserName(), boldFont, headerWidth, headerWidth);

        this.dateLines = StringUtil.wrapText(tweet.getCreatedAt().substring(0, separatorIndex), plainFont,
                headerWidth, headerWidth);

        // only download avatar if new tweet has different user
        if (tweet.getUserId() != userId)
        {
            // Clearing the old avatar makes the repaint below show the empty border until the new
            // download finishes.
            avatar = null;
            
            new Thread(this).start();
        }
        
        // Updated only after the comparison; updating it first would make the check always false.
        userId = tweet.getUserId();
        
        repaint();
    }

    /**
     * Sets the link found in this view's tweet.
     * @param url the <code>url</code> to set.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }
}
