package pl.welrelix.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class for sorting language properties. <br>
 * There are 2 levels of comparison done:
 * <ul>
 * <li>case insensitive one,</li>
 * <li>tricky one which skips first occurance of some 'token' eg. 'New', 'Opened', to get 'Title'
 * string even if it will be like 'NewTitle'</li>
 * </ul>
 */
public class TokenCollator<E>
		implements Comparator<E>
{

	/**
	 * Shared by all instances, so setTokens changes the sorting of every collator at once.
	 */
	private static String[] tokens = new String[] {};

	/**
	 * Guardian of above variable
	 * 
	 * @param strings
	 *            - array of string that must be cutted off from tested strings
	 */
	public static void setTokens(String[] strings)
	{
		tokens = strings;
	}

	/**
	 * sets local prefixes (for example New or Old) for sorting tokens, read from the property
	 * PROPERTY_SORT_TOKENS and separated by DEFAULT_DELIMITER
	 * 
	 * @param props -
	 *            properties with array of string that must be cutted off from tested strings
	 */
	public static void setTokens(Properties props)
	{
		// The property must be set, because a null string makes StringTokenizer throw. Each '|'
		// separates tokens and empty ones are dropped: "New||Opened" gives {"New", "Opened"}.
		StringTokenizer tokenizer = new StringTokenizer(props.getProperty(PROPERTY_SORT_TOKENS),
				DEFAULT_DELIMITER);
		String[] tokensLocal = new String[tokenizer.countTokens()];
		int counter = 0;
		while (tokenizer.hasMoreTokens())
		{
			tokensLocal[counter++] = tokenizer.nextToken();
		}
		setTokens(tokensLocal);
	}

	protected static final String DEFAULT_DELIMITER = "|";

	/**
	 * Properties name where the information of special tokens to sort properties is saved.
	 */
	public static final String PROPERTY_SORT_TOKENS = "sortTokens";

	private Collator comparator;

	private Collator caseComparator;	

	public TokenCollator(Locale loc)
	{
		Collator stringComparator = Collator.getInstance(loc);
		// SECONDARY ignores case differences, so "title" and "Title" tie here. The TERTIARY
		// collator below then orders them by case.
		stringComparator.setStrength(Collator.SECONDARY);
		comparator = stringComparator;
		
		stringComparator = Collator.getInstance(loc);
		stringComparator.setStrength(Collator.TERTIARY);
		caseComparator = stringComparator;
	}

	public int compare(E o1, E o2)
	{
		try
		{
			String string0 = trim(o1);
			String string1 = trim(o2);
			
			int comparisonResult = comparator.compare(string0, string1);
			
			if (comparisonResult != 0)
			{				
				return comparisonResult;
			}

			else
			{				
				return caseComparator.compare(string0, string1);
			}
				
		}
		catch(ClassCastException e)
		{
			return comparator.compare(o1, o2);
		}
	}


	public static String trim(Object element)
	{
		// A null element sorts as the text "NULL".
		if (element == null)
			return "NULL";
		
		String input = element.toString();
		String str = input.trim();
		
		// Only the first matching token, in array order, is removed, and only once. With tokens
		// {"New"}, " NewTitle" and "New Title" both become "Title".
		for(String token: tokens)
		{
			if(str.startsWith(token))
			{
				str = str.substring(token.length());
				break;
			}
		}

		return str.trim();
	}
	
	

}
