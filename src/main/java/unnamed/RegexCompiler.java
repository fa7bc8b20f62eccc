/*
 * Parses the pattern by recursive descent: alternation calls sequence, sequence calls piece and
 * piece calls atom, while pos walks the pattern and node() appends three-char nodes to the growing
 * program. Nodes are emitted in pattern order and linked afterwards. sequence chains pieces
 * through setTail, piece wraps a quantified atom by inserting a loop or optional header in front
 * of it, and linkAlternation points every alternative of a group or of the whole pattern at its
 * close or end node. Because links are relative offsets, inserting code in front of a finished
 * atom leaves the atom's own links valid. compile() runs the whole parse, trims the array to
 * length and hands it, with groupCount, to CharRecordParser.
 */
package unnamed;

/**
 * Compiles a regular expression into the node program that CharRecordParser and RegexMatcher
 * read. A node is three chars: opcode, operand and the offset to the next node (0 for none; a
 * backward offset is stored as a negative short). Opcodes:
 * '|' branch, its alternative following the node; 'E' end; 'A' literal run (operand: its length,
 * the chars follow); '[' class (operand: number of ranges, first/last pairs follow); '.' any char
 * but a line break; '^' start of line; '$' end of line; 'b' word boundary; 'B' not a boundary;
 * '(' and ')' open and close a group (operand: its number); '*' loop (operand: least count, its
 * head '@' follows, and the body ends in 'G', which goes back to the head); '?' optional (its body
 * follows and ends at the 'N' its offset names); 'N' nothing.
 */
class RegexCompiler implements RangeOwner
{
	private static final char MAX_CHAR = 0xFFFF;

	private final String pattern;
	private int pos;
	/**
	 * Grows by doubling in ensure; only the first length chars are code.
	 */
	private char[] program = new char[32];
	private int length;
	/**
	 * Group numbers come from ++groupCount, so the first '(' is group 1.
	 */
	int groupCount;

	RegexCompiler(String pattern)
	{
		this.pattern = pattern;
	}

	CharRecordParser compile()
	{
		int first = alternation();
		// alternation stops only at the end or at a ')' it cannot consume, so text left here is a
		// ')' with no '('.
		if (pos < pattern.length())
			throw error("unmatched )");
		int end = node('E', 0);
		// Every top-level alternative, and the chain's last branch, now leads to the 'E' node.
		linkAlternation(first, end);
		char[] code = new char[length];
		System.arraycopy(program, 0, code, 0, length);
		return new CharRecordParser(groupCount, code);
	}

	private IllegalArgumentException error(String message)
	{
		return new IllegalArgumentException(message + " at " + pos + " in " + pattern);
	}

	private int node(char opcode, int operand)
	{
		ensure(3);
		int at = length;
		program[length++] = opcode;
		program[length++] = (char) operand;
		// A next offset of 0 marks the node as a chain's tail until a link is set.
		program[length++] = 0;
		return at;
	}

	private void ensure(int more)
	{
		if (length + more > program.length)
		{
			// Grows to the larger of double the size and exactly length + more.
			char[] bigger = new char[Math.max(program.length * 2, length + more)];
			System.arraycopy(program, 0, bigger, 0, length);
			program = bigger;
		}
	}

	/** Opens room for count chars at index at; offsets are relative, so moved code stays valid. */
	private void insert(int at, int count)
	{
		ensure(count);
		System.arraycopy(program, at, program, at + count, length - at);
		length += count;
	}

	private int next(int node)
	{
		// The cast through short brings a backward link, stored as a char, back negative. In 'a*'
		// the 'G' at 10 links to the head at 3, so -7 is stored as 0xFFF9.
		int offset = (short) program[node + 2];
		return offset == 0 ? -1 : node + offset;
	}

	private void setNext(int node, int target)
	{
		program[node + 2] = (char) (target - node);
	}

	/** Links the last node of the chain that starts at node to target. */
	private void setTail(int node, int target)
	{
		// Walks next links to the node whose offset is 0. For a group this passes its branches to
		// the ')' node; for a loop it stops at the '*' node, since the body is reached only
		// through the head.
		for (int n; (n = next(node)) != -1;)
			node = n;
		setNext(node, target);
	}

