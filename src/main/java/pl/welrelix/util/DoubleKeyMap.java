package pl.welrelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * It is usefull if we want to map two values to third
 * by indexing by first value, then by second. It uses two-dimension Hashmaps.
 *
 */
public class DoubleKeyMap<E,F,G> implements Serializable, Map<E, Map<F, G>>{
	
	private static final float DEFAULT_LOAD_FACTOR1 = 1.0f;
	
	/**
	 * The first level is sized small with load factor 1.0, while each second-level map gets 89
	 * slots at 0.75, expecting few outer keys with many inner ones.
	 */
	private static final int DEFAULT_SIZE1 = 7;
	
	private static final float DEFAULT_LOAD_FACTOR2 = 0.75f;
	
	private static final int DEFAULT_SIZE2 = 89;
	
	/**
	 * Storage
	 */
	protected Map<E, Map<F, G>> maps;

	private float loadFactor2;
	
	private int size2;
	
	/**
	 * Create map with default values:
	 * size1=7, loadFactor1=1.0, size2=89, loadFactor2 = 0.75
	 */
	public DoubleKeyMap(){
		this(DEFAULT_SIZE1, DEFAULT_SIZE2);
	}
	
	/**
	 * Creates a map with given values:
	 *
	 * @param size1 frst dimension default size
	 * @param size2 second dimension default size
	 */
	public DoubleKeyMap(int size1, int size2){
		this(size1, DEFAULT_LOAD_FACTOR1, size2, DEFAULT_LOAD_FACTOR2);
	}
	
	/**
	 * Create map with given values
	 * @param size1 the first dimension default size
	 * @param loadFactor1 load factor of the first dimension of the map
	 * @param size2 the second dimension default size
	 * @param loadFactor2 load factor of the second dimension of the map 
	 */
	public DoubleKeyMap(int size1, float loadFactor1,  int size2, float loadFactor2){
		maps = getFirstLevelMap(size1, loadFactor1);
		this.size2 = size2;
		this.loadFactor2 = loadFactor2;
	}
	
	protected Map<E, Map<F, G>> getFirstLevelMap(int size, float loadFactor){
		return new HashMap<E, Map<F, G>>(size, loadFactor);
	}
	
	/**
	 * Returns the second dimension map associated with given key,
	 * or null if there is none.
	 * @param key 
	 * @return value of given key
	 */
	public Map<F, G> get(Object key){
		return maps.get(key);
	}
	
	public Map<F, G> put(E key, Map<F, G> value){
		// Maps stored directly through this method are not wrapped, unlike those created by the
		// three-argument put.
		return maps.put(key, value);
	}
	
	/**
	 * @return returns a view of keys of first level map
	 */
	public Set<E> keySet(){
		return maps.keySet();
	}
	
	/**
	 * @param key of first level map
	 * @return returns a view of keys of second level map associated with given first level key 
	 */
	public Set<F> keySet(E key) {
		Map<F, G> map = maps.get(key);
		// A missing outer key yields a fresh empty set, not a view; adding to it changes nothing
		// in this map.
		return map != null ? map.keySet() : new HashSet<F>();
	}
	
	/**
	 * With given values returns value associated with it or null if it doesn't exists.
	 * @param key1 key of the first dimension map (storage)
	 * @param key2 key of the second dimension map (within map 1)
	 * @return value associated with given values or null
	 */
	public G get(E key1, F key2){
		Map<F, G> values = maps.get(key1);
		if(values != null) {
			return values.get(key2);
		}
		return null;
	}

	/**
	 * Attaches given mapping to storage with given values.
	 * If second level map doesn't exists it is created.
	 * Runs under this map's lock, as remove_2 does, so neither changes the first level map while
	 * the other reads or changes it.
	 * @param key1 key of the first dimension map (storage)
	 * @param key2 key of the second dimension map (within map 1)
	 * @param value value to add to storage 
	 */
	public synchronized void put(E key1, F key2, G value){
		Map<F, G> values = maps.get(key1);
		if (values == null) {
			// Created under this map's lock, so two threads putting the same new outer key share
			// one inner map. Inner maps are wrapped as synchronized, so readers of an inner map
			// need no outer lock.
			values = Collections.synchronizedMap(getSecondLevelMap());
			maps.put(key1, values);
		}
		values.put(key2, value);
	}

