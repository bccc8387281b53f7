/*
 * Queues a filled form for the sync server in two stages. messageWithFormulaire copies the header
 * fields, the signature, the avis and the path of the form's file into messageParams.
 * prepareParams runs at send time: it reads that file back and adds one record per answer. The
 * struct defs describe the columns of the message, its nested arrays and the reply.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYMessage;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYStructDef;
import com.valnono.CYSync.CYStructDefArray;
import com.valnono.CYSync.CYStructDefBigArray;
import com.valnono.CYSync.CYStructDefGen;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.cyformulaire.CYAvis;
import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a filled form: its ids, title and save time, the signature and the chosen avis are kept in
 * the params; the answers are read from the form's file when the message goes, and the file is
 * removed once the server has the form.
 */
public class MessageSendFormulaire extends CYMessage {

	public static MessageSendFormulaire messageWithFormulaire(CYFormulaire forms, byte[] signature, List<CYAvis> avis, String formulairePath) {
		// A null form or path gives no message at all, so callers must check for null.
		if (forms == null || formulairePath == null)
			return null;
		MessageSendFormulaire res = new MessageSendFormulaire();
		res.messageParams.put("idFormulaire", forms.getFidFormulaire());
		res.messageParams.put("fidClient", forms.getFidClient());
		res.messageParams.put("fidModele", forms.fidModele());
		// Null title and signature become "" and an empty array, so those columns always hold a
		// value.
		res.messageParams.put("title", forms.getTitle() == null ? "" : forms.getTitle());
		res.messageParams.put("tsSave", forms.getTsSave());
		res.messageParams.put("signature", signature == null ? new byte[0] : signature);
		List<CYRecord> avisList = new ArrayList<CYRecord>();
		if (avis != null) {
			for (CYAvis a : avis) {
				// Each avis keeps only its type and param; the editable flag is not sent.
				CYRecord rec = CYRecord.recordWithStructDef(avisStructDef());
				rec.put("type", a.getType());
				rec.put("param", a.getParam());
				avisList.add(rec);
			}
		}
		res.messageParams.put("avis", avisList);
		res.messageParams.put("formulairePath", formulairePath);
		return res;
	}

	/**
	 * Fills the answers from the form's file at send time.
	 */
	public CYRecord prepareParams() {
		List<CYRecord> reponses = new ArrayList<CYRecord>();
		// A missing or unreadable file leaves forms null, so the message still goes, with an empty
		// reponses list.
		CYFormulaire forms = readFormulaire(new File(messageParams.getString("formulairePath")));
		if (forms != null) {
			// Each answered node becomes one record keyed by idQuestion and noRepetition, with raw
			// answer bytes and the mimeType that says how to read them.
			for (CYNoeudVisible noeud : forms.getReponses()) {
				CYRecord rec = CYRecord.recordWithStructDef(reponseStructDef());
				rec.put("idQuestion", noeud.getQuestion().getIdQuestion());
				rec.put("noRepetition", noeud.getNoRepetition());
				rec.put("tsModifie", noeud.getTsModifie());
				rec.put("mimeType", noeud.mimeType());
				rec.put("reponse", noeud.answerAsData());
				reponses.add(rec);
			}
		}
		messageParams.put("reponses", reponses);
		return messageParams;
	}

	static CYFormulaire readFormulaire(File file) {
		if (!file.exists())
			return null;
		try (FileInputStream fis = new FileInputStream(file)) {
			// FormulaireDriver's own stream and deserializer rebuild the form; the try block
			// closes the file stream even when reading fails.
			ObjectInputStream ois = new FormulaireDriver.FormsInputStream(fis);
			FormulaireDriver.FormsDeSerializer deserial = new FormulaireDriver.FormsDeSerializer(ois);
			deserial.deserializeObject();
			ois.close();
			return deserial.getFormulaire();
		} catch (Exception e) {
			// Any read or decode error is logged and treated like a missing file.
			System.out.println("MessageSendFormulaire " + e);
			return null;
		}
	}

	public static CYStructDefRecord avisStructDef() {
		CYStructDefRecord structDef = new CYStructDefRecord();
		structDef.addColumn("type", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("param", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		return structDef;
	}

	public static CYStructDefRecord reponseStructDef() {
		CYStructDefRecord structDef = new CYStructDefRecord();
		structDef.addColumn("idQuestion", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("noRepetition", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("tsModifie", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
		structDef.addColumn("mimeType", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("reponse", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
		return structDef;
	}

	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef = communStructDef();
		structDef.addColumn("idFormulaire", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("fidClient", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("fidModele", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("title", new CYStructDefGen(CYStructDef.TYPE_STRING));
		structDef.addColumn("tsSave", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
		structDef.addColumn("signature", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
		// avis is declared as CYStructDefArray and reponses as CYStructDefBigArray, matching the
		// struct defs used to build their records.
		structDef.addColumn("avis", new CYStructDefArray(avisStructDef()));
		structDef.addColumn("formulairePath", new CYStructDefGen(CYStructDef.TYPE_STRING));
		// Declared here although it is filled only by prepareParams just before sending.
		structDef.addColumn("reponses", new CYStructDefBigArray(reponseStructDef()));
		return structDef;
	}

	public CYStructDefRecord responseStructDef() {
		CYStructDefRecord structDef = new CYStructDefRecord();
		// The server's reply carries only the form's id.
		structDef.addColumn("idFormulaire", new CYStructDefGen(CYStructDef.TYPE_INT));
		return structDef;
	}

	/**
	 * The server has the form: its file is no longer needed.
	 */
	public boolean processMessageResponse() {
		// The delete result is ignored; returning true reports the reply as handled either way.
		new File(messageParams.getString("formulairePath")).delete();
		return true;
	}

	public String getMessageName() {
		return "Send form " + messageParams.getString("title");
	}

	public int getMessageType() {
		return 118;
	}

	/**
	 * Goes before the database listing (100), so a form waiting in the queue leaves first.
	 */
	public int getMessagePriority() {
		return 50;
	}
}
