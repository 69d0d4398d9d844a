package pl.welrelix.util;

/**
 * Utilities for working with arrays.
 */
public class Tables
{

	/**
	 * Copies elements of array t2 starting from position ind2 into array t1
	 * starting from position ind1.
	 */
	private static void arraycopy(Object[] t1, int ind1, Object[] t2, int ind2)
	{
		if (t2 == null)
		{
			return;
		}

		// Copies from ind2 to the end of t2, so t1 needs room from ind1 on.
		for (int i = 0; i < t2.length - ind2; i++)
		{
			t1[ind1 + i] = t2[ind2 + i];
		}

	}

	public static String[] combine(String[] t1, String[] t2)
	{

		// A null array counts as empty: {"a"} and {"b", "c"} give {"a", "b", "c"}, and two nulls
		// give an empty array.
		String[] result = new String[length(t1) + length(t2)];

		arraycopy(result, 0, t1, 0);
		arraycopy(result, length(t1), t2, 0);

		return result;

	}

	private static int length(Object[] table)
	{
		return (table == null) ? 0 : table.length;
	}

}
