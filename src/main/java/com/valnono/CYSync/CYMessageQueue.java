/*
 * Keeps outgoing messages in the SQLite table CYMessage and sends them one at a time. addMessage
 * stores a message's class name, priority and params. fetchNextMessage rebuilds the entry with the
 * lowest priority value (ties broken by id) through its no-argument constructor and
 * initWithRecord. processQueue sends it through the shared CYMessageHTTP helper, deletes it only
 * on success, and broadcasts Start, Error and Terminate intents under CYProcessQueue. The
 * singleton returned by queue() creates the table on first use, and a static lock serializes the
 * runs.
 */
package com.valnono.CYSync;

import android.content.Intent;
import android.util.Log;

import java.sql.Date;
import java.sql.Timestamp;

public class CYMessageQueue {
	/**
	 * Row layout of the queue table, built once in the constructor; its name is also the table
	 * name.
	 */
	CYStructDefRecord entryStructDef;
	CYMessageHTTP helper;

	public static final String CYProcessQueue = "CYFinishProcessQueue";
	public static final String CYProcessQueueStatus = "ProcessQueueStatus";
	public static final String CYProcessQueueStart = "Start";
	public static final String CYProcessQueueTerminate = "Terminate";
	public static final String CYProcessQueueError = "CYProcessQueueError";

	final static String CYSynchronizationLock = "CYSynchronizationLock";
	static CYMessageQueue sharedInstance;
	private static final String PROCESSMSG = "Process message";
	/**
	 * Created on first use by queueLength and reused afterwards.
	 */
	static CYSqlLiteStatement fetchStmtQueueLength;
	static CYSqlLiteStatement fetchStmtNextMessage;
	
	
	public CYSqlLiteDatabase unpackDB;

	/**
	 * The table creation runs once per process, when queue() first builds the instance.
	 */
	private CYMessageQueue() {
		createMessageStructDef();
		String createQuery = entryStructDef.createTableSQL();
		CYSqlLiteDatabase.sharedDatabase().executeSql(createQuery);
	}

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public synchronized static CYMessageQueue queue() {
		if (sharedInstance == null) {
			sharedInstance = new CYMessageQueue(); 
			sharedInstance.helper = new CYMessageHTTP();
		}
		return sharedInstance;
	}
	
	public void addMessageAndProcess(CYMessage msg) {
		addMessage(msg);
        processQueue();
	}

	/**
	 * Returns the stored id when the entry can be read back, otherwise 0. Reading back also
	 * returns null when no pdaId is stored, so in that case 0 does not mean the insert failed.
	 */
	public int addMessage(CYMessage msg) {
		CYRecord data = new CYRecord(entryStructDef);
		int messageID = msg.getMessageID();
		
		data.put("idMessage", msg.getMessageID());
		data.put("priority", msg.getMessagePriority());
		data.put("name", msg.getMessageName());
		data.put("className", msg.getClass().getName());
		data.put("tsInsert", new Timestamp(System.currentTimeMillis()));
		data.put("params", msg.getMessageParams());

		data.insertIntoTableNamed(entryStructDef.getName());
		
		// Reading back rebuilds the message, and its constructor draws another id from the Message
		// key sequence.
		if (messageWithMessageID(messageID) == null) {
			messageID = 0;
		}
		
		return messageID;
	}

	public void removeMessageID(int msgId) {
		String sql;
		CYSqlLiteStatement stmt;
		
		sql = "DELETE FROM " + entryStructDef.getName() + " WHERE idMessage = ?";

		stmt = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
		
		stmt.executeWithIntParam(msgId);
		System.out.println("removeMessageID " + msgId + " " );

		stmt.close();
	}

	public void removeMessage(CYMessage msg) {
		removeMessageID(msg.getMessageID());
	}
	

	/**
	 * Matches the exact class name stored by addMessage, so subclasses are not removed along with
	 * their parent class.
	 */
	public void removeMessageOfClass(Class messageClass) {
		String sql;
		CYSqlLiteStatement stmt;

		sql = "DELETE FROM " + entryStructDef.getName() + " WHERE className = ?;";

		stmt = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
		
		stmt.executeWithStringParam(messageClass.getName());
		stmt.close();
	}

	public int queueLength() {
		String sql;

		if (fetchStmtQueueLength == null) {
			sql = "SELECT COUNT(*) FROM " + entryStructDef.name;
			fetchStmtQueueLength = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
			
			CYStructDefRecord curStructDef = new CYStructDefRecord(
					new CYStructDefGen(CYStructDef.TYPE_INT));

			fetchStmtQueueLength.recordStructDef = curStructDef;
		}
		
		// Column 0 of the single row is the count.
		return fetchStmtQueueLength.record().getInt(0);
	}

