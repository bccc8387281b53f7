/*
 * Checks the rules that the CYSync library's storage and sync rest on, one rule per test. These
 * cover column types read back from SQLite after a sync, version ordering, queue priority, loss of
 * activation, replies and table files read in pieces, statement parameters, and the typed pack
 * format with its size limits. Tests that need tables or a registered device first call syncDevice
 * or registerDevice from ServerTestCase, and then read what the server at server.url() received.
 * The version, pack and size-limit tests use no device and check only the library's pure logic.
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valnono.CYSync.CYDatabase;
import com.valnono.CYSync.CYMessageHTTP;
import com.valnono.CYSync.CYMessageListDatabases;
import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYMessageSendDatabase;
import com.valnono.CYSync.CYMessageSendException;
import com.valnono.CYSync.CYPackUtil;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDef;
import com.valnono.CYSync.CYStructDefArray;
import com.valnono.CYSync.CYStructDefGen;
import com.valnono.CYSync.CYStructDefMap;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.CYSync.CYUtil;
import com.valnono.CYSync.CurrentApplication;
import com.valnono.CYSync.Prefs;
import com.valnono.CYSync.VersionComparator;
import com.valnono.cyformulaire.CYQuestionChoixReponse;
import com.valnono.cyformulaire.CYQuestionDelegate;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import syncserver.SyncServer;

/** The rules that the sync rests on. */
public class SyncRulesTest extends ServerTestCase {

    @Test
    public void eachColumnTypeOfTheTablesComesBackFromSqlite() {
        syncDevice();
        List<CYQuestionDelegate> questions = RecQuestion.getRecordsforIdReponse(1, 0);
        assertEquals(Arrays.asList(101, 102, 103, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114),
                questions.stream().map(CYQuestionDelegate::idQuestion).collect(Collectors.toList()));
        CYQuestionDelegate text = questions.get(0), number = questions.get(1), choice = questions.get(2);
        assertEquals(-400000, number.min());                                    // int
        assertEquals("Température", number.texteFr());                          // small string
        // The question at index 12 is the thirteenth in the list, which is 114.
        assertTrue(text.isObligatoire() && questions.get(12).isRepetable());    // int8
        assertEquals("radio", questions.get(3).display());
        List<CYQuestionChoixReponse> answers = choice.choixReponses();          // array of records
        assertEquals(Arrays.asList(1031, 1032), answers.stream().map(CYQuestionChoixReponse::IdChoix).collect(Collectors.toList()));
        assertEquals("Non", answers.get(1).TexteFr());
        assertEquals(104, choice.getRecordsforIdReponse(1032).get(0).idQuestion());
        CYRecord client = (CYRecord) RecClient.getAll().get(0);
        assertEquals("Livraison le matin, entrée par la cour.", client.getString("note"));   // string
        assertEquals(30, RecParam.getSyncDelay());                               // dynamic: a number,
        assertEquals("06:00:00", RecParam.getUpdateTime1());                     // a text,
        assertEquals(Arrays.asList("agent@example.com", "superviseur@example.com"), column(RecParam.getUsagers(), "email"));
        assertEquals("agent@example.com", RecParam.getEmailUsager());            // a list of records
        RecModele visit = RecModele.fetchModeleWithId(2);
        assertEquals(1, visit.getInt("isSignature"));
        // The avis list is an array of records inside a model record. column reads one field from
        // each entry: the params, and the isEditable flags 1, 0, 0.
        assertEquals(Arrays.asList("client", "usager", "514-555-0199"), column((List<?>) visit.get("avis"), "param"));
        assertEquals(Arrays.asList(1, 0, 0), column((List<?>) visit.get("avis"), "isEditable"));
        assertEquals("°C", RecMesure.fetchByID(1).getString("unite"));
    }

    @Test
    public void versionsCompareByNumberThenSuffix() {
        VersionComparator versions = VersionComparator.sharedInstance();
        // Missing parts count as zero, so "1.0" equals "1.0.0" and "1.0.1" is greater than "1.0".
        assertEquals(0, versions.compare("1.0", "1.0"));
        assertEquals(0, versions.compare("1.0", "1.0.0"));
        assertTrue(versions.compare("1.0", "1.1") < 0);
        // Parts compare as numbers, not as text: 10 is greater than 9, so "1.10" comes after
        // "1.9".
        assertTrue(versions.compare("1.10", "1.9") > 0);
        assertTrue(versions.compare("1.0.1", "1.0") > 0);
        // A letter suffix sorts before the same number with no suffix, and suffixes sort by
        // letter: "2.0a" < "2.0b" < "2.0".
        assertTrue(versions.compare("2.0b", "2.0") < 0);
        assertTrue(versions.compare("2.0a", "2.0b") < 0);
    }

