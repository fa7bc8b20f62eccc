/*
 * getString builds the table on its first call and only looks keys up afterwards; being
 * synchronized, that first load happens once across threads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The MIDlet's string table, read once from the key=value resource /strings.properties (CLDC has
 * no ResourceBundle). A missing key comes back as the key itself.
 */
public class ResourceStrings
{
	private static Hashtable table;

	public static synchronized String getString(String key)
	{
		if (table == null)
		{
			// The table is assigned before load, so a missing resource or a read error leaves it
			// as it is, and no later call reads again.
			table = new Hashtable();
			load();
		}
		String value = (String) table.get(key);
		return value == null ? key : value;
	}

	private static void load()
	{
		InputStream in = ResourceStrings.class.getResourceAsStream("/strings.properties");
		if (in == null)
			return;
		try
		{
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int ch;
			do
			{
				ch = reader.read();
				if (ch == '\n' || ch == -1)
				{
					// A line is a key, '=' and a value, each trimmed. Lines starting with '#' or
					// with nothing before '=' are skipped, and a repeated key keeps its last
					// value.
					String s = line.toString().trim();
					int eq = s.indexOf('=');
					if (eq > 0 && !s.startsWith("#"))
						table.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
					line.setLength(0);
				}
				else if (ch != '\r')
				{
					line.append((char) ch);
				}
			} while (ch != -1);
			reader.close();
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
	}
}
