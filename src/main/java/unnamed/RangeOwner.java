package unnamed;

/**
 * The owner of a RangeSet: the compiler that builds character classes with it.
 */
interface RangeOwner
{
}