    @Test
    public void theQueueSendsByPriorityThenByOrder() {
        registerDevice();
        CYMessageQueue queue = CYMessageQueue.queue();
        // The two database sends are only added, so they wait. addMessageAndProcess then starts
        // the queue with the exception message added last.
        queue.addMessage(CYMessageSendDatabase.messageForDatabase("Mesure"));
        queue.addMessage(CYMessageSendDatabase.messageForDatabase("Client"));
        queue.addMessageAndProcess(CYMessageSendException.messageWithExceptionDescription("first"));
        awaitQueue();
        List<CYRecord> sent = server.received();
        // The exception message reaches the server before both database sends, and those two keep
        // the order they were added in: Mesure, then Client.
        assertEquals(Arrays.asList(0, 99, 113, 113), column(sent, "messageType"));
        assertEquals(Arrays.asList("Mesure", "Client"), column(sent.subList(2, 4), "databaseName"));
    }

    @Test
    public void aDeviceThatTheServerDidNotActivateGetsResultMinusOneAndLosesItsActivation() throws Exception {
        syncDevice();
        // A second server runs on the same data folder and the gateway pref is switched to it. It
        // answers a device that it did not activate.
        SyncServer other = SyncServer.start(0, data, null);
        try {
            Prefs.setPrefs("serverGateway", other.url());
            CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();
            awaitQueue();
        } finally {
            other.stop();
        }
        // After that reply the device's pdaId pref is cleared, and the second server records no
        // message from it.
        assertEquals("", Prefs.getPrefAsStringValue("pdaId"));
        assertTrue(other.received().isEmpty());
    }

    @Test
    public void aReplyWhoseFirstReadIsShorterThanItsHeaderIsReadWhole() throws Exception {
        registerDevice();
        CYMessageListDatabases message = CYMessageListDatabases.message();
        byte[] reply = new CYMessageHTTP().sendMessageRequest(message).readAllBytes();
        // The first piece is 10 bytes, shorter than the reply's header. processResponse must still
        // parse the reply once the rest is appended.
        message.appendToResponse(Arrays.copyOf(reply, 10), 10);   // as a network read may give
        message.appendToResponse(Arrays.copyOfRange(reply, 10, reply.length), reply.length - 10);
        assertTrue(message.processResponse());
        assertEquals(5, CYMessageQueue.queue().queueLength());   // a request for each table
    }

    @Test
    public void aQueryTakesTheValuesOfItsParameterRecord() throws Exception {
        syncDevice();
        CYStructDefRecord params = new CYStructDefRecord("nom", new CYStructDefGen(11));
        // The one parameter record has a single column, nom, whose value replaces the ? in the
        // SQL.
        CYSqlLiteStatement query = CYSqlLiteDatabase.sharedDatabase().statementWithSqlParamsStructDef("SELECT nom FROM CYTable WHERE nom = ?", params);
        Field rows = CYSqlLiteStatement.class.getDeclaredField("recordStructDef");   // as the library's own callers set it
        rows.setAccessible(true);
        // The result rows are given a nom column of the same type as the parameter, so that the
        // returned records have nom to collect.
        rows.set(query, new CYStructDefRecord("nom", new CYStructDefGen(11)));
        CYRecord client = CYRecord.recordWithStructDef(params);
        client.put("nom", "Client");
        assertEquals(Arrays.asList("Client"), column(query.recordsWithParams(client), "nom"));
    }

