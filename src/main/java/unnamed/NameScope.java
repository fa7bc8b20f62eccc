/*
 * Chains key–value scopes; lookup walks from a scope through its parents and returns the first
 * matching value, or null.
 */
package unnamed;

public class NameScope
{
	public static final NameScope ROOT = new NameScope(null, "", "");

	NameScope parent;
	String key, value;

	public NameScope(NameScope parent, String key, String value)
	{
		this.parent = parent;
		this.key = key;
		this.value = value;
	}

	public String lookup(String key)
	{
		for (NameScope scope = this;;)
		{
			if (key.equals(scope.key))
				return scope.value;

			scope = scope.parent;

			if (scope == null)
				return null;
		}
	}
}
