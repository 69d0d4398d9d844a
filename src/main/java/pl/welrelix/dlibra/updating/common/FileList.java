package pl.welrelix.dlibra.updating.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.welrelix.dlibra.updating.util.FileUtil;
import pl.welrelix.dlibra.updating.util.PathUtil;

/**
 * Application directory structure specification.
 * Includes paths to all files within application directories
 * and file signature infos used for identifying differences between the client and the server 
 * on which dLibra DL server or web application is installed.
 */
public class FileList implements Serializable {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 4449426750937615282L;
	
	/**
	 * application caller package home path  
	 */
	private String homePath;
	
	/**
	 * List of application directory file signatures 
	 */
	private List<FileSignature> files;

	/**
	 * standard constructor for file list
	 */
	public FileList() {
		// Home path stays null until setHomePath is called.
		files = new ArrayList<FileSignature>();
	}

	/**
	 * Standard constructor. 
	 * Adds all files from <code>homePath</code> directory to the list.
	 * @param homePath - installation home path
	 */
	public FileList(String homePath) {
		this.homePath = PathUtil.deleteLastSlash(homePath);
		files = new ArrayList<FileSignature>();
		// add all files with proper signatures to the files list
		// (without home directory)
		ArrayList<String> list = FileUtil.deepListDirectory(homePath);
		// sort paths to the files
		Collections.sort(list);
		// add to the files list
		for(String file : list) {
			// Signatures are added in sorted path order.
			files.add(new FileSignature(homePath, file));
		}
	}
	
	/**
	 * Sorts all files from the list in their natural order
	 * @param forCreatePurpose - true if sorted list will be used for selecting the files to create them at the local side;
	 * otherwise the order of the sorted list is reversed.
	 */
	public final void sortList(boolean forCreatePurpose) {
		// sort paths to the files
		Collections.sort(files);
		// Reversed order visits entries opposite to creation order.
		if (!forCreatePurpose) {
			Collections.reverse(files);
		}
	}
	
	/**
	 * Extracts TODO files named <code>version + ".txt"</code> lying under the service directory
	 * ("ps" when <code>target</code> is "webapp", the home directory otherwise)
	 * and removes them from this list.
	 * @param version - version of files to select
	 * @param target - target corresponding to selected files
	 * @return proper files signature data; null if no such files are found.
	 */
	public final FileList extractTodoFiles(String version, String target) {
		String service = null;
		// get path to search for todo files		
		if ("webapp".equals(target)) {
			service = "ps";
		} else {
			service = "";
		}
		FileList result = new FileList();
		result.setHomePath(getHomePath());

		// Removing through the iterator avoids ConcurrentModificationException while extracting.
		for(Iterator<FileSignature> it = files.iterator(); it.hasNext(); ) {
			FileSignature file = it.next();
			boolean directoryOK = PathUtil.pathLaysUnder(service, file.getRelativePath());
			// E.g. version "5.0" matches only files named "5.0.txt".
			String expectedFileName = version + ".txt";
			boolean versionOK = expectedFileName.equals(file.getFileName());
			if (file.getOperation() == Operation.TODO && directoryOK && versionOK) {
				result.add(new FileSignature(file));
				it.remove();
			}
		}
		// Returns null, not an empty list, when nothing matches; the extract methods for services
		// and operations return empty lists instead.
		if (result.files.size() == 0)
			return null;
		return result;
	}
	
	/**
	 * Extracts all files that have services set.
	 * @return list of files that have services
	 */
	public final FileList extractFilesWithServices() {
		FileList result = new FileList();
		result.setHomePath(getHomePath());
		for(Iterator<FileSignature> it = files.iterator(); it.hasNext(); ) {
			FileSignature file = it.next();
			if (file.getService() != null) {
				result.add(new FileSignature(file));
				it.remove();
			}
		}
		return result;
	}

	/**
	 * Finds files containing the given <code>service</code>.
	 * @param service - service to search
	 * @return new instance of <code>FileList</code> containing copies of selected <code>FileSignature</code> objects;
	 * <code>null</code> if no files containing the given service are found.
	 */
	public final FileList getFilesWithService(String service) {
		FileList result = new FileList();
		result.setHomePath(getHomePath());
		for (FileSignature file : getFiles()) {
			// A null service argument throws; files with a null service never match.
			if (service.equals(file.getService())) {
				result.add(new FileSignature(file));
			}
		}
		if (result.files.size() == 0)
			return null;
		return result;
	}
	
	/**
	 * Sets the <code>service</code> to each file laying under the given <code>relativePath</code> file.
	 * @param relativePath - parent of all files to set 
	 * @param service - service to set
	 */
	public final void touchFilesUnderPathWithService(String relativePath, String service) {
		// A null path changes nothing.
		if (relativePath != null) {
			for (FileSignature file : files) {
				if (PathUtil.pathLaysUnder(relativePath, file.getRelativePath())) {
					file.setService(service);
				}
			}
		}
	}