    @Test
    public void aTableFileReadsTheSameInChunksOfAStreamAndWithASortBlock() throws Exception {
        syncDevice();
        byte[] pdb = Files.readAllBytes(CurrentApplication.getApp().getFileStreamPath("Question").toPath());
        CYDatabase whole = CYDatabase.databaseFromPdb(new ByteArrayInputStream(pdb));
        // The stream subclass returns at most 10 bytes per read, so the table file has to be read
        // across many short reads.
        assertSameRecords(whole, CYDatabase.databaseFromPdb(new ByteArrayInputStream(pdb) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 10));
            }
        }));
        // the same file with a 4-byte sort block between the app block and the records
        ByteBuffer header = ByteBuffer.wrap(pdb);
        // In the Palm database format the record list starts at byte 78, with 8 bytes per record.
        // Its first int is the offset of the first record, which ends the header and app block.
        int first = header.getInt(78);
        // The copy is the bytes before the first record, then the four bytes "sort", then the
        // records.
        ByteBuffer sorted = ByteBuffer.allocate(pdb.length + 4).put(pdb, 0, first).put("sort".getBytes()).put(pdb, first, pdb.length - first);
        // Byte 56 of the header holds the sort block's offset. It points at the inserted bytes,
        // which start where the first record used to be.
        sorted.putInt(56, first);
        for (int i = 0; i < whole.numberOfRecords(); i++)
            sorted.putInt(78 + 8 * i, header.getInt(78 + 8 * i) + 4);
        CYDatabase withSort = CYDatabase.databaseFromPdb(new ByteArrayInputStream(sorted.array()));
        assertEquals("sort", new String(withSort.getSortBlock()));
        assertSameRecords(whole, withSort);
    }

    /**
     * Two table files count as the same when their app blocks, record counts and the bytes of each
     * record are equal.
     */
    static void assertSameRecords(CYDatabase expected, CYDatabase actual) {
        assertArrayEquals(expected.getAppBlock(), actual.getAppBlock());
        assertEquals(expected.numberOfRecords(), actual.numberOfRecords());
        for (int i = 0; i < expected.numberOfRecords(); i++)
            assertArrayEquals(expected.recordWithIndex(i), actual.recordWithIndex(i));
    }

    @Test
    public void typedValuesComeBackAsTheyWereWritten() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The values are written in sequence to one stream: a null string, int8 -1, uint8 200, a
        // record, and a null Palm time. They are read back in the same order.
        CYPackUtil.writeString(out, null);
        CYPackUtil.writeInt8(out, -1);
        CYPackUtil.writeUInt8(out, 200);
        CYStructDefRecord def = new CYStructDefRecord();
        def.addColumn("int8", new CYStructDefGen(CYStructDef.TYPE_INT8));
        def.addColumn("uint16", new CYStructDefGen(CYStructDef.TYPE_UINT16));
        def.addColumn("names", new CYStructDefMap(CYStructDef.TYPE_INT32, CYStructDef.TYPE_SMALL_STRING));
        Map<Object, Object> names = new HashMap<>(Collections.singletonMap(7, "sept"));
        // The record holds an int8 of -1, a uint16 of 40000, which is above any signed 16-bit
        // value, and a map from int32 7 to a small string.
        CYRecord record = new CYRecord(def, Arrays.asList(-1, 40000, names));
        def.writeValueToStream(record, out);
        CYUtil.writePalmTime(out, null);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertNull(CYPackUtil.readObjectFromStream(in));
        assertEquals(Integer.valueOf(-1), CYPackUtil.readObjectFromStream(in));
        assertEquals(Integer.valueOf(200), CYPackUtil.readObjectFromStream(in));
        assertEquals(record, def.readValueFromStream(in));
        assertNull(CYUtil.readPalmTime(in));
        // htmlDescription shows each map key in bold in its own table cell, followed by its value.
        assertTrue(record.htmlDescription().contains("<b>7</b></td><td>sept"));
    }

    @Test
    public void aCountOrLengthThatItsFieldCannotHoldIsRefused() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 256 entries is one more than a one-byte count can hold (255). 65536 is one more than a
        // two-byte length can hold (65535).
        List<Object> entries = Collections.nCopies(256, 1);
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < 256; i++)
            map.put(i, i);
        // Each write must throw IllegalArgumentException. The last one is refused because of its
        // first element, a Long.
        for (ThrowingRunnable write : Arrays.<ThrowingRunnable>asList(
                () -> CYPackUtil.writeBlob(out, new byte[65536]),
                () -> CYPackUtil.writeString(out, new String(new char[65536])),
                () -> CYPackUtil.writeSmallString(out, new String(new char[256])),
                () -> CYPackUtil.writeArray(out, entries),
                () -> CYPackUtil.writeBigArray(out, Collections.nCopies(65536, 1)),
                () -> CYPackUtil.writeMap(out, map),
                () -> new CYStructDefArray().writeValueToStream(entries, out),
                () -> CYPackUtil.writeArray(out, Arrays.asList(1L, "after"))))
            assertThrows(IllegalArgumentException.class, write);
    }
}
