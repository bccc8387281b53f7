package com.valnono.CYSync;

/**
 * Parameter record of a statement that takes no parameters; unpackDatabases passes it as null.
 */
public class CYSyncArray extends CYRecord {
}