	/** Points every alternative of the branch chain at first, and the chain itself, to target. */
	private void linkAlternation(int first, int target)
	{
		int branch = first;
		while (true)
		{
			// Each alternative's body begins right after its '|' node.
			setTail(branch + 3, target);
			int n = next(branch);
			if (n == -1)
				break;
			branch = n;
		}
		// The last '|' points at target rather than at another '|', which is how the matcher sees
		// the chain end; a lone alternative is a '|' whose next is not a '|'.
		setNext(branch, target);
	}

	private int alternation()
	{
		// Every alternation begins with a '|' node, even with one alternative: 'ab' compiles to
		// '|', then the run, then 'E'.
		int first = node('|', 0);
		sequence();
		int branch = first;
		while (pos < pattern.length() && pattern.charAt(pos) == '|')
		{
			pos++;
			int b = node('|', 0);
			setNext(branch, b);
			branch = b;
			sequence();
		}
		return first;
	}

	private void sequence()
	{
		int previous = -1;
		while (pos < pattern.length() && pattern.charAt(pos) != '|' && pattern.charAt(pos) != ')')
		{
			int piece = piece();
			// A piece is linked only after piece() returns, since piece may still insert code in
			// front of its atom and so move it.
			if (previous != -1)
				setTail(previous, piece);
			previous = piece;
		}
		// An empty alternative, as in 'a|' or '()', still gets a body: an 'N' node.
		if (previous == -1)
			node('N', 0);
	}

	private int piece()
	{
		int start = length;
		atom();
		if (pos >= pattern.length())
			return start;
		char q = pattern.charAt(pos);
		if (q == '*' || q == '+')
		{
			pos++;
			// The atom's code moves up six chars to make room for the '*' node and its '@' head;
			// for 'a*' the head sits at 3 and the run at 6.
			insert(start, 6);
			program[start] = '*';
			program[start + 1] = (char) (q == '+' ? 1 : 0);
			program[start + 2] = 0;
			program[start + 3] = '@';
			program[start + 4] = 0;
			// The head's offset of 3 leads into the body right after it.
			program[start + 5] = 3;
			int back = node('G', 0);
			// The body's tail goes to 'G', and 'G' goes back to the head, so each pass returns to
			// '@'. The '*' node's own next stays 0 and becomes the loop's exit when sequence links
			// the following piece.
			setTail(start + 6, back);
			setNext(back, start + 3);
		}
		else if (q == '?')
		{
			pos++;
			// The body follows the '?' node and ends at a trailing 'N', which is also the node's
			// next, so skipping the body and finishing it lead to the same place.
			insert(start, 3);
			program[start] = '?';
			program[start + 1] = 0;
			int nothing = node('N', 0);
			setTail(start + 3, nothing);
			setNext(start, nothing);
		}
		else
		{
			return start;
		}
		// A second quantifier right after the first, as in 'a*?' or 'a+*', is refused.
		if (pos < pattern.length() && isQuantifier(pattern.charAt(pos)))
			throw error("nested quantifier");
		return start;
	}

	private static boolean isQuantifier(char c)
	{
		return c == '*' || c == '+' || c == '?';
	}

	private void atom()
	{
		char c = pattern.charAt(pos);
		switch (c)
		{
			case '*': case '+': case '?':
				throw error("nothing to repeat");
			case '(':
			{
				pos++;
				// The number is taken before the contents are parsed, so outer groups come first:
				// in '(a(b))' group 1 is outside and group 2 inside.
				int open = node('(', ++groupCount);
				int first = alternation();
				if (pos >= pattern.length())
					throw error("unmatched (");
				pos++;
				// The ')' node repeats the number stored as the '(' node's operand.
				int close = node(')', program[open + 1]);
				// The '(' node leads into its alternation, and every alternative of it then ends
				// at ')'.
				setNext(open, first);
				linkAlternation(first, close);
				return;
			}
			case '[':
				pos++;
				characterClass();
				return;
			case '.':
				pos++;
				node('.', 0);
				return;
			case '^':
				pos++;
				node('^', 0);
				return;
			case '$':
				pos++;
				node('$', 0);
				return;
		}
		if (c == '\\')
		{
			if (pos + 1 >= pattern.length())
				throw error("trailing \\");
			char e = pattern.charAt(pos + 1);
			if (e == 'b' || e == 'B')
			{
				pos += 2;
				node(e, 0);
				return;
			}
			if (isShorthand(e))
			{
				pos += 2;
				RangeSet set = new RangeSet(this);
				applyShorthand(set, e, true);
				classNode(set);
				return;
			}
		}
		// A run of literal chars; the last one stands alone when a quantifier follows it.
		StringBuffer run = new StringBuffer();
		do
		{
			run.append(literal());
		} while (literalAt(pos) && !quantifiedAt(pos));
		node('A', run.length());
		// The run's chars follow its 'A' node directly, and the operand tells the matcher how many
		// to compare.
		ensure(run.length());
		for (int i = 0; i < run.length(); i++)
			program[length++] = run.charAt(i);
	}

