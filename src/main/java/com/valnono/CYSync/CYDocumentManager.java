/*
 * Keeps an index of document files stored under a private app directory, mapping each relative
 * path to a record of path and modification timestamp. startDocumentManager must run first: it
 * sets the static root and loads the index once per process from a serialized file. addDocument
 * writes the bytes and indexes them, and deleteDocument removes both; each sets hasToSaveMap.
 * serializeAndSaveMapOnDisc writes the index only while that flag is set. Every file or folder
 * path is joined to the root and checked with isInsideRoot before it is touched.
 */
package com.valnono.CYSync;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CYDocumentManager {
	// fichier liste de document
	
		public static String rootDir;
		private static final String DOCUMENTSNAME = "cymapDocuments.cy";
		private static final String ROOTPATH = "Documents";

		/**
		 * Static and shared by all managers; created once as a synchronized map.
		 */
		private static Map<String, CYRecord> mapDocuments ;
		public static CYDocumentManager startDocumentManager(Context context) {
			CYDocumentManager manager = new CYDocumentManager();
			File ficRoot = context.getDir(ROOTPATH, Context.MODE_PRIVATE);
			rootDir = ficRoot.getPath();
			manager.loadDocumentsFromDisc();
			return manager;
		}

		public static Map<String, CYRecord> getMapDocuments() {
			return mapDocuments;
		}

		/**
		 * Per-instance change flag, although the map it guards is static.
		 */
		boolean hasToSaveMap;
		private void loadDocumentsFromDisc(){
			// Only the first load in a process reads the file; later managers reuse the map even
			// if rootDir has changed.
			if (mapDocuments == null){
				mapDocuments = Collections.synchronizedMap(new HashMap<String, CYRecord>());
				mapDocuments.clear();
				String nameFichier = rootDir+"/"+DOCUMENTSNAME;
				File fich = new File(nameFichier);
				if (fich.exists()){
					deseriaLizeMap();

				}
			}
		}
		
		public static CYStructDefRecord entryStructDef() {
			CYStructDefRecord result = new CYStructDefRecord();
			result.addColumn("path", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
			result.addColumn("tsModified", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
			return result;
		}

		
		public List<CYRecord> getList() {
			List<CYRecord> result = new ArrayList<CYRecord>();
			if (mapDocuments != null) result = new ArrayList<CYRecord>(mapDocuments.values());
			return result;
		}

		public boolean deleteDocument( CYRecord theDoc) {
			boolean result = false;
			hasToSaveMap = true;
			// The path is appended to rootDir with no separator, so stored paths are expected to
			// begin with "/", e.g. "/forms/a.pdf".
			String nfile = rootDir+theDoc.getString("path");
			File file = new File(nfile);
			if (isInsideRoot(file)) result = file.delete();
			// The entry is dropped even when the file was outside the root or could not be
			// deleted; the result reflects only the file deletion.
			mapDocuments.remove(theDoc.getString("path"));
			return result;
		}

		/*
		 * retourne vrai si j'ai pu le mettre dans la pile :
		 * document contient le tableau de octet du document 
		 */
		public boolean addDocument(CYRecord theDoc) {
			boolean result = true;
			
			byte[] document = (byte[]) theDoc.get("document");
			// An empty document is reported as success without being written or indexed; a null
			// document throws.
			if (document.length == 0) return true;
			File file = new File(rootDir+theDoc.getString("path"));
			// Paths that resolve outside the root, such as "/../x", are refused.
			if (!isInsideRoot(file)) return false;
			CYRecord r = new CYRecord(entryStructDef());
			r.put("path", theDoc.getString("path"));
			r.put("tsModified", theDoc.getString("tsModified"));
			// The entry is added before the write and removed again if the write fails.
			mapDocuments.put(theDoc.getString("path"), r);
			checkAndCreateDir(theDoc.getString("path"));
			try (FileOutputStream fily = new  FileOutputStream(file)) {
				 fily.write(document);	
			} catch (Exception e) {
				e.printStackTrace();
				mapDocuments.remove(theDoc.getString("path"));
				result = false;
			}
			 hasToSaveMap = true;
			return result;
		}

		void serializeAndSaveMapOnDisc() {
			if (!hasToSaveMap) return ;
			
			String nameFichier = rootDir+"/"+DOCUMENTSNAME;
			File fich = new File(nameFichier);

			Map<String, String> rMap = new HashMap<String,String>();
			// Only path and timestamp strings are stored; records are rebuilt from them on load.
			for (CYRecord r : mapDocuments.values()) rMap.put(r.getString("path"),r.getString("tsModified"));
			
			try {
				FileOutputStream fout= new FileOutputStream (fich);
				ObjectOutputStream oos   = new ObjectOutputStream(fout);
				oos.writeObject(rMap);
				oos.close();
	
			}
			catch (Exception e) { e.printStackTrace(); return; }

			hasToSaveMap = false;
		}
		void deseriaLizeMap(){
			// Cleared first so that entries loaded from disk do not count as changes; a read
			// failure leaves the map with whatever was added before it.
			hasToSaveMap = false;
			String nameFichier = rootDir+"/"+DOCUMENTSNAME;
			Map<String, String> objetDeserialise = null;

			try{
				FileInputStream fichier = new FileInputStream(nameFichier);
				ObjectInputStream ois = new ObjectInputStream(fichier);
				objetDeserialise = (Map<String, String>) ois.readObject();
				ois.close();

				for ( String key : objetDeserialise.keySet()) {
					String value = objetDeserialise.get(key);
					CYRecord r = new CYRecord(entryStructDef());
					r.put("path", key);
					r.put("tsModified", value);
					mapDocuments.put(key, r);
				}

			}
			catch (Exception e) { e.printStackTrace(); }

		}
		
		void checkAndCreateDir(String nfile){
			// Creates each folder level in order, skipping empty segments and the final file name;
			// "/a/b/c.pdf" creates root/a and then root/a/b.
			String[] argument  = nfile.split("/");
			String monRoot  =rootDir;
			for (int i = 0; i < argument.length-1; i++)
			{
				if (argument[i].length() > 0) {
					monRoot += "/"+argument[i];
					File dossier; 

				    dossier = new File(monRoot);
				   
				    if (!dossier.exists() && isInsideRoot(dossier))
				    	dossier.mkdir();
				}
			}
		}

		private static boolean isInsideRoot(File file) {
			try {
				String base = new File(rootDir).getCanonicalPath();
				String target = file.getCanonicalPath();
				// Canonical paths resolve ".." and links, and the trailing separator means the
				// root itself does not count as inside.
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		public boolean documentExist(String nameDocument) {
			 if (mapDocuments  != null)
			return  mapDocuments.containsKey(nameDocument);
					else	return false;
		}
}
