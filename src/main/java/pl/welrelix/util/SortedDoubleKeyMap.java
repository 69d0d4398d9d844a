package pl.welrelix.util;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Sorted version of {@link DoubleKeyMap} with the addition of the functions
 * (subMap, headMap, tailMap, firstKey, lastKey, comparator) specified in the
 * java.util.SortedMap.
 * 
 * @see java.util.SortedMap
 * 
 * @param <E>
 *		Type of the element used as the key in the first level of the map
 * @param <F>
 *		Type of the element used as the key in the second level of the map
 * @param <G>
 *		Type of the element used as the stored value
 */
public class SortedDoubleKeyMap<E, F, G> extends DoubleKeyMap<E, F, G>
		implements SortedMap<E,Map<F,G>>
{
	/**
	 * Size and load factor are ignored. The TreeMap orders first-level keys naturally, so E must
	 * be Comparable.
	 */
	@Override
	protected Map<E, Map<F, G>> getFirstLevelMap(int size, float ldfactor)
	{
		return new TreeMap<E, Map<F,G>>();
	}

	@Override
	protected Map<F, G> getSecondLevelMap()
	{
		// Second-level maps are sorted too, so F must be Comparable.
		return new TreeMap<F,G>();
	}

	public Comparator<? super E> comparator()
	{
		// These casts need maps to be a SortedMap, which is why getFirstLevelMap supplies a
		// TreeMap. subMap, headMap and tailMap return views backed by it.
		return ((SortedMap<E,Map<F,G>>)maps).comparator();
	}

	public SortedMap<E, Map<F, G>> subMap(E fromKey, E toKey)
	{
		return ((SortedMap<E,Map<F,G>>)maps).subMap(fromKey, toKey);
	}

	public SortedMap<E, Map<F, G>> headMap(E toKey)
	{
		return ((SortedMap<E,Map<F,G>>)maps).headMap(toKey);
	}

	public SortedMap<E, Map<F, G>> tailMap(E fromKey)
	{
		return ((SortedMap<E,Map<F,G>>)maps).tailMap(fromKey);
	}

	public E firstKey()
	{
		return ((SortedMap<E,Map<F,G>>)maps).firstKey();
	}

	public E lastKey()
	{
		return ((SortedMap<E,Map<F,G>>)maps).lastKey();
	}
}
