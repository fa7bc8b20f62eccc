/*
 * Compiles the pattern once in the constructor; matches() then tries each start position in turn
 * and calls run. run walks the node program from its first node, following each node's relative
 * next offset. Choice points recurse, so a failed path returns and the caller tries its next
 * option; these are branches, optional parts, loop iterations and group marks. groupStarts,
 * groupEnds, loopCounts and loopStarts are shared by every frame of one attempt, and each frame
 * restores what it changed before it fails. A match leaves its positions for group() until the
 * next call to matches.
 */
package unnamed;

/**
 * A regular expression, compiled by RegexCompiler, that finds its leftmost match in a text by
 * backtracking over the compiled program.
 */
public class RegexMatcher
{
	private final CharRecordParser program;
	private final char[] code;
	private final String prefix;
	private CharSource input;
	private int[] groupStarts;
	private int[] groupEnds;
	/**
	 * Indexed by the position of a loop's '*' node, these hold the current iteration count and the
	 * position where the current iteration began.
	 */
	private int[] loopCounts;
	private int[] loopStarts;
	private int matchEnd;

	public RegexMatcher(String pattern)
	{
		program = new RegexCompiler(pattern).compile();
		code = program.chars;
		prefix = program.prefix == null ? null : new String(program.prefix);
	}

	/**
	 * Looks for the leftmost match anywhere in s; start positions that cannot begin one (no
	 * literal prefix there, or not the start of a line when the pattern starts with '^') are
	 * skipped.
	 */
	public boolean matches(String s)
	{
		input = new StringCharSource(s);
		int groups = program.groupCount + 1;
		groupStarts = new int[groups];
		groupEnds = new int[groups];
		// Sized to the program length so that any '*' node position can index them.
		loopCounts = new int[code.length];
		loopStarts = new int[code.length];
		// start runs up to s.length() inclusive, so a pattern that matches empty text still
		// matches at the end of s.
		for (int start = 0; start <= s.length(); start++)
		{
			if ((program.flags & 2) != 0 && !lineStart(start))
				continue;
			if (prefix != null && !s.startsWith(prefix, start))
				continue;
			// Marks are reset for each start; this also clears those of an earlier match.
			for (int g = 0; g < groups; g++)
				groupStarts[g] = groupEnds[g] = -1;
			if (run(0, start))
			{
				groupStarts[0] = start;
				groupEnds[0] = matchEnd;
				return true;
			}
		}
		groupStarts[0] = groupEnds[0] = -1;
		return false;
	}

	/**
	 * The text of group n of the last match (0: the whole match), or null where it took no part.
	 */
	public String group(int n)
	{
		if (groupStarts == null || groupStarts[n] == -1 || groupEnds[n] == -1)
			return null;
		return input.substring(groupStarts[n], groupEnds[n]);
	}

	private int next(int node)
	{
		int offset = (short) code[node + 2];
		return offset == 0 ? -1 : node + offset;
	}

	private boolean lineStart(int pos)
	{
		return pos == 0 || input.charAt(pos - 1) == '\n';
	}

	private boolean wordAt(int pos)
	{
		if (pos < 0 || input.isMarked(pos))
			return false;
		char c = input.charAt(pos);
		return c == '_' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private boolean inClass(int node, char c)
	{
		int ranges = code[node + 1];
		for (int i = 0; i < ranges; i++)
		{
			if (c >= code[node + 3 + 2 * i] && c <= code[node + 4 + 2 * i])
				return true;
		}
		return false;
	}

	/** Matches the program from node at pos on to its end, backtracking through recursion. */
	private boolean run(int node, int pos)
	{
		while (true)
		{
			char opcode = code[node];
			int operand = code[node + 1];
			int next = next(node);
			switch (opcode)
			{
				case 'E':
					matchEnd = pos;
					return true;
				case 'N':
					break;
				case 'A':
					// Compares the run char by char, advancing pos; any mismatch fails this path.
					for (int i = 0; i < operand; i++, pos++)
					{
						if (input.isMarked(pos) || input.charAt(pos) != code[node + 3 + i])
							return false;
					}
					break;
				case '[':
					if (input.isMarked(pos) || !inClass(node, input.charAt(pos)))
						return false;
					pos++;
					break;
				case '.':
					if (input.isMarked(pos) || input.charAt(pos) == '\n')
						return false;
					pos++;
					break;
				case '^':
					if (!lineStart(pos))
						return false;
					break;
				case '$':
					if (!input.isMarked(pos) && input.charAt(pos) != '\n')
						return false;
					break;
				case 'b':
				case 'B':
					// A boundary is where wordAt differs between pos-1 and pos: 'b' needs a
					// difference and 'B' none, and pos-1 at 0 counts as no word char.
					if ((wordAt(pos - 1) != wordAt(pos)) != (opcode == 'b'))
						return false;
					break;
				case '|':
					if (code[next] != '|')
					{
						// One alternative: its body follows.
						next = node + 3;
						break;
					}
					// Alternatives are tried in order and the first that reaches 'E' wins, so
					// 'a|ab' on 'ab' matches just 'a'.
					for (int branch = node; branch != -1 && code[branch] == '|'; branch = next(branch))
					{
						if (run(branch + 3, pos))
							return true;
					}
					return false;
				case '(':
				case ')':
				{
					int[] marks = opcode == '(' ? groupStarts : groupEnds;
					int old = marks[operand];
					// The mark is set before going on and put back if the rest fails, so only the
					// path that reaches 'E' leaves marks.
					marks[operand] = pos;
					if (run(next, pos))
						return true;
					marks[operand] = old;
					return false;
				}
				case '?':
					// The body is tried before the skip, so '?' prefers to match.
					if (run(node + 3, pos))
						return true;
					break;
				case '*':
				{
					int oldCount = loopCounts[node], oldStart = loopStarts[node];
					// A fresh count and a start of -1 let the first iteration run even at an empty
					// position. The outer values come back afterwards, since the same loop can be
					// re-entered, as when it sits inside another loop.
					loopCounts[node] = 0;
					loopStarts[node] = -1;
					boolean matched = run(node + 3, pos);
					loopCounts[node] = oldCount;
					loopStarts[node] = oldStart;
					return matched;
				}
				case '@':
				{
					// The loop's '*' node stands just before its head.
					int loop = node - 3;
					int count = loopCounts[loop], start = loopStarts[loop];
					// An iteration that matched nothing ends the loop, so it cannot spin forever.
					if (start != pos)
					{
						// Another iteration is tried first. For 'a+' on 'aa' the head iterates at
						// 0, 1 and 2, and the body fails at 2. The count of 2 meets the least
						// count of 1, so the exit goes on at 2.
						loopCounts[loop] = count + 1;
						loopStarts[loop] = pos;
						if (run(next, pos))
							return true;
						loopCounts[loop] = count;
						loopStarts[loop] = start;
					}
					// Leaving is allowed only once the count reaches the '*' node's operand: 0 for
					// '*', 1 for '+'.
					if (count < code[loop + 1])
						return false;
					// The exit is the '*' node's next, the piece that follows the loop.
					return run(next(loop), pos);
				}
				case 'G':
					// 'G' only leads back to its head through the negative offset.
					break;
				default:
					throw new IllegalStateException("bad opcode " + opcode);
			}
			node = next;
		}
	}
}