	private boolean literalAt(int p)
	{
		if (p >= pattern.length())
			return false;
		char c = pattern.charAt(p);
		if (c == '\\')
			return p + 1 < pattern.length() && "bBsSdDwW".indexOf(pattern.charAt(p + 1)) < 0;
		// Chars with a meaning of their own end the run; all others, ']' included, are literal.
		return "|()[].^$*+?".indexOf(c) < 0;
	}

	private boolean quantifiedAt(int p)
	{
		int after = p + (pattern.charAt(p) == '\\' ? 2 : 1);
		return after < pattern.length() && isQuantifier(pattern.charAt(after));
	}

	private char literal()
	{
		char c = pattern.charAt(pos++);
		if (c == '\\')
			c = pattern.charAt(pos++);
		return c;
	}

	private static boolean isShorthand(char e)
	{
		return "sSdDwW".indexOf(e) >= 0;
	}

	/** Selects (or removes) the ranges of \s \d \w, or of their complements \S \D \W. */
	private static void applyShorthand(RangeSet set, char e, boolean selected)
	{
		int[] ranges;
		switch (Character.toLowerCase(e))
		{
			case 's':
				ranges = new int[] { 9, 13, ' ', ' ' };
				break;
			case 'd':
				ranges = new int[] { '0', '9' };
				break;
			default:
				ranges = new int[] { '0', '9', 'A', 'Z', '_', '_', 'a', 'z' };
		}
		// Lower-case letters apply the listed ranges; upper-case ones apply the gaps between them,
		// up to MAX_CHAR.
		if (Character.isLowerCase(e))
		{
			for (int i = 0; i < ranges.length; i += 2)
				set.applyRange(ranges[i], ranges[i + 1], selected);
			return;
		}
		// The gap walk for \D applies 0 to '0'-1, moves from to '9'+1, and ends with that value up
		// to MAX_CHAR. It holds only because each list is ascending and its ranges do not overlap.
		int from = 0;
		for (int i = 0; i < ranges.length; i += 2)
		{
			if (ranges[i] > from)
				set.applyRange(from, ranges[i] - 1, selected);
			from = ranges[i + 1] + 1;
		}
		set.applyRange(from, MAX_CHAR, selected);
	}

	private void characterClass()
	{
		RangeSet set = new RangeSet(this);
		boolean selected = true;
		if (pos < pattern.length() && pattern.charAt(pos) == '^')
		{
			pos++;
			selected = false;
			// A negated class starts out holding every char, and each item is applied with
			// selected false.
			set.addRange(0, MAX_CHAR);
		}
		boolean first = true;
		while (true)
		{
			if (pos >= pattern.length())
				throw error("unterminated [");
			char c = pattern.charAt(pos);
			// A ']' right after '[' or '[^' is a literal, so '[]a]' holds ']' and 'a'.
			if (c == ']' && !first)
			{
				pos++;
				break;
			}
			first = false;
			if (c == '\\' && pos + 1 < pattern.length() && isShorthand(pattern.charAt(pos + 1)))
			{
				// Shorthands inside a class go through applyShorthand with the class's own
				// selected flag.
				applyShorthand(set, pattern.charAt(pos + 1), selected);
				pos += 2;
				continue;
			}
			char low = literal();
			char high = low;
			// A '-' forms a range only when a char other than ']' follows it; in '[a-]' the '-' is
			// read on the next pass as a literal.
			if (pos + 1 < pattern.length() && pattern.charAt(pos) == '-' && pattern.charAt(pos + 1) != ']')
			{
				pos++;
				high = literal();
				if (high < low)
					throw error("bad range");
			}
			set.applyRange(low, high, selected);
		}
		classNode(set);
	}

	private void classNode(RangeSet set)
	{
		// The operand counts the ranges, and their first and last chars follow in pairs, read by
		// the matcher from node+3.
		node('[', set.size);
		ensure(set.size * 2);
		for (int i = 0; i < set.size; i++)
		{
			program[length++] = (char) set.starts[i];
			program[length++] = (char) set.ends[i];
		}
	}
}
