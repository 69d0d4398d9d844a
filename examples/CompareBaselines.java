import pl.welrelix.dlibra.updating.common.FileList;
import pl.welrelix.dlibra.updating.common.FileSignature;

/**
 * Compares two directory trees and prints a line an entry: the operation, the relative path,
 * and for a COPY its destination.
 * Usage: java -cp ... examples/CompareBaselines.java OLD_DIR NEW_DIR
 */
public class CompareBaselines {

	/**
	 * Two arguments are required, old tree first; anything else exits with status 1.
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: CompareBaselines OLD_DIR NEW_DIR");
			System.exit(1);
		}
		// The old tree is the base line and the new one is compared against it.
		FileList result = new FileList(args[0]).compareBaseLines(new FileList(args[1]));
		for (FileSignature file : result.getFiles()) {
			// Only entries with a destination, such as a COPY, get the arrow suffix.
			String destination = file.getDestinationPath() == null ? "" : " -> " + file.getDestinationPath();
			System.out.println(file.getOperation() + " " + file.getRelativePath() + destination);
		}
	}
}
