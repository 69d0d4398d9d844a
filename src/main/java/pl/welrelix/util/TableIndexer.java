package pl.welrelix.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Class provides faster search method than trivial for loop search 
 *
 * @param <E> type that is stored in indexed table
 */
public class TableIndexer<E> implements Serializable
{
	/**
	 * Maps each element to every position where it occurs, in increasing order. Example: [a, b, a]
	 * gives a -> [0, 2] and b -> [1].
	 */
	private Hashtable<E, Vector<Integer>> hash = null;

	/**
	 * Whole creation of class object depends on elements from given table
	 * so it should be modified if one of the elements should be changed 
	 * @param table indexed table
	 */
	public TableIndexer(E[] table)
	{
		this(Arrays.asList(table));
	}
	
	/**
	 * Whole creation of class object depends on elements from given table
	 * so it should be modified if one of the elements should be changed 
	 * @param table indexed table
	 */
	public TableIndexer(List<? extends E> table)
	{
		// Hashtable rejects null keys, so a null element in table throws NullPointerException
		// here.
		hash = new Hashtable<E, Vector<Integer>>(table.size());
		for (int i = 0; i < table.size(); i++)
		{

			Vector<Integer> vec = hash.get(table.get(i));
			if (vec == null)
			{
				vec = new Vector<Integer>();
				hash.put(table.get(i), vec);
			}
			Integer integer = new Integer(i);
			vec.add(integer);
		}
	}

	/**
	 * @param o parameter for equals method
	 * @return index of first occurrence in indexed table of given object
	 * @see java.util.Vector#elementAt(int)
	 * @see java.lang.Object#equals(Object)
	 * @see java.util.Hashtable#get(Object)
	 */
	public int getIndex(Object o)
	{
		int res = -1;
		// An object not in the table gives a null list, and Hashtable.get(null) throws. Both end
		// in the catch and return -1.
		try
		{
			Vector<Integer> vec = hash.get(o);
			res = vec.elementAt(0).intValue();
		}
		catch (NullPointerException e)
		{
			res = -1;
		}
		return res;
	}

	/**
	 * @return the number of distinct elements in indexed table
	 */
	public int distinctSize()
	{
		return hash.size();
	}

	/**
	 * Sets every element in tab on place represented (in indexed table)
	 * by key to value
	 * 
	 * @param tab table to modify
	 * @param key key that informs which positions should be modified
	 * @param value the value to set
	 */
	public void put(Object[] tab, E key, Object value)
	{
		// key must occur in the indexed table, or vec is null and the loop throws
		// NullPointerException. tab must be at least as long as the indexed table.
		Vector<Integer> vec = hash.get(key);
		for (Integer integer : vec) 
		{
			int pos = integer.intValue();
			tab[pos] = value;
		}
	}
}