	protected Map<F, G> getSecondLevelMap() {
		return new HashMap<F, G>(size2, loadFactor2);
	}

	/**
	 * Copies contents of given DoubleKeyMap and adds it to this storage.
	 * There is no check if there are duplicates
	 * @param map1 copied DoubleKeyMap
	 */
	public void putAll(DoubleKeyMap<E, F, G> map1) {
		for(Entry<E, Map<F, G>> entry1 : map1.entrySet()){
			Map<F, G> map2 = entry1.getValue();
			for(Entry<F, G> entry2 : map2.entrySet()){
				// Entries are merged one by one, so values for an existing pair are overwritten by
				// the copied map.
				this.put(entry1.getKey(), entry2.getKey(), entry2.getValue());
			}
		}
	}
	
	
	public void clear() {
		maps.clear();
	}
	
	/**
	 * Removes the second level map associated with given key.<br/>
	 * 
	 * @param key key in the first dimension map
	 */
	public void clear(E key) {
		maps.remove(key);
	}

	/**
	 * @return the size of storage
	 */
	public int size(){
		return maps.size();
	}
	
	/**
	 * 
	 * @param key value of first dimension map
	 * @return size of second level map or zero if it doesn't exist
	 */
	public int size(E key){
		Map<F, G> m = maps.get(key);
		return m!= null ? m.size() : 0;
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * 
	 * @param key key in the first dimension map
	 * @return true when there are no elements in second level (leaf) of the storage
	 */
	public boolean isEmpty(E key) {
		return size(key) == 0;
	}
	
	/**
	 * Checks if this maps first level contains a value of given key
	 * @param key key to looking for
	 */
	public boolean containsKey(Object key) {
		return maps.containsKey(key);
	}

	/**
	 * 
	 * @param key1 value of first dimension map
	 * @param key2 second dimension map key 
	 * @return true if maps contains values for given keys
	 */
	public boolean containsKey(E key1, F key2){
		// A missing outer key answers false instead of failing on null.
		return maps.get(key1) == null ? false : maps.get(key1).containsKey(key2);
	}
	
	public boolean containsValue(Object value) {
		return maps.containsValue(value);
	}

	public boolean containsValue(E key, G value) {
		Map<F, G> map = maps.get(key);
		return map != null ?  map.containsValue(value) : false;
	}
	
	public Map<F, G> remove(Object key) {
		return maps.remove(key);
	}

	public synchronized G remove_2(E key1, F key2){
		Map<F, G> map = maps.get(key1);
		if(map == null) {
			return null;
		}
		G elem = map.remove(key2);
		// remove a first level if it remains empty
		if (map.keySet().size() == 0) {
			maps.remove(key1);
		}
		return elem;
	}
	
	public void putAll(Map<? extends E, ? extends Map<F, G>> map1) {
		for(Entry<? extends E, ? extends Map<F, G>> entry1 : map1.entrySet()){
			Map<F, G> map2 = entry1.getValue();
			for(Entry<F, G> entry2 : map2.entrySet()){
				this.put(entry1.getKey(), entry2.getKey(), entry2.getValue());
			}
		}
	}
	
	public Collection<Map<F, G>> values() {
		return maps.values();
	}
	
	public Collection<G> values(E key) {
		Map<F, G> maps = this.maps.get(key);
		return maps != null ? maps.values() : new ArrayList<G>();
	}
	
	public Set<Entry<E, Map<F, G>>> entrySet() {
		return maps.entrySet();
	}
	
	public Set<Entry<F, G>> entrySet(E key) {
		Map<F, G> map = maps.get(key);
		return map != null ? map.entrySet() : new HashSet<Entry<F, G>>();		
	}
	
}
