package syncserver;

import com.valnono.CYSync.CYPackUtil;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYStructDef;
import com.valnono.CYSync.CYStructDefArray;
import com.valnono.CYSync.CYStructDefGen;
import com.valnono.CYSync.CYStructDefMap;
import com.valnono.CYSync.CYStructDefRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the replacement sync server (stubs/, not the real server): one table of its data folder
 * (tables/NAME.json: tsUpdate, columns as [name, type], rows), packed with the app's own CYSync
 * classes as the PDB file that CYDatabase and CYPackedDatabase read. A column type is one of the
 * names of TYPES, or ["array", columns] for an array of records.
 */
class Table {
	static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	static {
		TYPES.put("int", CYStructDef.TYPE_INT32);
		TYPES.put("int8", CYStructDef.TYPE_INT8);
		TYPES.put("int16", CYStructDef.TYPE_INT16);
		TYPES.put("string", CYStructDef.TYPE_STRING);
		TYPES.put("smallstring", CYStructDef.TYPE_SMALL_STRING);
		TYPES.put("dynamic", CYStructDef.TYPE_DYNAMIC);
	}

	final String name;
	final Timestamp tsUpdate;
	final CYStructDefRecord def;
	final List<CYRecord> rows = new ArrayList<CYRecord>();

	Table(File file) throws IOException, JSONException {
		name = file.getName().replace(".json", "");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		tsUpdate = timestamp(json.getString("tsUpdate"));
		JSONArray columns = json.getJSONArray("columns");
		def = recordDef(columns);
		JSONArray data = json.getJSONArray("rows");
		for (int i = 0; i < data.length(); i++)
			rows.add(record(def, columns, data.getJSONArray(i)));
	}

	static Timestamp timestamp(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return new Timestamp(format.parse(text).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	static CYStructDefRecord recordDef(JSONArray columns) throws JSONException {
		CYStructDefRecord def = new CYStructDefRecord();
		for (int i = 0; i < columns.length(); i++) {
			Object type = columns.getJSONArray(i).get(1);
			def.addColumn(columns.getJSONArray(i).getString(0), type instanceof JSONArray
					? new CYStructDefArray(recordDef(((JSONArray) type).getJSONArray(1)))
					: new CYStructDefGen(TYPES.get(type)));
		}
		return def;
	}

	static CYRecord record(CYStructDefRecord def, JSONArray columns, JSONArray values) throws JSONException {
		CYRecord record = new CYRecord(def);
		for (int i = 0; i < columns.length(); i++) {
			Object type = columns.getJSONArray(i).get(1);
			Object value = values.get(i);
			if (type instanceof JSONArray) {
				JSONArray itemColumns = ((JSONArray) type).getJSONArray(1);
				CYStructDefRecord itemDef = recordDef(itemColumns);
				List<CYRecord> items = new ArrayList<CYRecord>();
				for (int j = 0; j < ((JSONArray) value).length(); j++)
					items.add(record(itemDef, itemColumns, ((JSONArray) value).getJSONArray(j)));
				record.put(i, items);
			} else {
				record.put(i, dynamic(value));
			}
		}
		return record;
	}

	/** A JSON value as the app's values: Integer, String, List, or a CYRecord for an object. */
	static Object dynamic(Object value) throws JSONException {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				list.add(dynamic(((JSONArray) value).get(i)));
			return list;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			CYStructDefRecord def = new CYStructDefRecord();
			List<Object> values = new ArrayList<Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				values.add(dynamic(object.get(key)));
				def.addColumn(key, new CYStructDefGen(values.get(values.size() - 1) instanceof Integer
						? CYStructDef.TYPE_INT32 : CYStructDef.TYPE_SMALL_STRING));
			}
			return new CYRecord(def, values);
		}
		return value;
	}

	/**
	 * The PDB file: a 78-byte header, the record list, 2 pad bytes, the app block, then the
	 * records: the data rows (each holding records one after the other) and last the index, 3
	 * bytes an entry (data row, 16-bit offset).
	 */
	byte[] pdb() throws IOException {
		List<ByteArrayOutputStream> records = new ArrayList<ByteArrayOutputStream>();
		ByteArrayOutputStream row = new ByteArrayOutputStream();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		records.add(row);
		for (CYRecord r : rows) {
			if (row.size() > 0xFFFF) {
				row = new ByteArrayOutputStream();
				records.add(row);
			}
			index.write(records.size() - 1);
			CYPackUtil.writeUInt16Value(index, row.size());
			def.writeValueToStream(r, row);
		}
		int dataRows = records.size();
		records.add(index);

		CYStructDefRecord indexDef = new CYStructDefRecord();
		indexDef.addColumn("columns", new CYStructDefArray(new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING)));
		indexDef.addColumn("dataBlockIndex", new CYStructDefGen(CYStructDef.TYPE_UINT8));
		indexDef.addColumn("dataBlockLength", new CYStructDefGen(CYStructDef.TYPE_UINT8));
		CYStructDefRecord appDef = new CYStructDefRecord();
		appDef.addColumn("flags", new CYStructDefGen(CYStructDef.TYPE_UINT8));
		appDef.addColumn("dataBlockIndex", new CYStructDefGen(CYStructDef.TYPE_UINT8));
		appDef.addColumn("dataBlockLength", new CYStructDefGen(CYStructDef.TYPE_UINT8));
		appDef.addColumn("recordStructDef", new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
		appDef.addColumn("indexes", new CYStructDefArray(indexDef));
		appDef.addColumn("userInfo", new CYStructDefMap());
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("recordInBlob", 0);
		CYRecord primaryIndex = new CYRecord(indexDef, new ArrayList<Object>(Arrays.asList(
				Arrays.asList(def.nameOfColumn(0)), dataRows, 1)));
		CYRecord app = new CYRecord(appDef, new ArrayList<Object>(Arrays.asList(
				0, 0, dataRows, def, Arrays.asList(primaryIndex), userInfo)));
		byte[] appBlock = app.toBytes();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 32));
		CYPackUtil.writeUInt16Value(out, 0);			// attributes
		CYPackUtil.writeUInt16Value(out, 0);			// version
		for (int i = 0; i < 4; i++)
			CYPackUtil.writeIntValue(out, 0);		// dates, modification number
		int appOffset = 78 + 8 * records.size() + 2;
		CYPackUtil.writeIntValue(out, appOffset);
		CYPackUtil.writeIntValue(out, 0);				// no sort block
		for (int i = 0; i < 4; i++)
			CYPackUtil.writeIntValue(out, 0);		// type, creator, seed, next list
		CYPackUtil.writeUInt16Value(out, records.size());
		int offset = appOffset + appBlock.length;
		for (int i = 0; i < records.size(); i++) {
			CYPackUtil.writeIntValue(out, offset);
			out.write(0);							// attributes
			CYPackUtil.writeUInt24Value(out, i);	// unique id
			offset += records.get(i).size();
		}
		CYPackUtil.writeUInt16Value(out, 0);
		out.write(appBlock);
		for (ByteArrayOutputStream record : records)
			record.writeTo(out);
		return out.toByteArray();
	}
}
