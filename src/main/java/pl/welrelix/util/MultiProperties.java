package pl.welrelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties object that allows duplicated property keys.
 */
public class MultiProperties implements Serializable, Cloneable
{

    /**
     * Keys added through put always hold at least one value, kept in insertion order and without
     * duplicates.
     */
    private Map<String, List<String>> properties = new HashMap<String, List<String>>();


    /**
     * Creates a clone of this object
     */
    @Override
    public MultiProperties clone()
    {
        // The copy gets its own value lists, so changing it does not affect this object.
        MultiProperties p = new MultiProperties();
        p.setProperties(this);
        return p;
    }


    /**
     * Default constructor
     */
    public MultiProperties()
    {
    }


    /**
     * Constructs an object with specifed inner representatin of properties
     * 
     * @param map
     *            map of properties
     */
    public MultiProperties(Map<String, List<String>> map)
    {
        // The given map is kept, not copied, so later changes through either side are shared.
        properties = map;
    }


    /**
     * Creates a MultiProperties object with specified arrays of keys and values. The key on ith
     * position is associated with the value on ith position.
     * 
     * @param keys
     *            array of keys
     * @param values
     *            array of values
     */
    public MultiProperties(String[] keys, String[] values)
    {
        setProperties(keys, values);
    }


    /**
     * Creates a MultiProperties object with specified lists of keys and values. The key on ith
     * position is associated with the value on ith position.
     * 
     * @param keys
     *            list of keys
     * @param values
     *            list of values
     */
    public MultiProperties(List<String> keys, List<String> values)
    {
        setProperties(keys, values);
    }


    /**
     * Sets the respective values for the keys. The key on ith position is associated with the value
     * on ith position.
     * 
     * @param keys
     *            array of keys
     * @param values
     *            array of values
     * @throws IllegalArgumentException
     *             if the sizes of both arrays are not equal.
     */
    public void setProperties(String[] keys, String[] values)
        throws IllegalArgumentException
    {
        setProperties(Arrays.asList(keys), Arrays.asList(values));
    }


    /**
     * Sets the respective values for the keys. The key on ith position is associated with the value
     * on ith position.
     * 
     * @param keys
     *            list of keys
     * @param values
     *            list of values
     * @throws IllegalArgumentException
     *             if the sizes of both lists are not equal.
     */
    public void setProperties(List<String> keys, List<String> values)
        throws IllegalArgumentException
    {
        // Values are added to those already present and nothing is removed. Mismatched sizes throw
        // before any value is added.
        if (keys.size() != values.size())
            throw new IllegalArgumentException();

        for (int i = 0; i < keys.size(); i++)
            this.put(keys.get(i), values.get(i));
    }


    /**
     * Replaces the properties with the ones from another object
     * 
     * @param props
     *            properites to copy
     */
    public void setProperties(MultiProperties props)
    {
        // Clears first, so afterwards this object holds exactly the keys and values of props.
        clear();
        for (String key : props.getKeys())
            setProperty(key, new ArrayList<String>(props.getProperty(key)));
    }


    /**
     * Searches the properties for given key.
     * 
     * @param key
     *            key to look for in properties
     * @return list of values for the key
     */
    public List<String> getProperty(String key)
    {
        // A present key returns the stored list, so changes to it change this object. A missing
        // key returns a new empty list that is not stored.
        List<String> values = properties.get(key);
        return values == null ? new ArrayList<String>() : values;
    }


    /**
     * adds the given values to the property
     * 
     * @param key
     *            key
     * @param value
     *            values
     */
    public void setProperty(String key, List<String> value)
    {
        // An empty list adds nothing and does not create the key.
        for (String s : value)
            put(key, s);
    }


    /**
     * adds the given value to the property
     * 
     * @param key
     *            key
     * @param value
     *            value
     */
    public void setProperty(String key, String value)
    {
        put(key, value);
    }


    private void put(String key, String value)
    {
        List<String> values = properties.get(key);
        if (values == null)
        {
            values = new ArrayList<String>();
            properties.put(key, values);
        }
        // don't add duplicate values
        if (!values.contains(value))
            values.add(value);
    }


    public Set<String> getKeys()
    {
        // Returns a copy, so callers can iterate it while changing the properties.
        return new HashSet<String>(properties.keySet());
    }


    /**
     * removes all properties
     */
    public void clear()
    {
        properties.clear();
    }
}
