package pl.welrelix.util;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Cache multi-key class which stores keys and provides method to
 * access it and enables to compare keys with other objects.
 *
 */
public class CacheMultikey implements Serializable
{
	/**
	 * Keys of this cache.
	 */
	private Serializable[] keys;
	
	
	/**
	 * Crates a new object with given keys.
	 * 
	 * @param keys array of cache keys.
	 */
	public CacheMultikey(Serializable... keys)
	{
		// The keys are copied so later changes to the caller's array do not alter this key's
		// equality or hash.
		this.keys = new Serializable[keys.length];
		System.arraycopy(keys, 0, this.keys, 0, keys.length);
	}
	
	
	/**
	 * Returns key number <code>i</code>.
	 * 
	 * @param i index of the key to return
	 * @return key
	 */
	public Serializable get(int i)
	{
		return keys[i];
	}
	
	
	/**
	 * Checks if two objects are equal.
	 * The objects are equal when:
	 * <ol>
	 * <li>The other one is instance of {@link pl.welrelix.util.CacheMultikey};</li>
	 * <li>The arrays of keys from both objects are equal.</li>
	 * </ol>
	 * 
	 * @param obj object to compare with
	 * @return <code>true</code> if objects are equal, <code>false</code> otherwise
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		try {
			CacheMultikey that = (CacheMultikey) obj;
			if (this.keys == that.keys)
				return true;	// arrays point to the same object
			if (this.keys == null || that.keys == null)
				return false;
			// Equality is element-wise and order-sensitive, so (a, b) and (b, a) are different
			// keys.
			return Arrays.equals(this.keys, that.keys);
		}
		catch (ClassCastException e) {
			// Any object that is not a CacheMultikey is simply unequal rather than an error.
			return false;
		}
	}
	

	/**
	 * Returns hash code for this object.
	 * This method uses {@link org.apache.commons.lang.builder.HashCodeBuilder}.
	 * 
	 * @return hash code
	 */
	public int hashCode()
	{
		if (keys == null)
			return 0;
		
		// The hash is built from the same elements in the same order as equals, so equal keys
		// always hash alike.
		HashCodeBuilder hc = new HashCodeBuilder();  
		for (Serializable key: keys)  
		     hc.append(key);  
		return hc.toHashCode();
	}
}