	/**
	 * Gets a list of files with the indicated <code>operation</code>
	 * @param operation - operation to search
	 * @return list of files with <code>operation</code>; <code>null</code> 
	 * if no files are found for the given operation.
	 */
	public final FileList getFilesWithOperation(Operation operation) {
		FileList result = new FileList();
		result.setHomePath(getHomePath());
		for (FileSignature file : getFiles()) {
			if (file.getOperation() == operation) {
				result.add(new FileSignature(file));
			}
		}
		// Returns null when nothing matches, so callers must check.
		if (result.files.size() == 0)
			return null;
		return result;
	}
	
	/**
	 * Finds all files that have the given <code>operation</code>.  
	 * Extracts them as a new file list and removes from the current file list. 
	 * @param operation - operation to search
	 * @return list of files that have the given <code>operation</code>
	 */
	public FileList extractFilesWithOperation(Operation operation) {
		FileList result = new FileList();
		result.setHomePath(getHomePath());
		for(Iterator<FileSignature> it = files.iterator(); it.hasNext(); ) {
			FileSignature file = it.next();
			if (file.getOperation() == operation) {
				result.add(new FileSignature(file));
				it.remove();
			}
		}
		// Returns an empty list, never null.
		return result;
	}

	/**
	 * Deletes all files that have the given {@link Operation}.
	 * @param operation - operation to search
	 */
	public final void deleteFilesWithOperation(Operation operation) {
		for(Iterator<FileSignature> it = files.iterator(); it.hasNext(); ) {
			FileSignature file = it.next();
			if (file.getOperation() == operation) {
				it.remove();
			}
		}
	}

	/**
	 * Sets the {@link Operation} <code>operation</code> to all files laying in the given <code>relativePath</code> directory.
	 * @param relativePath - directory that list files to set an <code>operation</code>
	 * @param operation - operation to set for each file in directory
	 */
	public final void touchFilesUnderPathWithOperation(String relativePath, Operation operation) {
		if (relativePath != null) {
			for (FileSignature file : files) {
				if (PathUtil.pathLaysUnder(relativePath, file.getRelativePath())) {
					file.setOperation(operation);
				}
			}
		}
	}
	
	
	/**
	 * Creates new file list by comparing the other <code>newFileList</code> with this list.
	 * Files of <code>newFileList</code> with operations UNDELETE, RUN_SHELL, RUN_SQL and TODO are copied unchanged.
	 * Files present in both lists with the same path get <code>Operation.OK</code> when identical,
	 * <code>Operation.PATCH</code> otherwise.
	 * Files present only in this list get <code>Operation.REMOVE</code>.
	 * Files present only in <code>newFileList</code> get <code>Operation.ADD</code>, unless they are identical
	 * to a removed file; then <code>Operation.COPY</code> is added with the source path of the removed file
	 * and the destination path of the added file.
	 * @param newFileList - list of file signature to compare with
	 * @return new list containing all merged elements
	 * 
	 */
	public final FileList compareBaseLines(FileList newFileList) {
		// The result has no home path set. This method also overwrites the matched flags of
		// signatures in both this list and newFileList.
		FileList result = new FileList();
		FileList removeList = new FileList();
		List<FileSignature> oldFiles = getFiles();
		List<FileSignature> newFiles = newFileList.getFiles();
		/*
		 * copy to the result all file signatures with operations
		 * UNDELETE, RUN_SHELL, RUN_SQL and TODO
		 */
		for(FileSignature newFile : newFiles) {
			// These are marked matched so the ADD pass skips them.
			if (newFile.getOperation() == Operation.UNDELETE
					|| newFile.getOperation() == Operation.RUN_SHELL
					|| newFile.getOperation() == Operation.RUN_SQL
					|| newFile.getOperation() == Operation.TODO) {
				FileSignature newSingnature = new FileSignature(newFile);
				result.add(newSingnature);
				/*
				 * set the matched flag
				 * (to be sure it will be not matched in the next loop)
				 */
				newFile.setMatched(true);
			} else {
				/*
				 * reset the matched flag
				 */
				newFile.setMatched(false);
			}
		}
		// compare all files from the old list with the new list
		for(FileSignature oldFile : oldFiles) {
			// define a new file signature for the result
			FileSignature newSingnature = new FileSignature(oldFile);
			// Stays false unless a new file has an equal signature and the same path.
			oldFile.setMatched(false);
			// iterate over all files from the new list
			for(FileSignature newFile : newFiles) {
				// both file signatures are equal 
				// (necessary condition to compare two files)
				if (newFile.isEqualTo(oldFile)) {
					// An equal signature is necessary. The same path is then required, and
					// identity decides OK versus PATCH.
					boolean identical = oldFile.isIdenticalTo(newFile);
					boolean haveTheSamePath =  oldFile.hasTheSamePath(newFile);
					if (haveTheSamePath) {
						// set matched flag for old and new signatures
						oldFile.setMatched(true);
						newFile.setMatched(true);
						if (identical)
							// both files are identical
							newSingnature.setOperation(Operation.OK);
						else
							// both files are not identical
							newSingnature.setOperation(Operation.PATCH);
						// add a new signature to the result
						result.add(newSingnature);
						// The first match ends the search, so each old file yields at most one OK
						// or PATCH entry.
						break;
					} else {
						continue;
					}
				} else {
					// signatures are not equal (necessary condition)
					continue;
				}
			}
			// REMOVE entries wait in removeList so identical adds can become COPYs.
			if (!oldFile.getMatched()) {
				// the file isn't present in the new list - add to remove list
				newSingnature.setOperation(Operation.REMOVE);
				removeList.add(newSingnature);
			}
		}
		// create now add list
		FileList addList = new FileList();
		for (FileSignature newFile :  newFiles) {
			if (!newFile.getMatched()) {
				// the file is newly added
				FileSignature newSignature = new FileSignature(newFile);
				newSignature.setOperation(Operation.ADD);
				addList.add(newSignature);
			}
		}
		// The flags are reused to track adds turned into COPYs. addList holds copies, so
		// newFileList is unaffected.
		for (FileSignature addFile : addList.getFiles()) {
			addFile.setMatched(false);
		}
		
		// try to perform "COPY" operations
		for (FileSignature removeFile : removeList.getFiles()) {
			// make all adds that can be fitted into copy operation
			FileSignature newSignature = new FileSignature(removeFile);
			// The REMOVE entry is kept even when its file also sources a COPY.
			result.add(newSignature);
			// No break here, so one removed file can be the source of several COPYs.
			for (FileSignature addFile : addList.getFiles()) {
				if (removeFile.isEqualTo(addFile)) {
					boolean identical = removeFile.isIdenticalTo(addFile);
					if (identical) {
						addFile.setMatched(true);
						FileSignature newCopyFileSig = new FileSignature(addFile);
						newCopyFileSig.setOperation(Operation.COPY);
						// destination is the added file, source is the removed one
						newCopyFileSig.setDestinationPath(newCopyFileSig.getRelativePath());
						newCopyFileSig.setRelativePath(removeFile.getRelativePath());
						result.add(newCopyFileSig);
					}
				}
			}
		}

		// make all adds that were not copied
		for (FileSignature addFile : addList.getFiles()) {
			if (!addFile.getMatched()) {
				FileSignature newSignature = new FileSignature(addFile);
				newSignature.setOperation(Operation.ADD);
				result.add(newSignature);
			}
		}

		// Order: special operations, then OK/PATCH, then each REMOVE followed by its COPYs, then
		// the remaining ADDs.
		return result;
	}
	
