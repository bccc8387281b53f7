package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valnono.CYSync.CYDocumentManager;
import com.valnono.CYSync.CYMessage;
import com.valnono.CYSync.CYMessageListDatabases;
import com.valnono.CYSync.CYPackUtil;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYStructDef;
import com.valnono.CYSync.CYStructDefArray;
import com.valnono.CYSync.CYStructDefBigArray;
import com.valnono.CYSync.CYStructDefGen;
import com.valnono.CYSync.CYStructDefMap;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.Vizu.MessageSendFormulaire;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Replacement of the real sync server (the gateway that VizuApp names, which can't be had here);
 * it is not the real server. Bound to 127.0.0.1, it takes the app's POST (multipart, fields host
 * and data) and replies with a 15-byte header (result code, timestamp, body size) and a body,
 * written and read with the app's own CYSync classes. It answers from its data folder:
 * server.json (activation codes, tables served), tables/ (see Table) and documents/. The device
 * ids that it gives and the forms and exception reports that it receives are kept in memory and,
 * when a state folder is given, in that folder.
 *
 * Start on its own, from the repository root (DATA defaults to stubs/data; without STATE it keeps
 * what it receives in memory only):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=syncserver.SyncServer -Dexec.arguments=PORT[,DATA[,STATE]]
 */
public class SyncServer implements HttpHandler {
	static final int REGISTER_PDA = 0, SEND_EXCEPTION = 99, SEND_DATABASE = 113, LIST_DATABASES = 115,
			LIST_DOCUMENTS = 116, SEND_DOCUMENT = 117, SEND_FORMULAIRE = 118;

	final File data;
	final File state;
	final HttpServer http;
	/** Device id given to the activation code used. */
	final Map<String, String> devices = new LinkedHashMap<String, String>();
	/** Every accepted request, in the order received. */
	final List<CYRecord> received = new ArrayList<CYRecord>();

