package pl.welrelix.dlibra.updating.common;

public enum Operation {

    /**
     * The disk-reading FileSignature constructor assigns UNDEFINED until a comparison sets a real
     * operation.
     */
    UNDEFINED,
    OK,
    /** Not an operation. It's just marking new files. */
    ADD,
    /** Not an operation. It's just marking removed files. */
    REMOVE,
    /** Not an operation. It's just marking copied files. */
    COPY,
    /** Operation of patched file. */
    PATCH,
    /** Operation of patched file of SQL - part of SQL. */
    RUN_SQL,
    /** Operation of executing shell file includes in patch directory. */
    RUN_SHELL,
    /**
     * Operation of restoring from the backup file which is included in the
     * patch directory.
     */
    UNDELETE,
    /**
     * Operation of backing up the file before patching or removing.
     */
    PATCH_BACKUP,
    TODO;

}
