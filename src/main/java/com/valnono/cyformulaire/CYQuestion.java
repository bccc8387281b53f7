/*
 * Describes one form question and builds question trees from delegate records. initWithRecord maps
 * the record's type name to a code, creates the matching subclass and fills its type-specific
 * data. It then copies the shared texts, flags, params, display and code. Bloc and choice records
 * recurse through fetchQuestionForArrayRecords for the records tied to each choice id, so a whole
 * tree is built depth first. Params are read through the typed ValueForKey helpers, and each
 * subclass turns a question into its answer node with getAsNoeudVisible.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class CYQuestion implements Serializable {
    static final long serialVersionUID = -1968785356928203842L;
	int 		idQuestion;
	String 		texteFr = "";
	String 		texteAn = "";
	String 		texteEs = "";
	String 		code	= "";
	/**
	 * Raw mandatory flag. Callers use isObligatoire(), which also clears it for read-only
	 * questions.
	 */
	boolean 	isObligatoire;
	boolean     isLectureSeule;
    /**
     * One of the CYType codes below.
     */
    int 		typeQuestion;
	String		display = "";
	/**
	 * May be null. Every lookup helper then returns its default.
	 */
	HashMap<Object, Object>	_params;
	
	/**
	 * Builds one question per record, in record order. An unsupported type adds a null entry
	 * rather than being skipped.
	 */
	public static List<CYQuestion> fetchQuestionForArrayRecords(List<CYQuestionDelegate> arrayRecords){
		ArrayList<CYQuestion> array = new ArrayList<CYQuestion>();
		for (Iterator<CYQuestionDelegate> i = arrayRecords.iterator(); i.hasNext();) {
			CYQuestionDelegate cyQ = i.next();
			array.add(initWithRecord(cyQ));
		}
		return array;
	}

	public static CYQuestion initWithRecord(CYQuestionDelegate dataRowSetQuestion){
		CYQuestion laQuestion = null;
        // A name with no match gives CYTypeUnknown, which no case below handles.
        int typeQ = typeQuestionForName(dataRowSetQuestion.typeAsString());
        switch(typeQ){
        // Attachment, date, time and phone types share CYQuestionAnnexe. The stored type code
        // later chooses which node it builds.
        case CYQuestion.CYTypePhoto:
        case CYQuestion.CYTypeDessin:
        case CYQuestion.CYTypeSignature:
        case CYQuestion.CYTypeAudio:
        case CYQuestion.CYTypeDate:
        case CYQuestion.CYTypeHeure:
        case CYQuestion.CYTypeTelephone:
            {
                CYQuestionAnnexe quest = new CYQuestionAnnexe();
                quest.typeQuestion = typeQ;
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypeNumeric:
            {
                CYQuestionNumerique quest = new CYQuestionNumerique();
                quest.min = dataRowSetQuestion.min();
                quest.max = dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypeScan:
            {
                CYQuestionScan quest = new CYQuestionScan();
                quest.min = dataRowSetQuestion.min();
                quest.max = dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypePrix:
            {
                CYQuestionPrix quest = new CYQuestionPrix();
                quest.min = dataRowSetQuestion.min();
                quest.max = dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypeGPS:
            {
                CYQuestionGPS quest = new CYQuestionGPS();
                quest.min = dataRowSetQuestion.min();
                quest.max = dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
         case CYQuestion.CYTypeTexte:
            {
                CYQuestionTexte quest = new CYQuestionTexte();
                quest.min = dataRowSetQuestion.min();
                quest.max = dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
        // A label bloc appends the sub-questions of every choice, in choice order, into one flat
        // list, then copies the repeatable flag.
        case CYQuestion.CYTypeLabelBloc:
            {
                CYQuestionBloc quest = new CYQuestionBloc();
                List<CYQuestionDelegate> arrayRecords;
                CYQuestionChoixReponse reponse;
                ArrayList<CYQuestionChoixReponse> choixReponses = dataRowSetQuestion.choixReponses();
                for(Iterator<CYQuestionChoixReponse> i = choixReponses.iterator(); i.hasNext(); ){
                    reponse = i.next();
                    arrayRecords = dataRowSetQuestion.getRecordsforIdReponse(reponse.idChoix);
                    quest.sousQuestions.addAll(fetchQuestionForArrayRecords(arrayRecords));
                }
                quest.isRepetable = dataRowSetQuestion.isRepetable();
                
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypeChoix:
            {
                CYQuestionChoix quest = new CYQuestionChoix();
                ArrayList<CYQuestionChoixReponse> choixReponses = dataRowSetQuestion.choixReponses();
                CYQuestionBloc bloc;
                for(Iterator<CYQuestionChoixReponse> i = choixReponses.iterator(); i.hasNext(); ){
                    CYQuestionChoixReponse reponse = i.next();
                    // Choices with an idChoix of 0 or less keep no sub-bloc. The blocs built here
                    // get no id or code of their own, so their nodes skip prefilled lookup.
                    if(reponse.idChoix > 0){
	                    List<CYQuestionDelegate> recs = dataRowSetQuestion.getRecordsforIdReponse(reponse.idChoix);
	                    bloc = new CYQuestionBloc();
	                    bloc.sousQuestions = fetchQuestionForArrayRecords(recs);
	                    reponse.blocSousQuestion = bloc;
                    }
                }
                quest.choixReponses = choixReponses;
                laQuestion = quest;
                break;
            }
        case CYQuestion.CYTypeMesure:
            {
                CYQuestionMesure quest = new CYQuestionMesure();
                quest.nomMesure =  dataRowSetQuestion.nomMesure();
                quest.unite = dataRowSetQuestion.unite();
                quest.min =  dataRowSetQuestion.min();
                quest.max =  dataRowSetQuestion.max();
                laQuestion = quest;
                break;
            }
        }
        // Types with no case above, such as CYTypeChoixDynamique and CYTypeUnknown, leave null and
        // skip the shared fields.
        if(laQuestion != null){
            laQuestion.typeQuestion = typeQ;
            laQuestion.idQuestion = dataRowSetQuestion.idQuestion();
            laQuestion.texteAn = dataRowSetQuestion.texteAn();
            laQuestion.texteFr = dataRowSetQuestion.texteFr();
            laQuestion.texteEs = dataRowSetQuestion.texteEs();
            laQuestion.isLectureSeule = dataRowSetQuestion.isLectureSeule();
            laQuestion.isObligatoire = dataRowSetQuestion.isObligatoire();
            laQuestion._params = dataRowSetQuestion.params();
            laQuestion.display = dataRowSetQuestion.display();
            laQuestion.code = dataRowSetQuestion.getCode();
        }
		return laQuestion;
	}
 	
	public String getDisplay(){
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * An unmatched code returns a message text, not null.
	 */
	public static String typeNameForQuestion(int idType){
        switch(idType){
        case CYQuestion.CYTypePhoto:
            return "photo";
        case CYQuestion.CYTypeDessin:
            return "dessin";
         case CYQuestion.CYTypeTexte:
            return "texte";
        case CYQuestion.CYTypeSignature:
            return "signature";
        case CYQuestion.CYTypeNumeric:
            return "numeric";
        case CYQuestion.CYTypeLabelBloc:
            return "label";
        case CYQuestion.CYTypeChoix:
            return "choix";
        case CYQuestion.CYTypeChoixDynamique:
            return "choixDynamique";
        case CYQuestion.CYTypeMesure:
            return "mesure";
        case CYQuestion.CYTypePrix:
            return "prix";
        case CYQuestion.CYTypeAudio:
            return "vocal";
        case CYQuestion.CYTypeDate:
            return "date";
        case CYQuestion.CYTypeHeure:
            return "heure";
        case CYQuestion.CYTypeTelephone:
            return "telephone";
        case CYQuestion.CYTypeGPS: 
        	return "gps";
		}	    
	    return "type " + idType + " is unknown.";
	}
	
	/**
	 * Matching ignores case. The numeric type is read from the name "nombre".
	 */
	public static int typeQuestionForName(String name){
	    if(name.equalsIgnoreCase("photo"))
	        return CYQuestion.CYTypePhoto;
	    else if(name.equalsIgnoreCase("dessin"))
	        return CYQuestion.CYTypeDessin;
	    else if(name.equalsIgnoreCase("signature"))
	        return CYQuestion.CYTypeSignature;
	    else if(name.equalsIgnoreCase("vocal"))
	        return CYQuestion.CYTypeAudio;
	    else if(name.equalsIgnoreCase("date"))
	        return CYQuestion.CYTypeDate;
	    else if(name.equalsIgnoreCase("heure"))
	        return CYQuestion.CYTypeHeure;
	    else if(name.equalsIgnoreCase("nombre"))
	        return CYQuestion.CYTypeNumeric;
	    else if(name.equalsIgnoreCase("texte"))
	        return CYQuestion.CYTypeTexte;
	    else if(name.equalsIgnoreCase("label"))
	        return CYQuestion.CYTypeLabelBloc;
	    else if(name.equalsIgnoreCase("choix"))
	        return CYQuestion.CYTypeChoix;
	    else if(name.equalsIgnoreCase("mesure"))
	        return CYQuestion.CYTypeMesure;
	    else if(name.equalsIgnoreCase("telephone"))
	        return CYQuestion.CYTypeTelephone;
	    else if(name.equalsIgnoreCase("scan"))
	        return CYQuestion.CYTypeScan;
	    else if(name.equalsIgnoreCase("choixDynamique"))
	        return CYQuestion.CYTypeChoixDynamique;
	    else if(name.equalsIgnoreCase("prix"))
	        return CYQuestion.CYTypePrix;
        else if(name.equalsIgnoreCase("gps"))
            return CYQuestion.CYTypeGPS;

	    return CYQuestion.CYTypeUnknown;
	}
	
	/**
	 * The base class compares only its own code, and a null code never matches. Blocs override
	 * this to search deeper.
	 */
	public CYQuestion getQuestionFromCode(String code){
		if(this.code != null && this.code.equals(code)){
			return this;
		}
		return null;
	}

	/**
	 * The default is stored as 1 or 0, and the result is true only when the stored int is exactly
	 * 1. Example: a stored 2 gives false.
	 */
	public boolean boolValueForKey(String key, boolean d){
	    int defaut = d ? 1: 0;
	    return this.intValueForKey(key, defaut) == 1;
	}
	
	public String stringValueForkey(String key, String d){
	    if(_params != null && _params.containsKey(key)){
	        return (String)_params.get(key);
	    }else{
	        return d;
	    }
	}
	
	/**
	 * A value stored under the key must be an Integer, because the cast fails on any other type.
	 */
	int intValueForKey(String key, int d){
	    if(_params != null && _params.containsKey(key)){
	        return (Integer)_params.get(key);
	    }else{
	        return d;
	    }
	}

	@SuppressWarnings("unchecked")
	public List<Object> stringListForKey(String key, List<Object> l){
	    if(_params != null && _params.containsKey(key)){
	        return (List<Object>)_params.get(key);
	    }else{
	        return l;
	    }
	}

	
	public abstract CYNoeudVisible getAsNoeudVisible(CYNoeudVisible parent);
	
	public int getIdQuestion(){
		return idQuestion;
	}

	public String getCode(){
		return code;
	}
	
	public int getTypeQuestion(){
		return typeQuestion;
	}

	public boolean isLectureSeule(){
		return this.isLectureSeule;
	}
	
	/**
	 * A read-only question is never mandatory, whatever its stored flag says.
	 */
	public boolean isObligatoire(){
		return isObligatoire && !isLectureSeule;
	}

	public void setLectureSeule(boolean bValue){
		isLectureSeule = bValue;
	}
	
	public String toString(){
	    StringBuffer desc = new StringBuffer();
	    desc.append("idQuestion=").append(idQuestion).append(" texteFr=\"").append(texteFr).append("\" texteAn=\"").append(texteAn).append("\"");
	    desc.append(" isLectureSeule=").append(isLectureSeule).append(" isObligatoire=").append(isObligatoire ).append(" typeQuestion=").append(typeQuestion).append(" code=").append(code);
	    return desc.toString();
	}

	// Types des questions.
	public static final int CYTypeUnknown				=   255;
	/**
	 * Codes 1 to 16 are stored in typeQuestion, and CYTypeUnknown (255) marks a name with no
	 * match.
	 */
	public static final int CYTypePhoto       		=   1;
	public static final int CYTypeDessin	    		=   2;
	public static final int CYTypeSignature			=   3;
	public static final int CYTypeAudio	    		    =   4;
	public static final int CYTypeDate       		    =   5;
	public static final int CYTypeHeure       		    =   6;
	public static final int CYTypeTelephone    		 	=   7;
	public static final int CYTypeNumeric        		=   8;
	public static final int CYTypeTexte        			=   9;
	public static final int CYTypeLabelBloc    			=   10;
	public static final int CYTypeChoix	        		=   11;
	public static final int CYTypeMesure		        =   12;
	public static final int CYTypeScan		        	=   13;
	public static final int CYTypeChoixDynamique    	=   14;
	public static final int CYTypePrix       		    =   15;
    public static final int CYTypeGPS                   =   16;

}