	/**
	 * Splits the files of this list into separate lists, one for each {@link Operation}.
	 * Operations without any files are mapped to <code>null</code>.
	 *
	 * @return new sets of file lists (depending on file Operations)
	 */
	public final Map<Operation, FileList> splitToFileLists() {
		
		// create the result map and fill it with the lists for each operation
		Map<Operation, FileList> splitedListsMap = new HashMap<Operation, FileList>();
		
		// Every Operation gets a key; operations without files map to null.
		for(Operation oper : Operation.values()) {
			splitedListsMap.put(oper, getFilesWithOperation(oper));
		}
		return splitedListsMap;
	}

	/**
	 * Unmodifiable list of all files specified by this object
	 * @return all files
	 */
	public final List<FileSignature> getFiles() {
		// A read-only view that reflects later changes to this list; the signatures themselves
		// stay mutable.
		return Collections.unmodifiableList(files);
	}

	/**
	 * Gets the application caller package main directory path
	 * @return application caller package home path
	 */
	public final String getHomePath() {
		return homePath;
	}

	/**
	 * Sets the caller application home path.
	 * @param homePath
	 */
	public final void setHomePath(String homePath) {
		// Only signatures already in the list get the path; later add() calls do not set it.
		this.homePath = homePath;
		for(FileSignature file : files) {
			file.setHomePath(homePath);
		}
	}

	/**
	 * Resets the caller package path
	 */
	public final void resetHomePath() {
		this.homePath = null;
		for(FileSignature file : files) {
			file.setHomePath(null);
		}
	}
	
	/**
	 * Adds the specified <code>fileSignature</code> to the list
	 * @param fileSignature - file signature to add
	 * @return <code>true</code> (as specified by {@link java.util.Collection#add})
	 */
	public final boolean add(FileSignature fileSignature) {
		return files.add(fileSignature);
	}
	
	/**
	 * Appends all elements from the other file list at the end of this file list.
	 * Nothing is appended when <code>otherList</code> is null.
	 * @param otherList - list to add
	 */
	public final void addFileList(FileList otherList) {
		if (otherList != null)
			files.addAll(otherList.files);
	}
	
	/**
	 * returns String representation of specification structure
	 * @return String representation of files(FileSignatures) list with common preamble and postamble
	 */
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("---------------------FileList Signature----------------------\n");
		if (homePath != null)
			sb.append("Home directory: " + homePath + "\n");
		for(FileSignature sign : files) {
			sb.append(sign.toString() + "\n");
		}
		sb.append("-------------------------------------------------------------\n");
		return sb.toString();
	}
}
