/*
 * Parses a char array as three-char records, setting bit 1 of flags on a '#' record and bit 2 on a
 * '^' header, or copying an 'A' header's payload into prefix.
 */
package unnamed;

public class CharRecordParser
{
	char[] chars;
	int count;
	char[] prefix;
	int flags;
	int groupCount = -1;

	public CharRecordParser(int groupCount, char[] data)
	{
		this(data, data.length);
		this.groupCount = groupCount;
	}

	public CharRecordParser(char[] data, int length)
	{
		parse(data, length);
	}

	/**
	 * All fields are reset, so one instance can be reused; null or empty input leaves flags 0 and
	 * prefix null.
	 */
	public void parse(char[] data, int length)
	{
		chars = data;
		count = length;
		flags = 0;
		prefix = null;

		if (data == null || length == 0)
			return;

		// The header test reads the char at index chars[2], so that value must lie inside the
		// array.
		if (count >= 3 && chars[0] == '|' && chars[chars[2]] == 'E' && count >= 6)
		{
			if (chars[3] == 'A')
			{
				prefix = new char[chars[4]];
				System.arraycopy(chars, 6, prefix, 0, chars[4]);
			}
			else if (chars[3] == '^')
			{
				flags |= 2;
			}
		}

		for (int i = 0; i < count; i += 3)
		{
			switch (chars[i])
			{
				case '#':
					flags |= 1;
					return;

				case '[':
					// Here '[' skips twice its count char, e.g. count 2 at 0 moves on to 7.
					i += chars[i+1]*2;
					break;

				case 'A':
					i += chars[i+1];
					break;
			}
		}
	}
}