	/**
	 * Only a thread named "msgQueue" does the work. Any other caller starts such a thread and
	 * returns at once; an exception in that thread is printed and broadcast. The static lock makes
	 * concurrent runs wait instead of interleaving.
	 */
	public void processQueue() {
		if (Thread.currentThread().getName().equals("msgQueue")) {

			synchronized(CYSynchronizationLock) {
				// envoi d'un intent pour avertir que la syncronisation vient de partir
				Intent intent = null;
				intent = new Intent(CYProcessQueue);
				intent.putExtra(CYProcessQueueStatus, CYProcessQueueStart);
				CurrentApplication.getApp().sendBroadcast(intent);

				CYMessage msg;
				while (true) {					
					// A message is removed only after it succeeds. A failure, a thrown one
					// included, stops the run and leaves it at the head for the next run.
					msg = fetchNextMessage();
					if (msg == null) {
						break;
					}
					System.out.println("Process queue" + msg.getMessageName());
					Log.v(PROCESSMSG,"Processing message: " + msg.toString());
					boolean sent;
					try {
						// processMessage reports transport and decoding errors as CYSyncException,
						// so that exception counts as a failed send.
						sent = this.helper.processMessage(msg);
					} catch (CYSyncException e) {
						sent = false;
					}
					if (!sent) {
						intent = new Intent(CYProcessQueue);
						intent.putExtra(CYProcessQueueStatus, CYProcessQueueError);
						CurrentApplication.getApp().sendBroadcast(intent);

						break;
					}
					// Deletes by the id the entry was stored with, because initWithRecord replaced
					// the id drawn by the rebuilding constructor.
					removeMessage(msg);
				}

                // Unpacking follows every run, including one stopped by an error.
                if (unpackDB == null) {
                    unpackDB = new CYSqlLiteDatabase();
                }

                unpackDB.unpackDatabases();

				// si fin syncro sans erreur message d'envoie
				if (queueLength() == 0) {
					Date d = new Date(System.currentTimeMillis());
					Prefs.setPrefs("firstSyncGood",
							d.toLocaleString());
				}
				
				// envoi d'un intent pour avertir que la syncronisation vient de terminer
				intent = new Intent(CYProcessQueue);
				intent.putExtra(CYProcessQueueStatus, CYProcessQueueTerminate);
				CurrentApplication.getApp().sendBroadcast(intent);
			}
		} else {
			Thread msgQueueThread = new Thread(new Runnable() {
				public void run() {
					try {
						processQueue();
					} catch (Exception e) {
						// The run still ends with Error then Terminate, as a failed message does
						e.printStackTrace();
						for (String status : new String[] { CYProcessQueueError, CYProcessQueueTerminate }) {
							Intent intent = new Intent(CYProcessQueue);
							intent.putExtra(CYProcessQueueStatus, status);
							CurrentApplication.getApp().sendBroadcast(intent);
						}
					}
				}
			}, "msgQueue");

			msgQueueThread.start();
		}
	}
	
	/*
	 * Fetch the message with the given id, without removing it from queue
	 * @return the message. null if not found.
	 */
	CYMessage messageWithMessageID(int msgId) {
		CYMessage res = null;
		CYRecord record = null;
		String sql;
		CYSqlLiteStatement stmt;
		
		// check if there is a valide PDA before sending message
		if (Prefs.getPrefAsStringValue("pdaId").length()==0)
			return null;
				
		sql = "SELECT " + entryStructDef.columnNamesSql() 
				+ " FROM " + entryStructDef.getName()
				+ " WHERE idMessage = " + msgId;

		stmt = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
		stmt.recordStructDef = entryStructDef;

		record = stmt.record(); 
		
		if (record != null) {
			try {
				res = (CYMessage)Class.forName(record.getString("className")).newInstance();
				res.initWithRecord(record);
			} catch (Exception e) {
				throw new CYSyncException(" CYSMessageQueue fetchNextMessage\n", e);
			}
		}		
		return res;		
	}

	/*
	 * Fetch next message, without removing it from queue
	 * @return the next message. null if no more message.
	 */
	CYMessage fetchNextMessage() {
		CYMessage res = null;
		CYRecord record = null;
		String sql;
		
		// check if there is a valide PDA before sending message
		if (Prefs.getPrefAsStringValue("pdaId").length()==0)
			return null;
				
		sql = "SELECT " + entryStructDef.columnNamesSql() 
				+ " FROM " + entryStructDef.getName()
				+ " ORDER BY priority, idMessage LIMIT 1";
				
		fetchStmtNextMessage = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
		fetchStmtNextMessage.recordStructDef = entryStructDef;

		record = fetchStmtNextMessage.record(); 
		
		if (record != null) {
			try {
				// The class needs a public no-argument constructor; initWithRecord then restores
				// its stored id and params.
				res = (CYMessage)Class.forName(record.getString("className")).newInstance();
				res.initWithRecord(record);
			} catch (Exception e) {
				throw new CYSyncException(" CYSMessageQueue fetchNextMessage\n", e);
			}
		}		
		return res;
	}

	public void createMessageStructDef() {
		entryStructDef = messageStructDef(); 
		
	}	
	
	public static CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();

		structDef.addColumn("idMessage", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("priority", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("name", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("className", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("tsInsert",
				new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));

		structDef.addColumn("params", new CYStructDefGen(CYStructDef.TYPE_DYNAMIC));
		structDef.setName("CYMessage");

		return structDef;
	}	
	
	/**
	 * Describes the same table without the className and params columns.
	 */
	public static CYStructDefRecord smallStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();

		structDef.addColumn("idMessage", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("priority", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("name", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("tsInsert",
				new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));

		structDef.setName("CYMessage");

		return structDef;
	}

	public void clearQueue() {
		String query;
		
		// The literal table name matches the name set in messageStructDef.
		query = "DELETE FROM CYMessage";
		CYSqlLiteDatabase.sharedDatabase().executeSql(query);
	}

	/**
	 * Sends a message rebuilt from an entry record directly, without touching the queue table. A
	 * missing pdaId, a null record or any exception gives false.
	 */
	public boolean processSingleMessage(CYRecord data) {
		// check if data is valide
		if (Prefs.getPrefAsStringValue("pdaId").length() == 0)
			return false;
		
		if (data == null)
			return false;
			
		CYMessage res = null;
		boolean processed;
		
		try {
			res = (CYMessage)Class.forName(data.getString("className")).newInstance();
			res.initWithRecord(data);

			// process message
			processed = this.helper.processMessage(res);
		} catch (Exception e) {
			return false;
		}

		if (!processed)
			return false;
		
		return true;
	}
}
