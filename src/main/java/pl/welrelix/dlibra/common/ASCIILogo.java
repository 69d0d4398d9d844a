/*
 * Builds a multi-line text banner for the framework whose last line ends with a version string
 * supplied by the caller.
 */
package pl.welrelix.dlibra.common;

public class ASCIILogo {
	private static final String asciiLogo = "\n" +
	  		 "     _ _     _ _\n" +
	  		 "  __| | |   (_) |__  _ __ __ _\n" +
	  		 " / _` | |   | | '_ \\| '__/ _` | PSNC\n" +
        	 "| (_| | |___| | |_) | | | (_| | Digital Library\n" +
	         " \\__,_|_____|_|_.__/|_|  \\__,_| Framework ver. ";
	
	/**
	 * Appends the version after the final banner line, followed by a newline; a null version shows
	 * up as the text null.
	 */
	public final static String getLogo(final String version) {
		return "\n" +
		  		 "     _ _     _ _\n" +
		  		 "  __| | |   (_) |__  _ __ __ _\n" +
		  		 " / _` | |   | | '_ \\| '__/ _` | PSNC\n" +
	        	 "| (_| | |___| | |_) | | | (_| | Digital Library\n" +
		         " \\__,_|_____|_|_.__/|_|  \\__,_| Framework ver. " + version + "\n";	
	}
}
