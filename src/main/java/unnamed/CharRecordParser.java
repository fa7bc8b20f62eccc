package unnamed;

public class CharRecordParser
{
	char[] chars;
	int count;
	char[] data;
	int flags;
	int type = -1;

	public CharRecordParser(int type, char[] data)
	{
		this(data, data.length);
		this.type = type;
	}

	public CharRecordParser(char[] data, int length)
	{
		parse(data, length);
	}

	/**
	 * All fields are reset, so one instance can be reused; null or empty input leaves flags 0 and
	 * data null.
	 */
	public void parse(char[] data, int length)
	{
		chars = data;
		count = length;
		flags = 0;
		this.data = null;

		if (data == null || length == 0)
			return;

		// chars[2] gives the index of the 'E' marker; with 'A', chars[4] is the payload length and
		// the payload starts at index 6.
		if (count >= 3 && chars[0] == '|' && chars[(short) chars[2]+0] == 'E' && count >= 6)
		{
			if (chars[3] == 'A')
			{
				this.data = new char[chars[4]];
				System.arraycopy(chars, 6, this.data, 0, chars[4]);
			}
			else if (chars[3] == '^')
			{
				flags |= 2;
			}
		}

		for (int i = 0; i < count; i += 3)
		{
			switch (chars[i+0])
			{
				case '#':
					flags |= 1;
					return;

				case '[':
					i += chars[i+1]*2;
					break;

				case 'A':
					i += chars[i+1];
					break;
			}
		}
	}
}