	SyncServer(int port, File data, File state) throws IOException, JSONException {
		this.data = data;
		this.state = state;
		if (state != null && new File(state, "devices.json").exists()) {
			JSONObject saved = new JSONObject(read(new File(state, "devices.json")));
			for (Iterator<String> ids = saved.keys(); ids.hasNext();) {
				String id = ids.next();
				devices.put(id, saved.getString(id));
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port) answering from the data folder. */
	public static SyncServer start(int port, File data, File state) throws IOException, JSONException {
		return new SyncServer(port, data, state);
	}

	public static void main(String[] args) throws Exception {
		SyncServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"),
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("Replacement sync server: gateway " + server.url());
		Thread.currentThread().join();
	}

	/** The gateway address for the app's pref serverGateway. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/socket.php";
	}

	public void stop() {
		http.stop(0);
	}

	/** The accepted requests of a message type, each as the record the app sent. */
	public synchronized List<CYRecord> received(int messageType) {
		return received.stream().filter(r -> r.getInt("messageType") == messageType).collect(Collectors.toList());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			reply = answer(dataPart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9)));
		} catch (Exception e) {
			// As the gateway does when the server behind it fails: an empty reply.
			e.printStackTrace();
			reply = new byte[0];
		}
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/**
	 * The content of the part named data. Lenient: the app's closing delimiter may lack its final
	 * "--", so the part ends at the next delimiter whatever follows it.
	 */
	static byte[] dataPart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=data")) + 4;
		return Arrays.copyOfRange(body, start, text.indexOf("\r\n--" + boundary, start));
	}

	synchronized byte[] answer(byte[] message) throws IOException, JSONException {
		ByteArrayInputStream in = new ByteArrayInputStream(message);
		int type = ((CYRecord) CYMessage.communStructDef().readValueFromStream(in)).getInt("messageType");
		in.reset();
		CYRecord request = (CYRecord) requestDef(type).readValueFromStream(in);
		String pdaID = request.getString("pdaID");
		JSONObject server = new JSONObject(read(new File(data, "server.json")));
		if (type == REGISTER_PDA) {
			String code = request.getString("newPdaID");
			if (!list(server.getJSONArray("codes")).contains(code))
				return reply(-1, null);
			pdaID = "D" + (1001 + devices.size());
			devices.put(pdaID, code);
			save("devices.json", new JSONObject(devices));
			received.add(request);
			return reply(0, record("newPdaID", gen(CYStructDef.TYPE_SMALL_STRING), pdaID));
		}
		if (!devices.containsKey(pdaID))
			return reply(-1, null);
		received.add(request);
		switch (type) {
			case LIST_DATABASES: {
				Map<String, Timestamp> device = new LinkedHashMap<String, Timestamp>();
				for (Object entry : (List<?>) request.get("entries"))
					device.put(((CYRecord) entry).getString("nom"), ((CYRecord) entry).getTimestamp("tsUpdate"));
				List<String> names = new ArrayList<String>();
				for (String name : list(server.getJSONArray("tables"))) {
					Timestamp ts = device.get(name);
					if (ts == null || table(name).tsUpdate.after(ts))
						names.add(name);
				}
				return reply(0, record("noms", new CYStructDefArray(gen(CYStructDef.TYPE_SMALL_STRING)), names));
			}
			case SEND_DATABASE: {
				Table table = table(request.getString("databaseName"));
				CYRecord database = record("databaseName", gen(CYStructDef.TYPE_SMALL_STRING), table.name,
						"tsUpdate", gen(CYStructDef.TYPE_TIMESTAMP), table.tsUpdate,
						"data", gen(CYStructDef.TYPE_BIG_BLOB), table.pdb());
				return reply(0, record("databases", new CYStructDefArray(database.recordStructDef()), Arrays.asList(database)));
			}
			case LIST_DOCUMENTS: {
				Map<String, String> device = new LinkedHashMap<String, String>();
				for (Object entry : (List<?>) request.get("liste"))
					device.put(((CYRecord) entry).getString("path"), ((CYRecord) entry).getString("tsModified"));
				Map<String, String> files = new LinkedHashMap<String, String>();
				File root = new File(data, "documents");
				try (Stream<Path> walk = Files.walk(root.toPath())) {
					for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
						files.put("/" + root.toPath().relativize(p).toString().replace(File.separatorChar, '/'), modified(p.toFile()));
				}
				// Action 0 deletes the device's copy, 1 asks it to fetch the document.
				CYStructDefRecord actionDef = record("path", gen(CYStructDef.TYPE_SMALL_STRING), null,
						"action", gen(CYStructDef.TYPE_INT32), null).recordStructDef();
				List<CYRecord> actions = new ArrayList<CYRecord>();
				for (String path : device.keySet())
					if (!files.containsKey(path))
						actions.add(new CYRecord(actionDef, Arrays.asList(path, 0)));
				for (Map.Entry<String, String> file : files.entrySet())
					if (!file.getValue().equals(device.get(file.getKey())))
						actions.add(new CYRecord(actionDef, Arrays.asList(file.getKey(), 1)));
				return reply(0, record("listeDocuments", new CYStructDefBigArray(actionDef), actions));
			}
			case SEND_DOCUMENT: {
				String path = request.getString("path");
				File root = new File(data, "documents").getCanonicalFile();
				File file = new File(root, path).getCanonicalFile();
				if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
					throw new IOException("no document " + path);
				return reply(0, record("path", gen(CYStructDef.TYPE_SMALL_STRING), path,
						"tsModified", gen(CYStructDef.TYPE_SMALL_STRING), modified(file),
						"document", gen(CYStructDef.TYPE_BIG_BLOB), Files.readAllBytes(file.toPath())));
			}
			case SEND_EXCEPTION:
				save("exception-" + received(type).size() + ".json", json(request));
				return reply(0, new CYRecord(new CYStructDefRecord()));
			case SEND_FORMULAIRE:
				save("formulaire-" + received(type).size() + ".json", json(request));
				return reply(0, record("idFormulaire", gen(CYStructDef.TYPE_INT32), received(type).size()));
			default:
				throw new IOException("unknown message type " + type);
		}
	}

	/** The request layout of each message type: the common prefix, then the message's fields. */
	static CYStructDefRecord requestDef(int type) {
		CYStructDefRecord def = CYMessage.communStructDef();
		switch (type) {
			case REGISTER_PDA:
				def.addColumn("newPdaID", gen(CYStructDef.TYPE_SMALL_STRING));
				break;
			case LIST_DATABASES:
				def.addColumn("architecture", gen(CYStructDef.TYPE_SMALL_STRING));
				def.addColumn("entries", new CYStructDefArray(CYMessageListDatabases.entryStructDef()));
				def.addColumn("otherInfos", new CYStructDefMap(CYStructDef.TYPE_SMALL_STRING, CYStructDef.TYPE_DYNAMIC));
				break;
			case SEND_DATABASE:
				def.addColumn("databaseName", gen(CYStructDef.TYPE_SMALL_STRING));
				def.addColumn("architecture", gen(CYStructDef.TYPE_SMALL_STRING));
				break;
			case LIST_DOCUMENTS:
				def.addColumn("architecture", gen(CYStructDef.TYPE_SMALL_STRING));
				def.addColumn("liste", new CYStructDefBigArray(CYDocumentManager.entryStructDef()));
				break;
			case SEND_DOCUMENT:
				def.addColumn("path", gen(CYStructDef.TYPE_SMALL_STRING));
				def.addColumn("architecture", gen(CYStructDef.TYPE_SMALL_STRING));
				break;
			case SEND_EXCEPTION:
				def.addColumn("exceptionDescription", gen(CYStructDef.TYPE_SMALL_STRING));
				def.addColumn("otherInfos", new CYStructDefMap(CYStructDef.TYPE_SMALL_STRING, CYStructDef.TYPE_DYNAMIC));
				break;
			case SEND_FORMULAIRE:
				def.addColumn("idFormulaire", gen(CYStructDef.TYPE_INT32));
				def.addColumn("fidClient", gen(CYStructDef.TYPE_INT32));
				def.addColumn("fidModele", gen(CYStructDef.TYPE_INT32));
				def.addColumn("title", gen(CYStructDef.TYPE_STRING));
				def.addColumn("tsSave", gen(CYStructDef.TYPE_TIMESTAMP));
				def.addColumn("signature", gen(CYStructDef.TYPE_BIG_BLOB));
				def.addColumn("avis", new CYStructDefArray(MessageSendFormulaire.avisStructDef()));
				def.addColumn("formulairePath", gen(CYStructDef.TYPE_STRING));
				def.addColumn("reponses", new CYStructDefBigArray(MessageSendFormulaire.reponseStructDef()));
				break;
		}
		return def;
	}

	/** The reply: result code, now (GMT), body size, then the body's values. */
	static byte[] reply(int resultCode, CYRecord body) throws IOException {
		byte[] values = body == null ? new byte[0] : body.toBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CYPackUtil.writeIntValue(out, resultCode);
		CYPackUtil.writeTimestampValue(out, new Timestamp(System.currentTimeMillis()));
		CYPackUtil.writeIntValue(out, values.length);
		out.write(values);
		return out.toByteArray();
	}

	/** A record of (name, definition, value) triples. */
	static CYRecord record(Object... columns) {
		CYStructDefRecord def = new CYStructDefRecord();
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < columns.length; i += 3) {
			def.addColumn((String) columns[i], (CYStructDef) columns[i + 1]);
			values.add(columns[i + 2]);
		}
		return new CYRecord(def, values);
	}

	static CYStructDefGen gen(int type) {
		return new CYStructDefGen(type);
	}

	Table table(String name) throws IOException, JSONException {
		return new Table(new File(data, "tables/" + name + ".json"));
	}

	static String modified(File file) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(file.lastModified());
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static List<String> list(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getString(i));
		return list;
	}

	void save(String name, Object json) throws IOException {
		if (state == null)
			return;
		state.mkdirs();
		Files.write(new File(state, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A received value as JSON: records and maps as objects, bytes as base64, the rest as text. */
	static Object json(Object value) throws JSONException {
		if (value instanceof CYRecord)
			value = ((CYRecord) value).toMap();
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(e.getKey()), json(e.getValue()));
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value)
				array.put(json(item));
			return array;
		}
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		return value instanceof Integer || value instanceof String ? value : String.valueOf(value);
	}
}
