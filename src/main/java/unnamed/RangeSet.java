package unnamed;

/**
 * Internal class (not thread safe) for keeping track of a set of
 * inclusive ranges of characters.
 */
class RangeSet
{
	int capacity;
	int[] starts; // start of a range inclusive
	int[] ends;   // end of a range inclusive
	int size;     // number of items in set
	
	private final RangeOwner owner;
	
	RangeSet(RangeOwner owner)
	{
		this.owner = owner;
		capacity = 16; // initial size of set
		starts = new int[capacity];
		ends = new int[capacity];
		size = 0;
	}
	
	/**
	 * Shifts later entries left, keeping their order. An index at or past size is ignored.
	 */
	void removeAt(int i)
	{
		if (size == 0 || i >= size) return;
		for (int j = i+1; j < size; j++)
		{
			if (j-1 >= 0)
			{
				starts[j-1] = starts[j];
				ends[j-1] = ends[j];
			}
		}
		size--;
	}
	
	/**
	 * The new range merges with the first overlapping range, then recurses so the widened range
	 * can absorb further overlaps. For example, {[5,9]} plus [8,12] gives {[5,12]}. Ranges that
	 * only touch, like [1,4] and [5,9], stay separate.
	 */
	void addRange(int first, int last)
	{		
		for (int i = 0; i < size; i++)
		{			
			// the new range is already inside this range
			if (first >= starts[i] && last <= ends[i])
			{
				return;
			}
			else if (first <= starts[i] && last >= ends[i])
			{	// the existing range is now inside this one
				removeAt(i);
				addRange(first, last);
				return;
			}
			else if (first >= starts[i] && first <= ends[i])
			{	// this range extends the existing range
				int nstart = starts[i];
				removeAt(i);
				addRange(nstart, last);
				return;
			}
			else if (last >= starts[i] && last <= ends[i])
			{	// this range extends the existing range
				int nend = ends[i];
				removeAt(i);
				addRange(first, nend);
				return;
			}
		}
		if (size >= capacity) // ensure we have room for one more
		{
			// Capacity doubles, 16 to 32 to 64, and the arrays are never shrunk.
			capacity *= 2;
			int[] nstarts = new int[capacity];
			int[] nends   = new int[capacity];
			System.arraycopy(starts, 0, nstarts, 0, size);
			System.arraycopy(ends,   0, nends,   0, size);
			starts = nstarts;
			ends   = nends;
		}
		starts[size] = first;
		ends[size] = last;
		size++;
		return;
	}
	
	void removeRange(int first, int last)
	{
		// remove or trim the first range that overlaps [first, last], then look again for the next
		for (int i = 0; i < size; i++)
		{
			if (starts[i] >= first && ends[i] <= last)
			{
				removeAt(i);
				removeRange(first, last);
				return;
			}
			else if (first >= starts[i] && last <= ends[i])
			{
				// Removing from the middle splits the range: [1,9] minus [4,6] leaves [1,3] and
				// [7,9].
				int olds = starts[i];
				int olde = ends[i];
				removeAt(i);
				if (olds < first) addRange(olds, first-1);
				if (last < olde) addRange(last+1, olde);
				return;
			}
			else if (starts[i] >= first && starts[i] <= last)
			{
				// The range sticks out past last, so only its head is cut.
				starts[i] = last + 1;
				removeRange(first, last);
				return;
			}
			else if (ends[i] >= first && ends[i] <= last)
			{
				ends[i] = first - 1;
				removeRange(first, last);
				return;
			}
		}
	}
	
	void applyRange(int first, int last, boolean selected)
	{
		if (selected) {
			addRange(first, last);
		}
		else {
			removeRange(first, last);
		}
	}
	
	void applyChar(char ch, boolean selected)
	{
		// The char widens to its code, so the stored range is [ch, ch].
		applyRange(ch, ch, selected);
	}
}
